package com.obrenor.raapi;

import com.obrenor.icaserver.IcaServer;
import com.obrenor.raapi.info.UserInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Test helper: the ICA stand-in started in-process on a free port, and requests, keys and
 * certificates as callers make them.
 */
public class IcaStandIn {
	public static IcaServer start(Charset charset) throws Exception {
		Security.addProvider(new BouncyCastleProvider());
		return new IcaServer(0, Files.createTempDirectory("ica-test").toFile(), charset).start();
	}

	/** Closes the stand-in and deletes the files it wrote. */
	public static void stop(IcaServer ica) throws Exception {
		ica.close();
		// Only files directly inside the folder are deleted, and deleting the folder itself
		// succeeds only once nothing is left in it.
		for (File file : ica.getFolder().listFiles()) {
			file.delete();
		}
		ica.getFolder().delete();
	}

	public static String url(IcaServer ica, String properties) {
		return "ica://127.0.0.1:" + ica.getPort() + properties;
	}

	/** A port nothing listens on. */
	public static int deadPort() throws Exception {
		// The socket is closed on return, so the port is free and refuses connections until
		// something else binds to it.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	public static KeyPair keyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		return generator.generateKeyPair();
	}

	public static String pkcs10(KeyPair key) throws Exception {
		// The request subject is always CN=request; only the key pair changes, and the request is
		// signed with SHA1withRSA.
		return Base64.getEncoder().encodeToString(new PKCS10CertificationRequest("SHA1withRSA", new X500Principal(
				"CN=request"), key.getPublic(), null, key.getPrivate()).getEncoded());
	}

	/** A user with name, e-mail, challenge "pass" and, when key is given, its PKCS#10 request. */
	public static UserInfo user(String name, KeyPair key) throws Exception {
		UserInfo user = new UserInfo();
		user.setUserName(name);
		user.setUserEmail(name + "@example.test");
		user.setCertReqChallenge("pass");
		if (key != null) {
			user.setCertReqBuffer(pkcs10(key));
		}
		return user;
	}

	public static X509Certificate cert(String base64) throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
				new ByteArrayInputStream(Base64.getMimeDecoder().decode(base64)));
	}

	public static X509Certificate cert(IcaServer ica, String file) throws Exception {
		// The file's raw bytes are Base64-encoded only so that cert(String) can be reused;
		// CertificateFactory then reads them as DER or PEM.
		return cert(Base64.getEncoder().encodeToString(Files.readAllBytes(new File(ica.getFolder(), file).toPath())));
	}

	public static X509CRL crl(String base64) throws Exception {
		return (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(
				new ByteArrayInputStream(Base64.getMimeDecoder().decode(base64)));
	}
}
