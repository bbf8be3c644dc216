/*
 * MIDlet entry point: the constructor builds a full-screen game canvas, shows its splash and
 * prepares a looping MIDI player, swallowing any failure. The first startApp shows the loading
 * screen and starts the loading and canvas threads. Any later start shows the canvas only when the
 * static progress is 100.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class TankMidlet extends MIDlet {

    private Display display;
    public GameCanvas canvas;
    /**
     * Shared static player; it stays null if creation in the constructor throws, because that
     * exception is swallowed.
     */
    public static Player music;
    public Thread gameThread;
    public static int progress;
    public boolean started = false;
    public LoadingCanvas loadScreen;

    public TankMidlet() {
        canvas = new GameCanvas(this);
        canvas.setFullScreenMode(true);
        canvas.showSplash();
        try {
            music = Manager.createPlayer(this.getClass().getResourceAsStream("/music.mid"), "audio/midi");
            music.realize();
            music.prefetch();
            // A loop count of -1 makes the player repeat indefinitely once it is started.
            music.setLoopCount(-1);
            music.getControl("VolumeControl");
        } catch (Exception e) {}

        loadScreen = new LoadingCanvas();
    }

    public void startApp() throws MIDletStateChangeException {
        display = Display.getDisplay(this);
        // startApp runs again after every resume, so this flag keeps the two threads from being
        // launched a second time.
        if (!started) {
            started = true;
            display.setCurrent(loadScreen);
            (new Thread(loadScreen)).start();
            gameThread = new Thread(canvas);
            gameThread.start();
        }
        // Only when the static progress equals 100 is the game canvas shown; otherwise the current
        // screen is kept.
        if (progress == 100) {
            display.setCurrent(canvas);
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {

        // The catch also absorbs the NullPointerException thrown when music was never created.
        try {
            music.stop();
            music.close();
        } catch (Exception ex) {
        }
        notifyDestroyed();
    }
}
