/*
 * On the first startApp it reads the descriptor properties, builds the canvas, menu, game screen
 * and store, loads the images and the saved game, and then shows the canvas; pauseApp and
 * destroyApp do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MainMidlet extends MIDlet {

    // each object is reached under several names in the game's files
    public GameCanvas gameCanvas;
    public GameCanvas canvas;
    public MenuScreen menuScreen;
    public MenuScreen menu;
    public GameScreen gameScreen;
    public GameStore stats;
    public GameStore store;
    public GameStore recordStore;
    public String gameName;
    public String version;
    public String vendor;
    public String ownerWeb;
    public String ownerWap;

    protected final void startApp() {
        // The null check makes setup run only once, so a startApp after a pause just shows the
        // canvas again.
        if (this.gameCanvas == null) {
            this.gameName = getAppProperty("MIDlet-Name");
            this.version = getAppProperty("MIDlet-Version");
            this.vendor = getAppProperty("MIDlet-Vendor");
            this.ownerWeb = getAppProperty("Owner-Web");
            this.ownerWap = getAppProperty("Owner-Wap");
            this.gameCanvas = this.canvas = new GameCanvas(this);
            this.menuScreen = this.menu = new MenuScreen(this);
            this.gameScreen = new GameScreen(this);
            this.gameScreen.loadImages();
            // The store is built after the menu and the game screen because load() writes into
            // their arrays.
            this.stats = this.store = this.recordStore = new GameStore(this);
            try {
                // A failed load is only printed, and the game then starts from the values the new
                // objects were built with.
                this.stats.load();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Display.getDisplay(this).setCurrent(this.gameCanvas);
    }

    protected final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
    }
}
