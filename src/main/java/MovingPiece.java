import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A map piece that occupies a 4x4 block of collisionMap cells: columns gridX-2 to gridX+1 and rows
 * gridY-2 to gridY+1. It periodically releases a small tank.
 */
public final class MovingPiece extends Sprite {

    public boolean spawnReady;

    public final void setup(int gridX, int gridY, int kind, TankWorld world) {
        this.gridX = gridX;
        this.gridY = gridY;
        this.kind = kind;
        this.world = world;
        waiting = true;
        spawnReady = false;
        timer = 0;
        state = 0;
        active = true;
        moveDir = TankWorld.defaultDirection();
        shape = TankWorld.pieceShape(kind);
        counter = world.getEnemySlot(kind);
        delay = TankWorld.pieceDelay(kind);
        interval = TankWorld.pieceInterval(kind);
        waiting = true;
        speed = TankWorld.pieceSpeed(kind);
        step = TankWorld.pieceStep(kind);
        // Clamping to 2..78 keeps the footprint stamp in bounds. At 78 it reaches index 79, so the
        // map needs at least 80 cells per side.
        if (this.gridX < 2) this.gridX = 2;
        if (this.gridX > 78) this.gridX = 78;
        if (this.gridY < 2) this.gridY = 2;
        if (this.gridY > 78) this.gridY = 78;
        int baseX = this.gridX - 2, baseY = this.gridY - 2;
        for (int row = 0; row < 4; row++)
            for (int col = 0; col < 4; col++)
                world.collisionMap[baseX + col][baseY + row] = 1;
        // The image row is chosen only once, from pauseTicks at setup. A piece set up while
        // pauseTicks is nonzero keeps the row 3 images.
        if (world.pauseTicks == 0) {
            imageA = world.images[0][4];
            imageB = world.images[0][5];
            imageC = world.images[0][6];
            this.imageD = world.images[0][7];
            imageE = world.images[0][2];
            imageF = world.images[0][3];
            imageG = world.images[0][0];
            this.imageH = world.images[0][1];
        } else {
            imageA = world.images[3][4];
            imageB = world.images[3][5];
            imageC = world.images[3][6];
            this.imageD = world.images[3][7];
            imageE = world.images[3][2];
            imageF = world.images[3][3];
            imageG = world.images[3][0];
            this.imageH = world.images[3][1];
        }
    }

    /**
     * Alternates two phases. While waiting, a ready spawn takes a pooled small tank, sets it up as
     * kind 11 at this cell and queues it. Waiting ends even if the pool returned null. The timer
     * then runs until interval ticks pass or debrisPool is empty.
     */
    private void updateSpawn() {
        if (waiting) {
            if (spawnReady) {
                Projectile bullet;
                if ((bullet = world.takeSmallTank()) != null) {
                    bullet.setup(gridX, gridY, 11, world, shape);
                    world.debrisPool.addElement(bullet);
                }
                waiting = false;
                timer = 0;
            }
        } else {
            timer++;
            if (timer >= interval || world.debrisPool.size() == 0) {
                timer = 0;
                waiting = true;
            }
        }
    }

    public final void update() {
        if (!active) return;
        // A negative counter retires the piece before it can spawn or move again.
        if (counter < 0) {
            active = false;
            return;
        }
        updateSpawn();
        if (moveDir != 0) shift();
    }

    // Moves the piece one step and shifts its 4x4 footprint in the collision map.
    private void shift() {
        // Toggles every shift, so draw alternates between the two frames of the current shape.
        flip = 1 - flip;
        // On stage 3, standing inside 60<gridX<70, 20<gridY<30 raises the alert before any move is
        // attempted.
        if (world.stage == 3 && gridX > 60 && gridY > 20 && gridX < 70 && gridY < 30)
            world.baseAlerted = true;
        // Direction 1 decreases gridX, 2 decreases gridY, 3 increases gridX and 4 increases gridY.
        // Each case clears the trailing edge and stamps the leading edge using the old grid
        // values, then moves. A step of 1 shifts one line. Any other step shifts two lines, which
        // matches a step of 2. For example, moving left by 2 from gridX 10 clears columns 11 and
        // 10 and stamps 7 and 6, leaving 6..9, the footprint of gridX 8.
        switch (moveDir) {
            case 1:
                if (world.canMove(this)) {
                    if (step == 1)
                        {world.collisionMap[gridX + 1][gridY - 2] = 0;world.collisionMap[gridX + 1][gridY - 1] = 0;world.collisionMap[gridX + 1][gridY] = 0;world.collisionMap[gridX + 1][gridY + 1] = 0;world.collisionMap[gridX - 3][gridY - 2] = 1;world.collisionMap[gridX - 3][gridY - 1] = 1;world.collisionMap[gridX - 3][gridY] = 1;world.collisionMap[gridX - 3][gridY + 1] = 1;}
                    else
                        {world.collisionMap[gridX + 1][gridY - 2] = 0;world.collisionMap[gridX + 1][gridY - 1] = 0;world.collisionMap[gridX + 1][gridY] = 0;world.collisionMap[gridX + 1][gridY + 1] = 0;world.collisionMap[gridX][gridY - 2] = 0;world.collisionMap[gridX][gridY - 1] = 0;world.collisionMap[gridX][gridY] = 0;world.collisionMap[gridX][gridY + 1] = 0;world.collisionMap[gridX - 3][gridY - 2] = 1;world.collisionMap[gridX - 3][gridY - 1] = 1;world.collisionMap[gridX - 3][gridY] = 1;world.collisionMap[gridX - 3][gridY + 1] = 1;world.collisionMap[gridX - 4][gridY - 2] = 1;world.collisionMap[gridX - 4][gridY - 1] = 1;world.collisionMap[gridX - 4][gridY] = 1;world.collisionMap[gridX - 4][gridY + 1] = 1;}
                    gridX -= step;
                }
                break;
            case 2:
                if (world.canMove(this)) {
                    if (step == 1)
                        {world.collisionMap[gridX - 2][gridY + 1] = 0;world.collisionMap[gridX - 1][gridY + 1] = 0;world.collisionMap[gridX][gridY + 1] = 0;world.collisionMap[gridX + 1][gridY + 1] = 0;world.collisionMap[gridX - 2][gridY - 3] = 1;world.collisionMap[gridX - 1][gridY - 3] = 1;world.collisionMap[gridX][gridY - 3] = 1;world.collisionMap[gridX + 1][gridY - 3] = 1;}
                    else
                        {world.collisionMap[gridX - 2][gridY + 1] = 0;world.collisionMap[gridX - 1][gridY + 1] = 0;world.collisionMap[gridX][gridY + 1] = 0;world.collisionMap[gridX + 1][gridY + 1] = 0;world.collisionMap[gridX - 2][gridY] = 0;world.collisionMap[gridX - 1][gridY] = 0;world.collisionMap[gridX][gridY] = 0;world.collisionMap[gridX + 1][gridY] = 0;world.collisionMap[gridX - 2][gridY - 3] = 1;world.collisionMap[gridX - 1][gridY - 3] = 1;world.collisionMap[gridX][gridY - 3] = 1;world.collisionMap[gridX + 1][gridY - 3] = 1;world.collisionMap[gridX - 2][gridY - 4] = 1;world.collisionMap[gridX - 1][gridY - 4] = 1;world.collisionMap[gridX][gridY - 4] = 1;world.collisionMap[gridX + 1][gridY - 4] = 1;}
                    gridY -= step;
                }
                break;
            case 3:
                if (world.canMove(this)) {
                    if (step == 1)
                        {world.collisionMap[gridX - 2][gridY - 2] = 0;world.collisionMap[gridX - 2][gridY - 1] = 0;world.collisionMap[gridX - 2][gridY] = 0;world.collisionMap[gridX - 2][gridY + 1] = 0;world.collisionMap[gridX + 2][gridY - 2] = 1;world.collisionMap[gridX + 2][gridY - 1] = 1;world.collisionMap[gridX + 2][gridY] = 1;world.collisionMap[gridX + 2][gridY + 1] = 1;}
                    else
                        {world.collisionMap[gridX - 2][gridY - 2] = 0;world.collisionMap[gridX - 2][gridY - 1] = 0;world.collisionMap[gridX - 2][gridY] = 0;world.collisionMap[gridX - 2][gridY + 1] = 0;world.collisionMap[gridX - 1][gridY - 2] = 0;world.collisionMap[gridX - 1][gridY - 1] = 0;world.collisionMap[gridX - 1][gridY] = 0;world.collisionMap[gridX - 1][gridY + 1] = 0;world.collisionMap[gridX + 2][gridY - 2] = 1;world.collisionMap[gridX + 2][gridY - 1] = 1;world.collisionMap[gridX + 2][gridY] = 1;world.collisionMap[gridX + 2][gridY + 1] = 1;world.collisionMap[gridX + 3][gridY - 2] = 1;world.collisionMap[gridX + 3][gridY - 1] = 1;world.collisionMap[gridX + 3][gridY] = 1;world.collisionMap[gridX + 3][gridY + 1] = 1;}
                    gridX += step;
                }
                break;
            case 4:
                if (world.canMove(this)) {
                    if (step == 1)
                        {world.collisionMap[gridX - 2][gridY - 2] = 0;world.collisionMap[gridX - 1][gridY - 2] = 0;world.collisionMap[gridX][gridY - 2] = 0;world.collisionMap[gridX + 1][gridY - 2] = 0;world.collisionMap[gridX - 2][gridY + 2] = 1;world.collisionMap[gridX - 1][gridY + 2] = 1;world.collisionMap[gridX][gridY + 2] = 1;world.collisionMap[gridX + 1][gridY + 2] = 1;}
                    else
                        {world.collisionMap[gridX - 2][gridY - 2] = 0;world.collisionMap[gridX - 1][gridY - 2] = 0;world.collisionMap[gridX][gridY - 2] = 0;world.collisionMap[gridX + 1][gridY - 2] = 0;world.collisionMap[gridX - 2][gridY - 1] = 0;world.collisionMap[gridX - 1][gridY - 1] = 0;world.collisionMap[gridX][gridY - 1] = 0;world.collisionMap[gridX + 1][gridY - 1] = 0;world.collisionMap[gridX - 2][gridY + 2] = 1;world.collisionMap[gridX - 1][gridY + 2] = 1;world.collisionMap[gridX][gridY + 2] = 1;world.collisionMap[gridX + 1][gridY + 2] = 1;world.collisionMap[gridX - 2][gridY + 3] = 1;world.collisionMap[gridX - 1][gridY + 3] = 1;world.collisionMap[gridX][gridY + 3] = 1;world.collisionMap[gridX + 1][gridY + 3] = 1;}
                    gridY += step;
                }
                break;
        }
        // These bounds follow the map size. On an 80-cell map they give the same 2..78 range as
        // setup.
        if (gridX < 2) gridX = 2;
        if (gridX > world.collisionMap.length - 2) gridX = world.collisionMap.length - 2;
        if (gridY < 2) gridY = 2;
        if (gridY > world.collisionMap[0].length - 2) gridY = world.collisionMap[0].length - 2;
    }

    public final void draw(Graphics graphics, int x, int y) {
        // Shape picks the image pair, and values outside 1..4 draw nothing. Anchor 3 centres the
        // image on x, y.
        switch (shape) {
            case 1:
                graphics.drawImage(flip == 0 ? imageA : imageB, x, y, 3);
                break;
            case 2:
                graphics.drawImage(flip == 0 ? imageC : this.imageD, x, y, 3);
                break;
            case 3:
                graphics.drawImage(flip == 0 ? imageE : imageF, x, y, 3);
                break;
            case 4:
                graphics.drawImage(flip == 0 ? imageG : imageH, x, y, 3);
                break;
        }
    }

    public static boolean isValid() {
        return true;
    }
}
