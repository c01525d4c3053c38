/*
 * Loads PNG sheets from the jar's root and files each into one of four public Image arrays chosen
 * by a size code; for example loadFont("font", 3, 9) reads /font_3.png into fonts[3].
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class FontManager {

    public Image[] letterFonts = new Image[2];
    public Image[] fonts = new Image[8];
    public Image[] headerFonts = new Image[3];
    public Image[] bandImages = new Image[6];

    // loads /<name>_<variant>.png into the sheet set of its size (0 is a theme band)
    public final void loadFont(String name, int variant, int size) {
        try {
            // A missing resource is only printed and leaves the slot null, and an unknown size
            // code drops the loaded image; variant must be below the chosen array's length (2, 8,
            // 3 or 6).
            Image image = Image.createImage("/" + name + "_" + variant + ".png");
            switch (size) {
                case 8:
                    this.letterFonts[variant] = image;
                    break;
                case 9:
                    this.fonts[variant] = image;
                    break;
                case 11:
                    this.headerFonts[variant] = image;
                    break;
                case 0:
                    this.bandImages[variant] = image;
                    break;
                default:
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
