package com.example.nointernet.early;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Job 6: runs in a JVM that refuses attaching (the pom's -XX:+DisableAttachMechanism), so only the watchdog guards. */
class ProcessWatchdogTest {

    @Test
    void watchdogKillsABlockedDescendant() throws Exception {
        // A 100 ms interval gives the watchdog many passes within the ten-second wait below.
        String status = ProcessGuard.install(true, "shell", List.of("sleep"), List.of(), List.of(), true, 100L);

        assertEquals(ProcessGuard.STATUS_WATCHDOG, status);
        Process shell = new ProcessBuilder("sh", "-c", "sleep 30").start();
        // "sleep 30" would run for 30 seconds. Ending within 10 shows the watchdog killed the
        // blocked child of the shell.
        assertTrue(shell.waitFor(10, TimeUnit.SECONDS));
    }
}
