/*
 * Declares a source that yields artifacts of one chosen Artifact subtype.
 */
package org.jalrenor.metadata.api;

public interface ArtifactProvider<A extends Artifact> {
    Iterable<A> getArtifacts();
}
