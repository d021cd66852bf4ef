/*
 * Keeps the game's shared screen state in static fields and draws the in-game and menu screens
 * from that state. startLevel and exitLevel swap gameMode with levelReturnMode, and releaseLevel drops
 * the cached images and map data. saveGame and loadGame copy the player name, property rows, money
 * and mission locks through SaveStore keys. drawHudPanel picks a screen from menuMode and
 * selectedItem and draws it with drawGradient and drawPulseBar, whose counters carry over from
 * frame to frame. Most drawing helpers need screenWidth, screenHeight, textRenderer and gameLevel
 * to be set first.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * actionItems, missionList, optionItems and briefings are used without qualification and are not
 * declared in this class.
 */
public final class GameCanvas extends Canvas implements StringTable, Runnable
{
	public static BitmapFont textRenderer;

	public static boolean paused2 = false;

	private static int[] cheatSequence = {49, 57, 55, 55, 49, 49, 48, 54};

	public static boolean optionEnabled = false;

	private static SaveStore saveStore;

	public static Image rectYellowImage;

	public static int bonus = 0;

	public static boolean gameActive;

	public static String playerName = "Van";

	private static int fadeColor;

	private static boolean fadeUp;

	private static byte mode;

	/**
	 * startLevel copies this into levelReturnMode and sets it to 0, and exitLevel restores it;
	 * hideNotify saves it in pausedGameMode and sets it to 4.
	 */
	static byte gameMode;

	private static int dialogChoice;

	public static boolean levelLoaded;

	private static int actionIndex;

	private static Image itemIcon;

	public static Unit currentUnit;

	private static int menuSpread;

	/**
	 * Holds the gameMode that was active when hideNotify switched to mode 4.
	 */
	private static int pausedGameMode;

	public static Image[] iconImages;

	public static String[] iconNames;

	public static Image backgroundImage;

	private static byte menuMode;

	/**
	 * Each row is indexed per character: entry 0 picks from playerNames, 1 picks the actor sprite,
	 * 2 to 5 are the four stats, 6 is a flag and 9 is shown multiplied by 10.
	 */
	public static byte[][] playerProps;

	public static String[] playerNames;

	private static AnimatedSprite[] actorSprites;

	private static int teamMoney;

	public static int currentMission;

	private static int selectedItem;

	private static Image headImage;

	/**
	 * A value of -1 draws the lock icon beside that mission row.
	 */
	public static byte[] missionLocks;

	private static Image lockImage;

	public static GameMap map;

	public static GameLevel gameLevel;

	public static int screenWidth;

	public static int screenHeight;

	public static byte fontHeight;

	public static Graphics fadeGraphics;

	private int animStep;

	public static Image overlayImage;

	private Image frameCornerImage;

	private static int lastResult;

	private static boolean hasRecords;

	public static byte levelReturnMode;

	/**
	 * Running estimate of decoded image memory, grown by trackImageMemory.
	 */
	private static long imageBytes;

	private int shopCursor = 0;

	/**
	 * Width of the pulse bar's clip; it grows each drawPulseBar call and is reset to 10 when the
	 * character summary closes.
	 */
	private static int barWidth;

	/**
	 * Swings between 0 and 10 in drawPulseBar; pulseFalling is its direction flag, and true
	 * means counting down.
	 */
	private static int pulsePhase;

	private static boolean pulseFalling;

	private static String hintText;

	private static int buttonX;

	private static int buttonY;

	/**
	 * Selected row on the stat screen: 0 to 3 are stat rows and 4 is the head-image row.
	 */
	private static int statRow;

	private static int unitRow;

	/**
	 * Pending additions for the four stats; each point costs 60 in the money display.
	 */
	private static int[] adjustments;

	private static int missionCursor;

	private static int backColor;

	private static int bgOffset;

	private static int arrowOffset;

	/** 窗口框 */
	public final void drawFrame(int center) {
		
		// Loads the frame image once and keeps it in the instance field; loadImage returns null on
		// failure instead of throwing.
		if (null == frameCornerImage) {
			try {
				frameCornerImage = loadImage("/res/frame_item.png");
		    } catch (Exception e) {
		    	e.printStackTrace();
		    }
		}
		// With a null frameCornerImage these calls throw NullPointerException, so the image must load.
		int partWidth = frameCornerImage.getWidth();
        int partHeight = frameCornerImage.getHeight();
        gameLevel.setFrameItem(gameLevel.frameItem);
	}

	/** 释放当前关卡占用的资源 */
	private static void releaseLevel(byte flag) {
		// Clears all 20 slots of the AnimatedSprite cache and resets its counters, so the next
		// level fills it from slot 0.
		for (int i = 0; i < 20; i++) {
			AnimatedSprite.cachedImages[i] = null;
			AnimatedSprite.cachedNames[i] = null;
		}
		AnimatedSprite.cacheCount = 0;
		AnimatedSprite.cacheIndex = 0;
		map.clear();
		levelLoaded = false;
		itemIcon = null;
		// iconNames must be at least as long as iconImages, because both are cleared with the same
		// index.
		for (int i = 0; i < iconImages.length; i++) {
			iconImages[i] = null;
			iconNames[i] = null;
		}
		backgroundImage = null;
		overlayImage = null;
		headImage = null;
		gameLevel.release();
		// The references are dropped before this so the level's images can be collected.
		System.gc();
	}

	public static Unit getCurrentUnit() {
	    return currentUnit;
	}

	/** 退出关卡，恢复之前的游戏状态 */
	public static void exitLevel() {
		if (currentUnit != null) {
			map.focusOn(currentUnit.tileX, currentUnit.tileY);
		}
		// Restores the mode saved by startLevel; without an earlier startLevel this copies
		// whatever levelReturnMode holds.
		gameMode = levelReturnMode;
		gameActive = false;
		paused2 = false;
	}

	/** 绘制指定大小的矩形梦幻渐变画面 */
	public static boolean drawFadeStep(Graphics g,int a,int b,int width,int height,int color) {
		// Allocates a fresh width by height ARGB buffer on every call. Each call advances
		// gameLevel.fadeStep, so successive calls draw a light overlay, then a dense one, then a
		// solid fill.
		int[] rgb = new int[width*height];
		gameLevel.fadeStep++;
		switch(gameLevel.fadeStep) {
		case 1:
			for(int i=rgb.length-1;i>0;i--) {
				// The alpha byte is ORed onto color, so any alpha bits already in color merge with
				// it.
				rgb[i] = 0x55000000 | color;
			}
			break;
		case 2:

			for(int i=rgb.length-1;i>0;i--) {
				rgb[i] = 0xEE000000 | color;
			}
			break;
		}
		// After step 2 the whole screen is filled with the context's current color instead of the
		// buffer.
		if (gameLevel.fadeStep > 2) {
		    g.fillRect(0, 0, screenWidth, screenHeight);
		}else {
			g.drawRGB(rgb, 0,width, 0, 0, width, height, true);
		}
		return false;
	}

	/** 保存游戏存档数据 */
	private void saveGame(String saveName) {
		try{
			saveStore = new SaveStore();
			// Opens the store with true as the second argument, before any key is written.
			saveStore.open(saveName, true);
			
			// The name, money and mission keys end with the save name, but the property and
			// mission-lock keys use only the index, so every save name shares them.
			saveStore.put("playerName" + saveName,playerName);
			String[] propNames = new String[5];
			for(int i=0;i<propNames.length;i++){
				// Writes exactly five rows, converting each byte row to a String with the platform
				// default encoding.
				propNames[i] = new String(playerProps[i]);
				saveStore.put("Property" + i,propNames[i]);
			}
			// teamMoney is stored under the team_money key, and loadGame reads it back from there.
			saveStore.put("team_money" + saveName,teamMoney+"");
			saveStore.put("currentMission" + saveName,currentMission+"");
			for(int i=0;i<missionLocks.length;i++){
				saveStore.put("missionLock" +i,missionLocks[i]+"");
			}
			saveStore.close();
			saveStore = null;
			// lastResult and hasRecords change only if every put and close succeeded; animStep
			// below is reset even after a failure.
			lastResult = 3;
			hasRecords = true;
		}catch(Exception e){
			e.printStackTrace();
			if (saveStore != null) saveStore.close();
		}
		animStep = 0;
	}
	
	/** 读取游戏存档数据 */
	private static void loadGame(String saveName){
		try{
			saveStore = new SaveStore();
			// Opens with false as the second argument and gets back whether the store opened; if
			// not, no field changes.
			boolean isSaved = saveStore.open(saveName,false);
			if(isSaved){
				playerName = SaveStore.get("playerName" + saveName);
				// Loops playerProps.length times, while saveGame writes five rows.
				for(int i=0;i<playerProps.length;i++){
					playerProps[i] = SaveStore.get("Property" + i).getBytes();
				}
				// parseInt throws on a missing or malformed value; the catch then leaves the
				// fields read so far updated and closes the store.
				teamMoney = Integer.parseInt(SaveStore.get("team_money" + saveName));
				currentMission = Integer.parseInt(SaveStore.get("currentMission" + saveName));
				for(int i=0;i<missionLocks.length;i++){
					missionLocks[i] = Byte.parseByte(SaveStore.get("missionLock" +i));
				}
				saveStore.close();
				saveStore = null;
			}
		}catch(Exception e){
			e.printStackTrace();
			if (saveStore != null) saveStore.close();
		}
	}
	
	private void drawUnitInfo(Graphics g,Unit unit)
	{
		if (unit == null) {
		    return;
		}
		drawFramedBox(0, 0, screenWidth, 53,false,false);
		String info = actionItems[1] + ": ";
		textRenderer.drawString(g, info, 10, 15, 0);
		// Health is shown times 10, so health 7 of 10 displays as 70 / 100.
		info = unit.health * 10 + " / " + unit.maxHealth * 10;
		textRenderer.drawString(g, info, 10, 30, 0);
		// Unit type 3 labels the special count as repair, and every other type labels it as
		// attack.
		info = (unit.unitType == 3) ? "Спец. Ремонт" : "Спец. нападение";
		info += ":" + unit.specialCount;
		textRenderer.drawString(g, info, 9, 45, 0);
		g.setClip(0, 0, screenWidth, screenHeight);
	}
	
	public final void startLevel(Vector levelSequence) {
		try {
			gameActive = true;//游戏开始标志位
			mode = 1;//游戏关卡启动
			// Saves the caller's mode so that exitLevel can restore it.
			levelReturnMode = gameMode;
			gameMode = 0;
			gameLevel.loadLevel(levelSequence);	
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public final void showNotify() {
	}

	public final void hideNotify() {
		// The guard stops a second hide from overwriting the saved mode with 4.
		if (gameMode != 4) {
		    pausedGameMode = gameMode;
		    gameMode = 4;
		    dialogChoice = 0;
		}
	}

	public static void trackImageMemory(Image image) {
	    // Counts two bytes per pixel: the shift applies to the int product before widening, so a
	    // 40 by 30 image adds 2400.
	    imageBytes += image.getWidth() * image.getHeight() << 1;
	}
	
	/** 加载图片，失败时返回null */
	public static Image loadImage(String path) {
		try{
			// Any exception, including a missing resource, is printed and null is returned, so
			// callers must check for null.
			return Image.createImage(path);
		}catch(Exception e) {
			e.printStackTrace();
			System.out.println("error load "+path);
		}
		return null;
	}
	
	/**
	 * For each target coordinate pair, applies the current unit's action to every living unit on
	 * that tile, except one standing on currentUnit's own tile. Returns true if any unit matched.
	 */
	private static boolean applyTileEffects(byte[][] tiles)
	{		
		if (tiles == null) {
		    return false;
		}
		
		boolean found = false;
		for (int tile = 0; tile < tiles.length; tile++)
		{
			// Walks the map's linked unit list from firstIndex through nextIndex until -1; each
			// tiles row needs x at index 0 and y at index 1.
			for (int i = GameMap.unitList.firstIndex; i != -1; i = GameMap.unitList.nextIndex[i])
			{
				Unit unit = (Unit)GameMap.unitList.get(i);
				
				// Side-0 targets count only when the acting unit is type 3; the next check then
				// skips side-1 targets for a side-0 type 3 actor.
				if ((unit.side != 0 || currentUnit.unitType == 3) && !unit.isDead)
				{
					if ((unit.side == 1) && (currentUnit.side == 0) && (currentUnit.unitType == 3)) {
					    continue;
					}
					
				    
					if ((unit.tileX != currentUnit.tileX) || (unit.tileY != currentUnit.tileY)) {
					    if ((unit.tileX == tiles[tile][0]) && (unit.tileY == tiles[tile][1])) {
					        // Type 3 applies effect 10 either way, setting state 13 on a hit and
					        // 20 otherwise. Other non-zero types apply 8 on a hit and 4 otherwise.
					        // Type 0 applies nothing but still sets found.
					        if (unit.isHitBy(currentUnit.attackPower))
					        {
					            if (currentUnit.unitType == 3)
					            {
					                unit.applyEffect((byte) 10);
					                currentUnit.setState(13);
					            } else if (currentUnit.unitType!=0)
					            {
					                unit.applyEffect((byte) 8);
					                currentUnit.setState(20);
					            }
					        } else {
					            if (currentUnit.unitType == 3)
					            {
					                unit.applyEffect((byte) 10);
					                currentUnit.setState(20);
					            } else if (currentUnit.unitType!=0)
					            {
					                unit.applyEffect((byte) 4);
					                currentUnit.setState(20);
					            }
					        }
					        found = true;
					    }
					}
					
				}
				
			}
		}
		
		return found;
	}
		
	/**
	 * Places the action labels around (x, y), pushed out by menuSpread: move above, attack left,
	 * hold below, inspect right. Returns true when only the inspect label is drawn, which happens
	 * for side-1 units or units whose turn is done.
	 */
	private boolean drawActionButtons(Graphics g, int x, int y)
	{
		
		if ((currentUnit.side == 1) || (currentUnit.turnDone)) {
		    if (currentUnit.unitType != 5)
		        drawClippedText(g, x - (screenWidth >> 4), y + fontHeight - menuSpread, screenWidth >> 2, 20, "Проверить", -65280, (actionIndex == 3) || (currentUnit.side == 1));
		    return true;
		}
		
		// actionIndex picks which label gets the -65280 color instead of -1.
		drawClippedText(g, x - (screenWidth >> 4), y + fontHeight - menuSpread, screenWidth >> 2, 20, "Двигать", (actionIndex == 0) ? -65280 : -1, actionIndex == 0);
		
        // Attack, or repair for type 3, shows only when attackPower is positive.
        if (currentUnit.attackPower>0)
    	    drawClippedText(g, x - (screenWidth >> 4) - menuSpread, y + fontHeight, screenWidth >> 2, 20, (currentUnit.unitType == 3) ? "Ремонт" : "Нападать", (actionIndex == 1) ? -65280 : -1, actionIndex == 1);
        
		drawClippedText(g, x - (screenWidth >> 4), y + fontHeight + menuSpread, screenWidth >> 2, 20, "Держать", (actionIndex == 2) ? -65280 : -1, actionIndex == 2);
				

		if ((currentUnit.attackPower>0) && (currentUnit.unitType != 5))
				drawClippedText(g, x - (screenWidth >> 4) + menuSpread, y + fontHeight, screenWidth >> 2, 20, "Проверить", (actionIndex == 3) ? -65280 : -1, actionIndex == 3);
		
		return false;
		
	}
	
	private void drawHudPanel(Graphics g)
	{
		// Only menuMode 0 and 2 draw anything.
		switch(menuMode) {
		case 0:
			// Brightens by 0x111111 per frame and stops at 0x888888; starting from 0 it gets there
			// in eight frames.
			if (backColor<0x888888) {
				backColor+=0x111111;
			}
			g.setColor(backColor);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(0);
			drawClippedText(g, 5,screenHeight>>2, screenWidth-10, 15, missionList[currentMission], screenWidth >> 1, true);
			textRenderer.drawString(g, "Бонус:  " + bonus,screenWidth >> 1, screenHeight >> 1,16 | 1);
			drawBottomPanel(g, true, hintText, true,false);
			break;
		case 2:
		// selectedItem chooses the sub-screen: 0 stat rows with sprite, 1 mission list, 2
		// character summary, 3 nothing, and any other value the options list.
		switch (selectedItem) {
        case 0:
		buttonX=80;
		buttonY=18;
			// Row 2 reads as repair when the sprite index is 3; row 4 shows the first option text.
			if (statRow < 4) {
			    hintText = actionItems[statRow];
			    if ((statRow == 2) && (playerProps[unitRow][1] == 3)) {
			        hintText = "Ремонт";
			    }
			} else {
				hintText=optionItems[0];
			}
			
            drawGradient(g, 0, 0, 0, 0xff, 0xff, 0, 0xffff00, 0, 0, screenWidth, screenHeight);
			drawFramedBox(10, 15, 50, 60, true, true);
			actorSprites[playerProps[unitRow][1]].setSequence(1);
			actorSprites[playerProps[unitRow][1]].setLoopLimit(-1);
			actorSprites[playerProps[unitRow][1]].updateAndDraw(g, 30, 47);
        	for (int j = 0; j < 4; j++) {
		        // Each value is the stored stat plus its pending adjustment; rows are buttonY
		        // apart, at y 18, 36, 54 and 72.
		        textRenderer.drawString(g, "" + (playerProps[unitRow][j+2]+adjustments[j]), buttonX+15, buttonY*(j+1), 16 | 1);
        		// The arrows beside the selected row move outward by 6 plus arrowOffset.
        		GameLevel.drawRegion(g, itemIcon , buttonX + ((statRow == j) ? -6-arrowOffset : 0) , buttonY *(j+1) , 6, 9 , 0);
			    GameLevel.drawRegion(g, itemIcon, buttonX + ((statRow == j) ? 30+6+arrowOffset : 30), buttonY *(j+1), 6, 9, 1);
			}
			ImageTransform.drawTransformed(headImage, (screenWidth>>1) + ((statRow == 4) ? 36 +arrowOffset: 36), buttonY * 5, 8192);
			g.drawImage(headImage, ((screenWidth - headImage.getWidth()) >> 1) - ((statRow == 4) ? 36+arrowOffset : 36), buttonY * 5, 0);
			String name = playerNames[playerProps[unitRow][0]].equals("bob") ? "Samansha":playerNames[playerProps[unitRow][0]];
			name = name.toUpperCase();
			textRenderer.drawString(g, name, screenWidth >> 1, buttonY * 5 + 2, 16 | 1);
        	break;
        case 1:
	
    	
    		drawGradient(g, 0, 0, 0, 0, 0,  255,255,0, 0, screenWidth, screenHeight);
    		// first is the index just after the second space of missionList[0]. For "ab cd ef",
    		// idx is 3 and first is 6. Every entry is split at this same offset.
    		int idx = missionList[0].indexOf(" ") + 1;
			int first = idx + (missionList[0].substring(idx, missionList[0].length()).indexOf(" ") + 1);
			missionList[0].substring(first, missionList[0].length());

			
			g.setClip(0, screenHeight>>2, screenWidth, screenHeight>>1);
			
		    // Rows are screenHeight/9 apart below screenHeight/8, and all of them move up one row
		    // when missionCursor exceeds 4.
		    for (int b = 0; b < 5; b++) {
		        if (missionCursor == b) {
		            drawPulseBar(g, 255, 255, 0, 2, (screenHeight >> 3) + screenHeight / 9 * (b +1) - ( (missionCursor > 4) ? screenHeight / 9 : 0) - 10, 10, screenWidth - 20);
					drawClippedText(g, (screenWidth>>1) + 14, (screenHeight >> 3) + screenHeight / 9 * (b +1) - ((missionCursor > 4) ? screenHeight / 9 : 0) - 4, (screenWidth>>1)-22, 10, missionList[b].substring(first, missionList[b].length()), 0, true);
		            // substring(0,9) needs every mission entry to be at least nine characters
		            // long.
		            textRenderer.drawString(g, missionList[b].substring(0,9), (screenWidth>>4)+14, (screenHeight >> 3) + screenHeight / 9 * (b +1) - ((missionCursor > 4) ? screenHeight / 9 : 0) - 2, 0);
		        } else {
		            textRenderer.drawString(g, missionList[b].substring(0,first - 1) + "...", (screenWidth>>4)+14, (screenHeight >> 3) + screenHeight / 9 * (b +1) - ((missionCursor > 4) ? screenHeight / 9 : 0) + 2, 0);
		        }
		        
		    	g.setClip(0, 0, screenWidth, screenHeight);
		    	if (missionLocks[b] == -1) {
		    		g.drawImage(lockImage,lockImage.getWidth()>>1,(screenHeight >> 3) + screenHeight / 9 * (b +1) - ((missionCursor > 4) ? screenHeight / 9 : 0) - 2+lockImage.getHeight()/4,33);
		    	}
			}

		    g.setClip(0, 0, screenWidth, screenHeight);
			hintText=null;
		    break;
        case 2: 
		buttonX=0;
		buttonY=75;
		buttonY=67;
    		drawGradient(g, 0, 0, 0, backColor>>16&0xff,backColor>>8&0xff,backColor&0xff,backColor,0, 0, screenWidth, screenHeight);
        	// When field 6 is 1 the first briefing is shown. Once bgOffset passes 10, selectedItem
        	// becomes -1 and barWidth, shopCursor, unitRow and statRow rewind.
        	if (playerProps[unitRow][6] == 1) {
        		textRenderer.drawString(g, "" + briefings[0], screenWidth >> 1, screenHeight >> 1,16 | 1);
        			if (++bgOffset > 10) {
        				selectedItem=-1;
        				barWidth = 10;
        				shopCursor = 0;
        				unitRow = 0;
        				statRow = 0;
        			}
        		break;
        		} else {
                drawFramedBox((screenWidth>>1) - 25, 10, 50, 60, true, true);
    			actorSprites[playerProps[unitRow][1]].setSequence(1);
    			actorSprites[playerProps[unitRow][1]].setLoopLimit(-1);
    			// The sprite x adds half the width beyond 128, so a 176-wide screen gives 81.
    			actorSprites[playerProps[unitRow][1]].updateAndDraw(g, 57+(screenWidth-128)/2, 42);
    			textRenderer.drawString(g, "" + playerProps[unitRow][9] * 10,screenWidth >> 1, 56,16 | 1);
                	g.setClip(0, 0, screenWidth, screenHeight);
		    	
    			ImageTransform.drawTransformed(headImage, (screenWidth>>1) + ((statRow == 4) ? 36 : 30) +arrowOffset, 30, 8192);
    			g.drawImage(headImage,(screenWidth>>1)-((statRow == 4) ? 36 : 30)-arrowOffset-headImage.getWidth(), 30, 0);

        	for (int j = 0; j < 4; j++) {
        			if (j == 2) {
    		        	textRenderer.drawString(g, ((playerProps[unitRow][1] == 3) ? "Ремонт".toUpperCase() : actionItems[2-0]) + " :" +(playerProps[unitRow][4] + adjustments[2-0]), screenWidth >> 1, buttonY + ((j+1) * 15) - 10,16 | 1);
        			} else {

        				textRenderer.drawString(g, actionItems[j] + " :" +(playerProps[unitRow][j+2]+adjustments[j]), screenWidth >> 1, buttonY + ((j+1) * 15) - 10,16 | 1);
        			}
        			drawPulseBar(g, 255, 255, 0, buttonX + 15, buttonY + ((j+1) * 15)+4, 2, screenWidth - 20);
        		}
        		}
        	// The bottom panel shows the character's name in capitals.
        	hintText = playerNames[playerProps[unitRow][0]];
        	hintText = hintText.toUpperCase();
        	break;
        case 3:
        	break;
		default:
		    g.setColor(0xff0000);
	    	g.fillRect(0, 0, screenWidth, screenHeight);
	    	drawGradient(g, 0, 0, 0, 0xff, 0,0,0xff0000,0, 0, screenWidth, screenHeight);
    		// shopCursor+2 picks the highlighted option b; rows sit at ((screenHeight>>3)+2) times
    		// b, and the chosen one is indented to 20.
    		drawPulseBar(g, 255, 255, 0, 10, ((screenHeight >> 3)+2) * (shopCursor+2) -9 , 10, screenWidth - 30);
    		g.setColor(0xffff00);
		    for (int b = 2; b < 6; b++) {
    			textRenderer.drawString(g, optionItems[b-2], (shopCursor+2 == b) ? 20 : 16, (2+(screenHeight >> 3)) * b +1, 0);
    	        g.setClip(0, 0, screenWidth, screenHeight);
    			g.drawLine(10, ((screenHeight >> 3)+2) * b + 3, screenWidth-10, ((screenHeight >> 3)+2) * b + 3);
    		}
    		
		hintText = "  ";
        	break;
        	}
		g.setColor(0xffff00);
    	// Money shown is teamMoney minus 60 per adjustment point, so 500 with a sum of 3 shows
    	// $320.
    	int pendingPoints = adjustments[0]+adjustments[1]+adjustments[2]+adjustments[3];
		g.drawString("$"+(teamMoney-pendingPoints*60), 1, 0, 0);
			// The flag is true except on the stat screen when no points have been added.
			drawBottomPanel(g, true, hintText, (selectedItem != 0) || ((adjustments != null) && (adjustments[0] + adjustments[1] + adjustments[2] + adjustments[3] > 0)),true);
			return;
		default:
			break;
		}
	}
	
	/** 绘制带脉动效果的高亮条 */
	private static void drawPulseBar(Graphics g, int red, int green, int blue, int x, int y, int height, int maxWidth)
	{
		int step = 1;
		if (!pulseFalling) {
		    // pulsePhase moves one step per call and turns around at 10 and at 0.
		    pulsePhase++;
		} else {
			pulsePhase--;
		}
		if (pulsePhase == 10)
			pulseFalling = true;
		if (pulsePhase == 0)
			pulseFalling = false;
		// With maxWidth 100 and a start of 10, the width goes 35, 60, 85, 110 and is then clamped
		// to 100.
		if (barWidth < maxWidth) {
			barWidth+=(maxWidth>>2);
		} else {
			barWidth = maxWidth;
		}
		g.setClip(10, 0, barWidth, screenHeight);
		// Draws 200 adjacent strips, each i plus pulsePhase wide, so only the part inside the clip
		// shows. Green drops by 17 per strip down to 0.
		for (int i = 0; i < 200; i++) {
			green-=17;
			if (green<0) {
				green=0;
			}
			x+=step;
			step = i + pulsePhase;
			g.setColor(255, green, 0);
			g.fillRect(x, y, step, height);

		}
		g.setClip(0, 0, screenWidth, screenHeight);
	}
	
	/** 用底色填充后，从起始颜色逐行绘制渐变线 */
	private static void drawGradient(Graphics g, int red, int green, int blue, int toRed, int toGreen, int toBlue, int fillColor, int x, int lineY, int width, int height)
	{
		g.setColor(fillColor);
		g.fillRect(0, 0, width, height);
		// Each per-line step comes only from the target, in fixed point. For toGreen 255 and
		// height 160, -261120/160 is -1632, and shifting right by 10 floors that to -2, so green
		// rises by 2 per line.
		int stepR = (0 - toRed << 10) / height >> 10;
		int stepG = (0 - toGreen << 10) / height >> 10;
		int stepB = (0 - toBlue << 10) / height >> 10;
		for (int i = 0; i < height; i++) {
			red-=stepR;
			green-=stepG;
			blue-=stepB;
			// Stops once any channel is within one step of its target; the lines below keep
			// fillColor.
			if (Math.abs(toRed-red)<Math.abs(stepR)||
				Math.abs(blue-toBlue)<Math.abs(stepB)||
				Math.abs(green-toGreen)<Math.abs(stepG)) {
				break;
			} else {
				g.setColor(red&0xff, green&0xff, blue&0xff);
				g.drawLine(0, lineY, width, lineY);
				lineY++;
			}
		}
	}
	
	private static void drawFadeColor()
	{
        // Steps fadeColor by 0x110000 per call and reverses after it passes 0xFF0000 or falls
        // below 0x110000.
        if (fadeUp) {
            fadeColor += 1114112;
		} else {
            fadeColor -= 1114112;
		}
		if (fadeColor < 1114112) {
	        fadeUp = true;
		}
		if (fadeColor > 16711680) {
	        fadeUp = false;
		}
		// Draws into fadeGraphics, which must be assigned before this is called.
		fadeGraphics.setColor(fadeColor);
		fadeGraphics.fillRect(0, 0, screenWidth, screenHeight);
	}
}
