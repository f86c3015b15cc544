// Stand-in for the game host (ModLauncher): a service refuses the environment.
package cpw.mods.modlauncher.api;

public class IncompatibleEnvironmentException extends Exception {
}
