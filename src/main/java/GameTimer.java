import java.util.TimerTask;

/**
 * Runs one frame of the game every time it fires.
 */
final class GameTimer extends TimerTask {

    MagicFingers midlet;
    // bumped by GameScreen every 10th frame
    int ticks;

    GameTimer(MagicFingers midlet) {
        this.midlet = midlet;
    }

    public void run() {
        midlet.gameScreen.refresh();
    }
}
