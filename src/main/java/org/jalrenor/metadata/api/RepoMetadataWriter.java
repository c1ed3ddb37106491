/*
 * Writes repository-level metadata from iterated package metadata into a sink, drawing on a shared
 * context.
 */
package org.jalrenor.metadata.api;

import java.util.Iterator;

public interface RepoMetadataWriter<P extends PackageMetadata> {
    /**
     * The count is passed separately because an iterator cannot report its own length.
     */
    void write(Iterator<P> packageMetadataIterator, int packageCount, MetadataSink metadataSink, RepoMetadataWriterContext context);
}
