package org.jalrenor.metadata.extractor.api;

import org.jalrenor.metadata.api.Artifact;

/**
 * An RPM file of the repository; the relative path is where the package lies below the repository
 * root, as its location in the metadata.
 */
public interface RpmArtifact extends Artifact {
    String getRelativePath();
}
