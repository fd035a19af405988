public final class GameScreen extends BaseCanvas implements ActionConstants, Drawable, AttackTable, Renderable, Actionable, LevelConstants {

    public GameState gameState;
    public boolean finished;
    public Grid level;

    public int viewportX;
    public int viewportY;
    public int[][] groupData;
    public int[][] pathData;
    public Sprite[] dropItems;
    public Sprite[] bodies;
    /**
     * Fixed point with 8 fractional bits, set by ids 145 to 148 together with dir.
     */
    public int baseX = 0;
    public int baseY = 0;
    public byte dir = 0;
    public short[][] cells;
    public short actorCount = 0;
    public short[][] cursorSlots;
    public byte cursorIndex = 0;
    public int commandCount = 0;
    public int[][] commandTable = null;
    public int cursor = 0;
    public int mode = 1;
    public Camera buffer;
    public short[] blockListA;
    public short[] blockListB;
    public short[] blockListC;
    public short[] blockListD;
    public byte blockCountA = 0;
    public byte blockCountB = 0;
    public byte blockCountC = 0;
    public byte blockCountD = 0;
    public short alertTimer = 0;
    public int[][] effectData;
    public int pathIndex = 0;
    public int effectIndex = 0;
    public int targetX = 0;
    public int targetY = 0;
    public int anchorX;
    public int anchorY;
    public byte endState;
    /**
     * Rows of x, y and type filled by dispatch, with flag counting the used rows.
     */
    public int[][] cellData = new int[30][4];
    public byte flag = 0;

    /**
     * Handles one level record. id selects the action, x and y give its position, and any further
     * fields are pulled from the record stream with readBits(16). Each case must read exactly as
     * many fields as its record carries, including ones it ignores. Otherwise every later record
     * is read from the wrong position.
     */
    public final void dispatch(int id, int x, int y) {
        short savedCount = 0;
        switch (id) {
            case 0:
                // Appends a row to cellData with type 0; ids 24 and 133 append types 1 and 2. flag
                // counts the used rows, so at most 30 such records fit.
                cellData[flag][0] = x;
                cellData[flag][1] = y;
                cellData[flag][2] = 0;
                flag++;
                return;
            case 22:
                buffer.addSprite(bodies[2], x, y, 0);
                return;
            case 23:
                // The flag-2 copy is placed one sprite width to the right of x, so width 16 and x
                // = 40 give 56. Ids 240 and 299 follow the same rule.
                buffer.addSprite(bodies[2], x + bodies[2].width, y, 2);
                return;
            case 24:
                cellData[flag][0] = x;
                cellData[flag][1] = y;
                cellData[flag][2] = 1;
                flag++;
                return;
            case 27:
                addUnit(x, y, (byte) 12, (byte) 85, (byte) 24, (byte) -1, (byte) -1, (byte) -1, (short) 0, 1, -1, -1,
                        (byte) -100);
                return;
            case 33:
                addUnit(x, y, (byte) 12, (byte) 91, (byte) 26, (byte) -1, (byte) -1, (byte) -1, (short) 0, 1, -1, -1,
                        (byte) -100);
                return;
            case 38:
                addUnit(x, y, (byte) 12, (byte) 90, (byte) 25, (byte) -1, (byte) -1, (byte) -1, (short) 0, 1, -1, -1,
                        (byte) -100);
                return;
            case 42:
                addUnit(x, y, (byte) 12, (byte) 95, (byte) 27, (byte) -1, (byte) -1, (byte) -1, (short) 0, 1, -1, -1,
                        (byte) -101);
                return;
            case 44:
                addUnit(x, y, (byte) 12, (byte) 96, (byte) 28, (byte) -1, (byte) -1, (byte) -1, (short) 0, 1, -1, -1,
                        (byte) -101);
                return;
            case 81:
                {
                    level.originX = x;
                    level.originY = y;
                    readBits(16);
                    return;
                }
            case 83:
                addUnit(x, y, (byte) 0, (byte) 2, (byte) 1, (byte) -1, (byte) -1, (byte) -1, (short) 0, 1, -1, -1,
                        (byte) -100);
                return;
            case 84:
                {
                    int primary = readBits(16);
                    int secondary = readBits(16);
                    addUnit(x, y, (byte) 16, (byte) 29, (byte) 9, (byte) primary, (byte) secondary, (byte) -1, (short) 0, 1,
                            primary, secondary, (byte) -101);
                    return;
                }
            case 85:
                addUnit(x, y, (byte) 0, (byte) 30, (byte) 6, (byte) -1, (byte) -1, (byte) -1, (byte) readBits(16), 1,
                        -1, -1, (byte) -100);
                return;
            case 86:
                addUnit(x, y, (byte) 0, (byte) 1, (byte) 2, (byte) -1, (byte) -1, (byte) -1, (short) 0, 1, -1, -1,
                        (byte) -100);
                return;
            case 87:
                addUnit(x, y, (byte) 0, (byte) 1, (byte) 10, (byte) -1, (byte) -1, (byte) -1, (short) 0, 1, -1, -1,
                        (byte) -100);
                return;
            case 88:
                addUnit(x, y, (byte) 0, (byte) 0, (byte) 0, (byte) -1, (byte) -1, (byte) -1, (short) 0, 1, -1, -1,
                        (byte) -100);
                return;
            case 89:
                {
                    int param = readBits(16) - 1;
                    int useActor = readBits(16);
                    int actorIndex = readBits(16);
                    // Temporarily switch to the given actor while the unit is added
                    if (useActor == 1) {
                        // copyUnit runs before actorCount is switched, so it sees the original
                        // count. savedCount is taken after it, so the restore below returns to
                        // whatever count copyUnit left.
                        copyUnit(actorIndex);
                        savedCount = actorCount;
                        actorCount = (short) actorIndex;
                    }
                    addUnit(x, y, (byte) 16, (byte) 33, (byte) 11, (byte) param, (byte) -1, (byte) -1, (short) 0, 1, -1, -1,
                            (byte) -101);
                    if (useActor == 1) {
                        // Restores the count so later records continue from the saved value. Only
                        // the single addUnit call above sees actorIndex as actorCount.
                        actorCount = savedCount;
                        return;
                    }
                    break;
                }
            case 91:
                addUnit(x, y, (byte) 0, (byte) 24, (byte) 5, (byte) -1, (byte) -1, (byte) -1, (short) 0, 1, -1, -1,
                        (byte) -100);
                return;
            case 93:
                {
                    int primary = readBits(16);
                    int secondary = readBits(16);
                    int useActor = readBits(16);
                    int actorIndex = readBits(16);
                    if (useActor == 1) {
                        copyUnit(actorIndex);
                        savedCount = actorCount;
                        actorCount = (short) actorIndex;
                    }
                    addUnit(x, y, (byte) 16, (byte) 31, (byte) 10, (byte) primary, (byte) secondary, (byte) -1, (short) 0, 1,
                            -1, -1, (byte) -101);
                    if (useActor == 1) {
                        actorCount = savedCount;
                        return;
                    }
                    break;
                }
            case 95:
                addUnit(x, y, (byte) 0, (byte) 20, (byte) 4, (byte) -1, (byte) -1, (byte) -1, (short) 0, 1, -1, -1,
                        (byte) -100);
                return;
            case 96:
            case 97:
            case 98:
            case 99:
            case 156:
            case 157:
            case 158:
            case 159:
            case 160:
            case 161:
            case 162:
            case 163:
            case 164:
            case 165:
            case 166:
            case 167:
            case 168:
            case 169:
            case 170:
            case 171:
            case 172:
            case 173:
            case 174:
            case 175:
            case 176:
            case 177:
            case 178:
            case 179:
            case 185:
            case 186:
            case 187:
            case 188:
            case 193:
            case 194:
            case 195:
            case 196:
            case 249:
            case 250:
            case 251:
            case 252:
            case 265:
            case 266:
            case 267:
            case 268:
            case 302:
            case 303:
            case 304:
            case 305:
                // New object record; [0] holds its kind, [16] one of four variants
                level.objects[cursor] = new short[39];
                level.objects[cursor][4] = -1;
                // Ids 265 to 268 give kind 0, 193 to 196 kind 8, 156 to 179 kind 1, and 249 to 252
                // kind 7. Ids 96 to 99, 185 to 188 and 302 to 305 match none of these and keep the
                // array's default 0.
                if (id != 265 && id != 268 && id != 266 && id != 267) {
                    if (id != 193 && id != 196 && id != 194 && id != 195) {
                        if (id != 156 && id != 157 && id != 158 && id != 159) {
                            if (id != 160 && id != 161 && id != 162 && id != 163) {
                                if (id != 164 && id != 165 && id != 166 && id != 167) {
                                    if (id != 168 && id != 169 && id != 170 && id != 171) {
                                        if (id != 172 && id != 173 && id != 174 && id != 175) {
                                            if (id != 176 && id != 177 && id != 178 && id != 179) {
                                                if (id == 252 || id == 251 || id == 249 || id == 250) {
                                                    level.objects[cursor][0] = 7;
                                                }
                                            } else {
                                                level.objects[cursor][0] = 1;
                                            }
                                        } else {
                                            level.objects[cursor][0] = 1;
                                        }
                                    } else {
                                        level.objects[cursor][0] = 1;
                                    }
                                } else {
                                    level.objects[cursor][0] = 1;
                                }
                            } else {
                                level.objects[cursor][0] = 1;
                            }
                        } else {
                            level.objects[cursor][0] = 1;
                        }
                    } else {
                        level.objects[cursor][0] = 8;
                    }
                } else {
                    level.objects[cursor][0] = 0;
                }
                level.objects[cursor][2] = (short) x;
                level.objects[cursor][3] = (short) y;
                level.objects[cursor][1] = 0;
                // Within each group of four ids, the first gets variant 2, the second 3, the third
                // 1 and the fourth 0. So 156 gives 2 and 159 gives 0. Ids 302 to 304 are in none
                // of these lists and keep the default 0.
                if (id != 268 && id != 159 && id != 163 && id != 167 && id != 171 && id != 175 && id != 179 && id != 196
                        && id != 99 && id != 188 && id != 252 && id != 305) {
                    if (id != 265 && id != 156 && id != 160 && id != 164 && id != 168 && id != 172 && id != 176 && id != 193
                            && id != 96 && id != 185 && id != 249) {
                        if (id != 266 && id != 157 && id != 161 && id != 165 && id != 169 && id != 173 && id != 177 && id != 194
                                && id != 97 && id != 186 && id != 250) {
                            if (id == 267 || id == 158 || id == 162 || id == 166 || id == 170 || id == 174 || id == 178
                                    || id == 195 || id == 98 || id == 187 || id == 251) {
                                level.objects[cursor][16] = 1;
                            }
                        } else {
                            level.objects[cursor][16] = 3;
                        }
                    } else {
                        level.objects[cursor][16] = 2;
                    }
                } else {
                    level.objects[cursor][16] = 0;
                }
                level.objects[cursor][18] = 0;
                level.objects[cursor][19] = 0;
                level.objects[cursor][20] = 0;
                level.objects[cursor][6] = 500;
                level.objects[cursor][21] = -1;
                level.objects[cursor][22] = -1;
                level.objects[cursor][23] = -1;
                level.objects[cursor][24] = 0;
                level.objects[cursor][25] = 0;
                level.objects[cursor][26] = 0;
                level.objects[cursor][27] = 0;
                level.objects[cursor][28] = -1;
                level.objects[cursor][29] = -1;
                level.objects[cursor][30] = -1;
                level.objects[cursor][31] = -1;
                level.objects[cursor][12] = 0;
                level.objects[cursor][13] = 0;
                level.objects[cursor][14] = 0;
                level.objects[cursor][15] = 0;
                level.objects[cursor][10] = 0;
                // The field is always read so the stream stays in step. When loading from a save
                // only the stored value is zeroed.
                level.objects[cursor][5] = (short) readBits(16);
                if (gameState.fromSave) {
                    level.objects[cursor][5] = 0;
                }
                level.objects[cursor][17] = (short) readBits(16);
                level.objects[cursor][32] = (short) readBits(16);
                level.objects[cursor][11] = (short) readBits(16);
                // How many more fields an object record reads depends on [0]. With only kinds 0,
                // 1, 7 and 8 assigned above, every one of these conditions holds. Each object
                // record therefore carries nine fields after x and y: [5], [17], [32], [11], [7],
                // [8], [9], [33] and [34], in that order.
                if (level.objects[cursor][0] != 12) {
                    level.objects[cursor][7] = (short) readBits(16);
                    level.objects[cursor][8] = (short) readBits(16);
                    level.objects[cursor][9] = (short) readBits(16);
                }
                if (level.objects[cursor][0] <= 12) {
                    level.objects[cursor][33] = (short) readBits(16);
                    if (level.objects[cursor][33] == 2) {
                        level.objects[cursor][2] = (short) x;
                        level.objects[cursor][3] = (short) y;
                    }
                }
                if (level.objects[cursor][0] < 9) {
                    level.objects[cursor][35] = 1000;
                }
                if (level.objects[cursor][0] <= 11) {
                    level.objects[cursor][34] = (short) readBits(16);
                }
                // cursor is the next free slot in level.objects and advances only here, once per
                // object record.
                cursor++;
                return;
            case 108:
                // Java evaluates arguments left to right, so the first readBits here takes the
                // record's first field and the second lands in the short argument. Swapping
                // argument positions would swap which field goes where. Fields read with minus 1
                // are one-based, so a stored 0 arrives as -1.
                addUnit(x, y, (byte) 16, (byte) 41, (byte) 17, (byte) (readBits(16) - 1), (byte) -1, (byte) -1,
                        (short) readBits(16), 1, -1, -1, (byte) -101);
                return;
            case 109:
                {
                    int param = readBits(16);
                    if (mode == 2) {
                        addUnit(x, y, (byte) 18, (byte) 67, (byte) 18, (byte) param, (byte) -1, (byte) -1, (short) 0, 1, -1,
                                -1, (byte) -102);
                        return;
                    }
                    addUnit(x, y, (byte) 18, (byte) 67, (byte) 18, (byte) param, (byte) -1, (byte) -1, (short) 0, 1, -1, -1,
                            (byte) -102);
                    return;
                }
            case 115:
                // The first field is offset from 7, so 2 gives 9. The second is cast to byte, so
                // only -128 to 127 survive.
                addUnit(x, y, (byte) 0, (byte) (7 + readBits(16)), (byte) 3, (byte) -1, (byte) -1, (byte) -1,
                        (byte) readBits(16), 1, -1, -1, (byte) -100);
                return;
            case 129:
                anchorX = (short) x;
                anchorY = (short) y;
                return;
            case 133:
                {
                    // The first field is read only to step past it. Ids 81 and 257 do the same
                    // with one of theirs.
                    readBits(16);
                    cellData[flag][0] = x;
                    cellData[flag][1] = y;
                    cellData[flag][2] = 2;
                    flag++;
                    return;
                }
            case 138:
                {
                    int kind = readBits(16);
                    int distance = readBits(16);
                    int speed = readBits(16);
                    pathData[pathIndex][0] = x;
                    pathData[pathIndex][1] = y;
                    pathData[pathIndex][2] = kind;
                    // Distance is scaled by 16, so 5 becomes 80. Every path entry starts with [5]
                    // set to 1.
                    pathData[pathIndex][3] = distance * 16;
                    pathData[pathIndex][4] = speed;
                    pathData[pathIndex][5] = 1;
                    pathIndex++;
                    return;
                }
            case 139:
                {
                    int groupIndex = readBits(16);
                    int kind = readBits(16);
                    int distance = readBits(16);
                    int speed = readBits(16);
                    // All four fields are read before the null check. The record is therefore
                    // fully consumed even when groupData is absent and nothing is stored.
                    if (groupData != null) {
                        groupData[groupIndex][0] = x;
                        groupData[groupIndex][1] = y;
                        groupData[groupIndex][2] = kind;
                        groupData[groupIndex][3] = distance * 16;
                        groupData[groupIndex][4] = speed;
                        return;
                    }
                    break;
                }
            case 144:
                targetX = x;
                targetY = y;
                return;
            case 145:
                // Positions are stored with 8 fractional bits, so x = 10 gives 2560. Ids 145 to
                // 148 differ only in dir, which they set to 2, 0, 1 and 3 respectively.
                baseX = x << 8;
                baseY = y << 8;
                dir = 2;
                return;
            case 146:
                baseX = x << 8;
                baseY = y << 8;
                dir = 0;
                return;
            case 147:
                baseX = x << 8;
                baseY = y << 8;
                dir = 1;
                return;
            case 148:
                baseX = x << 8;
                baseY = y << 8;
                dir = 3;
                return;
            case 151:
                // Each record appends one x,y pair and advances its count by 2. The byte counters
                // wrap after 127, so each list takes at most 64 pairs before the index turns
                // negative.
                blockListB[blockCountB++] = (short) x;
                blockListB[blockCountB++] = (short) y;
                return;
            case 152:
                blockListA[blockCountA++] = (short) x;
                blockListA[blockCountA++] = (short) y;
                return;
            case 153:
                blockListD[blockCountD++] = (short) x;
                blockListD[blockCountD++] = (short) y;
                return;
            case 154:
                blockListC[blockCountC++] = (short) x;
                blockListC[blockCountC++] = (short) y;
                return;
            case 182:
                viewportX = x;
                viewportY = y;
                return;
            case 189:
                addUnit(x, y, (byte) 0, (byte) 25, (byte) 12, (byte) -1, (byte) -1, (byte) -1, (short) 0, 2, -1, -1,
                        (byte) -100);
                return;
            case 190:
                addUnit(x, y, (byte) 11, (byte) 75, (byte) 0, (byte) readBits(16), (byte) readBits(16), (byte) 0,
                        (short) 0, 2, readBits(16), -1, (byte) -102);
                return;
            case 192:
                {
                    int kind = readBits(16);
                    effectData[effectIndex][0] = x;
                    effectData[effectIndex][1] = y;
                    effectData[effectIndex][2] = kind;
                    effectIndex++;
                    return;
                }
            case 216:
                {
                    int primary = readBits(16) - 1;
                    int secondary = readBits(16) - 1;
                    int tertiary = readBits(16) - 1;
                    int amount = readBits(16);
                    int useActor = readBits(16);
                    int actorIndex = readBits(16);
                    // In mode 1, when all three one-based fields are 0 in the stream (hence -1
                    // here) and amount is 1000, actorCount is kept in alertTimer and 0 is passed
                    // as amount. amount goes through a byte cast, where 1000 would arrive as -24.
                    if (mode == 1 && primary == -1 && secondary == -1 && tertiary == -1 && amount == 1000) {
                        alertTimer = actorCount;
                        amount = 0;
                    }
                    if (useActor == 1) {
                        copyUnit(actorIndex);
                        savedCount = actorCount;
                        actorCount = (short) actorIndex;
                    }
                    addUnit(x, y, (byte) 16, (byte) 38, (byte) 16, (byte) primary, (byte) secondary, (byte) tertiary,
                            (byte) amount, 1, -1, -1, (byte) -100);
                    if (useActor == 1) {
                        actorCount = savedCount;
                        return;
                    }
                    break;
                }
            case 218:
                {
                    int primary = readBits(16);
                    int secondary = readBits(16);
                    // primary and secondary are read first, then the third and fourth fields
                    // inside the call, left to right. The fourth is scaled by 16, so 3 becomes 48.
                    addUnit(x, y, (byte) 3, (byte) 48, (byte) 0, (byte) primary, (byte) secondary, (byte) readBits(16),
                            (short) (readBits(16) * 16), 1, -1, -1, (byte) -100);
                    if (mode == 2 && secondary == 12) {
                        if (!gameState.fromSave) {
                            // Indexes cells with actorCount - 1, so actorCount must be at least 1
                            // after addUnit. When loading from a save the cell is left as it is,
                            // but markedActor is still set.
                            cells[actorCount - 1][2] = 1;
                        }
                        gameState.markedActor = actorCount - 1;
                        return;
                    }
                    break;
                }
            case 220:
                {
                    int value = readBits(16);
                    // In this record the value comes before the slot index.
                    int slot = readBits(16);
                    gameState.spawnPoints[slot][0] = (short) x;
                    gameState.spawnPoints[slot][1] = (short) y;
                    gameState.spawnPoints[slot][2] = (short) value;
                    return;
                }
            case 221:
                addUnit(x, y, (byte) 14, (byte) 67, (byte) 18, (byte) -1, (byte) -1, (byte) -1, (short) 0, 1, -1, -1,
                        (byte) -102);
                return;
            case 227:
                addUnit(x, y, (byte) 0, (byte) 26, (byte) 11, (byte) readBits(16), (byte) readBits(16), (byte) -1,
                        (short) 0, 2, -1, -1, (byte) -100);
                return;
            case 231:
                addUnit(x, y, (byte) 16, (byte) 42, (byte) 19, (byte) (readBits(16) - 1), (byte) -1, (byte) -1,
                        (short) readBits(16), 1, -1, -1, (byte) -102);
                return;
            case 234:
                // [4] records which id made the entry: 238 gives 0, 236 gives 1, 234 gives 2 and
                // 235 gives 3. commandCount is the next free row.
                commandTable[commandCount][0] = readBits(16);
                commandTable[commandCount][1] = readBits(16);
                commandTable[commandCount][2] = x;
                commandTable[commandCount][3] = y;
                commandTable[commandCount][4] = 2;
                commandCount++;
                return;
            case 235:
                commandTable[commandCount][0] = readBits(16);
                commandTable[commandCount][1] = readBits(16);
                commandTable[commandCount][2] = x;
                commandTable[commandCount][3] = y;
                commandTable[commandCount][4] = 3;
                commandCount++;
                return;
            case 236:
                commandTable[commandCount][0] = readBits(16);
                commandTable[commandCount][1] = readBits(16);
                commandTable[commandCount][2] = x;
                commandTable[commandCount][3] = y;
                commandTable[commandCount][4] = 1;
                commandCount++;
                return;
            case 237:
                // The record's first field picks the markers row and is also stored in its [0].
                // endState keeps the last index read.
                endState = (byte) readBits(16);
                level.markers[endState][0] = endState;
                level.markers[endState][1] = (short) x;
                level.markers[endState][2] = (short) y;
                level.markers[endState][3] = (short) readBits(16);
                level.markers[endState][4] = (short) readBits(16);
                level.markers[endState][5] = (short) readBits(16);
                level.markers[endState][6] = (short) readBits(16);
                return;
            case 238:
                commandTable[commandCount][0] = readBits(16);
                commandTable[commandCount][1] = readBits(16);
                commandTable[commandCount][2] = x;
                commandTable[commandCount][3] = y;
                commandTable[commandCount][4] = 0;
                commandCount++;
                return;
            case 239:
                buffer.addSprite(dropItems[0], x, y, 0);
                return;
            case 240:
                buffer.addSprite(dropItems[0], x + dropItems[0].width, y, 2);
                return;
            case 253:
                addUnit(x, y, (byte) 12, (byte) 80, (byte) 21, (byte) -1, (byte) -1, (byte) -1, (short) 0, 1, -1, -1,
                        (byte) -101);
                return;
            case 254:
                addUnit(x, y, (byte) 12, (byte) 80, (byte) 22, (byte) -1, (byte) -1, (byte) -1, (short) 0, 1, -1, -1,
                        (byte) -101);
                return;
            case 256:
                addUnit(x, y, (byte) 12, (byte) 80, (byte) 23, (byte) -1, (byte) -1, (byte) -1, (short) 0, 1, -1, -1,
                        (byte) -101);
                return;
            case 257:
                {
                    int primary = readBits(16) - 1;
                    int secondary = readBits(16) - 1;
                    readBits(16);
                    // The second field is passed as both the sixth and seventh arguments.
                    addUnit(x, y, (byte) 16, (byte) 36, (byte) 13, (byte) primary, (byte) secondary, (byte) secondary,
                            (byte) readBits(16), 1, -1, -1, (byte) -100);
                    return;
                }
            case 258:
                addUnit(x, y, (byte) 16, (byte) 36, (byte) 14, (byte) (readBits(16) - 1), (byte) (readBits(16) - 1),
                        (byte) (readBits(16) - 1), (byte) readBits(16), 1, -1, -1, (byte) -100);
                return;
            case 261:
                {
                    // Gate rows come in pairs per stream index. 262 and 263 fill the even row 2n
                    // with position, [2], [3] and three fields, while 261 sets only the position
                    // of the odd row 2n + 1. Index 3, for example, uses rows 6 and 7.
                    int gateIndex = readBits(16) * 2 + 1;
                    gameState.gates[gateIndex][0] = (short) x;
                    gameState.gates[gateIndex][1] = (short) y;
                    return;
                }
            case 262:
                {
                    int gateIndex = readBits(16) * 2;
                    int first = readBits(16);
                    int second = readBits(16);
                    int third = readBits(16);
                    gameState.gates[gateIndex][0] = (short) x;
                    gameState.gates[gateIndex][1] = (short) y;
                    gameState.gates[gateIndex][2] = 50;
                    gameState.gates[gateIndex][3] = 25;
                    gameState.gates[gateIndex][4] = (short) first;
                    gameState.gates[gateIndex][5] = (short) second;
                    gameState.gates[gateIndex][6] = (short) third;
                    return;
                }
            case 263:
                {
                    int gateIndex = readBits(16) * 2;
                    int first = readBits(16);
                    int second = readBits(16);
                    int third = readBits(16);
                    gameState.gates[gateIndex][0] = (short) x;
                    gameState.gates[gateIndex][1] = (short) y;
                    // This differs from 262 only in swapping the values of [2] and [3].
                    gameState.gates[gateIndex][2] = 25;
                    gameState.gates[gateIndex][3] = 50;
                    gameState.gates[gateIndex][4] = (short) first;
                    gameState.gates[gateIndex][5] = (short) second;
                    gameState.gates[gateIndex][6] = (short) third;
                    return;
                }
            case 264:
                addUnit(x, y, (byte) 10, (byte) 127, (byte) 0, (byte) -1, (byte) -1, (byte) -1, (short) -1, 1, -1, -1,
                        (byte) -100);
                return;
            case 269:
                addUnit(x, y, (byte) 0, (byte) 51, (byte) 7, (byte) (6 + readBits(16)), (byte) -1, (byte) -1, (short) 0,
                        1, -1, -1, (byte) -100);
                return;
            case 270:
                addUnit(x, y, (byte) 0, (byte) 51, (byte) 8, (byte) (6 + readBits(16)), (byte) -1, (byte) -1, (short) 0,
                        1, -1, -1, (byte) -100);
                return;
            case 271:
                addUnit(x, y, (byte) 16, (byte) 37, (byte) 15, (byte) (readBits(16) - 1), (byte) (readBits(16) - 1),
                        (byte) (readBits(16) - 1), (byte) readBits(16), 1, -1, -1, (byte) -100);
                return;
            case 293:
                {
                    int primary = readBits(16);
                    int variant = readBits(16);
                    int tertiary = readBits(16);
                    int amount = readBits(16);
                    int extra = readBits(16);
                    // Variant 4 with tertiary 19 is treated as 5, so the second argument becomes
                    // 126 instead of 125.
                    if (variant == 4 && tertiary == 19) {
                        variant++;
                    }
                    addUnit(x, y, (byte) 9, (byte) (121 + variant), (byte) 0, (byte) primary, (byte) variant,
                            (byte) tertiary, (byte) amount, 1, extra, -1, (byte) -100);
                    return;
                }
            case 294:
                cursorIndex = (byte) readBits(16);
                // The stream picks the slot. The sprite is added twice at the same point, once
                // with flag 0 and once with flag 2, with no width offset.
                cursorSlots[cursorIndex][0] = (short) x;
                cursorSlots[cursorIndex][1] = (short) y;
                buffer.addSprite(dropItems[2], x, y, 0);
                buffer.addSprite(dropItems[2], x, y, 2);
                return;
            case 295:
                addUnit(x, y, (byte) 11, (byte) 98, (byte) 29, (byte) readBits(16), (byte) readBits(16), (byte) 0,
                        (short) 0, 1, readBits(16), -1, (byte) -102);
                return;
            case 298:
                buffer.addSprite(dropItems[1], x, y, 0);
                return;
            case 299:
                buffer.addSprite(dropItems[1], x + dropItems[1].width, y, 2);
                return;
            case 308:
                {
                    int primary = readBits(16);
                    int variant = readBits(16);
                    int extra = readBits(16);
                    // For variant 99, extra is passed and the last argument is -100. For any other
                    // variant, extra is read but dropped and -102 is used.
                    if (variant != 99) {
                        addUnit(x, y, (byte) 11, (byte) 76, (byte) 3, (byte) primary, (byte) variant, (byte) 1, (short) 0,
                                2, -1, -1, (byte) -102);
                        return;
                    }
                    addUnit(x, y, (byte) 11, (byte) 76, (byte) 3, (byte) primary, (byte) variant, (byte) 1, (short) 0, 2,
                            extra, -1, (byte) -100);
                    return;
                }
            case 313:
                addUnit(x, y, (byte) 11, (byte) 99, (byte) 2, (byte) readBits(16), (byte) readBits(16), (byte) 0,
                        (short) 0, 2, readBits(16), -1, (byte) -102);
                return;
            case 339:
                {
                    int useActor = readBits(16);
                    int actorIndex = readBits(16);
                    int tertiary = readBits(16);
                    if (useActor == 1) {
                        copyUnit(actorIndex);
                        savedCount = actorCount;
                        actorCount = (short) actorIndex;
                    }
                    addUnit(x, y, (byte) 16, (byte) 55, (byte) 0, (byte) -1, (byte) -1, (byte) tertiary, (short) 0, 2, -1,
                            -1, (byte) -101);
                    if (useActor == 1) {
                        actorCount = savedCount;
                    }
                    break;
                }
            case 368:
                {
                    int useActor = readBits(16);
                    int actorIndex = readBits(16);
                    if (useActor == 1) {
                        copyUnit(actorIndex);
                        savedCount = actorCount;
                        actorCount = (short) actorIndex;
                    }
                    addUnit(x, y, (byte) 16, (byte) 52, (byte) 1, (byte) -1, (byte) -1, (byte) -1, (short) 0, 2, -1, -1,
                            (byte) -102);
                    if (useActor == 1) {
                        actorCount = savedCount;
                        return;
                    }
                    break;
                }
            default:
                break;
        }
    }
}
