/*
 * Builds YUM repository metadata from artifacts. Each artifact is passed through the extractor and
 * streamed into temporary XML files in the context's temp directory. Each file is then turned into
 * an index file, pushed to the sink and recorded in the context's written-data log. The repomd
 * descriptor is built only from that log, so the indices must be written before it, and it is then
 * signed when signing keys are present. A failure on a single artifact is logged and skipped,
 * while any other failure is rethrown as an unchecked exception.
 */
package org.jalrenor.metadata.yum.writer;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.iostreams.streams.in.StringInputStream;
import org.jalrenor.metadata.api.AdvancedRepoMetadataWriter;
import org.jalrenor.metadata.api.MetadataSink;
import org.jalrenor.metadata.api.PackageMetadataExtractor;
import org.jalrenor.metadata.api.RepoMetadataWriterContext;
import org.jalrenor.metadata.api.WrittenMetadata;
import org.jalrenor.metadata.extractor.api.RpmArtifact;
import org.jalrenor.metadata.extractor.model.RpmMetadata;
import org.jalrenor.metadata.model.RpmWrittenMetadata;
import org.jalrenor.metadata.yum.serializer.MultiYumEntrySerializer;
import org.jalrenor.metadata.yum.serializer.YumRepomdSerializer;
import org.jalrenor.metadata.yum.utils.MetricsFormat;
import org.jalrenor.security.crypto.signing.gpg.GpgSigner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YumRepoMetadataWriter implements AdvancedRepoMetadataWriter<RpmMetadata, RpmArtifact> {
    private static final Logger log = LoggerFactory.getLogger(YumRepoMetadataWriter.class);
    private static final String PRIMARY_INDEX_NAME = "primary";
    private static final String FILELISTS_INDEX_NAME = "filelists";
    private static final String OTHER_INDEX_NAME = "other";
    private static final String MODULES_INDEX_NAME = "modules";
    public void write(Iterator<RpmMetadata> metadata, int metadataSize, MetadataSink sink, RepoMetadataWriterContext context) {
        throw new UnsupportedOperationException("NOT IMPLEMENTED");
    }

    /**
     * Delegates with a null modules artifact, so no modules index is produced.
     */
    @Override
    public void write(Iterator<RpmArtifact> artifacts, int artifactsSize, MetadataSink sink, RepoMetadataWriterContext context, PackageMetadataExtractor<RpmMetadata, RpmArtifact> extractor) {
        writeWithModules(artifacts, artifactsSize, sink, context, extractor, null);
    }

    /**
     * Runs the whole pipeline in order: serialize, write indices, record them in the log, then
     * write repomd.xml from that log.
     */
    @Override
    public void writeWithModules(Iterator<RpmArtifact> artifacts, int artifactsSize, MetadataSink sink, RepoMetadataWriterContext context, PackageMetadataExtractor<RpmMetadata, RpmArtifact> extractor, @Nullable RpmArtifact modulesArtifact) {
        log.trace("Writing YUM repository metadata files");
        try {
            long start = System.nanoTime();
            Path tempDir = context.getTempFileStoragePath();
            // The serializer creates its files under this directory, so it has to exist first.
            FileUtils.forceMkdir(tempDir.toFile());
            MultiYumEntrySerializer xmlSerializer = serializeYumMetadata(tempDir, artifacts, artifactsSize, extractor, context);
            Collection<RpmWrittenMetadata> writtenMetadata = writeRpmIndices(sink, tempDir, xmlSerializer, artifactsSize, context, modulesArtifact);
            // Records go into the context log before repomd.xml is generated, because
            // writeRepoMetadataXml reads nothing but that log.
            for (RpmWrittenMetadata rpmWrittenMetadata :writtenMetadata) {
                context.addWrittenDataLog(rpmWrittenMetadata);
            }
            writeRepoMetadataXml(context,sink);
            // The measured time covers serialization, index writing and repomd generation and
            // signing.
            long duration = System.nanoTime() - start;
            printMetrics(context, TimeUnit.NANOSECONDS.toMillis(duration), artifactsSize);
        } catch (Exception e) {
            // Checked exceptions are wrapped because the interface method declares none.
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds one info line, for example "Processed 3 artifacts in 120 ms [<id> 40 ms archive:
     * <size> open: <size>] ", with one bracket per logged entry. The work is skipped when info
     * logging is off.
     */
    private void printMetrics(RepoMetadataWriterContext context, long duration, int artifactsSize) {
        if (log.isInfoEnabled()) {
            StringBuilder sb = new StringBuilder("Processed ").append(artifactsSize).append(" artifacts in ").append(duration).append(" ms ");
            Collection<WrittenMetadata> metadata = context.getWrittenDataLog();
            for (WrittenMetadata m : metadata) {
                // Every entry in the log must be an RpmWrittenMetadata, or this cast fails.
                RpmWrittenMetadata rpmWrittenMetadata = (RpmWrittenMetadata) m;
                sb
                        .append("[").append(rpmWrittenMetadata.id).append(" ").append(rpmWrittenMetadata.duration)
                        .append(" ms ");
                // Sizes are held as strings and are appended only when they parse as numbers, so
                // an absent size simply drops that part.
                if (NumberUtils.isNumber(rpmWrittenMetadata.archivedSize)) {
                    sb.append("archive: ").append(MetricsFormat.getStorageString(Long.parseLong(rpmWrittenMetadata.archivedSize))).append(" ");
                }
                if (NumberUtils.isNumber(rpmWrittenMetadata.openSize)) {
                    sb.append("open: ").append(MetricsFormat.getStorageString(Long.parseLong(rpmWrittenMetadata.openSize)));
                }
                sb.append("] ");
            }
            log.info(sb.toString());
        }
    }

    /**
     * Streams every artifact into the serializer. The return value stays usable after close for
     * its file paths and package count.
     */
    private MultiYumEntrySerializer serializeYumMetadata(Path tempDir, Iterator<RpmArtifact> artifacts, int expectedSize, PackageMetadataExtractor<RpmMetadata, RpmArtifact> extractor, RepoMetadataWriterContext context) throws IOException {
        MultiYumEntrySerializer multiSerializer = new MultiYumEntrySerializer(tempDir, expectedSize, context.isCalculateFileList());
        try {
            while (artifacts.hasNext()) {
                RpmArtifact rpmArtifact = artifacts.next();
                try {
                    // A null result means the artifact yields no metadata, and it is left out
                    // silently.
                    RpmMetadata rpmMetadata = extractor.extract(rpmArtifact);
                    if (rpmMetadata != null) {
                        multiSerializer.write(rpmMetadata);
                    }
                } catch (Exception e) {
                    log.error("Failed to serialize RPM metadata of '{}'", rpmArtifact.getRelativePath(), e);
                }
            }
        } finally {
            // Closing happens even if the iterator throws, so the temp XML files are finished
            // before indexing reads them.
            IOUtils.closeQuietly(multiSerializer);
        }
        multiSerializer.printSummary();
        return multiSerializer;
    }


    /**
     * Produces the filelists, other, primary and optional modules indices. Temp XML files are
     * always removed afterwards, even if an index fails.
     */
    private Collection<RpmWrittenMetadata> writeRpmIndices(MetadataSink sink, Path tempDir, MultiYumEntrySerializer serializer, int artifactsSize, RepoMetadataWriterContext context, @Nullable RpmArtifact modulesArtifact) throws IOException {
        // A hash set keeps no order, so the log receives the entries in arbitrary order.
        Set<RpmWrittenMetadata> writtenMetadataEntries = Sets.newHashSet();
        try {
            // This uses the same flag that was passed to the serializer's constructor, so
            // filelists is only indexed when it was generated.
            if (context.isCalculateFileList()) {
                writtenMetadataEntries.add(writeIndex(sink, tempDir, serializer.getFileListsXmlPath(), FILELISTS_INDEX_NAME, artifactsSize, serializer.getPackageCount()));
            }
            writtenMetadataEntries.add(writeIndex(sink, tempDir, serializer.getOtherXmlPath(), OTHER_INDEX_NAME, artifactsSize, serializer.getPackageCount()));
            writtenMetadataEntries.add(writeIndex(sink, tempDir, serializer.getPrimaryXmlPath(), PRIMARY_INDEX_NAME, artifactsSize, serializer.getPackageCount()));
            if(modulesArtifact != null ) {
                writtenMetadataEntries.add(writeModuleIndex(sink, tempDir, modulesArtifact));
            }
        } finally {
            serializer.closeAndDelete();
        }
        return writtenMetadataEntries;
    }

    /**
     * artifactsSize is the count of artifacts requested and actualSize the count of packages
     * actually serialized. These differ when artifacts were skipped, for example 10 against 8.
     */
    private RpmWrittenMetadata writeIndex(MetadataSink sink, Path tempDir, Path xmlFile, String indexName, long artifactsSize, long actualSize) throws IOException {
        try (YumIndexFileCreator indexCreator = new YumIndexFileCreator(tempDir)) {

            RpmWrittenMetadata writtenMetadata = indexCreator.write(xmlFile.toFile(), indexName, ".xml", artifactsSize, actualSize);
            // Reads the index file the creator produced, not the source XML, and streams it to the
            // sink under the metadata's path.
            try(InputStream indexInput = new FileInputStream(indexCreator.getPath().toFile())){
                sink.write(writtenMetadata.getPath(), indexInput);
            } finally {
                // Runs whether or not the sink write succeeds, so the index temp file never
                // outlives this call.
                indexCreator.delete();
            }
            return writtenMetadata;
        }
    }

    /**
     * Same write-stream-delete pattern as writeIndex, but the index is built from the given
     * modules artifact as a .yaml file.
     */
    private RpmWrittenMetadata writeModuleIndex(MetadataSink sink, Path tempDir, RpmArtifact modulesArtifact) throws IOException {
        try (YumIndexFileCreator indexCreator = new YumIndexFileCreator(tempDir)) {

            RpmWrittenMetadata writtenMetadata = indexCreator.writeModules(modulesArtifact, MODULES_INDEX_NAME, ".yaml");
            try(InputStream indexInput = new FileInputStream(indexCreator.getPath().toFile())){
                sink.write(writtenMetadata.getPath(), indexInput);
            } finally {
                indexCreator.delete();
            }
            return writtenMetadata;
        }
    }

    /**
     * Serializes every logged entry into repomd.xml in memory, then writes it to the sink before
     * signing the same text.
     */
    public static void writeRepoMetadataXml(RepoMetadataWriterContext context, MetadataSink sink) throws Exception {
        StringWriter stringWriter = new StringWriter();
        log.trace("Generating YUM repomd descriptor");
        List<RpmWrittenMetadata> rpmMetadata = getRpmWrittenMetadata(context);
        YumRepomdSerializer yumRepomdSerializer = new YumRepomdSerializer(stringWriter);
        yumRepomdSerializer.serialize(rpmMetadata);
        // Closed before the buffer is read so the serializer has finished writing into it.
        yumRepomdSerializer.close();
        log.trace("Writing YUM repomd descriptor");
        sink.write("repodata/repomd.xml", new StringInputStream(stringWriter.toString()));
        // A fresh stream is needed because the one handed to the sink may already be consumed.
        signFile(context, new StringInputStream(stringWriter.toString()), sink);
    }

    /**
     * Signing needs both the private key and the password. Without either, only the unsigned
     * repomd.xml exists.
     */
    private static void signFile(RepoMetadataWriterContext context, InputStream repomdInputStream, MetadataSink sink) throws Exception {
        String privateKey = context.getSigningPrivateKey();
        String password = context.getSigningPassword();
        String publicKey = context.getSigningPublicKey();
        if (privateKey != null && password != null) {
            log.trace("Signing and writing YUM repomd descriptor");
            String signingKey = GpgSigner.signFile(privateKey, password, repomdInputStream);
            log.trace("writing repomd.xml.asc file");
            sink.write("repodata/repomd.xml.asc", new StringInputStream(signingKey));
            log.trace("done writing repomd.xml.asc file");
            // The public key is published only alongside a signature, never on its own.
            if (publicKey != null) {
                log.trace("writing repomd.xml.key file");
                sink.write("repodata/repomd.xml.key", new StringInputStream(publicKey));
                log.trace("done writing repomd.xml.key file");
            }
            log.trace("Finished signing and writing YUM repomd descriptor");
        } else {
            log.debug("Skipping the signing process: missing private signing key or password");
        }
    }

    /**
     * Copies the log into a list, casting each entry; any non-RPM entry would throw here.
     */
    private static List<RpmWrittenMetadata> getRpmWrittenMetadata(RepoMetadataWriterContext context) {
        List<RpmWrittenMetadata> rpmMetadata = Lists.newArrayList();
        Collection<WrittenMetadata> metadata = context.getWrittenDataLog();
        for (WrittenMetadata writtenMetadata :metadata) {
            rpmMetadata.add((RpmWrittenMetadata) writtenMetadata);
        }
        return rpmMetadata;
    }
}
