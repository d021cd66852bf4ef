/*
 * Draws the game's canvas screens: message boxes, a save-slot panel, the game-over sequence, a
 * bottom name panel with choice buttons, wrapped and scrolling text, and map tiles. Nearly all
 * state is static and shared between these screens. Many helpers reset the clip to the full screen
 * when they finish, so the next drawing call is not cut off. drawWrappedText stores its line count
 * in lastLineIndex, and drawMessage and drawScrollBar read that value after calling it. Counters such
 * as marqueeOffset, animStep, comboTimer, endTimer and barOffset advance once per call, so animation
 * speed follows how often painting happens.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements StringTable, Runnable {

	/**
	 * Shared font for every text helper; it must be assigned before any drawing method runs.
	 */
	public static BitmapFont textRenderer;
	/**
	 * Horizontal scroll position for text that is too wide in drawClippedText: it grows by 2 per
	 * call and restarts once the text has fully left the box.
	 */
	private int marqueeOffset = 0;
	public static int frameCounter = 0;
	private boolean errorShown = false;
	private byte messageTimer = 0;
	private boolean confirmPending = false;


	/**
	 * Growth step of the drawSlotPanel panel; while it is 0, the slot names are reloaded from storage.
	 */
	private int animStep;

	public static boolean paused = false;
	public static boolean confirmingExit = false;
	/**
	 * In drawSlotPanel this holds the highlight bar's y offset, which slides 8 pixels per frame toward
	 * the selected row; it is not used as a key code here.
	 */
	private int highlightY = 0;
	private boolean movingDown = false;
	private boolean entrySelected = false;
	private static int comboTimer;
	/**
	 * Frames counted after the game-over band finishes; drawBottomPanel and drawSprite draw
	 * nothing while gameOverShown is set and this is 20 or less.
	 */
	private static int endTimer;
	public static AnimatedSprite bombSprite;


	/** 游戏状态标记
	 */
	public static boolean gameOverShown = false;

	private static SaveStore saveStore;
	public static Image backgroundImage;
	public static boolean gameActive;
	public static String playerName = "Van";

	static byte screenState;

	private static byte subState;

	/**
	 * How far the bottom panel has risen from the screen's lower edge; 30 means fully shown.
	 */
	private static int barOffset;
	private static Image bottomPanelImage;

	private static Image choiceImage;
	private static Image backgroundImage3;

	static Image greenRectImage;
	private static boolean introPageOpen;
	public int lastLineIndex = 0;


	private static byte mode;
	static byte gameMode;

	private int scrollOffset = 0;
	private int scrolledLines = 0;
	private int visibleLines = 7;
	private static int menuChoice;
	public static Unit currentUnit;

	public static boolean mapLoaded;
	private static int cursorIndex;
	public static GameMap map;

	public static int screenWidth;
	public static int screenHeight;


	private static BitmapFont aboutFont;


	private static boolean isInitialized;

	public static byte lineHeight;
	public static byte fontHeight;
	public static Graphics fadeGraphics;

	public static String binName;

	private Image frameCornerImage;
	/**
	 * Pixels added to barOffset per frame while the panel rises; at 0 the panel only appears when
	 * resetBar forces it.
	 */
	private static int slideStep;

	/**
	 * Asks the map for the cursor's next cell in direction; a null result leaves the cursor
	 * where it is, otherwise the cursor moves and the map is repositioned to it.
	 */
	private void moveCursor(byte direction) {
		byte[] pos;
		if ((pos = map.computeMove(map.cursorCol, map.cursorRow, direction, (byte) -1)) == null) {
			return;
		}
		map.cursorCol = pos[0];
		map.cursorRow = pos[1];
		map.setPosition(map.cursorCol, map.cursorRow);
	}

	/**
	 * Maps the four arrow actions to 0–3 in the order up, down, left, right; FIRE and every other
	 * action give -1.
	 */
	private static byte keyToDirection(int key) {
		int direction;
		switch (key) {
			case Canvas.UP:
				direction = 0;
				break;
			case Canvas.DOWN:
				direction = 1;
				break;
			case Canvas.LEFT:
				direction = 2;
				break;
			case Canvas.RIGHT:
				direction = 3;
				break;
			default:
				return (byte) -1;
		}
		return (byte) direction;
	}

	/**
	 * Until isInitialized is set, the arrows are turned a quarter step (LEFT→UP, RIGHT→DOWN,
	 * UP→RIGHT, DOWN→LEFT); all other keys, and all keys afterwards, pass through unchanged.
	 */
	private int remapKey(int key) {
		int mapped = key;
		if (!isInitialized) {
			switch (key) {
				case Canvas.LEFT:
					mapped = Canvas.UP;
					break;
				case Canvas.RIGHT:
					mapped = Canvas.DOWN;
					break;
				case Canvas.UP:
					mapped = Canvas.RIGHT;
					break;
				case Canvas.DOWN:
					mapped = Canvas.LEFT;
					break;
				default:
					break;
			}
		}
		return mapped;
	}

	/**
	 * Only the sign of color is used: a negative value fills a framed background with -color
	 * first, and a positive value draws no background. Text that fits is drawn centred; when
	 * allowWrap is set, overlong text scrolls as a marquee, and otherwise it is cut to its first
	 * two characters plus "...", which requires at least two characters.
	 */
	private void drawClippedText(Graphics graphics, int x, int y, int width, int height, String text, int color, boolean allowWrap) {
		if (color < 0) {
			graphics.setColor(-color);
			graphics.fillRect(x, (y - fontHeight) + 3, width + 4, height);
			graphics.setColor(6710937);
			graphics.drawRect(x, (y - fontHeight) + 3, width + 4, height);
		}
		char[] cs = text.toCharArray();
		int offset = 0;
		int textWidth = 0;
		// Measures the full text width as the sum of each character's width plus spacing, using
		// the space width for blanks.
		for (int k = 0; k < cs.length; k++) {
			if (cs[k] == ' ') {
				textWidth += textRenderer.getSpaceWidth() + textRenderer.getCharSpacing();
			} else {
				textWidth += textRenderer.getCharWidth(cs[k]) + textRenderer.getCharSpacing();
			}
		}
		if (textWidth <= width) {
			textRenderer.wrapText(graphics, text, x + 2, (y - (fontHeight >> 1)) - 1, width, height, 17);
		} else if (allowWrap) {
			// text too wide: scroll it horizontally, drawing only the characters inside the box
			int drawn = 0;
			for (int idx = 0; idx < cs.length; idx++) {
				int lineX;
				// A character is drawn only if its x lies strictly inside (x, x+width); characters
				// outside are passed to drawChar with null graphics only to advance the pen.
				// Example: x=45, width=100, marqueeOffset=0 starts the text at 95, and each call moves
				// it 2 pixels left.
				if ((lineX = (x + (width >> 1)) - marqueeOffset) + offset > x && lineX + offset < x + width) {
					offset += textRenderer.drawChar(graphics, cs[idx], lineX + offset, y + 2) + textRenderer.getCharSpacing();
					drawn++;
				} else {
					offset += textRenderer.drawChar(null, cs[idx], lineX + offset, y + 2) + textRenderer.getCharSpacing();
				}
			}

			// Once no character lands inside the box, marqueeOffset becomes -(width/2)+10. With
			// width=100 that is -40, so the text restarts at 45+50+40=135, just inside the right
			// edge.
			if (drawn == 0) {
				marqueeOffset = -(width >> 1) + 10;
			} else {
				marqueeOffset += 2;
			}
		} else {
			textRenderer.wrapText(graphics, new StringBuffer().append(text.substring(0, 2)).append("...").toString(), x, (y - (fontHeight >> 1)) - 1, width, height, 17);
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	private void drawMessage(Graphics graphics, String text) {
		int msgX = (screenWidth >> 2) - 10;
		int msgY = screenHeight >> 2;
		// Counts calls; every 21st call clears errorShown and restarts the count.
		messageTimer++;
		if (messageTimer > 20) {
			errorShown = false;
			messageTimer = 0;
		}
		// Measuring pass: starting at y=-100 with clip range 0..screenHeight, lines that stay at
		// or above 0 are skipped, but lastLineIndex still receives the line count.
		drawWrappedText(graphics, text, msgX, -100, 17, screenWidth >> 1, 0, screenHeight);
		// Box height is at least 25 and otherwise grows with the line count; for example, 3 lines
		// with both heights equal to 10 gives 3*10+5=35.
		int boxH = (lastLineIndex + 1) * lineHeight < 25 ? 25 : ((lastLineIndex + 1) * fontHeight) + 5;
		// The frame goes to fadeGraphics, not to the graphics argument, and is drawn before the
		// text so the text sits on top.
		drawFramedBox(15, msgY, screenWidth - 30, boxH, true, true);
		drawWrappedText(graphics, text, 15, msgY + 4, 17, screenWidth - 40, 0, screenHeight);
	}

	/**
	 * Fills and outlines a (w-1)×(h-1) box on fadeGraphics and decorates the corners with
	 * frameCornerImage. The top-left corner is drawn plain, the bottom-right is always transformed, and
	 * hasLeft and hasRight toggle the bottom-left and top-right corners. Both frameCornerImage and
	 * fadeGraphics must be set.
	 */
	private void drawFramedBox(int x, int y, int w, int h, boolean hasLeft, boolean hasRight) {
		fadeGraphics.setColor(0);
		fadeGraphics.fillRect(x, y, w - 1, h - 1);
		fadeGraphics.setColor(6710937);
		fadeGraphics.drawRect(x, y, w - 1, h - 1);
		fadeGraphics.setColor(16777215);
		if (hasLeft) {
			ImageTransform.drawTransformed(frameCornerImage, x, (y + h) - frameCornerImage.getHeight(), 16384);
		}
		if (hasRight) {
			ImageTransform.drawTransformed(frameCornerImage, (x + w) - frameCornerImage.getWidth(), y, 8192);
		}
		ImageTransform.drawTransformed(frameCornerImage, (x + w) - frameCornerImage.getWidth(), (y + h) - frameCornerImage.getHeight(), 180);
		fadeGraphics.drawImage(frameCornerImage, x, y, 0);
	}

	/**
	 * Key 21 gives true and key 22 gives false, and both clear confirmPending; any other key gives
	 * false and leaves confirmPending as it was.
	 */
	private boolean handleSoftKey(int key) {
		if (key == 22) {
			confirmPending = false;
			return false;
		}
		if (key == 21) {
			confirmPending = false;
			return true;
		}
		return false;
	}

	private void drawSlotPanel(Graphics graphics, int x, int y) {
		int panelW = animStep * 44;
		int panelH = animStep * 55;
		try {
			// On the first frame only, reads a name from each of the four SaveStore records
			// "0"–"3" under "playerName"+index into briefings. A store is closed even if opening
			// fails, and any exception is printed while the panel still draws.
			if (panelW == 0) {
				for (int slot = 0; slot < 4; slot++) {
					if ((saveStore = new SaveStore()).open(new StringBuffer().append("").append(slot).toString(), false)) {
						briefings[slot] = SaveStore.readString(new StringBuffer().append("playerName").append(slot).toString());
					}
					saveStore.close();
					saveStore = null;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// The panel grows by 44×55 per frame: its width runs 0, 44, 88, 132, 176, then growth
		// stops and it is drawn 172 wide. Its height is capped at 110, which it reaches on the
		// third frame.
		if (panelW < 176) {
			animStep++;
		} else {
			panelW = 172;
		}
		if (panelH <= 110) {
			;
		} else {
			panelH = 110;
		}
		graphics.setColor(0);
		graphics.fillRect((screenWidth - 176 >> 1) + 2, (screenHeight - 220 >> 1) + 55, panelW, panelH);
		graphics.setColor(6710937);
		graphics.drawRect((screenWidth - 176 >> 1) + 2, (screenHeight - 220 >> 1) + 55, panelW, panelH);
		for (int row = 1; row < 5; row++) {
			int rowY = (55 + (row * 22)) + fontHeight;
			graphics.setColor(16777215);
			if (cursorIndex == row - 1) {
				// movingDown picks the direction: true moves the bar down and false moves it up, 8
				// pixels at a time. When it reaches the row target or passes it, it snaps to the
				// target and sets entrySelected, which nothing here clears.
				if (movingDown) {
					if (highlightY < (rowY - 6) - fontHeight) {
						highlightY += 8;
					} else {
						highlightY = (rowY - 6) - fontHeight;
						entrySelected = true;
					}
				} else if (highlightY > (rowY - 6) - fontHeight) {
					highlightY -= 8;
				} else {
					highlightY = (rowY - 6) - fontHeight;
					entrySelected = true;
				}
				if (entrySelected) {
					// Once the bar has settled, the selected name is drawn with the marquee; 65280
					// is positive, so no background is drawn. Missing names print as "null".
					drawClippedText(graphics, (54 + (screenWidth - 176 >> 1)), (55 + (screenHeight - 220 >> 1)) + (row * 22) + 2, 88, 22, briefings[row - 1] == null ? "null" : briefings[row - 1], 65280, true);
					graphics.setColor(16777215);
				} else {
					textRenderer.drawString(graphics, briefings[row - 1] == null ? "null" : briefings[row - 1], 88 + (screenWidth - 176 >> 1), 55 + (screenHeight - 220 >> 1) + (row * 22), 0);
				}
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.drawRect((screenWidth - 176 >> 1) + 8, ((highlightY - 1) + (screenHeight - 220 >> 1)), 158, fontHeight + 2);
			} else {
				textRenderer.drawString(graphics, briefings[row - 1] == null ? "null" : briefings[row - 1], 88 + (screenWidth - 176 >> 1), 55 + (screenHeight - 220 >> 1) + (row * 22), 0);
				graphics.setClip(0, 0, screenWidth, screenHeight);
			}
			textRenderer.drawString(graphics, new StringBuffer().append("\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c").append(row).toString(), 10 + (screenWidth - 176 >> 1), (55 + (screenHeight - 220 >> 1)) + (row * 22) + 3, 0);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.setColor(6710937);
			graphics.drawLine((screenWidth - 176 >> 1) + 8, (rowY - 1) + (screenHeight - 220 >> 1), (screenWidth - 176 >> 1) + 160, (rowY - 1) + (screenHeight - 220 >> 1));
		}
	}

	/**
	 * Widens comboTimer by screenWidth/16 per frame until it reaches half the width, which takes
	 * about 8 frames; it only serves as a delay. endTimer then counts 21 more frames before the
	 * screen is cleared.
	 */
	private void drawGameOver(Graphics graphics) {

		graphics.setColor(0);
		graphics.fillRect(0, (screenHeight >> 1) - 10, screenWidth, 30);
		textRenderer.drawString(graphics, "\u041a\u043e\u043d\u0435\u0446 \u0438\u0433\u0440\u044b", screenWidth >> 1, screenHeight >> 1, 17);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		if (comboTimer < (screenWidth >> 1)) {
			comboTimer += screenWidth >> 4;
			return;
		}
		comboTimer = screenWidth >> 1;
		if (++endTimer > 20) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
		} else {
			return;
		}
		// When binName is "0", control returns to the menu state: screen 0, sub-state 1, resources
		// released, gameOverShown cleared. Otherwise a retry prompt and the bottom panel are shown, and
		// these now draw because endTimer is past 20.
		if (binName.equals("0")) {
			graphics.setColor(16777215);
			screenState = 0;
			subState = 1;
			gameMode = 0;
			menuChoice = -1;
			introPageOpen = false;
			mapLoaded = false;

			releaseResources((byte) 0);

			gameOverShown = false;

			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			return;
		}
		graphics.setColor(16777215);
		drawWrappedText(graphics, "\u041f\u043e\u043f\u0440\u043e\u0431\u043e\u0432\u0430\u0442\u044c \u0441\u043d\u043e\u0432\u0430?", screenWidth >> 1, screenHeight >> 1, 17, screenWidth - 40, 0, screenHeight);
		currentUnit = null;
		drawBottomPanel(graphics, true, "\u041d\u0435\u0443\u0434\u0430\u0432\u0448\u0430\u044f\u0441\u044f \u043c\u0438\u0441\u0441\u0438\u044f", true, true);
	}

	/**
	 * Fills and outlines the box, then lays a 6-pixel grid over it with cols+1 and rows+1 lines.
	 * Example: w=40 gives 6 columns and vertical lines at offsets 0 to 36.
	 */
	private static void drawPanelBox(Graphics graphics, int x, int y, int w, int h) {
		graphics.setColor(1391739);
		graphics.fillRect(x, y, w, h);
		graphics.setColor(6325985);
		graphics.drawRect(x, y, w, h);
		graphics.setColor(2843578);
		int cols = w / 6;
		int rows = h / 6;
		for (int i = 0; i < cols + 1; i++) {
			graphics.drawLine(x + (i * 6), y, x + (i * 6), y + h);
		}
		for (int i = 0; i < rows + 1; i++) {
			graphics.drawLine(x, y + (i * 6), x + w, y + (i * 6));
		}
	}

	/**
	 * Plays bombSprite with a loop limit of 1 and returns updateAndDraw's result unchanged.
	 */
	public static boolean drawBomb(Graphics graphics, int x, int y) {
		bombSprite.setLoopLimit(1);
		return bombSprite.updateAndDraw(graphics, x, y);
	}

	public final void drawBottomPanel(Graphics graphics, boolean resetBar, String text, boolean showLeft, boolean showRight) {
		if (gameOverShown) {
			if (endTimer <= 20) {
				return;
			}

		}
		// resetBar shows the panel fully at once; otherwise it rises by slideStep per frame until it
		// reaches 30.
		if (resetBar) {
			barOffset = 30;
		}
		try {
			// Images are loaded lazily on first use; a load failure is only printed.
			if (bottomPanelImage == null) {
				bottomPanelImage = loadImage("/res/bottom_panel.png");
			}
			if (choiceImage == null) {
				choiceImage = loadImage("/res/choice_items.png");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		if (barOffset < 30) {
			barOffset += slideStep;
		} else {
			barOffset = 30;
		}
		graphics.setColor(16777215);
		// With no text given, outside the game-over screen, the current unit's name is shown in upper case.
		if (text == null && currentUnit != null &&!gameOverShown) {
			text = currentUnit.name.toUpperCase();
		}

		if (text != null) {
			// A few fixed keys are replaced by display names: "van" becomes the player's name, and
			// "bob" and "zhengfu" become fixed strings.
			if (text.equals("van")) {
				text = playerName.toUpperCase();
			} else if (text.equals("bob")) {
				text = "Samansha".toUpperCase();
			} else if (text.equals("zhengfu")) {
				text = "\u041f\u0440\u0430\u0432\u0438\u0442\u0435\u043b\u044c\u0441\u0442\u0432\u043e".toUpperCase();
			}
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.drawImage(bottomPanelImage, screenWidth >> 1, (screenHeight - barOffset) + 5, 17);
			if (text != null) {
				if (text.equals("enemy")) {
					text = text.toUpperCase();
				}
			}
			if (text != null) {
				if (!text.equals("null") && (text.equals("Keller") || text.equals("Jacob") || text.equals("Michael"))) {
					text = text.toUpperCase();
				}
			}
			// The color argument, screenWidth/2, is positive, so the name draws without a
			// background box.
			drawClippedText(graphics, 45, (screenHeight - barOffset) + 20, bottomPanelImage.getWidth() - 22, 24, new StringBuffer().append("").append(text).toString(), screenWidth >> 1, true);
			graphics.setClip(0, 0, screenWidth, screenHeight);
		}
		if (showLeft) {
			// The choice strip holds 35-pixel frames. The left button uses frame 2 only when the
			// mode conditions hold and screenState is not 2; otherwise it uses frame 0. The right
			// button always uses frame 1.
			if (gameMode != 4 && mode == 1 && screenState != 0 && !gameOverShown) {
				drawSprite(graphics, choiceImage, 0, screenHeight - barOffset, screenState == 2 ? 0 : 2);
			} else {
				drawSprite(graphics, choiceImage, 0, screenHeight - barOffset, 0);
			}
		}
		if (showRight) {
			drawSprite(graphics, choiceImage, screenWidth - 35, screenHeight - barOffset, 1);
		}
	}

	private static void ensureGreenRect() {
		if (greenRectImage == null) {
			try {
				greenRectImage = loadImage("/res/rect_green.png");
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	private void resetScroll() {
		lastLineIndex = 0;
		scrollOffset = 0;
		scrolledLines = 0;
		visibleLines = 4;
	}

	/**
	 * Word-wraps text to width-10. A '=' forces a line break, and each line is drawn only when its
	 * y lies strictly between clipTop and clipBottom. Alignment 17 (HCENTER|TOP) forces x to the
	 * screen centre. When subState is 6, aboutFont is used instead of the shared font. At the end,
	 * lastLineIndex holds the number of breaks, which is the line count minus one.
	 */
	private void drawWrappedText(Graphics graphics, String text, int x, int y, int align, int width, int clipTop, int clipBottom) {
		width -= 10;
		BitmapFont font = textRenderer;
		if (subState == 6) {
			font = aboutFont;
		}
		if (text == null) {
			return;
		}
		graphics.setColor(16777215);
		char[] cs = text.toCharArray();
		int lineWidth = 0;
		int lastSpace = 0;
		int lineStart = 0;
		int lineIdx = 0;
		String line = "";
		if (align == 17) {
			x = screenWidth >> 1;
		}
		int length = 0;
		for (int idx = 0; idx < cs.length; idx++) {
			if (cs[idx] == ' ') {
				lastSpace = idx;
			}
			if (lineWidth < width) {
				lineWidth += font.getCharWidth(cs[idx]) + font.getCharSpacing();
				length++;
				// '=' marks a forced line break
				if (cs[idx] == '=') {
					if ((y + (lineIdx * fontHeight) > clipTop) && (y + (lineIdx * fontHeight) < clipBottom)) {
						font.drawString(graphics, line, x, y + (lineIdx * fontHeight), align);
						length = 0;
					}
					lineWidth = 0;
					line = "";
					lineIdx++;
					lineStart = idx + 1;
				} else {
					line = new StringBuffer().append(line).append(cs[idx]).toString();
					if (idx == cs.length - 1) {
						if ((y + (lineIdx * fontHeight) > clipTop) && (y + (lineIdx * fontHeight) < clipBottom)) {
							font.drawString(graphics, line, x, y + (lineIdx * fontHeight), align);
							length = 0;
						}
					}
				}
			} else {
				if (idx == cs.length) {
					if ((y + (lineIdx * fontHeight) > clipTop) && (y + (lineIdx * fontHeight) < clipBottom)) {
						font.drawString(graphics, line, x, y + (lineIdx * fontHeight), align);
					}
					break;
				}
				// Three ways to break once the width is full: at a space, the line simply ends. If
				// the line has no space, the current character is processed again on the next line
				// (idx--). Otherwise the line is cut back to its last space and resumes after it.
				if (cs[idx] == ' ') {
					if ((y + (lineIdx * fontHeight) > clipTop) && (y + (lineIdx * fontHeight) < clipBottom)) {
						font.drawString(graphics, line, x, y + (lineIdx * fontHeight), align);
						length = 0;
					}
					lineStart = idx + 1;
				} else if (lineStart > lastSpace) {
					if ((y + (lineIdx * fontHeight) > clipTop) && (y + (lineIdx * fontHeight) < clipBottom)) {
						if (length > line.length()) {
							font.drawString(graphics, new StringBuffer().append(line).append(" ").toString(), x, y + (lineIdx * fontHeight), align);
						} else {
							font.drawString(graphics, new StringBuffer().append(line.substring(0, length)).append(" ").toString(), x, y + (lineIdx * fontHeight), align);
						}
						length = 0;
					}
					idx--;
					lastSpace = idx;
					lineStart = idx + 1;
				} else {
					if ((y + (lineIdx * fontHeight) > clipTop) && (y + (lineIdx * fontHeight) < clipBottom)) {
						font.drawString(graphics, line.substring(0, lastSpace - lineStart), x, y + (lineIdx * fontHeight), align);
						length = 0;
					}
					idx = lastSpace;
					lineStart = lastSpace + 1;
				}
				lineWidth = 0;
				line = "";
				lineIdx++;
			}
		}
		lastLineIndex = lineIdx;
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	private void drawScrollBar(int y, int x, int h, int colorA, int colorB, int extra, String text) {
		int visibleRows;
		// Visible rows are (h-12)/fontHeight; for example, h=100 with fontHeight 11 gives 8. This
		// value is also stored in visibleLines.
		visibleLines = visibleRows = (h - 12) / fontHeight;
		fadeGraphics.setColor(colorA);
		fadeGraphics.setColor(colorB);
		fadeGraphics.setColor(8947882);
		fadeGraphics.fillRect((x - 2) + 10, y + 8, 2, h - 24);
		fadeGraphics.setColor(65280);
		fadeGraphics.drawRect((x - 3) + 10, y + 7, 3, h - 23);
		// Text starts at y+12 shifted by scrollOffset and is clipped to the band from y+9 to
		// y+h-10.
		drawWrappedText(fadeGraphics, text, 12, scrollOffset + y + 12, 0, x - 10, y + 9, (y + h) - 10);
		fadeGraphics.setColor(16777215);
		int trackEnd;
		// Thumb height is (h-20) minus 2 for each hidden line plus one, clamped to 1..h-20.
		// Example: h=100, 12 lines and 8 visible gives 80-10=70, drawn as 66.
		int thumbH = (trackEnd = (h - 20) - ((lastLineIndex - visibleRows) + 1 << 1) < 0 ? 1 : (h - 20) - ((lastLineIndex - visibleRows) + 1 << 1)) > h - 20 ? h - 20 : trackEnd;
		// Thumb y is y+8 plus 2 per scrolledLines, clamped to at most y+h-16; for example,
		// scrolledLines 5 gives y+18.
		int thumbY = ((y + 8) + (scrolledLines << 1) > (y + 8) + (h - 20) ? (y + 8) + (h - 20) : (y + 8) + (scrolledLines << 1)) > (y + h) - 16
				? (y + h) - 16 : ((y + 8) + (scrolledLines << 1) > (y + 8) + (h - 20) ? (y + 8) + (h - 20) : (y + 8) + (scrolledLines << 1));
		fadeGraphics.fillRect((x - 2) + 10, thumbY, 2, thumbH - 4 <= 0 ? 1 : thumbH - 4);
		fadeGraphics.setClip(0, 0, screenWidth, screenHeight);
	}

	public final void drawTile(Graphics graphics, Image image, int col, int row, int x, int y) {
		if (x == -1 && y == -1) {
			int halfW = map.width / 2;
			int halfH = map.height / 2;
			int base = (GameMap.tileSize * halfW) - halfW;
			x = base + map.offsetX + ((row - ((GameMap.tileSize - col) - 1)) * halfW);
			y = map.offsetY + ((row + ((GameMap.tileSize - col) - 1)) * halfH);
		}
		// A negative tile value means no height offset; otherwise tileHeights lifts the drawing by
		// that tile's height.
		byte tile = map.tiles[row][col];
		map.actorLayer.setState(-1);
		map.itemLayer.setState(-1);
		// Nothing is drawn while a game is active but the level has not started, or while the
		// current unit is in state 12.
		if (!gameActive || GameLevel.levelStarted) {
			if (currentUnit == null || currentUnit.state != 12) {
				// With no image, the item layer is drawn 32 pixels above the actor layer, and both
				// are shifted 10 pixels right.
				if (image == null) {
					if (tile >= 0) {
						map.itemLayer.draw(graphics, x + 10, (y - map.tileHeights[tile]) - 32);
						map.actorLayer.draw(graphics, x + 10, y - map.tileHeights[tile]);
					} else {
						map.itemLayer.draw(graphics, x + 10, y - 32);
						map.actorLayer.draw(graphics, x + 10, y);
					}
				} else if (tile >= 0) {
					graphics.drawImage(image, x, y - map.tileHeights[tile], 0);
				} else {
					graphics.drawImage(image, x, y, 0);
				}
			}
		}
	}

	/**
	 * Draws one 35×30 frame from a horizontal strip by clipping and shifting the image left; index
	 * -1 and index 0 show the same frame. Like the bottom panel, it is suppressed during the
	 * game-over delay.
	 */
	private static void drawSprite(Graphics graphics, Image image, int x, int y, int index) {
		if (gameOverShown) {
			if (endTimer <= 20) {
				return;
			}

		}
		if (index == -1) {
			graphics.setClip(x, y, 35, 30);
			graphics.drawImage(image, x, y, 0);
		} else {
			graphics.setClip(x, y, 35, 30);
			graphics.drawImage(image, x - (index * 35), y, 0);
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

}
