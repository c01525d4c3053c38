/*
 * Runs the in-game screens of a letter-grid word puzzle. paint picks one renderer per value of the
 * static screenState, and keyPressed, the two soft-key handlers and updateGame change that state
 * together with fields on midlet.canvas, midlet.menu and midlet.store. Each board frame reads the
 * canvas grid, cursor, clue and timer fields, then draws on top the overlay chosen by
 * canvas.selectedOption: a power-up popup, a stripe wipe or a transition. The animations move
 * forward only through updatePopup, updateStripes and updateParticles, which must be called beside
 * paint. loadImages must run before the board, result or score screens draw, because their images
 * start out null.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreException;

/**
 * One instance is reached as midlet.gameScreen. Most state is public and is written both here and
 * from the canvas and menu. screenState is static, so every instance shares the current in-game
 * screen.
 */
public final class GameScreen {

  /**
   * Selects what paint, the move handlers and updateGame do. Values used in this class: 0 overlay
   * only, 1 board, 2 backdrop before a level starts, 3 goal result, 4 options list, 6 clue list, 8
   * hand-back to a menu text page, 11 band message, 12 pause panel, 14 final score. It is separate
   * from GameCanvas.screenState, which several handlers set to 3 to pass control to the menu.
   */
  public static int screenState;
  /**
   * Loaded from inGame_5.txt in the constructor and read as inGameTexts[messageRow][line] by
   * drawMessageBox and drawMessageLabel, so messageRow must be a valid row of this table.
   */
  public String[][] inGameTexts;
  /**
   * Loaded from tutPopUp.txt and read as tutorialTexts[tutorialStep][0]; row 10 holds the skip
   * prompt shown by the left soft key, so the table needs at least 11 rows.
   */
  public String[][] tutorialTexts;
  /**
   * savedOption is the highlighted entry of the options list in state 4. moveUp and moveDown wrap
   * it within 0..optionCount-1, and option 1 cycles the sound mode.
   */
  public int optionCount;
  public int savedOption;
  public Image bonusImage;
  public Image freezeImage;
  /**
   * Drawn over every grid cell whose markPattern is 2 once the flame word is solved and the flame
   * effect has ended.
   */
  public Image flamingWordTile;
  public int flameStartCol;
  public int flameStartRow;
  public int flameEndCol;
  public int flameEndRow;
  /**
   * Set when a puzzle is finished. updateGame then waits for the canvas wipe to reach wipeLimit
   * before it records the result and switches to the goal screen.
   */
  public boolean puzzleSolved;
  /**
   * When set, a select or soft-key press starts the stripe opening and either retries the level
   * or, in timed mode, ends the run. The right soft key instead quits to the main menu.
   */
  public boolean timeUp;
  /**
   * roundDone, hintShown, messageShown and levelComplete act as dismissal flags: updateGame clears
   * the first one it finds set and returns, so each one uses up one select press before play
   * resumes.
   */
  public boolean roundDone;
  public boolean flameHintPending;
  public boolean hintShown;
  public boolean bonusShown;
  public boolean messageShown;
  public boolean goalHintPending;
  /**
   * goalsScored gates the goal power-up on some late puzzles. The three counters trigger flame,
   * glow or goal power-ups in updatePowerUps once they reach 2, and advanceAfterWin clears them
   * when a team's run ends.
   */
  public byte goalsScored = 0;
  public byte flameCounter = 0;
  public byte glowCounter = 0;
  public byte goalCounter = 0;
  public boolean glowHintPending;
  /**
   * Its parity picks which cursor frame is drawn on the board. In tutorial steps 6 and 7 it is
   * wrapped back to 0 after 40.
   */
  public int cursorBlink;
  public boolean paused;
  public boolean menuOverlayShown;
  public MainMidlet midlet;
  public int bottomMargin = 30;
  /**
   * Cycles 0, 1, 2 on each final-score frame.
   */
  public int frameIndex = 0;
  public int scoreY = 5;
  /**
   * Source rectangles of the six confetti frames inside confettiImage: x, y, width and height at
   * the same index. particleTypes values index all four arrays, so their length must stay equal to
   * particleCount.
   */
  public int[] spriteXs = {0, 14, 28, 32, 37, 42};
  public int[] spriteYs = {0, 0, 0, 0, 0, 0};
  public int[] spriteWidths = {14, 14, 4, 5, 5, 5};
  public int[] spriteHeights = {13, 13, 15, 3, 4, 4};
  /**
   * Ticks since the last burst cycle. updateParticles resets it to 0 at thirdBurstTick, so it runs
   * 1..30 over and over.
   */
  public int time;
  /**
   * Per-particle state with maxParticles entries. These arrays stay null until initParticles runs,
   * so drawParticles and updateParticles must not be called before it.
   */
  public int[] speedY;
  public int[] speedX;
  public int[] particleTypes;
  public int[] xCoord;
  public int[] yCoord;
  /**
   * Particle tuning: horizontal speeds range from -2 to 2 and fall speeds from 2 to 4 pixels per
   * tick. At ticks 10, 20 and 30 a random run of particles gets new horizontal speeds.
   */
  public static int maxParticles = 60;
  public static int particleCount = 6;
  public static int minSpeedX = -2;
  public static int maxSpeedX = 2;
  public static int minSpeedY = 2;
  public static int maxSpeedY = 4;
  public static int firstBurstTick = 10;
  public static int secondBurstTick = 20;
  public static int thirdBurstTick = 30;
  /**
   * Top-left corner of the area where particles spawn; initParticles sets both to 0.
   */
  public int xmin;
  public int ymin;
  public static Random random = new Random();
  /**
   * flashTick picks the burst frame and triggers a move to a new spot after two steps. flashFrame
   * counts 0..10 and lets flashTick advance only on even counts.
   */
  public int flashTick = 0;
  public int flashFrame = 0;
  public int flashX;
  public int flashY;
  public int flashWidth;
  public int flashHeight;
  public int flashOffsetX;
  /**
   * Layout of the result and HUD screens. titleX/titleY place the puzzle title; resultTop plus a
   * multiple of resultLineHeight gives each result row, with labels at resultLabelX and values at
   * resultValueX.
   */
  public int titleX = 64;
  public int titleY = 18;
  public int resultTop = 35;
  public int resultLineHeight = 10;
  public int resultValueX = 80;
  public int resultLabelX = 17;
  /**
   * goodieBlink counts 0..20 on the goal screen so that the goodie notice shows on even counts
   * only. goodieCollected is set by recordPuzzleResult, and it makes the right soft key open the
   * goodie menu.
   */
  public byte goodieBlink = 0;
  public boolean goodieCollected = false;
  /**
   * Frame index last chosen by drawDigit; 0..9 for digits and 10 for any other character.
   */
  public int digitIndex = 0;
  public Image digitImage;
  public Image freezeDigitsImage;
  /**
   * Small digit strip: eleven 4-pixel frames, 7 pixels high, the eleventh at x 40 being the
   * separator. The big strip below uses eleven 14-pixel frames, 23 pixels high, for the same
   * characters.
   */
  public int[] digitXs = {0, 4, 8, 12, 16, 20, 24, 28, 32, 36, 40};
  public int[] digitWidths = {4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4};
  public int digitHeight = 7;
  public int[] bigDigitXs = {0, 14, 28, 42, 56, 70, 84, 98, 112, 126, 140};
  public int[] bigDigitWidths = {14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14};
  public int bigDigitHeight = 23;
  /**
   * Position of the board timer. drawWordsProgress sets timeLeftLabelY to 8, and that value then
   * stays in effect for later frames.
   */
  public int timerX = 86;
  public int timeLeftLabelY = 7;
  /**
   * Counts board frames and is reset to 0 on reaching 10.
   */
  public int frameCounter = 0;
  public Image logoImage;
  public Image youWinBackground;
  public Image youWinText;
  public Image chapterImage;
  public Image cFlashImage;
  public Image confettiImage;
  public Image bossLogoImage;
  public Image freezeWordImage;
  public Image glowingWordImage;
  public Image goalWordImage;
  public Image cursorImage;
  public Image footballImage;
  /**
   * Vertical positions on the board: flameBandY is the top of the black band under the flame bars,
   * and podiumBoxY the top of the podium box. The band fields place the team background bands that
   * drawTeamBackground draws.
   */
  public int flameBandY = 60;
  public int podiumBoxY = 49;
  public int tickerBarY = 113;
  public int bandY = 24;
  public int bandHeight = 82;
  public int bandTopY = 17;
  public int bandBottomY = 95;
  public int goalTextY = 45;
  /**
   * Random cell outlined on the board. Each time highlightActive is armed, one outline is drawn
   * and the flag is cleared again, and the sixth such draw re-arms it at once.
   */
  public int highlightRow;
  public int highlightCol;
  public boolean highlightActive = false;
  public int highlightTicks;
  /**
   * Minutes and seconds of canvas.timeLeft, worked out again on every frame that shows a timer.
   */
  public int minutesLeft;
  public int secondsLeft;
  public int popupDuration = 180;
  /**
   * cluesShown shows the clue popup. While it is set keyPressed ignores every key unless the
   * screen is 11, and renderGameBoard clears it after 40 ticks.
   */
  public int cluesTicks = 0;
  public boolean cluesShown = false;
  public boolean tickerHidden = false;
  public boolean podiumShown = false;
  /**
   * Phase of the stripe wipe: 0 the band grows, 1 the stripes grow out, 2 the stripes shrink back,
   * 4 the band closes. updateStripes moves through the phases and drawStripes switches from 2 to
   * 4.
   */
  public byte stripeMode;
  /**
   * Band height per step of stripeCount, which runs 0..5, so the grey band is at most 50 pixels
   * high.
   */
  public int stripeUnit = 10;
  public int stripeCount = 0;
  /**
   * The two shades used by the stripe wipe; resetStripes alternates them across the ten stripe
   * slots.
   */
  public static int greyColor = 13421772;
  public static int darkGreyColor = 10066329;
  public int[] stripeColors = new int[10];
  public int stripeX;
  public int[] stripeHeights = new int[10];
  public int stripeTop;
  public int stripeBottom;
  /**
   * stripeColumns is the number of 24-pixel columns across the screen. bottomGap is the space from
   * the band's bottom edge to the screen bottom, and it becomes the starting stripe height when
   * the stripes open.
   */
  public int stripeColumns;
  public int bottomGap;
  public byte stripeTicks = 0;
  /**
   * messageRow picks the inGameTexts row for the current popup. messageTier picks the line within
   * it and is usually set through selectLevelTier.
   */
  public int messageRow;
  public int levelTier;
  public int messageTier;
  public boolean podiumRequested;
  public boolean[] bonusUnlocked;
  public boolean levelComplete;
  public boolean glowEnabled;
  /**
   * flameActive runs the flame bars and ticker highlight for word flameWordIndex, and
   * updateStageFlags clears it when the flame sequence ends. flameEnabled is the power-up switch
   * set per puzzle by updatePowerUps.
   */
  public boolean flameActive;
  public boolean flameEnabled;
  public byte flameWordIndex;
  /**
   * Three slide-in positions for each of the three popup pieces. drawPowerupPopup steps through
   * them by popupFrame, and setPopupLayout fills them per layout.
   */
  public int[] popupXs;
  public int[] popupYs;
  public int[] popupImageXs;
  public int[] popupImageYs;
  public int[] popupTextXs;
  public int[] popupTextYs;
  public Image popupFrontImage;
  public Image popupMiddleImage;
  public Image popupBackImage;
  /**
   * Four white bars of the power-up popup. The constructor puts them off-screen, updatePopup moves
   * them 80 pixels inward and then snaps them to x 0.
   */
  public int wipeX1;
  public int wipeHeight1;
  public int wipeY1;
  public int wipeX2;
  public int wipeY2;
  public int wipeHeight2;
  public int wipeX3;
  public int wipeY3;
  public int wipeHeight3;
  public int wipeX4;
  public int wipeY4;
  public int wipeHeight4;
  public int wipeWidth;
  /**
   * Caption and icon positions of the power-up popup, stepped in by updatePopup frames 1 to 5.
   * slideOffset moves the whole popup right while it leaves.
   */
  public int captionX;
  public int captionY;
  public int iconX;
  public int iconY;
  public int slideOffset;
  /**
   * Frame counter of the power-up popup: 0..5 run the entry steps, 6..14 bring the image pieces
   * in, and the popup closes at 51.
   */
  public byte popupFrame;
  public int timedCycle;
  /**
   * One pulse counter for each column value passed to drawRedBars; each counter climbs through the
   * bar rows and wraps after 8 calls.
   */
  private int[] pulseTicks;
  /**
   * Frame counter of the flame sequence, advanced by updateStageFlags up to 234 and cleared by the
   * two reset methods.
   */
  private int tutorialCycle;
  /**
   * Flame bar rows, from top (1) to bottom (7); updateStageFlags hides them in that order as the
   * flame dies down.
   */
  private boolean barVisible1;
  private boolean barVisible2;
  private boolean barVisible3;
  private boolean barVisible4;
  private boolean barVisible5;
  private boolean barVisible6;
  private boolean barVisible7;
  /**
   * When set, drawSparkle plays frames 0..9 from bonusImage and clears the flag when it is done.
   */
  public boolean showSparkle;
  public byte sparkleFrame;
  public int[][] sparkleRects;
  /**
   * Row indexes into sparkleRects used by drawSparkle.
   */
  public static byte rectIndex0 = 0;
  public static byte rectIndex1 = 1;
  public static byte rectIndex2 = 2;
  public static byte rectIndex3 = 3;
  public static byte rectIndex4 = 4;
  public static byte rectIndex5 = 5;
  public static byte rectIndex6 = 6;
  /**
   * freezeTimer is shown in tenths: 109 displays as 10 and 45 as 4. From -1 to -10 the screen is
   * tinted. freezeTint is the tint buffer, allocated the first time it is needed.
   */
  public boolean freezeOverlayActive;
  public byte freezeTimer;
  public int[] freezeTint;
  /**
   * Tutorial state. tutorialStep runs 0..9, and savedTutorialStep keeps the step to go back to
   * while the skip prompt is shown.
   */
  public int tutorialBlink;
  public int arrowX;
  public int arrowY;
  public int secondArrowX;
  public int secondArrowY;
  public boolean tutorialActive;
  public boolean tutorialFinished;
  public Image tutorialArrowImage;
  public int savedTutorialStep;
  /**
   * Rectangle that the tutorial outlines. drawTutorialStep moves it to match the current step.
   */
  public int highlightBoxX;
  public int highlightBoxY;
  public int highlightBoxWidth;
  public int highlightBoxHeight;
  public int tutorialStep;
  /**
   * Four arrow sprites, all created in the constructor; the steps use indexes 0..2.
   */
  public TutorialArrow[] tutorialArrows;
  public boolean tutorialWaitingInput;

  /**
   * Sets the layout defaults, then loads both text tables through midlet.canvas.textRenderer, so
   * the canvas and its text renderer must exist before this runs. Because screenState is static,
   * building a new instance also resets the screen for every other holder to 0.
   */
  public GameScreen(MainMidlet midlet) {
    messageTier = 0;
    podiumRequested = false;
    bonusUnlocked = new boolean[]{false, false, false, false, false};
    flameEnabled = true;
    wipeX1 = -119;
    wipeHeight1 = 2;
    wipeY1 = 94;
    wipeX2 = -110;
    wipeY2 = 118;
    wipeHeight2 = 2;
    wipeX3 = 115;
    wipeY3 = 92;
    wipeHeight3 = 1;
    wipeX4 = 105;
    wipeY4 = 97;
    wipeHeight4 = 20;
    wipeWidth = 128;
    captionX = -96;
    captionY = 111;
    iconX = 140;
    iconY = 60;
    slideOffset = 0;
    popupFrame = 0;
    pulseTicks = new int[8];
    tutorialCycle = 0;
    barVisible1 = true;
    barVisible2 = true;
    barVisible3 = true;
    barVisible4 = true;
    barVisible5 = true;
    barVisible6 = true;
    barVisible7 = true;
    sparkleFrame = 0;
    // Each row is {x, y, width, height} inside bonusImage. For example rectIndex4 selects {0, 73,
    // 62, 25}, the rectangle drawSparkle also uses to centre its frames.
    sparkleRects = new int[][]{{0, 0, 37, 46}, {37, 0, 60, 44}, {97, 0, 44, 35}, {62, 95, 46, 10}, {0, 73, 62, 25},
        {62, 73, 74, 22}, {0, 46, 104, 27}};
    // Starts at 109, so the freeze overlay first shows 109 / 10 = 10.
    freezeTimer = 109;
    arrowX = 90;
    arrowY = 100;
    secondArrowX = 100;
    secondArrowY = 10;
    tutorialActive = false;
    savedTutorialStep = 0;
    highlightBoxX = 80;
    highlightBoxY = 120;
    highlightBoxWidth = 20;
    highlightBoxHeight = 20;
    tutorialArrows = new TutorialArrow[4];
    tutorialWaitingInput = false;
    this.midlet = midlet;
    screenState = 0;
    savedOption = 0;
    inGameTexts = midlet.canvas.textRenderer.loadTable("inGame_5.txt");
    // Every slot is filled before tutorial drawing can call draw on it.
    for(int i = 0; i < tutorialArrows.length; i++) {
      tutorialArrows[i] = new TutorialArrow();
    }
    tutorialTexts = midlet.canvas.textRenderer.loadTable("tutPopUp.txt");
  }

  /**
   * Calls the renderer for the current state. States 4, 5, 7, 9, 10 and 13 have no case and draw
   * nothing here. On the board the tutorial step is painted after the grid, so its panels and
   * arrows sit on top.
   */
  public final void paint(Graphics g) {
    switch(screenState) {
    case 0:
      renderMenu(g);
      return;
    case 1:
      renderGameBoard(g);
      if(tutorialActive) {
        drawTutorialStep(g, tutorialStep);
        return;
      }
      break;
    case 2:
      renderMenuBackground(g);
      return;
    case 3:
      renderGoalScreen(g);
      return;
    case 6:
      renderPuzzleHud(g);
      return;
    case 8:
      setBlackColor(g);
      return;
    case 11:
      renderPuzzleOverlay(g);
      return;
    case 12:
      renderFlashPanel(g);
      break;
    case 14:
      renderYourScore(g);
      return;
    default:
      break;
    }
  }

  /**
   * Clears the four stored counters of the selected team only. Other teams' scores, and
   * menu.grandTotal, which is the sum of all five, are left as they are.
   */
  public final void resetLevelStats() {
    midlet.store.attempts[midlet.menu.selectedTeam] = 0;
    midlet.store.bestTimes[midlet.menu.selectedTeam] = 0;
    midlet.store.scores[midlet.menu.selectedTeam] = 0;
    midlet.store.totalTimes[midlet.menu.selectedTeam] = 0;
  }

  /**
   * Adds a finished puzzle to the stored stats of the selected team and works out menu.grandTotal
   * again. It may award the next goodie. updateGame calls it once per solved puzzle, after the
   * wipe is complete.
   */
  private void recordPuzzleResult() {
    int section = 0;

    // Copies teams 0..4 into section. Any other team value leaves section at 0, so those results
    // are booked to team 0.
    if(midlet.menu.selectedTeam == 0) section = 0;
    else if(midlet.menu.selectedTeam == 1) section = 1;
    else if(midlet.menu.selectedTeam == 2) section = 2;
    else if(midlet.menu.selectedTeam == 3) section = 3;
    else if(midlet.menu.selectedTeam == 4) section = 4;

    // Bonus (6) and podium (5) puzzles add score and time but do not count as attempts.
    if(midlet.canvas.sectionType != 6 && midlet.canvas.sectionType != 5) midlet.store.attempts[section]++;
    midlet.store.scores[section] += midlet.canvas.score;

    // A stored best time of 0 means none yet, so the first result is always kept. After that only
    // a shorter elapsedTime replaces it.
    if(midlet.store.bestTimes[section] == 0) {
      midlet.store.bestTimes[section] = midlet.canvas.elapsedTime;

    } else {
      if(midlet.store.bestTimes[section] > midlet.canvas.elapsedTime) midlet.store.bestTimes[section] = midlet.canvas.elapsedTime;
    }

    midlet.store.totalTimes[section] += midlet.canvas.elapsedTime;
    // The grand total is summed again from all five team scores, so it stays correct after
    // resetLevelStats changes one of them.
    midlet.menu.grandTotal = 0;

    for(int i = 0; i < 5; i++)
      midlet.menu.grandTotal += midlet.store.scores[i];

    // A goodie is given when the team's total score passes nextBonusScore and the team holds fewer
    // than three. For example, a score of 2600 against 2500 with no goodies gives the first one.
    if(midlet.store.scores[midlet.menu.selectedTeam] > midlet.canvas.nextBonusScore && midlet.menu.assets[midlet.menu.selectedTeam] < 3) {
      goodieCollected = true;

      // The threshold steps up: 2500 or less becomes 5000, up to 5000 becomes 7500, and anything
      // higher is left as it is.
      if(midlet.canvas.nextBonusScore <= 2500) midlet.canvas.nextBonusScore = 5000;

      else if(midlet.canvas.nextBonusScore <= 5000) midlet.canvas.nextBonusScore = 7500;

      // Each team owns three unlocked slots starting at team * 3. Team 2 getting its second goodie
      // sets slot 2 * 3 + 1 = 7.
      byte goodies = ++midlet.menu.assets[midlet.menu.selectedTeam];
      midlet.menu.unlocked[midlet.menu.selectedTeam * 3 + (goodies - 1)] = true;

    }
  }

  /**
   * Backdrop for state 2: a white clear, a 128x128 dark panel with a darker column from x 69, and
   * four copies of the menu's black strip. The active overlay is drawn last.
   */
  private void renderMenuBackground(Graphics g) {

    g.setColor(255, 255, 255);
    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    g.setColor(0x730000);
    g.fillRect(0, 0, 128, 128);
    g.setColor(0x3A0000);
    g.fillRect(69, 0, 52, 128);
    for(int i = 0; i < 4; i++)
      g.drawImage(midlet.menu.blackStrip, i * midlet.menu.blackStrip.getWidth(), midlet.menu.stripY + 5, Graphics.TOP | Graphics.LEFT);

    renderOverlay(g, midlet.canvas.selectedOption);
  }

  /**
   * Pause panel for state 12. paused takes priority; menuOverlayShown draws the same panel, and
   * with neither flag set nothing is drawn.
   */
  private void renderFlashPanel(Graphics g) {
    if(paused) {
      g.setColor(0x730000);
      g.fillRect(0, 0, 128, 128);
      g.setColor(0x3A0000);
      g.fillRect(69, 0, 52, 128);
      for(int i = 0; i < 4; i++) {
        g.drawImage(midlet.menu.blackStrip, i * midlet.menu.blackStrip.getWidth(), midlet.menu.stripY + 5, Graphics.TOP | Graphics.LEFT);
      }
      renderOverlay(g, midlet.canvas.selectedOption);
      return;
    }
    if(menuOverlayShown) {
      g.setColor(0x730000);
      g.fillRect(0, 0, 128, 128);
      g.setColor(3801088);
      g.fillRect(69, 0, 52, 128);
      for(int i = 0; i < 4; i++) {
        g.drawImage(midlet.menu.blackStrip, i * midlet.menu.blackStrip.getWidth(), midlet.menu.stripY + 5, Graphics.TOP | Graphics.LEFT);
      }
      renderOverlay(g, midlet.canvas.selectedOption);
    }
  }

  /**
   * State 11 shows the bottom band with line messageTier of the current message row in header font
   * 1. updateGame goes back to the board on the next select.
   */
  private void renderPuzzleOverlay(Graphics g) {

    drawBottomBand(g);
    drawMessageLabel(g, messageTier, 1);

  }

  private static int nextRandomInt() {
    return random.nextInt();
  }

  /**
   * Returns a value from min to max, both included. With min -2 and max 2 the span is 5: nextInt()
   * % 5 gives -4..4, abs gives 0..4, and adding min gives -2..2.
   */
  private static int randomInRange(int min, int max) {
    return Math.abs(nextRandomInt() % ((max + 1) - min)) + min;
  }

  /**
   * Restarts the confetti: the burst clock goes to 0 and new particle arrays are allocated. Each
   * particle gets a random fall speed, drift, frame and position on the screen.
   */
  private void initParticles() {
    int i;
    time = 0;
    xmin = 0;
    ymin = 0;
    speedY = new int[maxParticles];
    speedX = new int[maxParticles];

    particleTypes = new int[maxParticles];
    xCoord = new int[maxParticles];
    yCoord = new int[maxParticles];
    for(i = 0; i < maxParticles; i++) {
      speedY[i] = randomInRange(minSpeedY, maxSpeedY);
      speedX[i] = randomInRange(minSpeedX, maxSpeedX);
      particleTypes[i] = randomInRange(0, particleCount - 1);
      // Both bounds are included, so a particle can start exactly at screenWidth or screenHeight,
      // one pixel past the visible area.
      xCoord[i] = randomInRange(xmin, xmin + GameCanvas.screenWidth);
      yCoord[i] = randomInRange(ymin, ymin + GameCanvas.screenHeight);
    }
  }

  private void drawParticles(Graphics g) {
    // Goes from the last index down, so lower-index particles are drawn later and appear on top.
    for(int i = maxParticles - 1; i >= 0; i--) {
      // clip to the particle's frame inside the confetti sheet
      g.setClip(xCoord[i], yCoord[i], spriteWidths[particleTypes[i]], spriteHeights[particleTypes[i]]);
      g.drawImage(confettiImage, xCoord[i] - spriteXs[particleTypes[i]],
              yCoord[i] - spriteYs[particleTypes[i]], Graphics.TOP | Graphics.LEFT);
      g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }
  }

  /**
   * Moves every particle one tick. Particles bounce off the side edges, wrap from the bottom back
   * to just above the top, and change drift at the three burst ticks.
   */
  public final void updateParticles() {
    int limit1;
    int limit2;
    time++;
    for(int i = 0; i < maxParticles; i++) {
      // Bouncing sets the drift to the full speed away from the edge instead of reversing it. A
      // particle past the left edge moves +2, and one whose right side passes the screen edge
      // moves -2.
      if(xCoord[i] < 0) {
        speedX[i] = maxSpeedX;
      } else if(xCoord[i] + spriteWidths[particleTypes[i]] > GameCanvas.screenWidth) {
        speedX[i] = minSpeedX;
      }
      // A particle below the screen moves to minus its own height, so it slides back in from the
      // top.
      if(yCoord[i] > GameCanvas.screenHeight) {
        yCoord[i] = -spriteHeights[particleTypes[i]];
      }
      xCoord[i] += speedX[i];
      yCoord[i] += speedY[i];
    }
    if(time == firstBurstTick) { // randomly shift the direction of a range of particles
      // With 60 particles, the first burst gives new drifts to indexes from a random start in
      // 0..30 up to a random end in 30..60; the end is exclusive, so 60 is a safe bound.
      limit1 = randomInRange(0, maxParticles / 2);
      limit2 = randomInRange(maxParticles / 2, maxParticles);
      for(int i = limit1; i < limit2; i++) {
        speedX[i] = randomInRange(minSpeedX, maxSpeedX);
      }
    } else if(time == secondBurstTick) {
      // The second burst limits the run to start in 15..30 and end in 45..60.
      limit1 = randomInRange(maxParticles / 4, maxParticles / 2);
      limit2 = randomInRange(maxParticles / 2 + maxParticles / 4, maxParticles);
      for(int i = limit1; i < limit2; i++) {
        speedX[i] = randomInRange(minSpeedX, maxSpeedX);
      }
    } else if(time == thirdBurstTick) {
      limit1 = randomInRange(0, maxParticles / 2);
      limit2 = randomInRange(maxParticles / 2 + maxParticles / 4, maxParticles);
      for(int i = limit1; i < limit2; i++) {
        speedX[i] = randomInRange(minSpeedX, maxSpeedX);
      }
      // The third burst resets the clock, so bursts repeat every 30 updates.
      time = 0;
    }
  }

  /**
   * Final "you win" screen (state 14): background, fifteen flash bursts, confetti, chapter and
   * title images, and the grand total. updateParticles must be run for the confetti to move.
   */
  private void renderYourScore(Graphics g) {
    frameIndex++;
    if(frameIndex > 2) frameIndex = 0;
    g.drawImage(youWinBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
    // Each drawFlash call also moves the flash timers on, so fifteen calls per frame make the
    // bursts jump around quickly.
    for(int i = 0; i < 15; i++)
      drawFlash(g);

    drawParticles(g);

    g.drawImage(chapterImage, GameCanvas.centerX, scoreY, Graphics.TOP | Graphics.HCENTER);
    g.drawImage(youWinText, GameCanvas.centerX, GameCanvas.screenHeight - bottomMargin, Graphics.BOTTOM | Graphics.HCENTER);
    midlet.canvas.textRenderer.drawAligned(g, midlet.canvas.fontManager.fonts[1], "YOUR SCORE - " + midlet.menu.grandTotal, 64, GameCanvas.screenHeight - bottomMargin / 2, Graphics.TOP | Graphics.HCENTER, 9);
  }

  /**
   * Draws one flash burst clipped to half the width of cFlashImage, which holds two frames side by
   * side. The image is centred on flashX - flashOffsetX, so the offset decides which half falls
   * inside the clip.
   */
  private void drawFlash(Graphics g) {
    flashWidth = cFlashImage.getWidth() / 2;
    flashHeight = cFlashImage.getHeight();
    // After flashTick has moved past 1, the burst moves to a random point on the screen width and
    // gets a y from the canvas's randomInt with bound 190.
    if(flashTick > 1) {
      flashTick = 0;
      flashX = midlet.canvas.randomInt(GameCanvas.screenWidth);
      flashY = midlet.canvas.randomInt(190);
    }

    // Tick 0 shows the frame with no offset and tick 1 the one shifted by flashWidth.
    if(flashTick == 0) flashOffsetX = 0;
    else flashOffsetX = flashWidth;

    g.setClip(flashX, flashY, flashWidth, flashHeight);
    g.drawImage(cFlashImage, flashX - flashOffsetX, flashY, Graphics.TOP | Graphics.HCENTER);
    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

    // flashTick moves only on even flashFrame counts. flashFrame runs 0..10, so each burst stays
    // on screen for several calls.
    if(flashFrame % 2 == 0) flashTick++;

    flashFrame++;
    if(flashFrame > 10) flashFrame = 0;
  }

  /**
   * Clue-list screen (state 6): dark panel, strip and logo, team title, puzzle title, the wrapped
   * clue text and the countdown. The text was wrapped by the right soft key just before switching
   * here.
   */
  private void renderPuzzleHud(Graphics g) {

    g.setColor(0x730000);
    g.fillRect(0, 0, 128, 128);
    g.setColor(0x3A0000);
    g.fillRect(59, 0, 62, 128);
    for(int i = 0; i < 4; i++)
      g.drawImage(midlet.menu.blackStrip, i * midlet.menu.blackStrip.getWidth(), midlet.menu.stripY + 5, Graphics.TOP | Graphics.LEFT);
    g.drawImage(midlet.menu.manuLogo, 2, 2, Graphics.TOP | Graphics.LEFT);
    midlet.canvas.textRenderer.drawAligned(g, midlet.canvas.fontManager.fonts[1], midlet.canvas.sectionTitles[midlet.menu.selectedTeam], titleX + 5, titleY - 11, Graphics.TOP | Graphics.HCENTER, 9);
    // Bonus puzzles (section 6) outside the tutorial and podium puzzles (section 5) get fixed
    // titles. Other puzzles show a 1-based number, so puzzleIndex 4 shows "PUZZLE 5".
    if(midlet.canvas.sectionType == 6 && !tutorialActive) {
      midlet.canvas.textRenderer.drawAligned(g, midlet.canvas.fontManager.fonts[1], "BONUS PUZZLE ", titleX, titleY, Graphics.TOP | Graphics.HCENTER, 9);
    } else if(midlet.canvas.sectionType == 5) midlet.canvas.textRenderer.drawAligned(g, midlet.canvas.fontManager.fonts[1], "PODIUM PUZZLE", titleX, titleY, Graphics.TOP | Graphics.HCENTER, 9);
    else midlet.canvas.textRenderer.drawAligned(g, midlet.canvas.fontManager.fonts[1], "PUZZLE " + (midlet.canvas.puzzleIndex + 1), titleX, titleY, Graphics.TOP | Graphics.HCENTER, 9);
    // Draws the lines that textRenderer wrapped to 65x80, starting at (60, 33); up and down in
    // this state call textRenderer.scroll.
    midlet.canvas.textRenderer.drawLines(g, 60, 33, midlet.canvas.fontManager.fonts[1], Graphics.TOP | Graphics.LEFT, 9);
    // For example, timeLeft 75 gives minutes 1 and seconds 15, drawn as "01:" and "15".
    minutesLeft = midlet.canvas.timeLeft / 60;
    secondsLeft = midlet.canvas.timeLeft % 60;

    // Scroll marker and arrows appear only when there are more than nine clues. wordCount - 1 is
    // the clue count used throughout this class.
    if(midlet.canvas.wordCount - 1 > 9) {
      // scroll bar with arrows for long clue lists
      g.setColor(255, 0, 0);
      g.fillRect(227, 68, 1, 199);
      g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      // The arrows show only when more lines exist above the top visible line, or below the
      // visible window.
      if(midlet.canvas.textRenderer.topLine > 0) TextBox.drawArrow(g, 0, 232, 68);
      if(midlet.canvas.textRenderer.topLine < midlet.canvas.textRenderer.lineCount - midlet.canvas.textRenderer.visibleLines) TextBox.drawArrow(g, 1, 223, 268);
    }

    int timerY = GameCanvas.screenHeight - 12;

    // Under ten seconds the timer is drawn only on even cursorOscillator values, so it blinks.
    // Minutes always get a "0" in front, so 600 seconds or more gives three digits.
    if(midlet.canvas.timeLeft < 10) {
      if(midlet.canvas.cursorOscillator % 2 == 0) {
        drawText(g, 10, timerY, "0" + minutesLeft + ":", 1);
        if(secondsLeft < 10) drawText(g, 26, timerY, "0" + secondsLeft, 1);
        else drawText(g, 26, timerY, "" + secondsLeft, 1);
      }
    } else {
      drawText(g, 10, timerY, "0" + minutesLeft + ":", 1);
      if(secondsLeft < 10) drawText(g, 26, timerY, "0" + secondsLeft, 1);
      else drawText(g, 26, timerY, "" + secondsLeft, 1);
    }

    renderOverlay(g, midlet.canvas.selectedOption);

  }

  /**
   * Result screen after a solved puzzle (state 3): team bands, the section name, time taken,
   * puzzle score and grand total. The goodie notice blinks when one was just earned.
   */
  private void renderGoalScreen(Graphics g) {
    System.out.println("kooooooooooooooooooooorrrrrrrrrrrrrrrrrriiiiiiiiiiiiiiiiiiinn");
    g.setColor(255, 255, 255);
    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    // forced draws the team bands even on bonus sections, where the board would show the
    // words-progress header instead.
    drawTeamBackground(g, midlet.menu.selectedTeam, true);
    midlet.canvas.textRenderer.drawAligned(g, midlet.canvas.fontManager.headerFonts[1], "Goal!", 64, 30, Graphics.TOP | Graphics.HCENTER, 11);
    midlet.canvas.textRenderer.drawAligned(g, midlet.canvas.fontManager.headerFonts[1], "" + midlet.canvas.sectionNames[midlet.menu.selectedTeam], 64, resultTop + resultLineHeight, Graphics.TOP | Graphics.HCENTER, 11);
    midlet.canvas.textRenderer.drawAligned(g, midlet.canvas.fontManager.headerFonts[1], "Time Taken ", resultLabelX, resultTop + resultLineHeight * 3, Graphics.TOP | Graphics.LEFT, 11);
    midlet.canvas.textRenderer.drawAligned(g, midlet.canvas.fontManager.headerFonts[1], "Score ", resultLabelX, resultTop + resultLineHeight * 4, Graphics.TOP | Graphics.LEFT, 11);
    midlet.canvas.textRenderer.drawAligned(g, midlet.canvas.fontManager.headerFonts[1], "Grand Total ", resultLabelX, resultTop + resultLineHeight * 5, Graphics.TOP | Graphics.LEFT, 11);
    // goodieBlink runs 1..20 and back to 0, and the notice shows on even values, so it flashes
    // every other frame.
    goodieBlink++;
    if(goodieBlink > 20) goodieBlink = 0;
    if(goodieBlink % 2 == 0 && goodieCollected) {
      midlet.canvas.textRenderer.drawAligned(g, midlet.canvas.fontManager.headerFonts[1], "GOODIE COLLECTED", GameCanvas.centerX, 97, Graphics.TOP | Graphics.HCENTER, 11);
    }
    // elapsedTime 125 gives 2 minutes and 5 seconds, shown as ": 02:05"; 130 gives ": 02:10"
    // through the second branch.
    int minutes = midlet.canvas.elapsedTime / 60;
    int seconds = midlet.canvas.elapsedTime % 60;
    if(seconds < 10) {
      midlet.canvas.textRenderer.drawAligned(g, midlet.canvas.fontManager.headerFonts[1], ": 0" + minutes + ":0" + seconds, resultValueX, resultTop + resultLineHeight * 3, Graphics.TOP | Graphics.LEFT, 11);
    } else {
      midlet.canvas.textRenderer.drawAligned(g, midlet.canvas.fontManager.headerFonts[1], ": 0" + minutes + ":" + seconds, resultValueX, resultTop + resultLineHeight * 3, Graphics.TOP | Graphics.LEFT, 11);
    }
    midlet.canvas.textRenderer.drawAligned(g, midlet.canvas.fontManager.headerFonts[1], ": " + midlet.canvas.score, resultValueX, resultTop + resultLineHeight * 4, Graphics.TOP | Graphics.LEFT, 11);
    midlet.canvas.textRenderer.drawAligned(g, midlet.canvas.fontManager.headerFonts[1], ": " + midlet.menu.grandTotal, resultValueX, resultTop + resultLineHeight * 5, Graphics.TOP | Graphics.LEFT, 11);
    renderOverlay(g, midlet.canvas.selectedOption);
  }

  /**
   * Only sets the colour. State 8 therefore draws nothing of its own.
   */
  private static void setBlackColor(Graphics g) {
    g.setColor(0x000000);
  }

  /**
   * Draws each character as a digit sprite: style 1 uses the small strip with 6-pixel steps and
   * style 2 the big strip with 16-pixel steps. For example, "01:" at x 10 puts characters at 10,
   * 16 and 22. Any other style draws nothing.
   */
  private void drawText(Graphics g, int x, int y, String text, int which) {
    for(int i = 0; i < text.length(); i++) {
      switch(which) {
      case 1:
        drawDigit(g, text.charAt(i), x + i * 6, y, which);
        break;
      case 2:
        drawDigit(g, text.charAt(i), x + i * 16, y, which);
        break;
      default:
        break;
      }
    }
  }

  // index of the digit frame; anything that is not a digit maps to the separator frame
  private static int digitOf(char c) {
    if(c == '0') return 0;
    if(c == '1') return 1;
    if(c == '2') return 2;
    if(c == '3') return 3;
    if(c == '4') return 4;
    if(c == '5') return 5;
    if(c == '6') return 6;
    if(c == '7') return 7;
    if(c == '8') return 8;
    if(c == '9') return 9;
    return 10;
  }

  /**
   * Clips to one frame of the chosen strip and draws the whole strip shifted left by that frame's
   * x. For '7' in the small strip the 4x7 clip sits at x and the strip is drawn at x - 28, so only
   * frame 7 shows.
   */
  private void drawDigit(Graphics g, char c, int x, int y, int which) {
    switch(which) {
    case 1:
      digitIndex = digitOf(c);
      g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenWidth);
      g.setClip(x, y, digitWidths[digitIndex], digitHeight);
      g.drawImage(digitImage, x - digitXs[digitIndex], y, Graphics.TOP | Graphics.LEFT);
      // The clip is reset after each digit, so later drawing is not limited to the last digit's
      // rectangle.
      g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenWidth);
      return;
    case 2:
      digitIndex = digitOf(c);
      g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenWidth);
      g.setClip(x, y, bigDigitWidths[digitIndex], bigDigitHeight);
      g.drawImage(freezeDigitsImage, x - bigDigitXs[digitIndex], y, Graphics.TOP | Graphics.LEFT);
      g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenWidth);
      break;
    default:
      break;
    }
  }

  /**
   * Loads each image only while its field is still null, so calling this again costs nothing for
   * images already loaded. An IOException stops the rest of the list, leaves those fields null and
   * is only printed.
   */
  public final void loadImages() {
    try {
      if(logoImage == null) {
        logoImage = Image.createImage("/ingamemenulogo.png");
      }
      if(digitImage == null) {
        digitImage = Image.createImage("/digital_number.png");
      }
      if(freezeDigitsImage == null) {
        freezeDigitsImage = Image.createImage("/digits_Freeze.png");
      }
      if(bonusImage == null) {
        bonusImage = Image.createImage("/bonus.png");
      }
      if(freezeImage == null) {
        freezeImage = Image.createImage("/freeze.png");
      }
      if(flamingWordTile == null) {
        flamingWordTile = Image.createImage("/flaming_word_tile.png");
      }
      if(confettiImage == null) {
        confettiImage = Image.createImage("/confetti.png");
      }
      if(bossLogoImage == null) {
        bossLogoImage = Image.createImage("/boss_logo.png");
      }
      if(tutorialArrowImage == null) {
        tutorialArrowImage = Image.createImage("/arrowTutorial.png");
      }
      if(youWinBackground == null) {
        youWinBackground = Image.createImage("/youwin_bg.png");
      }
      if(youWinText == null) {
        youWinText = Image.createImage("/youwin_txt.png");
      }
      if(chapterImage == null) {
        chapterImage = Image.createImage("/ch1.png");
      }
      if(cFlashImage == null) {
        cFlashImage = Image.createImage("/c_flash.png");
      }
      if(freezeWordImage == null) {
        freezeWordImage = Image.createImage("/freeze_word.png");
      }
      if(glowingWordImage == null) {
        glowingWordImage = Image.createImage("/glowing_word.png");
      }
      if(goalWordImage == null) {
        goalWordImage = Image.createImage("/goal_word.png");
      }
      if(cursorImage == null) {
        cursorImage = Image.createImage("/curser.png");
      }
      if(footballImage == null) {
        footballImage = Image.createImage("/football_small.png");
      }
    }
    catch(IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Draws the team backdrop: either two band images and a coloured middle band, or, on a bonus
   * section outside the tutorial and when not forced, a black screen with the words-progress
   * header. The middle band is filled afterwards in both cases.
   */
  private void drawTeamBackground(Graphics g, int team, boolean forced) {
    if(!forced) {
      if(midlet.canvas.sectionType == 6 && !tutorialActive) {
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        drawWordsProgress(g);
      } else {
        // Needs bandImages[team] to exist; the board also passes 5 for podium and 6 for bonus
        // sections.
        g.drawImage(midlet.canvas.fontManager.bandImages[team], 0, bandTopY, Graphics.TOP | Graphics.LEFT);
        g.drawImage(midlet.canvas.fontManager.bandImages[team], 0, bandBottomY, Graphics.TOP | Graphics.LEFT);
      }
    } else {
      g.drawImage(midlet.canvas.fontManager.bandImages[team], 0, bandTopY, Graphics.TOP | Graphics.LEFT);
      g.drawImage(midlet.canvas.fontManager.bandImages[team], 0, bandBottomY, Graphics.TOP | Graphics.LEFT);
    }
    // Each team 0..4 gets its own band colour and 5 and 6 get black. Any other team keeps the
    // colour last set on g.
    switch(team) {
    case 0:
      g.setColor(11141120);
      break;
    case 1:
      g.setColor(351141);
      break;
    case 2:
      g.setColor(6723840);
      break;
    case 3:
      g.setColor(4211009);
      break;
    case 4:
      g.setColor(13212416);
      break;
    case 5:
    case 6:
      g.setColor(0);
      break;
    default:
      break;
    }
    g.fillRect(0, bandY, GameCanvas.screenWidth, bandHeight);
  }

  /**
   * Black message band across the screen, with a band image centred on its top and bottom edges.
   * With screenHeight 128 it starts at 64 - 4 - 8 = 52 and is 24 high. While the canvas is in
   * state 4 and this screen is not 11, it becomes 48 high from y 45.
   */
  public final void drawBottomBand(Graphics g) {
    int top = GameCanvas.screenHeight / 2 - 4 - 8;
    int height;
    if(GameCanvas.screenState == 4 && screenState != 11) {
      height = 48;
      top = 45;
    } else {
      height = 24;
    }
    // Taking away half the image height centres each edge image on its band edge.
    int upperY = top - (midlet.canvas.fontManager.bandImages[5].getHeight() >> 1);
    int lowerY = top + height - (midlet.canvas.fontManager.bandImages[5].getHeight() >> 1);
    g.drawImage(midlet.canvas.fontManager.bandImages[5], 0, upperY, Graphics.TOP | Graphics.LEFT);
    g.drawImage(midlet.canvas.fontManager.bandImages[5], 0, lowerY, Graphics.TOP | Graphics.LEFT);
    g.setColor(0);
    g.fillRect(0, top, GameCanvas.screenWidth, height);
  }

  private void renderMenu(Graphics g) {
    renderOverlay(g, midlet.canvas.selectedOption);
  }

  /**
   * Bonus-section header: rounded bar, boss logo and "Words:found/total", where total is wordCount
   * - 1. It also sets timeLeftLabelY to 8, which moves the board timer for later frames.
   */
  private void drawWordsProgress(Graphics g) {

    timeLeftLabelY = 8;

    g.setColor(255, 0, 0);
    g.fillRoundRect(2, 4, 124, 17, 5, 5);

    g.drawImage(bossLogoImage, 64, 4, Graphics.TOP | Graphics.HCENTER);
    // A negative wordsFound gets an extra "0" in front of the count.
    if(midlet.canvas.wordsFound < 0) {
      midlet.canvas.textRenderer.drawAligned(g, midlet.canvas.fontManager.fonts[1],
              "Words:0" + midlet.canvas.wordsFound + "/" + (midlet.canvas.wordCount - 1), 75, 7, Graphics.TOP | Graphics.LEFT, 8);
      return;
    }
    midlet.canvas.textRenderer.drawAligned(g, midlet.canvas.fontManager.fonts[1], "Words:" + midlet.canvas.wordsFound + "/" + (midlet.canvas.wordCount - 1), 75, 7, Graphics.TOP | Graphics.LEFT, 8);
  }

  /**
   * Draws one board frame: header, team backdrop, grid lines, marks and selections, letters,
   * effects, ticker, cursor, flame bars, sparkle and freeze. The active overlay and any popups
   * come after that. The whole body is inside a catch, so an exception drops the rest of the frame
   * and is only printed.
   */
  private void renderGameBoard(Graphics g) {
    g.setColor(255, 255, 255);
    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    try {
      // Grid origin; lines and cell fills start one pixel left of canvas.gridX.
      int left = midlet.canvas.gridX - 1;
      int top = midlet.canvas.gridY;
      // Letters start at fixed screen positions (x 22, y 25) and step by cellSize, whatever gridX
      // and gridY are.
      int letterY = 25;
      // When both stopAutoHintRequested and halfwayShown are set, the whole board is skipped and
      // only the frame counter and overlays below run.
      if(!midlet.canvas.stopAutoHintRequested || !midlet.canvas.halfwayShown) {
        if(midlet.canvas.sectionType == 5 && !tutorialActive) {
          g.setColor(0);
          g.fillRect(0, podiumBoxY, GameCanvas.screenWidth, 235);
          g.setColor(38, 38, 38);
          g.drawRect(1, podiumBoxY + 1, GameCanvas.screenWidth - 2, 233);
        }
        // Non-bonus sections and the tutorial get the black header box with the logo, centred in
        // play and placed at the left in the tutorial.
        if(midlet.canvas.sectionType != 6 || tutorialActive) {
          g.setColor(0);
          g.fillRoundRect(6, 1, 116, 24, 5, 5);
          if(!tutorialActive) {
            g.drawImage(logoImage, GameCanvas.centerX, 2, Graphics.TOP | Graphics.HCENTER);
          } else {
            g.drawImage(logoImage, 10, 2, Graphics.TOP | Graphics.LEFT);
          }
        }
        if(midlet.canvas.sectionType == 5 && !tutorialActive) {
          g.setColor(3355443);
        } else {
          g.setColor(0);
        }
        // Background of the ticker bar at y 113; podium puzzles use a different colour than the
        // others.
        g.fillRect(0, 113, GameCanvas.screenWidth, 9);
        if(flameActive) {
          g.setColor(0);
          g.fillRect(0, flameBandY + 1, GameCanvas.screenWidth, 62);
        }
        // Background choice: the tutorial uses team 0's look, podium uses 5, bonus uses 6, and
        // every other section uses the selected team.
        if(tutorialActive) {
          drawTeamBackground(g, 0, false);
        } else if(midlet.canvas.sectionType == 5 && !tutorialActive) {
          drawTeamBackground(g, 5, false);
        } else if(midlet.canvas.sectionType == 6 && !tutorialActive) {
          drawTeamBackground(g, 6, false);
        } else {
          drawTeamBackground(g, midlet.menu.selectedTeam, false);
        }
        // Grid lines are drawn in a light colour on podium and bonus sections and black elsewhere.
        if(midlet.canvas.sectionType != 5 && midlet.canvas.sectionType != 6 || tutorialActive) {
          g.setColor(0);
        } else {
          g.setColor(15132390);
        }
        // grid lines
        for(int row = 0; row < midlet.canvas.gridRows + 1; row++) {
          // Inside each pass of the row loop all gridCols + 1 vertical lines are drawn, then one
          // horizontal line. Lines sit cellSize apart, so with cellSize 10 they fall at left, left
          // + 10, ... left + 100 for ten columns.
          for(int col = 0; col < midlet.canvas.gridCols + 1; col++) {
            g.drawLine(left + col * midlet.canvas.cellSize, top, left + col * midlet.canvas.cellSize,
                    top - 1 + (midlet.canvas.cellSize + 1) * (midlet.canvas.cellSize + 1));
          }
          g.drawLine(left, top + row * midlet.canvas.cellSize, left - 1 + (midlet.canvas.cellSize + 1) * (midlet.canvas.cellSize + 1),
                  top + row * midlet.canvas.cellSize);
        }
        // The countdown is drawn outside the tutorial, in the same blinking format as the clue
        // list but at timerX and timeLeftLabelY with seconds 16 pixels further right.
        if(!tutorialActive) {
          minutesLeft = midlet.canvas.timeLeft / 60;
          secondsLeft = midlet.canvas.timeLeft % 60;
          if(midlet.canvas.timeLeft < 10) {
            if(midlet.canvas.cursorOscillator % 2 == 0) {
              drawText(g, timerX, timeLeftLabelY, "0" + minutesLeft + ":", 1);
              if(secondsLeft < 10) drawText(g, timerX + 16, timeLeftLabelY, "0" + secondsLeft, 1);
              else drawText(g, timerX + 16, timeLeftLabelY, "" + secondsLeft, 1);
            }
          } else {
            drawText(g, timerX, timeLeftLabelY, "0" + minutesLeft + ":", 1);
            if(secondsLeft < 10) drawText(g, timerX + 16, timeLeftLabelY, "0" + secondsLeft, 1);
            else drawText(g, timerX + 16, timeLeftLabelY, "" + secondsLeft, 1);
          }
          // Podium shows its label top left. Normal play shows the 1-based puzzle number out of
          // 15. Timed mode shows no label.
          if(midlet.canvas.sectionType == 5 && !tutorialActive) {
            midlet.canvas.textRenderer.drawAligned(g, midlet.canvas.fontManager.headerFonts[1], "PODIUM", 32, 5, Graphics.TOP | Graphics.HCENTER, 11);
          } else if(!midlet.canvas.timedMode) {
            midlet.canvas.textRenderer.drawAligned(g, midlet.canvas.fontManager.fonts[1], (midlet.canvas.puzzleIndex + 1) + " / 15", 32, 5, Graphics.TOP | Graphics.HCENTER, 9);
          }
        } else if(tutorialActive && tutorialStep >= 8 && !tutorialWaitingInput) {
          // From tutorial step 8, unless the skip prompt is showing, four cells from highlightBox
          // rightwards are blacked out. paint draws the tutorial step after this, so the box
          // values are those set on the previous frame.
          for(int i = 0; i < 4; i++) {
            g.setColor(0);
            g.fillRect(highlightBoxX + i * midlet.canvas.cellSize, highlightBoxY, midlet.canvas.cellSize, midlet.canvas.cellSize);
          }
        }
        // Walks every cell, row by row, layering user marks, selection fills, the flame tile, hint
        // outlines and then the letter.
        for(int row = 0; row < midlet.canvas.gridRows; row++) {
          int letterX = 22;
          for(int col = 0; col < midlet.canvas.gridCols; col++) {
            // Cells the player has marked get a small rounded dot coloured by section type; types
            // 1 to 4 have their own colours, and type 0 (and the tutorial) a default one.
            if(midlet.canvas.userMarks[row][col] == 1 && !tutorialActive) {
              if(midlet.canvas.sectionType == 5 && !tutorialActive) {
                g.setColor(6710886);
              } else if(midlet.canvas.sectionType != 0 && !tutorialActive) {
                if(midlet.canvas.sectionType == 1) {
                  g.setColor(210787);
                } else if(midlet.canvas.sectionType == 2) {
                  g.setColor(4021248);
                } else if(midlet.canvas.sectionType == 3) {
                  g.setColor(7957369);
                } else if(midlet.canvas.sectionType == 4) {
                  g.setColor(7953664);
                } else {
                  g.setColor(0);
                }
              } else {
                g.setColor(6684672);
              }
              g.fillRoundRect(left + 1 + col * midlet.canvas.cellSize, top + 1 + row * midlet.canvas.cellSize, 7, 7, 5, 5);
            }
            // Cells in the current selection are coloured by team. After a match the square fill
            // appears only once canvas.waitCount is above 1; before a match the same rounded dot
            // as the marks is drawn.
            if(midlet.canvas.selectedCells[row][col] && !tutorialActive) {
              if(midlet.canvas.matchFound) {
                if(midlet.canvas.waitCount > 1) {
                  if(midlet.menu.selectedTeam == 5 && !tutorialActive) {
                    g.setColor(6710886);
                  } else if(midlet.menu.selectedTeam != 0 && !tutorialActive) {
                    if(midlet.menu.selectedTeam == 1) {
                      g.setColor(351141);
                    } else if(midlet.menu.selectedTeam == 2) {
                      g.setColor(6723840);
                    } else if(midlet.menu.selectedTeam == 3) {
                      g.setColor(4211009);
                    } else if(midlet.menu.selectedTeam == 4) {
                      g.setColor(13212416);
                    }
                  } else {
                    g.setColor(11141120);
                  }
                  g.fillRect(left + 3 + col * midlet.canvas.cellSize, top + 2 + row * midlet.canvas.cellSize, 8, 8);
                }
              } else {
                if(midlet.menu.selectedTeam == 5 && !tutorialActive) {
                  g.setColor(6710886);
                } else if(midlet.menu.selectedTeam != 0 && !tutorialActive) {
                  if(midlet.menu.selectedTeam == 1) {
                    g.setColor(210787);
                  } else if(midlet.menu.selectedTeam == 2) {
                    g.setColor(4021248);
                  } else if(midlet.menu.selectedTeam == 3) {
                    g.setColor(7957369);
                  } else if(midlet.menu.selectedTeam == 4) {
                    g.setColor(7953664);
                  } else {
                    g.setColor(0);
                  }
                } else {
                  g.setColor(6684672);
                }
                g.fillRoundRect(left + 1 + col * midlet.canvas.cellSize, top + 1 + row * midlet.canvas.cellSize, 7, 7, 5, 5);
              }
            }
            // When the flame word is solved and the flame has ended, cells with pattern value 2
            // get the flaming tile. flameWordIndex must be a valid index into correctFlags.
            if(midlet.canvas.markPattern[row][col] == 2 && !flameActive && midlet.canvas.correctFlags[flameWordIndex] && !tutorialActive) {
              g.drawImage(flamingWordTile, left + col * midlet.canvas.cellSize, top + row * midlet.canvas.cellSize, Graphics.TOP | Graphics.LEFT);
            }
            // Hints flash on every third hintTimer value. With hintVisible every cell is outlined;
            // otherwise only cells in wordCells, which is indexed column first.
            if(midlet.canvas.hintActive && midlet.canvas.hintTimer % 3 == 0) {
              if(midlet.canvas.hintVisible) {
                g.setColor(255, 255, 255);
                g.drawRect(left + col * midlet.canvas.cellSize, top + row * midlet.canvas.cellSize, midlet.canvas.cellSize, midlet.canvas.cellSize);
              } else if(midlet.canvas.wordCells[col][row]) {
                g.setColor(255, 255, 255);
                g.drawRect(left + col * midlet.canvas.cellSize, top + row * midlet.canvas.cellSize, midlet.canvas.cellSize, midlet.canvas.cellSize);
              }
            }
            // Draws the cell's letter from the first character of its grid string. The clip reset
            // afterwards stops the glyph clip from affecting the next cell.
            midlet.canvas.textRenderer.drawGlyph(g, midlet.canvas.fontManager.letterFonts[1], midlet.canvas.gridLetters[row][col].charAt(0), letterX, letterY, 8);
            g.setClip(0, 0, 128, 128);
            g.setColor(255, 255, 255);
            letterX += midlet.canvas.cellSize;
          }
          letterY += midlet.canvas.cellSize;
        }
        // While armed, a new random cell is chosen every frame until one is drawn.
        if(highlightActive) {
          highlightRow = midlet.canvas.randomByte(10);
          highlightCol = midlet.canvas.randomByte(10);
        }
        // The outline is drawn only on an even oscillator tick and an unmarked cell. Drawing
        // disarms the highlight, and the sixth draw re-arms it straight away.
        if(midlet.canvas.cursorOscillator % 2 == 0 && midlet.canvas.userMarks[highlightRow][highlightCol] == 0 && highlightActive) {
          highlightActive = false;
          g.setColor(255, 255, 255);
          g.drawRect(left + highlightCol * midlet.canvas.cellSize, top + highlightRow * midlet.canvas.cellSize, midlet.canvas.cellSize, midlet.canvas.cellSize);
          highlightTicks++;
          if(highlightTicks > 5) {
            highlightTicks = 0;
            highlightActive = true;
          }
        }
        // scrolling word ticker along the bottom bar
        midlet.canvas.tickerCount = 7;
        // The shared scroll offset moves 3 pixels left every frame and becomes the x of the first
        // ticker word.
        midlet.canvas.tickerX = midlet.canvas.scrollOffset -= 3;
        midlet.canvas.tickerWord = midlet.canvas.displayedClueIndex;
        // Timed bonus rounds of teams 2 and 4 recolour the ticker bar.
        if(midlet.canvas.timedMode && midlet.canvas.sectionType == 6 && midlet.menu.selectedTeam == 2 && !tutorialActive) {
          g.setColor(4021248);
          g.fillRect(0, 113, GameCanvas.screenWidth, 9);
        } else if(midlet.canvas.timedMode && midlet.canvas.sectionType == 6 && midlet.menu.selectedTeam == 4 && !tutorialActive) {
          g.setColor(7953664);
          g.fillRect(0, 113, GameCanvas.screenWidth, 9);
        }
        // In timed mode team 0 shows only the current clue, by sequenceCount, while clues remain.
        // Team 1 shows the clue chosen through remainingClues[remainingIndex].
        if(midlet.canvas.timedMode && midlet.menu.selectedTeam == 0 && !tutorialActive) {
          if(midlet.canvas.sequenceCount < midlet.canvas.wordCount - 1) {
            midlet.canvas.textRenderer.drawAligned(g, midlet.canvas.fontManager.fonts[2], midlet.canvas.clueTexts[midlet.canvas.sequenceCount], GameCanvas.centerX, 115, Graphics.TOP | Graphics.HCENTER, 9);
          }
        } else if(midlet.canvas.timedMode && midlet.menu.selectedTeam == 1 && !tutorialActive) {
          if(midlet.canvas.remainingClues != null) {
            midlet.canvas.textRenderer.drawAligned(g, midlet.canvas.fontManager.fonts[2], midlet.canvas.clueTexts[midlet.canvas.remainingClues[midlet.canvas.remainingIndex]], GameCanvas.centerX, 115, Graphics.TOP | Graphics.HCENTER, 9);
          }
        } else if(!tickerHidden) {
          // Otherwise up to seven words are laid out from tickerX, each placed after the measured
          // width of the one before plus canvas.scrollSpeed as a gap.
          for(int i = 0; i < midlet.canvas.tickerCount; i++) {
            if(!tutorialActive) {
              // The word index wraps to 0 at the end of the clue list, or one before the end of
              // the tutorial word list.
              if(midlet.canvas.tickerWord >= midlet.canvas.clueTexts.length) {
                midlet.canvas.tickerWord = 0;
              }
            } else if(midlet.canvas.tickerWord >= midlet.canvas.tutorialWords.length - 1) {
              midlet.canvas.tickerWord = 0;
            }
            // Index wordCount - 1 is skipped: it is not drawn and adds no width, but it still
            // counts as one of the seven steps.
            if(midlet.canvas.tickerWord != midlet.canvas.wordCount - 1) {
              if(tutorialActive) {
                if(tutorialStep <= 2) {
                  midlet.canvas.textRenderer.drawAligned(g, midlet.canvas.fontManager.fonts[1], midlet.canvas.tutorialWords[midlet.canvas.tickerWord], midlet.canvas.tickerX, 115, Graphics.TOP | Graphics.LEFT, 9);
                }
              } else if(!midlet.canvas.correctFlags[midlet.canvas.tickerWord]) {
                // Unsolved words use font 1, except the active flame word, which uses font 2. Team
                // 2's bonus round shows squadNames in place of the clues, and team 3's bonus round
                // shows no unsolved text.
                if(flameActive && midlet.canvas.tickerWord == flameWordIndex) {
                  midlet.canvas.textRenderer.drawAligned(g, midlet.canvas.fontManager.fonts[2], midlet.canvas.clueTexts[flameWordIndex], midlet.canvas.tickerX, 115, Graphics.TOP | Graphics.LEFT, 9);
                } else if(midlet.canvas.sectionType == 6 && midlet.menu.selectedTeam == 2 && !tutorialActive) {
                  midlet.canvas.textRenderer.drawAligned(g, midlet.canvas.fontManager.fonts[1], midlet.canvas.squadNames[midlet.canvas.tickerWord], midlet.canvas.tickerX, 115, Graphics.TOP | Graphics.LEFT, 9);
                } else {
                  if(midlet.canvas.sectionType == 6 && midlet.menu.selectedTeam != 3 && !tutorialActive) {
                    midlet.canvas.textRenderer.drawAligned(g, midlet.canvas.fontManager.fonts[1], midlet.canvas.clueTexts[midlet.canvas.tickerWord], midlet.canvas.tickerX, 115, Graphics.TOP | Graphics.LEFT, 9);
                  }
                  if(midlet.canvas.sectionType != 6) {
                    midlet.canvas.textRenderer.drawAligned(g, midlet.canvas.fontManager.fonts[1], midlet.canvas.clueTexts[midlet.canvas.tickerWord], midlet.canvas.tickerX, 115, Graphics.TOP | Graphics.LEFT, 9);
                  }
                }
              } else if(midlet.canvas.sectionType == 6 && midlet.menu.selectedTeam == 2 && !tutorialActive) {
                // Solved words use the team's own font, fonts[selectedTeam + 3], so fonts must
                // hold at least selectedTeam + 4 entries.
                midlet.canvas.textRenderer.drawAligned(g, midlet.canvas.fontManager.fonts[midlet.menu.selectedTeam + 3], midlet.canvas.squadNames[midlet.canvas.tickerWord], midlet.canvas.tickerX, 115,
                        Graphics.TOP | Graphics.LEFT, 9);
              } else {
                midlet.canvas.textRenderer.drawAligned(g, midlet.canvas.fontManager.fonts[midlet.menu.selectedTeam + 3], midlet.canvas.clueTexts[midlet.canvas.tickerWord], midlet.canvas.tickerX, 115,
                        Graphics.TOP | Graphics.LEFT, 9);
              }
              // A football is drawn ballOffset pixels left of each word that had text drawn for
              // it; the tutorial shows it only in steps 0..2.
              if(!tutorialActive) {
                if(midlet.canvas.sectionType == 6 && midlet.menu.selectedTeam != 3 && !tutorialActive) {
                  g.drawImage(footballImage, midlet.canvas.tickerX - midlet.canvas.ballOffset, 113, Graphics.TOP | Graphics.LEFT);
                }
                if(midlet.canvas.sectionType != 6) {
                  g.drawImage(footballImage, midlet.canvas.tickerX - midlet.canvas.ballOffset, 113, Graphics.TOP | Graphics.LEFT);
                }
              } else if(tutorialActive && tutorialStep <= 2) {
                g.drawImage(footballImage, midlet.canvas.tickerX - midlet.canvas.ballOffset, 113, Graphics.TOP | Graphics.LEFT);
              }
              // The next word's x is this word's x plus its measured width and the scroll gap,
              // measured in the same word list the text came from.
              if(tutorialActive) {
                midlet.canvas.tickerX = midlet.canvas.tickerX + midlet.canvas.textRenderer.measureWidth(midlet.canvas.tutorialWords[midlet.canvas.tickerWord], 9) + midlet.canvas.scrollSpeed;
              } else if(midlet.canvas.sectionType == 6 && midlet.menu.selectedTeam == 2 && !tutorialActive) {
                midlet.canvas.tickerX = midlet.canvas.tickerX + midlet.canvas.textRenderer.measureWidth(midlet.canvas.squadNames[midlet.canvas.tickerWord], 9) + midlet.canvas.scrollSpeed;
              } else {
                midlet.canvas.tickerX = midlet.canvas.tickerX + midlet.canvas.textRenderer.measureWidth(midlet.canvas.clueTexts[midlet.canvas.tickerWord], 9) + midlet.canvas.scrollSpeed;
              }
            }
            midlet.canvas.tickerWord++;
          }
        }
        // Draws the cursor at the cursor position (shifted 2 left and 1 up), plus a frame at the
        // selection start while selecting.
        if(!tutorialActive) {
          GameCanvas.drawFrame(g, cursorImage, 10, 11, midlet.canvas.cursorX - 2, midlet.canvas.cursorY - 1, 0);
          if(midlet.canvas.selecting) {
            g.setClip(0, 0, 128, 128);
            GameCanvas.drawFrame(g, cursorImage, 11, 11, left - 1 + (midlet.canvas.selStartCol - 1) * midlet.canvas.cellSize,
                    top - 1 + (midlet.canvas.selStartRow - 1) * midlet.canvas.cellSize, 1);
          }
          // Draws the cursor again with a frame picked by cursorBlink parity, on top of the first
          // draw, so it flickers.
          cursorBlink++;
          if(cursorBlink % 2 == 0) {
            GameCanvas.drawFrame(g, cursorImage, 10, 11, midlet.canvas.cursorX - 2, midlet.canvas.cursorY - 1, 0);
          } else {
            GameCanvas.drawFrame(g, cursorImage, 11, 11, midlet.canvas.cursorX - 2, midlet.canvas.cursorY - 1, 1);
          }
          // Once the start cell is marked, a line is drawn from the start cell's centre to the
          // centre of the cursor cell. It is drawn twice one pixel apart, so it is two pixels
          // thick.
          if(midlet.canvas.selecting && midlet.canvas.startMarked) {
            g.setColor(225, 204, 51);
            g.drawLine(midlet.canvas.selCenterX, midlet.canvas.selCenterY, midlet.canvas.cursorX + midlet.canvas.cellSize / 2, midlet.canvas.cursorY + midlet.canvas.cellSize / 2);
            g.drawLine(midlet.canvas.selCenterX, midlet.canvas.selCenterY + 1, midlet.canvas.cursorX + midlet.canvas.cellSize / 2, midlet.canvas.cursorY + midlet.canvas.cellSize / 2);
          }
        }
        // While the flame runs, the stage clock moves on once per frame and bar columns are drawn
        // every 5 pixels. Each column gets a random pulse counter, so neighbouring columns flicker
        // out of step.
        if(flameActive) {
          updateStageFlags((byte) 30);
          for(int i = 0; i < GameCanvas.screenWidth - 4; i++) {
            timedCycle = midlet.canvas.randomByte(7);
            drawRedBars(g, i * 5, timedCycle);
          }
        }
        if(showSparkle && !tutorialActive) {
          drawSparkle(g);
        }
        if(freezeOverlayActive && !tutorialActive) {
          drawFreezeOverlay(g);
        }
      }
      // Counts 1..10 and goes back to 0 on reaching 10.
      frameCounter++;
      if(frameCounter != 5 && frameCounter == 10) {
        frameCounter = 0;
      }
      // Outside the tutorial the overlay picked by canvas.selectedOption is drawn on top of the
      // board.
      if(!tutorialActive) {
        renderOverlay(g, midlet.canvas.selectedOption);
      }
      // With no overlay and no canvas popup, the clue popup shows. After 40 ticks it clears
      // cluesShown, and that ends the input block in keyPressed.
      if(midlet.canvas.selectedOption == -1 && cluesShown && !midlet.canvas.popupActive && !tutorialActive) {
        cluesTicks++;
        if(cluesTicks > 40) {
          cluesShown = false;
          cluesTicks = 0;
        }
        drawLevelPopup(g);
      }
      // A canvas popup shows the team's line of the current message row on the black band.
      if(midlet.canvas.popupActive && midlet.canvas.selectedOption == -1 && !tutorialActive) {
        drawBottomBand(g);
        drawMessageLabel(g, midlet.menu.selectedTeam, 1);
      }
    } catch(Exception e) {
      // Exceptions from drawing are printed and the frame is left part-drawn.
      e.printStackTrace();
    }
  }

  /**
   * Clue popup: black band plus the clue lines that canvas.showNextClues laid out, drawn at
   * goalTextY with the large header font.
   */
  private void drawLevelPopup(Graphics g) {
    drawBottomBand(g);
    midlet.canvas.textRenderer.drawLines(g, GameCanvas.centerX, goalTextY, midlet.canvas.fontManager.headerFonts[1], Graphics.TOP | Graphics.LEFT, 11);
  }

  /**
   * Puts the stripe wipe back to its start: phase 0, band closed, every stripe empty, and colours
   * alternating dark (even slots) and light (odd slots).
   */
  public final void resetStripes() {
    stripeMode = 0;
    stripeCount = 0;
    for(byte b = 0; b < 10; b++) {
      if(b % 2 == 0) {
        stripeColors[b] = darkGreyColor;
      } else {
        stripeColors[b] = greyColor;
      }
      stripeHeights[b] = 0;
    }
  }

  /**
   * Grey band centred on the screen, stripeUnit * stripeCount high. With stripeCount 5 on a
   * 128-high screen it spans y 39 to 89.
   */
  private void drawStripeBand(Graphics g) {
    g.setColor(greyColor);
    g.fillRect(0, (GameCanvas.screenHeight >> 1) - (stripeUnit * stripeCount >> 1), GameCanvas.screenWidth, stripeUnit * stripeCount);
  }

  /**
   * Draws one coloured bar pair per 24-pixel column using the current stripeHeights, then the
   * message line on top. Only the first stripeColumns slots are used: with a 128-wide screen that
   * is 128 / 24 + 1 = 6 of the 10.
   */
  private void drawStripes(Graphics g) {
    stripeColumns = GameCanvas.screenWidth / 24 + 1;
    for(byte b = 0; b < stripeColumns; b++) {
      stripeTicks++;
      g.setColor(stripeColors[b]);
      // The band edges are worked out again every column because stripeCount may change between
      // frames. With count 5 on a 128 screen, stripeBottom is 89 and bottomGap is 39.
      stripeTop = (GameCanvas.screenHeight >> 1) - (stripeUnit * stripeCount >> 1) - stripeHeights[b];
      stripeBottom = (GameCanvas.screenHeight >> 1) + (stripeUnit * stripeCount >> 1);
      bottomGap = GameCanvas.screenHeight - stripeBottom;
      stripeX = b * 24;
      // Opening phase: each column's bars grow away from the band, the upper one ending at the
      // band top and the lower one starting at the band bottom.
      if(stripeMode == 1) {
        g.fillRect(stripeX, stripeTop, 24, stripeHeights[b]);
        g.fillRect(stripeX, stripeBottom, 24, stripeHeights[b]);
      } else {
        int upperY = 0;
        int lowerY = 0;
        int upperHeight = 0;
        int lowerHeight = 0;
        // Closing phase, left half (slots 0..4): bars hang from the screen top and rise from the
        // screen bottom. lowerY reduces to screenHeight - height.
        if(b < stripeHeights.length >> 1) {
          upperHeight = stripeHeights[b];
          upperY = 0;
          lowerY = stripeBottom + (GameCanvas.screenHeight - (stripeBottom + stripeHeights[b]));
          lowerHeight = stripeHeights[b];
        } else if(b >= stripeHeights.length >> 1) {
          // Right half: upperY reduces to band top - height, so these bars stay attached to the
          // band edges.
          upperY = stripeTop + ((GameCanvas.screenHeight >> 1) - (stripeUnit * stripeCount >> 1) - (stripeTop + stripeHeights[b]));
          upperHeight = stripeHeights[b];
          lowerHeight = stripeHeights[b];
          lowerY = stripeBottom;
        }
        g.fillRect(stripeX, upperY, 24, upperHeight);
        g.fillRect(stripeX, lowerY, 24, lowerHeight);
        // When slot 4 has shrunk to zero or below, the wipe moves to phase 4 and updateStripes
        // starts closing the band.
        if(stripeHeights[4] <= 0) {
          stripeMode = 4;
        }
      }
    }
    drawMessageLabel(g, messageTier, 0);
  }

  /**
   * Moves the stripe wipe one step per call. Phase 0 opens the band one unit at a time up to 5.
   * Phase 1 grows the stripes. Phase 2 shrinks them with mirrored halves. Phase 4 closes the band
   * and then ends the overlay.
   */
  public final void updateStripes() {
    switch(stripeMode) {
    case 0:
      if(stripeCount < 5) {
        stripeCount++;
        return;
      }
      stripeMode = 1;
      return;
    case 1:
      // Each call moves every height one slot right and grows the head by 34 up to 136. The head
      // goes 34, 68, 102, 136, so slot 8 first reaches 136 on the twelfth call, which is the point
      // where updateGame stops ignoring input.
      stripeHeights = shiftStripes(stripeHeights, 0, stripeHeights.length);
      return;
    case 2:
      try {
        // Only the first half is shifted and shrunk. It is then copied back and mirrored onto the
        // second half, so slots 9..5 match slots 0..4.
        int[] half = shiftStripes(stripeHeights, 0, stripeHeights.length >> 1);
        System.arraycopy(half, 0, stripeHeights, 0, half.length);
        // mirror the first half onto the second
        for(int i = 0; i < half.length; i++) {
          stripeHeights[stripeHeights.length - 1 - i] = half[i];
        }
        return;
      } catch(Exception e) {
        break;
      }
    case 4:
      if(stripeCount > 0) {
        stripeCount--;
        return;
      }
      // Once the band has closed, selectedOption -1 removes the overlay and the board shows again.
      midlet.canvas.selectedOption = -1;
      return;
    default:
      break;
    }
  }

  /**
   * Returns a copy of source[offset .. offset + length) moved one slot toward the end, with slot 0
   * kept and then changed by phase. Phase 1 grows it by 34 while it is at most 102. Phase 2
   * shrinks it by bottomGap / 2 while positive.
   */
  private int[] shiftStripes(int[] source, int offset, int length) {
    int[] shifted = new int[length];
    System.arraycopy(source, offset, shifted, 0, shifted.length);
    for(int i = length - 1; i > 0; i--) {
      shifted[i] = shifted[i - 1];
    }
    if(stripeMode == 1) {
      if(shifted[0] <= 102) {
        shifted[0] += 34;
      }
    } else if(stripeMode == 2 && shifted[0] > 0) {
      // With bottomGap 39 a head starting at 39 goes 20, 1, then -18. Heights can end up negative,
      // which is what lets drawStripes see slot 4 at or below zero.
      shifted[0] -= bottomGap >> 1;
    }
    return shifted;
  }

  /**
   * Draws the overlay named by canvas.selectedOption. 0 is the canvas columns, 1 to 4 are power-up
   * popups, 6 is the stripe wipe and 7 the canvas transition. Other values, including -1, draw
   * nothing.
   */
  public final void renderOverlay(Graphics g, int overlay) {
    switch(overlay) {
    case 0:
      midlet.canvas.drawColumns(g);
      return;
    case 1:
      // The power-up popups appear only on the board while the canvas is in state 4.
      if(screenState == 1 && GameCanvas.screenState == 4) {
        drawPowerupPopup(g, "Fire up with flaming word", midlet.canvas.flamingWord, midlet.canvas.popupStyle);
        return;
      }
      break;
    case 2:
      if(screenState == 1 && GameCanvas.screenState == 4) {
        drawPowerupPopup(g, "Freezing bonus time", freezeWordImage, midlet.canvas.popupStyle);
        return;
      }
      break;
    case 3:
      if(screenState == 1 && GameCanvas.screenState == 4) {
        drawPowerupPopup(g, "Spot the goal powerup", goalWordImage, midlet.canvas.popupStyle);
        return;
      }
      break;
    case 4:
      if(screenState == 1 && GameCanvas.screenState == 4) {
        drawPowerupPopup(g, "Use the glowing powerup", glowingWordImage, midlet.canvas.popupStyle);
        return;
      }
      break;
    case 6:
      drawStripeBand(g);
      // The grey band is always drawn; the stripes are added only in the opening and closing
      // phases.
      if(stripeMode != 1 && stripeMode != 2) {
        break;
      }
      drawStripes(g);
      return;
    case 7:
      midlet.canvas.drawTransition(g);
      break;
    default:
      break;
    }
  }

  /**
   * Ends a timed run: message row 0 with a random tier, timed mode off, then the team hand-off in
   * advanceAfterWin.
   */
  private void resetRunLevels() {
    midlet.gameScreen.messageRow = 0;
    midlet.gameScreen.messageTier = midlet.gameScreen.selectLevelTier(midlet.gameScreen.messageRow);
    midlet.canvas.timedMode = false;
    advanceAfterWin();
  }

  /**
   * Picks the message line (tier) for a message row and stores it in levelTier. Rows 0 and 9 pick
   * randomly through canvas.randomByte(3). Rows 1 and 2 compare elapsed time with fifths of
   * timeLeft, and the other listed rows give 0. Unlisted rows such as 14 and 16 return the
   * previous levelTier.
   */
  public final int selectLevelTier(int step) {
    switch(step) {
    case 0:
      levelTier = midlet.canvas.randomByte(3);
      break;
    case 1:
    case 2:
      // The thresholds are tested from the smallest up, using integer division. With timeLeft 100
      // and elapsed 30, 20 <= 30 gives tier 0. With elapsed 15 no threshold (20, 40, 60, 80, 100)
      // matches and levelTier stays unchanged.
      if(midlet.canvas.timeLeft / 5 <= midlet.canvas.elapsedTime) {
        levelTier = 0;
        break;
      }
      if(midlet.canvas.timeLeft / 5 * 2 <= midlet.canvas.elapsedTime) {
        levelTier = 1;
        break;
      }
      if(midlet.canvas.timeLeft / 5 * 3 <= midlet.canvas.elapsedTime) {
        levelTier = 2;
        break;
      }
      if(midlet.canvas.timeLeft / 5 * 4 <= midlet.canvas.elapsedTime) {
        levelTier = 3;
        break;
      }
      if(midlet.canvas.timeLeft / 5 * 5 <= midlet.canvas.elapsedTime) {
        levelTier = 4;
      }
      break;
    case 3:
      levelTier = 0;
      break;
    case 4:
      levelTier = 0;
      break;
    case 5:
      levelTier = 0;
      break;
    case 6:
      levelTier = 0;
      break;
    case 7:
      levelTier = 0;
      break;
    case 8:
      levelTier = 0;
      break;
    case 9:
      levelTier = midlet.canvas.randomByte(3);
      break;
    case 10:
      levelTier = 0;
      break;
    case 12:
    case 13:
      levelTier = 0;
      break;
    default:
      break;
    }
    return levelTier;
  }

  /**
   * Picks the soft-key label pair for the current screen and tutorial state through
   * canvas.drawSoftKeys. Tutorial step 0 and state 11 fall through to the pair (6, 6). Unlisted
   * states draw no labels.
   */
  public final void paintSoftKeys(Graphics g) {
    switch(screenState) {
    case 1:
      if(tutorialActive) {
        if(tutorialStep == 0) {
          break;
        }
        if(tutorialWaitingInput) {
          midlet.canvas.drawSoftKeys(g, 1, 3);
          return;
        }
        if(tutorialStep >= 8) {
          midlet.canvas.drawSoftKeys(g, 6, 5);
          return;
        }
        midlet.canvas.drawSoftKeys(g, 3, 5);
        return;
      }
      if(midlet.canvas.selectedOption == -1) {
        if(midlet.canvas.sectionType == 6) {
          if(midlet.menu.selectedTeam == 2) {
            midlet.canvas.drawSoftKeys(g, 4, 2);
            return;
          }
          midlet.canvas.drawSoftKeys(g, 4, 6);
          return;
        }
        midlet.canvas.drawSoftKeys(g, 4, 2);
        return;
      }
      return;
    case 2:
      midlet.canvas.drawSoftKeys(g, 1, 3);
      return;
    case 3:
      if(midlet.canvas.selectedOption == -1) {
        midlet.canvas.drawSoftKeys(g, 4, 5);
        return;
      }
      return;
    case 6:
      midlet.canvas.drawSoftKeys(g, 6, 0);
      return;
    case 11:
      break;
    default:
      return;
    }
    midlet.canvas.drawSoftKeys(g, 6, 6);
  }

  /**
   * Left soft key. It acts only with no overlay (-1) or during the stripe overlay (6). On the
   * board it retries after time-up, opens or confirms the tutorial skip prompt, or pauses to the
   * in-game menu. On the result screen it returns to the menu.
   */
  public final void handleLeftSoftKey() {
    if(midlet.canvas.selectedOption == -1 || midlet.canvas.selectedOption == 6) {
      switch(screenState) {
      case 1:
        // Board input is blocked while a canvas popup or the clue popup shows, except in the
        // tutorial.
        if(!midlet.canvas.popupActive && !cluesShown || tutorialActive) {
          // Retry after time-up: the stripes start closing from bottomGap. A timed run adds its
          // score and ends. Otherwise the same level restarts with a fresh timer.
          if(timeUp) {
            stripeMode = 2;
            for(int i = 0; i < stripeHeights.length; i++)
              stripeHeights[i] = bottomGap;

            midlet.canvas.wipeReverse = true;
            timeUp = false;
            if(midlet.canvas.timedMode) {
              midlet.canvas.timedMode = false;
              midlet.canvas.addLevelScore();
              resetRunLevels();
              return;
            }
            midlet.canvas.selectPressed = false;
            midlet.canvas.selectionBlocked = false;
            midlet.canvas.startLevel(false);
            midlet.canvas.halfwayShown = false;
            midlet.canvas.matchFound = false;
            midlet.canvas.selectPressed = false;
            midlet.canvas.setLevelTimer(midlet.menu.selectedTeam);
            midlet.canvas.soundManager.stop();
            return;
          }
          // In tutorial steps 1..7 the first press shows the skip prompt from text row 10 and
          // remembers the step to go back to.
          if(tutorialActive && tutorialStep > 0 && tutorialStep < 8 && !tutorialWaitingInput) {
            tutorialWaitingInput = true;
            savedTutorialStep = tutorialStep;
            midlet.canvas.textRenderer.altText = tutorialTexts[10][0];
            midlet.canvas.textRenderer.wrapAltText(GameCanvas.screenWidth - 9, 100, null, 9);
            return;
          }
          // A second press confirms the skip by jumping to step 9, which drawTutorialStep handles
          // on the next paint. Music restarts only if the tutorial was opened from the menu.
          if(tutorialActive && tutorialWaitingInput) {
            tutorialStep = 9;
            midlet.canvas.soundManager.stop();
            if(!tutorialFinished) {
              return;
            }
            if(midlet.canvas.soundEnabled) {
              midlet.canvas.soundManager.play((byte) 0);
              return;
            }
            break;
          }
          // Pausing needs more than one second left and no overlay. It opens menu 4 marked as
          // in-game, starts the cursor animation and saves the store; a failed save is ignored.
          if(!tutorialActive && midlet.canvas.timeLeft > 1) {
            if(midlet.canvas.selectedOption != -1) {
              return;
            }
            GameCanvas.screenState = 3;
            midlet.menu.screenState = 0;
            midlet.menu.currentMenu = 4;
            midlet.menu.selectedIndex[midlet.menu.currentMenu] = 0;
            midlet.menu.currentItems = midlet.menu.menuItems[midlet.menu.currentMenu];
            midlet.canvas.soundManager.stop();
            midlet.canvas.selectionLocked = false;
            midlet.menu.inGame = true;
            midlet.menu.updateResumeOption();
            midlet.menu.cursorCurrentX = midlet.menu.listX;
            midlet.menu.cursorX = midlet.menu.listX;
            midlet.menu.cursorTargetX = midlet.menu.getItemWidth(midlet.menu.selectedIndex[midlet.menu.currentMenu], 11);
            midlet.menu.scrollSpeed++;
            midlet.menu.scrollingUp = true;
            midlet.menu.animating = true;
            System.out.println(" midlet.menu.previous_selectionX------>" + midlet.menu.cursorCurrentX);
            try {
              midlet.store.save();
              return;
            } catch(Exception e) {
              return;
            }
          }
          break;
        }
        return;
      case 2:
        return;
      case 3:
        System.out.println("i m in LSK of u solve it " + midlet.canvas.soundEnabled);
        // From the result screen the left key also opens menu 4 and records progress as the next
        // puzzle number (puzzleIndex + 1) while puzzleIndex is under 15, then saves.
        GameCanvas.screenState = 3;
        midlet.menu.screenState = 0;
        midlet.menu.currentMenu = 4;
        midlet.menu.selectedIndex[midlet.menu.currentMenu] = 0;
        midlet.menu.currentItems = midlet.menu.menuItems[midlet.menu.currentMenu];
        midlet.canvas.soundManager.stop();
        if(midlet.canvas.puzzleIndex < 15) {
          midlet.menu.teamProgress[midlet.menu.selectedTeam] = midlet.canvas.puzzleIndex + 1;
        }
        midlet.menu.cursorX = midlet.menu.listX;
        midlet.menu.cursorTargetX = midlet.menu.getItemWidth(midlet.menu.selectedIndex[midlet.menu.currentMenu], 11);
        midlet.menu.scrollSpeed++;
        midlet.menu.scrollingUp = true;
        midlet.menu.animating = true;
        midlet.menu.inGame = true;
        midlet.menu.updateResumeOption();
        try {
          midlet.store.save();
          return;
        } catch(Exception e) {
          return;
        }
      case 6:
        return;
      case 8:
        // Stores the menu's current row and offset for its screen before the canvas returns to the
        // menu.
        midlet.menu.savedRows[midlet.menu.screenState] = midlet.menu.defaultRow;
        midlet.menu.savedOffsets[midlet.menu.screenState] = midlet.menu.lastState;
        GameCanvas.screenState = 3;
        midlet.canvas.textRenderer.separator = midlet.menu.textLines[midlet.menu.screenState][0];
        break;
      default:
        break;
      }
    }
  }

  /**
   * Clears per-puzzle effects and pending hints before a new puzzle: flame stages and bar pulses,
   * goal/glow/podium flags, the highlight, and the active overlay. updatePowerUps should run after
   * this, since this also turns flameEnabled off.
   */
  public final void resetPuzzleState() {
    roundDone = false;
    flameHintPending = false;
    flameEnabled = false;
    flameActive = false;
    timedCycle = 0;
    tutorialCycle = 0;
    barVisible1 = true;
    barVisible2 = true;
    barVisible3 = true;
    barVisible4 = true;
    barVisible5 = true;
    barVisible6 = true;
    barVisible7 = true;

    for(int i = 0; i < pulseTicks.length; i++)
      pulseTicks[i] = 0;

    midlet.canvas.goalUnlocked = false;

    messageShown = false;
    goalHintPending = false;
    levelComplete = false;
    glowHintPending = false;
    glowEnabled = false;
    podiumRequested = false;
    menuOverlayShown = false;
    podiumShown = false;
    midlet.canvas.selectedOption = -1;
    highlightActive = false;
  }

  /**
   * Lighter reset for the tutorial. It keeps goal and glow hints, podium and menu-overlay flags,
   * the overlay selection and the highlight as they are.
   */
  public final void resetTutorialState() {
    roundDone = false;
    flameEnabled = false;
    flameActive = false;
    timedCycle = 0;
    tutorialCycle = 0;
    barVisible1 = true;
    barVisible2 = true;
    barVisible3 = true;
    barVisible4 = true;
    barVisible5 = true;
    barVisible6 = true;
    barVisible7 = true;
    for(int i = 0; i < pulseTicks.length; i++)
      pulseTicks[i] = 0;

    midlet.canvas.goalUnlocked = false;
    messageShown = false;
    levelComplete = false;
    glowEnabled = false;
    flameHintPending = false;
  }

  /**
   * Turns on power-ups for the coming puzzle by team and 1-based puzzle number, and should be
   * called after resetPuzzleState. Puzzles without a fixed rule fall back to the counters: a
   * counter that has reached 2 is reset to 0 and its power-up is switched on.
   */
  public final void updatePowerUps(int team) {
    switch(team) {
    case 0:
      switch(midlet.canvas.puzzleIndex + 1) {
      // Puzzle 13 sets the flame hint and falls through, so 13, 14 and 15 all enable the flame.
      case 13:
        flameHintPending = true;
      case 14:
      case 15:
        flameEnabled = true;
        break;
      default:
        break;
      }
      return;
    case 1:
      switch(midlet.canvas.puzzleIndex + 1) {
      case 1:
      case 5:
      case 9:
        flameEnabled = true;
        return;
      case 11:
        midlet.canvas.goalUnlocked = true;
        goalHintPending = true;
        return;
      case 12:
      case 13:
        midlet.canvas.goalUnlocked = true;
        return;
      case 14:
        // Puzzle 14 for team 1 unlocks the goal only after exactly three goals. It does not fall
        // back to the counter rule.
        if(goalsScored == 3) {
          midlet.canvas.goalUnlocked = true;
          return;
        }
        break;
      default:
        if(flameCounter >= 2) {
          flameCounter = 0;
          flameEnabled = true;
          return;
        }
        break;
      }
      break;
    case 2:
      switch(midlet.canvas.puzzleIndex + 1) {
      case 1:
        glowHintPending = true;
        glowEnabled = true;
        return;
      case 2:
      case 7:
        midlet.canvas.goalUnlocked = true;
        return;
      case 5:
      case 9:
      case 13:
        glowEnabled = true;
        return;
      case 15:
        if(goalsScored == 2) {
          midlet.canvas.goalUnlocked = true;
          return;
        }
        break;
      default:
        // Teams 2 and 3 check both counters in the same call, so one puzzle can enable both flame
        // and glow.
        if(flameCounter >= 2) {
          flameCounter = 0;
          flameEnabled = true;
        }
        if(glowCounter >= 2) {
          glowCounter = 0;
          glowEnabled = true;
          return;
        }
        break;
      }
      break;
    case 3:
      switch(midlet.canvas.puzzleIndex + 1) {
      case 1:
      case 5:
      case 9:
      case 13:
        flameEnabled = true;
        return;
      case 2:
      case 7:
        return;
      case 3:
      case 8:
        midlet.canvas.goalUnlocked = true;
        return;
      case 15:
        glowEnabled = true;
        if(goalsScored == 2) {
          midlet.canvas.goalUnlocked = true;
          return;
        }
        break;
      default:
        if(flameCounter >= 2) {
          flameCounter = 0;
          flameEnabled = true;
        }
        if(glowCounter >= 2) {
          glowCounter = 0;
          glowEnabled = true;
          return;
        }
        break;
      }
      break;
    case 4:
      switch(midlet.canvas.puzzleIndex + 1) {
      case 1:
      case 5:
      case 9:
      case 13:
        midlet.canvas.goalUnlocked = true;
        return;
      case 2:
      case 6:
      case 10:
        flameEnabled = true;
        return;
      case 3:
      case 8:
      case 15:
        glowEnabled = true;
        return;
      default:
        if(flameCounter >= 2) {
          flameCounter = 0;
          flameEnabled = true;
        }
        if(goalCounter >= 2) {
          goalCounter = 0;
          midlet.canvas.goalUnlocked = true;
        }
        break;
      }
      break;
    default:
      break;
    }
  }

  /**
   * Right soft key. On the board it moves the tutorial forward, quits after time-up or opens the
   * clue list. On the result screen it goes to the goodie menu or the next puzzle. It also leaves
   * the clue list, text page and pause panel.
   */
  public final void handleRightSoftKey() {
    if(midlet.canvas.selectedOption == -1 || midlet.canvas.selectedOption == 6) {
      switch(screenState) {
      case 1:
        if(!midlet.canvas.popupActive && !cluesShown || tutorialActive) {
          try {
            // In the tutorial it resumes from the skip prompt or moves the step forward, then
            // loads that step's text, wrapped to the screen width less 9.
            if(tutorialActive) {
              if(tutorialWaitingInput) {
                tutorialWaitingInput = false;
                tutorialStep = savedTutorialStep;
                midlet.canvas.textRenderer.altText = tutorialTexts[tutorialStep][0];
                midlet.canvas.textRenderer.wrapAltText(GameCanvas.screenWidth - 9, 100, null, 9);
              } else if(tutorialStep < 6 && tutorialStep > 0) tutorialStep++;
              else if(tutorialStep == 6) {
                // Steps 6 and 7 move on only when the cursor sits three cells right and three down
                // from the grid origin (step 6), or six right and three down (step 7).
                if(midlet.canvas.cursorX == midlet.canvas.gridX + midlet.canvas.cellSize * 3 && midlet.canvas.cursorY == midlet.canvas.gridY + midlet.canvas.cellSize * 3) tutorialStep++;
              } else if(tutorialStep == 7) {
                if(midlet.canvas.cursorX == midlet.canvas.gridX + midlet.canvas.cellSize * 6 && midlet.canvas.cursorY == midlet.canvas.gridY + midlet.canvas.cellSize * 3) tutorialStep++;
              } else if(tutorialStep == 8) {
                tutorialStep++;
                midlet.canvas.soundManager.stop();

                if(tutorialFinished && midlet.canvas.soundEnabled)
                  midlet.canvas.soundManager.play((byte) 0);

              }

              midlet.canvas.textRenderer.altText = tutorialTexts[tutorialStep][0];
              midlet.canvas.textRenderer.wrapAltText(GameCanvas.screenWidth - 9, 100, null, 9);
              return;
            }
            // After time-up this key quits to the main menu. The team's progress stays at the
            // current puzzle and the game is no longer marked as in progress.
            if(timeUp) {
              stripeMode = 2;
              for(int i = 0; i < stripeHeights.length; i++)
                stripeHeights[i] = bottomGap;

              midlet.canvas.wipeReverse = true;
              GameCanvas.screenState = 3;
              midlet.menu.screenState = 0;
              midlet.menu.currentMenu = 0;
              midlet.menu.currentItems = midlet.menu.menuItems[midlet.menu.currentMenu];
              midlet.menu.teamProgress[midlet.menu.selectedTeam] = midlet.canvas.puzzleIndex;
              midlet.menu.inGame = false;
              midlet.menu.updateResumeOption();
              midlet.canvas.wipeReverse = true;
              timeUp = false;
              break;
            }
            // This reduces to: in timed mode, return unless the team is 2 or 4 and no popup shows.
            // So only those teams can open the clue list during a timed round.
            if(midlet.canvas.timedMode && (!midlet.canvas.timedMode || midlet.menu.selectedTeam != 2 && midlet.menu.selectedTeam != 4 || midlet.canvas.popupActive)) {
              return;
            }
            // Opens the clue list: the clue text is set, marked with correctFlags, wrapped to
            // 65x80 from the top, and shown in state 6.
            if(midlet.canvas.selectedOption == -1) {
              midlet.canvas.textRenderer.separator = midlet.canvas.clueListText;
              midlet.canvas.textRenderer.text = midlet.canvas.clueListText;
              midlet.canvas.textRenderer.topLine = 0;
              midlet.canvas.textRenderer.highlighted = midlet.canvas.correctFlags;
              midlet.canvas.textRenderer.wrapText(65, 80, null, 9);
              screenState = 6;
              return;
            }
            return;
          } catch(Exception e) {
            e.printStackTrace();
            return;
          }
        }
        return;
      case 2:
        return;
      case 3:
        // With a new goodie the goodie menu opens at team * 3 + goodies held. Team 1 holding 2
        // gives index 5.
        if(goodieCollected) {
          GameCanvas.screenState = 3;
          midlet.menu.screenState = 6;
          midlet.menu.currentMenu = 6;
          midlet.menu.currentGoodie = midlet.menu.selectedTeam * 3 + midlet.menu.assets[midlet.menu.selectedTeam];
          return;
        }
        // Moves on to the next puzzle, except on podium, stopping at 15. The puzzle state is reset
        // before the next level is built.
        if(midlet.canvas.sectionType != 5 && midlet.canvas.puzzleIndex < 15) midlet.canvas.puzzleIndex = midlet.canvas.puzzleIndex + 1;
        resetPuzzleState();
        // A timed run shows the transition overlay with message row 9 in place of starting a level
        // here.
        if(midlet.canvas.timedMode) {
          midlet.canvas.resetTransition();
          midlet.canvas.selectedOption = 7;
          midlet.gameScreen.messageRow = 9;
          midlet.gameScreen.messageTier = midlet.gameScreen.selectLevelTier(midlet.gameScreen.messageRow);
          return;
        }
        // After puzzle 15 the team's timed bonus round begins. It has section type 6, its own
        // palette and wipe, and message row 15.
        if(midlet.canvas.puzzleIndex >= 15) {
          midlet.canvas.timedMode = true;
          midlet.canvas.selectedOption = 0;
          midlet.canvas.selectPressed = false;
          midlet.canvas.selectionBlocked = false;
          midlet.canvas.sectionType = 6;
          midlet.canvas.startLevel(false);
          midlet.canvas.halfwayShown = false;
          midlet.canvas.matchFound = false;
          midlet.canvas.selectPressed = false;
          midlet.canvas.setPalette(midlet.menu.selectedTeam);
          midlet.canvas.resetWipe();
          screenState = 0;
          midlet.gameScreen.messageRow = 15;
          midlet.gameScreen.messageTier = midlet.gameScreen.selectLevelTier(midlet.gameScreen.messageRow);
          return;
        }
        // Normal next puzzle: power-ups, a fresh level, palette and wipe. Message row 14 is used
        // for podium and row 0 otherwise.
        tutorialWaitingInput = false;
        midlet.canvas.selectedOption = 0;
        midlet.canvas.selectPressed = false;
        midlet.canvas.selectionBlocked = false;
        updatePowerUps(midlet.menu.selectedTeam);
        midlet.canvas.startLevel(false);
        midlet.canvas.halfwayShown = false;
        midlet.canvas.matchFound = false;
        midlet.canvas.selectPressed = false;
        midlet.canvas.setPalette(midlet.menu.selectedTeam);
        midlet.canvas.resetWipe();

        if(midlet.canvas.sectionType == 5) {
          screenState = 0;
          midlet.gameScreen.messageRow = 14;
        } else {
          screenState = 0;
          midlet.gameScreen.messageRow = 0;
        }
        midlet.gameScreen.messageTier = midlet.gameScreen.selectLevelTier(midlet.gameScreen.messageRow);
        return;
      case 6:
        // Leaves the clue list back to the board unless time has run out.
        if(!timeUp) {
          screenState = 1;
          return;
        }
        break;
      case 8:
        GameCanvas.screenState = 3;
        midlet.menu.lastState = midlet.menu.savedOffsets[midlet.menu.screenState];
        midlet.menu.defaultRow = midlet.menu.savedRows[midlet.menu.screenState];
        break;
      case 12:
        // From the pause panel the key returns to menu 2 with the wipe reversed.
        if(paused) {
          GameCanvas.screenState = 3;
          midlet.menu.currentMenu = 2;
          midlet.canvas.wipeReverse = true;
          midlet.menu.screenState = 0;
          return;
        }
        break;
      default:
        break;
      }
    }
  }

  /**
   * Moves the cursor up one row on the board, wrapping from row 1 to row 10. In the options list
   * it moves the selection up, wrapping to the last option. In the clue list it scrolls. The board
   * ignores it during popups, overlays and tutorial steps before 6.
   */
  private void moveUp() {
    switch(screenState) {
    case 1:
      if(!midlet.canvas.popupActive && !cluesShown || tutorialActive) {
        if(tutorialActive) {
          if(tutorialStep < 6) {
            return;
          }
          if(!tutorialWaitingInput) {
            if(midlet.canvas.selectedOption != -1) {
              return;
            }
            if(midlet.canvas.cursorRow > 1) {
              midlet.canvas.cursorRow--;
              midlet.canvas.cursorY = midlet.canvas.cursorY - midlet.canvas.cellSize;
              return;
            }
            // Wrapping adds nine cells: from row 1, which sits at gridY, the cursor lands at gridY
            // + 9 * cellSize.
            midlet.canvas.cursorRow = 10;
            midlet.canvas.cursorY = 10 * midlet.canvas.cellSize + midlet.canvas.cursorY - midlet.canvas.cellSize;
            return;
          }
          break;
        }
        if(midlet.canvas.selectedOption != -1) {
          return;
        }
        if(midlet.canvas.cursorRow > 1) {
          midlet.canvas.cursorRow--;
          midlet.canvas.cursorY = midlet.canvas.cursorY - midlet.canvas.cellSize;
          return;
        }
        midlet.canvas.cursorRow = 10;
        midlet.canvas.cursorY = 10 * midlet.canvas.cellSize + midlet.canvas.cursorY - midlet.canvas.cellSize;
        return;
      }
      return;
    case 2:
      return;
    case 3:
      return;
    case 4:
      // Options wrap from the first entry to optionCount - 1.
      if(savedOption > 0) {
        savedOption--;
        return;
      }
      savedOption = optionCount - 1;
      return;
    case 5:
      return;
    case 6:
      midlet.canvas.textRenderer.scroll(-1);
      break;
    default:
      break;
    }
  }

  /**
   * Mirror of moveUp: moves down one row, and from row 10 goes back to row 1 at gridY. Options
   * wrap to 0 and the clue list scrolls the other way.
   */
  private void moveDown() {
    switch(screenState) {
    case 1:
      if(!midlet.canvas.popupActive && !cluesShown || tutorialActive) {
        if(tutorialActive) {
          if(tutorialStep < 6) {
            return;
          }
          if(!tutorialWaitingInput) {
            if(midlet.canvas.selectedOption != -1) {
              return;
            }
            if(midlet.canvas.cursorRow < 10) {
              midlet.canvas.cursorRow++;
              midlet.canvas.cursorY = midlet.canvas.cursorY + midlet.canvas.cellSize;
              return;
            }
            midlet.canvas.cursorRow = 1;
            midlet.canvas.cursorY = midlet.canvas.gridY;
            return;
          }
          break;
        }
        if(midlet.canvas.selectedOption != -1) {
          return;
        }
        if(midlet.canvas.cursorRow < 10) {
          midlet.canvas.cursorRow++;
          midlet.canvas.cursorY = midlet.canvas.cursorY + midlet.canvas.cellSize;
          return;
        }
        midlet.canvas.cursorRow = 1;
        midlet.canvas.cursorY = midlet.canvas.gridY;
        return;
      }
      return;
    case 2:
      return;
    case 3:
      return;
    case 4:
      if(savedOption < optionCount - 1) {
        savedOption++;
        return;
      }
      savedOption = 0;
      return;
    case 5:
      return;
    case 6:
      midlet.canvas.textRenderer.scroll(-2);
      break;
    default:
      break;
    }
  }

  /**
   * Moves the cursor left one column, wrapping from column 1 to column 10. On option 1 of the
   * options list it lowers the sound mode.
   */
  private void moveLeft() {
    switch(screenState) {
    case 1:
      if(!midlet.canvas.popupActive && !cluesShown || tutorialActive) {
        if(tutorialActive) {
          if(tutorialStep < 6) {
            return;
          }
          if(!tutorialWaitingInput) {
            if(midlet.canvas.selectedOption != -1) {
              return;
            }
            if(midlet.canvas.cursorCol > 1) {
              midlet.canvas.cursorCol--;
              midlet.canvas.cursorX = midlet.canvas.cursorX - midlet.canvas.cellSize;
              return;
            }
            // Wrapping left puts column 10 at gridX + 9 * cellSize.
            midlet.canvas.cursorCol = 10;
            midlet.canvas.cursorX = 10 * midlet.canvas.cellSize + (midlet.canvas.gridX - midlet.canvas.cellSize);
            return;
          }
          break;
        }
        if(midlet.canvas.selectedOption != -1) {
          return;
        }
        if(midlet.canvas.cursorCol > 1) {
          midlet.canvas.cursorCol--;
          midlet.canvas.cursorX = midlet.canvas.cursorX - midlet.canvas.cellSize;
          return;
        }
        midlet.canvas.cursorCol = 10;
        midlet.canvas.cursorX = 10 * midlet.canvas.cellSize + (midlet.canvas.gridX - midlet.canvas.cellSize);
        return;
      }
      return;
    case 2:
      return;
    case 3:
      return;
    case 4:
      switch(savedOption) {
      case 0:
        return;
      case 1:
        // Sound modes run 0..3 with 0 meaning off. Going left from off jumps to 3, going left from
        // 1 turns sound off and stops playback, and other modes step down.
        if(midlet.canvas.soundMode == 0) {
          midlet.canvas.soundMode = 3;
          midlet.canvas.soundEnabled = true;
          return;
        }
        if(midlet.canvas.soundMode > 1) {
          midlet.canvas.soundMode--;
          midlet.canvas.soundEnabled = true;
          return;
        }
        midlet.canvas.soundMode = 0;
        midlet.canvas.soundEnabled = false;
        midlet.canvas.soundManager.stop();
        return;
      default:
        return;
      }
    default:
      break;
    }
  }

  /**
   * Mirror of moveLeft: one column right, with column 10 wrapping to column 1 at gridX. Option 1
   * raises the sound mode, and from 3 it wraps to off.
   */
  private void moveRight() {
    switch(screenState) {
    case 1:
      if(!midlet.canvas.popupActive && !cluesShown || tutorialActive) {
        if(tutorialActive) {
          if(tutorialStep < 6) {
            return;
          }
          if(!tutorialWaitingInput) {
            if(midlet.canvas.selectedOption != -1) {
              return;
            }
            if(midlet.canvas.cursorCol < 10) {
              midlet.canvas.cursorCol++;
              midlet.canvas.cursorX = midlet.canvas.cursorX + midlet.canvas.cellSize;
              return;
            }
            midlet.canvas.cursorCol = 1;
            midlet.canvas.cursorX = midlet.canvas.gridX;
            return;
          }
          break;
        }
        if(midlet.canvas.selectedOption != -1) {
          return;
        }
        if(midlet.canvas.cursorCol < 10) {
          midlet.canvas.cursorCol++;
          midlet.canvas.cursorX = midlet.canvas.cursorX + midlet.canvas.cellSize;
          return;
        }
        midlet.canvas.cursorCol = 1;
        midlet.canvas.cursorX = midlet.canvas.gridX;
        return;
      }
      return;
    case 2:
      return;
    case 3:
      return;
    case 4:
      switch(savedOption) {
      case 0:
        return;
      case 1:
        if(midlet.canvas.soundMode < 3) {
          midlet.canvas.soundMode++;
          midlet.canvas.soundEnabled = true;
          return;
        }
        midlet.canvas.soundMode = 0;
        midlet.canvas.soundEnabled = false;
        midlet.canvas.soundManager.stop();
        return;
      default:
        return;
      }
    default:
      break;
    }
  }

  /**
   * Ends a team's run. Teams 0..3 go back to the team menu with the next team selected and
   * unlocked. Team 4 opens the final score screen with confetti. In both cases progress is saved
   * and the power-up counters are cleared.
   */
  private void advanceAfterWin() {
    // The next run starts with puzzleIndex 1.
    midlet.canvas.puzzleIndex = 1;
    midlet.canvas.totalTime = 0;
    midlet.canvas.timedMode = false;
    if(midlet.menu.selectedTeam < 4) {
      GameCanvas.screenState = 3;
      midlet.menu.currentMenu = 2;
      midlet.menu.currentItems = midlet.menu.menuItems[midlet.menu.currentMenu];
      midlet.menu.screenState = 0;
      midlet.menu.selectedTeam++;
      // maxIndexPerMenu only grows, so finishing an earlier team again never locks a later one.
      if(midlet.menu.maxIndexPerMenu[midlet.menu.currentMenu] < midlet.menu.selectedTeam) {
        midlet.menu.maxIndexPerMenu[midlet.menu.currentMenu] = midlet.menu.selectedTeam;
      }
      midlet.menu.selectedIndex[2] = midlet.menu.selectedTeam;
      midlet.menu.inGame = false;
      midlet.menu.setMenuWidth(midlet.menu.currentMenu);
      midlet.menu.cursorTargetX = midlet.menu.getItemWidth(0, 11);
      midlet.menu.cursorX = (short) (midlet.menu.rowWidth + 2 + midlet.menu.cursorTargetX);
      if(midlet.canvas.soundEnabled) {
        midlet.canvas.soundManager.play((byte) 0);
      }
    } else {
      // After the last team, confetti is created before switching to state 14, so updateParticles
      // has arrays to work on.
      midlet.menu.inGame = false;
      midlet.menu.updateResumeOption();
      initParticles();
      midlet.canvas.selectedOption = -1;
      screenState = 14;
      if(midlet.canvas.soundEnabled) {
        midlet.canvas.soundManager.play((byte) 4);
      }
    }
    midlet.menu.updateResumeOption();
    try {
      // Save errors are printed and otherwise ignored.
      midlet.store.save();
    } catch(RecordStoreException e) {
      e.printStackTrace();
    } catch(IOException e) {
      e.printStackTrace();
    }
    flameCounter = 0;
    glowCounter = 0;
    goalCounter = 0;
  }

  /**
   * Handles the select key and the tick-based screen changes. It starts levels after wipes, moves
   * the tutorial on, dismisses pending popups one at a time, handles time-up and solved puzzles,
   * and passes the result screen to the right soft key.
   */
  public final void updateGame() {
    // Nothing happens while the column overlay (0) is in wipe phase 0 or 2.
    if(midlet.canvas.selectedOption == 0 && (midlet.canvas.phase == 0 || midlet.canvas.phase == 2)) {
      return;
    }
    // During the stripe overlay input waits in phases 0, 2 and 4, and in phase 1 until slot 8 has
    // grown to 136.
    if(midlet.canvas.selectedOption == 6 && (stripeMode == 0 || stripeMode == 4 || stripeMode == 2 || stripeMode == 1 && stripeHeights[stripeHeights.length - 2] < 136)) {
      return;
    }
    switch(screenState) {
    case 0:
      // When the wipe has reached its limit the board opens. A timed round also opens the canvas
      // popup with message row 16.
      if(midlet.canvas.phase == 1 && midlet.canvas.wipeHeight >= midlet.canvas.wipeLimit) {
        midlet.canvas.wipeReverse = true;
        screenState = 1;
        if(midlet.canvas.timedMode) {
          midlet.canvas.popupActive = true;
          midlet.gameScreen.messageRow = 16;
          return;
        }
      }
      break;
    case 1:
      // The tutorial moves forward here exactly as on the right soft key; steps 6 and 7 wait for
      // the cursor to reach their target cells.
      if(tutorialActive) {
        if(!tutorialWaitingInput) {
          if(tutorialStep < 6) {
            tutorialStep++;
          } else if(tutorialStep == 6) {
            if(midlet.canvas.cursorX == midlet.canvas.gridX + midlet.canvas.cellSize * 3 && midlet.canvas.cursorY == midlet.canvas.gridY + midlet.canvas.cellSize * 3) {
              tutorialStep++;
            }
          } else if(tutorialStep == 7) {
            if(midlet.canvas.cursorX == midlet.canvas.gridX + midlet.canvas.cellSize * 6 && midlet.canvas.cursorY == midlet.canvas.gridY + midlet.canvas.cellSize * 3) {
              tutorialStep++;
            }
          } else if(tutorialStep == 8) {
            tutorialStep++;
            midlet.canvas.soundManager.stop();
            if(tutorialFinished && midlet.canvas.soundEnabled) {
              midlet.canvas.soundManager.play((byte) 0);
            }
          }
          midlet.canvas.textRenderer.altText = tutorialTexts[tutorialStep][0];
          midlet.canvas.textRenderer.wrapAltText(GameCanvas.screenWidth - 9, 100, null, 9);
          return;
        }
        break;
      }
      // Dismisses the canvas popup. For team 3 the clue popup then opens instead of play resuming.
      if(midlet.canvas.popupActive) {
        midlet.canvas.popupActive = false;
        if(midlet.menu.selectedTeam == 3) {
          cluesShown = true;
          return;
        }
        break;
      }
      // The first press on a podium puzzle only marks its intro as seen.
      if(!podiumShown && midlet.canvas.sectionType == 5) {
        podiumShown = true;
        return;
      }
      if(messageShown) {
        messageShown = false;
        return;
      }
      if(hintShown) {
        hintShown = false;
        return;
      }
      if(roundDone) {
        roundDone = false;
        return;
      }
      if(levelComplete) {
        levelComplete = false;
        return;
      }
      // Time-up retry, as on the left soft key, except that sound is stopped before the timed-mode
      // branch.
      if(timeUp) {
        stripeMode = 2;
        for(int i = 0; i < stripeHeights.length; i++) {
          stripeHeights[i] = bottomGap;
        }
        midlet.canvas.wipeReverse = true;
        timeUp = false;
        midlet.canvas.soundManager.stop();
        if(midlet.canvas.timedMode) {
          midlet.canvas.timedMode = false;
          midlet.canvas.addLevelScore();
          resetRunLevels();
          return;
        }
        midlet.canvas.selectPressed = false;
        midlet.canvas.selectionBlocked = false;
        midlet.canvas.startLevel(false);
        midlet.canvas.halfwayShown = false;
        midlet.canvas.matchFound = false;
        midlet.canvas.selectPressed = false;
        midlet.canvas.setLevelTimer(midlet.menu.selectedTeam);
        return;
      }
      // A solved puzzle is recorded only once the wipe has reached wipeLimit; until then the press
      // does nothing.
      if(puzzleSolved) {
        if(midlet.canvas.phase == 1 && midlet.canvas.wipeHeight >= midlet.canvas.wipeLimit) {
          recordPuzzleResult();
          midlet.canvas.wipeReverse = true;
          screenState = 3;
          puzzleSolved = false;
          return;
        }
        break;
      }
      if(midlet.canvas.selectedOption != -1) {
        return;
      }
      // Otherwise the press is passed to the canvas as a select.
      midlet.canvas.selectPressed = true;
      return;
    case 2:
      // Opens the stripes from bottomGap, builds the level and shows the board.
      stripeMode = 2;
      for(int i = 0; i < stripeHeights.length; i++) {
        stripeHeights[i] = bottomGap;
      }
      midlet.canvas.startLevel(false);
      screenState = 1;
      midlet.canvas.wipeReverse = true;
      return;
    case 3:
      // When the transition overlay shows with skip code 1, the code becomes 2 so this runs once,
      // and the run ends through advanceAfterWin.
      if(midlet.canvas.selectedOption == 7 && midlet.canvas.skipSectionCode == 1) {
        midlet.canvas.skipSectionCode = 2;
        advanceAfterWin();
        midlet.canvas.wipeReverse = true;
        return;
      }
      handleRightSoftKey();
      return;
    case 4:
      // Option 0 resumes the board; option 1 steps the sound mode up and wraps to off after 3.
      switch(savedOption) {
      case 0:
        screenState = 1;
        return;
      case 1:
        if(midlet.canvas.soundMode < 3) {
          midlet.canvas.soundMode++;
          midlet.canvas.soundEnabled = true;
          return;
        }
        midlet.canvas.soundMode = 0;
        midlet.canvas.soundEnabled = false;
        midlet.canvas.soundManager.stop();
        break;
      default:
        break;
      }
      return;
    case 5:
      return;
    case 6:
      return;
    case 8:
      midlet.menu.savedRows[midlet.menu.screenState] = midlet.menu.defaultRow;
      midlet.menu.savedOffsets[midlet.menu.screenState] = midlet.menu.lastState;
      GameCanvas.screenState = 3;
      midlet.canvas.textRenderer.separator = midlet.menu.textLines[midlet.menu.screenState][0];
      break;
    case 11:
      screenState = 1;
      return;
    // From the final score screen control returns to the main menu, and the menu music restarts if
    // sound is on.
    case 14:
      GameCanvas.screenState = 3;
      midlet.menu.screenState = 0;
      midlet.menu.currentMenu = 0;
      midlet.menu.currentItems = midlet.menu.menuItems[midlet.menu.currentMenu];
      midlet.menu.inGame = false;
      midlet.menu.cursorX = midlet.menu.listX;
      midlet.menu.cursorTargetX = midlet.menu.getItemWidth(midlet.menu.selectedIndex[midlet.menu.currentMenu], 11);
      midlet.menu.scrollSpeed++;
      midlet.menu.scrollingUp = true;
      midlet.menu.animating = true;
      midlet.canvas.soundManager.stop();
      if(midlet.canvas.soundEnabled) {
        midlet.canvas.soundManager.play((byte) 0);
        return;
      }
      break;
    default:
      break;
    }
  }

  /**
   * Wraps line `line` of the current message row to the screen width less 10 and draws it centred
   * around y 64 in header font 0.
   */
  public final void drawMessageBox(Graphics g, int line) {
    midlet.canvas.textRenderer.altText = inGameTexts[messageRow][line];
    midlet.canvas.textRenderer.wrapAltText(GameCanvas.screenWidth - 10, GameCanvas.screenHeight, null, 11);
    midlet.canvas.textRenderer.drawAltLines(g, midlet.canvas.fontManager.headerFonts[0], 64, Graphics.TOP | Graphics.HCENTER, 11);
  }

  /**
   * Same as drawMessageBox but with a chosen header font and a different line-height argument for
   * wrapping.
   */
  private void drawMessageLabel(Graphics g, int line, int font) {
    midlet.canvas.textRenderer.altText = inGameTexts[messageRow][line];
    midlet.canvas.textRenderer.wrapAltText(GameCanvas.screenWidth - 10, GameCanvas.screenHeight, null, 9);
    midlet.canvas.textRenderer.drawAltLines(g, midlet.canvas.fontManager.headerFonts[font], 64, Graphics.TOP | Graphics.HCENTER, 11);
  }

  /**
   * Sends key codes to the handlers. The negative codes and MIDP number keys (48..57 for '0'..'9',
   * 42 for '*') are paired: 5 selects, 2/4/6/8 move, 1/3/7/9 move diagonally and '*' uses the goal
   * power. While the clue popup shows, every key is ignored except on screen 11.
   */
  public final void keyPressed(int keyCode) {
    if(cluesShown && screenState != 11) {
      return;
    }
    switch(keyCode) {
    case -5:
    case 53:
      // In state 2, select builds the level and shows the board directly without going through
      // updateGame.
      if(screenState == 2) {
        midlet.canvas.selectPressed = false;
        midlet.canvas.selectionBlocked = false;
        midlet.canvas.halfwayShown = false;
        midlet.canvas.matchFound = false;
        midlet.canvas.selectPressed = false;
        midlet.canvas.startLevel(false);
        screenState = 1;
        return;
      }
      updateGame();
      return;
    case -4:
    case 54:
      // Direction keys are ignored while a canvas popup is open.
      if(!midlet.canvas.popupActive) {
        moveRight();
        return;
      }
      break;
    case -3:
    case 52:
      if(!midlet.canvas.popupActive) {
        moveLeft();
        return;
      }
      break;
    case -2:
    case 56:
      if(!midlet.canvas.popupActive) {
        moveDown();
        return;
      }
      break;
    case -1:
    case 50:
      if(!midlet.canvas.popupActive) {
        moveUp();
        return;
      }
      break;
    case 42:
      // For team 3 in timed mode, '*' shows the next clues once per round; goalPowerUsed stays at
      // 1 until something else resets it.
      if(!cluesShown && midlet.canvas.goalPowerUsed == 0 && midlet.canvas.timedMode && midlet.menu.selectedTeam == 3) {
        midlet.canvas.goalPowerUsed = 1;
        midlet.canvas.showNextClues();
        cluesShown = true;
      }
      break;
    case 48:
      return;
    // Diagonal moves work only on the board outside the tutorial, and only when both row and
    // column can move. They do not wrap, so at an edge nothing happens.
    case 49:
      if(!midlet.canvas.popupActive) {
        if(tutorialActive) {
          if(tutorialStep < 6) {
            return;
          }
          break;
        }
        if(midlet.canvas.selectedOption != -1) {
          return;
        }
        if(screenState == 1 && midlet.canvas.cursorRow > 1 && midlet.canvas.cursorCol > 1) {
          midlet.canvas.cursorRow--;
          midlet.canvas.cursorCol--;
          midlet.canvas.cursorY = midlet.canvas.cursorY - midlet.canvas.cellSize;
          midlet.canvas.cursorX = midlet.canvas.cursorX - midlet.canvas.cellSize;
          return;
        }
      }
      break;
    case 51:
      if(!midlet.canvas.popupActive) {
        if(tutorialActive) {
          if(tutorialStep < 6) {
            return;
          }
          break;
        }
        if(midlet.canvas.selectedOption != -1) {
          return;
        }
        if(screenState == 1 && midlet.canvas.cursorRow > 1 && midlet.canvas.cursorCol < 10) {
          midlet.canvas.cursorRow--;
          midlet.canvas.cursorCol++;
          midlet.canvas.cursorY = midlet.canvas.cursorY - midlet.canvas.cellSize;
          midlet.canvas.cursorX = midlet.canvas.cursorX + midlet.canvas.cellSize;
          return;
        }
      }
      break;
    case 55:
      if(!midlet.canvas.popupActive) {
        if(tutorialActive) {
          if(tutorialStep < 6) {
            return;
          }
          break;
        }
        if(midlet.canvas.selectedOption != -1) {
          return;
        }
        if(screenState == 1 && midlet.canvas.cursorRow < 10 && midlet.canvas.cursorCol > 1) {
          midlet.canvas.cursorRow++;
          midlet.canvas.cursorCol--;
          midlet.canvas.cursorY = midlet.canvas.cursorY + midlet.canvas.cellSize;
          midlet.canvas.cursorX = midlet.canvas.cursorX - midlet.canvas.cellSize;
          return;
        }
      }
      break;
    case 57:
      if(!midlet.canvas.popupActive) {
        if(tutorialActive) {
          if(tutorialStep < 6) {
            return;
          }
          break;
        }
        if(midlet.canvas.selectedOption != -1) {
          return;
        }
        if(screenState == 1 && midlet.canvas.cursorRow < 10 && midlet.canvas.cursorCol < 10) {
          midlet.canvas.cursorRow++;
          midlet.canvas.cursorCol++;
          midlet.canvas.cursorY = midlet.canvas.cursorY + midlet.canvas.cellSize;
          midlet.canvas.cursorX = midlet.canvas.cursorX + midlet.canvas.cellSize;
          return;
        }
      }
      break;
    default:
      break;
    }
  }

  /**
   * Fills the slide positions and images for one popup layout: front pieces use popupXs/Ys, middle
   * pieces popupImageXs/Ys, and back pieces popupTextXs/Ys. The images come from canvas fields
   * p1..p4. An unknown layout leaves the previous values.
   */
  private void setPopupLayout(byte transition) {
    switch(transition) {
    case 0:
      popupXs = new int[]{99, 49, 29};
      popupYs = new int[]{12, 12, 12};
      popupImageXs = new int[]{105, 75, 65};
      popupImageYs = new int[]{17, 17, 17};
      popupTextXs = new int[]{-21, -1, 19};
      popupTextYs = new int[]{3, 3, 3};
      popupFrontImage = midlet.canvas.p1;
      popupMiddleImage = midlet.canvas.p2;
      popupBackImage = midlet.canvas.p4;
      return;
    case 1:
      popupXs = new int[]{99, 49, 29};
      popupYs = new int[]{12, 12, 12};
      popupImageXs = new int[]{-49, -19, 1};
      popupImageYs = new int[]{21, 21, 21};
      popupTextXs = new int[]{105, 75, 65};
      popupTextYs = new int[]{17, 17, 17};
      popupFrontImage = midlet.canvas.p1;
      popupMiddleImage = midlet.canvas.p3;
      popupBackImage = midlet.canvas.p2;
      return;
    case 2:
      popupXs = new int[]{-49, -19, 11};
      popupYs = new int[]{21, 21, 21};
      popupImageXs = new int[]{105, 75, 65};
      popupImageYs = new int[]{17, 17, 17};
      popupTextXs = new int[]{-31, 19, 39};
      popupTextYs = new int[]{3, 3, 3};
      popupFrontImage = midlet.canvas.p3;
      popupMiddleImage = midlet.canvas.p2;
      popupBackImage = midlet.canvas.p4;
      return;
    case 3:
      popupXs = new int[]{99, 59, 49};
      popupYs = new int[]{12, 12, 12};
      popupImageXs = new int[]{-49, 1, 21};
      popupImageYs = new int[]{21, 21, 21};
      popupTextXs = new int[]{-31, 19, 39};
      popupTextYs = new int[]{3, 3, 3};
      popupFrontImage = midlet.canvas.p1;
      popupMiddleImage = midlet.canvas.p3;
      popupBackImage = midlet.canvas.p4;
      break;
    default:
      break;
    }
  }

  /**
   * Draws a power-up popup for the current popupFrame. From frame 6 image pieces appear one
   * position per frame. The white bars, caption and icon are drawn every frame. slideOffset is
   * added to every x so the whole popup leaves together.
   */
  private void drawPowerupPopup(Graphics g, String caption, Image icon, byte layout) {
    // Layout arrays are rebuilt on each frame from 6 on, so a change to canvas.popupStyle takes
    // effect at once.
    if(popupFrame > 5) {
      setPopupLayout(layout);
      switch(popupFrame) {
      case 6:
        g.drawImage(popupFrontImage, popupXs[0] + slideOffset, popupYs[0], Graphics.TOP | Graphics.LEFT);
        break;
      case 7:
        g.drawImage(popupFrontImage, popupXs[1] + slideOffset, popupYs[1], Graphics.TOP | Graphics.LEFT);
        break;
      case 8:
        g.drawImage(popupFrontImage, popupXs[2] + slideOffset, popupYs[2], Graphics.TOP | Graphics.LEFT);
        break;
      case 9:
        g.drawImage(popupMiddleImage, popupImageXs[0] + slideOffset, popupImageYs[0], Graphics.TOP | Graphics.LEFT);
        g.drawImage(popupFrontImage, popupXs[2] + slideOffset, popupYs[2], Graphics.TOP | Graphics.LEFT);
        break;
      case 10:
        g.drawImage(popupMiddleImage, popupImageXs[1] + slideOffset, popupImageYs[1], Graphics.TOP | Graphics.LEFT);
        g.drawImage(popupFrontImage, popupXs[2] + slideOffset, popupYs[2], Graphics.TOP | Graphics.LEFT);
        break;
      case 11:
        g.drawImage(popupMiddleImage, popupImageXs[2] + slideOffset, popupImageYs[2], Graphics.TOP | Graphics.LEFT);
        g.drawImage(popupFrontImage, popupXs[2] + slideOffset, popupYs[2], Graphics.TOP | Graphics.LEFT);
        break;
      case 12:
        g.drawImage(popupBackImage, popupTextXs[0] + slideOffset, popupTextYs[0], Graphics.TOP | Graphics.LEFT);
        g.drawImage(popupMiddleImage, popupImageXs[2] + slideOffset, popupImageYs[2], Graphics.TOP | Graphics.LEFT);
        g.drawImage(popupFrontImage, popupXs[2] + slideOffset, popupYs[2], Graphics.TOP | Graphics.LEFT);
        break;
      case 13:
        g.drawImage(popupBackImage, popupTextXs[1] + slideOffset, popupTextYs[1], Graphics.TOP | Graphics.LEFT);
        g.drawImage(popupMiddleImage, popupImageXs[2] + slideOffset, popupImageYs[2], Graphics.TOP | Graphics.LEFT);
        g.drawImage(popupFrontImage, popupXs[2] + slideOffset, popupYs[2], Graphics.TOP | Graphics.LEFT);
        break;
      case 14:
        g.drawImage(popupBackImage, popupTextXs[2] + slideOffset, popupTextYs[2], Graphics.TOP | Graphics.LEFT);
        g.drawImage(popupMiddleImage, popupImageXs[2] + slideOffset, popupImageYs[2], Graphics.TOP | Graphics.LEFT);
        g.drawImage(popupFrontImage, popupXs[2] + slideOffset, popupYs[2], Graphics.TOP | Graphics.LEFT);
        break;
      default:
        g.drawImage(popupBackImage, popupTextXs[2] + slideOffset, popupTextYs[2], Graphics.TOP | Graphics.LEFT);
        g.drawImage(popupMiddleImage, popupImageXs[2] + slideOffset, popupImageYs[2], Graphics.TOP | Graphics.LEFT);
        g.drawImage(popupFrontImage, popupXs[2] + slideOffset, popupYs[2], Graphics.TOP | Graphics.LEFT);
        break;
      }
    }
    // The bars, caption and icon are drawn from frame 0, at the positions updatePopup has reached
    // so far.
    g.setColor(255, 255, 255);
    g.fillRect(wipeX1 + slideOffset, wipeY1, wipeWidth, wipeHeight1);
    g.fillRect(wipeX2 + slideOffset, wipeY2, wipeWidth, wipeHeight2);
    g.fillRect(wipeX3 + slideOffset, wipeY3, wipeWidth, wipeHeight3);
    g.fillRect(wipeX4 + slideOffset, wipeY4, wipeWidth, wipeHeight4);
    midlet.canvas.textRenderer.drawAligned(g, midlet.canvas.fontManager.headerFonts[0], caption, captionX + slideOffset, captionY, Graphics.TOP | Graphics.LEFT, 11);
    // The icon is anchored by its bottom at iconY plus its height, which puts its top edge at
    // iconY.
    g.drawImage(icon, iconX + slideOffset, iconY + icon.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
  }

  /**
   * Moves the power-up popup on one frame; it is called alongside drawPowerupPopup. Frames 0..5
   * bring in the bars, caption and icon. Frames 6..40 hold. Frames 41..50 slide the popup right 10
   * pixels each, to 100. At 51 the overlay closes.
   */
  public final void updatePopup() {
    switch(popupFrame) {
    case 0:
      // The left bars move right and the right bars move left by 80; the next frame snaps all four
      // to x 0.
      wipeX1 += 80;
      wipeX2 += 80;
      wipeX3 -= 80;
      wipeX4 -= 80;
      popupFrame++;
      return;
    case 1:
      wipeX1 = 0;
      wipeX2 = 0;
      wipeX3 = 0;
      wipeX4 = 0;
      captionX = -128;
      popupFrame++;
      return;
    case 2:
      popupFrame++;
      return;
    case 3:
      captionX = -34;
      iconX = 55;
      popupFrame++;
      return;
    case 4:
      captionX = 2;
      iconX = 2;
      popupFrame++;
      return;
    case 5:
      captionX = 5;
      iconX = 5;
      popupFrame++;
      return;
    default:
      popupFrame++;
      if(popupFrame > 40) {
        slideOffset += 10;
      }
      // Closing resets the frame and offset and sets selectedOption to -1, so renderOverlay stops
      // drawing the popup.
      if(popupFrame > 50) {
        slideOffset = 0;
        popupFrame = 0;
        midlet.canvas.selectedOption = -1;
      }
      return;
    }
  }

  /**
   * Keeps drawing random indexes until it finds an unsolved word. At least one unsolved index must
   * exist in the range randomByte can return, because the loop only stops on a false flag.
   */
  public final byte pickUnsolvedIndex() {
    byte i = midlet.canvas.randomByte(midlet.canvas.correctFlags.length - 1);
    while(midlet.canvas.correctFlags[i])
      i = midlet.canvas.randomByte(midlet.canvas.correctFlags.length - 1);
    return i;
  }

  /**
   * Moves the flame sequence clock on by one and hides bar rows as it passes multiples of value.
   * With value 30, rows 1..6 go out after 60, 90, ..., 210. After 230 the last row and the flame
   * itself stop, and the clock stops counting at 234.
   */
  private void updateStageFlags(byte value) {
    if(tutorialCycle > value * 2) barVisible1 = false;
    if(tutorialCycle > value * 3) barVisible2 = false;
    if(tutorialCycle > value * 4) barVisible3 = false;
    if(tutorialCycle > value * 5) barVisible4 = false;
    if(tutorialCycle > value * 6) barVisible5 = false;
    if(tutorialCycle > value * 7) barVisible6 = false;
    if(tutorialCycle > value * 7 + 20) {
      barVisible7 = false;
      flameActive = false;
    }
    if(tutorialCycle < value * 7 + 24) tutorialCycle++;
  }

  /**
   * Draws one column of flame bars at x + 1 from the pulse counter of `column`. As the counter
   * climbs, rows appear from the bottom (y 110) upwards. After 8 calls the counter goes back to 0
   * and the column restarts. Rows hidden by updateStageFlags are skipped.
   */
  private void drawRedBars(Graphics g, int x, int column) {
    pulseTicks[column]++;
    if(pulseTicks[column] > 1) {
      g.setColor(0xFF0000);
      if(barVisible7) g.fillRect(1 + x, 110, 4, 2);
    }
    if(pulseTicks[column] > 2) {
      g.setColor(0xFF0000);
      if(barVisible6) g.fillRect(1 + x, 106, 4, 2);
    }
    if(pulseTicks[column] > 3) {
      g.setColor(0xFF6600);
      if(barVisible5) g.fillRect(1 + x, 102, 4, 2);
    }
    if(pulseTicks[column] > 4) {
      g.setColor(0xFF9900);
      if(barVisible4) g.fillRect(1 + x, 98, 4, 2);
    }
    if(pulseTicks[column] > 5) {
      g.setColor(0xFFCC00);
      if(barVisible3) g.fillRect(1 + x, 94, 4, 2);
    }
    if(pulseTicks[column] > 6) {
      g.setColor(0xFFFF00);
      if(barVisible2) g.fillRect(1 + x, 90, 4, 2);
    }
    if(pulseTicks[column] > 7) {
      g.setColor(0xFFFF00);
      if(barVisible1) g.fillRect(1 + x, 86, 4, 2);

      pulseTicks[column] = 0;
    }
  }

  /**
   * Plays one frame of the bonus sparkle per call from sprite rectangles in bonusImage, placed
   * around a point that centres rectangle 4 on the screen. On a 128x128 screen that point is (64 -
   * 31, 64 - 12) = (33, 52).
   */
  private void drawSparkle(Graphics g) {
    int centerX = GameCanvas.screenWidth / 2 - sparkleRects[rectIndex4][2] / 2;
    int centerY = GameCanvas.screenHeight / 2 - sparkleRects[rectIndex4][3] / 2;

    if(sparkleFrame == 0) {
      g.setClip(centerX, centerY, sparkleRects[rectIndex0][2], sparkleRects[rectIndex0][3]);
      g.drawImage(bonusImage, centerX - sparkleRects[rectIndex0][0], centerY - sparkleRects[rectIndex0][1], Graphics.TOP | Graphics.LEFT);
    }
    else if(sparkleFrame == 1) {
      g.setClip(centerX - 13, centerY + 3, sparkleRects[rectIndex1][2], sparkleRects[rectIndex1][3]);
      g.drawImage(bonusImage, centerX - 13 - sparkleRects[rectIndex1][0], centerY + 3 - sparkleRects[rectIndex1][1], Graphics.TOP | Graphics.LEFT);
      g.setClip(centerX - 5, centerY + 19, sparkleRects[rectIndex3][2], sparkleRects[rectIndex3][3]);
      g.drawImage(bonusImage, centerX - 5 - sparkleRects[rectIndex3][0], centerY + 19 - sparkleRects[rectIndex3][1], Graphics.TOP | Graphics.LEFT);
    }
    else if(sparkleFrame == 2) {
      g.setClip(centerX - 4, centerY + 7, sparkleRects[rectIndex2][2], sparkleRects[rectIndex2][3]);
      g.drawImage(bonusImage, centerX - 4 - sparkleRects[rectIndex2][0], centerY + 7 - sparkleRects[rectIndex2][1], Graphics.TOP | Graphics.LEFT);
      g.setClip(centerX - 12, centerY + 11, sparkleRects[rectIndex4][2], sparkleRects[rectIndex4][3]);
      g.drawImage(bonusImage, centerX - 12 - sparkleRects[rectIndex4][0], centerY + 11 - sparkleRects[rectIndex4][1], Graphics.TOP | Graphics.LEFT);
    }
    else if(sparkleFrame == 3) {
      g.setClip(centerX - 18, centerY + 13, sparkleRects[rectIndex5][2], sparkleRects[rectIndex5][3]);
      g.drawImage(bonusImage, centerX - 18 - sparkleRects[rectIndex5][0], centerY + 13 - sparkleRects[rectIndex5][1], Graphics.TOP | Graphics.LEFT);
    }
    else if(sparkleFrame == 4 || sparkleFrame == 5 || sparkleFrame == 6) {
      g.setClip(centerX - 23, centerY + 9, sparkleRects[rectIndex6][2], sparkleRects[rectIndex6][3]);
      g.drawImage(bonusImage, centerX - 23 - sparkleRects[rectIndex6][0], centerY + 9 - sparkleRects[rectIndex6][1], Graphics.TOP | Graphics.LEFT);
    }
    else if(sparkleFrame == 7) {
      g.setClip(centerX - 23, centerY - 11, sparkleRects[rectIndex6][2], sparkleRects[rectIndex6][3]);
      g.drawImage(bonusImage, centerX - 23 - sparkleRects[rectIndex6][0], centerY - 11 - sparkleRects[rectIndex6][1], Graphics.TOP | Graphics.LEFT);
    }
    else if(sparkleFrame == 8) {
      g.setClip(centerX - 18, centerY - 27, sparkleRects[rectIndex5][2], sparkleRects[rectIndex5][3]);
      g.drawImage(bonusImage, centerX - 18 - sparkleRects[rectIndex5][0], centerY - 27 - sparkleRects[rectIndex5][1], Graphics.TOP | Graphics.LEFT);
    } else if(sparkleFrame == 9) {
      g.setClip(centerX - 4, centerY - 31, sparkleRects[rectIndex3][2], sparkleRects[rectIndex3][3]);
      g.drawImage(bonusImage, centerX - 4 - sparkleRects[rectIndex3][0], centerY - 31 - sparkleRects[rectIndex3][1], Graphics.TOP | Graphics.LEFT);
    }

    // Frames 0..9 each draw and then advance. On the eleventh call frame 10 draws nothing, resets
    // to 0 and clears showSparkle.
    if(sparkleFrame <= 9) {
      sparkleFrame++;
      return;
    }
    sparkleFrame = 0;
    showSparkle = false;
  }

  /**
   * Freeze power-up overlay: the freeze image, a black box holding the seconds left (freezeTimer /
   * 10 while positive), and from -1 to -10 a full-screen ARGB tint.
   */
  private void drawFreezeOverlay(Graphics g) {
    g.drawImage(freezeImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    g.setClip(0, 0, 128, 128);
    g.setColor(0);
    g.fillRect(52, 7, 21, 15);
    if(freezeTimer > 0) {
      midlet.canvas.textRenderer.drawAligned(g, midlet.canvas.fontManager.headerFonts[1], "" + freezeTimer / 10, 60, 10,
              Graphics.TOP | Graphics.LEFT, 11);
    }
    if(freezeTimer < 0 && freezeTimer >= -10) {
      if(freezeTint == null) {
        // 16384 entries hold one ARGB value for each pixel of the 128x128 area, and the buffer is
        // allocated once. drawRGB is given alpha processing, so the buffer's alpha values apply.
        freezeTint = new int[16384];
      }
      for(int i = 0; i < freezeTint.length; i++) {
        freezeTint[i] = 2130745082;
      }
      g.drawRGB(freezeTint, 0, 128, 0, 0, 128, 128, true);
    }
  }

  /**
   * Draws the tutorial layer for one step on top of the board. It shows the title, highlight
   * boxes, arrows, a fixed sample ticker line and the text panel. Step 9 starts a real game or
   * returns to the menu. While the skip prompt is up, its panel is drawn last.
   */
  private void drawTutorialStep(Graphics g, int step) {
    midlet.canvas.textRenderer.drawAligned(g, midlet.canvas.fontManager.fonts[1], "TUTORIAL", 64, 10, Graphics.TOP | Graphics.HCENTER, 9);
    switch(step) {
    case 0:
      if(!tutorialWaitingInput) {
        drawTutorialPanel(g, GameCanvas.centerY + 32);
      }
      break;
    case 1:
      // The ticker outline switches between two colours; the first is used on every fourth tick of
      // a 0..39 cycle.
      tutorialBlink++;
      if(tutorialBlink >= 40) {
        tutorialBlink = 0;
      }
      if(tutorialBlink % 4 == 0) {
        g.setColor(16711680);
      } else {
        g.setColor(16750848);
      }
      g.drawRect(0, tickerBarY, 128, 9);
      if(!tutorialWaitingInput) {
        drawTutorialPanel(g, GameCanvas.centerY + 32);
      }
      tutorialArrows[0].draw(g, arrowX, arrowY, tutorialArrowImage);
      break;
    case 2:
      // Step 2 outlines an 80x80 area starting at the cursor.
      highlightBoxX = midlet.canvas.cursorX;
      highlightBoxY = midlet.canvas.cursorY;
      highlightBoxWidth = 80;
      highlightBoxHeight = 80;
      tutorialArrows[0].draw(g, secondArrowX, secondArrowY, tutorialArrowImage);
      drawHighlightBox(g, highlightBoxX, highlightBoxY, highlightBoxWidth, highlightBoxHeight);
      if(!tutorialWaitingInput) {
        drawTutorialPanel(g, GameCanvas.centerY + 32);
      }
      break;
    case 3:
      arrowX = 90;
      arrowY = 100;
      // Steps 3 and 4 outline a four-cell row three cells right and three down from the cursor.
      // Step 4 adds a column and a diagonal of single cells from the same start.
      highlightBoxX = midlet.canvas.cursorX + midlet.canvas.cellSize * 3;
      highlightBoxY = midlet.canvas.cursorY + midlet.canvas.cellSize * 3;
      highlightBoxWidth = midlet.canvas.cellSize * 4;
      highlightBoxHeight = midlet.canvas.cellSize;
      tutorialArrows[0].draw(g, 80, 34, tutorialArrowImage);
      drawHighlightBox(g, highlightBoxX, highlightBoxY, highlightBoxWidth, highlightBoxHeight);
      midlet.canvas.textRenderer.drawAligned(g, midlet.canvas.fontManager.fonts[1],
              "SYLVAN         CHRISTIANO GOAL LOUIS GOAL SYLVAN GOAL TOMASZ", 8, 115, Graphics.TOP | Graphics.LEFT, 9);
      // The word "GOAL" is drawn again in font 2 over the sample ticker line so that it stands
      // out.
      midlet.canvas.textRenderer.drawAligned(g, midlet.canvas.fontManager.fonts[2], "GOAL", 55, 115, Graphics.TOP | Graphics.LEFT, 9);
      if(!tutorialWaitingInput) {
        drawTutorialPanel(g, GameCanvas.centerY + 32);
      }
      break;
    case 4: {
      arrowX = 110;
      arrowY = 266;
      highlightBoxX = midlet.canvas.cursorX + midlet.canvas.cellSize * 3;
      highlightBoxY = midlet.canvas.cursorY + midlet.canvas.cellSize * 3;
      highlightBoxWidth = midlet.canvas.cellSize * 4;
      highlightBoxHeight = midlet.canvas.cellSize;
      int columnX = midlet.canvas.cursorX + midlet.canvas.cellSize * 3;
      int columnY = midlet.canvas.cursorY + midlet.canvas.cellSize * 3;
      int cellSize = midlet.canvas.cellSize;
      int columnHeight = midlet.canvas.cellSize * 4;
      int secondX = midlet.canvas.cursorX + midlet.canvas.cellSize * 4;
      int secondY = midlet.canvas.cursorY + midlet.canvas.cellSize * 4;
      int thirdX = midlet.canvas.cursorX + midlet.canvas.cellSize * 5;
      int thirdY = midlet.canvas.cursorY + midlet.canvas.cellSize * 5;
      int fourthX = midlet.canvas.cursorX + midlet.canvas.cellSize * 6;
      int fourthY = midlet.canvas.cursorY + midlet.canvas.cellSize * 6;
      drawHighlightBox(g, highlightBoxX, highlightBoxY, highlightBoxWidth, highlightBoxHeight);
      drawHighlightBox(g, columnX, columnY, cellSize, columnHeight);
      drawHighlightBox(g, secondX, secondY, cellSize, cellSize);
      drawHighlightBox(g, thirdX, thirdY, cellSize, cellSize);
      drawHighlightBox(g, fourthX, fourthY, cellSize, cellSize);
      tutorialArrows[0].draw(g, 80, 34, tutorialArrowImage);
      tutorialArrows[1].draw(g, 80, 55, tutorialArrowImage);
      tutorialArrows[2].draw(g, 56, 65, tutorialArrowImage);
      midlet.canvas.textRenderer.drawAligned(g, midlet.canvas.fontManager.fonts[1],
              "SYLVAN         CHRISTIANO GOAL LOUIS GOAL SYLVAN GOAL TOMASZ", 8, 115, Graphics.TOP | Graphics.LEFT, 9);
      midlet.canvas.textRenderer.drawAligned(g, midlet.canvas.fontManager.fonts[2], "GOAL", 55, 115, Graphics.TOP | Graphics.LEFT, 9);
      if(!tutorialWaitingInput) {
        drawTutorialPanel(g, GameCanvas.centerY + 32);
      }
      break;
    }
    case 5: {
      arrowX = 110;
      arrowY = 266;
      // Step 5 outlines a diagonal of four cells from the cursor down to three cells along.
      int firstX = midlet.canvas.cursorX + midlet.canvas.cellSize * 3;
      int firstY = midlet.canvas.cursorY + midlet.canvas.cellSize * 3;
      int cellSize = midlet.canvas.cellSize;
      int secondX = midlet.canvas.cursorX + midlet.canvas.cellSize * 2;
      int secondY = midlet.canvas.cursorY + midlet.canvas.cellSize * 2;
      int thirdX = midlet.canvas.cursorX + midlet.canvas.cellSize;
      int thirdY = midlet.canvas.cursorY + midlet.canvas.cellSize;
      int fourthX = midlet.canvas.cursorX;
      int fourthY = midlet.canvas.cursorY - 2;
      tutorialArrows[0].draw(g, 30, 10, tutorialArrowImage);
      drawHighlightBox(g, firstX, firstY, cellSize, cellSize);
      drawHighlightBox(g, secondX, secondY, cellSize, cellSize);
      drawHighlightBox(g, thirdX, thirdY, cellSize, cellSize);
      drawHighlightBox(g, fourthX, fourthY + 2, cellSize, cellSize);
      if(!tutorialWaitingInput) {
        drawTutorialPanel(g, GameCanvas.centerY + 32);
      }
      midlet.canvas.textRenderer.drawAligned(g, midlet.canvas.fontManager.fonts[1],
              "SYLVAN         CHRISTIANO GOAL LOUIS GOAL SYLVAN GOAL TOMASZ", 8, 115, Graphics.TOP | Graphics.LEFT, 9);
      midlet.canvas.textRenderer.drawAligned(g, midlet.canvas.fontManager.fonts[2], "GOAL", 55, 115, Graphics.TOP | Graphics.LEFT, 9);
      break;
    }
    case 6:
      // Steps 6 to 8 place the target relative to the grid origin instead of the cursor. This
      // matches the cursor checks that move the tutorial from step 6 and step 7.
      highlightBoxX = midlet.canvas.gridX + midlet.canvas.cellSize * 3;
      highlightBoxY = midlet.canvas.gridY + midlet.canvas.cellSize * 3;
      highlightBoxWidth = midlet.canvas.cellSize;
      highlightBoxHeight = midlet.canvas.cellSize;
      drawHighlightBox(g, highlightBoxX, highlightBoxY, highlightBoxWidth, highlightBoxHeight);
      // Always true in these cases, so the blinking cursor is always drawn here.
      if(step >= 6) {
        cursorBlink++;
        if(cursorBlink > 40) {
          cursorBlink = 0;
        }
        if(cursorBlink % 2 == 0) {
          GameCanvas.drawFrame(g, cursorImage, 10, 11, midlet.canvas.cursorX - 2, midlet.canvas.cursorY - 1, 0);
        } else {
          GameCanvas.drawFrame(g, cursorImage, 11, 11, midlet.canvas.cursorX - 2, midlet.canvas.cursorY - 1, 1);
        }
      }
      if(!tutorialWaitingInput) {
        drawTutorialPanel(g, GameCanvas.centerY + 25);
      }
      midlet.canvas.textRenderer.drawAligned(g, midlet.canvas.fontManager.fonts[1], "SYLVAN         CHRISTIANO GOAL LOUIS GOAL SYLVAN GOAL TOMASZ",
              8, 115, Graphics.TOP | Graphics.LEFT, 9);
      midlet.canvas.textRenderer.drawAligned(g, midlet.canvas.fontManager.fonts[2], "GOAL", 55, 115, Graphics.TOP | Graphics.LEFT, 9);
      break;
    // Step 7 outlines the whole four-cell word, marks its two end cells and draws a guide line
    // from the first cell's centre to the cursor's centre.
    case 7:
      highlightBoxX = midlet.canvas.gridX + midlet.canvas.cellSize * 3;
      highlightBoxY = midlet.canvas.gridY + midlet.canvas.cellSize * 3;
      highlightBoxWidth = midlet.canvas.cellSize * 4;
      highlightBoxHeight = midlet.canvas.cellSize;
      g.setColor(255, 255, 255);
      g.drawRect(highlightBoxX, highlightBoxY, highlightBoxWidth, highlightBoxHeight);
      tutorialArrows[0].draw(g, 80, 34, tutorialArrowImage);
      drawHighlightBox(g, highlightBoxX, highlightBoxY, midlet.canvas.cellSize, highlightBoxHeight);
      drawHighlightBox(g, highlightBoxX + midlet.canvas.cellSize * 3, highlightBoxY, midlet.canvas.cellSize, highlightBoxHeight);
      g.drawLine(highlightBoxX + midlet.canvas.cellSize / 2, highlightBoxY + midlet.canvas.cellSize / 2, midlet.canvas.cursorX + midlet.canvas.cellSize / 2,
              midlet.canvas.cursorY + midlet.canvas.cellSize / 2);
      if(step >= 6) {
        cursorBlink++;
        if(cursorBlink > 40) {
          cursorBlink = 0;
        }
        if(cursorBlink % 2 == 0) {
          GameCanvas.drawFrame(g, cursorImage, 10, 11, midlet.canvas.cursorX - 2, midlet.canvas.cursorY - 1, 0);
        } else {
          GameCanvas.drawFrame(g, cursorImage, 11, 11, midlet.canvas.cursorX - 2, midlet.canvas.cursorY - 1, 1);
        }
      }
      if(!tutorialWaitingInput) {
        drawTutorialPanel(g, GameCanvas.centerY + 32);
      }
      midlet.canvas.textRenderer.drawAligned(g, midlet.canvas.fontManager.fonts[1], "SYLVAN         CHRISTIANO GOAL LOUIS GOAL SYLVAN GOAL TOMASZ",
              8, 115, Graphics.TOP | Graphics.LEFT, 9);
      midlet.canvas.textRenderer.drawAligned(g, midlet.canvas.fontManager.fonts[2], "GOAL", 55, 115, Graphics.TOP | Graphics.LEFT, 9);
      tutorialArrows[0].draw(g, 90, 100, tutorialArrowImage);
      break;
    case 8:
      highlightBoxX = midlet.canvas.gridX + midlet.canvas.cellSize * 3;
      highlightBoxY = midlet.canvas.gridY + midlet.canvas.cellSize * 3;
      highlightBoxWidth = midlet.canvas.cellSize * 4;
      highlightBoxHeight = midlet.canvas.cellSize;
      if(!tutorialWaitingInput) {
        drawTutorialPanel(g, GameCanvas.centerY + 20);
      }
      midlet.canvas.textRenderer.drawAligned(g, midlet.canvas.fontManager.fonts[1], "SYLVAN         CHRISTIANO GOAL LOUIS GOAL SYLVAN GOAL TOMASZ",
              8, 115, Graphics.TOP | Graphics.LEFT, 9);
      midlet.canvas.textRenderer.drawAligned(g, midlet.canvas.fontManager.fonts[2], "GOAL", 55, 115, Graphics.TOP | Graphics.LEFT, 9);
      break;
    case 9:
      // tutorial done: start the real game, or return to the menu it was opened from
      if(tutorialActive && !tutorialFinished) {
        // Leaves the tutorial and starts puzzle 0 as a normal game. It loads images, resets state,
        // applies power-ups unless in timed mode, and starts the level with the column overlay and
        // message row 0.
        try {
          midlet.canvas.puzzleIndex = 0;
          tutorialActive = false;
          loadImages();
          midlet.gameScreen.resetPuzzleState();
          if(!midlet.canvas.timedMode) {
            updatePowerUps(midlet.menu.selectedTeam);
          }
          midlet.canvas.startLevel(false);
          midlet.canvas.selectedOption = 0;
          midlet.canvas.setPalette(midlet.menu.selectedTeam);
          midlet.canvas.resetWipe();
          screenState = 0;
          midlet.gameScreen.messageRow = 0;
          midlet.gameScreen.messageTier = midlet.gameScreen.selectLevelTier(midlet.gameScreen.messageRow);
          break;
        } catch(Exception e) {
          // A failure is written onto the screen and printed; the tutorial flag may already be
          // cleared at that point.
          g.setColor(255, 255, 255);
          g.drawString(e.toString(), 64, 64, Graphics.TOP | Graphics.HCENTER);
          System.out.println("in Exception" + e.toString());
          break;
        }
      }
      // When the tutorial was opened from the menu, this returns to menu 1 with entry 2 selected
      // and restores the cursor position saved before the tutorial.
      if(tutorialActive && tutorialFinished) {
        tutorialFinished = false;
        GameCanvas.screenState = 3;
        midlet.menu.screenState = 0;
        midlet.menu.currentMenu = 1;
        midlet.menu.selectedIndex[midlet.menu.currentMenu] = 2;
        midlet.menu.currentItems = midlet.menu.menuItems[midlet.menu.currentMenu];
        midlet.canvas.cursorX = midlet.canvas.savedTutorialX;
        midlet.canvas.cursorY = midlet.canvas.savedTutorialY;
        midlet.canvas.cursorCol = midlet.canvas.savedTutorialCol;
        midlet.canvas.cursorRow = midlet.canvas.savedTutorialRow;
      }
      break;
    default:
      break;
    }
    // The skip prompt panel is drawn after everything else so it covers the step's graphics.
    if(tutorialWaitingInput) {
      drawTutorialPanel(g, GameCanvas.centerY + 32);
    }
  }

  /**
   * Black panel centred on y (30 high, or 50 for steps 6 and 8) with the wrapped tutorial text
   * drawn from y.
   */
  private void drawTutorialPanel(Graphics g, int y) {
    g.setColor(0);
    if(tutorialStep != 6 && tutorialStep != 8) {
      g.fillRect(0, y - 15, 128, 30);
    } else {
      g.fillRect(0, y - 25, 128, 50);
    }
    midlet.canvas.textRenderer.drawAltLines(g, midlet.canvas.fontManager.fonts[1], y, Graphics.TOP | Graphics.HCENTER, 9);
  }

  /**
   * Draws a white outline with its left edge one pixel left of x.
   */
  private static void drawHighlightBox(Graphics g, int x, int y, int width, int height) {
    g.setColor(255, 255, 255);
    g.drawRect(x - 1, y, width, height);
  }
}
