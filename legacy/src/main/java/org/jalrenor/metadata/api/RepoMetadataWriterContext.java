/*
 * Declares the context passed to metadata writers: a temporary file location, a log of written
 * metadata with a lookup by path string, and signing credentials.
 */
package org.jalrenor.metadata.api;

import java.io.Serializable;
import java.nio.file.Path;
import java.util.Collection;

public interface RepoMetadataWriterContext extends Serializable {
    Path getTempFileStoragePath();

    Collection<WrittenMetadata> getWrittenDataLog();

    Collection<WrittenMetadata> getWrittenMetadata(String path);

    void addWrittenDataLog(WrittenMetadata writtenMetadata);

    String getSigningPassword();

    String getSigningPrivateKey();

    String getSigningPublicKey();
}
