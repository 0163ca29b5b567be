/*
 * Writes a credentials cache in the order CCacheInputStream reads it. The constructor emits the
 * version, plus an empty header for 0x0504. writeInt and writeShort swap bytes for 0x0501 and
 * 0x0502 on little-endian machines.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.util.KrbOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteOrder;

/**
 * Writes a credentials cache in the layout of the given version (see CCacheInputStream);
 * version 0x0504 gets a header without fields.
 */
public class CCacheOutputStream extends KrbOutputStream
{

    public CCacheOutputStream(OutputStream os, int version)
        throws IOException
    {
        super(os, version);
        writeShortFixed(version);
        // A header length of 0 means no tagged fields, which readHeader returns as an empty
        // CacheHeader.
        if(version == 1284)
            writeShortFixed(0);
    }

    private boolean swapped()
    {
        return version <= 1282 && ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;
    }

    @Override
    public void writeInt(int i)
        throws IOException
    {
        writeIntFixed(swapped() ? Integer.reverseBytes(i) : i);
    }

    @Override
    public void writeShort(int s)
        throws IOException
    {
        writeShortFixed(swapped() ? Short.reverseBytes((short)s) : s);
    }

    public void writePrincipal(PrincipalName p)
        throws IOException
    {
        String names[] = p.getNameStrings();
        if(version == 1281)
        {
            // Version 0x0501 writes no name type and counts the realm among the components,
            // matching the reader's decrement.
            writeInt(names.length + 1);
        } else
        {
            writeInt(p.getNameType());
            writeInt(names.length);
        }
        writeString(p.getRealmString());
        for(int i = 0; i < names.length; i++)
            writeString(names[i]);
    }

    private void writeData(byte data[])
        throws IOException
    {
        if(data == null)
            data = new byte[0];
        writeInt(data.length);
        write(data);
    }

    private void writeTime(KerberosTime time)
        throws IOException
    {
        // A null time becomes 0. Milliseconds are truncated, so 1500 ms is written as 1 second and
        // reads back as 1000 ms.
        writeInt(time == null ? 0 : (int)(time.getTime() / 1000L));
    }

    public void writeCredential(Credential c)
        throws IOException
    {
        writePrincipal(c.client);
        writePrincipal(c.server);
        writeShort(c.key.getKeyType());
        // The key type is repeated for 0x0503, where the reader skips the second copy.
        if(version == 1283)
            writeShort(c.key.getKeyType());
        writeData(c.key.getBytes());
        writeTime(c.authTime);
        writeTime(c.startTime);
        writeTime(c.endTime);
        writeTime(c.renewTill);
        writeByte(c.isEncInSKey ? 1 : 0);
        writeInt(c.flags);
        // Indexes addressTypes by the length of addresses, and authDataTypes by the length of
        // authData. Each pair must be at least as long as its data array.
        writeInt(c.addresses.length);
        for(int i = 0; i < c.addresses.length; i++)
        {
            writeShort(c.addressTypes[i]);
            writeData(c.addresses[i]);
        }
        writeInt(c.authData.length);
        for(int i = 0; i < c.authData.length; i++)
        {
            writeShort(c.authDataTypes[i]);
            writeData(c.authData[i]);
        }
        // A null ticket or second ticket is written as zero-length data, which reads back as an
        // empty array.
        writeData(c.ticket);
        writeData(c.secondTicket);
    }
}
