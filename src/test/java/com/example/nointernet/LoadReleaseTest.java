/*
 * Launches with NoInternet named before ProbeMod, so ProbeMod's constructor queries the JVM
 * selector while the early interceptor is in force. The launcher's load-complete and title-screen
 * events come afterwards. The config whitelists localhost and blocks through port 54999, and turns
 * the process guard off.
 */
package com.example.nointernet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import cpw.mods.modlauncher.Launcher;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 1 and 2: the early interceptor is in force while mods are constructed, and released after loading. */
class LoadReleaseTest {

    @Test
    void earlyInterceptorBlocksWhileLoadingAndIsReleasedAfterLoadComplete(@TempDir Path gameDir) throws Exception {
        Files.createDirectories(gameDir.resolve("config"));
        Files.writeString(gameDir.resolve("config/nointernet.json"),
                "{\"blockPort\": 54999, \"whitelist\": [\"localhost\"], \"processGuard\": false}");

        Launcher.main(new String[] {"--gameDir", gameDir.toString(),
                "com.example.nointernet.NoInternet", "com.example.nointernet.ProbeMod"});

        assertEquals(List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 54999))), ProbeMod.blockedHost);
        // localhost is whitelisted, so the interceptor passes it to the selector it replaced,
        // which answers NO_PROXY. After the release, example.org gets that same answer.
        assertEquals(List.of(Proxy.NO_PROXY), ProbeMod.whitelistedHost);
        assertFalse(NoInternet.isIntercepting());
        assertEquals(List.of(Proxy.NO_PROXY), ProxySelector.getDefault().select(URI.create("http://example.org/")));
    }
}
