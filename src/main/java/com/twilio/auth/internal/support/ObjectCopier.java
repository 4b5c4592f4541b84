package com.twilio.auth.internal.support;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ObjectCopier {

    private ObjectCopier() { }

    /**
     * Returns a _deep copy_ of the passed object.
     * <br/>
     * It returns null on exceptions.
     * Objects should be Serializable.
     *
     * @param obj an object
     * @return a copy if no exception happens, null otherwise
     */
    public static Object deepCopy(final Object obj) {
        try {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final ObjectOutputStream out = new ObjectOutputStream(baos);
            out.writeObject(obj);

            // The copy is a write-then-read through an in-memory byte array, so every reachable
            // object must be Serializable and transient fields come back as defaults.
            final ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
            final ObjectInputStream in = new ObjectInputStream(bais);
            return in.readObject();

        } catch (final Exception e) {
            Log.e(ObjectCopier.class.getSimpleName(), "Unable to copy object");
            return null;
        }
    }
}
