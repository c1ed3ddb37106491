/*
 * Writes one package metadata value into a metadata sink, declaring no checked exceptions.
 */
package org.jalrenor.metadata.api;

public interface PackageMetadataWriter {
    void write(PackageMetadata packageMetadata, MetadataSink metadataSink);
}
