/*
 * Checks that NoInternetConfig, which fills static fields, and EarlyConfig, which reads the file
 * into accessors, agree on config/nointernet.json. The first test lets NoInternetConfig.load
 * create the file, reads it back through EarlyConfig and compares every field with
 * EarlyConfig.defaults. It then rewrites the file and expects both readers to take or reject each
 * value alike. The second test pins where each reader gives up on a number it cannot parse. Both
 * tests point FMLPaths at a fresh temporary game folder before loading.
 */
package com.example.nointernet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.nointernet.early.EarlyConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 4: config/nointernet.json, written with the defaults on first run and read by both stages. */
class ConfigTest {

    @Test
    void defaultsWrittenOnFirstRunThenChangedAndBadValuesReadByBothStages(@TempDir Path gameDir) throws Exception {
        // The game folder is set before the first load, and the file under it does not exist yet,
        // so this load is the first-run case that writes the defaults.
        FMLPaths.setGameDir(gameDir);
        Path file = gameDir.resolve("config/nointernet.json");

        NoInternetConfig.load();
        EarlyConfig written = EarlyConfig.read(file);
        EarlyConfig defaults = EarlyConfig.defaults();
        assertEquals(defaults.enabled(), written.enabled());
        assertEquals(defaults.blockPort(), written.blockPort());
        assertEquals(defaults.whitelist(), written.whitelist());
        assertEquals(defaults.processGuardEnabled(), written.processGuardEnabled());
        assertEquals(defaults.processGuardMode(), written.processGuardMode());
        assertEquals(defaults.processGuardBlockedExecutables(), written.processGuardBlockedExecutables());
        assertEquals(defaults.processGuardBlockedCommandPatterns(), written.processGuardBlockedCommandPatterns());
        assertEquals(defaults.processGuardAllowedCommandPatterns(), written.processGuardAllowedCommandPatterns());
        assertEquals(defaults.processGuardWatchdog(), written.processGuardWatchdog());
        assertEquals(defaults.processGuardWatchdogIntervalMs(), written.processGuardWatchdogIntervalMs());

        // Changed values are taken; out-of-range numbers and empty lists keep the defaults.
        Files.writeString(file, "{\"enabled\": false, \"blockPort\": 70000, \"whitelist\": [],"
                + " \"processGuardMode\": \" ALL \", \"processGuardBlockedExecutables\": [\"sh\"],"
                + " \"processGuardBlockedCommandPatterns\": [], \"processGuardAllowedCommandPatterns\": [\"*ok*\"],"
                + " \"processGuardWatchdogIntervalMs\": 50}");
        // Expected results, traced: 70000 is above the highest port, 65535, so both readers keep
        // 54321. The empty whitelist and the empty blocked-pattern list fall back to the default
        // lists. " ALL " is trimmed and lower-cased to "all". The interval of 50 is refused, so
        // 1000 stays.
        NoInternetConfig.load();
        EarlyConfig early = EarlyConfig.read(file);

        // Each pair checks the static field set by NoInternetConfig.load against the value
        // EarlyConfig read from the same file.
        assertFalse(NoInternetConfig.enabled);
        assertFalse(early.enabled());
        assertEquals(54321, NoInternetConfig.blockPort);
        assertEquals(54321, early.blockPort());
        assertEquals(defaults.whitelist(), NoInternetConfig.whitelist);
        assertEquals(defaults.whitelist(), early.whitelist());
        assertEquals("all", NoInternetConfig.processGuardMode);
        assertEquals("all", early.processGuardMode());
        assertEquals(List.of("sh"), NoInternetConfig.processGuardBlockedExecutables);
        assertEquals(List.of("sh"), early.processGuardBlockedExecutables());
        assertEquals(List.of("*:Zone.Identifier*"), NoInternetConfig.processGuardBlockedCommandPatterns);
        assertEquals(List.of("*:Zone.Identifier*"), early.processGuardBlockedCommandPatterns());
        assertEquals(List.of("*ok*"), NoInternetConfig.processGuardAllowedCommandPatterns);
        assertEquals(List.of("*ok*"), early.processGuardAllowedCommandPatterns());
        assertEquals(1000L, NoInternetConfig.processGuardWatchdogIntervalMs);
        assertEquals(1000L, early.processGuardWatchdogIntervalMs());
    }

    @Test
    void unparsableNumbersStopEachReaderWhereItsCodeSays(@TempDir Path gameDir) throws Exception {
        FMLPaths.setGameDir(gameDir);
        Path file = Files.createDirectories(gameDir.resolve("config")).resolve("nointernet.json");

        // NoInternetConfig keeps what it read before the bad port and skips every field after it.
        Files.writeString(file, "{\"enabled\": false, \"blockPort\": \"x\", \"processGuard\": false}");
        NoInternetConfig.load();
        assertFalse(NoInternetConfig.enabled);
        // true here shows that processGuard was never read, since the file sets it to false after
        // the bad port.
        assertTrue(NoInternetConfig.processGuard);
        // EarlyConfig's pattern does not see a quoted port, so the rest of the file is read.
        assertFalse(EarlyConfig.read(file).processGuardEnabled());

        // A port beyond the int range makes EarlyConfig fall back to the defaults for the whole file.
        Files.writeString(file, "{\"enabled\": false, \"blockPort\": 99999999999}");
        // The overflow also throws away enabled=false, which comes before the port, so enabled is
        // back to true.
        assertTrue(EarlyConfig.read(file).enabled());
    }
}
