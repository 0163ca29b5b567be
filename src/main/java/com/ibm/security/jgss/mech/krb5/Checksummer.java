package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.WrapCrypto;

import java.util.Arrays;

import org.ietf.jgss.GSSException;

/**
 * This class is responsible for computing MICs over sequence
 * numbers of (Krb5) gss messages, and for verifying them.
 */
class Checksummer {

	/**
	 * Debug output.
	 */
	private Debug debug;

        private boolean initiator;

        /**
         * This is not sequence number, it's used as seed.
         */
        private byte[] seed;

        /**
         * Session key
         */
        private EncryptionKey key;

        private static final int zero   = 0;

        /**
         * Message texts, decoded when the class is loaded.
         */
        private static final String[] messages;

        static {
            String[] encoded = {
                "", "", "", "", "", "", "", "", "", "", "", ""
            };
            messages = new String[encoded.length];
            for (int i = 0; i < encoded.length; i++) {
                messages[i] = decode(encoded[i]);
            }
        }

        private static String decode(String s) {
            char[] chars = s.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 5) {
                    case 0:
                        mask = 123;
                        break;
                    case 1:
                        mask = 16;
                        break;
                    case 2:
                        mask = 76;
                        break;
                    case 3:
                        mask = 48;
                        break;
                    default:
                        mask = 94;
                        break;
                }
                chars[i] = (char) (chars[i] ^ mask);
            }
            return new String(chars).intern();
        }


	Checksummer(boolean initiator, byte[] seed, EncryptionKey key) {

            debug = new Debug();

            if (key == null)
                I18NException.throwIllegalArgumentException(messages[1]);

            if (seed == null)
                I18NException.throwIllegalArgumentException(messages[0]);

            this.initiator = initiator;
            this.seed = seed;
            this.key = key;
	}


	/**
	 * Compute "MIC" over sequence number.
	 */
	byte[] computeMic(int seqNumber)
	throws GSSException
	{
		try {
			// prepare raw octets for checksumming

			byte[] octets = new byte[8];

			Krb5Token.writeIntBE(seqNumber, octets);

			// fill up rest of octets: 4 zero or -1 bytes, depending on
			// whether locally initiated or not
                        Arrays.fill(octets,4,octets.length,(byte) (initiator ? zero : -1) );
			this.debug.out(6, messages[10] + seqNumber + messages[8] + initiator);


			this.debug.out(6, octets);

			// compute checksum
                        
			byte[] checksum = WrapCrypto.cipher(new KeyedCipher(key,seed,0).derive(), octets, 0, octets.length, true);

			// make it only as big as it needs to be
			if (checksum.length > octets.length) {
				byte[] truncated = new byte[8];
				System.arraycopy(checksum, 0, truncated, 0, truncated.length);
				checksum = truncated;
			} else if (checksum.length < octets.length)
				I18NException.throwGSSException(GSSException.FAILURE, 0, messages[7],
					new Integer[]{new Integer(checksum.length), new Integer(octets.length)});

			this.debug.out(6,	messages[11]);
			this.debug.out(6, checksum);
			return checksum;

		} catch (GSSException gssException) {
			throw gssException;
		} catch (Exception e) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, messages[9],
				new String[]{e.toString()});

			return null;	// never happen
		}
	}


	/**
	 * Verify "MIC" over sequence number.
	 * @param checksum the value we wanna verify.
	 * @return sequence number if everything goes fine.
	 */
	int verifyMic(byte[] checksum)
	throws GSSException
	{
		try {


			byte[] recheck = null;
                        recheck = WrapCrypto.cipher(new KeyedCipher(key,seed,0).derive(), checksum, 0, checksum.length, false);

                        if (recheck.length > 8) {
				byte[] truncated = new byte[8];
				System.arraycopy(recheck, 0, truncated, 0, truncated.length);
				recheck = truncated;
			} else if (recheck.length < 8)
				I18NException.throwGSSException(GSSException.FAILURE, 0, messages[2],
					new Integer[]{new Integer(recheck.length), new Integer(8)});

			int i = 4;
			this.debug.out(6, messages[3]);
			this.debug.out(6, recheck);
			for (byte filler = (byte) (this.initiator ? -1 : zero); i < 8; ++i)
				if (recheck[i] != filler)
					I18NException.throwGSSException(GSSException.BAD_MIC, 0, messages[4]);

			int seq = Krb5Token.readIntBE(recheck);
			this.debug.out(10,	messages[5] + seq);
			return seq;

		} catch (GSSException gssException) {
			throw gssException;
		} catch (Exception e) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, messages[6],
				new String[]{e.toString()});
			return -1;	// doesn't matter what we return here...
		}
	}
}
