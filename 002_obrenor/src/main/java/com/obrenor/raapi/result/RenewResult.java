package com.obrenor.raapi.result;

/**
 * Outcome of a renewal that gave no certificate yet (A115: awaiting approval).
 */
public class RenewResult extends OperationResult {
}
