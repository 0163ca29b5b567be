/*
 * Command-line tool that opens the cache named by the first argument, or the default cache when
 * there is none. It prints the cache's principal, the client, server and end time of each
 * credential, and the TGT's server and end time. When no cache is found it writes the cache name
 * to stderr and exits with status 1.
 */
package com.ibm.security.krb5.internal.ccache;

/**
 * Prints a credentials cache: java PrintCache [cache file]; without a file, the default cache.
 */
public class PrintCache
{

    public static void main(String args[])
    {
        CredentialsCache cache = args.length > 0 ? CredentialsCache.fromName(args[0]) : CredentialsCache.getDefault();
        if(cache == null)
        {
            System.err.println("No credentials cache at " + (args.length > 0 ? args[0] : FileCredentialsCache.getDefaultCacheName()));
            System.exit(1);
        }
        System.out.println("Principal: " + cache.getPrincipal());
        Credential creds[] = cache.getCredentials();
        // getCredentials may give null; then no credential lines are printed and only the TGT line
        // follows.
        if(creds != null)
        {
            for(int i = 0; i < creds.length; i++)
                System.out.println(creds[i].client + " -> " + creds[i].server + ", ends " + creds[i].endTime);
        }
        Credential tgt = cache.getTgt();
        System.out.println("TGT: " + (tgt == null ? "none" : tgt.server + ", ends " + tgt.endTime));
    }
}
