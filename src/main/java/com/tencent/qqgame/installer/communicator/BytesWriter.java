/*
 * Builds one framed message in memory: big-endian fields are appended in call order, and
 * toMsgByteArray closes the frame. It relies on bytes 1 to 4 having been written already, and it
 * overwrites them with the final size.
 */
package com.tencent.qqgame.installer.communicator;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes big-endian values, the mirror of BytesReader. A message starts with
 * HttpCommunicatorCenter.startFlag and a 4-byte length placeholder (getFixHeadWriter writes
 * them); toMsgByteArray ends it with endFlag and fills in the total length.
 */
public final class BytesWriter {
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	public void writeByte(int value) {
		out.write(value);
	}

	public void writeShort(int value) {
		// Only the low 16 bits are written, and higher bits are dropped.
		out.write(value >> 8);
		out.write(value);
	}

	public void writeInt(int value) {
		writeShort(value >> 16);
		writeShort(value);
	}

	/** A 2-byte length, then UTF-8; null writes length 0, which BytesReader reads as null. */
	public void writeUTF2(String value) {
		byte[] bytes = value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8);
		writeShort(bytes.length);
		out.write(bytes, 0, bytes.length);
	}

	public byte[] toMsgByteArray() {
		// The end flag is written before the length is taken, so the length includes it and both
		// flags.
		out.write(HttpCommunicatorCenter.endFlag);
		byte[] msg = out.toByteArray();
		for (int i = 0; i < 4; i++) {
			// Writes msg.length big-endian into bytes 1 to 4; for example, a 300-byte message
			// gives 00 00 01 2C. With fewer than five bytes written, this throws
			// ArrayIndexOutOfBoundsException.
			msg[1 + i] = (byte) (msg.length >> (24 - 8 * i));
		}
		return msg;
	}
}
