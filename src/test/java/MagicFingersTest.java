/*
 * Drives the MagicFingers MIDlet through a headless MicroEmulator: start() launches it before each
 * JUnit test and stops its frame timer, so only frames() advances the game, by calling
 * GameScreen.paint on an off-screen Graphics. press() sends key codes through the emulator's
 * display, which routes them to the current MenuScreen or GameScreen, and settle() blocks until
 * the event thread has caught up. hit(), miss(), playOut() and playToEnd() build on these to step
 * frames until the arrow or stage is in the wanted state before pressing. The tests then check
 * fields of GameScreen, the static MagicFingers.state and the music Player.
 */
import static org.junit.Assert.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts MagicFingers in MicroEmulator with no display, presses keys on the shown canvas and steps
 * the game's frames itself.
 */
public class MagicFingersTest {

    MagicFingers midlet;
    GameScreen game;
    Graphics g;

    @Before
    public void start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        // The system class loader makes the emulator load the same MagicFingers class the test was
        // compiled against, so the cast on the next line succeeds.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "MagicFingers"});
        midlet = (MagicFingers) MIDletBridge.getCurrentMIDlet();
        // Without this, GameTimer would call refresh every 100 ms on its own thread and frame
        // counts such as timeLeft would drift between asserts.
        midlet.timer.cancel();
        game = midlet.gameScreen;
        g = Image.createImage(176, 208).getGraphics();
        // Lets the main menu's showNotify and first paint finish before any test reads state.
        settle();
    }

    // Waits until the host has handled the key, shown and notified what it set, and painted.
    void settle() throws InterruptedException {
        // A callSerially runnable runs on the event thread only after events already queued; three
        // rounds also drain the setCurrent, showNotify and repaint work that a handled key queues
        // in turn.
        for (int i = 0; i < 3; i++) {
            CountDownLatch done = new CountDownLatch(1);
            midlet.display.callSerially(done::countDown);
            assertTrue(done.await(5, TimeUnit.SECONDS));
        }
        ((Canvas) midlet.display.getCurrent()).serviceRepaints();
    }

    void press(int... keyCodes) throws InterruptedException {
        for (int keyCode : keyCodes) {
            // The key goes through the emulator's display access, just as a handset press would,
            // rather than calling keyPressed on a canvas directly.
            MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(keyCode);
            settle();
        }
    }

    void frames(int count) {
        for (int i = 0; i < count; i++) {
            // One paint counts as one frame; countdownRunsThroughTheStages expects timeLeft to
            // drop by one every 10 frames.
            game.paint(g);
        }
    }

    // New Game, then out of the intro into play, past the table intro.
    void startLevel(int level) throws InterruptedException {
        press(-5);
        // Set between the presses because New Game resets level to 1; the second press then leaves
        // the intro for this level.
        game.level = (byte) level;
        press(-5);
        // One frame plus the 15 that onTarget needs for introTicks, as
        // pressesAreIgnoredInTableIntroAndFlash steps it.
        frames(16);
    }

    boolean onTarget() {
        // The target is matched against the mirrored arrow: with arrowPos 72 the target must be 0.
        return game.introTicks >= 15 && game.pointerState == 0 && 72 - game.arrowPos == game.targetPos;
    }

    void hit() throws InterruptedException {
        while (!onTarget()) {
            frames(1);
        }
        press(Canvas.KEY_NUM5);
        // Gives the game six frames to handle the press before the next helper looks at the arrow
        // again.
        frames(6);
    }

    void miss() throws InterruptedException {
        // Waits for an off-target frame with pointerState back at 0, so the press is judged as a
        // miss rather than ignored.
        while (onTarget() || game.pointerState != 0) {
            frames(1);
        }
        press(Canvas.KEY_NUM5);
        frames(6);
    }

    void playOut(int stage) {
        while (game.stage == stage) {
            frames(1);
        }
    }

    // Plays on to the end message, hitting whenever the arrow is on target until wanted hits.
    void playToEnd(int wanted) throws InterruptedException {
        while (game.stage < 5) {
            if (game.hits < wanted && onTarget()) {
                press(-5);
            }
            frames(1);
        }
        // No press is made while hits is at or above wanted, so playToEnd(0) never scores.
        frames(27);
    }

    @Test
    public void startShowsMainMenu() {
        assertEquals(18, MagicFingers.state);
        assertSame(midlet.menu, midlet.display.getCurrent());
    }

    @Test
    public void newGameShowsLevelOneIntro() throws Exception {
        press(-5);
        assertSame(game, midlet.display.getCurrent());
        assertEquals(1, game.screenState);
        assertEquals(1, game.level);
        assertNotNull(game.levelBgImage);
    }

    @Test
    public void leavingIntroStartsPlay() throws Exception {
        press(-5, Canvas.KEY_NUM5);
        // The test expects 120 right after leaving the intro and 0 one frame later.
        assertEquals(120, game.screenState);
        frames(1);
        assertEquals(0, game.screenState);
        assertNull(game.levelBgImage);
        assertNotNull(game.tableTop);
        assertEquals(5, game.leftHandFrames.length);
        assertEquals(4, game.arrowSpeed);
        assertEquals(0, game.targetPos % 4);
        assertTrue(game.targetPos <= 72);
    }

    @Test
    public void playHitsAndMisses() throws Exception {
        startLevel(1);
        // Start inverted so the first frame sets both bounds.
        int min = 72, max = 0;
        for (int i = 0; i < 40; i++) {
            frames(1);
            min = Math.min(min, game.arrowPos);
            max = Math.max(max, game.arrowPos);
        }
        assertEquals(0, min);
        assertEquals(72, max);
        assertTrue(game.handFrame > 0 || game.handDirection > 0);
        hit();
        assertEquals(1, game.hits);
        miss();
        assertEquals(0, game.hits);
        assertEquals(0, game.streak);
    }

    @Test
    public void countdownRunsThroughTheStages() throws Exception {
        startLevel(1);
        // Stage boundaries follow from 10 frames per second of countdown: 180 at start, then 120,
        // 60 and 0, ending at stage 5.
        assertEquals(180, game.timeLeft);
        frames(10);
        assertEquals(179, game.timeLeft);
        playOut(0);
        assertEquals(120, game.timeLeft);
        press(Canvas.KEY_NUM5);
        // A press during stages 1 and 3 leaves pointerState at 0.
        assertEquals(0, game.pointerState);
        playOut(1);
        assertEquals(2, game.stage);
        assertEquals(10, game.leftHandFrames.length);
        assertEquals(6, game.arrowSpeed);
        playOut(2);
        assertEquals(60, game.timeLeft);
        press(Canvas.KEY_NUM5);
        assertEquals(0, game.pointerState);
        playOut(3);
        assertEquals(4, game.stage);
        assertEquals(8, game.arrowSpeed);
        playOut(4);
        assertEquals(0, game.timeLeft);
        assertEquals(5, game.stage);
    }

    @Test
    public void completedLevelGoesToNextIntro() throws Exception {
        startLevel(1);
        playToEnd(45);
        int score = game.score;
        // 45 hits with no miss make nine runs of five, and each fifth hit scores 100: 9 × 100 =
        // 900.
        assertEquals(900, score);
        press(Canvas.KEY_NUM5);
        assertEquals(2, game.level);
        // 221 holds for one frame before the next level's intro (1) shows.
        assertEquals(221, game.screenState);
        frames(1);
        assertEquals(1, game.screenState);
        assertNotNull(game.levelBgImage);
        assertEquals(score, game.score);
    }

    @Test
    public void pauseStopsPlayAndMusic() throws Exception {
        startLevel(1);
        frames(1);
        assertEquals(Player.STARTED, midlet.player.getState());
        // KEY_POUND pauses; while paused, frames do not advance frameCount and -6 and KEY_NUM5
        // leave the game shown and pointerState unchanged, until -7 resumes.
        press(Canvas.KEY_POUND);
        assertTrue(game.paused);
        assertNotEquals(Player.STARTED, midlet.player.getState());
        int frame = game.frameCount;
        frames(5);
        assertEquals(frame, game.frameCount);
        press(-6, Canvas.KEY_NUM5);
        assertSame(game, midlet.display.getCurrent());
        assertEquals(0, game.pointerState);
        press(-7);
        frames(1);
        assertTrue(game.frameCount > frame);
        assertEquals(Player.STARTED, midlet.player.getState());
    }

    @Test
    public void gameMenuContinuesWhereTheGameStood() throws Exception {
        startLevel(1);
        frames(100);
        int timeLeft = game.timeLeft;
        // KEY_STAR opens the game menu, whose showNotify drops the game's images and marks
        // Continue, so -5 resumes with timeLeft unchanged.
        press(Canvas.KEY_STAR);
        assertEquals(15, MagicFingers.state);
        assertSame(midlet.menu, midlet.display.getCurrent());
        assertNull(game.bgLayer1);
        press(-5);
        assertSame(game, midlet.display.getCurrent());
        assertFalse(game.paused);
        assertNotNull(game.bgLayer1);
        assertEquals(timeLeft, game.timeLeft);
        assertEquals(0, game.screenState);
    }

    @Test
    public void failedLevelShowsResultsThenMainMenu() throws Exception {
        startLevel(1);
        hit();
        playToEnd(0);
        press(Canvas.KEY_NUM5);
        // A press before endDelay reaches 50 keeps the game shown; after 50 frames it goes to the
        // results.
        assertTrue(game.endDelay < 50);
        assertSame(game, midlet.display.getCurrent());
        frames(50);
        press(Canvas.KEY_NUM5);
        assertEquals(16, MagicFingers.state);
        assertSame(midlet.menu, midlet.display.getCurrent());
        press(-5);
        assertEquals(18, MagicFingers.state);
    }

    @Test
    public void soundItemSwitchesTheMusic() throws Exception {
        press(-5);
        frames(1);
        assertEquals(Player.STARTED, midlet.player.getState());
        // -6 opens the game menu at Continue, two downs reach Sound and -5 switches it off;
        // returning via Continue leaves the music stopped.
        press(-6, -2, -2, -5);
        assertEquals(1, midlet.soundState);
        assertNotEquals(Player.STARTED, midlet.player.getState());
        press(-1, -1, -5);
        frames(1);
        assertNotEquals(Player.STARTED, midlet.player.getState());
        press(-6, -2, -2, -5, -1, -1, -5);
        assertEquals(0, midlet.soundState);
        frames(1);
        assertEquals(Player.STARTED, midlet.player.getState());
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        // The main menu marks New Game first, so two downs reach Exit.
        press(-2, -2);
        // Sent without settle; the loop below polls up to 50 times at 100 ms until the emulator's
        // current MIDlet changes.
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(-5);
        for (int i = 0; i < 50 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
            Thread.sleep(100);
        }
        assertEquals(Player.CLOSED, midlet.player.getState());
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void hitsAreCappedAndClamped() throws Exception {
        startLevel(1);
        miss();
        assertEquals(0, game.hits);
        // Already at the 45 cap, so a hit must not raise it.
        game.hits = 45;
        hit();
        assertEquals(45, game.hits);
    }

    @Test
    public void onlyTheFifthHitInARowScores() throws Exception {
        startLevel(1);
        hit();
        hit();
        hit();
        hit();
        miss();
        hit();
        assertEquals(0, game.score);
        hit();
        hit();
        hit();
        hit();
        assertEquals(100, game.score);
        assertEquals(0, game.streak);
    }

    @Test
    public void missCostsMoreByLevel() throws Exception {
        startLevel(2);
        game.hits = 10;
        miss();
        // Level 2 costs 2 per miss (10 to 8), level 3 costs 3 (8 to 5).
        assertEquals(8, game.hits);
        game.level = 3;
        miss();
        assertEquals(5, game.hits);
    }

    @Test
    public void pressesAreIgnoredInTableIntroAndFlash() throws Exception {
        // New Game and leave the intro; the press after one frame falls in the table intro and is
        // ignored.
        press(-5, -5);
        frames(1);
        press(Canvas.KEY_NUM5);
        assertEquals(0, game.hits);
        assertEquals(0, game.pointerState);
        frames(15);
        while (!onTarget()) {
            frames(1);
        }
        // The second press lands in the flash after the hit, so only one hit counts.
        press(Canvas.KEY_NUM5, Canvas.KEY_NUM5);
        assertEquals(1, game.hits);
        assertEquals(1, game.streak);
    }

    @Test
    public void levelCompletesOnlyAtExactlyFortyFiveHits() throws Exception {
        startLevel(1);
        playToEnd(44);
        assertEquals(44, game.hits);
        press(Canvas.KEY_NUM5);
        // With 44 hits the press neither advances the level nor leaves play.
        assertEquals(1, game.level);
        assertEquals(0, game.screenState);
    }

    @Test
    public void lastLevelLeavesOnlyAfterEndDelay() throws Exception {
        startLevel(3);
        playToEnd(45);
        // Level 3 is the last, so even with 45 hits the press only leaves after the end delay.
        press(Canvas.KEY_NUM5);
        assertSame(game, midlet.display.getCurrent());
        frames(50);
        press(Canvas.KEY_NUM5);
        assertEquals(16, MagicFingers.state);
    }
}
