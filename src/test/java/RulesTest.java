/*
 * The helpers build the cases: enemy takes the first pooled EnemyTank and registers it, and shot
 * fires a pooled player bullet with attack 11. Directions in the checks are 1 left, 2 up toward
 * lower rows, 3 right and 4 down. Tests that need the loop press SELECT to leave the intro and
 * change the world only while holding its monitor; endLoop stops the loop of the last Phone
 * started.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/**
 * The rules the stages rest on. Most run on a stage held on its intro, where the loop leaves the
 * world alone, and call the world's own code directly.
 */
public class RulesTest {
    private Phone phone;

    @After
    public void endLoop() {
        if (phone != null) phone.stop();
    }

    private TankWorld stage(int stage) throws Exception {
        phone = new Phone();
        return phone.startStage(stage);
    }

    private EnemyTank enemy(TankWorld world, int x, int y, int kind) {
        // Needs a tank left in the pool; setup resets its state, health and stats for the given
        // kind.
        EnemyTank enemy = (EnemyTank) world.enemyTankPool.elementAt(0);
        world.enemyTankPool.removeElementAt(0);
        enemy.setup(x, y, kind, world);
        world.enemyTanks.addElement(enemy);
        return enemy;
    }

    private Projectile shot(TankWorld world, int x, int y, int direction) {
        Projectile shot = world.takePlayerBullet();
        shot.fire(x, y, 11, world, direction);
        world.playerBullets.addElement(shot);
        return shot;
    }

    private void waitForStageCleared(final TankWorld world) throws InterruptedException {
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return world.stageCleared;
            }
        }, 5000);
    }

    @Test
    public void tanksStopAtWallsAndTheMapEdge() throws Exception {
        TankWorld world = stage(1);
        world.player.direction = 4;
        assertFalse(world.canMove(world.player));
        world.player.direction = 1;
        assertTrue(world.canMove(world.player));
        // The wall at tile (2, 7) holds cells 9..11 x 28..30; a speed-2 tank looks two rows ahead.
        EnemyTank tank = enemy(world, 10, 34, 7);
        tank.direction = 2;
        assertFalse(world.canMove(tank));
        tank.direction = 3;
        assertTrue(world.canMove(tank));
        // One cell from an edge, the second cell a speed-2 tank looks at is off the grid.
        EnemyTank fast = enemy(world, 4, 4, 7);
        // Kind 7 moves two cells a step, so at column 4 heading left both cells are on the grid
        // and at column 3 the second is not; rows behave alike, as do column and row 57 toward the
        // far edges.
        fast.direction = 1;
        assertTrue(world.canMove(fast));
        fast.tileX = 3;
        assertFalse(world.canMove(fast));
        fast.tileY = 3;
        fast.direction = 2;
        assertFalse(world.canMove(fast));
        fast.tileX = 57;
        fast.tileY = 57;
        fast.direction = 3;
        assertFalse(world.canMove(fast));
        fast.direction = 4;
        assertFalse(world.canMove(fast));
    }

    @Test
    public void shotsBreakBricksStopAtWallsAndCrossRivers() throws Exception {
        TankWorld world = stage(1);
        // One forward step from row 12 reaches the brick in tile (2, 2): the shot dies, the tile
        // becomes 10 and cell (9, 8) opens. A wall keeps value 17 and its cell, while a river lets
        // the shot through, six rows up to 18.
        Projectile brick = shot(world, 10, 12, 2);
        brick.advanceForward();
        assertFalse(brick.alive);
        assertEquals(10, world.mapTiles[2][2]);
        assertEquals(0, world.collisionMap[9][8]);

        Projectile wall = shot(world, 38, 12, 2);
        wall.advanceForward();
        assertFalse(wall.alive);
        assertEquals(17, world.mapTiles[9][2]);
        assertEquals(1, world.collisionMap[38][8]);

        Projectile river = shot(world, 22, 24, 2);
        river.advanceForward();
        assertTrue(river.alive);
        assertEquals(18, river.tileY);
        assertEquals(25, world.mapTiles[5][5]);
    }

    @Test
    public void shotsDamageByAttackLessArmorAndAKillFreesTheCells() throws Exception {
        TankWorld world = stage(1);
        EnemyTank leader = enemy(world, 30, 50, 8);
        // The shot starts two columns right of the leader heading left and reaches it in one step;
        // the leader takes damage but lives.
        shot(world, 32, 50, 1).advanceForward();
        assertEquals(11 - (4 - 1), leader.health);
        assertTrue(leader.alive);

        EnemyTank tank = enemy(world, 50, 50, 5);
        // A kind-5 tank at (50, 50) fills cells from 48 to 51 on each axis; its kill leaves health
        // -1 and clears both corners.
        assertEquals(1, world.collisionMap[48][48]);
        shot(world, 52, 50, 1).advanceForward();
        assertEquals(3 - 4, tank.health);
        assertFalse(tank.alive);
        assertEquals(0, world.collisionMap[48][48]);
        assertEquals(0, world.collisionMap[51][51]);
    }

    @Test
    public void enemiesEnterOnTheSchedule() throws Exception {
        TankWorld world = stage(1);
        // Each call stands for one tick: the first enemy, kind 5, comes on the 8th and the kind-8
        // leader on the 24th at (46, 58).
        for (int tick = 1; tick < 8; tick++) assertNull(world.spawnEnemy());
        EnemyTank first = world.spawnEnemy();
        assertEquals(5, first.kind);
        assertTrue(first.alive);
        for (int tick = 9; tick < 24; tick++) assertNull(world.spawnEnemy());
        EnemyTank leader = world.spawnEnemy();
        assertEquals(8, leader.kind);
        assertEquals(46, leader.tileX);
        assertEquals(58, leader.tileY);
        // An entry at minute 1, second 30 is due at 90 seconds.
        world.enemySpawnTable[2][1] = 1;
        world.enemySpawnTable[2][2] = 30;
        // With 8 ticks to a second, 90 seconds is tick 720; starting two short, the first call is
        // not yet due and the second is.
        world.tickCount = 8 * 90 - 2;
        assertNull(world.spawnEnemy());
        assertNotNull(world.spawnEnemy());
        // After the 25th enemy the table is done.
        world.spawnIndex = 25;
        assertNull(world.spawnEnemy());
        assertTrue(world.spawnWaiting);
    }

    @Test
    public void stagesThreeAndFourReplayTheirSchedule() throws Exception {
        TankWorld world = stage(3);
        // From entry 14 at tick 480, spawning an enemy sends the index back to 2 and the tick
        // count to 0, and the schedule stops waiting.
        world.spawnIndex = 14;
        world.tickCount = 8 * 60;
        assertNotNull(world.spawnEnemy());
        assertEquals(2, world.spawnIndex);
        assertEquals(0, world.tickCount);
        assertFalse(world.spawnWaiting);
    }

    @Test
    public void killingEveryEnemyClearsStageTwo() throws Exception {
        final TankWorld world = stage(2);
        phone.press(Phone.SELECT);
        synchronized (world) {
            // Skips ahead to 60 seconds so the schedule runs sooner; each poll then sets every
            // present enemy's health to -1 until the stage is won.
            world.tickCount = 8 * 60;
        }
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                synchronized (world) {
                    for (int i = 0; i < world.enemyTanks.size(); i++) {
                        ((EnemyTank) world.enemyTanks.elementAt(i)).health = -1;
                    }
                }
                return world.stageWon;
            }
        }, 10000);
        assertTrue(world.spawnWaiting);
        assertEquals(0, world.enemiesLeft);
        waitForStageCleared(world);
    }

    @Test
    public void reachingTheNorthEastAreaClearsStageThree() throws Exception {
        TankWorld world = stage(3);
        world.player.tileX = 64;
        world.player.tileY = 40;
        world.player.direction = 2;
        // Heading up from (64, 40), one update does not win; from row 26 it does.
        world.player.update();
        assertFalse(world.stageWon);
        world.player.tileY = 26;
        world.player.update();
        assertTrue(world.stageWon);
    }

    @Test
    public void shootingTheBaseClearsStageFourAndEndsTheGame() throws Exception {
        TankWorld world = stage(4);
        Projectile enemyShot = world.takeEnemyBullet();
        // An enemy shot two steps from the base survives and leaves base tile (10, 6) at 14; it is
        // then handed to the world through addEnemyBullet.
        enemyShot.fire(42, 30, 11, world, 2);
        enemyShot.advanceBackward();
        enemyShot.advanceBackward();
        assertTrue(enemyShot.alive);
        assertEquals(14, world.mapTiles[10][6]);
        world.addEnemyBullet(enemyShot);

        phone.press(Phone.SELECT);
        synchronized (world) {
            // A player shot heading up from row 34 turns the base tile to 30 and clears the stage;
            // SELECT then goes to the main menu with the stage back at 1.
            shot(world, 42, 34, 2);
        }
        waitForStageCleared(world);
        assertEquals(30, world.mapTiles[10][6]);
        phone.press(Phone.SELECT);
        assertTrue(world.inMainMenu);
        assertEquals(1, world.stage);
    }

    @Test
    public void onlyStagesThreeAndFourRunOutOfTime() throws Exception {
        TankWorld world = stage(1);
        // On stage 1 an empty clock does not lose the stage after a spawn step; on stage 3, with
        // the loop running, it ends the game while the player still lives.
        world.timeLeft = 0;
        world.spawnEnemy();
        assertFalse(world.stageLost);
        phone.stop();

        final TankWorld timed = stage(3);
        phone.press(Phone.SELECT);
        synchronized (timed) {
            timed.timeLeft = 0;
        }
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return timed.gameOver;
            }
        }, 5000);
        assertTrue(timed.player.alive);
    }
}
