/*
 * Holds one cache entry in public fields, filled by CCacheInputStream.readCredential and written
 * back by CCacheOutputStream.writeCredential. The constructor sets the core fields, and the reader
 * assigns the address lists, authorization data, the isEncInSKey flag and the second ticket
 * afterwards.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.LoginOptions;

/**
 * One entry of a credentials cache: a ticket with its session key, times and flags.
 */
public class Credential
{

    public Credential(PrincipalName client, PrincipalName server, EncryptionKey key, KerberosTime authTime,
        KerberosTime startTime, KerberosTime endTime, KerberosTime renewTill, int flags, byte ticket[])
    {
        this.client = client;
        this.server = server;
        this.key = key;
        this.authTime = authTime;
        this.startTime = startTime;
        this.endTime = endTime;
        this.renewTill = renewTill;
        this.flags = flags;
        this.ticket = ticket;
        // loginOptions is derived from flags only here, so a later change to flags does not update
        // it.
        loginOptions = new LoginOptions(flags);
    }

    public PrincipalName client;
    public PrincipalName server;
    public EncryptionKey key;
    public KerberosTime authTime;
    public KerberosTime startTime;
    public KerberosTime endTime;
    public KerberosTime renewTill;
    public boolean isEncInSKey;
    public int flags;
    /**
     * The empty defaults let an entry with no addresses or authorization data be written with zero
     * counts.
     */
    public int addressTypes[] = new int[0];
    public byte addresses[][] = new byte[0][];
    public int authDataTypes[] = new int[0];
    public byte authData[][] = new byte[0][];
    public byte ticket[];
    /**
     * Stays null unless set, which the writer turns into zero-length data.
     */
    public byte secondTicket[];
    public LoginOptions loginOptions;
}
