package org.jalrenor.repomd;

/**
 * What a repository knows about the work at hand; each package type adds its own part.
 */
public interface WorkContext {
}
