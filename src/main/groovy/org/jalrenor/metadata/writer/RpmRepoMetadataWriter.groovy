/*
 * Builds the metadata of a YUM repository. RPM metadata, or artifacts turned into metadata through
 * an extractor, is streamed in chunks into temporary entry files. Those files are then wrapped
 * into the primary, filelists and other indices, and each index is written to the sink and logged
 * in the context. When a repo is set, every group file named in its work context is read and
 * written both gzipped and as is. Last, a repomd.xml descriptor is built from the context's
 * written-data log, written to the sink and, when keys are supplied, GPG-signed. Indices and
 * groups must be logged before the descriptor is built, because the descriptor lists only what the
 * log holds.
 */
package org.jalrenor.metadata.writer

import com.google.common.collect.Sets
import groovy.xml.MarkupBuilder
import groovy.xml.MarkupBuilderHelper
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import org.apache.commons.io.FilenameUtils
import org.apache.commons.io.IOUtils
import org.iostreams.streams.in.StringInputStream
import org.jalrenor.metadata.api.AdvancedRepoMetadataWriter
import org.jalrenor.metadata.api.MetadataSink
import org.jalrenor.metadata.api.PackageMetadataExtractor
import org.jalrenor.metadata.api.RepoMetadataWriterContext
import org.jalrenor.metadata.extractor.api.RpmArtifact
import org.jalrenor.metadata.extractor.model.RpmMetadata
import org.jalrenor.metadata.model.RpmRepoMetadataWriterContext
import org.jalrenor.metadata.model.RpmWrittenMetadata
import org.jalrenor.repomd.Repo
import org.jalrenor.repomd.rpm.RpmWorkContext
import org.jalrenor.security.crypto.signing.gpg.GpgSigner
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Both write variants follow the same pipeline; they differ only in whether input items need
 * converting through an extractor before serialization.
 */
class RpmRepoMetadataWriter implements AdvancedRepoMetadataWriter<RpmMetadata, RpmArtifact> {

    public static final String PRIMARY_INDEX_NAME = "primary"
    public static final String FILELISTS_INDEX_NAME = "filelists"
    public static final String OTHER_INDEX_NAME = "other"

    /**
     * Optional source of group files; when it is null, every write skips the group step entirely.
     */
    private Repo<RpmWorkContext> repo

    public RpmRepoMetadataWriter(Repo<RpmWorkContext> repo) {
        this.repo = repo
    }

    /**
     * Leaves repo null, so writers built this way never emit group files.
     */
    public RpmRepoMetadataWriter() {
    }

    /**
     * Consumes the iterator destructively: storeMetadata calls remove() on every non-null item, so
     * the iterator must support removal. The context is shared state, collecting the written-data
     * log and supplying temp storage and signing keys. Not marked @Override: the stubs for Java
     * would carry the mark onto the generated three-argument form, which overrides nothing.
     */
    void write(Iterator<RpmMetadata> metadata,
               int metadataSize,
               MetadataSink sink,
               RepoMetadataWriterContext context = new RpmRepoMetadataWriterContext()) {

        log.trace("Writing YUM repository metadata files")
        //Create temp dir for storing files while calculating checksum and indices
        def tempDir = context.tempFileStoragePath
        // The serializers create their temporary files inside this directory, so it must exist
        // first; mkdirs does nothing if it is already there.
        tempDir.toFile().mkdirs()

        //Create all temporary files containing all index data
        RpmEntrySerializer entrySerializer = serializeRpmEntries(tempDir, metadata, metadataSize, context)

        // The returned serializer is already closed; writeRpmIndices only reads its paths and
        // count, then deletes its temp files.
        Collection<RpmWrittenMetadata> writtenMetadata = writeRpmIndices(sink, tempDir, entrySerializer)
        writtenMetadata.each {
          context.addWrittenDataLog(it)
        }

        List groupMetadatas = []
        // collect is used only for its side effect of filling groupMetadatas; each group file
        // contributes its gzipped and its plain entry.
        repo?.getWorkContext()?.yumGroupsFilesPaths?.collect {
            groupMetadatas.addAll(handleYumGroupsFile(tempDir, sink, it))
        }

        groupMetadatas.each { RpmWrittenMetadata rpmMetaData ->
          context.addWrittenDataLog(rpmMetaData)
        }

        // Runs last so the descriptor covers the three indices and every group file logged above.
        writeMetadataDescriptor(context, sink)
    }

    /**
     * Returns an empty list when the file cannot be read, so one unreadable group file is logged
     * and skipped instead of aborting the whole metadata write.
     */
    private List<RpmWrittenMetadata> handleYumGroupsFile(Path tempDir, MetadataSink sink, String groupFilePath) {
        if (!repo) {
            return null
        }
        //Get group file and read it
        String groupFileName = FilenameUtils.getName(groupFilePath)
        byte[] groupFileBytes = null
        InputStream groupFileInputStream = null
        try {
            groupFileInputStream = repo.read(groupFilePath)
            // The whole file is held in memory because it is consumed twice, once to gzip and once
            // to write unchanged.
            groupFileBytes = IOUtils.toByteArray(groupFileInputStream)
        } catch (Exception e1) {
            if (log.isWarnEnabled()) {
                log.warn("Could not read group file $groupFilePath", e1)
            }
            return []
        } finally {
            // closeQuietly tolerates a null stream, which is the case when repo.read throws before
            // assigning it; the cast picks one overload, as Groovy cannot choose for a null.
            IOUtils.closeQuietly((Closeable) groupFileInputStream)
        }

        return writeGroups(groupFileName, groupFileBytes, sink, tempDir)
    }

    /**
     * The gzipped entry is written first because the plain entry takes its size and digest from
     * the gzip entry's open values; the finally removes the shared temp file either way.
     */
    private List<RpmWrittenMetadata> writeGroups(String groupFileName, byte[] groupFileBytes, MetadataSink sink, Path tempDir) {
        RpmIndexSerializer indexSerializer = new RpmIndexSerializer(tempDir)
        try {
            RpmWrittenMetadata writtenGzMetadata = handleGzGroupsFile(groupFileName, groupFileBytes, sink, indexSerializer)
            RpmWrittenMetadata writtenOpenGroupMetadata = handleOpenGroupsFile(writtenGzMetadata, groupFileName, groupFileBytes, sink)
            return [writtenGzMetadata, writtenOpenGroupMetadata]
        } finally {
            //Remove temp file we used for writing
            indexSerializer.delete()
            indexSerializer.close()
        }
    }

    /**
     * Gzips the group bytes into the serializer's temp file and then streams that file to the sink
     * under the path the serializer chose; the temp file itself is left for the caller to delete.
     */
    private  RpmWrittenMetadata handleGzGroupsFile(String groupFileName, byte[] groupFileBytes, MetadataSink sink, RpmIndexSerializer indexSerializer) {
        RpmWrittenMetadata writtenGzMetadata = null
        ByteArrayInputStream groupsFileByteArrayInputStream = new ByteArrayInputStream(groupFileBytes)
        try {
            //Write gzip version of the groups file
            writtenGzMetadata = indexSerializer.writeGzGroup(groupFileName, groupsFileByteArrayInputStream)
        } finally {
            // Closing here flushes the gzip output, so the file read back below is complete.
            indexSerializer.close()
            IOUtils.closeQuietly(groupsFileByteArrayInputStream)
        }

        //Write gz file to sink
        def indexInput = null
        try {
            indexInput = indexSerializer.path.toFile().newInputStream()
            sink.write(writtenGzMetadata.path, indexInput)
        } finally {
            IOUtils.closeQuietly(indexInput)
        }
        return writtenGzMetadata
    }

    private RpmWrittenMetadata handleOpenGroupsFile(RpmWrittenMetadata writtenGzMetadata, String groupFileName, byte[] groupFileBytes, MetadataSink sink) {
        // For a group file named comps.xml this yields the id group_comps.xml and a path of
        // repodata/<digest>-comps.xml.
        String id = "group_${groupFileName}"
        // Timestamp in whole seconds, truncated: 5999 milliseconds becomes 5.
        RpmWrittenMetadata writtenOpenGroupMetadata = new RpmWrittenMetadata(id, TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()))
        // The plain file is the uncompressed content, so its stored size and digest are the gzip
        // entry's open size and digest; this entry's own open values are not set.
        writtenOpenGroupMetadata.archivedSize = writtenGzMetadata.openSize
        writtenOpenGroupMetadata.archivedDigest = writtenGzMetadata.openDigest
        writtenOpenGroupMetadata.path = "repodata/${writtenOpenGroupMetadata.archivedDigest}-${groupFileName}".toString()
        writtenOpenGroupMetadata.type = "group"

        //Write original groups file to sink
        ByteArrayInputStream groupsFileByteArrayInputStream = new ByteArrayInputStream(groupFileBytes)
        try {
            sink.write(writtenOpenGroupMetadata.path, groupsFileByteArrayInputStream)
        } finally {
            IOUtils.closeQuietly(groupsFileByteArrayInputStream)
        }
        return writtenOpenGroupMetadata
    }

    /**
     * Same flow as the other write, except artifacts are turned into RpmMetadata chunk by chunk
     * through the extractor.
     */
    @Override
    void write(Iterator<RpmArtifact> artifacts,
               int artifactsSize,
               MetadataSink sink,
               RepoMetadataWriterContext context,
               PackageMetadataExtractor<RpmMetadata, RpmArtifact> extractor) {

        log.trace("Writing YUM repository metadata files")
        //Create temp dir for storing files while calculating checksum and indices
        def tempDir = context.tempFileStoragePath
        tempDir.toFile().mkdirs()

        //Create all temporary files containing all index data
        RpmEntrySerializer entrySerializer = serializeRpmEntries(tempDir, artifacts, artifactsSize, extractor, context)

        Collection<RpmWrittenMetadata> writtenMetadata = writeRpmIndices(sink, tempDir, entrySerializer)
        writtenMetadata.each {
          context.addWrittenDataLog(it)
        }

        List groupMetadatas = []
        repo?.getWorkContext()?.yumGroupsFilesPaths?.collect {
            groupMetadatas.addAll(handleYumGroupsFile(tempDir, sink, it))
        }

        groupMetadatas.each { RpmWrittenMetadata rpmMetaData ->
          context.addWrittenDataLog(rpmMetaData)
        }

        writeMetadataDescriptor(context, sink)
    }

    /**
     * i is the 1-based position of the current item, checked against metadataSize. Full chunks are
     * flushed when i reaches a multiple of chunkSize. Once fewer than chunkSize items remain by
     * that count, everything left goes into one final chunk. With metadataSize 250, 100 items are
     * flushed at i=100, then at i=151 the final chunk takes items 101 to 250, which is 150 items.
     * If metadataSize is at most chunkSize, the first item already enters the final branch.
     */
    private RpmEntrySerializer serializeRpmEntries(Path tempDir,
                                                   Iterator<RpmArtifact> artifacts,
                                                   int metadataSize,
                                                   PackageMetadataExtractor<RpmMetadata, RpmArtifact> extractor,
                                                   RepoMetadataWriterContext context) {
        //Serialize all RPM artifacts to XML tags file for each index
        RpmEntrySerializer entrySerializer = null
        int chunkSize = 100
        RpmArtifactConverter rpmArtifactConverter = new RpmArtifactConverter(extractor, context)
        if (log.isTraceEnabled()) {
            log.trace("Chunk factor is: " + chunkSize)
        }
        try {
            entrySerializer = new RpmEntrySerializer(tempDir, context)
            long i = 1
            List<RpmArtifact> chunk = new ArrayList<RpmArtifact>(chunkSize)
            while (artifacts.hasNext()) {
                RpmArtifact rpmArtifact = artifacts.next()
                // Example with chunkSize 100: metadataSize 250 enters this branch at i=151, since
                // 250-151=99. A metadataSize of 0 enters it at once, since 0-1 is below chunkSize.
                if ((metadataSize - i) < chunkSize) {
                    if (log.isTraceEnabled()) {
                        log.trace("Processing final chunk: " + (metadataSize - i))
                    }
                    storeMetadata(chunk, rpmArtifact, artifacts)
                    while (artifacts.hasNext()) {
                        rpmArtifact = artifacts.next()
                        storeMetadata(chunk, rpmArtifact, artifacts)
                        i++
                    }
                    // The converted list is separate from chunk, so chunk can be cleared and
                    // reused right away.
                    def convertedChunk = rpmArtifactConverter.convert(chunk)
                    chunk.clear()
                    //Serialize to the different temporary files the value of all interesting tags in the metadata
                    entrySerializer.write(convertedChunk)
                    break
                }
                else {
                    storeMetadata(chunk, rpmArtifact, artifacts)
                }
                // Flushes a full chunk at every multiple of chunkSize until the final-chunk branch
                // takes over.
                if ((i % chunkSize) == 0) {
                    if (log.isTraceEnabled()) {
                        log.trace("Processing chunk: " + (i / chunkSize))
                    }
                    def convertedChunk = rpmArtifactConverter.convert(chunk)
                    chunk.clear()
                    entrySerializer.write(convertedChunk)
                }

                i++
            }
            if (log.isTraceEnabled()) {
                log.trace(i + " records have been created")
            }
        } finally {
            // Closing in finally flushes the entry files even on failure; the closed serializer is
            // still returned because its paths and packageCount are read when building the
            // indices.
            entrySerializer?.close()
            rpmArtifactConverter?.close()
        }
        return entrySerializer
    }

    /**
     * Same chunking as the artifact variant, with chunks of 300 and no conversion. For example,
     * metadataSize 700 flushes 300 items at i=300 and puts items 301 to 700 into the final chunk,
     * entered at i=401.
     */
    private RpmEntrySerializer serializeRpmEntries(Path tempDir, Iterator<RpmMetadata> metadata, int metadataSize, RepoMetadataWriterContext context) {
        RpmEntrySerializer entrySerializer = null
        int chunkSize = 300

        if (log.isTraceEnabled()) {
            log.trace("Chunk factor is: " + chunkSize)
        }
        try {
            entrySerializer = new RpmEntrySerializer(tempDir, context)
            long i = 1
            List<RpmMetadata> chunk = new ArrayList<RpmMetadata>(chunkSize)
            while (metadata.hasNext()) {
                RpmMetadata rpmMetadata = metadata.next()
                if ((metadataSize - i) < chunkSize) {
                    if (log.isTraceEnabled()) {
                        log.trace("Processing final chunk: " + (metadataSize - i))
                    }
                    storeMetadata(chunk, rpmMetadata, metadata)
                    while (metadata.hasNext()) {
                        rpmMetadata = metadata.next()
                        storeMetadata(chunk, rpmMetadata, metadata)
                        i++
                    }
                    //Serialize to the different temporary files the value of all interesting tags in the metadata
                    entrySerializer.write(chunk)
                    chunk.clear()
                    break
                }
                else {
                    storeMetadata(chunk, rpmMetadata, metadata)
                }
                if ((i % chunkSize) == 0) {
                    if (log.isTraceEnabled()) {
                        log.trace("Processing chunk: " + (i / chunkSize))
                    }
                    entrySerializer.write(chunk)
                    chunk.clear()
                }

                i++
            }
            if (log.isTraceEnabled()) {
                log.trace(i + " records have been created")
            }
        } finally {
            entrySerializer?.close()
        }
        return entrySerializer
    }

    /**
     * Null items are skipped and not removed from the source; each stored item is removed from the
     * underlying collection so it drains while being chunked.
     */
    private void storeMetadata(List<RpmArtifact> chunk, RpmArtifact rpmArtifact, Iterator metadataIterator) {
        if (rpmArtifact == null) {
            return
        }
        chunk.add(rpmArtifact)
        metadataIterator.remove()
    }

    private void storeMetadata(List<RpmMetadata> chunk, RpmMetadata rpmMetadata, Iterator metadataIterator) {
        if (rpmMetadata == null) {
            return
        }
        chunk.add(rpmMetadata)
        metadataIterator.remove()
    }

    /**
     * Each of the three descriptors becomes one index written to the sink. The result is a
     * HashSet, so index order is not kept. closeAndDelete in the finally removes the entry temp
     * files even if an index write fails.
     */
    private Collection<RpmWrittenMetadata> writeRpmIndices(MetadataSink sink, Path tempDir, RpmEntrySerializer entrySerializer) {
        Collection<RpmIndexDescriptor> rpmsIndexDescriptors = getRpmIndexDescriptors(entrySerializer)
        def writtenMetadataEntries = Sets.newHashSet()
        try {
            rpmsIndexDescriptors.each {
                writtenMetadataEntries << writeIndex(sink, tempDir, it)
            }
        } finally {
            entrySerializer.closeAndDelete()
        }

        return writtenMetadataEntries
    }

    /**
     * Each index gets its own serializer and temp file: the index is written there, the file is
     * closed so it is complete, streamed to the sink under the metadata's path, and then deleted.
     */
    private RpmWrittenMetadata writeIndex(MetadataSink sink, Path tempDir, RpmIndexDescriptor indexDescriptor) {
        RpmIndexSerializer indexSerializer = null
        RpmWrittenMetadata writtenMetadata = null

        try {
            indexSerializer = new RpmIndexSerializer(tempDir)
            writtenMetadata = indexSerializer.write(indexDescriptor)
        } finally {
            indexSerializer.close()
        }

        def indexInput = null
        try {
            indexInput = indexSerializer.path.toFile().newInputStream()
            sink.write(writtenMetadata?.path, indexInput)
        } finally {
            IOUtils.closeQuietly(indexInput)
            indexSerializer.delete()
        }
        return writtenMetadata
    }

    /**
     * All three indices share the serializer's package count and differ only in name, root tag,
     * entry file and namespaces, which are the usual YUM metadata namespaces.
     */
    private Collection<RpmIndexDescriptor> getRpmIndexDescriptors(RpmEntrySerializer entrySerializer) {
        RpmIndexDescriptor primaryDescriptor = new RpmIndexDescriptor(indexName: PRIMARY_INDEX_NAME, rootTagName: "metadata",
                numberOfEntries: entrySerializer.packageCount, entryFile: entrySerializer.primaryEntriesPath,
                namespaces: ["xmlns": "http://linux.duke.edu/metadata/common", "xmlns:rpm": "http://linux.duke.edu/metadata/rpm"])

        RpmIndexDescriptor fileListsDescriptor = new RpmIndexDescriptor(indexName: FILELISTS_INDEX_NAME, rootTagName: "filelists",
                numberOfEntries: entrySerializer.packageCount, entryFile: entrySerializer.fileListEntriesPath,
                namespaces: ["xmlns": "http://linux.duke.edu/metadata/filelists"])

        RpmIndexDescriptor otherDescriptor = new RpmIndexDescriptor(indexName: OTHER_INDEX_NAME, rootTagName: "otherdata",
                numberOfEntries: entrySerializer.packageCount, entryFile: entrySerializer.otherEntriesPath,
                namespaces: ["xmlns": "http://linux.duke.edu/metadata/other"])
        return [primaryDescriptor, fileListsDescriptor, otherDescriptor]
    }

    /**
     * Builds repomd.xml in memory with one data element per logged entry, then writes it. Null or
     * empty attributes are omitted, so for example a missing path leaves location without an href;
     * an entry without open values, such as the plain group file, gets no open-size or open-checksum.
     */
    private void writeMetadataDescriptor(RepoMetadataWriterContext context, MetadataSink sink) {
        def xmlWriter = new StringWriter()
        def xmlBuilder = new MarkupBuilder(xmlWriter)
        xmlBuilder.omitEmptyAttributes = true
        xmlBuilder.omitNullAttributes = true
        new MarkupBuilderHelper(xmlBuilder).xmlDeclaration(version: '1.0')
        def writtenDataLog = context.getWrittenDataLog()
        xmlBuilder.repomd(xmlns: "http://linux.duke.edu/metadata/repo") {
            writtenDataLog.each {
                RpmWrittenMetadata rpmWrittenMetadata ->
                    data(type: rpmWrittenMetadata.type ?: rpmWrittenMetadata.id) {
                        location(href: rpmWrittenMetadata.path)
                        checksum(type: 'sha', pkgid: 'YES', rpmWrittenMetadata.archivedDigest)
                        timestamp(rpmWrittenMetadata.timestamp)
                        size(rpmWrittenMetadata.archivedSize)
                        if (rpmWrittenMetadata.openSize != null) 'open-size'(rpmWrittenMetadata.openSize)
                        if (rpmWrittenMetadata.openDigest != null) 'open-checksum'(type: "sha", pkgid: 'YES', rpmWrittenMetadata.openDigest)
                    }
            }
            // Emits an empty revision element after all data entries.
            revision()
        }

        log.trace("Writing YUM repository metadata descriptor")
        InputStream repomdInputStream = IOUtils.toInputStream(xmlWriter.toString())

        sink.write('repodata/repomd.xml', repomdInputStream)
        // A fresh stream is needed because sink.write consumed the first one; signing must see the
        // same bytes that were written.
        repomdInputStream = IOUtils.toInputStream(xmlWriter.toString())
        signFile(context, repomdInputStream, sink)
    }

    /**
     * Signs only when both the private key and the password are non-null, writing the detached
     * signature as repomd.xml.asc. The public key is published only if it is non-empty by Groovy
     * truth, so null and "" are both skipped.
     */
    private void signFile(RepoMetadataWriterContext context, InputStream repomdInputStream, MetadataSink sink) {
        String privateKey = context.getSigningPrivateKey()
        String password = context.getSigningPassword()
        String publicKey = context.getSigningPublicKey()

        if (privateKey != null && password != null) {
            log.trace("Signing and writing YUM repository metadata descriptor")
            String signingKey = GpgSigner.signFile(privateKey, password, repomdInputStream)
            log.trace('writing repomd.xml.asc file')
            sink.write('repodata/repomd.xml.asc', new StringInputStream(signingKey))
            log.trace('done writing repomd.xml.asc file')
            if (publicKey) {
                log.trace('writing repomd.xml.key file')
                sink.write('repodata/repomd.xml.key', new StringInputStream(publicKey))
                log.trace('done writing repomd.xml.key file')
            }
            log.trace("Finished signing and writing YUM repository metadata descriptor")
        } else {
            log.debug("Skipping the signing process: missing private signing key or password")
        }
    }

    /**
     * Declared at the end but static, so it is initialized before any method runs.
     */
    private static final transient Logger log = LoggerFactory.getLogger('org.jalrenor.metadata.writer.RpmRepoMetadataWriter')
}
