/*
 * Runs the menus of a MIDP game. It loads the menu text and images and paints a list screen over a
 * column of tiles that scrolls. It slides a highlight bar between entries and turns key presses
 * into moves, or into calls that start, resume or leave play on the midlet's gameCanvas and
 * gameScreen. The instance field screenState picks the kind of screen, and currentMenu picks which
 * row of menuItems is listed; arrays such as selectedIndex, scrollOffset and visibleCount are
 * indexed by currentMenu. The popup flags showExitPopup, showPopup and pendingConfirm sit over the
 * list and change what the next fire or back does. scrollTiles and updateAnimation advance the
 * motion that paint then draws, and handleKey routes keys to fire and the four moves.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStoreException;

/**
 * Nearly every field is public, and this file also writes through midlet.menuScreen as well as
 * this, so treat these fields as state shared with the rest of the game rather than private to the
 * menu.
 */
public final class MenuScreen {

    /**
     * Table loaded from menu.txt. Row n is the item list of menu id n. paint also reads rows 8, 9
     * and 10 for the exit prompt, the quit prompt and the two-line confirmation, so the resource
     * needs at least eleven rows.
     */
    public String[][] menuItems;
    /**
     * Items of the list being shown. paint, getItemWidth and the move methods index it, so it has
     * to match the menu whose selectedIndex is in use; it is reassigned alongside currentMenu in
     * most transitions.
     */
    public String[] currentItems; 
    /**
     * Selected row per menu id, sized to the number of table rows so each menu keeps its own
     * position when revisited.
     */
    public int[] selectedIndex; 
    /**
     * Per menu id, how many rows fit before up and down moves start shifting scrollOffset.
     * updateResumeOption switches entry 0 between 7 and 8.
     */
    public int[] visibleCount = new int[]{8,3,5,5,5,0,0,0,0}; //visible rows
    /**
     * Per menu id, index of the first item paint draws. The main menu starts at 1, which hides its
     * entry 0 until a game is in progress.
     */
    public int[] scrollOffset = new int[]{1,0,0,0,0,0,0,0,0};
    /**
     * Per menu id, y of the top row. paint adds one row step for each item after scrollOffset.
     */
    public int[] firstRowY = new int[]{8,10,10,10,10,0,0,0,0}; //y of the first row per menu
    public int currentMenu; //0 - main
    /**
     * Values used here: 0 list, 1 about text, 2 and 5 how-to-play text, 3 stats, 6 unlocks, 7
     * controls. This field is separate from the static screenState fields on GameCanvas and
     * GameScreen, which this class also writes.
     */
    public int screenState; //0 - menu screen
    /**
     * Also the length of the puzzle list that goBack builds when leaving screen 5.
     */
    public int puzzleCount = 15; //no of puzzles
    /**
     * Index chosen in menu 2. It also picks the palette, the power-ups and the block of three
     * unlock flags that a fresh start clears.
     */
    public int selectedTeam = 0;
    /**
     * Shown on the last stats row; this file only reads it.
     */
    public int grandTotal;
    public String[][] textLines;
    public int lastState;
    /**
     * Shared midlet. Its gameCanvas must already hold a textRenderer when the constructor runs,
     * because the menu table is loaded and measured through it.
     */
    public MainMidlet midlet;
    public Image footballImage;
    public Image manuLogo;
    public Image blackStrip;
    public Image lockImage;
    /**
     * Fixed positions for drawBackground: strip copies go at stripY + 5, then one more strip at
     * stripY with the logo over it at logoX, logoY.
     */
    public short stripY = 91;
    public short logoX = 3;
    public short logoY = 96;
    /**
     * Tile size, read from the football image in initLayout.
     */
    public int tileWidth;
    public int tileHeight;
    public short columnX = 4;
    /**
     * initTiles overwrites this with minus tileStride. It is the y a tile wraps back to when
     * scrolling down, and twice its value is the wrap line when scrolling up.
     */
    public short scrollStart = 2;
    /**
     * Current y of each background tile, moved by scrollTiles and drawn by drawTiles.
     */
    public short[] tileY;
    /**
     * Signed pixels added to every tile on the last scrollTiles call.
     */
    public short scrollStep;
    /**
     * Vertical space between tiles, part of tileStride.
     */
    public short tileGap = 2;
    /**
     * Pixels per scrollTiles call. Each up or down move adds one and each scrollTiles call removes
     * one down to a floor of 1, so quick repeated presses briefly speed the tiles up.
     */
    public byte scrollSpeed = 1;
    /**
     * Distance from one tile's top to the next: tile height plus tileGap.
     */
    public int tileStride;
    /**
     * Number of tiles, enough to cover listEnd with spares for wrapping.
     */
    public int tileCount;
    /**
     * Tiles starting at or below this y are not drawn; the value also sets how many tiles
     * initLayout makes.
     */
    public int listEnd = 96;
    /**
     * Lowest starting tile y. scrollTiles uses it as the wrap target when scrolling up and, plus
     * one stride, as the wrap line when scrolling down.
     */
    public short lastTileY;
    /**
     * Direction of the next tile scroll: up moves set it true, down moves false.
     */
    public boolean scrollingUp;
    /**
     * True while the highlight bar and the row just left are sliding. paint uses its animated
     * branch while this is set, and updateAnimation clears it when both reach rest.
     */
    public boolean animating;
    /**
     * Right edge where unselected items are right-aligned, four pixels in from the screen width.
     */
    public short listX;
    /**
     * Right edge of the selected item's text. It starts at listX after a move and slides left to
     * rowWidth + 2 + cursorTargetX.
     */
    public short cursorX;
    /**
     * drawCursor recomputes this on every call, so the initial value only matters before the first
     * bar is drawn.
     */
    public int highlightColor = 16763904;
    public short cursorWidth;
    public short cursorHeight;
    /**
     * Measured width of the selected item's text; the resting position of cursorX is this far
     * right of rowWidth + 2.
     */
    public short cursorTargetX;
    /**
     * Row left by the last up or down move. paint slides it back to listX at cursorCurrentX; it is
     * a byte, so it holds indices up to 127.
     */
    public byte prevIndex;
    /**
     * Right edge of the row being left. It starts at the old cursorX and moves right to listX.
     */
    public short cursorCurrentX;
    /**
     * Left margin for the selected item. setMenuWidth sets it per menu, and half of it is the
     * slide step per frame.
     */
    public short rowWidth = 41;
    /**
     * False while paint draws the screen body and true once that is done, before the overlay is
     * drawn.
     */
    public boolean painting;
    /**
     * Set when the player quits to the main menu from the pause popup. It makes main menu entry 0
     * reachable, is passed to startLevel on resume, and makes menu 2 ask for confirmation before a
     * restart.
     */
    public boolean inGame = false;
    /**
     * Lowest main menu index that up and down moves may select; 1 hides the resume entry.
     */
    public int minIndex = 0;
    /**
     * Section shown on the stats screen, 0 to 4. moveLeft and moveRight wrap it.
     */
    public int statsIndex;
    /**
     * Stats rows start at menuTop + statsOffsetY and step by rowSpacing, so with the defaults they
     * sit at y 50, 60, 70, 80 and 90.
     */
    private int menuTop = 40;
    private int rowSpacing = 10;
    /**
     * Team remembered when quitting to the main menu. Resuming copies it back into selectedTeam.
     */
    public int savedItem = 0;
    /**
     * Set by the first fire in menu 2 when a restart would discard a record or a game in progress.
     * While it is set, paint shows the row 10 prompt, the next fire goes ahead, and back only
     * clears the flag.
     */
    public boolean pendingConfirm = false;
    /**
     * When not -1, resuming copies it into gameCanvas.selectedOption. Every resume path resets it
     * to -1.
     */
    public int pendingState = -1;
    /**
     * Set when quitting from the pause popup. The next resume from the main menu skips the
     * fresh-level set-up for option 0, then clears the flag.
     */
    public boolean keepMusic = false;
    /**
     * Extra left shift for the row being drawn: 17 for the SOUND entry, to leave room for OFF or
     * volume bars at its right, and 0 otherwise. paint resets it for every row.
     */
    public int lastSound = 2;
    /**
     * One-based goodie index on the unlocks screen, 1 to 15, which wraps during a slide.
     */
    public int currentGoodie = 1;
    /**
     * Horizontal centre of the goodie picture. It rests at 64 and moves 20 pixels per painted
     * frame while sliding.
     */
    public int slideX = 64;
    /**
     * 0 while the old goodie leaves the screen, 1 while the new one enters.
     */
    public byte slideStep = 0;
    public Image goodiesImage;
    public Image lockedImage;
    /**
     * Per goodie, {x, y, width, height} of its picture inside goodiesImage. drawUnlockScreen clips
     * to width by height and shifts the whole sheet by minus x and minus y, so only that picture
     * shows.
     */
    public int[][] unlockRects = new int[][]{
        {63, 327, 48, 34},
        {0, 0, 60, 78},
        {0, 78, 56, 72},
        {0, 150, 66, 52},
        {63, 361, 49, 32},
        {60, 71, 51, 52},
        {0, 202, 59, 64},
        {76, 232, 46, 59},
        {76, 291, 43, 30},
        {60, 0, 50, 71},
        {0, 341, 63, 39},
        {66, 123, 47, 47},
        {66, 170, 51, 62},
        {43, 266, 33, 61},
        {0, 266, 43, 75}};
    /**
     * Caption per goodie, in the same order as unlockRects and unlocked.
     */
    public String[] unlockNames = new String[]{"Club Cap - Varsity Red",
            "Poster - Forever United",
            "Beanie Bear - Red",
            "Holdall - Red/Black",
            "Club Cap - Black",
            "Premiership Champions Mug",
            "Embroidered Wallet",
            "Overhead Hoodie - White",
            "Band Ring",
            "Backpack - Red/Black",
            "Cufflinks",
            "Signature Ball - Red",
            "Line Up Jacket - Black",
            "Youths Velcro Strap Watch",
            "Crest Pendant and Chain"};
    /**
     * Goodie flags, three per team. Team t owns entries 3t to 3t + 2, and a fresh start of that
     * team from menu 2 clears them.
     */
    public boolean[] unlocked = new boolean[15];
    /**
     * One byte per team, set to 0 when that team is started fresh from menu 2.
     */
    public byte[] assets = new byte[5];
    public int unlockTextIndex = 0;
    public int defaultRow;
    public int[] savedRows = new int[8];
    public int[] savedOffsets = new int[8];
    /**
     * The stats arrays start as placeholders. Opening the stats screen replaces them with the
     * midlet.stats arrays themselves, so after that they share storage with stats.
     */
    public int[] puzzlesPlayed;
    public int[] bestTimes;
    public int[] totalTimes;
    public int[] averageScore;
    /**
     * Extra downward offset added to every stats row.
     */
    public int statsOffsetY;
    public int[] scores;
    public int[] conceded;
    public boolean showExitPopup;
    public boolean showPopup;
    public boolean paused;
    /**
     * Highest index a down move may reach, per menu id. In menu 2, items above it are drawn with a
     * lock and cannot be reached by moves.
     */
    public int[] maxIndexPerMenu;
    /**
     * Per team puzzleIndex, stored when quitting from the pause popup and only while it is below
     * 15.
     */
    public int[] teamProgress;
    public boolean slidingLeft;
    public boolean slidingRight;

    /**
     * Order matters here. Images load first because initLayout reads the football image size, and
     * menuItems and currentItems must be set before initLayout because it measures
     * currentItems[0].
     */
    public MenuScreen(MainMidlet m){
        this.defaultRow = 1;
        // Placeholder values until onSelect opens the stats screen and swaps in the stats arrays.
        this.puzzlesPlayed = new int[]{8,8,8,8,8};
        this.bestTimes = new int[]{8,8,8,8,8};
        this.totalTimes = new int[]{8,8,8,8,8};
        this.averageScore = new int[]{8,8,8,8,8};
        this.statsOffsetY = 10;
        this.scores = new int[]{0,0,0,0,0,0};
        this.conceded = new int[]{0,0,0,0,0,0};
        this.showExitPopup = false;
        this.showPopup = false;
        // Entries for menu ids 0 to 4; the up and down code reads only these ids. Menu 2 starts at
        // 0, so only its first item is reachable at first.
        this.maxIndexPerMenu = new int[]{7, 2, 0, 0, 4};
        this.teamProgress = new int[]{0,0,0,0,0};
        this.midlet = m;
        loadImages(); //load assets
        this.screenState = 0; //menu screen
        this.lastState = 1;
        // Loads the item table through the canvas's text renderer, so gameCanvas and its
        // textRenderer must exist before this constructor runs.
        this.menuItems = m.gameCanvas.textRenderer.loadTable("menu.txt");
        // One saved selection per table row, so any menu id the table covers has a slot.
        this.selectedIndex = new int[menuItems.length];
        this.currentMenu = 0;//main
        this.currentItems = menuItems[currentMenu];
        initLayout();

    }

    // the first main menu entry is only selectable while a game is in progress
    public final void updateResumeOption() {
        // No game in progress: entry 0 is hidden by starting the list at 1, one fewer row is
        // counted as visible, and minIndex 1 keeps up and down moves off it.
        if (!inGame) {
            this.selectedIndex[0] = 1;
            this.visibleCount[0] = 7;
            this.scrollOffset[0] = 1;
            this.minIndex = 1;
            return;
        }
        // Game in progress: entry 0 becomes visible and selected, and all eight rows count as
        // visible.
        this.selectedIndex[0] = 0;
        this.visibleCount[0] = 8;
        this.scrollOffset[0] = 0;
        this.minIndex = 0;
    }

    /**
     * Each image loads only while its field is null, so repeat calls skip what is already loaded.
     * An IOException ends the try at the failing image, leaving it and every later one null, and
     * the error is only printed. initLayout needs footballImage, and paint draws the strip, logo
     * and lock images.
     */
    private void loadImages() {
        try {
            if (this.lockedImage == null) {
                this.lockedImage = Image.createImage("/goodielock.png");
            }
            if (this.goodiesImage == null) {
                this.goodiesImage = Image.createImage("/spr_goodies.png");
            }
            if (this.blackStrip == null) {
                this.blackStrip = Image.createImage("/black_strip.png");
            }
            if (this.footballImage == null) {
                this.footballImage = Image.createImage("/football.png");
            }
            if (this.manuLogo == null) {
                this.manuLogo = Image.createImage("/manu_logo.png");
            }
            if (this.lockImage == null) {
                this.lockImage = Image.createImage("/lock.png");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void initLayout() {
        //setup for scrolling background
        this.tileWidth = footballImage.getWidth();
        this.tileHeight = footballImage.getHeight();
        this.tileStride = tileHeight + tileGap;
        // Worked example: a 14-pixel tile gives a stride of 16, and 96 / 16 = 6 plus 2 gives 8
        // tiles. A 20-pixel tile gives a stride of 22: 96 / 22 = 4 plus 2 is 6, and the remainder
        // of 8 adds one, for 7 tiles.
        this.tileCount = listEnd / tileStride + 2;
        if (listEnd % tileStride != 0) {
            tileCount++;
        }
        this.tileY = new short[tileCount];
        initTiles();
        // Unselected rows right-align here, four pixels in from the screen width.
        listX = (short) (GameCanvas.screenWidth - 4);
        // The starting cursor uses item 0's width at the main menu margin, so the first frame
        // shows item 0 already at rest with no slide.
        cursorTargetX = getItemWidth(0, 11);
        cursorX = (short) (rowWidth + 2 + cursorTargetX);
        cursorHeight = 13;
        scrollingUp = false;
        animating = false;
    }

    /**
     * Places tiles one stride apart, starting one stride above the top. A stride of 16 with 8
     * tiles gives -16, 0, 16 and so on up to 96, and lastTileY ends as that last value, 96.
     */
    private void initTiles() {
        scrollStart = (short) (-tileStride);
        for (int i = 0; i < tileCount; i++) {
            tileY[i] = (short) (scrollStart + i * tileStride);
            lastTileY = tileY[i];
        }
    }

    /**
     * Paints a fixed 128 by 128 two-tone backdrop and a band of strips, then the tile column, then
     * the top strip and logo over the tiles.
     */
    private void drawBackground(Graphics g) {
        //draws scrolling football background
        g.setColor(7536640);
        g.fillRect(0, 0, 128, 128);
        g.setColor(3801088);
        g.fillRect(69, 0, 52, 128);

        // Four strip copies placed side by side form the lower band under the top strip.
        for (int i = 0; i < 4; i++) {
            g.drawImage(blackStrip, i * blackStrip.getWidth(), stripY + 5, Graphics.TOP | Graphics.LEFT);
        }
        drawTiles(g);
        // drawTiles leaves the clip narrowed to the last tile it drew; without this reset the
        // strip and logo would be cut to that box.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.drawImage(blackStrip, 0, stripY, Graphics.TOP | Graphics.LEFT);
        g.drawImage(manuLogo, logoX, logoY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Clips each tile to its own cell, so a tile partly above y 0 or crossing listEnd draws only
     * inside its box. Tiles whose top is at or below listEnd are skipped.
     */
    private void drawTiles(Graphics g) {
        for (int i = 0; i < tileCount; i++) {
            short y;
            if ((y = tileY[i]) < listEnd) {
                g.setClip(columnX, y, tileWidth, tileHeight);
                g.drawImage(footballImage, columnX, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Fills a bar between x and listX in either order, using the absolute difference as its width.
     * Example: cursorX 73, item width 30 and lastSound 0 give x = 41; with listX 124 the bar is 83
     * wide. The second colour is used only in menu 2. The previous colour is restored so text
     * drawn next keeps its colour.
     */
    private void drawCursor(Graphics g, int x, int y) {
        //cursor bar on current menu item
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        cursorWidth = (short) Math.abs(x - listX);
        int prevColor = g.getColor();
        if (this.currentMenu == 0 || this.currentMenu != 2) {
            highlightColor = 16763904;
        } else {
            highlightColor = 16652055;
        }
        g.setColor(highlightColor);
        g.fillRect(x, y, cursorWidth, cursorHeight);
        g.setColor(prevColor);
    }

    /**
     * Measures currentItems[index], so call it only after currentItems holds the menu the index
     * belongs to. Style 11 matches the style paint draws items with.
     */
    public final short getItemWidth(int index, int style) {
        return (short) this.midlet.gameCanvas.textRenderer.measureWidth(this.currentItems[index], style);
    }

    /**
     * Acts on a fire press for a menu id and item index. It works only through state changes here
     * and on the midlet's canvas, game screen and stats, and nothing here repaints, so the next
     * paint shows the result.
     */
    private void onSelect(int menuId, int index) {
        switch (menuId) {

            case 0://main menu   		
                // While the exit popup is up, any index quits. Stats are closed with errors
                // ignored, the midlet is destroyed, and the method returns before anything else
                // runs.
                if (this.showExitPopup) {
                    try {
                        midlet.stats.close();
                    } catch (Exception e) {
                    }
                    midlet.destroyApp(true);
                    midlet.notifyDestroyed();
                    return;
                }
                switch (index) {
                    // Entry 0 resumes the saved game. It restores the team, sets the canvas to
                    // state 4, saves stats with errors only printed, resets the puzzle and
                    // tutorial, and stops the music.
                    case 0:
                        this.selectedTeam = this.savedItem;
                        GameCanvas.screenState = 4;
                        try {
                            midlet.stats.save();
                        } catch (RecordStoreException e) {
                            e.printStackTrace();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                        this.midlet.gameScreen.resetPuzzleState();
                        midlet.gameScreen.tutorialStep = 0;
                        midlet.gameScreen.tutorialActive = false;
                        midlet.gameCanvas.soundManager.stop();

                        // The level is rebuilt unless GameScreen is in state 3, in which case the
                        // current level is reused.
                        if (GameScreen.screenState != 3) {
                            midlet.gameCanvas.startLevel(inGame);
                        }
                        // selectedOption becomes -1 unless a pendingState was queued, in which
                        // case the queued value wins.
                        midlet.gameCanvas.selectedOption = -1;
                        if (pendingState != -1) {
                            midlet.gameCanvas.selectedOption = pendingState;
                        }
                        pendingState = -1;
                        midlet.gameCanvas.textRenderer.highlighted = midlet.gameCanvas.correctFlags;
                        // A game whose time ran out resumes on option 6 with message row 2. The
                        // option-6 block below repeats that set-up and marks timeUp.
                        if (this.midlet.gameScreen.timeUp) {
                            midlet.gameCanvas.soundManager.stop();
                            midlet.gameCanvas.selectedOption = 6;
                            this.midlet.gameScreen.resetStripes();
                            this.midlet.gameScreen.messageRow = 2;
                            this.midlet.gameScreen.messageTier = midlet.gameScreen.selectLevelTier(this.midlet.gameScreen.messageRow);
                        }
                        // GameScreen states 6 and 11 resume as state 1.
                        if (GameScreen.screenState == 6 || GameScreen.screenState == 11) {
                            GameScreen.screenState = 1;
                        }
                        // Only when keepMusic is false and option 0 is in force does the resume
                        // redo the palette, the wipe and message row 0 as for a new level.
                        // keepMusic is cleared after this either way.
                        if (!keepMusic && midlet.gameCanvas.selectedOption == 0) {
                            midlet.gameCanvas.setPalette(this.selectedTeam);
                            midlet.gameCanvas.resetWipe();
                            GameScreen.screenState = 0;
                            this.midlet.gameScreen.messageRow = 0;
                            this.midlet.gameScreen.messageTier = midlet.gameScreen.selectLevelTier(this.midlet.gameScreen.messageRow);
                            midlet.gameCanvas.soundManager.stop();
                        }
                        if (midlet.gameCanvas.selectedOption == 6) {
                            this.midlet.gameScreen.resetStripes();
                            this.midlet.gameScreen.messageRow = 2;
                            this.midlet.gameScreen.messageTier = midlet.gameScreen.selectLevelTier(this.midlet.gameScreen.messageRow);
                            midlet.gameScreen.timeUp = true;
                            midlet.gameCanvas.soundManager.stop();
                        }
                        keepMusic = false;
                        break;
                    // Entry 1 opens menu 2 with its first item selected and marks the tutorial
                    // active. The cursor's right edge is placed at rowWidth + 21 plus item 0's
                    // width, using the main menu margin still in rowWidth.
                    case 1:
                        cursorTargetX = getItemWidth(0, 11);
                        cursorX = (short) (rowWidth + 21 + cursorTargetX);
                        this.currentMenu = 2;
                        this.currentItems = menuItems[currentMenu];
                        this.selectedIndex[this.currentMenu] = 0;
                        midlet.gameScreen.tutorialActive = true;
                        break;

                    // Entry 2 opens menu 1. Clearing paused makes back from there return to the
                    // main menu.
                    case 2:
                        this.paused = false;
                        this.currentMenu = 1;
                        this.currentItems = menuItems[this.currentMenu];
                        this.selectedIndex[this.currentMenu] = 0;
                        this.cursorTargetX = getItemWidth(0, 11);
                        this.cursorX = (short) (rowWidth + 2 + cursorTargetX);
                        break;

                    // Entry 3 opens the unlocks screen at goodie 1. Clearing goodieCollected and
                    // paused makes back return to the main menu instead of continuing play.
                    case 3:
                        this.paused = false;
                        this.midlet.gameScreen.goodieCollected = false;
                        screenState = 6;
                        currentMenu = 6; //UNLOCKS SCREEN
                        this.currentGoodie = 1;
                        break;

                    // Fire on SOUND cycles off, 1, 2, 3, off. Switching off here leaves soundMode
                    // at 3, and the next switch-on resets it to 1.
                    case 4:
                        if (!midlet.gameCanvas.soundEnabled) {
                            midlet.gameCanvas.soundEnabled = true;
                            midlet.gameCanvas.soundMode = 1;
                            midlet.gameCanvas.soundManager.play((byte) 0);
                        } else if (midlet.gameCanvas.soundMode < 3) {
                            midlet.gameCanvas.soundMode++;
                            midlet.gameCanvas.soundManager.play((byte) 0);
                        } else {
                            midlet.gameCanvas.soundEnabled = false;
                            midlet.gameCanvas.soundManager.stop();
                        }
                        break;

                    // Opens stats at section 0. The arrays are taken from midlet.stats as
                    // references, and averages use integer division: a score of 250 over 3
                    // attempts shows 83. Zero attempts stores 0, which drawStats shows as a dash.
                    // The loop assumes five entries in each array.
                    case 5:
                        statsIndex = 0;
                        screenState = 3; //STATS SCREEN
                        this.puzzlesPlayed = midlet.stats.attempts;
                        this.bestTimes = midlet.stats.bestTimes;
                        this.totalTimes = midlet.stats.totalTimes;
                        for (int i = 0; i < 5; i++) {
                            if (puzzlesPlayed[i] != 0) {
                                this.averageScore[i] = midlet.stats.scores[i] / puzzlesPlayed[i];
                            } else {
                                this.averageScore[i] = 0;
                            }
                        }
                        currentMenu = 7;
                        this.currentItems = menuItems[currentMenu];
                        break;

                    // Builds the about text from the midlet's name, version, vendor and web
                    // fields, with | separating lines, then scrolls it to the top and wraps it.
                    case 6:
                        screenState = 1; //about
                        midlet.gameCanvas.textRenderer.text = midlet.gameName + "|Version " + midlet.version + "|Developed by:Game Software \u00a9 Example Games Ltd.|Published by: " + midlet.vendor + "|www.publisher.example|For Support Contact:|help@publisher.example|www.publisher.example     |\u00a9 2008 Example Club Limited|Web: |" + midlet.ownerWeb + "|Mobile: |" + midlet.ownerWap;

                        midlet.gameCanvas.textRenderer.topLine = 0;
						midlet.gameCanvas.textRenderer.wrapText(90, 50, null, 11);
                        break;

                    // Entry 7 only raises the exit popup; the next fire quits and back clears it.
                    case 7:
                        this.showExitPopup = true;
                        break;
                }
                break;

            // Menu 1: entries 0 and 1 load a text resource into the renderer and show it as screen
            // 7 or screen 2. Entry 2 starts the tutorial level directly with team 0.
            case 1:
                switch (index) {
                    case 0:
                        screenState = 7;
                        midlet.gameCanvas.textRenderer.text = midlet.gameCanvas.textRenderer.readTextResource("control.txt");
                        midlet.gameCanvas.textRenderer.topLine = 0;
                        midlet.gameCanvas.textRenderer.wrapText(90, 50, null, 8);
                        break;

                    case 1:
                        screenState = 2;
                        midlet.gameCanvas.textRenderer.text = midlet.gameCanvas.textRenderer.readTextResource("help.txt");
                        midlet.gameCanvas.textRenderer.topLine = 0;
                        midlet.gameCanvas.textRenderer.wrapText(90, 50, null, 8);
                        break;

                    // Tutorial start: it resets the tutorial to step 0, uses team 0, switches the
                    // canvas to state 4 and GameScreen to state 1, and wraps the first tutorial
                    // text for display.
                    case 2:
                        this.midlet.gameScreen.tutorialStep = 0;
                        this.midlet.gameScreen.tutorialWaitingInput = false;
                        this.selectedTeam = 0;
                        this.midlet.gameScreen.tutorialFinished = true;
                        this.midlet.gameScreen.tutorialActive = true;
                        this.midlet.gameScreen.resetPuzzleState();
                        GameCanvas.screenState = 4;
                        midlet.gameCanvas.startLevel(inGame);
                        midlet.gameCanvas.selectedOption = -1;
                        GameScreen.screenState = 1;
                        midlet.gameCanvas.soundManager.stop();
                        midlet.gameCanvas.textRenderer.altText = this.midlet.gameScreen.tutorialTexts[this.midlet.gameScreen.tutorialStep][0];
                        midlet.gameCanvas.textRenderer.wrapAltText(GameCanvas.screenWidth - 9, 100, null, 9);

                        break;


                }
                break;

            // The first fire on a team with a recorded best time, or while a game is in progress,
            // only raises the confirmation and returns. A second fire, or a team with no record
            // outside a game, continues below.
            case 2: // selection with locks
                // Indexes midlet.stats.bestTimes by the item index, so stats needs an entry for
                // every selectable team.
                int bestTime = midlet.stats.bestTimes[selectedIndex[menuId]];
                if ((bestTime > 0 || inGame) && !pendingConfirm) {
                    pendingConfirm = true;
                    return;
                }
                pendingConfirm = false;
                this.selectedTeam = selectedIndex[menuId];
                midlet.gameCanvas.sectionType = this.selectedTeam;
                // A fresh start resets this team's asset byte and its three goodie flags; for
                // example, team 2 clears entries 6, 7 and 8.
                this.assets[this.selectedTeam] = 0;
                for (int i = 0; i < 3; i++) {
                    this.midlet.menuScreen.unlocked[this.midlet.menuScreen.selectedTeam * 3 + i] = false;
                }
                // Every fresh run starts untimed, with a next bonus score of 2500.
                midlet.gameCanvas.nextBonusScore = 2500;
                midlet.gameCanvas.timedMode = false;

                // Team 0 runs as the tutorial; every other team goes straight into a normal level.
                if (this.selectedTeam == 0) {
                    this.midlet.gameScreen.tutorialActive = true;
                    this.midlet.gameScreen.tutorialWaitingInput = false;
                } else {
                    this.midlet.gameScreen.tutorialActive = false;
                }
                // Tutorial path: it starts at puzzle 0 and step 0, sets GameScreen to state 1, and
                // shows the first tutorial text.
                if (this.midlet.gameScreen.tutorialActive) {
                    this.midlet.gameScreen.tutorialStep = 0;
                    midlet.gameCanvas.puzzleIndex = 0;
                    this.midlet.gameScreen.resetPuzzleState();
                    GameCanvas.screenState = 4;
                    midlet.gameCanvas.startLevel(false);
                    midlet.gameCanvas.selectedOption = -1;
                    GameScreen.screenState = 1;
                    midlet.gameCanvas.soundManager.stop();
                    midlet.gameCanvas.textRenderer.altText = this.midlet.gameScreen.tutorialTexts[this.midlet.gameScreen.tutorialStep][0];

                    midlet.gameCanvas.textRenderer.wrapAltText(GameCanvas.screenWidth - 9, 100, null, 9);
                    this.midlet.gameScreen.resetLevelStats();
                } else {
                    midlet.gameCanvas.puzzleIndex = 0;
                    this.midlet.gameScreen.goalsScored = 0;
                    this.midlet.gameScreen.resetPuzzleState();
                    GameCanvas.screenState = 4;
                    this.midlet.gameScreen.loadImages();
                    if (!midlet.gameCanvas.timedMode) {
                        this.midlet.gameScreen.updatePowerUps(this.selectedTeam);
                    }
                    midlet.gameCanvas.startLevel(false);
                    midlet.gameCanvas.selectedOption = 0;
                    midlet.gameCanvas.setPalette(this.selectedTeam);
                    midlet.gameCanvas.resetWipe();
                    GameScreen.screenState = 0;
                    this.midlet.gameScreen.messageRow = 0;
                    this.midlet.gameScreen.messageTier = this.midlet.gameScreen.selectLevelTier(this.midlet.gameScreen.messageRow);
                    this.midlet.gameScreen.resetLevelStats();
                    midlet.gameCanvas.soundManager.stop();
                }
                break;
            // Pause menu: while the quit popup is up, fire goes to the main menu as a game in
            // progress; otherwise the selected entry acts.
            case 4: // PAUSED SCREEN MENU

                if (showPopup) {
                    this.currentMenu = 0;
                    this.currentItems = menuItems[currentMenu];
                    // inGame must be set before updateResumeOption so that entry 0 becomes visible
                    // and selected. The cursor then uses that entry's width and slides in.
                    this.inGame = true;
                    updateResumeOption();
                    this.showPopup = false;
                    cursorTargetX = getItemWidth(selectedIndex[currentMenu], 11);
                    cursorX = (short) (rowWidth + 2 + cursorTargetX);
                    this.scrollingUp = true;
                    this.animating = true;
                    midlet.gameCanvas.soundManager.stop();
                    if (midlet.gameCanvas.soundEnabled) {
                        midlet.gameCanvas.soundManager.play((byte) 0);
                    }
                    // Progress is stored only for puzzleIndex 0 to 14. savedItem keeps the team so
                    // a later main menu resume can restore it.
                    if (midlet.gameCanvas.puzzleIndex < 15) {
                        this.midlet.menuScreen.teamProgress[midlet.menuScreen.selectedTeam] = midlet.gameCanvas.puzzleIndex;
                    }
                    savedItem = selectedTeam;
                } else {
                    switch (selectedIndex[currentMenu]) {
                        case 0:
                            // With paused set, entry 0 runs the same resume sequence as main menu
                            // entry 0. Otherwise it only returns the canvas to state 4 and applies
                            // any queued pendingState.
                            if (paused) {
                                this.selectedTeam = this.savedItem;
                                GameCanvas.screenState = 4;
                                try {
                                    this.midlet.stats.save();
                                } catch (RecordStoreException e) {
                                    e.printStackTrace();
                                } catch (IOException ex) {
                                    ex.printStackTrace();
                                }
                                this.midlet.gameScreen.resetPuzzleState();
                                this.midlet.gameScreen.tutorialStep = 0;
                                this.midlet.gameScreen.tutorialActive = false;
                                midlet.gameCanvas.soundManager.stop();
                                if (GameScreen.screenState != 3) {
                                    midlet.gameCanvas.startLevel(inGame);
                                }
                                midlet.gameCanvas.selectedOption = -1;
                                if (pendingState != -1) {
                                    midlet.gameCanvas.selectedOption = pendingState;
                                }
                                pendingState = -1;
                                midlet.gameCanvas.textRenderer.highlighted = this.midlet.gameCanvas.correctFlags;
                                if (this.midlet.gameScreen.timeUp) {
                                    midlet.gameCanvas.soundManager.stop();
                                    midlet.gameCanvas.selectedOption = 6;
                                    this.midlet.gameScreen.resetStripes();
                                    this.midlet.gameScreen.messageRow = 2;
                                    this.midlet.gameScreen.messageTier = this.midlet.gameScreen.selectLevelTier(this.midlet.gameScreen.messageRow);
                                }
                                if (GameScreen.screenState == 6 || GameScreen.screenState == 11) {
                                    GameScreen.screenState = 1;
                                }
                                if (!keepMusic && midlet.gameCanvas.selectedOption == 0) {
                                    midlet.gameCanvas.setPalette(this.selectedTeam);
                                    midlet.gameCanvas.resetWipe();
                                    GameScreen.screenState = 0;
                                    this.midlet.gameScreen.messageRow = 0;
                                    this.midlet.gameScreen.messageTier = this.midlet.gameScreen.selectLevelTier(this.midlet.gameScreen.messageRow);
                                    midlet.gameCanvas.soundManager.stop();
                                }
                                if (midlet.gameCanvas.selectedOption == 6) {
                                    this.midlet.gameScreen.resetStripes();
                                    this.midlet.gameScreen.messageRow = 2;
                                    this.midlet.gameScreen.messageTier = this.midlet.gameScreen.selectLevelTier(this.midlet.gameScreen.messageRow);
                                    this.midlet.gameScreen.timeUp = true;
                                    midlet.gameCanvas.soundManager.stop();
                                }
                                keepMusic = false;
                            } else {
                                GameCanvas.screenState = 4;
                                midlet.gameCanvas.soundManager.stop();
                                // With timeLeft at 9 or less, time not up, the puzzle solved and
                                // sound on, sound 3 starts, unless the player is already in the
                                // STARTED state.
                                if (midlet.gameCanvas.timeLeft <= 9 && !this.midlet.gameScreen.timeUp) {
                                    if (midlet.gameCanvas.soundEnabled && midlet.gameCanvas.soundManager.player.getState() != Player.STARTED && this.midlet.gameScreen.puzzleSolved) {
                                        midlet.gameCanvas.soundManager.play((byte) 3);
                                    }
                                }
                                if (pendingState != -1) {
                                    midlet.gameCanvas.selectedOption = pendingState;
                                }
                                pendingState = -1;
                            }
                            break;
                        // The same sound cycle as main menu fire: off goes to 1, then 2, 3, then
                        // off.
                        case 1:
                            if (!midlet.gameCanvas.soundEnabled) {
                                midlet.gameCanvas.soundEnabled = true;
                                midlet.gameCanvas.soundMode = 1;
                                midlet.gameCanvas.soundManager.play((byte) 0);
                                break;
                            }
                            if (midlet.gameCanvas.soundMode < 3) {
                                midlet.gameCanvas.soundMode++;
                                midlet.gameCanvas.soundManager.play((byte) 0);
                                break;
                            }
                            midlet.gameCanvas.soundEnabled = false;
                            midlet.gameCanvas.soundManager.stop();
                            break;
                        // Entry 2 opens menu 1 with paused set, so back from it returns to this
                        // pause menu with entry 2 selected.
                        case 2:
                            this.paused = true;
                            this.currentMenu = 1;
                            this.currentItems = menuItems[this.currentMenu];
                            this.selectedIndex[this.currentMenu] = 0;
                            this.cursorTargetX = getItemWidth(0, 11);
                            this.cursorX = (short) (rowWidth + 2 + cursorTargetX);
                            break;
                        // Entry 3 opens unlocks with paused set, so back returns to the pause menu
                        // rather than continuing play.
                        case 3:
                            this.paused = true;
                            screenState = 6;
                            currentMenu = 6; //UNLOCKS SCREEN
                            this.currentGoodie = 1;
                            if (midlet.gameCanvas.soundEnabled) {
                                midlet.gameCanvas.soundManager.play((byte) 0);
                            }
                            midlet.gameCanvas.selectedOption = -1;
                            break;
                        // Entry 4 raises the quit popup, switches the canvas to state 3, keeps the
                        // music through the next resume, and closes stats with errors ignored.
                        case 4:
                            showPopup = true;
                            midlet.gameCanvas.selectedOption = -1;
                            GameCanvas.screenState = 3;
                            this.keepMusic = true;
                            try {
                                this.midlet.stats.close();
                            } catch (Exception e) {
                            }
                            break;
                    }
                }
                break;
            // Menu id 5 restarts a level for the current team without touching the unlock flags or
            // the tutorial state.
            case 5:
                this.midlet.gameScreen.resetPuzzleState();
                GameCanvas.screenState = 4;
                this.midlet.gameScreen.loadImages();
                if (!midlet.gameCanvas.timedMode) {
                    this.midlet.gameScreen.updatePowerUps(this.selectedTeam);
                }
                midlet.gameCanvas.startLevel(false);
                midlet.gameCanvas.selectedOption = 0;
                midlet.gameCanvas.setPalette(this.selectedTeam);
                midlet.gameCanvas.resetWipe();
                GameScreen.screenState = 0;
                this.midlet.gameScreen.messageRow = 0;
                this.midlet.gameScreen.messageTier = this.midlet.gameScreen.selectLevelTier(this.midlet.gameScreen.messageRow);
                break;
        }


    }

    /**
     * Menus 0, 1 and 4 use a 41-pixel margin and menu 2 uses 20; any other id keeps the last
     * value. updateAnimation calls this every frame before it uses the margin.
     */
    public final void setMenuWidth(int menuId) {
        switch (menuId) {
            case 0: //MainMenu
            case 1:
            case 4:
                rowWidth = 41;
                return;
            case 2:
                rowWidth = 20;
                return;
        }
    }

    // volume level shown as up to three bars
    private static void drawVolumeBars(Graphics g, int level, int x, int y, int barWidth, int barHeight, boolean selected) {
        // Black on the highlighted row, white elsewhere.
        if (selected) {
            g.setColor(0);
        } else {
            g.setColor(255, 255, 255);
        }
        // Bars step left by two bar widths and share a bottom at y + 1 + barHeight. With width 2
        // and height 6, level 3 draws at x with height 6, at x - 4 with height 4 and at x - 8 with
        // height 2. Lower levels drop the tallest bars first, and any other level draws nothing.
        if (level == 3) {
            g.fillRect(x, y + 1, barWidth, barHeight);
            g.fillRect(x - barWidth * 2, y + barHeight / 3 + 1, barWidth, barHeight * 2 / 3);
            g.fillRect(x - barWidth * 4, y + barHeight * 2 / 3 + 1, barWidth, barHeight / 3);
            return;
        }
        if (level == 2) {
            g.fillRect(x - barWidth * 2, y + barHeight / 3 + 1, barWidth, barHeight * 2 / 3);
            g.fillRect(x - barWidth * 4, y + barHeight * 2 / 3 + 1, barWidth, barHeight / 3);
            return;
        }
        if (level == 1) {
            g.fillRect(x - barWidth * 4, y + barHeight * 2 / 3 + 1, barWidth, barHeight / 3);
        }
    }

    /**
     * Builds a triangle from eight one-pixel columns. Direction 0 points left with its tip at x -
     * 8, centred on y - 2. Direction 1 points right with its tip at x - 1, centred on y + 9. Any
     * other direction draws nothing.
     */
    private static void drawScrollArrow(Graphics g, int direction, int x, int y) {
        g.setColor(255, 0, 0);
        if (direction == 0) {
            g.fillRect(x - 1, y - 8 - 1, 1, 15);
            g.fillRect(x - 2, y - 7 - 1, 1, 13);
            g.fillRect(x - 3, y - 6 - 1, 1, 11);
            g.fillRect(x - 4, y - 5 - 1, 1, 9);
            g.fillRect(x - 5, y - 4 - 1, 1, 7);
            g.fillRect(x - 6, y - 3 - 1, 1, 5);
            g.fillRect(x - 7, y - 2 - 1, 1, 3);
            g.fillRect(x - 8, y - 1 - 1, 1, 1);
        } else if (direction == 1) {
            g.fillRect(x - 1, y + 1 + 8, 1, 1);
            g.fillRect(x - 2, y + 1 + 7, 1, 3);
            g.fillRect(x - 3, y + 1 + 6, 1, 5);
            g.fillRect(x - 4, y + 1 + 5, 1, 7);
            g.fillRect(x - 5, y + 1 + 4, 1, 9);
            g.fillRect(x - 6, y + 1 + 3, 1, 11);
            g.fillRect(x - 7, y + 1 + 2, 1, 13);
            g.fillRect(x - 8, y + 1 + 1, 1, 15);
        }
    }

    private void drawLockIcon(Graphics g, int x, int y) {
        g.drawImage(lockImage, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Clears the screen, draws the background, then the body for screenState, then lets gameScreen
     * draw its overlay unless the pause menu is showing. On the list screen each visible row is
     * drawn one of three ways: the selected row on its bar, the row just left sliding back, and
     * the rest at listX.
     */
    public final void paint(Graphics g) {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        this.painting = false;
        drawBackground(g);
        switch (this.screenState) {
            case 0: {
                // Rows sit one rowStep apart from firstRowY. With an 8-pixel header font rowStep
                // is 13, so in the main menu with offset 1, item 1 is at y 8 and item 2 at y 21.
                int rowY = this.firstRowY[this.currentMenu];
                int rowStep = 5 + this.midlet.gameCanvas.fontManager.headerFonts[0].getHeight();
                // Draws up to eight rows from scrollOffset whatever visibleCount says, and never
                // past the end of the list.
                for (int index = this.scrollOffset[this.currentMenu]; index <= this.scrollOffset[this.currentMenu] + 7 && index < this.currentItems.length; index++) {
                    if (this.currentItems[index].equals("SOUND")) {
                        this.lastSound = 17;
                    } else {
                        this.lastSound = 0;
                    }
                    // At rest, the selected row gets the bar and is right-aligned at cursorX,
                    // while the others are right-aligned at listX.
                    if (!this.animating) {
                        int textY;
                        int y = rowY + (index - this.scrollOffset[this.currentMenu]) * rowStep;
                        textY = y + 3;
                        if (index == this.selectedIndex[this.currentMenu]) {
                            drawCursor(g, cursorX - getItemWidth(index, 11) - 2 - lastSound, y);
                            // The SOUND row shows OFF or volume bars to the right of its label, in
                            // the space that lastSound reserved.
                            if (this.currentItems[index].equals("SOUND")) {
                                if (!midlet.gameCanvas.soundEnabled) {
                                    this.midlet.gameCanvas.textRenderer.drawAligned(g, this.midlet.gameCanvas.fontManager.headerFonts[0], " OFF", cursorX + 2, textY, Graphics.TOP | Graphics.RIGHT, 11);
                                } else {
                                    drawVolumeBars(g, midlet.gameCanvas.soundMode, cursorX - 5, textY, 2, 6, true);
                                }
                            }
                            // Menus 0, 1 and 4 draw the selected label in the first header font;
                            // other menus use the second.
                            if (this.currentMenu == 0 || this.currentMenu == 4 || this.currentMenu == 1) {
                                this.midlet.gameCanvas.textRenderer.drawAligned(g, this.midlet.gameCanvas.fontManager.headerFonts[0], this.currentItems[index], cursorX - lastSound, textY, Graphics.TOP | Graphics.RIGHT, 11);
                            } else {
                                this.midlet.gameCanvas.textRenderer.drawAligned(g, this.midlet.gameCanvas.fontManager.headerFonts[1], this.currentItems[index], cursorX - lastSound, textY, Graphics.TOP | Graphics.RIGHT, 11);
                            }
                        } else {
                            if (this.currentMenu != 2) {
                                this.midlet.gameCanvas.textRenderer.drawAligned(g, this.midlet.gameCanvas.fontManager.headerFonts[1], this.currentItems[index], listX - lastSound, textY, Graphics.TOP | Graphics.RIGHT, 11);
                            } else if (this.currentMenu == 2) {
                                // In menu 2, items above maxIndexPerMenu get a lock icon and the
                                // third header font. The icon's x is found from the width of item
                                // 0, not the item itself.
                                if (index > this.maxIndexPerMenu[this.currentMenu]) {
                                    drawLockIcon(g, listX - this.midlet.gameCanvas.textRenderer.measureText(this.currentItems[0]) - lastSound - 15, textY);
                                    this.midlet.gameCanvas.textRenderer.drawAligned(g, this.midlet.gameCanvas.fontManager.headerFonts[2], this.currentItems[index], listX - lastSound, textY, Graphics.TOP | Graphics.RIGHT, 11);
                                } else {
                                    this.midlet.gameCanvas.textRenderer.drawAligned(g, this.midlet.gameCanvas.fontManager.headerFonts[1], this.currentItems[index], listX - lastSound, textY, Graphics.TOP | Graphics.RIGHT, 11);
                                }
                            }
                            if (this.currentItems[index].equals("SOUND")) {
                                if (!midlet.gameCanvas.soundEnabled) {
                                    midlet.gameCanvas.textRenderer.drawAligned(g, this.midlet.gameCanvas.fontManager.headerFonts[1], " OFF", listX + 2, textY, Graphics.TOP | Graphics.RIGHT, 11);
                                } else {
                                    drawVolumeBars(g, midlet.gameCanvas.soundMode, listX - 5, textY, 2, 6, false);
                                }
                            }
                        }
                    } else if (this.animating) {
                        int y = rowY + (index - this.scrollOffset[this.currentMenu]) * rowStep;
                        int textY = y + 3;
                        if (index == this.selectedIndex[this.currentMenu]) {
                            drawCursor(g, cursorX - getItemWidth(index, 11) - 2 - lastSound, y);
                            if (this.currentMenu == 2) {
                                if (index > this.maxIndexPerMenu[this.currentMenu]) {
                                    drawLockIcon(g, cursorX - this.midlet.gameCanvas.textRenderer.measureText(this.currentItems[0]) - lastSound - 15, textY);
                                    this.midlet.gameCanvas.textRenderer.drawAligned(g, this.midlet.gameCanvas.fontManager.headerFonts[2], this.currentItems[index], cursorX - lastSound, textY, Graphics.TOP | Graphics.RIGHT, 11);
                                } else {
                                    this.midlet.gameCanvas.textRenderer.drawAligned(g, this.midlet.gameCanvas.fontManager.headerFonts[1], this.currentItems[index], cursorX - lastSound, textY, Graphics.TOP | Graphics.RIGHT, 11);
                                }
                            } else {
                                if (this.currentMenu == 0 || this.currentMenu == 4 || this.currentMenu == 1) {
                                    this.midlet.gameCanvas.textRenderer.drawAligned(g, this.midlet.gameCanvas.fontManager.headerFonts[0], this.currentItems[index], cursorX - lastSound, textY, Graphics.TOP | Graphics.RIGHT, 11);
                                } else {
                                    this.midlet.gameCanvas.textRenderer.drawAligned(g, this.midlet.gameCanvas.fontManager.headerFonts[1], this.currentItems[index], cursorX - lastSound, textY, Graphics.TOP | Graphics.RIGHT, 11);
                                }
                            }
                            if (this.currentItems[index].equals("SOUND")) {
                                if (!midlet.gameCanvas.soundEnabled) {
                                    midlet.gameCanvas.textRenderer.drawAligned(g, this.midlet.gameCanvas.fontManager.headerFonts[0], "  OFF", cursorX + 2, textY, Graphics.TOP | Graphics.RIGHT, 11);
                                } else {
                                    drawVolumeBars(g, midlet.gameCanvas.soundMode, cursorX - 5, textY, 2, 6, true);
                                }
                            }
                        }
                        if (index == this.prevIndex) {
                            int cursorXPos = cursorCurrentX - getItemWidth(index, 11) - 2 - lastSound;
                            // The old bar is drawn only until cursorCurrentX reaches listX, so the
                            // row settles back without a highlight.
                            if (cursorCurrentX < listX) {
                                drawCursor(g, cursorXPos, y);
                            }
                            if (this.currentMenu == 2) {
                                if (index > this.maxIndexPerMenu[this.currentMenu]) {
                                    drawLockIcon(g, listX - this.midlet.gameCanvas.textRenderer.measureText(this.currentItems[0]) - lastSound - 15, textY);
                                    this.midlet.gameCanvas.textRenderer.drawAligned(g, this.midlet.gameCanvas.fontManager.headerFonts[2], this.currentItems[index], cursorCurrentX - lastSound, textY, Graphics.TOP | Graphics.RIGHT, 11);
                                } else {
                                    this.midlet.gameCanvas.textRenderer.drawAligned(g, this.midlet.gameCanvas.fontManager.headerFonts[1], this.currentItems[index], cursorCurrentX - lastSound, textY, Graphics.TOP | Graphics.RIGHT, 11);
                                }
                            } else {
                                this.midlet.gameCanvas.textRenderer.drawAligned(g, this.midlet.gameCanvas.fontManager.headerFonts[1], this.currentItems[index], cursorCurrentX - lastSound, textY, Graphics.TOP | Graphics.RIGHT, 11);
                            }
                            if (this.currentItems[index].equals("SOUND")) {
                                if (!midlet.gameCanvas.soundEnabled) {
                                    midlet.gameCanvas.textRenderer.drawAligned(g, this.midlet.gameCanvas.fontManager.headerFonts[1], "  OFF", cursorCurrentX + 2, textY, Graphics.TOP | Graphics.RIGHT, 11);
                                } else {
                                    drawVolumeBars(g, midlet.gameCanvas.soundMode, cursorCurrentX - 5, textY, 2, 6, false);
                                }
                            }
                        } else if (index != this.selectedIndex[this.currentMenu] && index != this.prevIndex) {
                            if (this.currentMenu == 2) {
                                if (index > this.maxIndexPerMenu[this.currentMenu]) {
                                    drawLockIcon(g, listX - this.midlet.gameCanvas.textRenderer.measureText(this.currentItems[0]) - lastSound - 15, textY);
                                    this.midlet.gameCanvas.textRenderer.drawAligned(g, this.midlet.gameCanvas.fontManager.headerFonts[2], this.currentItems[index], listX - lastSound, textY, Graphics.TOP | Graphics.RIGHT, 11);
                                } else {
                                    this.midlet.gameCanvas.textRenderer.drawAligned(g, this.midlet.gameCanvas.fontManager.headerFonts[1], this.currentItems[index], listX - lastSound, textY, Graphics.TOP | Graphics.RIGHT, 11);
                                }
                            } else {
                                this.midlet.gameCanvas.textRenderer.drawAligned(g, this.midlet.gameCanvas.fontManager.headerFonts[1], this.currentItems[index], listX - lastSound, textY, Graphics.TOP | Graphics.RIGHT, 11);
                            }
                            if (this.currentItems[index].equals("SOUND")) {
                                if (!midlet.gameCanvas.soundEnabled) {
                                    midlet.gameCanvas.textRenderer.drawAligned(g, this.midlet.gameCanvas.fontManager.headerFonts[1], "  OFF", listX + 2, textY, Graphics.TOP | Graphics.RIGHT, 11);
                                } else {
                                    drawVolumeBars(g, midlet.gameCanvas.soundMode, listX - 5, textY, 2, 6, false);
                                }
                            }
                        }
                    }
                }
                // Popups draw over the list on gameScreen's bottom band: the quit prompt uses
                // table row 9, the exit prompt row 8, and the confirmation two lines from row 10.
                if (this.currentMenu == 4 && this.showPopup) {
                    this.midlet.gameScreen.drawBottomBand(g);
                    this.midlet.gameCanvas.textRenderer.drawAligned(g, this.midlet.gameCanvas.fontManager.headerFonts[1], this.menuItems[9][0], GameCanvas.centerX, GameCanvas.centerY - 7, Graphics.TOP | Graphics.HCENTER, 11);
                }
                if (this.showExitPopup) {
                    this.midlet.gameScreen.drawBottomBand(g);
                    this.midlet.gameCanvas.textRenderer.drawAligned(g, this.midlet.gameCanvas.fontManager.headerFonts[1], this.menuItems[8][0], GameCanvas.centerX, GameCanvas.centerY - 7, Graphics.TOP | Graphics.HCENTER, 11);
                }
                if (pendingConfirm) {
                    this.midlet.gameScreen.drawBottomBand(g);
                    this.midlet.gameCanvas.textRenderer.drawAligned(g, this.midlet.gameCanvas.fontManager.headerFonts[1], this.menuItems[10][0], GameCanvas.centerX, GameCanvas.centerY - 10, Graphics.TOP | Graphics.HCENTER, 11);
                    this.midlet.gameCanvas.textRenderer.drawAligned(g, this.midlet.gameCanvas.fontManager.headerFonts[1], this.menuItems[10][1], GameCanvas.centerX, GameCanvas.centerY + 2, Graphics.TOP | Graphics.HCENTER, 11);
                }
                break;
            }

            // Text screens share one layout: a black panel, a bar at (24, 15) behind the heading,
            // and the wrapped lines the renderer holds, drawn from (31, 35).
            case 1: //ABOUT
                g.setColor(0);
                g.fillRect(29, 9, 98, 90);
                drawCursor(g, 24, 15);
                this.midlet.gameCanvas.textRenderer.drawAligned(g, this.midlet.gameCanvas.fontManager.headerFonts[0], "ABOUT", 26, 17, Graphics.TOP | Graphics.LEFT, 11);
                this.midlet.gameCanvas.textRenderer.drawLines(g, 31, 35, this.midlet.gameCanvas.fontManager.headerFonts[1], Graphics.TOP | Graphics.LEFT, 11);
                break;

            case 2: //HOW TO PLAY
                g.setColor(0);
                g.fillRect(29, 9, 98, 90);
                drawCursor(g, 24, 15);
                this.midlet.gameCanvas.textRenderer.drawAligned(g, this.midlet.gameCanvas.fontManager.headerFonts[0], "HOW TO PLAY", 26, 17, Graphics.TOP | Graphics.LEFT, 11);
                this.midlet.gameCanvas.textRenderer.drawLines(g, 31, 35, this.midlet.gameCanvas.fontManager.headerFonts[1], Graphics.TOP | Graphics.LEFT, 11);
                break;

            // The stats screen draws its own white background and bands over the menu background.
            case 3: //STATS MENU 
                drawStats(g);
                break;

            case 5:
                g.setColor(0);
                g.fillRect(29, 9, 98, 90);
                drawCursor(g, 24, 15);
                this.midlet.gameCanvas.textRenderer.drawAligned(g, this.midlet.gameCanvas.fontManager.headerFonts[0], "HOW TO PLAY", 26, 16, Graphics.TOP | Graphics.LEFT, 11);
                this.midlet.gameCanvas.textRenderer.drawLines(g, 31, 35, this.midlet.gameCanvas.fontManager.headerFonts[1], Graphics.TOP | Graphics.LEFT, 11);
                break;

            case 6: //UNLOCK SCREEN
                drawUnlockScreen(g);
                break;

            case 7: //CONTROLS
                g.setColor(0);
                g.fillRect(29, 9, 98, 90);
                drawCursor(g, 24, 15);
                this.midlet.gameCanvas.textRenderer.drawAligned(g, this.midlet.gameCanvas.fontManager.headerFonts[0], "CONTROLS", 26, 17, Graphics.TOP | Graphics.LEFT, 11);
                this.midlet.gameCanvas.textRenderer.drawLines(g, 31, 35, this.midlet.gameCanvas.fontManager.headerFonts[1], Graphics.TOP | Graphics.LEFT, 11);
                break;
        }
        // Set after the body is drawn; the gameScreen overlay is drawn after this point.
        this.painting = true;

        // gameScreen draws its overlay with the canvas's selectedOption on every screen except the
        // pause menu.
        if (this.currentMenu != 4) {
            this.midlet.gameScreen.renderOverlay(g, this.midlet.gameCanvas.selectedOption);
        }
    }

    /**
     * Advances the slide one step each time it paints, so the slide's speed follows the paint
     * rate.
     */
    private void drawUnlockScreen(Graphics g) {
        // Left slide from rest: 64, 44, 24, 4; at 4 it jumps to 113 and the previous goodie is
        // chosen, wrapping from 1 to 15. Then 113, 93, 73, 53, where it snaps to 64 and the slide
        // ends.
        if (this.slidingLeft) {
            switch (this.slideStep) {
                case 0:
                    if (this.slideX > 15) {
                        this.slideX -= 20;
                    } else {
                        this.slideX = 113;
                        this.slideStep = 1;
                        if (this.currentGoodie > 1) {
                            this.currentGoodie--;
                        } else {
                            this.currentGoodie = 15;
                        }
                    }
                    break;
                case 1:
                    if (this.slideX > 64) {
                        this.slideX -= 20;
                    } else {
                        this.slideX = 64;
                        this.slideStep = 0;
                        this.slidingLeft = false;
                    }
                    break;
            }
        } else if (this.slidingRight) {
            switch (this.slideStep) {
                case 0:
                    if (this.slideX < 113) {
                        this.slideX += 20;
                    } else {
                        this.slideX = 15;
                        this.slideStep = 1;
                        if (this.currentGoodie < 15) {
                            this.currentGoodie++;
                        } else {
                            this.currentGoodie = 1;
                        }
                    }
                    break;
                case 1:
                    if (this.slideX < 64) {
                        this.slideX += 20;
                    } else {
                        this.slideX = 64;
                        this.slideStep = 0;
                        this.slidingRight = false;
                    }
                    break;
            }
        } else {
            // With no slide running, the picture sits at the centre.
            this.slideX = 64;
        }
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, 128, 128);
        g.setColor(0);
        g.fillRect(0, 12, 128, 104);
        g.drawImage(this.midlet.gameCanvas.fontManager.bandImages[5], 0, 13, Graphics.TOP | Graphics.LEFT);
        g.drawImage(this.midlet.gameCanvas.fontManager.bandImages[5], 0, 165, Graphics.TOP | Graphics.LEFT);
        // Unlocked: it clips to the picture's rectangle centred on (slideX, centerY) and offsets
        // the sheet. For goodie 1, {63, 327, 48, 34} clips a 48 by 34 box at slideX - 24, centerY
        // - 17 and draws the sheet at slideX - 87, centerY - 344.
        if (this.unlocked[this.currentGoodie - 1]) {
            g.setClip(15, -26, 98, 180);
            g.setClip(this.slideX - this.unlockRects[this.currentGoodie - 1][2] / 2, GameCanvas.centerY - this.unlockRects[this.currentGoodie - 1][3] / 2, this.unlockRects[this.currentGoodie - 1][2], this.unlockRects[this.currentGoodie - 1][3]);
            g.drawImage(this.goodiesImage, this.slideX - this.unlockRects[this.currentGoodie - 1][0] - this.unlockRects[this.currentGoodie - 1][2] / 2, GameCanvas.centerY - this.unlockRects[this.currentGoodie - 1][1] - this.unlockRects[this.currentGoodie - 1][3] / 2, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, 128, 128);
            this.midlet.gameCanvas.textRenderer.drawAligned(g, this.midlet.gameCanvas.fontManager.headerFonts[2], this.unlockNames[this.currentGoodie - 1], 64, 15, Graphics.TOP | Graphics.HCENTER, 11);
        } else {
            // Locked: it shows the lock picture and a caption naming the section where the goodie
            // unlocks.
            g.setClip(15, -26, 98, 180);
            g.drawImage(this.lockedImage, this.slideX, GameCanvas.centerY, Graphics.HCENTER | Graphics.VCENTER);
            // Works like (currentGoodie - 1) / 3: goodies 1 to 3 map to section 0, 4 to 6 to 1,
            // and so on up to 13 to 15 mapping to 4, matching the three flags per team.
            if (this.currentGoodie < 4) {
                this.unlockTextIndex = 0;
            } else if (this.currentGoodie < 7) {
                this.unlockTextIndex = 1;
            } else if (this.currentGoodie < 10) {
                this.unlockTextIndex = 2;
            } else if (this.currentGoodie < 13) {
                this.unlockTextIndex = 3;
            } else if (this.currentGoodie < 16) {
                this.unlockTextIndex = 4;
            }
            g.setClip(0, 0, 128, 128);
            this.midlet.gameCanvas.textRenderer.drawAligned(g, this.midlet.gameCanvas.fontManager.headerFonts[2], " Unlock in " + midlet.gameCanvas.sectionNames[this.unlockTextIndex], 64, 13, Graphics.TOP | Graphics.HCENTER, 11);
        }
        g.setClip(0, 0, 128, 128);
        g.setColor(255, 255, 255);
        // White side panels cover anything the picture drew near the edges, and the arrows are
        // then drawn on them.
        g.fillRect(0, 23, 17, 85);
        g.fillRect(111, 23, 17, 85);
        // The left arrow is centred near (11, 68) and the right arrow near (115, 69), so both sit
        // at about the same height.
        drawScrollArrow(g, 0, 15, 70);
        drawScrollArrow(g, 1, 120, 60);
        // Fifteen dots, 6 pixels apart, along y 110. The current dot is one pixel larger and one
        // pixel further left so it stays about centred, and other unlocked goodies are red.
        for (byte i = 0; i < 15; i = (byte) (i + 1)) {
            int xoffset;
            int arc;
            if (i == this.currentGoodie - 1) {
                g.setColor(15461355);
                arc = 5;
                xoffset = 14;
            } else {
                g.setColor(4408131);
                arc = 4;
                xoffset = 15;
            }
            if (this.unlocked[i] && i != this.currentGoodie - 1) {
                g.setColor(255, 0, 0);
            }
            g.fillArc(6 * i + xoffset, 110, arc, arc, 0, 360);
        }
    }

    /**
     * Draws bands at gameScreen's band positions, the section name for statsIndex, the labels from
     * currentItems, and values at x 79: played, best, total, average, and grandTotal. The white
     * triangles beside the section name show that left and right change the section.
     */
    private void drawStats(Graphics g) {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.drawImage(this.midlet.gameCanvas.fontManager.bandImages[0], 0, this.midlet.gameScreen.bandTopY, Graphics.TOP | Graphics.LEFT);
        g.drawImage(this.midlet.gameCanvas.fontManager.bandImages[0], 0, this.midlet.gameScreen.bandBottomY, Graphics.TOP | Graphics.LEFT);
        g.setColor(11141120);
        g.fillRect(0, this.midlet.gameScreen.bandY, GameCanvas.screenWidth, this.midlet.gameScreen.bandHeight);
        this.midlet.gameCanvas.textRenderer.drawAligned(g, this.midlet.gameCanvas.fontManager.headerFonts[1], "GAME STATS", 64, 27, Graphics.TOP | Graphics.HCENTER, 11);

        g.setColor(255, 0, 0);
        this.midlet.gameCanvas.textRenderer.drawAligned(g, this.midlet.gameCanvas.fontManager.headerFonts[1], midlet.gameCanvas.sectionNames[this.statsIndex], 64, 37, Graphics.TOP | Graphics.HCENTER, 11);

        // Labels cover every entry in currentItems, while the values fill five rows only.
        for (int i = 0; i < this.currentItems.length; i++) {
            this.midlet.gameCanvas.textRenderer.drawAligned(g, this.midlet.gameCanvas.fontManager.headerFonts[1], this.currentItems[i], 14, this.menuTop + this.statsOffsetY + (i * this.rowSpacing), Graphics.LEFT | Graphics.TOP, 11);
        }
        //stats values  
        this.midlet.gameCanvas.textRenderer.drawAligned(g, this.midlet.gameCanvas.fontManager.headerFonts[1], ": " + this.puzzlesPlayed[this.statsIndex], 79, this.menuTop + this.statsOffsetY + 0, Graphics.LEFT | Graphics.TOP, 11);
        this.midlet.gameCanvas.textRenderer.drawAligned(g, this.midlet.gameCanvas.fontManager.headerFonts[1], ": " + this.bestTimes[this.statsIndex], 79, this.menuTop + this.statsOffsetY + this.rowSpacing, Graphics.LEFT | Graphics.TOP, 11);
        this.midlet.gameCanvas.textRenderer.drawAligned(g, this.midlet.gameCanvas.fontManager.headerFonts[1], ": " + this.totalTimes[this.statsIndex], 79, this.menuTop + this.statsOffsetY + 2 * this.rowSpacing, Graphics.LEFT | Graphics.TOP, 11);
        // A stored average of 0 means no attempts, and it shows as a dash.
        if (this.averageScore[this.statsIndex] == 0) {
            this.midlet.gameCanvas.textRenderer.drawAligned(g, this.midlet.gameCanvas.fontManager.headerFonts[1], ": - ", 79, this.menuTop + this.statsOffsetY + 3 * this.rowSpacing, Graphics.LEFT | Graphics.TOP, 11);
        } else {
            this.midlet.gameCanvas.textRenderer.drawAligned(g, this.midlet.gameCanvas.fontManager.headerFonts[1], ": " + this.averageScore[this.statsIndex], 79, this.menuTop + this.statsOffsetY + 3 * this.rowSpacing, Graphics.LEFT | Graphics.TOP, 11);
        }
        this.midlet.gameCanvas.textRenderer.drawAligned(g, this.midlet.gameCanvas.fontManager.headerFonts[1], ": " + this.grandTotal, 79, this.menuTop + this.statsOffsetY + 4 * this.rowSpacing, Graphics.LEFT | Graphics.TOP, 11);
        g.setColor(255, 255, 255);

        g.fillRect(22, 37, 1, 7);
        g.fillRect(21, 38, 1, 5);
        g.fillRect(20, 39, 1, 3);
        g.fillRect(19, 40, 1, 1);

        g.setColor(255, 255, 255);
        g.fillRect(110, 40, 1, 1);
        g.fillRect(109, 39, 1, 3);
        g.fillRect(108, 38, 1, 5);
        g.fillRect(107, 37, 1, 7);
    }

    /**
     * Only the list states 0 and 5 act on fire; on the text, stats and unlocks screens fire does
     * nothing.
     */
    public final void confirmSelection() { //OK FIRE KEY

        switch (this.screenState) {

            case 0:
                onSelect(this.currentMenu, this.selectedIndex[this.currentMenu]);
                return;

            case 5:
                onSelect(this.currentMenu, this.selectedIndex[this.currentMenu]);
                return;

        }


    }

    /**
     * Handles back according to screenState. On the list screen it closes any popup on the current
     * menu before leaving that menu.
     */
    public final void goBack() {
        switch (this.screenState) {

            case 0://MainMenu
                switch (this.currentMenu) {

                    // Back on the main menu only dismisses the exit popup.
                    case 0://main menu
                        this.showExitPopup = false;
                        break;

                    case 1:
                        // Help opened from the pause menu returns there with entry 2, the one that
                        // opened it, selected and the canvas back in state 3. Otherwise back goes
                        // to the main menu. Both paths restart the slide using the selected item's
                        // width.
                        if (paused) {
                            System.out.println("from paused help");
                            paused = false;
                            GameCanvas.screenState = 3;
                            screenState = 0;

                            currentMenu = 4;
                            selectedIndex[currentMenu] = 2;
                            this.currentItems = menuItems[currentMenu];

                            midlet.gameCanvas.soundManager.stop();
                        } else if (!paused) {
                            System.out.println("herre in  menu back");
                            currentMenu = 0;
                            this.currentItems = menuItems[currentMenu];
                        }

                        cursorTargetX = getItemWidth(selectedIndex[currentMenu], 11);
                        cursorX = (short) (rowWidth + 2 + cursorTargetX);
                        scrollingUp = true;
                        animating = true;
                        break;
                    case 2:
                        // Back in menu 2 first cancels a pending confirmation; only a second back
                        // leaves for the main menu.
                        if (pendingConfirm) {
                            pendingConfirm = false;
                        } else {
                            currentMenu = 0;
                            this.currentItems = menuItems[currentMenu];
                            cursorX = listX;
                            cursorTargetX = getItemWidth(selectedIndex[currentMenu], 11);
                            scrollSpeed++;
                            scrollingUp = true;
                            animating = true;
                        }
                        break;

                    case 4://pause menu
                        // Back on the pause menu only closes the quit popup.
                        if (showPopup) {
                            showPopup = false;
                        }
                }
                break;

            // Text screens go back to the list without changing currentMenu.
            case 1://POPUP MENU about
            case 2: // popup HOW TO PLAY
            case 7: //POPUP MENU controls
                screenState = 0; //main Menu
                break;
            // Stats goes back to the main menu; the main menu selection is left as it was.
            case 3: //STATS MENU
                currentMenu = 0;
                this.currentItems = menuItems[currentMenu];
                screenState = 0;
                break;
            // Screen 5 rebuilds currentItems as puzzleCount entries, PUZZLE  1 to PUZZLE  15, and
            // leaves currentMenu unchanged.
            case 5:
                screenState = 0; //main menu
                this.currentItems = new String[puzzleCount];
                for (int i = 0; i < puzzleCount; i++) {
                    this.currentItems[i] = "PUZZLE  " + (i + 1);
                }
                break;

            // When unlocks was reached from play after a goodie was collected, back continues the
            // game instead of opening a menu.
            case 6://unlocks
                if (!paused) {
                    if (this.midlet.gameScreen.goodieCollected) {
                        GameCanvas.screenState = 4;
                        // puzzleIndex advances unless sectionType is 5, and never beyond 15.
                        if (midlet.gameCanvas.sectionType != 5 && midlet.gameCanvas.puzzleIndex < 15) {
                            midlet.gameCanvas.puzzleIndex = midlet.gameCanvas.puzzleIndex + 1;
                        }
                        this.midlet.gameScreen.loadImages();

                        // If timedMode was on, the run ends with message row 9 and timedMode
                        // cleared. Otherwise, reaching puzzle 15 starts section type 6 with
                        // timedMode on and message row 16, and below 15 the next puzzle starts
                        // with message row 0.
                        if (midlet.gameCanvas.timedMode) {
                            midlet.gameCanvas.resetTransition();
                            midlet.gameCanvas.selectedOption = 7;
                            this.midlet.gameScreen.messageRow = 9;
                            this.midlet.gameScreen.messageTier = this.midlet.gameScreen.selectLevelTier(this.midlet.gameScreen.messageRow);
                            midlet.gameCanvas.timedMode = false;
                        } else {
                            if (midlet.gameCanvas.puzzleIndex >= 15) {
                                midlet.gameCanvas.timedMode = true;
                                midlet.gameCanvas.selectPressed = false;
                                midlet.gameCanvas.selectionBlocked = false;
                                midlet.gameCanvas.sectionType = 6;
                                midlet.gameCanvas.startLevel(false);
                                this.midlet.gameScreen.loadImages();
                                midlet.gameCanvas.halfwayShown = false;
                                midlet.gameCanvas.matchFound = false;
                                midlet.gameCanvas.selectPressed = false;
                                midlet.gameCanvas.setPalette(this.midlet.menuScreen.selectedTeam);
                                midlet.gameCanvas.resetWipe();
                                GameCanvas.screenState = 4;
                                GameScreen.screenState = 0;
                                this.midlet.gameScreen.messageRow = 16;
                                this.midlet.gameScreen.messageTier = this.midlet.gameScreen.selectLevelTier(this.midlet.gameScreen.messageRow);
                                midlet.gameCanvas.selectedOption = 0;
                            } else {
                                midlet.gameCanvas.selectedOption = 0;
                                midlet.gameCanvas.selectPressed = false;
                                midlet.gameCanvas.selectionBlocked = false;
                                this.midlet.gameScreen.updatePowerUps(this.midlet.menuScreen.selectedTeam);
                                midlet.gameCanvas.startLevel(false);
                                midlet.gameCanvas.halfwayShown = false;
                                midlet.gameCanvas.matchFound = false;
                                midlet.gameCanvas.selectPressed = false;
                                midlet.gameCanvas.setPalette(this.midlet.menuScreen.selectedTeam);
                                midlet.gameCanvas.resetWipe();
                                GameScreen.screenState = 0;
                                this.midlet.gameScreen.messageRow = 0;
                                this.midlet.gameScreen.messageTier = this.midlet.gameScreen.selectLevelTier(this.midlet.gameScreen.messageRow);
                            }
                        }
                    } else {
                        // Opened from the main menu: back returns there.
                        this.currentMenu = 0;
                        this.currentItems = menuItems[currentMenu];
                        this.screenState = 0;
                    }
                } else {
                    //goBack in paused screen
                    GameCanvas.screenState = 3;
                    // Opened from the pause menu: back returns to it. currentItems still holds the
                    // pause items, because opening unlocks never replaced them.
                    this.midlet.menuScreen.screenState = 0;
                    this.midlet.menuScreen.currentMenu = 4; //PAUSE MENU
                    this.paused = false;
                    midlet.gameCanvas.soundManager.stop();

                }
                break;
        }

    }

    private void fireKey() {
        confirmSelection();
    }

    /**
     * Up moves per menu. Each records the row being left and its x in prevIndex and
     * cursorCurrentX, restarts the slide from listX, and speeds the tiles upward.
     */
    private void moveUp() {
        switch (this.screenState) {


            case 0:


                switch (this.currentMenu) {


                    case 0://Main Menu
                        // The exit popup blocks moves until it is dismissed.
                        if (this.showExitPopup) {
                            break;
                        }
                        this.prevIndex = (byte) this.selectedIndex[this.currentMenu];
                        this.cursorCurrentX = cursorX;
                        // Going below minIndex wraps to the last item, and scrollOffset is set so
                        // the last item ends the window. With 8 items and 7 visible that is 7 - 7
                        // + 1 = 1; with 8 visible it is 0. The offset is raised to minIndex if
                        // lower.
                        if (this.selectedIndex[this.currentMenu] > this.minIndex) {
                            this.selectedIndex[this.currentMenu]--;
                        } else {
                            this.selectedIndex[this.currentMenu] = this.currentItems.length - 1;
                            this.scrollOffset[this.currentMenu] = this.selectedIndex[this.currentMenu] - this.visibleCount[this.currentMenu] + 1;
                            if (this.scrollOffset[this.currentMenu] < this.minIndex) {
                                this.scrollOffset[this.currentMenu] = this.minIndex;
                            }
                        }

                        this.cursorX = listX;
                        this.cursorTargetX = getItemWidth(this.selectedIndex[this.currentMenu], 11);
                        this.scrollSpeed++;
                        this.scrollingUp = true;
                        this.animating = true;
                        break;

                    case 1:
                        if (showPopup) {
                            break;
                        }
                        this.prevIndex = (byte) this.selectedIndex[this.currentMenu];
                        this.cursorCurrentX = cursorX;
                        if (this.selectedIndex[this.currentMenu] > 0) {
                            this.selectedIndex[this.currentMenu]--;
                            // Scrolls back one row while the new index is still at or past the
                            // last visible row; with 3 visible, going from index 3 to 2 lowers
                            // scrollOffset.
                            if (this.selectedIndex[this.currentMenu] >= this.visibleCount[this.currentMenu] - 1) {
                                this.scrollOffset[this.currentMenu]--;
                            }
                        } else {
                            this.selectedIndex[this.currentMenu] = this.currentItems.length - 1;
                            this.scrollOffset[this.currentMenu] = this.selectedIndex[this.currentMenu] - this.visibleCount[this.currentMenu] + 1;
                            if (this.scrollOffset[this.currentMenu] < 0) {
                                this.scrollOffset[this.currentMenu] = 0;
                            }
                        }

                        this.cursorX = listX;
                        this.cursorTargetX = getItemWidth(this.selectedIndex[this.currentMenu], 11);
                        this.scrollSpeed++;
                        this.scrollingUp = true;
                        this.animating = true;
                        break;
                    case 2:
                        // While maxIndexPerMenu[2] is below 1, up does nothing. Wrapping goes to
                        // the highest reachable item rather than the last one in the list.
                        if (maxIndexPerMenu[currentMenu] < 1 && currentMenu == 2) {
                            break;
                        }

                        this.prevIndex = (byte) this.selectedIndex[this.currentMenu];
                        this.cursorCurrentX = cursorX;
                        if (this.selectedIndex[this.currentMenu] > 0) {
                            this.selectedIndex[this.currentMenu]--;
                            if (this.selectedIndex[this.currentMenu] >= this.visibleCount[this.currentMenu] - 1) {
                                this.scrollOffset[this.currentMenu]--;
                            }
                        } else {
                            if (this.currentMenu == 2) {
                                this.selectedIndex[this.currentMenu] = this.maxIndexPerMenu[this.currentMenu];
                            }
                            this.scrollOffset[this.currentMenu] = this.selectedIndex[this.currentMenu] - this.visibleCount[this.currentMenu] + 1;
                            if (this.scrollOffset[this.currentMenu] < 0) {
                                this.scrollOffset[this.currentMenu] = 0;
                            }
                        }

                        this.cursorX = listX;
                        this.cursorTargetX = getItemWidth(this.selectedIndex[this.currentMenu], 11);
                        this.scrollSpeed++;
                        this.scrollingUp = true;
                        this.animating = true;
                        break;

                    case 4://pause menu up
                        // The quit popup blocks moves in the pause menu.
                        if (showPopup) {
                            break;
                        }

                        this.prevIndex = (byte) this.selectedIndex[this.currentMenu];
                        this.cursorCurrentX = cursorX;
                        if (this.selectedIndex[this.currentMenu] > 0) {
                            this.selectedIndex[this.currentMenu]--;
                            if (this.selectedIndex[this.currentMenu] >= this.visibleCount[this.currentMenu] - 1) {
                                this.scrollOffset[this.currentMenu]--;
                            }
                        } else {
                            this.selectedIndex[this.currentMenu] = this.currentItems.length - 1;
                            this.scrollOffset[this.currentMenu] = this.selectedIndex[this.currentMenu] - this.visibleCount[this.currentMenu] + 1;
                            if (this.scrollOffset[this.currentMenu] < 0) {
                                this.scrollOffset[this.currentMenu] = 0;
                            }
                        }
                        this.cursorX = listX;
                        this.cursorTargetX = getItemWidth(this.selectedIndex[this.currentMenu], 11);
                        this.scrollSpeed++;
                        this.scrollingUp = true;
                        this.animating = true;

                }
                break;

            // On text screens, up passes -1 to the renderer's scroll.
            case 1://popup menu
            case 2://popup HOW TO PLAY
            case 4:
            case 5:
            case 7://popup menu control
                this.midlet.gameCanvas.textRenderer.scroll(-1);
                break;
        }

    }

    /**
     * Moves every tile by scrollSpeed, downward unless scrollingUp is set, and wraps tiles that
     * pass the ends. Moving down, a tile at or beyond lastTileY + tileStride (112 with stride 16)
     * jumps to scrollStart (-16). Moving up, a tile at or above 2 * scrollStart (-32) jumps to
     * lastTileY (96). Then the speed decays by one.
     */
    public final void scrollTiles() {
        if (!this.scrollingUp) {
            this.scrollStep = (short) this.scrollSpeed;
        } else if (this.scrollingUp) {
            this.scrollStep = (short) (-this.scrollSpeed);
        }

        int index = 0;
        while (index < this.tileCount) {
            this.tileY[index] = (short) (this.tileY[index] + this.scrollStep);
            if (this.tileY[index] >= this.lastTileY + this.tileStride && !this.scrollingUp) {
                this.tileY[index] = this.scrollStart;
            } else if (this.tileY[index] <= 2 * this.scrollStart && this.scrollingUp) {
                this.tileY[index] = this.lastTileY;
            }
            index++;
        }
        if (this.scrollSpeed > 1) {
            this.scrollSpeed--;
        }
    }

    /**
     * Each frame it sets the menu's margin, then moves the row being left right and the selected
     * row left by half the margin, clamping at listX and at rowWidth + 2 + cursorTargetX. With
     * margin 41, item width 30 and listX 124: cursorX goes 104, 84, then 64 is clamped to 73,
     * while cursorCurrentX goes 73, 93, 113, then 133 is clamped to 124.
     */
    public final void updateAnimation() {
        setMenuWidth(this.currentMenu);
        if (this.animating) {
            if (this.cursorCurrentX < listX) {
                this.cursorCurrentX += rowWidth / 2;
            }

            if (this.cursorCurrentX >= listX) {
                this.cursorCurrentX = listX;
            }

            if (this.cursorX > rowWidth + 2 + this.cursorTargetX) {
                this.cursorX -= rowWidth / 2;
            }

            if (this.cursorX <= rowWidth + 2 + this.cursorTargetX) {
                this.cursorX = (short) (rowWidth + 2 + this.cursorTargetX);
            }

            // The slide ends only when both rows are at rest.
            if ((this.cursorCurrentX >= listX) && (this.cursorX <= rowWidth + 2 + this.cursorTargetX)) {
                this.animating = false;
            }
        }
    }

    /**
     * Down moves mirror moveUp but scroll the tiles downward.
     */
    private void moveDown() {
        switch (this.screenState) {

            case 0://MainMenu
                switch (this.currentMenu) {

                    case 0://main menu
                        if (this.showExitPopup) {
                            break;
                        }
                        this.prevIndex = (byte) this.selectedIndex[this.currentMenu];
                        this.cursorCurrentX = cursorX;
                        // The main menu steps up to maxIndexPerMenu[0], which is 7, then wraps to
                        // minIndex and resets the window to start there.
                        if (this.selectedIndex[this.currentMenu] < maxIndexPerMenu[currentMenu]) {
                            this.selectedIndex[this.currentMenu]++;
                        } else {
                            this.selectedIndex[this.currentMenu] = minIndex;
                            this.scrollOffset[this.currentMenu] = minIndex;
                        }
                        this.cursorX = listX;
                        this.cursorTargetX = getItemWidth(this.selectedIndex[this.currentMenu], 11);
                        this.scrollSpeed++;
                        this.scrollingUp = false;
                        this.animating = true;
                        break;

                    case 1:
                    case 2:
                        // showPopup blocks these moves. In menu 2, while only the first item is
                        // reachable, down does nothing.
                        if (showPopup) {
                            break;
                        }

                        if (maxIndexPerMenu[currentMenu] < 1 && currentMenu == 2) {
                            break;
                        }

                        prevIndex = (byte) this.selectedIndex[this.currentMenu];
                        this.cursorCurrentX = cursorX;
                        if (this.selectedIndex[this.currentMenu] < maxIndexPerMenu[currentMenu]) {
                            this.selectedIndex[this.currentMenu]++;
                            // Scrolls forward once the index reaches visibleCount; in menu 2 with
                            // 5 visible, moving to index 5 raises scrollOffset by one.
                            if (this.selectedIndex[this.currentMenu] >= this.visibleCount[this.currentMenu]) {
                                this.scrollOffset[this.currentMenu]++;
                            }
                        } else {
                            // Wrapping to the top also resets the window to the start.
                            this.selectedIndex[this.currentMenu] = 0;
                            this.scrollOffset[this.currentMenu] = 0;
                        }
                        this.cursorX = listX;
                        this.cursorTargetX = getItemWidth(this.selectedIndex[this.currentMenu], 11);
                        this.scrollSpeed++;
                        this.scrollingUp = false;
                        this.animating = true;
                        break;

                    case 4:// pause menu down
                        System.out.println("here in down ---->>");
                        // The quit popup blocks moves in the pause menu.
                        if (showPopup) {
                            break;
                        }
                        if (maxIndexPerMenu[currentMenu] < 1 && currentMenu == 2) {
                            break;
                        }

                        prevIndex = (byte) this.selectedIndex[this.currentMenu];
                        this.cursorCurrentX = cursorX;
                        if (this.selectedIndex[this.currentMenu] < maxIndexPerMenu[currentMenu]) {
                            this.selectedIndex[this.currentMenu]++;
                            if (this.selectedIndex[this.currentMenu] >= this.visibleCount[this.currentMenu]) {
                                this.scrollOffset[this.currentMenu]++;
                            }
                        } else {
                            this.selectedIndex[this.currentMenu] = 0;
                            this.scrollOffset[this.currentMenu] = 0;
                        }
                        this.cursorX = listX;
                        this.cursorTargetX = getItemWidth(this.selectedIndex[this.currentMenu], 11);
                        this.scrollSpeed++;
                        this.scrollingUp = false;
                        this.animating = true;
                }
                break;

            // On text screens, down passes -2 to the renderer's scroll.
            case 1: //about menu
            case 2: //how to play
            case 4:
            case 5:
            case 7: // control popup menu
                this.midlet.gameCanvas.textRenderer.scroll(-2);
                break;
        }
    }

    /**
     * Left acts on currentMenu without checking screenState: it lowers the sound level on the
     * SOUND rows, shows the previous goodie, or selects the previous stats section.
     */
    private void moveLeft() {
        switch (this.currentMenu) {
            case 0:
                switch (this.selectedIndex[this.currentMenu]) {//main menu
                    // Main menu entry 4 counts down: off goes to 3, then 2, 1, and off again, and
                    // soundMode is zeroed when sound switches off.
                    case 4://SOUND
                        if (!midlet.gameCanvas.soundEnabled) {
                            midlet.gameCanvas.soundEnabled = true;
                            midlet.gameCanvas.soundMode = 3;
                            midlet.gameCanvas.soundManager.play((byte) 0);
                        } else if (midlet.gameCanvas.soundMode > 1) {
                            midlet.gameCanvas.soundMode--;
                            midlet.gameCanvas.soundManager.play((byte) 0);
                        } else {
                            midlet.gameCanvas.soundEnabled = false;
                            midlet.gameCanvas.soundManager.stop();
                            midlet.gameCanvas.soundMode = 0;
                        }
                        break;
                }
                break;
            case 4: //pause menu
                switch (this.selectedIndex[this.currentMenu]) {
                    // The pause menu SOUND entry counts down the same way, but leaves soundMode at
                    // 1 when sound switches off.
                    case 1://SOUND
                        if (!midlet.gameCanvas.soundEnabled) {
                            midlet.gameCanvas.soundEnabled = true;
                            midlet.gameCanvas.soundMode = 3;
                            midlet.gameCanvas.soundManager.play((byte) 0);
                        } else if (midlet.gameCanvas.soundMode > 1) {
                            midlet.gameCanvas.soundMode--;
                            midlet.gameCanvas.soundManager.play((byte) 0);
                        } else {
                            midlet.gameCanvas.soundEnabled = false;
                            midlet.gameCanvas.soundManager.stop();
                        }
                        break;
                }
                break;

            case 6:
                // This only starts the slide; drawUnlockScreen changes currentGoodie halfway
                // through it.
                this.slidingLeft = true;
                break;
            case 7:
                // Stats sections wrap from 0 back to 4.
                if (this.statsIndex > 0) {
                    this.statsIndex--;
                } else {
                    this.statsIndex = 4;
                }
                break;
        }
    }

    /**
     * Mirrors moveLeft: it raises the sound level, shows the next goodie, or selects the next
     * stats section.
     */
    private void moveRight() {
        switch (this.currentMenu) {
            case 0:
                switch (this.selectedIndex[this.currentMenu]) {//main menu
                    // The same cycle as fire on this entry: off goes to 1, then 2, 3, and off.
                    case 4://SOUND
                        if (!midlet.gameCanvas.soundEnabled) {
                            midlet.gameCanvas.soundEnabled = true;
                            midlet.gameCanvas.soundMode = 1;
                            midlet.gameCanvas.soundManager.play((byte) 0);
                        } else if (midlet.gameCanvas.soundMode < 3) {
                            midlet.gameCanvas.soundMode++;
                            midlet.gameCanvas.soundManager.play((byte) 0);
                        } else {
                            midlet.gameCanvas.soundEnabled = false;
                            midlet.gameCanvas.soundManager.stop();
                        }
                        break;
                }
                break;
            case 4: //pause menu
                switch (this.selectedIndex[this.currentMenu]) {
                    case 1://SOUND
                        if (!midlet.gameCanvas.soundEnabled) {
                            midlet.gameCanvas.soundEnabled = true;
                            midlet.gameCanvas.soundMode = 1;
                            midlet.gameCanvas.soundManager.play((byte) 0);
                        } else if (midlet.gameCanvas.soundMode < 3) {
                            midlet.gameCanvas.soundMode++;
                            midlet.gameCanvas.soundManager.play((byte) 0);
                        } else {
                            midlet.gameCanvas.soundEnabled = false;
                            midlet.gameCanvas.soundManager.stop();
                        }
                        break;
                }
                break;
            case 6: //unlocks
                this.slidingRight = true;
                break;

            case 7: //stats
                // Stats sections wrap from 4 back to 0.
                if (this.statsIndex < 4) {
                    this.statsIndex++;
                } else {
                    this.statsIndex = 0;
                }
                break;
        }



    }

    /**
     * Picks the pair passed to gameCanvas.drawSoftKeys from screen and popup state. Open popups
     * and the menu 2 confirmation use (1, 3). The main and pause menus use (1, 6), and other list
     * menus use (1, 0). Unlocks after a goodie collected in play uses (6, 5). Text screens, stats
     * and other unlocks cases fall through to (6, 0), and any other state draws none.
     */
    public final void paintSoftKeys(Graphics g) {
        switch (this.screenState) {

            case 0:    //MainMenu
            case 5:
                if (currentMenu == 0) { //main menu
                    if (showExitPopup) {
                        this.midlet.gameCanvas.drawSoftKeys(g, 1, 3);
                        return;
                    }
                    this.midlet.gameCanvas.drawSoftKeys(g, 1, 6);
                    return;
                }
                if (currentMenu == 4) {
                    if (!showPopup) {
                        this.midlet.gameCanvas.drawSoftKeys(g, 1, 6);
                        return;
                    }
                    this.midlet.gameCanvas.drawSoftKeys(g, 1, 3);
                    return;
                }
                if (currentMenu == 2) {
                    if (pendingConfirm) {
                        this.midlet.gameCanvas.drawSoftKeys(g, 1, 3);
                        return;
                    }
                    this.midlet.gameCanvas.drawSoftKeys(g, 1, 0);
                    return;
                }
                this.midlet.gameCanvas.drawSoftKeys(g, 1, 0);
                return;

            case 1:
            case 2:
            case 3: //STATS
            case 7: // CONTROL POPUP MENU
                break;

            case 4:
                if (showPopup) {
                    this.midlet.gameCanvas.drawSoftKeys(g, 1, 3);
                    return;
                }
                this.midlet.gameCanvas.drawSoftKeys(g, 1, 6);
                return;

            case 6: //UNLOCK SCREEN
                if (this.paused || !this.midlet.gameScreen.goodieCollected) {
                    break;
                }
                this.midlet.gameCanvas.drawSoftKeys(g, 6, 5);
                return;

            default:
                return;
        }
        this.midlet.gameCanvas.drawSoftKeys(g, 6, 0);
    }

    /**
     * Maps two key codes to each of fire, right, left, down and up; other codes are ignored.
     * goBack is not reached from here.
     */
    public final void handleKey(int key) {
        switch (key) {
            case -5:
            case 53:
                this.fireKey();
                return;
            case -4:
            case 54:
                this.moveRight();
                break;
            case -3:
            case 52:
                this.moveLeft();
                return;
            case -2:
            case 56:
                this.moveDown();
                return;
            case -1:
            case 50:
                this.moveUp();
                return;
        }
    }
}
