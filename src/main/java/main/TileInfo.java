package main;

/**
 * One running effect in EventTable's effect pool; it has no behaviour of its own.
 */
public final class TileInfo
{
	byte kind;
	byte subtype;
	int posX;
	int posY;
	int depth;
	boolean mirrored;
	byte sequenceIndex;
	boolean looping;
}
