/*
 * Holds a world's name together with the name of its folder.
 */
package calderia.loli.minecraft.client.resources;

public record World(String name, String folderName) {

}
