/*
 * Privileged action whose run returns the user.home system property, the user's home directory.
 */
package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * Reads the home directory.
 */
class HomeDirAction
    implements PrivilegedAction<String>
{

    @Override
    public String run()
    {
        return System.getProperty("user.home");
    }
}
