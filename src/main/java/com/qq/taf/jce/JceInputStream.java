/*
 * Decodes tagged fields from one byte array through a single cursor, pos, which every public read
 * moves forward. Each readX first finds its tag with skipToTag, which steps over lower-tagged
 * fields by way of skipValue. readHead then consumes the two-byte head, and the value is read in
 * place; readNumber and field share this path. Within a struct, fields must be read in ascending
 * tag order, because the cursor never moves back and skipToTag stops at a higher tag. need guards
 * every byte read, so a short buffer raises JceDecodeException instead of an index error.
 */
package com.qq.taf.jce;

import java.nio.charset.StandardCharsets;

/**
 * Reads the fields that JceOutputStream writes. A readX(tag, isRequire) first passes over the
 * fields before the tag; a missing field throws when it is required and gives the default (0,
 * false, "" or null) when it is not.
 */
public class JceInputStream {
    /**
     * Never null, because a null buffer becomes an empty one; reads then find no fields, so
     * optional ones give defaults and required ones throw JceDecodeException.
     */
    private final byte[] buf;
    /**
     * Offset of the next unread byte; it only grows, so a field that was passed over cannot be
     * read again.
     */
    private int pos;

    public JceInputStream(byte[] buffer) {
        this.buf = buffer == null ? new byte[0] : buffer;
    }

    /**
     * Passes over the fields with a lower tag, nested lists and structs included, and returns true
     * at the field with this tag without consuming it. Returns false, consuming nothing more, at a
     * struct end, at a higher tag or at the end of the data.
     */
    public boolean skipToTag(int tag) {
        // Both head bytes must be present; a single trailing byte is treated as end of data rather
        // than read past.
        while (pos + 1 < buf.length) {
            int type = buf[pos];
            // The tag is read unsigned, so tags 128 to 255 compare above lower tags instead of as
            // negatives.
            int fieldTag = buf[pos + 1] & 0xff;
            // Stopping at a higher tag without consuming it keeps that field readable. For
            // example, asking for tag 1 when tag 2 comes next leaves pos at tag 2, and a later
            // read of tag 2 still finds it.
            if (type == JceOutputStream.STRUCT_END || fieldTag > tag) {
                return false;
            }
            if (fieldTag == tag) {
                return true;
            }
            // The head is consumed here and skipValue consumes the whole value, so the loop always
            // lands on the next head.
            pos += 2;
            skipValue(type);
        }
        return false;
    }

    /** Fills out[0] with the type and out[1] with the tag of the next field, and consumes them. */
    public void readHead(int[] out) {
        need(2);
        out[0] = buf[pos++];
        out[1] = buf[pos++] & 0xff;
    }

    /** Consumes the rest of the current struct, its end included. */
    public void skipToStructEnd() {
        int[] head = new int[2];
        while (true) {
            // readHead throws if the data ends before a STRUCT_END head, so a struct without an
            // end is refused.
            readHead(head);
            if (head[0] == JceOutputStream.STRUCT_END) {
                return;
            }
            // Nested structs are consumed whole inside skipValue, so an inner STRUCT_END never
            // ends this loop early.
            skipValue(head[0]);
        }
    }

    public byte readByte(int tag, boolean isRequire) {
        return (byte) readNumber(tag, isRequire, JceOutputStream.BYTE);
    }

    public boolean readBoolean(int tag, boolean isRequire) {
        // Any nonzero byte reads as true, and a missing optional field reads as false.
        return readByte(tag, isRequire) != 0;
    }

    public short readShort(int tag, boolean isRequire) {
        return (short) readNumber(tag, isRequire, JceOutputStream.SHORT);
    }

    public int readInt(int tag, boolean isRequire) {
        // Because readNumber widens, this also accepts BYTE and SHORT fields.
        return (int) readNumber(tag, isRequire, JceOutputStream.INT);
    }

    public String readString(int tag, boolean isRequire) {
        // A missing optional string comes back as the empty string, never null, unlike
        // readByteArray.
        if (!field(tag, isRequire, JceOutputStream.STRING)) {
            return "";
        }
        return new String(readBytes(), StandardCharsets.UTF_8);
    }

    public byte[] readByteArray(int tag, boolean isRequire) {
        if (!field(tag, isRequire, JceOutputStream.BYTE_LIST)) {
            return null;
        }
        return readBytes();
    }

    public int[] readIntArray(int tag, boolean isRequire) {
        if (!field(tag, isRequire, JceOutputStream.LIST)) {
            return null;
        }
        // The count is itself an int field at tag 0 inside the list, the layout that
        // JceOutputStream.write(int[], int) produces.
        int count = readInt(0, true);
        // Every element takes at least three bytes, so a count larger than the bytes left can
        // never be met. Rejecting it here keeps a corrupt count from allocating a huge array; for
        // example, with 10 bytes left, a count of 11 throws.
        if (count < 0 || count > buf.length - pos) {
            throw new JceDecodeException("list size invalid: " + count);
        }
        int[] value = new int[count];
        for (int i = 0; i < count; i++) {
            // Every element sits at tag 0, and skipToTag returns true on an equal tag, so repeated
            // tags are read one after another.
            value[i] = readInt(0, true);
        }
        return value;
    }

    /** Reads a byte, short or int field no wider than maxType and widens it. */
    private long readNumber(int tag, boolean isRequire, int maxType) {
        int[] head = new int[2];
        if (!skipToTag(tag)) {
            // Either throws for a required field or gives 0.
            return missing(tag, isRequire);
        }
        readHead(head);
        // Any type from BYTE up to maxType is accepted, so narrower fields widen. readInt takes
        // BYTE, SHORT or INT, but readShort rejects an INT field.
        if (head[0] < JceOutputStream.BYTE || head[0] > maxType) {
            throw new JceDecodeException("type mismatch at tag " + tag + ": " + head[0]);
        }
        int size = head[0] == JceOutputStream.BYTE ? 1 : head[0] == JceOutputStream.SHORT ? 2 : 4;
        need(size);
        // The first byte keeps its sign and the rest are added unsigned. For a short stored as FF
        // FB, this gives -1, then (-1 << 8) | 0xFB = -5.
        long value = buf[pos++];
        for (int i = 1; i < size; i++) {
            value = (value << 8) | (buf[pos++] & 0xff);
        }
        return value;
    }

    /** Finds the field and checks its type, leaving its value to be read. */
    private boolean field(int tag, boolean isRequire, int type) {
        int[] head = new int[2];
        if (!skipToTag(tag)) {
            // The 0 from missing is dropped; each caller returns its own default, either the empty
            // string or null.
            missing(tag, isRequire);
            return false;
        }
        readHead(head);
        // The type must match exactly here; there is no widening as in readNumber.
        if (head[0] != type) {
            throw new JceDecodeException("type mismatch at tag " + tag + ": " + head[0]);
        }
        return true;
    }

    private int missing(int tag, boolean isRequire) {
        if (isRequire) {
            throw new JceDecodeException("require field not exist, tag: " + tag);
        }
        return 0;
    }

    private void skipValue(int type) {
        switch (type) {
            case JceOutputStream.BYTE:
                skip(1);
                break;
            case JceOutputStream.SHORT:
                skip(2);
                break;
            case JceOutputStream.INT:
                skip(4);
                break;
            case JceOutputStream.STRING:
            case JceOutputStream.BYTE_LIST:
                readBytes();
                break;
            case JceOutputStream.LIST:
                // The count is read as a tag-0 int, and each element is then skipped by its own
                // head, so a list of any element type can be stepped over.
                int count = readInt(0, true);
                int[] head = new int[2];
                for (int i = 0; i < count; i++) {
                    readHead(head);
                    skipValue(head[0]);
                }
                break;
            case JceOutputStream.STRUCT_BEGIN:
                // The STRUCT_BEGIN head is already consumed, so this consumes the struct's fields
                // through their STRUCT_END.
                skipToStructEnd();
                break;
            default:
                // A value of unknown type has no known length, so nothing after it can be located.
                throw new JceDecodeException("unknown type: " + type);
        }
    }

    /** The value of a string or byte list: a 4-byte length, then the bytes. */
    private byte[] readBytes() {
        need(4);
        // The length is four bytes, big-endian.
        int length = ((buf[pos] & 0xff) << 24) | ((buf[pos + 1] & 0xff) << 16)
                | ((buf[pos + 2] & 0xff) << 8) | (buf[pos + 3] & 0xff);
        pos += 4;
        // A length with the top bit set comes out negative. need would let a negative size
        // through, since it is never greater than the bytes left, so it is rejected here first.
        if (length < 0) {
            throw new JceDecodeException("length invalid: " + length);
        }
        need(length);
        byte[] value = new byte[length];
        System.arraycopy(buf, pos, value, 0, length);
        pos += length;
        return value;
    }

    private void skip(int size) {
        need(size);
        pos += size;
    }

    private void need(int size) {
        // The size is compared against the bytes left rather than pos + size, so a large size
        // cannot overflow the sum.
        if (size > buf.length - pos) {
            throw new JceDecodeException("data ends at " + pos + ", " + size + " more bytes needed");
        }
    }
}
