package com.obrenor.ica.ra;

import com.obrenor.raapi.result.PickupResult;

/**
 * The certificate an RA administrator enrolled for a user; the pickup fields.
 */
public class AdminEnrollResult extends PickupResult {
}
