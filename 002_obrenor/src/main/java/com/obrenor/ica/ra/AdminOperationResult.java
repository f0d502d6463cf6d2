package com.obrenor.ica.ra;

import com.obrenor.raapi.result.OperationResult;

/**
 * Outcome of an RA administrator operation (approve, reject, revoke, suspend, resume).
 */
public class AdminOperationResult extends OperationResult {
}
