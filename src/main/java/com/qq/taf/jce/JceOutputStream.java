/*
 * Encodes values as tagged fields into a growing in-memory buffer. Each write appends a head and
 * then the value, and getFlushBytes returns a copy of everything written so far. Fields go out in
 * call order, so within a struct callers must write tags in ascending order for
 * JceInputStream.skipToTag to find them.
 */
package com.qq.taf.jce;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes tagged fields. Each field is a head, one byte of type and one byte of tag, then its
 * value, big-endian. Types 9 (list), 10 (struct begin) and 11 (struct end) are the ones the
 * protocol classes write with writeHead; JceInputStream reads all of them back.
 */
public class JceOutputStream {
    /**
     * Type codes written into each head and matched by JceInputStream.
     */
    static final byte BYTE = 0;
    static final byte SHORT = 1;
    static final byte INT = 2;
    static final byte STRING = 6;
    static final byte LIST = 9;
    static final byte STRUCT_BEGIN = 10;
    static final byte STRUCT_END = 11;
    static final byte BYTE_LIST = 13;

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public JceOutputStream() {
    }

    public void writeHead(byte type, int tag) {
        // ByteArrayOutputStream.write(int) keeps only the low eight bits, so a tag above 255
        // wraps.
        out.write(type);
        out.write(tag);
    }

    public void write(byte value, int tag) {
        writeHead(BYTE, tag);
        out.write(value);
    }

    public void write(boolean value, int tag) {
        // A boolean goes out as a BYTE field holding 1 or 0.
        write((byte) (value ? 1 : 0), tag);
    }

    public void write(short value, int tag) {
        writeHead(SHORT, tag);
        writeRaw(value, 2);
    }

    public void write(int value, int tag) {
        writeHead(INT, tag);
        writeRaw(value, 4);
    }

    /** A null string is written as an empty one. */
    public void write(String value, int tag) {
        byte[] bytes = (value == null ? "" : value).getBytes(StandardCharsets.UTF_8);
        writeHead(STRING, tag);
        // The length counts UTF-8 bytes, not characters; for example, a three-character Chinese
        // name takes nine bytes.
        writeRaw(bytes.length, 4);
        out.write(bytes, 0, bytes.length);
    }

    /** A byte list: its length, then the bytes; null is written as an empty list. */
    public void write(byte[] value, int tag) {
        byte[] bytes = value == null ? new byte[0] : value;
        writeHead(BYTE_LIST, tag);
        writeRaw(bytes.length, 4);
        out.write(bytes, 0, bytes.length);
    }

    /** A list: the count at tag 0, then each element at tag 0; null is written as an empty list. */
    public void write(int[] value, int tag) {
        int count = value == null ? 0 : value.length;
        writeHead(LIST, tag);
        // The count comes before the elements, at tag 0, which is the layout readIntArray expects.
        write(count, 0);
        for (int i = 0; i < count; i++) {
            write(value[i], 0);
        }
    }

    public byte[] getFlushBytes() {
        return out.toByteArray();
    }

    private void writeRaw(int value, int size) {
        for (int shift = (size - 1) * 8; shift >= 0; shift -= 8) {
            // Writes from the highest byte down, so with size 2 the value 0x1234 goes out as 12
            // then 34; each write keeps only the low byte of the shifted value.
            out.write(value >> shift);
        }
    }
}
