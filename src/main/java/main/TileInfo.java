package main;

/**
 * Plain data record for one tile; it has no behaviour of its own.
 */
public final class TileInfo
{
	byte kind;
	byte subtype;
	int posX;
	int posY;
	int stride;
	boolean solid;
	byte direction;
	boolean locked;
}
