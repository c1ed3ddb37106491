/*
 * Turns one RPM artifact into an RpmMetadata record in a single pass over its stream. extract
 * stacks a SHA-1 digest and a byte counter under the RPM parser and reads the header. fromHeader
 * then copies tags into the record, and extract drains the rest so digest and size cover the whole
 * file. The helpers divide the work: list flattens any tag value into a list, and string and
 * number read scalars. entries, files and changeLogs zip parallel header arrays into dependency,
 * file and changelog items, and runtime parse failures become IOExceptions naming the artifact
 * path.
 */
package org.jalrenor.metadata.extractor;

import com.google.common.io.BaseEncoding;
import com.google.common.io.ByteStreams;
import com.google.common.io.CountingInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.packager.rpm.RpmSignatureTag;
import org.eclipse.packager.rpm.RpmTag;
import org.eclipse.packager.rpm.info.RpmInformation;
import org.eclipse.packager.rpm.info.RpmInformations;
import org.eclipse.packager.rpm.parse.InputHeader;
import org.eclipse.packager.rpm.parse.RpmInputStream;
import org.jalrenor.metadata.api.PackageMetadataExtractor;
import org.jalrenor.metadata.extractor.api.RpmArtifact;
import org.jalrenor.metadata.extractor.model.RpmMetadata;

/**
 * Reads the lead, signature and header of an RPM file into {@link RpmMetadata}. The whole file is
 * read once: its SHA-1 and size cover every byte, the payload included. A file that is not a valid
 * RPM fails with an IOException.
 */
public class RpmMetadataExtractor implements PackageMetadataExtractor<RpmMetadata, RpmArtifact> {
    /**
     * RPM dependency sense bits 2, 4 and 8, which flags combines into one comparison word.
     */
    private static final int SENSE_LESS = 1 << 1;
    private static final int SENSE_GREATER = 1 << 2;
    private static final int SENSE_EQUAL = 1 << 3;
    /**
     * Any of these three bits, 64, 512 or 1024, marks a pre-install dependency.
     */
    private static final int SENSE_PRE = (1 << 6) | (1 << 9) | (1 << 10);
    private static final int FILE_GHOST = 1 << 6;
    /**
     * Mask and value, in octal, for the file-type bits of a Unix mode.
     */
    private static final int MODE_TYPE = 0170000;
    private static final int MODE_DIR = 0040000;

    @Override
    public RpmMetadata extract(RpmArtifact artifact) throws IOException {
        MessageDigest sha1;
        try {
            // Every Java platform must offer SHA-1, so the catch only turns the checked exception
            // into the declared IOException.
            sha1 = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        // The counter wraps the digest stream, so each byte the parser pulls or the drain reads is
        // both hashed and counted.
        try (InputStream artifactStream = artifact.getStream();
             CountingInputStream counted = new CountingInputStream(new DigestInputStream(artifactStream, sha1));
             RpmInputStream rpm = new RpmInputStream(counted)) {
            InputHeader<RpmTag> header = rpm.getPayloadHeader();
            // The signature's payload size goes along as the fallback for the archive size.
            RpmMetadata metadata = fromHeader(header, rpm.getSignatureHeader().getTag(RpmSignatureTag.PAYLOAD_SIZE));
            // Drains the payload through the counter, which sits below the parser, so size and
            // digest reach the file's end.
            ByteStreams.exhaust(counted);
            metadata.size = counted.getCount();
            metadata.sha1Digest = BaseEncoding.base16().lowerCase().encode(sha1.digest());
            metadata.artifactRelativePath = artifact.getRelativePath();
            return metadata;
        } catch (RuntimeException e) {
            throw new IOException("Not a readable RPM: " + artifact.getRelativePath(), e);
        }
    }

    private RpmMetadata fromHeader(InputHeader<RpmTag> header, Object signaturePayloadSize) {
        RpmMetadata metadata = new RpmMetadata();
        metadata.name = string(header, RpmTag.NAME);
        metadata.architecture = string(header, RpmTag.ARCH);
        String epoch = string(header, RpmTag.EPOCH);
        metadata.epoch = epoch != null ? epoch : "0";
        metadata.version = string(header, RpmTag.VERSION);
        metadata.release = string(header, RpmTag.RELEASE);
        metadata.summary = string(header, RpmTag.SUMMARY);
        metadata.description = string(header, RpmTag.DESCRIPTION);
        metadata.packager = string(header, RpmTag.PACKAGER);
        metadata.url = string(header, RpmTag.URL);
        metadata.license = string(header, RpmTag.LICENSE);
        metadata.vendor = string(header, RpmTag.VENDOR);
        metadata.group = string(header, RpmTag.GROUP);
        metadata.buildHost = string(header, RpmTag.BUILDHOST);
        metadata.sourceRpm = string(header, RpmTag.SOURCE_PACKAGE);
        metadata.buildTime = number(header.getTag(RpmTag.BUILDTIME));
        // The artifact carries no file time, so the build time stands for it.
        metadata.lastModified = metadata.buildTime;
        Object installedSize = header.getTag(RpmTag.SIZE);
        // SIZE is used first, else LONGSIZE, else 0.
        metadata.installedSize = number(installedSize != null ? installedSize : header.getTag(RpmTag.LONGSIZE));
        Object archiveSize = header.getTag(RpmTag.ARCHIVE_SIZE);
        metadata.archiveSize = number(archiveSize != null ? archiveSize : signaturePayloadSize);
        metadata.headerStart = header.getStart();
        // The end is start plus length: a header at 1384 of length 5000 ends at 6384.
        metadata.headerEnd = header.getStart() + header.getLength();
        metadata.provide = entries(header, RpmTag.PROVIDE_NAME, RpmTag.PROVIDE_VERSION, RpmTag.PROVIDE_FLAGS);
        metadata.require = entries(header, RpmTag.REQUIRE_NAME, RpmTag.REQUIRE_VERSION, RpmTag.REQUIRE_FLAGS);
        metadata.conflict = entries(header, RpmTag.CONFLICT_NAME, RpmTag.CONFLICT_VERSION, RpmTag.CONFLICT_FLAGS);
        metadata.obsolete = entries(header, RpmTag.OBSOLETE_NAME, RpmTag.OBSOLETE_VERSION, RpmTag.OBSOLETE_FLAGS);
        metadata.files = files(header);
        metadata.changeLogs = changeLogs(header);
        return metadata;
    }

    /**
     * A single header value as text, numbers such as the epoch included.
     */
    private static String string(InputHeader<RpmTag> header, RpmTag tag) {
        // Only the first element counts: an epoch stored as the int array [1] gives "1", and a
        // missing tag gives null.
        List<Object> values = list(header.getTag(tag));
        return values.isEmpty() ? null : String.valueOf(values.get(0));
    }

    private static long number(Object value) {
        Long number = RpmInformations.asLong(value);
        return number != null ? number : 0;
    }

    /**
     * A header value as a list, whether it was stored as one value or as an array.
     */
    private static List<Object> list(Object value) {
        if (value == null) {
            return Collections.emptyList();
        }
        if (!value.getClass().isArray()) {
            return Collections.singletonList(value);
        }
        List<Object> list = new ArrayList<>();
        // Array.get also reads primitive arrays and boxes each item, so numeric tags come back as
        // Number objects.
        for (int i = 0; i < Array.getLength(value); i++) {
            list.add(Array.get(value, i));
        }
        return list;
    }

    /**
     * A dependency version "1:2.0-3" gives epoch 1, version 2.0 and release 3; a missing epoch
     * is 0.
     */
    private static List<RpmMetadata.Entry> entries(InputHeader<RpmTag> header, RpmTag name, RpmTag version, RpmTag flags) {
        List<RpmMetadata.Entry> entries = new ArrayList<>();
        for (RpmInformation.Dependency dependency : RpmInformations.makeDependencies(header, name, version, flags)) {
            RpmMetadata.Entry entry = new RpmMetadata.Entry();
            entry.name = dependency.getName();
            String evr = dependency.getVersion();
            // A null or empty version leaves epoch, version and release null.
            if (evr != null && !evr.isEmpty()) {
                int colon = evr.indexOf(':');
                // An epoch needs a colon past index 0; with no colon, indexOf is -1 and the
                // substring below keeps the whole string.
                entry.epoch = colon > 0 ? evr.substring(0, colon) : "0";
                evr = evr.substring(colon + 1);
                // The last dash splits off the release: "1.2-rc-4" gives version "1.2-rc" and
                // release "4"; with no dash the release stays null.
                int dash = evr.lastIndexOf('-');
                entry.version = dash >= 0 ? evr.substring(0, dash) : evr;
                entry.release = dash >= 0 ? evr.substring(dash + 1) : null;
            }
            long sense = dependency.getFlags();
            entry.flags = flags(sense);
            entry.pre = (sense & SENSE_PRE) != 0 ? "1" : null;
            entries.add(entry);
        }
        return entries;
    }

    private static String flags(long sense) {
        boolean less = (sense & SENSE_LESS) != 0;
        boolean greater = (sense & SENSE_GREATER) != 0;
        boolean equal = (sense & SENSE_EQUAL) != 0;
        // Less is tested before greater: sense 10 (2|8) gives LE, 12 (4|8) gives GE, and 8 alone
        // gives EQ.
        if (equal) {
            return less ? "LE" : greater ? "GE" : "EQ";
        }
        // Without equal, 2 gives LT and 4 gives GT; neither gives null, so no flags attribute is
        // written.
        return less ? "LT" : greater ? "GT" : null;
    }

    private static List<RpmMetadata.File> files(InputHeader<RpmTag> header) {
        List<Object> baseNames = list(header.getTag(RpmTag.BASENAMES));
        List<Object> dirNames = list(header.getTag(RpmTag.DIRNAMES));
        List<Object> dirIndexes = list(header.getTag(RpmTag.DIR_INDEXES));
        List<Object> modes = list(header.getTag(RpmTag.FILE_MODES));
        List<Object> fileFlags = list(header.getTag(RpmTag.FILE_FLAGS));
        List<RpmMetadata.File> files = new ArrayList<>();
        // Base names drive the loop; a shorter dirIndexes list or a non-numeric item throws, which
        // extract reports as an unreadable RPM.
        for (int i = 0; i < baseNames.size(); i++) {
            // The empty string makes this a string concatenation of two Objects: "/usr/bin/" plus
            // "ls" gives "/usr/bin/ls".
            String path = dirNames.get(((Number) dirIndexes.get(i)).intValue()) + "" + baseNames.get(i);
            String type = "file";
            // Ghost wins over a directory mode; a missing flags or modes item leaves the type as
            // file.
            if (i < fileFlags.size() && (((Number) fileFlags.get(i)).intValue() & FILE_GHOST) != 0) {
                type = "ghost";
            } else if (i < modes.size() && (((Number) modes.get(i)).intValue() & MODE_TYPE) == MODE_DIR) {
                type = "dir";
            }
            files.add(new RpmMetadata.File(path, type));
        }
        return files;
    }

    private static List<RpmMetadata.ChangeLog> changeLogs(InputHeader<RpmTag> header) {
        List<Object> times = list(header.getTag(RpmTag.CHANGELOG_TIMESTAMP));
        List<Object> authors = list(header.getTag(RpmTag.CHANGELOG_AUTHOR));
        List<Object> texts = list(header.getTag(RpmTag.CHANGELOG_TEXT));
        List<RpmMetadata.ChangeLog> changeLogs = new ArrayList<>();
        // Timestamps drive the loop; authors and texts must be at least as long, and the date is
        // kept in seconds.
        for (int i = 0; i < times.size(); i++) {
            changeLogs.add(new RpmMetadata.ChangeLog(String.valueOf(authors.get(i)), ((Number) times.get(i)).longValue(), String.valueOf(texts.get(i))));
        }
        return changeLogs;
    }
}
