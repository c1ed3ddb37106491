/*
 * Fans each RPM package's metadata out to one YUM XML serializer per index file, and each
 * serializer writes its own temporary file. The file set is built once in setup, and every write
 * call then passes one entry to all of them. Any failure during setup or a write closes every
 * serializer, deletes every temporary file and rethrows the exception. Callers read the file paths
 * and timing after writing and then close the instance.
 */
package org.jalrenor.metadata.yum.serializer;

import java.io.Closeable;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.jalrenor.metadata.extractor.model.RpmMetadata;
import org.jalrenor.metadata.yum.utils.MetricsFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Composite wrapper around all YUM serializers. Used for serializing to multiple YUM meta-data files simultaneously.
 */
public class MultiYumEntrySerializer implements Closeable {

    private static final Logger log = LoggerFactory.getLogger(MultiYumEntrySerializer.class);
    private Map<String, SerializerInfo> metaDataFilesMap;

    private static final String PRIMARY = "primary";
    private static final String OTHER = "other";
    private static final String FILELISTS = "filelists";
    private boolean closed = false;
    private long packageCount;
    private long duration;

    public MultiYumEntrySerializer(Path tempDir, int entriesCount, boolean isCalculateFileList) throws IOException {
        setup(tempDir, entriesCount, isCalculateFileList);
    }

    private void setup(Path tempDir, int entriesCount, boolean isCalculateFileList) throws IOException {
        try {
            long start = System.nanoTime();
            metaDataFilesMap = new HashMap<>();

            // Primary and other are always built, and filelists only when isCalculateFileList is
            // true. That choice decides whether getFileListsXmlPath and the filelists branch of
            // printSummary find an entry in the map.
            List<String> metaDataFileNames = Stream.of(PRIMARY, OTHER).collect(Collectors.toList());
            if (isCalculateFileList) {
                metaDataFileNames.add(FILELISTS);
            }
            for (String metaDataFileName : metaDataFileNames)
            {
                // Each SerializerInfo creates its file, opens a writer and initializes its
                // serializer. Entries finished before a failure are already in the map, so
                // closeAndDelete removes their files.
                SerializerInfo metaDataFile = new SerializerInfo(metaDataFileName, tempDir, entriesCount);
                metaDataFilesMap.put(metaDataFileName, metaDataFile);
            }
            // duration adds up setup time and the time of every write, so getDuration reports that
            // sum rather than the time since construction.
            duration += (System.nanoTime() - start);
        } catch (Exception ex) {
            closeAndDelete();
            throw ex;
        }
    }

    public void write(RpmMetadata metadata) throws IOException {
        try {
            long start = System.nanoTime();
            writeEntry(metadata);
            // The count grows only after all serializers accept the entry. After a failure every
            // file is deleted, so the instance cannot be written to again.
            packageCount++;
            duration += (System.nanoTime() - start);
        } catch (Exception ex) {
            closeAndDelete();
            throw ex;
        }
    }

    public long getPackageCount() {
        return packageCount;
    }

    /**
     * @return Duration in millis
     */
    public long getDuration() {
        return TimeUnit.NANOSECONDS.toMillis(duration);
    }

    public Path getFileListsXmlPath() {
        return metaDataFilesMap.get(FILELISTS).filePath;
    }

    public Path getOtherXmlPath() {
        return metaDataFilesMap.get(OTHER).filePath;
    }

    public Path getPrimaryXmlPath() {
        return metaDataFilesMap.get(PRIMARY).filePath;
    }

    private void writeEntry(RpmMetadata metadata) throws IOException {
        // HashMap iteration order is unspecified, so the order in which the serializers receive an
        // entry is not fixed.
        for (SerializerInfo serializerInfo : metaDataFilesMap.values())
        {
            serializerInfo.serializer.serialize(metadata);
        }
    }

    public void close() throws IOException {
        // The flag makes repeated calls harmless, and closeQuietly discards any error a serializer
        // raises while closing.
        if (closed) {
            return;
        }

        closed = true;
        // Close the serializers
        for (SerializerInfo serializerInfo : metaDataFilesMap.values())
        {
            IOUtils.closeQuietly(serializerInfo.serializer);
        }
    }

    public void closeAndDelete() throws IOException {
        // Deletion runs even when close was called earlier, so it also discards the files of a
        // finished run.
        close();
        for (SerializerInfo serializerInfo : metaDataFilesMap.values())
        {
            FileUtils.deleteQuietly(serializerInfo.filePath.toFile());
        }
    }

    public void printSummary() {
        log.info(getPackageCount() + " records have been created in " + getDuration() + " ms");

        if (log.isDebugEnabled()) {
            // Filelists appears in the map only when it was requested at construction, so the
            // debug line reports it as not generated otherwise.
            if (metaDataFilesMap.containsKey(FILELISTS)) {
                log.debug("YUM xml metrics: {} entries in {} ms, filelists.xml: {}, primary.xml: {}, other.xml: {}", packageCount, getDuration(),
                        createSummary(metaDataFilesMap.get(FILELISTS)), createSummary(metaDataFilesMap.get(PRIMARY)), createSummary(metaDataFilesMap.get(OTHER)));
            } else {
                log.debug("YUM xml metrics: {} entries in {} ms, filelists.xml: wasn't generated, primary.xml: {}, other.xml: {}", packageCount, getDuration(),
                        createSummary(metaDataFilesMap.get(PRIMARY)), createSummary(metaDataFilesMap.get(OTHER)));
            }
        }
    }

    private String createSummary(SerializerInfo serializer) {
        // Reads the file's current length, so calling this after close reports the final size.
        return  serializer.serializer.getDuration() + " ms " + MetricsFormat.getStorageString(serializer.filePath.toFile().length());
    }

    private static final class SerializerInfo {
        private String name;
        Path filePath;
        FileWriter writer;
        YumXmlSerializer serializer;

        public SerializerInfo(String name, Path tempDir, int entriesCount) throws IOException {
            this.name = name;
            // Creates a file such as "primary-<random>.xml" inside tempDir.
            this.filePath = Files.createTempFile(tempDir, name + "-", ".xml");
            this.writer = new FileWriter(filePath.toFile());
            this.serializer = createSerializer(entriesCount);
            serializer.init();
        }

        private YumXmlSerializer createSerializer(int entriesCount) {
            // setup passes only the three name constants; any other name throws
            // IllegalArgumentException.
            switch (name) {
                case FILELISTS: {
                    return new YumFileListsSerializer(writer, entriesCount);
                }
                case PRIMARY: {
                    return new YumPrimarySerializer(writer, entriesCount);
                }
                case OTHER: {
                    return new YumOtherSerializer(writer, entriesCount);
                }
                default: throw new IllegalArgumentException("No such YUM serializer: " + name);
            }
        }
    }
}
