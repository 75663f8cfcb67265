import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. Builds the menu and the game canvas, the music and the frame timer on the first
 * startApp, then shows the main menu.
 */
public final class MagicFingers extends MIDlet {

    // 18 main menu, 15 game menu, 16 results
    static int state;
    Display display;
    int screenWidth;
    int screenHeight;
    GameScreen gameScreen;
    MenuScreen menu;
    GameTimer timer;
    Player player;
    // 0 sound on, 1 sound off
    int soundState;

    public void startApp() {
        // MIDP calls startApp again after a pause; everything is built once.
        if (display != null) {
            return;
        }
        display = Display.getDisplay(this);
        menu = new MenuScreen(this);
        screenWidth = menu.getWidth();
        screenHeight = menu.getHeight();
        gameScreen = new GameScreen(this);
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream("/music.mid"), "audio/midi");
            player.setLoopCount(-1);
        } catch (Exception exception) {
            System.out.println("Error in music loading" + exception);
        }
        timer = new GameTimer(this);
        new Timer().schedule(timer, 100, 100);
        state = 18;
        display.setCurrent(menu);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        timer.cancel();
        if (player != null) {
            player.close();
        }
    }
}
