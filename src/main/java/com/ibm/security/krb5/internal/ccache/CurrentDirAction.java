/*
 * Privileged action whose run returns the user.dir system property, the JVM's working directory.
 */
package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * Reads the current directory.
 */
class CurrentDirAction
    implements PrivilegedAction<String>
{

    @Override
    public String run()
    {
        return System.getProperty("user.dir");
    }
}
