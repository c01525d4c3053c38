/*
 * Draws text with a bitmap font: each character is cut from a strip image using an offset and
 * width picked by font size. wrapText and wrapAltText break text and altText into lines by turning
 * chosen break characters into '|', then split the result into the lines and altLines vectors.
 * drawLines and drawAltLines draw those vectors one line at a time through drawAligned, and scroll
 * moves topLine. A "<B>" tag marks a line that gets a ball image beside it. The shared screenState
 * values change line gaps, arrow positions and underlining.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextBox {
	public MainMidlet midlet;
	public String text;
	/**
	 * Wrapped lines of text, rebuilt by wrapText; drawLines shows the slice that starts at
	 * topLine.
	 */
	public Vector lines = new Vector(1);
	public int lineCount;
	public int visibleLines;
	public int topLine;
	/**
	 * Per-line flags read by drawLines; each one sets the highlight field, which drawAligned turns
	 * into an underline on screen 6.
	 */
	public boolean[] highlighted;
	/**
	 * Parallel to glyphWidths and indexed by glyphIndex: the x position of each glyph inside the
	 * strip image.
	 */
	public int[] glyphOffsets;
	public int[] glyphWidths;
	public String separator = " ";
	public int charGap;
	public boolean highlight;
	/**
	 * Overwritten by loadGlyphTables when the requested size has tables, and used as the line
	 * height in the visibleLines sums.
	 */
	public int fontSize = 12;
	public int textLength;
	public int lineGap = 5;
	/**
	 * Moves by scrollStep each time scroll changes topLine.
	 */
	public int scrollY = 64;
	public int scrollStep = 5;
	public String altText;
	public int altVisibleLines = 0;
	public Vector altLines = new Vector(1);

	public TextBox(MainMidlet midlet) {
		this.midlet = midlet;
	}

	private static String readLine(InputStream inputStream) throws IOException {
		StringBuffer stringBuffer = new StringBuffer();
		char inputChar;
		// Each byte read becomes one char, so the resource is treated as single-byte text; trim
		// removes a trailing '\r' left by CRLF line ends.
		while ((inputChar = (char)inputStream.read()) != '\n') {
			stringBuffer.append(inputChar);
		}
		return stringBuffer.toString().trim();
	}

	private String[] readStringArray(InputStream inputStream) throws IOException {
		// The format is a count line followed by that many lines.
		int arraySize = Integer.parseInt(readLine(inputStream));
		String[] resultArray = new String[arraySize];
		for (int loopIndex = 0; loopIndex < arraySize; loopIndex++) {	
			resultArray[loopIndex] = readLine(inputStream);
		}
		return resultArray;
	}

	public final String[][] loadTable(String resourcePath) {
		int arraySize;
		InputStream inputStream = this.getClass().getResourceAsStream("/" + resourcePath);
		try {
			// The resource starts with a group count, and each group is a count plus its lines;
			// for example "2\n1\na\n2\nb\nc\n" gives {{"a"},{"b","c"}}. Any exception is printed
			// and the method returns null.
			String[][] resultArray = new String[arraySize = Integer.parseInt(readLine(inputStream))][];
			for (int loopIndex = 0; loopIndex < arraySize; loopIndex++) {
				resultArray[loopIndex] = readStringArray(inputStream);
			}	
			inputStream.close();
			return resultArray;
		}
		catch (Exception e) {
			e.printStackTrace();
			try {
				inputStream.close();
			} 
			catch (Exception i) {
				i.printStackTrace();
			}
		}
		return null;
	}

	public final String readTextResource(String inputFileName) {
		char inputChar;
		String resultString = "";
		try {
			DataInputStream inputStream = new DataInputStream(this.getClass().getResourceAsStream("/" + inputFileName));
			StringBuffer stringBuffer = new StringBuffer();
			// Reads up to a '~' marker. If an IOException occurs, resultString is never assigned,
			// so the method returns "".
			while ((inputChar = (char)inputStream.read()) != '~') {
				stringBuffer.append(inputChar);
			}
			resultString = stringBuffer.toString().trim();
			inputStream.close();
		}
		catch (IOException ioException) {
			ioException.printStackTrace();
		}
		return resultString;
	}

	private void loadGlyphTables(int fontSize) {
		// Only sizes 8, 9 and 11 have tables. Any other size leaves the previous tables and
		// fontSize as they were.
		switch(fontSize) {
			case 8:
				this.glyphOffsets = new int[]{0, 1, 4, 9, 14, 21, 26, 27, 29, 31, 34, 37, 38, 40, 41, 44, 49, 51, 55, 60, 65, 69, 74, 78, 82, 87, 88, 89, 93, 97, 101, 105, 113, 122, 131, 140, 149, 158, 167, 176, 185, 194, 203, 212, 221, 230, 239, 248, 257, 266, 275, 284, 293, 302, 311, 320, 329, 338, 347, 349, 352, 354, 360, 364, 367, 371, 375, 378, 382, 386, 390, 394, 398, 399, 401, 405, 406, 411, 415, 419, 423, 427, 431, 434, 437, 441, 446, 453, 458, 462, 466, 469, 470, 473};
				this.glyphWidths = new int[]{1, 3, 5, 5, 7, 5, 1, 2, 2, 3, 3, 1, 2, 1, 3, 5, 2, 4, 5, 5, 4, 5, 4, 4, 5, 1, 1, 4, 4, 4, 4, 8, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 2, 3, 2, 6, 4, 3, 4, 4, 3, 4, 4, 4, 4, 4, 1, 2, 4, 1, 5, 4, 4, 4, 4, 4, 3, 3, 4, 5, 7, 5, 4, 4, 3, 1, 3, 5};
				this.fontSize = 8;
				break;
			case 9:
				this.glyphOffsets = new int[]{0, 1, 4, 9, 14, 21, 26, 27, 29, 31, 34, 37, 38, 40, 41, 44, 49, 51, 55, 60, 65, 69, 74, 78, 82, 87, 88, 89, 93, 97, 101, 105, 115, 124, 133, 142, 151, 160, 169, 178, 189, 197, 205, 214, 222, 232, 241, 250, 259, 268, 277, 286, 295, 304, 312, 322, 331, 340, 347, 349, 352, 354, 360, 364, 367, 371, 375, 378, 382, 386, 390, 394, 398, 399, 401, 405, 406, 411, 415, 419, 423, 427, 431, 434, 437, 441, 446, 453, 458, 462, 466, 469, 470, 473};
				this.glyphWidths = new int[]{1, 3, 5, 5, 7, 5, 1, 2, 2, 3, 3, 1, 2, 1, 3, 5, 2, 4, 5, 5, 4, 5, 4, 4, 5, 1, 1, 4, 4, 4, 4, 8, 5, 5, 5, 5, 5, 5, 5, 5, 1, 4, 5, 4, 7, 5, 5, 5, 5, 5, 5, 5, 5, 5, 7, 5, 5, 5, 2, 3, 2, 6, 4, 3, 4, 4, 3, 4, 4, 4, 4, 4, 1, 2, 4, 1, 5, 4, 4, 4, 4, 4, 3, 3, 4, 5, 7, 5, 4, 4, 3, 1, 3, 5};
				this.fontSize = 9;
				break;
			case 11:
				this.glyphOffsets = new int[]{0, 1, 3, 8, 13, 19, 25, 26, 29, 32, 35, 40, 41, 44, 45, 48, 52, 54, 58, 62, 67, 71, 75, 79, 83, 87, 88, 89, 92, 95, 98, 103, 111, 118, 122, 127, 132, 137, 141, 146, 151, 152, 156, 161, 165, 172, 177, 182, 186, 191, 196, 200, 205, 210, 217, 226, 231, 236, 242, 244, 247, 249, 254, 259, 261, 265, 269, 273, 277, 281, 284, 288, 292, 293, 294, 298, 299, 306, 310, 314, 318, 322, 325, 329, 332, 336, 341, 346, 350, 355, 358, 361, 362, 365, 371};
				this.glyphWidths = new int[]{1, 2, 5, 5, 6, 6, 1, 3, 3, 3, 5, 1, 3, 1, 3, 4, 2, 4, 4, 5, 4, 4, 4, 4, 4, 1, 1, 3, 3, 3, 5, 8, 7, 4, 5, 5, 5, 4, 5, 5, 1, 4, 5, 4, 7, 5, 5, 4, 5, 5, 4, 5, 5, 7, 9, 5, 5, 6, 2, 3, 2, 5, 5, 2, 4, 4, 4, 4, 4, 3, 4, 4, 1, 1, 4, 1, 7, 4, 4, 4, 4, 3, 4, 3, 4, 5, 5, 4, 5, 3, 3, 1, 3, 6, 8};
				this.fontSize = 11;
		}
	}

	public final void wrapText(int widthLimit, int heightLimit, Font glyphFont, int fontSize) {
		// Loads tables for the size first, because the bitmap path below reads glyphWidths.
		this.loadGlyphTables(fontSize);
		int currentCharWidth = 0;
		boolean breakFound = false;
		this.topLine = 0;
		int[] spaceIndices = null;
		int spaceIndex = -1;
		int tempWidth = 0;
		int lineStart = 0;
		if (GameScreen.screenState == 6) {
			this.lineGap = 10;
		}
		else {
			this.lineGap = 5;
		}
		// For example, heightLimit 60 with fontSize 8 and gap 5 gives 60 / 13 = 4 visible lines.
		this.visibleLines = heightLimit / (this.fontSize + this.lineGap);
		char[] charArray;
		// Each pass scans the text from the start. A pass either reaches the last character, which
		// sets breakFound and ends the loop, or inserts a forced '|' into text and breaks out so
		// the next pass rescans the new text.
		do {
			// Holds the positions of the break candidates found so far in this pass, up to 240 of
			// them.
			spaceIndices = new int[240];
			spaceIndex = -1;
			charArray = this.text.toCharArray();
			for (tempWidth = 0; tempWidth < charArray.length; tempWidth++) {
				if (glyphFont == null) {
					char tempCharCode = charArray[tempWidth];
					if (charArray[tempWidth] == ' ') {
						spaceIndex++;
						spaceIndices[spaceIndex] = tempWidth;
						currentCharWidth += 5;
					}
					else {
						// A "<B>" tag is stepped over. Its '>' is recorded as a break candidate
						// and the width restarts at 0, so the tag adds no width.
						if (charArray.length >= tempWidth + 3 && charArray[tempWidth] == '<' && charArray[tempWidth + 1] == 'B' && charArray[tempWidth + 2] == '>') {
							tempWidth += 2;
							spaceIndex++;
							spaceIndices[spaceIndex] = tempWidth;
							currentCharWidth = 0;
						}
						else {
							if (charArray[tempWidth] == '|') {
								currentCharWidth = 0;
							}
							else {
								int charWidth = glyphIndex(tempCharCode);
								// Each bitmap glyph takes its width plus a 1-pixel gap, the same
								// rule measureText uses.
								currentCharWidth += this.glyphWidths[charWidth] + 1;
							}
						}
					}
				}
				else {
					// With a real Font, both spaces and existing '|' are break candidates, and a
					// backtick is shown as an apostrophe.
					if (charArray[tempWidth] == ' ' || charArray[tempWidth] == '|') {
						if (charArray[tempWidth] == '|') {
							currentCharWidth = 0;
						}
						spaceIndex++;
						spaceIndices[spaceIndex] = tempWidth;
					}
					else {
						if (charArray[tempWidth] == '`') {
							charArray[tempWidth] = '\'';
						}
					}
					currentCharWidth += glyphFont.charWidth(charArray[tempWidth]);
				}
				if (currentCharWidth > widthLimit) {
					if (glyphFont == null) {
						// Checks whether the run from the last break candidate to here is itself
						// too wide for a line, which means one word is longer than the width.
						if (this.measureText(this.text.substring(spaceIndices[spaceIndex], tempWidth)) > widthLimit - 10) {
							String charArrayString;
							// endIndex is simply tempWidth - 2: at tempWidth 15 the text becomes
							// text[0..13) + "|" + text[13..], and the pass restarts.
							int endIndex = (charArrayString = new String(charArray)).substring(0, tempWidth - 2).length();
							String startString = charArrayString.substring(endIndex);
							this.text = new StringBuffer().append(charArrayString.substring(0, endIndex)).append("|").append(startString).toString();
							breakFound = false;
							currentCharWidth = 0;
							break;
						}
					}
					else {
						int stringWidth = glyphFont.stringWidth(this.text.substring(spaceIndices[spaceIndex], tempWidth));
						if (stringWidth > widthLimit - 10) {
							String charArrayString;
							int endIndex = (charArrayString = new String(charArray)).substring(0, tempWidth - 2).length();
							String startString = charArrayString.substring(endIndex);
							this.text = new StringBuffer().append(charArrayString.substring(0, endIndex)).append("|").append(startString).toString();
							breakFound = false;
							currentCharWidth = 0;
							break;
						}
					}
					currentCharWidth = 0;
					// This is the normal wrap. The last candidate becomes '|', the width resets,
					// and scanning resumes just after it when the for loop increments tempWidth.
					// For example, if widthLimit 40 is passed at index 12 and the last space is at
					// 8, index 8 becomes '|' and scanning resumes at 9.
					charArray[spaceIndices[spaceIndex]] = '|';
					tempWidth = spaceIndices[spaceIndex];
				}
				if (tempWidth == charArray.length - 1) {
					breakFound = true;
				}
			}
		}
		while (breakFound == false);
		this.text = new String(charArray);
		this.lines.removeAllElements();
		// Splits on every '|', including those already in the text, so callers can force line
		// breaks.
		for (spaceIndex = 0; spaceIndex < charArray.length; spaceIndex++) {
			if (charArray[spaceIndex] == '|') {
				String lineText = this.text.substring(lineStart, spaceIndex);
				this.lines.addElement(lineText);
				lineStart = spaceIndex + 1;
			}
		}
		// Whatever follows the last '|' becomes the final line, which can be empty.
		this.lines.addElement(this.text.substring(lineStart, this.text.length()));
		this.lineCount = this.lines.size();
		this.visibleLines = heightLimit / (this.fontSize + this.lineGap);
	}

	public final void drawLines(Graphics graphics, int x, int y, Image glyphImage, int alignCode, int fontSize) {
		// The gap is 0 only off screen 6, in timed mode, with team 3 selected. In every other case
		// it is 5.
		if (GameScreen.screenState == 6 || !this.midlet.gameCanvas.timedMode || this.midlet.menuScreen.selectedTeam != 3) {
			this.lineGap = 5;
		}
		else {
			this.lineGap = 0;
		}
		int verticalOffset = 0;
		String currentLine = null;
		int loopIndex = this.topLine;
		int visibleCount = 0;
		// Draws at most visibleLines lines starting at topLine, moving down by fontSize + lineGap
		// each line.
		while (loopIndex < this.lines.size() && visibleCount < this.visibleLines) {
			currentLine = (String)this.lines.elementAt(loopIndex);
			if (this.highlighted != null && loopIndex < this.highlighted.length - 1 && this.highlighted[loopIndex]) {
				this.highlight = true;
			}
			else {
				this.highlight = false;
			}
			// On canvas state 4, while the flame is active, the line at flameWordIndex is drawn
			// with the font image at fonts[2] in place of glyphImage.
			if (this.midlet.gameScreen.flameActive && loopIndex == this.midlet.gameScreen.flameWordIndex && GameCanvas.screenState == 4) {
				this.drawAligned(graphics, this.midlet.gameCanvas.fontManager.fonts[2], currentLine, x, y + verticalOffset, alignCode, fontSize);
			}
			else {
				this.drawAligned(graphics, glyphImage, currentLine, x, y + verticalOffset, alignCode, fontSize);
			}
			verticalOffset += this.fontSize + this.lineGap;
			loopIndex++;
			visibleCount++;
		}
		// An up arrow shows when lines are hidden above, and a down arrow when more than
		// visibleLines remain below. Outside screen 6, arrows appear only when not in timed mode.
		if (GameScreen.screenState != 6) {
			if (!this.midlet.gameCanvas.timedMode) {
				if (this.topLine > 0) {
					drawArrow(graphics, 0, 57, 90);	
				}
				if (this.topLine < this.lineCount - this.visibleLines) {
					drawArrow(graphics, 1, 64, 90);
				}
			}
		}
		else {
			if (this.topLine > 0) {
				drawArrow(graphics, 0, 110, 31);
			}
			if (this.topLine < this.lineCount - this.visibleLines) {
				drawArrow(graphics, 1, 105, 100);
			}
		}
		
	}
	/**
	 * Style 0 draws a 4-row triangle whose 7-pixel base is at y-1, narrowing upward to 1 pixel.
	 * Style 1 flips it, with the base at y-4 and the tip at y-1. Other styles only set the colour.
	 */
	public static void drawArrow(Graphics g, int style, int x, int y) {
		g.setColor(255, 255, 255);
		if (style==0) {
			g.fillRect(x-7-1, y-1, 7, 1);
			g.fillRect(x-6-1, y-2, 5, 1);
			g.fillRect(x-5-1, y-3, 3, 1);
			g.fillRect(x-4-1, y-4, 1, 1);
		} else {
			if (style==1) {
				g.fillRect(x+1+3, y-1, 1, 1);
				g.fillRect(x+1+2, y-2, 3, 1);
				g.fillRect(x+1+1, y-3, 5, 1);
				g.fillRect(x+1+0, y-4, 7, 1);
			}
		}
	}
	private static int glyphIndex(char c) {
		// Maps '!' (33) to 0 and each following code upward, and © to 94. A space would map to -1,
		// so every caller handles spaces before calling this.
		return c == '\u00a9' ? 94 : c - 33;
	}

	public final int measureText(String text) {
		int width = 0;
		for (int index = 0; index < text.length(); ++index) {
			char c = text.charAt(index);
			if (c != ' ') {
				try {
					// A character outside the tables throws here; the exception is caught, so that
					// character adds only its 1-pixel gap.
					width += this.glyphWidths[glyphIndex(c)];
				} 
				catch (Exception ignored) {
				}
				++width;
				continue;
			}
			width += 5;
		}
		// The result is the sum of all widths plus 1. For example, "ab" measures w(a)+1 + w(b)+1 +
		// 1.
		return width + 1;
	}

	public final void drawGlyph(Graphics g, Image img, char c, int x, int y, int fontSize) {
		this.loadGlyphTables(fontSize);
		int index = glyphIndex(c);
		// The clip shows only this glyph's columns, and shifting the strip left by its offset
		// lines the glyph up at x. The clip is then reset to the full screen.
		g.setClip(x, y, this.glyphWidths[index], img.getHeight());
		g.drawImage(img, x - this.glyphOffsets[index], y, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	public final int measureWidth(String s, int fontSize) {
		this.loadGlyphTables(fontSize);
		return this.measureText(s);
	}

	public final void drawAligned(Graphics g, Image img, String s, int x, int y, int align, int fontSize) {
		this.loadGlyphTables(fontSize);
		int charIndex = 0;
		int startY = 0;
		// Width is measured before any "<B>" prefix is removed, so the tag's characters count
		// toward centring and right alignment.
		int textWidth = this.measureText(s);
		int imgHeight = img.getHeight();
		switch (align) {
			case Graphics.TOP | Graphics.HCENTER: 
			case Graphics.BOTTOM | Graphics.HCENTER: {
				x -= textWidth >> 1;
				break;
			}
			case Graphics.TOP | Graphics.LEFT: 
			case Graphics.BOTTOM | Graphics.LEFT: {
				break;
			}
			case Graphics.TOP | Graphics.RIGHT: 
			case Graphics.BOTTOM | Graphics.RIGHT: {
				x -= textWidth;
				break;
			}
			// An anchor not listed above moves the text to x = 0. Its vertical switch below also
			// matches nothing, leaving startY at 0.
			default: {
				x = 0;
			}
		}
		switch (align) {
			case Graphics.TOP | Graphics.HCENTER: 
			case Graphics.TOP | Graphics.LEFT: 
			case Graphics.TOP | Graphics.RIGHT: {
				startY = y;
				break;
			}
			case Graphics.BOTTOM | Graphics.HCENTER: 
			case Graphics.BOTTOM | Graphics.LEFT: 
			case Graphics.BOTTOM | Graphics.RIGHT: {
				// Bottom anchors lift the text by the strip image height, so y marks the baseline
				// of the glyph row.
				startY = y - imgHeight;
			}
		}
		boolean isHighlighted = false;
		// Remembers the left edge before the glyph loop advances x, for use by the underline.
		charIndex = x;
		if (s.indexOf("<B>") != -1) {
			// Drops everything up to and including the first "<B>" and draws the ball image to the
			// left of the text: 10 px on screen 6, 20 px otherwise.
			s = s.substring(s.indexOf("<B>") + 3, s.length());
			isHighlighted = true;
		}

		if (isHighlighted == true) {
			if (GameScreen.screenState == 6) {
				g.drawImage(this.midlet.gameScreen.footballImage, x - 10, startY - 2, Graphics.TOP | Graphics.LEFT);
			}
			else {
				g.drawImage(this.midlet.gameScreen.footballImage, x - 20, startY - 2, Graphics.TOP | Graphics.LEFT);
			}
		}
		charGap = 1;
		textLength = s.length();
		for (int index = 0; index < textLength; ++index) {
			char c;
			// A space advances 5 px. Other characters advance their glyph width plus charGap,
			// matching measureText.
			if ((c = s.charAt(index)) != ' ') {
				int glyph = glyphIndex(c);
				g.setClip(x, startY, this.glyphWidths[glyph], imgHeight);
				g.drawImage(img, x - this.glyphOffsets[glyph], startY, Graphics.TOP | Graphics.LEFT);
				g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				x += this.glyphWidths[glyph] + this.charGap;
				continue;
			}
			x += 5;
		}
		// The underline is a 2-px white bar starting 10 px left of the text. It is consumed once:
		// highlight is cleared so the next line decides its own.
		if (this.highlight == true && GameScreen.screenState == 6) {
			g.setColor(16777215);
			g.fillRect(charIndex - 10, startY + 2, this.measureText(s) + 10, 2);
			this.highlight = false;
		}
	}

	public final void scroll(int direction) {
		switch (direction) {
			// -2 moves the view down a line and -1 moves it up, each kept within 0 to lineCount -
			// visibleLines. On screen 6, scrolling is ignored when wordCount - 1 is 5 or less. Any
			// other direction value does nothing.
			case -2: {
				if (GameScreen.screenState == 6 && this.midlet.gameCanvas.wordCount - 1 <= 5) {
					break;
				}
				if (this.topLine < this.lineCount - this.visibleLines) {
					++this.topLine;
					this.scrollY += this.scrollStep;
				}
				break;
			}
			case -1: {
				if (GameScreen.screenState == 6 && this.midlet.gameCanvas.wordCount - 1 <= 5) {
					break;
				}
				if (this.topLine > 0) {
					--this.topLine;
					this.scrollY -= this.scrollStep;
				}
			}
		}
	}
	/**
	 * Runs the same wrapping pass as wrapText on altText into altLines. It does not set lineGap,
	 * so it uses the gap left by the last wrapText or drawLines call, and it leaves lineCount
	 * alone.
	 */
	public final void wrapAltText(int widthLimit, int heightLimit, Font font, int fontSize) {
		this.loadGlyphTables(fontSize);
		int currentCharWidth = 0;
		boolean breakFound = false;
		int tempWidth = 0;
		int[] spaceIndices = null;
		int spaceIndex = -1;
		int lineStart = 0;
		this.altVisibleLines = heightLimit / (this.fontSize + this.lineGap);
		char[] charArray;
		do {
			spaceIndices = new int[240];
			spaceIndex = -1;
			charArray = this.altText.toCharArray();
			for (tempWidth = 0; tempWidth < charArray.length; tempWidth++) {	
				if (font == null) {
					char tempCharCode = charArray[tempWidth];
					
					if (charArray[tempWidth] == ' ') {
						spaceIndex++;
						spaceIndices[spaceIndex] = tempWidth;
						currentCharWidth += 5;
					}
					else {
						if (charArray.length >= tempWidth + 3 && charArray[tempWidth] == '<' && charArray[tempWidth + 1] == 'B' && charArray[tempWidth + 2] == '>') {
							tempWidth += 2;
							spaceIndex++;
							spaceIndices[spaceIndex] = tempWidth;
							currentCharWidth = 0;
						}
						else {
							if (charArray[tempWidth] == '|') {
								currentCharWidth = 0;
							}
							else {
								int charWidth = glyphIndex(tempCharCode);
								currentCharWidth += this.glyphWidths[charWidth] + 1;
							}
						}
					}
				} 
				else {	
					if (charArray[tempWidth] == ' ' || charArray[tempWidth] == '|') {	
						if (charArray[tempWidth] == '|') {	
							currentCharWidth = 0;
						}
						spaceIndex++;
						spaceIndices[spaceIndex] = tempWidth;
					}
					else {	
						if (charArray[tempWidth] == '`') {
							charArray[tempWidth] = '\'';
						}
					}
					currentCharWidth += font.charWidth(charArray[tempWidth]);
				}
				if (currentCharWidth > widthLimit) {	
					if (font == null) {
						if (this.measureText(this.altText.substring(spaceIndices[spaceIndex], tempWidth)) > widthLimit - 10) {	
							String charArrayString;
							int endIndex = (charArrayString = new String(charArray)).substring(0, tempWidth - 2).length();
							
							String startString = charArrayString.substring(endIndex);
							this.altText = new StringBuffer().append(charArrayString.substring(0, endIndex)).append("|").append(startString).toString();
							breakFound = false;
							currentCharWidth = 0;
							break;
						}
					}
					else {	
						int stringWidth;
						if ((stringWidth = font.stringWidth(this.altText.substring(spaceIndices[spaceIndex], tempWidth))) > widthLimit - 10) {
							String charArrayString;
							int endIndex = (charArrayString = new String(charArray)).substring(0, tempWidth - 2).length();
							String startString = charArrayString.substring(endIndex);
							this.altText = new StringBuffer().append(charArrayString.substring(0, endIndex)).append("|").append(startString).toString();
							breakFound = false;
							currentCharWidth = 0;
							break;
						}
					}
					currentCharWidth = 0;
					charArray[spaceIndices[spaceIndex]] = '|';
					tempWidth = spaceIndices[spaceIndex];
				}
				if (tempWidth == charArray.length - 1) {	
					breakFound = true;
				}
			}
		}
		while (!breakFound);
		this.altText = new String(charArray);
		this.altLines.removeAllElements();
		for (spaceIndex = 0; spaceIndex < charArray.length; spaceIndex++) {	
			if (charArray[spaceIndex] == '|') {	
				String lineText = this.altText.substring(lineStart, spaceIndex);
				this.altLines.addElement(lineText);
				lineStart = spaceIndex + 1;
			}
		}
		this.altLines.addElement(this.altText.substring(lineStart, this.altText.length()));
		this.altVisibleLines = heightLimit / (this.fontSize + this.lineGap);
	}

	public final void drawAltLines(Graphics g, Image imageResource, int centerY, int align, int fontSize) {
		int totalLineHeight = this.altLines.size() * (imageResource.getHeight() >> 1);
		int lineHeight = imageResource.getHeight();
		int lineOffset = 0;
		// Starts half a line height above centerY for each line, so the block sits around centerY.
		// For example, 3 lines with a 10-px image start at centerY - 15.
		int currentY = centerY - totalLineHeight;
		int loopCounter = 0;
		
	
		// Draws at most altVisibleLines lines, each anchored at x = 64.
		for (int currentLine = 0; currentLine < this.altLines.size() && loopCounter < this.altVisibleLines; currentLine++, loopCounter++) {
			String textFragment = (String)this.altLines.elementAt(currentLine);
		
			// 绘制对齐文本
			this.drawAligned(g, imageResource, textFragment, 64, currentY + lineOffset, align, fontSize);
			if (GameCanvas.screenState == 6) {
				lineOffset += lineHeight + 8;
			} else {
				// 累加行高
				lineOffset += lineHeight;
			}
		}
	}
}
