// Stand-in for the game host (NeoForge): posted on each mod bus when loading is complete.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;

public class FMLLoadCompleteEvent extends Event {
}
