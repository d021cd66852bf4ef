/*
 * A canvas that routes key presses to either a four-button menu or a letter-grid name entry.
 * getGameAction maps raw codes and keypad digits to actions. In name entry, missionStates holds
 * chosen letter indexes in order, ending at the first -1, and eventIndex is the next free slot.
 * Confirming turns those indexes into playerName, then closes the battle reader.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable, Strings  {

	public static int cheatIndex = 0;
	public static int phase = 0;

	public static boolean busy = false;
	public boolean started = false;
	public static boolean mapScrolling = false;

	public static String playerName = "Van";

	public static byte mode      = 0, subState  = 0;
	public static boolean gameOver2 = false;

	private byte menuIndex3 = 0;

	public static byte screenState = 0;

	public static int exitMenuIndex = -1;
	public static boolean animating2 = false;
	private static int menuY2;

	public boolean dirty = false;
	private int buttonIndex;
	public static DataReader battle;
	public static byte[] missionStates;
	public static int eventIndex;
	private int blinkTick = 0;
	private String messageText = "";
	private boolean backPressed = false;

	private void handleMenuKey(int k, int ga) {
		switch(ga) {
			case UP:
				--buttonIndex;
				// The selection wraps within 0..3, so UP from 0 goes to 3 and DOWN from 3 goes to
				// 0.
				if(buttonIndex == -1) buttonIndex = 3;
				break;
			case DOWN:
				++buttonIndex;
				if(buttonIndex == 4) buttonIndex = 0;
				break;
			case FIRE:
				menuY2 = 0;
				dirty = true;
				if(buttonIndex == 0) busy = true;
				break;
			default: break;
		}

		// Toggle the exit confirmation prompt
		if(k == 7){
			// Key 7 toggles the exit prompt. The exit block runs only for key 6 while the prompt
			// is open, and handleSoftKey is called only in that case because && short-circuits.
			backPressed = !backPressed;
			messageText = "DO YOU WANT TO EXIT ?";
			blinkTick = 0;
		}

		if(k == 6 && backPressed && handleSoftKey(k)){
			if(buttonIndex == 0) busy = true;
			mode = 0;
			subState = 1;
			menuIndex3 = 0; screenState = 0;
			exitMenuIndex = -1; gameOver2 = false; animating2 = false;
			destroyGame((byte) 1);
			playSound("ui.mid");
		}



	}

	private static Image keyboardImage;
	private static int cursorCol, cursorRow, gridWidth, gridHeight;

	public final int getGameAction(int keyCode) {
		switch (keyCode) {
			case 1: case KEY_NUM2: return UP;
			case 2: case KEY_NUM8: return DOWN;
			case 3: case KEY_NUM4: return LEFT;
			case 4: case KEY_NUM6: return RIGHT;
			case 5: case KEY_NUM5: return FIRE;
			// Codes 6 and 7 become negative actions, and unknown codes become 0x2710, which
			// matches no case in the handlers shown.
			case 6:                return -7;
			case 7: case 11:       return -6;
			default: return 0x2710;
		}
	}

	public final void keyReleased(int _key) {
		// The result is discarded.
		getGameAction(Math.abs(_key));

	}

	private static void finishLoad() {
		try {
			battle.close();
		} catch(Exception e) { e.printStackTrace(); }
		// The flag is cleared even if close throws.
		DataReader.active = false;
	}

	private void handleNameKey(int ga, int _key) {
		// Builds the player name from the chosen letters, first letter upper case
		if (_key == 6) {
			// Nothing happens on confirm unless at least one letter was entered.
			if (missionStates[0] >= 0) {
				try {
					playerName = "";
					// Reading stops at the first -1 or at the array end, and only the first letter
					// is upper-cased.
					for (int i = 0; i < missionStates.length && missionStates[i] != -1; i++) {
						if (i == 0)
							playerName += Character.toUpperCase(alphabet[missionStates[i]]);
						else
							playerName += alphabet[missionStates[i]];
					}
					battle.close();
					DataReader.active = false;
					keyboardImage = null;
				} catch (Exception e) { e.printStackTrace(); }
			}
			return;
		}

		switch (ga) {
			case UP:
				--cursorRow;
				if (cursorRow <= -1) cursorRow = gridHeight - 1;
				break;

			case DOWN:
				++cursorRow;
				if (cursorRow > gridHeight - 1) cursorRow = 0;
				break;

			case LEFT:
				--cursorCol;
				// Columns run 0..gridWidth-2, giving gridWidth-1 columns per row.
				if (cursorCol < 0) cursorCol = gridWidth - 2;
				break;

			case RIGHT:
				++cursorCol;
				if (cursorCol > gridWidth - 2) cursorCol = 0;
				break;

			case FIRE:
				if (eventIndex < 0) eventIndex = 0;
				// Once all slots are full, eventIndex stays at the array length and further
				// letters are ignored.
				if (eventIndex < missionStates.length) {
					// For example, with gridWidth 7, column 2 and row 1 give index 2 + 1*6 = 8.
					missionStates[eventIndex] = (byte)(cursorCol + cursorRow * (gridWidth - 1));
					eventIndex++;
				}
				break;

			case -6:
				// Delete the last entered letter
				if (eventIndex >= missionStates.length) {
					eventIndex = missionStates.length - 1;
					missionStates[eventIndex] = -1;
				} else if (eventIndex > 0) {
					--eventIndex;
					missionStates[eventIndex] = -1;
				}
				break;

			default:
				// Any action not handled above confirms the name, just like key 6.
				if (missionStates[0] >= 0) {
					try {
						playerName = "";
						for (int i = 0; i < missionStates.length && missionStates[i] != -1; i++) {
							if (i == 0)
								playerName += Character.toUpperCase(alphabet[missionStates[i]]);
							else
								playerName += alphabet[missionStates[i]];
						}
						battle.close();
						DataReader.active = false;
						keyboardImage = null;
					} catch (Exception e) { e.printStackTrace(); }
				}
				break;
		}
	}
}
