/*
 * Defines the common shape of a Kerberos credentials cache and routes every factory call to
 * FileCredentialsCache, or to StreamCredentialsCache for input streams. Subclasses fill the shared
 * version, header, clientPrincipal and credentials fields through load, which reads a
 * CCacheInputStream in a fixed order: version, an optional header, the principal, then credentials
 * until the stream reports nothing available. When clientPrincipal is set before load runs, the
 * principal read from the data must match it, or loading fails.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.LoginOptions;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Holds the parsed cache contents that subclasses share and fill through load.
 */
public abstract class CredentialsCache
{

    /**
     * A new cache starts at format 1283 with an empty credential list, so the list is never null
     * until a subclass clears it.
     */
    public CredentialsCache()
    {
        version = 1283;
        credentials = new Vector<Credential>();
    }

    public static CredentialsCache fromPrincipal(PrincipalName principal)
    {
        return FileCredentialsCache.open(principal, null);
    }

    /**
     * A leading five-character prefix that matches a table entry, compared case-insensitively, is
     * removed before the rest is used as a file name; any other name is passed through unchanged.
     * A null name is not allowed here, unlike fromPrincipalAndName.
     */
    public static CredentialsCache fromName(String cacheName)
    {
        if(cacheName.length() >= 5 && cacheName.substring(0, 5).equalsIgnoreCase(strings[8]))
            return FileCredentialsCache.open(null, cacheName.substring(5));
        else
            return FileCredentialsCache.open(null, cacheName);
    }

    /**
     * A null cacheName is allowed and passes null to open, which then uses the default cache name.
     */
    public static CredentialsCache fromPrincipalAndName(PrincipalName principal, String cacheName)
    {
        if(cacheName != null && cacheName.length() >= 5 && cacheName.regionMatches(true, 0, strings[7], 0, 5))
            return FileCredentialsCache.open(principal, cacheName.substring(5));
        else
            return FileCredentialsCache.open(principal, cacheName);
    }

    public static CredentialsCache getDefault()
    {
        return FileCredentialsCache.openDefault();
    }

    public static CredentialsCache fromStream(PrincipalName clientPrincipal, InputStream inStream)
        throws IOException, KrbException
    {
        return new StreamCredentialsCache(clientPrincipal, inStream);
    }

    /**
     * Strips the same kind of five-character prefix as fromName before the file is created;
     * cacheName must not be null.
     */
    public static CredentialsCache createAt(PrincipalName client, String cacheName)
    {
        if(cacheName.length() >= 5 && cacheName.regionMatches(true, 0, strings[0], 0, 5))
            return FileCredentialsCache.create(client, cacheName.substring(5));
        else
            return FileCredentialsCache.create(client, cacheName);
    }

    public static CredentialsCache createDefault(PrincipalName client)
    {
        return FileCredentialsCache.createDefault2(client);
    }

    public static String getDefaultPath()
    {
        return CredentialsCache.defaultCachePath;
    }

    public abstract PrincipalName getPrincipal();

    public abstract void addCredential(Credential credential);

    public abstract void save()
        throws IOException, KrbException;

    public abstract Credential[] getCredentials();

    public abstract Credential getTgt();

    public abstract Credential getCredentialsFor(PrincipalName principal);

    public abstract Credential getCredentialsWithOptions(LoginOptions options, PrincipalName principal);

    public abstract void destroy();

    /**
     * Replaces version, header, clientPrincipal and the credential list with what is read from
     * cis; the read order must follow the file layout. For example, version 1284 reads a header
     * before the principal, while 1281, 1282 and 1283 go straight to the principal.
     */
    synchronized void load(CCacheInputStream cis)
        throws IOException, KrbException
    {
        version = cis.readVersion();
        if(Krb5Debug.on(3))
            (new Krb5Debug(strings[2] + Thread.currentThread().getName() + strings[3])).out(3, strings[1] + Integer.toHexString(version));
        // Accepted format versions are 0x0501 to 0x0504
        if(version != 1283 && version != 1284)
        {
            // Any version outside the four accepted values ends loading with an IOException that
            // carries the version in hex.
            if(version != 1281 && version != 1282)
                I18NException.throwIOException(strings[5], new String[] {
                    strings[6] + Integer.toHexString(version)
                });
        }
        // Only format 1284 carries a header; older formats leave header null so that stale data
        // does not survive a reload.
        if(version == 1284)
            header = cis.readHeader();
        else
            header = null;
        PrincipalName temp = cis.readPrincipal();
        // A principal preset by the caller acts as a precondition; a mismatch aborts loading, so a
        // cache for another client is never accepted.
        if(clientPrincipal != null)
        {
            if(!clientPrincipal.match(temp))
                I18NException.throwIOException(strings[4]);
        } else
        {
            clientPrincipal = temp;
        }
        // Starts a fresh list so that repeated loads do not pile up entries; null results from
        // readCredential are skipped instead of stored.
        credentials = new Vector<Credential>();
        do
        {
            if(cis.available() <= 0)
                break;
            Credential aCred = cis.readCredential();
            if(aCred != null)
                credentials.addElement(aCred);
        } while(true);
    }

    private static final String strings[];
    public int version;
    static String defaultCachePath = null;
    public CacheHeader header;
    public PrincipalName clientPrincipal;
    Vector<Credential> credentials;
    static CredentialsCache defaultCache = null;

    // Decodes the obfuscated string table
    static 
    {
        // Each entry's characters are XORed with a five-character key chosen by position modulo 5,
        // and the interned results become the lookup table.
        String as[] = new String[9];
        String encoded[] = {
            "", "", "", "", "", "", "", "", ""
        };
        for(int i = 0; i < encoded.length; i++)
        {
            char ac[] = encoded[i].toCharArray();
            for(int l = 0; l < ac.length; l++)
            {
                char c2;
                switch(l % 5)
                {
                case 0: // '\0'
                    c2 = ']';
                    break;

                case 1: // '\001'
                    c2 = '5';
                    break;

                case 2: // '\002'
                    c2 = '\035';
                    break;

                case 3: // '\003'
                    c2 = 'd';
                    break;

                default:
                    c2 = '5';
                    break;
                }
                ac[l] = (char)(ac[l] ^ c2);
            }
            as[i] = (new String(ac)).intern();
        }
        strings = as;
        // No default cache object is kept at class load.
        defaultCache = null;
    }
}
