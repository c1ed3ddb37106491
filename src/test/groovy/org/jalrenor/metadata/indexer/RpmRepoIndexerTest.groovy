/*
 * Runs RpmRepoIndexer end to end over a temporary directory, through the example host's provider
 * and sink. The result is read back with TestRpms.repodata, which also checks every listed file's
 * checksums. The first test shows that a broken .rpm is left out instead of failing the run, and
 * that no signature appears without keys. The second signs repomd.xml with a generated key pair,
 * verifies the detached signature and the exported public key, and expects a wrong passphrase to
 * make indexing throw.
 */
package org.jalrenor.metadata.indexer

import static org.junit.jupiter.api.Assertions.assertThrows

import groovy.xml.XmlSlurper

import org.jalrenor.example.IndexRpmDirectory
import org.jalrenor.metadata.TestRpms
import org.jalrenor.metadata.model.RpmRepoMetadataWriterContext
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class RpmRepoIndexerTest {
    @TempDir
    File root

    @Test
    void indexesTheRpmsOfAProviderAndSkipsABrokenFile() {
        TestRpms.build(root, 'hello')
        TestRpms.build(root, 'world', '2.0')
        // Not an RPM, yet indexing still completes and the primary count is 2.
        new File(root, 'broken.rpm').text = 'not an rpm'

        // The two-argument form takes no context, so nothing is signed.
        new RpmRepoIndexer().index(new IndexRpmDirectory.DirectoryArtifactProvider(root: root), TestRpms.sink(root))

        Map<String, String> files = TestRpms.repodata(root)
        assert files.keySet() == ['primary', 'filelists', 'other'] as Set
        def primary = new XmlSlurper().parseText(files.primary)
        assert primary.@packages == '2'
        def world = primary.package.find { it.name == 'world' }
        assert world.location.@href == 'world-2.0-3-noarch.rpm'
        assert world.version.@ver == '2.0'
        assert world.format.requires.entry.find { it.@name == 'bash' }.@flags == 'GE'
        // Primary lists only binaries and /etc paths; filelists lists every file.
        assert world.format.file*.text() == ['/etc/world', '/usr/bin/world']
        def filelists = new XmlSlurper().parseText(files.filelists)
        assert filelists.package.find { it.@name == 'hello' }.file.size() == 4
        // Each package carries the same single changelog entry from build, so the other index
        // holds that text twice.
        assert new XmlSlurper().parseText(files.other).package.changelog*.text() == ['- first release'] * 2
        assert !new File(root, 'repodata/repomd.xml.asc').exists()
    }

    @Test
    void signsRepomdWithTheContextKeyAndFailsOnAWrongPassphrase() {
        TestRpms.build(root, 'hello')
        def (secretKey, publicKey) = TestRpms.keys('secret')
        def context = new RpmRepoMetadataWriterContext(signingPrivateKey: secretKey, signingPassword: 'secret', signingPublicKey: publicKey)

        new RpmRepoIndexer().index(new IndexRpmDirectory.DirectoryArtifactProvider(root: root), TestRpms.sink(root), context)

        File repomd = new File(root, 'repodata/repomd.xml')
        // Verification runs over repomd.xml exactly as stored, so the signature must cover the
        // very bytes the sink wrote.
        assert TestRpms.verifies(new File(root, 'repodata/repomd.xml.asc').text, publicKey, repomd.bytes)
        assert new File(root, 'repodata/repomd.xml.key').text == publicKey

        // The same context is reused with only the passphrase changed, so the key text still
        // parses. Any Exception type satisfies the assertion.
        context.signingPassword = 'wrong'
        assertThrows(Exception) {
            new RpmRepoIndexer().index(new IndexRpmDirectory.DirectoryArtifactProvider(root: root), TestRpms.sink(root), context)
        }
    }
}
