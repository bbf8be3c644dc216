/*
 * Moves one projectile a tick across a TankWorld's shared collision grid and marks it dead on the
 * first kind of hit found. Each advance method tests tanks, then opposing projectiles, then
 * terrain, and steps only if nothing was hit. GameLoop calls advanceForward on playerBullets
 * entries and advanceBackward on enemyBullets entries, then collects the dead ones. Terrain hits
 * rewrite world.mapTiles, clear collision cells and call world.spawnExplosion at the hit point, and
 * a forward hit on tile 14 sets world.stageWon.
 */
import javax.microedition.lcdui.Graphics;

// Projectile that travels in a straight line until it hits terrain, a tank,
// another projectile, or leaves the map.
// Forward mode hits enemy tanks, enemy projectiles and terrain, and may change tile 14.
// Backward mode hits the player tank, player projectiles and terrain.

public final class Projectile extends Sprite {

    // Initialize the projectile at the shooter's position, shifted in the fire direction,
    // and take its image from the sprite table row for its type.
    public final void fire(int x, int y, int type, TankWorld world, int dir) {
        // setup comes from the Sprite base; direction and facing then both take dir, so later
        // steps and the drawn image follow the fire direction.
        setup(x, y, type, world);
        direction = dir;
        facing = dir;
        // Shift the start position in the fire direction
        switch (dir) {
            case 1: tileX -= 2; break;
            case 2: tileY -= 2; break;
            case 3: tileX++; break;
            case 4: tileY++; break;
        }
        // Only type 11 picks an image: row 11 - 6 = 5 of world.images, column 0; other types leave
        // leftImage unchanged here.
        int imgIdx = type - 6;
        switch (type) {
            case 11:
                leftImage = this.world.images[imgIdx][0];
                break;
        }
    }

    // Move the projectile one step in its direction. If it goes out of bounds, kill it.
    private void advance() {
        // Each step moves speed cells; direction 0 has no heading, so the projectile dies instead
        // of moving.
        switch (direction) {
            case 1: tileX -= speed; break;
            case 3: tileX += speed; break;
            case 2: tileY -= speed; break;
            case 4: tileY += speed; break;
            case 0: alive = false; break;
        }
        // Kill if out of map bounds
        if (tileX < 0) { alive = false; return; }
        // The upper limits sit 2 below the grid size; on an 80-cell grid the projectile dies on
        // reaching tileX 79.
        if (tileX > world.collisionMap.length - 2) { alive = false; return; }
        if (tileY < 0) { alive = false; return; }
        if (tileY > world.collisionMap[0].length - 2) { alive = false; return; }
    }

    public final void draw(Graphics g, int screenX, int screenY) {
        // Only kind 11 is drawn; anchor 0x24 is BOTTOM | LEFT, so the image's bottom-left corner
        // sits on the screen point.
        switch (kind) {
            case 11:
                g.drawImage(leftImage, screenX, screenY, 0x24);
                break;
        }
    }

    // Forward mode: checks collision against enemy tanks, enemy projectiles, and terrain.
    public final void advanceForward() {
        if (!alive) return;
        // Tanks are tested before terrain, so a shot overlapping both an enemy and a wall damages
        // the enemy and leaves the wall unchanged.
        if (health < 0) { alive = false; return; }
        if (hitEnemyTanks()) { alive = false; return; }
        if (hitEnemyBullets()) { alive = false; return; }
        if (hitTerrain(true)) { alive = false; return; }
        advance();
    }

    // Backward mode: checks collision against the player tank, player projectiles, and terrain.
    public final void advanceBackward() {
        if (!alive) return;
        if (health < 0) { alive = false; return; }
        if (hitPlayerTank()) { alive = false; return; }
        if (hitPlayerBullets()) { alive = false; return; }
        // With false, tile 14 neither changes nor stops the projectile, so backward shots pass
        // over it.
        if (hitTerrain(false)) { alive = false; return; }
        advance();
    }

    // Each entry of mapTiles covers a 4x4 block of collision cells: tileIndex = position / 4.
    //
    // Tile changes when hit by a projectile (these also free the block's collision cells):
    //   13 -> 10, 15 -> 22, 16 -> 23, 19 -> 24, 20 -> 11, 21 -> 12, 31 -> 32
    // Tile 14 -> 30 only on a forward hit, which also ends the stage.
    // Tiles 17, 18 and 30 stop the projectile without changing.

    private boolean hitTerrain(boolean canDestroy) {
        boolean collided = false;
        boolean tileDestroyed = false;
        // Check bounds (tile range 2..78)
        if (tileX < 2 || tileY < 2 || tileX > 78 || tileY > 78) {
            return false;
        }

        // Convert position to tile index
        int tx = tileX / 4;
        int ty = tileY / 4;

        // Tile values not listed neither change nor stop the projectile.
        switch (world.mapTiles[tx][ty]) {
            case 20:
                world.mapTiles[tx][ty] = 11;
                world.spawnExplosion(tileX, tileY);
                tileDestroyed = true;
                collided = true;
                break;
            case 15:
                world.mapTiles[tx][ty] = 22;
                world.spawnExplosion(tileX, tileY);
                tileDestroyed = true;
                collided = true;
                break;
            case 16:
                world.mapTiles[tx][ty] = 23;
                world.spawnExplosion(tileX, tileY);
                tileDestroyed = true;
                collided = true;
                break;
            case 30:
                collided = true;
                break;
            case 13:
                world.mapTiles[tx][ty] = 10;
                world.spawnExplosion(tileX, tileY);
                tileDestroyed = true;
                collided = true;
                break;
            case 19:
                world.mapTiles[tx][ty] = 24;
                world.spawnExplosion(tileX, tileY);
                tileDestroyed = true;
                collided = true;
                break;
            case 14:
                if (canDestroy) {
                    world.mapTiles[tx][ty] = 30;
                    world.spawnExplosion(tileX, tileY);
                    collided = true;
                    // Tile 14 is not flagged tileDestroyed, so its collision cells keep their
                    // values.
                    world.stageWon = true;
                }
                break;
            case 21:
                world.mapTiles[tx][ty] = 12;
                world.spawnExplosion(tileX, tileY);
                tileDestroyed = true;
                collided = true;
                break;
            case 17:
                collided = true;
                break;
            case 18:
                collided = true;
                break;
            case 31:
                world.mapTiles[tx][ty] = 32;
                world.spawnExplosion(tileX, tileY);
                tileDestroyed = true;
                collided = true;
                break;
        }
        // Free the collision cells of the changed tile's 4x4 block
        if (tileDestroyed) {
            // The block starts at (tx*4, ty*4); for tile (11, 2) this clears cells 44..47 by
            // 8..11.
            for (int by = 0; by < 4; by++) {
                for (int bx = 0; bx < 4; bx++) {
                    world.collisionMap[tx * 4 + bx][ty * 4 + by] = 0;
                }
            }
        }
        return collided;
    }

    // Check if this projectile hits any enemy tank.
    // Damage = attack minus the tank's armor. A tank whose health drops below 0 dies
    // and frees its collision cells; killing type 8 on stage 1 ends the stage.
    private boolean hitEnemyTanks() {
        boolean collided = false;
        int count = world.enemyTanks.size();
        // The loop does not stop at the first hit, so one projectile damages every live tank in
        // range during the same tick.
        for (int i = count - 1; i >= 0; i--) {
            EnemyTank enemy = (EnemyTank)world.enemyTanks.elementAt(i);
            if (!enemy.alive) continue;
            // Collision check: within 2 cells in both X and Y
            if (Math.abs(enemy.tileX - tileX) <= 2 && Math.abs(enemy.tileY - tileY) <= 2) {
                alive = false;
                collided = true;
                // Example: attack 5 against armor 2 removes 3 health.
                enemy.health -= attack - enemy.armor;
                // Death needs health below zero, so a tank left at exactly 0 stays alive.
                if (enemy.health < 0) {
                    enemy.alive = false;
                    if (enemy.kind == 8 && world.stage == 1) {
                        world.stageWon = true;
                    }
                    // Clear enemy's collision blocks
                    for (int dy = 0; dy < 4; dy++) {
                        for (int dx = 0; dx < 4; dx++) {
                            // Clears the same block EnemyTank.setup marked, tileX-2..tileX+1 by
                            // tileY-2..tileY+1.
                            world.collisionMap[enemy.tileX + dx - 2][enemy.tileY - 2 + dy] = 0;
                        }
                    }
                }
            }
        }
        return collided;
    }

    // Check if this projectile collides with any projectile fired by enemy tanks.
    private boolean hitEnemyBullets() {
        boolean collided = false;
        // These are the projectiles EnemyTank.tryFire queues; both die on contact, and every live
        // one in range is removed, not just the first.
        int count = world.enemyBullets.size();
        for (int i = count - 1; i >= 0; i--) {
            Projectile other = (Projectile)world.enemyBullets.elementAt(i);
            if (!other.alive) continue;
            if (Math.abs(other.tileX - tileX) <= 2 && Math.abs(other.tileY - tileY) <= 2) {
                alive = false;
                collided = true;
                other.alive = false;
            }
        }
        return collided;
    }

    // Check if this projectile hits the player tank.
    // Damage = attack minus the tank's armor. If the tank's health drops below 0, it is destroyed.
    private boolean hitPlayerTank() {
        boolean collided = false;
        // While the static MovingPiece.canBeHit returns false, every backward projectile passes
        // through the player.
        if (!MovingPiece.canBeHit()) return collided;
        // The player tank gets the same inclusive 2-cell test as enemies.
        if (Math.abs(world.player.tileX - tileX) <= 2 && Math.abs(world.player.tileY - tileY) <= 2) {
            alive = false;
            collided = true;
            world.player.health -= attack - world.player.armor;
            // No collision cells are cleared here; GameLoop reacts once player.alive is false.
            if (world.player.health < 0) {
                world.player.alive = false;
            }
        }
        return collided;
    }

    // Check if this projectile collides with any projectile in the forward-moving pool.
    private boolean hitPlayerBullets() {
        boolean collided = false;
        // GameLoop advances playerBullets first, so when two opposing projectiles meet, the forward
        // one's hitEnemyBullets usually kills both before this runs.
        int count = world.playerBullets.size();
        for (int i = count - 1; i >= 0; i--) {
            Projectile other = (Projectile)world.playerBullets.elementAt(i);
            if (!other.alive) continue;
            if (Math.abs(other.tileX - tileX) <= 2 && Math.abs(other.tileY - tileY) <= 2) {
                alive = false;
                collided = true;
                other.alive = false;
            }
        }
        return collided;
    }

}
