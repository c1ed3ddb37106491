/*
 * Fills YumXmlSerializer's hooks for the metadata root, binding the common namespace as the
 * default and the rpm prefix to RPM_NAMESPACE. writePackage writes one package element straight
 * from an RpmMetadata. Its format element holds the rpm-prefixed details, the four dependency
 * lists written through entries, and only the files that isPrimaryFile accepts; filelists.xml
 * carries the full list.
 */
package org.jalrenor.metadata.yum.serializer;

import com.google.common.collect.ImmutableMap;

import java.io.Writer;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import org.apache.commons.lang.StringUtils;
import org.jalrenor.metadata.extractor.model.RpmMetadata;

/**
 * Writes primary.xml: each package's identity, description, sizes, location, dependencies and
 * its primary files.
 */
public class YumPrimarySerializer extends YumXmlSerializer {

    public YumPrimarySerializer(Writer writer, int entriesCount) {
        super(writer, entriesCount);
    }

    @Override
    protected String getRootTagName() {
        return "metadata";
    }

    @Override
    protected Map<String, String> getNamespaces() {
        // The rpm prefix is declared on the root, so format and entry elements use it without
        // declaring it again.
        return ImmutableMap.of("", "http://linux.duke.edu/metadata/common", "rpm", RPM_NAMESPACE);
    }

    @Override
    protected void writePackage(RpmMetadata metadata) throws XMLStreamException {
        xml.writeStartElement("package");
        attribute("type", "rpm");
        element("name", metadata.name);
        element("arch", metadata.architecture);
        version(metadata);
        xml.writeStartElement("checksum");
        attribute("type", "sha");
        // The same digest is the pkgid that filelists and other use to point back at this package.
        attribute("pkgid", "YES");
        // A null digest gives an empty checksum element.
        xml.writeCharacters(StringUtils.defaultString(metadata.sha1Digest));
        xml.writeEndElement();
        element("summary", metadata.summary);
        element("description", metadata.description);
        element("packager", metadata.packager);
        element("url", metadata.url);
        // Attributes attach to the last started element, so each empty element's attribute calls
        // must follow it directly.
        xml.writeEmptyElement("time");
        attribute("file", metadata.lastModified);
        attribute("build", metadata.buildTime);
        xml.writeEmptyElement("size");
        // Long values are boxed, so a size of 0 is written as "0" rather than left out.
        attribute("package", metadata.size);
        attribute("installed", metadata.installedSize);
        attribute("archive", metadata.archiveSize);
        xml.writeEmptyElement("location");
        attribute("href", metadata.artifactRelativePath);
        xml.writeStartElement("format");
        rpmElement("license", metadata.license);
        rpmElement("vendor", metadata.vendor);
        rpmElement("group", metadata.group);
        rpmElement("buildhost", metadata.buildHost);
        rpmElement("sourcerpm", metadata.sourceRpm);
        // The header's byte range within the file, as offsets the extractor took from the header.
        xml.writeEmptyElement("rpm", "header-range", RPM_NAMESPACE);
        attribute("start", metadata.headerStart);
        attribute("end", metadata.headerEnd);
        entries("provides", metadata.provide);
        entries("requires", metadata.require);
        entries("conflicts", metadata.conflict);
        entries("obsoletes", metadata.obsolete);
        if (metadata.files != null) {
            for (RpmMetadata.File file : metadata.files) {
                if (isPrimaryFile(file.path)) {
                    file(file);
                }
            }
        }
        // Closes format, then package.
        xml.writeEndElement();
        xml.writeEndElement();
    }

    /**
     * As in the Groovy writer: paths with 'bin/', under '/etc/', or '/usr/lib/sendmail'.
     */
    private static boolean isPrimaryFile(String path) {
        // For example "/usr/sbin/sshd" and "/etc/hosts" match, but "/etc" alone and
        // "/usr/share/doc/x" do not.
        return path.contains("bin/") || path.startsWith("/etc/") || path.equals("/usr/lib/sendmail");
    }

    /**
     * The wrapper element is written even for no entries; blank entry attributes are left out.
     */
    private void entries(String name, List<RpmMetadata.Entry> entries) throws XMLStreamException {
        xml.writeStartElement("rpm", name, RPM_NAMESPACE);
        if (entries != null) {
            for (RpmMetadata.Entry entry : entries) {
                xml.writeEmptyElement("rpm", "entry", RPM_NAMESPACE);
                // trimToNull turns empty or blank values into null, so attribute leaves them out.
                attribute("name", StringUtils.trimToNull(entry.name));
                attribute("flags", StringUtils.trimToNull(entry.flags));
                attribute("epoch", StringUtils.trimToNull(entry.epoch));
                attribute("ver", StringUtils.trimToNull(entry.version));
                attribute("rel", StringUtils.trimToNull(entry.release));
                attribute("pre", StringUtils.trimToNull(entry.pre));
            }
        }
        xml.writeEndElement();
    }
}
