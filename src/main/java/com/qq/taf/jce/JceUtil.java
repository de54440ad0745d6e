/*
 * Static equality and hash helpers for primitive and object values, plus a vector reversal; each
 * overload stands alone and none keeps state.
 */
package com.qq.taf.jce;

import java.util.Vector;

public final class JceUtil {
    public static boolean equals(int a, int b) {
        return a == b;
    }

    public static boolean equals(long a, long b) {
        return a == b;
    }

    public static boolean equals(short a, short b) {
        return a == b;
    }

    public static boolean equals(byte a, byte b) {
        return a == b;
    }

    public static boolean equals(char a, char b) {
        return a == b;
    }

    /**
     * True when b is an Integer holding the same value as a.
     */
    public static boolean equals(int a, Object b) {
        return b instanceof Integer && (Integer) b == a;
    }

    public static boolean equals(boolean a, boolean b) {
        return a == b;
    }

    /**
     * Delegates to a's own equals, so a must not be null or a NullPointerException is thrown.
     */
    public static boolean equals(Object a, Object b) {
        return a.equals(b);
    }

    public static int hashCode(boolean param) {
        return param ? 1 : 0;
    }

    public static int hashCode(byte param) {
        return param;
    }

    public static int hashCode(char param) {
        return param;
    }

    public static int hashCode(short param) {
        return param;
    }

    public static int hashCode(int param) {
        return param;
    }

    /**
     * The cast keeps only the low 32 bits: 4294967301L (2^32 + 5) hashes to 5, and -1L hashes to
     * -1.
     */
    public static int hashCode(long param) {
        return (int) param;
    }

    public static int hashCode(Object param) {
        return param.hashCode();
    }

    /**
     * Builds a new Vector, sized up front to the input's size, filled from the last element to the
     * first, so [a, b, c] gives [c, b, a] and the input is left as it was.
     */
    public static Vector reverse(Vector vec) {
        Vector newVector = new Vector(vec.size());
        for (int i = vec.size() - 1; i >= 0; i--) {
            newVector.addElement(vec.elementAt(i));
        }
        return newVector;
    }
}
