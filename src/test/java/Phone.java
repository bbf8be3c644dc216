import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game the way the phone does, in MicroEmulator's headless device, and presses its
 * keys. Key codes are the default device's.
 */
public class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6;

    interface Condition {
        boolean holds();
    }

    final TankMidlet midlet;
    final GameCanvas canvas;
    /** The first screen the phone showed, seen while waiting for the main menu. */
    Displayable firstScreen;

    /** Launches TankMidlet and waits for the main menu. */
    Phone() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "TankMidlet"});
        midlet = (TankMidlet) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.canvas;
        waitFor(new Condition() {
            public boolean holds() {
                if (firstScreen == null) firstScreen = Display.getDisplay(midlet).getCurrent();
                return canvas.game != null && !canvas.showingSplash;
            }
        }, 10000);
    }

    TankWorld world() {
        return canvas.game;
    }

    /** Chooses "start" on the main menu at the given stage; the stage waits on its intro. */
    TankWorld startStage(int stage) {
        world().stage = stage;
        press(SELECT);
        return world();
    }

    /** Waits for the stage's loop to count the given number of ticks more. */
    void ticks(int count) throws InterruptedException {
        final int end = world().tickCount + count;
        waitFor(new Condition() {
            public boolean holds() {
                return world().tickCount >= end;
            }
        }, 400L * count + 2000);
    }

    /** Ends the stage's loop, which would otherwise outlive the test. */
    void stop() {
        world().playing = false;
    }

    void press(int... keys) {
        for (int key : keys) {
            canvas.keyPressed(key);
        }
    }

    /** Fails unless the condition holds within the time. */
    static void waitFor(Condition condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }
}
