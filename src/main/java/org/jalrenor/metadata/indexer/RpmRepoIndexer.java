package org.jalrenor.metadata.indexer;

import com.google.common.collect.Sets;

import java.util.Set;

import org.jalrenor.metadata.api.ArtifactProvider;
import org.jalrenor.metadata.api.MetadataSink;
import org.jalrenor.metadata.api.PackageMetadataExtractor;
import org.jalrenor.metadata.api.RepoMetadataWriter;
import org.jalrenor.metadata.api.RepoMetadataWriterContext;
import org.jalrenor.metadata.extractor.RpmMetadataExtractor;
import org.jalrenor.metadata.extractor.api.RpmArtifact;
import org.jalrenor.metadata.extractor.model.RpmMetadata;
import org.jalrenor.metadata.model.RpmRepoMetadataWriterContext;
import org.jalrenor.metadata.writer.RpmRepoMetadataWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Responsible for indexing RPM repository metadata.
 * <p>
 * This is the main access point to generate RPM metadata for a repository. Given a set of RPM artifacts
 * (@param <A>) rpm repository metadata is re/generated and subsequently written to the given metadata sink ({@link
 * MetadataSink}).
 * <p>
 * Initially the indexer will extract the packages metadata parts from these artifacts using an {@link org.jalrenor.metadata.api.PackageMetadataExtractor}
 * The extracted metadata is then handed to the {@link RepoMetadataWriter} together with the metadata sink.
 */
public class RpmRepoIndexer {

    private static final Logger log = LoggerFactory.getLogger(RpmRepoIndexer.class);

    PackageMetadataExtractor<RpmMetadata, RpmArtifact> extractor;
    RepoMetadataWriter<RpmMetadata> writer;

    /**
     * Constructs an indexer with an {@link RpmMetadataExtractor} as the package metadata extractor,
     * and a {@link RpmRepoMetadataWriter} as the repo metadata writer.
     */
    public RpmRepoIndexer() {
        this(new RpmMetadataExtractor(), new RpmRepoMetadataWriter());
    }

    /**
     * Constructs an indexer with the given {@code extractor} and {@code writer}
     *
     * @param extractor The {@link org.jalrenor.metadata.api.PackageMetadataExtractor} to be used,
     * @param writer The given {@link RepoMetadataWriter} to be used,
     */
    public RpmRepoIndexer(PackageMetadataExtractor<RpmMetadata, RpmArtifact> extractor,
                          RepoMetadataWriter<RpmMetadata> writer) {
        this.extractor = extractor;
        this.writer = writer;
    }

    /**
     * Indexes the repository's artifacts (exposed through the given <code>artifacts</code> param) and write the
     * generated rpm metadata to the given {@code sink}
     *
     * @param artifacts Give provider with a set of the artifacts in the repository that should be indexed
     * @param sink The metadata sink to write the artifact metadata into.
     */
    public <A extends RpmArtifact> void index(ArtifactProvider<A> artifacts, MetadataSink sink) {
        // Each call gets a fresh context, so no writer state carries over between runs.
        index(artifacts, sink, new RpmRepoMetadataWriterContext());
    }

    public <A extends RpmArtifact> void index(ArtifactProvider<A> artifacts, MetadataSink sink,
            RepoMetadataWriterContext context) {
        log.trace("Preparing to index RPM repository metadata");

        // A hash set drops duplicate extracts by RpmMetadata's equals and hashCode, and it does
        // not keep artifact order. The writer therefore gets each distinct package once, in no
        // fixed order.
        Set<RpmMetadata> extractedMetadata = Sets.newHashSet();
        Iterable<A> toIndex = artifacts.getArtifacts().getArtifacts();
        for (A artifact : toIndex) {
            RpmMetadata extract;
            log.trace("Indexing the RPM artifact '{}'", artifact.getRelativePath());
            try {
                // A null result is added to the set as one null element.
                extract = extractor.extract(artifact);
            } catch (Exception e) {
                log.error("Skipping RPM metadata extraction from '{}' - error occurred: {}",
                        artifact.getRelativePath(), e.getMessage());
                // The stack trace is logged only at debug level, while the error line above
                // carries just the message.
                if (log.isDebugEnabled()) {
                    log.debug("Error occurred while extracting RPM metadata from '" + artifact.getRelativePath() + "'", e);
                }
                continue;
            }

            extractedMetadata.add(extract);

        }
        // The writer is called even when every extraction failed or the provider was empty, and
        // then it gets an empty iterator. Exceptions from the writer reach the caller.
        writer.write(extractedMetadata.iterator(), extractedMetadata.size(), sink, context);

        log.trace("Finished indexing RPM repository metadata");
    }
}
