/*
 * Checks how OperationResult turns a numeric or text return code into a four-digit hex code and a
 * success flag.
 */
package com.obrenor.raapi.result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OperationResultTest {

	@Test
	public void signExtendedServerCode() {
		OperationResult result = new OperationResult();
		// 0x10000 − 24295 = 0xA119, so the low 16 bits of this negative code read A119.
		result.setReturnCode(-24295L);
		assertEquals("A119", result.getHexCode());
		assertFalse(result.isSuccess());
	}

	@Test
	public void clientCodeAndSuccess() {
		OperationResult result = new OperationResult();
		result.setReturnCode("A002");
		assertEquals("A002", result.getHexCode());
		result.setReturnCode(0L);
		assertEquals("0000", result.getHexCode());
		assertTrue(result.isSuccess());
	}
}
