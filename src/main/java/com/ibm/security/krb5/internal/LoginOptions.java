package com.ibm.security.krb5.internal;

/**
 * The options a credential holds, as the bits of its ticket flags.
 */
public class LoginOptions
{

    public LoginOptions(int flags)
    {
        this.flags = flags;
    }

    /**
     * Whether every option asked for is held here.
     */
    public boolean match(LoginOptions options)
    {
        return (flags & options.flags) == options.flags;
    }

    private final int flags;
}
