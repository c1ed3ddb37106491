/*
 * Writes the repomd index in one call. serialize takes every written metadata file and emits a
 * data element with its location, checksums, timestamp and sizes, then an empty revision element.
 * Unlike YumXmlSerializer it has no init step and keeps no StAX writer between calls; close only
 * closes the underlying writer.
 */
package org.jalrenor.metadata.yum.serializer;

import java.io.Closeable;
import java.io.IOException;
import java.io.Writer;
import java.util.List;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.jalrenor.metadata.model.RpmWrittenMetadata;

/**
 * Writes repomd.xml, one data element per written file, in the shape the Groovy writer gives it.
 */
public class YumRepomdSerializer implements Closeable {
    private final Writer writer;

    public YumRepomdSerializer(Writer writer) {
        this.writer = writer;
    }

    public void serialize(List<RpmWrittenMetadata> writtenMetadata) throws IOException {
        try {
            // The declaration is written by hand on its own line before the StAX writer starts on
            // the same Writer.
            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            XMLStreamWriter xml = XMLOutputFactory.newFactory().createXMLStreamWriter(writer);
            xml.writeStartElement("repomd");
            xml.writeDefaultNamespace("http://linux.duke.edu/metadata/repo");
            for (RpmWrittenMetadata metadata : writtenMetadata) {
                xml.writeStartElement("data");
                // The type falls back to the id when unset.
                xml.writeAttribute("type", metadata.type != null ? metadata.type : metadata.id);
                xml.writeEmptyElement("location");
                if (metadata.path != null) {
                    xml.writeAttribute("href", metadata.path);
                }
                checksum(xml, "checksum", metadata.archivedDigest);
                // The timestamp is always written; the size fields and checksums are skipped when
                // null.
                text(xml, "timestamp", String.valueOf(metadata.timestamp));
                text(xml, "size", metadata.archivedSize);
                text(xml, "open-size", metadata.openSize);
                checksum(xml, "open-checksum", metadata.openDigest);
                xml.writeEndElement();
            }
            xml.writeEmptyElement("revision");
            // Ends the open repomd element.
            xml.writeEndDocument();
            // Flushes but does not close, so the Writer stays open until close.
            xml.flush();
        } catch (XMLStreamException e) {
            throw new IOException(e);
        }
    }

    /**
     * A missing value leaves the element out.
     */
    private static void text(XMLStreamWriter xml, String name, String value) throws XMLStreamException {
        if (value != null) {
            xml.writeStartElement(name);
            xml.writeCharacters(value);
            xml.writeEndElement();
        }
    }

    /**
     * This has the same shape as the package checksum in primary.xml.
     */
    private static void checksum(XMLStreamWriter xml, String name, String digest) throws XMLStreamException {
        if (digest != null) {
            xml.writeStartElement(name);
            xml.writeAttribute("type", "sha");
            xml.writeAttribute("pkgid", "YES");
            xml.writeCharacters(digest);
            xml.writeEndElement();
        }
    }

    @Override
    public void close() throws IOException {
        writer.close();
    }
}
