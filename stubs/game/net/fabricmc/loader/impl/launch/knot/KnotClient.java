// Stand-in for the Fabric loader's client entry point (fabric-loader-0.17.2.jar): it only hands over
// to the game stand-in's main class, which the "game" component puts on the classpath.
package net.fabricmc.loader.impl.launch.knot;

public final class KnotClient {
    public static void main(String[] args) throws Exception {
        System.out.println("[main/INFO]: Loading Minecraft 1.21.11 with Fabric Loader 0.17.2 (stand-in)");
        // Unlike Fabric's, no mods are loaded first.
        forgepath.stub.Game.main(args);
    }
}
