/*
 * A short-lived effect sprite that plays a fixed three-frame sequence and then dies. setup clamps
 * the grid cell to 2..78, copies the kind's stats from TankWorld, sets health to 2 and binds
 * images only for kinds 15 and 16. Each update lowers health by one, and draw picks the image from
 * the health that remains.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedEffect extends Sprite {
    public final void setup(int gridX, int gridY, int kind, TankWorld world) {
        this.tileX = gridX;
        this.tileY = gridY;
        this.kind = kind;
        this.world = world;
        state = 0;
        alive = true;
        this.world.setModeOne();
        direction = TankWorld.initialDirection();
        facing = TankWorld.facingFor(kind);
        // Health serves as the frame countdown here: updates take it 2, 1, 0, -1, and only the
        // step to -1 clears alive, so the effect lasts three updates.
        health = 2;
        attack = TankWorld.attackFor(kind);
        fireInterval = TankWorld.fireIntervalFor(kind);
        canFire = true;
        armor = TankWorld.armorFor(kind);
        speed = TankWorld.speedFor(kind);
        if (this.tileX < 2) this.tileX = 2;
        if (this.tileX > 78) this.tileX = 78;
        if (this.tileY < 2) this.tileY = 2;
        if (this.tileY > 78) this.tileY = 78;
        // Other kinds bind no images in this method.
        switch (kind) {
            case 15:
                leftImage = world.images[8][0];
                leftImageAlt = world.images[8][2];
                upImage = world.images[8][4];
                break;
            case 16:
                leftImage = world.images[8][7];
                leftImageAlt = world.images[8][8];
                break;
        }
    }

    public final void update() {
        advanceFrame();
    }

    private void advanceFrame() {
        health--;
        // Health 0 still leaves the effect alive, so its last frame is drawn before removal.
        if (health < 0) alive = false;
    }

    public final void draw(Graphics graphics, int x, int y) {
        // Kind 15 shows upImage, then leftImageAlt, then leftImage as the health falls. Kind 16
        // has no case for health 2, so its first frame is blank. Other kinds draw nothing.
        switch (kind) {
            case 15:
                switch (health) {
                    case 0:
                        graphics.drawImage(leftImage, x, y, 3);
                        break;
                    case 1:
                        graphics.drawImage(leftImageAlt, x, y, 3);
                        break;
                    default:
                        graphics.drawImage(upImage, x, y, 3);
                        break;
                }
                break;
            case 16:
                switch (health) {
                    case 0:
                        graphics.drawImage(leftImage, x, y, 3);
                        break;
                    case 1:
                        graphics.drawImage(leftImageAlt, x, y, 3);
                        break;
                }
                break;
        }
    }
}
