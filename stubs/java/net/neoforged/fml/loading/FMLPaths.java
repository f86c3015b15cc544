// Stand-in for the game host (NeoForge): the game folder's paths, set by the launcher.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR;

    private Path path;

    /** Points the paths into the game folder. */
    public static void setGameDir(Path gameDir) {
        // Unlike NeoForge, creates no folder.
        CONFIGDIR.path = gameDir.resolve("config");
    }

    public Path get() {
        return path;
    }
}
