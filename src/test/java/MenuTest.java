/*
 * Checks the main menu and its side screens on a fresh Phone per test, reading menuIndex,
 * menuState, helpScroll and the state of TankMidlet.music after key presses. The five items run
 * from index 0, start, through settings, about and help to quit at 4; settings opens state 2,
 * about state 3 and help state 5. musicOff resets the static soundOn, which some tests set before
 * launching.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 2 to 6 and 12: the main menu, settings, about, help, quit and music. */
public class MenuTest {
    @After
    public void musicOff() {
        GameCanvas.soundOn = false;
    }

    @Test
    public void menuSelectionStaysOnTheFiveItems() throws Exception {
        Phone phone = new Phone();
        // UP on the first item and DOWN past the last both stay put: six DOWNs from 0 stop at 4.
        phone.press(Phone.UP);
        assertEquals(0, phone.world().menuIndex);
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
        assertEquals(4, phone.world().menuIndex);
        phone.press(Phone.UP);
        assertEquals(3, phone.world().menuIndex);
    }

    @Test
    public void settingsSwitchMusicAndSaveTheChoiceForTheNextLaunch() throws Exception {
        Phone phone = new Phone();
        phone.press(Phone.DOWN, Phone.SELECT);
        assertEquals(2, phone.world().menuState);
        phone.press(Phone.LEFT);
        assertTrue(GameCanvas.soundOn);
        assertEquals(Player.STARTED, TankMidlet.music.getState());
        phone.press(Phone.RIGHT);
        assertFalse(GameCanvas.soundOn);
        assertNotEquals(Player.STARTED, TankMidlet.music.getState());
        // SELECT saves the choice to record 1 of "GameDB", whose first byte is 0 for music off.
        phone.press(Phone.SELECT);
        assertEquals(0, phone.world().menuState);
        RecordStore store = RecordStore.openRecordStore("GameDB", false);
        assertEquals(0, store.getRecord(1)[0]);
        store.closeRecordStore();

        // Music is turned on again and the settings left with SOFT_LEFT; a new GameCanvas then
        // comes up with soundOn true, so leaving by the soft key saves too.
        phone.press(Phone.SELECT, Phone.LEFT, Phone.SOFT_LEFT);
        GameCanvas.soundOn = false;
        new GameCanvas(phone.midlet);
        assertTrue(GameCanvas.soundOn);
    }

    @Test
    public void aboutOpensAndGoesBack() throws Exception {
        Phone phone = new Phone();
        phone.press(Phone.DOWN, Phone.DOWN, Phone.SELECT);
        assertEquals(3, phone.world().menuState);
        phone.press(Phone.SOFT_LEFT);
        assertEquals(0, phone.world().menuState);
    }

    @Test
    public void helpScrollsWithinItsText() throws Exception {
        Phone phone = new Phone();
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
        assertEquals(5, phone.world().menuState);
        phone.press(Phone.UP);
        assertEquals(0, phone.canvas.helpScroll);
        // Each DOWN scrolls 100 until 700, so the last of these eight presses has no effect, and
        // UP steps back 100.
        for (int i = 0; i < 8; i++) phone.press(Phone.DOWN);
        assertEquals(700, phone.canvas.helpScroll);
        phone.press(Phone.UP);
        assertEquals(600, phone.canvas.helpScroll);
        phone.press(Phone.SELECT);
        assertEquals(0, phone.world().menuState);
    }

    @Test
    public void musicPlaysFromTheStartWhenOn() throws Exception {
        GameCanvas.soundOn = true;
        new Phone();
        assertEquals(Player.STARTED, TankMidlet.music.getState());
    }

    @Test
    public void quitStopsTheMusicAndEndsTheGame() throws Exception {
        GameCanvas.soundOn = true;
        Phone phone = new Phone();
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
        // Quitting stops the music and the emulator no longer has this MIDlet as current.
        assertNotEquals(Player.STARTED, TankMidlet.music.getState());
        assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
