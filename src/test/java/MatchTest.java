/*
 * Drives whole matches through Phone, key by key or by setting the canvas fields directly, and
 * checks states, tracks, points and scores. Each test picks up the canvas where the one before
 * left it, so the alphabetical order fixed by the annotation is part of every case. From h on the
 * match stays stopped, and the tests step the physics themselves through Phone.call.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The jobs of a match, in one launch and in order: a match on hard, then two more on normal to
 * win and to lose. Where a case needs the ball in a given place, the test stops the match with
 * the right soft key, sets the ball, and lets the game thread go on or steps it itself.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchTest {

    /**
     * Shared by every test in this launch; it is never reset between them.
     */
    static GameCanvas canvas;

    @BeforeClass
    public static void launch() throws Exception {
        canvas = Phone.start();
    }

    static void startMatch(int difficulty) throws Exception {
        // FIRE on the main menu opens the difficulty prompt, state 2.
        Phone.press(Phone.FIRE);
        assertEquals(2, canvas.state);
        // DOWN moves modeIndex to the next row, as test a shows with 0 to 1.
        while ((int) Phone.get("modeIndex") != difficulty) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        // screenState 11 is the match and state -1 means no overlay is open.
        assertEquals(11, canvas.screenState);
        assertEquals(-1, canvas.state);
        assertEquals(difficulty, Phone.get("difficulty"));
    }

    static void pause() throws Exception {
        // The right soft key opens the stop screen, state 8, on which the game thread leaves the
        // match alone.
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(8, canvas.state);
    }

    /** Puts the ball at x (half scale) and y with the given speed, in a live rally. */
    static void ball(int x, int y, int velX, int velY) throws Exception {
        // Index 4 of the position and speed arrays is the ball; 0 to 3 are players and posX[5] is
        // the net.
        Phone.ints("posX")[4] = x;
        Phone.ints("posY")[4] = y;
        Phone.ints("velX")[4] = velX;
        Phone.ints("velY")[4] = velY;
        Phone.set("subState", 0);
        Phone.set("phase", 2);
    }

    /** Stops the match, drops the ball to land at x on the next tick, and lets the match go on. */
    static void land(int x, int lastSide, int pointsLeft, int pointsRight) throws Exception {
        pause();
        // At y 95 with a fall speed of 40 the ball reaches the ground on the next tick.
        ball(x, 95, 0, 40);
        Phone.set("side", lastSide);
        // No player has index 99, so this value belongs to none of players 0 to 3.
        Phone.set("lastHitter", 99);
        byte[] points = Phone.bytes("points");
        points[0] = (byte) pointsLeft;
        points[1] = (byte) pointsRight;
        // Only the left soft key ends the stop, so the game thread runs the landing itself.
        Phone.press(Phone.SOFT_LEFT);
    }

    /** Waits until the menu music plays and one more tick has passed, so keys count again. */
    static void backAtTheMenu() throws Exception {
        Phone.await("the main menu", () -> canvas.screenState == 10 && canvas.state == -1 && Phone.playing());
        Phone.ticks(1);
    }

    @Test
    public void a_thePromptTogglesTheDifficultyAndStartsTheMatch() throws Exception {
        Phone.press(Phone.FIRE);
        assertEquals(2, canvas.state);
        // Losing focus keeps the prompt open, and a resume brings back its music.
        canvas.hideNotify();
        assertEquals(2, canvas.state);
        assertFalse(Phone.playing());
        // startApp on the existing canvas goes through handleStateEnter, which prepares the menu
        // track, 2, and starts it again.
        Phone.midlet.pauseApp();
        Phone.midlet.startApp();
        assertEquals(2, canvas.state);
        assertEquals(2, Phone.lastTrack());
        assertTrue(Phone.playing());
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.get("modeIndex"));
        Phone.press(Phone.UP);
        assertEquals(0, Phone.get("modeIndex"));
        // The right soft key closes the prompt and goes back to the menu, screenState 10.
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(-1, canvas.state);
        assertEquals(10, canvas.screenState);

        // Counted first so only the tracks of this start are compared: the jingle, 1, then the
        // match music, 0.
        int tracks = Phone.prepared.size();
        startMatch(1);
        assertEquals(0, Phone.get("subState"));
        assertEquals(Arrays.asList(1, 0), Phone.prepared.subList(tracks, Phone.prepared.size()));
        assertTrue(Phone.playing());
    }

    @Test
    public void b_nothingMovesBeforeTheTossThenFireTossesAndServes() throws Exception {
        // Before the toss, holding RIGHT for three ticks leaves player 0 at x 10 and phase at 0.
        Phone.hold(Phone.RIGHT, "three ticks", () -> Phone.ticks(3));
        assertEquals(10, Phone.ints("posX")[0]);
        assertEquals(0, Phone.get("phase"));
        Phone.press(Phone.FIRE);
        assertTrue((int) Phone.get("phase") >= 1);
        // FIRE tosses and moves phase to at least 1; holding it serves, and phase reaches 2.
        Phone.hold(Phone.FIRE, "the serve", () -> (int) Phone.get("phase") >= 2);
    }

    @Test
    public void c_playerZeroWalksUpToTheNetAndJumpsOnlyFromTheGround() throws Exception {
        pause();
        // The ball hangs far above the court, so the rally stays live for minutes.
        ball(40, -20000, 0, 0);
        // Player 0 goes back to x 10 before the walk so it has room to reach the net.
        Phone.ints("posX")[0] = 10;
        Phone.bytes("playerStates")[0] = 1;
        Phone.press(Phone.SOFT_LEFT);

        int[] posX = Phone.ints("posX");
        // The right limit is 20 units short of the net, and three more ticks of RIGHT prove it
        // stays there.
        Phone.hold(Phone.RIGHT, "player 0 at the net", () -> posX[0] == posX[5] - 20);
        Phone.hold(Phone.RIGHT, "three more ticks", () -> Phone.ticks(3));
        assertEquals(posX[5] - 20, posX[0]);
        Phone.hold(Phone.LEFT, "player 0 to walk back", () -> posX[0] < posX[5] - 20);

        int[] posY = Phone.ints("posY");
        // posY grows downward and 75 is the ground, so the lowest posY seen is the top of the
        // jump: 75 - 36 = 39.
        int[] highest = {75};
        // The check stops at the first landing, so holding UP gives one jump that must end on the
        // ground.
        Phone.hold(Phone.UP, "a jump and a landing", () -> {
            highest[0] = Math.min(highest[0], posY[0]);
            return highest[0] < 75 && posY[0] >= 75;
        });
        assertEquals(75 - 36, highest[0]);
    }

    @Test
    public void d_onlyTheLeftSoftKeyEndsTheStop() throws Exception {
        pause();
        assertFalse(Phone.playing());
        // FIRE, the right soft key and UP all leave state 8 unchanged.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.UP);
        assertEquals(8, canvas.state);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(-1, canvas.state);
        // Ending the stop prepares the match track, 0, again.
        assertEquals(0, Phone.lastTrack());
        assertTrue(Phone.playing());
    }

    @Test
    public void e_thePauseMenuContinuesAndShowsHelp() throws Exception {
        // The left soft key during play opens the pause menu, state 1, and stops the music; FIRE
        // on its first row goes on.
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(1, canvas.state);
        assertFalse(Phone.playing());
        Phone.press(Phone.FIRE);
        assertEquals(-1, canvas.state);
        assertTrue(Phone.playing());

        Phone.press(Phone.SOFT_LEFT);
        // DOWN picks the second row, whose FIRE shows help as screenState 13 inside the match, and
        // the right soft key returns to 11 with the match music.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(13, canvas.screenState);
        MenuTest.assertSameColour(Image.createImage("/help.png"), canvas.helpImage);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(11, canvas.screenState);
        assertEquals(-1, canvas.state);
        assertEquals(0, Phone.lastTrack());
        assertTrue(Phone.playing());
    }

    @Test
    public void f_losingFocusPausesAndAResumeStops() throws Exception {
        // Losing focus in play opens the pause menu, as the left soft key does, and the right soft
        // key closes it again.
        canvas.hideNotify();
        assertEquals(1, canvas.state);
        assertFalse(Phone.playing());
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(-1, canvas.state);
        assertTrue(Phone.playing());

        // A resume in the middle of a match opens the stop screen with no music, and losing focus
        // there keeps it.
        Phone.midlet.pauseApp();
        Phone.midlet.startApp();
        assertEquals(8, canvas.state);
        assertFalse(Phone.playing());
        canvas.hideNotify();
        assertEquals(8, canvas.state);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(-1, canvas.state);
        assertTrue(Phone.playing());
    }

    @Test
    public void g_theComputerPlayersGoToTheBallAndHitIt() throws Exception {
        int[] posX = Phone.ints("posX");
        pause();
        // The right side touched last, so the ball at x 40 is for the left side; player 1 starts
        // at 72 and must move right before its hit sets lastHitter to 1.
        ball(40, -20, 0, 0);
        Phone.set("side", 1);
        Phone.set("lastHitter", 2);
        posX[1] = 72;
        Phone.press(Phone.SOFT_LEFT);
        Phone.await("the partner's hit", () -> (int) Phone.get("lastHitter") == 1);
        assertTrue(posX[1] > 72);

        pause();
        // Here the left side touched last, so one of players 2 or 3 must hit; lastHitter / 2 is 1
        // only for those two, and the side turns to 1.
        ball(80, -40, 0, 0);
        Phone.set("side", 0);
        Phone.set("lastHitter", 0);
        posX[2] = 130;
        posX[3] = 204;
        Phone.press(Phone.SOFT_LEFT);
        Phone.await("an opponent's hit", () -> (int) Phone.get("lastHitter") / 2 == 1);
        assertEquals(1, Phone.get("side"));
        assertTrue(posX[2] > 130 || posX[3] < 204);
    }

    @Test
    public void h_theNetCatchesAJumpRollsATopTouchOverAndBouncesALowOneBack() throws Exception {
        // The match stays stopped from here on, so updatePhysics runs only when the test calls it,
        // one step per call.
        pause();
        int[] posX = Phone.ints("posX");
        // posX[4] is at half scale, so the ball is doubled before it is compared with the net.
        int net = posX[5];
        Phone.set("lastHitter", 1);
        // Both opponents are put far right, at 200 and 220.
        posX[2] = 200;
        posX[3] = 220;

        // Low, and fast enough to pass the net in one tick.
        ball(50, 85, 208, 0);
        Phone.call("updatePhysics");
        // A low hit comes back: the speed turns negative and the ball ends left of the net.
        assertTrue(Phone.ints("velX")[4] < 0);
        assertTrue(posX[4] * 2 + 12 < net - 1);

        // Near the tape it rolls over to the far side.
        ball(50, 66, 208, 0);
        Phone.call("updatePhysics");
        assertTrue(Phone.ints("velX")[4] > 0);
        // Up to ten steps for the rolled ball to clear the net; the assert after the loop fails if
        // it never does.
        for (int tick = 0; tick < 10 && posX[4] * 2 - 1 <= net + 5; tick++) {
            Phone.call("updatePhysics");
        }
        assertTrue(posX[4] * 2 - 1 > net + 5);
    }

    @Test
    public void i_aSideHasThreeTouchesAndNoPlayerTouchesTwiceInARow() throws Exception {
        int[] velY = Phone.ints("velY");
        ball(30, 60, 0, 0);
        Phone.set("side", 0);
        Phone.set("lastHitter", 0);
        Phone.set("phase", 3);
        Phone.call("pickShot", 0, 0);
        assertEquals(3, Phone.get("phase"));
        assertEquals(0, velY[4]);

        Phone.set("lastHitter", 1);
        // At phase 5 the side has used its touches, so even a different player gets no shot.
        Phone.set("phase", 5);
        Phone.call("pickShot", 0, 0);
        assertEquals(5, Phone.get("phase"));
        assertEquals(0, velY[4]);

        // The other side's first touch counts afresh.
        Phone.call("pickShot", 2, 3);
        assertEquals(3, Phone.get("phase"));
        assertEquals(1, Phone.get("side"));
        assertTrue(velY[4] != 0);
    }

    @Test
    public void j_eachLandingGivesThePointAndTheServe() throws Exception {
        // {x, side that touched last, side that wins}: left court, right court, out on the
        // right, out on the left.
        int[][] cases = {{30, 0, 1}, {80, 1, 0}, {110, 0, 1}, {5, 1, 0}};
        for (int[] landing : cases) {
            land(landing[0], landing[1], 0, 0);
            byte[] points = Phone.bytes("points");
            // subState 0 with one point in all means the point is given and the next serve is set
            // up.
            Phone.await("the point", () -> points[0] + points[1] == 1 && (int) Phone.get("subState") == 0);
            assertEquals("landing at " + landing[0], 1, points[landing[2]]);
            assertEquals(landing[2], Phone.get("side"));
            // The serve goes to the winner, who gets the ball at x 10 on the left or 110 on the
            // right.
            assertEquals(landing[2] == 0 ? 10 : 110, Phone.ints("posX")[4]);
        }
    }

    @Test
    public void k_thePauseMenuLeavesForTheMainMenu() throws Exception {
        Phone.press(Phone.SOFT_LEFT);
        // DOWN steps selectedIndex to the third row of the pause menu, which leaves for the main
        // menu and its track, 2.
        while ((int) Phone.get("selectedIndex") != 2) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        assertEquals(10, canvas.screenState);
        assertEquals(-1, canvas.state);
        assertEquals(2, Phone.lastTrack());
    }

    @Test
    public void l_theFifthPointWinsTheMatchAndScores() throws Exception {
        // This match is on normal, row 0, after test a played hard, row 1.
        startMatch(0);
        pause();
        // land calls pause again; test d shows the right soft key leaves the stop screen as it is.
        Phone.set("timeCounter", 500);
        int tracks = Phone.prepared.size();
        // x 80 is the right court and the right side touched last, so the left side takes its
        // fifth point, 4 to 5, and wins.
        land(80, 1, 4, 2);
        backAtTheMenu();
        // Normal: (150 - 500 / 10) * 21 for the time, and 100 << (4 - 2) for the points.
        assertEquals(2100 + 400, Phone.get("matchScore"));
        assertEquals(2500, Phone.get("bestScore"));
        // Ending the stop restarts the match music, 0, then comes the end jingle, 1, and the menu
        // music, 2.
        assertEquals(Arrays.asList(0, 1, 2), Phone.prepared.subList(tracks, Phone.prepared.size()));
    }

    @Test
    public void m_aLostMatchReturnsToTheMenuWithNoScore() throws Exception {
        startMatch(0);
        // x 30 is the left court after a left touch, so the right side takes its fifth point and
        // the match is lost, leaving the best score from test l.
        land(30, 0, 2, 4);
        backAtTheMenu();
        assertEquals(0, Phone.get("matchScore"));
        assertEquals(2500, Phone.get("bestScore"));
    }
}
