import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.Test;

/** Job 1: the launch. Its own class, so that it is the first launch in its VM. */
public class LaunchTest {
    @Test
    public void launchShowsLoadingScreenThenMainMenu() throws Exception {
        Phone phone = new Phone();
        assertSame(phone.midlet.loadScreen, phone.firstScreen);
        assertEquals(100, TankMidlet.progress);
        assertSame(phone.canvas, Display.getDisplay(phone.midlet).getCurrent());
        assertTrue(phone.world().inMainMenu);
        assertEquals(0, phone.world().menuState);
    }
}
