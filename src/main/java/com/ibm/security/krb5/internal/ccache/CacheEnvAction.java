package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * Reads the cache named by the KRB5CCNAME environment variable.
 */
class CacheEnvAction
    implements PrivilegedAction<String>
{

    @Override
    public String run()
    {
        return System.getenv("KRB5CCNAME");
    }
}
