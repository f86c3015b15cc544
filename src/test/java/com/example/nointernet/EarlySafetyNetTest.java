/*
 * Runs Launcher.main with a config that only turns the process guard off and names no mod, so
 * loading never releases the early interceptor. The test then polls once a second, for at most 11
 * minutes, until the JVM default ProxySelector is no longer EarlyNetworkGuard.current(). It
 * expects that to happen in the tenth whole minute after the launch began.
 */
package com.example.nointernet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.example.nointernet.early.EarlyNetworkGuard;

import cpw.mods.modlauncher.Launcher;

import java.net.ProxySelector;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 9: when loading never ends, the early interceptor restores itself after 10 minutes. */
class EarlySafetyNetTest {

    @Test
    void earlyInterceptorRestoresItselfAfterTenMinutes(@TempDir Path gameDir) throws Exception {
        Files.createDirectories(gameDir.resolve("config"));
        Files.writeString(gameDir.resolve("config/nointernet.json"), "{\"processGuard\": false}");
        long start = System.nanoTime();
        // No mod is named, so nothing releases the interceptor.
        Launcher.main(new String[] {"--gameDir", gameDir.toString()});
        assertSame(EarlyNetworkGuard.current(), ProxySelector.getDefault());

        while (ProxySelector.getDefault() == EarlyNetworkGuard.current()
                && System.nanoTime() - start < 11 * 60_000_000_000L) {
            Thread.sleep(1000);
        }
        long minutes = (System.nanoTime() - start) / 60_000_000_000L;
        assertNotSame(EarlyNetworkGuard.current(), ProxySelector.getDefault());
        // Minutes are floored, so a release anywhere from 10:00 to 10:59 after the start passes.
        assertEquals(10, minutes);
    }
}
