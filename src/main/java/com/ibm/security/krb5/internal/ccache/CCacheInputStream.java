/*
 * Reads a credentials cache: the version short first, then the header for 0x0504, the default
 * principal and credential entries. readInt and readShort are overridden so that every multi-byte
 * value follows the version's byte order. The header shorts are always read in fixed order. Counts
 * are checked against the bytes still available before arrays are built.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.util.KrbInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Reads a credentials cache in the layout of the version it starts with:
 * 0x0501 and 0x0502 in the byte order of the machine, 0x0503 and 0x0504 big-endian.
 */
public class CCacheInputStream extends KrbInputStream
{

    public CCacheInputStream(InputStream is)
    {
        super(is);
    }

    public int readVersion()
        throws IOException
    {
        // The version short decides every later layout choice. Because the cache starts with it,
        // this read comes first.
        return readAndStoreShort();
    }

    private boolean swapped()
    {
        // 1282 is 0x0502. On a big-endian machine native order is already big-endian, so no
        // version swaps.
        return version <= 1282 && ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;
    }

    @Override
    public int readInt()
        throws IOException
    {
        int i = readIntFixed();
        return swapped() ? Integer.reverseBytes(i) : i;
    }

    @Override
    public int readShort()
        throws IOException
    {
        int s = readShortFixed();
        // The mask keeps the result unsigned. For example, a fixed read of 0x0100 on a swapping
        // stream becomes 0x0001, which is 1, and 0x00FF becomes 0xFF00, which is 65280, not -256.
        return swapped() ? Short.reverseBytes((short)s) & 65535 : s;
    }

    public CacheHeader readHeader()
        throws IOException
    {
        // left is the total byte length of the tagged fields. Each field consumes a tag short, a
        // length short and its value bytes.
        int left = readShortFixed();
        int count = 0;
        // Each field takes at least 4 bytes, so left / 4 bounds the field count. The arrays are
        // cut to the real count on return.
        int tags[] = new int[left / 4];
        byte values[][] = new byte[left / 4][];
        while(left >= 4)
        {
            tags[count] = readShortFixed();
            values[count] = new byte[readShortFixed()];
            if(read(values[count], 0, values[count].length) != values[count].length)
                throw new IOException("Truncated cache header");
            left -= 4 + values[count++].length;
        }
        // The fields must use up exactly the declared length. For example, left 12 with one field
        // of length 8 ends at 0, while a field that overruns leaves left negative and fails.
        if(left != 0)
            throw new IOException("Bad cache header");
        return new CacheHeader(Arrays.copyOf(tags, count), Arrays.copyOf(values, count));
    }

    public PrincipalName readPrincipal()
        throws IOException, KrbException
    {
        int type = PrincipalName.KRB_NT_UNKNOWN;
        // 1281 is 0x0501. That layout has no name type, so the name stays KRB_NT_UNKNOWN.
        if(version != 1281)
            type = readInt();
        int count = readInt();
        // In 0x0501 the count includes the realm. For example, a stored 3 means a realm plus two
        // components.
        if(version == 1281)
            count--;
        // Bounding the count by the bytes left rejects negative or impossible counts before the
        // array is allocated.
        if(count < 0 || count > available())
            throw new IOException("Bad principal");
        // The realm precedes the components. A null or empty realm throws RealmException.
        Realm realm = new Realm(readString());
        String names[] = new String[count];
        for(int i = 0; i < count; i++)
        {
            names[i] = readString();
            if(names[i] == null)
                names[i] = "";
        }
        return new PrincipalName(names, type, realm);
    }

    private KerberosTime readTime()
        throws IOException
    {
        // Times are stored as unsigned 32-bit seconds. For example, 0xFFFFFFFF reads as 4294967295
        // seconds, not -1, and becomes 4294967295000 ms.
        return new KerberosTime((readInt() & 0xffffffffL) * 1000L);
    }

    private byte[] readData()
        throws IOException
    {
        byte data[] = readLengthPrefixedBytes();
        return data == null ? new byte[0] : data;
    }

    public Credential readCredential()
        throws IOException, KrbException
    {
        PrincipalName client = readPrincipal();
        PrincipalName server = readPrincipal();
        int keyType = readShort();
        // 0x0503 stores the key type twice, and the second copy is discarded.
        if(version == 1283)
            readShort();
        EncryptionKey key = new EncryptionKey(readData(), keyType, null);
        KerberosTime authTime = readTime();
        KerberosTime startTime = readTime();
        KerberosTime endTime = readTime();
        KerberosTime renewTill = readTime();
        int skey = read();
        int flags = readInt();
        // The address list and then the authorization data list follow. Each entry is a type short
        // followed by length-prefixed bytes.
        int addressCount = readCount();
        int addressTypes[] = new int[addressCount];
        byte addresses[][] = new byte[addressCount][];
        for(int i = 0; i < addressCount; i++)
        {
            addressTypes[i] = readShort();
            addresses[i] = readData();
        }
        int authDataCount = readCount();
        int authDataTypes[] = new int[authDataCount];
        byte authData[][] = new byte[authDataCount][];
        for(int i = 0; i < authDataCount; i++)
        {
            authDataTypes[i] = readShort();
            authData[i] = readData();
        }
        Credential cred = new Credential(client, server, key, authTime, startTime, endTime, renewTill, flags, readData());
        // Only a byte of exactly 1 sets the flag. The lists and the second ticket are set after
        // construction, in the order they appear in the stream.
        cred.isEncInSKey = skey == 1;
        cred.addressTypes = addressTypes;
        cred.addresses = addresses;
        cred.authDataTypes = authDataTypes;
        cred.authData = authData;
        cred.secondTicket = readData();
        return cred;
    }

    private int readCount()
        throws IOException
    {
        int count = readInt();
        if(count < 0 || count > available())
            throw new IOException("Bad count");
        return count;
    }
}
