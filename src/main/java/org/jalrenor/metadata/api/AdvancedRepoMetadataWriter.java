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
    void write(Iterator<A> artifacts, int chunkNumber, MetadataSink metadataSink, RepoMetadataWriterContext context, PackageMetadataExtractor<P, A> extractor);

    /**
     * Also writes the given modules artifact as a modules index; writers without one refuse it.
     */
    default void writeWithModules(Iterator<A> artifacts, int chunkNumber, MetadataSink metadataSink, RepoMetadataWriterContext context, PackageMetadataExtractor<P, A> extractor, A modulesArtifact) {
        throw new UnsupportedOperationException("NOT IMPLEMENTED");
    }
}
