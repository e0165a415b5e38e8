/*
 * Pairs a shader pack file with its marker of project and file IDs.
 */
package calderia.loli.minecraft.client.resources;

import java.io.File;

import calderia.loli.minecraft.client.resources.marker.Marker;

public record ShaderPack(File file, Marker marker) {

}
