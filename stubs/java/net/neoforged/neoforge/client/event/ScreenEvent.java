// Stand-in for the game host (NeoForge): events about a screen.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.bus.api.Event;

public abstract class ScreenEvent extends Event {
    private final Screen screen;

    protected ScreenEvent(Screen screen) {
        this.screen = screen;
    }

    public Screen getScreen() {
        return screen;
    }

    /**
     * Lacks NeoForge's listener add and remove methods.
     */
    public abstract static class Init extends ScreenEvent {
        protected Init(Screen screen) {
            super(screen);
        }

        /** Posted after a screen has been initialised. */
        public static class Post extends Init {
            public Post(Screen screen) {
                super(screen);
            }
        }
    }
}
