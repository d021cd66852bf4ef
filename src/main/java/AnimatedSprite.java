/*
 * Loads sprite sheets and their animation tables, then draws and steps animations built from
 * rectangular tiles cut out of those images. The constructors fetch an image through a static
 * cache keyed by name and a data file through a second static cache. readResource reads the file's
 * length-prefixed payload and runs it through the LZSS decoder when the header marks it
 * compressed, and LevelData parses the bytes. The instance keeps references to the parsed arrays:
 * draw or drawInRect paint one frame, and update walks a sequence of frames, counting the loops
 * set by setLoops. Both drawing paths set a clip for each tile and reset it afterwards.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite
{
  /**
   * Sheet used for tiles whose image id is 0; the Image-taking constructor stores its argument
   * here without putting it in imageCache.
   */
  public Image image;
  /**
   * One row per frame: element 0 is the tile count, then five shorts per tile (image id, rectangle
   * id, transform, x offset, y offset), so tile k starts at index 1+k*5.
   */
  public short[][] frames;
  /**
   * Number of rectangles for each image id; drawing stops at the first tile whose rectangle id is
   * not below this count, so later tiles of that frame are skipped.
   */
  public short[] tileCounts;
  /**
   * Indexed [image id][rectangle id]; each entry is read as source x, y, width and height.
   */
  public short[][][] tileRects;
  /**
   * Only set while a constructor runs; the parsed object itself stays in dataCache.
   */
  public LevelData data;
  /**
   * Added to the offsets passed to draw, drawInRect or update to give drawX and drawY.
   */
  public int originX;
  public int originY;
  /**
   * Each row lists indexes into frames, played in order by update for the row chosen by
   * sequenceId.
   */
  public short[][] sequences;
  /**
   * Selects altImage0 (0) or altImage1 (1) for tiles with image id 1; any other value draws
   * neither.
   */
  public int variant = 0;
  /**
   * Used slots in imageCache and imageNames; entries are never removed, so at most cacheSize
   * distinct names fit.
   */
  public static int loadedCount;
  public static int cacheSize = 30;
  public static Image[] imageCache;
  public static String[] imageNames;
  /**
   * Used slots in dataNames and dataCache, which have 20 slots each and are only appended to.
   */
  public static byte dataCount;
  public static String[] dataNames = new String[20];
  public static LevelData[] dataCache = new LevelData[20];
  /**
   * Expected first four bytes of a compressed data file; readResource compares only the last byte
   * against headerMagicAlt, which marks a stored payload.
   */
  public static final byte[] headerMagic = new byte[]{115, 108, 104, 33};
  public static final byte headerMagicAlt[] = new byte[]{115, 108, 104, 46};
  /**
   * Last origin-adjusted position computed by draw, drawInRect or update.
   */
  public int drawX;
  public int drawY;
  public int frameIndex;
  /**
   * When false, the next draw prints each tile's ids; draw and drawInRect set it back to true, so
   * logging covers only one call.
   */
  public boolean quiet = true;
  /**
   * update advances this before drawing, so on a row longer than one the first call shows entry 1.
   */
  public int sequenceIndex = 0;
  public int sequenceId = 0;
  /**
   * Static sheets for image id 1 tiles, shared by all instances and chosen per instance through
   * variant.
   */
  public static Image altImage0;
  public static Image altImage1;
  /**
   * Counts the update calls that went on to draw.
   */
  public int ticks = 0;
  /**
   * Completed passes over the sequence row; it starts at -1 so the first wrap makes it 0, and as a
   * byte it wraps from 127 to -128.
   */
  public byte loopsDone = -1;
  /**
   * Passes after which update stops drawing; -1 means loop forever. With the default 0 and
   * loopsDone -1, the test -1 >= -1 holds, so update draws nothing until setLoops is called.
   */
  public int loopCount = 0;

  static 
  {
        // Sized once from cacheSize; a later change to cacheSize does not resize these arrays.
        imageCache = new Image[cacheSize];
        imageNames = new String[cacheSize];
  }
  
  /**
   * If loading throws, the exception is printed and the arrays stay null, so draw paints nothing
   * because frames is null.
   */
  public AnimatedSprite( String dat_name, String img_name )
  {
    try
    {
      image = loadImage( img_name );// Loading required image
      
      data = loadData( dat_name );
    } 
    catch ( Exception ex ) { ex.printStackTrace(); }

    if ( data != null )
    {
      tileCounts = data.groupSizes;
      tileRects = data.groups;
      frames = data.frames;
      sequences = data.sequences;
    }

    // The arrays stay shared with every sprite built from the same data name, so changing them in
    // place affects those sprites too.
    data = null;
  }

  /**
   * Uses the given image directly and bypasses imageCache; the data still goes through dataCache.
   */
  public AnimatedSprite( String dat_name, Image img )
  {
    try
    {
      image = img;
      data = loadData( dat_name );
    } 
    catch ( Exception ex ) { ex.printStackTrace(); }

    if ( data != null )
    {
      tileCounts = data.groupSizes;
      tileRects = data.groups;
      frames = data.frames;
      sequences = data.sequences;
    }

    data = null;
  }

  /**
   * Linear search by name. On a miss the name takes the next slot even if the image stays null
   * after the retry, so a failing name keeps returning null without another load.
   */
  private static Image loadImage(String img_name)
  {
    Image result = null;
    int index = -1;
    for(int i = 0; i < loadedCount; i++)
    {
      if(imageNames[i] == null) continue;
      if(img_name.compareTo(imageNames[i]) == 0)
      {
        index = i;
        break;
      }
    }
    if(index == -1)
    {
      imageNames[loadedCount] =  img_name;
      try
      {
        imageCache[loadedCount] = Game.loadImage(img_name);// Loading required image
        
        // One retry when the first load returns null.
        if (imageCache[loadedCount] == null)
        {
          imageCache[loadedCount] = Game.loadImage(img_name);  // Loading required image again
        }
      } 
      catch ( Exception e ) { e.printStackTrace();}
      // The slot is used up even when loading threw.
      loadedCount++;
      result = imageCache[loadedCount - 1];
    } else
    {
      result = imageCache[index];
    }
    return result;
  }
  /**
   * Returns the cached parse for a known name; a null read is not cached, so the next call tries
   * the file again.
   */
  private static LevelData loadData(String dat_name)
  {
    byte[] result = null;
    for(int i = 0; i < dataCount; i++)
    {
      if(dat_name.compareTo(dataNames[i]) == 0)
      {
        
        return dataCache[i];
      }
    }
    result = readResource(dat_name); // Loading data file
    if (result == null)
    {
      return null;
    }
    dataNames[dataCount] =  dat_name;
    // The same LevelData object is handed to every later caller with this name.
    dataCache[dataCount] =  new LevelData(result);
    dataCount++;
    return dataCache[dataCount - 1];
  }
  
  /**
   * Returns the decompressed payload for a compressed file; otherwise it returns the four magic
   * bytes followed by the stored payload. Names shorter than two non-blank characters give null.
   */
  private static byte[] readResource( String src )
  {
    if(src == null || src.trim().length() <= 1) return null;

    InputStream istream;

    istream = "o".getClass().getResourceAsStream(src);

    byte b0[] = null;
    int size = 0;
    byte header[] = new byte[8];
    // Read errors are swallowed here, leaving size 0 and b0 null.
    try
    {
      DataInputStream in = new DataInputStream(istream);
      in.readFully(header);
      // bytes 4..7 of the header hold the big-endian payload size
      size = ((header[4] & 0xFF) << 24) | ((header[5] & 0xFF) << 16) | ((header[6] & 0xFF) << 8) | (header[7] & 0xFF);
      b0 = new byte[size];
      in.readFully(b0);
      in.close();
    } catch (Exception ex){}

    // Puts the four magic bytes in front of the payload so that the check below and the decoder
    // read the same stream; for example, size 100 gives a 104-byte buffer.
    byte[] magicAndPayload = new byte[size + 4];
    System.arraycopy(header, 0, magicAndPayload, 0, 4);
    System.arraycopy(b0, 0, magicAndPayload, 4, size);
    b0 = magicAndPayload;
    magicAndPayload = null;

    // 0: "slh!" header, compressed payload; 2: "slh." header, stored payload; 1: unknown
    int resType = 0;
    ByteArrayInputStream b_in;
    ByteArrayOutputStream b_out;
    
    b_in = new ByteArrayInputStream(b0);
    b_out = new ByteArrayOutputStream();
    try
    {
      byte t0[] = new byte[AnimatedSprite.headerMagic.length];
      b_in.read(t0, 0, t0.length);
      // Bytes 0..2 must match exactly; byte 3 then selects compressed, stored or unknown.
      for(int i = 2; i >= 0; i--)
      {
        if(t0[i] != AnimatedSprite.headerMagic[i])
          resType = 1;
      }
      if(resType == 0)
      {
        if(t0[3] != AnimatedSprite.headerMagic[3])
        {
          if(t0[3] == AnimatedSprite.headerMagicAlt[3])
            resType = 2;
          else
            resType = 1;
        }
      }
      if(resType == 0)
      {
        // b_in is already past the four magic bytes, so the decoder sees only the payload.
        AnimatedSprite.decompress(b_in, b_out, 0);
        b0 = b_out.toByteArray();
      }
      b_in.close();
      b_out.close();
    }
    catch ( Exception e ){}
    return b0;
  }
  

  // LZSS decoder with a 4 KB ring-buffer dictionary
  private static  int decompress(ByteArrayInputStream b_in, ByteArrayOutputStream b_out, int pos)
  {
    // Returns the number of bytes written, or -1 if none; decoding stops at the first end of
    // stream, even in the middle of an item.
    int itemKind = 0;
    int copyIndex = 0;
    int copyEnd = 0;
    int copyOffset = 0;
    // Indexes are masked to 12 bits, so only the first 4096 entries are ever read or written.
    byte[] dictionary = new byte[4113];  
    int total_len = 0;
    // Writing starts 18 bytes below the 4096 wrap in a zero-filled ring, so early references can
    // copy zeros.
    int dict_pos = 0xfee;
    int flags = 0;
    int c;
    int c2;
    
    while(true)
    {
      // copy the pending back-reference out of the dictionary
      if (itemKind == 2 && copyIndex <= copyEnd)
      {
        // Reads and writes share the ring, so a reference may overlap bytes it has just written;
        // with copyOffset one below dict_pos, every copied byte repeats the last byte written.
        byte b = dictionary[(copyOffset + copyIndex) & 0xfff];
        dictionary[dict_pos++] = b;
        b_out.write(b);
        dict_pos &= 0x0fff;
        copyIndex++;
        ++total_len;
        continue;
      }
      // The high byte of flags is kept at 0xff so that bit 8 stays set while flag bits remain;
      // once it is clear, a new flag byte is read, giving eight items per flag byte.
      flags >>>= 1;  
      if ((flags  & 0x100) == 0) 
      { 
        if ((c = b_in.read()) == -1)
          break; 
        flags = c | 0xff00; 
      } 
      // A set bit means the next input byte is a literal, written both to the output and to the
      // ring.
      if ((flags  & 0x1) == 0x1) 
      {
        if ((c = b_in.read()) == -1)
          break;
        dictionary[dict_pos++] = (byte) c; 
        dict_pos &= 0x0fff; 
        b_out.write((byte) c); 
        ++total_len;
        itemKind = 1;
      }  
      else
      { 
        if ((c = b_in.read()) == -1)
          break;
        if ((c2 = b_in.read()) == -1)
          break;
        // A back-reference is two bytes: the low byte plus the top nibble of the second byte give
        // a 12-bit dictionary offset, and the low nibble plus 2 gives the last copy index. Since copyIndex
        // runs from 0 to copyEnd inclusive, a reference copies 3 to 18 bytes.
        copyOffset = (c | ((c2 & 0xf0) << 4));  
        copyEnd = (c2 & 0xf) + 2; 
        copyIndex = 0x0; 
        itemKind = 2; 
      }   
    }  
    if ((total_len == 0)) 
    {
      total_len = -1; 
    }   
    return total_len; 
  }


  public final void draw( Graphics g, int dx, int dy, int animation)
  {
    drawX = originX + dx;
    drawY = originY + dy;
    
    if(this.frames != null)
    {
      for(int frame = 0; frame < this.frames[animation][0]; frame++)     
      {
        int iId = this.frames[animation][1+frame*5];
        
        int rId = this.frames[animation][2+frame*5];
        
        if(rId >= this.tileCounts[iId]) break;
        
        if (!quiet)
          System.out.println("drawframe iId = " + iId + " rId = " + rId + " tileRects[0].length = " + this.tileRects[0].length + " e");
        
        // Keeps a tile only if its box, from drawX plus its offset and its rectangle's width and
        // height, overlaps 0..screenWidth and 0..screenHeight.
        if (drawX + this.frames[animation][4+frame*5] + this.tileRects[iId][rId][2] >= 0 && drawX + this.frames[animation][4+frame*5] < Game.screenWidth && drawY + this.frames[animation][5+frame*5] + this.tileRects[iId][rId][3] >= 0 && drawY + this.frames[animation][5+frame*5] < Game.screenHeight)
        {
          // Image id 0 tiles are placed from dx and dy without the origin, while image id 1 tiles
          // use drawX and drawY.
          if (iId == 0)
          {
            AnimatedSprite.drawFrame(g, image, this.tileRects[iId][rId][0], this.tileRects[iId][rId][1], this.tileRects[iId][rId][2], this.tileRects[iId][rId][3], this.frames[animation][3+frame*5], dx + this.frames[animation][4+frame*5], dy + this.frames[animation][5+frame*5], 0);
          }
          if(variant == 0 && iId == 1)
            AnimatedSprite.drawFrame(g, altImage0, this.tileRects[iId][rId][0], this.tileRects[iId][rId][1], this.tileRects[iId][rId][2], this.tileRects[iId][rId][3], this.frames[animation][3+frame*5], drawX + this.frames[animation][4+frame*5], drawY + this.frames[animation][5+frame*5], 0);
          if(variant == 1 && iId == 1)
            AnimatedSprite.drawFrame(g, altImage1, this.tileRects[iId][rId][0], this.tileRects[iId][rId][1], this.tileRects[iId][rId][2], this.tileRects[iId][rId][3], this.frames[animation][3+frame*5], drawX + this.frames[animation][4+frame*5], drawY + this.frames[animation][5+frame*5], 0);
        }
      }
    }
    quiet = true;
  }
  
  /**
   * Clips to the tile's on-screen box and then draws the whole sheet, shifted so that the source
   * rectangle lands at dest; for transforms 4 and above the box swaps width and height.
   */
  private static void drawFrame(Graphics g, Image img, int src_x, int src_y, int src_width, int src_height, int transform, int dest_x, int dest_y, int anchor)
  {
    if(transform < 4)
    {
      g.setClip(dest_x,dest_y,src_width, src_height);
      g.clipRect(dest_x,dest_y,src_width, src_height);
    }
    else
    {
      g.setClip(dest_x,dest_y,src_height, src_width);
      g.clipRect(dest_x,dest_y,src_height, src_width);
    }
    switch(transform)
    {
      case 1: // flipped vertically
        // In a vertically mirrored sheet the rectangle's top lies img.getHeight() - src_height -
        // src_y down; for example, height 64, src_y 8 and src_height 16 give 40.
        ImageTransformer.drawTransformed(img, dest_x - src_x, dest_y - (img.getHeight() - src_height - src_y), 0x4000);
        break;
          case 2: // flipped horizontally
        // Example: sheet width 100, src_x 10 and src_width 20 give 70, so the sheet is drawn at
        // dest_x - 70.
        ImageTransformer.drawTransformed(img, dest_x - (img.getWidth() - src_width - src_x), dest_y - src_y, 0x2000);
        break;

      case 3: // rotated 180
        ImageTransformer.drawTransformed(img, dest_x - (img.getWidth() - src_width - src_x), dest_y - (img.getHeight() - src_height - src_y), 180);
        break;

      case 5: // rotated 270
        // Rotation swaps the axes: the x shift comes from the vertical source position and the y
        // shift from the horizontal one.
        ImageTransformer.drawTransformed(img, dest_x - (img.getHeight() - src_height - src_y), dest_y - src_x, 270);
        break;

      case 6: // rotated 90
        ImageTransformer.drawTransformed(img, dest_x - src_y, dest_y - (img.getWidth() - src_width - src_x), 90);
        break;  
      default:// no transformation
        ImageTransformer.drawTransformed(img, dest_x - src_x, dest_y - src_y, 0);
        break;
    }
    g.setClip(0, 0, Game.screenWidth, Game.screenHeight); // restore full-screen clip
 }

    /**
     * Advances through sequences[sequenceId], wrapping to 0 and counting a loop, then draws that
     * frame. For example, after setLoops(2) on a three-entry row starting at 0, calls show entries
     * 1, 2, then 0 (returning true), then 1, 2. The next wrap makes loopsDone 1 >= 1, so it
     * returns true without drawing, and it does so on every later call.
     */
    public final boolean update(Graphics g, int x, int y)
    {
      boolean done = false;
      drawX = originX + x;
      drawY = originY + y;
      if(sequenceIndex < sequences[sequenceId].length - 1)
        sequenceIndex++;
      else
      {
        sequenceIndex = 0;
        loopsDone = (byte)(loopsDone + 1);
        done = true;
      }
      if(loopCount != -1)
      {
        if(loopsDone >= loopCount - 1)   return true;
        
      }
      // frameIndex indexes frames and is read from the sequence row.
      frameIndex = sequences[sequenceId][sequenceIndex];
      ticks += 1;
      draw(g,x,y,frameIndex);
      return done;
    }

    /**
     * Resets the counter so that the next wrap counts as pass 0.
     */
    public final void setLoops(int newLoopCount)
    {
        loopsDone = -1;
        loopCount = newLoopCount;
    }

    /**
     * Drops only this instance's reference; imageCache still holds any image loaded by name.
     */
    public final void release()
    {
        if(image != null)
            image = null;
    }

    /**
     * Uses the same tile walk and screen test as draw, but trims each tile vertically to the band
     * dt_y..dt_y+dt_height and leaves the clip at that rectangle.
     */
    public final void drawInRect(Graphics g, int dx, int dy, int animation, int dt_x, int dt_y, int dt_width, int dt_height)
    {
      drawX = originX + dx;
      drawY = originY + dy;
        
      if(this.frames != null)
      {
        for(int frame = 0; frame < this.frames[animation][0]; frame++)     {
            int iId = this.frames[animation][1+frame*5];
            
            int rId = this.frames[animation][2+frame*5];
      
            if(rId >= this.tileCounts[iId]) break;
            
            if (drawX + this.frames[animation][4+frame*5] + this.tileRects[iId][rId][2] >= 0 && drawX + this.frames[animation][4+frame*5] < Game.screenWidth  && drawY + this.frames[animation][5+frame*5] + this.tileRects[iId][rId][3] >= 0 && drawY + this.frames[animation][5+frame*5] < Game.screenHeight )
            {
              if (iId == 0)
              {
                AnimatedSprite.drawFrameClipped(g,image,this.tileRects[iId][rId][0],this.tileRects[iId][rId][1],this.tileRects[iId][rId][2],this.tileRects[iId][rId][3],this.frames[animation][3+frame*5],dx + this.frames[animation][4+frame*5],dy + this.frames[animation][5+frame*5] , 0,dt_x,dt_y,dt_width,dt_height);
              }
              if(variant == 0 && iId == 1)
                AnimatedSprite.drawFrameClipped(g,altImage0, this.tileRects[iId][rId][0], this.tileRects[iId][rId][1], this.tileRects[iId][rId][2], this.tileRects[iId][rId][3], this.frames[animation][3+frame*5], drawX + this.frames[animation][4+frame*5], drawY + this.frames[animation][5+frame*5], 0, dt_x,dt_y,dt_width,dt_height);
              if(variant == 1 && iId == 1)
                AnimatedSprite.drawFrameClipped(g,altImage1, this.tileRects[iId][rId][0], this.tileRects[iId][rId][1], this.tileRects[iId][rId][2], this.tileRects[iId][rId][3], this.frames[animation][3+frame*5], drawX + this.frames[animation][4+frame*5], drawY + this.frames[animation][5+frame*5], 0, dt_x,dt_y,dt_width,dt_height);
            }
        }
      }
      quiet = true;
     }

    /**
     * Only the top and bottom of the clip are trimmed to the target, not its width; the sheet is
     * still drawn at the untrimmed dest_y, so the visible part stays in place.
     */
    private static void drawFrameClipped(Graphics g, Image image, int src_x, int src_y, int src_width, int src_height, int transform, int dest_x, int dest_y, int anchor,int dt_x, int dt_y,int dt_width, int dt_height)
    {
        int drawn_width = transform < 4 ? src_width : src_height;
        int drawn_height = transform < 4 ? src_height : src_width;
        int new_src_height = drawn_height;
        int new_dest_y = dest_y;

        // trim the clip to the vertical bounds of the target rectangle
        if(dest_y < dt_y)
        {
            // Example: dest_y 10, height 30, dt_y 20, dt_height 15. The top trim gives y 20 and
            // height 20, then the bottom trim subtracts 40 - 35 = 5, leaving 15 rows.
            new_dest_y = dt_y;
            new_src_height = drawn_height - (dt_y-dest_y);
        }

        // The bottom is trimmed as well, keeping any trim at the top.
        if (dest_y + drawn_height > dt_y + dt_height)
        {
            new_src_height -= dest_y + drawn_height - dt_y -dt_height;
        }
        g.setClip(dest_x,new_dest_y,drawn_width, new_src_height);
        g.clipRect(dest_x,new_dest_y,drawn_width, new_src_height);

        switch(transform)
         {
        case 1: // flipped vertically
          ImageTransformer.drawTransformed(image, dest_x - src_x, dest_y - (image.getHeight() - src_height - src_y), 0x4000);
          break;

        case 2: // flipped horizontally
          ImageTransformer.drawTransformed(image, dest_x - (image.getWidth() - src_width - src_x), dest_y - src_y, 0x2000);
          break;
       case 3: // rotated 180
          ImageTransformer.drawTransformed(image, dest_x - (image.getWidth() - src_width - src_x), dest_y - (image.getHeight() - src_height - src_y), 180);
          break;

       case 5: // rotated 270
        ImageTransformer.drawTransformed(image, dest_x - (image.getHeight() - src_height - src_y), dest_y - src_x, 270);
          break;

       case 6: // rotated 90

          ImageTransformer.drawTransformed(image, dest_x - src_y, dest_y - (image.getWidth() - src_width - src_x), 90);
          break;
       default:// no transformation
          ImageTransformer.drawTransformed(image, dest_x - src_x, dest_y - src_y, 0);
          break;
      }

        g.setClip(dt_x, dt_y, dt_width, dt_height); // restore the target rectangle clip
  }
     
}
