package com.twilio.auth.internal.token.armor;

/**
 * Implemented by objects that can be written as armored output.
 */
public interface Armorable {
    /**
     * Returns the type, headers and body that ArmorWriter writes.
     */
    ArmorContent armor()
            throws ArmorException;


}
