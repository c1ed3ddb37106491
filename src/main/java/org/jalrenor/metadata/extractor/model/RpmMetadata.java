package org.jalrenor.metadata.extractor.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jalrenor.metadata.api.PackageMetadata;

/**
 * What the YUM indices hold of one RPM file. Two extracts are equal when they come from the same
 * file content at the same path.
 */
public class RpmMetadata implements PackageMetadata {
    public String name;
    public String architecture;
    public String epoch;
    public String version;
    public String release;
    public String sha1Digest;
    public String summary;
    public String description;
    public String packager;
    public String url;
    public long lastModified;
    public long buildTime;
    public long size;
    public long installedSize;
    public long archiveSize;
    public String artifactRelativePath;
    public String license;
    public String vendor;
    public String group;
    public String buildHost;
    public String sourceRpm;
    public long headerStart;
    public long headerEnd;
    public List<Entry> provide = new ArrayList<>();
    public List<Entry> require = new ArrayList<>();
    public List<Entry> conflict = new ArrayList<>();
    public List<Entry> obsolete = new ArrayList<>();
    public List<File> files = new ArrayList<>();
    public List<ChangeLog> changeLogs = new ArrayList<>();

    /**
     * A dependency; flags is one of EQ, LT, LE, GT, GE or null, pre is "1" for a pre-install need.
     */
    public static class Entry implements Serializable {
        public String name;
        public String flags;
        public String epoch;
        public String version;
        public String release;
        public String pre;
    }

    /**
     * A path of the package, with its type: file, dir or ghost.
     */
    public static class File implements Serializable {
        public String path;
        public String type;

        public File(String path, String type) {
            this.path = path;
            this.type = type;
        }
    }

    /**
     * One changelog item; the date is in seconds.
     */
    public static class ChangeLog implements Serializable {
        public String author;
        public long date;
        public String text;

        public ChangeLog(String author, long date, String text) {
            this.author = author;
            this.date = date;
            this.text = text;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RpmMetadata)) {
            return false;
        }
        RpmMetadata that = (RpmMetadata) o;
        return Objects.equals(sha1Digest, that.sha1Digest) && Objects.equals(artifactRelativePath, that.artifactRelativePath);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sha1Digest, artifactRelativePath);
    }
}
