/*
 * Implements the credentials cache on top of a file: open reads an existing file, create and
 * createDefault2 write a file holding only the principal and read it back, and save rewrites the
 * whole file from memory. Each factory records the path it resolves in the static
 * CredentialsCache.defaultCachePath, so that field always holds the most recent path tried, even
 * when opening fails. addCredential keeps at most one entry per server name and realm, preferring
 * the later end time. Lookups scan the array that getCredentials copies out, and destroy clears
 * memory and may delete the file.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.LoginOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.AccessController;

/**
 * Keeps the file path in cachePath, which save and destroy use; it is set only by open and write.
 */
public class FileCredentialsCache extends CredentialsCache
    implements CacheOperations
{

    /**
     * Returns null rather than throwing when the path cannot be resolved, the file is missing, or
     * reading fails. IO and Kerberos errors are printed only when debug level 3 is on. A null
     * cacheName means the default name is used as is, and any other name is canonicalized first.
     */
    public static FileCredentialsCache open(PrincipalName cprinc, String cacheName)
    {
        try
        {
            FileCredentialsCache fcc = new FileCredentialsCache();
            if(cacheName == null)
            {
                CredentialsCache.defaultCachePath = getDefaultCacheName();
                if(Krb5Debug.on(3))
                    (new Krb5Debug(strings[5] + Thread.currentThread().getName() + strings[4])).out(3, strings[6] + CredentialsCache.defaultCachePath);
            } else
            {
                CredentialsCache.defaultCachePath = canonicalPath(cacheName);
            }
            if(CredentialsCache.defaultCachePath == null || !(new File(CredentialsCache.defaultCachePath)).exists())
                return null;
            // Presetting the principal makes load reject a file written for another client.
            if(cprinc != null)
                fcc.clientPrincipal = cprinc;
            fcc.cachePath = CredentialsCache.defaultCachePath;
            try(CCacheInputStream cis = new CCacheInputStream(new FileInputStream(fcc.cachePath)))
            {
                fcc.load(cis);
            }
            return fcc;
        }
        catch(IOException ioe)
        {
            if(Krb5Debug.on(3))
                System.out.println(ioe);
        }
        catch(KrbException ke)
        {
            if(Krb5Debug.on(3))
                System.out.println(ke);
        }
        return null;
    }

    public static FileCredentialsCache openDefault()
    {
        return open(null, null);
    }

    /**
     * Creates or truncates the file, writes only the principal, and reads it back; any failure
     * yields null.
     */
    static FileCredentialsCache create(PrincipalName clientPrincipal, String cacheName)
    {
        try
        {
            FileCredentialsCache fcc = new FileCredentialsCache();
            CredentialsCache.defaultCachePath = canonicalPath(cacheName);
            if(CredentialsCache.defaultCachePath == null)
                return null;
            fcc.write(clientPrincipal, CredentialsCache.defaultCachePath);
            return fcc;
        }
        catch(IOException e)
        {
            return null;
        }
        catch(KrbException e)
        {
            return null;
        }
    }

    /**
     * Unlike create, the default name is used without canonicalPath and is not checked for null
     * before writing.
     */
    static FileCredentialsCache createDefault2(PrincipalName clientPrincipal)
    {
        try
        {
            FileCredentialsCache fcc = new FileCredentialsCache();
            CredentialsCache.defaultCachePath = getDefaultCacheName();
            fcc.write(clientPrincipal, CredentialsCache.defaultCachePath);
            return fcc;
        }
        catch(IOException e)
        {
            return null;
        }
        catch(KrbException e)
        {
            return null;
        }
    }

    boolean fileExists(String cacheName)
    {
        if(new File(cacheName).exists())
            return true;
        else
            return false;
    }

    /**
     * Writes format 1283 with just the principal and then loads the same file, so the object ends
     * up matching the disk contents. Because clientPrincipal is already set, load also confirms
     * that the principal read back matches the one written.
     */
    synchronized void write(PrincipalName clientPrincipal, String cacheName)
        throws IOException, KrbException
    {
        this.clientPrincipal = clientPrincipal;
        cachePath = cacheName;
        version = 1283;
        try(CCacheOutputStream cos = new CCacheOutputStream(new FileOutputStream(cacheName), version))
        {
            cos.writePrincipal(this.clientPrincipal);
        }
        try(CCacheInputStream cis = new CCacheInputStream(new FileInputStream(cacheName)))
        {
            load(cis);
        }
    }

    /**
     * Two credentials belong to the same server when every name component and the realm match,
     * ignoring case. When a match is found, a new end time that is equal or later replaces the old
     * entry and moves it to the end of the list; an earlier one is dropped. For example, an old
     * end time of 1000 and a new one of 1000 means the new credential replaces it, while a new end
     * time of 900 leaves the old one in place. Without any match the credential is appended.
     */
    @Override
    public void addCredential(Credential cred)
    {
        if(credentials.isEmpty())
        {
            credentials.addElement(cred);
        } else
        {
            boolean inCache = false;
            for(int i = 0; i < credentials.size(); i++)
            {
                Credential aCred = credentials.elementAt(i);
                if(namesEqual(cred.server.getNameStrings(), aCred.server.getNameStrings()) && cred.server.getRealmString().equalsIgnoreCase(aCred.server.getRealmString()))
                {
                    inCache = true;
                    long newCredTime = cred.endTime.getTime();
                    long oldCredTime = aCred.endTime.getTime();
                    if(newCredTime >= oldCredTime)
                    {
                        if(Krb5Debug.on(3))
                            (new Krb5Debug(strings[11] + Thread.currentThread().getName() + strings[8])).out(3, strings[12]);
                        credentials.removeElementAt(i);
                        credentials.addElement(cred);
                    }
                }
            }

            if(!inCache)
            {
                if(Krb5Debug.on(3))
                    (new Krb5Debug(strings[9] + Thread.currentThread().getName() + strings[13])).out(3, strings[10]);
                credentials.addElement(cred);
            }
        }
    }

    @Override
    public PrincipalName getPrincipal()
    {
        return clientPrincipal;
    }

    /**
     * Overwrites the whole file at cachePath with the in-memory version, principal and
     * credentials; changes made by addCredential exist only in memory until this runs.
     */
    @Override
    public synchronized void save()
        throws IOException, Asn1Exception
    {
        try(CCacheOutputStream cos = new CCacheOutputStream(new FileOutputStream(cachePath), version))
        {
            cos.writePrincipal(clientPrincipal);
            Credential ccreds[] = getCredentials();
            // getCredentials returns null for an empty list, so only the principal is written
            // then.
            if(ccreds != null)
            {
                for(int i = 0; i < ccreds.length; i++)
                    cos.writeCredential(ccreds[i]);
            }
        }
    }

    /**
     * Arrays of different length never match; otherwise each component is compared in order,
     * ignoring case.
     */
    boolean namesEqual(String name1[], String name2[])
    {
        if(name1.length != name2.length)
            return false;
        for(int i = 0; i < name1.length; i++)
            if(!name1[i].equalsIgnoreCase(name2[i]))
                return false;

        return true;
    }

    /**
     * Returns a new array each call, or null rather than an empty array when nothing is cached, so
     * every caller must check for null.
     */
    @Override
    public Credential[] getCredentials()
    {
        if(credentials.isEmpty())
            return null;
        Credential ccreds[] = new Credential[credentials.size()];
        for(int i = 0; i < credentials.size(); i++)
            ccreds[i] = credentials.elementAt(i);

        return ccreds;
    }

    @Override
    public Credential getCredentialsWithOptions(LoginOptions options, PrincipalName cPrinc)
    {
        // Without options the lookup falls back to matching on the client principal alone.
        if(options == null)
            return getCredentialsFor(cPrinc);
        Credential allCreds[] = getCredentials();
        if(allCreds == null)
            return null;
        for(int i = 0; i < allCreds.length; i++)
            if(cPrinc.match(allCreds[i].client) && allCreds[i].loginOptions.match(options))
                return allCreds[i];

        return null;
    }

    /**
     * Returns the first credential, in list order, whose client matches princ.
     */
    @Override
    public Credential getCredentialsFor(PrincipalName princ)
    {
        Credential allCreds[] = getCredentials();
        if(allCreds == null)
            return null;
        for(int i = 0; i < allCreds.length; i++)
            if(princ.match(allCreds[i].client))
                return allCreds[i];

        return null;
    }

    /**
     * Scans from the end, so the most recently added entry that qualifies wins, which after
     * addCredential is the newest replacement. An entry qualifies when its server name starts with
     * a table entry and its second name component equals its realm.
     */
    @Override
    public Credential getTgt()
    {
        Credential krbCreds[] = getCredentials();
        if(krbCreds == null)
            return null;
        for(int i = krbCreds.length - 1; i >= 0; i--)
            if(krbCreds[i].server.toString().startsWith(strings[7]) && krbCreds[i].server.getNameStrings()[1].equals(krbCreds[i].server.getRealm().toString()))
                return krbCreds[i];

        return null;
    }

    /**
     * Always drops the in-memory credentials and principal. The file is deleted only when the
     * property read through CacheNameProperty starts with a table entry, and only if it still
     * exists.
     */
    @Override
    public void destroy()
    {
        credentials = null;
        clientPrincipal = null;
        String cacheProp = AccessController.doPrivileged(new CacheNameProperty(this));
        if(cacheProp != null && cacheProp.startsWith(strings[16]))
        {
            File credentialsCacheFile = new File(cachePath);
            if(credentialsCacheFile.exists())
            {
                credentialsCacheFile.delete();
                if(Krb5Debug.on(3))
                    (new Krb5Debug(strings[14] + Thread.currentThread().getName() + strings[17])).out(3, strings[15] + cachePath);
            }
        }
    }

    /**
     * An environment-supplied name is tried first and kept only if canonicalPath accepts it.
     * Otherwise the name is built from the home directory, or the current directory when no home
     * is known, then File.separator and a fixed table prefix, followed by the user name when one
     * is known. For example, home H and user U give H, the separator, the prefix and U joined
     * together.
     */
    public static String getDefaultCacheName()
    {
        String osname = strings[2];
        String cacheName = AccessController.doPrivileged(new CacheEnvAction());
        if(cacheName != null)
            cacheName = canonicalPath(cacheName);
        if(cacheName == null)
        {
            String userName = AccessController.doPrivileged(new UserNameAction());
            String homeDir = AccessController.doPrivileged(new HomeDirAction());
            if(homeDir == null)
                homeDir = AccessController.doPrivileged(new CurrentDirAction());
            if(userName != null)
                cacheName = homeDir + File.separator + osname + "" + userName;
            else
                cacheName = homeDir + File.separator + osname;
        }
        if(Krb5Debug.on(3))
            (new Krb5Debug(strings[0] + Thread.currentThread().getName() + strings[3])).out(3, strings[1] + cacheName);
        return cacheName;
    }

    /**
     * Resolves cacheName to its canonical form. A path that does not exist yet is accepted only
     * when its parent is an existing directory, so create can make a new file there. For example,
     * a missing file in an existing directory is returned canonicalized, while one inside a
     * missing directory yields null. A null input or an IOException also yields null.
     */
    static String canonicalPath(String cacheName)
    {
        String ret;
        if(cacheName == null)
            return null;
        ret = null;
        try
        {
            ret = (new File(cacheName)).getCanonicalPath();
            // Accept a path that does not exist yet only if its parent directory exists
            if(!(new File(ret)).exists() && !(new File((new File(ret)).getParent())).isDirectory())
                ret = null;
        }
        catch(IOException ioe)
        {
            ret = null;
        }
        return ret;
    }

    // The file this cache was opened from or written to
    String cachePath;
    private static final String strings[];

    // Decodes the obfuscated string table
    static 
    {
        // Builds this class's lookup table the same way, with a different five-character key
        // applied by position modulo 5.
        String as[] = new String[18];
        String encoded[] = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", ""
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
                    c2 = '\006';
                    break;

                case 1: // '\001'
                    c2 = '\'';
                    break;

                case 2: // '\002'
                    c2 = ';';
                    break;

                case 3: // '\003'
                    c2 = '~';
                    break;

                default:
                    c2 = '_';
                    break;
                }
                ac[l] = (char)(ac[l] ^ c2);
            }
            as[i] = (new String(ac)).intern();
        }
        strings = as;
    }
}
