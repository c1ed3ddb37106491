/*
 * Turns one artifact into a typed package metadata value and may fail with IOException.
 */
package org.jalrenor.metadata.api;

import java.io.IOException;

public interface PackageMetadataExtractor<M extends PackageMetadata, A extends Artifact> {
    M extract(A artifact) throws IOException;
}
