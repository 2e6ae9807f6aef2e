package main;

/**
 * An item in the bag, a shop or an equipment slot, also while dropped on the fight stage (inUse,
 * landed, lifetime, posX, offsetY, baseY, the drift and rise speeds and the pickup box).
 */
public final class Actor {
    public short speedX;
    byte x;
    public boolean flipped;
    boolean hit;
    boolean dead;
    byte layer;
    short width;
    short height;
    short attackPower;
    byte y;
    byte direction;
    byte frame;
    public short maxHp;
    public short hp;
    public byte moveMode;
    public byte animId;
    public byte animSpeed;
    public byte animIndex;
    short offsetX;
    public short offsetY;
    public byte team;
    public short damage;
    public byte phase;
    public short radius;
    public short range;
    public int worldX;
    public int worldY;
    public int cellX;
    public int cellY;
    public int score;
    byte group;
    public boolean alive;
}
