package com.ibm.security.jgss;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The mechanisms this GSS implementation provides.
 */
public class GSSManagerImpl {

    /** The Kerberos V5 mechanism, 1.2.840.113554.1.2.2. */
    public static final Oid MECH_TYPE_KRB5 = makeOid("1.2.840.113554.1.2.2");

    private static Oid makeOid(String oid) {
        try {
            return new Oid(oid);
        } catch (GSSException e) {
            throw new ExceptionInInitializerError(e);
        }
    }
}
