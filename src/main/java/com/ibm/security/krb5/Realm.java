/*
 * Wraps a realm name and refuses null or empty names at construction.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.RealmException;

/**
 * A Kerberos realm name.
 */
public class Realm {

    private final String name;

    public Realm(String name) throws RealmException {
        if (name == null || name.isEmpty()) {
            throw new RealmException("Empty realm name");
        }
        this.name = name;
    }

    public boolean equals(Object other) {
        // Unlike PrincipalName.match, this comparison is case-sensitive.
        return other instanceof Realm && name.equals(((Realm) other).name);
    }

    public int hashCode() {
        return name.hashCode();
    }

    public String toString() {
        return name;
    }
}
