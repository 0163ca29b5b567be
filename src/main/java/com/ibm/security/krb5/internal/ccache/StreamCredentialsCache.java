package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;

import java.io.IOException;
import java.io.InputStream;

/**
 * A credentials cache read from a stream: it looks up like a file cache but has no file.
 */
public class StreamCredentialsCache extends FileCredentialsCache
{

    StreamCredentialsCache(PrincipalName clientPrincipal, InputStream inStream)
        throws IOException, KrbException
    {
        this.clientPrincipal = clientPrincipal;
        load(new CCacheInputStream(inStream));
    }

    @Override
    public synchronized void save()
        throws IOException
    {
        I18NException.throwIOException("A cache read from a stream has no file");
    }

    @Override
    public void destroy()
    {
        credentials = null;
        clientPrincipal = null;
    }
}
