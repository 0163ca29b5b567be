/*
 * Privileged action whose run returns the user.name system property, the account running the JVM.
 */
package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * Reads the user name.
 */
class UserNameAction
    implements PrivilegedAction<String>
{

    @Override
    public String run()
    {
        return System.getProperty("user.name");
    }
}
