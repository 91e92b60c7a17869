/*
 * Tile kinds; TileData maps stored type strings onto these, falling back to Store.
 */
package de.velrovo.dropzone;

public enum TileType
{
    Store, Search, Script, Draft
}
