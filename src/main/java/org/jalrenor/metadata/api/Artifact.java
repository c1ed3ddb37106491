/*
 * Declares an artifact contract: its content as a stream, plus a dispose operation.
 */
package org.jalrenor.metadata.api;

import java.io.InputStream;

public interface Artifact {
    InputStream getStream();

    void dispose();
}
