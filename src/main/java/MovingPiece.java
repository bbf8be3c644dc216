/*
 * Drives the player's tank on the shared collision grid. setup clamps the cell, copies stats,
 * marks the 4x4 footprint in world.collisionMap and binds the eight direction images. update then
 * retires the piece on negative health, runs the fire cycle and, when direction is non-zero, calls
 * shift to move the footprint. draw chooses the image from facing and from the frame that shift
 * toggles, so movement follows direction while the image follows facing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The player's tank. It occupies a 4x4 block of collisionMap cells: columns tileX-2 to tileX+1
 * and rows tileY-2 to tileY+1. While autoFire is set it fires at regular intervals.
 */
public final class MovingPiece extends Sprite {

    public boolean autoFire;

    /**
     * Must run before update or draw, since it binds the images and the footprint they rely on. It
     * marks cells but never clears a footprint from an earlier call.
     */
    public final void setup(int gridX, int gridY, int kind, TankWorld world) {
        this.tileX = gridX;
        this.tileY = gridY;
        this.kind = kind;
        this.world = world;
        canFire = true;
        // autoFire starts off, so the tank does not fire until something sets it.
        autoFire = false;
        nextAimTimer = 0;
        state = 0;
        alive = true;
        direction = TankWorld.initialDirection();
        facing = TankWorld.facingFor(kind);
        // Health comes from the world instance, while the other stats come from static lookups by
        // kind.
        health = world.healthFor(kind);
        attack = TankWorld.attackFor(kind);
        fireInterval = TankWorld.fireIntervalFor(kind);
        canFire = true;
        armor = TankWorld.armorFor(kind);
        speed = TankWorld.speedFor(kind);
        // Clamping to 2..78 keeps the footprint indices tileX-2..tileX+1 within 0..79. For
        // example, tileX 0 becomes 2 and stamps columns 0 to 3.
        if (this.tileX < 2) this.tileX = 2;
        if (this.tileX > 78) this.tileX = 78;
        if (this.tileY < 2) this.tileY = 2;
        if (this.tileY > 78) this.tileY = 78;
        int baseX = this.tileX - 2, baseY = this.tileY - 2;
        // Marks all 16 cells as occupied; shift later moves this block one edge line at a time.
        for (int row = 0; row < 4; row++)
            for (int col = 0; col < 4; col++)
                world.collisionMap[baseX + col][baseY + row] = 1;
        // A pauseTicks of zero picks image row 0 and any other value picks row 3. Within a row,
        // indices 0-1 are down, 2-3 right, 4-5 left and 6-7 up, each pair being the two animation
        // frames.
        if (world.pauseTicks == 0) {
            leftImage = world.images[0][4];
            leftImageAlt = world.images[0][5];
            upImage = world.images[0][6];
            this.upImageAlt = world.images[0][7];
            rightImage = world.images[0][2];
            rightImageAlt = world.images[0][3];
            downImage = world.images[0][0];
            this.downImageAlt = world.images[0][1];
        } else {
            leftImage = world.images[3][4];
            leftImageAlt = world.images[3][5];
            upImage = world.images[3][6];
            this.upImageAlt = world.images[3][7];
            rightImage = world.images[3][2];
            rightImageAlt = world.images[3][3];
            downImage = world.images[3][0];
            this.downImageAlt = world.images[3][1];
        }
    }

    /**
     * Alternates two phases. While canFire, autoFire takes a pooled player bullet, fires it as
     * kind 11 from this cell and queues it. canFire clears even if the pool returned null. The
     * nextAimTimer then runs until fireInterval ticks pass or playerBullets is empty.
     */
    private void updateFire() {
        if (canFire) {
            if (autoFire) {
                Projectile bullet;
                // A null from the pool skips the shot but still starts the cooldown below.
                if ((bullet = world.takePlayerBullet()) != null) {
                    bullet.fire(tileX, tileY, 11, world, facing);
                    world.playerBullets.addElement(bullet);
                }
                canFire = false;
                nextAimTimer = 0;
            }
        } else {
            nextAimTimer++;
            // An empty playerBullets ends the wait early. Otherwise, with fireInterval 5,
            // nextAimTimer counts 1 to 5 over the next five calls and canFire returns on the
            // fifth.
            if (nextAimTimer >= fireInterval || world.playerBullets.size() == 0) {
                nextAimTimer = 0;
                canFire = true;
            }
        }
    }

    public final void update() {
        if (!alive) return;
        // A negative health retires the piece before it can fire or move again.
        if (health < 0) {
            alive = false;
            return;
        }
        // Firing runs before the move, so a new bullet starts from the cell held before this
        // tick's shift.
        updateFire();
        // Direction 0 means standing still, which also leaves frame and the stage-3 check
        // untouched.
        if (direction != 0) shift();
    }

    // Moves the piece one step and shifts its 4x4 footprint in the collision map.
    private void shift() {
        // Toggles every shift, so draw alternates between the two frames of the current facing.
        frame = 1 - frame;
        // On stage 3, standing inside 60<tileX<70, 20<tileY<30 wins the stage before any move is
        // attempted.
        if (world.stage == 3 && tileX > 60 && tileY > 20 && tileX < 70 && tileY < 30)
            world.stageWon = true;
        // Direction 1 decreases tileX, 2 decreases tileY, 3 increases tileX and 4 increases tileY.
        // Each case clears the trailing edge and stamps the leading edge using the old grid
        // values, then moves. A speed of 1 shifts one line. Any other speed shifts two lines, which
        // matches a speed of 2. For example, moving left by 2 from tileX 10 clears columns 11 and
        // 10 and stamps 7 and 6, leaving 6..9, the footprint of tileX 8.
        switch (direction) {
            case 1:
                // When canMove refuses, no cells change and the position stays, though frame has
                // already toggled and the stage check has already run.
                if (world.canMove(this)) {
                    // Each block touches only the trailing and leading edge lines, so cells inside
                    // the footprint stay marked throughout the move.
                    if (speed == 1)
                        {world.collisionMap[tileX + 1][tileY - 2] = 0;world.collisionMap[tileX + 1][tileY - 1] = 0;world.collisionMap[tileX + 1][tileY] = 0;world.collisionMap[tileX + 1][tileY + 1] = 0;world.collisionMap[tileX - 3][tileY - 2] = 1;world.collisionMap[tileX - 3][tileY - 1] = 1;world.collisionMap[tileX - 3][tileY] = 1;world.collisionMap[tileX - 3][tileY + 1] = 1;}
                    else
                        {world.collisionMap[tileX + 1][tileY - 2] = 0;world.collisionMap[tileX + 1][tileY - 1] = 0;world.collisionMap[tileX + 1][tileY] = 0;world.collisionMap[tileX + 1][tileY + 1] = 0;world.collisionMap[tileX][tileY - 2] = 0;world.collisionMap[tileX][tileY - 1] = 0;world.collisionMap[tileX][tileY] = 0;world.collisionMap[tileX][tileY + 1] = 0;world.collisionMap[tileX - 3][tileY - 2] = 1;world.collisionMap[tileX - 3][tileY - 1] = 1;world.collisionMap[tileX - 3][tileY] = 1;world.collisionMap[tileX - 3][tileY + 1] = 1;world.collisionMap[tileX - 4][tileY - 2] = 1;world.collisionMap[tileX - 4][tileY - 1] = 1;world.collisionMap[tileX - 4][tileY] = 1;world.collisionMap[tileX - 4][tileY + 1] = 1;}
                    tileX -= speed;
                }
                break;
            case 2:
                if (world.canMove(this)) {
                    // Moving up by 1 from tileY 10 clears row 11 and stamps row 7, leaving rows
                    // 7..10, the footprint of tileY 9.
                    if (speed == 1)
                        {world.collisionMap[tileX - 2][tileY + 1] = 0;world.collisionMap[tileX - 1][tileY + 1] = 0;world.collisionMap[tileX][tileY + 1] = 0;world.collisionMap[tileX + 1][tileY + 1] = 0;world.collisionMap[tileX - 2][tileY - 3] = 1;world.collisionMap[tileX - 1][tileY - 3] = 1;world.collisionMap[tileX][tileY - 3] = 1;world.collisionMap[tileX + 1][tileY - 3] = 1;}
                    else
                        {world.collisionMap[tileX - 2][tileY + 1] = 0;world.collisionMap[tileX - 1][tileY + 1] = 0;world.collisionMap[tileX][tileY + 1] = 0;world.collisionMap[tileX + 1][tileY + 1] = 0;world.collisionMap[tileX - 2][tileY] = 0;world.collisionMap[tileX - 1][tileY] = 0;world.collisionMap[tileX][tileY] = 0;world.collisionMap[tileX + 1][tileY] = 0;world.collisionMap[tileX - 2][tileY - 3] = 1;world.collisionMap[tileX - 1][tileY - 3] = 1;world.collisionMap[tileX][tileY - 3] = 1;world.collisionMap[tileX + 1][tileY - 3] = 1;world.collisionMap[tileX - 2][tileY - 4] = 1;world.collisionMap[tileX - 1][tileY - 4] = 1;world.collisionMap[tileX][tileY - 4] = 1;world.collisionMap[tileX + 1][tileY - 4] = 1;}
                    tileY -= speed;
                }
                break;
            case 3:
                if (world.canMove(this)) {
                    if (speed == 1)
                        {world.collisionMap[tileX - 2][tileY - 2] = 0;world.collisionMap[tileX - 2][tileY - 1] = 0;world.collisionMap[tileX - 2][tileY] = 0;world.collisionMap[tileX - 2][tileY + 1] = 0;world.collisionMap[tileX + 2][tileY - 2] = 1;world.collisionMap[tileX + 2][tileY - 1] = 1;world.collisionMap[tileX + 2][tileY] = 1;world.collisionMap[tileX + 2][tileY + 1] = 1;}
                    else
                        {world.collisionMap[tileX - 2][tileY - 2] = 0;world.collisionMap[tileX - 2][tileY - 1] = 0;world.collisionMap[tileX - 2][tileY] = 0;world.collisionMap[tileX - 2][tileY + 1] = 0;world.collisionMap[tileX - 1][tileY - 2] = 0;world.collisionMap[tileX - 1][tileY - 1] = 0;world.collisionMap[tileX - 1][tileY] = 0;world.collisionMap[tileX - 1][tileY + 1] = 0;world.collisionMap[tileX + 2][tileY - 2] = 1;world.collisionMap[tileX + 2][tileY - 1] = 1;world.collisionMap[tileX + 2][tileY] = 1;world.collisionMap[tileX + 2][tileY + 1] = 1;world.collisionMap[tileX + 3][tileY - 2] = 1;world.collisionMap[tileX + 3][tileY - 1] = 1;world.collisionMap[tileX + 3][tileY] = 1;world.collisionMap[tileX + 3][tileY + 1] = 1;}
                    tileX += speed;
                }
                break;
            case 4:
                if (world.canMove(this)) {
                    // Moving down by 2 from tileY 10 clears rows 8 and 9 and stamps rows 12 and
                    // 13, leaving 10..13, the footprint of tileY 12.
                    if (speed == 1)
                        {world.collisionMap[tileX - 2][tileY - 2] = 0;world.collisionMap[tileX - 1][tileY - 2] = 0;world.collisionMap[tileX][tileY - 2] = 0;world.collisionMap[tileX + 1][tileY - 2] = 0;world.collisionMap[tileX - 2][tileY + 2] = 1;world.collisionMap[tileX - 1][tileY + 2] = 1;world.collisionMap[tileX][tileY + 2] = 1;world.collisionMap[tileX + 1][tileY + 2] = 1;}
                    else
                        {world.collisionMap[tileX - 2][tileY - 2] = 0;world.collisionMap[tileX - 1][tileY - 2] = 0;world.collisionMap[tileX][tileY - 2] = 0;world.collisionMap[tileX + 1][tileY - 2] = 0;world.collisionMap[tileX - 2][tileY - 1] = 0;world.collisionMap[tileX - 1][tileY - 1] = 0;world.collisionMap[tileX][tileY - 1] = 0;world.collisionMap[tileX + 1][tileY - 1] = 0;world.collisionMap[tileX - 2][tileY + 2] = 1;world.collisionMap[tileX - 1][tileY + 2] = 1;world.collisionMap[tileX][tileY + 2] = 1;world.collisionMap[tileX + 1][tileY + 2] = 1;world.collisionMap[tileX - 2][tileY + 3] = 1;world.collisionMap[tileX - 1][tileY + 3] = 1;world.collisionMap[tileX][tileY + 3] = 1;world.collisionMap[tileX + 1][tileY + 3] = 1;}
                    tileY += speed;
                }
                break;
        }
        // Bounds here come from the map size rather than the fixed 78 used in setup: with 80
        // columns, tileX is held at or below 78. The clamp adjusts only the coordinates, not the
        // collision cells already written.
        if (tileX < 2) tileX = 2;
        if (tileX > world.collisionMap.length - 2) tileX = world.collisionMap.length - 2;
        if (tileY < 2) tileY = 2;
        if (tileY > world.collisionMap[0].length - 2) tileY = world.collisionMap[0].length - 2;
    }

    public final void draw(Graphics graphics, int x, int y) {
        // facing picks the image pair and frame picks within it, so a facing outside 1..4 draws
        // nothing. Anchor 3 centres the image on (x, y).
        switch (facing) {
            case 1:
                graphics.drawImage(frame == 0 ? leftImage : leftImageAlt, x, y, 3);
                break;
            case 2:
                graphics.drawImage(frame == 0 ? upImage : this.upImageAlt, x, y, 3);
                break;
            case 3:
                graphics.drawImage(frame == 0 ? rightImage : rightImageAlt, x, y, 3);
                break;
            case 4:
                graphics.drawImage(frame == 0 ? downImage : downImageAlt, x, y, 3);
                break;
        }
    }

    /**
     * Static and constant: every caller gets true regardless of the piece's state.
     */
    public static boolean canBeHit() {
        return true;
    }
}
