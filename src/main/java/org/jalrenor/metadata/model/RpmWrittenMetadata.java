/*
 * Data holder for one written index file; its public size, digest, duration and type fields are
 * assigned directly by the code that writes the file.
 */
package org.jalrenor.metadata.model;

public class RpmWrittenMetadata extends BasicWrittenMetadata {
    public String archivedDigest;
    public String archivedSize;
    public String openSize;
    public String openDigest;
    public long duration;
    public String type;


    public RpmWrittenMetadata() {
    }

    public RpmWrittenMetadata(String id, String path, long timestamp) {
        super(id, path, timestamp);
    }

    public RpmWrittenMetadata(String id, long timestamp) {
        super(id, "", timestamp);
    }
}
