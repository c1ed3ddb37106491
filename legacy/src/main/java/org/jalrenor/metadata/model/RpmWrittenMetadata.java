/*
 * Extends the basic written-metadata record with archived and open sizes and digests, held as
 * public strings that callers assign directly.
 */
package org.jalrenor.metadata.model;

public class RpmWrittenMetadata extends BasicWrittenMetadata {

    public String archivedDigest;
    public String archivedSize;
    public String openSize;
    public String openDigest;

    public RpmWrittenMetadata() {
    }
    public RpmWrittenMetadata(String id, String path, long timestamp) {
        super(id, path, timestamp);
    }

    public RpmWrittenMetadata(String id, long timestamp) {
        super(id, "", timestamp);
    }
}
