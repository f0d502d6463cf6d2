package com.obrenor.serviceframe;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A request or reply of the ICA service: a status and a list of name/value fields.
 * <p>
 * Wire format, big-endian. Version 2 (legacy, no header): status int32 | count uint32 | pairs.
 * Any other version: 'N' 'V' | version uint8 | status int64 | count uint32 | pairs. A pair is:
 * name length uint16 | name UTF-8 | value length uint32 | value bytes.
 * <p>
 * Status 0 is success; server codes are 16-bit values sent sign-extended (0xA119 is -24295).
 */
public class DataPacket {
	/** Version whose packets have no header. */
	private static final int VERSION_2 = 2;

	private static final int MAGIC_N = 'N';
	private static final int MAGIC_V = 'V';

	private int version;
	private long status = 0;
	private NVRepository nvRepository = new NVRepository();

	/**
	 * An empty packet with status 0, written in the layout of the given version.
	 */
	public DataPacket(int version) {
		this.version = version;
	}

	/**
	 * Reads one packet. forceV2 reads the headerless version-2 layout; otherwise the packet must
	 * start with the "NV" header, whose version byte the packet keeps.
	 */
	public static DataPacket getInstance(InputStream in, boolean forceV2) throws IOException {
		DataInputStream din = new DataInputStream(in);
		DataPacket packet;
		if (forceV2) {
			packet = new DataPacket(VERSION_2);
			packet.status = din.readInt();
		} else {
			int n = din.readUnsignedByte();
			int v = din.readUnsignedByte();
			if (n != MAGIC_N || v != MAGIC_V) {
				throw new IOException("ServiceFrame数据包头无效：0x" + Integer.toHexString(n) + " 0x"
						+ Integer.toHexString(v));
			}
			packet = new DataPacket(din.readUnsignedByte());
			packet.status = din.readLong();
		}
		long count = din.readInt() & 0xFFFFFFFFL;
		for (long i = 0; i < count; i++) {
			byte[] nameBuf = new byte[din.readUnsignedShort()];
			din.readFully(nameBuf);
			int valueLength = din.readInt();
			if (valueLength < 0) {
				throw new IOException("ServiceFrame数据过长：" + (valueLength & 0xFFFFFFFFL));
			}
			byte[] valueBuf = new byte[valueLength];
			din.readFully(valueBuf);
			packet.nvRepository.add(new NameValuePair(new String(nameBuf, "UTF-8"), valueBuf));
		}
		return packet;
	}

	/**
	 * Writes the packet in the layout of its version as one block, then flushes.
	 */
	public void serialize(OutputStream out) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(buf);
		if (version == VERSION_2) {
			dout.writeInt((int) status);
		} else {
			dout.writeByte(MAGIC_N);
			dout.writeByte(MAGIC_V);
			dout.writeByte(version);
			dout.writeLong(status);
		}
		dout.writeInt(nvRepository.size());
		for (int i = 0; i < nvRepository.size(); i++) {
			NameValuePair pair = nvRepository.elementAt(i);
			byte[] nameBuf = pair.getName().getBytes("UTF-8");
			if (nameBuf.length > 0xFFFF) {
				throw new IOException("ServiceFrame字段名过长：" + nameBuf.length);
			}
			dout.writeShort(nameBuf.length);
			dout.write(nameBuf);
			dout.writeInt(pair.getValue().length);
			dout.write(pair.getValue());
		}
		dout.flush();
		buf.writeTo(out);
		out.flush();
	}

	public long getStatus() {
		return status;
	}

	/**
	 * Used by the answering side; 0 means success.
	 */
	public void setStatus(long status) {
		this.status = status;
	}

	public int getVersion() {
		return version;
	}

	/**
	 * Changes the layout used by a later {@link #serialize}.
	 */
	public void setVersion(int version) {
		this.version = version;
	}

	public NVRepository getNVRepository() {
		return nvRepository;
	}
}
