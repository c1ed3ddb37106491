package org.jalrenor.metadata.model;

import org.jalrenor.metadata.api.WrittenMetadata;

/**
 * A written metadata file: its id, its path in the repository and its timestamp in seconds.
 */
public class BasicWrittenMetadata implements WrittenMetadata {
    public String id;
    public String path;
    public long timestamp;

    public BasicWrittenMetadata() {
    }

    public BasicWrittenMetadata(String id, String path, long timestamp) {
        this.id = id;
        this.path = path;
        this.timestamp = timestamp;
    }

    public String getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
