/*
 * Serializes batches of RPM package metadata into three temporary XML fragment files, holding
 * primary, file-list and other entries. The constructors create the temp files and their writers
 * first. write() submits one pool task per package per file. Each task renders a closure-defined
 * element with StreamingMarkupBuilder and appends it to the matching writer. A CountDownLatch
 * sized to three times the batch lets write() wait for the tasks, then flush and add to the
 * package count. close() releases the pool and writers, and closeAndDelete() also removes the
 * files; it runs on any failure, and from finalize if close was never called.
 */
package org.jalrenor.metadata.writer

import groovy.xml.StreamingMarkupBuilder
import groovy.lang.Writable
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Future
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import org.apache.commons.io.FileUtils
import org.apache.commons.io.IOUtils
import org.apache.commons.lang.StringUtils
import org.jalrenor.metadata.api.RepoMetadataWriterContext
import org.jalrenor.metadata.extractor.model.RpmMetadata
import org.jalrenor.repomd.AbstractConcurrentExecutor
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class RpmEntrySerializer extends AbstractConcurrentExecutor {
    private static final transient Logger log = LoggerFactory.getLogger('org.jalrenor.metadata.writer.RpmEntrySerializer')

    private Path primaryEntriesPath
    private Path fileListEntriesPath
    private Path otherEntriesPath

    private OutputStreamWriter primaryEntryWriter
    private OutputStreamWriter fileListEntryWriter
    private OutputStreamWriter otherEntryWriter

    /**
     * Read by finalize to decide whether implicit cleanup is still needed.
     */
    private volatile boolean closed = false
    /**
     * Replaced at the start of each write call; volatile so pool threads count down the latch of
     * the current batch.
     */
    private volatile CountDownLatch progress
    /**
     * The tasks of the current batch, checked after the wait so that a failed entry fails write().
     */
    private List<Future> tasks
    /**
     * Accumulates across write calls, counting packages once, not once per file.
     */
    private AtomicLong packageCount = new AtomicLong(0)

    // Total milliseconds spent in write calls
    public long fileListDuration

    /**
     * This constructor relies on the implicit no-argument superclass constructor for the pool; any
     * failure here closes what exists and deletes created files before rethrowing.
     */
    RpmEntrySerializer(Path tempDir) {
        try {
            createTempFiles(tempDir)
            createWriters()
        } catch (Exception ex) {
            closeAndDelete()
            throw ex
        }
    }

    /**
     * The pool comes from the context's executor service; partial setup is undone on failure as in
     * the other constructor.
     */
    public RpmEntrySerializer(Path tempDir, RepoMetadataWriterContext context) {
        super(context.getExecutorService())
        try {
            createTempFiles(tempDir)
            createWriters()
        } catch (Exception ex) {
            closeAndDelete()
            throw ex
        }
    }

    void write(List<RpmMetadata> metadata) {
        try {
            // Each package yields three tasks, one per file, and each task counts down once
            // whether it succeeds or throws; for example 10 packages give a count of 30.
            progress = new CountDownLatch(metadata.size() * 3)
            tasks = []
            def start = System.currentTimeMillis()
            writeEntry(metadata, primaryPackageBuilder, primaryEntryWriter)
            writeEntry(metadata, fileListPackageBuilder, fileListEntryWriter)
            writeEntry(metadata, otherPackageBuilder, otherEntryWriter)
            // The wait is bounded at three hours; flushing only afterwards pushes the text of the
            // finished tasks out before the count is updated.
            progress.await(3, TimeUnit.HOURS)
            tasks*.get()
            primaryEntryWriter.flush()
            fileListEntryWriter.flush()
            otherEntryWriter.flush()
            // The elapsed time covers submission, waiting and flushing for all three files, summed
            // across calls.
            fileListDuration += System.currentTimeMillis() - start
            packageCount.addAndGet(metadata.size())
        } catch (Exception ex) {
            // After a failed write the files are gone and the writers closed, so this instance
            // cannot be used again.
            closeAndDelete()
            throw ex
        }
    }

    Path getPrimaryEntriesPath() {
        primaryEntriesPath
    }

    Path getFileListEntriesPath() {
        fileListEntriesPath
    }

    Path getOtherEntriesPath() {
        otherEntriesPath
    }

    long getPackageCount() {
        return packageCount.get()
    }

    private void writeEntry(List<RpmMetadata> metadata, Closure entryBinder,
                            OutputStreamWriter entryWriter) {
        // The logged delegate is that of the entry closure itself, not the markup builder's.
        log.trace("Processing chunk of size: " + metadata.size() + " for entryBinder: " + entryBinder.getDelegate())

        try {
            metadata.each {
                tasks << getThreadPool().submit(new Runnable() {
                    @Override
                    void run() {
                        writeSingleEntry(it, entryBinder, entryWriter)
                    }
                })
            }
        } catch (RejectedExecutionException e) {
            log.error("Index generation has failed due to exhausted tasks queue")
            throw e
        }
    }

    /**
     * Each task uses its own builder and renders to a string first, so the writer receives a
     * complete entry in one call.
     */
    private void writeSingleEntry(RpmMetadata metadata, Closure entryBinder, OutputStreamWriter entryWriter) {
        StreamingMarkupBuilder markupBuilder = new StreamingMarkupBuilder()

        // Marking the progress when finished and catch and rethrow any exception occurs so its visible in the future result
        try {
            Date start = null
            if (log.isTraceEnabled()) {
                log.trace("Serializing chunk item: " + metadata.name)
                start = new Date()
            }
            // Inside bind the delegate is the builder, passed explicitly so the entry closures can
            // emit elements through it.
            Writable entry = markupBuilder.bind {
                entryBinder.call(delegate, metadata)
            }
            String entryString = entry.toString()
            if (log.isTraceEnabled()) {
                log.trace("Time to serialize chunk item " + metadata.name + " is: " + (new Date().time - start.time))
            }

            if (log.isTraceEnabled()) {
                log.trace("Writing chunk item " + metadata.name + " of size: " + metadata.name)
                start = new Date()
            }
            entryWriter.write(entryString, 0, entryString.length())
            if (log.isTraceEnabled()) {
                log.trace("Time to write chunk item " + metadata.name + " is: " + (new Date().time - start.time))
            }
        } catch (Throwable e) {
            // The latch is released before rethrowing so a failing task does not leave write()
            // waiting; the rethrown error surfaces in the task's result, which write() reads.
            synchronized (progress) {
                progress.countDown()
            }
            throw e
        }

        synchronized (progress) {
            progress.countDown()
        }
    }

    /**
     * Emits a package element with type rpm; the format section uses rpm-prefixed element names,
     * the four dependency lists and a filtered file list.
     */
    private def primaryPackageBuilder = { del, packageMd ->
        del.package(type: 'rpm') {
            name packageMd.name
            arch packageMd.architecture
            version(epoch: packageMd.epoch, ver: packageMd.version, rel: packageMd.release)
            checksum(type: 'sha', pkgid: 'YES', packageMd.sha1Digest)
            summary packageMd.summary
            description packageMd.description
            packager packageMd.packager
            url packageMd.url
            time(file: packageMd.lastModified, build: packageMd.buildTime)
            size(package: packageMd.size, installed: packageMd.installedSize, archive: packageMd.archiveSize)
            location(href: packageMd.artifactRelativePath)
            format {
                'rpm:license'(packageMd.license)
                'rpm:vendor'(packageMd.vendor)
                'rpm:group'(packageMd.group)
                'rpm:buildhost'(packageMd.buildHost)
                'rpm:sourcerpm'(packageMd.sourceRpm)
                'rpm:header-range'(start: packageMd.headerStart, end: packageMd.headerEnd)
                this.entryCollection(delegate, 'rpm:provides', packageMd.provide)
                this.entryCollection(delegate, 'rpm:requires', packageMd.require)
                this.entryCollection(delegate, 'rpm:conflicts', packageMd.conflict)
                this.entryCollection(delegate, 'rpm:obsoletes', packageMd.obsolete)
                this.primaryFiles(delegate, packageMd.files)
            }
        }
    }

    /**
     * Only paths containing 'bin/', starting with '/etc/', or equal to '/usr/lib/sendmail' are
     * listed; '/usr/bin/foo' is kept, '/usr/share/doc/x' is dropped, and a null collection emits
     * nothing.
     */
    private def primaryFiles = { del, collection ->
        collection?.each {
            String filePath = it.path
            if (filePath.contains('bin/') || filePath.startsWith('/etc/') || filePath.equals('/usr/lib/sendmail')) {
                del.file(type: it.type, it.path)
            }
        }
    }

    /**
     * The wrapper element is written even for a null or empty collection, giving an empty element
     * such as rpm:requires.
     */
    private def entryCollection = { formatDel, elementName, collection ->
        formatDel."$elementName" {
            def entryCollectionDel = delegate
            collection?.each {
                this.entryBuilder(entryCollectionDel, it)
            }
        }
    }

    /**
     * Blank attributes are dropped; an entry with name 'libc' and every other field blank becomes
     * an rpm:entry carrying only name='libc'.
     */
    private def entryBuilder = { del, entry ->
        def attributeMap = [name: entry.name, flags: entry.flags, epoch: entry.epoch,
                            ver: entry.version, rel: entry.release, pre: entry.pre]
        attributeMap = attributeMap.findAll { StringUtils.isNotBlank(it.value) }
        del.'rpm:entry'(attributeMap)
    }

    /**
     * Lists every file of the package; a file with a blank type is written without a type
     * attribute.
     */
    private def fileListPackageBuilder = { del, packageMd ->
        del.package(pkgid: packageMd.sha1Digest, name: packageMd.name, arch: packageMd.architecture) {
            version(epoch: packageMd.epoch, ver: packageMd.version, rel: packageMd.release)
            packageMd.files.each { fileItem ->
                StringUtils.isNotBlank(fileItem.type) ?
                        del.file(type: fileItem.type, fileItem.path) : del.file(fileItem.path)
            }
        }
    }

    /**
     * Writes one changelog element per change log item, with author and date as attributes and the
     * text as content.
     */
    private def otherPackageBuilder = { del, packageMd ->
        del.package(pkgid: packageMd.sha1Digest, name: packageMd.name, arch: packageMd.architecture) {
            version(epoch: packageMd.epoch, ver: packageMd.version, rel: packageMd.release)
            packageMd.changeLogs.each { changeLogItem ->
                changelog(author: changeLogItem.author, date: changeLogItem.date,
                        changeLogItem.text)
            }
        }
    }

    /**
     * Sets closed first so finalize will not repeat cleanup; closeQuietly also tolerates writers
     * that were never created because setup failed.
     */
    @Override
    void close() throws Exception {
        closed = true
        super.close()
        [primaryEntryWriter, fileListEntryWriter, otherEntryWriter].each {
            IOUtils.closeQuietly(it)
        }
    }

    /**
     * Null paths are skipped because file creation may have stopped partway through.
     */
    void closeAndDelete() {
        close()
        [primaryEntriesPath, fileListEntriesPath, otherEntriesPath].each {
            if (it) {
                FileUtils.deleteQuietly(it.toFile())
            }
        }
    }

    private void createTempFiles(Path tempDir) {
        primaryEntriesPath = createTempEntryFile(tempDir)
        fileListEntriesPath = createTempEntryFile(tempDir)
        otherEntriesPath = createTempEntryFile(tempDir)
    }

    private void createWriters() {
        primaryEntryWriter = getWriter(primaryEntriesPath)
        fileListEntryWriter = getWriter(fileListEntriesPath)
        otherEntryWriter = getWriter(otherEntriesPath)
    }

    private Path createTempEntryFile(Path tempDir) {
        // The file gets the prefix 'rpm.entry' and the suffix 'xml' exactly as given, inside
        // tempDir.
        return Files.createTempFile(tempDir, 'rpm.entry', 'xml')
    }

    private OutputStreamWriter getWriter(Path tempFile) {
        // No charset is given, so the writer uses the platform default encoding.
        return new OutputStreamWriter(tempFile.toFile().newOutputStream())
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize()
        // Cleanup runs here only when close was never called, so the temp files of an abandoned
        // serializer are still deleted.
        if (!closed) {
            log.debug("EntrySerializer was not properly finalized, performing implicit cleanup")
            closeAndDelete()
        }
    }
}
