/*
 * Exercises RpmRepoMetadataWriter directly in three call forms: artifacts with an extractor,
 * extracted RpmMetadata with a context, and metadata with only a sink. The tests cover dropping a
 * broken artifact among good ones and keeping all 250 entries of a large batch. They also cover
 * writing the group files that a Repo exposes through its work context, and failing at once with
 * RejectedExecutionException when the context's executor is already shut down. The last case is an
 * ExecutionException, with no repodata left behind, when one file entry has a null path.
 */
package org.jalrenor.metadata.writer

import groovy.xml.XmlSlurper

import java.time.Duration
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

import org.jalrenor.metadata.TestRpms
import org.jalrenor.metadata.extractor.RpmMetadataExtractor
import org.jalrenor.metadata.extractor.api.RpmArtifact
import org.jalrenor.metadata.extractor.model.RpmMetadata
import org.jalrenor.metadata.model.RpmRepoMetadataWriterContext
import org.jalrenor.repomd.Repo
import org.jalrenor.repomd.rpm.RpmWorkContext
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.function.Executable
import org.junit.jupiter.api.io.TempDir

import static org.junit.jupiter.api.Assertions.assertThrows
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively

class RpmRepoMetadataWriterTest {
    @TempDir
    File root

    /**
     * Takes the iterator from a copy of the list and passes the list's size as the count, with a
     * default context and a new extractor.
     */
    private void writeArtifacts(RpmRepoMetadataWriter writer, List<RpmArtifact> artifacts) {
        writer.write(new ArrayList<RpmArtifact>(artifacts).iterator(), artifacts.size(), TestRpms.sink(root),
                new RpmRepoMetadataWriterContext(), new RpmMetadataExtractor())
    }

    @Test
    void writesIndicesFromArtifactsThroughTheExtractorAndConverter() {
        File broken = new File(root, 'broken.rpm')
        broken.text = 'not an rpm'
        // The broken file sits between two good ones, so the artifact after a failed one must
        // still be read.
        writeArtifacts(new RpmRepoMetadataWriter(), [TestRpms.build(root, 'hello'), broken, TestRpms.build(root, 'world')]
                .collect { TestRpms.artifact(root, it) })

        def primary = new XmlSlurper().parseText(TestRpms.repodata(root).primary)
        assert primary.@packages == '2'
        assert primary.package.name*.text() as Set == ['hello', 'world'] as Set
    }

    @Test
    void keepsEveryPackageAcrossChunkBoundaries() {
        def artifact = TestRpms.artifact(root, TestRpms.build(root, 'hello'))
        // The same artifact 250 times. Every occurrence must become its own package element, so
        // neither the count nor the element total may drop below 250.
        writeArtifacts(new RpmRepoMetadataWriter(), [artifact] * 250)

        def primary = new XmlSlurper().parseText(TestRpms.repodata(root).primary)
        assert primary.@packages == '250'
        assert primary.package.size() == 250
    }

    @Test
    void writesTheRepoGroupFilesGzippedAndPlainAndSkipsAnUnreadableOne() {
        String comps = '<comps><group><id>tools</id></group></comps>'
        // Maps coerced to RpmWorkContext and Repo supply two group paths. read returns the comps
        // text for one path and throws IOException for the other, through a closure called on the
        // spot.
        def workContext = [getYumGroupsFilesPaths: { ['groups/comps.xml', 'groups/missing.xml'] as Set }] as RpmWorkContext
        def repo = [getWorkContext: { workContext },
                    read          : { String path -> path == 'groups/comps.xml' ? new ByteArrayInputStream(comps.bytes) : { throw new IOException(path) }() }] as Repo
        writeArtifacts(new RpmRepoMetadataWriter(repo), [TestRpms.artifact(root, TestRpms.build(root, 'hello'))])

        Map<String, String> files = TestRpms.repodata(root)
        // The unreadable path adds no entry, and the readable one appears twice: gzipped as
        // group_gz and plain as group.
        assert files.keySet() == ['primary', 'filelists', 'other', 'group_gz', 'group'] as Set
        assert files.group == comps && files.group_gz == comps
        def repomd = TestRpms.repomd(root)
        def group = repomd.data.find { it.@type == 'group' }
        assert group.location.@href.text().endsWith('-comps.xml')
        // The plain group entry has no open-checksum and no open-size, since nothing is
        // compressed.
        assert group.'open-checksum'.isEmpty() && group.'open-size'.isEmpty()
        def checksums = repomd.data.'*'.findAll { it.name() in ['checksum', 'open-checksum'] }
        // Nine checksums: each of the five data entries has one, and the four other than plain
        // group also have an open-checksum. None may be empty.
        assert checksums.size() == 9 && checksums.every { it.text() }
    }

    @Test
    void failsAtOnceWhenThePoolRejectsATask() {
        // Every call returns an executor that is already shut down, so the first task submitted to
        // it is rejected.
        def context = new RpmRepoMetadataWriterContext() {
            @Override
            ExecutorService getExecutorService() {
                Executors.newSingleThreadExecutor().tap { shutdown() }
            }
        }
        def artifact = TestRpms.artifact(root, TestRpms.build(root, 'hello'))
        // The timeout makes a writer that waits on tasks that never run fail the test instead of
        // hanging it.
        assertTimeoutPreemptively(Duration.ofSeconds(30), {
            assertThrows(RejectedExecutionException) {
                new RpmRepoMetadataWriter().write([artifact].iterator(), 1, TestRpms.sink(root), context, new RpmMetadataExtractor())
            }
            assertThrows(RejectedExecutionException) {
                // This form takes extracted metadata and the context, but no extractor.
                new RpmRepoMetadataWriter().write([new RpmMetadataExtractor().extract(artifact)].iterator(), 1, TestRpms.sink(root), context)
            }
        } as Executable)
    }

    @Test
    void failsWhenAnEntryCannotBeWritten() {
        RpmMetadata metadata = new RpmMetadataExtractor().extract(TestRpms.artifact(root, TestRpms.build(root, 'hello')))
        // A file entry with a null path is added after extraction, so writing this package fails.
        metadata.files << new RpmMetadata.File(null, 'file')
        assertThrows(ExecutionException) {
            // With only a sink given, the failure reaches the caller wrapped as
            // ExecutionException.
            new RpmRepoMetadataWriter().write([metadata].iterator(), 1, TestRpms.sink(root))
        }
        assert !new File(root, 'repodata').exists()
    }
}
