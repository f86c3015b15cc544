/*
 * Builds NoInternet directly, with no early stage, and checks that the mod installs its own
 * blocking selector and process guard. It then checks that only a title screen releases the
 * selector. The config uses blockPort 54998 so the expected proxy is this test's own, and turns
 * the process watchdog off. The default selector is saved before construction so the test can
 * check that the same object is put back.
 */
package com.example.nointernet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.nointernet.early.ProcessGuard;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 3: with no early stage, the mod installs its own guards; only the title screen releases them here. */
class FallbackStageTest {

    @Test
    void modInstallsItsOwnGuardsAndTheTitleScreenReleasesTheSelector(@TempDir Path gameDir) throws Exception {
        Files.createDirectories(gameDir.resolve("config"));
        Files.writeString(gameDir.resolve("config/nointernet.json"),
                "{\"blockPort\": 54998, \"processGuardWatchdog\": false}");
        FMLPaths.setGameDir(gameDir);
        ProxySelector original = ProxySelector.getDefault();

        new NoInternet(BusBuilder.builder().build());

        assertFalse(NoInternet.isEarlyInterceptorActive());
        assertEquals(List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 54998))),
                ProxySelector.getDefault().select(URI.create("http://example.org/")));
        assertEquals(ProcessGuard.STATUS_INJECTED, ProcessGuard.status());

        // A plain Screen must leave interception on. Only the TitleScreen init that follows ends
        // it.
        NeoForge.EVENT_BUS.post(new ScreenEvent.Init.Post(new Screen()));
        assertTrue(NoInternet.isIntercepting());

        NeoForge.EVENT_BUS.post(new ScreenEvent.Init.Post(new TitleScreen()));
        assertFalse(NoInternet.isIntercepting());
        assertSame(original, ProxySelector.getDefault());
    }
}
