/*
 * Example host: indexes the .rpm files of a directory through RpmRepoIndexer and writes the
 * metadata under <dir>/repodata/, signing repomd.xml when a secret key file and its passphrase are
 * given.
 */
package org.jalrenor.example

import org.jalrenor.metadata.api.ArtifactProvider
import org.jalrenor.metadata.api.MetadataSink
import org.jalrenor.metadata.extractor.api.RpmArtifact
import org.jalrenor.metadata.indexer.RpmRepoIndexer
import org.jalrenor.metadata.model.RpmRepoMetadataWriterContext

class IndexRpmDirectory {

    /**
     * An RPM file below the repository root.
     */
    static class FileRpmArtifact implements RpmArtifact {
        File root
        File file

        String getRelativePath() {
            root.toPath().relativize(file.toPath()).toString().replace(File.separator, '/')
        }

        InputStream getStream() {
            file.newInputStream()
        }

        void dispose() {
        }
    }

    /**
     * Every .rpm file below the root, outside repodata/.
     */
    static class DirectoryArtifactProvider implements ArtifactProvider<FileRpmArtifact> {
        File root

        ArtifactsDescriptor<FileRpmArtifact> getArtifacts() {
            List<FileRpmArtifact> artifacts = []
            root.eachFileRecurse { File file ->
                if (file.isFile() && file.name.endsWith('.rpm')) {
                    artifacts << new FileRpmArtifact(root: root, file: file)
                }
            }
            new ArtifactsDescriptor<FileRpmArtifact>(artifacts, artifacts.size())
        }
    }

    /**
     * Writes each metadata file at its path below the root.
     */
    static class DirectorySink implements MetadataSink {
        File root

        void write(String fileName, InputStream inputStream) {
            File target = new File(root, fileName)
            target.parentFile.mkdirs()
            target.withOutputStream { it << inputStream }
        }
    }

    static void main(String[] args) {
        if (args.length != 1 && args.length != 3 && args.length != 4) {
            System.err.println('usage: IndexRpmDirectory <dir> [<secret key file> <passphrase> [<public key file>]]')
            System.exit(2)
        }
        File root = new File(args[0])
        new File(root, 'repodata').deleteDir()
        RpmRepoMetadataWriterContext context = new RpmRepoMetadataWriterContext()
        if (args.length > 1) {
            context.signingPrivateKey = new File(args[1]).text
            context.signingPassword = args[2]
            context.signingPublicKey = args.length > 3 ? new File(args[3]).text : null
        }
        new RpmRepoIndexer().index(new DirectoryArtifactProvider(root: root), new DirectorySink(root: root), context)
        new File(root, 'repodata').eachFile { println "repodata/${it.name}" }
    }
}
