/*
 * Loads one level's tile grid from a binary resource, picks its background image and colour, and
 * paints the grid through four sprite sheets. loadScenario sets the shared static size fields and
 * fills tiles. When GameState.needsReload is set, it also moves spawn markers out of the grid into
 * spawnPoints. initSprites must have built the sheets, and loadBackground must have loaded the
 * image, before paintTiles runs, because paintTiles draws through both. The static fields are
 * shared with other classes and keep their values from the last level loaded.
 */
package telsavo;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LevelMap {

    /**
     * Grid size in tiles, set by loadScenario and used by the pixel-to-tile converters and
     * paintTiles to stay inside tiles.
     */
    public static int mapWidth = 0;
    public static int mapHeight = 0;
    public static int pixelWidth = 0;
    public static int maxScrollY = 0;

    /**
     * Frame table passed to both the bkh and bkc sheets in initSprites.
     */
    private final byte[] frameTable = new byte[]{8, 16, 24, 32, 64};
    private final int tileWidth = 8;
    private final int tileHeight = 8;
    private final byte[] frameListV;
    private final int spriteSize;
    private final byte[] frameListE;

    private int bgColor;
    /**
     * Maps each of the 24 levels to one of 8 backgrounds, cycling, so level 10 uses background 2.
     */
    public static final int[] bgIndexMap = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 0, 1, 2, 3, 4, 5, 6, 7, 0, 1, 2, 3, 4, 5, 6, 7};
    private int[] bgColors;
    private boolean[] solidTiles;

    public int tileMode;

    public byte[][] tiles;

    private SpriteSheet bkhSprite;
    private SpriteSheet bkvSprite;
    private SpriteSheet bkeSprite;
    private SpriteSheet bkcSprite;

    private Image background;

    public static int bubbleCount = 0;
    public static int startX = 0;
    public static int startY = 0;
    public static int lastX = 0;
    public static int lastY = 0;
    public static int savedWidth = 0;
    public static int spawnCount = 0;

    public static int scrollX = 0;
    public static int scrollTimer = 0;

    private static final byte[] tileKindA = new byte[]{12, 7, 4, 7, 13, 13, 17, 19, 20};
    private static final byte[] tileKindB = new byte[]{12, 12, 12, 12, 15, 15, 17, 20, 18};
    public int frameIndex = 0;
    public static boolean pendingReset = false;
    public int[][] spawnPoints;

    public LevelMap() {
        this.frameListV = new byte[]{16, 24, 32, 64};
        this.spriteSize = 24;
        this.frameListE = new byte[]{16, 24, 32, 64};
        this.bgColor = 0;
        // Indexed by the same background index as bgIndexMap; loadBackground copies one entry into
        // bgColor.
        this.bgColors = new int[]{3539200, 6533119, 5611007, 8969983, 5928376, 3901439, 2124750, 4884195};
        this.solidTiles = new boolean[]{false,
                true, true, true, true, true, true, true, true, false, true,
                false, false, false, false, false, false, false, false, false, false,
                false, false, true, true, true, false, true, true, true, false,
                true, true, true, true, true, true, true, true, false, true,
                false, true, true};
        this.tileMode = 0;
        this.tiles = null;
    }

    /**
     * Parses the whole resource in one pass: byte 0 is the width, byte 1 the height, then one byte
     * per tile row by row. Any exception is only printed, so the fields may be left partly set.
     */
    public final void loadScenario(int level) {
        try {
            // Level number to resource number, e.g. level 2 reads bubble18.bin.
            int[] fileOrder = new int[]{0, 1, 18, 7, 3, 5, 2, 19, 8, 4, 16, 10, 9, 21, 15, 6, 17, 20, 12, 11, 14, 13, 22, 23};
            System.out.println("Ini crea escenario");
            TextResource resource = new TextResource("/telsavo/dat/bubble" + fileOrder[level] + ".bin", true);
            System.out.println("creado dic escenario");
            byte[] data = resource.getLine((byte) 0);
            System.out.println("creado almacenTemp");
            int length = data.length;
            System.out.println("LONGITUD=" + length);
            System.out.println("iniArrayDatos");
            int row = 0;
            int column = 0;
            int offset = 0;
            // Starts at 1 because row 0 of spawnPoints holds the count written after the loop.
            int spawnIndex = 1;
            spawnCount = 0;

            // first two bytes hold width and height, the rest the tiles row by row
            for (int pos = 0; pos < length; ++pos) {
                int direction;
                int kind;
                if (pos == 0) {
                    // Reads the byte as unsigned: -56 becomes 128 + 72 = 200, so widths up to 255
                    // fit.
                    mapWidth = data[pos] >= 0 ? data[pos] : 128 + (128 + data[pos]);
                    if (GameState.needsReload) {
                        savedWidth = mapWidth;
                    }
                } else if (pos == 1) {
                    mapHeight = data[pos] >= 0 ? data[pos] : 128 + (128 + data[pos]);
                    if (GameState.needsReload) {
                        // 31 rows give the count row plus room for 30 spawn points.
                        spawnPoints = new int[31][4];
                    }

                    // The grid has to exist before the tile bytes that follow byte 1 are stored.
                    this.tiles = new byte[mapHeight][mapWidth];
                } else {
                    // Tile bytes start at position 2; with width 30, position 65 gives offset 63,
                    // which is row 2, column 3.
                    offset = pos - 2;
                    column = offset % mapWidth;
                    row = offset / mapWidth;
                    byte tile = (byte) (data[pos] & 255);
                    if (this.isSpawnTile(tile)) {
                        if (GameState.needsReload) {
                            kind = 0;
                            // Marker 42 gives direction -1 and kind 2; marker 46 gives direction 1
                            // and kind 46 - 44 = 2, so both ranges share kind numbers.
                            direction = tile > 43 ? 1 : -1;
                            if (direction == -1) {
                                kind = tile - 40;
                            } else {
                                kind = tile - 40 - 4;
                            }

                            this.spawnPoints[spawnIndex][0] = kind;
                            // Centre of the cell in pixels: column 5 gives 5 * 8 + 4 = 44.
                            this.spawnPoints[spawnIndex][1] = column * tileWidth + tileWidth / 2;

                            // Uses row - 1, the same one-row upward shift paintTiles applies when
                            // drawing.
                            this.spawnPoints[spawnIndex][2] = (row - 1) * tileHeight + tileHeight / 2;
                            this.spawnPoints[spawnIndex][3] = direction * 3;
                            ++spawnIndex;
                        }

                        // Markers never stay in the grid, whether or not they were recorded.
                        this.tiles[row][column] = 0;
                    } else if (tile != 88 && tile != 98 || GameState.needsReload) {
                        this.tiles[row][column] = tile;
                    } else if (tile == 88) {
                        if (this.tiles[row][column] == 0) {
                            this.tiles[row][column] = 72;
                        }
                    }
                }
            }

            if (GameState.needsReload) {
                this.spawnPoints[0][0] = spawnIndex - 1;
            }

            // Start position in pixels, built from savedWidth and spawnCount rather than from this
            // map's size.
            startX = savedWidth * tileWidth + tileWidth / 2;
            startY = spawnCount * tileHeight - 8;
            startY += 8;
            pixelWidth = mapWidth * tileWidth;
            // Scroll limit: the top of the last row, e.g. 20 rows give 152.
            maxScrollY = (mapHeight - 1) * tileHeight;
        } catch (Exception e) {
            System.out.println("Excepcion en creaEscenario: " + e);
        }
    }

    /**
     * Builds the four sheets only when a reload is needed. Scroll state and pendingReset are reset
     * on every call.
     */
    public final void initSprites(int level) {
        if (GameState.needsReload) {
            this.bkhSprite = new SpriteSheet("bkh", 5, 2, 0, tileWidth, this.frameTable, null, false, null);
            this.bkvSprite = new SpriteSheet("bkv", 4, 2, tileWidth, 0, null, this.frameListV, false, null);
            this.bkeSprite = new SpriteSheet("bke", 4, 2, tileWidth * 3, 0, null, this.frameListE, false, null);
            this.bkcSprite = new SpriteSheet("bkc", 5, 2, 0, tileWidth, this.frameTable, null, false, null);
        }

        scrollX = 0;
        scrollTimer = 0;
        LevelMap.pendingReset = false;
    }

    public final void loadBackground(int level) {
        int bgIndex = bgIndexMap[level];
        if (GameState.needsReload) {
            this.background = null;
        }

        // Requests collection before decoding the new image, while the old one may already be
        // unreferenced.
        System.gc();

        try {
            this.background = Image.createImage("/telsavo/png/bg" + bgIndex + ".png");
        } catch (IOException e) {
            e.printStackTrace();
        }

        this.bgColor = this.bgColors[bgIndex];
    }

    /**
     * Rounds up: y = 9 gives (9 + 7) / 8 = 2. The result is clamped to 0 .. mapHeight - 1.
     */
    public final int pixelToRow(int y) {
        y = (y + tileHeight - 1) / tileHeight;
        if (y < 0) {
            y = 0;
        } else if (y > mapHeight - 1) {
            y = mapHeight - 1;
        }

        return y;
    }

    /**
     * Truncates: x = 15 gives column 1. The result is clamped to 0 .. mapWidth - 1.
     */
    public final int pixelToColumn(int x) {
        x /= tileWidth;
        if (x < 0) {
            x = 0;
        } else if (x > mapWidth - 1) {
            x = mapWidth - 1;
        }

        return x;
    }

    /**
     * Tiles 40 to 48 are spawn markers. loadScenario splits them at 43 into two facing directions.
     */
    private final boolean isSpawnTile(byte tile) {
        return tile > 39 && tile < 49;
    }

    /**
     * Paints the background first, then every non-zero tile, shifted up one row like the spawn
     * points. Each value range picks a sheet and a frame offset.
     */
    public final void paintTiles(Graphics g) {
        this.paintBackground(g);

        for (int row = 0; row < mapHeight; ++row) {
            for (int column = 0; column < mapWidth; ++column) {
                byte tile = this.tiles[row][column];
                if (tile != 0) {
                    int x = column * tileWidth;
                    int y = (row - 1) * tileHeight;
                    // E.g. tile 14 uses bkh frame 3, tile 25 uses bkv frame 3, tile 35 uses bke
                    // frame 3, and tile 53 uses bkc frame 2. Tiles 59 and above are not drawn.
                    if (tile < 11 + 8) {
                        this.bkhSprite.draw(g, tile - 11, x, y, 0, (byte) 0);
                    } else if (tile < 22 + 7) {
                        this.bkvSprite.draw(g, tile - 22, x, y, 0, (byte) 0);
                    } else if (tile < 32 + 7) {
                        this.bkeSprite.draw(g, tile - 32, x, y, 0, (byte) 0);
                    } else if (tile < 59) {
                        this.bkcSprite.draw(g, tile - 51, x, y, 0, (byte) 0);
                    }
                }
            }
        }

    }

    /**
     * Tiles 31 to 39, plus tile 70, count as ladders.
     */
    public final boolean isLadderTile(int tile) {
        return tile > 30 && tile < 40 || tile == 70;
    }

    private final void paintBackground(Graphics g) {
        int width = this.background.getWidth();
        int height = this.background.getHeight();
        g.setColor(this.bgColor);
        // Fills the band above the image with the level colour, ending 5 pixels below the image
        // top to leave no gap.
        g.fillRect(0, 0, width, 200 - height + 5);
        // Anchor 36 is Graphics.BOTTOM | Graphics.LEFT, so the image's bottom edge sits at y 200.
        g.drawImage(this.background, 0, 200, 36);
    }
}
