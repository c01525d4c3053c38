/*
 * Draws the given image with its top-left corner at x, y.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TutorialArrow {

    public final void draw(Graphics g, int x, int y, Image image) {
        g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
