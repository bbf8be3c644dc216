import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A short effect that lives for three updates and then goes inactive.
 */
public final class AnimatedEffect extends Sprite {
    public final void setup(int gridX, int gridY, int kind, TankWorld world) {
        this.gridX = gridX;
        this.gridY = gridY;
        this.kind = kind;
        this.world = world;
        state = 0;
        active = true;
        // Every effect setup switches the world via setModeOne.
        this.world.setModeOne();
        moveDir = TankWorld.defaultDirection();
        shape = TankWorld.pieceShape(kind);
        // Starts at 2. advanceFrame counts 2, 1, 0, -1, and the drop below zero ends the effect.
        counter = 2;
        delay = TankWorld.pieceDelay(kind);
        interval = TankWorld.pieceInterval(kind);
        waiting = true;
        speed = TankWorld.pieceSpeed(kind);
        step = TankWorld.pieceStep(kind);
        if (this.gridX < 2) this.gridX = 2;
        if (this.gridX > 78) this.gridX = 78;
        if (this.gridY < 2) this.gridY = 2;
        if (this.gridY > 78) this.gridY = 78;
        switch (kind) {
            case 15:
                imageA = world.images[8][0];
                imageB = world.images[8][2];
                imageC = world.images[8][4];
                break;
            case 16:
                imageA = world.images[8][7];
                imageB = world.images[8][8];
                break;
        }
    }

    public final void update() {
        advanceFrame();
    }

    private void advanceFrame() {
        counter--;
        if (counter < 0) active = false;
    }

    public final void draw(Graphics graphics, int x, int y) {
        // Kind 15 shows imageC, then imageB, then imageA as the counter falls. Kind 16 has no case
        // for counter 2, so its first frame is blank. Other kinds draw nothing.
        switch (kind) {
            case 15:
                switch (counter) {
                    case 0:
                        graphics.drawImage(imageA, x, y, 3);
                        break;
                    case 1:
                        graphics.drawImage(imageB, x, y, 3);
                        break;
                    default:
                        graphics.drawImage(imageC, x, y, 3);
                        break;
                }
                break;
            case 16:
                switch (counter) {
                    case 0:
                        graphics.drawImage(imageA, x, y, 3);
                        break;
                    case 1:
                        graphics.drawImage(imageB, x, y, 3);
                        break;
                }
                break;
        }
    }
}
