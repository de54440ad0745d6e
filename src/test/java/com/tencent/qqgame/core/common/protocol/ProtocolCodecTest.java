/*
 * Round-trips the protocol messages through JceOutputStream and back. Helper builders encode a
 * start reply and a download-info reply. The tests read them through the message classes, through
 * ProtocolDecoder by command number, and through JceInputStream directly. Together they pin down
 * that nested bodies come back byte for byte, that optional and unknown fields are handled without
 * losing the read position, and that short or mistyped data raises an error instead of giving
 * values.
 */
package com.tencent.qqgame.core.common.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.qq.taf.jce.JceDecodeException;
import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.tencent.qqgame.core.common.jceCommonHttp.TCmdBodyResp;
import com.tencent.qqgame.core.common.jceCommonHttp.TPackageResp;
import com.tencent.qqgame.jce.MiniGameHallProto.TBodyDownInfoResp;
import com.tencent.qqgame.jce.MiniGameHallProto.TBodyStartResp;

import java.util.Arrays;

import org.junit.Test;

public class ProtocolCodecTest {

	/**
	 * Every field value is distinct, so a field read from the wrong tag shows up in the
	 * assertions; the non-ASCII server name checks that strings go through UTF-8 unchanged.
	 */
	private static byte[] startResp() {
		JceOutputStream out = new JceOutputStream();
		TBodyStartResp.writeTBodyStartResp(out, 10001, 10002, "http://h/installer.apk", "http://h/",
				"http://h/res/", "img", "user", "help", "saver", 1234,
				new short[] { 2, 11 }, new int[] { 100, 200 },
				new short[] { 7 }, new String[] { "10.0.0.1" }, new short[] { 8000 },
				new String[] { "10.0.0.2" }, new short[] { 8001 }, new int[] { 55 }, new byte[] { 1 },
				new String[] { "大厅一" }, new int[] { 3 }, new int[] { 4 }, new int[] { 500 },
				1, "uuid-1");
		return out.getFlushBytes();
	}

	private static byte[] downInfoResp() {
		JceOutputStream out = new JceOutputStream();
		// Two download entries, each spread across the four arrays at the same index.
		TBodyDownInfoResp.writeTBodyDownInfoResp(out, new int[] { 0, 1002 },
				new String[] { "http://h/hall.apk", "http://h/game.apk" }, new int[] { 300000, 200000 },
				new boolean[] { true, false });
		return out.getFlushBytes();
	}

	@Test
	public void packageRespCarriesCommandBodies() throws Exception {
		JceOutputStream out = new JceOutputStream();
		byte[][] bodies = { startResp(), downInfoResp() };
		// Command numbers 11 and 22 with result codes 0 and 3, one pair per body.
		TPackageResp.writeTPackageResp(out, (short) 1, 10001, 0, new short[] { 11, 22 }, new int[] { 0, 3 }, bodies);
		TPackageResp resp = new TPackageResp();
		resp.readTPackageResp(out.getFlushBytes());
		assertEquals(1, resp.nProtocolVer);
		assertEquals(10001, resp.iHallVer);
		assertEquals(0, resp.iResultID);
		assertArrayEquals(new short[] { 11, 22 }, resp.vCmdBody_nCmd);
		assertArrayEquals(new int[] { 0, 3 }, resp.vCmdBody_iResultID);
		// At this level the bodies stay raw bytes, so they must equal the encoded input exactly.
		assertArrayEquals(bodies[0], resp.vCmdBody_vecBody[0]);
		assertArrayEquals(bodies[1], resp.vCmdBody_vecBody[1]);

		out = new JceOutputStream();
		TCmdBodyResp.writeTCmdBodyResp(out, (short) 22, 3, bodies[1]);
		TCmdBodyResp cmd = new TCmdBodyResp();
		cmd.readTCmdBodyResp(out.getFlushBytes());
		assertEquals(22, cmd.nCmd);
		assertEquals(3, cmd.iResultID);
		// When read on its own, the body comes back in vecBody as a byte array.
		assertArrayEquals(bodies[1], (byte[]) cmd.vecBody);
	}

	@Test
	public void decoderReadsStartResp() throws Exception {
		// Command 11 with result 0 makes the decoder parse the body, and vecBody holds a
		// TBodyStartResp.
		TCmdBodyResp cmd = (TCmdBodyResp) ProtocolDecoder.decode((short) 11, 0, startResp());
		TBodyStartResp start = (TBodyStartResp) cmd.vecBody;
		assertEquals(10001, start.tStartInfo_iMinVersion);
		assertEquals(10002, start.tStartInfo_iMaxVersion);
		assertEquals(Arrays.asList("http://h/installer.apk", "http://h/", "http://h/res/", "img", "user", "help", "saver"),
				Arrays.asList(start.tStartInfo_sMgHallDownUrl, start.tStartInfo_sHallVisitUrl,
						start.tStartInfo_sResBaseUrl, start.tStartInfo_sInnerImageUrl,
						start.tStartInfo_sUserProfileUrl, start.tStartInfo_sHelpUrl, start.tStartInfo_sSaverUrl));
		assertEquals(1234, start.tStartInfo_iPkgSize);
		assertArrayEquals(new short[] { 2, 11 }, start.vecCmdTimeStampInfo_nCmd);
		assertArrayEquals(new int[] { 100, 200 }, start.vecCmdTimeStampInfo_iTimeStamp);
		assertArrayEquals(new short[] { 7 }, start.vecMProxyInfo_nSvrID);
		assertArrayEquals(new String[] { "10.0.0.1" }, start.vecMProxyInfo_sSvrIP);
		assertArrayEquals(new short[] { 8000 }, start.vecMProxyInfo_nSvrPort);
		assertArrayEquals(new String[] { "10.0.0.2" }, start.vecMProxyInfo_sCDMAIP);
		assertArrayEquals(new short[] { 8001 }, start.vecMProxyInfo_nCDMAPort);
		assertArrayEquals(new int[] { 55 }, start.vecMProxyInfo_iOnlineNum);
		assertArrayEquals(new byte[] { 1 }, start.vecMProxyInfo_cNetFlag);
		assertArrayEquals(new String[] { "大厅一" }, start.vecMProxyInfo_sSvrName);
		assertArrayEquals(new int[] { 3 }, start.vecMProxyInfo_iSupportedType);
		assertArrayEquals(new int[] { 4 }, start.vecMProxyInfo_iExtendFlag);
		assertArrayEquals(new int[] { 500 }, start.vecMProxyInfo_iMaxOnlineNum);
		assertEquals(1, start.iAccessType);
		assertEquals("uuid-1", start.sUUID);
	}

	@Test
	public void decoderReadsDownInfoAndSkipsFailedResults() throws Exception {
		TBodyDownInfoResp info = (TBodyDownInfoResp) ((TCmdBodyResp) ProtocolDecoder.decode((short) 22, 0, downInfoResp())).vecBody;
		assertArrayEquals(new int[] { 0, 1002 }, info.vecDownInfo_iGameId);
		assertArrayEquals(new String[] { "http://h/hall.apk", "http://h/game.apk" }, info.vecDownInfo_sDownUrl);
		assertArrayEquals(new int[] { 300000, 200000 }, info.vecDownInfo_iPkgSize);
		assertArrayEquals(new boolean[] { true, false }, info.vecDownInfo_bScrMatch);

		// A nonzero result code leaves vecBody null while iResultID still carries the code, so
		// callers must check the result before using the body.
		TCmdBodyResp failed = (TCmdBodyResp) ProtocolDecoder.decode((short) 22, 3, downInfoResp());
		assertEquals(3, failed.iResultID);
		assertNull(failed.vecBody);
	}

	@Test
	public void optionalFieldsDefaultAndExtraFieldsAreSkipped() throws Exception {
		// one download entry without bScrMatch but with an unknown list and struct after it
		JceOutputStream out = new JceOutputStream();
		// A list head at tag 0, then its count of 1 as a tag-0 int, then one struct as the only
		// element.
		out.writeHead((byte) 9, 0);
		out.write(1, 0);
		out.writeHead((byte) 10, 0);
		// Inside the struct: game id at tag 0, URL at tag 1, size at tag 2; tag 3 is left out.
		out.write(1002, 0);
		out.write("http://h/game.apk", 1);
		out.write(200000, 2);
		// Tags 5 and 6 are unknown to the reader: an int list and a nested struct holding a
		// string, which skipValue must step over.
		out.write(new int[] { 1, 2 }, 5);
		out.writeHead((byte) 10, 6);
		out.write("extra", 0);
		// The first STRUCT_END closes the nested struct at tag 6, and the second closes the list
		// element.
		out.writeHead((byte) 11, 0);
		out.writeHead((byte) 11, 0);
		TBodyDownInfoResp info = new TBodyDownInfoResp().readTBodyDownInfoResp(out.getFlushBytes(), null);
		assertArrayEquals(new int[] { 1002 }, info.vecDownInfo_iGameId);
		assertArrayEquals(new int[] { 200000 }, info.vecDownInfo_iPkgSize);
		// The absent flag reads as its default, false.
		assertArrayEquals(new boolean[] { false }, info.vecDownInfo_bScrMatch);

		// a missing optional field gives its default and leaves the next field to be read
		out = new JceOutputStream();
		out.writeHead((byte) 10, 0);
		out.write("x", 2);
		out.writeHead((byte) 11, 0);
		JceInputStream in = new JceInputStream(out.getFlushBytes());
		// Consumes the struct head, so the reads below start inside the struct.
		in.readHead(new int[2]);
		// Tag 1 is absent: the reader stops at tag 2 without consuming it, so 0 comes back and tag
		// 2 can still be read.
		assertEquals(0, in.readInt(1, false));
		assertEquals("x", in.readString(2, true));
		// Past the last field the reader sits at STRUCT_END, so optional reads give their defaults
		// without moving.
		assertEquals("", in.readString(3, false));
		assertNull(in.readByteArray(4, false));
		// This ends cleanly only if the reads above left pos just before STRUCT_END.
		in.skipToStructEnd();
	}

	@Test
	public void truncatedOrMistypedDataIsRefused() {
		byte[] body = startResp();
		try {
			// Cutting three bytes off the end must make decoding throw rather than return a
			// partial message; any exception passes.
			new TBodyStartResp().readTBodyStartResp(Arrays.copyOf(body, body.length - 3), null);
			fail("truncated start response decoded");
		} catch (Exception expected) {
		}
		JceOutputStream cmd = new JceOutputStream();
		TCmdBodyResp.writeTCmdBodyResp(cmd, (short) 11, 0, body);
		try {
			// Only the first 10 bytes of the encoded command are kept.
			new TCmdBodyResp().readTCmdBodyResp(Arrays.copyOf(cmd.getFlushBytes(), 10));
			fail("truncated command body decoded");
		} catch (Exception expected) {
		}
		JceOutputStream out = new JceOutputStream();
		out.write("10001", 0);
		try {
			// A STRING head at tag 0 fails readNumber's type check, so numeric text is never taken
			// as a number.
			new JceInputStream(out.getFlushBytes()).readInt(0, true);
			fail("a string read as an int");
		} catch (JceDecodeException expected) {
		}
		// a short or byte widens to an int, not the other way round
		out = new JceOutputStream();
		// Short -5 is encoded as head 01 00, then FF FB.
		out.write((short) -5, 0);
		// 70000 does not fit in a short, so readShort must refuse the INT field rather than cut it
		// down.
		out.write(70000, 1);
		JceInputStream in = new JceInputStream(out.getFlushBytes());
		// readInt widens the SHORT field and keeps its sign.
		assertEquals(-5, in.readInt(0, true));
		try {
			in.readShort(1, true);
			fail("an int read as a short");
		} catch (JceDecodeException expected) {
		}
	}
}
