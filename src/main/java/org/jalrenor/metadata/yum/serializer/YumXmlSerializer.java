package org.jalrenor.metadata.yum.serializer;

import java.io.Closeable;
import java.io.IOException;
import java.io.Writer;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang.StringUtils;
import org.jalrenor.metadata.extractor.model.RpmMetadata;

/**
 * Writes one YUM index document: the XML declaration on the first line, the root element with its
 * namespaces and packages count on the second, then one package element per serialized entry.
 */
public abstract class YumXmlSerializer implements Closeable {
    static final String RPM_NAMESPACE = "http://linux.duke.edu/metadata/rpm";

    private final Writer writer;
    private final int entriesCount;
    protected XMLStreamWriter xml;
    private long duration;

    protected YumXmlSerializer(Writer writer, int entriesCount) {
        this.writer = writer;
        this.entriesCount = entriesCount;
    }

    protected abstract String getRootTagName();

    /**
     * Prefix to namespace; the empty prefix is the default namespace.
     */
    protected abstract Map<String, String> getNamespaces();

    protected abstract void writePackage(RpmMetadata metadata) throws XMLStreamException;

    public void init() throws IOException {
        try {
            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            xml = XMLOutputFactory.newFactory().createXMLStreamWriter(writer);
            xml.writeStartElement(getRootTagName());
            for (Map.Entry<String, String> namespace : getNamespaces().entrySet()) {
                if (namespace.getKey().isEmpty()) {
                    xml.writeDefaultNamespace(namespace.getValue());
                } else {
                    xml.writeNamespace(namespace.getKey(), namespace.getValue());
                }
            }
            xml.writeAttribute("packages", String.valueOf(entriesCount));
        } catch (XMLStreamException e) {
            throw new IOException(e);
        }
    }

    public void serialize(RpmMetadata metadata) throws IOException {
        long start = System.nanoTime();
        try {
            writePackage(metadata);
            xml.writeCharacters("\n");
        } catch (XMLStreamException e) {
            throw new IOException(e);
        }
        duration += System.nanoTime() - start;
    }

    /**
     * @return Duration in millis
     */
    public long getDuration() {
        return TimeUnit.NANOSECONDS.toMillis(duration);
    }

    @Override
    public void close() throws IOException {
        try {
            if (xml != null) {
                xml.writeEndDocument();
                xml.close();
            }
        } catch (XMLStreamException e) {
            throw new IOException(e);
        } finally {
            writer.close();
        }
    }

    /**
     * An element with the given text; null text leaves it empty.
     */
    protected void element(String name, Object text) throws XMLStreamException {
        xml.writeStartElement(name);
        endWithText(text);
    }

    protected void rpmElement(String name, Object text) throws XMLStreamException {
        xml.writeStartElement("rpm", name, RPM_NAMESPACE);
        endWithText(text);
    }

    private void endWithText(Object text) throws XMLStreamException {
        if (text != null) {
            xml.writeCharacters(text.toString());
        }
        xml.writeEndElement();
    }

    /**
     * A file element of primary.xml or filelists.xml: the path, with its type.
     */
    protected void file(RpmMetadata.File file) throws XMLStreamException {
        xml.writeStartElement("file");
        attribute("type", StringUtils.trimToNull(file.type));
        xml.writeCharacters(file.path);
        xml.writeEndElement();
    }

    /**
     * Null values are left out.
     */
    protected void attribute(String name, Object value) throws XMLStreamException {
        if (value != null) {
            xml.writeAttribute(name, value.toString());
        }
    }

    protected void version(RpmMetadata metadata) throws XMLStreamException {
        xml.writeEmptyElement("version");
        attribute("epoch", metadata.epoch);
        attribute("ver", metadata.version);
        attribute("rel", metadata.release);
    }

    /**
     * The package element that filelists and other open with: pkgid, name and arch, then version.
     */
    protected void startIdentifiedPackage(RpmMetadata metadata) throws XMLStreamException {
        xml.writeStartElement("package");
        attribute("pkgid", metadata.sha1Digest);
        attribute("name", metadata.name);
        attribute("arch", metadata.architecture);
        version(metadata);
    }
}
