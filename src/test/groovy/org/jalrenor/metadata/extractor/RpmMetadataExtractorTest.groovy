/*
 * Checks that RpmMetadataExtractor reads a package built by TestRpms into RpmMetadata: the
 * identity fields, the whole file's digest and size, the header byte range, dependency entries,
 * file types and the changelog. It also checks that a file which is not an RPM fails with an
 * IOException.
 */
package org.jalrenor.metadata.extractor

import static org.junit.jupiter.api.Assertions.assertThrows

import org.jalrenor.metadata.TestRpms
import org.jalrenor.metadata.extractor.model.RpmMetadata
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class RpmMetadataExtractorTest {
    @TempDir
    File root

    @Test
    void extractsHeaderFieldsDependenciesFilesAndChangelog() {
        File rpm = TestRpms.build(root, 'hello')
        RpmMetadata metadata = new RpmMetadataExtractor().extract(TestRpms.artifact(root, rpm))

        assert [metadata.name, metadata.epoch, metadata.version, metadata.release, metadata.architecture] == ['hello', '2', '1.0', '3', 'noarch']
        assert [metadata.summary, metadata.license, metadata.artifactRelativePath] == ['hello summary', 'MIT', 'hello-1.0-3-noarch.rpm']
        assert metadata.sha1Digest == TestRpms.sha1(rpm.bytes)
        assert metadata.size == rpm.length()
        // The header range starts at the header's magic bytes.
        assert rpm.bytes[metadata.headerStart..metadata.headerStart + 2].collect { it & 0xff } == [0x8e, 0xad, 0xe8]
        assert metadata.headerStart < metadata.headerEnd && metadata.headerEnd < metadata.size

        // Flattens one dependency into its six fields so each entry compares as a single list.
        def entry = { it.with { [name, flags, epoch, version, release, pre] } }
        assert entry(metadata.require.find { it.name == 'bash' }) == ['bash', 'GE', '1', '4.0', '1', null]
        // A PREREQ-only requirement shows up as pre '1', with no flags, epoch, version or release.
        assert entry(metadata.require.find { it.name == 'coreutils' }) == ['coreutils', null, null, null, null, '1']
        // LESS maps to LT. The conflict's epoch reads as '0' while its release stays null.
        assert metadata.conflict.collect(entry) == [['old-hello', 'LT', '0', '0.9', null, null]]
        // build declares no provide, yet one is expected for the package itself at epoch 2,
        // version 1.0, release 3.
        assert metadata.provide.collect(entry) == [['hello', 'EQ', '2', '1.0', '3', null]]
        assert metadata.obsolete.empty

        assert metadata.files.collect { [it.path, it.type] } == [['/etc/hello', 'dir'], ['/usr/bin/hello', 'file'],
                ['/usr/share/doc/hello/README', 'file'], ['/var/log/hello.log', 'ghost']]
        assert metadata.changeLogs.collect { [it.author, it.date, it.text] } == [['Dev <dev@example.org> - 1.0-3', 1700000000L, '- first release']]
    }

    @Test
    void failsWithAnIOExceptionOnAFileThatIsNotAnRpm() {
        File broken = new File(root, 'broken.rpm')
        // Three copies make the file longer than 96 bytes. assertThrows accepts any IOException
        // subclass.
        broken.text = 'not an rpm at all, but long enough to hold a lead of ninety-six bytes ' * 3

        assertThrows(IOException) { new RpmMetadataExtractor().extract(TestRpms.artifact(root, broken)) }
    }
}
