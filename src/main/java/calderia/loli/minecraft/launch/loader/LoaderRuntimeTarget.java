/*
 * Names a game version, its loader and loader version, and the installed version id.
 */
package calderia.loli.minecraft.launch.loader;

public record LoaderRuntimeTarget(String minecraftVersion, GameLoader loader, String loaderVersion, String installedVersionId) {
}
