/*
 * Builds a DefaultDependencyManager over an HMCLGameRepository and a download provider, adding
 * nothing but the narrower repository type its constructor accepts.
 */
package org.caltatia.hmcl.game;

import org.caltatia.hmcl.download.DefaultDependencyManager;
import org.caltatia.hmcl.download.DownloadProvider;

/** The dependency manager of an {@link HMCLGameRepository}. */
public class HMCLDependencyManager extends DefaultDependencyManager {
    public HMCLDependencyManager(HMCLGameRepository repository, DownloadProvider downloadProvider) {
        super(repository, downloadProvider);
    }
}
