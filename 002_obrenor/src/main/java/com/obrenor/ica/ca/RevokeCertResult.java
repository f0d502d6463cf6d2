package com.obrenor.ica.ca;

import com.obrenor.raapi.result.RevokeResult;

/**
 * Outcome of a revocation at the CA.
 */
public class RevokeCertResult extends RevokeResult {
}
