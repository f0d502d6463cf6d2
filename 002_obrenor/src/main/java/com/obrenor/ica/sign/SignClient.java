/*
 * Sends a data-signing request to the ICA service and wraps the reply in a SignDataResult. Inputs
 * become named byte-array fields, sent over a connection from the base class that is always closed
 * afterwards. A missing serial or missing source data returns code "A002" before any connection is
 * opened.
 */
package com.obrenor.ica.sign;

import com.obrenor.ica.IcaClientBase;
import com.obrenor.ica.IcaConnection;
import com.obrenor.ica.IcaUnavailable;

import java.io.IOException;
import java.util.LinkedHashMap;

public class SignClient extends IcaClientBase {

	public SignDataResult signData(String signAlg, String signCertSerial, String signCertPubKeyMd5Hash, byte[] signSourceData) throws IcaUnavailable {
		
		SignDataResult result = new SignDataResult();

		// A null algorithm falls back to "SHA1" instead of failing.
		if (signAlg == null) {
			signAlg = "SHA1";
		}
		if (signCertSerial == null) {
			result.setReturnCode("A002");
			result.setExtMessage("缺少必要参数:SIGNCERTSERIAL");
			return result;
		}
		if (signSourceData == null) {
			result.setReturnCode("A002");
			result.setExtMessage("缺少必要参数:SIGNSOURCEDATA");
			return result;
		}

		LinkedHashMap in = new LinkedHashMap();
		LinkedHashMap out = new LinkedHashMap();
		
		in.put("DOOPERATE", "DATASIGN".getBytes());
		in.put("SIGNALG", signAlg.getBytes());
		// Serial and hash are upper-cased, so "ab12" and "AB12" send the same bytes.
		in.put("SIGNCERTSERIAL", signCertSerial.toUpperCase().getBytes());
		// Without a hash, the field is left out of the request entirely.
		if (signCertPubKeyMd5Hash != null){
			in.put("SIGNCERTPUBKEYMD5HASH",signCertPubKeyMd5Hash.toUpperCase().getBytes());
		}
		in.put("SIGNSOURCEDATA", signSourceData);
	
		IcaConnection icaConn = null;
		long ret = 0;
		try {
			icaConn = getConnection();
			ret = icaConn.request(in, out);
			// The raw code is stored whatever its value; only 0 marks success and reads the
			// signature from the reply map.
			result.setReturnCode(ret);	
			if (ret == 0) {
				result.setSuccess(true);
				result.setSignRetData((byte[]) out.get("SIGNRETDATA"));
			}
		} catch (IOException e) {
			// An IOException becomes code 1 and success is never set.
			result.setReturnCode(1L);
		} finally {
			// If getConnection throws, icaConn stays null and there is nothing to close.
			if (icaConn != null) {
				icaConn.close();
			}
		}
		
		log.debug(result.getMessage());
		return result;
	}
	



}
