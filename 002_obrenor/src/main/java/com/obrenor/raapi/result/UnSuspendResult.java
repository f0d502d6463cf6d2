package com.obrenor.raapi.result;

/**
 * Outcome of resuming a suspended certificate; the same fields as a suspension.
 */
public class UnSuspendResult extends SuspendResult {
}
