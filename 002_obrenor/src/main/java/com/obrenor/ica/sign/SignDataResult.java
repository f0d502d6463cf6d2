/*
 * Extends OperationResult with the signature bytes from a successful signing request.
 */
package com.obrenor.ica.sign;

import com.obrenor.raapi.result.OperationResult;

public class SignDataResult extends OperationResult {
	byte[] signRetData;

	public byte[] getSignRetData() {
		return signRetData;
	}

	public void setSignRetData(byte[] signRetData) {
		this.signRetData = signRetData;
	}

}
