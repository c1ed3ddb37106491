/*
 * Writes one gzip-compressed temporary file and returns an RpmWrittenMetadata with its sizes,
 * SHA-1 digests and repodata path. The file holds either an RPM index (XML declaration, a root tag
 * carrying namespaces and the entry count, entries copied from a descriptor's file, then the
 * closing tag) or a group file copied as-is. Text passes through a writer into a stream chain that
 * counts and hashes the uncompressed bytes, gzips them, then counts and hashes the compressed
 * bytes before they reach the file. The constructor creates the file, write or writeGzGroup fills
 * it, and any failure closes every stream and deletes the file before rethrowing.
 */
package org.jalrenor.metadata.writer

import com.google.common.io.CountingOutputStream

import java.nio.file.Files
import java.nio.file.Path
import java.security.DigestOutputStream
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPOutputStream

import org.apache.commons.io.FileUtils
import org.apache.commons.io.IOUtils
import org.jalrenor.metadata.model.RpmWrittenMetadata

class RpmIndexSerializer implements AutoCloseable {

    private Path path
    private OutputStream fileOut
    /**
     * gzip + sha1 + counting
     */
    private DigestOutputStream gzipDigestOut
    private CountingOutputStream gzipCountingOut
    private GZIPOutputStream gzipOut

    /**
     * digest + count + writer (OUTPUT!)
     */
    private DigestOutputStream openDigestOut
    private CountingOutputStream openCountingOut
    private OutputStreamWriter openWriter

    /**
     * If the temp file or its stream cannot be created, the partly made file is removed before the
     * exception propagates.
     */
    RpmIndexSerializer(Path tempDir) {
        try {
            path = createTempIndexFile(tempDir)
            fileOut = createOutputStream(path)
        } catch (Exception ex) {
            closeAndDelete()
            throw ex
        }
    }

    /**
     * Serializes an index.
     * The serialized data includes the following:
     * 1. A gzip-ed file which has an xml opening and closing tag with the number of entries inserted between them
     * 2. There is a sha1 calculation on the compressed bytes
     * 3. There is a sha1 calculation on the uncompressed bytes
     * 4. The amount of bytes in both the compressed and decompressed formats are calculated
     */
    RpmWrittenMetadata write(RpmIndexDescriptor descriptor) {
        try {
            // Each call builds fresh counters and digests over the same file stream.
            initStreams()
            writeHeadAndRootTag(descriptor)
            copyEntries(descriptor)
            writeClosingTag(descriptor)
            // Flushing pushes the writer's buffered characters into the counters, and finish then
            // writes the gzip trailer, so both counts and digests are complete before the entry
            // reads them.
            openWriter.flush()
            gzipOut.finish()
            return createWrittenMetadataEntry(descriptor)
        } catch (Exception ex) {
            closeAndDelete()
            throw ex
        }
    }

    /**
     * Writes a group_gz file from the given stream.
     * No head or root tag and no entries count.
     */
    RpmWrittenMetadata writeGzGroup(String name, InputStream groupFileStream){
        try {
            initStreams()
            Reader reader = new InputStreamReader(groupFileStream)
            IOUtils.copyLarge(reader, openWriter)
            openWriter.flush()
            gzipOut.finish()
            // For name 'comps.xml' the id is 'group_gz_comps.xml' and the path is
            // 'repodata/<archived sha1>-comps.xml.gz'.
            return createWrittenMetadataGroupEntry(name, 'group_gz')
        } catch (Exception ex) {
            closeAndDelete()
            throw ex
        }
    }

    private RpmWrittenMetadata createWrittenMetadataGroupEntry(String groupFileName, String type) {
        String id = "${type}_${groupFileName}"
        def metadataEntry = new RpmWrittenMetadata(id, TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()))
        metadataEntry.type = type
        metadataEntry.openSize = '' + openCountingOut.count
        // MessageDigest.digest() resets the digest, so these values can be read only once per
        // write.
        metadataEntry.openDigest = digestString(openDigestOut.messageDigest.digest())
        metadataEntry.archivedSize = '' + gzipCountingOut.count
        metadataEntry.archivedDigest = digestString(gzipDigestOut.messageDigest.digest())
        metadataEntry.path = "repodata/${metadataEntry.archivedDigest}-${groupFileName}.gz".toString()
        metadataEntry
    }

    @Override
    void close() throws Exception {
        IOUtils.closeQuietly(openWriter)
        IOUtils.closeQuietly(openCountingOut)
        IOUtils.closeQuietly(openDigestOut)
        IOUtils.closeQuietly(gzipOut)
        IOUtils.closeQuietly(gzipCountingOut)
        IOUtils.closeQuietly(gzipDigestOut)
        IOUtils.closeQuietly(fileOut)
    }

    void delete() {
        if (path) {
            FileUtils.deleteQuietly(path.toFile())
        }
    }

    void closeAndDelete() {
        close()
        delete()
    }

    Path getPath() {
        path
    }

    private Path createTempIndexFile(Path tempDir) {
        // Files.createTempFile uses 'rpm.xml' as the prefix and 'gzip' as the suffix, which gets
        // no added dot.
        Files.createTempFile(tempDir, 'rpm.xml', 'gzip')
    }

    private OutputStream createOutputStream(Path tempFile) {
        tempFile.toFile().newOutputStream()
    }

    private void initStreams() {
        // Order matters: the writer feeds openCountingOut, then openDigestOut, then gzipOut, so
        // the open values cover uncompressed bytes. gzipOut feeds gzipCountingOut, then
        // gzipDigestOut, then the file, so the archived values cover compressed bytes.
        gzipDigestOut = new DigestOutputStream(fileOut, MessageDigest.getInstance('SHA-1'))
        gzipCountingOut = new CountingOutputStream(gzipDigestOut)
        gzipOut = new GZIPOutputStream(gzipCountingOut)

        openDigestOut = new DigestOutputStream(gzipOut, MessageDigest.getInstance('SHA-1'))
        openCountingOut = new CountingOutputStream(openDigestOut)
        openWriter = new OutputStreamWriter(openCountingOut)
    }

    /**
     * Writes the xml header and the root opening tag, which carries the namespaces and the number of entries.
     * @param descriptor
     */
    private void writeHeadAndRootTag(RpmIndexDescriptor descriptor) {
        openWriter.write("<?xml version='1.0'?>\n")

        // With rootTagName 'metadata', one namespace xmlns='x' and 3 entries this yields <metadata
        // xmlns='x' packages='3'>.
        def openingTagBuilder = new StringBuilder('<').append(descriptor.rootTagName)
        descriptor.namespaces.each {
            openingTagBuilder.append(' ').append(it.key).append("='").append(it.value).append("'")
        }
        openingTagBuilder.append(" packages='").append(descriptor.numberOfEntries).append("'>")
        openWriter.write(openingTagBuilder.toString())
    }

    private void copyEntries(RpmIndexDescriptor descriptor) {
        def entryReader = null
        try {
            // Entries are copied verbatim between the root tags, and the reader is closed even if
            // copying fails.
            entryReader = descriptor.entryFile.toFile().newReader()
            IOUtils.copyLarge(entryReader, openWriter)
        } finally {
            IOUtils.closeQuietly(entryReader)
        }
    }

    private void writeClosingTag(RpmIndexDescriptor descriptor) {
        openWriter.write("</${descriptor.rootTagName}>")
    }

    private RpmWrittenMetadata createWrittenMetadataEntry(RpmIndexDescriptor descriptor) {
        // The timestamp is whole seconds since the epoch.
        def metadataEntry = new RpmWrittenMetadata(descriptor.indexName, TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()))
        metadataEntry.openSize = '' + openCountingOut.count
        metadataEntry.openDigest = digestString(openDigestOut.messageDigest.digest())
        metadataEntry.archivedSize = '' + gzipCountingOut.count
        metadataEntry.archivedDigest = digestString(gzipDigestOut.messageDigest.digest())
        metadataEntry.path = "repodata/${metadataEntry.archivedDigest}-${descriptor.indexName}.xml.gz".toString()
        metadataEntry
    }

    private String digestString(byte... digest) {
        StringBuilder sb = new StringBuilder()
        digest.each {
            // Masking with 0xff turns a signed byte into 0 to 255, so byte -1 gives 'ff'. Byte 10
            // gives 'a', which is padded to '0a', so each byte always yields two characters.
            String t = Integer.toHexString(it & 0xff)
            if (t.length() == 1) {
                sb.append('0')
            }
            sb.append(t)
        }
        return sb.toString()
    }

}
