/*
 * Describes one written metadata item by id, path and timestamp, and is serializable.
 */
package org.jalrenor.metadata.api;

import java.io.Serializable;

public interface WrittenMetadata extends Serializable {
    String getId();

    String getPath();

    long getTimestamp();
}
