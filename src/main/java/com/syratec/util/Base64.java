package com.syratec.util;

/**
 * Base64 decoding of launcher arguments; bad input throws NumberFormatException.
 */
public final class Base64 {
    private Base64(){}

    public static byte[] decode(String text) {
        try {
            return java.util.Base64.getDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            // NumberFormatException is a subclass of IllegalArgumentException, so callers catching
            // either type still catch this. The message is kept.
            throw new NumberFormatException(e.getMessage());
        }
    }
}
