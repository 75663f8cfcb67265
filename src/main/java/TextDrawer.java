import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws the game's text in one font and one colour.
 */
final class TextDrawer {

    static Font textStyle = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

    static void drawText(Graphics g, String text, int x, int y, int anchor, Font style) {
        g.setFont(style);
        g.setColor(0, 0, 0);
        g.drawString(text, x, y, anchor);
    }
}
