/*
 * Tests YumRepoMetadataWriter. The packages attribute must count the packages actually written,
 * not the count passed in. filelists is written only when the context's isCalculateFileList allows
 * it. writeWithModules adds a gzipped modules entry. writeRepoMetadataXml builds repomd.xml from
 * the context's written-data log alone.
 */
package org.jalrenor.metadata.yum.writer

import groovy.xml.XmlSlurper

import org.jalrenor.metadata.TestRpms
import org.jalrenor.metadata.extractor.RpmMetadataExtractor
import org.jalrenor.metadata.extractor.api.RpmArtifact
import org.jalrenor.metadata.model.RpmRepoMetadataWriterContext
import org.jalrenor.metadata.model.RpmWrittenMetadata
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class YumRepoMetadataWriterTest {
    @TempDir
    File root

    /**
     * A broken file sits between hello and world, so callers pass a count of 3 while only two
     * packages can be read.
     */
    private List<RpmArtifact> artifacts() {
        File broken = new File(root, 'broken.rpm')
        broken.text = 'not an rpm'
        [TestRpms.build(root, 'hello'), broken, TestRpms.build(root, 'world')].collect { TestRpms.artifact(root, it) }
    }

    @Test
    void writesTheActualPackageCountAndFileListsOnlyWhenTheContextAsks() {
        List<RpmArtifact> artifacts = artifacts()
        // The count passed is 3, but the primary and filelists totals below must be 2.
        new YumRepoMetadataWriter().write(artifacts.iterator(), 3, TestRpms.sink(root), new RpmRepoMetadataWriterContext(), new RpmMetadataExtractor())

        Map<String, String> files = TestRpms.repodata(root)
        assert files.keySet() == ['primary', 'filelists', 'other'] as Set
        def primary = new XmlSlurper().parseText(files.primary)
        assert primary.@packages == '2'
        // Package order follows the iterator order, with the broken file dropped.
        assert primary.package.name*.text() == ['hello', 'world']
        assert new XmlSlurper().parseText(files.filelists).@packages == '2'

        // Overrides only isCalculateFileList; every other setting stays at its default.
        def noFileLists = new RpmRepoMetadataWriterContext() {
            boolean isCalculateFileList() { false }
        }
        // Removes the first run's output, so no stale file is left beside the new repomd.xml.
        new File(root, 'repodata').deleteDir()
        // The same list is iterated again. Each artifact opens a new stream from its file on every
        // getStream call, so the second pass reads them afresh.
        new YumRepoMetadataWriter().write(artifacts.iterator(), 3, TestRpms.sink(root), noFileLists, new RpmMetadataExtractor())
        assert TestRpms.repodata(root).keySet() == ['primary', 'other'] as Set
    }

    @Test
    void writesTheModulesIndexAndListsItInRepomd() {
        File modules = new File(root, 'modules.yaml')
        modules.text = '---\ndocument: modulemd\nversion: 2\n...\n'
        new YumRepoMetadataWriter().writeWithModules(artifacts().iterator(), 3, TestRpms.sink(root), new RpmRepoMetadataWriterContext(),
                new RpmMetadataExtractor(), TestRpms.artifact(root, modules))

        // repodata decompresses the .gz file, so the stored modules text must equal the input
        // exactly.
        assert TestRpms.repodata(root).modules == modules.text
        assert TestRpms.repomd(root).data.find { it.@type == 'modules' }.location.@href.text().endsWith('-modules.yaml.gz')
    }

    @Test
    void writesRepomdFromTheContextLog() {
        def context = new RpmRepoMetadataWriterContext()
        // This log entry is all that drives repomd.xml; no package or index file is written
        // beforehand.
        def written = new RpmWrittenMetadata('primary', 'repodata/abc-primary.xml.gz', 1700000000)
        written.with { archivedDigest = 'abc'; archivedSize = '10'; openDigest = 'def'; openSize = '20' }
        context.addWrittenDataLog(written)

        YumRepoMetadataWriter.writeRepoMetadataXml(context, TestRpms.sink(root))

        def data = TestRpms.repomd(root).data
        assert data.size() == 1
        // Every field must come through from the log entry unchanged, including the timestamp.
        assert [data.@type, data.location.@href, data.checksum, data.'open-checksum', data.size, data.'open-size', data.timestamp]*.text() ==
                ['primary', 'repodata/abc-primary.xml.gz', 'abc', 'def', '10', '20', '1700000000']
        assert !new File(root, 'repodata/repomd.xml.asc').exists()
    }
}
