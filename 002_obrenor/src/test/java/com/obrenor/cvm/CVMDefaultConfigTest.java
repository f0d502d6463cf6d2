package com.obrenor.cvm;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Without config(), CVM reads cvm.xml from the folder above its "classes" folder, as in a
 * web application whose CVM is loaded from WEB-INF/classes (a class loader of its own here).
 */
public class CVMDefaultConfigTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void cvmXmlBesideTheClassesFolder() throws Exception {
		File webInf = tmp.newFolder("app", "WEB-INF");
		List<URL> urls = new ArrayList<URL>();
		urls.add(tmp.newFolder("app", "WEB-INF", "classes").toURI().toURL());
		String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		for (String entry : cp.split(File.pathSeparator)) {
			urls.add(new File(entry).toURI().toURL());
		}
		URLClassLoader app = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getSystemClassLoader()
				.getParent());
		Thread.currentThread().setContextClassLoader(app); // as a web container does
		Method verify = app.loadClass("com.obrenor.cvm.CVM").getMethod("verifyCertificate", X509Certificate.class);

		CvmKit.Ca ca = new CvmKit.Ca("Default CA");
		X509Certificate user = ca.user(1, false, null, null);
		assertEquals(CertificateStatus.NO_CONFIGURATION, verify.invoke(null, user));

		CvmKit.write(new File(webInf, "ca/root.cer"), ca.cert.getEncoded());
		CvmKit.write(new File(webInf, "ca/root.crl"), ca.crl(CvmKit.DAY, 2).getEncoded());
		CvmKit.write(new File(webInf, "cvm.xml"), "<cvm><ca><cafile>ca/root.cer</cafile></ca></cvm>".getBytes());
		assertEquals(CertificateStatus.VALID, verify.invoke(null, user));
		assertEquals(CertificateStatus.REVOKED, verify.invoke(null, ca.user(2, false, null, null)));
		app.close();
	}
}
