/*
 * Fills the three hooks of YumXmlSerializer with a filelists root in the filelists default
 * namespace. Each package gets the identified package element followed by a file element for every
 * path, whatever its type.
 */
package org.jalrenor.metadata.yum.serializer;

import com.google.common.collect.ImmutableMap;

import java.io.Writer;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import org.jalrenor.metadata.extractor.model.RpmMetadata;

/**
 * Writes filelists.xml: every file of each package.
 */
public class YumFileListsSerializer extends YumXmlSerializer {

    public YumFileListsSerializer(Writer writer, int entriesCount) {
        super(writer, entriesCount);
    }

    @Override
    protected String getRootTagName() {
        return "filelists";
    }

    @Override
    protected Map<String, String> getNamespaces() {
        return ImmutableMap.of("", "http://linux.duke.edu/metadata/filelists");
    }

    @Override
    protected void writePackage(RpmMetadata metadata) throws XMLStreamException {
        startIdentifiedPackage(metadata);
        if (metadata.files != null) {
            for (RpmMetadata.File file : metadata.files) {
                file(file);
            }
        }
        // Closes the package element that startIdentifiedPackage left open.
        xml.writeEndElement();
    }
}
