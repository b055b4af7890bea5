/*
 * Drives the main menu of one launch through Phone: the sprite table, the four rows, the sound
 * prompt, the about and help screens, the exit prompt, touches, focus changes and a SoundPlayer of
 * its own. The tests share the canvas and run in name order, so each starts on the menu row and
 * state that the one before left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The jobs of the main menu, in one launch; the last test ends the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    static GameCanvas canvas;

    @BeforeClass
    public static void launch() throws Exception {
        canvas = Phone.start();
    }

    @Test
    public void a_launchReachesTheMenuWithTheImagesInTheirSlots() throws Exception {
        Image[] sprites = (Image[]) Phone.get("sprites");
        // Each of these slots holds the same Image as the slot two places before it.
        for (int slot : new int[]{3, 11, 17, 24}) {
            assertSame("slot " + slot, sprites[slot - 2], sprites[slot]);
        }
        for (int slot : new int[]{61, 64, 65, 66}) {
            assertSame("slot " + slot, sprites[60], sprites[slot]);
        }
        for (int slot : new int[]{62, 63, 67, 68}) {
            assertNull("slot " + slot, sprites[slot]);
        }
        // A player frame, the ball and the dialog box each come from their own file.
        assertEquals(30, sprites[0].getWidth());
        assertEquals(18, sprites[29].getHeight());
        assertEquals(132, sprites[61].getWidth());
        assertEquals(110, sprites[61].getHeight());
    }

    @Test
    public void b_upAndDownWrapOverTheFourEntries() throws Exception {
        // UP from row 0 wraps to row 3 and DOWN from 3 back to 0.
        Phone.press(Phone.UP);
        assertEquals(3, Phone.get("menuIndex"));
        Phone.press(Phone.DOWN);
        assertEquals(0, Phone.get("menuIndex"));
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.get("menuIndex"));
        Phone.press(Phone.UP);
        assertEquals(0, Phone.get("menuIndex"));
    }

    @Test
    public void c_soundOffIsStoredAndPlaysNothing() throws Exception {
        Phone.press(Phone.DOWN);
        // Row 1 opens the sound prompt, state 6, whose second row turns sound off.
        Phone.press(Phone.FIRE);
        assertEquals(6, canvas.state);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(-1, canvas.state);
        assertEquals(false, Phone.get("soundOn"));
        // loadSoundSetting reads the stored value back; the record store lives in memory for this
        // launch only.
        assertFalse(GameCanvas.loadSoundSetting());
        assertFalse(Phone.playing());

        // Back from the about screen the menu would play its music, but sound is off.
        int tracks = Phone.prepared.size();
        // Row 2 is about; coming back from it prepares no track while sound is off.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(10, canvas.screenState);
        assertEquals(tracks, Phone.prepared.size());
        assertFalse(Phone.playing());

        // UP to row 1, FIRE, then UP to the prompt's first row turns sound on, and the menu music
        // starts again.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals(true, Phone.get("soundOn"));
        assertTrue(GameCanvas.loadSoundSetting());
        assertTrue(Phone.playing());
    }

    @Test
    public void d_aboutAndHelpShowTheirImages() throws Exception {
        // About on row 2 and help on row 3 both use screenState 12 on the menu; the closing DOWN
        // wraps the row from 3 back to 0.
        for (String image : new String[]{"/about.png", "/help.png"}) {
            Phone.press(Phone.DOWN);
            Phone.press(Phone.FIRE);
            assertEquals(12, canvas.screenState);
            assertSameColour(Image.createImage(image), canvas.helpImage);
            Phone.press(Phone.SOFT_RIGHT);
            assertEquals(10, canvas.screenState);
        }
        Phone.press(Phone.DOWN);
    }

    /**
     * Compares only the top-left pixel, enough to tell one image from the other.
     */
    static void assertSameColour(Image expected, Image actual) {
        int[] want = new int[1];
        int[] got = new int[1];
        expected.getRGB(want, 0, 1, 0, 0, 1, 1);
        actual.getRGB(got, 0, 1, 0, 0, 1, 1);
        assertEquals(want[0], got[0]);
    }

    @Test
    public void e_exitPromptMovesItsChoiceAndCancels() throws Exception {
        // The right soft key on the menu opens the exit prompt, state 3, and stops the music; FIRE
        // on its second choice cancels.
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(3, canvas.state);
        assertFalse(Phone.playing());
        Phone.press(Phone.LEFT);
        assertEquals(false, Phone.get("secondChoice"));
        Phone.press(Phone.RIGHT);
        assertEquals(true, Phone.get("secondChoice"));
        Phone.press(Phone.FIRE);
        assertEquals(-1, canvas.state);
        assertEquals(10, canvas.screenState);
        assertTrue(Phone.playing());
    }

    @Test
    public void f_touchesActAsKeys() throws Exception {
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        // A touch low in the centre acts as DOWN and one near the top as UP.
        Phone.touch(width / 2, height - 40);
        assertEquals(1, Phone.get("menuIndex"));
        Phone.touch(width / 2, 20);
        assertEquals(0, Phone.get("menuIndex"));
        // The bottom-left corner opens the difficulty prompt from row 0, and the bottom-right
        // corner closes it.
        Phone.touch(10, height - 10);
        assertEquals(2, canvas.state);
        Phone.touch(width - 10, height - 10);
        assertEquals(-1, canvas.state);
        assertEquals(10, canvas.screenState);

        // From the menu the bottom-right corner opens the exit prompt, where the top corners pick
        // a choice and the centre confirms the second, which cancels.
        Phone.touch(width - 10, height - 10);
        assertEquals(3, canvas.state);
        Phone.touch(20, 20);
        assertEquals(false, Phone.get("secondChoice"));
        Phone.touch(width - 20, 20);
        assertEquals(true, Phone.get("secondChoice"));
        Phone.touch(width / 2, height / 2);
        assertEquals(-1, canvas.state);
    }

    @Test
    public void g_losingFocusAndResumingOnTheMenu() throws Exception {
        // Losing focus keeps the exit prompt open and stops the music; showNotify prepares the
        // menu track again.
        canvas.hideNotify();
        assertEquals(3, canvas.state);
        assertFalse(Phone.playing());
        canvas.showNotify();
        assertEquals(2, Phone.lastTrack());
        assertTrue(Phone.playing());
        Phone.press(Phone.FIRE);
        assertEquals(-1, canvas.state);

        int tracks = Phone.prepared.size();
        // A resume on the menu prepares exactly one track, the menu music.
        Phone.midlet.pauseApp();
        Phone.midlet.startApp();
        assertEquals(tracks + 1, Phone.prepared.size());
        assertEquals(2, Phone.lastTrack());
        assertTrue(Phone.playing());
    }

    @Test
    public void h_soundPlayerLoopsOneTrackAndReleasesTheLast() throws Exception {
        SoundPlayer sound = new SoundPlayer(Phone.midlet.soundSource);
        // stop before any prepare finds no player and returns.
        sound.stop();
        sound.prepare(0);
        sound.start();
        Player first = Phone.player(sound);
        assertEquals(Player.STARTED, first.getState());
        first.stop();
        // The player was stopped from outside while marked started, so update starts it again.
        sound.update();
        assertEquals(Player.STARTED, first.getState());

        // prepare closes the old player; the new one stays prefetched because prepare's stop
        // cleared started.
        sound.prepare(1);
        assertEquals(Player.CLOSED, first.getState());
        sound.update();
        assertEquals(Player.PREFETCHED, Phone.player(sound).getState());
        sound.stop();
        assertNull(Phone.player(sound));
    }

    @Test
    public void z_confirmingExitEndsTheMidlet() throws Exception {
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.LEFT);
        // Pressed without Phone.press, since the MIDlet ends and no tick follows to read the
        // release.
        canvas.keyPressed(Phone.FIRE);
        // screenState 99 and a different current MIDlet show that quit has run.
        Phone.await("the MIDlet to end", () -> canvas.screenState == 99 && MIDletBridge.getCurrentMIDlet() != Phone.midlet);
        assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
