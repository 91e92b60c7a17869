/*
 * Callbacks a tab implements to load a tile's data, report and write back edits, and react to
 * type, mask, file and destination changes.
 */
package de.velrovo.dropzone.learn;

import de.velrovo.dropzone.DzTile;
import de.velrovo.dropzone.TileType;

import java.util.Map;

public interface ITabUpdater {
	public void startup(DzTile tile);
	public boolean hasChanged();
	public void update(DzTile tile);
	public void typeChanged(TileType newTileType);
	public void maskChanged(String newMask, String newGuid);
	public void fileChanged(Map<String, String> newIndexData);
	public void destinationChanged(int newType);
}
