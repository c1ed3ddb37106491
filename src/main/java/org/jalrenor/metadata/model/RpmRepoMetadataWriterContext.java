/*
 * Holds the shared state for writing RPM repository metadata: a log of written metadata grouped by
 * id, the directory for temporary files, and optional signing keys and a password. Writers record
 * each output with addWrittenDataLog and read it back by id or as a whole.
 */
package org.jalrenor.metadata.model;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;
import org.jalrenor.metadata.api.RepoMetadataWriterContext;
import org.jalrenor.metadata.api.WrittenMetadata;

public class RpmRepoMetadataWriterContext implements RepoMetadataWriterContext {
    private final Multimap<String, WrittenMetadata> writtenMetadata;
    private final Path tempFileStoragePath;
    private String privateKey;
    private String publicKey;
    private String password;

    public RpmRepoMetadataWriterContext() {
        // Defaults to an empty Guava HashMultimap and the system temporary directory reported by
        // commons-io.
        this(HashMultimap.create(), Paths.get(FileUtils.getTempDirectoryPath()));
    }

    public RpmRepoMetadataWriterContext(Multimap<String, WrittenMetadata> writtenMetadata) {
        this(writtenMetadata, Paths.get(FileUtils.getTempDirectoryPath()));
    }

    public RpmRepoMetadataWriterContext(Path tempFileStoragePath, String publicKey, String privateKey) {
        // A null path falls back to the system temporary directory. The keys are kept only when
        // both are non-null, so passing just one leaves both null. No constructor sets the
        // password, so it stays null until setSigningPassword is called.
        this(HashMultimap.create(),
                tempFileStoragePath != null ? tempFileStoragePath : Paths.get(FileUtils.getTempDirectoryPath()));
        if ((publicKey != null) && (privateKey != null)) {
            this.publicKey = publicKey;
            this.privateKey = privateKey;
        }
    }

    public RpmRepoMetadataWriterContext(Multimap<String, WrittenMetadata> writtenMetadata, Path tempFileStoragePath) {
        this.writtenMetadata = writtenMetadata;
        this.tempFileStoragePath = tempFileStoragePath;
    }

    public Path getTempFileStoragePath() {
        return tempFileStoragePath;
    }

    public Collection<WrittenMetadata> getWrittenDataLog() {
        return writtenMetadata.values();
    }

    public Collection<WrittenMetadata> getWrittenMetadata(String id) {
        return writtenMetadata.get(id);
    }

    public void addWrittenDataLog(WrittenMetadata metadata) {
        // Entries are keyed by the metadata's own id. With the default HashMultimap, an entry
        // equal to one already stored under that id is not stored again.
        writtenMetadata.put(metadata.getId(), metadata);
    }

    public String getSigningPassword() {
        return this.password;
    }

    public String getSigningPrivateKey() {
        return this.privateKey;
    }

    public String getSigningPublicKey() {
        return this.publicKey;
    }

    public ExecutorService getExecutorService() {
        // Each call builds a new single-thread executor, so the caller owns it and must shut it
        // down.
        return Executors.newSingleThreadExecutor();
    }

    public void setSigningPrivateKey(String privateKey) {
        this.privateKey = privateKey;
    }

    public void setSigningPassword(String password) {
        this.password = password;
    }

    public void setSigningPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public boolean isCalculateFileList() {
        // Always true, so callers that consult this flag always produce filelists.
        return true;
    }
}
