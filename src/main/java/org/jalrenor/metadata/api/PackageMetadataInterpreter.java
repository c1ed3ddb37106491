/*
 * Converts a metadata value of type P into a result of type T, with neither type bounded.
 */
package org.jalrenor.metadata.api;

public interface PackageMetadataInterpreter<P, T> {
    T interpret(P metadata);
}
