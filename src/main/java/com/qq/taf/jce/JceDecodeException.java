/*
 * Gives every decoding failure one unchecked type, so read methods can throw it without declaring
 * it and callers can catch it by type.
 */
package com.qq.taf.jce;

/**
 * Thrown when a buffer does not hold what a reader asks for: a required field that is missing, a
 * field of another type, or data that ends too early.
 */
public class JceDecodeException extends RuntimeException {
    public JceDecodeException(String message) {
        super(message);
    }
}
