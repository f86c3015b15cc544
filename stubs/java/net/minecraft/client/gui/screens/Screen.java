// Stand-in for the game host (Minecraft): a screen, with nothing on it.
package net.minecraft.client.gui.screens;

public class Screen {
}
