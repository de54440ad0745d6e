package com.tencent.qqgame.installer.communicator;

import java.io.EOFException;
import java.io.IOException;

/**
 * Reads values from a byte array window: plain methods are big-endian, methods ending in C are
 * little-endian, and the readUTF methods take a 1-, 2- or 4-byte length prefix.
 */
public final class BytesReader {

	/** The buffer as a byte array. */
    private byte[] buf;

    /** The current position within the byte array. */
    private int pos;

    
    /** The position within the byte array ,for mark。*/
    private int mark = 0;
    
    /** The current Msg Type*/
    private int msgType = 0;
    /** The current Msg Seq*/
    private int msgSeq = 0;

    /** The total number of bytes initially available in the byte array. */
    private int count;

    /**
     * Constructs a new <code>BytesReader</code> on a byte array with
     * no offset.
     *
     * @param       buf    the input buffer.
     */
    public BytesReader(byte[] buf) {
        this.buf = buf;
        this.pos = 0;
        this.count = buf.length;
    }

    /**
     * Constructs a new <code>BytesReader</code> on a byte array
     * with the specified amount of data.
     *
     * @param      buf     the input buffer.
     * @param      offset  the offset in the buffer of the first byte to read.
     * @param      length  the maximum number of bytes to read from the buffer.
     */
    public BytesReader(byte[] buf, int offset, int length) {
        this.buf = buf;
        this.pos = offset;
        // The end is clamped to the array length. The mark starts at offset, so reset() returns to
        // the start of the window rather than to 0.
        this.count = Math.min(offset + length, buf.length);
        this.mark = offset;
    }

    /**
     * Returns the number of bytes that can be read from this reader
     * without blocking.
     *
     * @return     the number of bytes that can be read from the buffer
     *             without blocking.
     */
    public int available() {
        return count - pos;
    }
    
    public int getCurrentMsgSeq() {
		return msgSeq;
	}

	public int getCurrentMsgType() {
		return msgType;
	}
	
    /**
     * Marks the current position in the buffer.
     * 
     * @see #reset()
     */
    public void mark() {
        mark = pos;
    }
    
    /**
     * Tests if this reader supports mark/reset.
     *
     * @return always <code>true</code>.
     */
    public boolean markSupported() {
        return true;
    }

    /**
     * Reads the next byte of data from this reader. The value
     * byte is returned as an <code>int</code> in the range
     * <code>0</code> to <code>255</code>. If no byte is available
     * because the end of the buffer has been reached, the value
     * <code>-1</code> is returned.
     * <p>
     * This <code>read</code> method
     * cannot block.
     *
     * @return  the next byte of data, or <code>-1</code> if the end of the
     *          buffer has been reached.
     */
    public int read() {
        // The mask keeps bytes 0x80..0xFF positive, so -1 can only mean the end of the buffer.
        return (pos < count) ? (buf[pos++] & 0xff) : -1;
    }

    /**
     * Reads up to <code>b.length</code> bytes of data from this reader
     * into an array of bytes. This <code>read</code> method cannot block.
     *
     * @param      b     the buffer into which the data is read.
     * @return     the total number of bytes read into the buffer, or
     *             <code>-1</code> if there is no more data because the end of
     *             the buffer has been reached.
     */
    public int read(byte b[]) {
        return read(b, 0, b.length);
    }
    /**
     * Reads up to <code>len</code> bytes of data from this reader
     * into an array of bytes. This <code>read</code> method cannot block.
     *
     * @param      b     the buffer into which the data is read.
     * @param      off   the start offset of the data.
     * @param      len   the maximum number of bytes read.
     * @return     the total number of bytes read into the buffer, or
     *             <code>-1</code> if there is no more data because the end of
     *             the buffer has been reached.
     */
    public int read(byte b[], int off, int len) {
        if (b == null) {
            throw new NullPointerException();
        } else if (off < 0 || off > b.length || len < 0 || off + len > b.length || off + len < 0) {
            throw new IndexOutOfBoundsException();
        }

        // At the end this returns -1 even for len 0. A zero-length read elsewhere returns 0.
        if (pos >= count) {
            return -1;
        }

        if (pos + len > count) {
            len = count - pos;
        }

        if (len <= 0) {
            return 0;
        }
        System.arraycopy(buf, pos, b, off, len);
        pos += len;
        return len;
    }
    
    public final boolean  readBoolean() throws IOException
    {
    	int temp = read();
    	if (temp<0) 
    		throw new EOFException();
    	// Any nonzero byte counts as true.
    	return temp != 0;
    }
    public final byte readByte() throws IOException
    {
    	int temp = read();
    	if (temp<0) 
    		throw new EOFException();
    	return (byte)temp;
    }
    public final char readChar() throws IOException
    {
    	return (char)readUnsignedShort();
    }
    public final int readInt() throws IOException{
    	int int1 = read();
    	int int2 = read();
    	int int3 = read();
    	int int4 = read();
    
    	// Only an end-of-buffer read gives a negative value, so the OR is negative if any byte was
    	// missing. Bytes that were present are still consumed before the exception.
    	if ((int1 | int2 | int3 | int4) < 0)
    	    throw new EOFException();
    	// Bytes 00 00 01 02 give 258.
    	return ((int1 << 24) + (int2 << 16) + (int3 << 8) + (int4 << 0));
    }
    public  final int readIntC() throws IOException
    {
    	int int1 = read();
    	int int2 = read();
    	int int3 = read();
    	int int4 = read();
  	
    	if ((int1 | int2 | int3 | int4) < 0){
    	   throw new EOFException();
    	}
    	// Bytes 00 00 01 02 give 0x02010000 (33619968).
    	return ((int4<< 24) + (int3 << 16) + (int2 << 8) + (int1 << 0));
    }
    public final long readLong() throws IOException
    {
    	long high = this.readInt();
    	long low = this.readInt();
    	// The mask stops the low word's sign from spreading. With high 1 and low -1 this gives
    	// 0x1FFFFFFFF, not 0xFFFFFFFF.
    	return ((high<<32)+(low&0xFFFFFFFFL));
    }
    public final short readShort() throws IOException
    {
    	// The cast restores the sign, so FF FE gives -2.
    	return (short)readUnsignedShort();
    }
    /**
     * Reads an short  from this data input stream in a little-endian format. 
     * This method reads two bytes from the InputStream. 
     * The first byte read is the least significant byte and the second read is the most significant.
     * @return  the short represented by the read value.
     * @exception EOFException    if this stream reaches the end before reading two bytes
     * 
     */
    public final short readShortC() throws IOException
    {
    	return (short)readUnsignedShortC();
    }
    public final String readUTF1() throws IOException
    {
    	String str=null;
    	int len = readUnsignedByte();
    	// A zero length returns null, not an empty string. The prefix allows at most 255 bytes.
    	if(len > 0) {
    		if (len > available())
    			throw new EOFException();
    		byte bArray[] = new byte[len];
    		read(bArray);
    		str = utf8BytesToString(bArray);
    	}
    	return str;
    }
    public final String readUTF2() throws IOException 
    {
    	String str=null;
    	// The prefix is read signed, so a prefix of 0x8000 or more is negative and returns null
    	// without consuming a body.
    	int len = readShort();
    	if(len > 0){ 
    		// Checking before allocating means a corrupt length throws before a large array is
    		// created.
    		if (len > available())
    			throw new EOFException();
    		byte bArray[] = new byte[len];
    		read(bArray);
    		str = utf8BytesToString(bArray);
    	}
    	return str;
    }
    public final String readUTF4()throws IOException
    {
    	String str=null;
    	int len = readInt();
    	if(len > 0) {
    		if (len > available())
    			throw new EOFException();
    		byte bArray[] = new byte[len];
    		read(bArray);
    		str = utf8BytesToString(bArray);
    	}
    	return str;
    }
    public final int readUnsignedByte() throws IOException
    {
    	int tmp = read();
    	if  (tmp<0)
    		throw new EOFException();
    	return tmp;
    }
    public final int readUnsignedShort() throws IOException
    {
    	int int1 = read();
    	int int2 = read();
    
    	if ((int1 | int2) < 0)
    	    throw new EOFException();
    	return ((int1<<8)+(int2<<0));
    }
    public final int readUnsignedShortC()  throws IOException
    {
    	int int1 = read();
    	int int2 = read();
    
    	if ((int1 | int2) < 0)
    	    throw new EOFException();
    	return ((int2 << 8) + (int1 << 0));
    }
 

    /**
     * Resets the buffer to the marked position.  The marked position
     * is 0 unless another position was marked or an offset was specified
     * in the constructor.
     * 
     */
    public void reset() {
        pos = mark;
    }
    
    public void setCurrentMsgSeq(int msgSeq) {
		this.msgSeq = msgSeq;
	}

	public void setCurrentMsgType(int msgType) {
		this.msgType = msgType;
	}

    public long skip(long n) {
        // The remainder is clamped, and a negative n skips nothing.
        if (pos + n > count) {
            n = count - pos;
        }
        if (n < 0) {
            return 0;
        }
        pos += n;
        return n;
    }
    
    public String utf8BytesToString(byte[] bytes) 
    {
    	String temp = null;
    	try{
    		temp = new String(bytes,"UTF-8");
    	}
    	catch(Exception e)
    	{
    		try{
    		temp = new String(bytes,"utf-8");
    		}
    		catch(Exception e2)
    		{
    			temp = new String(bytes);
    		}
    	}
    	return temp;
    }


}
