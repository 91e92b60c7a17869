/*
 * Row and column pair compared by value, with equals and hashCode agreeing so positions work as
 * map keys or set members.
 */
package de.velrovo.dropzone;

public class TilePosition
{

    public int row;
    public int column;

    public TilePosition(int row, int column)
    {
        this.row = row;
        this.column = column;
    }

    @Override
    public boolean equals(Object anotherTilePosition)
    {
        if (!(anotherTilePosition instanceof TilePosition))
        {
            return false;
        }
        TilePosition position = (TilePosition) anotherTilePosition;
        return row == position.row && column == position.column;
    }

    @Override
    public int hashCode()
    {
        // Folds in row, then column, with multiplier 23, so (1, 2) gives 23 × (23 × 3 + 1) + 2 =
        // 1612.
        int hash = 3;
        hash = 23 * hash + this.row;
        hash = 23 * hash + this.column;
        return hash;
    }
}
