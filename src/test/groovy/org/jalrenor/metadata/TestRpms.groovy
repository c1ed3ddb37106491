/*
 * Builds small RPM packages and OpenPGP keys for the tests, and reads back what the indexers and
 * writers put under repodata/. build makes a package with fixed dependencies, one changelog entry
 * and four file entries. artifact and sink wrap a file and the root in the example host's own
 * types, so tests use the same provider and sink shapes as the example. repodata follows
 * repomd.xml to each listed file, asserts its checksums and sizes, and returns the uncompressed
 * text by data type. keys and verifies round-trip a detached signature with a freshly generated
 * RSA key.
 */
package org.jalrenor.metadata

import groovy.xml.XmlSlurper
import groovy.xml.slurpersupport.GPathResult

import java.security.SecureRandom
import java.util.zip.GZIPInputStream

import org.bouncycastle.bcpg.ArmoredOutputStream
import org.bouncycastle.bcpg.HashAlgorithmTags
import org.bouncycastle.bcpg.PublicKeyAlgorithmTags
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters
import org.bouncycastle.openpgp.PGPKeyRingGenerator
import org.bouncycastle.openpgp.PGPPublicKeyRing
import org.bouncycastle.openpgp.PGPSignature
import org.bouncycastle.openpgp.PGPSignatureList
import org.bouncycastle.openpgp.PGPUtil
import org.bouncycastle.openpgp.bc.BcPGPObjectFactory
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyEncryptorBuilder
import org.bouncycastle.openpgp.operator.bc.BcPGPContentSignerBuilder
import org.bouncycastle.openpgp.operator.bc.BcPGPContentVerifierBuilderProvider
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider
import org.bouncycastle.openpgp.operator.bc.BcPGPKeyPair
import org.eclipse.packager.rpm.FileFlags
import org.eclipse.packager.rpm.RpmTag
import org.eclipse.packager.rpm.RpmVersion
import org.eclipse.packager.rpm.build.RpmBuilder
import org.eclipse.packager.rpm.build.SimpleFileInformationCustomizer
import org.eclipse.packager.rpm.deps.RpmDependencyFlags
import org.jalrenor.example.IndexRpmDirectory

/**
 * Test helpers: RPM files built with the RPM library's builder, OpenPGP keys, and a reader of the
 * written repodata that checks every listed file against its checksums and sizes.
 */
class TestRpms {

    /**
     * Epoch 2, the given version and release 3, noarch. The builder writes into dir and names the
     * file from those parts, which the tests expect as, for example, hello-1.0-3-noarch.rpm.
     */
    static File build(File dir, String name, String version = '1.0') {
        RpmBuilder builder = new RpmBuilder(name, new RpmVersion(2, version, '3'), 'noarch', dir.toPath())
        builder.information.summary = "$name summary"
        builder.information.description = "The $name <package>"
        builder.information.license = 'MIT'
        // The bash requirement combines GREATER and EQUAL, which the tests read back as GE with
        // epoch 1, version 4.0 and release 1. coreutils has only PREREQ and no version, and the
        // conflict on old-<name> is LESS than 0.9.
        builder.addRequirement('bash', '1:4.0-1', RpmDependencyFlags.GREATER, RpmDependencyFlags.EQUAL)
        builder.addRequirement('coreutils', null, RpmDependencyFlags.PREREQ)
        builder.addConflicts("old-$name", '0.9', RpmDependencyFlags.LESS)
        // The changelog tags are put straight into the header with a fixed timestamp, so the other
        // index and the extractor test have exactly one known entry to compare.
        builder.headerCustomizer = { header ->
            header.putInt(RpmTag.CHANGELOG_TIMESTAMP, 1700000000)
            header.putStringArray(RpmTag.CHANGELOG_AUTHOR, 'Dev <dev@example.org> - 1.0-3')
            header.putStringArray(RpmTag.CHANGELOG_TEXT, '- first release')
        }
        def context = builder.newContext()
        // One directory, two regular files and one ghost file give four file entries, which the
        // tests expect as types dir, file, file and ghost, in this order.
        context.addDirectory("/etc/$name")
        context.addFile("/usr/bin/$name", "echo $name".bytes)
        context.addFile("/usr/share/doc/$name/README", 'readme'.bytes)
        context.addFile("/var/log/${name}.log", new byte[0], { it.fileFlags = EnumSet.of(FileFlags.GHOST) } as SimpleFileInformationCustomizer)
        // The package is built before close, and targetFile is read afterwards to return the path
        // the builder chose.
        builder.build()
        builder.close()
        builder.targetFile.toFile()
    }

    static IndexRpmDirectory.FileRpmArtifact artifact(File root, File file) {
        new IndexRpmDirectory.FileRpmArtifact(root: root, file: file)
    }

    static IndexRpmDirectory.DirectorySink sink(File root) {
        new IndexRpmDirectory.DirectorySink(root: root)
    }

    static GPathResult repomd(File root) {
        new XmlSlurper().parse(new File(root, 'repodata/repomd.xml'))
    }

    /**
     * The content of each file repomd.xml lists, by data type, after checking its checksum and size
     * and, for gzipped files, the open checksum and open size.
     */
    static Map<String, String> repodata(File root) {
        // Each href is resolved against root, so listed locations must be relative to the
        // repository root, such as repodata/<name>.
        repomd(root).data.collectEntries { data ->
            File file = new File(root, data.location.@href.text())
            // checksum and size describe the file as stored, whether compressed or not.
            assert sha1(file.bytes) == data.checksum.text()
            assert file.length() == data.size.text() as long
            // Only a name ending in .gz is decompressed; any other file is compared and returned
            // as stored.
            byte[] open = file.name.endsWith('.gz') ? new GZIPInputStream(file.newInputStream()).bytes : file.bytes
            // open-checksum and open-size are checked only when present, since an uncompressed
            // entry such as the plain group file carries none.
            if (data.'open-checksum'.text()) {
                assert sha1(open) == data.'open-checksum'.text()
                assert open.length == data.'open-size'.text() as long
            }
            // Keyed by the type attribute, so if two entries had the same type, only the later one
            // would be kept.
            [(data.@type.text()): new String(open, 'UTF-8')]
        }
    }

    /**
     * Lowercase hex SHA-1, the form the repomd checksum texts are compared against.
     */
    static String sha1(byte[] bytes) {
        java.security.MessageDigest.getInstance('SHA-1').digest(bytes).encodeHex().toString()
    }

    /**
     * An armored secret key ring, protected by the passphrase, and its public key ring.
     */
    static List<String> keys(String passphrase) {
        def generator = new RSAKeyPairGenerator()
        // Public exponent 0x10001, a 2048-bit modulus and prime certainty 12, with a new random
        // source, so each call yields a different key.
        generator.init(new RSAKeyGenerationParameters(BigInteger.valueOf(0x10001), new SecureRandom(), 2048, 12))
        def pair = new BcPGPKeyPair(PublicKeyAlgorithmTags.RSA_GENERAL, generator.generateKeyPair(), new Date())
        def sha1 = new BcPGPDigestCalculatorProvider().get(HashAlgorithmTags.SHA1)
        // One user id, self-certified with SHA-256. The secret key is encrypted with AES-256 under
        // the passphrase, so signing with it later needs that same passphrase.
        def rings = new PGPKeyRingGenerator(PGPSignature.POSITIVE_CERTIFICATION, pair, 'Test <test@example.org>', sha1, null, null,
                new BcPGPContentSignerBuilder(PublicKeyAlgorithmTags.RSA_GENERAL, HashAlgorithmTags.SHA256),
                new BcPBESecretKeyEncryptorBuilder(SymmetricKeyAlgorithmTags.AES_256, sha1).build(passphrase.toCharArray()))
        // Returns the secret ring first and the public ring second, which callers destructure in
        // that order.
        [armor(rings.generateSecretKeyRing()), armor(rings.generatePublicKeyRing())]
    }

    private static String armor(ring) {
        def out = new ByteArrayOutputStream()
        // Closing the armored stream before reading the buffer is what writes the armor trailer.
        new ArmoredOutputStream(out).withCloseable { ring.encode(it) }
        out.toString('US-ASCII')
    }

    /**
     * Takes the first public key of the ring and the first signature of the first decoded object.
     * Returns false when the data does not match, and throws if the signature text does not decode
     * to a signature list.
     */
    static boolean verifies(String armoredSignature, String armoredPublicKey, byte[] data) {
        def publicKey = new PGPPublicKeyRing(PGPUtil.getDecoderStream(new ByteArrayInputStream(armoredPublicKey.bytes)),
                new BcKeyFingerprintCalculator()).publicKey
        def signature = ((PGPSignatureList) new BcPGPObjectFactory(
                PGPUtil.getDecoderStream(new ByteArrayInputStream(armoredSignature.bytes))).nextObject()).get(0)
        signature.init(new BcPGPContentVerifierBuilderProvider(), publicKey)
        signature.update(data)
        signature.verify()
    }
}
