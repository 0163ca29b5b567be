/*
 * Builds the channel-binding structure described below from a GSS ChannelBinding, hashes it, and
 * compares the hash with one received in a token. The constructor copies the caller's addresses
 * into HostAddress objects and copies the application data. serialize() writes the byte layout and
 * caches it in encodedBindings, and computeDigest() hashes that cache into digest, so serialize
 * must run first. matchesDigest and checkBindings run both steps lazily and then compare, while
 * emptyDigest supplies an all-zero value of the 16-byte size computeDigest demands.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.internal.HostAddress;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.util.Arrays;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSException;

class ChannelBindingDigest extends ChannelBinding {

	/**
	 * Cached output of serialize(); matchesDigest only serializes while this is null, so later
	 * edits to the address or data fields are not picked up unless serialize() is called again.
	 */
	private byte[] encodedBindings = null;

	/**
	 * Cached result of computeDigest(); matchesDigest reuses it once it is set instead of hashing
	 * again.
	 */
	private byte[] digest = null;

	HostAddress initiatorAddress = null;

	HostAddress acceptorAddress = null;

	byte[] applicationData = null;

	/* Written in place of a missing address type, length or buffer */
	static final byte[] emptyAddress = { 0, 0, 0, 0 };

	private static Debug debug = new Debug();

	ChannelBindingDigest(ChannelBinding bindings) {
		super(bindings.getInitiatorAddress(), bindings.getAcceptorAddress(), bindings.getApplicationData());
		InetAddress inAddr = bindings.getInitiatorAddress();
		InetAddress acAddr = bindings.getAcceptorAddress();
		byte[] appDat = bindings.getApplicationData();

		if (inAddr != null) {
			initiatorAddress = new HostAddress(inAddr);
		}
		if (acAddr != null) {
			acceptorAddress = new HostAddress(acAddr);
		}
		// The application data is copied so later changes to the caller's array cannot alter the
		// serialized bindings.
		if (appDat != null) {
			applicationData = new byte[appDat.length];
			System.arraycopy(appDat, 0, applicationData, 0, appDat.length);
		}

	}

	/*
	 * struct gss_channel_bindings_struct { OM_uint32 initiator_addrtype; gss_buffer_desc initiator_address; OM_uint32 acceptor_addrtype; gss_buffer_desc acceptor_address; gss_buffer_desc
	 * application_data; };
	 */

	byte[] serialize() {

		// Fields are written in struct order: initiator type, length and bytes, then the same for
		// the acceptor, then application-data length and bytes, with each number produced by
		// Krb5Token.intToBytesLE.
		ByteArrayOutputStream output = new ByteArrayOutputStream();

		if (initiatorAddress != null) {
			byte[] iAddrType = Krb5Token.intToBytesLE(initiatorAddress.addrType);
			output.write(iAddrType, 0, iAddrType.length);
			// A host that is present but has no address bytes still writes its type, followed by a
			// zero length and no buffer.
			if (initiatorAddress.address != null) {
				byte[] infAddrLen = Krb5Token.intToBytesLE(initiatorAddress.address.length);
				output.write(infAddrLen, 0, infAddrLen.length);
				output.write(initiatorAddress.address, 0, initiatorAddress.address.length);
			} else {
				output.write(emptyAddress, 0, emptyAddress.length);
			}
		} else {
			// A missing initiator writes two zero words, one for the type and one for the length;
			// when every part is null the whole output is 20 zero bytes (8 + 8 + 4).
			output.write(emptyAddress, 0, emptyAddress.length);
			output.write(emptyAddress, 0, emptyAddress.length);
		}

		if (acceptorAddress != null) {
			byte[] accEdAddType = Krb5Token.intToBytesLE(acceptorAddress.addrType);
			output.write(accEdAddType, 0, accEdAddType.length);
			if (acceptorAddress.address != null) {
				byte[] accAddrLen = Krb5Token.intToBytesLE(acceptorAddress.address.length);
				output.write(accAddrLen, 0, accAddrLen.length);
				output.write(acceptorAddress.address, 0, acceptorAddress.address.length);
			} else {
				output.write(emptyAddress, 0, emptyAddress.length);
			}
		} else {
			output.write(emptyAddress, 0, emptyAddress.length);
			output.write(emptyAddress, 0, emptyAddress.length);
		}

		if (applicationData != null) {
			byte[] appDataLen = Krb5Token.intToBytesLE(applicationData.length);
			output.write(appDataLen, 0, appDataLen.length);
			output.write(applicationData, 0, applicationData.length);
		} else {
			// Application data has no type word, so when it is missing only a zero length is
			// written.
			output.write(emptyAddress, 0, emptyAddress.length);
		}

		encodedBindings = output.toByteArray();
		debug.out(6, messages[5]);
		debug.out(6, encodedBindings);
		return encodedBindings;

	}

	byte[] computeDigest() throws GSSException {
		// Requires a prior serialize(); without it GSSException.UNAVAILABLE is raised.
		if (encodedBindings == null) {
			I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[2]);
		}

		try {
			// The algorithm name is taken from the message table rather than written inline.
			MessageDigest md5 = MessageDigest.getInstance(messages[3]);

			md5.update(encodedBindings);
			digest = md5.digest();

			if (digest.length != 16) {
				digest = null;
				I18NException.throwGSSException(GSSException.FAILURE, 0, messages[0],
						new Integer[] { new Integer(digest.length), new Integer(16) });
			}

			debug.out(6, messages[4]);
			debug.out(6, digest);
			return digest;
		} catch (GSSException ge) {
			throw ge;
		} catch (Exception e) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, messages[1], new String[] { e.toString() });
			return null;
		}
	}

	/**
	 * Returns a new 16-byte zero array on each call, the same length computeDigest requires of a
	 * real digest.
	 */
	static byte[] emptyDigest() {
		byte[] zeros = new byte[16];
		for (int i = 0; i < zeros.length; i++) {
			zeros[i] = 0;
		}
		debug.out(6, messages[7]);
		return zeros;
	}

	/**
	 * A null input digest raises FAILURE rather than counting as a mismatch. Otherwise the
	 * bindings are serialized and hashed on first use, and the cached digest is compared byte for
	 * byte.
	 */
	private boolean matchesDigest(byte[] inputDigest) throws GSSException {
		if (inputDigest == null) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, messages[6]);
		}

		if (encodedBindings == null) {
			serialize();
		}
		if (digest == null) {
			computeDigest();
		}

		return Arrays.equals(digest, inputDigest);
	}

	/**
	 * A null cb means no bindings were set locally, so any received digest is accepted.
	 */
	protected static boolean checkBindings(ChannelBindingDigest cb, byte[] inputDigest) throws GSSException {

		if (cb != null) {
			return cb.matchesDigest(inputDigest);
		}
		return true;

	}

	@Override
	public boolean equals(Object obj)
	{
		try {
			// Objects that are not ChannelBinding instances fall back to the parent's comparison.
			if (obj == null || !(obj instanceof ChannelBinding)) {
				return super.equals(obj);  // Not a ChannelBinding here
			}

			// A plain ChannelBinding is wrapped so its addresses can be compared as HostAddress
			// values, the same as this object's.
			ChannelBindingDigest cb = obj instanceof ChannelBindingDigest ? (ChannelBindingDigest) obj
					: new ChannelBindingDigest((ChannelBinding) obj);

			if (!Arrays.equals(applicationData, cb.applicationData)) {
				return false;
			}

			// Two absent initiators count as equal; one absent and one present do not.
			boolean init = (initiatorAddress == null && cb.initiatorAddress == null)
					|| (initiatorAddress != null && initiatorAddress.equals(cb.initiatorAddress));

			if (!init)
			{
				return false;
			}

			boolean accept = (acceptorAddress == null && cb.acceptorAddress == null)
					|| (acceptorAddress != null && acceptorAddress.equals(cb.acceptorAddress));

			return accept;
		} catch (Exception ex) {
			return false;
		}
	}

	HostAddress getInitiatorHostAddress()
	{
		return initiatorAddress;
	}

	/* Reverses the XOR masking applied to the message strings */
	private static String decode(String text) {
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 84;
					break;
				case 1:
					key = 51;
					break;
				case 2:
					key = 116;
					break;
				case 3:
					key = 116;
					break;
				default:
					key = 41;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	static {
		messages = new String[] { decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("") };
	}

	private static final String[] messages;

}
