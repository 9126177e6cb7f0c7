package hu.garvotor.core.io;

/** Maps a position of a GenBank file to the position it has in another coordinate system. */
public abstract class GBTransformer {
	public abstract int transformPosition(int orig);
}
