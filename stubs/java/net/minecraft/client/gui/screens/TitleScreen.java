// Stand-in for the game host (Minecraft): the title screen.
package net.minecraft.client.gui.screens;

public class TitleScreen extends Screen {
}
