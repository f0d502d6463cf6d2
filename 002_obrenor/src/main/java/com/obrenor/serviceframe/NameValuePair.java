package com.obrenor.serviceframe;

/**
 * One named field of a {@link DataPacket}. The value travels as raw bytes; a String value is
 * turned into bytes with the platform default charset, the same charset the connections use to
 * turn received bytes back into text when no characterEncoding is configured.
 */
public class NameValuePair {
	private String name;
	private byte[] value;

	public NameValuePair(String name, byte[] value) {
		this.name = name;
		this.value = value;
	}

	public NameValuePair(String name, String value) {
		this(name, value.getBytes());
	}

	public String getName() {
		return name;
	}

	public byte[] getValue() {
		return value;
	}
}
