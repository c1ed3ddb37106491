/*
 * Stand-in for the outside StringInputStream of org.iostreams, which no registry here serves:
 * only what this project calls, a stream over a string's UTF-8 bytes.
 */
package org.iostreams.streams.in;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

public class StringInputStream extends ByteArrayInputStream {
    public StringInputStream(String string) {
        super(string.getBytes(StandardCharsets.UTF_8));
    }
}
