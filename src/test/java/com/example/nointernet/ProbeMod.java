package com.example.nointernet;

import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.List;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;

/** A second mod, constructed after NoInternet: records what the JVM's selector answers while mods load. */
@Mod("probe")
public class ProbeMod {
    /**
     * Static so the test can read them after Launcher.main returns. The instance itself is not
     * kept.
     */
    static List<Proxy> blockedHost;
    static List<Proxy> whitelistedHost;

    public ProbeMod(IEventBus modBus) {
        // Runs in the constructor, the moment the launcher constructs this mod.
        blockedHost = ProxySelector.getDefault().select(URI.create("http://example.org/"));
        whitelistedHost = ProxySelector.getDefault().select(URI.create("http://localhost/"));
    }
}
