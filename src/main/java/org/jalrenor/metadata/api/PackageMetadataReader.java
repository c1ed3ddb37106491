/*
 * Reads an artifact into any result type T; unlike the extractor, T need not be PackageMetadata.
 */
package org.jalrenor.metadata.api;

import java.io.IOException;

public interface PackageMetadataReader<T, A extends Artifact> {
    T read(A artifact) throws IOException;
}
