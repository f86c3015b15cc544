/*
 * Installs the process guard in mode "shell", with sh as a blocked executable, the Zone.Identifier
 * command pattern and the watchdog flag off, and expects STATUS_INJECTED. A shell launch and an
 * argument fitting that pattern must throw SecurityException from start, while a plain echo still
 * runs and exits 0.
 */
package com.example.nointernet.early;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Job 5: the agent attached by ProcessGuard blocks a launch before the child starts. */
class ProcessGuardTest {

    @Test
    void blockedLaunchesThrowBeforeTheChildStarts() throws Exception {
        String status = ProcessGuard.install(true, "shell", List.of("sh"), List.of("*:Zone.Identifier*"),
                List.of(), false, 1000L);

        assertEquals(ProcessGuard.STATUS_INJECTED, status);
        assertThrows(SecurityException.class, () -> new ProcessBuilder("sh", "-c", "echo hi").start());
        assertThrows(SecurityException.class,
                () -> new ProcessBuilder("/bin/echo", "file:Zone.Identifier").start());
        assertEquals(0, new ProcessBuilder("/bin/echo", "hi").start().waitFor());
    }
}
