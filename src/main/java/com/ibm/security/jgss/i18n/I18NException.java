/*
 * Static helpers that build a message and throw a GSSException, IllegalArgumentException or
 * IOException. Every method throws and none returns normally. Each message goes through format
 * first.
 */
package com.ibm.security.jgss.i18n;

import java.io.IOException;
import java.text.MessageFormat;

import org.ietf.jgss.GSSException;

/**
 * Throws the exceptions of the GSS and Kerberos classes, with the message
 * text formatted with its arguments.
 */
public class I18NException {

    private I18NException() {
    }

    /**
     * A null text becomes an empty message. Text without arguments is used as it is, so braces and
     * quotes in it stay literal. Only when arguments are given does MessageFormat substitute
     * placeholders such as {0}.
     */
    private static String format(String text, Object[] args) {
        if (text == null) {
            return "";
        }
        if (args == null || args.length == 0) {
            return text;
        }
        return MessageFormat.format(text, args);
    }

    public static void throwGSSException(int major, int minor, String text) throws GSSException {
        throwGSSException(major, minor, text, null);
    }

    public static void throwGSSException(int major, int minor, String text, Object[] args)
            throws GSSException {
        throw new GSSException(major, minor, format(text, args));
    }

    public static void throwIllegalArgumentException(String text) {
        throwIllegalArgumentException(text, null);
    }

    public static void throwIllegalArgumentException(String text, Object[] args) {
        throw new IllegalArgumentException(format(text, args));
    }

    public static void throwIOException(String text) throws IOException {
        throwIOException(text, null);
    }

    public static void throwIOException(String text, Object[] args) throws IOException {
        throw new IOException(format(text, args));
    }
}
