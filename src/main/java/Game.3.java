/*
 * Draws a sliding list of enabled unit rows with stat bars and a scrollbar, plus a coin counter,
 * and scrolls a text window in response to key codes. drawVehicleList walks the static unitTable
 * and reads confirmTimer, icons, characterNames and the row images, so these must be set before it
 * runs. The key handlers share messageIndex and messageY, always moving the index by one and the
 * offset by lineHeight in opposite directions so the two stay in step. Closing the text goes
 * through resetScroll.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable, Strings
{
  public static BitmapFont font = null;
  public boolean inMenu = false;
  public static boolean soundEnabled = false;
  public static boolean debugSkip = false;
  public static boolean optionFlag = false;
  public static byte[] keyBuffer = new byte[2];
  public static String playerName = "Van";
  public static byte subState = 0;
  public static boolean dialogOpen = true;
  public static boolean gameOver2 = false;
  private byte menuIndex3 = 0;
  public static boolean hideTypeOne = false;
  public static boolean canSave = true;
  public static byte screenState = 0;
  public static int prevState = 0;
  public static Image[] icons = new Image[20];

  private static Image loadingImage = null;
  private static Image explosionImage;
  private static int activeUnits;
  public static byte[][] unitTable;
  public static String[] characterNames;
  public static int accumulatedBonus;
  private static Image arrowImage;
  private static Image rowImage;
  private static Image blackCover;
  public static int screenWidth;
  public static int screenHeight;
  public static byte lineHeight;
  public static int confirmTimer;
  public static boolean imagesLoaded;
  public int lineCount = 0;
  private int messageY = 0;
  private int messageIndex = 0;
  /**
   * Lines visible at once; the index may reach lineCount - highlightSize + 1, so with 10 lines it
   * runs from 0 to 4.
   */
  private int highlightSize = 7;

  private void drawCoins(Graphics g, int x, int y)
  {
    g.drawImage(arrowImage, x, y, 0);
    g.setColor(16776960);
    font.drawString(g, new StringBuffer().append("").append(accumulatedBonus).toString(), x + arrowImage.getHeight() + 36, y + 8, 24);
    // Restores the full-screen clip for later drawing.
    g.setClip(0, 0, screenWidth, screenHeight);
  }

  private void drawVehicleList(Graphics g, int x, int y, int selected)
  {
    // Each row sits a quarter of the row image's width further right than the row before it.
    int hStep = rowImage.getWidth() >> 2;
    int itemX = 0;
    int rowIndex = -1;

    for (int i = 0; i < unitTable.length; i++) {
      if (unitTable[i][6] == 1) {
        rowIndex++;
        // Rows slide in from the right as confirmTimer grows, and a row never goes left of 64 plus
        // the centering margin. With x=200 and hStep=40, a confirmTimer of 2 puts row 0 at 120 and
        // row 2 at 200, before the margin is added.
        itemX = x - (confirmTimer - rowIndex) * hStep < 64 ? 64 + ((screenWidth - 176) >> 1) : x - (confirmTimer - rowIndex) * hStep + ((screenWidth - 176) >> 1);

        // Only rows inside the visible window are drawn
        if ((y + rowIndex * rowImage.getHeight() < 50 + ((screenHeight - 220) >> 1)) || (y + rowIndex * rowImage.getHeight() > 50 + ((screenHeight - 220) >> 1) + 2 * rowImage.getHeight())) {
          // rowIndex is raised before this test, so skipped rows still count toward matching
          // selected; the window is three rows tall, starting 50 below the vertically centered
          // top.
          continue;
        }
        g.drawImage(rowImage, itemX, y + rowIndex * rowImage.getHeight(), 0);
        g.setColor(65280);
        // The bar width is about a third of the table value: a value of 100 gives 34800 >> 10 = 33
        // pixels.
        g.fillRect(itemX + 62, y + rowIndex * rowImage.getHeight() + 16, 348 * unitTable[i][2] >> 10, 3);
        g.fillRect(itemX + 62, y + rowIndex * rowImage.getHeight() + 28, 348 * unitTable[i][3] >> 10, 3);
        g.fillRect(itemX + 62, y + rowIndex * rowImage.getHeight() + 22, 348 * unitTable[i][4] >> 10, 3);
        g.fillRect(itemX + 62, y + rowIndex * rowImage.getHeight() + 34, 348 * unitTable[i][5] >> 10, 3);
        // Clips to 30x30 so only that part of the icon image is drawn.
        g.setClip(itemX + 10, 6 + y + rowIndex * rowImage.getHeight(), 30, 30);
        g.drawImage(icons[unitTable[i][0]], itemX + 10, 6 + y + rowIndex * rowImage.getHeight(), 0);
        g.setClip(0, 0, screenWidth, screenHeight);

        if (rowIndex == selected) {
          // The "van" entry shows the player's chosen name instead of the table name.
          if (characterNames[unitTable[i][0]].equals("van"))
            drawBottomBar(g, true, playerName, true, true);
          else if (characterNames[unitTable[i][0]].equals("bob"))
            drawBottomBar(g, true, "Samansha", true, true);
          else
            drawBottomBar(g, true, characterNames[unitTable[i][0]], true, true);
        }
        else
        {
          // Rows that are not selected are drawn under blackCover.
          g.drawImage(blackCover, itemX, y + rowIndex * rowImage.getHeight(), 0);
        }
      }
    }

    // itemX holds the last enabled row's position, so the scrollbar appears only once that row has
    // reached the clamped spot.
    if (itemX == 64 + ((screenWidth - 176) >> 1)) {
      g.setColor(8947882);
      g.fillRect(169 + ((screenWidth - 176) >> 1), 50 + ((screenHeight - 220) >> 1), 4, 120);
      g.setColor(16777215);
      // With 4 active units the thumb is 30 pixels tall, and selected 2 puts its top 60 pixels
      // down.
      g.fillRect(169 + ((screenWidth - 176) >> 1), 50 + ((screenHeight - 220) >> 1) + 120 / activeUnits * selected, 4, 120 / activeUnits);
    }
  }

  public static void loadImages()
  {
    // The state and flag are set before loading; a failed load is printed and the image stays
    // unset.
    screenState = 6;
    imagesLoaded = true;
    try {
      loadingImage = loadImage("/res/loading.png");
      explosionImage = loadImage("/res/baozha.png");
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private static void updateItemVisibility()
  {
    // Follows the list from head through nextIndex until it reaches -1.
    int i = GameBoard.unitList.head;
    while (i != -1) {
      Unit u = (Unit)GameBoard.unitList.get(i);
      // The two camp checks are independent, and only camp 0 units also get hasStarted.
      if ((hideTypeOne) && (u.camp == 1)) {
        u.state = 6;
      }
      if ((canSave) && (u.camp == 0)) {
        u.state = 6;
        u.hasStarted = true;
      }
      i = GameBoard.unitList.nextIndex[i];
    }
  }

  private void handleRepeatKey(int keyCode) {
    // Key -7 scrolls down like key 6; keys 5 and 2 do nothing; -6 closes the text and resets the
    // menu index.
    switch (keyCode)
    {
    case 1:
      if (messageIndex > 0) {
        messageIndex -= 1;
        messageY += lineHeight;
      }
      break;
    case 6:
      if (messageIndex < lineCount - highlightSize + 1) {
        messageIndex += 1;
        messageY -= lineHeight;
      }
      break;
    case 5:
      break;
    case 2:
      break;
    case -7:
      if (messageIndex < lineCount - highlightSize + 1) {
        messageIndex += 1;
        messageY -= lineHeight;
      }
      break;
    case -6:
      gameOver2 = false;
      subState = 1;
      menuIndex3 = 0;
      resetScroll();
    }
  }

  private void handleKeyPress(int key, int soft)
  {
    // Soft key 6 saves the current screen in prevState and leaves before any key is handled.
    if (soft == 6) {
      prevState = screenState;
      screenState = 4;
      return;
    }

    switch (key)
    {
    case 1:
      if (messageIndex > 0) {
        messageIndex -= 1;
        messageY += lineHeight;
      }
      break;
    case 6:
      if (messageIndex < lineCount - highlightSize + 1) {
        messageIndex += 1;
        messageY -= lineHeight;
      }
      break;
    // At the bottom of the text, key 8 closes the dialog instead of scrolling.
    case 8:
      if (messageIndex < lineCount - highlightSize + 1) {
        messageIndex += 1;
        messageY -= lineHeight;
      } else {
        dialogOpen = false;
        resetScroll();
      }
      break;
    }
    // Soft key 7 closes the dialog after any scroll from the key.
    if (soft == 7) {
      dialogOpen = false;
      resetScroll();
    }
  }
}
