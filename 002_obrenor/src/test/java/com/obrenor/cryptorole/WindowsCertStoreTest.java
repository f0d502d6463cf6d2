/*
 * Writes the certificate file once with MscapiStore.create, then checks WindowsCertStore against
 * the four certificates it holds: listing, private-key lookup, the printout of main, and each kind
 * of filter. Filters set on one store stay in force and combine with the next one, so a test makes
 * a new store wherever it needs them cleared. names reduces a listing to a sorted set of aliases,
 * so the expected text does not depend on the order the store returns.
 */
package com.obrenor.cryptorole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;
import java.util.Iterator;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.Test;

public class WindowsCertStoreTest {

	@BeforeClass
	public static void makeStore() throws Exception {
		MscapiStore.create();
	}

	/** Common names of the certificates the store lists under its filters, sorted. */
	private static String names(WindowsCertStore store) throws Exception {
		TreeSet<String> names = new TreeSet<String>();
		// Each element is cast to the project's X509Certificate. The expected lists show its alias
		// to be the subject common name.
		for (Iterator it = store.getMyCertficates().iterator(); it.hasNext();) {
			names.add(((com.obrenor.cert.X509Certificate) it.next()).getAlias());
		}
		return names.toString();
	}

	@Test
	public void listsTheStoreAndFindsKeysByIssuerAndSerial() throws Exception {
		WindowsCertStore store = new WindowsCertStore();
		// SunMSCAPI is the JDK provider for the Windows certificate stores.
		assertEquals("SunMSCAPI", store.getProvider().getName());
		assertEquals("[Alice, Bob, Carol, Dave]", names(store));

		PrivateKey key = store.getPrivateKey(MscapiStore.alice);
		BigInteger modulus = ((RSAPublicKey) MscapiStore.alice.getPublicKey()).getModulus();
		assertEquals(modulus, ((RSAPrivateKey) key).getModulus());
		// Dave's key is still returned though his certificate expired a year ago, so key lookup
		// ignores validity. Carol was stored without a key, so her lookup gives null rather than
		// an exception.
		assertTrue(store.getPrivateKey(MscapiStore.dave) != null);
		assertNull(store.getPrivateKey(MscapiStore.carol));

		// main prints to System.out, so the stream is swapped for a buffer and put back in
		// finally, even if main throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			WindowsCertStore.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String text = printed.toString();
		assertTrue(text, text.contains("CN=Alice") && text.contains("CN=Bob") && text.contains("CN=Carol")
				&& text.contains("CN=Dave"));
	}

	/** The DNs as the store shows them: in the order of their encoding. */
	@Test
	public void filtersByIssuerSerialAndSubject() throws Exception {
		WindowsCertStore store = new WindowsCertStore();
		// Root A issued the certificates as CN=Root A,O=Test, yet the filter must give O first.
		// Alice and Carol are the two certificates it signed.
		store.setFilter(WindowsCertStore.FindByIssuerDN, "O=Test,CN=Root A");
		assertEquals("[Alice, Carol]", names(store));
		// Alice's serial 0x8A01 has its top bit set, so its two's-complement bytes need a leading
		// 00, hence 008A01. This filter narrows the issuer filter already set instead of replacing
		// it.
		store.setFilter(WindowsCertStore.FindBySerialNumber, "008A01");
		assertEquals("[Alice]", names(store));

		store = new WindowsCertStore();
		store.setFilter(WindowsCertStore.FindBySerialNumber, "0A1B");
		assertEquals("[Bob]", names(store));
		// Bob is under Root B, and both filters apply at once, so adding Root A leaves nothing.
		store.setFilter(WindowsCertStore.FindByIssuerDN, "O=Test,CN=Root A");
		assertEquals("[]", names(store));

		store = new WindowsCertStore();
		store.setFilter(WindowsCertStore.FindBySubjectDN, "C=CN,CN=Dave");
		assertEquals("[Dave]", names(store));
	}

	@Test
	public void filtersByTime() throws Exception {
		Date now = new Date();
		WindowsCertStore store = new WindowsCertStore();
		store.setFilter(WindowsCertStore.FindByTimeValid, now);
		// Carol starts a year from now and Dave ended a year ago, leaving only Alice and Bob valid
		// now.
		assertEquals("[Alice, Bob]", names(store));

		store = new WindowsCertStore();
		store.setFilter(WindowsCertStore.FindByTimeNotYetValid, now);
		assertEquals("[Carol]", names(store));

		store = new WindowsCertStore();
		store.setFilter(WindowsCertStore.FindByTimeExpired, now);
		assertEquals("[Dave]", names(store));
		// Two years back, Dave's validity had just begun and had not yet ended, so no certificate
		// counts as expired at that date.
		store.setFilter(WindowsCertStore.FindByTimeExpired, new Date(now.getTime() - 2 * 365 * MscapiStore.DAY));
		assertEquals("[]", names(store));
	}

	@Test
	public void filtersBySubjectAttributes() throws Exception {
		WindowsCertStore store = new WindowsCertStore();
		store.setSubjectAttrFilter("O", "Org");
		assertEquals("[Alice, Carol]", names(store));
		// The CN filter adds to O=Org rather than replacing it, so only Carol remains.
		store.setSubjectAttrFilter("CN", "Carol");
		assertEquals("[Carol]", names(store));

		store = new WindowsCertStore();
		store.setSubjectAttrFilter("C", "CN");
		// All four subjects carry C=CN; adding O=Other then keeps only Bob.
		assertEquals("[Alice, Bob, Carol, Dave]", names(store));
		store.setSubjectAttrFilter("O", "Other");
		assertEquals("[Bob]", names(store));
	}
}
