/*
 * Supplies YumXmlSerializer with an otherdata root in the other namespace. Each package gets the
 * identified package element holding one changelog element per item, in list order.
 */
package org.jalrenor.metadata.yum.serializer;

import com.google.common.collect.ImmutableMap;

import java.io.Writer;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import org.jalrenor.metadata.extractor.model.RpmMetadata;

/**
 * Writes other.xml: the changelog of each package.
 */
public class YumOtherSerializer extends YumXmlSerializer {

    public YumOtherSerializer(Writer writer, int entriesCount) {
        super(writer, entriesCount);
    }

    @Override
    protected String getRootTagName() {
        return "otherdata";
    }

    @Override
    protected Map<String, String> getNamespaces() {
        return ImmutableMap.of("", "http://linux.duke.edu/metadata/other");
    }

    @Override
    protected void writePackage(RpmMetadata metadata) throws XMLStreamException {
        startIdentifiedPackage(metadata);
        if (metadata.changeLogs != null) {
            for (RpmMetadata.ChangeLog changeLog : metadata.changeLogs) {
                xml.writeStartElement("changelog");
                attribute("author", changeLog.author);
                // The date is written as a number of seconds; a null author is left out by
                // attribute.
                attribute("date", changeLog.date);
                if (changeLog.text != null) {
                    // Without text the changelog element stays empty.
                    xml.writeCharacters(changeLog.text);
                }
                xml.writeEndElement();
            }
        }
        // Closes the package opened by startIdentifiedPackage.
        xml.writeEndElement();
    }
}
