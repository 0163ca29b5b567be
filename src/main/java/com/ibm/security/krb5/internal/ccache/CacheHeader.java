package com.ibm.security.krb5.internal.ccache;

/**
 * The header of a version 0x0504 cache: its tagged fields.
 */
public class CacheHeader
{

    public CacheHeader(int tags[], byte values[][])
    {
        this.tags = tags;
        this.values = values;
    }

    public final int tags[];
    public final byte values[][];
}
