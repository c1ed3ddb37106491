package org.jalrenor.metadata.api;

import java.util.Iterator;

/**
 * A variant of {@link RepoMetadataWriter} with extra parameters.
 *
 * @param <P> package metadata.
 * @param <A> artifact type.
 */
public interface AdvancedRepoMetadataWriter<P extends PackageMetadata, A extends Artifact> extends RepoMetadataWriter<P> {
    /**
     * An Iterator cannot be rewound, so each call can read the artifacts only once.
     */
    void write(Iterator<A> artifacts, int chunkNumber, PackageMetadataExtractor<P, A> extractor, MetadataSink metadataSink, RepoMetadataWriterContext context);
}
