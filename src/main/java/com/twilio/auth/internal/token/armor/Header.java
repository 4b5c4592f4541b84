/*
 * Holds a name and value pair for armor headers, with equality and hashing that accept null
 * fields.
 */
package com.twilio.auth.internal.token.armor;

/**
 * Class handle armor headers.
 */
public class Header {
    private String name;
    private String value;


    /**
     * Get the header's name.
     */
    public String getName() {
        return name;
    }

    /**
     * Get the header's value.
     */
    public String getValue() {
        return value;
    }

    @Override
    public int hashCode() {
        // A null field hashes as 1, so equal headers, including ones with null fields, give equal
        // hash codes.
        return hashOf(this.name) + 31 * hashOf(this.value);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Header)) {
            return false;
        }
        Header other = (Header) o;

        return other == this || (equalsNullable(name, other.name)
                && equalsNullable(value, other.value));
    }

    private int hashOf(String s) {
        return s == null ? 1 : s.hashCode();
    }

    private boolean equalsNullable(String s1, String s2) {
        // Two nulls match by reference; a null first argument with a non-null second gives false.
        return s1 == s2 || (s1 != null) && s1.equals(s2);
    }
}
