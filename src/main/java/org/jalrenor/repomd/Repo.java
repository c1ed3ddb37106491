package org.jalrenor.repomd;

import java.io.IOException;
import java.io.InputStream;

/**
 * The repository being indexed, handed in by the caller: its work context and the files in it.
 */
public interface Repo<W extends WorkContext> {
    W getWorkContext();

    InputStream read(String path) throws IOException;
}
