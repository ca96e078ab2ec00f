package org.caltatia.hmcl.ui.instances;

import org.caltatia.hmcl.forgepath.ForgepathBootstrap;
import org.caltatia.hmcl.forgepath.ForgepathPlayState;
import org.caltatia.hmcl.forgepath.ForgepathRequirements;
import org.caltatia.hmcl.forgepath.ForgepathUpdater;
import org.caltatia.hmcl.game.HMCLGameInstance;
import org.caltatia.hmcl.game.HMCLGameRepository;
import org.caltatia.hmcl.game.LauncherHelper;
import org.caltatia.hmcl.setting.GameDirectoryManager;
import org.jetbrains.annotations.Nullable;

/** Actions on game instances. */
public final class Instances {
    private Instances() {
    }

    /**
     * The Play action, on the FX thread: installs the Forgepath instance first when it is missing,
     * otherwise launches {@code instance}.
     */
    public static void launch(@Nullable HMCLGameInstance instance) {
        // With no instance, Forgepath would be installed into the selected game directory's
        // repository.
        HMCLGameRepository repository = instance != null ? instance.getRepository()
                : GameDirectoryManager.getSelectedRepository();
        // True means the install (or one already running) takes over; the player presses Play again after it.
        if ((instance == null || ForgepathPlayState.handles(instance)) && ForgepathBootstrap.installIfMissing(repository)) {
            return;
        }
        // A null instance that gets past the install step does nothing at all.
        if (instance != null && ForgepathRequirements.launcherTooOld()) {
            // A launcher below the required version updates first and launches after the relaunch.
            ForgepathUpdater.updateThenLaunch();
        } else if (instance != null) {
            new LauncherHelper(instance).launch();
        }
    }
}
