import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu canvas. MagicFingers.state picks the screen: 18 main menu, 15 game menu (Continue first),
 * 16 results.
 */
final class MenuScreen extends FullCanvas {

    MagicFingers midlet;
    Image menuBgImage;
    /**
     * Marked item: 0 Continue, 1 New Game, 2 Sound, 3 Exit. The main menu starts at 1.
     */
    int selected;

    public MenuScreen(MagicFingers midlet) {
        this.midlet = midlet;
    }

    public final void freeImages() {
        menuBgImage = null;
    }

    /**
     * The hidden game drops its images and is paused; its own showNotify reloads them.
     */
    public final void showNotify() {
        midlet.gameScreen.unloadImages();
        selected = firstItem();
        try {
            menuBgImage = Image.createImage("/menubg.png");
        } catch (Exception exception) {
            System.out.println("Error in image loading" + exception);
        }
    }

    // Continue is offered only in the game menu.
    private int firstItem() {
        return MagicFingers.state == 15 ? 0 : 1;
    }

    public final void paint(Graphics g) {
        g.drawImage(menuBgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (MagicFingers.state == 16) {
            TextDrawer.drawText(g, "Final score: " + midlet.gameScreen.score, getWidth() / 2, getHeight() / 2, Graphics.TOP | Graphics.HCENTER, TextDrawer.textStyle);
            return;
        }
        String[] items = {"Continue", "New Game", midlet.soundState == 0 ? "Sound: On" : "Sound: Off", "Exit"};
        for (int i = firstItem(); i < items.length; i++) {
            TextDrawer.drawText(g, (i == selected ? "> " : "") + items[i], getWidth() / 2, 60 + 20 * i, Graphics.TOP | Graphics.HCENTER, TextDrawer.textStyle);
        }
    }

    /**
     * Up ('2' or -1) and down ('8' or -2) move the mark, '5' or -5 chooses. On the results it goes
     * on to the main menu.
     */
    public final void keyPressed(int keyCode) {
        switch (keyCode) {
            case -1:
            case KEY_NUM2:
                if (selected > firstItem()) {
                    selected--;
                }
                break;
            case -2:
            case KEY_NUM8:
                if (selected < 3) {
                    selected++;
                }
                break;
            case -5:
            case KEY_NUM5:
                if (MagicFingers.state == 16) {
                    MagicFingers.state = 18;
                    selected = firstItem();
                    break;
                }
                switch (selected) {
                    case 0:
                        midlet.display.setCurrent(midlet.gameScreen);
                        break;
                    case 1:
                        midlet.gameScreen.level = 1;
                        midlet.gameScreen.score = 0;
                        midlet.gameScreen.resetLevel();
                        midlet.gameScreen.screenState = 1;
                        midlet.display.setCurrent(midlet.gameScreen);
                        break;
                    case 2:
                        // GameScreen starts and stops the music only while soundState is 0.
                        midlet.soundState = 1 - midlet.soundState;
                        if (midlet.soundState == 1) {
                            try {
                                midlet.player.stop();
                            } catch (Exception e) { }
                        }
                        break;
                    case 3:
                        midlet.destroyApp(true);
                        midlet.notifyDestroyed();
                        break;
                }
                break;
        }
        repaint();
    }
}
