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
    public String gamename;
    public String version;
    public String vendor;
    public String ownererweb;
    public String ownererwap;

    protected final void startApp() {
        if (this.gameCanvas == null) {
            this.gamename = getAppProperty("MIDlet-Name");
            this.version = getAppProperty("MIDlet-Version");
            this.vendor = getAppProperty("MIDlet-Vendor");
            this.ownererweb = getAppProperty("Owner-Web");
            this.ownererwap = getAppProperty("Owner-Wap");
            this.gameCanvas = this.canvas = new GameCanvas(this);
            this.menuScreen = this.menu = new MenuScreen(this);
            this.gameScreen = new GameScreen(this);
            this.gameScreen.loadImages();
            this.stats = this.store = this.recordStore = new GameStore(this);
            try {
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
