/*
 * Static helpers for hit-testing a point in a rectangle, encoding Unicode text as UTF-8, comparing
 * byte arrays and strings, and percent-escaping and unescaping UTF-8 text. escapeUtf8 encodes
 * through convertUnicode2UTF8Byte, which hands non-ASCII chars to convertChar2Utf8. unescapeUtf8
 * rebuilds the bytes with parseHexChar and convertChar2Utf8, then decodes them through
 * utf8Byte2String. Every method is static and keeps no state, so they can be called in any order.
 */
package com.tencent.qqgame.installer.communicator;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class PkgTools {
    /**
     * The rectangle is half-open: the left and top edges are inside, the right and bottom edges
     * are outside. For example, with rx=10 and rw=5, mx from 10 to 14 hits and 15 misses.
     */
    public static boolean contain(int mx, int my, int rx, int ry, int rw, int rh) {
        return mx >= rx && mx < rx + rw && my >= ry && my < ry + rh;
    }

    /**
     * 将Unicode编码的字符转换成UTF-8编码的字节存到字节数组中
     */
    public static int convertChar2Utf8(int iChar, byte[] szBuff, int start) {
        // i counts the bytes written from start and is returned, so the caller must leave up to
        // four free bytes. A value of 0x200000 or more writes nothing and returns 0. For example,
        // 0xE9 becomes 0xC3 (0xC0|3) followed by 0xA9 (0x80|0x29).
        int i = 0;
        if (iChar < 0x80) // 1 Byte
        {
            szBuff[i + start] = (byte) iChar;
            i++;
        } else if (iChar < 0x800) // 2 Byte
        {
            szBuff[i + start] = (byte) (0xC0 | ((iChar >> 6) & 0x1F));
            i++;
            szBuff[i + start] = (byte) (0x80 | (iChar & 0x3F));
            i++;
        } else if (iChar < 0x10000) // 3 Byte
        {
            szBuff[i + start] = (byte) (0xE0 | ((iChar >> 12) & 0xF));
            i++;
            szBuff[i + start] = (byte) (0x80 | ((iChar >> 6) & 0x3F));
            i++;
            szBuff[i + start] = (byte) (0x80 | (iChar & 0x3F));
            i++;
        } else if (iChar < 0x200000) // 4 Byte
        {
            szBuff[i + start] = (byte) (0xF0 | ((iChar >> 18) & 7));
            i++;
            szBuff[i + start] = (byte) (0x80 | ((iChar >> 12) & 0x3F));
            i++;
            szBuff[i + start] = (byte) (0x80 | ((iChar >> 6) & 0x3F));
            i++;
            szBuff[i + start] = (byte) (0x80 | (iChar & 0x3F));
            i++;
        }
        return i;
    }

    /**
     * 将Unicode字符串转换成UTF-8编码的字节数组
     */
    public static byte[] convertUnicode2UTF8Byte(String szStr) {

        char c;
        int iLen = szStr.length();
        // The buffer allows four bytes per char. A Java char is below 0x10000, so at most three
        // are written per char, and each half of a surrogate pair is encoded on its own as three
        // bytes.
        byte[] szBuff = new byte[iLen * 4];
        int i = 0;
        for (int j = 0; j < iLen; j++) {
            if ((c = szStr.charAt(j)) < 128) {
                szBuff[i++] = (byte) c;
            } else {
                i += convertChar2Utf8(c, szBuff, i);
            }
        }
        // The result is copied out at exactly i bytes, dropping the unused tail of the worst-case
        // buffer.
        byte[] ret = new byte[i];
        for (int j = 0; j < i; j++) {
            ret[j] = szBuff[j];
        }
        return ret;
    }

    /**
     * 比较两个字节数组是否相等
     */
    public static boolean equals(byte[] bt1, byte[] bt2) {
        if (bt1 == null && bt2 == null) {
            return true;
        }
        if (bt1 == null || bt2 == null) {
            return false;
        }
        // The same-reference shortcut runs only after the null cases, which are settled first.
        if (bt1 == bt2) {
            return true;
        }
        if (bt1.length != bt2.length) {
            return false;
        }
        for (int i = 0; i < bt1.length; i++) {
            if (bt1[i] != bt2[i]) {
                return false;
            }
        }
        return true;
    }

    public static boolean equalsIgnoreCase(String str1, String str2) {
        if (str1 == null || str2 == null || str1.length() != str2.length()) {
            return false;
        }

        int len = str1.length();

        char ta[] = str1.toCharArray();
        char to[] = str2.toCharArray();

        int i = 0;
        int j = 0;
        while (len-- > 0) {
            char c1 = ta[i++];
            char c2 = to[j++];
            if (c1 != c2) {
                // A mismatch is tested both upper-cased and lower-cased, because some characters
                // match in only one of the two forms.
                char u1 = Character.toUpperCase(c1);
                char u2 = Character.toUpperCase(c2);
                if (u1 != u2 && Character.toLowerCase(u1) != Character.toLowerCase(u2)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 将输入的字符先进行UTF-8编码，再转换成16进制位%表示的串
     */
    public static String escapeUtf8(String input) {
        byte[] encodeBuff = convertUnicode2UTF8Byte(input);
        StringBuffer sbf = new StringBuffer();
        for (int i = 0; i < encodeBuff.length; i++) {
            // Bytes of multi-byte sequences are negative as Java bytes, so they never fall in
            // these ranges and always take the % branch.
            if ((encodeBuff[i] >= 'a' && encodeBuff[i] <= 'z')
                    || (encodeBuff[i] >= 'A' && encodeBuff[i] <= 'Z')
                    || (encodeBuff[i] >= '0' && encodeBuff[i] <= '9')
                    || (encodeBuff[i] == '.')
                    || (encodeBuff[i] == '-')
                    || (encodeBuff[i] == '*')
                    || (encodeBuff[i] == '_')) {
                sbf.append((char) encodeBuff[i]);
            } else if ((encodeBuff[i] == ' ')) {
                sbf.append('+');
            } else {
                // The | 256 keeps two hex digits after dropping the leading 1, so a newline
                // becomes %0A.
                sbf.append('%').append(Integer.toHexString((encodeBuff[i] & 255) | 256).substring(1).toUpperCase());
            }
        }
        return sbf.toString();
    }

    /**
     * Returns -1 for any char that is not a hex digit.
     */
    public static int parseHexChar(char c) {
        if (c >= '0' && c <= '9') {
            return c - '0';
        }
        if (c >= 'a' && c <= 'f') {
            return c - 'a' + 10;
        }
        if (c >= 'A' && c <= 'F') {
            return c - 'A' + 10;
        }
        return -1;
    }

    public static String trim(String str) {
        int start = 0, end = str.length();
        char[] val = str.toCharArray();
        // Every char at or below ' ' counts as whitespace, including control characters.
        while ((start < end) && (val[start] <= ' ')) {
            start++;
        }
        while ((start < end) && (val[end - 1] <= ' ')) {
            end--;
        }
        // The same instance is returned when nothing is trimmed.
        return (start > 0 || end < str.length()) ? str.substring(start, end) : str;

    }

    /**
     * 对含有%的字符串进行解码
     */
    public static String unescapeUtf8(String input) {
        char[] pBuff = input.toCharArray();
        byte[] szBuff = new byte[pBuff.length * 4];
        int i = 0, j = 0, t;
        while (j < pBuff.length) {
            switch (pBuff[j]) {
                case '%':
                    // Both hex digits must exist; a '%' near the end with fewer than two chars
                    // after it is kept as a literal '%'. Non-hex digits are not rejected:
                    // parseHexChar's -1 turns "%zz" into byte 0xFF.
                    if (j + 2 < pBuff.length) {
                        t = parseHexChar(pBuff[j + 1]);
                        t = t << 4;
                        t = t | (parseHexChar(pBuff[j + 2]) & 0xF);
                        szBuff[i++] = (byte) t;
                        // This skips the two hex digits, and the j++ below steps past the '%'.
                        j += 2;
                    } else {
                        szBuff[i++] = (byte) '%';
                    }
                    break;
                case '+':
                    // escapeUtf8 writes a space as '+'
                    szBuff[i++] = (byte) ' ';
                    break;
                default:
                    // Unescaped chars are re-encoded as UTF-8 so they sit in the same byte stream
                    // as the decoded %XX bytes.
                    i += convertChar2Utf8(pBuff[j], szBuff, i);
                    break;
            }
            j++;
        }
        return utf8Byte2String(szBuff, 0, i);
    }

    /**
     * 将UTF-8字节数组转换成Java的UTF-16的String
     */
    public static String utf8Byte2String(byte[] data, int offset, int length) {
        // ret stays "" if anything fails, for example when the bytes are not valid input for
        // readUTF, since every exception is swallowed.
        String ret = "";
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        try {
            // readUTF expects a two-byte length prefix before the data
            byte[] strData = new byte[length + 2];
            // The two-byte big-endian prefix holds 16 bits, so length must be at most 65535 for it
            // to match the data.
            strData[0] = (byte) (length >> 8);
            strData[1] = (byte) length;
            System.arraycopy(data, offset, strData, 2, length);

            bais = new ByteArrayInputStream(strData);
            dis = new DataInputStream(bais);
            ret = dis.readUTF();
            dis.close();
            bais.close();
        } catch (IOException e) {
        } catch (Exception e) {
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException ioe) {
                }
            }

            if (bais != null) {
                try {
                    bais.close();
                } catch (IOException ioe) {
                }
            }
        }
        return ret;
    }

    /**
     * 记录日志对外接口,日志内容
     */
    public static void writeLog(String szLog) {
        // Logging goes straight to standard output.
        System.out.println(szLog);
    }
}
