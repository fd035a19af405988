import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements ActionConstants, Drawable, AttackTable, Renderable, Actionable, LevelConstants {

    public GameState gameState;
    public int cellSize = 20;
    public byte facing2 = 0;
    public byte continueFlag = 0;
    public Image headerImage;
    public byte screenState = -3;
    public byte flags2 = 0;
    public byte mode2 = 0;
    public short cursor2 = 0;
    public short cursor3 = 0;
    public short frameCounter2 = 0;
    public int cursorPos = 0;
    public int blinkCounter = 0;
    public int counter;
    public String alphabet = "_ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    public StringBuffer editBuffer;
    public Sprite[] sprites;
    public Image background;
    public String[] labels;
    public byte[] actionKeys;
    public byte messageTimer = 0;
    public int dialogX;
    public int coinCount;
    public boolean running = true;
    public boolean finished;
    public byte moveMode;
    public byte attackMode;
    public byte flags;
    public int points = 0;
    public byte subMode = 0;
    public Level level;
    public InfoPanel overlay;
    public byte dimmer = 50;
    public boolean confirmed;
    public int delay = 0;
    public int delayTicks = -1;
    public int phase;
    public boolean dirty2;
    public int action;
    public int pathCount;
    public int stepIndex;
    public long startTime;
    public int selectedSlot = -1;
    public byte menuDepth = 0;
    public String message;
    public static int facing = 0;
    public String codeText = "";
    public boolean debugMode = false;
    public int bonusCount = 0;
    public static int frameTotal;
    public boolean paused = false;
    public int frameIndex = 0;
    public int posX = 0;
    public int posY = 0;
    public byte moveStep = 0;
    public byte moveDir = 0;
    public short barWidth = 155;
    public byte count1 = 0;
    public byte count2 = 0;
    public byte bonus = 0;
    public short savedLevel = -1;
    public int mode = 1;
    public int startX = 0;
    public int startY = 0;
    public int keyDelay;
    public byte blinkTimer = 0;
    public byte lastDigit = -1;
    public byte digitIndex = 0;
    public short firstItem = 0;
    public short lastItem = 0;
    public short titleId = 0;
    public short lastEventA = -1;
    public boolean active3 = true;
    public boolean cheatUsed = false;
    public int languageIndex = 0;
    public int langB = 0;
    public int backIndex = 0;
    private byte[] inputBuffer;
    private char[] outputChars;
    public static int[] lookupTable;
    public static byte[] lookupBytes;
    public static int activeSlot = -1;
    public static byte[] indexData;

    private void updateState() {
        final byte currentState = screenState;
        // Action 27 confirms and action 29 cancels on every screen below.
        final boolean confirmPressed = isActionHeld((byte) 27);
        final boolean cancelPressed = isActionHeld((byte) 29);
        // Cases that adjust a value while a key is held clear this, which skips the refreshScreen
        // call at the end.
        boolean shouldRefresh = true;
        active3 = true;
        switch (currentState) {
        case -3:
            moveCursor();
            if (confirmPressed || isSelectHeld()) {
                if (cursor2 == 669) {
                    facing = 0;
                } else if (cursor2 == 670) {
                    facing = 1;
                    sendCommand(21509);
                } else if (cursor2 == 671) {
                    facing = 2;
                    sendCommand(21512);
                } else if (cursor2 == 672) {
                    facing = 3;
                    sendCommand(21511);
                } else if (cursor2 == 673) {
                    facing = 4;
                    sendCommand(21513);
                }
                // With continueFlag 0 the next screen is -2. Otherwise -2 is skipped.
                if (continueFlag == 0)
                    screenState = -2;
                else {
                    screenState = -1;
                    background = ImageLoader.loadImage(1036);
                    running = false;
                    // Centres the image on x = 104, so a 120-pixel-wide image gives 44.
                    dialogX = 104 - (background.getWidth() >> 1);
                    coinCount = 0;
                    frameCounter2 = 275;
                }
            }

            break;
        case -2:
            if (cancelPressed) {
                flags2 = 1;
                continueFlag = 1;
                background = ImageLoader.loadImage(1036);
                running = false;
                dialogX = 104 - (background.getWidth() >> 1);
                coinCount = 0;
                frameCounter2 = 275;
                headerImage = null;
                screenState = -1;
            } else if (confirmPressed) {
                running = false;
                continueFlag = 1;
                background = ImageLoader.loadImage(1036);
                dialogX = 104 - (background.getWidth() >> 1);
                coinCount = 0;
                frameCounter2 = 275;
                headerImage = null;
                screenState = -1;
            }
            break;
        case -1:
            if (isActionHeld((byte) 21)) {
                headerImage = ImageLoader.loadImage(1035);
                screenState = -4;
                refreshMenu();
            }
            break;
        case 0:
            if (!running) {
                moveCursor();
                if (confirmPressed || isSelectHeld()) {
                    background = null;
                    switch (cursor2) {
                    case 51:
                    case 624:
                        transferVersion((byte) 0, 3);
                        gameState.menuOpen = false;
                        gameState.selectedIndex = 3;
                        screenState = 49;
                        gameState.dialogOpen = true;
                        break;
                    case 52:
                    case 626:
                        if (confirmed)
                            screenState = 93;
                        else {
                            gameState.dialogOpen = false;
                            screenState = 49;
                            mode = 1;
                            gameState.menuOpen = false;
                        }
                        break;
                    case 53:
                    case 627:
                        screenState = 3;
                        break;
                    case 54:
                    case 628:
                        screenState = 0;
                        showText(codeText);
                        break;
                    case 55:
                    case 629:
                        screenState = 4;
                        break;
                    case 56:
                    case 630:
                        screenState = 5;
                        break;
                    case 57:
                    case 631:
                        screenState = 6;
                        break;
                    case 58:
                    case 632:
                        screenState = 7;
                        break;
                    case 625:
                        screenState = 123;
                        break;
                    }

                }

            }
            break;
        case 3:
            confirmSelection();
            if (cancelPressed)
                screenState = 0;
            break;
        case 4:
            moveCursor();
            if (cancelPressed)
                screenState = 0;
            else if (confirmPressed || isSelectHeld()) {
                switch (cursor2) {
                case 675:
                    // Toggles between 0 and 1. Only switching it off calls setMenuMode(1).
                    flags2 = flags2 == 0 ? (byte) 1 : (byte) 0;
                    transferData((byte) 1);
                    if (flags2 == 0)
                        setMenuMode(1);
                    else
                        refreshMenu();
                    break;
                case 676:
                    mode2 = mode2 == 0 ? (byte) 1 : (byte) 0;
                    transferData((byte) 1);
                    break;
                case 677:
                    screenState = 8;
                    break;
                case 678:
                    screenState = 9;
                    break;
                case 679:
                    screenState = 10;
                    break;
                case 680:
                    screenState = 127;
                    break;
                default:
                }
            }

            // Only items 60 and 674 take left and right. Any other item sets lastEventA to 39.
            if (cursor2 != 60 && cursor2 != 674) {
                lastEventA = 39;
            } else {
                lastEventA = -1;
                if (flags2 == 0) {
                    if (isRightHeld()) {
                        // dimmer stays within 1 to 100 and moves one step per tick while the key
                        // is held.
                        if (dimmer < 100)
                            ++dimmer;
                        shouldRefresh = false;
                    }
                    if (isLeftHeld()) {
                        if (dimmer > 1)
                            --dimmer;
                        shouldRefresh = false;
                    }
                }
            }
            break;
        case 5:
        case 6:
            shouldRefresh = false;
            adjustTick();
            if (cancelPressed)
                screenState = 0;
            break;
        case 7:
            if (cancelPressed) {
                if (facing2 == 1) {
                    screenState = 51;
                    facing2 = 0;
                } else
                    screenState = 0;
            } else if (confirmPressed) {
                transferData((byte) 1);
                onHideEvent(3);
            }

            break;
        case 8:
            moveCursor();
            shouldRefresh = false;
            if (cancelPressed) {
                screenState = 4;
                shouldRefresh = true;
            }
            break;
        case 9:
            if (confirmPressed) {
                for (int i = 0; i < 3; ++i)
                    clearSlot(i);
                // Each label becomes a single space, which state 53 treats as an empty slot.
                labels = null;
                labels = new String[] { " ", " ", " " };
                message = new String(" ");
                transferData((byte) 1);
                screenState = 3;
            } else if (cancelPressed)
                screenState = 4;
            break;
        case 10:
            moveCursor();
            shouldRefresh = false;
            if (cancelPressed)
                screenState = 4;
            break;
        case 45:
            moveCursor();
            if (confirmPressed || isSelectHeld()) {
                screenState = 49;
                break;
            }
            if (cancelPressed)
                screenState = 0;
            break;
        case 51:
            moveCursor();
            if (confirmPressed || isSelectHeld()) {
                if (cursor2 == 69) {
                    loadImages();
                    screenState = 50;
                } else
                    screenState = (byte) (53 + (cursor2 - firstItem - 1));
                // moveMode keeps the chosen state, 56 included, even though 56 is shown as 57.
                // Cancel in 57 and confirm in 77 use it to pick where to return.
                moveMode = screenState;
                if (screenState == 56)
                    screenState = 57;
            }
            break;
        case 53:
            moveCursor();
            if (confirmPressed || isSelectHeld()) {
                gameState.selectedIndex = cursor2;
                // cursor2 indexes labels directly, so this list must use items 0 to 2. A single
                // space marks an empty slot, which goes straight to editing. A filled slot goes
                // through state 85, whose confirm also leads to editing.
                if (labels[cursor2].equals(new String(" ")))
                    screenState = 77;
                else
                    screenState = 85;
            } else if (cancelPressed) {
                if (attackMode == 57)
                    screenState = 57;
                else
                    screenState = 51;
            }
            break;
        case 54:
            confirmSelection();
            if (cancelPressed)
                screenState = 51;
            break;
        case 55:
            moveCursor();
            if (cancelPressed)
                screenState = 51;
            else if (confirmPressed || isSelectHeld())
                switch (cursor2) {
                case 61:
                    flags2 = flags2 == 0 ? (byte) 1 : (byte) 0;
                    transferData((byte) 1);
                    if (flags2 == 0)
                        setMenuMode(1);
                    else
                        refreshMenu();
                    break;
                case 62:
                    mode2 = mode2 == 0 ? (byte) 1 : (byte) 0;
                    transferData((byte) 1);
                    break;
                case 63:
                    screenState = 86;
                    break;
                case 64:
                    screenState = 59;
                    break;
                case 65:
                    screenState = 80;
                    break;
                case 68:
                    screenState = 79;
                    break;
                }

            if (cursor2 == 60) {
                lastEventA = -1;
                if (flags2 == 0) {
                    if (isRightHeld()) {
                        if (dimmer < 100)
                            ++dimmer;
                        shouldRefresh = false;
                    }
                    if (isLeftHeld()) {
                        if (dimmer > 1)
                            --dimmer;
                        shouldRefresh = false;
                    }
                }
            } else
                lastEventA = 39;
            break;
        case 57:
            if (cancelPressed) {
                if (moveMode == 56) {
                    transferState((byte) 1, 3);
                    transferData((byte) 1);
                    screenState = 0;
                } else {
                    screenState = 7;
                    facing2 = 1;
                }
                moveMode = -1;
            } else if (confirmPressed) {
                // Setting 57 here makes cancel in state 53 come back to this screen.
                attackMode = 57;
                screenState = 53;
                transferState((byte) 1, 3);
                transferData((byte) 1);
            }
            break;
        case 59:
            if (confirmPressed) {
                for (int i = 0; i < 3; ++i)
                    clearSlot(i);
                labels = null;
                labels = new String[] { " ", " ", " " };
                message = new String(" ");
                transferData((byte) 1);
                screenState = 54;
            } else if (cancelPressed)
                screenState = 55;
            break;
        case 70:
            if (confirmPressed) {
                // A negative savedLevel means there is nothing to restart, so the screen goes back
                // to state 49.
                if (savedLevel < 0) {
                    screenState = 49;
                    break;
                }
                GameState.resultCode = 0;
                GameState.lastSlot = -1;
                GameState.lastAction = -1;
                // Column 37 of each slot's row in cells is cleared before the reset.
                for (int i = 0; i < gameState.slotCount; ++i)
                    level.cells[i][37] = 0;
                gameState.reset();
                loadImages();
                screenState = 50;
            } else if (cancelPressed) {
                // A timer at zero or below is set back to 100 before saving.
                if (gameState.timeLeft <= 0)
                    gameState.timeLeft = 100;
                transferState((byte) 1, 3);
                transferData((byte) 1);
                screenState = 0;
            }
            break;
        case 77: {
            int count = readKey();
            // Cycles from 0 to 31.
            if (blinkCounter++ > 30)
                blinkCounter = 0;
            if (isClearHeld()) {
                // '-' marks an empty cell. On an empty cell the cursor first steps back, so the
                // previous letter is the one removed.
                if (editBuffer.charAt(counter) == '-' && counter > 0)
                    --counter;
                // Deleting one character and appending a dash keeps the buffer length unchanged.
                editBuffer = editBuffer.deleteCharAt(counter);
                editBuffer.append("-");
            } else if (isLeftHeld()) {
                if (counter > 0)
                    --counter;
                else
                    counter = editBuffer.length() - 1;
                refreshScreen();
            } else if (isRightHeld()) {
                if (counter < editBuffer.length() - 1)
                    ++counter;
                else
                    counter = 0;
                refreshScreen();
            } else if (count >= (1 << 18) && count <= (1 << 25)) {
                // multi-tap letter entry on the number keys
                int digit = highestBit(count / (1 << 16));
                int delta = 0;
                if (digit != lastDigit) {
                    // Pressing a different key while a letter is still pending moves to the next
                    // cell first, unless the cursor is already on the last cell.
                    if (blinkTimer < 20 && blinkTimer > 0 && counter < editBuffer.length() - 1)
                        ++counter;
                    digitIndex = 0;
                    blinkTimer = 0;
                } else if (blinkTimer < 20 || counter == editBuffer.length() - 1) {
                    blinkTimer = 0;
                    ++digitIndex;
                    // Keys 7 and 9 cycle through four letters, the others through three.
                    if (digit != 7 && digit != 9) {
                        if (digitIndex > 2)
                            digitIndex = 0;
                    } else if (digitIndex > 3)
                        digitIndex = 0;

                }
                if (digit > 7)
                    delta = 1;
                lastDigit = (byte) digit;
                digit -= 2;
                // After subtracting 2, the index is digit*3 + digitIndex + delta + 1. Key 2 gives
                // A to C, key 7 gives P to S (16 to 19), key 8 gives T (6*3+0+1+1 = 20), and key 9
                // gives W to Z. delta steps past the fourth letter on key 7, and the +1 skips the
                // leading underscore.
                editBuffer.setCharAt(counter, alphabet.charAt(digit * 3 + digitIndex + delta + 1));
                refreshScreen();
            } else if (blinkTimer < 20 && ++blinkTimer == 20) {
                if (counter < editBuffer.length() - 1)
                    ++counter;
                lastDigit = 0;
                digitIndex = 0;
            }
            if (!confirmPressed && !isSelectHeld())
                break;
            int blanks = 0;

            // Dashes become spaces before the check, so a stored name is padded with spaces.
            for (int i = 0; i < editBuffer.length(); ++i)
                if (editBuffer.charAt(i) == '-') {
                    ++blanks;
                    editBuffer.setCharAt(i, ' ');
                }

            // A name made only of blanks is rejected. The message timer starts and the buffer is
            // reset to seven dashes.
            if (blanks < editBuffer.length()) {
                labels[gameState.selectedIndex] = editBuffer.toString();
                transferState((byte) 1, gameState.selectedIndex);
                transferState((byte) 1, 3);
                transferData((byte) 1);
                // moveMode records which menu started the edit, so the name screen returns there.
                // It is cleared afterwards.
                if (moveMode == 56)
                    screenState = 0;
                else if (moveMode == 57) {
                    screenState = 7;
                    facing2 = 1;
                } else
                    screenState = 51;
                moveMode = -1;
            } else {
                messageTimer = 10;
                editBuffer = null;
                editBuffer = new StringBuffer("-------");
            }
            refreshScreen();
            break;
        }
        case 80:
            moveCursor();
            shouldRefresh = false;
            if (cancelPressed)
                screenState = 55;
            break;
        case 85:
            if (confirmPressed)
                screenState = 77;
            else if (cancelPressed)
                screenState = 53;
            break;
        case 86:
            adjustTick();
            shouldRefresh = false;
            if (cancelPressed) {
                screenState = 55;
                shouldRefresh = true;
            }
            break;
        case 93:
            if (confirmPressed) {
                gameState.menuOpen = false;
                gameState.dialogOpen = false;
                menuDepth = 0;
                mode = 1;
                screenState = 49;
                gameState.pendingName = "";
                clearSlot(3);
                confirmed = true;
            } else if (cancelPressed)
                screenState = 0;
            break;
        case 94:
            if (cancelPressed) {
                startTime = System.currentTimeMillis();
                delayTicks = 93;
                gameState.timer = 0;
                // Positions are kept scaled by 256, so startX 3 gives 768.
                posX = startX << 8;
                posY = startY << 8;
                moveStep = 0;
                moveDir = 11;
                initStage();
                initCamera();
                screenState = 50;
                cursorPos = 0;
                delay = 0;
                finished = false;
                phase = 2;
                gameState.replayTime = 0;
            }
            break;
        case 97:
            if (confirmPressed || isActionHeld((byte) 8)) {
                loadImages();
                screenState = 50;
            }
            break;
        case 100:
            if (confirmPressed || isSelectHeld()) {
                confirmed = false;
                transferData((byte) 1);
                screenState = 0;
            }
            break;
        case 102:
            if (cancelPressed) {
                loadImages();
                screenState = 50;
                cursorPos = 0;
                delay = 0;
                finished = false;
                phase = 2;
                gameState.replayTime = 0;
            }
            break;
        case 104:
            if (cancelPressed) {
                loadImages();
                screenState = 50;
                cursorPos = 0;
                delay = 0;
                finished = false;
                phase = 2;
                gameState.replayTime = 0;
            }
            break;
        case 107:
            moveCursor();
            if (cancelPressed)
                screenState = 0;
            else if (confirmPressed) {
                cheatUsed = true;
                gameState.dialogOpen = false;
                screenState = 49;
                // Item 120 gives mode 1, and item 122 gives mode 3.
                mode = 1 + (cursor2 - 120);
                gameState.menuOpen = false;
            }
            break;
        case 110:
            if (keyDelay == 0 && isAnyKeyHeld()) {
            }
            break;
        case 112:
            moveCursor();
            if (confirmPressed || isSelectHeld())
                switch (gameState.nextMode) {
                case 0:
                    screenState = 94;
                    break;
                case 2:
                    screenState = 74;
                    break;
                }
            break;
        case 116:
            if (confirmPressed) {
                // Restores the default mapping of all 16 action keys.
                actionKeys = new byte[] { 1, 6, 2, 5, 18, 24, 20, 22, 21, 23, 25, 17, 10, 3, 16, 19 };
                byte[] backupKeys = { 1, 6, 2, 5, 18, 24, 20, 22, 21, 23, 25, 17, 10, 3, 16, 19 };
                transferData((byte) 1);
                screenState = 106;
            } else if (cancelPressed)
                screenState = 9;
            break;
        case 117:
            if (confirmPressed || isSelectHeld()) {
                screenState = 49;
                if (mode == 3)
                    screenState = 100;
            }
            break;
        case 118:
            if (confirmPressed) {
                loadImages();
                screenState = 50;
            }
            break;
        case 119:
            adjustTick();
            if (confirmPressed || isSelectHeld()) {
                loadImages();
                screenState = 50;
            }
            break;
        case 123:
            if (cancelPressed)
                screenState = 0;
            break;
        case 126:
            if (cancelPressed)
                screenState = 0;
            break;
        case 127:
            moveCursor();
            if (!confirmPressed && !isSelectHeld()) {
                if (cancelPressed) {
                    shouldRefresh = false;
                    screenState = 4;
                }
                break;
            }
            if (cursor2 == 669) {
                facing = 0;
                sendCommand(21510);
            } else if (cursor2 == 670) {
                facing = 1;
                sendCommand(21509);
            } else if (cursor2 == 671) {
                facing = 2;
                sendCommand(21512);
            } else if (cursor2 == 672) {
                facing = 3;
                sendCommand(21511);
            } else if (cursor2 == 673) {
                facing = 4;
                sendCommand(21513);
            }
            System.out.println("LANG : - " + facing);
            shouldRefresh = false;
            // The choice returns to options screen 4 without a refresh.
            screenState = 4;
            break;
        }
        if (shouldRefresh)
            refreshScreen();
    }

    private void moveCursor() {
        boolean moveUp = isActionHeld((byte) 1);
        boolean moveDown = isActionHeld((byte) 6);

        if (moveDown) {
            if (!debugMode)
                if (cursor2 == 627 || cursor2 == 53) {
                    cursor2++;
                    cursorPos++;
                }
            // Moving down past lastItem wraps to firstItem, and moving up past firstItem wraps to
            // lastItem.
            cursor2 = (cursor2 < lastItem) ? (short) (cursor2 + 1) : firstItem;
            cursorPos++;
        } else if (moveUp) {
            if (!debugMode)
                if (cursor2 == 629 || cursor2 == 55) {
                    cursor2--;
                    cursorPos--;
                }
            cursor2 = (cursor2 > firstItem) ? (short) (cursor2 - 1) : lastItem;
            cursorPos--;
        }
        // Only the language screens map items 669 to 673 onto index 0 to 4. Elsewhere these fields
        // keep their values.
        if (screenState == -3 || screenState == 127)
            if (cursor2 == 669) {
                languageIndex = 0;
                langB = 0;
                backIndex = 0;
            } else if (cursor2 == 670) {
                languageIndex = 1;
                langB = 1;
                backIndex = 1;
            } else if (cursor2 == 671) {
                languageIndex = 2;
                langB = 2;
                backIndex = 2;
            } else if (cursor2 == 672) {
                languageIndex = 3;
                langB = 3;
                backIndex = 3;
            } else if (cursor2 == 673) {
                languageIndex = 4;
                langB = 4;
                backIndex = 4;
            }
    }

    /**
     * Up wins when both keys are held. Only cursorPos changes, and cursor2 is left alone.
     */
    private void adjustTick() {
        boolean up = isActionHeld((byte) 1);
        boolean down = isActionHeld((byte) 6);

        if (up) {
            cursorPos--;
            return;
        }
        if (down)
            cursorPos++;
    }

    /**
     * True while the value picked by titleId - 1 is below its limit. Unlisted indices compare 1
     * against 5, so they always pass.
     */
    private boolean canStage() {
        int value = 0;
        int maxValue = 0;
        int index;
        switch (index = titleId - 1) {
        case 0:
            value = count1;
            maxValue = 9;
            break;
        case 1:
            value = count2;
            maxValue = 9;
            break;
        case 3:
            value = bonus;
            maxValue = 5;
            break;
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
            int i = cursor3 - 7;
            byte b = 0;
            if (gameState.targetSlot == 4 + i)
                b = gameState.slotBonus;
            // A slot value of -1 counts as 0. titleId 9 reads slotValues[5] against
            // slotLimits[1][1].
            value = ((gameState.slotValues[4 + (index - 7)] != -1)
                    ? gameState.slotValues[4 + (index - 7)] + b
                    : 0);
            maxValue = LevelConstants.slotLimits[index - 7][1];
            break;
        default:
            value = 1;
            maxValue = 5;
            break;
        }
        return (value < maxValue);
    }

    /**
     * True when any two entries are equal. An empty or single-entry array gives false.
     */
    private boolean hasDuplicateKeys() {
        boolean duplicate = false;
        for (byte i = 0; i < actionKeys.length; ++i) {
            for (byte j = 0; j < actionKeys.length; ++j) {
                if (i != j && actionKeys[i] == actionKeys[j]) {
                    duplicate = true;
                    break;
                }
            }
        }
        return duplicate;
    }

    private void loadTextTable(int id) {
        inputBuffer = null;
        outputChars = null;
        // An id of -1 only clears the current table.
        if (id == -1)
            return;

        // Any read error is swallowed, and the fields keep whatever was filled before it, possibly
        // null.
        try {
            DataInputStream dataInputStream = openPackStream(id);
            // The first short is the string count. One extra slot holds the end offset of the last
            // string, so string k spans outputChars[k] up to outputChars[k+1].
            outputChars = new char[dataInputStream.readShort() + 1];
            // The entry's size counts the leading count short plus one length short per string,
            // which is outputChars.length shorts in all, so only the text bytes remain. An entry
            // of 50 bytes holding 3 strings gives outputChars of length 4 and a 42-byte buffer.
            inputBuffer = new byte[lookupTable[id & 1023] - (outputChars.length << 1)];
            char i = '\0';
            int j;
            for (j = 0; j < outputChars.length - 1; ++j) {
                outputChars[j] = i;
                short short1;
                if ((short1 = dataInputStream.readShort()) > 0) {
                    dataInputStream.readFully(inputBuffer, i, short1);
                }
                // Offsets are kept as chars, so the text of one table must stay within 65535 bytes
                // or the running offset wraps.
                i += (char) short1;
            }
            outputChars[j] = i;
            dataInputStream.close();
        } catch (Exception exception) {
        }
        // The pack tables are dropped after every load, failed or not, so the next lookup must
        // select and read its pack again.
        lookupTable = null;
        lookupBytes = null;
        activeSlot = -1;
        indexData = null;
    }

    private DataInputStream openPackStream(int id) {
        selectPack(id);
        int i = id & 1023;
        // Entry i is a slice of the loaded pack data, starting at the summed size of the earlier
        // entries and running for lookupTable[i] bytes.
        return newStream(lookupBytes, sumSizes(i), lookupTable[i]);
    }

    private void selectPack(int id) {
        int i;
        // An id carries its pack number from bit 10 up and its entry index in the low 10 bits, so
        // id 2050 is entry 2 of pack 2. Pack 0, or the pack already loaded, skips reading.
        if ((i = id >> 10) == 0 || i == activeSlot)
            return;
        // The tables are cleared first so the previous pack's tables are never mixed with the new
        // one.
        readPackHeader((DataInputStream) null);
        if (i > 0) {
            try {
                StringBuffer stringBuffer;
                (stringBuffer = new StringBuffer(8)).setLength(0);
                stringBuffer.append('/');
                stringBuffer.append("RP");
                stringBuffer.append(i);
                stringBuffer.append(".rp");
                // For pack 2 the path is "/RP2.rp", read from the class's resources.
                String path = stringBuffer.toString();
                DataInputStream dataInputStream;
                readPackHeader(dataInputStream = new DataInputStream(getClass().getResourceAsStream(path)));
                dataInputStream.close();
            } catch (Exception e) {
                System.out.println(" exception B " + e);
            }
        }
        activeSlot = i;
    }

    /**
     * Reads length bytes of buf starting at offset.
     */
    private static DataInputStream newStream(byte[] buf, int offset, int length) {
        return new DataInputStream(new ByteArrayInputStream(buf, offset, length));
    }

    /**
     * The byte offset of entry count inside lookupBytes is the sum of the sizes of all entries
     * before it. With sizes 10, 20 and 5, entry 2 starts at 30.
     */
    private static int sumSizes(int count) {
        int sum = 0;

        while (--count >= 0) {
            sum += lookupTable[count];
        }

        return sum;
    }

    /**
     * Passing null only clears the tables and marks no pack as loaded.
     */
    private static boolean readPackHeader(DataInputStream dataInputStream) {
        lookupTable = null;
        indexData = null;
        lookupBytes = null;
        if (dataInputStream == null) {
            activeSlot = -1;
            return false;
        }
        // Any failure below returns false with some tables still null or only partly filled.
        activeSlot = 0;
        try {
            // The low bit of the first byte selects 2- or 4-byte size entries
            int widthOfTableElement = ((dataInputStream.read() & 1) + 1) << 1;
            // readChar is unsigned, so the count ranges from 0 to 65535.
            char entryCount = dataInputStream.readChar();
            // Read table
            byte[] buffer = new byte[entryCount * widthOfTableElement];
            dataInputStream.readFully(buffer);
            lookupTable = new int[entryCount];
            // Each size is assembled big-endian. With 2-byte entries, bytes 0x01 and 0x2C give
            // 300.
            for (int tableIndex = 0, bufferIndex = 0; tableIndex < lookupTable.length; ++tableIndex) {
                for (int j = widthOfTableElement - 1; j >= 0; --j)
                    lookupTable[tableIndex] |= (255 & buffer[bufferIndex++]) << (j << 3);
            }

            // Read index data
            indexData = new byte[entryCount];
            dataInputStream.readFully(indexData);

            // Read lookup bytes
            lookupBytes = new byte[dataInputStream.readInt()];
            dataInputStream.readFully(lookupBytes);
            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    private String readText(int index) {
        // index must be below the string count, because index + 1 is read as the end offset.
        char start = outputChars[index];
        int len = outputChars[index + 1] - start;
        if (outputChars[0] != '\000') {
            len -= 2;
        }
        return decodeUtf8(inputBuffer, start, len);
    }

}
