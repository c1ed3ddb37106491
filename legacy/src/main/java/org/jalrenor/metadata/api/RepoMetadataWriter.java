/*
 * Declares a writer that streams package metadata from an iterator into a sink.
 */
package org.jalrenor.metadata.api;

import java.util.Iterator;

public interface RepoMetadataWriter<P extends PackageMetadata> {
    void write(Iterator<P> metadataPackageIterator, MetadataSink metadataSink,
               RepoMetadataWriterContext context);
}
