/*
 * Describes one RPM index file: its name, root tag, namespaces, entry count and entry file path.
 */
package org.jalrenor.metadata.writer

import java.nio.file.Path

/**
 * Contains the index file name and tag
 */
class RpmIndexDescriptor {
    String indexName
    String rootTagName
    Map<String, String> namespaces
    long numberOfEntries
    Path entryFile
}
