package jec.utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Turns raw MIME text into a stream for javax.mail. The text is written as UTF-8, the default
 * charset of its 8bit text/calendar part (RFC 5545); headers and quoted-printable parts are ASCII.
 */
public class MimeStringStreamer {

    /**
     * A null text throws. Each call returns a fresh stream over its own byte array.
     */
    public InputStream toStream(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }
}
