import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base of every piece on the map: its collision-grid cell, its stats from the TankWorld lookups,
 * its eight images and the place collectVisible found for it on screen.
 */
public abstract class Sprite {
    public int tileX;
    public int tileY;
    public int kind;
    public TankWorld world;
    public int state;
    public boolean alive;
    public int direction;
    public int facing;
    public int health;
    public int attack;
    public int fireInterval;
    public boolean canFire;
    public int armor;
    public int speed;
    public int frame;
    public int nextAimTimer;
    public Image leftImage;
    public Image leftImageAlt;
    public Image upImage;
    public Image upImageAlt;
    public Image rightImage;
    public Image rightImageAlt;
    public Image downImage;
    public Image downImageAlt;
    // The tile under the sprite and its isometric point, both written by TankWorld.collectVisible.
    public int cellX;
    public int cellY;
    public int screenX;
    public int screenY;

    // Places the sprite at the given cell and fills its stats for the kind.
    public void setup(int x, int y, int kind, TankWorld world) {
        tileX = x;
        tileY = y;
        this.kind = kind;
        this.world = world;
        state = 0;
        alive = true;
        direction = TankWorld.initialDirection();
        facing = TankWorld.facingFor(kind);
        health = world.healthFor(kind);
        attack = TankWorld.attackFor(kind);
        fireInterval = TankWorld.fireIntervalFor(kind);
        canFire = true;
        armor = TankWorld.armorFor(kind);
        speed = TankWorld.speedFor(kind);
    }

    public abstract void draw(Graphics g, int x, int y);
}
