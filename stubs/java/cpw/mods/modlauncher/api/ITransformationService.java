// Stand-in for the game host (ModLauncher): a service the launcher finds with ServiceLoader.
package cpw.mods.modlauncher.api;

import java.util.List;
import java.util.Set;

public interface ITransformationService {
    String name();

    void initialize(IEnvironment environment);

    void onLoad(IEnvironment environment, Set<String> otherServices) throws IncompatibleEnvironmentException;

    List<? extends ITransformer<?>> transformers();
}
