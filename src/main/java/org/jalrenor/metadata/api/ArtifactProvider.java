/*
 * Supplies a batch of artifacts together with a separately stated count, wrapped in a small
 * descriptor object.
 */
package org.jalrenor.metadata.api;

public interface ArtifactProvider<A extends Artifact> {
    class ArtifactsDescriptor<A> {
        private final Iterable<A> artifacts;
        /**
         * The count is stored apart from the iterable, so callers can read it without iterating;
         * the constructor does not check that the two agree.
         */
        private final int size;

        public ArtifactsDescriptor(Iterable<A> artifacts, int size) {
            this.artifacts = artifacts;
            this.size = size;
        }

        public Iterable<A> getArtifacts() {
            return artifacts;
        }

        public int getSize() {
            return size;
        }
    }

    ArtifactsDescriptor<A> getArtifacts();
}
