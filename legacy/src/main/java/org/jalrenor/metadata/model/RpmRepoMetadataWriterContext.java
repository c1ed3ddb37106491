/*
 * Holds the shared state for one repository metadata write: a multimap logging each written record
 * under its id, a directory for temporary files, and signing key material. Writers log output
 * through addWrittenDataLog and later read it back, either all together or per id. The signing
 * values are set and read through their own accessors.
 */
package org.jalrenor.metadata.model;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;

import org.apache.commons.io.FileUtils;
import org.jalrenor.metadata.api.RepoMetadataWriterContext;
import org.jalrenor.metadata.api.WrittenMetadata;

public class RpmRepoMetadataWriterContext implements RepoMetadataWriterContext {
    private final Multimap<String, WrittenMetadata> writtenMetadata;
    private final Path tempFileStoragePath;

    public RpmRepoMetadataWriterContext() {
        // Defaults to a new HashMultimap, which keeps only one copy of an equal record logged
        // twice under the same id, and to the temp directory reported by Commons IO.
        this(HashMultimap.create(), Paths.get(FileUtils.getTempDirectoryPath()));
    }

    public RpmRepoMetadataWriterContext(Multimap<String, WrittenMetadata> writtenMetadata) {
        this(writtenMetadata, Paths.get(FileUtils.getTempDirectoryPath()));
    }
    public RpmRepoMetadataWriterContext(Path tempFileStoragePath) {
        this(HashMultimap.create(), tempFileStoragePath);
    }
    public RpmRepoMetadataWriterContext(Multimap<String, WrittenMetadata> writtenMetadata, Path tempFileStoragePath) {
        // The multimap is stored as given, so a caller holding it sees every later logged record.
        this.writtenMetadata = writtenMetadata;
        this.tempFileStoragePath = tempFileStoragePath;
    }

    @Override
    public Path getTempFileStoragePath() {
        return tempFileStoragePath;
    }

    @Override
    public Collection<WrittenMetadata> getWrittenDataLog() {
        // Guava returns a live view across all ids, so records added later show through.
        return writtenMetadata.values();
    }

    @Override
    public Collection<WrittenMetadata> getWrittenMetadata(String id) {
        // An id never logged yields an empty collection, not null.
        return writtenMetadata.get(id);
    }

    @Override
    public void addWrittenDataLog(WrittenMetadata metadata) {
        // Keyed by the record's own id, so records sharing an id accumulate together.
        writtenMetadata.put(metadata.getId(), metadata);
    }


    private String privateKey; // signing private key
    private String publicKey; // signing public key
    private String password; // signing key password

    public String getSigningPassword() {
        return password;
    }

    public String getSigningPrivateKey() {
        return privateKey;
    }

    public String getSigningPublicKey() {
        return publicKey;
    }

    public void setSigningPrivateKey(String key) {
        this.privateKey  = key;
    }

    public void setSigningPassword(String password) {
        this.password = password;
    }

    public void setSigningPublicKey(String key) {
        this.publicKey = key;
    }
}
