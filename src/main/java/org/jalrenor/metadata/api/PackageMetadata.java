/*
 * Marker type for per-package metadata; extending Serializable lets implementations pass through
 * Java serialization.
 */
package org.jalrenor.metadata.api;

import java.io.Serializable;

public interface PackageMetadata extends Serializable {
}
