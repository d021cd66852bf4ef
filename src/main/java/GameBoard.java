import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameBoard {
    public static byte[][] areaMarks;  // per-cell highlight marker (-1 = highlighted)

    public int scrollX;    // current viewport scroll X position in pixels
    public int scrollY;    // current viewport scroll Y position in pixels
    public int viewWidth;  // viewport width in pixels
    public int viewHeight; // viewport height in pixels

    public byte tileWidth;  // width of a single tile frame in pixels
    public byte tileHeight; // height of a single tile frame in pixels
    public short[][] tileFrames; // pixel data for each tile frame (array of frames, each frame is an array of shorts)
    private Image[] tileImages; // individual Image objects for each tile
    private boolean[] tileBlocked; // walkability flag per tile (true = blocked/not walkable)
    private byte[] terrainFlag;  // terrain feature flag per tile (1 = special terrain)
    private byte[] tileBit1; // per tile property bit 1
    private byte[] tileBit0; // per tile property bit 0
    private byte[] tileImageIndex; // tile index -> sheet image index mapping
    public byte tileCount; // total number of tiles available (sheetCols * sheetRows)
    private byte sheetCols; // number of columns in the tile sheet image
    private byte sheetRows; // number of rows in the tile sheet image

    public Image[] spriteImages; // sprite image array (one per sprite type)
    public AnimatedSprite[] sprites; // animated sprite objects array (one per sprite index)
    private byte[] spriteOffsetX; // per sprite X offset (tiles)
    private byte[] spriteOffsetY; // per sprite Y offset (tiles)
    private byte[] spriteAnchorX; // per sprite X anchor (for draw origin)
    public int[] spriteAnchorY; // per sprite Y anchor (for draw origin)
    private byte[][] spriteMask; // per sprite 2D mask data (MaskWidth * MaskHeight, 1 = blocked)
    private byte[] spriteMaskWidth; // per sprite mask width in tiles
    private byte[] spriteMaskHeight; // per sprite mask height in tiles
    public byte[] spriteLift; // per sprite height in pixels by which a unit on it is drawn raised

    // ===================== Map Cell Data =====================

    // Per-cell base tile (index into tile set / -1 = void)
    public byte[][] cellBase;

    // Per-cell overlay tile (index or -128 = none)
    public byte[][] cellOverlay;

    // Per-cell unit id occupying (index in unit list or -128 = none)
    public byte[][] cellUnitIds;

    // Per-cell dynamic blocked flag (true = blocked / not walkable for pathfinding)
    public boolean[][] cellBlocked;

    public static byte mapColumns; // width in tiles (X axis)
    public static byte mapRows; // height in tiles (Y axis)

    public static ObjectTable unitList = new ObjectTable();  // global object table for units

    public static Hashtable imageCache;  // image cache for map images and resources
    public static String[] resourceNames; // resource logical names
    public String[] resourceFiles; // animation file names for each resource

    // per-resource flags read from role.bin
    public boolean[] canWalk;
    public boolean[] canFly;
    public boolean[] canSwim;
    public boolean[] canFight;
    public boolean[] canSee;
    public boolean[] canJump;
    public boolean[] isWater;
    public boolean[] isSolidFlag;
    public boolean[] isHidden;
    public short[] resourceKind; // per resource: type id / classification

    public static Image mapImage; // pre-rendered full map image
    public AnimatedSprite focusCursor; // green selection cursor/focus animation
    public AnimatedSprite focusTipCursor; // tooltip/focus cursor variant

    // ===================== Raw image data =====================

    private short[][] spriteData; // raw per sprite frame buffer (shorts) if direct pixel rendering
    private short[] spriteX; // raw sprite X source position
    private short[] spriteY; // raw sprite Y source position

    private byte[] spriteType; // sprite type code (1 = embedded image)
    public static DataInputStream scriptStream; // stream of the map's ".s" companion file

    private int targetX; // scroll target X position
    private int targetY; // scroll target Y position

    // Scrolling step for smooth viewport movement
    private byte stepX;
    private byte stepY;

    public byte cursorX = 7; // current cursor x tile coordinate
    public byte cursorY = 7; // current cursor y tile coordinate

    public static int drawCount = 0; // number of overlay sprites drawn this frame
    public static boolean useCachedMap = false; // whether to use pre-rendered static map image
    public static boolean showOverlay = false; // build the small blocked-cell overview image
    public static boolean useRawImages = false; // read raw pixel data instead of PNG images
    public static boolean useTileSheet = true; // true = slice the sheet into tile images, false = draw from the whole sheet with clipping

    private Image sheetImage; // whole tile sheet image when not slicing

    public byte[] dirX = {0, 0, -1, 1};  // cardinal neighbour X deltas
    public byte[] dirY = {-1, 1, 0, 0};  // cardinal neighbour Y deltas

    public byte[] diagDirX = {1, -1, -1, 1};  // diagonal directions X deltas
    public byte[] diagDirY = {-1, 1, 1, -1};  // diagonal directions Y deltas

    public static boolean hasPathBlock = false; // set when a step ran into special terrain

    private Image overlayImage; // secondary overlay image for tiny map preview

    // Pathfinding search lists
    private Vector openList;
    private Vector closedList;

    // pathInfo[x][y][ 0:parentX,1:parentY,2:cost from searchFrom,3:distance to searchTo,4:step cost ]
    private byte[][][] pathInfo;
    private int[][] pathCost; // total path cost cache

    private int openCount; // number of nodes in open list
    private int closedCount; // number of nodes in closed list

    public byte searchFromX = 9; // tile X where the search begins
    public byte searchFromY = 9; // tile Y where the search begins
    public byte searchToX = 0; // tile X where the search ends
    public byte searchToY = 0; // tile Y where the search ends

    public boolean searching; // currently running path search loop
    public boolean noPath; // result flag: no valid path found

    // A temporary single-step buffer to avoid allocations
    public byte[] tempStep;

    public GameBoard() throws Exception {
        this.focusCursor = new AnimatedSprite("/res/focus.act", "/res/focus_green.png");
        this.focusTipCursor = new AnimatedSprite("/res/focusTip.act", "/res/focusTip.png");
        this.openList = new Vector();
        this.closedList = new Vector();

        try {
            imageCache = new Hashtable();
            // read resource index file (role.bin) to populate resource descriptors
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/res/role.bin"));
            resourceNames = new String[stream.readShort()];
            this.resourceFiles = new String[resourceNames.length];
            this.canWalk = new boolean[resourceNames.length];
            this.canJump = new boolean[resourceNames.length];
            this.isWater = new boolean[resourceNames.length];
            this.isSolidFlag = new boolean[resourceNames.length];
            this.canSwim = new boolean[resourceNames.length];
            this.canFly = new boolean[resourceNames.length];
            this.canFight = new boolean[resourceNames.length];
            this.canSee = new boolean[resourceNames.length];
            this.isHidden = new boolean[resourceNames.length];
            this.resourceKind = new short[resourceNames.length];

            for (int i = 0; i < resourceNames.length; ++i) {
                // read metadata flags for each resource
                this.resourceKind[i] = (short) stream.readUnsignedByte();
                resourceNames[i] = stream.readUTF();
                this.resourceFiles[i] = stream.readUTF();
                this.canWalk[i] = stream.readByte() == 0;
                this.canFight[i] = stream.readByte() == 0;
                this.canFly[i] = stream.readByte() == 0;
                this.canSwim[i] = stream.readByte() == 0;
                this.canSee[i] = stream.readByte() == 0;
                this.canJump[i] = stream.readByte() == 0;
                this.isWater[i] = stream.readByte() == 0;
                this.isSolidFlag[i] = stream.readByte() == 0;
                this.isHidden[i] = stream.readByte() == 0;
            }

            stream.close();
        } catch (Exception e) {
            Main.ignoreException(e);
            e.printStackTrace();
        }
    }

    // Loads a level: tiles, terrain flags, images, sprite descriptors/pixel data
    public final void loadLevel(String path) throws Exception {
        try {
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(path));
            byte[] data = null;
            int imageLength = 0;
            if (!useRawImages) {
                imageLength = stream.readInt();
                data = readBytes(stream, imageLength);
            }

            this.tileWidth = stream.readByte();
            this.tileHeight = stream.readByte();
            // The file's tile height is overridden to 16. Slicing and raw frames use 15 pixel
            // rows, and tiles are clipped to tileHeight - 1 = 15 when drawn, which leaves one row
            // of vertical overlap in the isometric layout.
            this.tileHeight = 16;
            this.sheetCols = stream.readByte();
            this.sheetRows = stream.readByte();
            // Stored as a byte, so a sheet of more than 127 tiles wraps negative. The range checks
            // in drawTile would then reject every tile.
            this.tileCount = (byte) (this.sheetCols * this.sheetRows);

            if (!useRawImages) {
                Image sheet = Image.createImage(data, 0, imageLength);
                if (!useTileSheet) {
                    // draw tiles from the whole sheet image
                    this.sheetImage = sheet;
                } else {
                    // slice individual tiles
                    this.tileImages = new Image[this.sheetCols * this.sheetRows];
                    this.sliceTiles(sheet);
                }
            } else {
                // read raw pixel tiles instead
                this.readTileFrames(stream, this.tileCount);
            }

            // read tile index map
            byte tileTypes = stream.readByte();
            // These per-tile-type tables are sized by tileTypes, not tileCount. The base tile
            // values in the map must stay below tileTypes for the walkability lookups to be valid.
            this.tileImageIndex = readBytes(stream, tileTypes); // tile -> image index mapping
            readBytes(stream, tileTypes); // skipped field
            this.tileBlocked = new boolean[tileTypes];
            this.terrainFlag = new byte[tileTypes];
            this.tileBit1 = new byte[tileTypes];
            this.tileBit0 = new byte[tileTypes];
            data = readBytes(stream, tileTypes);

            for (int t = 0; t < tileTypes; ++t) {
                // extract flags (bit layout reading)
                this.tileBit0[t] = (byte) (data[t] & 1);
                data[t] = (byte) (data[t] >> 1);
                this.tileBit1[t] = (byte) (data[t] & 1);
                data[t] >>= 1;
                byte bit2 = (byte) (data[t] & 1);
                data[t] >>= 1;
                byte bit3 = (byte) (data[t] & 1);
                data[t] >>= 1;
                byte bit4 = (byte) (data[t] & 1);
                data[t] >>= 1;
                byte bit5 = (byte) (data[t] & 1);
                data[t] >>= 1;
                this.tileBlocked[t] = (data[t] & 1) == 1;
                if (bit4 == 1 || bit5 == 1 || bit2 == 1 || bit3 == 1) {
                    // flags indicating special terrain
                    this.terrainFlag[t] = 1;
                }
            }

            byte spriteCount = stream.readByte(); // number of sprites
            this.spriteOffsetX = new byte[spriteCount]; // per sprite X offset
            this.spriteOffsetY = new byte[spriteCount]; // per sprite Y offset
            this.spriteAnchorX = new byte[spriteCount]; // per sprite anchor X
            this.spriteAnchorY = new int[spriteCount]; // per sprite anchor Y
            this.spriteMask = new byte[spriteCount][]; // per sprite mask data storage
            this.spriteMaskWidth = new byte[spriteCount]; // per sprite mask width
            this.spriteMaskHeight = new byte[spriteCount]; // per sprite mask height
            this.spriteLift = new byte[spriteCount]; // per sprite unit lift
            this.spriteType = new byte[spriteCount]; // per sprite type
            this.sprites = new AnimatedSprite[spriteCount]; // array of animated sprites
            if (!useRawImages) {
                this.spriteImages = new Image[spriteCount]; // static sprite images
            } else {
                this.spriteData = new short[spriteCount][]; // raw pixel data arrays
                this.spriteX = new short[spriteCount]; // raw X positions
                this.spriteY = new short[spriteCount]; // raw Y positions
            }

            for (int i = 0; i < spriteCount; ++i) {
                this.spriteType[i] = stream.readByte();
                if (!useRawImages) {
                    // Each record starts with its type byte, read above, so readSpriteEntry knows
                    // whether embedded PNG bytes or two name strings follow.
                    this.readSpriteEntry(stream, i);
                } else {
                    this.readSpriteData(stream, i);
                }
            }

            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void readTileFrames(DataInputStream stream, int count) throws Exception {
        this.tileFrames = new short[count][];

        this.tileCount = (byte) (this.sheetCols * this.sheetRows);

        for (int frame = 0; frame < count; ++frame) {
            this.tileFrames[frame] = new short[this.tileWidth * 15];
            int length = this.tileWidth * 15;

            for (int i = 0; i < length; ++i) {
                this.tileFrames[frame][i] = stream.readShort();
            }
        }
    }

    // Slice tile sheet into individual images (runtime slicing path)
    private void sliceTiles(Image sheet) throws Exception {
        for (int row = 0; row < this.sheetRows; ++row) {
            for (int col = 0; col < this.sheetCols; ++col) {
                this.tileImages[row * this.sheetCols + col] = Image.createImage(sheet, col * this.tileWidth, row * 15, this.tileWidth, 15, 0);
            }
        }
    }

    private void readSpriteData(DataInputStream stream, int index) throws Exception {
        // read sprite source position in raw sheet
        this.spriteX[index] = stream.readShort();
        this.spriteY[index] = stream.readShort();
        // read raw pixel buffer
        this.spriteData[index] = new short[stream.readInt()];
        int length = this.spriteData[index].length;

        for (int i = 0; i < length; ++i) {
            this.spriteData[index][i] = stream.readShort();
        }

        this.spriteOffsetX[index] = stream.readByte();
        this.spriteOffsetY[index] = stream.readByte();
        this.spriteAnchorX[index] = stream.readByte();
        // The raw path reads anchor Y as a signed byte, while readSpriteEntry reads it unsigned;
        // the same file byte above 127 gives different anchors.
        this.spriteAnchorY[index] = stream.readByte();
        this.spriteMaskWidth[index] = stream.readByte();
        this.spriteMaskHeight[index] = stream.readByte();
        this.spriteLift[index] = stream.readByte();
        this.spriteMask[index] = new byte[this.spriteMaskWidth[index] * this.spriteMaskHeight[index]];
        this.spriteMask[index] = readBytes(stream, this.spriteMask[index].length);
    }

    public final void setViewSize(int width, int height) {
        this.viewWidth = width;
        this.viewHeight = height;
    }

    // Set base tile for a cell; if using cached map, draw immediately; always update blocked flag
    public final void setCellBase(int x, int y, byte tile) {
        this.cellBase[y][x] = tile;
        if (useCachedMap) {
            // live update tile on cached map image
            this.drawTile(mapImage.getGraphics(), toScreenX(x, y), toScreenY(x, y), tile);
        }

        // Every base tile change resets the cell's blocked state from its tile type, discarding
        // any mask or manual block on that cell. A negative tile (void) would throw here.
        this.setCellBlocked(x, y, this.tileBlocked[tile]); // synchronize walkability
    }

    public final void setCellBlocked(int x, int y, boolean blocked) {
        this.cellBlocked[y][x] = blocked;
        this.updateOverlay();
    }

    // Set overlay tile (drawn above base but below units)
    public final void setCellOverlay(int x, int y, byte overlay) {
        this.cellOverlay[y][x] = overlay;
        if (overlay != -128) {
            // Stamping only adds the new sprite's mask; clearing an overlay to -128 leaves the old
            // blocked cells in place.
            this.stampSprite(x, y, overlay); // apply the sprite's blocking mask
        }
    }

    // Unit occupying the given cell
    public final Unit getUnitAt(int x, int y) {
        return this.getUnit(this.cellUnitIds[y][x]);
    }

    public final Unit getUnit(byte id) {
        return (Unit) unitList.find(id);
    }

    // Loads map file: base tiles, overlay tiles, unit locations and metadata
    public final void loadMap(String path) {
        try {
            DataInputStream stream;
            (stream = new DataInputStream(this.getClass().getResourceAsStream(path))).readByte();
            mapColumns = stream.readByte(); // map columns
            mapRows = stream.readByte(); // map rows
            // pathCost and pathInfo are sized [columns][rows], while the cell arrays are
            // [rows][columns]; the matching index order must be kept in each.
            this.pathCost = new int[mapColumns][mapRows];
            this.pathInfo = new byte[mapColumns][mapRows][5];
            this.cellUnitIds = new byte[mapRows][mapColumns];
            this.cellBase = new byte[mapRows][mapColumns];

            int row;
            for (row = 0; row < mapRows; ++row) {
                this.cellBase[row] = readBytes(stream, mapColumns);
            }

            this.cellOverlay = new byte[mapRows][mapColumns];
            areaMarks = new byte[mapRows][mapColumns];

            for (row = 0; row < mapRows; ++row) {
                for (int col = 0; col < mapColumns; ++col) {
                    // -128 is the empty marker for both overlays and unit ids, so a valid overlay
                    // or unit id must never be -128.
                    this.cellOverlay[row][col] = -128;
                    this.cellUnitIds[row][col] = -128;
                }
            }

            int overlayCount = stream.readInt();
            this.cellBlocked = new boolean[mapRows][mapColumns];
            if (overlayCount > 0) {
                byte[] values = readBytes(stream, overlayCount); // overlay values
                byte[] xs = readBytes(stream, overlayCount); // overlay x positions
                byte[] ys = readBytes(stream, overlayCount); // overlay y positions

                for (int i = 0; i < overlayCount; ++i) {
                    this.cellOverlay[ys[i]][xs[i]] = values[i];
                    // Stamping happens before the void and walkability pass below. That pass only
                    // fills in cells that are still unblocked, so sprite masks take priority over
                    // tile walkability.
                    this.stampSprite(xs[i], ys[i], values[i]);
                }
            }

            for (row = 0; row < mapRows; ++row) {
                for (int col = 0; col < mapColumns; ++col) {
                    byte tile;
                    // A void cell (-1) is blocked only when no overlay sits on it and no mask has
                    // already blocked it. A cell with an overlay but no mask block stays walkable.
                    if ((tile = this.cellBase[row][col]) == -1 && !this.cellBlocked[row][col] && this.cellOverlay[row][col] == -128) {
                        this.cellBlocked[row][col] = true; // treat void as blocked
                    } else if (tile >= 0 && tile < this.tileBlocked.length && !this.cellBlocked[row][col]) {
                        this.cellBlocked[row][col] = this.tileBlocked[tile];
                    }
                }
            }

            short roleCount = stream.readShort();
            // Index 4 of the resource table is always preloaded, whether or not any role uses it.
            // The resource table must therefore hold at least 5 entries.
            Image image = Game.loadImage("/res/" + resourceNames[4] + ".png");
            imageCache.put(resourceNames[4], image);

            for (int i = 0; i < roleCount; ++i) {
                byte role;
                if ((role = stream.readByte()) == 4) {
                    System.out.println();
                }

                // Images are cached by logical resource name, so roles that share a name load
                // their image once. A failed load is logged and left uncached, so the next role
                // with that name retries it.
                if (imageCache.get(resourceNames[role]) == null) {
                    try {
                        Image roleImage = Game.loadImage("/res/" + resourceNames[role] + ".png"); // preload role images
                        imageCache.put(resourceNames[role], roleImage);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            try {
                if (useCachedMap) {
                    this.buildStaticMap();
                }

                if (showOverlay) {
                    this.createOverlay();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void loadScript(String path, boolean unused) throws Exception {
        DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(path)); // map stream
        // The companion script stream must be opened before loadUnits runs, because unit readers
        // may consume it through the static field. It is closed immediately afterwards.
        scriptStream = new DataInputStream(this.getClass().getResourceAsStream(path + ".s"));
        scriptStream.readShort(); // skip leading short
        this.loadUnits(stream);
        scriptStream.close();
        stream.close();
    }

    private void loadUnits(DataInputStream stream) throws Exception {
        byte count;
        if ((count = stream.readByte()) > 0) {
            byte[] kinds = readBytes(stream, count);
            byte[] xs = readBytes(stream, count);
            byte[] ys = readBytes(stream, count);

            for (int i = 0; i < count; ++i) {
                byte kind = kinds[i];
                Unit unit;
                (unit = new Unit(this, (byte) i, kind)).gridX = xs[i];
                unit.gridY = ys[i];
                // A unit's grid cell records unit.id, and getUnit looks that value up in
                // unitList. It must therefore match the id the table finds the unit by.
                this.cellUnitIds[unit.gridY][unit.gridX] = unit.id;
                unit.blocksCell = isWater[kind];
                switch (kind) {
                    case 0 -> unit.attackRange = 1;
                    case 1 -> {
                        unit.attackRange = 4;
                        unit.rank = 0;
                    }
                    case 2 -> unit.attackRange = 4;
                    case 3 -> {
                        unit.rank = 0;
                        unit.attackRange = 1;
                    }
                    default -> {
                    }
                }

                unit.placeOnMap(true);
                if (isSolidFlag[kind]) {
                    unit.occupy(unit.blocksCell);
                }

                unit.phase = stream.readByte(); // read unit phase
                unit.readUnitData(unit, stream);
                // The animation file is chosen by resourceFiles, but the cached image and the
                // palette files are chosen by resourceNames for the same kind.
                String actPath = "/res/" + this.resourceFiles[kinds[i]] + ".act";
                if (unit.sprite == null) {
                    // create animated sprite if not already
                    unit.sprite = new AnimatedSprite(actPath, (Image) imageCache.get(resourceNames[kind]));
                }

                if (unit.unitType == 2 || unit.unitType == 3 || unit.unitType == 4 || unit.unitType == 5) {
                    unit.sprite.variant = 1;
                    AnimatedSprite.altImage1 = Game.loadImage("/res/smokeEffect.png");
                }

                unit.readWaypoints(stream);

                unit.readEvents(stream);

                // Camp 1 units get a recoloured image built by replacing the PNG palette with the
                // .pxl file.
                if (unit.camp == 1 && !unit.typeName.equals("bob")) {
                    // palette-swapped image for camp 1 units except "bob"
                    unit.sprite.image = null;
                    unit.sprite.image = loadMaskedImage("/res/" + resourceNames[kind] + ".pxl", "/res/" + resourceNames[kind] + ".png");
                }

                // Set after all reading, so this overrides any frame count the readers loaded.
                unit.frameCount = 4;
                unitList.add(unit);
            }

        }
    }

    public static Image loadMaskedImage(String palettePath, String imagePath) {
        try {
            InputStream in = "a".getClass().getResourceAsStream(imagePath);
            DataInputStream stream;
            // available() is taken as the full resource length; a stream that reports less would
            // truncate the data.
            byte[] png = new byte[(stream = new DataInputStream(in)).available()];
            stream.readFully(png);
            stream.close();
            in = "a".getClass().getResourceAsStream(palettePath);
            byte[] palette = new byte[(stream = new DataInputStream(in)).available()];
            stream.readFully(palette);
            stream.close();
            int offset = -1;

            // locate the PLTE chunk and overwrite its data with the palette file
            for (int i = 0; i < png.length; ++i) {
                // The bytes 80 76 84 69 are ASCII "PLTE". The palette file is copied over the
                // bytes right after the chunk type, so its length must equal the PLTE data length.
                // The chunk CRC is not recomputed, and a PNG without PLTE gives offset -1 and
                // throws, which returns null.
                if (png[i] == 80 && png[i + 1] == 76 && png[i + 2] == 84 && png[i + 3] == 69) {
                    offset = i + 4;
                    break;
                }
            }

            System.arraycopy(palette, 0, png, offset, palette.length);
            return Image.createImage(png, 0, png.length);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // Core per-turn unit updates & state evaluation (players and enemies)
    public static void updateTurn() {
        int index = unitList.head;
        boolean anyBusy = false; // any unit still acting
        boolean enemyPresent = false; // any enemy unit present flag
        boolean awaitingTarget = false; // player unit waiting in state 6

        Game.canvasInstance.updateParticles();
        Game.turnCount++;
        int activeEnemies = 0;
        if (Game.mode != 3) {
            // The next index is read before update() runs, so a unit may remove itself during its
            // update without breaking the walk.
            while (index != -1) {
                Unit unit = (Unit) unitList.get(index);
                index = unitList.nextIndex[index];
                unit.update();
                if (unit.camp == 0 && unit.state == 6 && !unit.hasStarted) {
                    awaitingTarget = true;
                }

                if (unit.camp == 0) {
                    // player unit updates
                    if (!unit.finished && (unit.state != 6 || !unit.hasStarted) && !unit.spinning) {
                        anyBusy |= true;
                    }
                } else if (unit.camp == 1 && !unit.finished && !unit.spinning) {
                    // enemy unit updates
                    ++activeEnemies;
                    enemyPresent |= true;
                    if (unit.state != 0) {
                        anyBusy |= true;
                    }
                }
            }

            if (!Game.busy && !awaitingTarget) {
                if (!enemyPresent) {
                    // Without a living enemy the turn logic stops and the turn is never handed
                    // over.
                    return; // no enemies => stop
                }

                if (!anyBusy) {
                    if (!Game.turnChangePending) {
                        // anyBusy is false inside this branch, so the check means "it is the
                        // player's turn", and the assignment below sets playerTurn to true. The
                        // handover only happens when no unit is acting, nothing is pending and at
                        // least one active enemy exists.
                        if (Game.isAIPhase == anyBusy) {
                            if (activeEnemies > 0) {
                                ObjectTable.collectSelected();
                                Game.isAIPhase = !anyBusy;
                                Game.turnReady = false;
                                Game.turnChangePending = true;
                                Game.attackAreaShown = false;
                                AiPlanner.hasActiveUnit = false;
                                Game.screenState = 6;
                            }
                        }
                    }
                }
            }
        }
    }

    // Convert tile coordinate to screen X position (isometric projection)
    public final int toScreenX(int x, int y) {
        // The +w/2 - w/2 terms cancel. Screen X is (x + y) * tileWidth/2, so with 32-pixel tiles,
        // (2,3) gives 80.
        return y * (this.tileWidth / 2) + x * (this.tileWidth / 2) + this.tileWidth / 2 - this.tileWidth / 2;
    }

    // Convert tile coordinate to screen Y position (isometric projection)
    public final int toScreenY(int x, int y) {
        // Columns are mirrored so that column mapColumns-1 is at the top. With 10 columns and
        // 16-pixel tiles, (0,0) is at Y 72 and (9,0) at Y 0.
        return (mapColumns - 1) * (this.tileHeight / 2) - x * (this.tileHeight / 2) + y * (this.tileHeight / 2) + this.tileHeight / 2 - this.tileHeight / 2;
    }

    // Set cursor position and compute scroll targets for centering cursor
    public final void setCursor(byte x, byte y) {
        this.cursorX = x;
        this.cursorY = y;
        int screenX = this.toScreenX(this.cursorX, this.cursorY);
        int screenY = this.toScreenY(this.cursorX, this.cursorY);
        // setCursor jumps instantly and also subtracts half a tile width. setScrollTarget below
        // does not subtract it and centres on Game.screenHeight rather than viewHeight, so the two
        // centre slightly differently.
        this.targetX = -screenX + this.viewWidth / 2 - this.tileWidth / 2;
        this.targetY = -screenY + this.viewHeight / 2;
        this.scrollX = this.targetX;
        this.scrollY = this.targetY;
    }

    // Set scroll target to center on the given tile with computed step values for smooth scrolling
    public final void setScrollTarget(short x, short y) {
        int screenX = this.toScreenX(x, y);
        int screenY = this.toScreenY(x, y);
        this.targetX = -screenX + this.viewWidth / 2;
        this.targetY = -screenY + Game.screenHeight / 2;
        // Only the sign of the distance survives: the step is always ±5 pixels. A zero distance
        // counts as positive.
        this.stepX = (byte) ((this.targetX - this.scrollX) / 8);
        this.stepX = (byte) (this.stepX >= 0 ? 5 : -5);
        this.stepY = (byte) ((this.targetY - this.scrollY) / 8);
        this.stepY = (byte) (this.stepY >= 0 ? 5 : -5);
    }

    private void readSpriteEntry(DataInputStream stream, int index) throws Exception {
        this.sprites[index] = null;
        this.spriteImages[index] = null;
        if (this.spriteType[index] == 1) {
            // embedded image data
            int imageLength = stream.readInt();
            byte[] imageData = new byte[imageLength];
            imageData = readBytes(stream, imageData.length);
            this.spriteImages[index] = Image.createImage(imageData, 0, imageData.length);
        } else {
            // animation and image names are read but not used
            stream.readUTF();
            stream.readUTF();
        }

        this.spriteOffsetX[index] = stream.readByte();
        this.spriteOffsetY[index] = stream.readByte();
        this.spriteAnchorX[index] = stream.readByte();
        // Read unsigned here, so anchors from 0 to 255 can lift tall sprites above their cell.
        this.spriteAnchorY[index] = stream.readUnsignedByte();
        this.spriteMaskWidth[index] = stream.readByte();
        this.spriteMaskHeight[index] = stream.readByte();
        this.spriteLift[index] = stream.readByte();
        this.spriteMask[index] = new byte[this.spriteMaskWidth[index] * this.spriteMaskHeight[index]];
        this.spriteMask[index] = readBytes(stream, this.spriteMask[index].length);
    }

    // Draw the board, damage numbers and popups, then update units
    public final void draw(Graphics g) {
        // fill background
        g.setColor(3865);
        g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
        g.setColor(3014513);
        try {
            // render background (tiles or map)
            this.drawBackground(g);
            // render cells & units
            this.drawCells(g);
            // draw attack icon
            if (Game.activeUnit != null && Game.activeUnit.state == 5 && Unit.moveCounter > 0 && Game.activeUnit.moveTargetX > 0 && Game.activeUnit.moveTargetY > 0) {
                g.drawImage(Game.attackIcon, Game.activeUnit.moveTargetX / 1000 - 4, Game.activeUnit.moveTargetY / 1000, 0);
            }

            if (Game.showDamage && Game.damageUnit != null) {
                if (Game.damageUnit.state == 10) {
                    Game.damageUnit.drawDamage(g, "+" + Game.damageUnit.hpChange + "0", Game.damageUnit.drawX, Game.damageUnit.drawY, Game.crosshairImage, false);
                } else {
                    String text = Game.damageUnit.lastDamage + "0";
                    Game.damageUnit.drawDamage(g, text, Game.damageUnit.drawX, Game.damageUnit.drawY, Game.crosshairImage, true);
                }
            }

            // pop up speech bubble
            if (Game.pendingPopup) {
                if (Game.drawBomb(g, Game.damageUnit.drawX, Game.damageUnit.drawY)) {
                    Game.pendingPopup = false;
                }
            }

            // restore clip to full screen
            g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.setViewSize(Game.screenWidth, Game.screenHeight);
        updateTurn();
    }

    private void drawCells(Graphics g) {
        drawCount = 0; // reset draw count for sprite draw statistics
        int originX = this.scrollX;
        int originY = this.scrollY;
        int halfWidth = this.tileWidth / 2;
        int halfHeight = this.tileHeight / 2;
        int rowStartX = mapColumns * halfWidth - halfWidth;

        for (int row = 0; row < mapRows; ++row) {
            int x = rowStartX + originX + row * halfWidth;
            int y = originY + row * halfHeight;

            // Columns are drawn from right to left with X stepping left and Y stepping down, so
            // the diagonal runs back to front. Each cell's overlay and unit paint over the ones
            // drawn earlier.
            for (int col = mapColumns - 1; col >= 0; --col) {
                // culling
                if (x + this.tileWidth * 3 > 0 && x < this.viewWidth + this.tileWidth * 2 && y + this.tileHeight * 3 > 0 && y - this.tileHeight <= this.viewHeight + this.tileHeight * 2) {
                    byte overlay;
                    if ((overlay = this.cellOverlay[row][col]) != -128) {
                        // draw overlay sprite
                        this.drawSprite(g, x, y, overlay);
                    }

                    // draw movement range highlight
                    if (areaMarks[row][col] == -1 && !Game.busy && Game.screenState != 6) {
                        if (overlay != -128) {
                            g.drawImage(Game.attackAreaShown ? Game.redRectImage : Game.moveCellImage, x - this.spriteAnchorX[overlay], y - this.spriteAnchorY[overlay], 0);
                            if (Game.frameCounter % 2 == 1) {
                                g.drawImage(Game.cursorFrame, x - this.spriteAnchorX[overlay], y - this.spriteAnchorY[overlay], 0);
                            }
                        } else if (Game.activeUnit != null) {
                            g.drawImage(Game.attackAreaShown ? Game.redRectImage : Game.moveCellImage, x, y, 0);
                            if (Game.frameCounter % 2 == 1) {
                                g.drawImage(Game.cursorFrame, x, y, 0);
                            }
                        }
                    }

                    if (Game.activeUnit != null && Game.activeUnit.state == 3 && Game.activeUnit.skillIndex == 12 && Game.activeUnit.tiles != null) {
                        for (int i = 0; i < Game.activeUnit.tiles.length; ++i) {
                            if (Game.activeUnit.tiles[i][0] == col && Game.activeUnit.tiles[i][1] == row) {
                                // mark skill target tile
                                if (overlay != -128) {
                                    g.drawImage(Game.cursorFrame, x - this.spriteAnchorX[overlay], y - this.spriteAnchorY[overlay], 0);
                                } else if (Game.activeUnit != null) {
                                    g.drawImage(Game.cursorFrame, x, y, 0);
                                }
                                break;
                            }
                        }
                    }

                    // draw the focus on the cursor cell
                    if (this.cursorX == col && this.cursorY == row && (Game.activeUnit == null || Game.activeUnit.state != 6 || Game.activeUnit.hasStarted)) {
                        if ((!Game.busy || Game.screenState == 11) && (Game.activeUnit == null || Game.activeUnit.state != 1)) {
                            if (Game.selectMode == 1) {
                                Game.canvasInstance.drawCellSprite(g, null, (byte) col, (byte) row, x, y);
                            }

                            Game.selectMode = 1;
                        }

                        if (Game.activeUnit != null && Game.activeUnit.state == 1 && Game.activeUnit.path == null) {
                            Game.canvasInstance.drawCellSprite(g, Game.cursorFrame, (byte) col, (byte) row, x, y);
                        }
                    }

                    byte unitId;
                    if ((unitId = this.cellUnitIds[row][col]) != -128) {
                        byte cellSprite;
                        if ((cellSprite = this.cellOverlay[row][col]) != -128) {
                            // The cell's overlay lift is passed to the unit draw, and 0 when there
                            // is no overlay. The id's absolute value is used, so a negated id
                            // still finds its unit.
                            this.drawUnit(g, (byte) Math.abs(unitId), this.spriteLift[cellSprite]);
                        } else {
                            this.drawUnit(g, (byte) Math.abs(unitId), (short) 0);
                        }
                    }

                    if (Game.hintCell[0] == col && Game.hintCell[1] == row && Game.hintImage != null) {
                        g.drawImage(Game.moveCellImage, x, y, 0);
                        g.drawImage(Game.hintImage, x + 10, y - 30, 0);
                    }

                    x -= halfWidth;
                    y += halfHeight;
                } else {
                    x -= halfWidth;
                    y += halfHeight;
                }
            }
        }
    }

    private void drawBackground(Graphics g) {
        if (useCachedMap) {
            g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            g.drawImage(mapImage, this.scrollX, this.scrollY, 0);
        } else {
            int originX = this.scrollX;
            int originY = this.scrollY;
            int halfWidth = this.tileWidth / 2;
            int halfHeight = this.tileHeight / 2;
            int rowStartX = mapColumns * halfWidth - halfWidth;

            for (int row = 0; row < mapRows; ++row) {
                int x = rowStartX + originX + row * halfWidth;
                int y = originY + row * halfHeight;

                for (int col = mapColumns - 1; col >= 0; --col) {
                    if (x + this.tileWidth >= 0 && x < this.viewWidth && y + this.tileHeight >= 0 && y < this.viewHeight) {
                        byte tile;
                        // bit 6 marks a tile that is not drawn
                        if (((tile = this.cellBase[row][col]) >> 6 & 1) != 1) {
                            this.drawTile(g, x, y, (byte) (tile & 63));
                        }

                        x -= halfWidth;
                        y += halfHeight;
                    } else {
                        x -= halfWidth;
                        y += halfHeight;
                    }
                }
            }
        }
    }

    private byte terrainFlagAt(int x, int y) {
        if (!this.inBounds(x, y)) {
            return 0;
        } else {
            byte tile;
            if ((tile = this.cellBase[y][x]) < this.tileCount && tile >= 0) {
                return this.terrainFlag[tile];
            }

            return 0;
        }
    }

    private boolean inBounds(int x, int y) {
        if (x >= 0 && x < mapColumns && y >= 0 && y < mapRows) {
            return true;
        }

        return false;
    }

    // Lightweight unit render dispatcher (after background & sprites)
    private byte drawUnit(Graphics g, byte id, short lift) {
        Unit unit;
        if ((unit = (Unit) unitList.find(Math.abs(id))) != null) {
            unit.draw(g, -7, -7, lift);
        }

        return 0;
    }

    // Determine if tile blocked considering static blocked flag / occupant units
    public final boolean isBlocked(int x, int y, boolean checkUnits, boolean checkBlocked) {
        // Out-of-map counts as blocked. The cast to byte means x or y values past 127 wrap before
        // they are tested.
        if (this.outOfBounds((byte) x, (byte) y)) return true;
        if (this.cellBlocked[y][x] && checkBlocked) return true;
        byte unitId;
        if (checkUnits && (unitId = this.cellUnitIds[y][x]) != -128) {
            Unit unit;
            if ((unit = this.getUnit(unitId)) != null) {
                return unitExists(unit);
            }
        }
        return false;
    }

    private static boolean unitExists(Unit unit) {
        if (unit != null) return true;
        return false;
    }

    public static byte opposite(byte direction) {
        switch (direction) {
            case 0:
                return 1;
            case 1:
                return 0;
            case 2:
                return 3;
            case 3:
                return 2;
            default:
                return 0;
        }
    }

    // Helper to probe next step in a preferred direction handling diagonal hazard logic
    public final byte[] findNextStep(byte x, byte y, byte direction, byte mode) {
        byte normalized;
        // Direction 4 is treated as 0 and -1 as 3. Any other value outside 0..3 indexes dirX
        // directly.
        normalized = direction = direction == 4 ? 0 : direction;
        byte dir;
        if ((dir = normalized == -1 ? (byte) 3 : normalized) == -2) {
            dir = 0;
        }
        if (this.tempStep == null) {
            this.tempStep = new byte[2];
        }

        byte nextX = (byte) (x + this.dirX[dir]);
        byte nextY = (byte) (y + this.dirY[dir]);
        if (this.outOfBounds(nextX, nextY)) {
            return null;
        }

        byte flag;
        if ((flag = this.terrainFlagAt(nextX, nextY)) == 1) {
            // Set as a side effect and never cleared here; readers must reset it themselves.
            hasPathBlock = true;
            // In mode -1 the walker keeps sliding diagonally across a run of special terrain. It
            // returns the first tile past the run if that tile is not blocked, or null if it is
            // blocked or the map edge is hit first. Any other mode allows only one diagonal hop.
            if (mode == -1) {
                // slide diagonally until leaving the special terrain
                byte slideX = (byte) (nextX + this.diagDirX[dir]);

                for (byte slideY = (byte) (nextY + this.diagDirY[dir]); !this.outOfBounds(slideX, slideY); slideY += this.diagDirY[dir]) {
                    if (this.terrainFlagAt(slideX, slideY) != 1) {
                        if (!this.isBlocked(slideX, slideY, false, true)) {
                            this.tempStep[0] = slideX;
                            this.tempStep[1] = slideY;
                            return this.tempStep;
                        }

                        return null;
                    }

                    slideX += this.diagDirX[dir];
                }

                return null;
            }

            nextX = (byte) (nextX + this.diagDirX[dir]);
            nextY = (byte) (nextY + this.diagDirY[dir]);
            if (this.outOfBounds(nextX, nextY)) {
                return null;
            }

            if (this.terrainFlagAt(nextX, nextY) == 1 || this.isBlocked(nextX, nextY, false, true)) {
                return null;
            }

            this.tempStep[0] = nextX;
            this.tempStep[1] = nextY;
        } else {
            if (this.isBlocked(nextX, nextY, false, true)) {
                return null;
            }

            this.tempStep[0] = nextX;
            this.tempStep[1] = nextY;
        }

        return this.tempStep;
    }

    // Draw an embedded sprite image (not in raw mode)
    private void drawSprite(Graphics g, int x, int y, int sprite) {
        ++drawCount;
        if (sprite >= 0 && !useRawImages) {
            switch (this.spriteType[sprite]) {
                case 1:
                    g.drawImage(this.spriteImages[sprite], x - this.spriteAnchorX[sprite], y - this.spriteAnchorY[sprite], 0);
                    break;
                default:
                    break;
            }
        }
    }

    // Draw a single tile from either the whole sheet (clipped) or the sliced tile images
    private void drawTile(Graphics g, int x, int y, int tile) {
        if (tile >= this.tileCount) {
            return; // out of range tile
        }

        byte image = this.tileImageIndex[tile];
        try {
            if (image >= this.tileCount) {
                return; // invalid tile -> skip
            }
            if (!useTileSheet) {
                int row = image / this.sheetCols; // row
                int col = image % this.sheetCols; // col
                g.setClip(x, y, this.tileWidth, this.tileHeight - 1);
                // In sheet mode the whole sheet is offset so the wanted tile sits under the clip.
                // The row pitch is 15 pixels, matching sliceTiles.
                g.drawImage(this.sheetImage, x + -col * this.tileWidth, y + -row * 15, 0);
                g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            } else {
                if (image >= this.tileCount) {
                    return;
                }

                g.drawImage(this.tileImages[image], x, y, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Clear entire map state including units, resources, buffers
    public final void clearMap() {
        this.clearLevel();
        this.clearTileArrays();
        areaMarks = null;
        this.tileFrames = null;
        this.tileBlocked = null;
        this.terrainFlag = null;
        this.tileBit1 = null;
        this.tileBit0 = null;
        this.tileImageIndex = null;
        this.tileCount = 0;
        this.sheetCols = 0;
        this.sheetRows = 0;
        this.spriteImages = null;

        // sprites must be non-null here, so clearMap may only be called after loadLevel has run at
        // least once.
        for (int i = 0; i < this.sprites.length; ++i) {
            if (this.sprites[i] != null) {
                this.sprites[i].release();
            }
        }

        this.spriteOffsetX = null;
        this.spriteOffsetY = null;
        this.spriteAnchorX = null;
        this.spriteAnchorY = null;
        this.spriteMask = null;
        this.spriteMaskWidth = null;
        this.spriteMaskHeight = null;
        this.spriteLift = null;
        this.cellBase = null;
        this.cellOverlay = null;
        this.cellUnitIds = null;
        this.cellBlocked = null;
        mapColumns = 0;
        mapRows = 0;
        unitList = null;
        unitList = new ObjectTable();
        mapImage = null;
        this.focusCursor.release();
        this.focusTipCursor.release();
    }

    private void clearTileArrays() {
        this.tileBlocked = null;
        this.tileImageIndex = null;
        this.spriteImages = null;
        this.spriteOffsetX = null;
        this.spriteOffsetY = null;
        this.spriteAnchorX = null;
        this.spriteAnchorY = null;
        this.spriteMask = null;
        this.spriteMaskWidth = null;
        this.spriteMaskHeight = null;
        this.spriteLift = null;
    }

    // Free transient level-related structures and unit list
    public final void clearLevel() {
        this.overlayImage = null;
        mapImage = null;
        imageCache.clear();
        this.pathCost = null;
        this.pathInfo = null;
        this.cellUnitIds = null;
        this.cellOverlay = null;
        this.cellBlocked = null;
        this.cellBase = null;
        int index = unitList.head;

        while (index != -1) {
            // The next index is read after remove, so remove must leave nextIndex intact. clear()
            // afterwards empties the table regardless.
            unitList.remove(index);
            index = unitList.nextIndex[index];
        }

        unitList.clear();
        unitList = null;
        unitList = new ObjectTable();
        // Also drops DataReader's shared cache, so the next level starts with none.
        DataReader.board = null;
    }

    // Map pixel width depends on columns/rows and tile size (isometric)
    private int mapPixelWidth() {
        return mapColumns * (this.tileWidth / 2) + mapRows * (this.tileWidth / 2);
    }

    // Map pixel height depends on columns/rows and tile size (isometric)
    private int mapPixelHeight() {
        return mapColumns * (this.tileHeight / 2) + mapRows * (this.tileHeight / 2);
    }

    private void buildStaticMap() throws Exception {
        mapImage = null;
        mapImage = Image.createImage(this.mapPixelWidth(), this.mapPixelHeight());
        Graphics g;
        (g = mapImage.getGraphics()).setColor(3865);
        g.fillRect(0, 0, mapImage.getWidth(), mapImage.getHeight());
        int halfWidth = this.tileWidth / 2;
        int halfHeight = this.tileHeight / 2;
        int rowStartX = mapColumns * halfWidth - halfWidth;

        for (int row = 0; row < mapRows; ++row) {
            int x = rowStartX + 0 + row * halfWidth;
            int y = 0 + row * halfHeight;

            for (int col = mapColumns - 1; col >= 0; --col) {
                byte tile;
                if ((tile = this.cellBase[row][col]) >= 0) {
                    this.drawTile(g, x, y, tile);
                }

                x -= halfWidth;
                y += halfHeight;
            }
        }
    }

    // Build minimal overlay image (each tile is represented by 2×2 pixels)
    private void createOverlay() {
        this.overlayImage = Image.createImage(mapColumns * 2, mapRows * 2);
        this.updateOverlay();
    }

    // Update overlay colors: blocked cells light on a dark background
    private void updateOverlay() {
        if (this.overlayImage == null) return;

        Graphics g;
        (g = this.overlayImage.getGraphics()).setColor(2697513);
        g.fillRect(0, 0, this.overlayImage.getWidth(), this.overlayImage.getHeight());

        for (int row = 0; row < mapRows; ++row) {
            int px = 0;
            int py = row * 2;

            for (int col = 0; col < mapColumns; ++col) {
                // Overview pixel coordinates are not isometric: cell (col,row) maps to the 2x2
                // block at (col*2,row*2).
                if (this.cellBlocked[row][col]) {
                    g.setColor(12960450);
                    g.fillRect(px, py, 2, 2);
                }

                px += 2;
            }
        }
    }

    // Read raw bytes using supplied stream (used by map + script parsing)
    public static final byte[] readBytes(DataInputStream stream, int length) throws Exception {
        byte[] bytes = new byte[length];
        // readFully waits for every requested byte, so the stream stays in step.
        stream.readFully(bytes, 0, length);
        return bytes;
    }

    // Find a path between the two tiles; null if none exists or it is longer than maxLength
    public final Vector findPath(int fromX, int fromY, int toX, int toY, int maxLength) {
        this.searchFromX = (byte) fromX;
        this.searchFromY = (byte) fromY;
        this.searchToX = (byte) toX;
        this.searchToY = (byte) toY;
        this.resetSearch();
        return this.searchPath(maxLength);
    }

    // Reset internal search structures before each pathfinding attempt
    private void resetSearch() {
        this.noPath = false;
        this.searching = false;
        this.openCount = 0;
        this.closedCount = 0;
        this.openList.removeAllElements();
        this.closedList.removeAllElements();

        // pathCost and pathInfo are indexed [x][y], unlike the cell arrays, which are indexed
        // [row][col].
        for (int x = 0; x < mapColumns; ++x) {
            for (int y = 0; y < mapRows; ++y) {
                this.pathCost[x][y] = 0;

                for (int i = 0; i < 5; ++i) {
                    this.pathInfo[x][y][i] = 0;
                }
            }
        }

        for (int y = 0; y < mapRows; ++y) {
            for (int x = 0; x < mapColumns; ++x) {
                this.pathInfo[x][y][0] = (byte) x;
                this.pathInfo[x][y][1] = (byte) y;
                // Index 2 starts as Manhattan distance from the seed tile and index 3 as distance
                // to the end tile. searchPath zeroes index 2 on the seed, and updateCosts later
                // replaces index 2 with real step cost for every node it touches.
                this.pathInfo[x][y][2] = (byte) (Math.abs(y - this.searchFromY) + Math.abs(x - this.searchFromX));
                this.pathInfo[x][y][3] = (byte) (Math.abs(y - this.searchToY) + Math.abs(x - this.searchToX));
                this.pathInfo[x][y][4] = 1; // default step cost
                this.pathCost[x][y] = this.pathInfo[x][y][2] + this.pathInfo[x][y][3];
            }
        }
    }

    // Produce next positions (handles slide-around for hazard tiles)
    private byte[] stepFrom(byte x, byte y, byte dir) {
        if (this.tempStep == null) {
            this.tempStep = new byte[2];
        }

        byte nextX = (byte) (x + this.dirX[dir]);
        byte nextY = (byte) (y + this.dirY[dir]);
        if (this.outOfBounds(nextX, nextY)) {
            return null;
        }

        byte flag;
        if ((flag = this.terrainFlagAt(nextX, nextY)) == 1) {
            // Special terrain is never entered: the step is redirected one tile along the matching
            // diagonal. From (3,3) heading up (dir 0), the probe (3,2) becomes (4,1).
            byte slideX = (byte) (nextX + this.diagDirX[dir]);
            byte slideY = (byte) (nextY + this.diagDirY[dir]);
            if (this.outOfBounds(slideX, slideY)) {
                return null;
            }

            if (this.terrainFlagAt(slideX, slideY) == 1) {
                return null;
            }

            this.tempStep[0] = slideX;
            this.tempStep[1] = slideY;
        } else {
            this.tempStep[0] = nextX;
            this.tempStep[1] = nextY;
        }

        return this.tempStep;
    }

    // Bounds test
    private boolean outOfBounds(byte x, byte y) {
        if (x >= 0 && x < mapColumns && y >= 0 && y < mapRows) {
            return false;
        }

        return true;
    }

    // Main pathfinding loop (A* style with cost arrays)
    private Vector searchPath(int maxLength) {
        // The search seeds from (searchFromX, searchFromY), which findPath fills with the
        // caller's "from" tile, and stops on (searchToX, searchToY), the caller's "to" tile. Index 2 of
        // pathInfo therefore holds cost accumulated from the "from" tile.
        this.pathInfo[this.searchFromX][this.searchFromY][2] = 0;
        this.addClosed(this.searchFromX, this.searchFromY);
        // Expand from searchFrom outwards to locate searchTo
        for (byte dir = 0; dir < 4; ++dir) {
            byte[] next;
            // A blocked neighbour is still accepted when it is the search end tile and
            // AiPlanner.inRouteSearch is set, so a route can end on an occupied or blocked target
            // cell.
            if ((next = this.stepFrom(this.searchFromX, this.searchFromY, dir)) != null && (!this.isBlocked(next[0], next[1], true, true) || next[0] == this.searchToX && next[1] == this.searchToY && AiPlanner.inRouteSearch)) {
                this.addOpen(next[0], next[1]);
                this.setParent(next[0], next[1], this.searchFromX, this.searchFromY);
                this.updateCosts(next[0], next[1]);
            }
        }

        this.searching = true;
        while (this.searching) {
            this.expandSearch();
        }

        Vector path = new Vector();
        // Parents were written as pointers back toward searchFromX/searchFromY, so walking them from
        // searchToX/searchToY yields the path ordered from the "to" tile to the "from" tile. The seed
        // tile itself is never added to the path.
        if (!this.noPath) {
            // Rebuild path from searchToX,searchToY to searchFrom
            path.addElement(new byte[]{this.searchToX, this.searchToY});
            byte px = this.pathInfo[this.searchToX][this.searchToY][0];
            byte py = this.pathInfo[this.searchToX][this.searchToY][1];

            do {
                if (px == this.searchFromX && py == this.searchFromY) {
                    // maxLength is compared against the number of stored nodes, which includes the
                    // end tile but excludes the seed tile. A two-step route stores 2 nodes, for
                    // example.
                    if (path.size() > maxLength) {
                        return null;
                    }

                    return path;
                }

                byte[] node;
                (node = new byte[2])[0] = px;
                node[1] = py;
                path.addElement(node);
                px = this.pathInfo[node[0]][node[1]][0];
                py = this.pathInfo[node[0]][node[1]][1];
            } while (px != this.searchFromX || py != this.searchFromY);

            if (path.size() > maxLength) {
                return null;
            }

            return path;
        }

        return null;
    }

    // Single expansion iteration: pick best open node and relax its neighbors
    private void expandSearch() {
        // An empty open list is the only way the loop reports failure; every reachable tile has
        // then been closed without meeting the end tile.
        if (this.openList.size() == 0) {
            this.searching = false;
            this.noPath = true;
        } else {
            int best = this.findCheapestOpen();
            byte[] node = (byte[]) this.openList.elementAt(best);
            byte x = node[0];
            byte y = node[1];
            if (x == this.searchToX && y == this.searchToY) {
                this.searching = false;
            } else {
                this.addClosed(x, y);
                this.removeOpen(x, y);

                for (byte dir = 0; dir < 4; ++dir) {
                    byte[] next;
                    if ((next = this.stepFrom(x, y, dir)) != null && (!this.isBlocked(next[0], next[1], true, true) || next[0] == this.searchToX && next[1] == this.searchToY && AiPlanner.inRouteSearch) && !this.isClosed(next[0], next[1])) {
                        if (this.isOpen(next[0], next[1])) {
                            // Relaxation compares accumulated costs only (index 2), not pathCost.
                            // The heuristic affects which node is picked next, never whether a
                            // parent is replaced.
                            if (this.pathInfo[next[0]][next[1]][2] <= this.parentCost(x, y) + this.pathInfo[next[0]][next[1]][4]) {
                                // No improvement via this parent
                                continue;
                            }

                            // Update parent if cheaper
                            this.setParent(next[0], next[1], x, y);
                        } else {
                            this.addOpen(next[0], next[1]);
                            this.setParent(next[0], next[1], x, y);
                            // The search stops as soon as the end tile is first opened, not when
                            // it is picked as cheapest. The route found is therefore the first
                            // reached, not guaranteed shortest.
                            if (next[0] == this.searchToX && next[1] == this.searchToY || x == this.searchToX && y == this.searchToY) {
                                this.searching = false;
                                return;
                            }
                        }

                        this.updateCosts(next[0], next[1]);
                    }
                }

            }
        }
    }

    // Find index of node in open list with minimal pathCost
    private int findCheapestOpen() {
        byte[] first = (byte[]) this.openList.elementAt(0);
        int bestCost = this.pathCost[first[0]][first[1]];
        int bestIndex = 0;

        // Scans only openCount entries. openCount must stay equal to openList.size(), because
        // addOpen and removeOpen keep both in step; resetSearch zeroes both together.
        for (int i = 0; i < this.openCount; ++i) {
            byte[] node = (byte[]) this.openList.elementAt(i);
            if (bestCost > this.pathCost[node[0]][node[1]]) {
                bestCost = this.pathCost[node[0]][node[1]];
                bestIndex = i; // new best
            }
        }

        return bestIndex;
    }

    // Remove node from open list (after selection)
    private void removeOpen(byte x, byte y) {
        for (int i = 0; i < this.openCount; ++i) {
            byte[] node;
            if ((node = (byte[]) this.openList.elementAt(i))[0] == x && node[1] == y) {
                this.openList.removeElementAt(i);
                --this.openCount;
                return;
            }
        }
    }

    // Query if node currently in open list
    private boolean isOpen(byte x, byte y) {
        for (int i = 0; i < this.openCount; ++i) {
            byte[] node;
            if ((node = (byte[]) this.openList.elementAt(i))[0] == x && node[1] == y) {
                return true;
            }
        }

        return false;
    }

    // Query if node currently in closed list
    private boolean isClosed(byte x, byte y) {
        for (int i = 0; i < this.closedCount; ++i) {
            byte[] node;
            if ((node = (byte[]) this.closedList.elementAt(i))[0] == x && node[1] == y) {
                return true;
            }
        }

        return false;
    }

    // Add node to open list
    private void addOpen(byte x, byte y) {
        byte[] node = new byte[]{x, y};
        this.openList.addElement(node);
        ++this.openCount;
    }

    // Add node to closed list
    private void addClosed(byte x, byte y) {
        byte[] node = new byte[]{x, y};
        this.closedList.addElement(node);
        ++this.closedCount;
    }

    // Set parent pointer for reconstructing path later
    private void setParent(byte x, byte y, byte parentX, byte parentY) {
        this.pathInfo[x][y][0] = parentX;
        this.pathInfo[x][y][1] = parentY;
    }

    // Calculate simple manhattan distance to searchTo (heuristic 2nd component)
    private byte distanceToEnd(byte x, byte y) {
        return (byte) (Math.abs(x - this.searchToX) + Math.abs(y - this.searchToY));
    }

    // Compute cost for a node (parent cost + step cost)
    private byte parentCost(byte x, byte y) {
        // Values are stored as bytes, so accumulated cost wraps past 127. On large maps, a path of
        // 128 steps would compare as negative.
        return (byte) (this.pathInfo[this.pathInfo[x][y][0]][this.pathInfo[x][y][1]][2] + this.pathInfo[x][y][4]);
    }

    // Sum of cached cost components for quick comparisons
    private int totalCost(int x, int y) {
        return this.pathInfo[x][y][2] + this.pathInfo[x][y][3];
    }

    // Add a sprite's blocking mask to cellBlocked, rows going upwards from the anchor cell
    private void stampSprite(int x, int y, int sprite) {
        y += this.spriteOffsetY[sprite];
        x -= this.spriteOffsetX[sprite];
        byte width = this.spriteMaskWidth[sprite];
        byte height = this.spriteMaskHeight[sprite];
        int maskRow = 0;

        int cellY;
        for (cellY = y; maskRow < height; --cellY) {
            int cellX = x;

            for (int maskCol = 0; maskCol < width; ++maskCol) {
                if (cellX >= 0 && cellY >= 0 && cellX < mapColumns && cellY < mapRows) {
                    byte value = this.spriteMask[sprite][maskRow * width + maskCol];
                    if (value == 1) {
                        this.cellBlocked[cellY][cellX] = true;
                    }
                }
                ++cellX;
            }

            ++maskRow;
        }

        this.updateOverlay();
    }

    private void updateCosts(byte x, byte y) {
        this.pathInfo[x][y][2] = this.parentCost(x, y);
        this.pathInfo[x][y][3] = this.distanceToEnd(x, y);
        this.pathCost[x][y] = this.totalCost(x, y);
    }
}
