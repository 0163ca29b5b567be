package com.ibm.security.krb5.internal.ccache;

/**
 * Marks a credentials cache kept in a file.
 */
public interface CacheOperations
{
}
