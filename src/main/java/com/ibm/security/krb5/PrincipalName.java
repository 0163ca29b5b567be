/*
 * Holds a name type, its components and an optional realm, built from parts or parsed from
 * name/instance@REALM text. It matches or equals another name by components and realm. toString
 * writes the parsed form back out.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.RealmException;

import java.util.Arrays;

/**
 * A Kerberos principal name: its name type, its components and its realm.
 */
public class PrincipalName {

    public static final int KRB_NT_UNKNOWN = 0;
    public static final int KRB_NT_PRINCIPAL = 1;
    public static final int KRB_NT_SRV_INST = 2;

    private final int nameType;
    private final String[] nameStrings;
    private final Realm realm;

    public PrincipalName(String[] nameStrings, int nameType, Realm realm) {
        this.nameStrings = nameStrings.clone();
        this.nameType = nameType;
        this.realm = realm;
    }

    /**
     * Parses a name of the form name/instance@REALM; the realm may be left out.
     */
    public PrincipalName(String name, int nameType) throws RealmException {
        // Splitting at the last '@' puts only the final part into the realm. For example, "a@b@R"
        // gives realm R and the single component "a@b". A trailing '@' passes an empty string to
        // Realm, which throws RealmException.
        int at = name.lastIndexOf('@');
        this.realm = (at < 0) ? null : new Realm(name.substring(at + 1));
        // The -1 limit keeps empty components. For example, "a/" gives ["a", ""] and "@R" gives
        // [""].
        this.nameStrings = ((at < 0) ? name : name.substring(0, at)).split("/", -1);
        this.nameType = nameType;
    }

    public PrincipalName(String name) throws RealmException {
        this(name, KRB_NT_PRINCIPAL);
    }

    public int getNameType() {
        return nameType;
    }

    public String[] getNameStrings() {
        return nameStrings.clone();
    }

    public Realm getRealm() {
        return realm;
    }

    public String getRealmString() {
        return (realm == null) ? null : realm.toString();
    }

    /**
     * Whether the other name has the same components and realm.
     */
    public boolean match(PrincipalName other) {
        // Components compare exactly and in order, while realms compare ignoring case. Two names
        // without realms match.
        if (other == null || !Arrays.equals(nameStrings, other.nameStrings)) {
            return false;
        }
        String mine = getRealmString();
        String theirs = other.getRealmString();
        return (mine == null) ? theirs == null : mine.equalsIgnoreCase(theirs);
    }

    public boolean equals(Object other) {
        return other instanceof PrincipalName && match((PrincipalName) other);
    }

    /**
     * Hashing only the components keeps hashCode consistent with equals, whose realm test ignores
     * case.
     */
    public int hashCode() {
        return Arrays.hashCode(nameStrings);
    }

    public String toString() {
        String name = String.join("/", nameStrings);
        return (realm == null) ? name : name + "@" + realm;
    }
}
