package com.obrenor.raapi.result;

/**
 * Outcome of an enrollment that gave no certificate yet (A115: awaiting approval).
 */
public class EnrollResult extends OperationResult {
}
