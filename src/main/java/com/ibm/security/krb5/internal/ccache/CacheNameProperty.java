package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * Reads the name of the file a cache was opened from or written to.
 */
class CacheNameProperty
    implements PrivilegedAction<String>
{

    private final FileCredentialsCache cache;

    CacheNameProperty(FileCredentialsCache cache)
    {
        this.cache = cache;
    }

    @Override
    public String run()
    {
        return cache.cachePath;
    }
}
