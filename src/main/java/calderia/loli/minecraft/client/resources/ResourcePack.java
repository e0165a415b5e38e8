/*
 * Holds a resource pack's file, format number, description and marker.
 */
package calderia.loli.minecraft.client.resources;

import java.io.File;

import calderia.loli.minecraft.client.resources.marker.Marker;

public record ResourcePack(File file, byte format, String description, Marker marker) {

}
