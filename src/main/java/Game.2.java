/*
 * Runs the game's full-screen canvas. The constructor fills a static unit table, works out screen
 * offsets from the screen size, checks whether extra levels are unlocked, and loads two bitmap
 * fonts and a frame image. A thread running run() repaints about every 100 ms, advances
 * DataReader.scrollX, and loads a stage while mode is 3; once mapScrolling is set it ends the
 * application. Sound uses the parallel static arrays sfxFiles and players: playSound fills slots
 * lazily, and stopSound or releaseSounds empties them. Most state is static and shared with other
 * classes through canvasInstance and the public fields.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class Game extends Canvas implements Runnable, Strings {
   public static boolean cheatActive;

   public static int offsetX;
   public static int offsetY;

   public static BitmapFont font;
   public static BitmapFont battleMap;
   public static int phase = 0;
   public static boolean extraLevelsUnlocked = false;
   public boolean started = false;
   public static boolean mapScrolling = false;
   /**
    * Two-entry byte buffer shared through this static field.
    */
   public static byte[] keyBuffer = new byte[2];
   public static Game canvasInstance;
   public static byte mode = 0;
   public static int confirmChoice = 0;
   public static byte subState = 0;
   private static boolean flipSound;
   public static int centerX = 0;
   public static int centerY = 0;
   /**
    * Rows are indexed by unit; each row needs at least 11 columns, because initItemTable and
    * upgradeItems write indices 0 to 10.
    */
   public static byte[][] unitTable;
   public static int accumulatedBonus;
   public int menuY = 0;
   private static int panelHeight;
   public static DataReader battle;
   /**
    * Slot names, kept in step with players by index. A null or empty name marks a slot that
    * playSound may fill.
    */
   public static String[] sfxFiles;
   /**
    * Players for the slots named in sfxFiles. It must be at least as long as sfxFiles, since the
    * loops run over sfxFiles.length and index both arrays.
    */
   public static Player[] players;
   public static String midiSuffix;
   public static String defaultType;
   public static String midiType;
   public static String pendingMessage;
   public static int screenWidth;
   public static int screenHeight;
   public static byte rowHeight;
   public static byte lineHeight;

   private Image frameImage;
   /**
    * Writes fixed starting values into the first 12 rows, so unitTable must already hold that many
    * rows before the constructor calls this. It also resets accumulatedBonus to 100.
    */
   private static void initItemTable() {
      unitTable[0][0] = 1;
      unitTable[0][1] = 0;
      unitTable[0][2] = 40;
      unitTable[0][3] = 60;
      unitTable[0][4] = 40;
      unitTable[0][5] = 40;
      unitTable[0][7] = 1;
      unitTable[0][6] = 1;
      unitTable[0][8] = 1;
      unitTable[0][9] = 1;
      unitTable[0][10] = 85;
      unitTable[1][0] = 2;
      unitTable[1][1] = 1;
      unitTable[1][2] = 50;
      unitTable[1][3] = 50;
      unitTable[1][4] = 40;
      unitTable[1][5] = 30;
      unitTable[1][7] = 4;
      unitTable[1][6] = 1;
      unitTable[1][8] = 0;
      unitTable[1][9] = 1;
      unitTable[1][10] = 70;
      unitTable[2][0] = 3;
      unitTable[2][1] = 0;
      unitTable[2][2] = 40;
      unitTable[2][3] = 60;
      unitTable[2][4] = 40;
      unitTable[2][5] = 40;
      unitTable[2][7] = 1;
      unitTable[2][6] = 0;
      unitTable[2][9] = 1;
      unitTable[2][8] = 1;
      unitTable[2][10] = 85;
      unitTable[3][0] = 4;
      unitTable[3][1] = 0;
      unitTable[3][2] = 40;
      unitTable[3][3] = 60;
      unitTable[3][4] = 40;
      unitTable[3][5] = 40;
      unitTable[3][7] = 1;
      unitTable[3][6] = 0;
      unitTable[3][9] = 1;
      unitTable[3][8] = 1;
      unitTable[3][10] = 85;
      unitTable[4][0] = 5;
      unitTable[4][1] = 0;
      unitTable[4][2] = 40;
      unitTable[4][3] = 60;
      unitTable[4][4] = 40;
      unitTable[4][5] = 40;
      unitTable[4][7] = 1;
      unitTable[4][6] = 1;
      unitTable[4][9] = 1;
      unitTable[4][8] = 1;
      unitTable[4][10] = 85;
      unitTable[5][0] = 6;
      unitTable[5][1] = 1;
      unitTable[5][2] = 50;
      unitTable[5][3] = 50;
      unitTable[5][4] = 30;
      unitTable[5][5] = 30;
      unitTable[5][7] = 4;
      unitTable[5][6] = 0;
      unitTable[5][9] = 1;
      unitTable[5][8] = 0;
      unitTable[5][10] = 70;
      unitTable[6][0] = 7;
      unitTable[6][1] = 1;
      unitTable[6][2] = 50;
      unitTable[6][3] = 50;
      unitTable[6][4] = 30;
      unitTable[6][5] = 30;
      unitTable[6][7] = 4;
      unitTable[6][6] = 0;
      unitTable[6][9] = 1;
      unitTable[6][8] = 0;
      unitTable[6][10] = 70;
      unitTable[7][0] = 8;
      unitTable[7][1] = 2;
      unitTable[7][2] = 60;
      unitTable[7][3] = 40;
      unitTable[7][4] = 30;
      unitTable[7][5] = 20;
      unitTable[7][7] = 4;
      unitTable[7][6] = 0;
      unitTable[7][9] = 1;
      unitTable[7][8] = 1;
      unitTable[7][10] = 99;
      unitTable[8][0] = 9;
      unitTable[8][1] = 2;
      unitTable[8][2] = 60;
      unitTable[8][3] = 40;
      unitTable[8][4] = 30;
      unitTable[8][5] = 20;
      unitTable[8][7] = 4;
      unitTable[8][6] = 0;
      unitTable[8][9] = 1;
      unitTable[8][8] = 1;
      unitTable[8][10] = 99;
      unitTable[9][0] = 10;
      unitTable[9][1] = 3;
      unitTable[9][2] = 40;
      unitTable[9][3] = 60;
      unitTable[9][4] = 30;
      unitTable[9][5] = 20;
      unitTable[9][7] = 1;
      unitTable[9][6] = 0;
      unitTable[9][9] = 1;
      unitTable[9][8] = 0;
      unitTable[9][10] = 99;
      unitTable[10][0] = 11;
      unitTable[10][1] = 3;
      unitTable[10][2] = 40;
      unitTable[10][3] = 60;
      unitTable[10][4] = 30;
      unitTable[10][5] = 20;
      unitTable[10][7] = 1;
      unitTable[10][6] = 0;
      unitTable[10][9] = 1;
      unitTable[10][8] = 0;
      unitTable[10][10] = 99;
      unitTable[11][0] = 12;
      unitTable[11][1] = 1;
      unitTable[11][2] = 50;
      unitTable[11][3] = 50;
      unitTable[11][4] = 30;
      unitTable[11][5] = 30;
      unitTable[11][7] = 4;
      unitTable[11][6] = 0;
      unitTable[11][9] = 1;
      unitTable[11][8] = 1;
      unitTable[11][10] = 70;
      accumulatedBonus = 100;
   }

   /**
    * Changes only rows whose column 6 is 0, and picks new values for columns 2 to 5 by the
    * category in column 1. Any level other than 0 or 1 leaves the table unchanged.
    */
   private static void upgradeItems(int level) {
      for(int i = 0; i < unitTable.length; i++) {
         if (unitTable[i][6] == 0) {
            switch(level) {
            // Level 0 applies only to rows whose column 9 is 1 and then sets it to 3, so a second
            // call at level 0 does nothing more. Example: row 2 has category 0 and column 9 equal
            // to 1, so it gets 50, 70, 50, 50 and column 9 becomes 3.
            case 0:
               if (unitTable[i][9] == 1) {
                  switch(unitTable[i][1]) {
                  case 0:
                     unitTable[i][2] = 50;
                     unitTable[i][4] = 50;
                     unitTable[i][5] = 50;
                     unitTable[i][3] = 70;
                     break;
                  case 1:
                     unitTable[i][2] = 60;
                     unitTable[i][4] = 40;
                     unitTable[i][5] = 40;
                     unitTable[i][3] = 60;
                     break;
                  case 2:
                     unitTable[i][2] = 40;
                     unitTable[i][4] = 40;
                     unitTable[i][5] = 30;
                     unitTable[i][3] = 70;
                     break;
                  case 3:
                     unitTable[i][2] = 50;
                     unitTable[i][4] = 30;
                     unitTable[i][5] = 20;
                     unitTable[i][3] = 60;
                     break;
                  default:
                     break;
                  }

                  unitTable[i][9] = 3;
               }
               break;
            // Level 1 ignores column 9 and always sets it to 8. A category outside 0 to 3 keeps
            // its stats but still has column 9 overwritten.
            case 1:
               switch(unitTable[i][1]) {
               case 0:
                  unitTable[i][2] = 60;
                  unitTable[i][4] = 60;
                  unitTable[i][5] = 60;
                  unitTable[i][3] = 80;
                  break;
               case 1:
                  unitTable[i][2] = 70;
                  unitTable[i][4] = 50;
                  unitTable[i][5] = 50;
                  unitTable[i][3] = 70;
                  break;
               case 2:
                  unitTable[i][2] = 50;
                  unitTable[i][4] = 50;
                  unitTable[i][5] = 40;
                  unitTable[i][3] = 70;
                  break;
               case 3:
                  unitTable[i][2] = 60;
                  unitTable[i][4] = 40;
                  unitTable[i][5] = 30;
                  unitTable[i][3] = 70;
                  break;
               default:
                  break;
               }

               unitTable[i][9] = 8;
               break;
            default:
               break;
            }
         }
      }
   }

   /**
    * Moves the menu down by half of the height beyond 220. Because the shift binds after the
    * subtraction, a height of 320 gives 34 + 50 = 84.
    */
   private void initLayout() {
      menuY = 34;
      menuY += screenHeight - 220 >> 1;
      panelHeight = 100;
   }

   /**
    * Does nothing if the slot already has a player. Any exception is printed and swallowed, so a
    * failed load can leave the name recorded next to a null player.
    */
   private static void loadSound(int slot, String fileName) {
      try {
         if (players[slot] == null) {
            sfxFiles[slot] = fileName;
            StringBuffer buffer = new StringBuffer("soundName = ");
            String name = sfxFiles[slot];
            System.out.println(buffer.append(name).toString());
            Class resourceClass = "".getClass();
            buffer = new StringBuffer("/res/");
            name = sfxFiles[slot];
            // Opens /res/<name> as a class resource. The content type is midiType when the name
            // ends with midiSuffix, otherwise defaultType.
            Player player = Manager.createPlayer(resourceClass.getResourceAsStream(buffer.append(name).toString()), sfxFiles[slot].endsWith(midiSuffix) ? midiType : defaultType);
            players[slot] = player;
            // Prefetching here lets a later start() begin with less delay.
            players[slot].prefetch();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Clears every name and player. An exception stops the loop at the failing slot, so later slots
    * keep their players.
    */
   private static void releaseSounds() {
      System.out.println("destroy");

      int i = 0;
      try {
         for(; i < players.length; i++) {
            sfxFiles[i] = null;
            if (players[i] != null) {
               players[i].deallocate();
               players[i].stop();
               players[i] = null;
            }
         }

         return;
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Reuses the slot whose name matches. Otherwise it takes the last slot with a null player, or
    * slot 0 if there is none.
    */
   public static void playSound(String name) {
      System.out.println(new StringBuffer("playerSound = ").append(name).toString());
      if (name == null)
         return;

      int index = -1;
      int counter = 0;

      // Both scans keep the last hit. With names {"a","b",null} and null only in slot 2, a new
      // name "c" gives index -1 and counter 2, so it loads into slot 2.
      for(int i = 0; i < sfxFiles.length; i++) {
         if(name.equals(sfxFiles[i]))
            index = i;

         if(players[i] == null)
            counter = i;
      }

      if (index == -1)
         index = counter;

      try {
         if (players[index] == null) {
            loadSound(index, name);
            // Playback starts only while flipSound is true. setLoopCount(-1) makes the player loop
            // indefinitely, and the stop() before it restarts a player that is already running.
            if(flipSound) {
               players[index].stop();
               players[index].setLoopCount(-1);
               players[index].start();
            }
         } else if(flipSound){
            players[index].stop();
            players[index].setLoopCount(-1);
            players[index].start();
         }
         // Records the slot's name for other code to read. This runs even when nothing was
         // started.
         pendingMessage = sfxFiles[index];
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Only the last started player found is stopped and closed. Its name becomes "" and its player
    * null, so playSound treats the slot as free.
    */
   public static void stopSound() {
      System.out.println("stop");
      int playingIndex = -1;

      try {
         // 400 is Player.STARTED
         for(int i = 0; i < sfxFiles.length; i++)
            if (players[i] != null && players[i].getState() == 400) {
               playingIndex = i;
            }

         if (playingIndex != -1 && players[playingIndex] != null) {
            players[playingIndex].stop();
            players[playingIndex].close();
            players[playingIndex] = null;
            sfxFiles[playingIndex] = "";
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Reads screenWidth, screenHeight and Main.main, so these must be set before a Game is built.
    */
   public Game() {
      this.setFullScreenMode(true);
      initItemTable();
      rowHeight = 16;
      battle = new DataReader(this);
      // mode ends at 0; the value 1 is overwritten right away.
      mode = 1;
      mode = 0;
      subState = 0;
      canvasInstance = this;
      // Centres a 176 by 220 area on the screen. A width of 240 gives offsetX (240-176)>>1 = 32.
      offsetX = screenWidth - 176 >> 1;
      offsetY = screenHeight - 220 >> 1;
      // centerX is half of width minus 12, and centerY is half the height minus 6.
      centerX = screenWidth - 12 >> 1;
      centerY = (screenHeight >> 1) - 6;
      Object none = null;
      Main.main.getURL();
      // A url of exactly "0" keeps extra levels locked; any other value unlocks them.
      if(Main.main.url.equals("0")) {
         extraLevelsUnlocked = false;
      } else {
         extraLevelsUnlocked = true;
      }
      try{
         battleMap = new BitmapFont(new DataInputStream("".getClass().getResourceAsStream("/res/dialogFont.ssf")));
         font = new BitmapFont(new DataInputStream("".getClass().getResourceAsStream("/res/TipFont.ssf")));
         frameImage = Game.loadImage("/res/frame_item.png");
       }catch(Exception ex){
         ex.printStackTrace();
       }
      // Uses the dialog font loaded above, so it depends on battleMap having loaded in the try
      // block.
      lineHeight = (byte)(battleMap.ascent + battleMap.descent);
   }

   /**
    * The loop checks mapScrolling before each pass, so setting it ends the thread after the
    * current sleep and calls destroyApp(true).
    */
   public final void run() {
      while (!mapScrolling) {
         this.repaint();
         // loadStage is called on every tick for as long as mode stays 3.
         if (mode == 3) loadStage(confirmChoice);
         try {
             // Goes up by one about every 100 ms, roughly ten steps a second. Interrupts are only
             // printed, so the loop keeps running.
             DataReader.scrollX++;
             Thread.sleep(100L);
         } catch (Exception e) {
             e.printStackTrace();
         }
      }
      Main.main.destroyApp(true);
   }

}
