/*
 * Marker whose name is always "Modrinth", carrying project and file IDs.
 */
package calderia.loli.minecraft.client.resources.marker;

public record ModrinthMarker(String projectID, String fileID) implements Marker {

	@Override
	public String name() {
		return "Modrinth";
	}

}
