/*
 * Builds one sample packet, writes it into memory with serialize, reads it back with getInstance
 * and compares the status, pair order, names and raw values. headerBytes pins the exact byte
 * layout of both formats.
 */
package com.obrenor.serviceframe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

/**
 * The ICA wire format: a packet written by serialize reads back through getInstance.
 */
public class DataPacketTest {
	/**
	 * Zero, high-bit and newline bytes show that values travel as raw bytes, unchanged.
	 */
	private static final byte[] BINARY = { 0, (byte) 0xFF, (byte) 0x80, 0x0A, 0x7F };
	private static final String CHINESE_NAME = "证书名称";

	private static byte[] write(DataPacket packet) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		packet.serialize(out);
		return out.toByteArray();
	}

	private static DataPacket sample(int version) {
		DataPacket packet = new DataPacket(version);
		packet.setStatus(-24295);
		packet.getNVRepository().add(new NameValuePair("CERT_SIGN_BUF", BINARY));
		packet.getNVRepository().add(new NameValuePair(CHINESE_NAME, "MIIB"));
		packet.getNVRepository().add(new NameValuePair("EMPTY", new byte[0]));
		return packet;
	}

	private static void assertSample(DataPacket packet) {
		assertEquals(-24295, packet.getStatus());
		NVRepository repo = packet.getNVRepository();
		assertEquals(3, repo.size());
		assertEquals("CERT_SIGN_BUF", repo.elementAt(0).getName());
		assertArrayEquals(BINARY, repo.elementAt(0).getValue());
		assertEquals(CHINESE_NAME, repo.elementAt(1).getName());
		assertEquals("MIIB", new String(repo.elementAt(1).getValue()));
		assertEquals(0, repo.elementAt(2).getValue().length);
	}

	@Test
	public void version2RoundTrip() throws Exception {
		// The flag is true for the headerless version-2 stream and false for the versioned one;
		// the version still reads back as 2.
		DataPacket read = DataPacket.getInstance(new ByteArrayInputStream(write(sample(2))), true);
		assertSample(read);
		assertEquals(2, read.getVersion());
	}

	@Test
	public void versionedRoundTrip() throws Exception {
		DataPacket read = DataPacket.getInstance(new ByteArrayInputStream(write(sample(3))), false);
		assertSample(read);
		assertEquals(3, read.getVersion());
	}

	@Test
	public void headerBytes() throws Exception {
		DataPacket packet = new DataPacket(3);
		packet.setStatus(5);
		packet.getNVRepository().add(new NameValuePair("A", new byte[] { 1 }));
		// Version 3 layout: N, V, version byte 3, four zero bytes, then status 5 as a 4-byte
		// big-endian int, pair count 1, name length 0,1, name A, value length 0,0,0,1 and value 1.
		assertArrayEquals(new byte[] { 'N', 'V', 3, 0, 0, 0, 0, 0, 0, 0, 5, 0, 0, 0, 1, 0, 1, 'A', 0, 0, 0, 1, 1 },
				write(packet));

		packet.setVersion(2);
		// Version 2 drops the first seven bytes and starts at the status: 23 − 7 = 16 bytes.
		assertArrayEquals(new byte[] { 0, 0, 0, 5, 0, 0, 0, 1, 0, 1, 'A', 0, 0, 0, 1, 1 }, write(packet));
	}
}
