/*
 * Writes an Armorable as a text block: a BEGIN line with its type, optional header lines, the
 * Base64 body and a matching END line. writeArmored calls the private writers in that order, and
 * all of them share this BufferedWriter.
 */
package com.twilio.auth.internal.token.armor;

import com.twilio.auth.internal.token.common.util.LineSeparator;
import com.twilio.auth.internal.token.common.util.encoders.Base64;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.List;

/**
 * A basic writer class that generates ArmoredOutput.
 */
public class ArmorWriter
        extends BufferedWriter {

    /**
     * Holds one body line; its length of 64 sets the width of every Base64 line.
     */
    private char[] lineBuffer = new char[64];
    private final int separatorLength;

    public ArmorWriter(Writer out) {
        super(out);
        String sep = LineSeparator.getLineSeparator();
        if (sep != null) {
            separatorLength = sep.length();
        } else {
            separatorLength = 2;
        }
    }


    public void writeArmored(Armorable armorable) throws IOException {
        ArmorContent encoded = armorable.armor();
        writeBeginLine(encoded.getType());
        if (!encoded.getHeaders().isEmpty()) {
            for (Header header : (List<Header>) encoded.getHeaders()) {
                // write the headers
                write(header.getName());
                write(": ");
                write(header.getValue());
                newLine();
            }

            // A blank line separates the header block from the body; it is written only when
            // headers exist.
            newLine();
        }
        writeEncodedBytes(encoded.getBody());
        writeEndLine(encoded.getType());
    }

    private void writeEncodedBytes(byte[] bytes) throws IOException
    {
        bytes = Base64.encode(bytes);

        int index = 0;
        while (index < bytes.length) {
            int i;
            for (i = 0; i != lineBuffer.length && index + i < bytes.length; i++) {
                lineBuffer[i] = (char)bytes[index + i];
            }
            write(lineBuffer, 0, i);
            newLine();
            // Advancing by the full buffer length also ends the loop after a short last line: 100
            // encoded chars give lines of 64 and 36, then index 128 stops it. An empty body writes
            // no lines.
            index += lineBuffer.length;
        }
    }

    private void writeBeginLine(String type) throws IOException {
        write("-----BEGIN " + type + "-----");
        newLine();
    }

    private void writeEndLine(String type) throws IOException {
        write("-----END " + type + "-----");
        newLine();
    }
}
