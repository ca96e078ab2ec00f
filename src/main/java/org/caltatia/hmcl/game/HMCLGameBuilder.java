/*
 * Extends the default game builder so that a committed instance also has isolation turned on when
 * the inherited isolationEnabled flag is set.
 */
package org.caltatia.hmcl.game;

import org.caltatia.hmcl.download.DefaultGameBuilder;
import org.jetbrains.annotations.NotNullByDefault;
import org.jetbrains.annotations.Nullable;

@NotNullByDefault
public class HMCLGameBuilder extends DefaultGameBuilder {
    HMCLGameBuilder(
            HMCLDependencyManager dependencyManager,
            GameInstanceID instanceId,
            @Nullable HMCLGameInstance updateTarget,
            DefaultGameRepositoryDraft draft,
            GameInstanceManifest initialManifest
    ) {
        super(dependencyManager, instanceId, updateTarget, draft, initialManifest);
    }

    @Override
    protected void onInstanceCommitted(DefaultGameInstance instance) {
        // The cast requires every instance this builder commits to be an HMCLGameInstance; any
        // other type throws ClassCastException here.
        if (isolationEnabled) {
            ((HMCLGameInstance) instance).enableIsolation();
        }
    }
}
