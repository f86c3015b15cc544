// Stand-in for the game host: a launcher that does the game launcher's part for the mods named on
// its command line, and no more.
package cpw.mods.modlauncher;

import cpw.mods.modlauncher.api.IEnvironment;
import cpw.mods.modlauncher.api.ITransformationService;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.Set;

import net.minecraft.client.gui.screens.TitleScreen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Arguments: {@code [--gameDir DIR] [--launchTarget NAME] MOD_CLASS...}; the game folder defaults to
 * {@code run}, the target to the client ({@code forgeclient}).
 */
public final class Launcher {
    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        Path gameDir = Paths.get("run");
        String launchTarget = "forgeclient";
        List<String> modClasses = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if ("--gameDir".equals(args[i])) {
                gameDir = Paths.get(args[++i]);
            } else if ("--launchTarget".equals(args[i])) {
                launchTarget = args[++i];
            } else {
                // Any argument that is not an option is taken as a mod class name; the real
                // ModLauncher does not take mod classes from the command line.
                modClasses.add(args[i]);
            }
        }
        Dist side = launchTarget.toLowerCase(Locale.ROOT).contains("server") ? Dist.DEDICATED_SERVER : Dist.CLIENT;
        System.out.println("[Launcher] gameDir=" + gameDir.toAbsolutePath() + " launchTarget=" + launchTarget);

        Map<IEnvironment.Key<?>, Object> properties = Map.of(
                IEnvironment.Keys.GAMEDIR.get(), gameDir,
                IEnvironment.Keys.LAUNCHTARGET.get(), launchTarget);
        IEnvironment environment = new IEnvironment() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> Optional<T> getProperty(Key<T> key) {
                return Optional.ofNullable((T) properties.get(key));
            }
        };
        List<ITransformationService> services = new ArrayList<>();
        Set<String> names = new LinkedHashSet<>();
        for (ITransformationService service : ServiceLoader.load(ITransformationService.class)) {
            services.add(service);
            names.add(service.name());
        }
        for (ITransformationService service : services) {
            System.out.println("[Launcher] initialize " + service.name());
            service.initialize(environment);
        }
        // onLoad runs here after every initialize, the reverse of ModLauncher, which calls onLoad
        // first and initialize afterwards. An IncompatibleEnvironmentException ends main instead
        // of dropping just that service.
        for (ITransformationService service : services) {
            service.onLoad(environment, names);
        }

        FMLPaths.setGameDir(gameDir);

        List<IEventBus> modBuses = new ArrayList<>();
        for (String className : modClasses) {
            Class<?> modClass = Class.forName(className);
            Mod mod = modClass.getAnnotation(Mod.class);
            if (!Arrays.asList(mod.dist()).contains(side)) {
                System.out.println("[Launcher] " + mod.value() + " is not for " + side + ", not constructed");
                continue;
            }
            IEventBus modBus = BusBuilder.builder().build();
            System.out.println("[Launcher] constructing " + mod.value());
            modClass.getConstructor(IEventBus.class).newInstance(modBus);
            modBuses.add(modBus);
        }

        for (IEventBus modBus : modBuses) {
            modBus.post(new FMLLoadCompleteEvent());
        }
        // This stub posts the title screen's init itself, right after load complete. In the game,
        // that event comes when the client opens the screen.
        NeoForge.EVENT_BUS.post(new ScreenEvent.Init.Post(new TitleScreen()));
        System.out.println("[Launcher] loading complete");
    }
}
