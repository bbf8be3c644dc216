/*
 * Drives a launched game through Phone from a stage's intro through play, the pause menu, a stage
 * clear and game over, asserting on TankWorld and GameCanvas fields after key presses. The stage
 * loop runs on its own thread, so tests wait on it with Phone.ticks or Phone.waitFor, and they
 * hold the world's monitor while they put bullets into its lists. endLoop stops that loop and
 * resets the static music flag so that neither carries into the next test.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/** Jobs 7 to 11: start a stage, play, the pause menu, stage clear and game over. */
public class GameTest {
    private Phone phone;

    @After
    public void endLoop() {
        // phone stays null when the Phone constructor throws, and the guard keeps cleanup from
        // hiding that failure behind a NullPointerException.
        if (phone != null) phone.stop();
        GameCanvas.soundOn = false;
    }

    @Test
    public void startingAStageShowsItsIntroThenRunsIt() throws Exception {
        phone = new Phone();
        // startStage presses SELECT once, so the stage sits on its intro and stageReady stays
        // false until the second SELECT below.
        TankWorld world = phone.startStage(1);
        assertFalse(world.inMainMenu);
        assertTrue(world.showingIntro);
        assertFalse(world.stageReady);
        assertEquals(15, world.mapTiles.length);
        assertEquals(6, world.enemiesLeft);
        assertEquals(12, world.player.tileX);
        assertEquals(58, world.player.tileY);
        phone.press(Phone.SELECT);
        assertTrue(world.stageReady);
        phone.ticks(2);
    }

    @Test(timeout = 20000)
    public void aStageFileMayEndWithoutANewline() throws Exception {
        phone = new Phone();
        TankWorld world = phone.startStage(0);
        assertTrue(world.showingIntro);
        assertEquals(1, world.collisionMap[78][78]);
    }

    @Test
    public void playSteersFiresAndMeetsEnemies() throws Exception {
        phone = new Phone();
        final TankWorld world = phone.startStage(1);
        // SELECT leaves the intro and RIGHT steers; after the release the tank still faces 3 but
        // its direction is 0, having moved only along x from column 12.
        phone.press(Phone.SELECT, Phone.RIGHT);
        phone.ticks(3);
        phone.canvas.keyReleased(Phone.RIGHT);
        assertEquals(3, world.player.facing);
        assertEquals(0, world.player.direction);
        assertTrue(world.player.tileX > 12);
        assertEquals(58, world.player.tileY);
        // During play SELECT sets autoFire, so shots come without further keys; the one checked
        // leaves in the facing direction 3.
        phone.press(Phone.SELECT);
        assertTrue(world.player.autoFire);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return world.playerBullets.size() > 0 && world.enemyTanks.size() > 0;
            }
        }, 5000);
        Projectile shot = (Projectile) world.playerBullets.elementAt(0);
        assertEquals(3, shot.direction);

        Image screen = Image.createImage(176, 220);
        // Painting under the world's monitor keeps any code that synchronizes on the world from
        // changing it mid-frame.
        synchronized (world) {
            phone.canvas.serviceRepaints();
            phone.canvas.paint(screen.getGraphics());
        }
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, 36, 6, 1, 1);
        assertEquals("health bar", 0x00ff00, pixel[0] & 0xffffff);
        // The mask drops alpha; the radar dot sits at x = 106 + tileX / 4, so a tank at column 16
        // is looked for at (110, 198).
        screen.getRGB(pixel, 0, 1, 106 + world.player.tileX / 4, 198, 1, 1);
        assertEquals("tank on the radar", 0xffff00, pixel[0] & 0xffffff);
    }

    @Test
    public void pauseMenuContinuesSetsMusicAndLeavesTheStage() throws Exception {
        phone = new Phone();
        final TankWorld world = phone.startStage(1);
        phone.press(Phone.SELECT, Phone.SOFT_LEFT);
        assertFalse(world.stageReady);
        // The pause lets a tick already under way finish before the count is sampled, so the later
        // equality shows the loop standing still while paused.
        Thread.sleep(400);
        int tick = world.tickCount;
        // DOWN and SELECT open the settings from the pause menu, where LEFT turns music on.
        phone.press(Phone.DOWN, Phone.SELECT, Phone.LEFT);
        assertTrue(GameCanvas.soundOn);
        phone.press(Phone.SOFT_LEFT);
        assertFalse(phone.canvas.inSettings);
        Thread.sleep(400);
        assertEquals(tick, world.tickCount);
        // UP goes back to the first item, continue, which makes the stage ready again.
        phone.press(Phone.UP, Phone.SELECT);
        assertTrue(world.stageReady);
        phone.ticks(2);

        // Two DOWNs reach the third pause item, which leaves for the main menu; the wait then
        // passes once no GameLoop thread holds this world.
        phone.press(Phone.SOFT_LEFT, Phone.DOWN, Phone.DOWN, Phone.SELECT);
        assertTrue(world.inMainMenu);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                for (Thread thread : Thread.getAllStackTraces().keySet()) {
                    if (thread instanceof GameLoop && ((GameLoop) thread).world == world) return false;
                }
                return true;
            }
        }, 2000);
    }

    @Test
    public void killingTheLeaderClearsStageOneAndAKeyStartsStageTwo() throws Exception {
        phone = new Phone();
        final TankWorld world = phone.startStage(1);
        phone.press(Phone.SELECT);
        final EnemyTank[] leader = new EnemyTank[1];
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                synchronized (world) {
                    for (int i = 0; i < world.enemyTanks.size(); i++) {
                        EnemyTank enemy = (EnemyTank) world.enemyTanks.elementAt(i);
                        if (enemy.kind == 8) leader[0] = enemy;
                    }
                }
                return leader[0] != null;
            }
        }, 15000);
        // Each round takes a pooled player bullet, places it two columns right of the leader
        // heading left (direction 1) with attack 11, and lets a tick pass; when the pool is empty
        // it only waits.
        while (leader[0].alive) {
            synchronized (world) {
                Projectile shot = world.takePlayerBullet();
                if (shot != null) {
                    shot.fire(leader[0].tileX + 2, leader[0].tileY, 11, world, 1);
                    world.playerBullets.addElement(shot);
                }
            }
            phone.ticks(1);
        }
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return world.stageCleared;
            }
        }, 5000);
        phone.press(Phone.SELECT);
        assertEquals(2, world.stage);
        assertTrue(world.showingIntro);
        assertEquals(8, world.enemiesLeft);
    }

    @Test
    public void losingTheTankEndsTheGameAndAKeyGoesBackToTheMenu() throws Exception {
        phone = new Phone();
        final TankWorld world = phone.startStage(1);
        phone.press(Phone.SELECT);
        // Enemy bullets appear two rows above the tank heading down (direction 4) until a hit ends
        // it; the check after shows a kill leaves health below zero.
        while (world.player.alive) {
            synchronized (world) {
                Projectile shot = world.takeEnemyBullet();
                if (shot != null) {
                    shot.fire(world.player.tileX, world.player.tileY - 2, 11, world, 4);
                    world.enemyBullets.addElement(shot);
                }
            }
            phone.ticks(1);
        }
        assertTrue(world.player.health < 0);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return world.gameOver;
            }
        }, 5000);
        phone.press(Phone.SELECT);
        assertTrue(world.inMainMenu);
        assertEquals(0, world.menuState);
    }
}
