package org.caltatia.hmcl.util;

import java.io.IOException;
import java.nio.file.Path;

import org.caltatia.hmcl.forgepath.ForgepathSingleInstance;
import org.caltatia.hmcl.upgrade.UpdateHandler;
import org.caltatia.hmcl.util.io.JarUtils;
import org.caltatia.hmcl.util.logging.Logger;

public final class Restarter {

    private Restarter() {
    }

    public static void restartSelf() throws IOException {
        Logger.LOG.info("Restarting HMCL");

        Path thisJar = JarUtils.thisJarPath();
        // Without a jar path there is nothing to relaunch, so fail before handing off the single
        // instance.
        if (thisJar == null) {
            throw new IOException("Failed to find current HMCL location");
        }

        // Hand the single instance over to the new process, and take it back
        // if starting that process fails.
        ForgepathSingleInstance.handOff();
        try {
            UpdateHandler.startJava(thisJar);
        } catch (IOException | RuntimeException e) {
            ForgepathSingleInstance.reclaim();
            throw e;
        }
    }

}
