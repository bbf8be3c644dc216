/*
 * Holds one enemy tank's position, stats and eight images, and keeps its 4x4 footprint in
 * world.collisionMap in step with every spawn, move and death. setup must run before update,
 * because it fills the stats from TankWorld lookups and marks the first footprint. On each update
 * from GameLoop, tryFire takes a projectile from world.takeEnemyBullet and queues it in
 * world.enemyBullets. The tank then moves through relocate when world.canMove allows it, or turns. draw paints the
 * image chosen by facing and the two-value frame toggle.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Enemy tank that moves in its current direction and fires in its facing direction.
//
// Behavior:
//   - Each frame, fires if the cooldown allows; otherwise counts the cooldown up.
//   - Moves in its current direction while the way is free; when blocked it picks
//     a random direction.
//   - When health < 0, it dies and clears its collision footprint.
//
// Collision map: the tank occupies the 4x4 cells [tileX - 2 .. tileX + 1] x [tileY - 2 .. tileY + 1].

public final class EnemyTank extends Sprite {

    // Reset tank to the given position with stats for its type,
    // clamp the position to [2..78], and mark its collision blocks.
    public final void setup(int x, int y, int kind, TankWorld w) {
        tileX = x;
        tileY = y;
        this.kind = kind;
        world = w;
        state = 0;
        alive = true;
        // direction and facing are set separately, so the tank can start moving one way while its
        // image faces another until update sets facing.
        direction = TankWorld.initialDirection();
        facing = TankWorld.facingFor(kind);
        // Health comes from the world instance through healthFor, while the other stats come
        // from static per-kind lookups on TankWorld.
        health = w.healthFor(kind);
        attack = TankWorld.attackFor(kind);
        fireInterval = TankWorld.fireIntervalFor(kind);
        // Starting with canFire true means the first update after spawning fires at once.
        canFire = true;
        armor = TankWorld.armorFor(kind);
        speed = TankWorld.speedFor(kind);
        // Clamp to map bounds
        if (tileX < 2) tileX = 2;
        if (tileX > 78) tileX = 78;
        if (tileY < 2) tileY = 2;
        if (tileY > 78) tileY = 78;
        // Paint collision map: 4x4 block centered on spawn position
        for (int dy = 0; dy < 4; dy++) {
            for (int dx = 0; dx < 4; dx++) {
                w.collisionMap[tileX - 2 + dx][tileY - 2 + dy] = 1;
            }
        }
        // Rows start at kind - 4, so kind 4 uses row 0; column pairs are down 0/1, right 2/3, left
        // 4/5 and up 6/7, each pair holding the two animation frames.
        int si = kind - 4;
        leftImage = w.images[si][4];
        leftImageAlt = w.images[si][5];
        upImage = w.images[si][6];
        upImageAlt = w.images[si][7];
        rightImage = w.images[si][2];
        rightImageAlt = w.images[si][3];
        downImage = w.images[si][0];
        downImageAlt = w.images[si][1];
    }

    // Advance the tank by its speed in its current direction.
    // Clears the old collision footprint and the trailing cells, marks the cells
    // ahead of the tank, then writes the footprint at the new position.
    private void relocate() {
        // Order matters: the footprint is cleared, then the directional writes run, then the
        // position moves and is clamped, and only then is the full footprint painted at the new
        // place.
        int dr, dc;
        // Clear old collision footprint (4x4 block)
        for (dr = 0; dr < 4; dr++) {
            for (dc = 0; dc < 4; dc++) {
                world.collisionMap[tileX - 2 + dc][tileY - 2 + dr] = 0;
            }
        }
        switch (direction) {
            case 1: // left
                // speed 1 writes one column and any other speed writes two; moving left from tileX
                // 40 at speed 2 marks columns 37 and 36, the left edge of the new footprint at
                // tileX 38.
                if (speed == 1) {
                    world.collisionMap[tileX + 1][tileY - 2] = 0;
                    world.collisionMap[tileX + 1][tileY - 1] = 0;
                    world.collisionMap[tileX + 1][tileY] = 0;
                    world.collisionMap[tileX + 1][tileY + 1] = 0;
                    world.collisionMap[tileX - 3][tileY - 2] = 1;
                    world.collisionMap[tileX - 3][tileY - 1] = 1;
                    world.collisionMap[tileX - 3][tileY] = 1;
                    world.collisionMap[tileX - 3][tileY + 1] = 1;
                } else {
                    world.collisionMap[tileX + 1][tileY - 2] = 0;
                    world.collisionMap[tileX + 1][tileY - 1] = 0;
                    world.collisionMap[tileX + 1][tileY] = 0;
                    world.collisionMap[tileX + 1][tileY + 1] = 0;
                    world.collisionMap[tileX][tileY - 2] = 0;
                    world.collisionMap[tileX][tileY - 1] = 0;
                    world.collisionMap[tileX][tileY] = 0;
                    world.collisionMap[tileX][tileY + 1] = 0;
                    world.collisionMap[tileX - 3][tileY - 2] = 1;
                    world.collisionMap[tileX - 3][tileY - 1] = 1;
                    world.collisionMap[tileX - 3][tileY] = 1;
                    world.collisionMap[tileX - 3][tileY + 1] = 1;
                    world.collisionMap[tileX - 4][tileY - 2] = 1;
                    world.collisionMap[tileX - 4][tileY - 1] = 1;
                    world.collisionMap[tileX - 4][tileY] = 1;
                    world.collisionMap[tileX - 4][tileY + 1] = 1;
                }
                tileX -= speed;
                // frame flips between 0 and 1 on every step, alternating the two images draw
                // chooses from.
                frame = 1 - frame;
                break;
            // Up mirrors left on the Y axis: row tileY-3 is marked, plus tileY-4 when speed is not
            // 1.
            case 2: // up
                if (speed == 1) {
                    world.collisionMap[tileX - 2][tileY + 1] = 0;
                    world.collisionMap[tileX - 1][tileY + 1] = 0;
                    world.collisionMap[tileX][tileY + 1] = 0;
                    world.collisionMap[tileX + 1][tileY + 1] = 0;
                    world.collisionMap[tileX - 2][tileY - 3] = 1;
                    world.collisionMap[tileX - 1][tileY - 3] = 1;
                    world.collisionMap[tileX][tileY - 3] = 1;
                    world.collisionMap[tileX + 1][tileY - 3] = 1;
                } else {
                    world.collisionMap[tileX - 2][tileY + 1] = 0;
                    world.collisionMap[tileX - 1][tileY + 1] = 0;
                    world.collisionMap[tileX][tileY + 1] = 0;
                    world.collisionMap[tileX + 1][tileY + 1] = 0;
                    world.collisionMap[tileX - 2][tileY] = 0;
                    world.collisionMap[tileX - 1][tileY] = 0;
                    world.collisionMap[tileX][tileY] = 0;
                    world.collisionMap[tileX + 1][tileY] = 0;
                    world.collisionMap[tileX - 2][tileY - 3] = 1;
                    world.collisionMap[tileX - 1][tileY - 3] = 1;
                    world.collisionMap[tileX][tileY - 3] = 1;
                    world.collisionMap[tileX + 1][tileY - 3] = 1;
                    world.collisionMap[tileX - 2][tileY - 4] = 1;
                    world.collisionMap[tileX - 1][tileY - 4] = 1;
                    world.collisionMap[tileX][tileY - 4] = 1;
                    world.collisionMap[tileX + 1][tileY - 4] = 1;
                }
                tileY -= speed;
                frame = 1 - frame;
                break;
            // Right marks column tileX+2, plus tileX+3 when speed is not 1, the columns just past
            // the old right edge at tileX+1.
            case 3: // right
                if (speed == 1) {
                    world.collisionMap[tileX - 2][tileY - 2] = 0;
                    world.collisionMap[tileX - 2][tileY - 1] = 0;
                    world.collisionMap[tileX - 2][tileY] = 0;
                    world.collisionMap[tileX - 2][tileY + 1] = 0;
                    world.collisionMap[tileX + 2][tileY - 2] = 1;
                    world.collisionMap[tileX + 2][tileY - 1] = 1;
                    world.collisionMap[tileX + 2][tileY] = 1;
                    world.collisionMap[tileX + 2][tileY + 1] = 1;
                } else {
                    world.collisionMap[tileX - 2][tileY - 2] = 0;
                    world.collisionMap[tileX - 2][tileY - 1] = 0;
                    world.collisionMap[tileX - 2][tileY] = 0;
                    world.collisionMap[tileX - 2][tileY + 1] = 0;
                    world.collisionMap[tileX - 1][tileY - 2] = 0;
                    world.collisionMap[tileX - 1][tileY - 1] = 0;
                    world.collisionMap[tileX - 1][tileY] = 0;
                    world.collisionMap[tileX - 1][tileY + 1] = 0;
                    world.collisionMap[tileX + 2][tileY - 2] = 1;
                    world.collisionMap[tileX + 2][tileY - 1] = 1;
                    world.collisionMap[tileX + 2][tileY] = 1;
                    world.collisionMap[tileX + 2][tileY + 1] = 1;
                    world.collisionMap[tileX + 3][tileY - 2] = 1;
                    world.collisionMap[tileX + 3][tileY - 1] = 1;
                    world.collisionMap[tileX + 3][tileY] = 1;
                    world.collisionMap[tileX + 3][tileY + 1] = 1;
                }
                tileX += speed;
                frame = 1 - frame;
                break;
            // Down marks row tileY+2, plus tileY+3 when speed is not 1, just below the old bottom
            // row at tileY+1.
            case 4: // down
                if (speed == 1) {
                    world.collisionMap[tileX - 2][tileY - 2] = 0;
                    world.collisionMap[tileX - 1][tileY - 2] = 0;
                    world.collisionMap[tileX][tileY - 2] = 0;
                    world.collisionMap[tileX + 1][tileY - 2] = 0;
                    world.collisionMap[tileX - 2][tileY + 2] = 1;
                    world.collisionMap[tileX - 1][tileY + 2] = 1;
                    world.collisionMap[tileX][tileY + 2] = 1;
                    world.collisionMap[tileX + 1][tileY + 2] = 1;
                } else {
                    world.collisionMap[tileX - 2][tileY - 2] = 0;
                    world.collisionMap[tileX - 1][tileY - 2] = 0;
                    world.collisionMap[tileX][tileY - 2] = 0;
                    world.collisionMap[tileX + 1][tileY - 2] = 0;
                    world.collisionMap[tileX - 2][tileY - 1] = 0;
                    world.collisionMap[tileX - 1][tileY - 1] = 0;
                    world.collisionMap[tileX][tileY - 1] = 0;
                    world.collisionMap[tileX + 1][tileY - 1] = 0;
                    world.collisionMap[tileX - 2][tileY + 2] = 1;
                    world.collisionMap[tileX - 1][tileY + 2] = 1;
                    world.collisionMap[tileX][tileY + 2] = 1;
                    world.collisionMap[tileX + 1][tileY + 2] = 1;
                    world.collisionMap[tileX - 2][tileY + 3] = 1;
                    world.collisionMap[tileX - 1][tileY + 3] = 1;
                    world.collisionMap[tileX][tileY + 3] = 1;
                    world.collisionMap[tileX + 1][tileY + 3] = 1;
                }
                tileY += speed;
                frame = 1 - frame;
                break;
        }
        // Clamp to map bounds
        if (tileX < 2) tileX = 2;
        if (tileX > world.collisionMap.length - 2) tileX = world.collisionMap.length - 2;
        if (tileY < 2) tileY = 2;
        if (tileY > world.collisionMap[0].length - 2) tileY = world.collisionMap.length - 2;
        // Paint new collision footprint
        for (int dy = 0; dy < 4; dy++) {
            for (int dx = 0; dx < 4; dx++) {
                world.collisionMap[tileX - 2 + dx][tileY - 2 + dy] = 1;
            }
        }
    }

    // Enemy firing logic:
    //   - If canFire is true, take a projectile from the world and fire it in the
    //     tank's facing direction, then start the cooldown.
    //   - Otherwise count the cooldown up; canFire is set again once it reaches fireInterval.
    //   - The animation frame toggles on every shot.
    private void tryFire() {
        // When takeEnemyBullet returns null the shot is skipped, but the cooldown still starts, so
        // the tank waits a full interval before trying again.
        if (canFire) {
            Projectile b;
            b = world.takeEnemyBullet();
            if (b != null) {
                // The shot leaves from the tank's centre cell along facing, not direction; type 11
                // selects the projectile image.
                b.fire(tileX, tileY, 11, world, facing);
                world.enemyBullets.addElement(b);
                frame = 1 - frame;
            }
            canFire = false;
            nextAimTimer = 0;
        } else {
            // Example with fireInterval 3: update 1 fires, updates 2 to 4 count 1, 2, 3 and re-arm
            // on the third count, and update 5 fires, so shots come every four updates.
            nextAimTimer++;
            // Cooldown expired -> reset canFire
            if (nextAimTimer >= fireInterval) {
                nextAimTimer = 0;
                canFire = true;
            }
        }
    }

    // Main update tick for enemy tank AI.
    // 1. Try to fire if cooldown expired.
    // 2. If moving and the way is free, move and keep the current facing.
    //    If blocked, pick a random direction from 1..4.
    // 3. If stopped (direction = 0), turn to direction 4.
    // 4. Facing follows the newly chosen direction.
    public final void update() {
        if (!alive) return;
        // Clears the same footprint that Projectile.hitEnemyTanks clears when it kills a tank.
        if (health < 0) {
            alive = false;
            int dr, dc;
            for (dr = 0; dr < 4; dr++) {
                for (dc = 0; dc < 4; dc++) {
                    world.collisionMap[tileX + dc - 2][tileY - 2 + dr] = 0;
                }
            }
            return;
        }
        // Firing comes before the move, so the projectile starts from where the tank stood at the
        // start of this tick.
        tryFire();
        if (direction != 0) {
            // Moving: check if path is clear
            if (world.canMove(this)) {
                relocate();
                return;
            } else {
                // Blocked: pick a new random direction
                direction = Math.abs(world.random.nextInt() % 4) + 1;
                if (direction == 0) direction = 4;
            }
        } else {
            direction = 4;
        }
        // After a turn, facing matches the new direction, so the next shot goes the way the tank
        // will next try to move.
        facing = direction;
    }

    public final void draw(Graphics g, int screenX, int screenY) {
        Image img;
        switch(facing) {
            case 1:
                img = (frame == 0) ? leftImage : leftImageAlt; break;
            case 2:
                img = (frame == 0) ? upImage: upImageAlt; break;
            case 3:
                img = (frame == 0) ? rightImage: rightImageAlt; break;
            case 4:
                img = (frame == 0) ? downImage : downImageAlt; break;
            default:
                return; // no direction: nothing to draw
        }
        // Anchor 3 is HCENTER | VCENTER, so the image is centred on the screen point, matching the
        // tank's centre cell.
        g.drawImage(img, screenX, screenY, 3);
    }

}
