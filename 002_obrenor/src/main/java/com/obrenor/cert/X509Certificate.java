package com.obrenor.cert;

import com.obrenor.util.CertUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.jce.provider.X509CertificateObject;
import org.bouncycastle.util.encoders.Base64;

public class X509Certificate extends X509CertificateObject
{
	private static final long serialVersionUID = -6185937594117975468L;
	
	public static String AccountHashOID = "1.2.156.112535.1.2.1";
	
	protected static String certAttrName = "javax.servlet.request.X509Certificate";

	public X509Certificate(X509CertificateStructure c) throws CertificateParsingException{
		super(c);
	}

	public static X509Certificate getInstanceFromFile(String certFileName) throws FileNotFoundException, CertificateException{
		FileInputStream fis = new FileInputStream(certFileName);
		return engineGenerateCertificate(fis);	
	}
	
	public static X509Certificate getInstanceFromHttpsClient(HttpServletRequest request) throws CertificateException{
		if(request.getAttribute(certAttrName) == null)
			return null;
		// Only the first certificate of the client chain is used.
		java.security.cert.X509Certificate cert = ((java.security.cert.X509Certificate[])request.getAttribute(certAttrName))[0];
		return getInstance(cert.getEncoded());
	}
	
	public static X509Certificate getInstance(java.security.cert.X509Certificate cert) throws CertificateEncodingException, CertificateException{
		return getInstance(cert.getEncoded());
	}	

	/**
	 * The string bytes go through engineGenerateCertificate, so PEM text and raw bytes given as a
	 * string are both accepted.
	 */
	public static X509Certificate getInstance(String pemCertString) throws CertificateException {
	    ASN1InputStream in = new ASN1InputStream(pemCertString.getBytes());
	    
		return engineGenerateCertificate(in);
	}
	
	public static X509Certificate getInstance(byte[] derCertEncoded) throws CertificateException {
	    ASN1InputStream in = new ASN1InputStream(derCertEncoded);
	    
		return engineGenerateCertificate(in);
	}
	
	public static X509Certificate getInstance(InputStream in) throws CertificateException {
		return engineGenerateCertificate(in);
	}

	public String getAlias(){
		// The CN value is preferred; otherwise the first value of the first name in the map's
		// order is used.
		CertNames cn = getCertSubjectNames();
		String alias = (String) cn.getItem("CN");
		if(alias == null){
			Iterator iclt=cn.keySet().iterator(); 
			if(iclt.hasNext()){
				String k = (String) iclt.next(); 
				Vector v = (Vector) cn.getItems(k);
				alias = (String)v.get(0);
			}
		}

		return alias;
	}

	public String getICASubjectDNString(){
		// Only the first "E=" is rewritten, and a match inside another attribute value would be
		// rewritten as well.
		return getSubjectDNString().replaceFirst("E=", "emailAddress=");
	}
	
	public String getICAIssuerDNString(){
		return getIssuerDNString().replaceFirst("E=", "emailAddress=");	
	}
	
	public String getSubjectDNString(){
		return CertUtils.getX509NameString(this.getSubjectX500Principal());
	}
	
	public String getIssuerDNString(){
		return CertUtils.getX509NameString(this.getIssuerX500Principal());
	}
	
	public Names getSubjectNames(){
		return CertUtils.parseDistinguishName(this.getSubjectDNString(), null);
	}
	
	public CertNames getCertSubjectNames(){
		return CertUtils.parseCertDistinguishName(this.getSubjectDNString(), null);
	}
	
	public Names getIssuerNames(){
		return CertUtils.parseDistinguishName(this.getIssuerDNString(), null);
	}
	
	public CertNames getCertIssuerNames(){
		return CertUtils.parseCertDistinguishName(this.getIssuerDNString(), null);	
	}

	public String getHexSerialNumber(){
		return CertUtils.getIEValidSerialNumber(this.getSerialNumber().toString(16));
	}
	
	public String getICASerialNumber(){
		return CertUtils.getICAValidSerialNumber(this.getSerialNumber().toString(16));
	}
	
	public boolean isOnValidPeriod(){
		Date notBefore = this.getNotBefore();
		Date notAfter  = this.getNotAfter();
		Date currDate  = new Date();
		// Both bounds are inclusive: a current time equal to notBefore or notAfter counts as
		// valid.
		if (currDate.before(notBefore)||currDate.after(notAfter)) {
			return false;
		}else{
			return true;
		}
    }	

	/**
	 * Returns true when the given certificate's public key verifies this certificate's signature;
	 * any exception yields false.
	 */
	public boolean verify(X509Certificate cert){
		try {
			this.verify(cert.getPublicKey());
		} catch (Exception e) {
			return false;
		} 
		return true;
	}
	
	/**
	 * 获取证书中的CRL Distribution Point 字段中的CRL URL 地址
	 * @return String
	 */
	public String getCRLDistributionPointURL(){
		try {
			return CertUtils.getCRLDistributionPointURL(this);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public IssuerAndSerialNumber getIssuerAndSerialNumber(){
		return CertUtils.getIssuerAndSerialNumber(this);
	}
	
	public String getCertID(){
		return CertUtils.getCertID(this);
	}
	
	public String getAccountHash(){
		byte[] hashStr = CertUtils.getExtensionValue(this, AccountHashOID);
		// The extension bytes are turned into a string with the platform default charset, without
		// ASN.1 decoding.
		if(hashStr != null)
			return new String(hashStr);
		return null;
	}
	
	private static X509Certificate engineGenerateCertificate(InputStream in) throws CertificateException{
		try{
			// mark and reset need a stream that supports them, so the input is wrapped in a buffer
			// when it does not.
			if(!in.markSupported()){
				in = new BufferedInputStream(in);
			}
			
			// The mark covers at most two bytes read before reset, well inside the limit of 10.
			in.mark(10);
			int tag = in.read();
			// An empty stream yields null instead of an exception.
			if(tag == -1){
				return null;
			}else if(tag != 0x30){ //not ASN.1 sequence - probably PEM encoded file
				in.reset();
				return readPEMCertificate(in);
			}else{
				int tmp = in.read();
				// A length byte of 0x80 means indefinite-length encoding, which is routed to the
				// PKCS7 reader; every other length goes to the DER reader.
				if(tmp == 0x80){
					in.reset();
					return readPKCS7Certificate(in);
				}else{
					in.reset();
					return readDERCertificate(in);
				}
			}
		}catch(Exception e){
			throw new CertificateException(e.toString());
		}
	}

	private static String readLine(InputStream in) throws IOException{
		StringBuffer sb = new StringBuffer();
		int ch;
		// Reads bytes up to a newline and drops carriage returns, so CRLF and LF files give the
		// same lines; each byte maps to one char.
		while (((ch = in.read()) != '\n') && (ch >= 0)){
			if (ch != '\r'){
				sb.append((char) ch);
			}
		}
		// Null only at end of stream with nothing read; a blank line before that comes back as an
		// empty string.
		if ((sb.length() == 0) && (ch < 0)){
			return null;
		}
		return sb.toString();
	}
	
	private static X509Certificate readDERCertificate(InputStream in) throws IOException, CertificateParsingException{	
		ASN1InputStream dIn = new ASN1InputStream(in);
		ASN1Sequence seq = (ASN1Sequence) dIn.readObject();
		
		return new X509Certificate(X509CertificateStructure.getInstance(seq));
	}
	
	private static X509Certificate readPKCS7Certificate(InputStream in) throws IOException, CertificateParsingException{
		ASN1InputStream dIn = new ASN1InputStream(in);
		ASN1Sequence seq = (ASN1Sequence) dIn.readObject();
		
		return new X509Certificate(X509CertificateStructure.getInstance(seq));
	}
	
	private static X509Certificate readPEMCertificate(InputStream in) throws IOException, CertificateParsingException{
		StringBuffer pemBuf = new StringBuffer();
		String line;
		
		// Header and footer lines are skipped and all other lines are joined, so text around the
		// block ends up in the Base64 input too.
		while((line = readLine(in)) != null){
		    if(line.equals("-----BEGIN CERTIFICATE-----") || line.equals("-----BEGIN X509 CERTIFICATE-----")){
		        continue;
            }
            if(line.equals("-----END CERTIFICATE-----") || line.equals("-----END X509 CERTIFICATE-----")){
                continue;
            }
		    pemBuf.append(line);
		}
		// A stream holding only header lines or blank lines yields null.
		if(pemBuf.length() != 0){
			ByteArrayInputStream bIn = new ByteArrayInputStream(Base64.decode(pemBuf.toString()));
			return readDERCertificate(bIn);
		}
		
		return null;
	}	
}
