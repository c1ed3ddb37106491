/*
 * Work context that also supplies the paths of YUM groups files.
 */
package org.jalrenor.repomd.rpm;

import java.util.Set;

import org.jalrenor.repomd.WorkContext;

public interface RpmWorkContext extends WorkContext {

    Set<String> getYumGroupsFilesPaths();
}
