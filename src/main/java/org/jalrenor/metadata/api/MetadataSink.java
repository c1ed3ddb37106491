/*
 * Receives named output content as an input stream; implementations choose where each file goes.
 */
package org.jalrenor.metadata.api;

import java.io.InputStream;

public interface MetadataSink {
    void write(String fileName, InputStream inputStream);
}
