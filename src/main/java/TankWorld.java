/*
 * Holds the state of an isometric tank game and the rules that act on it. The constructor loads
 * the first images and fills object pools. startGame calls loadStage, which parses a stage file
 * into a spawn schedule and a tile map and then derives a finer collision grid from the map.
 * spawnEnemy advances a tick clock and takes tanks from the pool when their scheduled time
 * arrives. canMove tests sprites against the collision grid, and updateCamera and collectVisible
 * project grid positions to isometric pixels and cull what is off screen. The take and add methods
 * move reusable objects out of and back into the pools, so little is allocated during play.
 */
import java.io.InputStreamReader;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

public final class TankWorld {
  public int spawnTotal = 0;

  public int spawnStep = 0;

  public int[] spawnSlots = new int[2];

  public int[] spawnCounts = new int[2];

  public int pauseTicks = 0;

  public int gameMode;

  /**
   * Static, so every instance shares it. The constructor copies it from GameCanvas.screenWidth,
   * and collectVisible uses it as the right edge of the culling window.
   */
  public static int viewWidth;

  public static int viewHeight;

  /**
   * Copied from GameCanvas.halfWidth. updateCamera keeps worldX at least this far from both world
   * edges, and subtracts it from worldX to get cameraX.
   */
  public static int borderMarginX;

  public static int borderMarginY;

  public int activeEnemies = 0;

  /**
   * Left edge of the view in projected world pixels, set by updateCamera. collectVisible measures
   * every sprite's projected position against it.
   */
  public int cameraX;

  public int cameraY;

  /**
   * The player's projected position after clamping, so the view never scrolls past the 1120 by 640
   * world.
   */
  public int worldX;

  public int worldY;

  public Random random = new Random();

  /**
   * collectVisible appends to this and the three lists below. Nothing in this class empties them,
   * so they must be cleared between calls or sprites pile up.
   */
  public Vector visibleEnemies = new Vector();

  public Vector visibleEnemyBullets = new Vector();

  public Vector visiblePlayerBullets = new Vector();

  public Vector visibleEffects = new Vector();

  public boolean spawnWaiting = false;

  /**
   * Set to the stage file's enemy count by loadStage. spawnEnemy does not change it.
   */
  public int enemiesLeft = 0;

  public TankMidlet midlet = null;

  /**
   * Indexed [x][y], with tile codes from 10 to 40 read by loadStage. It is 15x15 for stages 1 and
   * 2 and 20x20 otherwise.
   */
  public byte[][] mapTiles;

  /**
   * Four cells per map tile on each axis, indexed [x][y], where non-zero means blocked. It stays
   * null until a stage has loaded, so canMove must not run before that.
   */
  public byte[][] collisionMap;

  /**
   * Each cell gets 0 to 3 from fillRandomMap after every successful stage load.
   */
  public byte[][] randomMap = new byte[20][35];

  /**
   * One row per scheduled enemy: type, minute, second. Rows past the stage's enemy count hold -1,
   * which spawnEnemy treats as the end of the schedule.
   */
  public byte[][] enemySpawnTable = new byte[25][3];

  /**
   * Row of enemySpawnTable that spawnEnemy checks next. In stages 3 and 4 it is rewound to 2 after
   * the fifteenth spawn.
   */
  public int spawnIndex;

  /**
   * Set to 1000 by loadStage. In stages 3 and 4, spawnEnemy takes one off per call and flags
   * stageLost once it drops below zero.
   */
  public int timeLeft;

  /**
   * Jagged array with one row per image group. The constructor fixes the row lengths, and rows 17
   * to 19 are never allocated.
   */
  public Image[][] images = null;

  public MovingPiece player = null;

  /**
   * Idle objects wait in the pools. The take methods remove element 0 and the add methods append,
   * so objects are reused rather than allocated during play.
   */
  public Vector enemyTankPool = null;

  public Vector enemyBulletPool = null;

  public Vector playerBulletPool = null;

  public Vector effectPool = null;

  /**
   * The active lists read by collectVisible. This class only creates them empty, in the
   * constructor and in resetPools.
   */
  public Vector enemyTanks = null;

  public Vector enemyBullets = null;

  public Vector playerBullets = null;

  public Vector activeEffects = null;

  /**
   * Raised by each spawnEnemy call and wrapped to 0 past 300000. Dividing it by 8 gives the spawn
   * clock in seconds.
   */
  public int tickCount = 0;

  public boolean playing = false;

  public boolean stageReady = false;

  public boolean showingIntro = false;

  public boolean stageWon = false;

  public boolean stageLost = false;

  public boolean gameOver = false;

  public boolean stageCleared = false;

  public boolean inMainMenu = false;

  public int stage = 1;

  public int menuState;

  public int menuIndex;

  /**
   * Copies the screen metrics into the static fields, starts the music, loads the images needed
   * first, fills the pools, and finishes in the main menu.
   */
  public TankWorld(TankMidlet midlet) {
    this.midlet = midlet;
    viewWidth = GameCanvas.screenWidth;
    viewHeight = GameCanvas.screenHeight;
    borderMarginX = GameCanvas.halfWidth;
    borderMarginY = GameCanvas.halfHeight;

    // Any failure to start the music is ignored, and construction continues without sound.
    if (GameCanvas.soundOn) {
      try {
        TankMidlet.music.start();
      } catch (Exception e) {
      }
    }

    try {
      // Only the row lengths are fixed here. Slots left null stay null until a load method fills
      // them.
      this.images = new Image[20][];
      this.images[0] = new Image[8];
      this.images[1] = new Image[8];
      this.images[2] = new Image[8];
      this.images[3] = new Image[8];
      this.images[4] = new Image[8];
      this.images[5] = new Image[2];
      this.images[6] = new Image[2];
      this.images[7] = new Image[2];
      this.images[8] = new Image[9];
      this.images[9] = new Image[24];
      this.images[10] = new Image[4];
      this.images[11] = new Image[22];
      this.images[12] = new Image[13];
      this.images[13] = new Image[7];
      this.images[14] = new Image[4];
      this.images[15] = new Image[4];
      this.images[16] = new Image[20];

      this.images[0][0] = Image.createImage("/tank/tank1/tank1_1.png");
      this.images[0][1] = Image.createImage("/tank/tank1/tank1_2.png");
      this.images[0][2] = Image.createImage("/tank/tank1/tank1_3.png");
      this.images[0][3] = Image.createImage("/tank/tank1/tank1_4.png");
      this.images[0][4] = Image.createImage("/tank/tank1/tank1_5.png");
      this.images[0][5] = Image.createImage("/tank/tank1/tank1_6.png");
      this.images[0][6] = Image.createImage("/tank/tank1/tank1_7.png");
      this.images[0][7] = Image.createImage("/tank/tank1/tank1_8.png");

      this.images[3][0] = Image.createImage("/tank/tank4/tank1_1.png");
      this.images[3][1] = Image.createImage("/tank/tank4/tank1_2.png");
      this.images[3][2] = Image.createImage("/tank/tank4/tank1_3.png");
      this.images[3][3] = Image.createImage("/tank/tank4/tank1_4.png");
      this.images[3][4] = Image.createImage("/tank/tank4/tank1_5.png");
      this.images[3][5] = Image.createImage("/tank/tank4/tank1_6.png");
      this.images[3][6] = Image.createImage("/tank/tank4/tank1_7.png");
      this.images[3][7] = Image.createImage("/tank/tank4/tank1_8.png");

      this.images[11][2] = Image.createImage("/menu/start/start1.png");
      this.images[11][15] = Image.createImage("/menu/start/small_window.png");
      this.images[11][18] = Image.createImage("/menu/start/start_continue.png");
      this.images[11][19] = Image.createImage("/menu/start/start_w_continue.png");
      this.images[11][20] = Image.createImage("/menu/start/jiesu.png");
      this.images[11][21] = Image.createImage("/menu/start/jiesu_w.png");

      this.images[12][11] = Image.createImage("/menu/select/exit_on.png");
      this.images[12][12] = Image.createImage("/menu/select/exit_off.png");

      this.images[16][2] = Image.createImage("/tank/life.png");
      this.images[16][3] = Image.createImage("/tank/tank_di.png");
      this.images[16][4] = Image.createImage("/tank/tank_zhu.png");

      this.images[16][5] = Image.createImage("/zi/0.png");
      this.images[16][6] = Image.createImage("/zi/1.png");
      this.images[16][7] = Image.createImage("/zi/2.png");
      this.images[16][8] = Image.createImage("/zi/3.png");
      this.images[16][9] = Image.createImage("/zi/4.png");
      this.images[16][10] = Image.createImage("/zi/5.png");
      this.images[16][11] = Image.createImage("/zi/6.png");
      this.images[16][12] = Image.createImage("/zi/7.png");
      this.images[16][13] = Image.createImage("/zi/8.png");
      this.images[16][14] = Image.createImage("/zi/9.png");
    } catch (Exception e) {
      // Any Exception stops loading at that image, leaving later slots null, and shows an alert
      // with the free heap. An OutOfMemoryError is an Error, not an Exception, so it skips the
      // alert and is swallowed.
      Display.getDisplay(this.midlet).setCurrent(new Alert("out of memory" + String.valueOf(Runtime.getRuntime().freeMemory())));
    } catch (OutOfMemoryError e) {
    }

    // Created once here. loadStage calls its setup to place it for each stage.
    this.player = new MovingPiece();
    // The capacity is only a starting size; the Vector grows to hold all 10 tanks.
    this.enemyTankPool = new Vector(6);

    int i;
    for (i = 0; i < 10; ++i) {
      this.enemyTankPool.addElement(new EnemyTank());
    }

    this.enemyBulletPool = new Vector(10);

    for (i = 0; i < 15; ++i) {
      this.enemyBulletPool.addElement(new Projectile());
    }

    this.playerBulletPool = new Vector(5);

    for (i = 0; i < 5; ++i) {
      this.playerBulletPool.addElement(new Projectile());
    }

    this.effectPool = new Vector(10);

    for (i = 0; i < 15; ++i) {
      this.effectPool.addElement(new AnimatedEffect());
    }

    // Active lists start empty and are filled by code outside this class as objects leave the
    // pools.
    this.enemyTanks = new Vector();
    this.enemyBullets = new Vector();
    this.playerBullets = new Vector();
    this.activeEffects = new Vector();
    this.spawnSlots[0] = 0;
    this.spawnSlots[1] = 0;
    this.spawnCounts[0] = 0;
    this.spawnCounts[1] = 0;
    // The world starts in the menu state. startGame clears this flag.
    this.inMainMenu = true;
  }

  public final void startGame() {
    // Stage n reads "stageN0.dat", so stage 1 loads stage10.dat. The boolean result is not
    // checked. playing is set after the call because loadStage clears it.
    this.loadStage(this.stage * 10);
    this.playing = true;
    this.inMainMenu = false;
    GameLoop loop = new GameLoop(this.midlet);
    loop.start();
  }

  /**
   * Resets the per-stage state, then reads "stage" plus stageId plus ".dat" from the class's
   * resources and fills the spawn table and the map. It returns false on the first bad or missing
   * value, and then randomMap and collisionMap are not rebuilt.
   */
  private boolean loadStage(int stageId) {
    this.tickCount = 0;
    this.playing = false;

    try {
      // Loads the title image for the new stage and drops the previous one. Stage 1 drops stage
      // 4's title, so a game restarted after stage 4 does not keep it.
      switch (stageId) {
        case 10:
          this.images[16][18] = null;
          this.images[16][15] = Image.createImage("/zi/stage1.png");
          break;
        case 20:
          this.images[16][15] = null;
          this.images[16][16] = Image.createImage("/zi/stage2.png");
          break;
        case 30:
          this.images[16][16] = null;
          this.images[16][17] = Image.createImage("/zi/stage3.png");
          break;
        case 40:
          this.images[16][17] = null;
          this.images[16][18] = Image.createImage("/zi/stage4.png");
      }
    } catch (Exception e) {
    }

    // All win and loss flags and the spawn progress are reset before the file is read. A failed
    // read therefore still leaves a fresh, empty stage state.
    this.stageReady = false;
    this.showingIntro = true;
    this.timeLeft = 1000;
    this.stageWon = false;
    this.stageLost = false;
    this.gameOver = false;
    this.stageCleared = false;
    this.spawnIndex = 0;
    this.spawnWaiting = false;
    this.activeEnemies = 0;

    InputStreamReader reader = null;
    try {
      // Every value in the stage file is one character offset by 32; lines end with '\n', and the
      // last line may end at the end of the file.
      reader = new InputStreamReader(this.getClass().getResourceAsStream("stage" + stageId + ".dat"));
      int character;
      // The first character of the file is the enemy count. For example, '%' (37) gives 5. A count
      // below 1 schedules nothing, and one above 25 would overflow enemySpawnTable, so it aborts
      // the load.
      int enemyCount = (reader.read() - 32);
      if (enemyCount > 25) {
        throw new Exception("Too many line in enemy number!");
      }

      // Skips whatever else is on the count line, up to '\n' or end of file.
      while ((character = reader.read()) != 10 && character != -1) {
      }

      // Marks every row as unused first, so rows from a previous stage cannot be mistaken for
      // scheduled enemies.
      for (int row = 0; row < 25; ++row) {
        this.enemySpawnTable[row][2] = -1;
        this.enemySpawnTable[row][1] = -1;
        this.enemySpawnTable[row][0] = -1;
      }

      this.enemiesLeft = enemyCount;
      int t = 0;

      // One line per enemy: type, minute, second.
      while (true) {
        if (t >= enemyCount) {
          break;
        }

        int type;
        // Types outside 1 to 15 abort the whole load. An early end of file reads as -1, which
        // gives -33 and fails here too.
        if ((type = reader.read() - 32) >= 1 && type <= 15) {
          System.out.print("type= " + type);
          int minute;
          // The minute must be 0 to 5 and the second 0 to 59, so the latest possible spawn is
          // 5:59, or tick 2872 on the spawn clock.
          if ((minute = reader.read() - 32) < 0 || minute > 5) {
            throw new Exception("minute exception! ");
          }

          int second;
          if ((second = reader.read() - 32) < 0 || second > 59) {
            throw new Exception("second exception! ");
          }

          this.enemySpawnTable[t][0] = (byte) type;
          this.enemySpawnTable[t][1] = (byte) minute;
          this.enemySpawnTable[t][2] = (byte) second;

          while ((character = reader.read()) != 10 && character != -1) {
          }

          ++t;
        } else {
          throw new Exception("type exception! ");
        }
      }

      // Stages 1 and 2 use a 15x15 map with a 60x60 collision grid, and later stages use 20x20
      // with 80x80. The player's start cell depends on the stage and always sits near the bottom
      // of the grid.
      if (this.stage == 1 || this.stage == 2) {
        this.mapTiles = new byte[15][15];
        this.collisionMap = new byte[60][60];
        if (this.stage == 1) {
          this.player.setup(12, 58, 1, this);
        } else {
          this.player.setup(32, 58, 1, this);
        }
      } else {
        this.mapTiles = new byte[20][20];
        this.collisionMap = new byte[80][80];
        this.player.setup(12, 78, 1, this);
      }

      // The map follows the schedule as one file line per y row, each holding mapTiles.length tile
      // characters. Stage 1 reads 15 lines of 15 characters, and anything after them on a line is
      // skipped.
      for (int y = 0; y < this.mapTiles[0].length; ++y) {
        for (int x = 0; x < this.mapTiles.length; ++x) {
          int tile;
          // A code outside 10 to 40, including end of file, aborts the load. The message carries
          // the coordinates and the bad value.
          if ((tile = reader.read() - 32) >= 10 && tile <= 40) {
            this.mapTiles[x][y] = (byte) tile;
          } else {
            throw new Exception("map exception! x=" + x + "; y=" + y + " type=" + tile);
          }
        }

        while ((character = reader.read()) != 10 && character != -1) {
        }
      }

      // These are derived only after the whole file has parsed. Before that, the freshly allocated
      // collisionMap is all zero, so nothing blocks.
      reader.close();
      this.fillRandomMap();
      this.buildCollisionMap();
      return true;
    } catch (Exception e) {
      System.out.println("error in initStage(): \n" + e.toString());
      try {
        reader.close();
      } catch (Exception closeError) {
      }
      return false;
    }
  }

  /**
   * Advances the tick clock and the stage timer, then hands out at most one enemy tank per call
   * when the next schedule row is due. The tank is only returned to the caller and is not added to
   * enemyTanks here.
   */
  public final EnemyTank spawnEnemy() {
    EnemyTank enemy = null;

    int seconds;
    int spawnY;
    int index;
    int spawnX;
    ++this.tickCount;
    // Only stages 3 and 4 have a countdown. The 1001st call after loading drives timeLeft to -1
    // and flags stageLost.
    if (this.stage == 4) {
      --this.timeLeft;
      if (this.timeLeft < 0) {
        this.stageLost = true;
      }
    }

    if (this.stage == 3) {
      --this.timeLeft;
      if (this.timeLeft < 0) {
        this.stageLost = true;
      }
    }

    // Wrapping restarts the spawn clock at 0 seconds, so a row due after roughly 625 minutes could
    // never become due.
    if (this.tickCount > 300000) {
      this.tickCount = 0;
    }

    // The spawn clock runs at 8 ticks per second. An entry of minute 1, second 30 becomes due at
    // tick 720 (90 seconds).
    seconds = this.tickCount / 8;
    if ((index = this.spawnIndex) < 30) {
      // Rows past the stage's enemy count hold -1 from loadStage, so reaching one, or the end of
      // the table after 25 enemies, sets spawnWaiting and no further enemy is taken.
      if (index >= this.enemySpawnTable.length || this.enemySpawnTable[index][1] == -1) {
        this.spawnWaiting = true;
      } else if (this.enemySpawnTable[index][1] * 60 + this.enemySpawnTable[index][2] <= seconds && this.enemySpawnTable[index][1] >= 0 && this.enemySpawnTable[index][2] >= 0 && this.activeEnemies < 6 && this.enemyTankPool.size() > 0) {
        enemy = (EnemyTank) this.enemyTankPool.elementAt(0);
        this.enemyTankPool.removeElementAt(0);
        ++this.spawnIndex;
        // The remainder lies in -3 to 3, so its absolute value is 0 to 3. A 0 falls through to
        // each stage's default gate.
        int gate = Math.abs(this.random.nextInt() % 4);

        switch (this.stage) {
          case 1:
            switch (gate) {
              case 1:
                spawnX = 2;
                spawnY = 26;
                break;
              case 2:
                spawnX = 10;
                spawnY = 2;
                break;
              case 3:
                spawnX = 58;
                spawnY = 10;
                break;
              default:
                spawnX = 42;
                spawnY = 58;
            }

            // In stage 1, type 8 always appears at the same cell, whichever gate was drawn.
            if (this.enemySpawnTable[index][0] == 8) {
              spawnX = 46;
              spawnY = 58;
            }
            break;
          case 2:
            switch (gate) {
              case 1:
                spawnX = 6;
                spawnY = 2;
                break;
              case 2:
                spawnX = 30;
                spawnY = 2;
                break;
              case 3:
                spawnX = 54;
                spawnY = 2;
                break;
              default:
                spawnX = 2;
                spawnY = 42;
            }
            break;
          case 3:
            switch (gate) {
              case 1:
                spawnX = 2;
                spawnY = 42;
                break;
              case 2:
                spawnX = 50;
                spawnY = 62;
                break;
              case 3:
                spawnX = 26;
                spawnY = 2;
                break;
              default:
                spawnX = 78;
                spawnY = 22;
            }
            break;
          case 4:
            // Stage 4 redraws the gate with five choices, 0 to 4, and 0 again goes to the default.
            switch (gate = Math.abs(this.random.nextInt() % 5)) {
              case 1:
                spawnX = 2;
                spawnY = 10;
                break;
              case 2:
                spawnX = 2;
                spawnY = 50;
                break;
              case 3:
                spawnX = 78;
                spawnY = 10;
                break;
              case 4:
                spawnX = 42;
                spawnY = 30;
                break;
              default:
                spawnX = 42;
                spawnY = 74;
            }
            break;
          // Any other stage value uses one fixed cell.
          default:
            spawnX = 2;
            spawnY = 26;
        }

        // Gives the tank its position and type from the schedule row.
        enemy.setup(spawnX, spawnY, this.enemySpawnTable[index][0], this);
        ++this.activeEnemies;
        // In stages 3 and 4, the fifteenth spawn rewinds the schedule to row 2 and restarts the
        // clock. A row 2 due at 0:10 then comes due again at tick 80, so enemies keep coming until
        // the timer runs out. This only happens when the stage schedules at least 15 enemies.
        if ((this.stage == 3 || this.stage == 4) && this.spawnIndex == 15) {
          this.spawnIndex = 2;
          this.tickCount = 0;
        }
      }
    }

    return enemy;
  }

  /**
   * Returns null when the pool is empty; addEnemyBullet returns the projectile to it.
   */
  public final Projectile takeEnemyBullet() {
    Projectile projectile = null;
    if (this.enemyBulletPool.size() > 0) {
      projectile = (Projectile) this.enemyBulletPool.elementAt(0);
      this.enemyBulletPool.removeElementAt(0);
    }

    return projectile;
  }

  /**
   * Returns null when the pool is empty; addPlayerBullet returns the projectile to it.
   */
  public final Projectile takePlayerBullet() {
    Projectile projectile = null;
    if (this.playerBulletPool.size() > 0) {
      projectile = (Projectile) this.playerBulletPool.elementAt(0);
      this.playerBulletPool.removeElementAt(0);
    }

    return projectile;
  }

  // Checks the collision cells in front of the sprite; fast sprites also check one cell further.
  public final boolean canMove(Sprite sprite) {
    boolean free = true;
    int gridX = sprite.tileX;
    int gridY = sprite.tileY;
    int direction = sprite.direction;
    int speed = sprite.speed;
    int next;

    // The sprite covers columns gridX-2 to gridX+1 and rows gridY-2 to gridY+1. Each direction
    // tests just the two corner cells of the next column or row. Direction 1 lowers x, 2 lowers y,
    // 3 raises x and 4 raises y; any other value is not checked and returns true.
    switch (direction) {
      case 1:
        // At gridX 2 the next column would be -1, so the move is refused before indexing. The
        // corner rows gridY-2 and gridY+1 are not bounds-checked, so gridY must stay within 2 to
        // height-2.
        if (gridX <= 2) {
          free = false;
          break;
        }

        next = gridX - 3;
        if (this.collisionMap[next][gridY - 2] != 0 || this.collisionMap[next][gridY + 1] != 0) {
          free = false;
        }

        // Only one extra cell is tested, whatever the speed above 1; past the edge counts as
        // blocked.
        if (speed > 1) {
          --next;
          if (next < 0 || this.collisionMap[next][gridY - 2] != 0 || this.collisionMap[next][gridY + 1] != 0) {
            free = false;
          }
        }
        break;
      case 2:
        if (gridY <= 2) {
          free = false;
          break;
        }

        next = gridY - 3;
        if (this.collisionMap[gridX - 2][next] != 0 || this.collisionMap[gridX + 1][next] != 0) {
          free = false;
        }

        if (speed > 1) {
          --next;
          if (next < 0 || this.collisionMap[gridX - 2][next] != 0 || this.collisionMap[gridX + 1][next] != 0) {
            free = false;
          }
        }
        break;
      case 3:
        // On a 60-wide grid, gridX 58 is refused outright. gridX 57 tests column 59, and at speed
        // 2 the extra column 60 is past the edge and blocks.
        if (gridX >= this.collisionMap.length - 2) {
          free = false;
          break;
        }

        next = gridX + 2;
        if (this.collisionMap[next][gridY - 2] != 0 || this.collisionMap[next][gridY + 1] != 0) {
          free = false;
        }

        if (speed > 1) {
          ++next;
          if (next >= this.collisionMap.length || this.collisionMap[next][gridY - 2] != 0 || this.collisionMap[next][gridY + 1] != 0) {
            free = false;
          }
        }
        break;
      case 4:
        if (gridY >= this.collisionMap[0].length - 2) {
          free = false;
          break;
        }

        next = gridY + 2;
        if (this.collisionMap[gridX - 2][next] != 0 || this.collisionMap[gridX + 1][next] != 0) {
          free = false;
        }

        if (speed > 1) {
          ++next;
          if (next >= this.collisionMap[0].length || this.collisionMap[gridX - 2][next] != 0 || this.collisionMap[gridX + 1][next] != 0) {
            free = false;
          }
        }
        break;
      default:
        break;
    }

    return free;
  }

  /**
   * Types not listed, including 9, 10 and 14, get -1.
   */
  public final int healthFor(int type) {
    int health = -1;
    switch (type) {
      case 1:
        health = 10;
        break;
      case 5:
        health = 3;
        break;
      case 6:
        health = 5;
        break;
      case 7:
        health = 3;
        break;
      case 8:
        health = 11;
        break;
      case 9:
      case 10:
      case 14:
      default:
        break;
      case 11:
        health = 1;
        break;
      case 12:
        health = 1;
        break;
      case 13:
        health = 1;
        break;
      case 15:
        health = 7;
        break;
      case 16:
        health = 2;
    }

    return health;
  }

  /**
   * Only types 11 to 13 are listed. Every other type, and type 11 itself, gets the default of 4.
   */
  public static int attackFor(int type) {
    int attack = 4;
    switch (type) {
      case 11:
        attack = 4;
        break;
      case 12:
        attack = 5;
        break;
      case 13:
        attack = 6;
    }

    return attack;
  }

  /**
   * Types not listed get the default of 5.
   */
  public static int fireIntervalFor(int type) {
    int interval = 5;
    switch (type) {
      case 1:
        interval = 2;
        break;
      case 5:
        interval = 13;
        break;
      case 6:
        interval = 13;
        break;
      case 7:
        interval = 20;
        break;
      case 8:
        interval = 6;
    }

    return interval;
  }

  /**
   * Only types 6 and 8 get armour 1; all others get 0.
   */
  public static int armorFor(int type) {
    int armor = 0;
    switch (type) {
      case 1:
        armor = 0;
        break;
      case 5:
        armor = 0;
        break;
      case 6:
        armor = 1;
        break;
      case 7:
        armor = 0;
        break;
      case 8:
        armor = 1;
    }

    return armor;
  }

  /**
   * Unlisted types and type 15 get 0. A speed above 1 makes canMove test one extra cell ahead.
   */
  public static int speedFor(int type) {
    int speed = 0;
    switch (type) {
      case 1:
        speed = 2;
        break;
      case 5:
        speed = 1;
        break;
      case 6:
        speed = 1;
        break;
      case 7:
        speed = 2;
        break;
      case 8:
        speed = 1;
        break;
      case 11:
        speed = 4;
        break;
      case 12:
        speed = 4;
        break;
      case 13:
        speed = 3;
        break;
      case 15:
        speed = 0;
        break;
      default:
        speed = 0;
    }

    return speed;
  }

  /**
   * 0 matches no direction in canMove, so a sprite facing it is never blocked there.
   */
  public static int initialDirection() {
    return 0;
  }

  /**
   * Only type 1 gets 2; every other type gets 4.
   */
  public static int facingFor(int type) {
    int facing = 4;
    switch (type) {
      case 1:
        facing = 2;
        break;
      default:
        facing = 4;
    }

    return facing;
  }

  /**
   * Null is ignored. The same tank added twice would sit in the pool twice and could be handed to
   * two callers, so each tank must be returned once.
   */
  public final void addEnemyTank(EnemyTank enemy) {
    if (enemy != null) {
      this.enemyTankPool.addElement(enemy);
    }

  }

  public final void addEnemyBullet(Projectile projectile) {
    if (projectile != null) {
      this.enemyBulletPool.addElement(projectile);
    }

  }

  public final void addPlayerBullet(Projectile projectile) {
    if (projectile != null) {
      this.playerBulletPool.addElement(projectile);
    }

  }

  public final void addEffect(AnimatedEffect effect) {
    if (effect != null) {
      this.effectPool.addElement(effect);
    }

  }

  /**
   * Takes a pooled effect as kind 15 at the given grid cell and makes it active. Unlike
   * spawnBulletBurst, it does not check the pool first, so the pool must be non-empty.
   */
  public final void spawnExplosion(int x, int y) {
    AnimatedEffect effect = null;
    effect = (AnimatedEffect) this.effectPool.elementAt(0);
    this.effectPool.removeElementAt(0);
    effect.setup(x, y, 15, this);
    this.activeEffects.addElement(effect);
  }

  /**
   * Kind 16 effect. When all 15 effects are in use, the request is dropped silently.
   */
  public final void spawnBulletBurst(int x, int y) {
    AnimatedEffect effect = null;
    if (this.effectPool.size() > 0) {
      effect = (AnimatedEffect) this.effectPool.elementAt(0);
      this.effectPool.removeElementAt(0);
      effect.setup(x, y, 16, this);
      this.activeEffects.addElement(effect);
    }

  }

  // Projects the player's grid position to isometric screen space and clamps the view to the world.
  public final void updateCamera() {
    // Isometric projection: x = 560 + 7*(tileX-tileY), y = 4*(tileX+tileY). For tileX 12 and tileY
    // 58 this gives x 238, y 280. The 1120 by 640 bounds hold every cell of the 80x80 grid, whose
    // extremes project to x 7..1113 and y 0..632.
    this.worldX = 8 * 70 + (this.player.tileX - this.player.tileY) * 7;
    this.worldY = 4 * (this.player.tileX + this.player.tileY);
    // If borderMarginX is 120, worldX is held between 120 and 1000. The player at x 238 then gives
    // cameraX 118.
    if (this.worldX < borderMarginX) {
      this.worldX = borderMarginX;
    } else if (this.worldX > 8 * 140 - borderMarginX) {
      this.worldX = 8 * 140 - borderMarginX;
    }

    if (this.worldY < borderMarginY) {
      this.worldY = borderMarginY;
    } else if (this.worldY > 8 * 80 - borderMarginY) {
      this.worldY = 8 * 80 - borderMarginY;
    }

    this.cameraX = this.worldX - borderMarginX;
    this.cameraY = this.worldY - borderMarginY;
  }

  /**
   * Projects each live sprite in the four active lists and appends those near the view to the
   * matching visible list. Each list is walked from its last element to its first, and dead
   * sprites are skipped.
   */
  public final void collectVisible() {
    Sprite sprite = null;

    int index;
    for (index = this.activeEffects.size() - 1; index >= 0; --index) {
      if ((sprite = (Sprite) this.activeEffects.elementAt(index)).alive) {
        int px = 8 * 70 + (sprite.tileX - sprite.tileY) * 7;
        int py = 4 * (sprite.tileX + sprite.tileY);
        // Kept if the projected point lies from 56 pixels before the camera edge up to the far
        // screen edge. Only enemy tanks get the extra 40 pixels on the far sides.
        if (px - this.cameraX >= -56 && px - this.cameraX <= viewWidth && py - this.cameraY >= -56 && py - this.cameraY <= viewHeight) {
          // Dividing by 4 turns collision cells back into map tiles, so tileX 58 gives cell 14.
          sprite.cellX = sprite.tileX / 4;
          sprite.cellY = sprite.tileY / 4;
          sprite.screenX = px;
          sprite.screenY = py;
          this.visibleEffects.addElement(sprite);
        }
      }
    }

    for (index = this.enemyTanks.size() - 1; index >= 0; --index) {
      if ((sprite = (Sprite) this.enemyTanks.elementAt(index)).alive) {
        int px = 8 * 70 + (sprite.tileX - sprite.tileY) * 7;
        int py = 4 * (sprite.tileX + sprite.tileY);
        // Sprites from enemyTanks get 40 extra pixels on the right and bottom and go into
        // visibleEnemies.
        if (px - this.cameraX >= -56 && px - this.cameraX <= viewWidth + 40 && py - this.cameraY >= -56 && py - this.cameraY <= viewHeight + 40) {
          sprite.cellX = sprite.tileX / 4;
          sprite.cellY = sprite.tileY / 4;
          sprite.screenX = px;
          sprite.screenY = py;
          this.visibleEnemies.addElement(sprite);
        }
      }
    }

    for (index = this.playerBullets.size() - 1; index >= 0; --index) {
      if ((sprite = (Sprite) this.playerBullets.elementAt(index)).alive) {
        int px = 8 * 70 + (sprite.tileX - sprite.tileY) * 7;
        int py = 4 * (sprite.tileX + sprite.tileY);
        if (px - this.cameraX >= -56 && px - this.cameraX <= viewWidth && py - this.cameraY >= -56 && py - this.cameraY <= viewHeight) {
          sprite.cellX = sprite.tileX / 4;
          sprite.cellY = sprite.tileY / 4;
          sprite.screenX = px;
          sprite.screenY = py;
          this.visiblePlayerBullets.addElement(sprite);
        }
      }
    }

    for (index = this.enemyBullets.size() - 1; index >= 0; --index) {
      if ((sprite = (Sprite) this.enemyBullets.elementAt(index)).alive) {
        int px = 8 * 70 + (sprite.tileX - sprite.tileY) * 7;
        int py = 4 * (sprite.tileX + sprite.tileY);
        if (px - this.cameraX >= -56 && px - this.cameraX <= viewWidth && py - this.cameraY >= -56 && py - this.cameraY <= viewHeight) {
          sprite.cellX = sprite.tileX / 4;
          sprite.cellY = sprite.tileY / 4;
          sprite.screenX = px;
          sprite.screenY = py;
          this.visibleEnemyBullets.addElement(sprite);
        }
      }
    }

  }

  /**
   * The first failing image skips every later one in the block; the error is only printed.
   */
  public final void loadUiImages() {
    try {
      this.images[11][3] = Image.createImage("/menu/start/start_start.png");
      this.images[11][4] = Image.createImage("/menu/start/start_config.png");
      this.images[11][5] = Image.createImage("/menu/start/start_about.png");
      this.images[11][6] = Image.createImage("/menu/start/start_help.png");
      this.images[11][7] = Image.createImage("/menu/start/start_quit.png");
      this.images[11][8] = Image.createImage("/menu/start/start_w_start.png");
      this.images[11][9] = Image.createImage("/menu/start/start_w_config.png");
      this.images[11][10] = Image.createImage("/menu/start/start_w_about.png");
      this.images[11][11] = Image.createImage("/menu/start/start_w_help.png");
      this.images[11][12] = Image.createImage("/menu/start/start_w_quit.png");
    } catch (Exception e) {
      System.out.println(e.toString());
    }

  }

  /**
   * Collects garbage before loading, then fills the tank, river, bullet and ground slots. A
   * failure stops at that image silently.
   */
  public final void loadTankImages() {
    try {
      System.gc();
      this.images[1][0] = Image.createImage("/tank/tank2/tank2_1.png");
      this.images[1][1] = Image.createImage("/tank/tank2/tank2_2.png");
      this.images[1][2] = Image.createImage("/tank/tank2/tank2_3.png");
      this.images[1][3] = Image.createImage("/tank/tank2/tank2_4.png");
      this.images[1][4] = Image.createImage("/tank/tank2/tank2_5.png");
      this.images[1][5] = Image.createImage("/tank/tank2/tank2_6.png");
      this.images[1][6] = Image.createImage("/tank/tank2/tank2_7.png");
      this.images[1][7] = Image.createImage("/tank/tank2/tank2_8.png");

      this.images[4][0] = Image.createImage("/tank/tank5/tank1_1.png");
      this.images[4][1] = Image.createImage("/tank/tank5/tank1_2.png");
      this.images[4][2] = Image.createImage("/tank/tank5/tank1_3.png");
      this.images[4][3] = Image.createImage("/tank/tank5/tank1_4.png");
      this.images[4][4] = Image.createImage("/tank/tank5/tank1_5.png");
      this.images[4][5] = Image.createImage("/tank/tank5/tank1_6.png");
      this.images[4][6] = Image.createImage("/tank/tank5/tank1_7.png");
      this.images[4][7] = Image.createImage("/tank/tank5/tank1_8.png");

      this.images[9][15] = Image.createImage("/building/river_2.png");
      this.images[9][18] = Image.createImage("/building/river_4.png");
      this.images[9][19] = Image.createImage("/building/river_5.png");
      this.images[9][20] = Image.createImage("/building/home_f.png");
      this.images[9][21] = Image.createImage("/building/box.png");
      this.images[9][22] = Image.createImage("/building/box_f.png");
      this.images[9][23] = Image.createImage("/building/river_6.png");

      this.images[5][0] = Image.createImage("/bullet/bullet1.png");

      // The four ground slots share one Image object.
      this.images[10][0] = Image.createImage("/map/map_1.png");
      this.images[10][1] = this.images[10][0];
      this.images[10][2] = this.images[10][0];
      this.images[10][3] = this.images[10][0];

      this.images[9][17] = Image.createImage("/building/river_3.png");
    } catch (Exception e) {
    }

  }

  /**
   * Loads explosion frames and the first building slots. Slot 9/6 reuses 9/5, and errors are
   * swallowed.
   */
  public final void loadBuildingImages() {
    try {
      this.images[8][0] = Image.createImage("/bloom/bomb_7.png");
      this.images[8][2] = Image.createImage("/bloom/bomb_5.png");
      this.images[8][4] = Image.createImage("/bloom/bomb_3.png");
      this.images[8][7] = Image.createImage("/bulletbloom/bulletbloom4.png");
      this.images[8][8] = Image.createImage("/bulletbloom/bulletbloom1.png");

      this.images[9][0] = Image.createImage("/building/b_0.png");
      this.images[9][1] = Image.createImage("/building/b_1.png");
      this.images[9][2] = Image.createImage("/building/b_2.png");
      this.images[9][3] = Image.createImage("/building/b_3.png");
      this.images[9][4] = Image.createImage("/building/tree_1_f.png");
      this.images[9][5] = Image.createImage("/building/shabao.png");
      this.images[9][6] = this.images[9][5];
      this.images[9][7] = Image.createImage("/building/b_0_f.png");
    } catch (Exception e) {
    }

  }

  /**
   * Slot 9/13 copies 9/4 from loadBuildingImages, and 9/16 copies 9/15 from loadTankImages. Both
   * must run first, or these slots copy null.
   */
  public final void loadMapImages() {
    try {
      this.images[9][8] = Image.createImage("/building/shabao_f.png");
      this.images[9][9] = this.images[9][8];
      this.images[9][10] = Image.createImage("/building/home.png");
      this.images[9][11] = Image.createImage("/building/tree_1.png");
      this.images[9][12] = Image.createImage("/building/tree_5.png");

      this.images[9][13] = this.images[9][4];
      this.images[9][14] = Image.createImage("/building/b_3_f.png");

      this.images[9][16] = this.images[9][15];
    } catch (Exception e) {
    }

  }

  /**
   * Drops the start-menu slots 1, 3 and 5 to 8, 10 to 14, 16 and 17 of row 11. Slots 2, 4, 9, 15
   * and 18 to 21 stay loaded.
   */
  public final void releaseStartImages() {
    this.images[11][1] = null;
    this.images[11][3] = null;
    this.images[11][5] = null;
    this.images[11][6] = null;
    this.images[11][7] = null;
    this.images[11][8] = null;
    this.images[11][10] = null;
    this.images[11][11] = null;
    this.images[11][12] = null;
    this.images[11][13] = null;
    this.images[11][14] = null;
    this.images[11][16] = null;
    this.images[11][17] = null;
  }

  /**
   * Nulls every slot in rows 1, 4, 5, 8, 9 and 10. Rows 0, 3, 11, 12 and 16 keep their images.
   */
  public final void releaseAllImages() {
    this.images[1][0] = null;
    this.images[1][1] = null;
    this.images[1][2] = null;
    this.images[1][3] = null;
    this.images[1][4] = null;
    this.images[1][5] = null;
    this.images[1][6] = null;
    this.images[1][7] = null;
    this.images[4][0] = null;
    this.images[4][1] = null;
    this.images[4][2] = null;
    this.images[4][3] = null;
    this.images[4][4] = null;
    this.images[4][5] = null;
    this.images[4][6] = null;
    this.images[4][7] = null;
    this.images[5][0] = null;
    this.images[8][0] = null;
    this.images[8][1] = null;
    this.images[8][2] = null;
    this.images[8][3] = null;
    this.images[8][4] = null;
    this.images[8][5] = null;
    this.images[8][6] = null;
    this.images[8][7] = null;
    this.images[8][8] = null;
    this.images[9][0] = null;
    this.images[9][1] = null;
    this.images[9][2] = null;
    this.images[9][3] = null;
    this.images[9][4] = null;
    this.images[9][5] = null;
    this.images[9][6] = null;
    this.images[9][7] = null;
    this.images[9][8] = null;
    this.images[9][9] = null;
    this.images[9][10] = null;
    this.images[9][11] = null;
    this.images[9][12] = null;
    this.images[9][13] = null;
    this.images[9][14] = null;
    this.images[9][15] = null;
    this.images[9][16] = null;
    this.images[9][17] = null;
    this.images[9][18] = null;
    this.images[9][19] = null;
    this.images[9][20] = null;
    this.images[9][21] = null;
    this.images[9][22] = null;
    this.images[9][23] = null;
    this.images[10][0] = null;
    this.images[10][1] = null;
    this.images[10][2] = null;
    this.images[10][3] = null;
  }

  /**
   * Replaces every pool and active list with new objects, as the constructor does. Objects still
   * held elsewhere are not returned to the new pools.
   */
  public final void resetPools() {
    this.enemyTankPool = new Vector(8 * 2);

    int i;
    for (i = 0; i < 10; ++i) {
      this.enemyTankPool.addElement(new EnemyTank());
    }

    this.enemyBulletPool = new Vector(10);

    for (i = 0; i < 15; ++i) {
      this.enemyBulletPool.addElement(new Projectile());
    }

    this.playerBulletPool = new Vector(5);

    for (i = 0; i < 5; ++i) {
      this.playerBulletPool.addElement(new Projectile());
    }

    this.effectPool = new Vector(10);

    for (i = 0; i < 15; ++i) {
      this.effectPool.addElement(new AnimatedEffect());
    }

    this.enemyTanks = new Vector();
    this.enemyBullets = new Vector();
    this.playerBullets = new Vector();
    this.activeEffects = new Vector();
  }

  public final void setModeOne() {
    this.gameMode = 1;
  }

  /**
   * Every cell gets a value from 0 to 3 by the same absolute-remainder draw as the spawn gates.
   */
  private void fillRandomMap() {
    for (int row = 0; row < 20; ++row) {
      for (int col = 0; col < 35; ++col) {
        int value = Math.abs(this.random.nextInt() % 4);
        this.randomMap[row][col] = (byte) value;
      }
    }

  }

  // Each blocking map tile marks a 3x3 block of cells in the 4x finer collision grid.
  private void buildCollisionMap() {
    for (int y = 0; y < this.collisionMap[0].length; ++y) {
      for (int x = 0; x < this.collisionMap.length; ++x) {
        this.collisionMap[x][y] = 0;
      }
    }

    int tileY;
    int tileX;
    for (tileY = 0; tileY < this.mapTiles[0].length; ++tileY) {
      for (tileX = 0; tileX < this.mapTiles.length; ++tileX) {
        // Tile codes 13 to 31 and 33 block; 10 to 12, 32 and 34 to 40 do not. A blocking tile at
        // (2,3) marks cells x 9 to 11 and y 12 to 14, leaving the first column and the last row of
        // its 4x4 area free.
        if (this.mapTiles[tileX][tileY] > 12 && this.mapTiles[tileX][tileY] < 32 || this.mapTiles[tileX][tileY] == 33) {
          for (int dy = 0; dy < 3; ++dy) {
            for (int dx = 1; dx < 4; ++dx) {
              this.collisionMap[tileX * 4 + dx][tileY * 4 + dy] = 1;
            }
          }
        }
      }
    }

  }
}
