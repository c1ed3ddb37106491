/*
 * Produces an ASCII-armored detached signature of a stream from an armored secret key.
 * readSigningKey parses the key rings and picks the first signing key. signFile decrypts that key
 * with the password, feeds the whole stream into a SHA-256 signature generator and armors the
 * result.
 */
package org.jalrenor.security.crypto.signing.gpg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.BCPGOutputStream;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;

/**
 * Makes detached OpenPGP signatures.
 */
public final class GpgSigner {

    private GpgSigner() {
    }

    /**
     * Signs the stream with the first signing key of the ASCII-armored secret key and returns the
     * ASCII-armored detached signature. A wrong password fails with a PGPException.
     */
    public static String signFile(String privateKey, String password, InputStream input) throws IOException, PGPException {
        PGPSecretKey secretKey = readSigningKey(privateKey);
        // The password decrypts the secret key, and the key's public half supplies the algorithm
        // below.
        PGPPrivateKey signingKey = secretKey.extractPrivateKey(
                new BcPBESecretKeyDecryptorBuilder(new BcPGPDigestCalculatorProvider()).build(password.toCharArray()));
        // The digest is always SHA-256, while the signing algorithm follows the key.
        PGPSignatureGenerator generator = new PGPSignatureGenerator(
                new BcPGPContentSignerBuilder(secretKey.getPublicKey().getAlgorithm(), HashAlgorithmTags.SHA256),
                secretKey.getPublicKey());
        // A binary-document signature covers the bytes as they are, with no line-ending changes.
        generator.init(PGPSignature.BINARY_DOCUMENT, signingKey);
        byte[] buffer = new byte[8192];
        int read;
        // The input is read to its end but not closed; the caller owns it.
        while ((read = input.read(buffer)) != -1) {
            generator.update(buffer, 0, read);
        }
        ByteArrayOutputStream signature = new ByteArrayOutputStream();
        // Closing the armored stream writes the armor footer, so the buffer is complete only after
        // this block.
        try (ArmoredOutputStream armored = new ArmoredOutputStream(signature)) {
            generator.generate().encode(new BCPGOutputStream(armored));
        }
        // Armor is ASCII text, so US-ASCII decodes it exactly.
        return signature.toString(StandardCharsets.US_ASCII);
    }

    private static PGPSecretKey readSigningKey(String privateKey) throws IOException, PGPException {
        // The decoder stream accepts the key armored or in binary form.
        PGPSecretKeyRingCollection rings = new PGPSecretKeyRingCollection(
                PGPUtil.getDecoderStream(IOUtils.toInputStream(privateKey, StandardCharsets.US_ASCII)), new BcKeyFingerprintCalculator());
        for (Iterator<PGPSecretKeyRing> ringIterator = rings.getKeyRings(); ringIterator.hasNext(); ) {
            for (Iterator<PGPSecretKey> keys = ringIterator.next().getSecretKeys(); keys.hasNext(); ) {
                PGPSecretKey key = keys.next();
                // Rings and keys are scanned in order and the first signing-capable key wins,
                // which may be a subkey.
                if (key.isSigningKey()) {
                    return key;
                }
            }
        }
        throw new PGPException("No signing key in the given private key");
    }
}
