/*
 * Drives the game's canvas screens: the name-entry keyboard, the scrolling intro text, the sliding
 * item frame, the unit status panel, and the fade and flash overlays. It also loads and frees the
 * battle and menu images and saves or loads progress through RecordStoreManager. Almost all state
 * is static and shared between these methods and with DataReader, GameBoard and AnimatedSprite, so
 * call order matters. beginLevel stores screenState in connectState and resetTurnFlags puts it
 * back. setFlashEffect must run before drawFlashRect can draw anything, and loadResources must
 * finish before the battle-screen images are used.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable, Strings
{
	public static int offsetX;
	public static int offsetY;
	public static GameFont font;
	public static GameFont secondFont;
	public static int counter = 0;
	public static boolean busy = false;
	public static AnimatedSprite menuSprite;
	public static Image splashImage;
	public boolean started = false;
	public static boolean finished = false;
	private static RecordStoreManager dialogBox;
	public static Image backgroundImage;
	public static byte[] keyBuffer = new byte[2];
	public static boolean battleActive;
	public static String playerName = "Van";
	public static boolean animating = false;
	public static byte state = 0;
	public static byte screenState = 0;
	private static boolean isMapView = false;
	private static Image miniMapImage;
	private static Image missionInfoImage;
	public static Image menuBackground;
	public static Image energyIcon;
	public static Image attackIcon2;
	public static Image defenseIcon;
	public static Image menuIconCheck;
	public static Image[] soundIcons = new Image[2];
	public static boolean gameOver3 = false;
	private static AnimatedSprite unitSprite;
	public static Image frameOverlay;
	public static Image arrowImage2;
	private static Image attackIcon;
	private static Image moveIcon;
	private static Image repairIcon;
	private static Image healthBar;
	private static Image checkIcon;
	private static Image holdIcon;
	private static Image attackOverlay;
	private static Image cursorFrame;
	private static Image attackAreaIcon;
	private static Image buttonSheet;
	private static Image helpImage;
	private static Image skillIcon;
	private static Image attackIconAlt;
	private static Image groupAttackIcon;
	public static Unit activeUnit;
	public static Image[] icons = new Image[20];
	public static int selectedSlot = 0;
	public static Image saveIcon;
	public static String[] unitImageNames = new String[20];
	public static Image frameOverlayImage;
	public static Image gameOverImage;
	public static Image fogImage;
	public static Image introImage;
	public static Image flagImage;
	public static Image numImage;
	public static Image crosshairImage;
	private static int activeUnits;
	public static byte[][] unitTable;
	private static AnimatedSprite[] actorSheets;
	public static int accumulatedBonus;
	public static int currentMission;
	public static Image titleBackground;
	public static Image scrollingStripe;
	private static Image arrowImage;
	private static Image heroSprite;
	private static Image factoryIcon;
	private static Image cannonSprite;
	private static Image iconMenuC;
	private static Image rowImage;
	private static Image dialogBackground;
	private static Image marketBuyIcon;
	private static Image hireIcon;
	private static Image triangleImage;
	private static Image choiceItemIcon;
	private static Image choiceRobotIcon;
	private static Image blackCover;
	public static byte[] missionLocks;
	public static String[][] dialogueTable;
	public static boolean isLoading;
	public static GameBoard gameMap;
	public static DataReader battle;
	public static String pendingMessage;
	public static int screenWidth;
	public static int screenHeight;
	public static byte rowHeight;
	public static Graphics activeGraphics;
	public static boolean allowRepair;
	public static byte[] missionStates;
	public static int eventIndex;
	private int saveCursor;
	public static byte[] damageMultipliers;
	public static byte[] moveCosts;
	public static Image menuBackground2;
	private static Image medicFrame;
	public static AnimatedSprite hero;
	public static Image cursorArrow;
	public static Image gameOverImage2;
	public int lineCount = 0;
	private static Image keyboardImage;
	private static int cursorCol;
	private static int cursorRow;
	private Image frameImage;
	public int targetX = 0;
	public int targetY = 0;
	public int moveRange = 0;
	public int attackRange = 0;
	private static String[] itemTexts;
	public static String campaignId;
	public static String enemyId;
	public static int cameraStartX;
	public static int cameraStartY;
	public static boolean hasSave;
	public static boolean hasOptions;
	public static int menuAnimTick;
	public static int overlayMode;
	private static int hoverIndex2;
	public static int actionMode;
	public static Image logo;
	public static byte connectState;
	
	    /**
	     * Scrolls the prompt up one pixel per frame inside a clip that starts a quarter of the way
	     * down the screen. Once textOffset passes (lineCount - 5) * (rowHeight / 2) it stops
	     * DataReader and finishes the battle. For example, lineCount 9 and rowHeight 16 give a
	     * limit of 4 * 8 = 32, so about 33 frames of scrolling.
	     */
	    private void drawEnterNameScreen(Graphics g) {

    	g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		
		 int drawH = (screenHeight>>2);
		 g.setClip(10, drawH, screenWidth - 20, screenHeight-drawH);
		 g.setColor(0xffffff);

		if (DataReader.textOffset <= (lineCount - 5) * (rowHeight>>1)) {
	            DataReader.textOffset ++;
	    } else {
	            DataReader.running = false;
	            try {
	                    battle.finish();
	            } catch (Exception e) {
	                    e.printStackTrace();
	            }
	    }
		drawWrappedText(g, "ENTER YOUR NAME", 10, 10 + (screenHeight >> 2)  - DataReader.textOffset, 17, screenWidth-40, 10+(screenHeight>>2) , 10+(screenHeight>>2)+(rowHeight<<1));
	          
	}

	/**
	 * Draws the on-screen keyboard with glyphs 10 px wide spaced 15 px apart, a white box at
	 * cursorCol/cursorRow, and the typed name. The typed name is held as glyph indices in
	 * missionStates, and eventIndex is its length.
	 */
	private void drawNameGrid(Graphics g) {
			g.setColor(0x000033);
			g.fillRect(0 + offsetX, 60 + offsetY, 176, 100);
			g.setColor(0x666699);
			g.drawRect(0 + offsetX, 60 + offsetY, 174, 100);
			
			g.setColor(0);
			g.fillRect(0, 0, screenWidth-2, 50);
			
			g.setColor(0x666699);
			g.drawRect(0, 0, screenWidth-2, 50);
			
			battle.drawFrame(g, 0,-frameOverlay.getWidth(), 0,frameOverlay, 4 , icons[0]); 
			
			
			g.setColor(0xffffff);
			
			font.drawString(g, "ENTER YOUR NAME",frameOverlay.getWidth()+10,15,0);

		// on-screen keyboard: 10 glyphs per row, stops at the end of the glyph strip
		int count = 0;
		int len = 10;
		for (int i = 0; i < len; i++) {
			for (int j = 0; j < len; j++) {
				DataReader.drawGlyph(g, keyboardImage, offsetX + 15 + 15 * j ,offsetY + 70 + 15 * i , 10, 8, count);
				if(count*10 == keyboardImage.getWidth()){
					break;
				}
				count++;
			}
		}

		
		g.setColor(0xffffff);
		g.drawRect(offsetX+15+15*cursorCol -3,offsetY+70+15*cursorRow -4,15,15);
		
		int space = 10;
		g.setColor(0x333333);
		// The grey box behind the typed name is 16 px per entered glyph, centred on a width of
		// 174.
		g.fillRect((174-eventIndex*16>>1)+eventIndex*2+offsetX,offsetY+38+100-2 ,eventIndex*16,18);

		for (int i = 0; i < eventIndex; i++) {
			DataReader.drawGlyph(g, keyboardImage, (176-space*eventIndex>>1) + offsetX + 15 * i, 140+offsetY, 10, 8, missionStates[i]);
		}
		
		// blinking text cursor
		if (System.currentTimeMillis() % 2 == 0) {
			g.setColor(0xffffff);
		} else {
			g.setColor(0x000000);
		}
		g.drawLine((176-space*eventIndex>>1)+offsetX + 15 * eventIndex, 153+offsetY,(176-space*eventIndex>>1)+offsetX + 15 * eventIndex + space, 153+offsetY);
		drawBottomBar(g, true, "Government", true, true);
		// Doubles actionMode on every frame, and drawUnitPanel uses it as its slide step, so it
		// must not be zero there or the panel will not slide.
		actionMode += actionMode;
	}
	
	/**
	 * Must run before animateItemFrame, because that method reads frameImage and itemTexts. If the
	 * image still fails to load, frameImage stays null and the next line throws.
	 */
	public final void initItemFrame(int startX, int startY)
	{
		if (frameImage == null) {
	           try {
	                   frameImage = loadImage("/res/frame_item.png");
	           } catch (Exception e) {
	                   e.printStackTrace();
	           }
		}
		targetX = startX;
		targetY = startY;	
		// Both ranges start at twice the frame's size and grow as animateItemFrame moves the
		// frame.
		moveRange = (frameImage.getWidth() << 1);
		attackRange = (frameImage.getHeight() << 1);
		itemTexts = battle.splitLines(battle.textSource);
		
	}
	
	/**
	 * Moves the frame up by direction pixels per call until it reaches startY, and only then moves
	 * it left toward startX. Each step adds 2 * direction to the range along that axis. The second
	 * text line is drawn once either coordinate has reached its target.
	 */
	public final void animateItemFrame(Graphics g, int startX, int startY,
			int direction) {
		if (targetY > startY) {
			targetY -= direction;
			attackRange += (direction << 1);
		} else if (targetX > startX) {
			targetX -= direction;
			moveRange += (direction << 1);
		}
		g.drawImage(frameImage, targetX, targetY, 0);

		if (targetX <= startX || targetY <= startY) {
			g.drawString(itemTexts[1], screenWidth >> 1, screenHeight >> 1,
					Graphics.HCENTER | Graphics.TOP);
		}
	}
	
	/**
	 * Builds a battle from campaignId and enemyId. The order matters: the map file is loaded and
	 * initialised before units and routes are placed on it, and only then are screen size and
	 * camera origin set. Everything is inside one try block, so the first failure skips every load
	 * after it.
	 */
	private void loadResources() {
		try{
		// moveCosts must be at least as long as damageMultipliers.
		for (int i = 0; i < damageMultipliers.length; i++) {
			moveCosts[i] = damageMultipliers[i];
		}

		backgroundImage = null;
		keyBuffer[0] = -1;
		keyBuffer[1] = -1;
		
				gameMap = null;
				gameMap = new GameBoard();
				
				// Icon slot 0 is always the "zhengfu" image. Later unit icons go into slots from
				// selectedSlot = 1 onward, added by drawUnitPanel.
				selectedSlot = 0;
								icons[selectedSlot] = loadImage("/res/zhengfu.png");
				unitImageNames[selectedSlot] = "zhengfu";
				selectedSlot++;
				
				gameMap.loadMap("/res/" + Game.campaignId + ".mpd");
				
				if (hero == null){
					hero	 = new AnimatedSprite("/res/bomb.act","/res/bomb.png");
				}
				
				gameMap.init();
				initParticles();
				
				allowRepair = false;
				gameMap.loadUnits("/res/"+Game.enemyId+".bin");
				gameMap.loadRoutes("/res/"+Game.enemyId+".r", false);
				gameMap.setSize(Game.screenWidth, Game.screenHeight);
				// The camera start is cast to byte, so values outside -128..127 wrap.
				gameMap.setOrigin((byte) Game.cameraStartX,(byte)cameraStartY);
				
				
				keyboardImage = loadImage("/res/words.png");
				
				if(Game.enemyId.equals("3")){
					Game.upgradeItems(0);
				}
				if(Game.enemyId.equals("7")){
					Game.upgradeItems(1);
				}
				
				GameBoard.reset();
				
				medicFrame = loadImage("/res/medic_frame.png");
				
				attackIcon =loadImage("/res/attack.png");
				checkIcon = loadImage("/res/check.png");
				holdIcon = loadImage("/res/sleep.png");
				moveIcon = loadImage("/res/move.png");
				repairIcon =loadImage("/res/addHp.png");
				healthBar = loadImage("/res/addHps.png");
				attackOverlay = loadImage("/res/hp.png");
				attackAreaIcon = loadImage("/res/attackArea.png");
				buttonSheet = loadImage("/res/menuFrame.png");
				skillIcon = loadImage("/res/nb_attack.png");
				attackIconAlt = loadImage("/res/yb_attack.png");
				groupAttackIcon = loadImage("/res/qt_attack.png");
				cursorFrame = loadImage("/res/white.png");
				miniMapImage = loadImage("/res/miniMap.png");
				missionInfoImage = loadImage("/res/missionInfo.png");
				soundIcons[0] = loadImage("/res/soundIcon0.png");
				soundIcons[1] = loadImage("/res/soundIcon1.png");
				if(Game.helpImage == null){
					Game.helpImage = loadImage("/res/rolePanel.png");
				}
				 loadImage("/res/awords.png");
				 
				 if (triangleImage == null){ 
					 triangleImage = Image.createImage("/res/triangle.png");
				 
				 }
				cursorArrow = null;
				loadMoveImage(0x88000000);
				frameOverlayImage =loadImage("/res/tishi.png");
				gameOverImage = loadImage("/res/gameOver.png");
				fogImage = loadImage("/res/missioncompleted.png");
				introImage = loadImage("/res/playerTurn.png");
				flagImage = loadImage("/res/enemyTurn.png");
				numImage = loadImage("/res/numImage.png");
				crosshairImage = loadImage("/res/numImage1.png");
				menuBackground2 = loadImage("/res/rect_yellow.png");
				arrowImage2 = loadImage("/res/fangxiang.png");
				menuBackground = loadImage("/res/heart.png");
				energyIcon = loadImage("/res/help.png");
				attackIcon2 = loadImage("/res/return.png");
				defenseIcon = loadImage("/res/setting.png");
				menuIconCheck = loadImage("/res/exit.png");
				gameOverImage2 = loadImage("/res/redRect.png");
				saveIcon = loadImage("/res/miaozhun.png");
				screenState = 0;
				isLoading = false;
				// isLoading becomes true when any dialogueTable row matches both the current
				// campaignId and enemyId.
				for (int i = 0; i < dialogueTable.length; i++) {
					if (campaignId.equals(dialogueTable[i][0])
							&& enemyId.equals(dialogueTable[i][1])) {
						isLoading = true;
					}
				}
				
				if(frameImage == null){
					frameImage =loadImage("/res/frame_item.png");
				}
		}catch(Exception e){e.printStackTrace();}
		
	}
	
	/**
	 * Always clears the sprite image and data caches and stops and releases sounds. reset 0
	 * releases the battle map, battle images and icon table, then resets battle. reset 1 releases
	 * the menu and shop images and each active unit's actor sheet. Any other value does only the
	 * common part.
	 */
	public static void destroyGame(byte reset) {
		
		
		isMapView = false;
		pendingMessage = null;
		animating = false;
		for (int i = 0; i < AnimatedSprite.cacheSize; i++) {
			AnimatedSprite.imageCache[i] = null;
			AnimatedSprite.imageNames[i] = null;
		}

		for (int i = 0; i < 20; i++) {
			AnimatedSprite.dataNames[i] = null;
			AnimatedSprite.dataCache[i] = null;
		}
		AnimatedSprite.dataCount = 0;
		AnimatedSprite.loadedCount = 0;
		System.out.println("destroyGame");
		stopSound();
		releaseSounds();
		switch (reset) {
		case 0:
			gameMap.release();
			gameOver3 = false;
			checkIcon = null;
			holdIcon =null;
			moveIcon=null;
			attackOverlay=null;
			attackAreaIcon=null;
			buttonSheet=null;
			skillIcon=null;	
			attackIconAlt=null;	
			groupAttackIcon=null;
			cursorFrame=null;
			for (int i = 0; i < icons.length; i++) {
				icons[i] = null;
				unitImageNames[i] = null;
			}
			frameOverlayImage = null;	
			gameOverImage=null;		
			introImage=null;	
			flagImage=null;	
			numImage=null;
			crosshairImage=null;
			menuBackground2=null;
			 triangleImage=null;
			battle.reset();
			break;
		case 1:
			if (unitSprite != null) {
				unitSprite.release();
				unitSprite = null;
			}

			titleBackground = null;
			scrollingStripe = null;
			medicFrame =null;
			crosshairImage = null;
			factoryIcon = null;
			heroSprite = null;
			cannonSprite = null;
			iconMenuC = null;
			buttonSheet=null;
			rowImage = null;
			arrowImage = null;
			moveIcon=null;
			attackOverlay=null;
			attackAreaIcon=null;
			attackIcon=null;
			dialogBackground = null;
			marketBuyIcon = null;
			hireIcon = null;
			 triangleImage=null;
			choiceRobotIcon = null;
			choiceItemIcon = null;
			blackCover = null;
			for (int i = 0; i < icons.length; i++) {
				icons[i] = null;
				unitImageNames[i] = null;
			}
			// Runs after the icon table has already been cleared, and uses each unit row's first
			// byte as an icon index, so that byte must be below 20.
			for (int i = 0; i < activeUnits; i++) {
				icons[unitTable[i][0]] = null;

				if (actorSheets[i] != null) actorSheets[i].release();
				actorSheets[i] = null;
			}
			break;

		}
		System.gc();
	}

    public final Unit getCurrentUnit()
    {
        return activeUnit;
    }
    
    /**
     * Re-centres the map on the active unit, if there is one, and restores the screen that
     * beginLevel saved in connectState.
     */
    public final void resetTurnFlags()
    {
            if (activeUnit != null) {
        		    gameMap.setOrigin(activeUnit.gridX, activeUnit.gridY);
            }
            screenState = connectState;
            battleActive = false;
            busy = false;
    }	
    


	/**
	 * Sets up drawFlashRect. A true argument starts a fade-in from alpha 0, and false starts a
	 * fade-out from alpha 0xee. penetrate supplies the RGB part of the colour.
	 */
	public static void setFlashEffect(boolean x_start, int penetrate) {
		hasSave = x_start;
		menuAnimTick = (x_start ? 0 : 0xee000000) | penetrate;
		hasOptions = true;
	}
	
	/**
	 * Each call advances battle.frame. Frame 1 draws the block at alpha 0x55, frame 2 at 0xee, and
	 * from frame 3 onward the whole screen is filled with the current colour. The result is always
	 * false.
	 */
	public static boolean drawFadeBlock(Graphics g, int x, int y, int width, int height, int colour){
		int[] imageRGB = new int[width * height];
		battle.frame++;
		switch(battle.frame){
			case 1:for(int i = imageRGB.length-1; i > 0; i--){
				imageRGB[i] = colour | 0x55000000;
				}
			break;
			case 2:for(int i = imageRGB.length-1; i > 0; i--){
				imageRGB[i] = colour | 0xee000000;
				}
			break;
		}
		
		
		
		if(battle.frame > 2){
			g.fillRect(0, 0, screenWidth, screenHeight);
			return false;
		}else{
			g.drawRGB(imageRGB, 0, width, x, y, width, height, true);
		}
		return false;
	}

    // steps the fill alpha by 0x11 per call; returns true once the fade has finished
    public static final boolean drawFlashRect(Graphics g, int x, int y, int w, int h) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        int t=0x11000000;
        if(hasOptions) {
            if(hasSave) 
            {
                // Fading in, the alpha goes 0x00, 0x11 … 0xdd over 14 drawn calls. When it reaches
                // 0xee, the rectangle is filled solid black and the method returns true.
                if(( menuAnimTick & 0xff000000) == 0xee000000) {
                    g.setColor(0);
                    g.fillRect(x,y,w,h);
                    return true;
                }
                dg.fillPolygon(new int[] {x,x+w,x+w,x},0, new int[]{ y,y,y+h,y+h},0,4, menuAnimTick);
                menuAnimTick += t;
            }
            else 
            {
            	 // Fading out, the alpha goes from 0xee down to 0x22 over 13 drawn calls and
            	 // returns true at 0x11 without drawing.
            	 if(( menuAnimTick & 0xff000000) == t) {
                    return true;   
                }
                dg.fillPolygon(new int[] {x,x+w,x+w,x},0, new int[]{ y,y,y+h,y+h},0,4, menuAnimTick);
                 menuAnimTick -= t;
            }
        }
        return false;
    }
    
    
    /**
     * Saves one slot. The name, money and mission keys carry the recordId suffix, but the
     * "Property" and "missionLock" keys do not. The first 12 unitTable rows are stored as strings
     * built from their bytes. overlayMode becomes 3 only when every write succeeds, while
     * saveCursor is reset either way.
     */
    private void saveGame(String recordId) {  
            
        try {                       
        	dialogBox = new RecordStoreManager();

        	dialogBox.open(recordId, true);
                   
        	dialogBox.put("playerName" + recordId, playerName);
                               
                    String[] property = new String[12];      
                    for(int i = 0; i < property.length; i++) 
                    {                            
                            property[i] = new String(unitTable[i]);
                            dialogBox.put("Property" + i, property[i]);
                    }
                    dialogBox.put("team_money" + recordId, "" + accumulatedBonus);    
                    dialogBox.put("currentMission" + recordId, "" + currentMission);
                    
                           
                    for (int i = 0; i < missionLocks.length; i++) {
                    	dialogBox.put("missionLock" + i, ""+missionLocks[i]);
					}
                    
                 
                    dialogBox.close(); 
                    dialogBox = null;
                    
                    overlayMode = 3;
            } 
            catch(Exception e) { 
                   e.printStackTrace(); 
            }  
            
            saveCursor = 0;

            
    }
    
    /**
     * Reads nothing when the store for recordId does not exist. It reloads every unitTable row
     * from the "Property" keys by turning the string back into bytes. A value that fails to parse
     * throws, and the exception is caught after the earlier fields have already been overwritten.
     */
    private static void loadGame(String recordId){ 
        
        try { 
        	dialogBox = new RecordStoreManager();
        	
                   boolean havefile = dialogBox.open(recordId, false);
                   if(havefile)
                   {
                    	playerName= RecordStoreManager.get("playerName" + recordId);
                    	
                    	
                        for(int i = 0; i < unitTable.length; i++)
                        {                            
                            unitTable[i] = RecordStoreManager.get("Property" + i).getBytes();
                            
                        }
                        accumulatedBonus = Integer.parseInt(RecordStoreManager.get("team_money" + recordId)); 
                        currentMission = Integer.parseInt(RecordStoreManager.get("currentMission" + recordId));
                       
                        
                        for (int i = 0; i < missionLocks.length; i++) {
                        	missionLocks[i] = Byte.parseByte(RecordStoreManager.get("missionLock" + i));	
    					}
                        
                      dialogBox.close();  
                      dialogBox = null;
                        }
                
            }
            catch(Exception e) { 
               e.printStackTrace(); 
            }               
    }

    /**
     * Draws through activeGraphics, which must already be set. logo and frameOverlay are loaded
     * only the first time.
     */
    private void drawTitleBar(String text){
    	
    	try {
    		if (logo == null){ 
    			logo = loadImage("/res/Alexis.png");
    		} 
    		
    		
    		if (frameOverlay == null){ 
    			frameOverlay = loadImage("/res/fframe.png");
    		} 
            

    	}catch(Exception e) { e.printStackTrace(); }
    	
    	
    	drawSideScrollBox(0, 0, screenWidth - 2, 50, 0x333333, 0x666699, 2, text);

    	
    	activeGraphics.drawImage(frameOverlay,0, 0,0);
    	activeGraphics.drawImage(logo,9,  6,Graphics.TOP | Graphics.LEFT);
    
    	// advance the shared animation tick, wrapping back to 0
    	DataReader.tick = (DataReader.tick++ > 3) ? (DataReader.tick = 0) : DataReader.tick;
    }

	/**
	 * The panel slides down from above: it is drawn at y = hoverIndex2 - height, so it rests at y
	 * = 0 once hoverIndex2 reaches the image height. Without animation it jumps straight there.
	 */
	private void drawUnitPanel(Graphics g, Unit unit, boolean animate)
	{
		
		// slide the panel in, doubling the step each frame
		if(hoverIndex2 < helpImage.getHeight() && animate){
			hoverIndex2 += actionMode;
			actionMode <<= 1;
			if(hoverIndex2 > helpImage.getHeight()) hoverIndex2 = helpImage.getHeight() + 1;
		}else{
			hoverIndex2 = helpImage.getHeight();
		}
		
		
		g.drawImage(helpImage, 0, hoverIndex2 - helpImage.getHeight(),0);
		
		
		 int iconId = -1;
		 
		 // Looks up the unit type's cached icon. On a miss it loads "/res/<typeName>.png" into the
		 // next free slot, so at most 20 distinct types fit.
		 for (int i = 0; i < unitImageNames.length; i++) {
			if (unit.typeName.equals(unitImageNames[i])) {
				 iconId = i;
				break;
			}
		}
		if (iconId < 0) {
			try {
				iconId = selectedSlot;
				icons[selectedSlot] = loadImage("/res/" + unit.typeName
						+ ".png");
				unitImageNames[selectedSlot] = unit.typeName;
				selectedSlot++;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
			 DataReader.drawGlyph(g, icons[iconId], 10, hoverIndex2- helpImage.getHeight()+ 5 , 28, icons[iconId].getHeight(),0);
		

		if(unit != null){
			// Stored points are shown with a trailing "0", so hp 5 is displayed as "50".
			String hpStr =""+ unit.hp + "0";
			String maxHpStr = ""+ unit.maxHp + "0";
			
			
			g.setColor(0x66FF33);
			// 47104 is 46 << 10, so a full bar is 46 px wide. For example, hp 5 of maxHp 10 gives
			// 47104 * 5 / 10 = 23552, and 23552 >> 10 = 23 px.
			g.fillRect(64, hoverIndex2 - helpImage.getHeight()+20, (47104 * unit.hp / unit.maxHp >> 10),4);
			// Moves the x position left by 4 px per digit so the current value ends near x = 140.
			drawDigitString(g,140-(hpStr.length()<<2), hoverIndex2 - helpImage.getHeight()+18, 4, numImage, hpStr);
			drawDigitString(g,150, hoverIndex2 - helpImage.getHeight()+18, 4, numImage, maxHpStr);
			
			g.setColor(0xFF6633);
			g.fillRect(65,hoverIndex2-helpImage.getHeight()+34, unit.progress,4);
			drawDigitString(g,117, hoverIndex2 - helpImage.getHeight()+34, 4, numImage,""+unit.stars);
		
		}
	}

	/**
	 * Stores the current screenState in connectState, which resetTurnFlags later restores, then
	 * starts the battle on screen 0 with the given characters.
	 */
	public final void beginLevel(Vector characters) {
		try {
			battleActive = true;
			state = 1;
			connectState = screenState;

			screenState = 0;
			battle.loadLevel(characters);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
