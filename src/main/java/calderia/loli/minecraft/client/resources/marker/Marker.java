/*
 * Common view of a source name plus a project ID and file ID.
 */
package calderia.loli.minecraft.client.resources.marker;

public interface Marker {

	String name();

	String projectID();

	String fileID();

}
