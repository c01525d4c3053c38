/*
 * Runs a 128 by 128 word-search game screen. The constructor starts a background thread that loops
 * forever: each pass it calls updateGameState to advance whichever screen the static screenState
 * selects, then repaints. paint dispatches to the matching draw method, or to the menu and game
 * screens reached through midlet. startLevel reads a letter grid and a list of word coordinates
 * from resource text files, moves the goal word's coordinates to the end, may mask its letters,
 * and fills the clue lists. handleSelection and checkSelection then compare each two-press
 * selection against those coordinates and update the scores. Many public fields are read and
 * written by MenuScreen and GameScreen between ticks, so their meanings must stay in step with
 * those classes.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStoreException;

/**
 * Extends the Nokia UI full-screen canvas so drawing covers the whole display, and implements
 * Runnable so the same object serves as the body of the update thread started in the constructor.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

    public int spare;
    /**
     * The four screen metrics are static and are set once in the constructor to a fixed 128 by 128
     * display, so the static draw helpers can use them without an instance.
     */
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;

    public Image clubLogo;
    public Image logo;
    public Image splashScreen;
    public Image copyrightImage;
    public Image pressImage;
    public Image flamingWord;
    public Image button;

    /**
     * Step by which the lead column grows or shrinks per tick in updateColumns: with 40 the lead
     * height goes 40, 80, 120, 160 and then stops growing, because growth only happens while it is
     * below the screen height.
     */
    public short scrollSpeed2 = 40;
    public byte stripeIndex;
    /**
     * Column animation phase: -10 hides the columns (drawColumns draws nothing), 0 grows them from
     * the top, 1 keeps them full height, and 2 shrinks them and draws them anchored to the bottom
     * edge.
     */
    public int phase = -10;
    /**
     * Ten columns, each 14 pixels wide, placed at i * 14 by setPalette, so together they span x 0
     * to 140 and cover the 128-pixel width.
     */
    public int[] stripeX = new int[10];
    public int[] stripeHeight = new int[10];
    public int[] stripeColor = new int[10];
    /**
     * Direction flag for the zig-zag walk through a palette in setPalette; it is not reset between
     * calls, so the color order of the next call depends on where the previous call left it.
     */
    public boolean rising;
    /**
     * Copy of column 0's height, refreshed every updateColumns tick; the retract phase ends once
     * this falls to minus twice the screen height.
     */
    public int leadHeight;

    /**
     * Five palettes of four colors each; setPalette takes the row by index, and handleSelection
     * passes the selected team, so that index must stay within 0 to 4.
     */
    public int[][] colorPalettes = {
        {0x6f0000, 0x990000, 0xcc0000, 0xff0000},
        {0x33, 0x66, 0x99, 0xcc},
        {0x3300, 0x6600, 0x9900, 0xcc00},
        {0, 0x333333, 0x666666, 0x999999},
        {0xc19200, 0xe8ae00, 0xffc109, 0xffd75e}
    };

    /**
     * Fields of the horizontal band drawn by drawProgressBar: wipeDone turns it on, wipeY and
     * wipeHeight give its top and height, and wipeLimit caps how far it grows before
     * updateWipeSlide stops enlarging it.
     */
    public boolean wipeDone;
    public boolean wipeReverse;
    public short wipeY;
    public short wipeHeight;
    public int wipeColor;
    public short wipeLimit;
    public int scrollOffset = 0;
    public int tickerX;
    public int tickerCount;
    public int tickerWord;
    public int displayedClueIndex = 0;
    public int scrollSpeed = 30;
    public int ballOffset = 20;
    /**
     * One entry per coordinate quadruple in wordCoords, read from the grid in the same order, so
     * after moveGoalToEnd the last entry belongs to the goal word.
     */
    public String[] clueTexts;
    /**
     * Parallel to clueTexts: entry i becomes true once word i has been selected correctly. It is
     * shared by reference with the text renderer as its highlight array.
     */
    public boolean[] correctFlags;
    public boolean soundEnabled;
    /**
     * Top-level screen selector used by paint, updateGameState and the key handlers: 0 logo
     * animation, 1 sound prompt, 2 splash, 3 menu, 4 game, 6 message text, 7 the blank start
     * screen.
     */
    public static int screenState;

    public TextBox textRenderer;
    public Thread gameThread;
    public MainMidlet midlet;
    public FontManager fontManager;
    public MidiPlayer soundManager;

    /**
     * State of the block transition: skipSectionCode 0 closes blocks in from the edges, 1 marks
     * the closed state, 2 opens them again, and -1 marks the opening as finished. The other fields
     * hold row counts and offsets shared by updateTransition and drawTransition.
     */
    public byte skipSectionCode;
    public byte wipeOffset2;
    public byte stripeRow;
    public byte wipeEnd;
    public short wipeStartX;
    public short transitionBlockSize;
    public short wipeOffset;
    public boolean sweepActive;
    public boolean reverseStarted;
    public boolean sweepFinished;

    public int sectionType = 0;
    /**
     * Pending action code, -1 when none; handleAction runs the column animation for 0, stripes for
     * 6 and the transition for 7. Codes 1 to 4 open game popups, and any value other than -1
     * starts selectionTimer counting.
     */
    public int selectedOption = -1;
    public int clipWidth = 19;
    public int clipHeight = 19;
    /**
     * Top-left positions of the ball sprite for logo frames 0 to 29; drawLogoScreen caps
     * frameNumber at 29, so 30 entries cover every frame it can index.
     */
    public int[] xpositions = {0, 8, 38, 51, 68, 84, 98, 101, 109, 109, 109, 109, 107, 107, 104, 102, 102, 102, 102,
            102, 102, 102, 102, 102, 102, 102, 102, 102, 102, 102};
    public int[] ypositions = {17, 26, 49, 61, 54, 46, 39, 34, 26, 33, 48, 59, 50, 35, 42, 49, 59, 52, 45, 40, 45, 59,
            55, 50, 59, 56, 59, 59, 59, 59};
    /**
     * Positions of the trademark sprite for logo frames 26 to 29, indexed by frameNumber - 26,
     * which is why there are exactly four entries.
     */
    public int[] tmXPositions = {110, 110, 110, 110};
    public int[] tmYPositions = {71, 59, 53, 50};
    public int tmWidth = 15;
    public int tmHeight = 5;
    public int logoX = 3;
    public int logoY = 43;
    public int frames;
    public int frameNumber = 0;
    public boolean logoDone;
    public Image logoBall;
    public Image tmImage;
    public boolean soundChosen = false;
    public Image p1;
    public Image p2;
    public Image p3;
    public Image p4;
    public Image splashWordImage;
    public int posX1 = 30;
    public int posY1 = 12;
    public int posX2 = 65;
    public int posY2 = 19;
    public int posX3 = -6;
    public int posY3 = 19;
    public int posX4 = 19;
    public int posY4 = 2;
    public int flamePos = 46;
    public int timeLeft;
    /**
     * Tick countdown for one unit of game time: the main puzzle state reloads it with 7 and state
     * 6 with 10, and each time it reaches zero timeLeft drops by one and elapsedTime rises by one.
     */
    public int animFrame = 20;
    public int totalTime = 0;
    /**
     * Starting time units for each team's levels; setLevelTimer and startLevel copy one of these
     * into timeLeft, and startLevel adds the unused part of the previous level to totalTime.
     */
    public int stageTime1 = 180;
    public int stageTime2 = 180;
    public int stageTime3 = 180;
    public int stageTime4 = 180;
    public int stageTime5 = 180;
    /**
     * Marker written around the repaint calls in run, printed if that loop catches an exception,
     * to show how far the last pass got.
     */
    public String debugStage = "";
    public int scrollPosX = 0;
    public boolean popupActive = false;
    public int hintTimer = 0;
    public boolean hintActive = false;
    public boolean hintVisible = true;
    public int cursorOscillator;
    /**
     * waitCount counts ticks after a match and waitStage counts groups of three such ticks; once
     * waitStage reaches 3, resultShow is set and the selection highlight is cleared on every tick.
     */
    public int waitCount;
    public int waitStage;
    public boolean resultShow = false;
    public boolean darkened = false;
    public boolean refreshFlag = false;
    public boolean stopAutoHintRequested = false;
    public int idleDelay;
    public boolean cuePlayed = false;
    public int selectionTimer = 0;
    public boolean matchFound = false;
    /**
     * 2 when the player accepts sound at the prompt and 0 when they decline, set alongside
     * soundEnabled.
     */
    public int soundMode = 2;
    public boolean selectPressed = false;
    public boolean selectionEnded = false;
    public int selStartCol;
    public int selEndCol;
    public int selStartRow;
    public int selEndRow;
    public boolean selecting = false;
    public boolean startMarked = false;
    public int wordsFound = 0;
    public int selCenterX;
    public int selCenterY;
    /**
     * Per-cell marks indexed [row][col] from zero: userMarks holds 1 for cells of found words,
     * markPattern holds 2 for the flame word's cells. updateSelectedCells writes both.
     */
    public byte[][] userMarks = new byte[10][10];
    public byte[][] markPattern = new byte[10][10];
    public int wordCount = 0;
    /**
     * Cursor position in pixels and the grid's top-left corner; with cellSize 8 the 10 by 10 grid
     * spans 80 pixels from (23, 24), and startLevel puts the cursor back on the grid origin.
     */
    public int cursorX = 23;
    public int cursorY = 24;
    public int gridX = 23;
    public int gridY = 24;
    public int gridCols = 10;
    public int gridRows = 10;
    /**
     * Cursor cell, counted from 1 like the coordinates in the clue files; code that indexes the
     * zero-based arrays subtracts one first.
     */
    public int cursorCol = 1;
    public int cursorRow = 1;
    public int cellSize = 8;
    public int puzzleIndex = 0;
    /**
     * Highest puzzle index that startLevel will load for each section; when puzzleIndex exceeds
     * it, no new grid is read.
     */
    public int lastPuzzle0 = 15;
    public int lastPuzzle1 = 15;
    public int lastPuzzle2 = 15;
    public int lastPuzzle3 = 15;
    public int lastPuzzle4 = 15;
    public int lastPuzzle5 = 15;
    /**
     * Letters shown on the board, [row][col] from zero, copied row by row from cellLetters at the
     * end of the grid part of startLevel.
     */
    public String[][] gridLetters = new String[10][10];
    /**
     * Word positions as a flat list of quadruples (start column, start row, end column, end row),
     * all counted from 1; word k uses entries 4k to 4k+3.
     */
    public int[] wordCoords;
    public String clueListText;
    public String clueBufferText;
    public int wordStartCol = 0;
    public int wordStartRow = 0;
    public int wordEndCol = 0;
    public int wordEndRow = 0;
    public boolean selectionLocked = false;
    public boolean selectionBlocked = false;
    public String[] sectionNames = {"Training Ground", "Player's Lounge", "Changing Room", "Player's Tunnel",
            "The Pitch"};
    public String[] sectionTitles = {"TRAINING GROUND", "PLAYER'S LOUNGE", "CHANGING ROOM", "PLAYER'S TUNNEL",
            "THE PITCH"};
    public boolean bonusAwarded = false;
    public byte popupStyle = 0;
    public String[] tutorialWords = {"SYLVAN", "GOAL", "CRISTIANO", "GOAL", "LOUIS", "GOAL", "SYLVAN", "GOAL",
            "TOMASZ"};
    public String[] squadNames = {"DAVID", "SYLVAN", "RYAN", "RIO", "TOMASZ", "KIERAN", "CRISTIANO", "WAYNE", "LOUIS"};
    public int savedTutorialX = 0;
    public int savedTutorialY = 0;
    public int savedTutorialCol = 0;
    public int savedTutorialRow = 0;
    public boolean sequenceEnded;
    /**
     * Holds the words read for the current level; it has room for 20, so a clue line with more
     * than 20 quadruples would overrun it in startLevel.
     */
    public String[] wordList = new String[20];
    public StringBuffer visibleClues = new StringBuffer();
    public int wordListCount = 0;
    public byte goalPowerUsed = 0;
    /**
     * Clue indices currently listed by showNextClues in timed mode for team 3; checkSelection
     * accepts only these words for that mode.
     */
    public int[] visibleClueIndices = null;
    public int visibleClueCount = 0;
    public int clueCursor = 0;
    public int blanksToHide = 0;
    public int[] reorderedCoords;
    public int[] goalCoords;
    public boolean goalUnlocked = false;
    /**
     * Letters written over the goal word's cells by maskGoal, one per cell, so the goal span must
     * cover at most four cells.
     */
    public String[] goalMask = {"Z", "X", "Z", "X"};
    public int elapsedTime;
    public int hintTick = 1;
    public int starRating;
    public boolean halfwayShown = false;
    public int score;
    public int levelScore;
    public boolean timedMode = false;
    public int sequenceCount = 0;
    public int sequenceOffset = 0;
    /**
     * Flags for cells covered by non-goal words, indexed [col][row] from zero, the transpose of
     * userMarks and selectedCells.
     */
    public boolean[][] wordCells = new boolean[10][10];
    public int puzzlesRemaining;
    /**
     * Score threshold for the next goodie: addLevelScore sets goodieCollected once score passes it
     * and then raises it by 1000.
     */
    public int nextRewardScore = 2500;
    public int nextBonusScore = 2500;
    /**
     * Live selection highlight, [row][col] from zero, rebuilt every tick while a selection is open
     * and cleared once resultShow is set.
     */
    public boolean[][] selectedCells = new boolean[10][10];
    /**
     * Indices of still-unfound words other than the last one, rebuilt by collectRemainingClues; in
     * timed mode for team 1 only the entry at remainingIndex can be matched.
     */
    public int[] remainingClues = null;
    public int remainingIndex = 0;
    public boolean goalMatched;
    public boolean goalCounted;
    /**
     * Set by readToken when a token ends on '$' and cleared when it ends on a delimiter or
     * newline; readIntList stops early while it is set.
     */
    public boolean endOfData = false;
    /**
     * The 100 grid letters in row-major order, loaded by loadPuzzle; cell (col, row) counted from
     * 1 lives at index (row - 1) * 10 + col - 1.
     */
    public String[] cellLetters = new String[100];
    public Random random = new Random();
    /**
     * Source rectangles of the six soft-key frames inside button.png; frame k starts at
     * (buttonFrameX[k], buttonFrameY[k]) with size buttonWidth[k] by buttonHeight[k], and the
     * value 6 is used elsewhere to mean no button.
     */
    public int[] buttonFrameX = {0, 9, 17, 23, 32, 39};
    public int[] buttonFrameY = {0, 1, 1, 1, 1, 1};
    public int[] buttonWidth = {9, 8, 6, 9, 7, 6};
    public int[] buttonHeight = {7, 6, 6, 5, 4, 5};

    /**
     * Everything the thread and paint read is set up before the thread starts. That covers the
     * fixed screen size, the helper objects, the images, the fonts and the first screen state 7.
     * The update loop therefore never sees missing images or fonts on its first pass.
     */
    public GameCanvas(MainMidlet midlet) {
        screenWidth = 128;
        screenHeight = 128;
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
        this.midlet = midlet;
        this.textRenderer = new TextBox(midlet);
        this.fontManager = new FontManager();
        this.soundManager = new MidiPlayer(this);
        loadImages(7);
        loadImages(2);
        screenState = 7;
        loadFonts();
        selectedOption = -1;
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Prepares the band for another run: a zero-height white band at y 64, which updateWipeSlide
     * grows by 8 per tick while its height is at most 50. That gives heights 8 through 56 in seven
     * steps, ending with its top at y 36.
     */
    public final void resetWipe() {
        this.wipeColor = 0xffffff;
        this.wipeY = 64;
        this.wipeHeight = 0;
        this.wipeDone = false;
        this.wipeLimit = 50;
        this.wipeReverse = false;
    }

    /**
     * Dispatcher called with selectedOption on each tick. Action 0 animates the columns except
     * while menu 4 is shown outside the game screen. Action 6 advances the game screen's stripes,
     * and 7 advances the block transition. Every other code does nothing here.
     */
    private void handleAction(int action) {
        switch (action) {
            case 0:
                // Menu 4 is the one showNotify opens when a game is interrupted; outside the game
                // screen the columns are left frozen while it is shown.
                if (this.midlet.menuScreen.currentMenu == 4 && screenState != 4) {
                    break;
                }
                updateColumns();
                return;
            case 6:
                this.midlet.gameScreen.updateStripes();
                return;
            case 7:
                updateTransition();
                break;
            default:
                break;
        }
    }

    /**
     * Restores the transition's start state. transitionBlockSize, wipeEnd, wipeOffset and
     * reverseStarted are not touched here, so they keep whatever the previous run left.
     */
    public final void resetTransition() {
        this.skipSectionCode = 0;
        this.wipeOffset2 = 0;
        this.stripeRow = 0;
        this.wipeStartX = 5;
        this.sweepActive = false;
        this.sweepFinished = false;
    }

    /**
     * Draws the block transition as 16 columns of black squares repeated every 8 pixels, mirrored
     * between the top and bottom halves. Row r has squares of size 2 + 2r, shifted left and up by
     * r, so every size stays centered on the same point at x wipeStartX + 1 + 8 * col and y 7 plus
     * the row offset. The method also writes sweepActive and sweepFinished, which updateTransition
     * reads on the next tick.
     */
    public final void drawTransition(Graphics g) {
        int y = 0;
        g.setColor(0x000000);
        // Codes 0 and 1 take the closing branch below; code 2 draws the opening, and code -1 draws
        // no blocks at all.
        if (this.skipSectionCode != 0 && this.skipSectionCode != 1) {
            if (this.skipSectionCode == 2) {
                // Starts as true and is cleared as soon as any row is still drawn, so it stays
                // true only when every row has moved past the middle; updateTransition then ends
                // the opening.
                this.sweepFinished = true;
                int offset = 0;
                for (int row = this.wipeOffset2; row <= this.wipeEnd; row++) {
                    int blockSize = 2 + row * 2;
                    int top = 6 - row;
                    if (this.reverseStarted) {
                        // Once the opening has reversed, all rows slide down by wipeOffset, which
                        // grows by 8 per tick, pushing the top copies toward the bottom ones.
                        top += this.wipeOffset;
                    }
                    int mirrorBase = 128 - (top + blockSize);
                    y = top + offset;
                    int mirrorY = mirrorBase - offset;
                    // A row is drawn only while its top copy has not crossed its mirrored bottom
                    // copy.
                    if (top <= mirrorBase) {
                        this.sweepFinished = false;
                        for (int col = 0; col < 16; col++) {
                            int px = this.wipeStartX - row + col * 8;
                            g.fillRect(px, y, blockSize, blockSize);
                            g.fillRect(px, mirrorY, blockSize, blockSize);
                        }
                    }
                    offset += 8;
                }
            }
        } else {
            // Closing branch: rows 0 to wipeOffset2 + stripeRow are drawn, the largest squares
            // nearest the screen edge and the smallest at the leading edge, each row 8 pixels
            // further in than the next larger one.
            int totalRows = this.wipeOffset2 + this.stripeRow;
            for (int row = 0; row <= totalRows; row++) {
                int blockSize = 2 + row * 2;
                int top = 6 - row;
                int mirrorBase = 128 - (top + blockSize);
                y = top + (totalRows - row) * 8;
                int mirrorY = mirrorBase - (totalRows - row) * 8;
                for (int col = 0; col < 16; col++) {
                    int px = this.wipeStartX - row + col * 8;
                    g.fillRect(px, y, blockSize, blockSize);
                    g.fillRect(px, mirrorY, blockSize, blockSize);
                }
            }
        }
        // Grid lines in dark grey are drawn between the blocks only while the sweep position is
        // above the middle (sweepY below 64). sweepActive is cleared here and set again only in
        // that case, so the update step sees the sweep stop once the two halves meet.
        if (this.sweepActive) {
            int sweepY = y + 8;
            this.sweepActive = false;
            if (128 - sweepY > sweepY) {
                this.sweepActive = true;
                int sweepRows = this.stripeRow;
                // In the opening branch the middle band between the two halves is first filled
                // black, and the horizontal lines are then drawn downward from sweepY, clamped at
                // its mirror 128 - sweepY.
                if (this.skipSectionCode == 2) {
                    sweepRows <<= 1;
                    int height = Math.abs(sweepY - (128 - sweepY));
                    g.setColor(0x000000);
                    g.fillRect(0, sweepY, 128, height);
                }
                g.setColor(0x333333);
                for (int i = 0; i < sweepRows; i++) {
                    int top = i * 8;
                    int bottom = 128 - top;
                    if (this.skipSectionCode == 2) {
                        top = sweepY + top;
                        int limit = 128 - sweepY;
                        if (top > limit) {
                            top = limit;
                        }
                    } else if (this.skipSectionCode != 2) {
                        g.drawLine(0, bottom - 1, 128, bottom - 1);
                        g.drawLine(0, bottom, 128, bottom);
                    }
                    g.drawLine(0, top - 1, 128, top - 1);
                    g.drawLine(0, top, 128, top);
                }
                for (int i = 0; i < 16; i++) {
                    int x = i * 8;
                    int top = this.stripeRow * 8;
                    int bottom = 128 - top;
                    if (this.skipSectionCode == 2) {
                        int lineEnd = 128 - sweepY;
                        g.drawLine(x - 1, sweepY, x - 1, lineEnd);
                        g.drawLine(x, sweepY, x, lineEnd);
                    } else if (this.skipSectionCode != 2) {
                        g.drawLine(x - 1, 0, x - 1, top);
                        g.drawLine(x, 0, x, top);
                        g.drawLine(x - 1, 128, x - 1, bottom);
                        g.drawLine(x, 128, x, bottom);
                    }
                }
            }
        }
    }

    /**
     * Advances the transition one tick. Closing (code 0) first grows the block index: with
     * transitionBlockSize starting below 6, wipeOffset2 goes to 1 (size 4) and then 2 (size 6).
     * After that it starts the sweep and adds one stripe row per tick. Opening (code 2) shrinks
     * the rows back and then slides them off.
     */
    private void updateTransition() {
        if (this.skipSectionCode == 0) {
            if (this.transitionBlockSize < 6) {
                this.wipeOffset2++;
                this.transitionBlockSize = (short) (2 + this.wipeOffset2 * 2);
            } else if (!this.sweepActive && this.transitionBlockSize >= 6) {
                this.sweepActive = true;
                this.stripeRow = 0;
            }

            int sweepY = this.stripeRow * 8;
            int bottom = 128 - sweepY;

            // The sweep is complete when stripeRow * 8 meets 128 - stripeRow * 8, or is within 8
            // of it: at stripeRow 8 both are 64, so the closing ends with code 1 and sets
            // wipeDone.
            if (!this.sweepActive || sweepY >= bottom || Math.abs(sweepY - bottom) < 8) {
                if (sweepY >= bottom || Math.abs(sweepY - bottom) < 8) {
                    this.skipSectionCode = 1;
                    this.wipeDone = true;
                }
                return;
            }
            this.stripeRow++;
            // wipeEnd records the largest row index the closing reached, so the opening knows
            // which rows to draw.
            this.wipeEnd = this.wipeOffset2;
        } else if (this.skipSectionCode == 2) {
            // Opening: first undo the closing one row per tick, then set reverseStarted. From then
            // on the rows slide down by 8 per tick, and the last row is dropped on ticks when no
            // sweep is active.
            if (this.wipeOffset2 > 0) {
                this.wipeOffset2--;
                this.stripeRow--;
            } else if (this.wipeOffset2 <= 0 && !this.reverseStarted) {
                this.reverseStarted = true;
            }

            if (this.reverseStarted && this.wipeEnd >= 0) {
                if (!this.sweepActive) {
                    this.wipeEnd--;
                }
                this.wipeOffset += 8;
            }

            // drawTransition leaves sweepFinished true only when no row was drawn, so the opening
            // ends with code -1 on the tick after the last block disappears.
            if (this.sweepFinished) {
                this.skipSectionCode = -1;
            }
        }
    }

    /**
     * Restarts the column animation in phase 0 with one palette. All heights go to zero, columns
     * sit 14 pixels apart, and colors walk the four palette entries back and forth. Starting with
     * rising false the order is 0, 1, 2, 3, 2, 1, 0, 1, 2, 3. Column 0 is then given the first
     * growth step, so the next updateColumns call has something to spread.
     */
    public final void setPalette(int paletteIndex) {
        int count = this.colorPalettes[paletteIndex].length;
        this.phase = 0;
        int colorIndex = 0;
        // Keeps column 0's previous height as the lead value before the heights are cleared below.
        this.leadHeight = this.stripeHeight[0];
        this.stripeIndex = 0;

        for (int i = 0; i < 10; i++) {
            this.stripeHeight[i] = 0;
            this.stripeX[i] = i * 14;
            this.stripeColor[i] = this.colorPalettes[paletteIndex][colorIndex];

            // Both direction blocks run in the same iteration, so reaching an end flips direction
            // and also steps back once. At index 3 the next color is therefore index 2, with no
            // repeat of 3.
            if (!this.rising) {
                if (colorIndex < count) {
                    colorIndex++;
                }
                if (colorIndex >= count) {
                    colorIndex = count - 1;
                    this.rising = true;
                }
            }
            if (this.rising) {
                if (colorIndex > 0) {
                    colorIndex--;
                }
                if (colorIndex <= 0) {
                    colorIndex = 0;
                    this.rising = false;
                }
            }
        }
        this.stripeHeight[0] = this.scrollSpeed2;
    }

    /**
     * Draws the ten columns in their current colors; phase 2 anchors them to the bottom edge so
     * shrinking heights retract them downward, while the other phases hang them from the top.
     */
    public final void drawColumns(Graphics g) {
        if (this.phase != -10) {
            for (int i = 0; i < 10; i++) {
                // The clip is reset for every column because other draw code leaves narrower clips
                // on the shared Graphics.
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(this.stripeColor[i]);
                if (this.phase != 2) {
                    g.fillRect(this.stripeX[i], 0, 14, this.stripeHeight[i]);
                } else {
                    g.fillRect(this.stripeX[i], screenHeight - this.stripeHeight[i], 14, this.stripeHeight[i]);
                }
            }
        }
    }

    /**
     * Moves the column wave one tick. Each phase shifts the heights one slot to the right, so
     * every column takes its left neighbor's height from the previous tick and the wave follows
     * column 0. The colors are also rotated by one each tick. Phase 0 runs ten ticks and then
     * hands over to phase 1 within the same call, because the phase checks below are sequential
     * ifs.
     */
    private void updateColumns() {
        if (this.phase == 0) {
            // Only columns up to stripeIndex shift in phase 0, so the wave reaches one more column
            // per tick; the loop runs backward so each value is copied before it is overwritten.
            for (int i = this.stripeIndex; i >= 0; i--) {
                if (i + 1 < 10) {
                    this.stripeHeight[i + 1] = this.stripeHeight[i];
                }
            }
            // The lead grows only while below the screen height, so with a step of 40 it stops at
            // 160, which is taller than the screen.
            if (this.stripeHeight[0] < screenHeight) {
                this.stripeHeight[0] += this.scrollSpeed2;
            }
            this.stripeIndex++;
            this.stripeColor = rotateArray(this.stripeColor, true);
            this.leadHeight = this.stripeHeight[0];
            if (this.stripeIndex >= 10) {
                this.phase = 1;
                this.stripeIndex = 0;
            }
        }

        if (this.phase == 1) {
            for (int i = 9; i >= 0; i--) {
                if (i + 1 < 10) {
                    this.stripeHeight[i + 1] = this.stripeHeight[i];
                }
            }
            // In phase 1 the lead is pinned at full height. Column 9 reaches exactly 128 only
            // after that value has travelled nine slots, and at that point the band in
            // drawProgressBar is switched on.
            this.stripeHeight[0] = screenHeight;
            this.stripeIndex++;
            if (this.stripeHeight[9] == 128) {
                this.wipeDone = true;
            }
            this.stripeColor = rotateArray(this.stripeColor, true);
            this.leadHeight = this.stripeHeight[0];
        }

        // Phase 2 is started by updateWipeSlide once the band has closed. The lead shrinks by 40
        // per tick, going below zero, and the trailing columns follow it.
        if (this.phase == 2) {
            for (int i = this.stripeIndex; i >= 0; i--) {
                if (i + 1 < 10) {
                    this.stripeHeight[i + 1] = this.stripeHeight[i];
                }
            }
            this.stripeHeight[0] -= this.scrollSpeed2;
            if (this.stripeIndex < 9) {
                this.stripeIndex++;
            }
            this.stripeColor = rotateArray(this.stripeColor, true);
            this.leadHeight = this.stripeHeight[0];
        }

        // From 128 the lead needs ten steps of 40 to reach -272, the first value at or below -256.
        // The columns then hide again and the pending option is cleared, which ends the action.
        if (this.leadHeight <= -screenHeight * 2 && this.phase == 2) {
            this.phase = -10;
            selectedOption = -1;
        }
    }

    /**
     * Rotates the array right by one, in place, when rotate is true: {a, b, c} becomes {c, a, b}.
     * The returned reference is the same array that was passed in.
     */
    private static int[] rotateArray(int[] colorArray, boolean rotate) {
        int length = colorArray.length;
        if (rotate) {
            int lastElement = colorArray[length - 1];
            for (int index = length - 1; index > 0; index--) {
                colorArray[index] = colorArray[index - 1];
            }
            colorArray[0] = lastElement;
        }
        return colorArray;
    }

    /**
     * Only type 7 loads anything. Each image guarded by a null check is read at most once, while
     * p1 to p4 and splashWordImage are read again on every type-7 call. One try block covers the
     * whole list, so an IOException leaves every image after the failing one unloaded.
     */
    private void loadImages(int imageType) {
        try {
            switch (imageType) {
                case 7:
                    if (this.button == null) {
                        this.button = Image.createImage("/button.png");
                    }
                    if (this.logoBall == null) {
                        this.logoBall = Image.createImage("/logo_ball.png");
                    }
                    if (logo == null) {
                        logo = Image.createImage("/logo.png");
                    }
                    if (this.clubLogo == null) {
                        this.clubLogo = Image.createImage("/manuLogo.png");
                    }
                    if (this.flamingWord == null) {
                        this.flamingWord = Image.createImage("/flaming_word.png");
                    }
                    if (this.tmImage == null) {
                        this.tmImage = Image.createImage("/tm.png");
                    }
                    if (this.splashScreen == null) {
                        this.splashScreen = Image.createImage("/splashscreen.png");
                    }
                    if (this.copyrightImage == null) {
                        this.copyrightImage = Image.createImage("/copyright.png");
                    }
                    if (this.pressImage == null) {
                        this.pressImage = Image.createImage("/press_5.png");
                    }
                    this.p1 = Image.createImage("/p_01.png");
                    this.p2 = Image.createImage("/p_02.png");
                    this.p3 = Image.createImage("/p_03.png");
                    this.p4 = Image.createImage("/p_04.png");
                    this.splashWordImage = Image.createImage("/splash_word_it.png");
                    break;
                default:
                    break;
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * Draws the screen chosen by screenState, then the soft-key overlay (not on the logo screen),
     * then the band on top. Exceptions from the screen painters are caught and printed, so one bad
     * frame does not stop later layers or the thread's repaint loop.
     */
    public final void paint(Graphics g) {
        try {
            switch (screenState) {
                case 0:
                    drawLogoScreen(g);
                    break;
                case 1:
                    drawSoundPrompt(g);
                    break;
                case 2:
                    drawSplashScreen(g);
                    break;
                case 3:
                    this.midlet.menuScreen.paint(g);
                    break;
                case 4:
                    this.midlet.gameScreen.paint(g);
                    break;
                case 6:
                    drawMessageScreen(g);
                    break;
                case 7:
                    drawBlankScreen(g);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            System.out.println(" in this loooop");
        }
        if (screenState != 0) {
            try {
                drawOverlay(g);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The band is not drawn over the menu or during the tutorial, matching the condition under
        // which run advances it.
        if (this.wipeDone && screenState != 3 && !this.midlet.gameScreen.tutorialActive) {
            drawProgressBar(g);
        }
    }

    /**
     * Fills the band in wipeColor; barHeight works out to the absolute value of wipeHeight. While
     * the band is growing and taller than 11 pixels the game screen's message box for the current
     * tier is drawn over it.
     */
    private void drawProgressBar(Graphics g) {
        g.setColor(this.wipeColor);
        g.fillRect(0, this.wipeY, 128, this.wipeHeight);
        int barHeight = Math.abs(this.wipeY - (this.wipeY + this.wipeHeight));
        if (!this.wipeReverse && barHeight > 11) {
            g.setColor(0x000000);
            this.midlet.gameScreen.drawMessageBox(g, this.midlet.gameScreen.messageTier);
        }
    }

    /**
     * Plays the logo animation on white: the ball sprite is clipped to a 19 by 19 window at the
     * position for the current frame, so one frame of a sprite sheet shows. The frame counter is
     * advanced here in paint, not in the update step, so the animation runs at the repaint rate.
     */
    private void drawLogoScreen(Graphics g) {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (!this.logoDone) {
            // the trademark sign follows the ball over the last frames
            int tmFrame = this.frameNumber - 26;
            if (tmFrame >= 0) {
                g.setClip(this.tmXPositions[tmFrame], this.tmYPositions[tmFrame], this.tmWidth, this.tmHeight);
                g.drawImage(this.tmImage, this.tmXPositions[tmFrame], this.tmYPositions[tmFrame],
                        Graphics.TOP | Graphics.LEFT);
            }
            g.setClip(this.xpositions[this.frameNumber], this.ypositions[this.frameNumber], this.clipWidth,
                    this.clipHeight);
            g.drawImage(this.logoBall, this.xpositions[this.frameNumber], this.ypositions[this.frameNumber],
                    Graphics.TOP | Graphics.LEFT);
            this.frameNumber++;
            // After frame 29 the ball holds still while frames counts 20 more paints, and then
            // logoDone switches this screen to the centered club logo; updateGameState then counts
            // frameNumber back down to leave the screen.
            if (this.frameNumber >= 29) {
                this.frameNumber = 29;
                this.frames++;
                if (this.frames >= 20) {
                    this.logoDone = true;
                }
            }
            // The full clip is restored before the wordmark so it is not cut to the ball's window.
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(this.logo, this.logoX, this.logoY, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(this.clubLogo, centerX, centerY - (this.clubLogo.getHeight() / 2),
                    Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Called once from the constructor before the thread starts, so every screen that looks up
     * fontManager's font arrays finds them loaded.
     */
    private void loadFonts() {
        this.fontManager.loadFont("8px", 1, 8);
        this.fontManager.loadFont("9px", 0, 9);
        this.fontManager.loadFont("9px", 1, 9);
        this.fontManager.loadFont("9px", 2, 9);
        this.fontManager.loadFont("9px", 3, 9);
        this.fontManager.loadFont("9px", 4, 9);
        this.fontManager.loadFont("9px", 5, 9);
        this.fontManager.loadFont("9px", 6, 9);
        this.fontManager.loadFont("9px", 7, 9);
        this.fontManager.loadFont("11px", 1, 11);
        this.fontManager.loadFont("11px", 0, 11);
        this.fontManager.loadFont("11px", 2, 11);
        this.fontManager.loadFont("11px", 0, 11);
        this.fontManager.loadFont("theme", 0, 0);
        this.fontManager.loadFont("theme", 1, 0);
        this.fontManager.loadFont("theme", 2, 0);
        this.fontManager.loadFont("theme", 3, 0);
        this.fontManager.loadFont("theme", 4, 0);
        this.fontManager.loadFont("theme", 5, 0);
    }

    /**
     * The sound question is centered on white; its soft-key labels are drawn separately by
     * drawOverlay through drawSoftKeys with frames 1 and 3.
     */
    private void drawSoundPrompt(Graphics g) {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, screenWidth, screenHeight);
        this.textRenderer.drawAligned(g, this.fontManager.headerFonts[0], "Activate Sound? ", centerX, centerY,
                Graphics.TOP | Graphics.HCENTER, 11);
    }

    /**
     * Draws the lines already wrapped by wrapAltText in updateGameState, starting 25 pixels above
     * the vertical center.
     */
    private void drawMessageScreen(Graphics g) {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, screenWidth, screenHeight);
        this.textRenderer.drawAltLines(g, this.fontManager.headerFonts[0], centerY - 25, Graphics.TOP | Graphics.HCENTER,
                11);
    }

    private static void drawBlankScreen(Graphics g) {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    private void drawSplashScreen(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(this.splashScreen, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(this.p4, this.posX4, this.posY4, Graphics.TOP | Graphics.LEFT);
        g.drawImage(this.p3, this.posX3, this.posY3, Graphics.TOP | Graphics.LEFT);
        g.drawImage(this.p2, this.posX2, this.posY2, Graphics.TOP | Graphics.LEFT);
        g.drawImage(this.p1, this.posX1, this.posY1, Graphics.TOP | Graphics.LEFT);
        g.drawImage(this.splashWordImage, 0, this.flamePos, Graphics.TOP | Graphics.LEFT);
        g.setColor(0x000000);
        g.fillRect(0, 108, 128, 20);
        g.drawImage(this.copyrightImage, 59, 128, Graphics.BOTTOM | Graphics.HCENTER);
        g.drawImage(this.pressImage, 60, 115, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * Grows or shrinks the band symmetrically around y 64: each tick the top moves 4 pixels while
     * the height changes by 8. When a reversing band reaches zero height it turns itself off,
     * starts the columns retracting (phase 2) and resets itself for the next use.
     */
    private void updateWipeSlide() {
        if (this.wipeHeight <= this.wipeLimit && !this.wipeReverse) {
            this.wipeY = (short) (this.wipeY - 4);
            this.wipeHeight = (short) (this.wipeHeight + 8);
        }
        if (this.wipeReverse && this.wipeHeight > 0) {
            this.wipeY = (short) (this.wipeY + 4);
            this.wipeHeight = (short) (this.wipeHeight - 8);
            // The return keeps the closing check below from running on the tick where the height
            // first reaches zero; it runs on the following tick.
            return;
        }
        if (this.wipeHeight <= 0 && this.wipeReverse) {
            this.wipeDone = false;
            this.phase = 2;
            this.stripeIndex = 0;
            resetWipe();
        }
    }

    /**
     * Body of the update thread. The outer loop catches any exception, prints debugStage, and
     * re-enters the inner loop, so the thread never ends. Each pass refreshes after the canvas has
     * been shown again, updates state unless the canvas is hidden, sleeps according to the screen,
     * and then repaints. serviceRepaints makes that paint finish before the next update.
     */
    public final void run() {
        while (true) {
            try {
                while (true) {
                    // showNotify sets refreshFlag when the canvas comes back after being hidden:
                    // this pass repaints once, restarts or stops the menu music, and then clears
                    // both flags so normal updates resume.
                    if (refreshFlag) {
                        repaint();
                        if (soundManager.player != null && soundEnabled && screenState == 3
                                && midlet.menuScreen.currentMenu != 4 && !midlet.gameScreen.goodieCollected) {
                            soundManager.play((byte) 0);
                        }
                        if (soundManager.player != null && soundEnabled && screenState == 3
                                && midlet.menuScreen.currentMenu == 4 && !soundManager.stopped) {
                            soundManager.stop();
                        }
                        if (soundManager.player != null && soundManager.player.getState() != Player.REALIZED) {
                            refreshFlag = false;
                            darkened = false;
                        }
                        refreshFlag = false;
                        darkened = false;
                    }
                    // darkened is set by hideNotify; while it holds, game time, animations and the
                    // band stay frozen.
                    if (!darkened) {
                        updateGameState();
                        if (wipeDone && screenState != 3 && !midlet.gameScreen.tutorialActive) {
                            updateWipeSlide();
                        }
                    }

                    if (screenState == 4) {
                        // Replays the countdown sound on each game tick during the last 9 time
                        // units. The puzzle must be running (game screen state 1 or 6) with no end
                        // option 0, 6 or 7 pending, sound on and the player realized. cuePlayed
                        // must already be set, which updateGameState does when the countdown
                        // begins.
                        if (soundManager.player != null && cuePlayed && screenState == 4
                                && !midlet.gameScreen.tutorialActive
                                && (GameScreen.screenState == 1 || GameScreen.screenState == 6)
                                && midlet.gameCanvas.selectedOption != 0 && midlet.gameCanvas.selectedOption != 6
                                && midlet.gameCanvas.selectedOption != 7 && soundEnabled
                                && soundManager.player.getState() == Player.REALIZED && timeLeft < 9
                                && !midlet.gameScreen.timeUp) {
                            soundManager.play((byte) 3);
                        }
                        // Game screen state 6 ticks every 100 ms and the others every 30 ms,
                        // which, together with animFrame reloading at 10 or 7 ticks, sets how fast
                        // each mode's clock runs.
                        if (GameScreen.screenState == 6) {
                            Thread.sleep(100L);
                        } else {
                            Thread.sleep(30L);
                        }
                    } else if (screenState == 0 || screenState != 3) {
                        Thread.sleep(50L);
                    } else {
                        if (soundManager.player != null && soundEnabled && soundManager.player.getState() == Player.REALIZED
                                && midlet.menuScreen.currentMenu != 4) {
                            soundManager.play((byte) 0);
                        }
                        Thread.sleep(50L);
                    }
                    debugStage = "4";
                    repaint();
                    serviceRepaints();
                    debugStage = "5";
                }
            } catch (Exception e) {
                System.out.println("debug " + debugStage);
                e.printStackTrace();
                System.out.println(" Exception in run ");
            }
        }
    }

    /**
     * Called when the canvas becomes visible again. If it was hidden, a refresh is requested for
     * the next loop pass, and the countdown sound may play again. A running puzzle is paused into
     * menu 4 and progress is saved. A puzzle with end option 0 or 6 pending but not solved is
     * paused the same way, and the pending option is moved to menuScreen.pendingState.
     */
    public final void showNotify() {
        if (darkened) {
            refreshFlag = true;
        }
        cuePlayed = false;

        if (screenState == 4 && !midlet.gameScreen.tutorialActive
                && (GameScreen.screenState == 1 || GameScreen.screenState == 6)
                && midlet.gameCanvas.selectedOption != 0 && midlet.gameCanvas.selectedOption != 6
                && midlet.gameCanvas.selectedOption != 7) {
            midlet.gameCanvas.soundManager.stop();
            screenState = 3;
            midlet.menuScreen.screenState = 0;
            midlet.menuScreen.currentMenu = 4;
            midlet.menuScreen.selectedIndex[midlet.menuScreen.currentMenu] = 0;
            midlet.menuScreen.currentItems = midlet.menuScreen.menuItems[midlet.menuScreen.currentMenu];
            System.out.println("in stop sound first if----------");
            midlet.menuScreen.cursorX = midlet.menuScreen.listX;
            midlet.menuScreen.cursorTargetX = midlet.menuScreen.getItemWidth(
                    midlet.menuScreen.selectedIndex[midlet.menuScreen.currentMenu], 11);
            midlet.menuScreen.scrollSpeed++;
            midlet.menuScreen.scrollingUp = true;
            midlet.menuScreen.animating = true;
            midlet.menuScreen.inGame = true;
            midlet.menuScreen.updateResumeOption();
            // A save failure is ignored here, so the pause menu opens even when the record store
            // cannot be written.
            try {
                midlet.recordStore.save();
            } catch (Exception e) {
            }
        } else if (screenState == 4 && !midlet.gameScreen.tutorialActive
                && (GameScreen.screenState == 1 || GameScreen.screenState == 0)
                && (midlet.gameCanvas.selectedOption == 0 || midlet.gameCanvas.selectedOption == 6)
                && !midlet.gameScreen.puzzleSolved) {
            midlet.gameCanvas.soundManager.stop();
            screenState = 3;
            midlet.menuScreen.screenState = 0;
            midlet.menuScreen.currentMenu = 4;
            midlet.menuScreen.selectedIndex[midlet.menuScreen.currentMenu] = 0;
            midlet.menuScreen.currentItems = midlet.menuScreen.menuItems[midlet.menuScreen.currentMenu];
            midlet.menuScreen.cursorX = midlet.menuScreen.listX;
            midlet.menuScreen.cursorTargetX = midlet.menuScreen.getItemWidth(
                    midlet.menuScreen.selectedIndex[midlet.menuScreen.currentMenu], 11);
            midlet.menuScreen.scrollSpeed++;
            midlet.menuScreen.scrollingUp = true;
            midlet.menuScreen.animating = true;
            midlet.menuScreen.inGame = true;
            midlet.menuScreen.updateResumeOption();
            try {
                midlet.recordStore.save();
            } catch (Exception e) {
            }
            midlet.menuScreen.pendingState = selectedOption;
            selectedOption = -1;
        }
        // Game screen state 11 is put back to 1 for one tick; the state-1 branch of
        // updateGameState then restores 11 at its end because stopAutoHintRequested is set.
        if (GameScreen.screenState == 11) {
            GameScreen.screenState = 1;
            stopAutoHintRequested = true;
        }
    }

    /**
     * Called when the canvas is hidden: darkened stops the update step in run, and the sound is
     * stopped. cuePlayed is cleared so the countdown sound can play again later.
     */
    public final void hideNotify() {
        darkened = true;
        cuePlayed = false;
        soundManager.stop();
    }

    /**
     * Clears only the live selection highlight; found-word and flame marks live in other arrays
     * and are kept.
     */
    private void clearSelectedCells() {
        for (int i = 0; i < gridRows; i++) {
            for (int j = 0; j < gridCols; j++) {
                selectedCells[i][j] = false;
            }
        }
    }

    private void updateGameState() {
        switch (screenState) {
            case 0:
                if (this.logoDone) {
                    this.frameNumber--;
                }
                if (this.frameNumber <= -1) {
                    screenState = 6;
                    this.textRenderer.altText = "This game and its content are copyright material of Example Football"
                            + " Club - \u00a9 2008 Example Football Club Ltd";
                    this.textRenderer.wrapAltText(screenWidth - 20, screenHeight, null, 11);
                }
                break;
            case 2:
                // Advances scrollPosX by 800 each tick on the splash screen; keyPressed puts it
                // back to 0 when leaving.
                this.scrollPosX += 800;
                break;
            case 3:
                if (this.midlet.menuScreen.screenState == 0) {
                    this.midlet.menuScreen.updateAnimation();
                    if (this.midlet.menuScreen.painting) {
                        this.midlet.menuScreen.scrollTiles();
                    } else {
                        repaint();
                    }
                }
                handleAction(selectedOption);
                break;
            case 4:
                switch (GameScreen.screenState) {
                    case 0:
                    case 2:
                    case 3:
                        handleAction(selectedOption);
                        break;
                    case 1:
                        // Popup actions 1 to 4 are animated by the game screen while the puzzle
                        // screen is active.
                        if (selectedOption == 1 || selectedOption == 2 || selectedOption == 3 || selectedOption == 4) {
                            midlet.gameScreen.updatePopup();
                        }
                        // While a selection is open the highlight is rebuilt each tick from the
                        // start cell to the current cursor cell, converted to zero-based indices,
                        // so it follows the cursor.
                        if (selecting) {
                            clearSelectedCells();
                            updateSelectedCells(selStartRow - 1, selStartCol - 1, cursorRow - 1, cursorCol - 1,
                                    (byte) 3);
                        }
                        // The clock runs only during normal play: no freeze overlay, puzzle
                        // unsolved, no pending option, no tutorial and no popup. animFrame reloads
                        // at 7, so one time unit passes every 7 ticks. In timed mode hintTick
                        // counts those units only while the clue list is not shown.
                        if (!midlet.gameScreen.freezeOverlayActive && !midlet.gameScreen.puzzleSolved
                                && selectedOption == -1 && !midlet.gameScreen.tutorialActive && !popupActive) {
                            animFrame--;
                            if (animFrame <= 0) {
                                animFrame = 7;
                                timeLeft--;
                                elapsedTime++;
                                if (timedMode && !midlet.gameScreen.cluesShown) {
                                    hintTick++;
                                }
                            }
                            // Time running out stops the sound, queues end action 6 with message
                            // row 2 and marks time as up. The record store is saved and then
                            // loaded again, with errors only printed.
                            if (!midlet.gameScreen.tutorialActive && timeLeft <= 0
                                    && !midlet.gameScreen.timeUp) {
                                soundManager.stop();
                                selectedOption = 6;
                                midlet.gameScreen.resetStripes();
                                midlet.gameScreen.messageRow = 2;
                                midlet.gameScreen.messageTier = midlet.gameScreen.selectLevelTier(
                                        midlet.gameScreen.messageRow);
                                midlet.gameScreen.timeUp = true;
                                try {
                                    midlet.recordStore.save();
                                    midlet.recordStore.load();
                                } catch (RecordStoreException ex) {
                                    ex.printStackTrace();
                                } catch (IOException ex2) {
                                    ex2.printStackTrace();
                                }
                            }
                        } else if (!midlet.gameScreen.puzzleSolved) {
                            if (midlet.gameScreen.freezeTimer >= -10) {
                                midlet.gameScreen.freezeTimer--;
                            } else {
                                midlet.gameScreen.freezeOverlayActive = false;
                            }
                        }

                        // After a match, waitCount counts ticks in groups of three to step
                        // waitStage; when waitStage reaches 3, roughly ten ticks later, resultShow
                        // is set, which clears the live highlight on every following tick.
                        if (matchFound) {
                            waitCount++;
                        }
                        if (waitStage < 3) {
                            if (waitCount > 2) {
                                waitCount = 0;
                                waitStage++;
                            }
                        } else {
                            resultShow = true;
                        }
                        if (resultShow) {
                            clearSelectedCells();
                        }

                        // selectPressed is set by key handling elsewhere; the selection step runs
                        // once per press here, and not at all while selection is blocked or
                        // locked.
                        if (selectPressed && !selectionBlocked && !selectionLocked) {
                            handleSelection();
                        }
                        // Ticker: when a word has scrolled left by more than its width plus the
                        // 30-pixel gap, the offset is moved forward by that same amount and the
                        // next word takes its place. For a word 40 pixels wide, that happens once
                        // scrollOffset drops below -70, and it grows by 70.
                        if (midlet.gameScreen.tutorialActive) {
                            if (tutorialWords != null) {
                                if (scrollOffset < -this.textRenderer.measureWidth(tutorialWords[displayedClueIndex], 9)
                                        - scrollSpeed) {
                                    scrollOffset = scrollOffset
                                            + this.textRenderer.measureWidth(tutorialWords[displayedClueIndex], 9)
                                            + scrollSpeed;
                                    displayedClueIndex++;
                                }
                                if (displayedClueIndex >= tutorialWords.length - 1) {
                                    displayedClueIndex = 0;
                                }
                            }
                        } else if (midlet.gameCanvas.sectionType == 6 && midlet.menuScreen.selectedTeam == 2) {
                            if (squadNames != null) {
                                if (scrollOffset < -this.textRenderer.measureWidth(squadNames[displayedClueIndex], 9)
                                        - scrollSpeed) {
                                    scrollOffset = scrollOffset
                                            + this.textRenderer.measureWidth(squadNames[displayedClueIndex], 9)
                                            + scrollSpeed;
                                    displayedClueIndex++;
                                }
                                if (displayedClueIndex >= squadNames.length) {
                                    displayedClueIndex = 0;
                                }
                            }
                        } else if (clueTexts != null) {
                            if (scrollOffset < -this.textRenderer.measureWidth(clueTexts[displayedClueIndex], 9)
                                    - scrollSpeed) {
                                scrollOffset = scrollOffset
                                        + this.textRenderer.measureWidth(clueTexts[displayedClueIndex], 9)
                                        + scrollSpeed;
                                displayedClueIndex++;
                            }
                            if (displayedClueIndex >= clueTexts.length - 1) {
                                displayedClueIndex = 0;
                            }
                        }
                        // Plays the countdown sound once when 9 or fewer time units remain;
                        // cuePlayed blocks repeats until startLevel, showNotify or hideNotify
                        // clear it.
                        if (timeLeft <= 9 && !midlet.gameScreen.timeUp && !midlet.gameScreen.tutorialActive
                                && !this.cuePlayed && soundEnabled) {
                            soundManager.play((byte) 3);
                            cuePlayed = true;
                        }
                        // Scheduled messages fire when elapsedTime equals a fixed value.
                        // elapsedTime keeps that value for 7 ticks, so each one clears its own
                        // flag to fire only once. Each sets an option and a message row, and most
                        // then run handleAction straight away.
                        if (midlet.gameScreen.menuOverlayShown && elapsedTime == 4) {
                            midlet.gameCanvas.selectedOption = 5;
                            midlet.gameScreen.messageRow = 6;
                            midlet.gameScreen.messageTier = midlet.gameScreen.selectLevelTier(
                                    midlet.gameScreen.messageRow);
                            midlet.gameScreen.podiumShown = false;
                            midlet.gameScreen.menuOverlayShown = false;
                        }
                        if (elapsedTime == 4 && midlet.gameScreen.bonusShown) {
                            selectedOption = 2;
                            midlet.gameScreen.messageRow = 4;
                            midlet.gameScreen.messageTier = midlet.gameScreen.selectLevelTier(
                                    midlet.gameScreen.messageRow);
                            midlet.gameScreen.bonusShown = false;
                            handleAction(selectedOption);
                            midlet.gameScreen.hintShown = true;
                        }
                        if (elapsedTime == 4 && midlet.gameScreen.goalHintPending) {
                            midlet.gameScreen.messageShown = true;
                            selectedOption = 3;
                            midlet.gameScreen.messageRow = 10;
                            midlet.gameScreen.messageTier = midlet.gameScreen.selectLevelTier(
                                    midlet.gameScreen.messageRow);
                            midlet.gameScreen.goalHintPending = false;
                            handleAction(selectedOption);
                        }
                        if (elapsedTime == 4 && midlet.gameScreen.flameHintPending) {
                            selectedOption = 1;
                            midlet.gameScreen.messageRow = 3;
                            midlet.gameScreen.messageTier = midlet.gameScreen.selectLevelTier(
                                    midlet.gameScreen.messageRow);
                            midlet.gameScreen.flameHintPending = false;
                            handleAction(selectedOption);
                            midlet.gameScreen.roundDone = true;
                        }
                        // At 8 time units a pending flame hint becomes active on a word chosen by
                        // pickUnsolvedIndex; checkSelection then gives a bonus when that word is
                        // found.
                        if (elapsedTime == 8 && midlet.gameScreen.flameEnabled) {
                            midlet.gameScreen.flameEnabled = false;
                            midlet.gameScreen.flameActive = true;
                            midlet.gameScreen.flameWordIndex = midlet.gameScreen.pickUnsolvedIndex();
                        }
                        if (elapsedTime == 4 && midlet.gameScreen.glowHintPending) {
                            selectedOption = 4;
                            midlet.gameScreen.messageRow = 12;
                            midlet.gameScreen.messageTier = midlet.gameScreen.selectLevelTier(
                                    midlet.gameScreen.messageRow);
                            midlet.gameScreen.glowHintPending = false;
                            handleAction(selectedOption);
                        }
                        if (midlet.gameScreen.levelComplete && elapsedTime == 6 && !midlet.gameScreen.glowHintPending) {
                            midlet.gameScreen.messageRow = 12;
                            midlet.gameScreen.messageTier = midlet.gameScreen.selectLevelTier(
                                    midlet.gameScreen.messageRow);
                        }
                        if (midlet.gameScreen.glowEnabled && elapsedTime == 10) {
                            hintActive = true;
                        }
                        if (timedMode) {
                            updateTimedMode();
                        }

                        // hintTimer runs on every tick: after 25 ticks the hint is hidden, and
                        // after 80 the hint ends and the count starts over.
                        hintTimer++;
                        if (hintTimer > 25) {
                            hintVisible = false;
                            if (hintTimer > 80) {
                                hintActive = false;
                                hintTimer = 0;
                            }
                        }

                        // Cycles through 0 to 20, giving other code a repeating counter for cursor
                        // effects.
                        cursorOscillator++;
                        if (cursorOscillator > 20) {
                            cursorOscillator = 0;
                        }
                        handleAction(selectedOption);
                        // Restores game screen state 11 after showNotify moved it to 1, now that
                        // one state-1 tick has run.
                        if (stopAutoHintRequested) {
                            GameScreen.screenState = 11;
                            stopAutoHintRequested = false;
                        }
                        break;
                    // Game screen state 6 keeps a separate clock that reloads at 10 ticks and has
                    // no selection or ticker handling. When its time runs out it switches back to
                    // state 1 and ends the level the same way as state 1.
                    case 6:
                        if (!midlet.gameScreen.freezeOverlayActive && !midlet.gameScreen.puzzleSolved
                                && selectedOption == -1) {
                            animFrame--;
                            if (animFrame <= 0) {
                                animFrame = 10;
                                timeLeft--;
                                elapsedTime++;
                            }
                            if (timeLeft <= 0 && !midlet.gameScreen.timeUp) {
                                soundManager.stop();
                                GameScreen.screenState = 1;
                                selectedOption = 6;
                                midlet.gameScreen.resetStripes();
                                midlet.gameScreen.messageRow = 2;
                                midlet.gameScreen.messageTier = midlet.gameScreen.selectLevelTier(
                                        midlet.gameScreen.messageRow);
                                midlet.gameScreen.timeUp = true;
                                try {
                                    midlet.recordStore.save();
                                    midlet.recordStore.load();
                                } catch (RecordStoreException ex) {
                                    ex.printStackTrace();
                                } catch (IOException ex2) {
                                    ex2.printStackTrace();
                                }
                            }
                        } else if (!midlet.gameScreen.puzzleSolved) {
                            if (midlet.gameScreen.freezeTimer >= -10) {
                                midlet.gameScreen.freezeTimer--;
                            } else {
                                midlet.gameScreen.freezeOverlayActive = false;
                            }
                        }

                        if (timeLeft <= 9 && !midlet.gameScreen.timeUp && !midlet.gameScreen.tutorialActive
                                && !this.cuePlayed && soundEnabled) {
                            soundManager.play((byte) 3);
                            cuePlayed = true;
                        }

                        handleAction(selectedOption);
                        break;
                    case 14:
                        midlet.gameScreen.updateParticles();
                        break;
                    default:
                        break;
                }
                break;
            case 6:
                this.idleDelay++;
                if (this.idleDelay > 30) {
                    loadImages(2);
                    this.scrollPosX = 0;
                    screenState = 2;
                }
                break;
            case 7:
                // The start screen shows the sound prompt first; once a choice has been made it
                // goes straight to the logo.
                if (!this.soundChosen) {
                    screenState = 1;
                    break;
                }
                screenState = 0;
                break;
            default:
                break;
        }
        // Counts how long an option has stayed pending; after 51 ticks the game screen updates
        // once and the count restarts, so a stuck option still moves forward.
        if (selectedOption != -1) {
            selectionTimer++;
        } else {
            selectionTimer = 0;
        }
        if (selectionTimer > 50) {
            midlet.gameScreen.updateGame();
            selectionTimer = 0;
        }
    }

    /**
     * Passes team indices 0 to 4 through unchanged and maps any other value, negatives included,
     * to 5.
     */
    private static int clampIndex(int teamIndex) {
        switch (teamIndex) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                return 4;
            default:
                return 5;
        }
    }

    /**
     * Restarts the clock for a level index: elapsed time and the tick counter go to zero and
     * timeLeft takes that stage's time. Index 5 shares stageTime5, and other values leave the
     * clock untouched.
     */
    public final void setLevelTimer(int selectedLevel) {
        switch (selectedLevel) {
            case 0:
                this.elapsedTime = 0;
                this.animFrame = 0;
                this.timeLeft = this.stageTime1;
                break;
            case 1:
                this.elapsedTime = 0;
                this.animFrame = 0;
                this.timeLeft = this.stageTime2;
                break;
            case 2:
                this.elapsedTime = 0;
                this.animFrame = 0;
                this.timeLeft = this.stageTime3;
                break;
            case 3:
                this.elapsedTime = 0;
                this.animFrame = 0;
                this.timeLeft = this.stageTime4;
                break;
            case 4:
                this.elapsedTime = 0;
                this.animFrame = 0;
                this.timeLeft = this.stageTime5;
                break;
            case 5:
                this.elapsedTime = 0;
                this.animFrame = 0;
                this.timeLeft = this.stageTime5;
                break;
            default:
                break;
        }
    }

    /**
     * Prepares a level. levelFinished false means a fresh start: clue, selection and mark state
     * are reset and the clock is restarted. true reuses the found flags and marks and only reloads
     * text and letters. The grid is read first, the word coordinates next and the goal reordered
     * and masked, and only then are the letters copied to the board and the clue lists built from
     * them. Each later step reads what the previous one produced.
     */
    public final void startLevel(boolean levelFinished) {
        this.cuePlayed = false;
        this.animFrame = 10;
        this.displayedClueIndex = 0;
        this.tickerWord = 0;
        this.wordCount = 0;
        this.scrollOffset = 128;
        this.matchFound = false;
        this.selectPressed = false;
        this.selectionEnded = false;
        midlet.gameScreen.puzzleSolved = false;
        midlet.gameScreen.timeUp = false;
        this.levelScore = 0;
        this.score = 0;
        this.bonusAwarded = false;
        if (!levelFinished) {
            this.sequenceCount = 0;
            this.sequenceOffset = 0;
            this.hintTick = 0;
            this.visibleClueCount = 0;
            this.clueCursor = 0;
            this.visibleClueIndices = null;
            this.remainingIndex = 0;
            this.sequenceEnded = false;
            // Outside timed mode, a fresh level may unlock the team's bonus podium once per team.
            // The condition depends on the puzzle index and the score, and a high enough score
            // also sets bonusAwarded, which raises the per-word rates in addLevelScore.
            if (!midlet.gameCanvas.timedMode) {
                switch (midlet.menuScreen.selectedTeam) {
                    case 0:
                        if (midlet.gameCanvas.puzzleIndex > 7
                                && !midlet.gameScreen.bonusUnlocked[midlet.menuScreen.selectedTeam]
                                && (midlet.gameCanvas.score >= 2400 || midlet.gameCanvas.puzzleIndex == 12)) {
                            midlet.gameScreen.podiumRequested = true;
                            midlet.gameScreen.bonusUnlocked[midlet.menuScreen.selectedTeam] = true;
                            this.sectionType = 5;
                            if (midlet.gameCanvas.score >= 2400) {
                                this.bonusAwarded = true;
                            }
                        }
                        break;
                    case 1:
                        if (midlet.gameCanvas.puzzleIndex <= 9 && midlet.gameCanvas.score < 18000
                                || midlet.gameScreen.bonusUnlocked[midlet.menuScreen.selectedTeam]) {
                            break;
                        }
                        midlet.gameScreen.podiumRequested = true;
                        midlet.gameScreen.bonusUnlocked[midlet.menuScreen.selectedTeam] = true;
                        this.sectionType = 5;
                        if (midlet.gameCanvas.score >= 18000) {
                            this.bonusAwarded = true;
                        }
                        break;
                    case 2:
                        if ((midlet.gameCanvas.puzzleIndex > 6 && midlet.gameCanvas.score >= 45000
                                || midlet.gameCanvas.puzzleIndex >= 14)
                                && !midlet.gameScreen.bonusUnlocked[midlet.menuScreen.selectedTeam]) {
                            midlet.gameScreen.podiumRequested = true;
                            midlet.gameScreen.bonusUnlocked[midlet.menuScreen.selectedTeam] = true;
                            this.sectionType = 5;
                            if (midlet.gameCanvas.score >= 45000) {
                                this.bonusAwarded = true;
                            }
                        }
                        break;
                    case 3:
                        if ((midlet.gameCanvas.puzzleIndex > 4 && midlet.gameCanvas.score >= 75000
                                || midlet.gameCanvas.puzzleIndex > 13)
                                && !midlet.gameScreen.bonusUnlocked[midlet.menuScreen.selectedTeam]) {
                            midlet.gameScreen.podiumRequested = true;
                            midlet.gameScreen.bonusUnlocked[midlet.menuScreen.selectedTeam] = true;
                            this.sectionType = 5;
                            midlet.gameScreen.highlightActive = true;
                            if (midlet.gameCanvas.score >= 75000) {
                                this.bonusAwarded = true;
                            }
                        }
                        break;
                    case 4:
                        if ((midlet.gameCanvas.puzzleIndex > 4 && midlet.gameCanvas.score >= 100000
                                || midlet.gameCanvas.puzzleIndex > 13)
                                && !midlet.gameScreen.bonusUnlocked[midlet.menuScreen.selectedTeam]) {
                            midlet.gameScreen.podiumRequested = true;
                            midlet.gameScreen.bonusUnlocked[midlet.menuScreen.selectedTeam] = true;
                            this.sectionType = 5;
                            midlet.gameScreen.highlightActive = true;
                            if (midlet.gameCanvas.score >= 100000) {
                                this.bonusAwarded = true;
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        // Without a podium or timed mode the section simply follows the team, through clampIndex.
        if (!midlet.gameScreen.podiumRequested && !this.timedMode) {
            this.sectionType = clampIndex(midlet.menuScreen.selectedTeam);
        }
        if (!levelFinished) {
            this.sequenceCount = 0;
            this.sequenceOffset = 0;
            this.hintTick = 0;
            this.selStartRow = 0;
            this.selStartCol = 0;
            this.selEndRow = 0;
            this.selEndCol = 0;
            this.selecting = false;
            this.cursorX = this.gridX;
            this.cursorY = this.gridY;
            this.wordsFound = 0;
            this.goalCounted = false;
            this.cursorCol = 1;
            this.cursorRow = 1;
            // Section 5 banks the unused part of the last level's time into totalTime (not on
            // puzzle 0) before restarting its own clock.
            if (midlet.gameCanvas.sectionType == 5) {
                if (midlet.gameCanvas.puzzleIndex > 0) {
                    this.totalTime += this.stageTime5 - this.elapsedTime;
                }
                this.elapsedTime = 0;
                this.animFrame = 0;
                this.timeLeft = this.stageTime5;
            } else if (midlet.gameCanvas.sectionType == 6) {
                this.elapsedTime = 0;
                this.animFrame = 0;
                if (this.totalTime < 120) {
                    this.timeLeft = 120;
                } else {
                    this.timeLeft = 120 + this.totalTime;
                }
                if (this.timeLeft > 400) {
                    this.timeLeft = 300;
                }
            } else if (midlet.menuScreen.selectedTeam == 0) {
                this.totalTime += this.stageTime1 - this.elapsedTime;
                this.elapsedTime = 0;
                this.animFrame = 0;
                this.timeLeft = this.stageTime1;
            } else if (midlet.menuScreen.selectedTeam == 1) {
                this.totalTime += this.stageTime2 - this.elapsedTime;
                this.elapsedTime = 0;
                this.animFrame = 0;
                this.timeLeft = this.stageTime2;
            } else if (midlet.menuScreen.selectedTeam == 2) {
                this.totalTime += this.stageTime3 - this.elapsedTime;
                this.elapsedTime = 0;
                this.animFrame = 0;
                this.timeLeft = this.stageTime3;
            } else if (midlet.menuScreen.selectedTeam == 3) {
                this.totalTime += this.stageTime4 - this.elapsedTime;
                this.elapsedTime = 0;
                this.animFrame = 0;
                this.timeLeft = this.stageTime4;
            } else if (midlet.menuScreen.selectedTeam == 4) {
                this.totalTime += this.stageTime5 - this.elapsedTime;
                this.elapsedTime = 0;
                this.animFrame = 0;
                this.timeLeft = this.stageTime5;
            }
            clearSelectedCells();
        }
        int letterIndex = 0;
        int lastPuzzle = 0;
        switch (this.sectionType) {
            case 0:
                lastPuzzle = this.lastPuzzle0;
                break;
            case 1:
                lastPuzzle = this.lastPuzzle1;
                break;
            case 2:
                lastPuzzle = this.lastPuzzle2;
                break;
            case 3:
                lastPuzzle = this.lastPuzzle3;
                break;
            case 4:
                lastPuzzle = this.lastPuzzle4;
                break;
            case 5:
            case 6:
                lastPuzzle = this.lastPuzzle5;
                break;
            default:
                break;
        }
        // The tutorial reads puzzle 0 of the tutorial file and parks the cursor, saving its old
        // place. Normal play reads puzzleIndex from the section file as long as it is within that
        // section's limit. Podium and timed play read the puzzle numbered by the team index.
        if (!midlet.gameScreen.podiumRequested && !this.timedMode || midlet.gameScreen.tutorialActive) {
            if (midlet.gameScreen.tutorialActive) {
                loadPuzzle(0, 0);
                this.savedTutorialX = this.cursorX;
                this.savedTutorialY = this.cursorY;
                this.savedTutorialCol = this.cursorCol;
                this.savedTutorialRow = this.cursorRow;
                this.cursorCol = 1;
                this.cursorRow = 1;
                this.cursorX = this.gridX;
                this.cursorY = this.gridY;
            } else if (this.puzzleIndex <= lastPuzzle) {
                loadPuzzle(this.puzzleIndex, this.sectionType);
            }
        } else {
            loadPuzzle(midlet.menuScreen.selectedTeam, this.sectionType);
        }
        // The limit is looked up again by team here, so for sections 5 and 6 the coordinate check
        // below uses the team's own limit and not the one used for the grid.
        if (!midlet.gameScreen.tutorialActive) {
            if (midlet.menuScreen.selectedTeam == 0) {
                lastPuzzle = this.lastPuzzle0;
            } else if (midlet.menuScreen.selectedTeam == 1) {
                lastPuzzle = this.lastPuzzle1;
            } else if (midlet.menuScreen.selectedTeam == 2) {
                lastPuzzle = this.lastPuzzle2;
            } else if (midlet.menuScreen.selectedTeam == 3) {
                lastPuzzle = this.lastPuzzle3;
            } else if (midlet.menuScreen.selectedTeam == 4) {
                lastPuzzle = this.lastPuzzle4;
            }
            if (!midlet.gameScreen.podiumRequested && !this.timedMode || midlet.gameScreen.tutorialActive) {
                if (this.puzzleIndex <= lastPuzzle && !midlet.gameScreen.tutorialActive) {
                    // The coordinate file has one line per puzzle, so the puzzle number is also
                    // the number of lines to skip.
                    this.wordCoords = loadCoords("section" + this.sectionType + "Clue.txt", this.puzzleIndex);
                    this.wordCoords = moveGoalToEnd(this.wordCoords);
                }
            } else {
                this.wordCoords = loadCoords("section" + this.sectionType + "Clue.txt",
                        midlet.menuScreen.selectedTeam);
                this.wordCoords = moveGoalToEnd(this.wordCoords);
            }
            // maskGoal needs goalCoords from moveGoalToEnd and must run before the copy into
            // gridLetters, so the board shows the mask letters while the goal is locked.
            if (!this.goalUnlocked) {
                maskGoal();
            }
        }
        // Copies the 100 letters to the board row by row; only a fresh level also clears the
        // found, flame and word-cell marks.
        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 10; j++) {
                this.gridLetters[i][j] = this.cellLetters[letterIndex];
                if (!levelFinished) {
                    this.userMarks[i][j] = 0;
                    this.markPattern[i][j] = 0;
                    this.wordCells[i][j] = false;
                }
                letterIndex++;
            }
        }
        if (!midlet.gameScreen.tutorialActive) {
            StringBuffer buffer = new StringBuffer();
            this.clueTexts = new String[this.wordCoords.length / 4];
            // correctFlags is only replaced on a fresh level, so a reload with levelFinished true
            // keeps the words already found.
            if (!levelFinished) {
                this.correctFlags = new boolean[this.clueTexts.length];
            }
            this.wordListCount = 0;
            for (int i = 0; i < this.wordCoords.length; i += 4) {
                this.wordStartCol = this.wordCoords[i];
                this.wordStartRow = this.wordCoords[i + 1];
                this.wordEndCol = this.wordCoords[i + 2];
                this.wordEndRow = this.wordCoords[i + 3];
                // Every word except the last, which is the goal, is flagged in wordCells.
                if (i < this.wordCoords.length - 4) {
                    markWordCells(this.wordStartCol - 1, this.wordStartRow - 1, this.wordEndCol - 1,
                            this.wordEndRow - 1);
                }
                // Words are read from the current letters, so while the goal is masked the last
                // clue holds the mask letters.
                String word = readWord(this.wordStartCol, this.wordStartRow, this.wordEndCol, this.wordEndRow);
                this.wordList[this.wordListCount] = word;
                this.wordListCount++;
                buffer.append("<B>" + word + "|");
                this.clueTexts[i / 4] = word;
                this.clueBufferText = buffer.toString().trim();
                // Drops the final entry from the list text: "<B>RED|<B>GOAL|" keeps only
                // "<B>RED|", so the goal is left out of the clue list.
                this.clueListText = this.clueBufferText.substring(0, this.clueBufferText.lastIndexOf('<'));
                this.wordCount++;
            }
            midlet.gameScreen.goodieCollected = false;
            midlet.gameScreen.tickerHidden = false;
            midlet.gameScreen.cluesShown = false;
            this.popupStyle = (byte) randomInt(4);
            midlet.gameScreen.cluesTicks = 0;
            // Timed mode changes the clue list by team: team 3 shows clues four at a time, team 2
            // lists squadNames in place of the grid words, and team 4 blanks letters out of each
            // clue.
            if (this.timedMode) {
                if (midlet.menuScreen.selectedTeam == 3) {
                    showNextClues();
                }
                if (midlet.menuScreen.selectedTeam == 2) {
                    this.clueListText = "";
                    for (int i = 0; i < this.squadNames.length; i++) {
                        this.clueListText = this.clueListText + "<B>" + this.squadNames[i] + "|";
                    }
                }
                if (midlet.menuScreen.selectedTeam == 4) {
                    hideLetters();
                }
            }
            // Section 6 moves the timer display. Team 1 also builds its list of remaining clues
            // here, because its timed mode matches only entries from that list.
            if (this.sectionType == 6) {
                midlet.gameScreen.timerX = 26;
                midlet.gameScreen.timeLeftLabelY = 18;
                if (midlet.menuScreen.selectedTeam == 1) {
                    midlet.gameScreen.popupDuration = 200;
                    collectRemainingClues();
                } else if (midlet.menuScreen.selectedTeam == 3) {
                    midlet.gameScreen.popupDuration = 180;
                }
            } else {
                midlet.gameScreen.timerX = 86;
                midlet.gameScreen.timeLeftLabelY = 7;
            }
        }
        if (this.sectionType == 5 || this.timedMode || midlet.gameScreen.tutorialActive) {
            midlet.gameScreen.resetTutorialState();
        }
        midlet.gameScreen.freezeOverlayActive = false;
        midlet.gameScreen.showSparkle = false;
    }

    /**
     * Fills the clue box with up to four clues. The first two calls list clues 0 to 3 and then 4
     * to 7 in order, so the level needs at least eight clues. Later calls list the first four
     * still-unfound clues, leaving out the last entry, the goal, or clear the list when none
     * remain. The renderer gets correctFlags itself as its highlight array, so found words show as
     * found without another call.
     */
    public final void showNextClues() {
        if (visibleClues.length() > 0) {
            visibleClues.delete(0, visibleClues.length());
        }
        // Sequential batches are used while clueCursor is at most 4, meaning at most two batches:
        // cursor 0 lists 0 to 3, cursor 4 lists 4 to 7, and the cursor then stands at 8.
        if (this.clueCursor <= 4) {
            visibleClueIndices = new int[4];
            int slot = 0;
            for (int index = this.clueCursor; index < this.clueCursor + 4; index++) {
                visibleClues.append("<B>" + clueTexts[index] + "|");
                visibleClueIndices[slot] = index;
                slot++;
            }
            this.clueCursor += 4;
        } else {
            int remaining = 0;
            int slot = 0;
            visibleClueCount = 0;
            for (int i = 0; i < correctFlags.length - 1; i++) {
                if (!correctFlags[i]) {
                    remaining++;
                }
            }
            if (remaining > 0) {
                if (remaining >= 4) {
                    visibleClueIndices = new int[4];
                } else {
                    visibleClueIndices = new int[remaining];
                }
                for (int i = 0; i < correctFlags.length - 1; i++) {
                    if (!correctFlags[i]) {
                        // The count check runs before a clue is added, so the loop stops on the
                        // fifth unfound clue after filling four slots.
                        if (visibleClueCount >= 4) {
                            visibleClueCount = 0;
                            break;
                        }
                        visibleClueCount++;
                        visibleClues.append("<B>" + clueTexts[i] + "|");
                        visibleClueIndices[slot] = i;
                        slot++;
                    }
                }
            } else {
                visibleClueIndices = null;
            }
        }
        textRenderer.text = visibleClues.toString();
        textRenderer.separator = textRenderer.text;
        textRenderer.topLine = 0;
        textRenderer.highlighted = correctFlags;
        textRenderer.wrapText(64, 64, null, 11);
        midlet.gameScreen.tickerHidden = true;
    }

    /**
     * Blanks letters in every clue: one for 4-letter words, two for 5 or 6 letters, three
     * otherwise. For example a 6-letter word gets two underscores. Positions are random and may
     * repeat, so a word can end up with fewer blanks. The list text is rebuilt from the blanked
     * words without the last entry.
     */
    private void hideLetters() {
        for (int i = 0; i < clueTexts.length; i++) {
            switch (clueTexts[i].length()) {
                case 4:
                    blanksToHide = 1;
                    break;
                case 5:
                case 6:
                    blanksToHide = 2;
                    break;
                default:
                    blanksToHide = 3;
                    break;
            }
            StringBuffer buffer = new StringBuffer(clueTexts[i]);
            while (blanksToHide >= 1) {
                buffer.setCharAt(randomInt(clueTexts[i].length()), '_');
                blanksToHide--;
            }
            clueTexts[i] = buffer.toString();
        }
        clueListText = "";
        for (int i = 0; i < clueTexts.length - 1; i++) {
            clueListText = clueListText + "<B>" + clueTexts[i] + "|";
        }
    }

    // Moves the coordinates of the "GOAL" word to the end of the list
    private int[] moveGoalToEnd(int[] coords) {
        // Builds a copy of the list with the goal quadruple moved last and the others kept in
        // order. With words A, GOAL, B the result is A, B, GOAL. The goal's four values are also
        // kept in goalCoords for maskGoal and checkSelection.
        int i = 0;
        try {
            reorderedCoords = new int[coords.length];
            goalCoords = new int[4];
            for (i = 0; i < coords.length; i += 4) {
                wordStartCol = coords[i];
                wordStartRow = coords[i + 1];
                wordEndCol = coords[i + 2];
                wordEndRow = coords[i + 3];
                String word = readWord(wordStartCol, wordStartRow, wordEndCol, wordEndRow);
                // The goal matches when its letters read GOAL in either direction along the stored
                // coordinates.
                if (word.equals("GOAL") || word.equals("LOAG".length() == 0 ? "" : "LAOG")) {
                    System.arraycopy(coords, 0, reorderedCoords, 0, i);
                    System.arraycopy(coords, i + 4, reorderedCoords, i, coords.length - (i + 4));
                    System.arraycopy(coords, i, reorderedCoords, coords.length - 4, 4);
                    System.arraycopy(coords, i, goalCoords, 0, 4);
                }
            }
        } catch (Exception e) {
            System.out.println("in the goal " + i);
        }
        return reorderedCoords;
    }

    // Overwrites the letters of the goal word with the mask letters
    private void maskGoal() {
        // Writes the mask letters over the goal's cells, walking from the start coordinate to the
        // end in the same eight directions that readWord uses, so mask letter k lands where word
        // letter k was read.
        int startCol = goalCoords[0];
        int startRow = goalCoords[1];
        int endCol = goalCoords[2];
        int endRow = goalCoords[3];
        if (startCol == endCol && startRow < endRow) {
            int row = startRow;
            int letter = 0;
            while (row <= endRow) {
                cellLetters[cellIndex(startCol, row)] = goalMask[letter];
                row++;
                letter++;
            }
            return;
        }
        if (startRow == endRow && startCol < endCol) {
            int col = startCol;
            int letter = 0;
            while (col <= endCol) {
                cellLetters[cellIndex(col, startRow)] = goalMask[letter];
                col++;
                letter++;
            }
            return;
        }
        if (startCol == endCol && startRow > endRow) {
            int row = startRow;
            int letter = 0;
            while (row >= endRow) {
                cellLetters[cellIndex(startCol, row)] = goalMask[letter];
                row--;
                letter++;
            }
            return;
        }
        if (startRow == endRow && startCol > endCol) {
            int col = startCol;
            int letter = 0;
            while (col >= endCol) {
                cellLetters[cellIndex(col, startRow)] = goalMask[letter];
                col--;
                letter++;
            }
            return;
        }
        if (startCol < endCol && startRow < endRow) {
            int row = startRow;
            int col = startCol;
            int letter = 0;
            while (col <= endCol) {
                cellLetters[cellIndex(col, row)] = goalMask[letter];
                row++;
                col++;
                letter++;
            }
            return;
        }
        if (startCol > endCol && startRow > endRow) {
            int row = startRow;
            int col = startCol;
            int letter = 0;
            while (col >= endCol) {
                cellLetters[cellIndex(col, row)] = goalMask[letter];
                row--;
                col--;
                letter++;
            }
            return;
        }
        if (startCol > endCol && startRow < endRow) {
            int row = startRow;
            int col = startCol;
            int letter = 0;
            while (col >= endCol) {
                cellLetters[cellIndex(col, row)] = goalMask[letter];
                row++;
                col--;
                letter++;
            }
            return;
        }
        if (startCol < endCol && startRow > endRow) {
            int row = startRow;
            int col = startCol;
            int letter = 0;
            while (col <= endCol) {
                cellLetters[cellIndex(col, row)] = goalMask[letter];
                row--;
                col++;
                letter++;
            }
        }
    }

    /**
     * Turns a column and row counted from 1 into a row-major index: column 3, row 2 gives 12.
     */
    private static int cellIndex(int col, int row) {
        return (row - 1) * 10 + col - 1;
    }

    /**
     * Reads the letters from start to end along a row, a column or a diagonal. Diagonal branches
     * step the column and the row together, so they assume both change by the same amount. A start
     * equal to the end matches no branch and gives an empty string.
     */
    private String readWord(int startCol, int startRow, int endCol, int endRow) {
        String word = "";
        if (startCol == endCol && startRow < endRow) {
            for (int row = startRow; row <= endRow; row++) {
                word = word + letterAt(startCol, row);
            }
        } else if (startRow == endRow && startCol < endCol) {
            for (int col = startCol; col <= endCol; col++) {
                word = word + letterAt(col, startRow);
            }
        } else if (startCol == endCol && startRow > endRow) {
            for (int row = startRow; row >= endRow; row--) {
                word = word + letterAt(startCol, row);
            }
        } else if (startRow == endRow && startCol > endCol) {
            for (int col = startCol; col >= endCol; col--) {
                word = word + letterAt(col, startRow);
            }
        } else if (startCol < endCol && startRow < endRow) {
            int row = startRow;
            for (int col = startCol; col <= endCol; col++) {
                word = word + letterAt(col, row);
                row++;
            }
        } else if (startCol > endCol && startRow > endRow) {
            int row = startRow;
            for (int col = startCol; col >= endCol; col--) {
                word = word + letterAt(col, row);
                row--;
            }
        } else if (startCol > endCol && startRow < endRow) {
            int row = startRow;
            for (int col = startCol; col >= endCol; col--) {
                word = word + letterAt(col, row);
                row++;
            }
        } else if (startCol < endCol && startRow > endRow) {
            int row = startRow;
            for (int col = startCol; col <= endCol; col++) {
                word = word + letterAt(col, row);
                row--;
            }
        }
        return word;
    }

    private String letterAt(int col, int row) {
        return cellLetters[(row - 1) * 10 + col - 1];
    }

    /**
     * Draws one frame from a horizontal sprite strip: the image is shifted left by frame * width
     * so that frame lands in the clipped window at (x, y). Anchor 0 counts as top-left in MIDP.
     * With width 10 and frame 2 the image goes to x - 20, so its pixels 20 to 29 show.
     */
    public static void drawFrame(Graphics g, Image image, int width, int height, int x, int y, int frame) {
        g.setClip(0, 0, 128, 128);
        g.setClip(x, y, width, height);
        g.drawImage(image, x - frame * width, y, 0);
        g.setClip(0, 0, 128, 128);
    }

    /**
     * Timed-mode hints per team, driven by hintTick, which counts time units while the clue box is
     * hidden. Team 1 moves to the next remaining clue after 26 units, rebuilding the list when it
     * runs out. Team 3 shows the next batch of clues after 61 units.
     */
    private void updateTimedMode() {
        switch (midlet.menuScreen.selectedTeam) {
            case 0:
                return;
            case 1:
                if (hintTick % 26 == 0 && hintTick > 0) {
                    if (remainingIndex < remainingClues.length - 1) {
                        remainingIndex++;
                    } else {
                        collectRemainingClues();
                        remainingIndex = 0;
                    }
                    hintTick = 0;
                    return;
                }
                break;
            case 2:
                return;
            case 3:
                if (hintTick % 61 == 0 && hintTick > 0) {
                    showNextClues();
                    midlet.gameScreen.cluesShown = true;
                    hintTick = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Two presses make a selection: the first records the start cell and its center pixel and
     * opens the selection; the second records the end cell, and because both flags are then set
     * the check runs in the same call. A miss clears the highlight. A match marks the word as
     * found and may end the level or show the halfway message.
     */
    private void handleSelection() {
        matchFound = false;
        selectPressed = false;
        if (selecting) {
            startMarked = false;
            selectionEnded = true;
            selEndRow = cursorRow;
            selEndCol = cursorCol;
        } else {
            selCenterX = cursorX + cellSize / 2;
            selCenterY = cursorY + cellSize / 2;
            selecting = true;
            startMarked = true;
            waitStage = 0;
            resultShow = false;
            selStartRow = cursorRow;
            selStartCol = cursorCol;
        }
        if (selecting && selectionEnded) {
            selecting = false;
            selectionEnded = false;
            matchFound = checkSelection();
            if (!matchFound) {
                clearSelectedCells();
            }
            if (matchFound) {
                // Selecting the goal sets goalMatched inside checkSelection, so the goal does not
                // count toward wordsFound.
                if (!goalMatched) {
                    wordsFound++;
                }
                goalMatched = false;
                updateSelectedCells(selStartRow - 1, selStartCol - 1, selEndRow - 1, selEndCol - 1, (byte) 1);
                selStartRow = 0;
                selStartCol = 0;
                selEndRow = 0;
                selEndCol = 0;
                if (sectionType == 6) {
                    addSectionScore();
                }
                // The level ends when all words but the goal are found. The time bonus is
                // starRating times the time left, so 3 stars with 60 units left adds 180. The band
                // and the columns are then set up for the end sequence, and the sound stops.
                if (wordsFound >= wordCount - 1) {
                    addLevelScore();
                    levelScore += starRating * timeLeft;
                    score += levelScore;
                    selectedOption = 0;
                    resetWipe();
                    setPalette(midlet.menuScreen.selectedTeam);
                    midlet.gameScreen.messageRow = 1;
                    midlet.gameScreen.messageTier = midlet.gameScreen.selectLevelTier(midlet.gameScreen.messageRow);
                    midlet.gameScreen.puzzleSolved = true;
                    soundManager.stop();
                    return;
                }
                // Once per game object the halfway message appears after the fourth word, shown
                // through game screen state 11.
                if (wordsFound == 4 && !halfwayShown) {
                    midlet.gameScreen.messageRow = 13;
                    midlet.gameScreen.messageTier = midlet.gameScreen.selectLevelTier(midlet.gameScreen.messageRow);
                    GameScreen.screenState = 11;
                    halfwayShown = true;
                }
            }
        }
    }

    /**
     * Flags the cells of a word in wordCells using zero-based [col][row]. Reversed lines are
     * walked from their lower column end. For example start (3, 0) and end (0, 3) are filled as
     * (0, 3), (1, 2), (2, 1), (3, 0).
     */
    private void markWordCells(int startCol, int startRow, int endCol, int endRow) {
        if (startCol == endCol) {
            if (startRow < endRow) {
                for (int row = startRow; row <= endRow; row++) {
                    wordCells[startCol][row] = true;
                }
                return;
            }
            for (int row = endRow; row <= startRow; row++) {
                wordCells[startCol][row] = true;
            }
            return;
        }
        if (startRow == endRow) {
            if (startCol < endCol) {
                for (int col = startCol; col <= endCol; col++) {
                    wordCells[col][startRow] = true;
                }
                return;
            }
            for (int col = endCol; col <= startCol; col++) {
                wordCells[col][startRow] = true;
            }
            return;
        }
        if (startCol < endCol && startRow < endRow) {
            int col = startCol;
            int row = startRow;
            while (col <= endCol) {
                wordCells[col][row] = true;
                col++;
                row++;
            }
            return;
        }
        if (endCol < startCol && endRow < startRow) {
            int col = endCol;
            int row = endRow;
            while (col <= startCol) {
                wordCells[col][row] = true;
                col++;
                row++;
            }
            return;
        }
        if (endCol > startCol && startRow > endRow) {
            int col = startCol;
            int row = startRow;
            while (col <= endCol) {
                wordCells[col][row] = true;
                col++;
                row--;
            }
            return;
        }
        if (startCol > endCol && endRow > startRow) {
            int col = endCol;
            int row = endRow;
            while (col <= startCol) {
                wordCells[col][row] = true;
                col++;
                row--;
            }
        }
    }

    /**
     * Replaces levelScore with a running total for section 6: words found so far times the team's
     * rate. For example three words for team 2 give 300.
     */
    private void addSectionScore() {
        levelScore = 0;
        switch (midlet.menuScreen.selectedTeam) {
            case 0:
                levelScore += wordsFound * 50;
                return;
            case 1:
                levelScore += wordsFound * 50;
                return;
            case 2:
                levelScore += wordsFound * 100;
                return;
            case 3:
                levelScore += wordsFound * 100;
                return;
            case 4:
                levelScore += wordsFound * 150;
                break;
            default:
                break;
        }
    }

    /**
     * Adds the completion bonus. In section 6 it is the team's rate times the non-goal words.
     * Sections 0 to 4 use time brackets (120 or less, 180 or less, more) to give 3, 2 or 1 stars
     * and section points, so section 2 finished at 150 units adds 200 and 2 stars. Section 5 pays
     * per word, more with bonusAwarded, plus a reward for each of the 15 puzzles not yet reached.
     * Sections 5 and 6 leave starRating as it was.
     */
    public final void addLevelScore() {
        if (sectionType == 6) {
            switch (midlet.menuScreen.selectedTeam) {
                case 0:
                    score += (wordCount - 1) * 50;
                    break;
                case 1:
                    score += (wordCount - 1) * 50;
                    break;
                case 2:
                    score += (wordCount - 1) * 100;
                    break;
                case 3:
                    score += (wordCount - 1) * 100;
                    break;
                case 4:
                    score += (wordCount - 1) * 150;
                    break;
                default:
                    break;
            }
        } else if (sectionType == 0) {
            if (elapsedTime <= 120) {
                score += 400;
                starRating = 3;
            } else if (elapsedTime <= 180) {
                score += 300;
                starRating = 2;
            } else if (elapsedTime > 180) {
                score += 150;
                starRating = 1;
            }
        } else if (sectionType == 5) {
            if (midlet.menuScreen.selectedTeam == 0) {
                if (bonusAwarded) {
                    levelScore += (wordCount - 1) * 75;
                } else {
                    levelScore += (wordCount - 1) * 25;
                }
                puzzlesRemaining = 15 - puzzleIndex;
                levelScore += puzzlesRemaining * 20;
            } else if (midlet.menuScreen.selectedTeam == 1) {
                if (bonusAwarded) {
                    levelScore += (wordCount - 1) * 100;
                } else {
                    levelScore += (wordCount - 1) * 50;
                }
                puzzlesRemaining = 15 - puzzleIndex;
                score += puzzlesRemaining * 40;
            } else if (midlet.menuScreen.selectedTeam == 2) {
                if (bonusAwarded) {
                    levelScore += (wordCount - 1) * 125;
                } else {
                    levelScore += (wordCount - 1) * 75;
                }
                puzzlesRemaining = 15 - puzzleIndex;
                score += puzzlesRemaining * 60;
            } else if (midlet.menuScreen.selectedTeam == 3) {
                if (bonusAwarded) {
                    levelScore += (wordCount - 1) * 150;
                } else {
                    levelScore += (wordCount - 1) * 100;
                }
                puzzlesRemaining = 15 - puzzleIndex;
                levelScore += puzzlesRemaining * 80;
            } else if (midlet.menuScreen.selectedTeam == 4) {
                if (bonusAwarded) {
                    levelScore += (wordCount - 1) * 175;
                } else {
                    levelScore += (wordCount - 1) * 125;
                }
                puzzlesRemaining = 15 - puzzleIndex;
                levelScore += puzzlesRemaining * 100;
            }
        } else if (sectionType == 1) {
            if (elapsedTime <= 120) {
                score += 400;
                starRating = 3;
            } else if (elapsedTime <= 180) {
                score += 300;
                starRating = 2;
            } else if (elapsedTime > 180) {
                score += 150;
                starRating = 1;
            }
        } else if (sectionType == 2) {
            if (elapsedTime <= 120) {
                score += 300;
                starRating = 3;
            } else if (elapsedTime <= 180) {
                score += 200;
                starRating = 2;
            } else if (elapsedTime > 180) {
                score += 100;
                starRating = 1;
            }
        } else if (sectionType == 3) {
            if (elapsedTime <= 120) {
                score += 500;
                starRating = 3;
            } else if (elapsedTime <= 180) {
                score += 300;
                starRating = 2;
            } else if (elapsedTime > 180) {
                score += 250;
                starRating = 1;
            }
        } else if (sectionType == 4) {
            if (elapsedTime <= 120) {
                score += 300;
                starRating = 3;
            } else if (elapsedTime <= 180) {
                score += 200;
                starRating = 2;
            } else if (elapsedTime > 180) {
                score += 100;
                starRating = 1;
            }
        }
        // Each time the score passes the reward threshold, a goodie is flagged and the threshold
        // rises by 1000, so 2600 triggers it and the next needs more than 3500.
        if (score > nextRewardScore) {
            midlet.gameScreen.goodieCollected = true;
            nextRewardScore += 1000;
        }
    }

    // mark 1 = found word, 2 = hinted word, 3 = current selection
    private void updateSelectedCells(int startRow, int startCol, int endRow, int endCol, byte mark) {
        // Walks the line between two zero-based cells, lower end first, and writes the chosen mark
        // into its array. For the live selection (mark 3), diagonals light up only when the row
        // and column distances are equal, so a drag that is not at 45 degrees shows nothing until
        // it is.
        if (startRow == endRow) {
            if (startCol < endCol) {
                for (int col = startCol; col <= endCol; col++) {
                    if (mark == 1) {
                        userMarks[startRow][col] = mark;
                    } else if (mark == 2) {
                        markPattern[startRow][col] = mark;
                    } else if (mark == 3) {
                        selectedCells[startRow][col] = true;
                    }
                }
                return;
            }
            for (int col = endCol; col <= startCol; col++) {
                if (mark == 1) {
                    userMarks[startRow][col] = mark;
                } else if (mark == 2) {
                    markPattern[startRow][col] = mark;
                } else if (mark == 3) {
                    selectedCells[startRow][col] = true;
                }
            }
            return;
        }
        if (startCol == endCol) {
            if (startRow < endRow) {
                for (int row = startRow; row <= endRow; row++) {
                    if (mark == 1) {
                        userMarks[row][startCol] = mark;
                    } else if (mark == 2) {
                        markPattern[row][startCol] = mark;
                    } else if (mark == 3) {
                        selectedCells[row][startCol] = true;
                    }
                }
                return;
            }
            for (int row = endRow; row <= startRow; row++) {
                if (mark == 1) {
                    userMarks[row][startCol] = mark;
                } else if (mark == 2) {
                    markPattern[row][startCol] = mark;
                } else if (mark == 3) {
                    selectedCells[row][startCol] = true;
                }
            }
            return;
        }
        if (startRow < endRow && startCol < endCol) {
            int row = startRow;
            int col = startCol;
            while (row <= endRow) {
                if (mark == 1) {
                    userMarks[row][col] = mark;
                } else if (mark == 2) {
                    markPattern[row][col] = mark;
                } else if (mark == 3 && Math.abs(startRow - endRow) == Math.abs(endCol - startCol)) {
                    selectedCells[row][col] = true;
                }
                row++;
                col++;
            }
            return;
        }
        if (endRow < startRow && endCol < startCol) {
            int row = endRow;
            int col = endCol;
            while (row <= startRow) {
                if (mark == 1) {
                    userMarks[row][col] = mark;
                } else if (mark == 2) {
                    markPattern[row][col] = mark;
                } else if (mark == 3 && Math.abs(startRow - endRow) == Math.abs(endCol - startCol)) {
                    selectedCells[row][col] = true;
                }
                row++;
                col++;
            }
            return;
        }
        if (endRow > startRow && startCol > endCol) {
            int row = startRow;
            int col = startCol;
            while (row <= endRow) {
                if (mark == 1) {
                    userMarks[row][col] = mark;
                } else if (mark == 2) {
                    markPattern[row][col] = mark;
                } else if (mark == 3 && Math.abs(startRow - endRow) == Math.abs(endCol - startCol)) {
                    selectedCells[row][col] = true;
                }
                row++;
                col--;
            }
            return;
        }
        if (startRow > endRow && endCol > startCol) {
            int row = endRow;
            int col = endCol;
            while (row <= startRow) {
                if (mark == 1) {
                    userMarks[row][col] = mark;
                } else if (mark == 2) {
                    markPattern[row][col] = mark;
                } else if (mark == 3 && Math.abs(startRow - endRow) == Math.abs(endCol - startCol)) {
                    selectedCells[row][col] = true;
                }
                row++;
                col--;
            }
        }
    }

    /**
     * Lists the indices of unfound words, leaving out the last entry, the goal; with flags false,
     * true, false, false the result is [0, 2]. It stays null when none remain.
     */
    private void collectRemainingClues() {
        int remaining = 0;
        remainingClues = null;
        for (int i = 0; i < correctFlags.length - 1; i++) {
            if (!correctFlags[i]) {
                remaining++;
            }
        }
        if (remaining > 0) {
            remainingClues = new int[remaining];
            int slot = 0;
            for (int i = 0; i < correctFlags.length - 1; i++) {
                if (!correctFlags[i]) {
                    remainingClues[slot] = i;
                    slot++;
                }
            }
        }
    }

    /**
     * True when the selection covers the current word in either direction, since a word may be
     * selected from either end.
     */
    private boolean matchesSelection() {
        return wordStartCol == selStartCol && wordStartRow == selStartRow && wordEndCol == selEndCol
                && wordEndRow == selEndRow
                || wordStartCol == selEndCol && wordStartRow == selEndRow && wordEndCol == selStartCol
                && wordEndRow == selStartRow;
    }

    /**
     * Decides whether the finished selection is a word not yet found, and marks it found if so.
     * Which words count depends on the mode. Timed team 0 accepts only the word at sequenceOffset,
     * in order. Timed team 1 accepts only the current remaining clue. Timed team 3 accepts any
     * word in the visible batch. Normal play accepts any word, except that the goal is rejected
     * while locked.
     */
    private boolean checkSelection() {
        if (timedMode && midlet.menuScreen.selectedTeam == 0) {
            // The loop runs once, for the word at sequenceOffset; a match advances the offset by
            // one quadruple, so words must be found in list order.
            for (int offset = this.sequenceOffset; offset < this.sequenceOffset + 4; offset += 4) {
                wordStartCol = wordCoords[offset];
                wordStartRow = wordCoords[offset + 1];
                wordEndCol = wordCoords[offset + 2];
                wordEndRow = wordCoords[offset + 3];
                if (!matchesSelection() || correctFlags[offset / 4]) {
                    return false;
                }
                correctFlags[offset / 4] = true;
                if (midlet.menuScreen.selectedTeam == 0) {
                    hintTick = 0;
                    if (this.sequenceOffset < wordCoords.length - 1 && !sequenceEnded) {
                        sequenceCount++;
                        this.sequenceOffset += 4;
                        return true;
                    }
                    return false;
                }
            }
        } else {
            if (timedMode && midlet.menuScreen.selectedTeam == 1) {
                wordStartCol = wordCoords[remainingClues[remainingIndex] * 4];
                wordStartRow = wordCoords[remainingClues[remainingIndex] * 4 + 1];
                wordEndCol = wordCoords[remainingClues[remainingIndex] * 4 + 2];
                wordEndRow = wordCoords[remainingClues[remainingIndex] * 4 + 3];
                if (matchesSelection() && !correctFlags[remainingClues[remainingIndex]]) {
                    correctFlags[remainingClues[remainingIndex]] = true;
                    if (remainingIndex < remainingClues.length - 1) {
                        remainingIndex++;
                    } else {
                        collectRemainingClues();
                        remainingIndex = 0;
                    }
                    hintTick = 0;
                    return true;
                }
                return false;
            }
            if (timedMode && midlet.menuScreen.selectedTeam == 3) {
                for (int i = 0; i < visibleClueIndices.length; i++) {
                    wordStartCol = wordCoords[visibleClueIndices[i] * 4];
                    wordStartRow = wordCoords[visibleClueIndices[i] * 4 + 1];
                    wordEndCol = wordCoords[visibleClueIndices[i] * 4 + 2];
                    wordEndRow = wordCoords[visibleClueIndices[i] * 4 + 3];
                    if (matchesSelection() && !correctFlags[visibleClueIndices[i]]) {
                        correctFlags[visibleClueIndices[i]] = true;
                        boolean anyLeft = false;
                        for (int j = 0; j < visibleClueIndices.length; j++) {
                            if (!correctFlags[visibleClueIndices[j]]) {
                                anyLeft = true;
                                break;
                            }
                        }
                        // When the whole visible batch is found, the next batch is shown, unless
                        // every non-goal word is already found.
                        if (!anyLeft) {
                            int unfound = 0;
                            for (int k = 0; k < correctFlags.length - 1; k++) {
                                if (!correctFlags[k]) {
                                    unfound++;
                                }
                            }
                            if (unfound == 0) {
                                return true;
                            }
                            showNextClues();
                            midlet.gameScreen.cluesShown = true;
                        }
                        return true;
                    }
                }
            } else {
                for (int i = 0; i < wordCoords.length; i += 4) {
                    wordStartCol = wordCoords[i];
                    wordStartRow = wordCoords[i + 1];
                    wordEndCol = wordCoords[i + 2];
                    wordEndRow = wordCoords[i + 3];
                    // The goal test depends only on the selection, not on the loop word.
                    // goalCounted makes sure goalMatched is set only the first time the unlocked
                    // goal is selected.
                    boolean goalSelected = goalCoords[0] == selStartCol && goalCoords[1] == selStartRow
                            && goalCoords[2] == selEndCol && goalCoords[3] == selEndRow
                            || goalCoords[0] == selEndCol && goalCoords[1] == selEndRow
                            && goalCoords[2] == selStartCol && goalCoords[3] == selStartRow;
                    if (!goalUnlocked) {
                        if (goalSelected) {
                            return false;
                        }
                    } else if (goalSelected && !goalCounted) {
                        goalMatched = true;
                        goalCounted = true;
                    }
                    if (matchesSelection() && !correctFlags[i / 4]) {
                        correctFlags[i / 4] = true;
                        // Finding the goal, the last clue once unlocked, adds a bonus that grows
                        // with the section. It also starts a random effect and counts the goal.
                        if (i / 4 == clueTexts.length - 1 && goalUnlocked) {
                            if (sectionType == 0) {
                                levelScore += 15;
                            } else if (sectionType == 1) {
                                levelScore += 30;
                            } else if (sectionType == 2) {
                                levelScore += 60;
                            } else if (sectionType == 3) {
                                levelScore += 120;
                            } else if (sectionType == 4) {
                                levelScore += 180;
                            } else if (sectionType == 5) {
                                levelScore += 240;
                            }
                            triggerBonusEffect();
                            midlet.gameScreen.goalsScored++;
                        }
                        // If the flame word has just been found, the flame bonus is added, the
                        // flame ends and its cells get the flame mark; clearing flameActive keeps
                        // later matches from paying again.
                        if (midlet.gameScreen.flameActive && correctFlags[midlet.gameScreen.flameWordIndex]) {
                            if (sectionType == 0) {
                                levelScore += 50;
                            } else if (sectionType == 1) {
                                levelScore += 50;
                            } else if (sectionType == 2) {
                                levelScore += 100;
                            } else if (sectionType == 3) {
                                levelScore += 100;
                            } else if (sectionType == 4) {
                                levelScore += 100;
                            }
                            triggerBonusEffect();
                            midlet.gameScreen.flameActive = false;
                            midlet.gameScreen.flameStartCol = wordCoords[midlet.gameScreen.flameWordIndex * 4];
                            midlet.gameScreen.flameStartRow = wordCoords[midlet.gameScreen.flameWordIndex * 4 + 1];
                            midlet.gameScreen.flameEndCol = wordCoords[midlet.gameScreen.flameWordIndex * 4 + 2];
                            midlet.gameScreen.flameEndRow = wordCoords[midlet.gameScreen.flameWordIndex * 4 + 3];
                            updateSelectedCells(midlet.gameScreen.flameStartRow - 1,
                                    midlet.gameScreen.flameStartCol - 1, midlet.gameScreen.flameEndRow - 1,
                                    midlet.gameScreen.flameEndCol - 1, (byte) 2);
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Picks one of two effects at random: a sparkle, or a freeze overlay whose 109 countdown
     * pauses the clock in updateGameState.
     */
    private void triggerBonusEffect() {
        byte effect = randomByte(2);
        if (effect == 0) {
            midlet.gameScreen.showSparkle = true;
        }
        if (effect == 1) {
            midlet.gameScreen.freezeOverlayActive = true;
            midlet.gameScreen.freezeTimer = 109;
        }
    }

    /**
     * Reads one coordinate list from a resource: it skips skipLines lines and parses the next one.
     * A number or read error is printed and leaves the result null, and the stream is closed
     * either way.
     */
    private int[] loadCoords(String fileName, int skipLines) {
        InputStream stream = getClass().getResourceAsStream("/" + fileName);
        int[] coords = null;
        try {
            for (int i = 0; i < skipLines; i++) {
                skipLine(stream);
            }
            coords = readIntList(stream);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return coords;
    }

    // The first value is the count; '$' ends the list early
    private int[] readIntList(InputStream stream) throws IOException {
        // The first number is the count. For "4,1,1,1,4" the result is [1, 1, 1, 4]. A token
        // ending on '$' stops the loop, so "8,1,1,1,4$" gives eight slots with only the first four
        // filled.
        int count = Integer.parseInt(readToken(stream, ','));
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = Integer.parseInt(readToken(stream, ','));
            if (endOfData) {
                break;
            }
        }
        return values;
    }

    /**
     * Reads up to the next newline; the returned text is trimmed and not used by loadCoords, which
     * only needs the stream moved forward.
     */
    private static String skipLine(InputStream stream) throws IOException {
        StringBuffer buffer = new StringBuffer();
        char ch;
        while ((ch = (char) stream.read()) != '\n') {
            buffer.append(ch);
        }
        return buffer.toString().trim();
    }

    /**
     * Collects characters up to the delimiter, a newline or '$' and returns them trimmed, so " 7,"
     * gives "7" and a trailing carriage return is dropped. '$' ends the token and sets endOfData,
     * while the other two end it and clear the flag.
     */
    private String readToken(InputStream stream, char delimiter) throws IOException {
        StringBuffer buffer = new StringBuffer();
        while (true) {
            char ch = (char) stream.read();
            if (ch == '$') {
                endOfData = true;
            } else {
                if (ch != delimiter && ch != '\n') {
                    buffer.append(ch);
                    continue;
                }
                endOfData = false;
            }
            return buffer.toString().trim();
        }
    }

    // Puzzles are separated by '$'; cells by ',' or newlines; '~' ends a puzzle
    private void loadPuzzle(int puzzle, int section) {
        // Reads one puzzle's letters into cellLetters. It skips to the '$' numbered puzzle + 1
        // (the first for puzzle 0, the third for puzzle 2) and then stores one cell per comma,
        // newline or '~', dropping carriage returns. Cells past those read keep their old letters,
        // and any exception is printed.
        InputStream stream;
        if (midlet.gameScreen.tutorialActive) {
            stream = getClass().getResourceAsStream("/tutorial.txt");
        } else {
            stream = getClass().getResourceAsStream("/section" + section + "Puzzle.txt");
        }
        int cell = 0;
        String letter = "";
        int marker = 0;
        try {
            char ch;
            while ((ch = (char) stream.read()) != '$' || marker != puzzle) {
                if (ch != '$') {
                    continue;
                }
                if (marker == puzzle) {
                    break;
                }
                marker++;
            }
            while (true) {
                char next = (char) stream.read();
                if (next != '\n' && next != '~' && next != ',') {
                    if (next != '\r') {
                        letter = letter + next;
                    }
                    continue;
                }
                cellLetters[cell] = "" + letter;
                letter = "";
                cell++;
                if (next == '~') {
                    stream.close();
                    return;
                }
            }
        } catch (Exception e) {
            System.out.println("ex=" + e);
        }
    }

    public final void keyReleased(int keyCode) {
    }

    /**
     * Held keys are forwarded only during puzzle play, so the cursor can move repeatedly while a
     * key is held.
     */
    public final void keyRepeated(int keyCode) {
        if (screenState == 4 && GameScreen.screenState == 1) {
            midlet.gameScreen.keyPressed(keyCode);
        }
    }

    /**
     * On the splash screen, -5 or 53 (Canvas.KEY_NUM5) opens the menu and starts the music.
     * Otherwise -6 goes to the left soft-key handler, -7 to the right, and any other key to
     * handleKey.
     */
    public final void keyPressed(int keyCode) {
        if (screenState == 2 && (keyCode == -5 || keyCode == 53)) {
            midlet.menuScreen.updateResumeOption();
            loadImages(3);
            screenState = 3;
            scrollPosX = 0;
            selectedOption = -1;
            if (soundEnabled) {
                soundManager.play((byte) 0);
            }
            return;
        }
        if (keyCode != -6) {
            if (keyCode != -7) {
                handleKey(keyCode);
                return;
            }
            handleRightSoftKey();
            return;
        }
        handleLeftSoftKey();
    }

    /**
     * On the sound prompt the left soft key turns sound on and starts the logo; on the menu and
     * game screens the key is passed to them.
     */
    private void handleLeftSoftKey() {
        switch (screenState) {
            case 1:
                soundChosen = true;
                screenState = 0;
                soundEnabled = true;
                soundMode = 2;
                return;
            case 3:
                midlet.menuScreen.confirmSelection();
                return;
            case 4:
                midlet.gameScreen.handleLeftSoftKey();
                break;
            default:
                break;
        }
    }

    /**
     * On the sound prompt the right soft key turns sound off and starts the logo; on the menu and
     * game screens it is passed to them.
     */
    private void handleRightSoftKey() {
        switch (screenState) {
            case 1:
                loadImages(0);
                screenState = 0;
                soundMode = 0;
                soundEnabled = false;
                return;
            case 3:
                midlet.menuScreen.goBack();
                return;
            case 4:
                midlet.gameScreen.handleRightSoftKey();
                break;
            default:
                break;
        }
    }

    private void handleKey(int keyCode) {
        switch (screenState) {
            case 3:
                midlet.menuScreen.handleKey(keyCode);
                return;
            case 4:
                midlet.gameScreen.keyPressed(keyCode);
                break;
            default:
                break;
        }
    }

    /**
     * Draws soft-key labels for the current screen; the splash screen has none, and the menu and
     * game screens draw their own.
     */
    private void drawOverlay(Graphics g) {
        switch (screenState) {
            case 1:
                drawSoftKeys(g, 1, 3);
                return;
            case 2:
                return;
            case 3:
                midlet.menuScreen.paintSoftKeys(g);
                return;
            case 4:
                midlet.gameScreen.paintSoftKeys(g);
                break;
            default:
                break;
        }
    }

    /**
     * The remainder of nextInt() by bound lies strictly between -bound and bound, so its absolute
     * value gives 0 to bound - 1; randomByte(2) gives 0 or 1.
     */
    public final byte randomByte(int bound) {
        return (byte) Math.abs((byte) (random.nextInt() % bound));
    }

    public final int randomInt(int bound) {
        return Math.abs(random.nextInt() % bound);
    }

    /**
     * The left button sits 5 pixels from the left edge and the right one is right-aligned by its
     * frame width. Frame 6 means no button, and when both are 6 a white strip blanks the bottom 5
     * pixels.
     */
    public final void drawSoftKeys(Graphics g, int leftKey, int rightKey) {
        drawButton(g, 5, leftKey);
        if (rightKey != 6) {
            drawButton(g, screenWidth - buttonWidth[rightKey], rightKey);
        }
        if (leftKey == 6 && rightKey == 6) {
            g.setColor(255, 255, 255);
            g.fillRect(0, 123, 128, 5);
        }
    }

    /**
     * Clips to the frame's size at the bottom of the screen and shifts button.png so that frame
     * lands in the window. Frame 3 at x 5 clips 9 by 5 at (5, 123) and draws the image at (-18,
     * 122).
     */
    private void drawButton(Graphics g, int x, int frame) {
        if (frame != 6) {
            g.setClip(x, screenHeight - buttonHeight[frame], buttonWidth[frame], buttonHeight[frame]);
            g.drawImage(button, x - buttonFrameX[frame], screenHeight - buttonHeight[frame] - buttonFrameY[frame],
                    Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, screenWidth, screenHeight);
        }
    }
}
