// Game loop that runs on a background thread while playing is set.
//
// Each frame:
//   - before the stage is ready, only the camera is updated;
//   - during play, projectiles, the player tank, enemy tanks and effects are updated,
//     enemies are spawned, dead entities go back to their pools, and the end flags are checked;
//   - after the stage has ended or the player tank is destroyed, all entities are returned
//     to their pools 5 frames later and either stageCleared or gameOver is set;
//   - once stageCleared or gameOver is set, the loop stops.
//
// Each frame lasts at least 200ms.

public final class GameLoop extends Thread {

    /**
     * Timestamps of the current frame, used only to pace frames to 200ms.
     */
    private long frameEnd;
    private long frameStart;

    public GameCanvas canvas;
    public TankWorld world;
    /**
     * Reset to 0 when it reaches 5, so a later ending counts from scratch.
     */
    public long stallCount;
    /**
     * Holds the elapsed milliseconds first, then is overwritten with the sleep still needed.
     */
    public long frameTime;

    public GameLoop(TankMidlet midlet) {
        canvas = midlet.canvas;
        world = canvas.game;
        // Setting this here lets run enter its loop; clearing it anywhere ends the loop after the
        // current frame.
        world.playing = true;
        stallCount = 0;
    }

    public final void run() {

        EnemyTank et;
        Projectile b;
        int i;
        AnimatedEffect fx;
        while (world.playing) {

            frameStart = System.currentTimeMillis();
            // These TankWorld flags are read outside the world lock.
            if (world.stageReady) {

                if (world.gameOver || world.stageCleared) {
                    // Game over or stage cleared: stop the loop
                    world.playing = false;
                } else {
                    if (world.stageWon || world.stageLost) {

                        // Frames 1 to 4 after an end flag still repaint the last scene; the pools
                        // are emptied on the fifth.
                        stallCount++;
                        if (stallCount >= 5) {
                            stallCount = 0;
                            // Return all active entities to their pools when stage ends
                            for (i = world.playerBullets.size() - 1; i >= 0; i--) {
                                b = (Projectile)world.playerBullets.elementAt(i);
                                world.playerBullets.removeElementAt(i);
                                // playerBullets entries go back through addPlayerBullet and
                                // enemyBullets entries through addEnemyBullet, the same pairing the
                                // per-frame cleanup uses.
                                world.addPlayerBullet(b);
                            }
                            for (i = world.enemyBullets.size() - 1; i >= 0; i--) {
                                b = (Projectile)world.enemyBullets.elementAt(i);
                                world.enemyBullets.removeElementAt(i);
                                world.addEnemyBullet(b);
                            }
                            for (i = world.enemyTanks.size() - 1; i >= 0; i--) {
                                et = (EnemyTank)world.enemyTanks.elementAt(i);
                                world.enemyTanks.removeElementAt(i);
                                world.addEnemyTank(et);
                            }
                            for (i = world.activeEffects.size() - 1; i >= 0; i--) {
                                fx = (AnimatedEffect)world.activeEffects.elementAt(i);
                                world.activeEffects.removeElementAt(i);
                                world.addEffect(fx);
                            }
                            // stageWon wins: if both flags are set, the stage counts as cleared
                            // rather than lost.
                            if (world.stageWon) {
                                // Stage ended
                                world.stageCleared = true;
                            } else {
                                // Player tank destroyed: game over
                                world.gameOver = true;
                            }
                        }

                    } else {

                        // === Projectile movement ===
                        synchronized(world) {

                            // Forward projectiles move before backward ones, so in a head-on
                            // meeting the forward one's hit test runs first.
                            for (i = world.playerBullets.size() - 1; i >= 0; i--) {
                                b = (Projectile)world.playerBullets.elementAt(i);
                                b.advanceForward();
                            }

                            for (i = world.enemyBullets.size() - 1; i >= 0; i--) {
                                b = (Projectile)world.enemyBullets.elementAt(i);
                                b.advanceBackward();
                            }

                            // === Player tank movement ===
                            world.player.update();

                            // === Enemy AI and movement ===
                            for (i = world.enemyTanks.size() - 1; i >= 0; i--) {
                                // Dead enemies are skipped here but stay in the list until the
                                // cleanup pass below.
                                et = (EnemyTank)world.enemyTanks.elementAt(i);
                                if (et.alive) {
                                    et.update();
                                }
                            }

                            // === Effect animations ===
                            for (i = world.activeEffects.size() - 1; i >= 0; i--) {
                                fx = (AnimatedEffect)world.activeEffects.elementAt(i);
                                if (fx.alive) {
                                    fx.update();
                                }
                            }

                            // === Enemy spawning ===
                            et = world.spawnEnemy();
                            if (et != null) {
                                world.enemyTanks.addElement(et);
                            }

                            // === Cleanup: return dead projectiles to their pools ===
                            for (i = world.playerBullets.size() - 1; i >= 0; i--) {
                                b = (Projectile)world.playerBullets.elementAt(i);
                                if (!b.alive) {
                                    // Only for positions inside the 80x80 map
                                    if (b.tileX > 0 && b.tileY > 0 && b.tileX < 80 && b.tileY < 80) {
                                        world.spawnBulletBurst(b.tileX, b.tileY);
                                    }
                                    world.playerBullets.removeElementAt(i);
                                    world.addPlayerBullet(b);
                                }
                            }

                            for (i = world.enemyBullets.size() - 1; i >= 0; i--) {
                                b = (Projectile)world.enemyBullets.elementAt(i);
                                if (!b.alive) {
                                    if (b.tileX > 0 && b.tileY > 0 && b.tileX < 80 && b.tileY < 80) {
                                        world.spawnBulletBurst(b.tileX, b.tileY);
                                    }
                                    world.enemyBullets.removeElementAt(i);
                                    world.addEnemyBullet(b);
                                }
                            }

                            for (i = world.enemyTanks.size() - 1; i >= 0; i--) {
                                et = (EnemyTank)world.enemyTanks.elementAt(i);
                                if (!et.alive) {
                                    // Each removed tank calls spawnExplosion at its position and
                                    // lowers both enemiesLeft and activeEnemies by one.
                                    world.spawnExplosion(et.tileX, et.tileY);
                                    world.enemyTanks.removeElementAt(i);
                                    world.addEnemyTank(et);
                                    world.enemiesLeft--;
                                    world.activeEnemies--;
                                }
                            }

                            for (i = world.activeEffects.size() - 1; i >= 0; i--) {
                                fx = (AnimatedEffect)world.activeEffects.elementAt(i);
                                if (!fx.alive) {
                                    world.activeEffects.removeElementAt(i);
                                    world.addEffect(fx);
                                }
                            }

                            // These run last inside the lock, after all moves and removals, so
                            // they see this tick's final positions.
                            world.updateCamera();
                            world.collectVisible();
                        }

                        // Check win/lose conditions after processing
                        if (world.spawnWaiting && world.enemyTanks.size() == 0) {
                            world.stageWon = true; // All enemies defeated
                        }
                        // A dead player sets stageLost, which the ending branch above treats as a
                        // loss on later frames, and spawnExplosion is called at the player's cell.
                        if (!world.player.alive) {
                            world.stageLost = true; // Player tank destroyed
                            world.spawnExplosion(world.player.tileX, world.player.tileY);
                        }
                    }
                }

            } else {
                // Stage not ready yet: only update the camera
                world.updateCamera();
            }

            // Render current frame to screen
            canvas.repaint();

            // Frame timing: each frame lasts at least 200ms
            frameEnd = System.currentTimeMillis();
            // Example: a 70ms frame sleeps 130ms, while a 250ms frame does not sleep, so slow
            // frames are never made up.
            frameTime = frameEnd - frameStart;
            if (frameTime < 200) {
                frameTime = 200 - frameTime;
                try {
                    // An interrupted sleep is ignored, so that frame simply ends early.
                    Thread.sleep(frameTime);
                } catch (InterruptedException ex) {
                }
            }
        }

        // === Thread exit: return all entities to their pools ===
        for (i = world.playerBullets.size() - 1; i >= 0; i--) {
            b = (Projectile)world.playerBullets.elementAt(i);
            world.playerBullets.removeElementAt(i);
            world.addPlayerBullet(b);
        }

        for (i = world.enemyBullets.size() - 1; i >= 0; i--) {
            b = (Projectile)world.enemyBullets.elementAt(i);
            world.enemyBullets.removeElementAt(i);
            world.addEnemyBullet(b);
        }

        for (i = world.enemyTanks.size() - 1; i >= 0; i--) {
            et = (EnemyTank)world.enemyTanks.elementAt(i);
            world.enemyTanks.removeElementAt(i);
            world.addEnemyTank(et);
        }

        for (i = world.activeEffects.size() - 1; i >= 0; i--) {
            fx = (AnimatedEffect)world.activeEffects.elementAt(i);
            world.activeEffects.removeElementAt(i);
            world.addEffect(fx);
        }
    }
}
