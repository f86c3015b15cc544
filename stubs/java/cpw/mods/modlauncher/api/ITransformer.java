// Stand-in for the game host (ModLauncher): a class transformer; the launcher applies none.
package cpw.mods.modlauncher.api;

public interface ITransformer<T> {
}
