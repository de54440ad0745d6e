/*
 * Checks the communicator helpers: PkgTools escaping and comparisons, JceUtil.equals between an
 * int and a boxed value, BytesReader byte order and end of data, and Common's hello and reconnect
 * statics. The last test writes Common's static fields step by step, so each assertion depends on
 * the assignments before it, and the fields stay changed for later tests in the same JVM.
 */
package com.tencent.qqgame.installer.communicator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.qq.taf.jce.JceUtil;

import java.io.EOFException;

import org.junit.Test;

public class HelpersTest {

	@Test
	public void escapedTextUnescapesToItself() {
		String text = "a\nb%c\t中文";
		String escaped = PkgTools.escapeUtf8(text);
		// Control characters, '%' and each UTF-8 byte of a non-ASCII character become %XX with
		// uppercase hex; the two characters give six escapes.
		assertEquals("a%0Ab%25c%09%E4%B8%AD%E6%96%87", escaped);
		assertEquals(text, PkgTools.unescapeUtf8(escaped));
		// a space becomes '+' and back
		assertEquals("a+b", PkgTools.escapeUtf8("a b"));
		assertEquals("a b", PkgTools.unescapeUtf8("a+b"));
	}

	@Test
	public void jceUtilEqualsIntAndObject() {
		assertTrue(JceUtil.equals(7, (Object) Integer.valueOf(7)));
		assertFalse(JceUtil.equals(7, (Object) Integer.valueOf(8)));
		// The type must match too: a Long holding 7 is not equal to the int 7.
		assertFalse(JceUtil.equals(7, (Object) Long.valueOf(7)));
		assertFalse(JceUtil.equals(7, (Object) null));
	}

	@Test
	public void stringAndArrayComparisons() {
		assertTrue(PkgTools.equalsIgnoreCase("Hall", "hALL"));
		// Two nulls are unequal here, while the byte-array equals two lines down treats two nulls
		// as equal.
		assertFalse(PkgTools.equalsIgnoreCase(null, null));
		assertTrue(PkgTools.equals((byte[]) null, null));
		assertFalse(PkgTools.equals(new byte[] { 1 }, new byte[] { 2 }));
		assertEquals("a b", PkgTools.trim("\t a b\n "));
		// 14 passes and 15 fails while the other arguments stay the same, which fixes the boundary
		// on the first argument.
		assertTrue(PkgTools.contain(14, 0, 10, 0, 5, 1));
		assertFalse(PkgTools.contain(15, 0, 10, 0, 5, 1));
	}

	@Test
	public void bytesReaderEndiannessAndLimits() throws Exception {
		// Trace: 0,0,1,2 read big-endian is 0x0102 = 258; the next 0,0,1,2 read by readIntC is
		// little-endian 0x02010000; 0,0 is a zero length; FF FE is the short -2; only the single
		// byte 9 is left, which is too short for an int.
		BytesReader reader = new BytesReader(new byte[] { 0, 0, 1, 2, 0, 0, 1, 2, 0, 0, (byte) 0xFF, (byte) 0xFE, 9 });
		assertEquals(258, reader.readInt());
		assertEquals(0x02010000, reader.readIntC());
		// a zero length reads as null
		assertNull(reader.readUTF2());
		assertEquals(-2, reader.readShort());
		try {
			reader.readInt();
			throw new AssertionError("read past the end");
		} catch (EOFException expected) {
		}
	}

	@Test
	public void helloAndReconnectState() {
		// While reconnectState is set, testNetDrop reports no drop and leaves startHelloTime at 5.
		Common.reConnectState = true;
		Common.startHelloTime = 5;
		assertFalse(Common.testNetDrop((short) 1));
		assertEquals(5, Common.startHelloTime);
		Common.sendCount = 3;
		Common.initReConnectData();
		assertEquals(0, Common.sendCount);
		Common.hasSendHello = true;
		// After initReConnectData and with hasSendHello set, testNetDrop reports a drop and clears
		// the flag.
		assertTrue(Common.testNetDrop((short) 1));
		assertFalse(Common.hasSendHello);
		Common.currHelloTime = 42;
		// initHelloData(true) copies currHelloTime into startHelloTime, here 42.
		Common.initHelloData(true);
		assertEquals(42, Common.startHelloTime);
	}
}
