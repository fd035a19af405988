import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game canvas that keeps the play state, stores and restores it as numbered records, and draws the
 * message box, notices and direction pointer.
 */
public final class GameScreen extends BaseCanvas implements ActionConstants, Drawable, AttackTable, Renderable, Actionable, LevelConstants {
    public GameState gameState;
    public byte facing2 = 0;
    public byte continueFlag = 0;
    public Menu menu;
    public Sprite[] sprites;
    public byte screenState = -3;
    public byte prevScreenState = screenState;
    public byte mode2 = 0;
    public byte flags2 = 0;
    public short cursor2 = 0;
    public int cursorPos = 0;
    public Sprite[] items;
    public Image water;
    public String[] labels;
    public byte[] actionKeys;
    public byte messageTimer = 0;
    public int lastLine;
    public boolean finished;
    public byte attackMode;
    public byte guardMode;
    /**
     * Message queue of ten rows holding x, message id and 48; a row whose x is -1 is free, and the
     * save code stops at the first free row.
     */
    public int[][] grid;
    public Grid level;
    public Sprite[] enemies;
    public boolean confirmed;
    public int delay = 0;
    public boolean chargeActive;
    public byte animFrame;
    public int cooldown;
    public int attackPower;
    public int[][] groupData;
    public int pointerTarget;
    public int phase;
    public boolean hasMoves;
    public int action;
    public int command = -1;
    public int blink = 0;
    public byte difficulty = 0;
    public boolean flagA;
    public short[] cachedIds;
    public String message;
    public int flags = 0;
    public int frameCounter = 0;
    public byte attackCount = 0;
    public int playerX = 0;
    public int playerY = 0;
    public short bias = 155;
    public byte heroType = 0;
    public byte levelIndex = 0;
    public byte areaIndex = 0;
    public boolean optionEnabled = true;
    public short markerX = 0;
    public short markerY = 0;
    public short markerZ = 0;
    public short energy = 100;
    public short maxEnergy = 100;
    public byte zoneType = 0;
    public short currentCell = -1;
    public boolean visitedFlag = false;
    public boolean paused = false;
    public short[][] cells;
    public short actorCount = 0;
    public int gameMode = 1;
    public Graphics graphics;
    public short statOne = 0;
    public short statTwo = 0;
    public short statThree = 0;
    public int[] recordList;
    public short bodyWidth = 0;
    public short bodyTextId = 0;
    public short titleId = 0;
    public byte bodyLines = 5;

    /**
     * Mode 0 loads the settings record 9 and mode 1 stores it; both branches must read and write
     * the same fields in the same order, or every later field shifts.
     */
    public final void transferData(byte mode) {
        if (mode == 0) {
            /*
             *  Load the stored settings record
             */
            readBuffer = loadRecord(9);
            readPos = 0;
            if (readBuffer != null) {
                for (byte idx = 0; idx < labels.length; idx++) {
                    labels[idx] = readString();
                }
                for (byte idx = 0; idx < actionKeys.length; idx++) {
                    actionKeys[idx] = readByte();
                }
                confirmed = readBoolean();
                flags2 = readByte();
                mode2 = readByte();
                continueFlag = readByte();
                message = readString();
                writeBuffer = null;
                /*
                 *  Fall back to the default key bindings
                 */
                if (hasDuplicateKeys()) {
                    // A duplicated binding replaces every key with the defaults, but the record on
                    // storage keeps the duplicates until settings are stored again.
                    actionKeys = new byte[]{1, 6, 2, 5, 18, 24, 20, 22, 21, 23, 25, 17, 10, 3, 16, 19};
                    byte[] defaultKeys = {1, 6, 2, 5, 18, 24, 20, 22, 21, 23, 25, 17, 10, 3, 16, 19};
                    return;
                }
                return;
            }
            /*
             *  No record yet: use defaults and store them
             */
            message = new String(" ");
            // A label of " " marks an empty save slot; confirmSelection refuses to load such a
            // slot.
            labels = new String[]{" ", " ", " "};
            actionKeys = new byte[]{1, 6, 2, 5, 18, 24, 20, 22, 21, 23, 25, 17, 10, 3, 16, 19};
            byte[] defaultKeys = {1, 6, 2, 5, 18, 24, 20, 22, 21, 23, 25, 17, 10, 3, 16, 19};
            // Storing at once means the next load finds a record and skips this branch.
            transferData((byte) 1);
            return;
        }
        if (mode == 1) {
            writeBuffer = new byte[256];
            writePos = 0;
            for (byte idx = 0; idx < labels.length; idx++) {
                if (labels[idx] == null) {
                    // A null label would break writeString, so it is stored as the empty-slot
                    // marker instead.
                    labels[idx] = " ";
                }
                writeString(labels[idx]);
            }
            for (byte idx = 0; idx < actionKeys.length; idx++) {
                writeByte(actionKeys[idx]);
            }
            writeBoolean(confirmed);
            writeByte(flags2);
            writeByte(mode2);
            writeByte(continueFlag);
            writeString(message);
            /*
             *  Perform store
             */
            saveRecord(9, writeBuffer);
            writeBuffer = null;
            return;
        }
    }

    /**
     * The mode byte lives in record 4 + offset, beside the state record at offset; with no record,
     * gameMode keeps its current value.
     */
    private void transferVersion(byte mode, int offset) {
        /*
         *  Load or store the game mode of a save slot
         */
        if (mode == 0) {
            readBuffer = loadRecord(4 + offset);
            readPos = 0;
            if (readBuffer != null) {
                gameMode = readByte();
                return;
            }
        } else {
            writeBuffer = new byte[1];
            writePos = 0;
            writeByte((byte) gameMode);
            saveRecord(4 + offset, writeBuffer);
            writeBuffer = null;
        }
    }

    /**
     * Mode 0 restores the slot record at offset and mode 1 stores it. The reader and writer must
     * stay field-for-field in step, including every gameMode test, so gameMode must already hold
     * the slot's mode before loading.
     */
    public final void transferState(byte mode, int offset) {
        int total = 0;
        int mask = 0;
        int maxA = 0;
        int maxB = 0;
        if (mode == 0) {
            readBuffer = loadRecord(offset);
            readPos = 0;
            if (readBuffer != null) {
                if (gameMode == 1) {
                    gameState.modeOneFlag = readBoolean();
                } else if (gameMode == 2) {
                    gameState.modeTwoFirstFlag = readBoolean();
                    gameState.modeTwoSecondFlag = readBoolean();
                }
                gameState.progress = readShort();
                heroType = readByte();
                energy = readShort();
                maxEnergy = readShort();
                statOne = readShort();
                statTwo = readShort();
                statThree = readShort();
                for (byte idx = 0; idx < gameState.eventFlags.length; idx++) {
                    gameState.eventFlags[idx] = readBoolean();
                }
                for (byte idx = 0; idx < gameState.switchFlags.length; idx++) {
                    gameState.switchFlags[idx] = readBoolean();
                }
                for (byte idx = 0; idx < gameState.statusFlags.length; idx++) {
                    gameState.statusFlags[idx] = readBoolean();
                }
                for (byte idx = 0; idx < gameState.itemCounts.length; idx++) {
                    gameState.itemCounts[idx] = readShort();
                }
                levelIndex = readByte();
                areaIndex = readByte();
                optionEnabled = readBoolean();
                markerX = readShort();
                markerY = readShort();
                markerZ = readShort();
                gameState.pendingBonus = readByte();
                zoneType = readByte();
                currentCell = readShort();
                System.out.println("here in read data==" + currentCell);
                gameState.sceneStep = readByte();
                visitedFlag = readBoolean();
                if (gameMode == 1 || gameMode == 2) {
                    chargeActive = readBoolean();
                }
                for (byte idx = 0; idx < 4; idx++) {
                    gameState.optionFlags[idx] = readBoolean();
                }
                pointerTarget = readInt();
                action = readInt();
                flagA = readBoolean();
                gameState.savedMode = readByte();
                GameState.trackedFirst = readInt();
                GameState.trackedSecond = readInt();
                GameState.trackedThird = readInt();
                difficulty = readByte();
                gameState.savedFlag = readBoolean();
                if (gameMode == 2) {
                    GameState.extraFirst = readInt();
                    GameState.extraSecond = readInt();
                    GameState.extraThird = readInt();
                }
                /*
                 *  Pending message
                 */
                finished = readBoolean();
                if (finished) {
                    gameState.messageParam = readInt();
                    gameState.messageId = readInt();
                    // In mode 1, a pending message with id 11 to 13 is dropped on load, matching
                    // the writer, which also leaves those ids out of the queue.
                    if (gameMode == 1 && gameState.messageId >= 11 && gameState.messageId <= 13 && finished) {
                        gameState.messageParam = -1;
                        gameState.messageId = -1;
                        finished = false;
                    }
                }
                guardMode = readByte();
                // seenMessages holds guardMode + 1 entries, slots 0 to guardMode inclusive.
                for (int slot = 0; slot <= guardMode; slot++) {
                    gameState.seenMessages[slot] = readByte();
                }
                // Queued messages come back packed into the first count rows.
                byte count = readByte();
                for (byte index = 0; index < count; index++) {
                    grid[index][0] = readInt();
                    grid[index][1] = readInt();
                }
                short idsLen;
                short[] ids = new short[idsLen = readShort()];
                for (short idx = 0; idx < idsLen; idx++) {
                    ids[idx] = readShort();
                }
                applyScriptData(ids);
                attackCount = readByte();
                level.stateCode = readByte();
                level.completed = readBoolean();
                level.stage = readByte();
                int entryCount = readInt();
                // Each stored row index marks that object with state 2 again; an index outside the
                // table matches no row and is ignored.
                for (int entry = 0; entry < entryCount; entry++) {
                    int index = readInt();
                    for (int row = 0; row < level.objects.length; row++) {
                        if (row == index) {
                            level.objects[row][3] = 2;
                        }
                    }
                }
                for (byte idx = 0; idx < level.primaryLinks.length; idx++) {
                    level.primaryLinks[idx] = readByte();
                }
                for (byte idx = 0; idx < level.secondaryLinks.length; idx++) {
                    level.secondaryLinks[idx] = readByte();
                }
                // In mode 2 with chargeActive, both remembered link slots are cleared in both link
                // tables and forgotten.
                if (gameMode == 2 && chargeActive && level.primarySlot != -1 && level.secondarySlot != -1) {
                    level.primaryLinks[level.primarySlot] = -1;
                    level.primaryLinks[level.secondarySlot] = -1;
                    level.secondaryLinks[level.primarySlot] = -1;
                    level.secondaryLinks[level.secondarySlot] = -1;
                    level.primarySlot = -1;
                    level.secondarySlot = -1;
                }
                int recordCount = readInt();
                recordList = null;
                recordList = new int[recordCount];
                for (int rec = 0; rec < recordCount; rec++) {
                    recordList[rec] = readInt();
                    int enemyRec = recordList[rec];
                    level.entities[enemyRec][11] = readShort();
                    level.entities[enemyRec][35] = readShort();
                    // Column 11 is read first, so the test below uses the saved value, just as the
                    // writer tested it before writing.
                    if (level.entities[enemyRec][0] <= 12) {
                        level.entities[enemyRec][33] = readShort();
                    }
                    if (level.entities[enemyRec][0] > 12
                            || level.entities[enemyRec][0] <= 12 && level.entities[enemyRec][11] != 2) {
                        level.entities[enemyRec][5] = readShort();
                        level.entities[enemyRec][4] = readShort();
                    }
                }
                byte aIdCount = readByte();
                for (int idx = 0; idx < aIdCount; idx++) {
                    gameState.savedIds[idx] = readInt();
                }
                command = readInt();
            }
            // With no record the current state is left as it was; only the read buffer is
            // released.
            readBuffer = null;
        } else if (mode == 1) {
            // This runs before any field is written, so the entity states changed here are the
            // ones the entity records below see.
            if (level.stateCode != 0) {
                level.setEntityState(level.findEntity(14), 32);
                level.setEntityState(level.findEntity(15), 32);
            }
            writeBuffer = new byte[3072];
            writePos = 0;

            if (gameMode == 1) {
                writeBoolean(gameState.modeOneFlag);
            } else if (gameMode == 2) {
                writeBoolean(gameState.modeTwoFirstFlag);
                writeBoolean(gameState.modeTwoSecondFlag);
            }
            writeShort(gameState.progress);
            writeByte(heroType);
            writeShort(energy);
            writeShort(maxEnergy);
            writeShort(statOne);
            writeShort(statTwo);
            writeShort(statThree);
            for (byte idx = 0; idx < gameState.eventFlags.length; idx++) {
                // In mode 2 with chargeActive, event flag 6 is always stored as false.
                if (gameMode == 2 && chargeActive && idx == 6) {
                    writeBoolean(false);
                } else {
                    writeBoolean(gameState.eventFlags[idx]);
                }
            }
            for (byte idx = 0; idx < gameState.switchFlags.length; idx++) {
                writeBoolean(gameState.switchFlags[idx]);
            }
            for (byte idx = 0; idx < gameState.statusFlags.length; idx++) {
                writeBoolean(gameState.statusFlags[idx]);
            }
            /*
             *  The pending bonus is folded into its item count
             */
            for (byte idx = 0; idx < gameState.itemCounts.length; idx++) {
                // The stored count already includes the bonus, e.g. count 3 and bonus 2 stores 5,
                // so a load does not add pendingBonus again.
                if (idx == gameState.bonusItemIndex) {
                    writeShort((short) (gameState.itemCounts[idx] + gameState.pendingBonus));
                } else {
                    writeShort(gameState.itemCounts[idx]);
                }
            }

            writeByte(levelIndex);
            writeByte(areaIndex);
            writeBoolean(optionEnabled);
            writeShort(markerX);
            writeShort(markerY);
            writeShort(markerZ);
            writeByte(gameState.pendingBonus);
            writeByte(zoneType);
            // This also changes the live field, not only the stored value.
            if (currentCell == -1) {
                if (gameMode == 2) {
                    currentCell = 5;
                } else {
                    currentCell = 0;
                }
            }
            writeShort(currentCell);
            System.out.println("here in write data==" + currentCell);
            writeByte(gameState.sceneStep);
            writeBoolean(visitedFlag);
            if (gameMode == 1 || gameMode == 2) {
                writeBoolean(chargeActive);
            }

            for (byte i = 0; i < 4; i++) {
                writeBoolean(gameState.optionFlags[i]);
            }

            writeInt(pointerTarget);
            writeInt(action);
            writeBoolean(flagA);
            writeByte(gameState.savedMode);
            writeInt(GameState.trackedFirst);
            writeInt(GameState.trackedSecond);
            writeInt(GameState.trackedThird);

            writeByte(difficulty);
            writeBoolean(gameState.savedFlag);

            if (gameMode == 2) {
                writeInt(GameState.extraFirst);
                writeInt(GameState.extraSecond);
                writeInt(GameState.extraThird);
            }

            /*
             *  Pending message and queued messages
             */
            writeBoolean(finished);
            if (finished) {
                writeInt(gameState.messageParam);
                writeInt(gameState.messageId);
            }
            writeByte(guardMode);
            for (int slot = 0; slot <= guardMode; slot++) {
                writeByte(gameState.seenMessages[slot]);
            }
            // Counts queue rows up to the first free row. In mode 1, ids 11 to 13 are skipped
            // before the free test, so they are neither counted nor end the scan.
            byte qCount = 0;
            byte qIndex;
            for (qIndex = 0; qIndex < 10; qIndex++) {
                if (gameMode == 1 && grid[qIndex][1] >= 11 && grid[qIndex][1] <= 13) {
                    continue;
                }
                if (grid[qIndex][0] != -1) {
                    qCount++;
                } else {
                    break;
                }
            }
            writeByte(qCount);
            // Uses the same bound and filter as the count above, so the number of pairs written
            // equals qCount.
            for (byte qIdx = 0; qIdx < qIndex; qIdx++) {
                if (gameMode == 1 && grid[qIdx][1] >= 11 && grid[qIdx][1] <= 13) {
                    continue;
                }
                writeInt(grid[qIdx][0]);
                writeInt(grid[qIdx][1]);
            }

            /*
             *  Collect the cells that need to be stored, with their linked ids
             */
            short idsCount = 0;
            // Each listed cell adds its own index plus at most four linked values.
            short[] ids = new short[actorCount + 200];
            int unusedCount = 0;
            int linkFlag = 0;
            int shieldFlag = 0;
            for (short idx = 0; idx < actorCount; idx++) {
                short type = cells[idx][3];
                // In mode 1 the cell's state is set to 0 so the filter below keeps it; it is set
                // back to 1 after it is listed.
                if (gameMode == 1 && gameState.activeCell > 0 && type == 3 &&
                        cells[idx][7] >= 11 && cells[idx][7] <= 13 && cells[idx][2] == 1 &&
                        cells[gameState.activeCell][2] == 0) {
                    cells[idx][2] = 0;
                    linkFlag = 1;
                }
                // The same temporary clearing for mode 2 cells with sub-type 26.
                if (gameMode == 2 && chargeActive && cells[idx][4] == 26) {
                    cells[idx][2] = 0;
                    shieldFlag = 1;
                }
                // Types 1, 2, 12, 14 and 15 are never listed; types 0, 3, 10 and 18 only when
                // state is not 1; type 11 only in state 6; type 16 sub-types 34, 36 and 37 only
                // when state is not 1, 29 only when column 6 is -100, 33 only when it is -50, and
                // 38 only when it is not -50.
                if (type != 2 && type != 1 && type != 12 && type != 14 && type != 15 &&
                        (type != 0 && type != 3 && type != 18 && type != 10 || cells[idx][2] != 1) &&
                        (type != 11 || cells[idx][2] == 6) &&
                        (type != 16 || cells[idx][4] != 34 && cells[idx][4] != 36 && cells[idx][4] != 37 ||
                                cells[idx][2] != 1) &&
                        (type != 16 || (cells[idx][4] != 29 || cells[idx][6] == -100) &&
                                (cells[idx][4] != 33 || cells[idx][6] == -50) &&
                                (cells[idx][4] != 38 || cells[idx][6] != -50))) {
                    ids[idsCount] = idx;
                    idsCount++;
                    // Linked values follow the cell index in this order: 34 adds column 9; 36 and
                    // 37 add columns 6 to 8; 38 adds columns 6 to 9; 52 and 55 add column 9. The
                    // reader hands the whole list to applyScriptData unchanged.
                    if (type == 16) {
                        switch (cells[idx][4]) {
                            case 34:
                                ids[idsCount] = cells[idx][9];
                                idsCount++;
                                break;

                            case 36:
                            case 37:
                                for (int i = 0; i < 3; i++) {
                                    ids[idsCount] = cells[idx][6 + i];
                                    idsCount++;
                                }
                                break;

                            default:
                                break;
                        }
                    }
                    if (type == 16) {
                        switch (cells[idx][4]) {
                            case 38:
                                for (int i = 0; i < 3; i++) {
                                    ids[idsCount] = cells[idx][6 + i];
                                    idsCount++;
                                }
                                ids[idsCount] = cells[idx][9];
                                idsCount++;
                                break;

                            case 55:
                            case 52:
                                ids[idsCount] = cells[idx][9];
                                idsCount++;
                                break;

                            default:
                                break;
                        }
                    }
                    if (linkFlag != 0) {
                        cells[idx][2] = 1;
                        linkFlag = 0;
                    }
                    if (shieldFlag != 0) {
                        cells[idx][2] = 1;
                        shieldFlag = 0;
                    }
                }
            }
            writeShort(idsCount);
            for (short idx = 0; idx < idsCount; idx++) {
                writeShort(ids[idx]);
            }

            writeByte(attackCount);

            writeByte(level.stateCode);
            writeBoolean(level.completed);
            writeByte(level.stage);
            // Only objects in state 2 are stored, as a count followed by their row indices.
            for (int row = 0; row < level.objects.length; row++) {
                if (level.objects[row][3] == 2) {
                    maxA++;
                }
            }
            writeInt(maxA);
            for (int row = 0; row < level.objects.length; row++) {
                if (level.objects[row][3] == 2) {
                    writeInt(row);
                }
            }
            for (byte cIndex = 0; cIndex < level.primaryLinks.length; cIndex++) {
                writeByte(level.primaryLinks[cIndex]);
            }
            for (byte dIndex = 0; dIndex < level.secondaryLinks.length; dIndex++) {
                writeByte(level.secondaryLinks[dIndex]);
            }
            // Scans at most 120 rows and stops at the first null row. This test must match the one
            // in the writing loop, or the count will not match the records written.
            for (int row = 0; row < 120 && level.entities[row] != null; row++) {
                if (level.entities[row][0] < 9 && (level.entities[row][7] != -1 || level.entities[row][8] != -1 ||
                        level.entities[row][9] != -1) && level.entities[row][4] != 32) {
                    maxB++;
                }
            }
            writeInt(maxB);
            for (int row = 0; row < 120 && level.entities[row] != null; row++) {
                if (level.entities[row][0] < 9 && (level.entities[row][7] != -1 || level.entities[row][8] != -1 ||
                        level.entities[row][9] != -1) && level.entities[row][4] != 32) {
                    writeInt(row);
                    writeShort(level.entities[row][11]);
                    writeShort(level.entities[row][35]);
                    // Rows pass the filter only with column 0 below 9, so column 33 is always
                    // written here, and columns 5 and 4 only when column 11 is not 2.
                    if (level.entities[row][0] <= 12) {
                        writeShort(level.entities[row][33]);
                    }
                    if (level.entities[row][0] > 12
                            || level.entities[row][0] <= 12 && level.entities[row][11] != 2) {
                        writeShort(level.entities[row][5]);
                        writeShort(level.entities[row][4]);
                    }
                }
            }
            byte aIdCount;
            // Stored ids end at the first -1, with at most ten.
            for (aIdCount = 0; aIdCount < 10; aIdCount++) {
                if (gameState.savedIds[aIdCount] == -1) {
                    break;
                }
            }
            writeByte(aIdCount);

            for (int idx = 0; idx < aIdCount; idx++) {
                writeInt(gameState.savedIds[idx]);
            }
            writeInt(command);

            /*
             *  Save data
             */
            saveRecord(offset, writeBuffer);
            writeBuffer = null;
        }

        /*
         *  Store the game mode alongside the saved state
         */
        if (mode == 1) {
            // The mode byte is stored after the state record, so a load can read it first and pick
            // the right field layout.
            transferVersion((byte) 1, offset);
        }
    }

    /**
     * Draws the message box; an id of -1 draws only the body text lower down, otherwise the title
     * text 640 + id plus the body.
     */
    private void drawSelector(int id, int x) {
        graphics.setColor(0x00ffff00);
        graphics.drawRect(0, 156, 207, 50);
        if (id != -1) {
            ((BaseCanvas) this).useSprites(sprites);
            graphics.setColor(255, 255, 255);
            ((BaseCanvas) this).prepareText(((BaseCanvas) this).getText(640 + id));
            ((BaseCanvas) this).drawText(graphics, ((BaseCanvas) this).getText(640 + id), 104, 144, 17);
            // Moves the text id into this mode's range, e.g. mode 2 with x 10 gives 311; mode 5
            // replaces x outright.
            switch (gameMode) {
                case 1:
                    x += 267;
                    break;
                case 2:
                    x += 301;
                    break;
                case 3:
                    x += 478;
                    break;
                case 4:
                    x += 452;
                    break;
                case 5:
                    x = 571;
                    break;
                default:
                    break;
            }
            drawWrappedText(graphics, x, 180, phase, 160, 15);
        } else {
            drawWrappedText(graphics, x, 203, phase, 160, 15);
        }

        // messageTicks is tested before the increment, so starting from 0 the text advances on the
        // 82nd frame, and the counter then restarts.
        if (!paused && this.gameState.messageTicks++ > 80) {
            // Scrolls two lines at a time; once the cursor reaches lastLine - 2 it jumps to the
            // end and phase 1 marks the last page.
            if (delay < lastLine - 2 + 1 && phase == 2) {
                delay += 2;
                if (cursorPos >= lastLine - phase) {
                    phase = 1;
                    delay = lastLine;
                }
                cursorPos = delay;
            } else {
                // Closes the message: phase goes back to 2 and finished is cleared so a new
                // message can start.
                phase = 2;
                if (gameMode == 1 && this.gameState.messageId == 1) {
                    this.gameState.pendingEvent = true;
                    gameState.triggerEvent();
                    this.gameState.noticeId = 98;
                }
                cursorPos = 0;
                delay = 0;
                finished = false;
            }
            this.gameState.messageTicks = 0;
        }
    }

    private void drawStatusBar() {
        ((BaseCanvas) this).drawText(graphics, ((BaseCanvas) this).getText(titleId), 104, 5, 17);
        drawWrappedText(graphics, bodyTextId, 178, bodyLines, bodyWidth + 20, -1);
    }

    private void confirmSelection() {
        moveCursor();
        if (((BaseCanvas) this).isActionPressed((byte) 27) || isSelectHeld()) {
            // An empty slot only starts the warning timer and loads nothing.
            if (labels[cursor2].equals(new String(" "))) {
                messageTimer = 10;
                return;
            }
            // The mode byte is loaded first so the state read that follows uses that slot's field
            // layout.
            transferVersion((byte) 0, cursor2);
            this.gameState.startNew = false;
            this.gameState.selectedSlot = cursor2;
            screenState = 49;
            this.gameState.loadRequested = true;
        }
    }

    public final void refreshMenu() {
        menu.refresh();
    }

    private void setMenuMode(int id) {
        if (mode2 == 0) {
            menu.setActive(true);
        } else {
            menu.setActive(false);
        }
        refreshMenu();
        // The active flag from mode2 only affects the refresh; the menu is always left active.
        menu.setActive(true);
        menu.select(id);
    }

    private void initMenu() {
        menu = new Menu(this, 2);
        menu.addItem(0, 20481, 1, 0);
        menu.addItem(1, 20480, 1, 0);
    }

    /**
     * Adds value once to seenMessages; duplicates are ignored and the value is stored as a byte.
     */
    public final void addUnlocked(short value) {
        int unused = 0;
        int idx;
        for (idx = 0; idx <= guardMode && gameState.seenMessages[idx] != value; idx++) {
        }
        if (idx > guardMode) {
            guardMode++;
            // guardMode is raised before the store, so it always indexes the last used slot.
            gameState.seenMessages[guardMode] = (byte) value;
        }
    }

    public final void queueMove(int x, int y) {
        addUnlocked((short) y);
        if (finished) {
            /*
             *  A message is already showing: queue this one in the first free slot
             */
            int unusedCount = 0;
            int free;
            // The first row whose x is -1 is used; column 2 receives 48.
            for (free = 0; free < 10 && grid[free][0] != -1; free++) {
            }
            grid[free][0] = x;
            grid[free][1] = y;
            grid[free][2] = 48;
            return;
        }
        // With no message showing, this one is shown at once with the scroll state reset.
        this.gameState.messageParam = x;
        this.gameState.messageId = y;
        finished = true;
        this.gameState.messageTicks = 0;
        delay = 0;
        cursorPos = 0;
        phase = 2;
    }

    /**
     * Returns the index of the highest set bit, e.g. 4660 gives 12; 0 gives -1 and a negative
     * value gives 0.
     */
    private static int highestBit(int value) {
        int bit = 0;
        if (value >= 0x10000) { // 2^16
            value >>= 16;
            bit += 16;
        }
        if (value >= 0x100) { // 2^8
            value >>= 8;
            bit += 8;
        }
        if (value >= 0x10) { // 2^4
            value >>= 4;
            bit += 4;
        }
        if (value >= 0x4) { // 2^2
            value >>= 2;
            bit += 2;
        }
        if (value >= 0x2) { // 2^1
            bit++;
        }
        if (value == 0) {
            return -1;
        }
        return bit;
    }

    private void drawFlash() {
        drawNotice(graphics, this.gameState.noticeId, 188, 5, 45, -1, true);
        // After more than 80 frames, notice 89 moves on to 90 and 96 to 101; any other notice is
        // cleared.
        if (animFrame++ > 80) {
            if (this.gameState.noticeId == 89) {
                this.gameState.noticeId = 90;
            } else if (this.gameState.noticeId == 96) {
                this.gameState.noticeId = 101;
            } else {
                this.gameState.noticeId = -1;
            }
            animFrame = 0;
        }
    }

    /**
     * Picks one of eight arrow frames toward the target's edge midpoint and draws it.
     */
    private void drawPointer() {
        int dir = 0;
        // Column 4 of 0 aims at the middle of the edge along x, otherwise along y; e.g. x 100 with
        // length 40 gives 120.
        if (groupData[pointerTarget][4] == 0) {
            cooldown = groupData[pointerTarget][0] + (groupData[pointerTarget][3] >> 1);
            attackPower = groupData[pointerTarget][1];
        } else {
            cooldown = groupData[pointerTarget][0];
            attackPower = groupData[pointerTarget][1] + (groupData[pointerTarget][3] >> 1);
        }
        int right = cooldown + 104;
        int left = cooldown - 104;
        int top = attackPower - 104;
        int bottom = attackPower + 104;
        // Player position carries 8 fraction bits.
        int px = playerX >> 8;
        int py = playerY >> 8;
        // Near the target, vertical edges give up or down and the others give left or right;
        // outside it, a 104-pixel band on each axis chooses a straight arrow, and the diagonal
        // frames 4 to 7 are used only outside both bands.
        if (overlapsView(cooldown, attackPower, 5, 5)) {
            if (groupData[pointerTarget][4] == 0) {
                if (py < attackPower) {
                    dir = 1;
                } else {
                    dir = 0;
                }
            } else {
                if (px < cooldown) {
                    dir = 3;
                } else {
                    dir = 2;
                }
            }
        } else if (px < right && px > left) {
            if (py < attackPower) {
                dir = 1;
            } else {
                dir = 0;
            }
        } else if (py < bottom && py > top) {
            if (px < cooldown) {
                dir = 3;
            } else {
                dir = 2;
            }
        } else {
            if (px >= right) {
                if (py < attackPower) {
                    dir = 5;
                } else {
                    dir = 4;
                }
            } else if (px <= left) {
                if (py < attackPower) {
                    dir = 6;
                } else {
                    dir = 7;
                }
            }
        }
        ((BaseCanvas) this).drawSpriteFrame(graphics, enemies, 8192, dir, 104, 5, 0);
    }

    /**
     * Chooses pointerTarget and hasMoves from the current cell kind (column 7) and action; other
     * game modes leave both unchanged.
     */
    public final void updateNextAction() {
        short kind = 100;
        switch (gameMode) {
            case 1:
                // With no current cell, kind stays 100 and matches no case, so only hasMoves
                // changes.
                if (currentCell != -1) {
                    kind = cells[currentCell][7];
                }
                if (pointerTarget != -1 && kind == 1) {
                    pointerTarget = 0;
                } else if (action == 1 && kind == 5) {
                    pointerTarget = 8;
                } else if (action == 2 && kind == 4) {
                    pointerTarget = 5;
                } else if (action == 4 && kind == 2) {
                    pointerTarget = 1;
                } else if (kind == 3) {
                    pointerTarget = 3;
                }
                if (action > 0) {
                    hasMoves = true;
                } else {
                    hasMoves = false;
                }
                break;

            case 2:
                // Mode 2 indexes cells with currentCell directly, so it must not be -1 here.
                pointerTarget = cells[currentCell][7];
                if (pointerTarget == 1) {
                    if (action == 1) {
                        // -1 means no pointer target, and no arrow is wanted.
                        pointerTarget = 0xFFFFFFFF;
                        hasMoves = false;
                    } else if (action == 2 || action == 3) {
                        pointerTarget = 1;
                        hasMoves = true;
                    } else if (action == 8 || action == 10) {
                        pointerTarget = 5;
                        hasMoves = true;
                    } else if (action == 9) {
                        pointerTarget = 8;
                        hasMoves = true;
                    }
                } else if (pointerTarget == 2 || pointerTarget == 3) {
                    if (action == 3) {
                        pointerTarget = 2;
                        hasMoves = true;
                    } else if (action == 5) {
                        pointerTarget = 3;
                        hasMoves = true;
                    } else if (action == 6) {
                        pointerTarget = 0xFFFFFFFF;
                        hasMoves = false;
                    } else if (action == 7 || action == 8 || action == 9) {
                        pointerTarget = 4;
                        hasMoves = true;
                    } else if (action == 4 || action >= 10 && action <= 17) {
                        hasMoves = true;
                        if (pointerTarget == 2) {
                            if (gameState.eventFlags[1] && !gameState.eventFlags[2]) {
                                pointerTarget = 15;
                            } else if (gameState.eventFlags[1] && gameState.eventFlags[2]) {
                                pointerTarget = 2;
                            } else {
                                pointerTarget = 11;
                            }
                        } else if (gameState.eventFlags[2]) {
                            pointerTarget = 2;
                            hasMoves = false;
                        } else {
                            pointerTarget = 10;
                        }
                    }
                } else if (pointerTarget == 4) {
                    if (action == 3 || action == 5 || action == 7) {
                        pointerTarget = 7;
                        hasMoves = true;
                    } else if (action == 4 || action == 6) {
                        pointerTarget = 0xFFFFFFFF;
                        hasMoves = false;
                    } else if (action == 15 || action == 16) {
                        // Actions 15 and 16 both continue as 15.
                        pointerTarget = 16;
                        action = 15;
                        hasMoves = true;
                    }
                }
                break;

            default:
                break;
        }
    }
}
