package com.twilio.auth.internal.token.armor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Armored output as a type for the BEGIN and END lines, optional headers, and raw body bytes.
 */
public class ArmorContent
        implements Armorable {
    /**
     * Shared empty list used by the two-argument constructor.
     */
    private static final List EMPTY_HEADERS = Collections.unmodifiableList(new ArrayList());

    private String type;
    private List headers;
    private byte[] body;

    public ArmorContent(
            String type,
            byte[] body) {
        this(type, EMPTY_HEADERS, body);
    }

    public ArmorContent(
            String type,
            List headers,
            byte[] body) {
        this.type = type;
        // Headers are wrapped read-only, while the body array is stored as given, not copied.
        this.headers = Collections.unmodifiableList(headers);
        this.body = body;
    }

    /**
     * Return the type of object this armoring will produce.
     */
    public String getType()
    {
        return type;
    }

    /**
     * Return any header objects that may be present in the armored object's representation.
     *
     * @return a list of headers.
     */
    public List getHeaders()
    {
        return headers;
    }

    /**
     * Return the encoded data represented by this armorable object.
     *
     * @return the byte encoded value.
     */
    public byte[] getBody()
    {
        return body;
    }

    /**
     * Content that is already armored returns itself.
     */
    @Override
    public ArmorContent armor()
            throws ArmorException {
        return this;
    }
}
