package com.example.nointernet;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.example.nointernet.early.EarlyNetworkGuard;
import com.example.nointernet.early.ProcessGuard;

import cpw.mods.modlauncher.Launcher;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 8: on a dedicated server neither guard is installed and the client-only mod is not constructed. */
class ServerSideTest {

    @Test
    void serverLaunchInstallsNothing(@TempDir Path gameDir) throws Exception {
        // "forgeserver" contains "server", so the launcher runs as DEDICATED_SERVER and skips mods
        // not declared for it.
        Launcher.main(new String[] {"--gameDir", gameDir.toString(), "--launchTarget", "forgeserver",
                "com.example.nointernet.NoInternet"});

        assertFalse(EarlyNetworkGuard.isActive());
        assertFalse(ProcessGuard.isInstalled());
        // NoInternet's constructor would have written the default config file.
        assertFalse(Files.exists(gameDir.resolve("config/nointernet.json")));
    }
}
