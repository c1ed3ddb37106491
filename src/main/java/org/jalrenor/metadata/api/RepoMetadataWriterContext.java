/*
 * Gives repository writers shared settings and state: a temporary storage path, signing material,
 * an executor, a file-list flag and a log of written metadata.
 */
package org.jalrenor.metadata.api;

import java.io.Serializable;
import java.nio.file.Path;
import java.util.Collection;
import java.util.concurrent.ExecutorService;

public interface RepoMetadataWriterContext extends Serializable {
    Path getTempFileStoragePath();

    Collection<WrittenMetadata> getWrittenDataLog();

    /**
     * Returns written entries for one package type; implementations decide how these relate to the
     * full log.
     */
    Collection<WrittenMetadata> getWrittenMetadata(String packageType);

    void addWrittenDataLog(WrittenMetadata writtenMetadata);

    String getSigningPassword();

    String getSigningPrivateKey();

    String getSigningPublicKey();

    ExecutorService getExecutorService();

    boolean isCalculateFileList();
}
