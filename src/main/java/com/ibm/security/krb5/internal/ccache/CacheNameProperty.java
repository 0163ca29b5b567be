package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * Reads the name of the file a cache was opened from or written to.
 */
class CacheNameProperty
    implements PrivilegedAction<String>
{

    CacheNameProperty(CredentialsCache cache)
    {
    }

    @Override
    public String run()
    {
        return CredentialsCache.defaultCachePath;
    }
}
