/*
 * Runs one stage of a bubble-popping action game. Fifty parallel-array object slots hold the
 * player (slot 0), bouncing bubbles of four sizes, pop effects, falling items, shots, score popups
 * and brick debris, all in fixed point with 7 fractional bits. loadLevel rebuilds the slots from
 * the map's spawn list, so it must run after map is set. Each frame, update calls movePlayer, then
 * moveSprite on every live slot, then resolveBounds, then handleCollisions for each non-player
 * slot, and draw renders the result in two passes. Shots scan the tile map as they rise, and can
 * clear runs of tiles, push chains of blocks and release items, while probeEdges and probeAround
 * keep bubbles and the player out of tiles. The static mode and playerState fields are shared with
 * other code and decide which of these steps run, and a cleared stage or a lost life is reported
 * through GameState and GameScreen.
 */
package telsavo;

import javax.microedition.lcdui.Graphics;

public class Stage {
    /**
     * Used only to reach soundPlayer when the stage is cleared.
     */
    private PMIDlet midlet;
    /**
     * Must be assigned before loadLevel, which reads its spawnPoints. The tile sweeps, ladder
     * checks and tile clearing all read and write its tiles grid in place.
     */
    public LevelMap map = null;
    // Object slots; slot 0 is the player. Positions and speeds use 7 fractional bits.
    private int[] xs = new int[50];
    private int[] ys = new int[50];
    private int[] speedX = new int[50];
    private int[] speedY = new int[50];
    /**
     * For bubbles, widths and heights both hold the radius (half the sprite size), while the
     * player, items and shots store full sizes. overlaps and probeEdges halve widths; the bubble
     * tests use it as it is.
     */
    private int[] widths = new int[50];
    private int[] heights = new int[50];
    /**
     * Meaning depends on type: the mode 2 countdown and the pause after a hit for the player, the
     * frames left stuck to a tile for type 31 shots, the frames left to live for score popups, and
     * the animation step 0 to 3 for brick debris.
     */
    public int[] timers = new int[50];
    public int[] types = new int[50];
    /**
     * Also type-dependent: an animation frame for the player and pop effects, the remaining life
     * (starting at 300) for items, and the score value shown by a type 40 popup.
     */
    public int[] frames = new int[50];
    private boolean[] alive = new boolean[50];
    private boolean[] facingLeft = new boolean[50];
    /**
     * Gates gravity for the player in moveSprite and the landing bounce in handleCollisions; spawn
     * sets it for every new slot.
     */
    public boolean[] airborne = new boolean[50];

    /**
     * Values handled in movePlayer: 0 idle, 1 and 2 walk right and left, 3 and 4 move up and down,
     * 5 fire, 6 stop vertical motion. drawPlayer resets 5 to 0, and resolveBounds resets it to 0
     * on landing.
     */
    public static byte playerState = 0;
    /**
     * Values used here: 0 normal, 1 hit, when input is ignored and only the player moves, 2
     * blinking while timers[0] counts down, 3 shield active, and 4 set when the stage is cleared.
     */
    public static byte mode = 0;
    /**
     * Shots in flight, checked against maxActive. It goes up once per fire press, even for
     * shotMode 32, which spawns four slots, and goes down (never below 0) each time a shot slot is
     * freed.
     */
    public int activeCount = 0;
    public int maxActive = 1;
    /**
     * The type spawned when firing, 30 to 32. Items 23 to 25 switch it together with maxActive.
     */
    public int shotMode = 30;

    /**
     * Only row 0 is read here: the sprite sizes in pixels of bubble sizes 0 to 3.
     */
    private static final byte[][] sizeTable = {
        {32, 24, 16, 8}, {24, 16, 10, 6}, {16, 10, 7, 4}, {16, 10, 7, 4}
    };

    /**
     * Bubble radii in pixels, 16, 12, 8 and 4, indexed by size.
     */
    private static final int[] halfSizes = {
        sizeTable[0][0] >> 1, sizeTable[0][1] >> 1, sizeTable[0][2] >> 1, sizeTable[0][3] >> 1
    };

    /**
     * Counts the smallest-bubble pops still needed. loadLevel adds 8, 4, 2 or 1 per spawned bubble
     * of size 0 to 3, and splitBubble subtracts 1 only when a size 3 bubble pops. A size 0 bubble
     * splits into 2, then 4, then 8 size 3 bubbles, which matches its 8. update needs this at 0 to
     * end the stage.
     */
    public static int liveCount = 0;
    /**
     * The size produced by the last pop and the length of the current run of pops with that same
     * result; splitBubble uses the run as a score multiplier.
     */
    private int lastType = -1;
    private int sameTypeRun = 0;

    private final int floorRow = 35;
    /**
     * Sideways spread for mode 32 shots; only index 2 (44) is used.
     */
    private final int[] offsets = {0, 0, 22 << 1};
    /**
     * Starting vertical shot speeds, indexed by shotMode - 30. -572 rises about 4.5 px per frame,
     * and the type 32 value -143 gains 70 more upward speed each frame in moveSprite.
     */
    private final int[] velocities = {-572, -429, -143};
    private final int[] jumpSpeeds = {28, 24, 21, 18};
    /**
     * Minimum upward speed after a floor bounce, per bubble size. For size 0, 28 << 5 is 896,
     * times 143 is 128128, and shifted right 7 that gives 1001. The other sizes get 858, 750 and
     * 643.
     */
    private final int[] maxFallSpeeds = {
        (jumpSpeeds[0] << 5) * 143 >> 7, (jumpSpeeds[1] << 5) * 143 >> 7,
        (jumpSpeeds[2] << 5) * 143 >> 7, (jumpSpeeds[3] << 5) * 143 >> 7
    };

    /**
     * A shot whose y goes above this value stops at it in handleCollisions; at 0 that is the top
     * edge of the playfield.
     */
    public int floorY = 0;
    public final byte phaseStart = 0;
    public final byte phaseEnd = 1;
    public int pendingCount = 0;

    /**
     * Created in loadLevel, and only when GameState.needsReload is set, so bubbles can't be drawn
     * before that has happened at least once.
     */
    private SpriteSheet bubbleSprite;
    private final SpriteSheet itemSprite;
    /**
     * Per-frame sizes of the pop effect sheet, indexed by the frame that moveSprite advances.
     */
    private static final byte[] explosionWidths = {10, 16, 24, 24, 24}, explosionHeights = {10, 16, 24, 24, 24};
    private static final byte[] spriteCols = {10, 16, 24, 24, 24}, spriteRows = {10, 16, 24, 24, 24};
    private static final byte[] blockCols = {6, 8, 14, 16, 16}, blockRows = {6, 8, 14, 16, 16};
    private final SpriteSheet explosionSprite;
    /**
     * Frames 0 to 3 are 7 px shot heads and 4 to 6 are 28 px shaft pieces. draw uses entries 0, 3
     * and 4 as step sizes.
     */
    private static final byte[] shotWidths = {7, 7, 5, 7, 7, 7, 7}, shotHeights = {7, 7, 7, 7, 28, 28, 28};
    private static final byte[] flashCols = {7, 7, 5, 7, 7, 7, 7}, flashRows = {7, 7, 7, 7, 28, 28, 28};
    private static final byte[] burstCols = {7, 7, 5, 7, 7, 7, 7}, burstRows = {7, 7, 7, 7, 28, 28, 28};
    private final SpriteSheet shotSprite;
    /**
     * Sizes of the 12 player frames that frameMap refers to.
     */
    private static final byte[] playerWidths = {35, 36, 36, 36, 31, 31, 28, 27, 28, 24, 42, 32};
    private static final byte[] playerHeights = {41, 41, 41, 40, 45, 42, 38, 42, 42, 24, 51, 36};
    private static final byte[] tileTableC = {26, 27, 27, 27, 22, 22, 21, 22, 21, 18, 31, 24};
    private static final byte[] tileTableD = {30, 30, 30, 29, 33, 30, 29, 31, 31, 18, 37, 26};
    private static final byte[] tileTableE = {20, 21, 21, 21, 17, 17, 15, 16, 16, 13, 24, 18};
    private static final byte[] tileTableF = {23, 22, 23, 23, 24, 21, 21, 23, 23, 13, 29, 19};
    private final SpriteSheet playerSprite;
    private final SpriteSheet shieldSprite;
    /**
     * Brick debris frames, chosen in draw as timers >> 1, so steps 0 to 3 show frames 0, 0, 1, 1.
     */
    final byte[] brickWidths = {9, 11}, brickHeights = {9, 11};
    private final SpriteSheet brickSprite;
    /**
     * Current shield frame. movePlayer steps it while mode is 3 and wraps it at the sheet's
     * frameCount.
     */
    private int shieldFrame = 0;

    /**
     * Player frame sequences by set: 0 idle, 1 walk cycle, 2 firing, 3 climb cycle, 4 used when
     * onLedge is set, 5 used in mode 4 and 6 used in mode 1. frames[0] indexes into whichever set
     * is chosen.
     */
    private static final byte[][] frameMap = {
        new byte[]{4}, new byte[]{0, 1, 2, 3}, new byte[]{5, 4},
        new byte[]{6, 7, 6, 8}, new byte[]{9}, new byte[]{10}, new byte[]{11}
    };

    /**
     * Written by the downward sweep in probeEdges and read there for the player only.
     */
    public boolean aboveLadder = false;
    private final SpriteSheet numberSprite;
    /**
     * Set by checkLadder when the mid-body tile is not a ladder; drawPlayer then uses frame set 4
     * instead of 3.
     */
    private boolean onLedge;
    private boolean pending;
    private final byte startX = 0;
    private final byte startMode = 1;
    /**
     * Set by item 27. It is cleared once no bubble of size 0 to 2 is left, and while it is set,
     * update splits every such bubble that is moving down.
     */
    private boolean bonusActive;

    /**
     * Loads every sprite sheet except the bubble sheet, which depends on the level and is made in
     * loadLevel.
     */
    public Stage(PMIDlet midlet) {
        this.itemSprite = new SpriteSheet("prm", 9, 5, 12, 12, null, null, false, null);
        this.explosionSprite = new SpriteSheet("exp", 5, 5, 0, 0, explosionWidths, explosionHeights, false, null);
        this.shotSprite = new SpriteSheet("dis", 3, 4, 0, 0, shotWidths, shotHeights, false, null);
        this.playerSprite = new SpriteSheet("j", 9, 6, 0, 0, playerWidths, playerHeights, true, null);
        this.shieldSprite = new SpriteSheet("sc", 5, 5, 42, 42, null, null, false, null);
        this.brickSprite = new SpriteSheet("brk", 2, 2, 0, 0, brickWidths, brickHeights, false, null);
        this.aboveLadder = false;
        this.numberSprite = new SpriteSheet("nm", 10, 5, 4, 6, null, null, false, null);
        this.pending = false;
        this.bonusActive = false;
        this.midlet = midlet;
    }

    /**
     * Resets the stage for levelIndex: frees all slots, puts the player at its start, clears
     * weapon and mode state and spawns each bubble listed in map.spawnPoints.
     */
    public final void loadLevel(int levelIndex) {
        // Picks the bubble sheet suffix from the level's LevelMap.bgIndexMap entry. Entries 0, 2
        // and 7 use sheet 0, entries 1, 3 and 5 use sheet 1, and entries 4 and 6 use sheet 2.
        int[] blockIndices = {0, 1, 0, 1, 2, 1, 2, 0};
        int idx = LevelMap.bgIndexMap[levelIndex];
        if (GameState.needsReload) {
            bubbleSprite = new SpriteSheet("bl" + blockIndices[idx], 4, 4, 0, 0, sizeTable[0], sizeTable[0], false, null);
        }
        // A new array frees every slot, including items, shots and effects left from the previous
        // level.
        alive = new boolean[50];
        for (int i = 0; i < 50; ++i) {
            alive[i] = false;
        }

        alive[0] = true;
        // The player starts 116 px across with its feet at 199 px, 1 px above the floor line at
        // 200 px.
        xs[0] = 14848;
        ys[0] = 25472;
        speedX[0] = 0;
        speedY[0] = 0;
        frames[0] = 0;
        types[0] = 0;
        // Player hitbox of 16 by 28 px; shots copy this height when spawned.
        widths[0] = 16 << 7;
        heights[0] = 28 << 7;
        facingLeft[0] = false;
        airborne[0] = false;
        timers[0] = 0;
        playerState = 0;
        mode = 0;
        activeCount = 0;
        maxActive = 1;
        shotMode = 30;
        bonusActive = false;

        // Weights for liveCount by bubble size, from 8 for size 0 down to 1 for size 3.
        int[] shifts = {8, 4, 2, 1};
        liveCount = 0;
        // Row 0 of spawnPoints holds the count, and rows 1 to count give size, x and y in pixels,
        // and a speed. Speed s becomes (s << 6) * 143 >> 7, so s = 2 gives 128 * 143 = 18304,
        // shifted to 143, about 1.1 px per frame. The vertical speed starts at 0.
        for (int i = 1; i < (map.spawnPoints[0][0]) + 1; ++i) {
            spawn(
                map.spawnPoints[i][1] << 7,
                map.spawnPoints[i][2] << 7,
                (map.spawnPoints[i][3] << 6) * 143 >> 7,
                0,
                map.spawnPoints[i][0]
            );
            liveCount += shifts[map.spawnPoints[i][0]];
        }
    }

    // Types: 0-3 bubbles, 10+ pop effects, 20+ items, 30+ shots, 40 score popup, 50 brick debris.
    private final int spawn(int x, int y, int sx, int sy, int type) {
        // Takes the first free slot from 1 up, leaving slot 0 to the player. When all 49 are in
        // use it returns -1 and nothing is spawned; the shown callers ignore the return value.
        for (int i = 1; i < 50; ++i) {
            if (!alive[i]) {
                alive[i] = true;
                xs[i] = x;
                ys[i] = y;
                speedX[i] = sx;
                speedY[i] = sy;
                frames[i] = 0;
                types[i] = type;
                timers[i] = 0;
                facingLeft[i] = false;
                airborne[i] = true;

                // Debris gets no speed or size; its timer drives its four-frame life in
                // moveSprite.
                if (type == 50) {
                    speedX[i] = 0;
                    speedY[i] = 0;
                    frames[i] = 0;
                } else if (type == 40) {
                    // A score popup keeps sy as its rise speed, stores the value passed in sx in
                    // frames for display, and lives 50 frames.
                    speedX[i] = 0;
                    frames[i] = sx;
                    timers[i] = 50;
                } else if (type > 29) {
                    // Shots are 3 px wide and start as tall as the player, so the shaft spans from
                    // the head down to the feet; type 32 is a 3 px square instead.
                    widths[i] = 384;
                    heights[i] = heights[0];
                    if (type == 32) {
                        heights[i] = 384;
                    }
                } else if (type > 19) {
                    // Items are 12 by 12 px and vanish once frames, counted down from 300 in
                    // moveSprite, runs out.
                    widths[i] = 1536;
                    heights[i] = 1536;
                    frames[i] = 300;
                } else if (type > 9) {
                    // Pop effects have no hitbox.
                    widths[i] = 0;
                    heights[i] = 0;
                } else {
                    // Bubbles store their radius in both widths and heights, e.g. size 2 gets 8 <<
                    // 7 = 1024.
                    widths[i] = halfSizes[type] << 7;
                    heights[i] = widths[i];
                }
                return i;
            }
        }
        return -1;
    }

    /**
     * Pops the bubble in index. Adding 1 to types makes it one size smaller, so a size 3 bubble
     * reaches 4 and only lowers liveCount, while larger sizes spawn two children of the next size.
     * The popped slot then becomes a pop effect, so it stays alive for the caller.
     */
    private final void splitBubble(int index) {
        ++types[index];
        if (types[index] > 3) {
            --liveCount;
        } else {
            // The children start on either side of the parent, offset by the new size's halfSizes
            // entry. One keeps speedX and one reverses it, and both move up at half the parent's
            // vertical speed.
            int offset = halfSizes[types[index]];
            if (speedX[index] < 0) {
                offset = -offset;
            }
            spawn(xs[index] + offset, ys[index], speedX[index], -Math.abs(speedY[index] >> 1), types[index]);
            spawn(xs[index] - offset, ys[index], -speedX[index], -Math.abs(speedY[index] >> 1), types[index]);
        }

        // Consecutive pops that give the same new size build a run. Popping two size 0 bubbles in
        // a row (new size 1) scores 1 * 2 * 10 = 20 and then 2 * 2 * 10 = 40; a size 1 pop after
        // that resets the run and scores 30.
        if (lastType == types[index]) {
            ++sameTypeRun;
        } else {
            sameTypeRun = 1;
        }

        lastType = types[index];
        GameState.score += sameTypeRun * (types[index] + 1) * 10;
        // Adding 10 gives type 11 to 14, a pop effect that moveSprite animates and then frees.
        // maybeDropItem relies on this offset.
        types[index] += 10;
        maybeDropItem(index);
    }

    private final void maybeDropItem(int index) {
        // Drop chance out of 200 is 4 * (size + 1) + level; e.g. size 1 on level 5 is 13/200. The
        // popped slot's type is size + 11 by now.
        if (((PMIDlet.random.nextInt() >>> 1) % 200) < (types[index] - 10 << 2) + GameState.level) {
            // Bubbles drop only items 20 to 22, weighted 7, 7 and 9 out of 23; the other item
            // types come from tiles through breakTile.
            int[] itemTypes = {22, 22, 22, 22, 22, 22, 22, 22, 22, 20, 20, 20, 20, 20, 20, 20, 21, 21, 21, 21, 21, 21, 21};
            // >>> 1 clears the sign bit, so the index after the modulo is never negative.
            int idx = (PMIDlet.random.nextInt() >>> 1) % itemTypes.length;
            spawn(xs[index], ys[index], 0, 0, itemTypes[idx]);
        }
    }

    /**
     * Draws in two passes: first bubbles, items, shots and effects from slot 1 up, then the
     * player, then brick debris and score popups on top. In mode 4 the debris and popups are left
     * out.
     */
    public final void draw(Graphics g) {
        for (int i = 1; i < 50; ++i) {
            if (alive[i]) {
                int type = types[i];
                int tileX = xs[i] >> 7;
                int tileY = ys[i] >> 7;

                if (type != 40 && type != 50) {
                    // A shot's head frame is type - 30 and its shaft piece frame is 4 more. A type
                    // 31 shot with 1 to 17 stuck frames left switches to head 3 and shaft 6.
                    if (type > 29) {
                        int frameIdx = types[i] - 30;
                        int adjustedFrame = frameIdx + 4;
                        if (type == 31 && timers[i] > 0 && timers[i] < 18) {
                            frameIdx += 2;
                            adjustedFrame += 1;
                        }

                        shotSprite.draw(g, frameIdx, tileX, tileY, 0, (byte) 16);
                        // Shafts of types 30 and 31 are tiled downward from below the 7 px head in
                        // 28 px steps, clipped to the shaft height. A 100 px shot draws (93 / 7) +
                        // 2 = 15 pieces clipped to 93 px, and the clip is then reset to 240 by
                        // 320.
                        if (type != 32) {
                            int startY = tileY + shotHeights[0];
                            int total = ((heights[i] >> 7) - shotHeights[0]) / shotHeights[3] + 2;
                            g.setClip(0, startY, 240, (heights[i] >> 7) - shotHeights[0]);

                            for (int j = 0; j < total; ++j) {
                                shotSprite.draw(g, adjustedFrame, tileX, startY, 0, (byte) 16);
                                startY += shotHeights[4];
                            }

                            g.setClip(0, 0, 240, 320);
                        }
                    } else if (type > 19) {
                        int itemIndex = types[i] - 20;
                        // In its last 75 frames an item is drawn only while GameScreen.blinkOn is
                        // false, so it flickers before it vanishes.
                        if (frames[i] >= 75 || !GameScreen.blinkOn) {
                            itemSprite.draw(g, itemIndex, tileX, tileY, 0, (byte) 18);
                        }
                    } else if (type > 9) {
                        // Pop effects use frames as the animation frame; bubbles use their size as
                        // the frame.
                        explosionSprite.draw(g, frames[i], tileX, tileY, 0, (byte) 17);
                    } else {
                        bubbleSprite.draw(g, types[i], tileX, tileY, 0, (byte) 17);
                    }
                }
            }
        }

        drawPlayer(g);

        // This pass starts at slot 0, but the player's type 0 matches neither branch.
        if (mode != 4) {
            for (int i = 0; i < 50; ++i) {
                if (alive[i]) {
                    int type = types[i];
                    int tileX = xs[i] >> 7;
                    int tileY = ys[i] >> 7;

                    if (type == 50) {
                        brickSprite.draw(g, timers[i] >> 1, tileX, tileY, 0, (byte) 17);
                    } else if (type == 40) {
                        GameScreen.drawText(g, GameScreen.formatNumber(frames[i], 3), tileX, tileY, (byte) 18, numberSprite);
                    }
                }
            }
        }
    }

    /**
     * Picks the player's frame from playerState and mode, then draws the player and, in mode 3,
     * the shield over it.
     */
    private final void drawPlayer(Graphics g) {
        int tileX = xs[0] >> 7;
        int tileY = ys[0] >> 7;
        int frameSet = 1;

        // Walking states 1 and 2 fall to the default and keep set 1; up, down and ladder stop use
        // the climb set, or the set 4 frame while onLedge is set.
        switch (playerState) {
            case 0:
                frameSet = 0;
                break;
            case 3:
            case 4:
            case 6:
                frameSet = 3;
                if (onLedge) {
                    frameSet = 4;
                }
                break;
            case 5:
                frameSet = 2;
                // The fire pose is shown for one draw and then playerState goes back to 0, unless
                // GameState.inMenu is set.
                if (!GameState.inMenu) {
                    playerState = 0;
                }
                break;
            default:
                break;
        }

        // frames[0] may still hold an index from a longer set, e.g. 3 from the walk cycle when
        // switching to the single idle frame, so it is clamped to the chosen set.
        if (frames[0] > frameMap[frameSet].length - 1) {
            frames[0] = frameMap[frameSet].length - 1;
        }

        byte frameIndex = frameMap[frameSet][frames[0]];
        // The mode 1 and mode 4 poses take precedence; otherwise an airborne player shows walk
        // frame 0.
        if (mode == 1) {
            frameIndex = frameMap[6][0];
        } else if (mode == 4) {
            frameIndex = frameMap[5][0];
        } else if (airborne[0]) {
            frameIndex = frameMap[1][0];
        }

        // -1 when facing left, else 0, passed as the draw call's flip argument. In mode 2 the
        // player is skipped whenever GameScreen.blinkOn is true, which makes it flicker.
        int flip = facingLeft[0] ? -1 : 0;
        g.setColor(0);
        if (!GameScreen.blinkOn || mode != 2) {
            playerSprite.draw(g, frameIndex, tileX, tileY, flip, (byte) 18);
        }

        if (mode == 3) {
            shieldSprite.draw(g, shieldFrame, tileX, tileY, 0, (byte) 18);
        }
    }

    /**
     * Runs one frame, and the order matters. movePlayer sets the player's speed, moveSprite
     * applies all speeds, resolveBounds collects an item and pushes the player out of walls and
     * tiles, and only then are collisions run on the corrected positions.
     */
    public final void update() {
        // In mode 1 input is ignored; moveSprite still moves the player but freezes every other
        // slot.
        if (mode != 1) {
            movePlayer();
        }

        for (int i = 0; i < 50; ++i) {
            if (alive[i]) {
                moveSprite(i);
            }
        }

        resolveBounds();

        if (mode != 1) {
            // allDone stays true only if every live slot other than the player is a score popup;
            // effects, items, debris and shots all keep the stage open.
            boolean allDone = true;
            boolean bonusFlag = false;

            for (int i = 1; i < 50; ++i) {
                if (alive[i]) {
                    if (types[i] != 40) {
                        allDone = false;
                    }

                    handleCollisions(i);

                    // Bonus splitting: types below 3 are sizes 0 to 2. Children spawned here start
                    // with zero or upward speed, so they are not split again in the same frame,
                    // only once they fall.
                    if (bonusActive && types[i] < 3) {
                        bonusFlag = true;
                        if (speedY[i] > 0) {
                            splitBubble(i);
                        }
                    }
                }
            }

            if (bonusActive && !bonusFlag) {
                bonusActive = false;
            }

            // The stage ends when no bubble pop remains and only popups are left: GameState.state
            // becomes 3, sound 2 plays, each unit of the countdown left is worth 3 points, and
            // mode becomes 4.
            if (allDone && liveCount == 0) {
                GameState.state = 3;
                midlet.soundPlayer.play((byte) 2);
                GameState.score += GameState.countdown * 3;
                GameScreen.justEntered = true;
                mode = 4;
            }
        } else if (timers[0] > 0) {
            // In mode 1 the player first waits out the timer set by die (9 frames) and is then
            // thrown once, since justEntered is cleared. speedX is half the width, 1024, pointing
            // away from the facing direction, and speedY is -3584 >> 1 = -1792. Gravity shapes
            // both until resolveBounds sees the fall past the floor.
            --timers[0];
        } else if (GameScreen.justEntered) {
            GameScreen.justEntered = false;
            speedX[0] = facingLeft[0] ? widths[0] >> 1 : -widths[0] >> 1;
            speedY[0] = -heights[0] >> 1;
            airborne[0] = true;
        }
    }

    /**
     * Turns playerState into speed and animation for the player, steps the mode 2 timer and the
     * shield animation, and handles firing.
     */
    public final void movePlayer() {
        // 715 is about 5.6 px per frame, halved to 357 while airborne.
        int speed = 715;
        if (airborne[0]) {
            speed >>= 1;
        }

        // Mode 2 lasts until timers[0], set to 75 by die, counts down to 0.
        if (mode == 2) {
            --timers[0];
            if (timers[0] == 0) {
                mode = 0;
            }
        } else if (mode == 3) {
            if (shieldFrame < shieldSprite.frameCount - 1) {
                ++shieldFrame;
            } else {
                shieldFrame = 0;
            }
        }

        switch (playerState) {
            // State 0 breaks to the reset at the end, so standing still zeroes speedX and the
            // frame.
            case 0:
                break;
            // Walking sets the facing, steps the 4-frame walk cycle and returns early, so the
            // reset at the end doesn't clear speedX.
            case 1:
                facingLeft[0] = false;
                if (frames[0] < frameMap[1].length - 1) {
                    ++frames[0];
                } else {
                    frames[0] = 0;
                }
                speedX[0] = speed;
                return;
            case 2:
                facingLeft[0] = true;
                if (frames[0] < frameMap[1].length - 1) {
                    ++frames[0];
                } else {
                    frames[0] = 0;
                }
                speedX[0] = -speed;
                return;
            // Vertical moves advance the climb animation only on frames where GameScreen.blinkOn
            // is set, and leave speedX as it was.
            case 3:
                if (GameScreen.blinkOn) {
                    if (frames[0] < frameMap[3].length - 1) {
                        ++frames[0];
                    } else {
                        frames[0] = 0;
                    }
                }
                speedY[0] = -speed;
                return;
            case 4:
                if (GameScreen.blinkOn) {
                    if (frames[0] < frameMap[3].length - 1) {
                        ++frames[0];
                    } else {
                        frames[0] = 0;
                    }
                }
                speedY[0] = speed;
                return;
            // Firing spawns shots at the player's head (ys minus the height) only while fewer than
            // maxActive are in flight. It then breaks to the reset below, which stops horizontal
            // motion.
            case 5:
                frames[0] = 0;
                GameTimer.heldKey = 0;
                if (activeCount < maxActive) {
                    ++activeCount;
                    int modeIdx = shotMode - 30;
                    switch (shotMode) {
                        case 30:
                        case 31:
                            spawn(xs[0], ys[0] - heights[0], 0, velocities[modeIdx], shotMode);
                            break;
                        case 32:
                            // Type 32 fans out four shots with horizontal speeds of 44 and 88 in
                            // each direction, all starting at -143 vertically.
                            int offset = offsets[modeIdx];
                            int doubleOffset = offset << 1;
                            int vel = velocities[modeIdx];
                            spawn(xs[0], ys[0] - heights[0], offset, vel, shotMode);
                            spawn(xs[0], ys[0] - heights[0], -offset, vel, shotMode);
                            spawn(xs[0], ys[0] - heights[0], doubleOffset, vel, shotMode);
                            spawn(xs[0], ys[0] - heights[0], -doubleOffset, vel, shotMode);
                            break;
                        default:
                            break;
                    }
                }
                break;
            // Stops vertical motion but returns before the reset, so speedX is kept.
            case 6:
                speedY[0] = 0;
                return;
            default:
                return;
        }

        frames[0] = 0;
        speedX[0] = 0;
    }

    /**
     * Handles item pickup and keeps the player inside the playfield: side walls at 0 and 231 px,
     * the floor line at 200 px, and tiles through applyGravity. In mode 1 it instead bounces the
     * thrown player off the walls and ends the life once the player falls below the floor.
     */
    private final void resolveBounds() {
        if (mode != 1) {
            for (int i = 1; i < 50; ++i) {
                if (alive[i]) {
                    int type = types[i];
                    // At most one item is collected per frame; the first overlapping slot wins and
                    // the rest wait for later frames.
                    if (type > 19 && type < 30 && overlaps(0, i)) {
                        collectItem(i);
                        break;
                    }
                }
            }
        }

        int leftEdge = 0;
        int rightEdge = 29568;

        // xs is the centre, so the edges are xs ± widths / 2. The right clamp, 29696 - half - 128,
        // equals 29568 - half.
        if (xs[0] - (widths[0] >> 1) < leftEdge) {
            if (mode != 1) {
                speedX[0] = 0;
            } else {
                speedX[0] = -speedX[0];
                facingLeft[0] = !facingLeft[0];
            }
            xs[0] = leftEdge + (widths[0] >> 1);
        } else if (xs[0] + (widths[0] >> 1) > rightEdge) {
            if (mode != 1) {
                speedX[0] = 0;
            } else {
                speedX[0] = -speedX[0];
                facingLeft[0] = !facingLeft[0];
            }
            xs[0] = 29696 - (widths[0] >> 1) - 128;
        }

        int bottomEdge = 25600;
        if (mode != 1) {
            if (ys[0] > bottomEdge) {
                // Reaching the floor ends a jump or fall and resets playerState to 0; climbing
                // down (state 4) also stops here.
                if (airborne[0]) {
                    playerState = 0;
                    airborne[0] = false;
                }
                speedY[0] = 0;
                ys[0] = bottomEdge;
                if (playerState == 4) {
                    playerState = 0;
                }
            }
            applyGravity(0);
        } else if (ys[0] > bottomEdge) {
            // Falling past the floor in mode 1 costs a life. With lives left, a message is shown
            // and state 12 is set; with none left, the screen slots are cleared, a different
            // message is shown and state 9 is set.
            if (GameState.lives > 0) {
                GameState.state = 12;
                --GameState.lives;
                GameScreen.spawnSlot(120, -50, 120, 120, 25, PMIDlet.textData.getLine((byte) 47), 0, (byte) 17, 0);
                GameScreen.justEntered = false;
            } else {
                GameScreen.clearSlots(null);
                GameScreen.spawnSlot(120, -50, 120, 120, 25, PMIDlet.textData.getLine((byte) 12), 0, (byte) 17, 0);
                GameState.state = 9;
                GameScreen.justEntered = true;
            }
        }
    }

    /**
     * Frees the item, adds its score from the table indexed by type - 20 (type 25 gives 100) and
     * applies its effect. Types 20 to 22 only add points, shown by a popup rising 0.5 px per
     * frame; 23 to 25 set shotMode and maxActive, 26 starts the shield, 27 starts bonus splitting
     * and 28 adds a life. activeCount is kept, so shots already in flight count against the new
     * limit.
     */
    private final void collectItem(int index) {
        int[] scores = {120, 150, 300, 50, 100, 100, 500, 1000, 500};
        alive[index] = false;
        int type = types[index];
        int points = scores[type - 20];
        GameState.score += points;

        switch (type) {
            case 20:
            case 21:
            case 22:
                spawn(xs[index], ys[index], points, -64, 40);
                break;
            case 23:
                GameScreen.spawnSlot(120, -50, 120, 120, 25, PMIDlet.textData.getLine((byte) 48), 0, (byte) 17, 0);
                shotMode = 30;
                maxActive = 2;
                break;
            case 24:
                GameScreen.spawnSlot(120, -50, 120, 120, 25, PMIDlet.textData.getLine((byte) 49), 0, (byte) 17, 0);
                shotMode = 31;
                maxActive = 1;
                break;
            case 25:
                GameScreen.spawnSlot(120, -50, 120, 120, 25, PMIDlet.textData.getLine((byte) 50), 0, (byte) 17, 0);
                shotMode = 32;
                maxActive = 3;
                break;
            case 26:
                GameScreen.spawnSlot(120, -50, 120, 120, 25, PMIDlet.textData.getLine((byte) 51), 0, (byte) 17, 0);
                mode = 3;
                break;
            case 27:
                bonusActive = true;
                break;
            case 28:
                GameScreen.spawnSlot(120, -50, 120, 120, 25, PMIDlet.textData.getLine((byte) 45), 0, (byte) 17, 0);
                ++GameState.lives;
                break;
            default:
                break;
        }
    }

    /**
     * Box test with x at the centre and y at the bottom edge. Boxes that only touch count as
     * overlapping because the test uses strict greater-than. It is used only for the player
     * against items.
     */
    private final boolean overlaps(int a, int b) {
        int ax1 = xs[a] - (widths[a] >> 1);
        int ax2 = xs[a] + (widths[a] >> 1);
        int ay1 = ys[a] - heights[a];
        int ay2 = ys[a];

        int bx1 = xs[b] - (widths[b] >> 1);
        int bx2 = xs[b] + (widths[b] >> 1);
        int by1 = ys[b] - heights[b];
        int by2 = ys[b];

        return !(ax1 > bx2 || bx1 > ax2 || ay1 > by2 || by1 > ay2);
    }

    /**
     * The shown caller passes slot 0 as platform, so this tests a bubble against the player's box,
     * whose y is the player's feet.
     */
    private final boolean intersectsPlatform(int a, int platform) {
        int cx = xs[a];
        int cy = ys[a];

        int platLeft = xs[platform] - (widths[platform] >> 1);
        int platRight = xs[platform] + (widths[platform] >> 1);
        int platBottom = ys[platform];
        int platTop = ys[platform] - heights[platform];

        // Sizes 0 and 1 hit only when the player's top-left or top-right corner lies inside the
        // bubble's circle, widths being the radius; for a 16 px radius the squared distances are
        // compared with 2048 * 2048 = 4194304.
        if (types[a] < 2) {
            int dx1 = Math.abs(cx - platLeft);
            int dx2 = Math.abs(cx - platRight);
            int dy = Math.abs(cy - platTop);
            int rr = widths[a] * widths[a];

            return dx1 * dx1 + dy * dy < rr || dx2 * dx2 + dy * dy < rr;
        } else if (cy + (heights[a] >> 1) <= platTop || cy - (heights[a] >> 1) >= platBottom) {
            return false;
        } else {
            // Sizes 2 and 3 use a box: the bubble's centre ± half its radius must overlap the
            // player's height, and its centre must be within one radius of the player's sides.
            return cx + widths[a] >= platLeft && cx - widths[a] <= platRight;
        }
    }

    /**
     * True when slot a's point lies inside the circle of radius widths[b] around slot b; it is
     * used with a shot's tip against a bubble.
     */
    private final boolean isInRange(int a, int b) {
        int ax = xs[a];
        int ay = ys[a];
        int bx = xs[b];
        int by = ys[b];

        int dx = Math.abs(ax - bx);
        int dy = Math.abs(ay - by);

        return dx * dx + dy * dy < widths[b] * widths[b];
    }

    /**
     * Looks for a solid tile in the rows a slot crossed this frame, from the row at its previous y
     * (ys - speedY) to the row at its current y. It returns that row's top as a fixed-point y (row
     * * 8 px), or -1. The loop counts rows down, so for a rising shot it covers every row passed,
     * but for a falling item it runs only while the item stays in one row.
     */
    private final int findTileBelow(int index) {
        int cx = xs[index] >> 7;
        int cy = ys[index] >> 7;
        int result = -1;

        int column = map.pixelToColumn(cx);
        int startRow = map.pixelToRow((ys[index] - speedY[index]) >> 7);

        for (int row = startRow, end = map.pixelToRow(cy) - 1; row > end; --row) {
            byte tile = map.tiles[row][column];
            // Passes over tiles 0 or below, 30 to 40, and 70; stops on 1 to 29, 41 to 69, and 71
            // and up.
            if ((tile <= 0 || tile >= 30) && (tile <= 40 || tile == 70)) {
                continue;
            }

            result = row * 8 << 7;
            // For shots the hit tile is also acted on, and a type 31 shot that hits a block,
            // breakable or hazard tile is freed here instead of sticking.
            if (types[index] > 29) {
                resolveTile(tile, row, column);
                if ((isBlockTile(tile) || isBreakable(tile) || isHazardTile(tile)) && types[index] == 31) {
                    alive[index] = false;
                    if (activeCount > 0) {
                        --activeCount;
                    }
                }
            }
            break;
        }
        return result;
    }

    /**
     * Sends a tile hit by a shot to its handler by range: 51 to 58 and 61 to 68 go to clearTiles,
     * 72 to 88 to pushTile and 90 to 98 to breakTile. Other tiles are left as they are.
     */
    private final void resolveTile(byte tile, int row, int column) {
        if (isBreakable(tile) || isHazardTile(tile)) {
            clearTiles(tile, row, column);
        } else if (isBlockTile(tile)) {
            pushTile(tile, row, column);
        } else if (isPickupTile(tile)) {
            breakTile(tile, row, column);
        }
    }

    /**
     * Removes a run of tiles starting at the hit cell. If tile - 50 is below 10 it is a horizontal
     * run of that many columns to the right; from 10 up it is a vertical run of count - 10 rows
     * downward; in both cases 5 stands for 8. So tile 55 clears 8 columns and tile 63 clears 3
     * rows. The run must fit inside the tiles grid, since no bounds check is made.
     */
    private final void clearTiles(byte tile, int row, int column) {
        int count = tile - 50;
        if (count < 10) {
            if (count == 5) {
                count = 8;
            }
            for (int c = column; c < column + count; ++c) {
                byte neighbor = map.tiles[row][c];

                // Every cell but the first goes through breakTile, which spawns an item if the
                // cell held a solid block or an unused pickup. Each cell then becomes empty and
                // leaves debris one row above it.
                if (c != column) {
                    breakTile(neighbor, row, c);
                }

                map.tiles[row][c] = 0;
                spawn(c * 8 + 4 << 7, row * 8 - 8 << 7, 0, 0, 50);
            }
        } else {
            count -= 10;
            if (count == 5) {
                count = 8;
            }
            for (int r = row; r < row + count; ++r) {
                byte neighbor = map.tiles[r][column];

                if (r != row) {
                    breakTile(neighbor, r, column);
                }

                map.tiles[r][column] = 0;
                spawn(column * 8 + 4 << 7, r * 8 - 8 << 7, 0, 0, 50);
            }
        }
    }

    /**
     * Spawns the item a tile holds. Solid blocks 73 to 88 give type tile - 60 (tile 85 gives 25).
     * Pickups 90 to 98 give tile - 70 (tile 94 gives 24), become the spent tile 71 and place the
     * item one row lower. Other tiles spawn nothing, and a block is not removed here; the callers
     * clear it.
     */
    private void breakTile(byte tile, int row, int column) {
        int type = -1;
        int r = row;

        if (isSolidBlock(tile)) {
            type = tile - 80 + 20;
        } else if (isPickupTile(tile)) {
            type = tile - 90 + 20;
            map.tiles[row][column] = 71;
            ++r;
        }

        if (type != -1) {
            spawn(column * 8 + 4 << 7, r * 8 << 7, 0, 0, type);
        }
    }

    /**
     * Handles a shot hitting a block. It first walks left through adjacent blocks, and if the
     * first non-block is a horizontal run (51 to 58) long enough to reach past the blocks walked,
     * that run is cleared. Failing that, it walks up the column looking the same way for a
     * vertical run (61 to 68). If neither applies, the hit block drops its item and is removed,
     * and pushTileSide removes the chains of blocks touching it on the left and right.
     */
    private final void pushTile(byte tile, int row, int column) {
        int depth = 0;
        int checkCol = column;
        byte currentTile = tile;
        boolean cleared = false;

        while (isBlockTile(currentTile) && checkCol > 0) {
            --checkCol;
            currentTile = map.tiles[row][checkCol];
            ++depth;
        }

        // For example, if a hit block has one block to its left and then tile 53, depth reaches 2,
        // which is less than span 3, so clearTiles runs from the tile 53 cell.
        if (isBreakable(currentTile) && depth < tileSpan(currentTile)) {
            clearTiles(currentTile, row, checkCol);
            cleared = true;
        } else {
            depth = 0;
            int checkRow = row;
            currentTile = tile;
            while (isBlockTile(currentTile) && checkRow > 0) {
                --checkRow;
                currentTile = map.tiles[checkRow][column];
                ++depth;
            }

            if (isHazardTile(currentTile) && depth < tileSpan(currentTile)) {
                clearTiles(currentTile, checkRow, column);
                cleared = true;
            }
        }

        if (!cleared) {
            breakTile(tile, row, column);
            map.tiles[row][column] = 0;
            pushTileSide(row, column - 1, true);
            pushTileSide(row, column + 1, false);
        }
    }

    /**
     * Removes the block at row, column and keeps going in one direction while the next cell is a
     * block, dropping each block's item. It stops at the first non-block or at the map edge, and
     * its recursion depth grows with the length of the chain.
     */
    private final void pushTileSide(int row, int column, boolean leftSide) {
        byte tile = map.tiles[row][column];
        if (isBlockTile(tile)) {
            breakTile(tile, row, column);
            map.tiles[row][column] = 0;
            if (leftSide && column > 0) {
                pushTileSide(row, column - 1, true);
            } else if (!leftSide && column < LevelMap.mapWidth - 1) {
                pushTileSide(row, column + 1, false);
            }
        }
    }

    /**
     * Run length encoded in a run tile, ignoring direction: 53 and 63 give 3, while 55 and 65 give
     * 8.
     */
    private final int tileSpan(byte tile) {
        int span = (tile - 50) % 10;
        if (span == 5) {
            span = 8;
        }
        return span;
    }

    private final boolean isBlockTile(byte tile) {
        return tile > 71 && tile < 89;
    }

    /**
     * Tile 72 is a block that can be pushed but holds no item.
     */
    private final boolean isSolidBlock(byte tile) {
        return isBlockTile(tile) && tile != 72;
    }

    /**
     * Includes 71, the spent pickup that breakTile leaves behind; isPickupTile excludes it.
     */
    private final boolean isSpecialTile(byte tile) {
        return (tile > 89 && tile < 99) || tile == 71;
    }

    private final boolean isPickupTile(byte tile) {
        return isSpecialTile(tile) && tile != 71;
    }

    private final boolean isBreakable(byte tile) {
        return tile > 50 && tile < 59;
    }

    private final boolean isHazardTile(byte tile) {
        return tile > 59 && tile < 69;
    }

    /**
     * Per-frame rules for one non-player slot. Shots hit bubbles and tiles, items bounce down to
     * rest, and bubbles hit the player, tiles, the floor and the side walls. Pop effects do
     * nothing here.
     */
    private final void handleCollisions(int index) {
        int type = types[index];

        if (type > 29 && type != 40) {
            for (int i = 1; i < 50; ++i) {
                // Only bubble slots (types 0-3) can be hit by shots, and brick debris (50) hits
                // none; items 20-22 are skipped first.
                if (!alive[i] || (types[i] != 22 && types[i] != 21 && types[i] != 20)) {
                    if (alive[i] && types[i] < 4 && type != 50) {
                        boolean collision = false;
                        // A hit is either the shot's tip inside the bubble's circle or, for types
                        // 30 and 31, the shaft from the tip down overlapping the bubble's vertical
                        // span within one radius sideways. Each shot pops at most one bubble per
                        // frame and is freed with it.
                        if (isInRange(index, i)) {
                            collision = true;
                        } else if (type != 32 && ys[i] + heights[i] > ys[index] &&
                                   ys[i] - heights[i] < ys[index] + heights[index] &&
                                   Math.abs(xs[index] - xs[i]) < widths[i]) {
                            collision = true;
                        }

                        if (collision) {
                            alive[index] = false;
                            if (activeCount > 0) {
                                --activeCount;
                            }
                            splitBubble(i);
                            break;
                        }
                    }
                }
            }

            // A stuck type 31 shot just counts down and is freed when its timer reaches 0; brick
            // debris (50) is no shot, and moveSprite runs its timer.
            if (timers[index] != 0 && type != 50) {
                --timers[index];
                if (timers[index] == 0) {
                    alive[index] = false;
                    if (activeCount > 0) {
                        --activeCount;
                    }
                }
                return;
            }

            if (types[index] != 50) {
                int collisionY = ys[index];
                boolean collision = false;

                // A shot ends at the floorY line or at the first solid tile it crossed this frame.
                if (ys[index] < floorY) {
                    collisionY = floorY;
                    collision = true;
                } else {
                    collisionY = findTileBelow(index);
                    if (collisionY != -1) {
                        collision = true;
                    }
                }

                if (collision) {
                    // Type 32 leaves pop effect type 10 where it ends.
                    if (type == 32) {
                        spawn(xs[index], collisionY, 0, 0, 10);
                    }

                    // Type 31 sticks at the hit y for 75 frames, counted down above, and
                    // moveSprite stops moving it while the timer is nonzero; other shots are
                    // freed.
                    if (type == 31) {
                        ys[index] = collisionY;
                        timers[index] = 75;
                    } else {
                        alive[index] = false;
                        if (activeCount > 0) {
                            --activeCount;
                        }
                    }
                }
            }
        } else if (type > 19) {
            // Items, and score popups too, since 40 fails the shot test above. While airborne, a
            // landing is found by findTileBelow or by the floor line.
            if (airborne[index]) {
                boolean collision = false;
                int tileY = findTileBelow(index);

                if (tileY != -1) {
                    // A landing item is placed 1024 (8 px) above the row's top, or clamped to the
                    // floor line at 200 px.
                    ys[index] = tileY - 1024;
                    collision = true;
                } else if (ys[index] > 25600) {
                    ys[index] = 25600;
                    collision = true;
                }

                if (collision) {
                    // Each landing halves and reverses the bounce; once the halved speed rounds to
                    // 0 the item stops and airborne is cleared.
                    speedY[index] = -Math.abs(speedY[index] >> 1);
                    if (speedY[index] >> 1 == 0) {
                        speedY[index] = 0;
                        airborne[index] = false;
                    }
                }
            }
        } else if (type < 4) {
            if (intersectsPlatform(index, 0)) {
                die(index);
            }

            // die may have turned this slot into a pop effect (the shield case pops the bubble),
            // so the current type is checked again. Such a slot is swept with probeEdges in its
            // small-sprite mode, vertically first and horizontally only if that found nothing,
            // while a live bubble uses probeAround vertically and then horizontally.
            if (types[index] > 3) {
                if (!probeEdges(index, (byte) 0, false, true, true)) {
                    probeEdges(index, (byte) 1, false, true, true);
                }
            } else {
                probeAround(index, (byte) 0, true);
                probeAround(index, (byte) 1, true);
            }

            // The floor bounce keeps 13/16 of the speed, but never less than maxFallSpeeds for the
            // size. A size 0 bubble landing at 800 gets -10400 >> 4 = -650, which is raised to
            // -1001.
            if (ys[index] + heights[index] > 25600) {
                ys[index] = 25600 - heights[index];
                speedY[index] = -(speedY[index] * 13) >> 4;
                int maxSpeed = maxFallSpeeds[type];
                if (speedY[index] > -maxSpeed) {
                    speedY[index] = -maxSpeed;
                }
            }

            // Side walls at 0 and 232 px reverse speedX and put the bubble one radius inside the
            // wall.
            boolean bounced = false;
            if (speedX[index] > 0) {
                if (xs[index] + widths[index] > 29696) {
                    xs[index] = 29696 - widths[index];
                    bounced = true;
                }
            } else if (speedX[index] < 0 && xs[index] - widths[index] < 0) {
                xs[index] = widths[index];
                bounced = true;
            }

            if (bounced) {
                speedX[index] = -speedX[index];
            }
        }
    }

    /**
     * Advances one slot by one frame. The player always moves; other slots move only outside mode
     * 1.
     */
    private final void moveSprite(int index) {
        if (index == 0) {
            xs[index] += speedX[index];
            if (airborne[index]) {
                // Player gravity applies only while airborne.
                speedY[index] += 140;
            }
            ys[index] += speedY[index];
        } else if (mode != 1) {
            int type = types[index];

            // Debris lives four frames, with timers going from 0 to 3.
            if (type == 50) {
                if (timers[index] < 3) {
                    ++timers[index];
                } else {
                    alive[index] = false;
                }
            } else if (type == 40) {
                // Popups rise at their spawn speed until their 50-frame timer runs out.
                ys[index] += speedY[index];
                if (timers[index] > 0) {
                    --timers[index];
                } else {
                    alive[index] = false;
                }
            } else if (type > 29) {
                // A stuck type 31 shot stays where it is. For types 30 and 31 the height grows by
                // the distance the tip rose, so the shaft's base stays where it was fired; type 32
                // instead gains 70 upward speed each frame.
                if (type != 31 || timers[index] == 0) {
                    xs[index] += speedX[index];
                    ys[index] += speedY[index];

                    if (type != 32) {
                        heights[index] -= speedY[index];
                    } else {
                        speedY[index] -= 70;
                    }
                }
            } else if (type > 19) {
                if (airborne[index]) {
                    ys[index] += speedY[index];
                    speedY[index] += 35;
                } else {
                    ys[index] = 25600;
                }

                if (frames[index] > 0) {
                    --frames[index];
                } else {
                    alive[index] = false;
                }
            } else if (type > 9) {
                // Pop effects play their sheet once and are then freed.
                if (frames[index] < explosionSprite.frameCount - 1) {
                    ++frames[index];
                } else {
                    alive[index] = false;
                }
            } else {
                // Bubbles fly ballistically with gravity 35, with the fall speed capped at the
                // radius, e.g. 512 (4 px per frame) for size 3.
                xs[index] += speedX[index];
                ys[index] += speedY[index];
                speedY[index] += 35;
                if (speedY[index] > heights[index]) {
                    speedY[index] = heights[index];
                }
            }
        }
    }

    /**
     * Called when a bubble touches the player, and mode 2 makes the player immune. With the shield
     * (mode 3), the hit only pops the bubble and starts 75 blinking frames in mode 2. Otherwise
     * mode 1 starts with a 9-frame pause, after which update throws the player.
     */
    private final void die(int index) {
        if (mode != 2) {
            if (mode == 3) {
                mode = 2;
                timers[0] = 75;
                splitBubble(index);
            } else {
                timers[0] = 9;
                speedX[0] = 0;
                speedY[0] = 0;
                mode = 1;
                GameScreen.justEntered = true;
            }
        }
    }

    /**
     * Clears airborne on the floor line (25600 = 200 px); starts a fall when the player walks off
     * an edge with nothing within 2 px below, then resolves horizontal before vertical.
     */
    private final void applyGravity(int index) {
        if (ys[index] == 25600) {
            airborne[index] = false;
        } else if (!airborne[0] && (playerState == 2 || playerState == 1) &&
                   !probeEdges(0, (byte) 0, true, false, false)) {
            airborne[0] = true;
        }

        probeEdges(index, (byte) 1, false, true, false);
        probeEdges(index, (byte) 0, false, true, false);
    }

    /**
     * Sweeps a slot against the tile grid along one axis (direction 0 vertical, 1 horizontal) for
     * the distance it moves this frame, and returns whether a tile was found. resolve moves the
     * slot out of the tile and stops or reverses its speed. forcePhase replaces the vertical speed
     * with 256 (2 px) as a ground check. With smallSprite, used for popped bubble slots, the
     * probed point is ys + heights, the height is doubled and widths is used as the half width.
     */
    private final boolean probeEdges(int index, byte direction, boolean forcePhase,
                                      boolean resolve, boolean smallSprite) {
        int posX = xs[index];
        int posY = smallSprite ? ys[index] + heights[index] : ys[index];
        int velX = speedX[index];
        int velY = speedY[index];
        int height = smallSprite ? heights[index] << 1 >> 7 : heights[index] >> 7;
        int totalHeight = smallSprite ? heights[index] << 1 : heights[index];
        int extendedHeight = totalHeight + 128;
        int halfWidth = smallSprite ? widths[index] >> 7 : (widths[index] >> 7) >> 1;
        int leftTile = halfWidth << 7;
        int rightTile = halfWidth - 1 << 7;
        boolean collided = false;
        // For normal sprites, offsetY shortens the sideways sweep by one row at the bottom, so the
        // row pixelToRow gives for the feet is not tested sideways.
        int offsetY = smallSprite ? 0 : -1;

        if (forcePhase) {
            velY = 256;
        }

        // Without smallSprite, a slot of type 1 is not probed.
        if (types[index] != 1 || smallSprite) {
            switch (direction) {
                case 0:
                    // Upward sweeps happen only for small sprites; a rising player is not tested
                    // against tiles.
                    if (velY < 0) {
                        if (smallSprite) {
                            int topRow = map.pixelToRow((posY - totalHeight + velY) >> 7) - 1;
                            int bottomRow = map.pixelToRow(posY - totalHeight >> 7);
                            int leftCol = map.pixelToColumn(posX - leftTile >> 7);
                            int rightCol = map.pixelToColumn(posX + rightTile >> 7) + 1;

                            for (int row = bottomRow; row > topRow; --row) {
                                for (int col = leftCol; col < rightCol; ++col) {
                                    byte tile = map.tiles[row][col];
                                    // In this branch smallSprite is true, so the last clause is
                                    // false for ladder tiles and they count as hits. Only a
                                    // non-ladder tile, with ys + widths above the floor line,
                                    // moves the slot.
                                    if (tile == 0 || map.isLadderTile(tile)
                                            && (index != 0 || !aboveLadder || playerState == 4)
                                            && (!smallSprite || !map.isLadderTile(tile))) {
                                        continue;
                                    }
                                    collided = true;
                                    if (resolve) {
                                        if (smallSprite) {
                                            if (!map.isLadderTile(tile) && ys[index] + widths[index] < 25600) {
                                                ys[index] = (row * 8 << 7) + (totalHeight >> 1) + 256;
                                                speedY[index] = -speedY[index];
                                            }
                                        } else {
                                            ys[index] = row * 8 - 8 << 7;
                                            speedY[index] = 0;
                                        }

                                        // Landing on a tile clears airborne and resets types to 0
                                        // for non-bubbles.
                                        if (airborne[index] && !smallSprite) {
                                            airborne[index] = false;
                                            types[index] = 0;
                                        }
                                    }
                                    break;
                                }
                                if (collided) {
                                    break;
                                }
                            }
                        }
                    } else {
                        // Downward sweep from the feet row to the row reached by posY + velY; the
                        // loop's end row is the one named topRow.
                        int bottomRow = map.pixelToRow(posY >> 7);
                        int topRow = map.pixelToRow(posY + velY >> 7) + 1;
                        int leftCol = map.pixelToColumn(posX - leftTile >> 7);
                        int rightCol = map.pixelToColumn(posX + rightTile >> 7) + 1;

                        byte tileAtPos = map.tiles[bottomRow][map.pixelToColumn(posX >> 7)];
                        // tileBelow reads as 0 when that row is past the bottom of the map.
                        byte tileBelow = topRow >= LevelMap.mapHeight ? 0 :
                            map.tiles[topRow][map.pixelToColumn(posX >> 7)];
                        // Set when the tile below the feet is a ladder tile but the tile at the
                        // feet is not; ladder tiles then count as solid for the player, so the
                        // player can stand on top of them unless climbing down (state 4).
                        aboveLadder = map.isLadderTile(tileBelow) && !map.isLadderTile(tileAtPos);

                        for (int row = bottomRow; row < topRow; ++row) {
                            for (int col = leftCol; col < rightCol; ++col) {
                                byte tile = map.tiles[row][col];
                                // Empty tiles are skipped, and so are ladder tiles, unless the
                                // slot is the player, aboveLadder is set and the player is not in
                                // state 4.
                                if (tile == 0 || map.isLadderTile(tile)
                                        && (index != 0 || !aboveLadder || playerState == 4)
                                        && (!smallSprite || map.isLadderTile(tile))) {
                                    continue;
                                }
                                collided = true;
                                if (resolve) {
                                    // Overwritten in both branches below except when a small
                                    // sprite hits a ladder tile or is already near the floor.
                                    ys[index] = row * 8 - 8 - 1 << 7;
                                    if (smallSprite) {
                                        if (!map.isLadderTile(tile) && ys[index] + widths[index] < 25600) {
                                            ys[index] = row * 8 - 8 - (height >> 1) << 7;
                                            speedY[index] = -speedY[index];
                                        }
                                    } else {
                                        // The player's feet snap to row * 8 - 8 px with no
                                        // vertical speed; e.g. row 25 gives 192 px, which is
                                        // 24576.
                                        ys[index] = row * 8 - 8 << 7;
                                        speedY[index] = 0;
                                    }

                                    if (airborne[index] && !smallSprite) {
                                        airborne[index] = false;
                                        types[index] = 0;
                                    }
                                }
                                break;
                            }
                            if (collided) {
                                break;
                            }
                        }
                    }
                    break;
                case 1:
                    // Rightward sweep over the columns the right edge crosses and the rows from 1
                    // px above the head down to the feet; ladder tiles never block sideways. On a
                    // hit the slot's right edge is put against the column's left side, and small
                    // sprites bounce while others stop. collided is set only when resolve is true.
                    if (velX > 0) {
                        int leftCol = map.pixelToColumn(posX + rightTile >> 7);
                        int rightCol = map.pixelToColumn(posX + rightTile + velX >> 7) + 1;
                        int topRow = map.pixelToRow(posY - extendedHeight >> 7);
                        int bottomRow = map.pixelToRow(posY >> 7) + 1 + offsetY;

                        for (int col = leftCol; col < rightCol; ++col) {
                            for (int row = topRow; row < bottomRow; ++row) {
                                byte tile = map.tiles[row][col];
                                if (tile != 0 && !map.isLadderTile(tile)) {
                                    if (resolve) {
                                        xs[index] = col * 8 - halfWidth << 7;
                                        if (smallSprite) {
                                            speedX[index] = -speedX[index];
                                        } else {
                                            speedX[index] = 0;
                                        }
                                        collided = true;
                                    }
                                    break;
                                }
                            }
                            if (collided) {
                                break;
                            }
                        }
                    }

                    // The leftward sweep tests the nearest column first and puts the left edge at
                    // the column's right side, col * 8 + 8 px.
                    if (velX < 0) {
                        int leftCol = map.pixelToColumn(posX - leftTile + velX >> 7);
                        int rightCol = map.pixelToColumn(posX - leftTile >> 7) + 1;
                        int topRow = map.pixelToRow(posY - extendedHeight >> 7);
                        int bottomRow = map.pixelToRow(posY >> 7) + 1 + offsetY;

                        for (int col = rightCol - 1; col > leftCol - 1; --col) {
                            for (int row = topRow; row < bottomRow; ++row) {
                                byte tile = map.tiles[row][col];
                                if (tile != 0 && !map.isLadderTile(tile)) {
                                    if (resolve) {
                                        xs[index] = col * 8 + 8 + halfWidth << 7;
                                        if (smallSprite) {
                                            speedX[index] = -speedX[index];
                                        } else {
                                            speedX[index] = 0;
                                        }
                                        collided = true;
                                    }
                                    break;
                                }
                            }
                            if (collided) {
                                break;
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        return collided;
    }

    /**
     * Bounces a live bubble off tiles along one axis by testing three of the eight outline points
     * once each, at the current position. verticalProbe pushes the diagonal points out sideways by
     * 2 px for sizes 0 and 1 and by 1 px for larger sizes. horizontalProbe moves them 1 px
     * vertically, except for size 3.
     */
    private final boolean probeAround(int index, byte direction, boolean resolve) {
        int posX = xs[index];
        int posY = ys[index];
        int velX = speedX[index];
        int velY = speedY[index];
        int height = heights[index];
        int halfHeight = height >> 1;
        int uniformSize = 128;
        int verticalProbe = types[index] > 1 ? uniformSize : uniformSize * 2;
        int horizontalProbe = types[index] == 3 ? 0 : uniformSize;

        // Eight probe points around the bubble, clockwise from the top.
        int[] xProbe = {posX, posX + height - halfHeight + verticalProbe, posX + height,
                        posX + height - halfHeight + verticalProbe, posX,
                        posX - height + halfHeight - verticalProbe, posX - height,
                        posX - height + halfHeight - verticalProbe};
        int[] yProbe = {posY - height, posY - height + halfHeight - horizontalProbe, posY,
                        posY + height - halfHeight + horizontalProbe, posY + height,
                        posY + height - halfHeight + horizontalProbe, posY,
                        posY - height + halfHeight - horizontalProbe};

        boolean collided = false;
        int divisor;
        int startIdx = 0;

        switch (direction) {
            case 0:
                divisor = Math.abs(velY >> 7) / 8 + 1;
                int vStep = velY / divisor;

                // Returns early when velY is 0 to 15. No negative value returns here, since an
                // arithmetic shift of a negative int never reaches 0.
                if (velY >> 4 == 0) {
                    return false;
                }

                // Rising: the top, upper-left and upper-right points are tested in turn. The first
                // one in a solid non-ladder tile sets ys so that point sits at the tile row's top
                // (size 3 uses its radius directly), and speedY is reversed without loss, even
                // when resolve is false.
                if (velY < 0) {
                    int[] checkX = {0, 7, 1};
                    int[] checkY = {0, 7, 1};
                    for (int g = startIdx; g < checkX.length; ++g) {
                        int cx = xProbe[checkX[g]];
                        int cy = yProbe[checkY[g]];

                        for (int step = 0; step < 1; ++step) {
                            byte tile = map.tiles[map.pixelToRow(cy >> 7)][map.pixelToColumn(cx >> 7)];
                            if (tile != 0 && !map.isLadderTile(tile)) {
                                if (resolve) {
                                    ys[index] = (map.pixelToRow(cy >> 7) * 8 << 7) + (posY - yProbe[checkY[g]]);
                                    if (types[index] == 3) {
                                        ys[index] = (map.pixelToRow(cy >> 7) * 8 << 7) + height;
                                    }
                                }
                                speedY[index] = -speedY[index];
                                collided = true;
                                break;
                            }
                            cy -= vStep;
                        }
                        if (collided) {
                            break;
                        }
                    }
                } else if (velY > 0) {
                    // Falling: the bottom, lower-left and lower-right points are tested. The hit
                    // point is put at row * 8 - 8 px and the speed reversed, keeping 13/16, so 800
                    // becomes -650.
                    int[] checkX = {4, 5, 3};
                    int[] checkY = {4, 5, 3};
                    for (int g = startIdx; g < checkX.length; ++g) {
                        int cx = xProbe[checkX[g]];
                        int cy = yProbe[checkY[g]];

                        for (int step = 0; step < 1; ++step) {
                            byte tile = map.tiles[map.pixelToRow(cy >> 7)][map.pixelToColumn(cx >> 7)];
                            if (tile != 0 && !map.isLadderTile(tile)) {
                                if (resolve) {
                                    ys[index] = (map.pixelToRow(cy >> 7) * 8 - 8 << 7) - (yProbe[checkY[g]] - posY);
                                }
                                speedY[index] = -(speedY[index] * 13) >> 4;
                                collided = true;
                                break;
                            }
                            cy -= velY / divisor;
                        }
                        if (collided) {
                            break;
                        }
                    }
                }
                break;
            case 1:
                divisor = velX / (Math.abs(velX >> 7) / 8 + 1);

                if (velX >> 4 == 0) {
                    return false;
                }

                // Moving right tests the right, upper-right and lower-right points and puts the
                // hit point on the column's left side. Moving left uses the left-hand points and
                // the column's right side. Either way speedX is reversed without loss.
                if (velX > 0) {
                    int[] checkX = {2, 1, 3};
                    int[] checkY = {2, 1, 3};
                    for (int g = startIdx; g < checkX.length; ++g) {
                        int cx = xProbe[checkX[g]];
                        int cy = yProbe[checkY[g]];

                        for (int step = 0; step < 1; ++step) {
                            byte tile = map.tiles[map.pixelToRow(cy >> 7)][map.pixelToColumn(cx >> 7)];
                            if (tile != 0 && !map.isLadderTile(tile)) {
                                if (resolve) {
                                    xs[index] = (map.pixelToColumn(cx >> 7) * 8 << 7) - (xProbe[checkX[g]] - posX);
                                }
                                collided = true;
                                speedX[index] = -speedX[index];
                                break;
                            }
                            cx -= divisor;
                        }
                        if (collided) {
                            break;
                        }
                    }
                } else if (velX < 0) {
                    int[] checkX = {6, 7, 5};
                    int[] checkY = {6, 7, 5};
                    for (int g = startIdx; g < checkX.length; ++g) {
                        int cx = xProbe[checkX[g]];
                        int cy = yProbe[checkY[g]];

                        for (int step = 0; step < 1; ++step) {
                            byte tile = map.tiles[map.pixelToRow(cy >> 7)][map.pixelToColumn(cx >> 7)];
                            if (tile != 0 && !map.isLadderTile(tile)) {
                                if (resolve) {
                                    xs[index] = (map.pixelToColumn(cx >> 7) * 8 + 8 << 7) + (posX - xProbe[checkX[g]]);
                                }
                                collided = true;
                                speedX[index] = -speedX[index];
                                break;
                            }
                            cx -= divisor;
                        }
                        if (collided) {
                            break;
                        }
                    }
                }
                break;
            default:
                break;
        }

        return collided;
    }

    /**
     * Looks for a ladder for climbing up (direction 3) or down (direction 4), reading the tiles at
     * the feet, 2 px below them and at mid-height. On a match it centres the player on the ladder,
     * sets onLedge when the mid-height tile is not a ladder, and returns true.
     */
    public final boolean checkLadder(byte direction) {
        int row1 = map.pixelToRow(ys[0] >> 7);
        int row2 = map.pixelToRow((ys[0] >> 7) + 2);
        int row3 = map.pixelToRow((ys[0] - (heights[0] >> 1)) >> 7);
        int col = map.pixelToColumn(xs[0] >> 7);
        byte tile1 = map.tiles[row1][col];
        byte tile2 = map.tiles[row2][col];
        byte tile3 = map.tiles[row3][col];

        if (direction == 3) {
            if (map.isLadderTile(tile1)) {
                snapToColumn(row1, col);
                onLedge = !map.isLadderTile(tile3);
                return true;
            }
            // With no ladder at the feet, an upward move loses its vertical speed.
            if (playerState == 3) {
                speedY[0] = 0;
            }
        } else if (direction == 4 && map.isLadderTile(tile2)) {
            snapToColumn(row2, col);
            onLedge = !map.isLadderTile(tile3);
            return true;
        }
        return false;
    }

    /**
     * Centres the player between ladder columns. If both neighbours are ladders, the player stays
     * on col; if only the right one is, it moves one column right; if only the left one is, it
     * moves one column left; with no ladder neighbour xs is left alone. col needs a column on each
     * side, since col - 1 and col + 1 are read without a check.
     */
    private final void snapToColumn(int row, int col) {
        byte rightTile = map.tiles[row][col + 1];
        byte leftTile = map.tiles[row][col - 1];
        boolean rightLadder = map.isLadderTile(rightTile);
        boolean leftLadder = map.isLadderTile(leftTile);

        if (leftLadder && rightLadder) {
            xs[0] = col * 8 + 4 << 7;
        } else if (!leftLadder && rightLadder) {
            xs[0] = (col + 1) * 8 + 4 << 7;
        } else if (leftLadder && !rightLadder) {
            xs[0] = (col - 1) * 8 + 4 << 7;
        }
    }
}
