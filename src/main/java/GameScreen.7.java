import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseCanvas implements ActionConstants, Drawable, AttackTable, Renderable, Actionable, LevelConstants {

    public  GameState gameState;
    public  int   rate           = 20;
    public  Sprite[] fontSprites;
    public  byte  screenState    = -3;
    public  byte  prevScreenState = screenState;
    public  byte  subState       = 0;
    public  Random random;
    public  short cursor2        = 0;
    public  short cursor1        = 0;
    public  int   cursorPos      = 0;
    public  int   blinkCounter   = 0;
    public  int   counter;
    public  String alphabet      = "_ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    public  StringBuffer editBuffer;
    public        String[] labels;
    public        byte messageTimer   = 0;
    public  boolean finished;
    public  byte    stateFlag;
    public  Level   level;
    public  boolean dirty;
    public  int     action;
    public  boolean hasMoves;
    public  boolean ready;
    public  int     selectedItem;
    public  int     itemCount;
    public  int     itemOffset;
    public  long    startTime;
    public  long    lastTime;
    public  int     command      = -1;
    public  boolean soundReady   = false;
    public  short   lastHitIndex = -1;
    public  byte    cameraMode   = 4;
    public  int     playerX      = 0;
    public  int     playerY      = 0;
    public  byte    animFrame2   = 0;
    public  byte    animSpeed2   = 0;
    public  boolean isLoading    = false;
    public  byte    dashCharge   = 0;
    public  byte    dashCooldown = 0;
    public  int     anim         = 0;
    public  int     animCount    = 0;
    public  boolean hasTarget    = false;
    public  short   activeIndex  = -1;
    public  short   actorCount   = 0;
    public    byte[]    dropTable;
    public    int       queueHead   = 0;
    public    int       queueTail   = 0;
    public    int       clipRight   = 0;
    public    int       clipBottom  = 0;
    public    int       cameraX2    = 0;
    public    int       cameraY2    = 0;
    public    int       localX      = 0;
    public    int       localY      = 0;
	public	  int mode = 1;

    public Graphics graphics;
    public Camera buffer;

    public static byte LINE_SPACING = 15;

    public int     lastLoad      = 0;
    public int[][] cellData      = new int[30][4];
    public byte    flag          = 0;
    public String currentText = null;

    public Sprite[] bossItems;

    public int[] freeSlots;

    public int[][] commandSlots;

    public int lastLine;

    public short[][] cells;

    /**
     * Appends one 14-field unit row at actorCount and advances it. There is no bounds check, so
     * actorCount must stay below cells.length. Int arguments are narrowed to short, so values
     * beyond ±32767 wrap.
     */
    private void addUnit(int x, int y, byte kind, byte band, byte frame, byte speed,
                          byte dir, byte timer, short health, int animId, int targetX, int targetY,
                          byte team) {
        cells[actorCount][0] = (short) x;
        cells[actorCount][1] = (short) y;
        cells[actorCount][2] = 0;
        cells[actorCount][3] = kind;
        cells[actorCount][4] = band;
        cells[actorCount][5] = frame;
        cells[actorCount][6] = speed;
        cells[actorCount][7] = dir;
        cells[actorCount][8] = timer;
        cells[actorCount][9] = health;
        cells[actorCount][10] = (short) animId;
        cells[actorCount][11] = (short) targetX;
        cells[actorCount][12] = (short) targetY;
        cells[actorCount][13] = team;
        actorCount++;
    }

	public int canvasHeight;

    public short lastActor = -1;

    /**
     * Appends a copy of unit index at the end of cells. Field 2 is not copied; the new row always
     * starts with field 2 at 0.
     */
    private void copyUnit(int index) {
        // lastActor keeps the highest index ever passed in, even for rows that are then skipped.
        if (lastActor < index) {
            lastActor = (short) index;
        }
        // A row whose x is -1 is not copied.
        if (cells[index][0] == -1) {
            return;
        }
        // If canvasHeight pointed at this row, it moves to the copy, which lands at the current
        // actorCount.
        if (index == canvasHeight) {
            canvasHeight = actorCount;
        }
        addUnit(cells[index][0], cells[index][1], (byte) cells[index][3],
                 (byte) cells[index][4], (byte) cells[index][5], (byte) cells[index][6],
                 (byte) cells[index][7], (byte) cells[index][8], cells[index][9],
                 cells[index][10], cells[index][11], cells[index][12],
                 (byte) cells[index][13]);
    }

    /**
     * Word-wraps text msgId to maxWidth pixels and draws maxLines lines, starting at scroll offset
     * cursorPos. maxWidth must be nonzero because it is a divisor.
     */
    private void drawWrappedText(
            Graphics g, int msgId, int maxWidth, int maxLines, int yPos, int justifyType) {
        String msg;
        if (screenState == 50) {
            msg = readText(msgId);
        } else {
            msg = getText(msgId);
        }
        setFont(fontSprites);
        // From here on maxLines is the offset of the last visible line, not a count.
        --maxLines;
        int fillWidth;
        byte align = 20;
        int line = -1;
        char[] textChars = msg.toCharArray();
        final int length = msg.length();
        // '2' is the char value 50, so the size is length*7/maxWidth + 50. For example, 140 chars
        // at width 196 gives 5 + 50 = 55 entries. lineEnds[0] = -1 lets line 0 start at index 0.
        final int[] lineEnds = new int[length * 7 / maxWidth + '2'];
        final int[] lineWidths = new int[lineEnds.length - 1];
        lineEnds[0] = -1;
        resetText();
        if (justifyType == -1) {
            justifyType = 104;
            align = 17;
        }
        // fillWidth ends up as the width of the separator, a space or '^', or of the final
        // character. That separator width is added between words that share a line.
        for (int i = 0, wordWidth = 0; i < length; i++) {
            fillWidth = charWidth(textChars[i]);
            if (textChars[i] != ' ' && textChars[i] != '^') {
                wordWidth += fillWidth;
            }
            if (i == length - 1 || textChars[i] == ' ' || textChars[i] == '^') {
                // A word moves to a new line when the current width plus the separator plus the
                // word would pass maxWidth. The first word always opens line 0.
                if ((line == -1 || (lineWidths[line] + wordWidth + fillWidth > maxWidth))) {
                    ++line;
                } else {
                    lineWidths[line] += fillWidth;
                }
                lineWidths[line] += wordWidth;
                // lineEnds[k+1] holds the separator index, so substring() drops it. The last
                // character is kept by using i + 1.
                lineEnds[line + 1] = (i == length - 1 ? (i + 1) : i);
                wordWidth = 0;
                // '^' forces a break: the next word starts on a fresh line with width 0.
                if (textChars[i] == '^') {
                    textChars[i] = ' ';
                    ++line;
                }
            }
        }
		lastLine = line;
        StringBuffer stringBuffer = new StringBuffer(0);
        if (cursorPos < 0) {
            cursorPos = 0;
        }
        // Clamps the scroll to [0, line - maxLines]. For example, 10 lines (line 9) with 4 visible
        // gives maxLines 3 and a largest cursorPos of 6, which shows lines 6..9. Text that fits
        // resets the scroll to 0.
        if (line > maxLines) {
            if (cursorPos >= line - maxLines) {
                cursorPos = line - maxLines;
            }
        } else {
            cursorPos = 0;
        }
        for (int j = cursorPos; j <= cursorPos + maxLines; ++j) {
            if (j < line + 1 && j > -1) {
                stringBuffer.setLength(0);
                stringBuffer.insert(0,
                        msg.substring(lineEnds[j] + 1, lineEnds[j + 1]));
                if (stringBuffer.length() > 0) {
                    // Leading '~' and '`' markers are stripped before drawing, in that order.
                    if (stringBuffer.charAt(0) == '~') {
                        stringBuffer = stringBuffer.deleteCharAt(0);
                    }
                    if (stringBuffer.charAt(0) == '`') {
                        stringBuffer = stringBuffer.deleteCharAt(0);
                    }
                    // On screen 5, a '`' at index 1 is removed and the MIDlet-Version application
                    // property is appended to that line.
                    if (screenState == 5 && stringBuffer.charAt(1) == '`') {
                        stringBuffer = stringBuffer.deleteCharAt(1);
                        stringBuffer.append(
                                super.midlet.getAppProperty("MIDlet-Version"));
                    }
                    drawString(g, stringBuffer, justifyType,
                                (yPos + (j - cursorPos) * LINE_SPACING),
                            align);
                }
            }
        }
        // Scroll arrows: the one at 104 shows when lines remain below, the one at 94 when lines
        // are hidden above.
        if (dirty && (!finished || screenState != 50)) {
            if (cursorPos < line - maxLines) {
                drawArrow(g, 2, 104, 197);
            }
            if (cursorPos > 0) {
                drawArrow(g, 0, 94, 197);
            }
        }
    }

    /**
     * Same wrapping as drawWrappedText, but it scrolls with lastLoad and xPos is the vertical
     * start. With setText false it reuses currentText, so an earlier call must have set it.
     */
    private void drawWrappedMessage(
            Graphics g, int msgId, int maxWidth, int maxLines, int xPos, int justifyType, boolean setText) {
        // Message 601 starts 25 pixels higher and gets text 355 + storyIndex appended.
        xPos -= ((msgId == 601) ? 25 : 0);
        if (setText) {
            currentText = readText(msgId);
            if (msgId == 601) {
                currentText = new StringBuffer(String.valueOf(readText(
                        msgId))).append(
                        readText(355 + gameState.storyIndex)).toString();
            }
        }
        --maxLines;
        int fillWidth;
        byte align = 20;
        int line = -1;
        char[] textChars = currentText.toCharArray();
        setFont(fontSprites);
        final int length = currentText.length();
        final int[] lineEnds = new int[length * 7 / maxWidth + '2'];
        final int[] lineWidths = new int[lineEnds.length - 1];
        lineEnds[0] = -1;
        resetText();
        if (justifyType == -1) {
            justifyType = 104;
            align = 17;
        }
        for (int i = 0, wordWidth = 0; i < length; ++i) {
            fillWidth = charWidth(textChars[i]);
            if (textChars[i] != ' ' && textChars[i] != '^') {
                wordWidth += fillWidth;
            }
            if (i == length - 1 || textChars[i] == ' ' || textChars[i] == '^') {
                if ((line == -1 || (lineWidths[line] + wordWidth + fillWidth > maxWidth))) {
                    ++line;
                } else {
                    lineWidths[line] += fillWidth;
                }
                lineWidths[line] += wordWidth;
                lineEnds[line + 1] = (i == length - 1 ? (i + 1) : i);
                wordWidth = 0;
                if (textChars[i] == '^') {
                    textChars[i] = ' ';
                    ++line;
                }
            }
        }
        lastLine = line;
        StringBuffer stringBuffer = new StringBuffer(0);
        if (lastLoad < 0) {
            lastLoad = 0;
        }
        if (line > maxLines) {
            if (lastLoad >= line - maxLines) {
                lastLoad = line - maxLines;
            }
        } else {
            lastLoad = 0;
        }
        for (int l = lastLoad; l <= lastLoad + maxLines; ++l) {
            if (l < line + 1 && l > -1) {
                stringBuffer.setLength(0);
                stringBuffer.insert(0,
                        currentText.substring(lineEnds[l] + 1, lineEnds[l + 1]));
                drawString(g, stringBuffer, justifyType,
                                (xPos + (l - lastLoad) * LINE_SPACING),
                            align);
            }
        }
    }

    /**
     * Builds 16 command slots of 15 ints each and a 16-entry ring of free slot numbers. Field 0 =
     * 0 marks a slot as empty.
     */
    private void initCommandQueue() {
        commandSlots = null;
        freeSlots = null;
        commandSlots = new int[16][15];
        freeSlots = new int[16];
        queueHead = queueTail = 0;
        for (int i = 0; i < 16; ++i) {
            freeSlots[i] = i;
        }
        for (byte b = 0; b < 16; b++) {
            commandSlots[b][0] = 0;
        }
    }

    // Takes a free slot from the 16-entry ring of command slots and fills it.
    private void enqueueCommand(int kind, int arg1, int arg2,
                                 int x, int y, int dir,
                                 int damage, int startFrame,
                                 int animDuration, int prevFrame,
                                 int nextFrame, int targetId,
                                 int low, int high, int spawnType) {
        int slot;
        int[] entry;
        // queueHead counts allocations and queueTail counts releases; both index the ring through
        // & 0xf. A gap of 16 means no slot is free, and the command is dropped without notice.
        if (queueHead >= queueTail + 16) {
            return;
        }
        slot = freeSlots[queueHead & 0xf];
        queueHead++;
        entry = commandSlots[slot];

        entry[0] = kind;
        entry[1] = arg1;
        entry[2] = arg2;
        entry[3] = x;
        entry[4] = y;
        entry[5] = dir;
        entry[6] = damage;
        // Field 7 is written three times: 0, then targetId, then for kinds 1 and 2 the dash
        // counter. The last write wins.
        entry[7] = 0;
        entry[10] = startFrame;
        entry[11] = animDuration;
        entry[8] = prevFrame;
        entry[9] = nextFrame;
        entry[7] = targetId;
        entry[12] = low;
        entry[13] = high;
        entry[14] = spawnType;

        if (kind == 1) {
            entry[1] = arg2;
            entry[6] = x;
            entry[7] = dashCharge;
            // The post-increment gives each queued kind-1 command its own animation id: 25, 26,
            // and so on. clearCommands resets the counter.
            startAnimation(25 + dashCharge++, 9216,
                          27 + AttackTable.ATTACKS[animFrame2][2]);
        } else if (kind == 2) {
            entry[7] = dashCooldown;
            startAnimation(50 + dashCooldown++, 9216,
                          23 + AttackTable.ATTACKS[animFrame2][2]);
        } else if (kind == 22) {
            addHistory((byte) slot);
            if (!isLoading && gameState.phase == 2) {
                // arg2 and x are fixed point with 8 fraction bits, so >> 8 gives pixels; 5120
                // becomes 20. activeIndex fits in a byte because slots are 0..15.
                if (animSpeed2 == 0 && isPointVisible(arg2 >> 8, x >> 8, 10, 10)) {
                    isLoading = true;
                    activeIndex = (byte) slot;
                    anim = arg2 >> 8;
                    animCount = x >> 8;
                    hasTarget = true;
                }
            }
        }
    }

    /**
     * Fields not written here keep whatever the slot's previous user stored. targetY goes to field
     * 1 and targetX to field 3.
     */
    public final void enqueueAttack(int weaponId, int speed, int targetX, int targetY,
                                    int duration, int delay) {
        int slot;
        int[] entry;
        if (queueHead >= queueTail + 16) {
            return;
        }
        slot = freeSlots[queueHead & 0xf];
        queueHead++;
        entry = commandSlots[slot];
        entry[0] = weaponId;
        entry[2] = speed;
        entry[3] = targetX;
        entry[1] = targetY;
        entry[9] = duration;
        entry[5] = delay;
    }

    public final void enqueueStep(int weaponId, int speed, int targetX,
                                   int targetY) {
        int[] entry;
        int slot;
        if (queueHead >= queueTail + 16) {
            return;
        }
        slot = freeSlots[queueHead & 0xf];
        entry = commandSlots[slot];
        queueHead++;
        entry[0] = weaponId;
        entry[2] = speed;
        entry[3] = targetX;
        entry[1] = targetY;
    }

    /**
     * slot must be in use. Releasing a slot twice puts it in the ring twice, and two commands
     * would then share it.
     */
    public final void releaseCommand(int slot) {
        commandSlots[slot][0] = 0;
        freeSlots[queueTail++ & 0xf] = slot;
    }

    /**
     * Needs initCommandQueue to have run. Also restarts the dash animation ids at 25 and 50.
     */
    public final void clearCommands() {
        queueHead = 0;
        queueTail = 0;
        for (int i = 0; i < 16; ++i) {
            freeSlots[i] = i;
            commandSlots[i][0] = 0;
        }
        dashCharge = 0;
        dashCooldown = 0;
    }

	/**
	 * Damages every live enemy whose bounds overlap the rectangle and that castRay does not report
	 * as blocked. The ray starts at (x2 + 25, y2 + 25). Enemies are visited through dropTable, and
	 * skipId is excluded.
	 */
	public final void damageUnitsAt(int skipId, int x2, int y2, int width, int height, int damage) {
        int[] bounds;
        byte i;
		byte k;
        for (bounds = new int[4], k = 0; k < gameState.enemyCount; k++) {
            i = dropTable[k];
            if (skipId != i && level.enemies[i][4] != 0) {
                getBounds(frames[ActionConstants.SPRITE_SETS[level.enemies[i][0]]],
                              (75 + i), level.enemies[i][2], level.enemies[i][3], 0, bounds);
                if (rectsOverlap(bounds[0], bounds[1], bounds[2], bounds[3],
                                             x2, y2, width, height) && !castRay(x2 + 25, y2 + 25, level.enemies[i][2],
                                                       level.enemies[i][3], 4, 1)) {
					hitEnemy((int) i, damage);
                }
            }
        }
        // With skipId -1 the player is never checked.
        if (skipId != -1) {
            getBounds(frames[0], 0, playerX >> 8, playerY >> 8, 0, bounds);
            if (rectsOverlap(bounds[0], bounds[1], bounds[2], bounds[3], x2, y2, width,
                                         height) && !castRay(x2 + 25, y2 + 25, playerX >> 8, playerY >> 8, 4, 1)) {
				takeDamage(LevelConstants.DAMAGE_VALUES[3]);
            }
        }
    }

    /**
     * Returns true for the first unit, in unitIndices order, whose box edge is crossed by the
     * segment (x1,y1)-(x2,y2), given in fixed point. When nothing is hit it returns hit, which is
     * always false.
     */
    public final boolean canHitUnit(int x1, int y1, int x2, int y2,
                                        int weaponId, int direction, int minX, int minY) {
        int left;
        int top;
        int width;
        int height;
        left = x2 >> 8;
        if (x1 < x2) {
            left = x1 >> 8;
        }
        top = y2 >> 8;
        if (y1 < y2) {
            top = y1 >> 8;
        }
        width = Math.abs(x1 - x2) >> 8;
        height = Math.abs(y1 - y2) >> 8;
        // A purely horizontal or vertical segment would give a zero-size box and never overlap. 5
        // pixels is the floor.
        if (width == 0) {
            width = 5;
        }
        if (height == 0) {
            height = 5;
        }
        int index = 0;
        boolean hit = false;
        for (byte i = 0; i < gameState.unitCount; i++) {
		index = gameState.unitIndices[i];
            // Units are skipped when team is -100, kind is below 11, field 2 is 1, or kind is 11
            // with field 2 equal to 6.
            if (cells[index][13] != -100 && cells[index][3] >= 11 && cells[index][2] != 1 && (cells[index][3] != 11 || cells[index][2] != 6)) {
					if (mode != 2 || weaponId != 22 || cells[index][3] != 18) {
						int skip = 0;
					int teamOffset = 0;

                // Units on the far side of minX or minY for the given direction are culled. Team
                // -101 has its box raised 30 pixels, in directions 0 and 1 only.
                switch (direction) {
                    case 0:
                        if (cells[index][0] > minX) {
                            skip = 1;
                        }
                        if (cells[index][13] == -101) {
                            teamOffset = -30;
                        }
                        break;
                    case 1:
                        if (cells[index][0] < minX) {
                            skip = 1;
                        }
                        if (cells[index][13] == -101) {
                            teamOffset = -30;
                        }
                        break;
                    case 2:
                        if (cells[index][1] < minY) {
                            skip = 1;
                        }
                        break;
                    case 3:
                        if (cells[index][1] > minY) {
                            skip = 1;
                        }
                        break;
                }

                if (skip == 0) {
                    final short[] rect = new short[10];
                    getFrameRect(rect, getFrameOffset(cells[index][10]),
                                cells[index][5], 0);
                    // When rect[4] is 4, the alternate box in rect[5..8] is used.
                    if (rect[4] == 4) {
                        rect[0] = rect[5];
                        rect[1] = rect[6];
                        rect[2] = rect[7];
                        rect[3] = rect[8];
                    }
                    rect[0] += cells[index][0];
                    rect[1] += cells[index][1];
                    // For direction 3, a box top within 60 pixels of the player is moved to 70
                    // pixels above the player.
                    if (direction == 3 && rect[1] > (playerY >> 8) - 60) {
                        rect[1] = (short) ((playerY >> 8) - 70);
                    }
                    if (rectsOverlap(rect[0], rect[1], rect[2], rect[3], left,
                                     top, width, height)) {
                        // The team offset is applied after the broad overlap test but before the
                        // edge tests.
                        rect[1] += teamOffset;
                        // A segment lying wholly inside the box crosses no edge, so it is not a
                        // hit.
                        if (!(segmentsCross(rect[0], rect[1], rect[0],
                                                  rect[1] + rect[3], x1 >> 8, y1 >> 8, x2 >> 8,
                                                  y2 >> 8) || segmentsCross(rect[0] + rect[2], rect[1],
                                                                    rect[0] + rect[2], rect[1] + rect[3], x1 >> 8,
                                                                    y1 >> 8, x2 >> 8, y2 >> 8) || segmentsCross(
                                    rect[0], rect[1], rect[0] + rect[2], rect[1], x1 >> 8,
                                    y1 >> 8, x2 >> 8,
                                    y2 >> 8) || segmentsCross(rect[0], rect[1] + rect[3],
                                                                    rect[0] + rect[2], rect[1] + rect[3], x1 >> 8,
                                                                    y1 >> 8, x2 >> 8, y2 >> 8))) {
                            continue;
                        }
                        // lastHitIndex only changes while soundReady is false.
                        if (!soundReady) {
                            lastHitIndex = (short) index;
                        }
                        gameState.hitUnit = index;
                        return true;
                    }
                }
                }
            }

        }

        return hit;
    }

    // Segment intersection test using the sign of each endpoint against the other segment's line.
    public final boolean segmentsCross(int x1, int y1, int x2, int y2,
                                           int x3, int y3, int x4, int y4) {
        int dy1 = y2 - y1;
        int dx1 = x1 - x2;
        int k1 = x2 * y1 - x1 * y2;
        int side1 = dy1 * x3 + dx1 * y3 + k1;
        int side2 = dy1 * x4 + dx1 * y4 + k1;
        if (side1 != 0 && side2 != 0 && sameSign(side1, side2)) {
            return false;
        }
        int dy2 = y4 - y3;
        int dx2 = x3 - x4;
        int k2 = x4 * y3 - x3 * y4;
        int side3 = dy2 * x1 + dx2 * y1 + k2;
        int side4 = dy2 * x2 + dx2 * y2 + k2;
        if (side3 != 0 && side4 != 0 && sameSign(side3, side4)) {
            return false;
        }
        final int cross;
        if ((cross = dy1 * dx2 - dy2 * dx1) == 0) {
            return false;
        }
        return true;
    }

    private boolean sameSign(int n, int other) {
        return signOf(n) == signOf(other);
    }

    private static int signOf(int n) {
        return (n < 0) ? -1 : ((n > 0) ? 1 : 0);
    }

	public byte dimmer = 50;

    /**
     * Moves the scroll toward its target by up to 4 pixels in X and cameraMode pixels in Y per
     * call, without overshoot: 10 toward 12 gives 14, clamped to 12. A cameraMode of 0 stops Y.
     */
    public final void stepScrollTowardTarget() {
        if (gameState.scrollX != gameState.targetScrollX) {
            if (gameState.scrollX < gameState.targetScrollX) {
                gameState.scrollX += 4;
                if (gameState.scrollX > gameState.targetScrollX) {
                    gameState.scrollX = gameState.targetScrollX;
                }
            } else if (gameState.scrollX > gameState.targetScrollX) {
                gameState.scrollX -= 4;
                if (gameState.scrollX < gameState.targetScrollX) {
                    gameState.scrollX = gameState.targetScrollX;
                }
            }
        }
        if (gameState.scrollY != gameState.targetScrollY) {
            if (gameState.scrollY < gameState.targetScrollY) {
                gameState.scrollY += cameraMode;
                if (gameState.scrollY > gameState.targetScrollY) {
                    gameState.scrollY = gameState.targetScrollY;
                }
            } else if (gameState.scrollY > gameState.targetScrollY) {
                gameState.scrollY -= cameraMode;
                if (gameState.scrollY < gameState.targetScrollY) {
                    gameState.scrollY = gameState.targetScrollY;
                }
            }
        }
        updateView2();
    }

    public short minX = 0;
    public short minY = 0;

    /**
     * Places the 208×208 view over the player: player pixels minus scroll. It is clamped to
     * clipRight and clipBottom, while cameraRule can raise the minimum or pull in the far edge.
     * minX and minY are reset at every call, so a rule lasts only one frame.
     */
    public final void updateView2() {
        minX = 0;
        minY = 0;
			final int CAM_W = 208;
			final int CAM_H = 208;
			final int TOP_BORDER = 150;

        localX = (playerX >> 8) - gameState.scrollX;
        localY = (playerY >> 8) - gameState.scrollY;
        int adjBottom = clipBottom;
        int adjLeft = clipRight;
        switch (gameState.cameraRule) {
            default:
                break;
            case 0:
                if ((isInsideRect(gameState.boundX, gameState.boundY, localX, localY, CAM_W, CAM_H) || isInsideRect(gameState.boundX, gameState.boundY + TOP_BORDER, localX, localY, CAM_W, CAM_H)) && localX < gameState.boundX) {
                    minX = gameState.boundX;
                    break;
                }
                break;
            case 1:
                if ((isInsideRect(gameState.boundX, gameState.boundY, localX, localY, CAM_W, CAM_H) || isInsideRect(gameState.boundX + TOP_BORDER, gameState.boundY, localX, localY, CAM_W, CAM_H)) && localY < gameState.boundY) {
                    minY = gameState.boundY;
                    break;
                }
                break;
            case 3:
                if ((isInsideRect(gameState.boundX, gameState.boundY, localX, localY, CAM_W, CAM_H) || isInsideRect(gameState.boundX, gameState.boundY + TOP_BORDER, localX, localY, CAM_W, CAM_H)) && gameState.boundX > localX && gameState.boundX < localX + CAM_W) {
                    adjLeft = gameState.boundX;
                    break;
                }
                break;
            case 4:
                if ((isInsideRect(gameState.boundX, gameState.boundY, localX, localY, CAM_W, CAM_H) || isInsideRect(gameState.boundX + TOP_BORDER, gameState.boundY, localX, localY, CAM_W, CAM_H)) && gameState.boundY > localY && gameState.boundY < localY + CAM_H) {
                    adjBottom = gameState.boundY;
                    break;
                }
                break;
            case 6:
                if (isInsideRect(gameState.boundX, gameState.boundY, localX, localY, CAM_W, CAM_H)) {
                    if (localX < gameState.boundX) {
                        minX = gameState.boundX;
                    }
                    if (gameState.boundY > localY && gameState.boundY < localY + CAM_H) {
                        adjBottom = gameState.boundY;
                        break;
                    }
                    break;
                }
                break;
            case 8:
                if (gameState.boundY > localY && gameState.boundY < localY + CAM_H) {
                    adjBottom = gameState.boundY;
                    break;
                }
                break;
            case 9:
                if (localX < gameState.boundX) {
                    minX = gameState.boundX;
                    break;
                }
                break;
            case 10:
                if (localY < gameState.boundY) {
                    minY = gameState.boundY;
                    break;
                }
                break;
        }
        // The minimum is applied last, so it wins over the far edge. With clipBottom 300 and
        // localY 150, localY becomes 92; if minY is 100, it becomes 100.
        if (localY < minY) {
            localY = minY;
        } else if (localY + CAM_H > adjBottom) {
            localY = adjBottom - CAM_H;
            if (localY < minY) {
                localY = minY;
            }
        }
        if (localX < minX) {
            localX = minX;
        } else if (localX + CAM_W > adjLeft) {
            localX = adjLeft - CAM_W;
            if (localX < minX) {
                localX = minX;
            }
        }
        buffer.setPosition(cameraX2 = localX, cameraY2 = localY);
    }

    /**
     * Only mode 1 draws effects. At most flag entries of cellData, which has 30 rows, are drawn,
     * culled by a 150×260 area starting 60 pixels above each point.
     */
    private void drawEffects() {
        switch (mode) {
            case 1:
                for (byte b = 0; b < flag; b++) {
                    if (overlapsView(cellData[b][0], cellData[b][1] - 60, 150, 260)) {
                        drawSprite(graphics, bossItems, 14336, cellData[b][2],
                                      cellData[b][0] - cameraX2,
                                      cellData[b][1] - cameraY2, 0);
                    }
                }
                break;
            default:
                break;
        }
    }

	public Sprite[][] frames;

    private void drawInputField(Graphics graphics) {
			final int X_CENTER = 104;
			final int Y_SPACING = 12;

        if (messageTimer > 0) {
            --messageTimer;
            final String text = getText(222);
            final int length;
            // Text 222 is split after 15 characters onto two lines, 12 pixels apart.
            if ((length = text.length()) > 15) {
                drawString(graphics, text.substring(0, 15), X_CENTER, 30, 17);
                drawString(graphics, text.substring(15, length),
                              X_CENTER, 30 + Y_SPACING, 17);
            }
        }
        drawString(graphics, getText(221), X_CENTER, baseY2 - 55, 17);
        drawString(graphics, getText(567), 94, 158, 17);
        for (int i = 0; i < editBuffer.length(); ++i) {
            if (i != counter) {
                drawCenteredText(graphics,
                          ("" + editBuffer.charAt(i)),
                                 82 + i * 11,
                         baseY2, 17);
            }
            // The character at counter blinks: it is drawn while bit 2 of blinkCounter is clear, 4
            // counts on and 4 off. Characters are spaced 11 pixels apart from x = 82.
            if ((blinkCounter & 0x4) == 0x0) {
                drawCenteredText(
                          graphics,
                          ("" + editBuffer.charAt(counter)),
                                 82 + counter * 11, baseY2, 17);
            }
        }
        refreshFrame();
    }

    private void drawCenteredText(Graphics graphics, String text, int x, int y,
                                     int align) {
        setFont(fontSprites);
        drawString(graphics, text, x, y, align);
    }

    public final void refreshFrame() {
        repaintScreen();
    }

    public final void refreshScreen() {
        repaintScreen();
    }
    private boolean isFireHeld() {
        return isKeyPressed((byte) 10);
    }

    public final boolean isBackHeld() {
        return isKeyPressed((byte) 18) || isKeyPressed((byte) 1);
    }

    private boolean isConfirmHeld() {
        return isKeyPressed((byte) 21) || isKeyPressed((byte) 8);
    }

    private boolean isUpHeld() {
        return isKeyPressed((byte) 2);
    }

    private boolean isDownHeld() {
        return isKeyPressed((byte) 5);
    }

    private boolean isMenuHeld() {
        return isKeyPressed((byte) 27);
    }

    private boolean isHelpHeld() {
        return isKeyPressed((byte) 29);
    }

    private boolean isSelectHeld() {
        return isKeyPressed((byte) 8);
    }

	public short baseY2 = 0;

    public short firstItem = 0;

    private void drawMenuItems(Graphics g) {
        if (messageTimer > 0) {
            --messageTimer;
            drawString(g, "" + getText(220), 104, 124, 17);
            refreshScreen();
        }
        for (int i = 0; i < labels.length; ++i) {
            if (i == cursor2) {
                g.setColor(14069323);
                g.drawRect(5, baseY2 + (i - firstItem) * 15
                 - 1, 198, 10);
            }
            // Null or single-space labels show text 219 instead.
            if (labels[i] == null || labels[i].equals(new String(" "))) {
                drawString(g, getText(219), 104,
                         baseY2 + i * 15, 17);
            } else {
                drawString(g, "" + labels[i], 104,
                         baseY2 + i * 15, 17);
            }
        }
    }

}
