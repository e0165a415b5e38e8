/*
 * Marker whose name is always "CurseForge", carrying project and file IDs.
 */
package calderia.loli.minecraft.client.resources.marker;

public record CurseForgeMarker(String projectID, String fileID) implements Marker {

	@Override
	public String name() {
		return "CurseForge";
	}

}
