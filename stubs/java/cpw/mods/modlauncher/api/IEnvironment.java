// Stand-in for the game host (ModLauncher): the launch environment a service reads.
package cpw.mods.modlauncher.api;

import java.nio.file.Path;
import java.util.Optional;
import java.util.function.Supplier;

public interface IEnvironment {
    <T> Optional<T> getProperty(Key<T> key);

    /** A typed property name. */
    final class Key<T> {
    }

    final class Keys {
        public static final Supplier<Key<Path>> GAMEDIR = constant(new Key<>());
        public static final Supplier<Key<String>> LAUNCHTARGET = constant(new Key<>());

        private Keys() {
        }

        private static <T> Supplier<Key<T>> constant(Key<T> key) {
            return () -> key;
        }
    }
}
