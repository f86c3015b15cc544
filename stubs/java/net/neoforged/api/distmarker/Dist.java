// Stand-in for the game host (NeoForge): the two sides a game runs as.
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
