package main;

/**
 * An item in the bag, a shop or an equipment slot, also while dropped on the fight stage (inUse,
 * landed, lifetime, posX, offsetY, baseY, the drift and rise speeds and the pickup box).
 */
public final class Actor {
    public short speedX;
    byte entryIndex;
    public boolean identified;
    boolean inUse;
    boolean landed;
    byte lifetime;
    short posX;
    short offsetY;
    short baseY;
    byte driftSpeedX;
    byte riseSpeed;
    byte driftSpeedY;
    public short price;
    public short hp;
    public byte moveMode;
    public byte element;
    public byte quality;
    public byte bonusMask;
    short coinValue;
    public short attack;
    public byte critical;
    public short health;
    public byte resistMask;
    public short defense;
    public short rage;
    public int pickupLeft;
    public int pickupTop;
    public int pickupRight;
    public int pickupBottom;
    public int pickupDepth;
    byte driftGroup;
    public boolean alive;
}
