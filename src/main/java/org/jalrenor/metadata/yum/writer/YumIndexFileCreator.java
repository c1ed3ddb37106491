/*
 * Gzips one YUM index file, or a modules artifact, into a temporary file and measures it in the
 * same pass, returning an RpmWrittenMetadata with the open and compressed sizes, their SHA-1
 * digests and the repodata path. Each write call creates a new temporary file and stream chain,
 * copies the input through the chain and closes it, and only then reads the counters and digests.
 * On failure the streams are closed and the file is deleted before the exception is rethrown. On
 * success the file stays at getPath for the caller.
 */
package org.jalrenor.metadata.yum.writer;

import com.google.common.io.CountingOutputStream;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.jalrenor.metadata.extractor.api.RpmArtifact;
import org.jalrenor.metadata.model.RpmWrittenMetadata;

public class YumIndexFileCreator implements AutoCloseable {
    private final Path tempDir;
    /**
     * Replaced on each write call, so getPath and delete refer only to the most recent file.
     */
    private Path path;

    private OutputStream fileOut;

    /**
     * These fields measure the gzip output, the compressed bytes, while the "open" fields below
     * measure the uncompressed bytes before gzip.
     */
    private DigestOutputStream gzipDigestOut;
    private CountingOutputStream gzipCountingOut;
    private GZIPOutputStream gzipOut;
    private DigestOutputStream openDigestOut;
    private CountingOutputStream openCountingOut;
    private OutputStreamWriter openWriter;

    public YumIndexFileCreator(Path tempDir) throws IOException {
        this.tempDir = tempDir;
    }

    public RpmWrittenMetadata write(File indexFile, String indexName, String suffix, long expectedCount, long actualCount) throws IOException {
        try {
            long start = System.nanoTime();
            this.path = Files.createTempFile(this.tempDir, indexName + "-", ".gzip");
            fileOut = new FileOutputStream(this.path.toFile());
            initStreams();

            // When the counts differ, the index is copied with its packages attribute set to
            // actualCount.
            if (expectedCount == actualCount) {
                createIndexFile(indexFile);
            } else {
                fixCountAndCreateIndexFile(indexFile, actualCount);
            }
            long duration = System.nanoTime() - start;
            return createWrittenMetadataEntry(indexName, suffix, TimeUnit.NANOSECONDS.toMillis(duration));
        } catch (Exception ex) {
            closeAndDelete();
            throw ex;
        }
    }

    private void createIndexFile(File indexFile) throws IOException {
        try (FileReader input = new FileReader(indexFile)) {
            IOUtils.copyLarge(input, openWriter);
            // Closing the writer closes the whole chain. This finishes the gzip trailer, so the
            // compressed size and digest cover the complete file before createWrittenMetadataEntry
            // reads them; a failure here fails the write.
            openWriter.close();
        } finally {
            IOUtils.closeQuietly(openWriter);
        }

    }

    public RpmWrittenMetadata writeModules(RpmArtifact modulesArtifact, String indexName, String suffix) throws IOException {
        try {
            long start = System.nanoTime();
            this.path = Files.createTempFile(this.tempDir, indexName + "-", ".gzip");
            fileOut = new FileOutputStream(this.path.toFile());
            initStreams();
            createModuleIndexFile(modulesArtifact);
            long duration = System.nanoTime() - start;
            return createWrittenMetadataEntry(indexName, suffix, TimeUnit.NANOSECONDS.toMillis(duration));
        } catch (Exception ex) {
            closeAndDelete();
            throw ex;
        }
    }
    private void createModuleIndexFile(RpmArtifact modulesArtifact) throws IOException {
        try (InputStream input = modulesArtifact.getStream()) {
            IOUtils.copyLarge(input, openCountingOut);
            // The artifact arrives as bytes, so it is written to openCountingOut directly instead
            // of through the character writer. Closing openWriter still finishes the gzip trailer
            // before the results are read.
            openWriter.close();
        } finally {
            IOUtils.closeQuietly(openWriter);
        }
    }

    private void fixCountAndCreateIndexFile(File indexFile, long packageCount) throws IOException {
        try (BufferedReader input = new BufferedReader(new FileReader(indexFile))) {
            // Write header up to the packages attribute
            openWriter.write(input.readLine() + "\n");
            // Read the packages attribute to be switched with the correct count
            String packageCountLine = input.readLine();
            // For example, with packageCount 10 a header line holding packages="12" becomes
            // packages="10". Only the first match on that line is replaced.
            String fixed = packageCountLine.replaceFirst("packages=\"\\d+\"", "packages=\"" + packageCount + "\"");
            openWriter.write(fixed + "\n");
            // Copy the rest of the file
            IOUtils.copyLarge(input, openWriter);
            openWriter.close();
        } finally {
            IOUtils.closeQuietly(openWriter);
        }

    }

    @Override
    public void close() {
        // Close the streams
        IOUtils.closeQuietly(openWriter);
        IOUtils.closeQuietly(openCountingOut);
        IOUtils.closeQuietly(openDigestOut);
        IOUtils.closeQuietly(gzipOut);
        IOUtils.closeQuietly(gzipCountingOut);
        IOUtils.closeQuietly(gzipDigestOut);
        IOUtils.closeQuietly(fileOut);
    }

    void delete() {
        if (path != null) {
            FileUtils.deleteQuietly(path.toFile());
        }
    }

    private void closeAndDelete() {
        close();
        delete();
    }

    public Path getPath() {
        return path;
    }

    private void initStreams() throws IOException {
        try {
            // Bytes flow from openWriter through openCountingOut, openDigestOut, gzipOut,
            // gzipCountingOut and gzipDigestOut to fileOut. A wrapper sees compressed data only if
            // it sits below gzipOut.
            this.gzipDigestOut = new DigestOutputStream(fileOut, MessageDigest.getInstance("SHA-1"));
            this.gzipCountingOut = new CountingOutputStream(gzipDigestOut);
            this.gzipOut = new GZIPOutputStream(gzipCountingOut);
            this.openDigestOut = new DigestOutputStream(gzipOut, MessageDigest.getInstance("SHA-1"));
            this.openCountingOut = new CountingOutputStream(openDigestOut);
            this.openWriter = new OutputStreamWriter(openCountingOut);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private RpmWrittenMetadata createWrittenMetadataEntry(String indexName, String suffix, long duration) {
        // The timestamp is in seconds since the epoch.
        RpmWrittenMetadata metadataEntry = new RpmWrittenMetadata(indexName, TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
        metadataEntry.duration = duration;
        metadataEntry.openSize = openCountingOut.getCount() + "";
        // MessageDigest.digest() resets the digest, so this method yields correct digests only
        // once per write.
        metadataEntry.openDigest = digestString(openDigestOut.getMessageDigest().digest());
        metadataEntry.archivedSize = gzipCountingOut.getCount() + "";
        metadataEntry.archivedDigest = digestString(gzipDigestOut.getMessageDigest().digest());
        // For example, indexName "primary" with suffix ".xml" gives "repodata/<sha1 of the gzip
        // file>-primary.xml.gz".
        metadataEntry.path = "repodata/" + metadataEntry.archivedDigest + "-" + indexName + suffix + ".gz";
        return metadataEntry;
    }

    private String digestString(byte[] digest) {
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            // Masking turns a negative byte into 0 to 255; for example, -1 gives "ff" and 10 gives
            // "a", which is then padded to "0a", so each byte yields two lowercase hex digits.
            String t = Integer.toHexString(b & 0xff);
            if (t.length() == 1) {
                sb.append("0");
            }

            sb.append(t);
        }

        return sb.toString();
    }
}
