/*
 * Builds the PKI material the CVM tests need at run time. Each Ca makes an RSA key pair and a
 * self-signed certificate, then signs user certificates and CRLs with that key through the Bouncy
 * Castle generators. sign is the single certificate builder for both: validity is given as
 * millisecond offsets from now, and it can add a CRL distribution point and an account-hash
 * extension. pem, write, serve, url and await give tests files, a loopback HTTP server driven by a
 * Body callback, and polling for results that appear later.
 */
package com.obrenor.cvm;

import java.io.File;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.x509.X509V2CRLGenerator;
import org.bouncycastle.x509.X509V3CertificateGenerator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** Test CAs, certificates, CRLs and a loopback http server, all made at run time. */
class CvmKit {
	/**
	 * One day in milliseconds, used for validity offsets and CRL lifetimes.
	 */
	static final long DAY = 86400000L;

	/** A CA: its key pair and self-signed certificate "CN=name,O=Test,C=CN". */
	static class Ca {
		final KeyPair keys;
		final X509Certificate cert;

		Ca(String name) throws Exception {
			keys = rsa();
			X500Principal dn = new X500Principal("CN=" + name + ",O=Test,C=CN");
			// The CA certificate is valid from one day ago to 365 days ahead. The serial is always
			// 1, so two CAs differ only by name and key.
			cert = sign(dn, dn, keys.getPublic(), keys.getPrivate(), BigInteger.ONE, -DAY, 365 * DAY, null, null);
		}

		/** A user certificate; expired ones ended yesterday. */
		X509Certificate user(long serial, boolean expired, String crlUrl, String accountHash) throws Exception {
			// A valid certificate spans from minus one day to plus 30 days, and an expired one
			// from minus 10 days to minus one day. The serial is used both as the CN suffix and as
			// the certificate serial, which is what CRL entries match.
			return sign(cert.getSubjectX500Principal(), new X500Principal("CN=user" + serial + ",O=Test,C=CN"),
					rsa().getPublic(), keys.getPrivate(), BigInteger.valueOf(serial), expired ? -10 * DAY : -DAY,
					expired ? -DAY : 30 * DAY, crlUrl, accountHash);
		}

		/** A CRL of this CA valid from a minute ago for nextMillis, revoking the given serials. */
		X509CRL crl(long nextMillis, long... revoked) throws Exception {
			return crlSignedBy(keys.getPrivate(), nextMillis, revoked);
		}

		/**
		 * The signing key is a separate argument, so a CRL can be signed by another key while
		 * still naming this CA as its issuer.
		 */
		X509CRL crlSignedBy(PrivateKey key, long nextMillis, long... revoked) throws Exception {
			X509V2CRLGenerator g = new X509V2CRLGenerator();
			long now = System.currentTimeMillis();
			g.setIssuerDN(cert.getSubjectX500Principal());
			// thisUpdate is one minute back and each revocation date 30 seconds back, so both are
			// already in the past when a verifier checks them at once. Each entry uses reason code
			// 1, which is keyCompromise in RFC 5280.
			g.setThisUpdate(new Date(now - 60000));
			g.setNextUpdate(new Date(now + nextMillis));
			g.setSignatureAlgorithm("SHA256withRSA");
			for (long s : revoked) {
				g.addCRLEntry(BigInteger.valueOf(s), new Date(now - 30000), 1);
			}
			return g.generate(key);
		}
	}

	static KeyPair rsa() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		return g.generateKeyPair();
	}

	static X509Certificate sign(X500Principal issuer, X500Principal subject, java.security.PublicKey key,
			PrivateKey signer, BigInteger serial, long from, long to, String crlUrl, String accountHash)
			throws Exception {
		X509V3CertificateGenerator g = new X509V3CertificateGenerator();
		long now = System.currentTimeMillis();
		g.setSerialNumber(serial);
		g.setIssuerDN(issuer);
		g.setSubjectDN(subject);
		// from and to are offsets from the current time, so a negative value puts that bound in
		// the past.
		g.setNotBefore(new Date(now + from));
		g.setNotAfter(new Date(now + to));
		g.setPublicKey(key);
		g.setSignatureAlgorithm("SHA256withRSA");
		// A non-null crlUrl becomes one non-critical CRL distribution point holding that single
		// URI.
		if (crlUrl != null) {
			GeneralNames names = new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, crlUrl));
			g.addExtension(X509Extensions.CRLDistributionPoints, false, new CRLDistPoint(
					new DistributionPoint[] { new DistributionPoint(new DistributionPointName(names), null, null) }));
		}
		if (accountHash != null) {
			// The account hash goes in as a non-critical PrintableString extension under this
			// fixed OID.
			g.addExtension("1.2.156.112535.1.2.1", false, new DERPrintableString(accountHash));
		}
		return g.generate(signer);
	}

	static String pem(String type, byte[] der) {
		// The regex breaks the Base64 text after every 64 characters, and the last partial line
		// stays as it is. For example, 100 characters become a line of 64 and a line of 36,
		// followed by the END line.
		return "-----BEGIN " + type + "-----\n" + new String(Base64.encode(der)).replaceAll("(.{64})", "$1\n")
				+ "\n-----END " + type + "-----\n";
	}

	static File write(File file, byte[] data) throws Exception {
		// Missing parent directories are created first. getParentFile must not return null here,
		// so the file needs a parent path.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
		return file;
	}

	/** Answers a request: the body to send, or null for 404. */
	interface Body {
		byte[] get(int requestNumber) throws Exception;
	}

	/** An http server on 127.0.0.1; hits counts the requests. */
	static HttpServer serve(final Body body, final AtomicInteger hits) throws Exception {
		// Port 0 lets the OS choose a free port, which url reads back through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", (HttpExchange ex) -> {
			byte[] data;
			try {
				// incrementAndGet runs before the callback, so request numbers start at 1. An
				// exception from the callback becomes a 404, the same as a null body.
				data = body.get(hits.incrementAndGet());
			} catch (Exception e) {
				data = null;
			}
			// A length of -1 tells HttpServer that no body follows, which matches the 404 case.
			ex.sendResponseHeaders(data == null ? 404 : 200, data == null ? -1 : data.length);
			if (data != null) {
				OutputStream out = ex.getResponseBody();
				out.write(data);
			}
			ex.close();
		});
		server.start();
		return server;
	}

	static String url(HttpServer server, String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Polls until the call gives non-null, at most ms milliseconds; then its last answer. */
	static <T> T await(Callable<T> call, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		T value;
		// The call always runs at least once. Polling stops at the first non-null answer or after
		// the deadline, with a 50 ms sleep between tries, so with ms 0 the first answer is
		// returned even if it is null.
		while ((value = call.call()) == null && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		return value;
	}
}
