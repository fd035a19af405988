import java.util.Random;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends BaseCanvas implements ActionConstants, Drawable, AttackTable, Renderable, Actionable, LevelConstants {
    public GameState gameState;
    public int frameInterval = 20;
    public byte exitFromPause = 0;
    public byte soundAsked = 0;
    public TextBox textBox;
    public Image titleImage;
    public Image energyIcon;
    public Image healthIcon;
    public Sprite[] sprites;
    public byte screenState = -3;
    public byte prevScreenState = screenState;
    public byte soundOff = 0;
    public byte subStep = 0;
    public Random random;
    public short menuCursor = 0;
    public short shopCursor = 0;
    public short loadTicks = 0;
    public int cursorPos = 0;
    public int blinkCounter = 0;
    public int nameCursor;
    /**
     * Index 0 is the underscore, so letters occupy indexes 1 to 26.
     */
    public String alphabet = "_ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    public StringBuffer nameBuffer;
    public Sprite[] fontSprites;
    public Image background;
    public String[] labels;
    public byte[] actionKeys;
    public byte warningTimer = 0;
    public int backgroundX;
    public int backgroundY;
    public boolean running = true;
    public int lineCount;
    public boolean finished;
    public byte pauseChoice;
    public byte dialogLine;
    public byte lastSeenSlot;
    public int[][] textLines;
    public int counterSlide = 0;
    public byte counterHoldTicks = 0;
    public Grid level;
    public InfoPanel overlay;
    public byte soundLevel = 50;
    public byte backdrop = 0;
    public Sprite[] iconSprites;
    public Sprite[] hudSprites;
    public boolean gameInProgress;
    public int savedCursor = 0;
    public int viewIndex;
    public boolean menuOpen;
    public boolean menuClosed;
    public int delayedAction = -1;
    public byte actionStep;
    public short itemPrice;
    public int effectTimer;
    public int exitType;
    public int exitX;
    public int exitY;
    public int[][] spawnPoints;
    public int[][] pathPoints;
    public int mapWidth;
    public int spawnPointCapacity;
    public int visibleDialogLines;
    public boolean scrollLocked;
    public boolean scrollDone;
    public int pathPointCapacity;
    public int scrollTarget;
    public int highlightIndex;
    public long startTime;
    public long elapsedTime;
    public int selectedItem = -1;
    public int itemCount = 0;
    public byte itemPage = 0;
    public boolean inventoryOpen;
    public short[] itemIds;
    public String itemName;
    public boolean energyHintShown;
    public boolean healthHintShown;
    public static int language = 0;
    public String supportEntry = "";
    public String supportKey = "";
    public boolean hasSupportEntry = false;
    public int currentTick = 0;
    public static int frameTotal;
    public boolean skipPaintFrame = false;
    public int soundId = 0;
    public boolean soundOn = false;
    public short lastHitUnit = -1;
    public boolean musicOn = false;
    public int vibrateTime;
    public int vibrateStart;
    public int[] softKeys = new int[4];
    public byte layerIndex = 4;
    public byte lastAnim = -1;
    public byte stunCount = 0;
    public short objectDataLength = 0;
    public short particleDataLength = 0;
    public int[] drawData;
    public short drawDataLength = 0;
    public short[] drawOrder;
    public byte drawCount = 0;
    public int[] objectData = new int[105];
    public int[] particleData = new int[350];
    public Sprite[][] frames;
    public Sprite[] enemySprites;
    public Sprite[] itemSprites;
    public Sprite[] effectSprites;
    public int loadedLanguage = -1;
    public int playerX = 0;
    public int playerY = 0;
    public byte playerAnim = 0;
    public byte playerState = 0;
    public int stateTimer = 0;
    public byte attackType = 0;
    public short currentActionId = -1;
    public short actionCell = -1;
    public short markerId = -1;
    public short slideAngle = 155;
    public byte jumpStep = 0;
    public boolean isSliding = false;
    public byte weaponIndex = -1;
    public boolean weaponDrawn = false;
    public int viewRectX = 0;
    public int viewRectY = 0;
    public int viewRectW = 0;
    public int viewRectH = 0;
    public byte healthPotions = 0;
    public byte energyPotions = 0;
    public boolean showHud = true;
    public short energy = 0;
    public byte maxLevelReached = 0;
    public boolean levelUnlocked = false;
    public byte[] historySlots = new byte[15];
    public byte historyCount = 0;
    public short score = 0;
    public short coins = 0;
    public short maxHealth = 100;
    public short maxEnergy = 100;
    public byte comboCount = 0;
    public short checkpointCell = -1;
    public boolean comboActive = false;
    public byte climbStep = 0;
    public boolean blockVertical = false;
    public boolean isGrappling = false;
    public byte grappleMode = 0;
    public byte grappleIndex = 0;
    public byte ropeLength = 0;
    public byte ropeSwing = 0;
    public int ladderIndex = -1;
    public boolean onLadder = false;
    public boolean onPlatform = false;
    public boolean active2 = false;
    public boolean carryingObject = false;
    public int aimX = 0;
    public int aimY = 0;
    public boolean aimShown = false;
    public boolean dropping = false;
    public short aimUnit = 0;
    public byte throwDir = 0;
    public short activeIndex = -1;
    public int rayHitX = 0;
    public int rayHitY = 0;
    public short coneMin = 0;
    public short coneMax = 0;
    public short wrapConeMin = 0;
    public short wrapConeMax = 0;
    public byte moveSteps = 0;
    public short moveStepX = 0;
    public short moveStepY = 0;
    public short[][] cells;
    public short cellCount = 0;
    public short[] cellOrder;
    public byte visibleCellCount;
    public short[][] triggers;
    public byte triggerCount = 0;
    public short activeTrigger = -1;
    public short[] triggerQueue = new short[10];
    public byte queueLength = 0;
    public short queuedEvent = -1;
    public boolean eventRunning;
    public boolean eventDone = false;
    public short eventTimer = 0;
    public short eventTarget = -1;
    public byte eventStep = 0;
    public int zoomX = 1;
    public int zoomY = 1;
    public short lastActionId = -1;
    public byte npcIndex = 0;
    public int commandCount = 0;
    public int[][] levelCommands = null;
    public int nextUnitSlot = 0;
    public int mode = 1;
    public int fallSpeed = 45;
    public int viewX;
    public int viewY;
    public Graphics graphics;
    public boolean canSelect = false;
    public byte tileWidth;
    public byte tileHeight;
    public int mapColumns;
    public int mapRows;
    public Camera tileMap;
    public int tilesetImageId;
    public short[] blockListA;
    public short[] blockListB;
    public short[] blockListC;
    public short[] blockListD;
    public byte blockCountA = 0;
    public byte blockCountB = 0;
    public byte blockCountC = 0;
    public byte blockCountD = 0;
    public short bridgeState = 0;
    public int solidTileLimit = 0;
    public int waveIndex = 0;
    public int waveCount = 0;
    public int ceilingTile = 0;
    public int spawnIndex = 0;
    public int spawnCount = 0;
    public byte enemyType = 0;
    public int[][] enemyData;
    public byte enemyCount;
    public int[] enemyHealth;
    public byte[] activeUnits;
    public byte[] visibleUnits;
    public int pathPointCount = 0;
    public int enemyDataCount = 0;
    public int skipX = 0;
    public int skipY = 0;
    public short gemTotal269 = 0;
    public short gemTotal270 = 0;
    public short gemsFound = 0;
    public int arrowX;
    public int arrowY;
    public byte arrowDir;
    public static byte lineHeight = 15;
    public int messageTopLine = 0;
    public String messageText = null;
    public int[] freeSlots;
    public int[][] commandSlots;
    public int queueHead = 0;
    public int queueTail = 0;
    public int mapPixelWidth = 0;
    public int mapPixelHeight = 0;
    public int cameraX = 0;
    public int cameraY = 0;
    public int viewLeft = 0;
    public int viewTop = 0;
    public short minCameraX = 0;
    public short minCameraY = 0;
    public int[][] explosions = new int[30][4];
    public byte explosionCount = 0;
    public int[] flashColors;
    public int flashTimer;
    public byte tapTimer = 0;
    public byte lastDigit = -1;
    public byte tapIndex = 0;
    public short firstItem = 0;
    public short lastItem = 0;
    public short contentY = 0;
    public short bodyTextId = 0;
    public short titleTextId = 0;
    public short leftSoftKeyText = -1;
    public short rightSoftKeyText = -1;
    public byte bodyLines = 5;
    public byte visibleRows = 10;
    public byte[] itemOrder = null;
    public boolean menuEnabled = true;
    public short shopMessageId = 0;
    public byte shopMessageTicks = 0;
    public boolean menuConfirm = false;
    public int menuScroll = 0;
    /**
     * Rows are the display language and columns the language named, both in the order English,
     * French, Italian, German, Spanish. selectLabels and backLabels follow the same order.
     */
    public String[][] languageNames = {{"ENGLISH", "FRENCH", "ITALIAN", "GERMAN", "SPANISH"},
            {"ANGLAIS", "FRAN\u00c7AIS", "ITALIEN", "ALLEMAND", "ESPAGNOL"},
            {"INGLESE", "FRANCESE", "ITALIANO", "TEDESCO", "SPAGNOLO"},
            {"ENGLISCH", "FRANZ\u00d6SISCH", "ITALIENISCH", "DEUTSCH", "SPANISCH"},
            {"INGL\u00c9S", "FRANC\u00c9S", "ITALIANO", "ALEM\u00c1N", "ESPA\u00d1OL"}};
    public int languageIndex = 0;
    public String[] selectLabels = {"Select", "S\u00e9lection", "Scegli", "Ausw\u00e4hlen", "Seleccionar"};
    public int selectIndex = 0;
    public String[] backLabels = {"Back", "Retour", "Indietro", "Zur\u00fcck", "Atr\u00e1s"};
    public int backIndex = 0;
    private byte[] textBytes;
    private char[] textOffsets;
    public static int[] entrySizes;
    public static byte[] packData;
    public static int loadedPack = -1;
    public static byte[] resourceCache;

    public GameScreen(MIDlet midlet) {
        super(midlet);
        gameState = new GameState(this);
    }

    public final void onHideEvent(int i) {
        if (i == 1 && screenState == 50 && gameState.ready) screenState = 51;

        if (i == 3) {
            // With gameInProgress set, state is transferred only when record 3 is absent; otherwise it is
            // always transferred. The 100 ms pause comes before the base handler runs.
            if (gameInProgress) {
                BaseCanvas.loadedData = BaseCanvas.readRecord(3);
                if (BaseCanvas.loadedData == null) {
                    transferState((byte) 1, 3);
                    this.transferData((byte) 1);
                }
            } else {
                this.transferData((byte) 1);
            }
            try {
                Thread.sleep(100L);
            } catch (Exception et) {
            }
        }
        // The same event code is handed to the base onLifecycleEvent.
        super.onLifecycleEvent(i);
    }

    public final void onLifecycleEvent(int i) {
        if (i == 0) {
            super.frameDelay = 20;

            if (super.midlet.getAppProperty("URL_SUPPORT") != null) {
                supportKey = super.midlet.getAppProperty("URL_SUPPORT");
            }
            // The first property's value is used as the name of a second property, so the order of
            // these two lookups matters.
            if (super.midlet.getAppProperty(supportKey) != null) {
                supportEntry = super.midlet.getAppProperty(supportKey);
            }
            if (supportEntry.length() != 0) {
                System.out.println("Entry is Present");
                hasSupportEntry = true;
            }
            initMenu();
            // Initialisation order: the menu is set up before the sprites load, and the Grid and
            // InfoPanel get this screen only after the state and limits are set.
            loadTicks = 0;
            sprites = ImageLoader.loadSprites(1029);

            setupState();
            this.loadTextTable(21510);
            this.setRepeatDelay(110);
            level = new Grid(this);
            overlay = new InfoPanel(this);
            random = new Random();
            initCommandQueue();
            this.initData();
        } else if (i == 1) {
            refreshMenu();

            // On return to the foreground, live play resumes in the paused state 51.
            if (screenState == 50 && gameState.ready) screenState = 51;
        } else if (i == 3) {
            if (gameInProgress) {
                BaseCanvas.loadedData = BaseCanvas.readRecord(3);
                if (BaseCanvas.loadedData == null) {
                    System.out.println("here in exit_condition true");
                    transferState((byte) 1, 3);
                    this.transferData((byte) 1);
                }
            } else {
                System.out.println("here in exit_condition ");
                this.transferData((byte) 1);
            }
            try {
                Thread.sleep(100L);
            } catch (Exception et) {
            }
        }
        super.onLifecycleEvent(i);
    }

    public final void updateGame() {
        currentTick = super.tickCount;
        frameTotal++;

        this.updateInput();

        // State 50 is live play; returning here keeps the state machine out of gameplay ticks.
        if (screenState == 50) {
            updateMapScreen();
            return;
        }

        updateStateMachine();
    }

    private void updateMapScreen() {
        // Key 29 pauses play into state 51, resetting the page counters first.
        if (gameState.ready && this.isKeyHeld(29)) {
            gameState.pageStep = 0;
            gameState.pageTick = 0;
            refreshMenu();
            screenState = 51;
            refreshScreen();
        }

        updatePlayer();
        gameState.tickMovement();
        gameState.tickHealth();
        gameState.tickCombat();

        // cooldownTicks is counted down only while a carried cell is active in player state 13 or
        // 14. On reaching zero it fires a 50x50 attack centred on the cell, queues a step at the
        // cell's position converted to fixed point (<< 8), and plays sound 8+soundCount, which
        // then advances.
        if (gameState.cooldownTicks > 0 && activeIndex > -1 && (playerState == 13 || playerState == 14) && --gameState.cooldownTicks == 0) {
            playerState = 0;
            this.enqueueAttack(-2, cells[activeIndex][0] - 25, cells[activeIndex][1] - 25, 50, 50, 22);
            this.enqueueStep(18, cells[activeIndex][0] << 8, cells[activeIndex][1] << 8, 8 + gameState.soundCount);
            this.setAnimation(8 + gameState.soundCount++, 9216, 0);
            cells[activeIndex][2] = 1;
            carryingObject = false;
            updateAnimation();
            resetFlags();
        }

        gameState.tickEffects();
        updateObjects();
        updateCamera();
        gameState.tickTimers();
        gameState.tickAnimation();

        // Coordinates are passed in pixels, so the fixed-point position is shifted down by 8.
        if (gameState.ready) {
            addObject(playerX >> 8, playerY >> 8, 0, 0, 0, 0, 1);
        }

        gameState.tickCooldowns();
        sortByHeight();

        // Set here with hitDelay 1, so the block below handles it in the same tick: it uses one
        // energy potion, adds 150 energy capped at maxEnergy, and allows the energy hint to show
        // again.
        if (gameState.hitPending == 0 && energy <= 0 && energyPotions > 0 && gameState.currentSlot < 4) {
            gameState.shakeTicks = 20;
            gameState.hitPending = 1;
            gameState.hitDelay = 1;
        }

        if (gameState.hitPending == 1) {
            gameState.hitPending = 0;
            gameState.shakeTicks = 0;

            if (gameState.hitDelay == 0) {
                // Tops bonusLeft up toward the cap levelStats[slotIndex-4][0], paid for out of
                // pool[slotIndex]. With cap 12, bonusLeft 5 and pool 4, delta 7 is cut to 4,
                // giving bonusLeft 9 and pool 0. With pool 20, bonusLeft goes straight to 12 and
                // pool drops by the full 7 to 13.
                int delta = LevelConstants.levelStats[gameState.slotIndex - 4][0] + 0 - gameState.loadedAmount;

                if (gameState.itemCounts[gameState.slotIndex] > LevelConstants.levelStats[gameState.slotIndex - 4][0] + 0) {
                    gameState.loadedAmount = (byte) (LevelConstants.levelStats[gameState.slotIndex - 4][0] + 0);
                } else {
                    if (delta > gameState.itemCounts[gameState.slotIndex]) delta = gameState.itemCounts[gameState.slotIndex];
                    gameState.loadedAmount = (byte) (delta + gameState.loadedAmount);
                }

                gameState.itemCounts[gameState.slotIndex] -= delta;

            } else {
                energyHintShown = false;
                this.addEnergy(150);
                energyPotions--;
            }
        }

        // highlighted cell times out after 50 ticks
        if (highlightIndex != -1) {
            cells[highlightIndex][9]++;
            if (cells[highlightIndex][9] > 50) {
                highlightIndex = -1;
            }
        }

        // startTime 0 means no delay is pending. After 10000 ms in mode 1, delayedAction is handed
        // to nextAction once and the timer is cleared.
        if (mode == 1 && startTime != 0L) {
            elapsedTime = System.currentTimeMillis() - startTime;
            if (elapsedTime > 10000L) {
                gameState.noticeId = delayedAction;
                startTime = 0L;
            }
        }

        // Hints start only when no other action is queued, and each shows once until its flag is
        // cleared. Health is checked first, below 21; energy comes next, below 26.
        if (gameState.noticeId == -1) {
            if (!healthHintShown && gameState.health < 21 && healthPotions > 0) {
                gameState.noticeId = 94;
                healthHintShown = true;
            } else if (!energyHintShown && energy < 26 && energyPotions > 0 && gameState.currentSlot <= 2 && !gameState.lockedOut && gameState.hitPending == 0) {
                gameState.noticeId = 105;
                energyHintShown = true;
            }
        }

        if (isActionPressed(11)) {
            refreshScreen();
        }

        if (playerState == 1 || playerState == 14) {
            if (mode == 2) {
                // Player box is 32x32 at pixel position. In mode 2 the exit is a 16x80 strip and
                // leads to state 100. In mode 1 it is an 89x16 strip and switches to mode 2 before
                // entering state 117.
                if (rectsOverlap(exitX, exitY, 16, 80, playerX >> 8, playerY >> 8, 32, 32)) {
                    refreshMenu();
                    gameState.restart = true;
                    screenState = 100;
                    return;
                }
            } else if (mode == 1) {
                if (rectsOverlap(exitX, exitY, 89, 16, playerX >> 8, playerY >> 8, 32, 32)) {
                    refreshMenu();
                    gameState.restart = true;
                    mode = 2;
                    screenState = 117;
                }
            }
        }
    }

    private void updateStateMachine() {
        switch (screenState) {
            case 49: {
                if (gameState.lastPhase != mode) {
                    onPhaseChange();
                }

                // Loading is split over ticks: the view is built on tick 20, images are loaded
                // once the count passes 40, and play (state 50) starts after that.
                if (++loadTicks == 20) {
                    updateView();
                } else if (loadTicks > 40) {
                    loadImages();
                    screenState = 50;
                }
                break;
            }
            case 62:
            case 63: {
                // Rises 5 per tick, so it first passes 70 on the fifteenth tick (75).
                gameState.animProgress += 5;

                if (gameState.animProgress > 70 && (gameState.selectionTimer <= 0 || this.isKeyHeld(27))) {
                    gameState.pageStep = 0;
                    gameState.pageTick = 0;

                    setCurrentSlot(gameState.currentSlot);

                    if (screenState == 63 && maxLevelReached > 3 && maxLevelReached != gameState.currentSlot) {
                        collectBonus();
                    }

                    if (gameState.slotIndex > 3) {
                        // Same top-up as in updateMapScreen. It only runs for slots whose index is
                        // above 3, since levelStats is indexed from slotIndex 4.
                        int delta = LevelConstants.levelStats[gameState.slotIndex - 4][0] + 0 - gameState.loadedAmount;
                        if (gameState.itemCounts[gameState.slotIndex] > LevelConstants.levelStats[gameState.slotIndex - 4][0] + 0) {
                            gameState.loadedAmount = (byte) (LevelConstants.levelStats[gameState.slotIndex - 4][0] + 0);
                        } else {
                            if (delta > gameState.itemCounts[gameState.slotIndex]) delta = gameState.itemCounts[gameState.slotIndex];
                            gameState.loadedAmount = (byte) (delta + gameState.loadedAmount);
                        }
                        gameState.itemCounts[gameState.slotIndex] -= delta;
                    }

                    resetFlags();
                    updateAnimation();

                    loadImages();

                    screenState = 50;
                }

                // The clamp back to 70 means every later tick passes 70 again. Lives then drop by
                // one per tick until the exit check above fires on zero lives or key 27.
                if (gameState.animProgress > 70) {
                    leftSoftKeyText = 39;
                    gameState.animProgress = 70;
                    gameState.selectionTimer--;
                    handleMenuInput();
                } else {
                    leftSoftKeyText = -1;
                }

                break;
            }
            case 73:
            case 74:
            case 88:
            case 89: {
                handleMenuInput();
                break;
            }
            default:
                break;
        }

        updateState();

        if (screenState == 50) {

            skipPaintFrame = true;
            refreshMenu();

            if (finished) {
                cursorPos = savedCursor;
                if (mode == 1 && (gameState.menuMode == 0 || gameState.menuMode == 1)) {
                    if (finished) gameState.showMenu();
                }
            }

            // This takes effect only on the first gameplay tick after loading, because
            // prevScreenState is set to 50 right below.
            if (prevScreenState == 49) gameState.hideMenu();

            prevScreenState = 50;
        }

        // Edge-triggered: the menu is hidden on entry into state 87, not on every tick spent in
        // it.
        if (prevScreenState != 87 && screenState == 87) {
            gameState.hideMenu();
        }
    }

    public final void selectSlotInRange(byte minSlot, byte maxSlot) {
        boolean found = false;
        byte nextSlot = 0;

        // Cycles to the next owned slot in [minSlot, maxSlot], wrapping around. When nothing is
        // selected the search starts at minSlot. When the current slot sits at minSlot the search
        // starts one above it. When it sits at maxSlot the search runs from minSlot to one below
        // maxSlot. If no owned slot is found, the selection is left unchanged.
        if (gameState.currentSlot == -1 || minSlot == gameState.currentSlot || gameState.currentSlot == maxSlot) {
            if (gameState.currentSlot == maxSlot) {
                maxSlot--;
            } else if (gameState.currentSlot != -1) {
                minSlot++;
            }

            for (byte i = minSlot; i <= maxSlot; i++) {
                if (gameState.unlocked[i]) {
                    found = true;
                    nextSlot = i;
                    break;
                }
            }

        } else {
            boolean nextFound = false;

            // This searches upward from the slot after the current one, then wraps to minSlot.
            // With range 0..2, current slot 1, owned[2] false and owned[0] true, the result is 0.
            for (int i = gameState.currentSlot + 1; i <= maxSlot; i++) {
                if (gameState.unlocked[i]) {
                    nextFound = true;
                    found = true;
                    nextSlot = (byte) i;
                    break;
                }
            }

            if (!nextFound) {
                for (int i = minSlot; i < gameState.currentSlot; i++) {
                    if (gameState.unlocked[i]) {
                        found = true;
                        nextSlot = (byte) i;
                        break;
                    }
                }
            }
        }

        if (found) setCurrentSlot(nextSlot);
    }

    private void setCurrentSlot(byte slot) {
        gameState.currentSlot = slot;

        if (slot > 2) {
            gameState.lastSlot = slot;
            gameState.slotIndex = slot;

            if (slot > 3) {
                // Slots above 3 each take three pool entries: slot 4 maps to index 4, slot 5 to 7,
                // slot 6 to 10. Slot 3 keeps index 3. Slots 0 to 2 also become selectedSlot, and
                // slots above 2 become lastSlot.
                gameState.slotIndex = (byte) (4 + (slot - 4) * 3);
            }

        } else {
            gameState.slotIndex = slot;
            gameState.selectedSlot = slot;
        }
    }

    public final boolean isActionPressed(int action) {
        boolean pressed;
        // Whatever action is mapped to key code 21 also fires on key code 8.
        if (!(pressed = this.isKeyHeld(actionKeys[action])) && actionKeys[action] == 21) {
            pressed = this.isKeyHeld(8);
        }
        return pressed;
    }

    public final void updateCarriedPosition() {
        if (activeIndex < 0) return;

        int type = AttackTable.actionData[playerAnim][2];
        // This needs currentSlot to be 0 or more: it picks columns currentSlot*2 (x) and
        // currentSlot*2+1 (y), so slot -1 would index column -2. The offset row comes from a
        // double lookup, facing type first and then that type's own column 2.
        cells[activeIndex][0] = (short) ((playerX >> 8) + AttackTable.offsetTable[AttackTable.actionData[type][2]][gameState.currentSlot * 2]);
        cells[activeIndex][1] = (short) ((playerY >> 8) + AttackTable.offsetTable[AttackTable.actionData[type][2]][gameState.currentSlot * 2 + 1]);

        int[] bounds = new int[4];
        this.getFrameBounds(frames[cells[activeIndex][10]], getFrameOffset(cells[activeIndex][10]), cells[activeIndex][5], 0, bounds);

        // Aligns the cell to its frame width: type 0 sits left of the anchor, types 2 and 3 are
        // centred, type 1 is left as is.
        switch (type) {
            case 0:
                cells[activeIndex][0] -= bounds[2];
                break;

            case 1:
                break;

            case 2:
            case 3:
                cells[activeIndex][0] -= bounds[2] >> 1;
                break;
        }
    }

    public final void updateLayerState() {
        // This runs only when the animation changes, so the layer and aim are not reset every
        // tick.
        if (lastAnim == playerAnim) return;

        lastAnim = playerAnim;

        if (layerIndex == 4) {
            // aimY is compared before it is refreshed below, so these tests see the previous
            // animation's aim. Swapping the two steps would change when layer 7 is chosen.
            if (AttackTable.actionData[playerAnim][2] == 3 && gameState.targetScrollY != AttackTable.actionData[2][5] || (AttackTable.actionData[playerAnim][2] == 0 || AttackTable.actionData[playerAnim][2] == 1) && gameState.targetScrollY == AttackTable.actionData[3][5]) {
                layerIndex = 7;
            }
        } else if (layerIndex == 7 && AttackTable.actionData[playerAnim][2] == 2) {
            layerIndex = 4;
        }

        if (!gameState.aimLocked) {
            gameState.targetScrollX = AttackTable.actionData[playerAnim][4];
            gameState.targetScrollY = AttackTable.actionData[playerAnim][5];
        }
    }

    public final void moveByDirection(int dir) {
        switch (playerAnim) {
            case 0:
            case 8:
            case 9:
            case 12:
                if (dir == 1) {
                    // Positions are 8.8 fixed point (playerX >> 8 gives pixels). 36 << 6 is 2304,
                    // which is 9 pixels; 24 << 6 is 6 pixels and 12 << 6 is 3 pixels.
                    playerX += 36 << 6;
                } else if (dir == 2 || dir == 3) {
                    playerX += 24 << 6;
                }
                break;
            case 1:
            case 10:
            case 11:
            case 13:
                if (dir == 0) {
                    playerX -= 36 << 6;
                } else if (dir == 2 || dir == 3) {
                    playerX -= 12 << 6;
                }
                break;
            case 2:
            case 6:
            case 7:
            case 15:
                if (dir == 0) {
                    playerX -= 24 << 6;
                } else if (dir == 1) {
                    playerX += 12 << 6;
                }
                break;
            case 3:
            case 4:
            case 5:
            case 14:
                if (dir == 0) {
                    playerX -= 24 << 6;
                } else if (dir == 1) {
                    playerX += 12 << 6;
                }
                break;
        }
    }

    public final int getAdjustedX() {
        int x = this.playerX;

        switch (playerAnim) {
            case 1:
            case 10:
            case 11:
            case 13:
                // The result stays in the same fixed-point units as playerX; callers shift it
                // right by 8 themselves.
                x -= 16;
                break;
        }

        return x;
    }

    public final boolean isAreaClear(int x, int y, int w, int h) {
        for (byte i = 0; i < gameState.slotCount; i++) {
            byte idx = visibleUnits[i];
            // Only entries of type 12 and above with a nonzero field 4 can block. Each is tested
            // against both its frame bounds (frame id 75+idx) and its anchor point. With no active
            // slots the area counts as clear.
            if (level.units[idx][0] >= 12 && level.units[idx][4] != 0) {
                int[] bounds = new int[4];
                this.getFrameBounds(frames[ActionConstants.typeFrames[level.units[idx][0]]], 75 + idx, level.units[idx][2], level.units[idx][3], 0, bounds);

                if (rectsOverlap(bounds[0], bounds[1], bounds[2], bounds[3], x, y, w, h) || isInsideRect(level.units[idx][2], level.units[idx][3], x, y, w, h)) {
                    return false;
                }
            }
        }

        return true;
    }

    public final boolean hasNearbyTarget() {
        boolean found = false;

        for (byte i = 0; i < gameState.slotCount; i++) {
            byte idx = visibleUnits[i];
            if (level.units[idx][4] != 0) {
                // The target zone is 15x10 just above the entry's anchor; the player zone comes
                // from columns 4 to 7 of hitBoxTable. The first hit ends the search, and
                // nearestSlot is recorded only for entry types below 12.
                if (rectsOverlap(level.units[idx][2] + 0, level.units[idx][3] - 10, 15, 10, (this.getAdjustedX() >> 8) + AttackTable.hitBoxTable[playerAnim][4], (playerY >> 8) + AttackTable.hitBoxTable[playerAnim][5], AttackTable.hitBoxTable[playerAnim][6], AttackTable.hitBoxTable[playerAnim][7])) {
                    found = true;
                    if (level.units[idx][0] < 12) gameState.nearestSlot = idx;
                }

                if (found) return found;
            }
        }

        return found;
    }

    public final byte getMoveDirection() {
        boolean up = isActionPressed(0);
        boolean left = this.isActionPressed(2);
        boolean right = this.isActionPressed(3);
        boolean down = this.isActionPressed(1);

        boolean diag = false;
        if (!up && this.isActionPressed(4)) {
            diag = true;
            up = true;
        }
        if (!down && this.isActionPressed(5)) {
            diag = true;
            down = true;
        }
        if (!left && this.isActionPressed(6)) {
            diag = true;
            left = true;
        }
        if (!right && this.isActionPressed(7)) {
            diag = true;
            right = true;
        }

        if (isGrappling && (up || down)) {
            if (grappleMode == 0) {
                // Ropes are stored as x,y pairs at grappleIndex and grappleIndex+1. Vertical input
                // releases the grapple once the player leaves the 40x40 box whose top edge is 10
                // pixels above the point.
                if (!isInsideRect((playerX >> 8) + 5, playerY >> 8, blockListA[grappleIndex], blockListA[grappleIndex + 1] - 10, 40, 40)) {
                    isGrappling = false;
                }
            } else {
                if (!isInsideRect((playerX >> 8) + 5, playerY >> 8, blockListB[grappleIndex], blockListB[grappleIndex + 1] - 10, 40, 40)) {
                    isGrappling = false;
                }
            }
        }

        // A slide and the grapple remove the vertical inputs only; the horizontal inputs left and
        // right still pass unless blockVertical is set.
        if (isSliding || isGrappling) down = up = false;
        if (blockVertical) left = right = false;

        int dir = -1;

        // Inputs are ranked up, down, left, right, so only one of them decides the result. Diagonal keys
        // 4 to 7 stand in for the main keys, and they make the result depend on the facing column
        // of the current animation. When nothing is pressed the result is -1. active2 blocks up
        // only.
        if (up && !active2) {
            if (diag) {
                switch (AttackTable.actionData[playerAnim][2]) {
                    case 0:
                        dir = 8;
                        break;
                    case 1:
                        dir = 10;
                        break;
                    case 2:
                        dir = 15;
                        break;
                    case 3:
                        dir = 3;
                        break;
                }
            } else {
                dir = 3;
            }

        } else if (down) {
            if (diag) {
                switch (AttackTable.actionData[playerAnim][2]) {
                    case 0:
                        dir = 9;
                        break;
                    case 1:
                        dir = 11;
                        break;
                    case 2:
                        dir = 2;
                        break;
                    case 3:
                        dir = 14;
                        break;
                }
            } else {
                dir = 2;
            }

        } else if (left) {
            if (diag) {
                switch (AttackTable.actionData[playerAnim][2]) {
                    case 0:
                        dir = 0;
                        break;
                    case 1:
                        dir = 13;
                        break;
                    case 2:
                        dir = 6;
                        break;
                    case 3:
                        dir = 4;
                        break;
                }

            } else {
                dir = 0;
            }
        } else if (right) {
            if (diag) {
                switch (AttackTable.actionData[playerAnim][2]) {
                    case 0:
                        dir = 12;
                        break;
                    case 1:
                        dir = 1;
                        break;
                    case 2:
                        dir = 7;
                        break;
                    case 3:
                        dir = 5;
                        break;
                }

            } else {
                dir = 1;
            }
        }

        return (byte) dir;
    }

    public final boolean addHealth(int amount) {
        // This returns false only when health is already full; otherwise it adds what fits below
        // maxHealth and returns true.
        if (gameState.health == maxHealth) return false;
        gameState.health += amount;
        if (gameState.health > maxHealth) gameState.health = maxHealth;
        return true;
    }

    public final void addEnergy(int amount) {
        energy += amount;
        if (energy > maxEnergy) energy = maxEnergy;
    }

    public final void addCoins(int amount) {
        // The message shows when coins were already at the 500 cap before this add; the total is
        // clamped to 500 afterwards.
        if (coins >= 500) {
            setMessage(17);
        }
        coins += amount;
        if (coins > 500) coins = 500;
    }

    public final void reduceEnergy(int amount) {
        energy -= amount;
        if (energy < 0) energy = 0;
    }

    public final void triggerAction(int action, int param) {
        // Player states 11 and 12 ignore all incoming actions, damage included.
        if (playerState == 11 || playerState == 12) return;

        if (hasPerk(13)) {
            hitEnemy(param, 17);
            // A second hit of 1 lands only when the roll is divisible by 23.
            if (level.units[param][5] > 0 && randomRange(0, 2000) % 23 == 0) {
                hitEnemy(param, 1);
            }
        }

        damagePlayer(action);
    }

    /**
     * Perk 12 removes 20 percent, with the removed part rounded down: 10 becomes 8, while 4 stays
     * 4.
     */
    public final void damagePlayer(int amount) {
        if (this.hasPerk(12)) {
            amount -= amount * 20 / 100;
        }
        // Damage is ignored while invulnerable. A hit that lands outside states 3 and 4 sets the
        // invulnerability timer to 3.
        if (!this.gameState.invulnerable) {
            this.gameState.health -= amount;
        }
        if (this.playerState != 4 && this.playerState != 3 && !this.gameState.invulnerable) {
            this.gameState.invulnerable = true;
            this.gameState.invulnerableTimer = 3;
        }
        // State 4 is the death state set below, so this block runs once per death even if damage
        // keeps arriving.
        if (this.gameState.health <= 0 && this.playerState != 4) {
            this.onLadder = false;
            this.gameState.cooldownTicks = 0;
            // In these states activeIndex must point at a valid row of cells, since it is used as
            // an index here.
            if (this.playerState == 13 || this.playerState == 14 || this.playerState == 10 || this.playerState == 6) {
                this.carryingObject = false;
                if (this.cells[this.activeIndex][5] != 20) {
                    this.cells[this.activeIndex][2] = 0;
                } else {
                    this.cells[this.activeIndex][2] = 1;
                }
            }
            // Health is clamped to zero before the death handlers run.
            this.gameState.health = 0;
            this.playerState = 4;
            this.gameState.onPlayerDeath();
            this.updateAnimation();
            this.resetCounters();
        }
    }

    public final void hitEnemy(int unit, int attack) {
        // Hits on the protected unit are ignored while its field 34 is zero. In game mode 2, hits
        // on units whose field 17 is 14 are ignored too.
        if (unit == this.gameState.protectedUnit && this.level.units[unit][34] == 0 || this.mode == 2 && this.level.units[unit][17] == 14) {
            return;
        }
        // Attacks 1 and 12 take the stun path at the bottom and 2 and 13 take the middle path.
        // Within those two paths only 12 and 13 deal damage.
        if (attack != 1 && attack != 12) {
            if (attack != 2 && attack != 13) {
                if (attack >= 19 && attack <= 22) {
                    // Attacks 19 to 22 index trapDamage from 0, so that table needs at least four
                    // entries.
                    this.level.units[unit][5] -= LevelConstants.trapDamage[attack - 19];
                } else if (attack != 2) {
                    this.applyEnemyDamage(unit, attack);
                }
                // A unit at or below zero health dies and skips the hit reaction.
                if (this.level.units[unit][5] <= 0) {
                    this.killEnemy(unit);
                    return;
                }
                if ((this.level.units[unit][0] < 9 && this.level.units[unit][4] != 8 || this.level.units[unit][0] > 9 && this.level.units[unit][4] != 2) && attack != 1) {
                    this.level.setUnitState(unit, 8);
                    this.level.unitTargets[unit] = -1;
                    this.level.unitTimers[unit] = 0;
                    if ((this.level.units[unit][11] == 5 || this.level.units[unit][11] == 0) && ((this.level.units[unit][11] == 5 || this.level.units[unit][11] == 6 || this.level.units[unit][11] == 8
                            || this.level.units[unit][11] == 7) && this.itemIds[unit] == 2 || this.level.units[unit][11] == 0 && this.itemIds[unit] == 1)) {
                        int dx = (this.playerX >> 8) - this.level.units[unit][2];
                        int dy = (this.playerY >> 8) - this.level.units[unit][3];
                        // Adding the unit's position back cancels it, so fields 24 and 25 end up
                        // holding the player's pixel position.
                        this.level.units[unit][24] = (short) (dx + this.level.units[unit][2]);
                        this.level.units[unit][25] = (short) (dy + this.level.units[unit][3]);
                        // Fields 21 to 23 keep the unit's position and facing at the moment of the
                        // hit.
                        this.level.units[unit][21] = this.level.units[unit][2];
                        this.level.units[unit][22] = this.level.units[unit][3];
                        this.level.units[unit][23] = this.level.units[unit][16];
                    }
                    // The unit's animation uses slot 75 + unit. The hit frame is 32 plus the
                    // facing plus the grid's frame offset.
                    int frame = 32 + this.level.units[unit][16] + Grid.frameOffset();
                    this.setAnimation(75 + unit, this.level.getUnitSprite(unit), frame);
                }
                return;
            }
            if (this.level.units[unit][0] < 9 && this.level.units[unit][37] != -1 && this.level.units[unit][37] != -2 && this.level.units[unit][37] != -3) {
                if (attack == 13) {
                    this.applyEnemyDamage(unit, attack);
                }
                if (this.level.units[unit][5] <= 0) {
                    this.killEnemy(unit);
                    return;
                }
                // A unit already in state 27 gets marker -1 in field 37, and any other unit gets
                // -3.
                if (this.level.units[unit][4] == 27) {
                    this.level.units[unit][37] = -1;
                } else {
                    this.level.units[unit][37] = -3;
                }
                if (this.level.units[unit][37] == -1 || this.level.units[unit][37] == -3) {
                    if (this.level.units[unit][11] == 7) {
                        if (this.level.layout == 0) {
                            // The angle is taken from a point 16 pixels left of the player to the
                            // unit, with a tolerance of 1.
                            this.level.units[unit][6] = (short) angleTo((this.playerX >> 8) - 16, this.playerY >> 8, this.level.units[unit][2], this.level.units[unit][3], 1);
                            // turn the unit to face the player
                            if (this.level.units[unit][6] <= 135 && this.level.units[unit][6] > 45) {
                                this.level.units[unit][16] = 0;
                            } else if (this.level.units[unit][6] > 135 && this.level.units[unit][6] <= 225) {
                                this.level.units[unit][16] = 3;
                            } else if (this.level.units[unit][6] > 225 && this.level.units[unit][6] <= 315) {
                                this.level.units[unit][16] = 2;
                            } else if (this.level.units[unit][6] > 315 && this.level.units[unit][6] <= 360 || this.level.units[unit][6] > 0 && this.level.units[unit][6] <= 45) {
                                this.level.units[unit][16] = 1;
                            }
                            // An angle of exactly 0 matches none of the ranges above, so the
                            // previous facing is kept.
                            this.level.setUnitState(unit, 28);
                            // The same cancellation happens here: fields 24 and 25 receive the
                            // player's pixel position.
                            this.level.units[unit][24] = (short) ((this.playerX >> 8) - this.level.units[unit][2] + this.level.units[unit][2]);
                            this.level.units[unit][25] = (short) ((this.playerY >> 8) - this.level.units[unit][3] + this.level.units[unit][3]);
                            this.level.units[unit][1] = 0;
                        } else if (this.level.units[unit][12] == -11 && Math.abs(this.level.units[unit][10]) < this.level.reachLimit) {
                            this.level.units[unit][4] = 36;
                            this.level.units[unit][16] = 0;
                            this.setAnimation(75 + unit, this.level.getUnitSprite(unit), 16 + Grid.frameOffset() + this.level.units[unit][16]);
                        } else if (this.level.units[unit][12] == -11 && Math.abs(this.level.units[unit][10]) >= this.level.reachLimit) {
                            this.level.units[unit][12] = -12;
                            this.level.units[unit][16] = 3;
                            this.level.units[unit][4] = 36;
                            this.setAnimation(75 + unit, this.level.getUnitSprite(unit), 16 + Grid.frameOffset() + this.level.units[unit][16]);
                            this.level.units[unit][10] = 0;
                        } else if (this.level.units[unit][12] == -12) {
                            this.level.units[unit][4] = 36;
                            this.level.units[unit][16] = 3;
                            this.setAnimation(75 + unit, this.level.getUnitSprite(unit), 16 + Grid.frameOffset() + this.level.units[unit][16]);
                        }
                    } else {
                        this.level.setUnitState(unit, 4);
                        int frame = 16 + this.level.units[unit][16] + Grid.frameOffset();
                        this.setAnimation(75 + unit, this.level.getUnitSprite(unit), frame);
                    }
                }
                int effectFrame = 0;
                // Unit types above 8 keep effect frame 0.
                if (this.level.units[unit][0] == 0) {
                    effectFrame = 1 + this.level.units[unit][16];
                } else if (this.level.units[unit][0] > 0 && this.level.units[unit][0] < 8) {
                    effectFrame = 5 + this.level.units[unit][16];
                } else if (this.level.units[unit][0] == 8) {
                    effectFrame = 5 + this.level.units[unit][16];
                }
                // The hit effect uses slot 106 + unit from sprite set 9216. The unit's pixel
                // position is shifted into 8.8 for the effect.
                this.setAnimation(106 + unit, 9216, effectFrame);
                this.enqueueAttack(28, this.level.units[unit][2] << 8, this.level.units[unit][3] << 8, 106 + unit, unit, effectFrame);
            }
            return;
        }
        if (attack == 12) {
            this.applyEnemyDamage(unit, attack);
        }
        if (this.level.units[unit][5] <= 0) {
            this.killEnemy(unit);
            return;
        }
        if (this.level.units[unit][0] < 9 && this.level.units[unit][4] != 27) {
            this.level.setUnitState(unit, 27);
            int frame = 36 + this.level.units[unit][16] + Grid.frameOffset();
            this.setAnimation(75 + unit, this.level.getUnitSprite(unit), frame);
            // stunCount never goes past 3, and only the first two stuns set field 36 to -1. The
            // very first one in game mode 1 also shows hint 104.
            if (this.level.units[unit][0] < 9 && this.stunCount <= 2) {
                this.stunCount++;
                if (this.stunCount == 1 && this.mode == 1) {
                    this.gameState.noticeId = 104;
                }
                if (this.stunCount <= 2) {
                    this.level.units[unit][36] = -1;
                }
            }
            int effectFrame = 0;
            // Units marked -1 in field 36 get the 40/56/48 frame family. The others get 36/52/44
            // and have field 1 cleared.
            if (this.mode == 1 && this.level.units[unit][36] == -1) {
                if (this.level.units[unit][0] == 0) {
                    effectFrame = 40 + this.level.units[unit][16];
                } else if (this.level.units[unit][0] > 0 && this.level.units[unit][0] < 8) {
                    effectFrame = 56 + this.level.units[unit][16];
                } else if (this.level.units[unit][0] == 8) {
                    effectFrame = 48 + this.level.units[unit][16];
                }
                this.setAnimation(110 + unit, 9216, effectFrame);
            } else {
                this.level.units[unit][1] = 0;
                if (this.level.units[unit][0] == 0) {
                    effectFrame = 36 + this.level.units[unit][16];
                } else if (this.level.units[unit][0] > 0 && this.level.units[unit][0] < 8) {
                    effectFrame = 52 + this.level.units[unit][16];
                } else if (this.level.units[unit][0] == 8) {
                    effectFrame = 44 + this.level.units[unit][16];
                }
                this.setAnimation(110 + unit, 9216, effectFrame);
            }
            // Marker -4 in field 37 records that the stun effect was started.
            this.level.units[unit][37] = -4;
            this.enqueueAttack(29, this.level.units[unit][2] - 0 << 8, this.level.units[unit][3] << 8, 110 + unit, unit, effectFrame);
        }
    }

    private void applyEnemyDamage(int unit, int attack) {
        short defense = LevelConstants.damageTable[0][this.level.units[unit][0]];
        short bonus = LevelConstants.damageTable[attack][13];
        int row = attack;
        // a negative bonus redirects to another damage row
        if (bonus < 0) {
            // Example: a bonus of -2 reads row 19 instead and adds nothing on top of it.
            row = 17 + Math.abs(bonus);
            bonus = 0;
        }
        int extra = 0;
        if (this.gameState.currentSlot == 3) {
            extra = 0;
            // On this difficulty, units of type below 9 in state 27 add 20 to the defence factor.
            if (this.level.units[unit][0] < 9 && this.level.units[unit][4] == 27) {
                extra = 20;
            }
            // On difficulty 3 a perk replaces the bonus outright, including the zero left by a
            // redirect. Perk 14 wins over perk 15, and perk 15 only counts against units in state
            // 27.
            if (this.hasPerk(14)) {
                bonus = 250;
            } else if (this.hasPerk(15) && this.level.units[unit][0] < 9 && this.level.units[unit][4] == 27) {
                bonus = 50;
            }
        }
        // Damage scales the attack's row entry plus the bonus by the defence factor as a
        // percentage. For example, a factor of 100, an extra of 20, a row entry of 30 and a bonus
        // of 50 give 120 * 80 / 100 = 96. Integer division drops any fraction.
        int damage = (defense + extra) * (LevelConstants.damageTable[row][this.level.units[unit][0]] + bonus) / 100;
        this.level.units[unit][5] -= damage;
    }

    private void killEnemy(int unit) {
        // Units of type 9 and above are never put into the death state here.
        if (this.level.units[unit][0] < 9) {
            this.level.units[unit][5] = 0;
            // The target is cleared only when it is this unit.
            if (this.aimUnit == unit) {
                this.resetCounters();
            }
            int frame = 20 + this.level.units[unit][16] + Grid.frameOffset();
            this.level.setUnitState(unit, 0);
            this.setAnimation(75 + unit, this.level.getUnitSprite(unit), frame);
            this.level.units[unit][1] = 0;
        }
    }

    public final void setTarget(short actionId, short cell) {
        this.currentActionId = actionId;
        this.actionCell = cell;
    }

    public final void reset() {
        // The chained assignment sets all three fields to -1.
        this.currentActionId = this.actionCell = this.activeTrigger = -1;
        this.visibleCellCount = 0;
    }

    /**
     * Does nothing unless isDirty is set. With revert it undoes the current step's movement and
     * restores the combo count and jump timer from the attack table.
     */
    public final void land(boolean revert) {
        if (!this.comboActive) {
            return;
        }

        if (revert) {
            this.playerX -= AttackTable.actionData[this.playerAnim][0] << 8;
            this.playerY -= AttackTable.actionData[this.playerAnim][1] << 8;
            // Example: a table value of 2 on difficulty 1 gives 2 + 2 * 4 = 10.
            this.attackType = (byte) (AttackTable.actionData[this.playerAnim][2] + (this.gameState.currentSlot + 1) * 4);
            this.stateTimer = AttackTable.actionData[this.playerAnim][3];
            this.updateCamera();
        }

        if (this.carryingObject) {
            this.playerState = 13;
            this.updateCarriedPosition();
        } else {
            this.playerState = 0;
        }

        this.updateAnimation();
        // isDirty is cleared last, so a repeated call is a no-op.
        this.comboActive = false;
    }

    public final void collectBonus() {
        this.gameState.itemCounts[this.gameState.bonusItemIndex] += this.gameState.loadedAmount;
        // slot must be 4 or more, since levelLimits is indexed by slot - 4. The total is capped at
        // column 1 of that row.
        if (this.gameState.itemCounts[this.gameState.bonusItemIndex] > LevelConstants.levelStats[this.gameState.bonusItemIndex - 4][1]) {
            this.gameState.itemCounts[this.gameState.bonusItemIndex] = LevelConstants.levelStats[this.gameState.bonusItemIndex - 4][1];
        }

        // Pending values are cleared even when the total was capped, so any excess is lost.
        this.gameState.pendingCount = 0;
        this.gameState.loadedAmount = 0;
    }

    public final void setMessage(int cost) {
        this.gameState.messageTimer = 10;
        this.gameState.messageValue = cost;
        this.gameState.messageId = 601;
    }

    public final void raiseLimit(byte stat) {
        // Sets a fixed maximum of 150 rather than adding to it. Other stat values change nothing.
        switch (stat) {
            case 0:
                this.maxHealth = 150;
                return;
            case 1:
                this.maxEnergy = 150;
                break;
            default:
                break;
        }
    }

    public final boolean hasPerk(int perk) {
        return this.gameState.upgrades[perk];
    }

    public final void updateAnimation() {
        // row is column 2 of the current attack table entry.
        int row = AttackTable.actionData[this.playerAnim][2];
        switch (this.playerState) {
            case 0:
            case 13:
                // Example: row 2 on difficulty 1 shows frame 2 * 9 + 2 = 20 of sprite set 3072.
                // States without a case keep the current frame but still refresh the sprite.
                this.setAnimation(0, 3072, row * 9 + (this.gameState.currentSlot + 1));
                break;
            case 1:
            case 14:
                this.setAnimation(0, 3072, AttackTable.actionData[this.playerAnim][6] + (this.gameState.currentSlot + 1));
                break;
            case 2:
                this.setAnimation(0, 3072, 180 + row * 8 + this.gameState.currentSlot);
                break;
            case 4:
                this.setAnimation(0, 3072, 212 + row);
                break;
            case 5:
            case 6:
                this.setAnimation(0, 3072, 216 + row * 2);
                break;
            case 8:
                this.setAnimation(0, 3072, 217 + row * 2);
                break;
            case 11:
                this.setAnimation(0, 3072, 224);
                break;
            default:
                break;
        }
        this.updatePlayerSprite();
    }

    public final boolean updatePlayerSprite() {
        return this.isAnimationDone(0, this.currentTick);
    }

    /**
     * Skipped while sliding. Blocks are x,y pairs, and the player box is 40 by 48 pixels starting
     * 5 pixels right of playerX. Lists A and B apply when playerAnim is 0 and C and D when it is
     * 1; the second list of each pair is checked only when the first had no hit.
     */
    public final void move() {
        boolean found = false;
        if (!this.isSliding) {
            if (this.playerAnim == 0) {
                int length;
                // A null list counts as empty.
                if (this.blockListA == null) {
                    length = 0;
                } else {
                    length = this.blockListA.length;
                }

                byte index = 0;

                while (index < length) {
                    if (isInsideRect((this.playerX >> 8) + 5, this.playerY >> 8, this.blockListA[index], this.blockListA[index + 1], 40, 48)) {
                        found = true;
                        // Touching the 4-pixel strip 22 pixels down the block starts a slide. Any
                        // other overlap undoes the step and pushes the player 3 pixels (768 in
                        // 8.8) away from the strip.
                        if (!isInsideRect((this.playerX >> 8) + 5, this.playerY >> 8, this.blockListA[index], this.blockListA[index + 1] + 22, 40, 4)) {
                            this.playerX -= AttackTable.actionData[this.playerAnim][0] << 8;
                            this.playerY -= AttackTable.actionData[this.playerAnim][1] << 8;
                            if (this.playerY >> 8 > this.blockListA[index + 1] + 24) {
                                this.playerY -= 768;
                            } else {
                                this.playerY += 768;
                            }
                        } else {
                            this.grappleMode = 0;
                            this.slideAngle = 153;
                            this.weaponIndex = 0;
                            this.isSliding = true;
                        }
                        break;
                    }

                    index += 2;
                }

                if (!found) {
                    int lengthB;
                    if (this.blockListB == null) {
                        lengthB = 0;
                    } else {
                        lengthB = this.blockListB.length;
                    }

                    for (byte indexB = 0; indexB < lengthB; indexB += 2) {
                        if (isInsideRect((this.playerX >> 8) + 5, this.playerY >> 8, this.blockListB[indexB], this.blockListB[indexB + 1], 40, 48)) {
                            if (!isInsideRect((this.playerX >> 8) + 5, this.playerY >> 8, this.blockListB[indexB], this.blockListB[indexB + 1] + 22, 40, 4)) {
                                this.playerX -= AttackTable.actionData[this.playerAnim][0] << 8;
                                this.playerY -= AttackTable.actionData[this.playerAnim][1] << 8;
                                if (this.playerY >> 8 > this.blockListB[indexB + 1] + 24) {
                                    this.playerY -= 768;
                                } else {
                                    this.playerY += 768;
                                }
                            } else {
                                this.grappleMode = 1;
                                this.slideAngle = 200;
                                this.weaponIndex = 1;
                                this.isSliding = true;
                            }
                            break;
                        }
                    }
                }
            } else if (this.playerAnim == 1) {
                int length;
                if (this.blockListC == null) {
                    length = 0;
                } else {
                    length = this.blockListC.length;
                }

                byte index = 0;

                while (index < length) {
                    if (isInsideRect((this.playerX >> 8) + 5, this.playerY >> 8, this.blockListC[index], this.blockListC[index + 1], 40, 48)) {
                        found = true;
                        if (!isInsideRect((this.playerX >> 8) + 5, this.playerY >> 8, this.blockListC[index], this.blockListC[index + 1] + 22, 40, 4)) {
                            this.playerX -= AttackTable.actionData[this.playerAnim][0] << 8;
                            this.playerY -= AttackTable.actionData[this.playerAnim][1] << 8;
                            if (this.playerY >> 8 > this.blockListC[index + 1] + 24) {
                                this.playerY -= 768;
                            } else {
                                this.playerY += 768;
                            }
                        } else {
                            this.grappleMode = 1;
                            this.slideAngle = 20;
                            this.weaponIndex = 0;
                            this.isSliding = true;
                        }
                        break;
                    }

                    index += 2;
                }

                if (!found) {
                    int lengthD;
                    if (this.blockListD == null) {
                        lengthD = 0;
                    } else {
                        lengthD = this.blockListD.length;
                    }

                    for (byte indexD = 0; indexD < lengthD; indexD += 2) {
                        if (isInsideRect((this.playerX >> 8) + 5, this.playerY >> 8, this.blockListD[indexD], this.blockListD[indexD + 1], 40, 48)) {
                            if (!isInsideRect((this.playerX >> 8) + 5, this.playerY >> 8, this.blockListD[indexD], this.blockListD[indexD + 1] + 22, 40, 4)) {
                                this.playerX -= AttackTable.actionData[this.playerAnim][0] << 8;
                                this.playerY -= AttackTable.actionData[this.playerAnim][1] << 8;
                                if (this.playerY >> 8 > this.blockListD[indexD + 1] + 24) {
                                    this.playerY -= 768;
                                } else {
                                    this.playerY += 768;
                                }
                            } else {
                                this.grappleMode = 0;
                                this.slideAngle = 333;
                                this.weaponIndex = 1;
                                this.isSliding = true;
                            }
                            break;
                        }
                    }
                }
            }
        }

        if (this.isSliding) {
            // While sliding, the player moves 4 pixels (1024 in 8.8) per call along angle bias.
            // Nothing in this method ends the slide.
            int stepX = cosScaled(1024, this.slideAngle);
            int stepY = sinScaled(1024, this.slideAngle);
            this.playerX += stepX;
            this.playerY += stepY;
        }

    }

    /**
     * Tile ids above solidTileLimit count as solid. A solid lower tile moves the player 9 pixels (2304 in
     * 8.8) down; otherwise a solid upper tile moves them 9 pixels up. Nothing happens when
     * animFrame2 is neither 0 nor 1.
     */
    public final void applyGravity(int upperTile, int lowerTile) {
        if (this.playerAnim == 0) {
            if (lowerTile > this.solidTileLimit) {
                this.playerY += 2304;
            } else if (upperTile > this.solidTileLimit) {
                this.playerY -= 2304;
            }
        } else if (this.playerAnim == 1) {
            if (lowerTile > this.solidTileLimit) {
                this.playerY += 2304;
            } else if (upperTile > this.solidTileLimit) {
                this.playerY -= 2304;
            }
        }

    }

    /**
     * Tiles are 8 pixels. A tile blocks when its id lies strictly between solidTileLimit and ceilingTile,
     * and points outside the map never block.
     */
    private boolean isBlockedAbove(int x, int y) {
        if (x >> 3 < this.mapColumns && y >> 3 < this.mapRows && x >> 3 > -1 && y >> 3 > -1) {
            int tile;
            // The two masks together keep only the low 12 bits, so any higher bits of the cell are
            // ignored.
            if ((tile = this.tileMap.getCell(x >> 3, y >> 3) & 0x1fff & 0xfff) > this.solidTileLimit && tile < this.ceilingTile) {
                return true;
            }
            return false;
        }
        return false;
    }

    private boolean isSolid(int x, int y) {
        if (x >> 3 < this.mapColumns && y >> 3 < this.mapRows && x >> 3 > -1 && y >> 3 > -1) {
            int tile;
            if ((tile = this.tileMap.getCell(x >> 3, y >> 3) & 0x1fff & 0xfff) > this.solidTileLimit) {
                return true;
            }
            return false;
        }
        return false;
    }

    public final int getTile(int x, int y) {
        // Tiles are 8 pixels when tileWidth is 8 and 16 otherwise. A result of -1 means the point is
        // outside the map.
        int shift = this.tileWidth == 8 ? 3 : 4;
        if (x >> shift < this.mapColumns && y >> shift < this.mapRows && x >> shift > -1 && y >> shift > -1) {
            return this.tileMap.getCell(x >> shift, y >> shift) & 0x1fff & 0xfff;
        }
        return -1;
    }

    // horizontal component of a vector of the given length; the sine table is scaled by 10000
    public static int cosScaled(int length, int angle) {
        // Angles are brought into 0..360: -30 becomes 330, and -360 becomes 360, which the last
        // branch handles like 0.
        if (angle >= 360) {
            angle %= 360;
        }
        if (angle < 0) {
            angle = 360 + angle % 360;
        }
        if (angle <= 90) {
            return length * ActionConstants.sineTable[90 - angle] / 10000;
        }
        if (angle > 90 && angle <= 180) {
            return -length * ActionConstants.sineTable[angle - 90] / 10000;
        }
        if (angle > 180 && angle <= 270) {
            return -length * ActionConstants.sineTable[270 - angle] / 10000;
        }
        if (angle > 270 && angle <= 360) {
            return length * ActionConstants.sineTable[angle - 270] / 10000;
        }
        return 0;
    }

    // vertical component of a vector of the given length, screen y pointing down
    public static int sinScaled(int length, int angle) {
        if (angle >= 360) {
            angle %= 360;
        }
        if (angle < 0) {
            angle = 360 + angle % 360;
        }
        // Angles from 0 to 180 give a negative result, so 90 points up the screen.
        if (angle <= 90) {
            return -length * ActionConstants.sineTable[angle] / 10000;
        }
        if (angle > 90 && angle <= 180) {
            return -length * ActionConstants.sineTable[180 - angle] / 10000;
        }
        if (angle > 180 && angle <= 270) {
            return length * ActionConstants.sineTable[angle - 180] / 10000;
        }
        if (angle > 270 && angle <= 360) {
            return length * ActionConstants.sineTable[360 - angle] / 10000;
        }
        return 0;
    }

    /**
     * Finds the first angle from 0 to 90 whose scaled sine lies within tolerance of |dy|; if none
     * matches, the base stays 0. The quadrant is then chosen from the signs of dx and dy.
     */
    public static int angleTo(int fromX, int fromY, int toX, int toY, int tolerance) {
        int dx = toX - fromX;
        int dy = toY - fromY;
        long distance = sqrt(dx * dx + dy * dy);
        int baseAngle = 0;
        int absDy;
        if ((absDy = toY - fromY) < 0) {
            absDy *= -1;
        }
        // find the angle whose sine matches dy / distance within the tolerance
        for (int step = 0; step < 91; step++) {
            if (Math.abs(absDy) >= distance * ActionConstants.sineTable[step] / 10000L - tolerance && Math.abs(absDy) <= distance * ActionConstants.sineTable[step] / 10000L + tolerance) {
                baseAngle = step;
                break;
            }
        }
        int angle = baseAngle;
        if (toX <= fromX) {
            if (toY < fromY) {
                angle = 360 - baseAngle;
            }
        } else {
            angle = 180 - baseAngle;
            if (toY < fromY) {
                angle = baseAngle + 180;
            }
        }
        // Nearly vertical directions (|dx| under 21) snap near 90 or 270, nudged by dx / 3 or dx /
        // 4. For example, dx = -12 near 90 gives 86.
        if (Math.abs(dx) < 21) {
            if (angle > 83 && angle < 97) {
                angle = 90 + dx / 3;
            } else if (angle > 264 && angle < 277) {
                angle = 270 + dx / 4;
            }
        }
        return angle;
    }

    // integer square root, built bit by bit
    public static final long sqrt(long value) {
        long root = 0L;
        // Starting at bit 2^17 caps the result at 262143. For example, 50 gives 7.
        for (int bit = 131072; bit != 0; bit >>= 1) {
            long candidate;
            if ((candidate = root | bit) * candidate <= value) {
                root = candidate;
            }
        }
        return root;
    }

    /**
     * Down takes priority over up. The cursor scrolls a window that starts at firstItem and is
     * visibleRows rows long. At the bottom it sticks at lastItem, and at the top firstItem never
     * goes below 0.
     */
    private void handleInput() {
        boolean upHeld = this.isKeyPressed(1);
        boolean downHeld;
        if (downHeld = this.isKeyPressed(6)) {
            ++this.menuCursor;
            if (this.menuCursor > this.firstItem + this.visibleRows) {
                ++this.firstItem;
                if (this.firstItem + this.visibleRows > this.lastItem) {
                    --this.firstItem;
                    this.menuCursor = this.lastItem;
                    return;
                }
            }
        } else if (upHeld) {
            --this.menuCursor;
            if (this.menuCursor < this.firstItem) {
                --this.firstItem;
                if (this.firstItem < 0) {
                    ++this.firstItem;
                    if (this.menuCursor < this.firstItem) {
                        this.menuCursor = this.firstItem;
                    }
                }
            }
        }

    }

    /**
     * Appends one 7-int record (x, y, set, group, frame, transform, layer); clearLists rewinds the
     * list.
     */
    public final void addSprite(int x, int y, int set, int group, int frame, int transform, int layer) {
        this.objectData[this.objectDataLength++] = x;
        this.objectData[this.objectDataLength++] = y;
        this.objectData[this.objectDataLength++] = set;
        this.objectData[this.objectDataLength++] = group;
        this.objectData[this.objectDataLength++] = frame;
        this.objectData[this.objectDataLength++] = transform;
        this.objectData[this.objectDataLength++] = layer;
    }

    public final void addBullet(int x, int y, int spriteSet, int group, int frame, int transform, int layer) {
        this.particleData[this.particleDataLength++] = x;
        this.particleData[this.particleDataLength++] = y;
        this.particleData[this.particleDataLength++] = spriteSet;
        this.particleData[this.particleDataLength++] = group;
        this.particleData[this.particleDataLength++] = frame;
        this.particleData[this.particleDataLength++] = transform;
        this.particleData[this.particleDataLength++] = layer;
    }

    private void drawBullets() {

        // Positions are world pixels, made screen-relative by subtracting the camera. Layer 0
        // draws with a transform, layer 4 draws frame 0 of set 18432 from items, and any other
        // layer draws a single frame.
        for (int index = 0; index < this.particleDataLength; index += 7) {
            if (this.particleData[index + 6] == 0) {
                this.drawFrame(this.graphics, this.frames[this.particleData[index + 2]],
                        this.particleData[index + 3], this.particleData[index + 4],
                        this.particleData[index] - this.cameraX, this.particleData[index + 1] - this.cameraY,
                        this.particleData[index + 5]);
            } else if (this.particleData[index + 6] == 4) {
                this.drawFrame(this.graphics, this.fontSprites, 18432, 0,
                        this.particleData[index] - this.cameraX, this.particleData[index + 1] - this.cameraY, 0);
            } else {
                this.drawSlot(this.graphics, this.frames[this.particleData[index + 2]], this.particleData[index + 3],
                        this.particleData[index] - this.cameraX, this.particleData[index + 1] - this.cameraY,
                        this.particleData[index + 5]);
            }
        }

    }

    private void drawSprites() {

        for (byte index = 0; index < this.objectDataLength; index += 7) {
            if (this.objectData[index + 6] == 0) {
                this.drawFrame(this.graphics, this.frames[this.objectData[index + 2]],
                        this.objectData[index + 3], this.objectData[index + 4],
                        this.objectData[index] - this.cameraX, this.objectData[index + 1] - this.cameraY,
                        this.objectData[index + 5]);
            } else {
                this.drawSlot(this.graphics, this.frames[this.objectData[index + 2]], this.objectData[index + 3],
                        this.objectData[index] - this.cameraX, this.objectData[index + 1] - this.cameraY,
                        this.objectData[index + 5]);
            }
        }

    }

    /**
     * drawOrder stores each record's start index in drawData, so record i begins at
     * drawOrder[i].
     */
    public final void addObject(int x, int y, int set, int animation, int frame, int transform, int drawMode) {
        this.drawOrder[this.drawCount++] = this.drawDataLength;
        this.drawData[this.drawDataLength++] = x;
        this.drawData[this.drawDataLength++] = y;
        this.drawData[this.drawDataLength++] = set;
        this.drawData[this.drawDataLength++] = animation;
        this.drawData[this.drawDataLength++] = frame;
        this.drawData[this.drawDataLength++] = transform;
        this.drawData[this.drawDataLength++] = drawMode;
    }

    /**
     * Only the counters are reset. Old data stays in the arrays until the next adds overwrite it.
     */
    public final void clearLists() {
        this.drawDataLength = 0;
        this.objectDataLength = 0;
        this.drawCount = 0;
        this.particleDataLength = 0;
    }

	// Orders the draw list by the value stored after each entry in drawData
	private void sortByHeight() {
		// Exchange sort over the first count entries only, ascending by key, smallest first. Equal
		// keys are not swapped, but the original order of ties is not kept. count must stay within
		// drawOrder (75 after initData), and every entry + 1 must index into drawData.
		int i = 0;
		for (byte t = 0; t < drawCount; t++) {
			for (i = t + 1; i < drawCount; i++) {
				if (drawData[drawOrder[t] + 1] > drawData[drawOrder[i] + 1]) {
					short swap = drawOrder[t];
					drawOrder[t] = drawOrder[i];
					drawOrder[i] = swap;
				}
			}
		}
	}

	private void initData() {
		itemName = new String(" ");
		visibleDialogLines = 2;
		if (gameState != null) {
			gameState.directionFlags = null;
			// A fresh array of four, all false.
			gameState.directionFlags = new boolean[4];

		}

		elapsedTime = 0;
		startTime = 0;
		scrollTarget = 0;
		// drawData has 525 slots, which is 75 × 7; drawOrder has 75.
		drawData = new int[525];
		drawOrder = new short[75];
		labels = new String[] { " ", " ", " " };
		actionKeys = new byte[] { 1, 6, 2, 5, 18, 24, 20, 22, 8, 23, 25, 17,
				10, 3, 16, 19

		};

		transferData((byte) 0);
		System.out.println("in init data");
	}

	/**
	 * Each arrow is five shrinking lines. Up and down span xpos..xpos+9; the left tip sits at
	 * xpos−4 and the right tip at xpos+4. A dir outside 0..6 draws nothing and leaves the colour
	 * unchanged.
	 */
	private static void drawArrow(Graphics g, int dir, int xpos, int ypos) {
		int x = dir;
		if (x == 0) {
			/* DIR_N */
			g.setColor(255, 255, 0);
			g.drawLine(xpos, 4 + ypos, 9 + xpos, 4 + ypos);
			g.drawLine(xpos + 1, 3 + ypos, 8 + xpos, 3 + ypos);
			g.drawLine(xpos + 2, 2 + ypos, 7 + xpos, 2 + ypos);
			g.drawLine(xpos + 3, 1 + ypos, 6 + xpos, 1 + ypos);
			g.drawLine(xpos + 4, 0 + ypos, 5 + xpos, 0 + ypos);

		} else if (x == 2) {
			/* DIR_S */
			g.setColor(255, 255, 0);
			g.drawLine(xpos, 0 + ypos, 9 + xpos, 0 + ypos);
			g.drawLine(xpos + 1, 1 + ypos, 8 + xpos, 1 + ypos);
			g.drawLine(xpos + 2, 2 + ypos, 7 + xpos, 2 + ypos);
			g.drawLine(xpos + 3, 3 + ypos, 6 + xpos, 3 + ypos);
			g.drawLine(xpos + 4, 4 + ypos, 5 + xpos, 4 + ypos);
		} else if (x == 3) {
			/* DIR_W */
			g.setColor(255, 255, 0);
			g.drawLine(0 + xpos, 0 + ypos, 0 + xpos, 9 + ypos);
			g.drawLine(-1 + xpos, 1 + ypos, -1 + xpos, 8 + ypos);
			g.drawLine(-2 + xpos, 2 + ypos, -2 + xpos, 7 + ypos);
			g.drawLine(-3 + xpos, 3 + ypos, -3 + xpos, 6 + ypos);
			g.drawLine(-4 + xpos, 4 + ypos, -4 + xpos, 5 + ypos);
		} else if (x == 1) {
			/* DIR_E */
			g.setColor(255, 255, 0);
			g.drawLine(xpos, ypos, xpos, 9 + ypos);
			g.drawLine(xpos + 1, 1 + ypos, xpos + 1, 8 + ypos);
			g.drawLine(xpos + 2, 2 + ypos, xpos + 2, 7 + ypos);
			g.drawLine(xpos + 3, 3 + ypos, xpos + 3, 6 + ypos);
			g.drawLine(xpos + 4, 4 + ypos, xpos + 4, 5 + ypos);
		} else if (x == 4) {
			// Black frame of four outward arrows around a 10×10 area: right at x+10..14, left at
			// x−3..−7, top at y−1..−5, bottom at y+10..14.
			g.setColor(0, 0, 0);
			g.drawLine(xpos + 10, ypos, xpos + 10, ypos + 9);
			g.drawLine(xpos + 11, ypos + 1, xpos + 11, ypos + 8);
			g.drawLine(xpos + 12, ypos + 2, xpos + 12, ypos + 7);
			g.drawLine(xpos + 13, ypos + 3, xpos + 13, ypos + 6);
			g.drawLine(xpos + 14, ypos + 4, xpos + 14, ypos + 5);

			g.drawLine(xpos + -3, ypos, xpos + -3, ypos + 9);
			g.drawLine(xpos + -4, ypos + 1, xpos + -4, ypos + 8);
			g.drawLine(xpos + -5, ypos + 2, xpos + -5, ypos + 7);
			g.drawLine(xpos + -6, ypos + 3, xpos + -6, ypos + 6);
			g.drawLine(xpos + -7, ypos + 4, xpos + -7, ypos + 5);

			g.drawLine(xpos + -1, ypos + -1, xpos + 8, ypos + -1);
			g.drawLine(xpos + 0, ypos + -2, xpos + 7, ypos + -2);
			g.drawLine(xpos + 1, ypos + -3, xpos + 1 + 5, ypos + -3);
			g.drawLine(xpos + 2, ypos + -4, xpos + 2 + 3, ypos + -4);
			g.drawLine(xpos + 3, ypos + -5, xpos + 3 + 1, ypos + -5);

			g.drawLine(xpos + -1, ypos + 10, xpos + 8, ypos + 10);
			g.drawLine(xpos + 0, ypos + 11, xpos + 7, ypos + 11);
			g.drawLine(xpos + 1, ypos + 12, xpos + 1 + 5, ypos + 12);
			g.drawLine(xpos + 2, ypos + 13, xpos + 2 + 3, ypos + 13);
			g.drawLine(xpos + 3, ypos + 14, xpos + 3 + 1, ypos + 14);
		} else if (x == 5) {// GREEEN
			// Each translate is undone by its opposite right after its arrow, so the Graphics
			// origin is unchanged on return; dropping one half shifts everything drawn later. Net
			// offsets: up arrow (0, +5), left arrow (+16, −4), right arrow (−12, −4).
			g.setColor(0x00ff00);
			g.translate(0, 5);
			g.drawLine(0 + xpos, 4 + ypos, 9 + xpos, 4 + ypos);
			g.drawLine(1 + xpos, 3 + ypos, 8 + xpos, 3 + ypos);
			g.drawLine(2 + xpos, 2 + ypos, 7 + xpos, 2 + ypos);
			g.drawLine(3 + xpos, 1 + ypos, 6 + xpos, 1 + ypos);
			g.drawLine(4 + xpos, 0 + ypos, 5 + xpos, 0 + ypos);
			g.translate(0, -5);
			g.translate(16, -4);
			g.drawLine(0 + xpos, 0 + ypos, 0 + xpos, 9 + ypos);
			g.drawLine(-1 + xpos, 1 + ypos, -1 + xpos, 8 + ypos);
			g.drawLine(-2 + xpos, 2 + ypos, -2 + xpos, 7 + ypos);
			g.drawLine(-3 + xpos, 3 + ypos, -3 + xpos, 6 + ypos);
			g.drawLine(-4 + xpos, 4 + ypos, -4 + xpos, 5 + ypos);
			g.translate(-16, 4);
			g.translate(-12, -4);
			g.drawLine(0 + xpos, 0 + ypos, 0 + xpos, 9 + ypos);
			g.drawLine(1 + xpos, 1 + ypos, 1 + xpos, 8 + ypos);
			g.drawLine(2 + xpos, 2 + ypos, 2 + xpos, 7 + ypos);
			g.drawLine(3 + xpos, 3 + ypos, 3 + xpos, 6 + ypos);
			g.drawLine(4 + xpos, 4 + ypos, 4 + xpos, 5 + ypos);
			g.translate(12, 4);
		} else if (x == 6) {// RED
			// Same layout as the green case, but the side arrows sit closer, at (+7, −4) and (−7,
			// −4).
			g.setColor(0xff0000);
			g.translate(0, 5);
			g.drawLine(0 + xpos, 4 + ypos, 9 + xpos, 4 + ypos);
			g.drawLine(1 + xpos, 3 + ypos, 8 + xpos, 3 + ypos);
			g.drawLine(2 + xpos, 2 + ypos, 7 + xpos, 2 + ypos);
			g.drawLine(3 + xpos, 1 + ypos, 6 + xpos, 1 + ypos);
			g.drawLine(4 + xpos, 0 + ypos, 5 + xpos, 0 + ypos);
			g.translate(0, -5);
			g.translate(7, -4);
			g.drawLine(0 + xpos, 0 + ypos, 0 + xpos, 9 + ypos);
			g.drawLine(-1 + xpos, 1 + ypos, -1 + xpos, 8 + ypos);
			g.drawLine(-2 + xpos, 2 + ypos, -2 + xpos, 7 + ypos);
			g.drawLine(-3 + xpos, 3 + ypos, -3 + xpos, 6 + ypos);
			g.drawLine(-4 + xpos, 4 + ypos, -4 + xpos, 5 + ypos);
			g.translate(-7, 4);
			g.translate(-7, -4);
			g.drawLine(0 + xpos, 0 + ypos, 0 + xpos, 9 + ypos);
			g.drawLine(1 + xpos, 1 + ypos, 1 + xpos, 8 + ypos);
			g.drawLine(2 + xpos, 2 + ypos, 2 + xpos, 7 + ypos);
			g.drawLine(3 + xpos, 3 + ypos, 3 + xpos, 6 + ypos);
			g.drawLine(4 + xpos, 4 + ypos, 4 + xpos, 5 + ypos);
			g.translate(7, 4);
		}
	}

	private void updateView() {
		resetLevel();
	}

	/**
	 * Allocates sp with ten slots on first use; onPhaseChange indexes sp and needs this to have
	 * run.
	 */
	private void loadPhaseAssets() {
		if (frames == null) {
			frames = new Sprite[10][];
		}

		switch (loadTicks) {
		case 10:
			frames[3] = ImageLoader.loadSprites(5121);
			setPhase(5120);
			loadFrames(5120, true);
			break;
		case 15:
			sprites = ImageLoader.loadSprites(1029);
			break;
		case 30:
			frames[7] = ImageLoader.loadSprites(10241);
			setPhase(1025);
			setAnimation(1, 1025, 0);
			frames[8] = ImageLoader.loadSprites(10242);
			setPhase(10240);
			break;
		case 35:
			frames[4] = ImageLoader.loadSprites(12289);
			setPhase(12288);
			loadFrames(12288, true);
			break;
		case 39:
			// Mode 4 skips the drop sprites; dropData keeps whatever it held before.
			if (mode != 4) {
				enemySprites = ImageLoader.loadSprites(4102);
				setPhase(4098);
			}
			iconSprites = ImageLoader.loadSprites(8194);
			setPhase(8192);

			background = ImageLoader.loadImage(1036);
			energyIcon = ImageLoader.loadImage(24577);
			healthIcon = ImageLoader.loadImage(24576);
			break;
		}
		// Runs after every branch, including PHASES values with no case.
		ImageLoader.finishLoading(null);
	}

	public final void setPhase(int phase) {
		super.setPhase(phase);

	}

	// Reloads the character frames when the facing direction has changed
	private void applyLanguage() {

		// loadedFacing is updated even for a facing outside 0..4. That facing then loads nothing
		// yet counts as loaded until facing changes. Mode 1 uses the 21504 range, every other mode
		// the 22528 range. This table repeats in onPhaseChange and both must stay in step.
		if (loadedLanguage != language) {
			if (mode == 1) {
				loadedLanguage = language;
				switch (language) {
				case 0:
					loadTexts(21505);
					break;
				case 1:
					loadTexts(21504);
					break;
				case 2:
					loadTexts(21507);
					break;
				case 3:
					loadTexts(21506);
					break;
				case 4:
					loadTexts(21508);
					break;
				default:
					break;
				}
			} else {
				loadedLanguage = language;
				switch (language) {
				case 0:
					loadTexts(22529);
					break;
				case 1:
					loadTexts(22528);
					break;
				case 2:
					loadTexts(22531);
					break;
				case 3:
					loadTexts(22530);
					break;
				case 4:
					loadTexts(22532);
					break;
				default:
					break;
				}
			}
		}

		ImageLoader.finishLoading(null);
	}

	/**
	 * sp must already be allocated by loadPhaseAssets: case 5 in modes above 1 and case 16 index
	 * it directly.
	 */
	private void onPhaseChange() {
		loadImages();
		switch (loadTicks) {
		case 5:
			if (mode == 1) {
				loadedLanguage = language;
				switch (language) {
				case 0:
					loadTexts(21505);
					break;
				case 1:
					loadTexts(21504);
					break;
				case 2:
					loadTexts(21507);
					break;
				case 3:
					loadTexts(21506);
					break;
				case 4:
					loadTexts(21508);
					break;
				default:
					break;
				}
			} else {
				loadedLanguage = language;
				switch (language) {
				case 0:
					loadTexts(22529);
					break;
				case 1:
					loadTexts(22528);
					break;
				case 2:
					loadTexts(22531);
					break;
				case 3:
					loadTexts(22530);
					break;
				case 4:
					loadTexts(22532);
					break;
				default:
					break;
				}
			}

			// Both loads are guarded by null checks, so repeated visits load each set only once.
			if (mode > 1 && hudSprites == null) {
				hudSprites = ImageLoader.loadSprites(1031);
				setPhase(1027);
				loadFrames(1027, true);
			}
			if (mode > 1 && frames[5] == null) {

				frames[5] = ImageLoader.loadSprites(6145);
				setPhase(6144);
				loadFrames(6144, true);
				return;
			}

			break;
		case 8:
			return;
		case 15:
			itemSprites = null;
			effectSprites = null;
			// Loads only in mode 1; in every other mode both sets stay null after the reset above.
			if (mode != 2 && mode == 1) {
				itemSprites = ImageLoader.loadSprites(4101);
				effectSprites = ImageLoader.loadSprites(14337);
				setPhase(14336);
				return;
			}
			break;
		case 16:
			// Cleared before the mode switch, so modes other than 1 and 2 leave sp[2] null and
			// overlayData unchanged.
			frames[2] = null;
			switch (mode) {
			case 1:
				frames[2] = ImageLoader.loadSprites(4100);
				setPhase(4097);

				fontSprites = ImageLoader.loadSprites(18433);
				setPhase(18432);
				loadFrames(18432, true);
				return;
			case 2:
				fontSprites = null;
				frames[2] = ImageLoader.loadSprites(31745);
				setPhase(31744);
				return;
			default:
				return;
			}
		default:
			break;
		}

	}

	private void handleMenuInput() {
		// The non-short-circuit | calls both checks every time.
		boolean confirmPressed = isLeftSoftKeyPressed() | isCenterPressed();
		boolean cancelPressed = isRightSoftKeyPressed();
		boolean upPressed = isKeyPressed(1);
		boolean downPressed = isKeyPressed(6);

		switch (screenState) {

		case 62:
		case 63: {

			// Screen 62 cycles slots 0..2, screen 63 slots 3..7, wrapping at both ends.
			int first = 3;
			int last = 7;

			if (screenState == 62) {
				first = 0;
				last = 2;
			}

			// step to the previous or next available slot, wrapping around
			if (upPressed) {
				gameState.selectionTimer = 300;
				gameState.currentSlot--;
				if (gameState.currentSlot < first) {
					gameState.currentSlot = (byte) last;
				}
				// Loops until it reaches an available slot, so at least one slot in the range must
				// be available or it never ends; the same holds for the loop going the other way.
				// Up wins when both keys are down.
				while (!gameState.unlocked[gameState.currentSlot]) {

					gameState.currentSlot--;
					if (gameState.currentSlot < first) {
						gameState.currentSlot = (byte) last;
					}
				}
			} else if (downPressed) {
				gameState.selectionTimer = 300;
				gameState.currentSlot++;
				if (gameState.currentSlot > last) {
					gameState.currentSlot = (byte) first;
				}
				while (!gameState.unlocked[gameState.currentSlot]) {

					gameState.currentSlot++;
					if (gameState.currentSlot > last) {
						gameState.currentSlot = (byte) first;
					}
				}
			}

		}
			break;

		case 73:
			handleInput();
			// Moving on needs a chosen level.
			if (confirmPressed && lastItem != -1) {
				screenState = 88;
			} else if (cancelPressed) {
				loadImages();
				screenState = 50;
			}
			break;

		case 74:
			handleInput();
			if (confirmPressed) {
				screenState = 89;
			} else if (cancelPressed) {
				loadImages();
				screenState = 50;
			}
			break;

		case 88:
			if (confirmPressed) {
				// Not enough gems: message 216 shows for 30 ticks and the screen stays. The break
				// leaves only the switch, so flushKeys still runs.
				if (score < itemPrice) {
					shopMessageId = 216;
					shopMessageTicks = 30;
					break;
				} else {
					screenState = 97;
				}
			} else if (cancelPressed) {
				screenState = 73;
			}
			break;

		case 89:
			adjustTick();
			if (confirmPressed) {
				if (isBelowLimit()) {
					if (coins < Drawable.ITEM_COSTS[shopCursor][gameState.upgradeLevel]) {
						shopMessageId = 217;
						shopMessageTicks = 30;
						break;
					} else {

						if (gameState.applyUpgrade(shopCursor, (short) -2)) {
							// The coin count before the deduction is kept in gameState; the
							// deduction happens only when applyUpgrade returns true.
							gameState.coinsBeforePurchase = coins;
							coins -= itemPrice;
						}
					}
				} else {
					shopMessageId = 639;
					shopMessageTicks = 30;
					break;
				}
			} else if (cancelPressed) {
				screenState = 74;
			}
			break;

		default:
			break;
		}
		// Runs on every path, including the early breaks above.
		flushKeys();
	}

	/**
	 * Walks rows 0..objectCount−1, skipping empty rows and types above 12. Object i draws through
	 * sprite slot 75 + i, the same slot isInView reads.
	 */
	public final void drawTiles() {
		for (int i = 0; i < gameState.objectCount; i++) {
			if ((level.units[i] == null) || (level.units[i][0] > 12))
				continue;

			if ((mode == 1 && (level.units[i][11] == 2)) ||
					(level.units[i][0] < 9 && level.units[i][4] != 0 && level.units[i][4] != 32)) {
				if (mode == 1 && (level.units[i][17] == 1 ||
				level.units[i][17] == 0
				))
					continue;
				if (mode == 2 && level.lockCount > 0
						&& level.units[i][0] < 9
						&& level.units[i][17] == 14
				)
					continue;

				if (level.units[i][0] < 9
						&& (level.units[i][11] == 5
								|| level.units[i][11] == 7 || level.units[i][11] == 6)) {

					// Types 0, 1, 7 and 8 take position and Y offset from Grid.subtypeLayout by
					// subtype, get depth offset 0 and state 2. States 0 and 8 below get depth
					// offset 4 and state 1.
					switch (level.units[i][0]) {
					case 0:
					case 1:
					case 7:
					case 8: {
						level.units[i][2] = Grid.subtypeLayout[level.units[i][17]][0];
						level.units[i][3] = Grid.subtypeLayout[level.units[i][17]][1];// height
						level.units[i][16] = Grid.subtypeLayout[level.units[i][17]][2];// YOFF
						level.units[i][36] = 0;
						setAnimation(75 + i, level.getUnitSprite(i),
								0 + level.units[i][16] + Grid.frameOffset());
						level.units[i][4] = 2;
					}
						break;
					default:
						break;
					}
				} else if (level.units[i][11] == 0
						||
						level.units[i][11] == 8) {
					if (level.units[i][0] < 9) {
						setAnimation(75 + i, level.getUnitSprite(i),
								4 + level.units[i][16] + Grid.frameOffset());
						level.units[i][4] = 1;
					}
				}
			}
		}

		// Forces groups 4 and 5 into state 2. Group 4 starts at entry 14 and group 5 at 12, each
		// covering groups[i][5] entries. Every member gets state 6 and its layout reloaded.
		if (mode == 2 && menuClosed) {
			level.groups[4][4] = 2;
			level.groups[5][4] = 2;
			level.groups[4][3] = 0;
			level.groups[5][3] = 0;
			level.groups[4][6] = 14;
			level.groups[5][6] = 12;

			for (int i = 4; i <= 5; i++) {
				for (int j = level.groups[i][6]; j < (level.groups[i][6] + level.groups[i][5]); j++) {
					level.units[level.findUnit(j)][33] = 1;
					level.units[level.findUnit(j)][4] = 2;
					level.units[level.findUnit(j)][5] = 100;
					level.units[level.findUnit(j)][2] = Grid.subtypeLayout[level.units[level.findUnit(j)][17]][0];
					level.units[level.findUnit(j)][3] = Grid.subtypeLayout[level.units[level.findUnit(j)][17]][1];// height
					level.units[level.findUnit(j)][16] = Grid.subtypeLayout[level.units[level.findUnit(j)][17]][2];// YOFF
					level.units[level.findUnit(j)][11] = 6;
					setAnimation(75 + level.findUnit(j), level.getUnitSprite(level.findUnit(j)),
							0 + level.units[level.findUnit(j)][16] + Grid.frameOffset());
				}
			}
		}

		// Mode 1 only: overlay frame 202 while group 1 is in state 2, otherwise 0.
		if (mode == 1) {
			if (level.groups[1][3] == 2) {
				level.overlayFrame = 202;
				return;
			} else
				level.overlayFrame = 0;
		}
	}

	public final void resetRound() {

		energyHintShown = false;
		healthHintShown = false;
		active2 = false;

		cursorPos = 0;

		savedCursor = 0;

		startTime = 0;

		gameState.targetIndex = -1;

		actionStep = 0;

		gameState.actionTimer = 0;

		onPlatform = false;

		gameState.comboCount = 0;

		itemCount = 0;
		gameState.selectedObject = -1;

		ladderIndex = -1;

		// Clears a subset of what resetCounters clears.
		resetFlags();

		gameState.pendingAction = 0;
		gameState.busy = false;
		gameState.stepCount = 0;
		gameState.tickCount = 0;

		currentActionId = -1;
		npcIndex = 0;

		// Both become −1 here, not their initial 1.
		zoomX = -1;
		zoomY = -1;
		onLadder = false;
		gameState.lastTarget = -1;

	}

	public final void resetCounters() {

		aimX = 0;

		aimY = 0;
		aimShown = false;
		dropping = false;
		aimUnit = 0;
		throwDir = 0;

		activeIndex = -1;
	}

	public final void resetFlags() {
		aimShown = false;
		dropping = false;
		throwDir = 0;

	}

	/**
	 * Positions are fixed-point with 8 fractional bits, so playerX 2560 is pixel 10. True only
	 * when the cell passes the visibility test and both castRay and canHitUnit return false; i ==
	 * −1 gives false.
	 */
	public final boolean canReachBox(int i) {
		int facing;
		facing = AttackTable.actionData[playerState][2];
		int eyeY = (playerY >> 8);
		// shift by the vertical offset of the current pose
		if (facing == 1 || facing == 0) {
			// offsetTable holds a pair per slot and the second of the pair is used, e.g. slot 2
			// reads index 5. Only poses 0 and 1 are shifted.
			eyeY += AttackTable.offsetTable[facing][2 * gameState.currentSlot + 1];
		}
		if (i != -1) {
			// Cells with [2] == 1 or [4] == 26 are never reachable.
			if (cells[i][2] != 1
					&& cells[i][4] != 26) {
				// The visibility box is 20×20, placed 20 pixels above the cell's y.
				if (isPointVisible(cells[i][0], cells[i][1] - 20,
						20, 20)) {
					if (!castRay(cells[i][0], cells[i][1],
							playerX >> 8, eyeY, 4, 0)) {
						if (!canHitUnit(playerX, eyeY << 8, (cells[i][0]) << 8,
								cells[i][1] << 8, -1, -1, -1, -1)) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	public final boolean canReachPoint(int i) {
		int facing;
		facing = AttackTable.actionData[playerState][2];
		int eyeY = (playerY >> 8);
		if (facing == 1 || facing == 0) {
			eyeY += AttackTable.offsetTable[facing][2 * gameState.currentSlot + 1];
		}

		if (i != -1) {
			// commandSlots [2] and [3] are stored fixed-point: shifted down for the pixel tests,
			// passed unshifted to canHitUnit.
			if (isPointVisible(commandSlots[i][2] >> 8,
					commandSlots[i][3] >> 8, 10, 10)) {
				if (!castRay(commandSlots[i][2] >> 8,
						commandSlots[i][3] >> 8, playerX >> 8, eyeY, 4,
						0)) {
					if (!canHitUnit(playerX, eyeY << 8,
							commandSlots[i][2], commandSlots[i][3], -1,
							-1, -1, -1)) {
						return true;
					}
				}
			}

		}
		return false;
	}

	public final boolean canReachTile(int i) {
		boolean reached = false;
		if (mode == 2 && level.units[i][17] == 14)
			return false;

		int facing;
		facing = AttackTable.actionData[playerState][2];
		int eyeY = (playerY >> 8);
		if (facing == 1 || facing == 0) {
			eyeY += AttackTable.offsetTable[facing][2 * gameState.currentSlot + 1];
		}

		// Objects in state 0 or 32, or of type 12 and above, are never reachable.
		if (i != -1
				&& level.units[i][4] != 0
				&& level.units[i][4] != 32 && level.units[i][0] < 12 && isInView(i)) {
			if (!castRay(level.units[i][2], level.units[i][3],
					playerX >> 8, eyeY, 4, 0)) {
				if (level.units[i][0] != 12
						&& !canHitUnit(playerX, eyeY << 8,
								(level.units[i][2]) << 8,
								level.units[i][3] << 8, -1, -14,
								-1, -1)) {
					reached = true;
				}
			}
		}
		return reached;
	}

	/**
	 * The test point sits half the sprite width right and half its height plus 5 up: at x=100,
	 * y=200 a 20×30 sprite gives (110, 180).
	 */
	private boolean isInView(int i) {
		int rect[] = new int[4];
		getFrameBounds(frames[ActionConstants.typeFrames[level.units[i][0]]],
				75 + (i),
				level.units[i][2], level.units[i][3], 0, rect);
		int cx = level.units[i][2] + (rect[2] >> 1);
		int cy = level.units[i][3] - ((rect[3] >> 1) + 5);

		boolean hit = isInsideRect(cx, cy, viewRectX, viewRectY, viewRectW,
				viewRectH);
		if (!hit) {
			return false;
		}
		int facing;
		facing = AttackTable.actionData[playerState][2];
		int eyeY = (playerY >> 8);
		if (facing == 1 || facing == 0) {
			eyeY += AttackTable.offsetTable[facing][2 * gameState.currentSlot + 1];
		}
		// angles from the player to the object's centre and to its base
		int angleA = (angleTo(cx, cy, (playerX >> 8), eyeY, 1));
		int angleB = (angleTo(cx, level.units[i][3],
				(playerX >> 8), eyeY, 1));
		// Either angle must fall strictly inside one of the two windows; with all four bounds at
		// their initial 0 nothing passes.
		if ((angleA > coneMin && angleA < coneMax)
				|| (angleA > wrapConeMin && angleA < wrapConeMax)
				|| (angleB > coneMin && angleB < coneMax)
				|| (angleB > wrapConeMin && angleB < wrapConeMax)) {
			return true;
		}
		return false;
	}

	/**
	 * Accepts the rectangle only when it lies strictly inside the direction's view rectangle and
	 * the angle from the player's eye point falls strictly inside one of the two angle ranges.
	 */
	private boolean isPointVisible(int x, int y, int width, int height) {
		boolean inCone = false;
		boolean inView = x > this.viewRectX && x + width < this.viewRectX + this.viewRectW && y > this.viewRectY
				&& y + height < this.viewRectY + this.viewRectH? true : false;
		if (inView == false) {
			return false;
		} else {
			int dir = AttackTable.actionData[this.playerAnim][2];
			int eyeY = this.playerY >> 8;
			// Only directions 0 and 1 move the eye point down by the stance's vertical offset; the
			// other directions look from the player's own y.
			if (dir == 1 || dir == 0) {
				eyeY += AttackTable.offsetTable[dir][this.gameState.currentSlot * 2 + 1];
			}

			int angle = angleTo(x, y, this.playerX >> 8, eyeY, 1);
			// Two ranges let the cone for direction 1 wrap around 0/360, e.g. (-1,16) or
			// (344,360); the other directions repeat one range twice.
			if (angle > this.coneMin && angle < this.coneMax || angle > this.wrapConeMin && angle < this.wrapConeMax) {
				inCone = true;
			}

			if (inView && inCone) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Casts a ray from the start point toward the target point.
	 * 
	 * @param x1   Start X position
	 * @param y1   Start Y position
	 * @param x2   Target X position
	 * @param y2   Target Y position
	 * @param slen Step length of the cast
	 * @param flag Stops if one of the following is hit on a pixel: 0 = solid
	 *             pixel, 1 = map wall, 2 = blocked pixel, 3 = tile of type
	 *             blockTypeA or blockTypeB
	 * @return true if there was an obstruction before reaching the target position,
	 *         else false
	 */
	public final boolean castRay(int x1, int y1, int x2, int y2, int slen, int flag) {
		// All ray positions are fixed point with 8 fractional bits, so pixel = value >> 8.
		int pixelx = 0;
		int pixely = 0;
		boolean rayHit = false;

		// Ray start
		pixelx = x1 << 8;
		pixely = y1 << 8;

		// Target end
		int targetx = x2 << 8;
		int targety = y2 << 8;

		// Distance from start to target
		int deltaY = targety - pixely;
		int deltaX = targetx - pixelx;

		// Ray delta
		int xd = 0;
		int yd = 0;

		// Work out the x and y delta
		if (Math.abs(deltaX) > Math.abs(deltaY)) {
			xd = deltaX < 0 ? -(slen << 8) : (slen << 8);
			yd = (deltaY == 0 ? 0 : (deltaY * xd) / deltaX);

		} else {
			yd = deltaY < 0 ? -(slen << 8) : (slen << 8);
			xd = (deltaX == 0 ? 0 : (deltaX * yd) / deltaY);
		}

		// Step along the ray until the target or a collision is reached
		while (!isInsideRect(pixelx >> 8, pixely >> 8, (targetx >> 8) - 3, (targety >> 8) - 3, 6, 6)
				&& (pixelx != targetx && Math.abs(deltaX) > Math.abs(deltaY) || (pixely != targety && Math.abs(deltaX) <= Math.abs(deltaY)))) {
			pixelx += xd;
			pixely += yd;
			// Any other flag value steps to the target without testing pixels and returns false.
			if (flag == 0) {
				if (this.isSolid(pixelx >> 8, pixely >> 8)) {
					// The first blocking pixel is left in rayHitX/rayHitY for the caller.
					this.rayHitX = pixelx >> 8;
					this.rayHitY = pixely >> 8;
					rayHit = true;
					break;
				}
			} else if (flag == 1) {
				if (level.isWall(pixelx >> 8, pixely >> 8)) {
					this.rayHitX = pixelx >> 8;
					this.rayHitY = pixely >> 8;
					rayHit = true;
					break;
				}
			} else if (flag == 2) {
				if (this.isBlockedAbove(pixelx >> 8, pixely >> 8)) {
					this.rayHitX = pixelx >> 8;
					this.rayHitY = pixely >> 8;
					rayHit = true;
					break;
				}
			} else if (flag == 3) {
				int collidetile = this.getTile(pixelx >> 8, pixely >> 8);

				if (collidetile == this.waveIndex || collidetile == this.waveCount) {
					this.rayHitX = pixelx >> 8;
					this.rayHitY = pixely >> 8;
					rayHit = true;
					break;
				}
			}
		}

		return rayHit;
	}

	public static boolean isInsideRect(int x, int y, int rx, int ry, int rw, int rh) {
		boolean isInside = false;
		// The comparisons are strict, so points on the border count as outside. A 6 x 6 box placed
		// at t - 3 accepts only offsets -2..2.
		if (x > rx && x < rx + rw && y > ry && y < ry + rh) {
			isInside = true;
		}
		return isInside;
	}

	/**
	 * The method that sets all of the static view boundaries on screen (static
	 * frustum) that is based off of the direction (and offsets) of the player
	 * 
	 */
	public final void updateViewBounds() {
		this.viewRectX = 0;
		this.viewRectY = 0;
		this.viewRectW = 0;
		this.viewRectH = 0;
		this.coneMin = 0;
		this.coneMax = 0;
		int playerPixelX = this.playerX >> 8;
		int playerPixelY = this.playerY >> 8;
		// The direction comes from frameData[animFrame2][2]. Each case keeps the half of the
		// 207-wide view on the facing side of the player's offset point. For example, in case 1
		// with cameraX 100 and offset x 180, the rectangle spans 180..307, the right view edge.
		// For a direction outside 0..3 the rectangle stays zero, so isPointVisible rejects every
		// point.
		switch (AttackTable.actionData[this.playerAnim][2]) {
		case 0:
			this.viewRectX = this.cameraX;
			this.viewRectY = this.cameraY;
			this.viewRectW = playerPixelX + AttackTable.offsetTable[AttackTable.actionData[this.playerAnim][2]][this.gameState.currentSlot * 2] - this.cameraX;
			this.viewRectH = 207;
			this.coneMin = 164;
			this.coneMax = 196;
			this.wrapConeMin = 164;
			this.wrapConeMax = 196;
			// Mode2 0 or stance 2 widens the cone from about +/-16 degrees to about +/-46 degrees
			// around the facing angle.
			if (subStep == 0 || gameState.currentSlot == 2) {
				this.coneMin = 134;
				this.coneMax = 226;
				this.wrapConeMin = 134;
				this.wrapConeMax = 226;
			}

			return;
		case 1:
			this.viewRectX = playerPixelX + AttackTable.offsetTable[AttackTable.actionData[this.playerAnim][2]][this.gameState.currentSlot * 2];
			this.viewRectY = this.cameraY;
			this.viewRectW = 207 - (this.viewRectX - this.cameraX);
			this.viewRectH = 207;
			this.coneMin = -1;
			this.coneMax = 16;
			this.wrapConeMin = 344;
			this.wrapConeMax = 360;
			if (subStep == 0 || gameState.currentSlot == 2) {
				this.coneMin = -1;
				this.coneMax = 46;
				this.wrapConeMin = 315;
				this.wrapConeMax = 360;
			}

			return;
		case 2:
			this.viewRectX = this.cameraX;
			this.viewRectY = playerPixelY + AttackTable.offsetTable[AttackTable.actionData[this.playerAnim][2]][this.gameState.currentSlot * 2 + 1];
			this.viewRectW = 207;
			this.viewRectH = 207 - (this.viewRectY - this.cameraY);
			this.coneMin = 254;
			this.coneMax = 286;
			this.wrapConeMin = 254;
			this.wrapConeMax = 286;
			if (subStep == 0 || gameState.currentSlot == 2) {
				this.coneMin = 224;
				this.coneMax = 316;
				this.wrapConeMin = 224;
				this.wrapConeMax = 316;
			}

			return;
		case 3:
			this.viewRectX = this.cameraX;
			this.viewRectY = this.cameraY;
			this.viewRectW = 207;
			this.viewRectH = playerPixelY + AttackTable.offsetTable[AttackTable.actionData[this.playerAnim][2]][this.gameState.currentSlot * 2 + 1] - this.cameraY;
			this.coneMin = 74;
			this.coneMax = 105;
			this.wrapConeMin = 74;
			this.wrapConeMax = 105;
			if (subStep == 0 || gameState.currentSlot == 2) {
				this.coneMin = 44;
				this.coneMax = 136;
				this.wrapConeMin = 44;
				this.wrapConeMax = 136;
			}
			break;
		}

	}

	/**
	 * Moves the active actor 60 pixels along the line between it and the player's
	 * offset position, or snaps it onto that position when closer than 120
	 * pixels. moveSteps keeps the number of remaining steps.
	 */
	public final void moveTowardTarget() {
		// Per-step deltas go in moveStepX/moveStepY and the remaining step count in moveSteps;
		// all are cleared first so a snap leaves no stale step.
		moveSteps = 0;
		moveStepX = 0;
		moveStepY = 0;

		short targetx = cells[activeIndex][0];
		short targety = cells[activeIndex][1];

		int distance = 0;
		int angle = 0;
		// The squares are taken in long.
		long dx = 0;
		dx = Math.abs((this.playerX >> 8) + AttackTable.offsetTable[AttackTable.actionData[this.playerAnim][2]][this.gameState.currentSlot * 2] - targetx);
		long dy = Math.abs(targety - ((this.playerY >> 8) + AttackTable.offsetTable[AttackTable.actionData[this.playerAnim][2]][this.gameState.currentSlot * 2 + 1]));
		distance = (int) GameScreen.sqrt(dx * dx + dy * dy);
		// For example, a distance of 200 gives 200 / 60 - 1 = 2 steps. Anything under 120 gives 0
		// or less and snaps straight onto the offset point.
		int steps = distance / 60 - 1;
		if (steps <= 0) {
			moveSteps = 0;
			cells[activeIndex][0] = (short) ((this.playerX >> 8) + AttackTable.offsetTable[AttackTable.actionData[this.playerAnim][2]][this.gameState.currentSlot * 2]);
			cells[activeIndex][1] = (short) ((this.playerY >> 8) + AttackTable.offsetTable[AttackTable.actionData[this.playerAnim][2]][this.gameState.currentSlot * 2 + 1]);
			return;
		}
		angle = GameScreen.angleTo((this.playerX >> 8) + AttackTable.offsetTable[AttackTable.actionData[this.playerAnim][2]][this.gameState.currentSlot * 2], (this.playerY >> 8)
				+ AttackTable.offsetTable[AttackTable.actionData[this.playerAnim][2]][this.gameState.currentSlot * 2 + 1], cells[activeIndex][0], cells[activeIndex][1], 1);
		moveSteps = (byte) steps;
		// 60 << 8 keeps the fraction through the trig scaling; >> 8 turns the result back into
		// whole pixels per step.
		moveStepX = (short) (GameScreen.cosScaled(60 << 8, angle) >> 8);
		moveStepY = (short) (GameScreen.sinScaled(60 << 8, angle) >> 8);
		cells[activeIndex][0] += moveStepX;
		cells[activeIndex][1] += moveStepY;
	}

	/**
	 * Adds the specified action to the command queue.
	 * 
	 * @param actionID Action id
	 */
	public final void queueAction(int actionID, int tpx, int tpy, int targetType, int target1) {
		int target = target1;
		int dir = 0;
		int angle = 0;
		int centerx = 0;
		int centery = 0;
		int targetx1 = this.aimUnit;
		int tposx = 0;
		int tposy = 0;
		short actionCD = 0;
		dir = AttackTable.actionData[this.playerAnim][2];
		int caporigin = -1;
		byte caporiginx = 0;
		byte caporiginy = 0;
		if (actionID == 3) {
			// activeIndex must be a valid actor row here; -1 would throw.
			actionCD = cells[activeIndex][5];
		}
		if (targetType == 1) {
			// Without a current target this target type queues nothing.
			if (targetx1 == -1) {
				return;
			} else if (actionID >= 1 && actionID <= 13) {
				// When a target id is set, actions 1..13 hit it directly instead of queueing a
				// projectile.
				if (this.gameState.targetId != -1) {
					this.hitEnemy(this.gameState.targetId, actionID);
					return;
				} else {
					caporigin = dir;
					centerx = this.playerX >> 8;
					centery = this.playerY >> 8;
					tposx = this.aimX;
					tposy = this.aimY;
					tpx += AttackTable.offsetTable[dir][this.gameState.currentSlot * 2];
					tpy += AttackTable.offsetTable[dir][this.gameState.currentSlot * 2 + 1];
					caporiginx = AttackTable.offsetTable[dir][this.gameState.currentSlot * 2];
					caporiginy = AttackTable.offsetTable[dir][this.gameState.currentSlot * 2 + 1];
				}
			}
		} else if (targetType == 2) {
			tposx = this.vibrateTime;
			tposy = this.vibrateStart;
		}

		// Actions 1 and 2 pass the facing direction in place of the target index.
		if (actionID == 1 || actionID == 2) {
			targetx1 = dir;
		}

		// speed is in pixels per tick, turned into x/y velocity components below: 24 for
		// action 1, 5 for action 22, 25 otherwise.
		int speed = 25;
		if (actionID == 1) {
			speed = 24;
		} else if (actionID == 22) {
			speed = 5;
			actionID = 22;
		}

		if (targetType == 0) {
			angle = AttackTable.actionData[this.playerAnim][7];
			caporigin = dir;
			centerx = this.playerX >> 8;
			centery = this.playerY >> 8;
			tpx += AttackTable.offsetTable[dir][this.gameState.currentSlot * 2];
			tpy += AttackTable.offsetTable[dir][this.gameState.currentSlot * 2 + 1];
			caporiginx = AttackTable.offsetTable[dir][this.gameState.currentSlot * 2];
			caporiginy = AttackTable.offsetTable[dir][this.gameState.currentSlot * 2 + 1];

		} else {
			angle = angleTo(tposx, tposy, tpx, tpy, 1);
			// Normalizes the angle into 0..359 before the sector test below.
			if (angle < 0) {
				angle += 360;
			}
			if (angle > 359) {
				angle -= 360;
			}
			if (targetType == 2 && actionID == 19) {
				// For action 19, angles more than 15 degrees away from an axis are snapped to the
				// axis given by field 16 of the target unit.
				if ((angle < 75 && angle > 15) || (angle > 105 && angle < 165) || (angle > 195 && angle < 255) || (angle > 285 && angle < 345)) {
					if (level.units[target][16] == 0) {
						angle = 90;
					} else if (level.units[target][16] == 1) {
						angle = 0;

					} else if (level.units[target][16] == 2) {
						angle = 270;

					} else if (level.units[target][16] == 3) {
						angle = 180;

					}
				}

			}
		}
		this.enqueueCommand(actionID, angle, tpx << 8, tpy << 8, (short) (GameScreen.cosScaled(speed << 8, angle)), (short) (GameScreen.sinScaled(speed << 8, angle)), target, caporiginx,
				caporiginy, targetType, targetx1, actionCD, caporigin, centerx, centery);
	}

	/**
	 * Places the player at the stored start actor, restores the hit points when
	 * they are used up and applies the stance of flag 3 before updating.
	 * 
	 */
	public final void startLevel() {
		if (this.checkpointCell != -1) {
			this.playerX = cells[this.checkpointCell][0] << 8;
			// The player appears 30 pixels below the stored start actor.
			this.playerY = (cells[this.checkpointCell][1] + 30) << 8;
		}
		if (this.gameState.health <= 0) {
			this.gameState.health = 10;
		}
		if (this.gameState.unlocked[3]) {
			this.gameState.slotIndex = 3;
			this.gameState.currentSlot = 3;
			this.gameState.lastSlot = 3;
		}
		this.updateAnimation();
	}

	/**
	 * Applies script data to the actors: the actors listed in the data take their
	 * values from it, the others are reset.
	 * 
	 * @param scriptData
	 */
	private void applyScriptData(short[] scriptData) {
		// Layout: scriptData[0] is the first listed actor index, then each listed actor's extra
		// values, then the next index. Type 16 actors with kind 34, 52 or 55 take 1 value, 36/37
		// take 3, 38 takes 4. Indices must be ascending, because the scan never goes back. Empty
		// data throws.
		short cursor = 0;
		short unit2 = 0;
		short type = 0;
		unit2 = scriptData[cursor];

		// The bound follows unit2, so the scan reaches each next listed index.
		for (short unit = 0; unit < unit2 + 1; unit++) {
			type = cells[unit][3];

			if (unit == unit2) {
				if (type == 11) {
					cells[unit][2] = 6;
					cells[unit][5]++;
					if (mode == 1 && cells[unit][4] == 75 && cells[unit][6] == 1) {
						this.bridgeState = -1;
					}
				} else if (type == 16) {
					switch (cells[unit][4]) {
					case 34:
						cells[unit][9] = scriptData[++cursor];

						if (cells[unit][9] <= 0) {
							cells[unit][6] = -50;
						}
						break;
					case 36:
					case 37:
						for (int i = 0; i < 3; i++) {
							cells[unit][6 + i] = scriptData[++cursor];
						}

						if (cells[unit][6] < 0 && cells[unit][7] < 0 && cells[unit][8] < 0) {
							cells[unit][6] = -50;
						}

						break;
					}

					if (cells[unit][4] == 29) {
						cells[unit][6] = -100;
					} else if (cells[unit][4] == 33) {
						cells[unit][6] = -50;
						cells[unit][9] = -111;
					} else if (cells[unit][4] == 38) {
						cells[unit][6] = scriptData[++cursor];
						cells[unit][7] = scriptData[++cursor];
						cells[unit][8] = scriptData[++cursor];
						cells[unit][9] = scriptData[++cursor];
					} else if (cells[unit][4] == 55 || cells[unit][4] == 52) {
						cells[unit][9] = scriptData[++cursor];
					}
				}

				// Advance to the next scripted unit
				if (unit + 1 == cellCount) {
					break;
				}
				// The +1 and -1 on unit cancel out; the loop's own increment moves to the next
				// actor.
				unit += 1;
				cursor += 1;

				// When the data runs out, unit2 becomes cellCount, so every remaining actor takes
				// the reset branch.
				if (cursor >= scriptData.length) {
					unit2 = this.cellCount;
				} else {
					unit2 = scriptData[cursor];
				}
				unit -= 1;
			} else {
				if (type == 0 || type == 3 || type == 18 || type == 10) {
					cells[unit][2] = 1;
				} else if (type == 16) {
					if (cells[unit][4] == 38) {
						cells[unit][6] = -50;
						cells[unit][7] = -1;
						cells[unit][8] = -1;
					} else if (cells[unit][4] == 34 || cells[unit][4] == 36 || cells[unit][4] == 37) {
						cells[unit][2] = 1;
					}
				}
			}
		}
	}

	public final void clearIntBuffer() {
		this.gameState.intCount = 0;
	}

	public final void pushInt(int value) {
		// The buffer has no bounds check; overflowing it throws ArrayIndexOutOfBoundsException.
		// The same holds for the other write helpers below.
		this.gameState.intBuffer[this.gameState.intCount++] = value;
	}

	public final void clearUnitLists() {
		// Clear list
		this.gameState.dropCount = 0;
		this.gameState.slotCount = 0;
	}

	public final void addActiveUnit(byte value) {
		this.activeUnits[this.gameState.dropCount++] = value;
	}

	public final void addVisibleUnit(byte value) {
		this.visibleUnits[this.gameState.slotCount++] = value;
	}

	private void addHistory(byte unitID) {
		// A 15-entry ring: once full, writing wraps to slot 0 and overwrites the oldest entry.
		if (this.historyCount >= 15) {
			this.historyCount = 0;
		}

		this.historySlots[this.historyCount++] = unitID;
	}

	public final void removeHistory(short unitID) {
		if (this.levelUnlocked == true && unitID == this.activeIndex) {
			this.levelUnlocked = false;
			this.resetFlags();
		}
		// Only the first matching entry is removed; later entries shift down one place.
		for (byte i = 0; i < 15; i++) {
			if (this.historySlots[i] == unitID) {
				for (byte j = i; j < 14; j++) {
					this.historySlots[j] = this.historySlots[j + 1];
				}
				this.historySlots[4] = -1;
				this.historyCount--;
				break;
			}
		}
	}

	/**
	 * Resets the actor tables.
	 * 
	 */
	private void resetState() {
		this.queuedEvent = -1;
		this.viewX = -1;
		this.activeTrigger = -1;
		this.cellCount = 0;
		this.visibleCellCount = 0;
		this.queueLength = 0;
		this.cells = null;
		this.cellOrder = null;
		triggerCount = 0;
		this.cellOrder = null;
		// Allows 76 actor rows of 14 fields; x = -1 marks a row as unused.
		this.cellOrder = new short[37];
		this.cells = new short[76][14];
		for (short index = 0; index < 76; ++index) {
			this.cells[index][0] = -1;
		}
	}

	/**
	 * Checks the pending action states and determines what to do with the unit that
	 * is in context.
	 * 
	 * @param id Actor index
	 */
	public final void updateActorState(int id) {
		short actionState = cells[id][10];
		// Field 6 selects the condition, field 7 the object it watches, field 8 the sequence
		// argument, and field 11 the message shown while waiting. A met condition clears the
		// pending message, starts the sequence and sets state 5. Otherwise the message stays
		// pending for 100 ticks.
		switch (cells[id][6]) {

		case 0:
		case 1:
		case 8:
			if (cells[id][11] > 0) {
				this.eventTarget = cells[id][11];
				this.eventStep = 100;
				if (cells[id][6] == 1 && gameState.unlocked[0]) {
					this.eventTarget = 4;

					return;
				}
			}
			break;
		case 2:
			if (level.units[level.findUnit(cells[id][7])][4] == 0 || level.units[level.findUnit(cells[id][7])][4] == 32) {
				this.eventTarget = -1;
				this.eventStep = 0;
				setAnimation(getStepSize(actionState), getFrameOffset(actionState), cells[id][8]);
				cells[id][2] = 5;
			} else if (cells[id][11] > 0) {
				this.eventTarget = cells[id][11];
				this.eventStep = 100;
			}
			break;
		case 3:
			if (level.groups[cells[id][7]][4] == -100) {
				this.eventTarget = -1;
				this.eventStep = 0;
				setAnimation(getStepSize(actionState), getFrameOffset(actionState), cells[id][8]);
				cells[id][2] = 5;
			} else if (cells[id][11] > 0) {
				this.eventTarget = cells[id][11];
				this.eventStep = 100;
			}
			break;
		// Cases 4 and 6 start the sequence unconditionally.
		case 4:
			setAnimation(getStepSize(actionState), getFrameOffset(actionState), cells[id][8]);
			cells[id][2] = 5;
			return;
		case 5:
			if (cells[cells[id][7]][9] == -111) {
				this.eventTarget = -1;
				this.eventStep = 0;
				setAnimation(getStepSize(actionState), getFrameOffset(actionState), cells[id][8]);
				cells[id][2] = 5;
				if (gameState.noticeId == 109) {
					this.gameState.noticeId = -1;
				}
			} else if (cells[id][11] > 0) {
				this.eventTarget = cells[id][11];
				this.eventStep = 100;
			}
			break;
		case 6:
			setAnimation(getStepSize(actionState), getFrameOffset(actionState), cells[id][8]);
			cells[id][2] = 5;
			return;
		case 7:
			if (level.units[level.findUnit(cells[id][7])][4] != 0 && level.units[level.findUnit(cells[id][7])][4] != 32) {
				this.eventTarget = -1;
				this.eventStep = 0;
				setAnimation(getStepSize(actionState), getFrameOffset(actionState), cells[id][8]);
				cells[id][2] = 5;
			} else if (cells[id][11] > 0) {
				this.eventTarget = cells[id][11];
				this.eventStep = 100;
			}
			break;
		case 9:
			if (cells[cells[id][7]][9] == -112) {
				this.eventTarget = -1;
				this.eventStep = 0;
				setAnimation(getStepSize(actionState), getFrameOffset(actionState), cells[id][8]);
				cells[id][2] = 5;
			} else if (cells[id][11] > 0) {
				this.eventTarget = cells[id][11];
				this.eventStep = 100;
			}
			break;
		case 10:
			if (cells[cells[id][7]][7] == 1) {
				this.eventTarget = -1;
				this.eventStep = 0;
				setAnimation(getStepSize(actionState), getFrameOffset(actionState), cells[id][8]);
				cells[id][2] = 5;
			} else if (cells[id][11] > 0) {
				this.eventTarget = cells[id][11];
				this.eventStep = 100;
			}
			break;
		case 13:
			if (level.units[level.findUnit(cells[id][7])][30] == 1) {
				this.eventTarget = -1;
				this.eventStep = 0;
				setAnimation(getStepSize(actionState), getFrameOffset(actionState), cells[id][8]);
				cells[id][2] = 5;
			} else {
				// Cases 13 and 15 raise an event instead of a pending message. Case 15 clears its
				// event 103 once flag 4 is set.
				gameState.noticeId = 108;
			}
			break;
		case 14:
			if (inventoryOpen == true && (level.units[level.findUnit(cells[id][7])][4] == 0 || level.units[level.findUnit(cells[id][7])][4] == 32)) {
				this.eventTarget = -1;
				this.eventStep = 0;
				setAnimation(getStepSize(actionState), getFrameOffset(actionState), cells[id][8]);
				cells[id][2] = 5;
			} else if (cells[id][11] > 0) {
				this.eventTarget = cells[id][11];
				this.eventStep = 100;
			}
			break;
		case 15:
			if (gameState.unlocked[4]) {
				this.eventTarget = -1;
				this.eventStep = 0;
				setAnimation(getStepSize(actionState), getFrameOffset(actionState), cells[id][8]);
				cells[id][2] = 5;
				if (gameState.noticeId == 103) {
					this.gameState.noticeId = -1;
				}
			} else {
				gameState.noticeId = 103;
			}
			break;
		case 16:
			if (gameState.unlocked[1]) {
				this.eventTarget = -1;
				this.eventStep = 0;
				setAnimation(getStepSize(actionState), getFrameOffset(actionState), cells[id][8]);
				cells[id][2] = 5;
			} else if (cells[id][11] > 0) {
				this.eventTarget = cells[id][11];
				this.eventStep = 100;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Updates the display ids for the current action id.
	 * 
	 */
	public final void updateStatusIcon() {
		// Ids outside 0..55 clear the display and reset lastActionId, so the next valid id is
		// recomputed.
		if (this.currentActionId < 0 || this.currentActionId > 55) {
			this.zoomX = -1;
			this.zoomY = -1;
			this.lastActionId = -1;
			this.npcIndex = 0;
			return;
		}
		// Runs once unless it's changed
		if (this.currentActionId == this.lastActionId) {
			return;
		}
		this.lastActionId = this.currentActionId;
		this.npcIndex = 0;
		if (this.gameState.effectTimer > 0 && this.gameState.effectId != -1) {
			// A running effect is cancelled when a different action id becomes current.
			if (this.gameState.effectId != this.currentActionId) {
				this.gameState.effectTimer = 0;
			}
		}
		// For example, action 29 gives 384.
		this.zoomX = 355 + this.currentActionId;
		this.zoomY = -1;
		// actionCell is used as an actor row here, so it must be a valid index whenever currentActionId
		// is in range.
		if (this.cells[this.actionCell][3] == 0) {
			this.zoomY = 410;
		}
		switch (this.currentActionId) {
		case 29:
			this.zoomY = 411;
			break;
		case 33:
			if (cells[this.actionCell][6] > -1) {
				this.zoomX = 507 + cells[this.actionCell][6];
			} else if (cells[this.actionCell][6] == -1) {
				this.zoomY = 411;
			}
			break;
		case 34:
		case 36:
		case 37:
		case 38:
			this.zoomY = 409;
			if (this.cells[this.actionCell][6] == -50) {
				this.npcIndex = 2;
				this.zoomY = -1;
			}
			break;
		case 51:
			// For example, a field 6 value of 8 gives 171 + 2 = 173.
			this.zoomX = 171 + (cells[this.actionCell][6] - 6);
			break;
		case 52:
			this.zoomX = 518;
			if (cells[this.actionCell][9] != -111) {
				this.zoomY = 519;
			}
			break;
		case 55:
			this.zoomX = 517;
			if (cells[this.actionCell][9] != 0 && (cells[this.actionCell][9] != -111 || this.inventoryOpen == false)) {
				break;
			}
			this.zoomY = 519;
			break;
		}
		// animSpeed2 13 or 14 always hides the secondary id, whatever the cases above chose.
		if (this.playerState == 13 || this.playerState == 14) {
			this.zoomY = -1;
		}
	}

	public final int getFrameOffset(int action) {
		if (action == 1) {
			return 0x1000;
		} else if (action == 6) {
			return 0x2400;
		} else {
			// Any other action indexes by mode, which must be 1 or 2.
			int[] offsets = new int[] {
					0x1001, 0x7C00
			};
			return offsets[this.mode - 1];
		}
	}

	// Returns the step size by type
	public static int getStepSize(int action) {
		if (action == 1) {
			return 5;
		} else {
			return 3;
		}
	}

	public final void addPendingId(short id) {
		triggerQueue[queueLength++] = id;
	}

	private void clearUnitIndices() {
		this.gameState.unitCount = 0;
	}

	public final void addUnitIndex(short itemId) {
		this.gameState.unitIndices[this.gameState.unitCount++] = itemId;
	}

	// Draws the active actors relative to the camera position
	private void renderActors() {
		// In mode 2 with a charge active, alpha rises by one per frame up to 10.
		if (this.mode == 2 && this.menuClosed == true && this.flashTimer < 10) {
			this.flashTimer++;
		}

		for (short index = 0; index < this.visibleCellCount; ++index) {
			short unitID = this.cellOrder[index];
			drawFrame(this.graphics, this.frames[cells[unitID][10]], getFrameOffset(cells[unitID][10]), cells[unitID][5], cells[unitID][0] - this.cameraX, cells[unitID][1] - this.cameraY, 0);
		}
	}

	/**
	 * Checks whether a rectangle overlaps the 208 x 208 view at the camera
	 * position.
	 * 
	 * @param rx Rectangle X position
	 * @param ry Rectangle Y position
	 * @param rw Rectangle width
	 * @param rh Rectangle height
	 * @return True if the rectangle overlaps the view, else false
	 */
	public final boolean overlapsView(int rx, int ry, int rw, int rh) {
		// The view is 208 x 208 from the camera corner. Edges that only touch do not count as
		// overlapping.
		if (rx + rw > this.cameraX && this.cameraX + 208 > rx && ry + rh > this.cameraY && this.cameraY + 208 > ry) {
			return true;
		} else {
			return false;
		}
	}

	/*
	 * Checks whether two rectangles overlap.
	 */
	public static boolean rectsOverlap(int rx1, int ry1, int rw1, int rh1, int rx2, int ry2, int rw2, int rh2) {
		if (rx1 + rw1 > rx2 && rx2 + rw2 > rx1 && ry1 + rh1 > ry2 && ry2 + rh2 > ry1) {
			return true;
		} else {
			return false;
		}
	}

	public final byte randomRange(int x, int y) {
		// Returns x..y inclusive. For example, (2,5) gives a remainder of -3..3, abs 0..3, plus 2
		// gives 2..5. y must not equal x - 1, which would divide by zero, and the result must fit
		// in a byte.
		return (byte) (Math.abs(this.random.nextInt() % (y + 1 - x)) + x);
	}

	public final int getTileCategory(int unitID) {
		int tilecategory = -1;
		if (level.units[unitID][0] >= 0 && level.units[unitID][0] < 8)
		{
			tilecategory = 1;
		} else if (level.units[unitID][0] == 8)
		{
			tilecategory = 7;
		}
		return tilecategory;
	}

	/**
	 * Releases level data for garbage collection.
	 * 
	 */
	public final void releaseResources() {
		this.level.tileData = null;

		this.level.tileFlags = null;
		this.level.wallData = null;

		this.level.wallFlags = null;
		this.level.floorData = null;

		this.level.floorFlags = null;
		this.level.overlayData = null;

		this.level.overlayFlags = null;
		// sharedTiles is static, so this clears it for every Grid.
		Grid.sharedTiles = null;
		this.itemIds = null;
		this.level.unitImages = null;
		this.level.unitFrames = null;
		this.level.propImages = null;
		this.level.propFrames = null;
		this.level.effectImages = null;
		this.level.effectFrames = null;
		this.level.itemImages = null;
		this.level.itemFrames = null;
		this.level.doorImages = null;
		this.level.doorFrames = null;
		this.level.pathNodes = null;
		this.level.pathLinks = null;
	}

	/**
	 * Gives the distance between two points.
	 * 
	 * @param x1 Point 1 X position
	 * @param y1 Point 1 Y position
	 * @param x2 Point 2 X position
	 * @param y2 Point 2 Y position
	 * @return The distance between the two points, truncated to an int.
	 */
	public static int distanceBetween(int x1, int y1, int x2, int y2) {
		// Long keeps the squares from overflowing; a difference of 50000 squares to 2.5e9, past
		// the int range.
		long xval = x1 - x2;
		long yval = y1 - y2;
		long root = sqrt(xval * xval + yval * yval);
		int distance = (int) root;
		return distance;
	}

	
	private void drawHealthBars() {
		
		for(int h = 0; h < gameState.slotCount; h++) {
			byte i = visibleUnits[h];
			if (level.units[i][0] < 9 && level.units[i][4] != 0 && level.units[i][4] != 32 && level.units[i][11] != 7 && level.units[i][11] != 2 ) {
				int maxHP = 0;
				
           		// Max HP depends on unit type: 100 for type 0, 150 for types 1..7, 200 for type 8.
           		if(level.units[i][0] == 0) {
					maxHP = 100;
				} else if(level.units[i][0] >= 1 && level.units[i][0] <= 7) {
					maxHP = 150;
				} else if(level.units[i][0] == 8) {
					maxHP = 200;
				}
				
				// The fill is scaled to 10 px. For example 75 of 150 HP gives 5 px, which fits
				// inside the 11-px outline that starts one pixel further left.
				int hpBarWidth = level.units[i][5] * 10 / maxHP;
				//Draw a green rectangle within the background at the correct height;
				graphics.setColor(0x00FF00);
				graphics.fillRect(level.units[i][2] - cameraX, level.units[i][3] - 20 - 9 - cameraY, hpBarWidth, 2);
				graphics.setColor(0xFFFFFF);
				graphics.drawRect(level.units[i][2] - 1 - cameraX, level.units[i][3] - 20 - 10 - cameraY, 11, 3);
			 }
		}
		
	}

	
	private void drawOffscreenMarkers() {
		
		for(int i, h = 0; h < gameState.slotCount; h++) {
			
			i = visibleUnits[h];
			
			if ((level.units[i][4] == 10 || level.units[i][4] == 24 || level.units[i][4] == 29 || level.units[i][4] == 28 || level.units[i][4] == 11 || level.units[i][4] == 5 || level.units[i][4] == 6) && level.units[i][11] != 2) {
				
				// Markers are only for units outside the inner 178-px box, which leaves a 15-px
				// margin in the 208-px view. They must also be within 150 px of the view on every
				// side, since 150 + 208 + 150 = 508.
				if (!isInsideRect(level.units[i][2], level.units[i][3], cameraX + 15, cameraY + 15, 178, 178)) {
					
					if (isInsideRect(level.units[i][2], level.units[i][3], cameraX -150, cameraY -150, 508, 508)) {
						
						graphics.setColor(255, 0, 0);
						
						if (level.units[i][2] < cameraX && level.units[i][3] > cameraY && level.units[i][3] < cameraY + 208) {
							
							frames[7][0].draw(graphics, 0, level.units[i][3] - cameraY, 0);

						} else if (level.units[i][2] > cameraX + 208 && level.units[i][3] > cameraY && level.units[i][3] < cameraY + 208) {
							
							frames[7][0].draw(graphics, 198, level.units[i][3] - cameraY, 2);

						} else if (level.units[i][3] < cameraY && level.units[i][2] > cameraX && level.units[i][2] < cameraX + 208) {

							// This branch needs the unit to be above the view, so its screen y is
							// negative and the arrow is pinned at y 8.
							if (level.units[i][3] - cameraY < 0) {
								frames[7][1].draw(graphics, 85, 8, 0);
							} else {
								frames[7][1].draw(graphics, 85, level.units[i][3] - cameraY, 0);
							}
							
						} else if (level.units[i][3] > cameraY + 208 && level.units[i][2] > cameraX && level.units[i][2] < cameraX + 208) {
							
							// This branch needs the unit to be below the view, so its screen y is
							// over 208 and the arrow is pinned at y 160.
							if (level.units[i][3] - cameraY > 150) {
								frames[7][1].draw(graphics, 85, 160, 1);
							} else {
								frames[7][1].draw(graphics, 85, level.units[i][3] - cameraY, 1);
							}
							
						}
					}
				}
				
			}
		}
	}

	
	private void drawSelectedTile() {
		
		if ((ladderIndex != -1) || (gameState.selectedUnit < 0)) {
			return;
		}
		
		if (playerState == 13 || playerState == 14) {
			return;
		}
		
		short i = gameState.selectedUnit;
		
		if (mode == 2) {
			if (i == level.findUnit(14)) {
				return;
			}
		}
		
		highlightIndex = -1;
		eventTarget = -1;
		eventStep = 0;
		
		// A value of -1 or -3 in column 10 falls through to the type label. Any other value
		// returns here, and only -2 on a unit that is not type 7 lists its three slots first.
		if (level.units[i][10] != -1 && level.units[i][10] != -3) {

			if (level.units[i][10] == -2 && level.units[i][0] != 7) {

				canSelect = false;

				// k counts empty slots, meaning -1 or 0. Message 611 appears only when fewer than
				// all three are empty.
				int k = 0;

				for (int j = 7; j < 10; j++) {
					
					if (level.units[i][j] != -1) {

						if (level.units[i][j] == 0) k++;
						// Each text is centred on x 113 using half its width, and rows are 10 px
						// apart for slots 7..9.
						drawText(graphics, getText(level.units[i][j]), 113 - (stringWidth(getText(level.units[i][j])) >> 1), 80 + (j - 7) * 10, 20);

					} else { // none
						k++;
						drawText(graphics, getText(0), 113 - (stringWidth(getText(0)) >> 1), 80 + (j - 7) * 10, 20);
					}
					
				}
				if (k < 3) {
					drawWrappedMessage(graphics, 611, 178, bodyLines, 120, -1, true);
				}
			}
			return;
		}

		canSelect = false;

		if (level.units[i][0] == 0) {
			drawText(graphics, getText(344), 104 - (stringWidth(getText(344)) >> 1), 84, 20);
		} else if (level.units[i][0] > 0 && level.units[i][0] < 7) {
			drawText(graphics, getText(349), 104 - (stringWidth(getText(344)) >> 1), 84, 20);
		} else if (level.units[i][0] == 8) {
			drawText(graphics, getText(350), 104 - (stringWidth(getText(344)) >> 1), 84, 20);
		} else if (level.units[i][0] == 7) {
			drawText(graphics, getText(511), 104 - (stringWidth(getText(344)) >> 1), 84, 20);
		}

		if (level.units[i][7] != -1111 && level.units[i][10] != -3) {

			if (level.units[i][0] != 7) {

				drawWrappedMessage(graphics, 345, 178, bodyLines, 95, -1, true);

			} else if (!inventoryOpen) {

				drawWrappedMessage(graphics, 600, 178, bodyLines, 95, -1, true);

			}

		}
	}

	
	private void drawHud() {

		graphics.setColor(0xFF0000);
		// The health bar is scaled to 32 px, so 1 of 100 health gives 0 px. It is forced to 1 px
		// so any remaining health stays visible.
		int healthbar = gameState.health * 32 / maxHealth;
		if (gameState.health > 0 && healthbar <= 0) healthbar = 1;
		graphics.fillRect(31, 11, healthbar, 5);
		graphics.setColor(0x0000FF);
		graphics.fillRect(31, 30, energy * 32 / maxEnergy, 5);
		graphics.setColor(0xFFFFFF);
		graphics.drawRect(30, 10, 32, 6);
		graphics.drawRect(30, 29, 32, 6);

		drawImage(graphics, healthIcon, 14, 8, 17);
		drawImage(graphics, energyIcon, 16, 27, 17);

		setFont(sprites);

		if (healthPotions > 0) {
			drawText(graphics, healthPotions + "", 69, 9, 20);
		}

		// count2 is hidden only in one case: weaponMode is 1, weaponCharge is above 0, energy is 0
		// and count2 is exactly 1.
		if (energyPotions > 0 && ( gameState.weaponMode != 1 || gameState.weaponCharge <= 0 || energy > 0 || energyPotions != 1)) {
			drawText(graphics, energyPotions + "", 67, 28, 20);
		}

		if (gameState.displayedCount > -1) {

			graphics.setColor(0);
			graphics.fillRect(89, -15 + counterSlide, 32, 10);
			graphics.setColor(0xFFFF00);
			graphics.drawRect(89, -15 + counterSlide, 8, 10);
			graphics.drawRect(97, -15 + counterSlide, 8, 10);
			graphics.drawRect(105, -15 + counterSlide, 8, 10);
			graphics.drawRect(113, -15 + counterSlide, 8, 10);

			setFont(sprites);

			// Digits are right-aligned in the four 8-px boxes. For example 7 is drawn at x 116, 42
			// at x 108 and 114, and 123 at x 100, 108 and 116.
			if (gameState.displayedCount < 10) {
				drawText(graphics, gameState.displayedCount + "", 116, -13 + counterSlide, 20);
			} else if (gameState.displayedCount >= 10 && gameState.displayedCount < 100) {
				drawText(graphics, gameState.displayedCount / 10 + "", 108, -13 + counterSlide, 20);
				drawText(graphics, gameState.displayedCount % 10 + "", 114, -13 + counterSlide, 20);
			} else if (gameState.displayedCount >= 100) {
				drawText(graphics, gameState.displayedCount / 100 + "", 100, -13 + counterSlide, 20);
				drawText(graphics, (gameState.displayedCount / 10) % 10 + "", 108, -13 + counterSlide, 20);
				drawText(graphics, gameState.displayedCount % 100 % 10 + "", 116, -13 + counterSlide, 20);
			}

			// The && short-circuits, so dirCode counts frames only after the counter has reached
			// ammo. Because the test is on the pre-increment value, the panel hides on the 21st
			// such frame, when displayedCount is set to -1.
			if ( (gameState.displayedCount >= coins) && (counterHoldTicks++ == 20) ) {
				counterHoldTicks = 0;
				gameState.displayedCount = -1;
				counterSlide = 0;
			}

			// The panel slides down one pixel per frame from y -15 to y 15. Only after 30 frames
			// does the shown number step by one per frame toward ammo.
			if (counterSlide < 30) {
				counterSlide++;
			} else {
				if (gameState.displayedCount < coins) gameState.displayedCount++;
				else if (gameState.displayedCount > coins) gameState.displayedCount--;
				counterSlide = 30;
			}
		}

		if(gameState.currentSlot < 0) {
		} else if (finished && itemCount == 0) {
		} else {
			if(gameState.currentSlot < 4) {

				drawFrame(graphics, frames[8], 10240, 0 + gameState.currentSlot, 4, 165, 0);

				if(gameState.slotIndex < 3) {
					drawText(graphics, readText(425 + gameState.slotIndex), 21, 168, 20);
				} else if (gameState.slotIndex == 3) {
					drawText(graphics, readText(375), 21, 168, 20);
				}

			} else {

				drawFrame(graphics, frames[8], 10240, 0 + gameState.currentSlot, 4, 165, 0);
				drawText(graphics, gameState.loadedAmount + " / " + gameState.itemCounts[gameState.slotIndex], 21, 153, 20);

				if(gameState.slotIndex > 3) {
					if(gameState.slotIndex < 10) {
						drawText(graphics, readText(651 + (gameState.slotIndex - 4)), 21, 168, 20);
						drawText(graphics, readText(657 + (gameState.slotIndex - 4)), 21, 176, 20);
					} else {
						drawText(graphics, readText(8 + (gameState.slotIndex - 4)), 3 + 22, 168, 20);
					}
				}

			}

		}
	}

	
	private void drawObjects() {

		int oldanim = 0;

		for (byte i = 0; i < drawCount; i++) {
			short j = drawOrder[i];

			// Each sprite record in drawData starts at the offset from drawOrder. Its fields
			// are x, y, frame set, animation, frame and transform at j..j+5, and j+6 picks
			// animated (0) or static drawing.
			if (drawData[j + 6] == 0) {

				oldanim = drawData[j + 3];
				int real = oldanim;

				if(drawData[j + 2] == 1 || drawData[j + 2] == 2) {
					real = getFrameOffset(drawData[j + 2]);
				}

				drawFrame(graphics, frames[drawData[j + 2]], real, drawData[j + 4], drawData[j] - cameraX, drawData[j + 1] - cameraY, drawData[j + 5]);

				if (drawData[j + 2] == 1) {
					switch(cells[oldanim][4]) {
						case 33:
							if (activeTrigger > -1) {
								frames[1][14].draw(graphics, cells[activeTrigger][0] - cameraX, cells[activeTrigger][1] - cameraY, 0);
							}
						break;
					}
				}

			} else {

				drawSlot(graphics, frames[drawData[j + 2]], drawData[j + 3], drawData[j] - cameraX, drawData[j + 1] - cameraY, drawData[j + 5]);

				if (eventDone) {
					if (drawData[j + 2] == 0) {
						drawFrame(graphics, frames[cells[eventTimer][10]], getFrameOffset(cells[eventTimer][10]), cells[eventTimer][5] , cells[eventTimer][0] - cameraX, cells[eventTimer][1] - cameraY, 0);
						// The cutscene overlay is drawn once, after the first static record from
						// frame set 0, and then switched off.
						eventDone = false;
					}
				}

			}

		}

	}

	public final void paint(Graphics g) {
		
		graphics = g;
				
		// State 50 is the in-game view and returns at the end. Every other state goes through the
		// state-change setup and drawScreen below.
		if (screenState == 50) {
			
			// skipPaintFrame skips drawing for exactly one frame and then clears itself.
			if (skipPaintFrame) {
				skipPaintFrame = false;
				return;
			}
			
			// Draw Buffer
			
			tileMap.draw(g);
			
			renderActors();
			
			// Draw Sprites

			drawSprites();
			drawObjects();

			drawBullets();
			
			if (mode != 2 && overlapsView(level.itemX, level.itemY, 150, 200)) {
				drawFrame(g, fontSprites, 1024 * 18, 0, level.itemX - cameraX, level.itemY - cameraY, 0);
			}
			
			// Draw Health Bars
			
			drawHealthBars();
			
			// Draw Sights
			
			if(aimShown) {
				if ((dropping) && (aimUnit < gameState.objectCount) && (level.units[aimUnit][5] > 0)) {					
					int frameid = ActionConstants.typeFrames[level.units[aimUnit][0]];					
					int[] h = new int[4];
					getFrameBounds(frames[frameid], 75 + aimUnit, level.units[aimUnit][2], level.units[aimUnit][3], 0, h);
					// The sight is centred on the target by adding half of the frame width from
					// getFrameBounds.
					drawFrame(g, frames[7], ((1024 * 1) + 1), 3, level.units[aimUnit][2] + (h[2] >> 1) - cameraX, level.units[aimUnit][3] - cameraY, 0);					
				} else if (!dropping) {
					g.setColor(0x00FF00);
					g.drawLine(aimX - cameraX - 5, aimY - cameraY, aimX - cameraX + 5, aimY - cameraY);
					g.drawLine(aimX - cameraX, aimY - cameraY - 5, aimX - cameraX, aimY - cameraY + 5);					
				}
			}

			drawEffects();

			// canSelect is set true here and drawSelectedTile clears it whenever it draws its own
			// text, so the battle menu below is shown only on frames where the selected tile drew
			// nothing.
			canSelect = true;
			
			// Draw Cell
			
			drawSelectedTile();
			
			// Draw Markers
			
			drawOffscreenMarkers();

			// Draw Pointer

			if (scrollLocked) {
				drawPointer();
			}

			// Draw HUD and Battle Menu

			drawHud();

			if (gameState.invulnerable) {
				if ( (gameState.invulnerableTimer--) > 0 ) {
					if (gameState.invulnerableTimer == 0) {
						gameState.invulnerable = false;
					}
				}
			}

			if ((playerState != 14) && (playerState != 13) && canSelect && (currentActionId != -1) && (currentActionId < 60) && (gameState.messageTimer < 1)) {

				drawMenu(actionCell);

			} else if (highlightIndex != -1) {

				eventTarget = -1;
				eventStep = 0;
				drawWrappedMessage(g, 407, 178, bodyLines, 104, -1, true);

			} else if (gameState.noticeTimer > 0) {
				
				gameState.noticeTimer--;
				
				if ( (activeIndex > -1) && (cells[activeIndex][3] == 0) ) {

					drawWrappedMessage(g, 596, 178, bodyLines, 104, -1, true);

				} else {

					drawWrappedMessage(g, 597, 178, bodyLines, 104, -1, true);

				}
				
			} else if ((gameState.noticeId != -1) && (gameState.messageTimer <= 0)) {
				
				eventTarget = -1;
				eventStep = 0;
				drawNotice();
				
			} else if ((eventStep > 0) && (eventTarget > 0)) {
				
				drawWrappedMessage(g, 663 + eventTarget, 178, bodyLines, 45, -1, true);
				eventStep--;
				
			}

			if (gameState.messageTimer > 0) {
				gameState.messageTimer--;
				drawWrappedMessage(g, gameState.messageId, 178, bodyLines, 45, -1, true);
			}

			if (finished && itemCount == 0) {
				
				drawMessageBox(gameState.messageParam, gameState.dialogId);
						
			} else {

				if(gameState.showHint) {
					drawText(graphics, getText(42), 208 - stringWidth(readText(42)), 193, 20);
				}

				// The grid rows form a queue of x, y and an extra value, ended by -1 in column 0.
				// The head is taken only once queueDelay has counted past 10, so with a fresh
				// delay of 0 the twelfth frame pops it.
				if ((textLines[0][0] != -1) && (gameState.queueDelay++ > 10)) {
					
					gameState.messageParam = textLines[0][0];
					gameState.dialogId = textLines[0][1];
					finished = true;
					visibleDialogLines = 2;
					
					// Shifts rows 1..9 up by one and stops after copying the -1 terminator, so the
					// queue stays terminated.
					for (int it = 1; it < 10; it++) {
						textLines[it - 1][0] = textLines[it][0];
						textLines[it - 1][1] = textLines[it][1];
						textLines[it - 1][2] = textLines[it][2];
						if (textLines[it][0] == -1) {
							break;
						}
					}
					
					savedCursor = 0;
					cursorPos = 0;
					gameState.queueDelay = 0;

				}
			}

			if ((selectedItem != -1) && ((!finished) || (itemCount > 0))) {
				updateDialog();
			}

			if ((mode == 1) && (level.groups[1][3] == 2)) {

				if (level.units[level.groupUnits[level.groupIndex]][0] < 9 && level.units[level.groupUnits[level.groupIndex]][4] != 0 && level.units[level.groupUnits[level.groupIndex]][4] != 32 && (level.alarmTimer >= 200) && (level.units[level.groupUnits[level.groupIndex]][33] != 0)) {

					// playerX and playerY keep 8 fractional bits, so >> 8 gives pixels. A unit
					// within 104 px is moved 184 px to the right.
					if (Grid.distance(level.units[level.groupUnits[level.groupIndex]][2], level.units[level.groupUnits[level.groupIndex]][3], playerX >> 8, playerY >> 8) <= 104) {
						level.units[level.groupUnits[level.groupIndex]][2] += 184;
						level.units[level.groupUnits[level.groupIndex]][16] = 3;
					}

					// Clearing column 33 makes this check run only once per unit.
					level.units[level.groupUnits[level.groupIndex]][33] = 0;

				}  else {

					level.alarmTimer++;

					// alarmTimer stops at 202, so once it passes 200 it stays at or above the 200
					// threshold.
					if (level.alarmTimer > 202) {
						level.alarmTimer = 202;
					}

				}
			}
			return;
		} else {
		}

		// On a state change the timers are reset and setupState runs once, before the first draw
		// of the new state.
		if (prevScreenState != screenState) {
			prevScreenState = screenState;
			gameState.stateTimer = 0;
			loadTicks = 0;
			setupState();
		}

		g.setColor(0x000000);
		g.fillRect(0, 0, 208, 208);

		setFont(sprites);
		if(screenState >= 0) {
			// Backdrops 0, 1 and 4 share one fill colour. Any value without a case keeps the black
			// fill above.
			switch(backdrop) {
			case 1:
				g.setColor(0x322B12);
				g.fillRect(0, 0, 208, 208);
			break;
			case 2:
				g.setColor(0x8D5C3D);
				g.fillRect(0, 0, 208, 208);
			break;
			case 0:
				g.setColor(0x322B12);
				g.fillRect(0, 0, 208, 208);
			break;
			case 4:
				g.setColor(0x322B12);
				g.fillRect(0, 0, 208, 208);
			break;
			}
		}

		drawScreen();
		drawSoftKeys(g);

	}

	private void drawMenu(int slot) {
		
		eventTarget = -1;
		eventStep = 0;

		// Steps 0 and 2 show up to two messages, each skipped when -1. Step 1 lists the three
		// entries in cells[slot][6..8], and -1 shows text 0.
		if (npcIndex == 0 || npcIndex == 2) {

			highlightIndex = -1;

			if (zoomX != -1) {
				drawWrappedMessage(graphics, zoomX, 208, bodyLines, 104, -1, true);
			}
			
			if (zoomY != -1) {
				drawWrappedMessage(graphics, zoomY, 208, bodyLines, 104, -1, true);
			}
			
		} else if (npcIndex == 1) {
			
			highlightIndex = -1;
			
			for (int row = 0; row < 3; row++) {

				if (cells[slot][6 + row] == -1) {
					drawText(graphics, getText(0), 104, 104 + (row * 11), 17);
				} else {
					drawText(graphics, getText(1 + cells[slot][6 + row]), 104, 104 + (row * 11), 17);
				}
				
			}
			
		}

	}

	private void resetLevel() {

		level.alarmTimer = 0;
		mapWidth = -1;
		gemTotal269 = 0;
		gemTotal270 = 0;
		gemsFound = 0;
		bridgeState = 0;
		level.turn = 0;
		gameState.targetId = -1;
		gameState.lastTargetId = -1;
		blockListA = null;
		blockListB = null;
		blockListC = null;
		blockListD = null;
		blockCountA = 0;
		blockCountB = 0;
		blockCountC = 0;
		blockCountD = 0;
		gameState.gates = null;
		gameState.gates = new short[24][7];
		explosions[0][2] = 0;
		gameState.exitId = -1;
		enemyType = 0;
		gameState.stepCount = 0;
		
		// The camera is configured with 0 before it is dropped, and it is rebuilt by initMap.
		if (tileMap != null) {
			tileMap.configure(0, false);
		}
		
		tileMap = null;
		resetState();
		nextUnitSlot = 0;
		commandCount = 0;
		arrowDir = 0;
		explosionCount = 1;

		levelCommands = null;
		levelCommands = new int[100][5];

		// A -1 in column 1 marks a command row as empty.
		for (int i = 0; i < 100; i++) {
			levelCommands[i][1] = -1;
		}

		gameState.objectCount = 0;
		level.units = null;
		level.units = new short[120][];
		enemyHealth = new int[30];
		activeUnits = new byte[30];
		visibleUnits = new byte[60];

		// The resource is picked by mode - 1, so mode must be 1 or 2.
		int[] ids = {8199,11265};
				
		enemyDataCount = 0;
		pathPointCount = 0;
		itemCount = 0;
		selectedItem = -1;
		scrollTarget = 0;
		loadResource(ids[mode - 1]);
		
		ImageLoader.finishLoading(null);

		// These defaults stay for any mode other than 1 or 2. Mode 1 changes ceilingTile to 14.
		solidTileLimit = 8;
		waveIndex = 5;
		waveCount = 6;
		ceilingTile = 17;

		switch (mode) {
		case 1:
			solidTileLimit = 8;
			waveIndex = 5;
			waveCount = 6;
			ceilingTile = 14;
			spawnIndex = 35;
			spawnCount = 36;
			break;
		case 2:
			solidTileLimit = 8;
			waveIndex = 6;
			waveCount = 7;
			ceilingTile = 17;
			spawnIndex = -1;
			spawnCount = -1;
			break;
		}
	}

	
	/**
	 * tileW and tileH are narrowed to byte, so values above 127 wrap to negative.
	 */
	public final void setTileset(int imageId, int tileW, int tileH) {
		this.tilesetImageId = imageId;
		this.tileWidth = (byte)tileW;
		this.tileHeight = (byte)tileH;
	}

	public final void initMap(int width, int height) {
		mapColumns = width;
		mapRows = height;
		
		tileMap = Camera.create(208, 208);
		tileMap.setMap(width, height, ImageLoader.loadImage(tilesetImageId), tileWidth, tileHeight);

		// The map size in pixels is the tile count times the per-tile scale. For example 40 tiles
		// at 16 px give 640.
		mapPixelWidth = width * tileWidth;
		mapPixelHeight = height * tileHeight;
		tileMap.configure(120, false);
	}

	
	public final void setMapTile(int tileid, int xOffset, int yOffset) {
		tileMap.setTile(tileid, xOffset, yOffset);
	}

	public final void handleOpcode(int opcode, int value) {
		
		switch(opcode) {
			case 294:
				enemyCount = 5;
				triggers = null;
				triggers = new short[enemyCount][2];
				return;

			case 270: // gems of record 270 in the level
				gemTotal270 = (short)value;
				return;

			case 269: // gems of record 269 in the level
				gemTotal269 = (short)value;
				return;

			case 265:
			case 266:
			case 267:
			case 268:
			case 249:
			case 250:
			case 251:
			case 252:
			case 193:
			case 194:
			case 195:
			case 196:
			case 185:
			case 186:
			case 187:
			case 188:
			case 172:
			case 173:
			case 174:
			case 175:
			case 159:
			case 160:
			case 161:
			case 162:
			case 96:
			case 97:
			case 98:
			case 99:
			case 164:
			case 165:
			case 166:
			case 167:
			case 177:
			case 178:
			case 179:
			case 168:
			case 169:
			case 170:
			case 171:
			case 156:
			case 157:
			case 158:
			case 163:
			case 176:
				// Each of these opcodes adds its value to the unit count.
				gameState.objectCount += value;
			return;
			case 261:
				enemyType = (byte)value;
			return;
			case 220:
				gameState.exitId = (byte)value;
			return;
			case 237:
				// groupCount is narrowed to byte, so a value of 128 or more becomes negative and
				// the array allocations below throw.
				level.groupCount = (byte)value;
				level.groups = null;
				level.groupUnits = null;
				level.groupFlags = null;
				level.groupStates = null;
				level.groups = new short[level.groupCount][7];
				level.groupUnits = new byte[level.groupCount];
				level.groupFlags = new byte[level.groupCount];
				level.groupStates = new byte[level.groupCount];
			return;
			case 192:
				// A value of 0 keeps the previous effectData and agility.
				if(value != 0) {
					enemyData = null;
					enemyData = new int[value][3];
					enemyDataCount = 0;
				}
			return;
			case 218:
			return;
			case 154:
				blockListC = null;
				// Each block list holds two shorts per entry, so value entries need value * 2
				// slots.
				blockListC = new short[value * 2];
			return;
			case 153:
				blockListD = null;
				blockListD = new short[value * 2];
			return;
			case 152:
				blockListA = null;
				blockListA = new short[value * 2];
			return;
			case 151:
				blockListB = null;
				blockListB = new short[value * 2];
			return;
			// The count is stored even when 0, but then the previous groupData array is kept.
			case 139:
				spawnPointCapacity = value;
				if(value != 0) {
					spawnPoints = null;
					spawnPoints = new int[value][5];
				}
			return;
			// As with groups, a count of 0 keeps the previous pathData and effectIndex.
			case 138:
				pathPointCapacity = value;
				if(value != 0) {
					pathPoints = null;
					pathPoints = new int[value][6];
					pathPointCount = 0;
				}
			return;
			case 184:
			return;
		}
	}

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
                explosions[explosionCount][0] = x;
                explosions[explosionCount][1] = y;
                explosions[explosionCount][2] = 0;
                explosionCount++;
                return;
            case 22:
                tileMap.addSprite(itemSprites[2], x, y, 0);
                return;
            case 23:
                // The flag-2 copy is placed one sprite width to the right of x, so width 16 and x
                // = 40 give 56. Ids 240 and 299 follow the same rule.
                tileMap.addSprite(itemSprites[2], x + itemSprites[2].width, y, 2);
                return;
            case 24:
                explosions[explosionCount][0] = x;
                explosions[explosionCount][1] = y;
                explosions[explosionCount][2] = 1;
                explosionCount++;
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
                    level.itemX = x;
                    level.itemY = y;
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
                        // copyUnit runs before cellCount is switched, so it sees the original
                        // count. savedCount is taken after it, so the restore below returns to
                        // whatever count copyUnit left.
                        copyUnit(actorIndex);
                        savedCount = cellCount;
                        cellCount = (short) actorIndex;
                    }
                    addUnit(x, y, (byte) 16, (byte) 33, (byte) 11, (byte) param, (byte) -1, (byte) -1, (short) 0, 1, -1, -1,
                            (byte) -101);
                    if (useActor == 1) {
                        // Restores the count so later records continue from the saved value. Only
                        // the single addUnit call above sees actorIndex as cellCount.
                        cellCount = savedCount;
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
                        savedCount = cellCount;
                        cellCount = (short) actorIndex;
                    }
                    addUnit(x, y, (byte) 16, (byte) 31, (byte) 10, (byte) primary, (byte) secondary, (byte) -1, (short) 0, 1,
                            -1, -1, (byte) -101);
                    if (useActor == 1) {
                        cellCount = savedCount;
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
                level.units[nextUnitSlot] = new short[39];
                level.units[nextUnitSlot][4] = -1;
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
                                                    level.units[nextUnitSlot][0] = 7;
                                                }
                                            } else {
                                                level.units[nextUnitSlot][0] = 1;
                                            }
                                        } else {
                                            level.units[nextUnitSlot][0] = 1;
                                        }
                                    } else {
                                        level.units[nextUnitSlot][0] = 1;
                                    }
                                } else {
                                    level.units[nextUnitSlot][0] = 1;
                                }
                            } else {
                                level.units[nextUnitSlot][0] = 1;
                            }
                        } else {
                            level.units[nextUnitSlot][0] = 1;
                        }
                    } else {
                        level.units[nextUnitSlot][0] = 8;
                    }
                } else {
                    level.units[nextUnitSlot][0] = 0;
                }
                level.units[nextUnitSlot][2] = (short) x;
                level.units[nextUnitSlot][3] = (short) y;
                level.units[nextUnitSlot][1] = 0;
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
                                level.units[nextUnitSlot][16] = 1;
                            }
                        } else {
                            level.units[nextUnitSlot][16] = 3;
                        }
                    } else {
                        level.units[nextUnitSlot][16] = 2;
                    }
                } else {
                    level.units[nextUnitSlot][16] = 0;
                }
                level.units[nextUnitSlot][18] = 0;
                level.units[nextUnitSlot][19] = 0;
                level.units[nextUnitSlot][20] = 0;
                level.units[nextUnitSlot][6] = 500;
                level.units[nextUnitSlot][21] = -1;
                level.units[nextUnitSlot][22] = -1;
                level.units[nextUnitSlot][23] = -1;
                level.units[nextUnitSlot][24] = 0;
                level.units[nextUnitSlot][25] = 0;
                level.units[nextUnitSlot][26] = 0;
                level.units[nextUnitSlot][27] = 0;
                level.units[nextUnitSlot][28] = -1;
                level.units[nextUnitSlot][29] = -1;
                level.units[nextUnitSlot][30] = -1;
                level.units[nextUnitSlot][31] = -1;
                level.units[nextUnitSlot][12] = 0;
                level.units[nextUnitSlot][13] = 0;
                level.units[nextUnitSlot][14] = 0;
                level.units[nextUnitSlot][15] = 0;
                level.units[nextUnitSlot][10] = 0;
                // The field is always read so the stream stays in step. When loading from a save
                // only the stored value is zeroed.
                level.units[nextUnitSlot][5] = (short) readBits(16);
                if (gameState.fromSave) {
                    level.units[nextUnitSlot][5] = 0;
                }
                level.units[nextUnitSlot][17] = (short) readBits(16);
                level.units[nextUnitSlot][32] = (short) readBits(16);
                level.units[nextUnitSlot][11] = (short) readBits(16);
                // How many more fields an object record reads depends on [0]. With only kinds 0,
                // 1, 7 and 8 assigned above, every one of these conditions holds. Each object
                // record therefore carries nine fields after x and y: [5], [17], [32], [11], [7],
                // [8], [9], [33] and [34], in that order.
                if (level.units[nextUnitSlot][0] != 12) {
                    level.units[nextUnitSlot][7] = (short) readBits(16);
                    level.units[nextUnitSlot][8] = (short) readBits(16);
                    level.units[nextUnitSlot][9] = (short) readBits(16);
                }
                if (level.units[nextUnitSlot][0] <= 12) {
                    level.units[nextUnitSlot][33] = (short) readBits(16);
                    if (level.units[nextUnitSlot][33] == 2) {
                        level.units[nextUnitSlot][2] = (short) x;
                        level.units[nextUnitSlot][3] = (short) y;
                    }
                }
                if (level.units[nextUnitSlot][0] < 9) {
                    level.units[nextUnitSlot][35] = 1000;
                }
                if (level.units[nextUnitSlot][0] <= 11) {
                    level.units[nextUnitSlot][34] = (short) readBits(16);
                }
                // cursor is the next free slot in level.objects and advances only here, once per
                // object record.
                nextUnitSlot++;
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
                arrowX = (short) x;
                arrowY = (short) y;
                return;
            case 133:
                {
                    // The first field is read only to step past it. Ids 81 and 257 do the same
                    // with one of theirs.
                    readBits(16);
                    explosions[explosionCount][0] = x;
                    explosions[explosionCount][1] = y;
                    explosions[explosionCount][2] = 2;
                    explosionCount++;
                    return;
                }
            case 138:
                {
                    int kind = readBits(16);
                    int distance = readBits(16);
                    int speed = readBits(16);
                    pathPoints[pathPointCount][0] = x;
                    pathPoints[pathPointCount][1] = y;
                    pathPoints[pathPointCount][2] = kind;
                    // Distance is scaled by 16, so 5 becomes 80. Every path entry starts with [5]
                    // set to 1.
                    pathPoints[pathPointCount][3] = distance * 16;
                    pathPoints[pathPointCount][4] = speed;
                    pathPoints[pathPointCount][5] = 1;
                    pathPointCount++;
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
                    if (spawnPoints != null) {
                        spawnPoints[groupIndex][0] = x;
                        spawnPoints[groupIndex][1] = y;
                        spawnPoints[groupIndex][2] = kind;
                        spawnPoints[groupIndex][3] = distance * 16;
                        spawnPoints[groupIndex][4] = speed;
                        return;
                    }
                    break;
                }
            case 144:
                skipX = x;
                skipY = y;
                return;
            case 145:
                // Positions are stored with 8 fractional bits, so x = 10 gives 2560. Ids 145 to
                // 148 differ only in dir, which they set to 2, 0, 1 and 3 respectively.
                playerX = x << 8;
                playerY = y << 8;
                playerAnim = 2;
                return;
            case 146:
                playerX = x << 8;
                playerY = y << 8;
                playerAnim = 0;
                return;
            case 147:
                playerX = x << 8;
                playerY = y << 8;
                playerAnim = 1;
                return;
            case 148:
                playerX = x << 8;
                playerY = y << 8;
                playerAnim = 3;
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
                exitX = x;
                exitY = y;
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
                    enemyData[enemyDataCount][0] = x;
                    enemyData[enemyDataCount][1] = y;
                    enemyData[enemyDataCount][2] = kind;
                    enemyDataCount++;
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
                    // here) and amount is 1000, cellCount is kept in alertTimer and 0 is passed
                    // as amount. amount goes through a byte cast, where 1000 would arrive as -24.
                    if (mode == 1 && primary == -1 && secondary == -1 && tertiary == -1 && amount == 1000) {
                        bridgeState = cellCount;
                        amount = 0;
                    }
                    if (useActor == 1) {
                        copyUnit(actorIndex);
                        savedCount = cellCount;
                        cellCount = (short) actorIndex;
                    }
                    addUnit(x, y, (byte) 16, (byte) 38, (byte) 16, (byte) primary, (byte) secondary, (byte) tertiary,
                            (byte) amount, 1, -1, -1, (byte) -100);
                    if (useActor == 1) {
                        cellCount = savedCount;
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
                            // Indexes cells with cellCount - 1, so cellCount must be at least 1
                            // after addUnit. When loading from a save the cell is left as it is,
                            // but markedActor is still set.
                            cells[cellCount - 1][2] = 1;
                        }
                        gameState.markedActor = cellCount - 1;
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
                levelCommands[commandCount][0] = readBits(16);
                levelCommands[commandCount][1] = readBits(16);
                levelCommands[commandCount][2] = x;
                levelCommands[commandCount][3] = y;
                levelCommands[commandCount][4] = 2;
                commandCount++;
                return;
            case 235:
                levelCommands[commandCount][0] = readBits(16);
                levelCommands[commandCount][1] = readBits(16);
                levelCommands[commandCount][2] = x;
                levelCommands[commandCount][3] = y;
                levelCommands[commandCount][4] = 3;
                commandCount++;
                return;
            case 236:
                levelCommands[commandCount][0] = readBits(16);
                levelCommands[commandCount][1] = readBits(16);
                levelCommands[commandCount][2] = x;
                levelCommands[commandCount][3] = y;
                levelCommands[commandCount][4] = 1;
                commandCount++;
                return;
            case 237:
                // The record's first field picks the markers row and is also stored in its [0].
                // endState keeps the last index read.
                arrowDir = (byte) readBits(16);
                level.groups[arrowDir][0] = arrowDir;
                level.groups[arrowDir][1] = (short) x;
                level.groups[arrowDir][2] = (short) y;
                level.groups[arrowDir][3] = (short) readBits(16);
                level.groups[arrowDir][4] = (short) readBits(16);
                level.groups[arrowDir][5] = (short) readBits(16);
                level.groups[arrowDir][6] = (short) readBits(16);
                return;
            case 238:
                levelCommands[commandCount][0] = readBits(16);
                levelCommands[commandCount][1] = readBits(16);
                levelCommands[commandCount][2] = x;
                levelCommands[commandCount][3] = y;
                levelCommands[commandCount][4] = 0;
                commandCount++;
                return;
            case 239:
                tileMap.addSprite(enemySprites[0], x, y, 0);
                return;
            case 240:
                tileMap.addSprite(enemySprites[0], x + enemySprites[0].width, y, 2);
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
                triggerCount = (byte) readBits(16);
                // The stream picks the slot. The sprite is added twice at the same point, once
                // with flag 0 and once with flag 2, with no width offset.
                triggers[triggerCount][0] = (short) x;
                triggers[triggerCount][1] = (short) y;
                tileMap.addSprite(enemySprites[2], x, y, 0);
                tileMap.addSprite(enemySprites[2], x, y, 2);
                return;
            case 295:
                addUnit(x, y, (byte) 11, (byte) 98, (byte) 29, (byte) readBits(16), (byte) readBits(16), (byte) 0,
                        (short) 0, 1, readBits(16), -1, (byte) -102);
                return;
            case 298:
                tileMap.addSprite(enemySprites[1], x, y, 0);
                return;
            case 299:
                tileMap.addSprite(enemySprites[1], x + enemySprites[1].width, y, 2);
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
                        savedCount = cellCount;
                        cellCount = (short) actorIndex;
                    }
                    addUnit(x, y, (byte) 16, (byte) 55, (byte) 0, (byte) -1, (byte) -1, (byte) tertiary, (short) 0, 2, -1,
                            -1, (byte) -101);
                    if (useActor == 1) {
                        cellCount = savedCount;
                    }
                    break;
                }
            case 368:
                {
                    int useActor = readBits(16);
                    int actorIndex = readBits(16);
                    if (useActor == 1) {
                        copyUnit(actorIndex);
                        savedCount = cellCount;
                        cellCount = (short) actorIndex;
                    }
                    addUnit(x, y, (byte) 16, (byte) 52, (byte) 1, (byte) -1, (byte) -1, (byte) -1, (short) 0, 2, -1, -1,
                            (byte) -102);
                    if (useActor == 1) {
                        cellCount = savedCount;
                        return;
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Appends one 14-field unit row at cellCount and advances it. There is no bounds check, so
     * cellCount must stay below cells.length. Int arguments are narrowed to short, so values
     * beyond ±32767 wrap.
     */
    private void addUnit(int x, int y, byte kind, byte band, byte frame, byte speed,
                          byte dir, byte timer, short health, int animId, int targetX, int targetY,
                          byte team) {
        cells[cellCount][0] = (short) x;
        cells[cellCount][1] = (short) y;
        cells[cellCount][2] = 0;
        cells[cellCount][3] = kind;
        cells[cellCount][4] = band;
        cells[cellCount][5] = frame;
        cells[cellCount][6] = speed;
        cells[cellCount][7] = dir;
        cells[cellCount][8] = timer;
        cells[cellCount][9] = health;
        cells[cellCount][10] = (short) animId;
        cells[cellCount][11] = (short) targetX;
        cells[cellCount][12] = (short) targetY;
        cells[cellCount][13] = team;
        cellCount++;
    }

    /**
     * Appends a copy of unit index at the end of cells. Field 2 is not copied; the new row always
     * starts with field 2 at 0.
     */
    private void copyUnit(int index) {
        // lastActor keeps the highest index ever passed in, even for rows that are then skipped.
        if (queuedEvent < index) {
            queuedEvent = (short) index;
        }
        // A row whose x is -1 is not copied.
        if (cells[index][0] == -1) {
            return;
        }
        // If canvasHeight pointed at this row, it moves to the copy, which lands at the current
        // cellCount.
        if (index == viewX) {
            viewX = cellCount;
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
            msg = getText(msgId);
        } else {
            msg = readText(msgId);
        }
        setFont(sprites);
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
		lineCount = line;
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
                    drawText(g, stringBuffer, justifyType,
                                (yPos + (j - cursorPos) * lineHeight),
                            align);
                }
            }
        }
        // Scroll arrows: the one at 104 shows when lines remain below, the one at 94 when lines
        // are hidden above.
        if (menuOpen && (!finished || screenState != 50)) {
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
            messageText = getText(msgId);
            if (msgId == 601) {
                messageText = new StringBuffer(String.valueOf(getText(
                        msgId))).append(
                        getText(355 + gameState.messageValue)).toString();
            }
        }
        --maxLines;
        int fillWidth;
        byte align = 20;
        int line = -1;
        char[] textChars = messageText.toCharArray();
        setFont(sprites);
        final int length = messageText.length();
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
        lineCount = line;
        StringBuffer stringBuffer = new StringBuffer(0);
        if (messageTopLine < 0) {
            messageTopLine = 0;
        }
        if (line > maxLines) {
            if (messageTopLine >= line - maxLines) {
                messageTopLine = line - maxLines;
            }
        } else {
            messageTopLine = 0;
        }
        for (int l = messageTopLine; l <= messageTopLine + maxLines; ++l) {
            if (l < line + 1 && l > -1) {
                stringBuffer.setLength(0);
                stringBuffer.insert(0,
                        messageText.substring(lineEnds[l] + 1, lineEnds[l + 1]));
                drawText(g, stringBuffer, justifyType,
                                (xPos + (l - messageTopLine) * lineHeight),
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
            entry[7] = ropeLength;
            // The post-increment gives each queued kind-1 command its own animation id: 25, 26,
            // and so on. clearCommands resets the counter.
            setAnimation(25 + ropeLength++, 9216,
                          27 + AttackTable.actionData[playerAnim][2]);
        } else if (kind == 2) {
            entry[7] = ropeSwing;
            setAnimation(50 + ropeSwing++, 9216,
                          23 + AttackTable.actionData[playerAnim][2]);
        } else if (kind == 22) {
            addHistory((byte) slot);
            if (!levelUnlocked && gameState.phase == 2) {
                // arg2 and x are fixed point with 8 fraction bits, so >> 8 gives pixels; 5120
                // becomes 20. activeIndex fits in a byte because slots are 0..15.
                if (playerState == 0 && isPointVisible(arg2 >> 8, x >> 8, 10, 10)) {
                    levelUnlocked = true;
                    activeIndex = (byte) slot;
                    aimX = arg2 >> 8;
                    aimY = x >> 8;
                    aimShown = true;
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
        ropeLength = 0;
        ropeSwing = 0;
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
        for (bounds = new int[4], k = 0; k < gameState.dropCount; k++) {
            i = activeUnits[k];
            if (skipId != i && level.units[i][4] != 0) {
                getFrameBounds(frames[ActionConstants.typeFrames[level.units[i][0]]],
                              (75 + i), level.units[i][2], level.units[i][3], 0, bounds);
                if (rectsOverlap(bounds[0], bounds[1], bounds[2], bounds[3],
                                             x2, y2, width, height) && !castRay(x2 + 25, y2 + 25, level.units[i][2],
                                                       level.units[i][3], 4, 1)) {
					hitEnemy(i, damage);
                }
            }
        }
        // With skipId -1 the player is never checked.
        if (skipId != -1) {
            getFrameBounds(frames[0], 0, playerX >> 8, playerY >> 8, 0, bounds);
            if (rectsOverlap(bounds[0], bounds[1], bounds[2], bounds[3], x2, y2, width,
                                         height) && !castRay(x2 + 25, y2 + 25, playerX >> 8, playerY >> 8, 4, 1)) {
				damagePlayer(LevelConstants.trapDamage[3]);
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
                        if (!soundOn) {
                            lastHitUnit = (short) index;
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
                gameState.scrollY += layerIndex;
                if (gameState.scrollY > gameState.targetScrollY) {
                    gameState.scrollY = gameState.targetScrollY;
                }
            } else if (gameState.scrollY > gameState.targetScrollY) {
                gameState.scrollY -= layerIndex;
                if (gameState.scrollY < gameState.targetScrollY) {
                    gameState.scrollY = gameState.targetScrollY;
                }
            }
        }
        updateCamera();
    }

    /**
     * Places the 208×208 view over the player: player pixels minus scroll. It is clamped to
     * clipRight and clipBottom, while cameraRule can raise the minimum or pull in the far edge.
     * minX and minY are reset at every call, so a rule lasts only one frame.
     */
    public final void updateCamera() {
        minCameraX = 0;
        minCameraY = 0;
			final int CAM_W = 208;
			final int CAM_H = 208;
			final int TOP_BORDER = 150;

        viewLeft = (playerX >> 8) - gameState.scrollX;
        viewTop = (playerY >> 8) - gameState.scrollY;
        int adjBottom = mapPixelHeight;
        int adjLeft = mapPixelWidth;
        switch (gameState.cameraRule) {
            default:
                break;
            case 0:
                if ((isInsideRect(gameState.boundX, gameState.boundY, viewLeft, viewTop, CAM_W, CAM_H) || isInsideRect(gameState.boundX, gameState.boundY + TOP_BORDER, viewLeft, viewTop, CAM_W, CAM_H)) && viewLeft < gameState.boundX) {
                    minCameraX = gameState.boundX;
                    break;
                }
                break;
            case 1:
                if ((isInsideRect(gameState.boundX, gameState.boundY, viewLeft, viewTop, CAM_W, CAM_H) || isInsideRect(gameState.boundX + TOP_BORDER, gameState.boundY, viewLeft, viewTop, CAM_W, CAM_H)) && viewTop < gameState.boundY) {
                    minCameraY = gameState.boundY;
                    break;
                }
                break;
            case 3:
                if ((isInsideRect(gameState.boundX, gameState.boundY, viewLeft, viewTop, CAM_W, CAM_H) || isInsideRect(gameState.boundX, gameState.boundY + TOP_BORDER, viewLeft, viewTop, CAM_W, CAM_H)) && gameState.boundX > viewLeft && gameState.boundX < viewLeft + CAM_W) {
                    adjLeft = gameState.boundX;
                    break;
                }
                break;
            case 4:
                if ((isInsideRect(gameState.boundX, gameState.boundY, viewLeft, viewTop, CAM_W, CAM_H) || isInsideRect(gameState.boundX + TOP_BORDER, gameState.boundY, viewLeft, viewTop, CAM_W, CAM_H)) && gameState.boundY > viewTop && gameState.boundY < viewTop + CAM_H) {
                    adjBottom = gameState.boundY;
                    break;
                }
                break;
            case 6:
                if (isInsideRect(gameState.boundX, gameState.boundY, viewLeft, viewTop, CAM_W, CAM_H)) {
                    if (viewLeft < gameState.boundX) {
                        minCameraX = gameState.boundX;
                    }
                    if (gameState.boundY > viewTop && gameState.boundY < viewTop + CAM_H) {
                        adjBottom = gameState.boundY;
                        break;
                    }
                    break;
                }
                break;
            case 8:
                if (gameState.boundY > viewTop && gameState.boundY < viewTop + CAM_H) {
                    adjBottom = gameState.boundY;
                    break;
                }
                break;
            case 9:
                if (viewLeft < gameState.boundX) {
                    minCameraX = gameState.boundX;
                    break;
                }
                break;
            case 10:
                if (viewTop < gameState.boundY) {
                    minCameraY = gameState.boundY;
                    break;
                }
                break;
        }
        // The minimum is applied last, so it wins over the far edge. With clipBottom 300 and
        // localY 150, localY becomes 92; if minY is 100, it becomes 100.
        if (viewTop < minCameraY) {
            viewTop = minCameraY;
        } else if (viewTop + CAM_H > adjBottom) {
            viewTop = adjBottom - CAM_H;
            if (viewTop < minCameraY) {
                viewTop = minCameraY;
            }
        }
        if (viewLeft < minCameraX) {
            viewLeft = minCameraX;
        } else if (viewLeft + CAM_W > adjLeft) {
            viewLeft = adjLeft - CAM_W;
            if (viewLeft < minCameraX) {
                viewLeft = minCameraX;
            }
        }
        tileMap.setPosition(cameraX = viewLeft, cameraY = viewTop);
    }

    /**
     * Only mode 1 draws effects. At most flag entries of cellData, which has 30 rows, are drawn,
     * culled by a 150×260 area starting 60 pixels above each point.
     */
    private void drawEffects() {
        switch (mode) {
            case 1:
                for (byte b = 0; b < explosionCount; b++) {
                    if (overlapsView(explosions[b][0], explosions[b][1] - 60, 150, 260)) {
                        drawFrame(graphics, effectSprites, 14336, explosions[b][2],
                                      explosions[b][0] - cameraX,
                                      explosions[b][1] - cameraY, 0);
                    }
                }
                break;
            default:
                break;
        }
    }

    private void drawInputField(Graphics graphics) {
			final int X_CENTER = 104;
			final int Y_SPACING = 12;

        if (warningTimer > 0) {
            --warningTimer;
            final String text = readText(222);
            final int length;
            // Text 222 is split after 15 characters onto two lines, 12 pixels apart.
            if ((length = text.length()) > 15) {
                drawText(graphics, text.substring(0, 15), X_CENTER, 30, 17);
                drawText(graphics, text.substring(15, length),
                              X_CENTER, 30 + Y_SPACING, 17);
            }
        }
        drawText(graphics, readText(221), X_CENTER, contentY - 55, 17);
        drawText(graphics, readText(567), 94, 158, 17);
        for (int i = 0; i < nameBuffer.length(); ++i) {
            if (i != nameCursor) {
                drawCenteredText(graphics,
                          ("" + nameBuffer.charAt(i)),
                                 82 + i * 11,
                         contentY, 17);
            }
            // The character at counter blinks: it is drawn while bit 2 of blinkCounter is clear, 4
            // counts on and 4 off. Characters are spaced 11 pixels apart from x = 82.
            if ((blinkCounter & 0x4) == 0x0) {
                drawCenteredText(
                          graphics,
                          ("" + nameBuffer.charAt(nameCursor)),
                                 82 + nameCursor * 11, contentY, 17);
            }
        }
        refreshFrame();
    }

    private void drawCenteredText(Graphics graphics, String text, int x, int y,
                                     int align) {
        setFont(sprites);
        drawText(graphics, text, x, y, align);
    }

    public final void refreshFrame() {
        repaintScreen();
    }

    public final void refreshScreen() {
        repaintScreen();
    }

    private boolean isStarPressed() {
        return isKeyPressed(10);
    }

    public final boolean isUpPressed() {
        return isKeyPressed(18) || isKeyPressed(1);
    }

    private boolean isCenterPressed() {
        return isKeyPressed(21) || isKeyPressed(8);
    }

    private boolean isLeftPressed() {
        return isKeyPressed(2);
    }

    private boolean isRightPressed() {
        return isKeyPressed(5);
    }

    private boolean isLeftSoftKeyPressed() {
        return isKeyPressed(27);
    }

    private boolean isRightSoftKeyPressed() {
        return isKeyPressed(29);
    }

    private boolean isFirePressed() {
        return isKeyPressed(8);
    }

    private void drawMenuItems(Graphics g) {
        if (warningTimer > 0) {
            --warningTimer;
            drawText(g, "" + readText(220), 104, 124, 17);
            refreshScreen();
        }
        for (int i = 0; i < labels.length; ++i) {
            if (i == menuCursor) {
                g.setColor(14069323);
                g.drawRect(5, contentY + (i - firstItem) * 15
                 - 1, 198, 10);
            }
            // Null or single-space labels show text 219 instead.
            if (labels[i] == null || labels[i].equals(new String(" "))) {
                drawText(g, readText(219), 104,
                         contentY + i * 15, 17);
            } else {
                drawText(g, "" + labels[i], 104,
                         contentY + i * 15, 17);
            }
        }
    }

    /**
     * Mode 0 loads the settings record 9 and mode 1 stores it; both branches must read and write
     * the same fields in the same order, or every later field shifts.
     */
    public final void transferData(byte transferMode) {
        if (transferMode == 0) {
            /*
             *  Load the stored settings record
             */
            readBuffer = readRecord(9);
            readPos = 0;
            if (readBuffer != null) {
                for (byte idx = 0; idx < labels.length; idx++) {
                    labels[idx] = readString();
                }
                for (byte idx = 0; idx < actionKeys.length; idx++) {
                    actionKeys[idx] = readByte();
                }
                gameInProgress = readBoolean();
                subStep = readByte();
                soundOff = readByte();
                soundAsked = readByte();
                itemName = readString();
                writeBuffer = null;
                /*
                 *  Fall back to the default key bindings
                 */
                if (hasDuplicateKeys()) {
                    // A duplicated binding replaces every key with the defaults, but the record on
                    // storage keeps the duplicates until settings are stored again.
                    actionKeys = new byte[]{1, 6, 2, 5, 18, 24, 20, 22, 21, 23, 25, 17, 10, 3, 16, 19};
                    return;
                }
                return;
            }
            /*
             *  No record yet: use defaults and store them
             */
            itemName = new String(" ");
            // A label of " " marks an empty save slot; confirmSelection refuses to load such a
            // slot.
            labels = new String[]{" ", " ", " "};
            actionKeys = new byte[]{1, 6, 2, 5, 18, 24, 20, 22, 21, 23, 25, 17, 10, 3, 16, 19};
            // Storing at once means the next load finds a record and skips this branch.
            transferData((byte) 1);
            return;
        }
        if (transferMode == 1) {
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
            writeBoolean(gameInProgress);
            writeByte(subStep);
            writeByte(soundOff);
            writeByte(soundAsked);
            writeString(itemName);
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
    private void transferVersion(byte transferMode, int offset) {
        /*
         *  Load or store the game mode of a save slot
         */
        if (transferMode == 0) {
            readBuffer = readRecord(4 + offset);
            readPos = 0;
            if (readBuffer != null) {
                mode = readByte();
                return;
            }
        } else {
            writeBuffer = new byte[1];
            writePos = 0;
            writeByte((byte) mode);
            saveRecord(4 + offset, writeBuffer);
            writeBuffer = null;
        }
    }

    /**
     * Mode 0 restores the slot record at offset and mode 1 stores it. The reader and writer must
     * stay field-for-field in step, including every gameMode test, so gameMode must already hold
     * the slot's mode before loading.
     */
    public final void transferState(byte transferMode, int offset) {
        int maxA = 0;
        int maxB = 0;
        if (transferMode == 0) {
            readBuffer = readRecord(offset);
            readPos = 0;
            if (readBuffer != null) {
                if (mode == 1) {
                    gameState.modeOneFlag = readBoolean();
                } else if (mode == 2) {
                    gameState.modeTwoFirstFlag = readBoolean();
                    gameState.modeTwoSecondFlag = readBoolean();
                }
                gameState.health = readShort();
                jumpStep = readByte();
                maxHealth = readShort();
                maxEnergy = readShort();
                gemTotal269 = readShort();
                gemTotal270 = readShort();
                gemsFound = readShort();
                for (byte idx = 0; idx < gameState.unlocked.length; idx++) {
                    gameState.unlocked[idx] = readBoolean();
                }
                for (byte idx = 0; idx < gameState.upgrades.length; idx++) {
                    gameState.upgrades[idx] = readBoolean();
                }
                for (byte idx = 0; idx < gameState.statusFlags.length; idx++) {
                    gameState.statusFlags[idx] = readBoolean();
                }
                for (byte idx = 0; idx < gameState.itemCounts.length; idx++) {
                    gameState.itemCounts[idx] = readShort();
                }
                healthPotions = readByte();
                energyPotions = readByte();
                showHud = readBoolean();
                energy = readShort();
                score = readShort();
                coins = readShort();
                gameState.loadedAmount = readByte();
                comboCount = readByte();
                checkpointCell = readShort();
                System.out.println("here in read data==" + checkpointCell);
                gameState.sceneStep = readByte();
                comboActive = readBoolean();
                if (mode == 1 || mode == 2) {
                    menuClosed = readBoolean();
                }
                for (byte idx = 0; idx < 4; idx++) {
                    gameState.optionFlags[idx] = readBoolean();
                }
                mapWidth = readInt();
                scrollTarget = readInt();
                inventoryOpen = readBoolean();
                gameState.savedMode = readByte();
                GameState.trackedFirst = readInt();
                GameState.trackedSecond = readInt();
                GameState.trackedThird = readInt();
                itemPage = readByte();
                gameState.savedFlag = readBoolean();
                if (mode == 2) {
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
                    gameState.dialogId = readInt();
                    // In mode 1, a pending message with id 11 to 13 is dropped on load, matching
                    // the writer, which also leaves those ids out of the queue.
                    if (mode == 1 && gameState.dialogId >= 11 && gameState.dialogId <= 13 && finished) {
                        gameState.messageParam = -1;
                        gameState.dialogId = -1;
                        finished = false;
                    }
                }
                lastSeenSlot = readByte();
                // seenMessages holds lastSeenSlot + 1 entries, slots 0 to lastSeenSlot inclusive.
                for (int slot = 0; slot <= lastSeenSlot; slot++) {
                    gameState.seenMessages[slot] = readByte();
                }
                // Queued messages come back packed into the first count rows.
                byte count = readByte();
                for (byte index = 0; index < count; index++) {
                    textLines[index][0] = readInt();
                    textLines[index][1] = readInt();
                }
                short idsLen;
                short[] ids = new short[idsLen = readShort()];
                for (short idx = 0; idx < idsLen; idx++) {
                    ids[idx] = readShort();
                }
                applyScriptData(ids);
                stunCount = readByte();
                level.stateCode = readByte();
                level.completed = readBoolean();
                level.stage = readByte();
                int entryCount = readInt();
                // Each stored row index marks that object with state 2 again; an index outside the
                // table matches no row and is ignored.
                for (int entry = 0; entry < entryCount; entry++) {
                    int index = readInt();
                    for (int row = 0; row < level.groups.length; row++) {
                        if (row == index) {
                            level.groups[row][3] = 2;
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
                if (mode == 2 && menuClosed && level.primarySlot != -1 && level.secondarySlot != -1) {
                    level.primaryLinks[level.primarySlot] = -1;
                    level.primaryLinks[level.secondarySlot] = -1;
                    level.secondaryLinks[level.primarySlot] = -1;
                    level.secondaryLinks[level.secondarySlot] = -1;
                    level.primarySlot = -1;
                    level.secondarySlot = -1;
                }
                int recordCount = readInt();
                flashColors = null;
                flashColors = new int[recordCount];
                for (int rec = 0; rec < recordCount; rec++) {
                    flashColors[rec] = readInt();
                    int enemyRec = flashColors[rec];
                    level.units[enemyRec][11] = readShort();
                    level.units[enemyRec][35] = readShort();
                    // Column 11 is read first, so the test below uses the saved value, just as the
                    // writer tested it before writing.
                    if (level.units[enemyRec][0] <= 12) {
                        level.units[enemyRec][33] = readShort();
                    }
                    if (level.units[enemyRec][0] > 12
                            || level.units[enemyRec][0] <= 12 && level.units[enemyRec][11] != 2) {
                        level.units[enemyRec][5] = readShort();
                        level.units[enemyRec][4] = readShort();
                    }
                }
                byte aIdCount = readByte();
                for (int idx = 0; idx < aIdCount; idx++) {
                    gameState.savedIds[idx] = readInt();
                }
                selectedItem = readInt();
            }
            // With no record the current state is left as it was; only the read buffer is
            // released.
            readBuffer = null;
        } else if (transferMode == 1) {
            // This runs before any field is written, so the entity states changed here are the
            // ones the entity records below see.
            if (level.stateCode != 0) {
                level.setUnitState(level.findUnit(14), 32);
                level.setUnitState(level.findUnit(15), 32);
            }
            writeBuffer = new byte[3072];
            writePos = 0;

            if (mode == 1) {
                writeBoolean(gameState.modeOneFlag);
            } else if (mode == 2) {
                writeBoolean(gameState.modeTwoFirstFlag);
                writeBoolean(gameState.modeTwoSecondFlag);
            }
            writeShort(gameState.health);
            writeByte(jumpStep);
            writeShort(maxHealth);
            writeShort(maxEnergy);
            writeShort(gemTotal269);
            writeShort(gemTotal270);
            writeShort(gemsFound);
            for (byte idx = 0; idx < gameState.unlocked.length; idx++) {
                // In mode 2 with chargeActive, event flag 6 is always stored as false.
                if (mode == 2 && menuClosed && idx == 6) {
                    writeBoolean(false);
                } else {
                    writeBoolean(gameState.unlocked[idx]);
                }
            }
            for (byte idx = 0; idx < gameState.upgrades.length; idx++) {
                writeBoolean(gameState.upgrades[idx]);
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
                    writeShort((short) (gameState.itemCounts[idx] + gameState.loadedAmount));
                } else {
                    writeShort(gameState.itemCounts[idx]);
                }
            }

            writeByte(healthPotions);
            writeByte(energyPotions);
            writeBoolean(showHud);
            writeShort(energy);
            writeShort(score);
            writeShort(coins);
            writeByte(gameState.loadedAmount);
            writeByte(comboCount);
            // This also changes the live field, not only the stored value.
            if (checkpointCell == -1) {
                if (mode == 2) {
                    checkpointCell = 5;
                } else {
                    checkpointCell = 0;
                }
            }
            writeShort(checkpointCell);
            System.out.println("here in write data==" + checkpointCell);
            writeByte(gameState.sceneStep);
            writeBoolean(comboActive);
            if (mode == 1 || mode == 2) {
                writeBoolean(menuClosed);
            }

            for (byte i = 0; i < 4; i++) {
                writeBoolean(gameState.optionFlags[i]);
            }

            writeInt(mapWidth);
            writeInt(scrollTarget);
            writeBoolean(inventoryOpen);
            writeByte(gameState.savedMode);
            writeInt(GameState.trackedFirst);
            writeInt(GameState.trackedSecond);
            writeInt(GameState.trackedThird);

            writeByte(itemPage);
            writeBoolean(gameState.savedFlag);

            if (mode == 2) {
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
                writeInt(gameState.dialogId);
            }
            writeByte(lastSeenSlot);
            for (int slot = 0; slot <= lastSeenSlot; slot++) {
                writeByte(gameState.seenMessages[slot]);
            }
            // Counts queue rows up to the first free row. In mode 1, ids 11 to 13 are skipped
            // before the free test, so they are neither counted nor end the scan.
            byte qCount = 0;
            byte qIndex;
            for (qIndex = 0; qIndex < 10; qIndex++) {
                if (mode == 1 && textLines[qIndex][1] >= 11 && textLines[qIndex][1] <= 13) {
                    continue;
                }
                if (textLines[qIndex][0] != -1) {
                    qCount++;
                } else {
                    break;
                }
            }
            writeByte(qCount);
            // Uses the same bound and filter as the count above, so the number of pairs written
            // equals qCount.
            for (byte qIdx = 0; qIdx < qIndex; qIdx++) {
                if (mode == 1 && textLines[qIdx][1] >= 11 && textLines[qIdx][1] <= 13) {
                    continue;
                }
                writeInt(textLines[qIdx][0]);
                writeInt(textLines[qIdx][1]);
            }

            /*
             *  Collect the cells that need to be stored, with their linked ids
             */
            short idsCount = 0;
            // Each listed cell adds its own index plus at most four linked values.
            short[] ids = new short[cellCount + 200];
            int linkFlag = 0;
            int shieldFlag = 0;
            for (short idx = 0; idx < cellCount; idx++) {
                short type = cells[idx][3];
                // In mode 1 the cell's state is set to 0 so the filter below keeps it; it is set
                // back to 1 after it is listed.
                if (mode == 1 && gameState.activeCell > 0 && type == 3 &&
                        cells[idx][7] >= 11 && cells[idx][7] <= 13 && cells[idx][2] == 1 &&
                        cells[gameState.activeCell][2] == 0) {
                    cells[idx][2] = 0;
                    linkFlag = 1;
                }
                // The same temporary clearing for mode 2 cells with sub-type 26.
                if (mode == 2 && menuClosed && cells[idx][4] == 26) {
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

            writeByte(stunCount);

            writeByte(level.stateCode);
            writeBoolean(level.completed);
            writeByte(level.stage);
            // Only objects in state 2 are stored, as a count followed by their row indices.
            for (int row = 0; row < level.groups.length; row++) {
                if (level.groups[row][3] == 2) {
                    maxA++;
                }
            }
            writeInt(maxA);
            for (int row = 0; row < level.groups.length; row++) {
                if (level.groups[row][3] == 2) {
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
            for (int row = 0; row < 120 && level.units[row] != null; row++) {
                if (level.units[row][0] < 9 && (level.units[row][7] != -1 || level.units[row][8] != -1 ||
                        level.units[row][9] != -1) && level.units[row][4] != 32) {
                    maxB++;
                }
            }
            writeInt(maxB);
            for (int row = 0; row < 120 && level.units[row] != null; row++) {
                if (level.units[row][0] < 9 && (level.units[row][7] != -1 || level.units[row][8] != -1 ||
                        level.units[row][9] != -1) && level.units[row][4] != 32) {
                    writeInt(row);
                    writeShort(level.units[row][11]);
                    writeShort(level.units[row][35]);
                    // Rows pass the filter only with column 0 below 9, so column 33 is always
                    // written here, and columns 5 and 4 only when column 11 is not 2.
                    if (level.units[row][0] <= 12) {
                        writeShort(level.units[row][33]);
                    }
                    if (level.units[row][0] > 12
                            || level.units[row][0] <= 12 && level.units[row][11] != 2) {
                        writeShort(level.units[row][5]);
                        writeShort(level.units[row][4]);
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
            writeInt(selectedItem);

            /*
             *  Save data
             */
            saveRecord(offset, writeBuffer);
            writeBuffer = null;
        }

        /*
         *  Store the game mode alongside the saved state
         */
        if (transferMode == 1) {
            // The mode byte is stored after the state record, so a load can read it first and pick
            // the right field layout.
            transferVersion((byte) 1, offset);
        }
    }

    /**
     * Draws the message box; an id of -1 draws only the body text lower down, otherwise the title
     * text 640 + id plus the body.
     */
    private void drawMessageBox(int id, int x) {
        graphics.setColor(0x00ffff00);
        graphics.drawRect(0, 156, 207, 50);
        if (id != -1) {
            setFont(sprites);
            graphics.setColor(255, 255, 255);
            stringWidth(getText(640 + id));
            drawText(graphics, getText(640 + id), 104, 144, 17);
            // Moves the text id into this mode's range, e.g. mode 2 with x 10 gives 311; mode 5
            // replaces x outright.
            switch (mode) {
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
            drawWrappedText(graphics, x, 180, visibleDialogLines, 160, 15);
        } else {
            drawWrappedText(graphics, x, 203, visibleDialogLines, 160, 15);
        }

        // messageTicks is tested before the increment, so starting from 0 the text advances on the
        // 82nd frame, and the counter then restarts.
        if (!blockVertical && this.gameState.dialogTicks++ > 80) {
            // Scrolls two lines at a time; once the cursor reaches lastLine - 2 it jumps to the
            // end and phase 1 marks the last page.
            if (savedCursor < lineCount - 2 + 1 && visibleDialogLines == 2) {
                savedCursor += 2;
                if (cursorPos >= lineCount - visibleDialogLines) {
                    visibleDialogLines = 1;
                    savedCursor = lineCount;
                }
                cursorPos = savedCursor;
            } else {
                // Closes the message: phase goes back to 2 and finished is cleared so a new
                // message can start.
                visibleDialogLines = 2;
                if (mode == 1 && this.gameState.dialogId == 1) {
                    this.gameState.pendingEvent = true;
                    gameState.triggerEvent();
                    this.gameState.noticeId = 98;
                }
                cursorPos = 0;
                savedCursor = 0;
                finished = false;
            }
            this.gameState.dialogTicks = 0;
        }
    }

    private void drawStatusBar() {
        drawText(graphics, getText(titleTextId), 104, 5, 17);
        drawWrappedText(graphics, bodyTextId, 178, bodyLines, contentY + 20, -1);
    }

    private void confirmSelection() {
        moveCursor();
        if (isKeyPressed(27) || isFirePressed()) {
            // An empty slot only starts the warning timer and loads nothing.
            if (labels[menuCursor].equals(new String(" "))) {
                warningTimer = 10;
                return;
            }
            // The mode byte is loaded first so the state read that follows uses that slot's field
            // layout.
            transferVersion((byte) 0, menuCursor);
            this.gameState.startNew = false;
            this.gameState.selectedIndex = menuCursor;
            screenState = 49;
            this.gameState.fromSave = true;
        }
    }

    public final void refreshMenu() {
        textBox.refresh();
    }

    private void setMenuMode(int id) {
        if (soundOff == 0) {
            textBox.setActive(true);
        } else {
            textBox.setActive(false);
        }
        refreshMenu();
        // The active flag from mode2 only affects the refresh; the menu is always left active.
        textBox.setActive(true);
        textBox.select(id);
    }

    private void initMenu() {
        textBox = new TextBox(this, 2);
        textBox.addItem(0, 20481, 1, 0);
        textBox.addItem(1, 20480, 1, 0);
    }

    /**
     * Adds value once to seenMessages; duplicates are ignored and the value is stored as a byte.
     */
    public final void markMessageSeen(short value) {
        int idx;
        for (idx = 0; idx <= lastSeenSlot && gameState.seenMessages[idx] != value; idx++) {
        }
        if (idx > lastSeenSlot) {
            lastSeenSlot++;
            // lastSeenSlot is raised before the store, so it always indexes the last used slot.
            gameState.seenMessages[lastSeenSlot] = (byte) value;
        }
    }

    public final void queueMessage(int messageParam, int dialogId) {
        markMessageSeen((short) dialogId);
        if (finished) {
            /*
             *  A message is already showing: queue this one in the first free slot
             */
            int free;
            // The first row whose column 0 is -1 is used; column 2 receives 48.
            for (free = 0; free < 10 && textLines[free][0] != -1; free++) {
            }
            textLines[free][0] = messageParam;
            textLines[free][1] = dialogId;
            textLines[free][2] = 48;
            return;
        }
        // With no message showing, this one is shown at once with the scroll state reset.
        this.gameState.messageParam = messageParam;
        this.gameState.dialogId = dialogId;
        finished = true;
        this.gameState.dialogTicks = 0;
        savedCursor = 0;
        cursorPos = 0;
        visibleDialogLines = 2;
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

    private void drawNotice() {
        drawWrappedMessage(graphics, this.gameState.noticeId, 188, 5, 45, -1, true);
        // After more than 80 frames, notice 89 moves on to 90 and 96 to 101; any other notice is
        // cleared.
        if (actionStep++ > 80) {
            if (this.gameState.noticeId == 89) {
                this.gameState.noticeId = 90;
            } else if (this.gameState.noticeId == 96) {
                this.gameState.noticeId = 101;
            } else {
                this.gameState.noticeId = -1;
            }
            actionStep = 0;
        }
    }

    /**
     * Picks one of eight arrow frames toward the target's edge midpoint and draws it.
     */
    private void drawPointer() {
        int dir = 0;
        // Column 4 of 0 aims at the middle of the edge along x, otherwise along y; e.g. x 100 with
        // length 40 gives 120.
        if (spawnPoints[mapWidth][4] == 0) {
            effectTimer = spawnPoints[mapWidth][0] + (spawnPoints[mapWidth][3] >> 1);
            exitType = spawnPoints[mapWidth][1];
        } else {
            effectTimer = spawnPoints[mapWidth][0];
            exitType = spawnPoints[mapWidth][1] + (spawnPoints[mapWidth][3] >> 1);
        }
        int right = effectTimer + 104;
        int left = effectTimer - 104;
        int top = exitType - 104;
        int bottom = exitType + 104;
        // Player position carries 8 fraction bits.
        int px = playerX >> 8;
        int py = playerY >> 8;
        // Near the target, vertical edges give up or down and the others give left or right;
        // outside it, a 104-pixel band on each axis chooses a straight arrow, and the diagonal
        // frames 4 to 7 are used only outside both bands.
        if (overlapsView(effectTimer, exitType, 5, 5)) {
            if (spawnPoints[mapWidth][4] == 0) {
                if (py < exitType) {
                    dir = 1;
                } else {
                    dir = 0;
                }
            } else {
                if (px < effectTimer) {
                    dir = 3;
                } else {
                    dir = 2;
                }
            }
        } else if (px < right && px > left) {
            if (py < exitType) {
                dir = 1;
            } else {
                dir = 0;
            }
        } else if (py < bottom && py > top) {
            if (px < effectTimer) {
                dir = 3;
            } else {
                dir = 2;
            }
        } else {
            if (px >= right) {
                if (py < exitType) {
                    dir = 5;
                } else {
                    dir = 4;
                }
            } else if (px <= left) {
                if (py < exitType) {
                    dir = 6;
                } else {
                    dir = 7;
                }
            }
        }
        drawFrame(graphics, iconSprites, 8192, dir, 104, 5, 0);
    }

    /**
     * Chooses pointerTarget and hasMoves from the current cell kind (column 7) and action; other
     * game modes leave both unchanged.
     */
    public final void updateNextAction() {
        short kind = 100;
        switch (mode) {
            case 1:
                // With no current cell, kind stays 100 and matches no case, so only hasMoves
                // changes.
                if (checkpointCell != -1) {
                    kind = cells[checkpointCell][7];
                }
                if (mapWidth != -1 && kind == 1) {
                    mapWidth = 0;
                } else if (scrollTarget == 1 && kind == 5) {
                    mapWidth = 8;
                } else if (scrollTarget == 2 && kind == 4) {
                    mapWidth = 5;
                } else if (scrollTarget == 4 && kind == 2) {
                    mapWidth = 1;
                } else if (kind == 3) {
                    mapWidth = 3;
                }
                if (scrollTarget > 0) {
                    scrollLocked = true;
                } else {
                    scrollLocked = false;
                }
                break;

            case 2:
                // Mode 2 indexes cells with currentCell directly, so it must not be -1 here.
                mapWidth = cells[checkpointCell][7];
                if (mapWidth == 1) {
                    if (scrollTarget == 1) {
                        // -1 means no pointer target, and no arrow is wanted.
                        mapWidth = 0xFFFFFFFF;
                        scrollLocked = false;
                    } else if (scrollTarget == 2 || scrollTarget == 3) {
                        mapWidth = 1;
                        scrollLocked = true;
                    } else if (scrollTarget == 8 || scrollTarget == 10) {
                        mapWidth = 5;
                        scrollLocked = true;
                    } else if (scrollTarget == 9) {
                        mapWidth = 8;
                        scrollLocked = true;
                    }
                } else if (mapWidth == 2 || mapWidth == 3) {
                    if (scrollTarget == 3) {
                        mapWidth = 2;
                        scrollLocked = true;
                    } else if (scrollTarget == 5) {
                        mapWidth = 3;
                        scrollLocked = true;
                    } else if (scrollTarget == 6) {
                        mapWidth = 0xFFFFFFFF;
                        scrollLocked = false;
                    } else if (scrollTarget == 7 || scrollTarget == 8 || scrollTarget == 9) {
                        mapWidth = 4;
                        scrollLocked = true;
                    } else if (scrollTarget == 4 || scrollTarget >= 10 && scrollTarget <= 17) {
                        scrollLocked = true;
                        if (mapWidth == 2) {
                            if (gameState.unlocked[1] && !gameState.unlocked[2]) {
                                mapWidth = 15;
                            } else if (gameState.unlocked[1] && gameState.unlocked[2]) {
                                mapWidth = 2;
                            } else {
                                mapWidth = 11;
                            }
                        } else if (gameState.unlocked[2]) {
                            mapWidth = 2;
                            scrollLocked = false;
                        } else {
                            mapWidth = 10;
                        }
                    }
                } else if (mapWidth == 4) {
                    if (scrollTarget == 3 || scrollTarget == 5 || scrollTarget == 7) {
                        mapWidth = 7;
                        scrollLocked = true;
                    } else if (scrollTarget == 4 || scrollTarget == 6) {
                        mapWidth = 0xFFFFFFFF;
                        scrollLocked = false;
                    } else if (scrollTarget == 15 || scrollTarget == 16) {
                        // Actions 15 and 16 both continue as 15.
                        mapWidth = 16;
                        scrollTarget = 15;
                        scrollLocked = true;
                    }
                }
                break;

            default:
                break;
        }
    }

   /**
    * Shows the current message in a box for 35 calls. On the next call nothing is drawn; instead
    * the message chain for the current mode advances and the count restarts.
    */
   private void updateDialog() {
      if(this.itemCount < 35) {
         this.graphics.setColor(0, 0, 0);
         this.graphics.fillRect(10, 10, 188, 28);
         this.graphics.setColor(255, 255, 255);
         this.graphics.drawRect(10, 10, 188, 28);
         this.drawWrappedMessage(this.graphics, this.selectedItem, 178, 2, 11, 21, true);
         ++this.itemCount;
      } else {
         // In mode 1, command 438 under action 2 is followed by 227. Action 3 ends the intro,
         // moves to mode 2 and switches to screen state 117.
         if(this.mode == 1) {
            if(this.scrollTarget == 2 && this.selectedItem == 438) {
               this.selectedItem = 227;
               this.scrollLocked = true;
            } else if(this.scrollTarget == 3) {
               this.refreshMenu();
               this.gameState.restart = true;
               ++this.mode;
               this.screenState = 117;
            } else {
               // Any other command ends the chain by setting command back to -1, its initial
               // value.
               this.selectedItem = -1;
            }
         } else if(this.mode == 2) {
            // Mode 2 follow-ups: 230 leads to 231 only while unlocked[2] is false, 232 leads to
            // 233, and 235 leads to 236, which also drops message 228 and sets pendingStep to 4.
            // Each follow-up is added to the game state's messages.
            if(this.selectedItem == 230 && !this.gameState.unlocked[2]) {
               this.selectedItem = 231;
               this.gameState.addMessage(231);
            } else if(this.selectedItem == 232) {
               this.selectedItem = 233;
               this.gameState.addMessage(233);
            } else if(this.selectedItem == 235) {
               this.selectedItem = 236;
               this.gameState.addMessage(236);
               this.gameState.removeMessage(228);
               this.scrollLocked = true;
               this.mapWidth = 4;
            } else {
               this.selectedItem = -1;
            }
         } else {
            this.selectedItem = -1;
         }

         // Restarting at 0 gives the follow-up message its own full 35 calls.
         this.itemCount = 0;
      }

   }

   // Code layout: 8 hex digits of flag bits, 10 item digits, two single digits,
   // four 3-digit values and four letters. Returns 1 if the code is invalid.
   public final int parseSaveCode(String code) {
      // Returns 0 on success and 1 on any rejection. Once result is 1 it never goes back to 0.
      // Fields are written into gameState and this screen as they are parsed, so a code rejected
      // partway leaves the fields read before the failure already changed.
      int result = 0;
      int invalid = 0;

      int index;
      // Spaces are removed first, so the length and offset checks below apply to the code without
      // them.
      for(index = 0; index < code.length(); ++index) {
         if(code.charAt(index) == 32) {
            code = (new StringBuffer(String.valueOf(code.substring(0, index)))).append(code.substring(index + 1, code.length())).toString();
            // Stepping back re-checks the character that moved into the removed space's place, so
            // runs of spaces are all removed.
            --index;
         }
      }

      for(index = 0; index < code.length(); ++index) {
         // Only ASCII digits and letters are allowed anywhere in the code.
         if((code.charAt(index) < 48 || code.charAt(index) > 57) && (code.charAt(index) < 65 || code.charAt(index) > 90) && (code.charAt(index) < 97 || code.charAt(index) > 122)) {
            invalid = 1;
            break;
         }
      }

      if(invalid == 1) {
         result = 1;
      } else if(code.length() != 36) {
         result = 1;
      } else {
         // Only the first 8 characters must be hex digits (0-9, A-F, a-f).
         String hexPart = code.substring(0, 8);

         long value;
         for(index = 0; index < hexPart.length(); ++index) {
            if((hexPart.charAt(index) < 48 || hexPart.charAt(index) > 57) && (hexPart.charAt(index) < 65 || hexPart.charAt(index) > 70) && (hexPart.charAt(index) < 97 || hexPart.charAt(index) > 102)) {
               result = 1;
               break;
            }
         }

         if(result == 1) {
            result = 1;
         } else {
            // Long is used because 8 hex digits can go past the int range. The whole flag block is
            // read as one number and written out in base 2, most significant bit first.
            String bits = Long.toString(value = Long.parseLong(hexPart, 16), 2);
            // Padding to 30 bits happens only when the first character is '0'. Otherwise the value
            // must already have exactly 30 bits, so the leading hex digit must be 2 or 3.
            // "20000000" gives 30 bits, while "1FFFFFFF" gives 29 and "40000000" gives 31, and
            // both are rejected below.
            if(code.charAt(0) == 48) {
               while(bits.length() < 30) {
                  bits = (new StringBuffer("0")).append(bits).toString();
               }
            }

            if(bits.length() != 30) {
               result = 1;
            }

            for(index = 0; index < bits.length(); ++index) {
               if(bits.charAt(index) < 48 || bits.charAt(index) > 49) {
                  result = 1;
                  break;
               }
            }

            if(result == 1) {
               result = 1;
            } else {
               // Bit layout: bits 0-3 unlock slots 4-7, bits 4-20 are the upgrade flags and bit 29
               // is the bonus flag. Bits 21-28 are not read here.
               String slotBits = bits.substring(0, 4);
               String upgradeBits = bits.substring(4, 21);
               String bonusBit = bits.substring(29, 30);

               for(index = 4; index < 8; ++index) {
                  if(slotBits.substring(index - 4, index - 4 + 1).equals("1")) {
                     this.gameState.unlocked[index] = true;
                  } else {
                     if(!slotBits.substring(index - 4, index - 4 + 1).equals("0")) {
                        result = 1;
                        break;
                     }

                     this.gameState.unlocked[index] = false;
                  }
               }

               if(result == 1) {
                  result = 1;
               } else {
                  // upgradeBits holds 17 characters, so gameState.upgrades must not be longer than
                  // 17 or substring throws.
                  for(index = 0; index < this.gameState.upgrades.length; ++index) {
                     if(upgradeBits.substring(index, index + 1).equals("1")) {
                        this.gameState.upgrades[index] = true;
                     } else {
                        if(!upgradeBits.substring(index, index + 1).equals("0")) {
                           result = 1;
                           break;
                        }

                        this.gameState.upgrades[index] = false;
                     }
                  }

                  // A set upgrade bit raises the maximum to 150. A clear bit leaves maxHealth and
                  // maxEnergy as they were and does not restore 100.
                  if(this.gameState.upgrades[0]) {
                     maxHealth = 150;
                  }

                  if(this.gameState.upgrades[1]) {
                     maxEnergy = 150;
                  }

                  if(result == 1) {
                     result = 1;
                  } else if(result == 1) {
                     result = 1;
                  } else {
                     if(bonusBit.equals("1")) {
                        this.gameState.bonusLevel = 4;
                     } else if(bonusBit.equals("0")) {
                        this.gameState.bonusLevel = 0;
                     } else {
                        result = 1;
                     }

                     if(result == 1) {
                        result = 1;
                     } else {
                        // Code characters 8-17 fill itemCounts[4..13]. Character 8 + (index - 4)
                        // goes to itemCounts[index].
                        for(index = 4; index < 14; ++index) {
                           String digit;
                           if(!((digit = code.substring(8 + (index - 4), 8 + (index - 4) + 1)).charAt(0) < 48) && !(digit.charAt(0) > 57)) {
                              // Indices 7-9 (code characters 11-13) use their own scale: 1-5 map
                              // to -1, 100, 180, 300 and 360. Any other digit rejects the code.
                              if(index > 6 && index < 10) {
                                 if(digit.charAt(0) < 49 || digit.charAt(0) > 53) {
                                    result = 1;
                                    break;
                                 }

                                 if(digit.equals("1")) {
                                    this.gameState.itemCounts[index] = -1;
                                 } else if(digit.equals("2")) {
                                    this.gameState.itemCounts[index] = 100;
                                 } else if(digit.equals("3")) {
                                    this.gameState.itemCounts[index] = 180;
                                 } else if(digit.equals("4")) {
                                    this.gameState.itemCounts[index] = 300;
                                 } else if(digit.equals("5")) {
                                    this.gameState.itemCounts[index] = 360;
                                 } else {
                                    result = 1;
                                 }
                              } else if(digit.equals("9")) {
                                 this.gameState.itemCounts[index] = -1;
                              } else if(digit.equals("0")) {
                                 this.gameState.itemCounts[index] = 9;
                              } else if(digit.equals("1")) {
                                 this.gameState.itemCounts[index] = 12;
                              } else if(digit.equals("2")) {
                                 this.gameState.itemCounts[index] = 24;
                              } else if(digit.equals("3")) {
                                 this.gameState.itemCounts[index] = 35;
                              } else if(digit.equals("4")) {
                                 this.gameState.itemCounts[index] = 48;
                              } else {
                                 result = 1;
                              }
                           } else {
                              result = 1;
                              break;
                           }
                        }

                        if(result == 1) {
                           result = 1;
                        } else {
                           // Character 18 gives count1 and character 19 gives count2, each 0-9.
                           String field = code.substring(18, 19);

                           for(index = 0; index < field.length(); ++index) {
                              if(field.charAt(index) < 48 || field.charAt(index) > 57) {
                                 result = 1;
                                 break;
                              }
                           }

                           if(result == 1) {
                              result = 1;
                           } else {
                              if(field.equals("0")) {
                                 this.healthPotions = (byte)0;
                              } else if(field.equals("1")) {
                                 this.healthPotions = (byte)1;
                              } else if(field.equals("2")) {
                                 this.healthPotions = (byte)2;
                              } else if(field.equals("3")) {
                                 this.healthPotions = (byte)3;
                              } else if(field.equals("4")) {
                                 this.healthPotions = (byte)4;
                              } else if(field.equals("5")) {
                                 this.healthPotions = (byte)5;
                              } else if(field.equals("6")) {
                                 this.healthPotions = (byte)6;
                              } else if(field.equals("7")) {
                                 this.healthPotions = (byte)7;
                              } else if(field.equals("8")) {
                                 this.healthPotions = (byte)8;
                              } else if(field.equals("9")) {
                                 this.healthPotions = (byte)9;
                              } else {
                                 result = 1;
                              }

                              if(result == 1) {
                                 result = 1;
                              } else {
                                 field = code.substring(19, 20);

                                 for(index = 0; index < field.length(); ++index) {
                                    if(field.charAt(index) < 48 || field.charAt(index) > 57) {
                                       result = 1;
                                       break;
                                    }
                                 }

                                 if(result == 1) {
                                    result = 1;
                                 } else {
                                    if(field.equals("0")) {
                                       this.energyPotions = (byte)0;
                                    } else if(field.equals("1")) {
                                       this.energyPotions = (byte)1;
                                    } else if(field.equals("2")) {
                                       this.energyPotions = (byte)2;
                                    } else if(field.equals("3")) {
                                       this.energyPotions = (byte)3;
                                    } else if(field.equals("4")) {
                                       this.energyPotions = (byte)4;
                                    } else if(field.equals("5")) {
                                       this.energyPotions = (byte)5;
                                    } else if(field.equals("6")) {
                                       this.energyPotions = (byte)6;
                                    } else if(field.equals("7")) {
                                       this.energyPotions = (byte)7;
                                    } else if(field.equals("8")) {
                                       this.energyPotions = (byte)8;
                                    } else if(field.equals("9")) {
                                       this.energyPotions = (byte)9;
                                    } else {
                                       result = 1;
                                    }

                                    if(result == 1) {
                                       result = 1;
                                    } else if((field = code.substring(20, 23)).length() == 0) {
                                       result = 1;
                                    }

                                    if(result == 1) {
                                       result = 1;
                                    } else {
                                       for(index = 0; index < field.length(); ++index) {
                                          if(field.charAt(index) < 48 || field.charAt(index) > 57) {
                                             result = 1;
                                             break;
                                          }
                                       }

                                       if(result == 1) {
                                          result = 1;
                                       } else {
                                          while(field.startsWith("0")) {
                                             field = field.substring(1, field.length());
                                          }

                                          if(result == 1) {
                                             result = 1;
                                          } else {
                                             // An all-zero field strips to an empty string, which
                                             // Integer.parseInt would reject, so it is set to 0
                                             // directly.
                                             if(field.length() == 0) {
                                                this.score = (short)0;
                                             } else {
                                                this.score = (short)Integer.parseInt(field);
                                             }

                                             if((field = code.substring(23, 26)).length() == 0) {
                                                result = 1;
                                             }

                                             if(result == 1) {
                                                result = 1;
                                             } else {
                                                for(index = 0; index < field.length(); ++index) {
                                                   if(field.charAt(index) < 48 || field.charAt(index) > 57) {
                                                      result = 1;
                                                      break;
                                                   }
                                                }

                                                if(result == 1) {
                                                   result = 1;
                                                } else {
                                                   while(field.startsWith("0")) {
                                                      field = field.substring(1, field.length());
                                                   }

                                                   if(result == 1) {
                                                      result = 1;
                                                   } else {
                                                      if(field.length() == 0) {
                                                         this.coins = (short)0;
                                                      } else {
                                                         this.coins = (short)Integer.parseInt(field);
                                                      }

                                                      field = code.substring(26, 29);

                                                      for(index = 0; index < field.length(); ++index) {
                                                         if(field.charAt(index) < 48 || field.charAt(index) > 57) {
                                                            result = 1;
                                                            break;
                                                         }
                                                      }

                                                      if(result == 1) {
                                                         result = 1;
                                                      } else {
                                                         while(field.startsWith("0")) {
                                                            field = field.substring(1, field.length());
                                                         }

                                                         if(result == 1) {
                                                            result = 1;
                                                         } else {
                                                            if(field.length() == 0) {
                                                               this.energy = (short)0;
                                                            } else {
                                                               this.energy = (short)Integer.parseInt(field);
                                                            }

                                                            field = code.substring(29, 32);

                                                            for(index = 0; index < field.length(); ++index) {
                                                               if(field.charAt(index) < 48 || field.charAt(index) > 57) {
                                                                  result = 1;
                                                                  break;
                                                               }
                                                            }

                                                            if(result == 1) {
                                                               result = 1;
                                                            } else {
                                                               while(field.startsWith("0")) {
                                                                  field = field.substring(1, field.length());
                                                               }

                                                               if(result == 1) {
                                                                  result = 1;
                                                               } else {
                                                                  if(field.length() == 0) {
                                                                     this.gameState.health = (short)0;
                                                                  } else {
                                                                     this.gameState.health = (short)Integer.parseInt(field);
                                                                  }

                                                                  // Characters 32-35 must be letters, each turned into
                                                                  // an offset from 'A', so 'A'-'D' give 0-3. Lowercase
                                                                  // letters give 32 or more and fail the range check
                                                                  // below.
                                                                  if(((field = code.substring(32, 33)).charAt(0) < 65 || field.charAt(0) > 90) && (field.charAt(0) < 97 || field.charAt(0) > 122)) {
                                                                     result = 1;
                                                                  }

                                                                  if(result == 1) {
                                                                     result = 1;
                                                                  } else {
                                                                     int firstLetter = (int)(field.charAt(0) - "A".charAt(0));
                                                                     if(((field = code.substring(33, 34)).charAt(0) < 65 || field.charAt(0) > 90) && (field.charAt(0) < 97 || field.charAt(0) > 122)) {
                                                                        result = 1;
                                                                     }

                                                                     if(result == 1) {
                                                                        result = 1;
                                                                     } else {
                                                                        int secondLetter = (int)(field.charAt(0) - "A".charAt(0));
                                                                        if(((field = code.substring(34, 35)).charAt(0) < 65 || field.charAt(0) > 90) && (field.charAt(0) < 97 || field.charAt(0) > 122)) {
                                                                           result = 1;
                                                                        }

                                                                        if(result == 1) {
                                                                           result = 1;
                                                                        } else {
                                                                           int thirdLetter = (int)(field.charAt(0) - "A".charAt(0));
                                                                           if(((field = code.substring(35, 36)).charAt(0) < 65 || field.charAt(0) > 90) && (field.charAt(0) < 97 || field.charAt(0) > 122)) {
                                                                              result = 1;
                                                                           }

                                                                           if(result == 1) {
                                                                              result = 1;
                                                                           } else {
                                                                              int fourthLetter = (int)(field.charAt(0) - "A".charAt(0));
                                                                              if(result == 1) {
                                                                                 result = 1;
                                                                              } else {
                                                                                 // Limits are reserve and energy at most 150, ammo at
                                                                                 // most 500, coins at most 640, and each letter A-D.
                                                                                 // Failing here marks the code invalid, but every
                                                                                 // value above has already been stored.
                                                                                 if(this.gameState.health > 150 || this.energy > 150 || this.coins > 500 || this.score > 640 || firstLetter > 3 || secondLetter > 3 || thirdLetter > 3 || fourthLetter > 3) {
                                                                                    result = 1;
                                                                                 }

                                                                                 // Slots 0-3 are unlocked on this path whether or not
                                                                                 // the range check above passed.
                                                                                 this.gameState.unlocked[3] = true;

                                                                                 for(index = 0; index < 3; ++index) {
                                                                                    this.gameState.unlocked[index] = true;
                                                                                 }
                                                                              }
                                                                           }
                                                                        }
                                                                     }
                                                                  }
                                                               }
                                                            }
                                                         }
                                                      }
                                                   }
                                                }
                                             }
                                          }
                                       }
                                    }
                                 }
                              }
                           }
                        }
                     }
                  }
               }
            }
         }
      }

      return result;
   }

   /**
    * Draws one frame for the current screenState. Several states also advance counters here, so
    * each call is one frame step. Anchors follow the Graphics constants: 17 is top with horizontal
    * centre, 20 is top-left, and 3 is centred both ways.
    */
   private void drawScreen() {
      switch(this.screenState) {
      case -4:
         // Loading splash, counted from frameCounter2's value on entry. Starting from 0, frames
         // 1-40 draw the header and a progress bar, frames 41-119 draw the swapped header with
         // text 638, and frame 120 leaves for state 0.
         ++this.loadTicks;
         if(this.loadTicks <= 40) {
            drawImage(this.graphics, this.titleImage, 104, 46, 17);
            this.graphics.setColor(16777215);
            this.graphics.drawRect(84, 26 + this.titleImage.getHeight() + 30, 40, 8);
            this.graphics.setColor(16711680);
            // The red fill is frameCounter2 pixels wide inside the 40-pixel white outline, so
            // frame 20 fills half the bar.
            this.graphics.fillRect(85, 26 + this.titleImage.getHeight() + 31, this.loadTicks, 7);
            this.loadPhaseAssets();
         } else {
            this.setFont(this.sprites);
            drawImage(this.graphics, this.titleImage, 104, 104, 3);
            this.drawText(this.graphics, this.readText(638), 104, 49, 17);
         }

         // The header is swapped after frame 40 is drawn, so the new image first shows on frame
         // 41.
         if(this.loadTicks == 40) {
            this.titleImage = ImageLoader.loadImage(1032);
         }

         if(this.loadTicks == 120) {
            this.running = false;
            // Centres the background on x = 104, half the 208-pixel screen width. A 120-pixel-wide
            // image gives dialogX 44. This must be read before background is cleared below.
            this.backgroundX = 104 - (this.background.getWidth() >> 1);
            this.backgroundY = 0;
            // frameCounter2 is reused in state 0 as the x position of the text lines while running
            // is set.
            this.loadTicks = 275;
            this.screenState = 0;
            this.titleImage = null;
            this.background = null;
            this.refreshMenu();
            this.titleImage = null;
         }
         break;
      case -3:
      case 127:
         this.drawItems(this.graphics);
         return;
      case -2:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 57:
      case 59:
      case 70:
      case 80:
      case 85:
      case 86:
      case 93:
      case 100:
      case 112:
      case 114:
      case 116:
      case 118:
      case 119:
      case 123:
         if(this.titleTextId != -1) {
            this.setFont(this.sprites);
            this.drawText(this.graphics, this.readText(this.titleTextId), 104, 5, 17);
         }

         // States 112, 10, 80 and 86 draw the wrapped text 20 pixels lower and with barColor
         // reduced by 4. States 8 and 119 only shift it down by 20.
         if(this.screenState != 112 && this.screenState != 10 && this.screenState != 80 && this.screenState != 86) {
            if(this.screenState == 8) {
               this.drawWrappedText(this.graphics, this.bodyTextId, 176, this.bodyLines, this.contentY + 20, -1);
            } else if(this.screenState == 119) {
               this.drawWrappedText(this.graphics, this.bodyTextId, 176, this.bodyLines, this.contentY + 20, -1);
            } else {
               this.drawWrappedText(this.graphics, this.bodyTextId, 176, this.bodyLines, this.contentY, -1);
            }
         } else {
            this.drawWrappedText(this.graphics, this.bodyTextId, 176, this.bodyLines - 4, this.contentY + 20, -1);
         }
         break;
      case -1:
         drawImage(this.graphics, this.background, this.backgroundX, this.backgroundY - 30, 20);
         this.setFont(this.sprites);
         this.drawText(this.graphics, this.readText(50), 104, 119, 17);
         break;
      case 0:
         clearImages();
         if(this.background == null) {
            // The background dropped when leaving the splash is reloaded here on the first state-0
            // frame.
            this.background = ImageLoader.loadImage(1036);
         }

         drawImage(this.graphics, this.background, this.backgroundX, this.backgroundY, 20);
         if(this.running) {
            this.setFont(this.sprites);

            // Draws one text line per id from firstItem to lastItem, 15 pixels apart, starting at
            // baseY2.
            for(short item = firstItem; item <= this.lastItem; ++item) {
               this.drawText(this.graphics, this.readText(item), this.loadTicks, this.contentY + (item - firstItem) * 15, 17);
            }

            // Moves the lines 5 pixels left each frame.
            this.loadTicks -= 5;
            if(this.loadTicks == 104) {
               this.running = false;
               return;
            }
         } else {
            this.drawItems(this.graphics);
         }
         break;
      case 3:
      case 54:
         this.setFont(this.sprites);
         this.drawText(this.graphics, this.readText(this.titleTextId), 104, 20, 17);
         this.drawMenuItems(this.graphics);
         return;
      case 4:
      case 45:
      case 51:
      case 55:
      case 107:
         clearImages();
         if(this.titleTextId != -1) {
            this.setFont(this.sprites);
            this.drawText(this.graphics, this.readText(this.titleTextId), 104, 5, 17);
         }

         this.drawItems(this.graphics);
         break;
      case 49:
         this.setFont(this.sprites);
         this.graphics.setColor(9317398);
         this.graphics.fillRect(0, 0, 208, 208);
         this.drawText(this.graphics, this.readText(88), 104, 43, 17);
         this.drawText(this.graphics, this.readText(this.titleTextId), 104, 58, 17);
         this.drawWrappedText(this.graphics, this.bodyTextId, 168, 4, this.contentY, -1);
         this.applyLanguage();
         break;
      case 53:
         this.setFont(this.sprites);
         this.drawText(this.graphics, this.readText(this.titleTextId), 104, 20, 17);
         this.drawMenuItems(this.graphics);
         return;
      case 62:
         // Slots 0-2 are listed 20 pixels apart. A locked slot leaves its row empty rather than
         // moving later rows up, and the selected slot gets an outline.
         for(byte slot = 0; slot <= 2; ++slot) {
            if(this.gameState.unlocked[slot]) {
               this.drawFrame(this.graphics, this.frames[8], 10240, 0 + (slot - 0), 10, 20 + (slot - 0) * 20, 0);
               if(slot == this.gameState.currentSlot) {
                  this.graphics.setColor(14069323);
                  this.graphics.drawRect(30, 22 + (slot - 0) * 20, 140, 15);
               }

               this.drawText(this.graphics, this.readText(425 + (slot - 0)), 35, 25 + (slot - 0) * 20, 20);
            }
         }
         break;
      case 63:
         // Uses the same layout for slots 3-7, with row positions and text ids counted from slot
         // 3.
         for(byte slot = 3; slot <= 7; ++slot) {
            if(this.gameState.unlocked[slot]) {
               this.drawFrame(this.graphics, this.frames[8], 10240, 3 + (slot - 3), 10, 20 + (slot - 3) * 20, 0);
               if(slot == this.gameState.currentSlot) {
                  this.graphics.setColor(14069323);
                  this.graphics.drawRect(30, 22 + (slot - 3) * 20, 140, 15);
               }

               this.drawText(this.graphics, this.readText(323 + (slot - 3)), 35, 25 + (slot - 3) * 20, 20);
            }
         }
         break;
      case 73:
         if(this.lastItem == -1) {
            this.drawText(this.graphics, this.readText(0), 104, 100, 17);
         }

         this.drawScrolledItems(165);
         this.graphics.setColor(255, 255, 204);
         this.setFont(this.sprites);
         this.drawText(this.graphics, this.readText(this.titleTextId), 104, 20, 17);
         this.drawText(this.graphics, (new StringBuffer(String.valueOf(this.readText(351)))).append(this.score).toString(), 25, 50, 20);
         // The effect message covers the middle band for effectTime frames, counting down one per
         // frame.
         if(this.shopMessageTicks > 0) {
            --this.shopMessageTicks;
            this.graphics.setColor(0);
            this.graphics.fillRect(0, 84, 208, 40);
            this.drawText(this.graphics, this.readText(this.shopMessageId), 104, 104, 17);
            this.graphics.setColor(0, 255, 0);
            // The outline is 207 wide because drawRect covers width + 1 pixels, so it spans x
            // 0-207 on the 208-pixel screen.
            this.graphics.drawRect(0, 84, 207, 40);
            return;
         }
         break;
      case 74:
         this.drawScrolledItems(1);
         this.setFont(this.sprites);
         this.drawText(this.graphics, this.readText(this.titleTextId), 104, 5, 17);
         this.drawText(this.graphics, (new StringBuffer(String.valueOf(this.readText(352)))).append(this.coins).toString(), 90, 20, 20);
         if(this.shopMessageTicks > 0) {
            --this.shopMessageTicks;
            this.graphics.setColor(0);
            this.graphics.fillRect(0, 84, 208, 40);
            this.drawText(this.graphics, this.readText(this.shopMessageId), 104, 104, 17);
            this.graphics.setColor(0, 255, 0);
            this.graphics.drawRect(0, 84, 207, 40);
            return;
         }
         break;
      case 77:
         this.drawInputField(this.graphics);
         return;
      case 88:
         this.setFont(this.sprites);
         this.drawStatusBar();
         this.drawWrappedText(this.graphics, 351, 178, this.bodyLines, 65, 75);
         this.drawText(this.graphics, (new StringBuffer()).append(this.score).toString(), 104, 65, 20);
         this.drawWrappedText(this.graphics, 354, 178, 1, this.contentY, 75);
         this.drawText(this.graphics, (new StringBuffer()).append(this.itemPrice).toString(), 170, this.contentY, 20);
         if(this.shopMessageTicks > 0) {
            --this.shopMessageTicks;
            this.graphics.setColor(0);
            this.graphics.fillRect(0, 84, 208, 40);
            this.drawText(this.graphics, this.readText(this.shopMessageId), 104, 104, 17);
            this.graphics.setColor(0, 255, 0);
            this.graphics.drawRect(0, 84, 207, 40);
            return;
         }
         break;
      case 89:
         this.setFont(this.sprites);
         this.drawStatusBar();
         // titleId 1 maps to entry 0. Entries 7-16 show itemCounts[4..13] against
         // itemCapacity[entry - 7][1]. For titleId 9, entry 8 shows itemCounts[5] against
         // itemCapacity[1][1].
         int entry = this.titleTextId - 1;
         int cursorOffset;
         byte loaded;
         switch(entry) {
         case 0:
            this.drawText(this.graphics, (new StringBuffer()).append(this.healthPotions).append("/9").toString(), 90, 35, 20);
            break;
         case 1:
            this.drawText(this.graphics, (new StringBuffer()).append(this.energyPotions).append("/9").toString(), 90, 35, 20);
            break;
         case 3:
            this.drawText(this.graphics, (new StringBuffer()).append(this.comboCount).append("/5").toString(), 90, 35, 20);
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
            cursorOffset = this.shopCursor - 7;
            loaded = 0;
            // The loaded amount is added only when the equipped slot matches the slot derived from
            // cursor3, not the one derived from entry.
            if(this.gameState.slotIndex == 4 + cursorOffset) {
               loaded = this.gameState.loadedAmount;
            }

            // A count of -1 is shown as 0.
            if(this.gameState.itemCounts[4 + (entry - 7)] != -1) {
               this.drawText(this.graphics, (new StringBuffer()).append(this.gameState.itemCounts[4 + (entry - 7)] + loaded).append("/").append(levelStats[entry - 7][1]).toString(), 90, 35, 20);
            } else {
               this.drawText(this.graphics, (new StringBuffer("0")).append("/").append(levelStats[entry - 7][1]).toString(), 90, 35, 20);
            }
            break;
         }

         this.drawText(this.graphics, this.readText(352), 5, 30, 20);
         this.drawText(this.graphics, (new StringBuffer()).append(this.coins).toString(), 18, 30, 20);
         this.drawText(this.graphics, this.readText(353), 5, 40, 20);
         this.drawText(this.graphics, (new StringBuffer()).append(this.itemPrice).toString(), 35, 40, 20);
         if(this.shopMessageTicks > 0) {
            --this.shopMessageTicks;
            this.graphics.setColor(0);
            this.graphics.fillRect(0, 84, 208, 40);
            this.drawWrappedMessage(this.graphics, this.shopMessageId, 178, 3, 89, 17, true);
            this.graphics.setColor(0, 255, 0);
            this.graphics.drawRect(0, 84, 207, 40);
            return;
         }
         break;
      case 92:
         // levelNumber drops by one on every frame in this state and is passed on as levelNumber -
         // 5.
         --this.viewIndex;
         this.drawFrame(this.graphics, this.frames[0], 3072, 18, 94, this.viewIndex - 5, 0);
         this.getFrameBounds(this.frames[0], 3072, this.attackType, this.stateTimer, this.softKeys);
         this.drawMessageBox(4, 8);
         // On the first frame with finished clear, the current position is copied into savedX and
         // savedY and the screen moves to state 50.
         if(!this.finished) {
            this.playerAnim = 1;
            this.updateAnimation();
            this.updateLayerState();
            this.gameState.scrollX = this.gameState.targetScrollX;
            this.gameState.scrollY = this.gameState.targetScrollY;
            this.updateCamera();
            this.refreshMenu();
            this.loadImages();
            this.screenState = 50;
            return;
         }
         break;
      case 97:
         this.drawStatusBar();
         return;
      case 94:
      case 102:
      case 104:
      case 110:
      default:
         break;
      case 117:
         this.graphics.setColor(255, 255, 204);
         this.drawText(this.graphics, this.readText(this.titleTextId), 104, 10, 17);
         // Shows bonusC against the sum baseTotal + bonusB. With 10, 2 and 7 the text ends in
         // ":7/12".
         this.drawText(this.graphics, (new StringBuffer(String.valueOf(this.readText(609)))).append(":").append(this.gemsFound).append("/").append(this.gemTotal269 + this.gemTotal270).toString(), 106, 114, 17);
         break;
      case 126:
         this.setFont(this.sprites);
         this.drawText(this.graphics, this.readText(this.titleTextId), 104, 10, 17);
         if(this.bodyTextId != -1) {
            this.setFont(this.sprites);
            this.drawWrappedText(this.graphics, this.bodyTextId, 160, 3, 104, 39);
         }
      }

   }

    /**
     * Emptied slots are reloaded by loadImages on its next call.
     */
    private void clearImages()
    {
        if(this.frames[0] != null)
        {
        	this.frames[0] = null;
        }
        
        if(this.frames[1] != null)
        {
        	this.frames[1] = null;
        }
        
        if(this.frames[6] != null)
        {
        	this.frames[6] = null;
        }
    }

    /**
     * Each slot and its image group are loaded only while the slot is empty, so repeated calls do
     * not load twice.
     */
    private void loadImages()
    {
        if(this.frames[0] == null)
        {
            this.frames[0] = ImageLoader.loadSprites(3074);
        	setPhase(3072);
        	loadFrames(3072, true);
        }

        if(this.frames[1] == null)
        {
            this.frames[1] = ImageLoader.loadSprites(4099);
        	setPhase(4096);
        	loadFrames(4096, true);
        }

        if(this.frames[6] == null)
        {
            this.frames[6] = ImageLoader.loadSprites(9217);
        	setPhase(9216);
        	loadFrames(9216, true);
        }
        
        ImageLoader.finishLoading(null);
    }

    private void drawItems(Graphics graphics)
    {
        this.setFont(this.sprites);

        String label;
        for(short item = this.firstItem; item <= this.lastItem; ++item)
        {
            // Outside debug mode entries 628 and 54 are stepped over, so the next entry is drawn
            // in their row and the loop's own increment moves on past it.
            if(!this.hasSupportEntry && (item == 628 || item == 54))
            {
                ++item;
            }

            // Outside debug mode, rows in 628..632 and 54..58 are lifted 10 pixels so the gap left
            // by the skipped entry is partly closed.
            if(!this.hasSupportEntry && ((item >= 628 && item <= 632) || (item >= 54 && item <= 58)))
            {
                this.menuScroll = -10;
            }
            else
            {
                this.menuScroll = 0;
            }

            // Before a language is chosen, entries 669 and up come from the built-in language table
            if(this.screenState != -3 && this.screenState != 127)
            {
                label = this.readText(item);
            }
            else
            {
                label = this.languageNames[this.languageIndex][item - 669];
            }

            if(item == this.menuCursor)
            {
                graphics.setColor(14069323);
                // Row y is baseY2 + saveTime - cellSize + row * 15; with baseY2 80, cellSize 20
                // and row 2 the text sits at 90 and the cursor box starts at 89.
                graphics.drawRect(5, this.contentY + this.menuScroll - this.frameInterval + (item - this.firstItem) * 15 - 1, 198, 10);
            }

            if(item == 60 || item == 674)
            {
                // dimmer runs from 1 to 100; an arrow appears only on a side the value can still
                // move to, and values outside that range get no suffix.
                if(this.soundLevel > 1 && this.soundLevel < 100)
                {
                    label = label + " < " + this.soundLevel + " >";
                }
                else if(this.soundLevel == 100)
                {
                    label = label + " < " + this.soundLevel;
                }
                else if(this.soundLevel == 1)
                {
                    label = label + " " + this.soundLevel + " >";
                }
            }

            if(item == 61 || item == 675)
            {
                // flags2 picks one of the consecutive strings starting at 77.
                this.drawText(graphics, this.readText(item) + " " + this.readText(77 + this.soundOff), 104, this.contentY + this.menuScroll - this.frameInterval + (item - this.firstItem) * 15, 17);
            }
            else if(item == 62 || item == 676)
            {
                // mode2 picks from the same strings, joined here without a space.
                this.drawText(graphics, this.readText(item) + this.readText(77 + this.subStep), 104, this.contentY + this.menuScroll - this.frameInterval + (item - this.firstItem) * 15, 17);
            }
            else
            {
                // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so labels are centred on x = 104.
                this.drawText(graphics, label, 104, this.contentY + this.menuScroll - this.frameInterval + (item - this.firstItem) * 15, 17);
            }
        }
    }

    private void drawScrolledItems(int i)
    {
        this.setFont(this.sprites);

        // The bound is inclusive, so visibleRows + 1 rows are drawn; firstItem + visibleRows must
        // stay inside itemOrder.
        for(short item = this.firstItem; item <= this.firstItem + this.visibleRows; ++item)
        {
            // itemOrder maps a row to an entry, and the string id is i plus that entry.
            String label = this.readText(i + this.itemOrder[item]);
            if(item == this.menuCursor)
            {
                this.graphics.setColor(14069323);
                this.graphics.drawRect(4, this.contentY + (item - this.firstItem) * 15 - 1, 202, 10);
            }

            // Anchor 20 is Graphics.LEFT | Graphics.TOP.
            this.drawText(this.graphics, label, 6, this.contentY + (item - this.firstItem) * 15, 20);
        }
    }

    /**
     * Shared fields are reset before the switch so each state sets only what differs from these
     * defaults.
     */
    private void setupState()
    {
        this.backdrop = 1;
        this.contentY = 0;
        this.bodyTextId = 0;
        this.titleTextId = -1;
        this.leftSoftKeyText = -1;
        this.rightSoftKeyText = -1;
        this.bodyLines = 7;
        this.visibleRows = 5;
        this.shopMessageId = 0;
        this.shopMessageTicks = 0;
        this.cursorPos = 0;
        this.menuOpen = true;
        this.itemPrice = 0;
        byte count = 0;
        switch(this.screenState)
        {
            case -3:
                this.firstItem = 669;
                this.lastItem = 673;
                this.contentY = 80;
                this.leftSoftKeyText = 39;
                break;
            case -2:
                this.leftSoftKeyText = 37;
                this.rightSoftKeyText = 38;
                this.bodyTextId = 36;
                this.contentY = 104;
                break;
            case -1:
                if(this.soundOff == 0)
                {
                    setMenuMode(0);
                }
                this.loadTicks = 0;
                // Centres the background on x = 104; a 120 pixel wide image starts at 44.
                this.backgroundX = 104 - (this.background.getWidth() >> 1);
                this.backgroundY = 52;
                this.backdrop = 3;
                break;
            case 0:
                // A name of a single space is treated as no name entered.
                if(this.itemName.equals(new String(" ")))
                {
                    // With a save the list starts one entry earlier, adding one row at the top.
                    if(this.gameInProgress)
                    {
                        this.firstItem = 51;
                    }
                    else
                    {
                        this.firstItem = 52;
                    }
                    this.lastItem = 58;
                }
                else
                {
                    if(this.gameInProgress)
                    {
                        this.firstItem = 624;
                    }
                    else
                    {
                        this.firstItem = 625;
                    }
                    this.lastItem = 632;
                }
                this.contentY = 80;
                this.leftSoftKeyText = 39;
                if(this.running)
                {
                    this.loadTicks = 258;
                }
                this.backdrop = 0;
                break;
            case 3:
            case 54:
                this.gameState.active = false;
                this.contentY = 50;
                this.leftSoftKeyText = 39;
                this.rightSoftKeyText = 40;
                this.firstItem = 0;
                this.lastItem = 2;
                this.warningTimer = 0;
                this.titleTextId = 53;
                break;
            case 4:
                this.firstItem = 675;
                this.lastItem = 680;
                this.contentY = 50;
                this.leftSoftKeyText = 39;
                this.rightSoftKeyText = 41;
                this.titleTextId = 55;
                break;
            case 5:
                this.rightSoftKeyText = 41;
                this.bodyTextId = 81;
                this.contentY = 20;
                this.bodyLines = 10;
                this.titleTextId = 56;
                break;
            case 6:
                this.rightSoftKeyText = 41;
                this.bodyTextId = 82;
                this.contentY = 20;
                this.bodyLines = 10;
                this.titleTextId = 57;
                break;
            case 7:
                this.leftSoftKeyText = 37;
                this.rightSoftKeyText = 38;
                this.contentY = 104;
                this.bodyTextId = 79;
                break;
            case 8:
            case 86:
                this.contentY = 30;
                this.leftSoftKeyText = -1;
                this.rightSoftKeyText = 40;
                this.bodyTextId = 84;
                this.titleTextId = 63;
                this.bodyLines = 10;
                break;
            case 9:
            case 59:
                this.leftSoftKeyText = 37;
                this.rightSoftKeyText = 38;
                this.bodyTextId = 85;
                this.contentY = 104;
                break;
            case 10:
            case 80:
                this.contentY = 20;
                this.leftSoftKeyText = -1;
                this.rightSoftKeyText = 40;
                this.bodyTextId = 83;
                this.cursorPos = 0;
                this.titleTextId = 65;
                this.bodyLines = 10;
                break;
            case 45:
                this.leftSoftKeyText = 39;
                this.firstItem = 120;
                this.lastItem = 120;
                this.contentY = 20;
                break;
            case 49:
                this.backdrop = 3;
                this.titleTextId = (short)(120 + (this.mode - 1));
                this.bodyTextId = 515;
                this.contentY = 159;
                break;
            case 50:
                this.tileMap.setPosition(0, 0);
                this.leftSoftKeyText = 42;
                this.backdrop = 3;
                this.gameState.timer = 0;
                this.cursorPos = 0;
                this.savedCursor = 0;
                break;
            case 51:
                refreshMenu();
                this.firstItem = 69;
                this.lastItem = 74;
                this.contentY = 50;
                this.leftSoftKeyText = 39;
                this.backdrop = 4;
                break;
            case 53:
                this.contentY = 50;
                this.leftSoftKeyText = 39;
                this.rightSoftKeyText = 40;
                this.firstItem = 0;
                this.lastItem = 2;
                this.titleTextId = 70;
                break;
            case 55:
                this.firstItem = 61;
                this.lastItem = 65;
                this.contentY = 50;
                this.leftSoftKeyText = 39;
                this.rightSoftKeyText = 40;
                this.titleTextId = 72;
                break;
            case 57:
                this.leftSoftKeyText = 37;
                this.rightSoftKeyText = 38;
                this.contentY = 104;
                this.bodyTextId = 80;
                break;
            case 62:
            case 63:
                this.leftSoftKeyText = -1;
                refreshMenu();
                break;
            case 70:
                this.leftSoftKeyText = 37;
                this.rightSoftKeyText = 38;
                this.contentY = 104;
                this.bodyTextId = 129;
                break;
            case 73:
            {
                this.itemOrder = null;
                this.itemOrder = new byte[17];
                int[] allowedItems = {0, 1, 6};
                // Only items not yet owned and in the allowed list are offered
                for(byte itemId = 0; itemId < 17; itemId++)
                {
                    if(!this.gameState.upgrades[itemId])
                    {
                        for(int k = 0; k < allowedItems.length; k++)
                        {
                            if(allowedItems[k] == itemId)
                            {
                                // count cannot pass 3, the size of the allowed list, so it stays
                                // well inside the 17 slots.
                                this.itemOrder[count] = itemId;
                                count++;
                                break;
                            }
                        }
                    }
                }
                this.firstItem = 0;
                // When no item is offered, lastItem becomes -1, visibleRows is clipped to -1
                // below, and the left soft key stays hidden.
                this.lastItem = (short)(count - 1);
                this.contentY = 40;
                this.rightSoftKeyText = 40;
                this.visibleRows = 7;
                // Fewer items than a page means the list cannot scroll, so the visible span is
                // clipped to the last item.
                if(this.visibleRows > this.lastItem)
                {
                    this.visibleRows = (byte)this.lastItem;
                    this.menuOpen = false;
                }
                if(this.lastItem != -1)
                {
                    this.leftSoftKeyText = 39;
                }
                this.backdrop = 2;
                this.titleTextId = 420;
                if(this.shopCursor != -1)
                {
                    this.menuCursor = this.shopCursor;
                    if(this.menuCursor - this.visibleRows > 0)
                    {
                        this.firstItem = (short)(this.menuCursor - this.visibleRows);
                    }
                    this.menuEnabled = false;
                }
                break;
            }
            case 74:
            {
                this.itemOrder = null;
                this.gameState.upgradeLevel = 0;
                // selectedRow must index a valid row here; its default of -1 is out of range.
                if(this.cells[this.actionCell][6] == -100)
                {
                    this.gameState.upgradeLevel = 1;
                }
                // Fifteen entries fill slots 0..14, and slot 15 keeps its default 0; lastItem 11
                // limits the menu to the first twelve.
                this.itemOrder = new byte[16];
                this.firstItem = 0;
                this.lastItem = 11;
                this.contentY = 40;
                this.leftSoftKeyText = 39;
                this.rightSoftKeyText = 40;
                this.visibleRows = 6;
                byte index = 0;
                // Entry 3 is left out of this list
                for(byte entry = 0; entry < 16; entry++)
                {
                    if(entry != 3)
                    {
                        this.itemOrder[index] = entry;
                        index++;
                    }
                }
                this.backdrop = 2;
                this.titleTextId = 422;
                if(this.shopCursor != -1)
                {
                    if(this.shopCursor > 2)
                    {
                        this.shopCursor--;
                    }
                    this.menuCursor = this.shopCursor;
                    // The list is scrolled so the restored cursor lands on the last visible row;
                    // cursor 10 with spacing 6 starts the view at 4.
                    if(this.menuCursor - this.visibleRows > 0)
                    {
                        this.firstItem = (short)(this.menuCursor - this.visibleRows);
                    }
                    this.menuEnabled = false;
                }
                break;
            }
            case 77:
                this.contentY = 104;
                this.leftSoftKeyText = 44;
                this.nameCursor = 0;
                this.nameBuffer = null;
                // Seven dashes mark the empty places of the entry, and lastDigit -1 means no digit
                // has been typed yet.
                this.nameBuffer = new StringBuffer("-------");
                this.warningTimer = 0;
                this.tapTimer = 20;
                this.lastDigit = -1;
                this.tapIndex = 0;
                this.nameCursor = 0;
                break;
            case 85:
            case 93:
                this.contentY = 104;
                this.leftSoftKeyText = 37;
                this.rightSoftKeyText = 38;
                this.bodyTextId = 343;
                break;
            case 88:
                this.contentY = 40;
                this.leftSoftKeyText = 48;
                this.rightSoftKeyText = 40;
                this.backdrop = 2;
                // Titles and bodies for items are offsets into the string table by item number.
                this.titleTextId = (short)(this.itemOrder[this.menuCursor] + 165);
                this.bodyTextId = (short)(this.itemOrder[this.menuCursor] + 182);
                this.itemPrice = Actionable.costs[this.itemOrder[this.menuCursor]];
                // Remembers the list position so state 97 can find the item again.
                this.shopCursor = this.menuCursor;
                break;
            case 89:
            {
                this.contentY = 40;
                this.leftSoftKeyText = 48;
                this.rightSoftKeyText = 40;
                this.backdrop = 2;
                this.backdrop = 2;
                // The list skips entry 3, so positions past 2 map one further
                int offset = 0;
                if(this.menuCursor > 2)
                {
                    offset = 1;
                }
                // With cursor2 at 3 the entry is 4, giving title 5, body 23 and price row 4.
                this.titleTextId = (short)(this.menuCursor + offset + 1);
                this.bodyTextId = (short)(this.menuCursor + offset + 19);
                this.itemPrice = Drawable.ITEM_COSTS[this.menuCursor + offset][this.gameState.upgradeLevel];
                // Stored as an entry number rather than a list position; state 74 converts it
                // back.
                this.shopCursor = (short)(this.menuCursor + offset);
                break;
            }
            case 92:
                refreshMenu();
                markMessageSeen((short)8);
                this.mapWidth = 1;
                this.scrollLocked = false;
                this.finished = true;
                this.visibleDialogLines = 2;
                this.backdrop = 3;
                this.viewIndex = 288;
                this.menuOpen = false;
                break;
            case 94:
                this.savedCursor = 0;
                this.finished = true;
                this.visibleDialogLines = 2;
                this.backdrop = 3;
                this.menuOpen = false;
                this.flashTimer = 255;
                markMessageSeen((short)3);
                this.rightSoftKeyText = 45;
                break;
            case 97:
            {
                // cursor3 was saved by state 88, so the bought item is the one whose details were
                // shown.
                this.menuCursor = this.shopCursor;
                this.leftSoftKeyText = 47;
                this.titleTextId = (short)(this.itemOrder[this.menuCursor] + 165);
                this.bodyTextId = (short)(this.itemOrder[this.menuCursor] + 199);
                this.backdrop = 2;
                this.contentY = 40;
                // Title, body, ownership, cost and upgrade must all read itemOrder before the loop
                // below rebuilds it, or they would use a different item.
                this.gameState.upgrades[this.itemOrder[this.menuCursor]] = true;
                this.score -= Actionable.costs[this.itemOrder[this.menuCursor]];
                raiseLimit(this.itemOrder[this.menuCursor]);
                byte index = 0;
                // The rebuilt list holds every unowned item from 0 to 16, not only those allowed
                // by state 73.
                for(byte itemId = 0; itemId < 17; itemId++)
                {
                    if(!this.gameState.upgrades[itemId])
                    {
                        this.itemOrder[index] = itemId;
                        index++;
                    }
                }
                break;
            }
            case 100:
                this.contentY = 54;
                this.bodyTextId = 428;
                this.leftSoftKeyText = 47;
                break;
            case 101:
                refreshMenu();
                break;
            case 102:
                this.rightSoftKeyText = 45;
                this.backdrop = 3;
                this.finished = true;
                this.visibleDialogLines = 2;
                this.menuOpen = false;
                this.savedCursor = 0;
                this.gameState.timer = 0;
                break;
            case 104:
                this.rightSoftKeyText = 45;
                refreshMenu();
                this.backdrop = 3;
                this.finished = true;
                this.visibleDialogLines = 2;
                this.menuOpen = false;
                this.savedCursor = 0;
                this.flashTimer = 255;
                this.gameState.stage = 5;
                this.loadTicks = 0;
                break;
            case 107:
                this.firstItem = 120;
                this.lastItem = 121;
                this.contentY = 80;
                this.leftSoftKeyText = 39;
                this.rightSoftKeyText = 40;
                break;
            case 112:
                this.titleTextId = (short)(420 + this.gameState.resultIndex);
                this.bodyTextId = (short)(603 + this.gameState.resultIndex);
                this.contentY = 30;
                this.leftSoftKeyText = 47;
                this.bodyLines = 10;
                break;
            case 114:
            case 116:
                this.leftSoftKeyText = 37;
                this.rightSoftKeyText = 38;
                this.bodyTextId = 86;
                this.contentY = 104;
                break;
            case 117:
                // The null check lets this state run when there is no sound player.
                if(this.tileMap != null)
                {
                    this.tileMap.configure(0, false);
                }
                // Dropped after stopping, so it stays null until reassigned.
                this.tileMap = null;
                this.contentY = 104;
                this.bodyTextId = 428;
                this.leftSoftKeyText = 47;
                this.titleTextId = 607;
                break;
            case 118:
                this.backdrop = 5;
                this.contentY = 84;
                this.bodyTextId = 612;
                this.leftSoftKeyText = 47;
                break;
            case 119:
                this.titleTextId = this.gameState.resultTitle;
                this.bodyTextId = (short)this.gameState.resultIndex;
                this.contentY = 20;
                this.leftSoftKeyText = 47;
                this.bodyLines = 10;
                break;
            case 123:
                this.contentY = 70;
                this.rightSoftKeyText = 41;
                this.titleTextId = 625;
                this.bodyTextId = 634;
                break;
            case 126:
                this.leftSoftKeyText = 37;
                this.rightSoftKeyText = 38;
                this.contentY = 30;
                this.titleTextId = 54;
                this.bodyTextId = 682;
                break;
            case 127:
                this.firstItem = 669;
                this.lastItem = 673;
                this.contentY = 80;
                this.leftSoftKeyText = 39;
                this.rightSoftKeyText = 40;
                this.menuEnabled = false;
                // The cursor starts on the row of the language already chosen, rows 669..673
                // matching indices 0..4.
                this.menuCursor = (short)(669 + language);
                this.cursorPos = (short)(669 + language);
                break;
            default:
                break;
        }

        // States 73, 74 and 127 clear autoCursor to keep a restored cursor; this method never sets
        // it back to true.
        if(this.menuEnabled)
        {
            this.menuCursor = this.firstItem;
        }
        refreshScreen();
    }

    private void drawSoftKeys(Graphics graphics)
    {
        this.setFont(this.sprites);

        // States -3 and 127 use the built-in label arrays instead of the string table.
        if(this.screenState == -3)
        {
            if(this.leftSoftKeyText != -1)
            {
                this.drawText(graphics, this.selectLabels[this.selectIndex], 5, 198, 20);
            }
        } else
        if(this.screenState == 127)
        {
            if(this.leftSoftKeyText != -1)
            {
                this.drawText(graphics, this.selectLabels[this.selectIndex], 5, 198, 20);
            }

            if(this.rightSoftKeyText != -1)
            {
                // Anchor 24 is Graphics.RIGHT | Graphics.TOP, so the right label ends at x = 203.
                this.drawText(graphics, this.backLabels[this.backIndex], 203, 198, 24);
            }
        } else
        {
            if(this.leftSoftKeyText != -1)
            {
                this.drawText(graphics, String.valueOf(this.readText(this.leftSoftKeyText)), 5, 200, 20);
            }

            if(this.rightSoftKeyText != -1)
            {
            	this.drawText(graphics, String.valueOf(this.readText(this.rightSoftKeyText)), 203, 200, 24);
            }
        }
    }

    private void updateState() {
        final byte currentState = screenState;
        // Action 27 confirms and action 29 cancels on every screen below. The wheels 62 and 63 close on
        // 27 held, so it is not read (and marked) as pressed there.
        final boolean confirmPressed = currentState != 62 && currentState != 63 && isKeyPressed(27);
        final boolean cancelPressed = isKeyPressed(29);
        // Cases that adjust a value while a key is held clear this, which skips the refreshScreen
        // call at the end.
        boolean shouldRefresh = true;
        menuEnabled = true;
        switch (currentState) {
        case -3:
            moveCursor();
            if (confirmPressed || isFirePressed()) {
                if (menuCursor == 669) {
                    language = 0;
                } else if (menuCursor == 670) {
                    language = 1;
                    loadTextTable(21509);
                } else if (menuCursor == 671) {
                    language = 2;
                    loadTextTable(21512);
                } else if (menuCursor == 672) {
                    language = 3;
                    loadTextTable(21511);
                } else if (menuCursor == 673) {
                    language = 4;
                    loadTextTable(21513);
                }
                // With continueFlag 0 the next screen is -2. Otherwise -2 is skipped.
                if (soundAsked == 0)
                    screenState = -2;
                else {
                    screenState = -1;
                    background = ImageLoader.loadImage(1036);
                    running = false;
                    // Centres the image on x = 104, so a 120-pixel-wide image gives 44.
                    backgroundX = 104 - (background.getWidth() >> 1);
                    backgroundY = 0;
                    loadTicks = 275;
                }
            }

            break;
        case -2:
            if (cancelPressed) {
                soundOff = 1;
                soundAsked = 1;
                background = ImageLoader.loadImage(1036);
                running = false;
                backgroundX = 104 - (background.getWidth() >> 1);
                backgroundY = 0;
                loadTicks = 275;
                titleImage = null;
                screenState = -1;
            } else if (confirmPressed) {
                running = false;
                soundAsked = 1;
                background = ImageLoader.loadImage(1036);
                backgroundX = 104 - (background.getWidth() >> 1);
                backgroundY = 0;
                loadTicks = 275;
                titleImage = null;
                screenState = -1;
            }
            break;
        case -1:
            if (isKeyPressed(21)) {
                titleImage = ImageLoader.loadImage(1035);
                screenState = -4;
                refreshMenu();
            }
            break;
        case 0:
            if (!running) {
                moveCursor();
                if (confirmPressed || isFirePressed()) {
                    background = null;
                    switch (menuCursor) {
                    case 51:
                    case 624:
                        transferVersion((byte) 0, 3);
                        gameState.startNew = false;
                        gameState.selectedIndex = 3;
                        screenState = 49;
                        gameState.fromSave = true;
                        break;
                    case 52:
                    case 626:
                        if (gameInProgress)
                            screenState = 93;
                        else {
                            gameState.fromSave = false;
                            screenState = 49;
                            mode = 1;
                            gameState.startNew = false;
                            gameInProgress = true;
                        }
                        break;
                    case 53:
                    case 627:
                        screenState = 3;
                        break;
                    case 54:
                    case 628:
                        screenState = 0;
                        openUrl(supportEntry);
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
            else if (confirmPressed || isFirePressed()) {
                switch (menuCursor) {
                case 675:
                    // Toggles between 0 and 1. Only switching it off calls setMenuMode(1).
                    soundOff = soundOff == 0 ? (byte) 1 : (byte) 0;
                    transferData((byte) 1);
                    if (soundOff == 0)
                        setMenuMode(1);
                    else
                        refreshMenu();
                    break;
                case 676:
                    subStep = subStep == 0 ? (byte) 1 : (byte) 0;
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

            // Only items 60 and 674 take left and right. Any other item sets leftSoftKeyText to 39.
            if (menuCursor != 60 && menuCursor != 674) {
                leftSoftKeyText = 39;
            } else {
                leftSoftKeyText = -1;
                if (soundOff == 0) {
                    if (isRightPressed()) {
                        // dimmer stays within 1 to 100 and moves one step per tick while the key
                        // is held.
                        if (soundLevel < 100)
                            ++soundLevel;
                        shouldRefresh = false;
                    }
                    if (isLeftPressed()) {
                        if (soundLevel > 1)
                            --soundLevel;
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
                if (exitFromPause == 1) {
                    screenState = 51;
                    exitFromPause = 0;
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
                itemName = new String(" ");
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
            if (confirmPressed || isFirePressed()) {
                screenState = 49;
                break;
            }
            if (cancelPressed)
                screenState = 0;
            break;
        case 51:
            moveCursor();
            if (confirmPressed || isFirePressed()) {
                if (menuCursor == 69) {
                    loadImages();
                    screenState = 50;
                } else
                    screenState = (byte) (53 + (menuCursor - firstItem - 1));
                // moveMode keeps the chosen state, 56 included, even though 56 is shown as 57.
                // Cancel in 57 and confirm in 77 use it to pick where to return.
                pauseChoice = screenState;
                dialogLine = 0;
                if (screenState == 56)
                    screenState = 57;
            }
            break;
        case 53:
            moveCursor();
            if (confirmPressed || isFirePressed()) {
                gameState.selectedIndex = menuCursor;
                // cursor2 indexes labels directly, so this list must use items 0 to 2. A single
                // space marks an empty slot, which goes straight to editing. A filled slot goes
                // through state 85, whose confirm also leads to editing.
                if (labels[menuCursor].equals(new String(" ")))
                    screenState = 77;
                else
                    screenState = 85;
            } else if (cancelPressed) {
                if (dialogLine == 57)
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
            else if (confirmPressed || isFirePressed())
                switch (menuCursor) {
                case 61:
                    soundOff = soundOff == 0 ? (byte) 1 : (byte) 0;
                    transferData((byte) 1);
                    if (soundOff == 0)
                        setMenuMode(1);
                    else
                        refreshMenu();
                    break;
                case 62:
                    subStep = subStep == 0 ? (byte) 1 : (byte) 0;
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

            if (menuCursor == 60) {
                leftSoftKeyText = -1;
                if (soundOff == 0) {
                    if (isRightPressed()) {
                        if (soundLevel < 100)
                            ++soundLevel;
                        shouldRefresh = false;
                    }
                    if (isLeftPressed()) {
                        if (soundLevel > 1)
                            --soundLevel;
                        shouldRefresh = false;
                    }
                }
            } else
                leftSoftKeyText = 39;
            break;
        case 57:
            if (cancelPressed) {
                if (pauseChoice == 56) {
                    transferState((byte) 1, 3);
                    transferData((byte) 1);
                    screenState = 0;
                } else {
                    screenState = 7;
                    exitFromPause = 1;
                }
                pauseChoice = -1;
            } else if (confirmPressed) {
                // Setting 57 here makes cancel in state 53 come back to this screen.
                dialogLine = 57;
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
                itemName = new String(" ");
                transferData((byte) 1);
                screenState = 54;
            } else if (cancelPressed)
                screenState = 55;
            break;
        case 70:
            if (confirmPressed) {
                // A negative savedLevel means there is nothing to restart, so the screen goes back
                // to state 49.
                if (checkpointCell < 0) {
                    screenState = 49;
                    break;
                }
                GameState.resultCode = 0;
                GameState.lastSlotId = -1;
                GameState.lastAction = -1;
                // Column 37 of each slot's row in cells is cleared before the reset.
                for (int i = 0; i < gameState.objectCount; ++i)
                    level.units[i][37] = 0;
                gameState.reset();
                loadImages();
                screenState = 50;
            } else if (cancelPressed) {
                // A timer at zero or below is set back to 100 before saving.
                if (gameState.health <= 0)
                    gameState.health = 100;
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
            if (isStarPressed()) {
                // '-' marks an empty cell. On an empty cell the cursor first steps back, so the
                // previous letter is the one removed.
                if (nameBuffer.charAt(nameCursor) == '-' && nameCursor > 0)
                    --nameCursor;
                // Deleting one character and appending a dash keeps the buffer length unchanged.
                nameBuffer = nameBuffer.deleteCharAt(nameCursor);
                nameBuffer.append("-");
            } else if (isLeftPressed()) {
                if (nameCursor > 0)
                    --nameCursor;
                else
                    nameCursor = nameBuffer.length() - 1;
                refreshScreen();
            } else if (isRightPressed()) {
                if (nameCursor < nameBuffer.length() - 1)
                    ++nameCursor;
                else
                    nameCursor = 0;
                refreshScreen();
            } else if (count >= (1 << 18) && count <= (1 << 25)) {
                // multi-tap letter entry on the number keys
                int digit = highestBit(count / (1 << 16));
                int delta = 0;
                if (digit != lastDigit) {
                    // Pressing a different key while a letter is still pending moves to the next
                    // cell first, unless the cursor is already on the last cell.
                    if (tapTimer < 20 && tapTimer > 0 && nameCursor < nameBuffer.length() - 1)
                        ++nameCursor;
                    tapIndex = 0;
                    tapTimer = 0;
                } else if (tapTimer < 20 || nameCursor == nameBuffer.length() - 1) {
                    tapTimer = 0;
                    ++tapIndex;
                    // Keys 7 and 9 cycle through four letters, the others through three.
                    if (digit != 7 && digit != 9) {
                        if (tapIndex > 2)
                            tapIndex = 0;
                    } else if (tapIndex > 3)
                        tapIndex = 0;

                }
                if (digit > 7)
                    delta = 1;
                lastDigit = (byte) digit;
                digit -= 2;
                // After subtracting 2, the index is digit*3 + digitIndex + delta + 1. Key 2 gives
                // A to C, key 7 gives P to S (16 to 19), key 8 gives T (6*3+0+1+1 = 20), and key 9
                // gives W to Z. delta steps past the fourth letter on key 7, and the +1 skips the
                // leading underscore.
                nameBuffer.setCharAt(nameCursor, alphabet.charAt(digit * 3 + tapIndex + delta + 1));
                refreshScreen();
            } else if (tapTimer < 20 && ++tapTimer == 20) {
                if (nameCursor < nameBuffer.length() - 1)
                    ++nameCursor;
                lastDigit = 0;
                tapIndex = 0;
            }
            if (!confirmPressed && !isFirePressed())
                break;
            int blanks = 0;

            // Dashes become spaces before the check, so a stored name is padded with spaces.
            for (int i = 0; i < nameBuffer.length(); ++i)
                if (nameBuffer.charAt(i) == '-') {
                    ++blanks;
                    nameBuffer.setCharAt(i, ' ');
                }

            // A name made only of blanks is rejected. The message timer starts and the buffer is
            // reset to seven dashes.
            if (blanks < nameBuffer.length()) {
                labels[gameState.selectedIndex] = nameBuffer.toString();
                transferState((byte) 1, gameState.selectedIndex);
                transferState((byte) 1, 3);
                transferData((byte) 1);
                // moveMode records which menu started the edit, so the name screen returns there.
                // It is cleared afterwards.
                if (pauseChoice == 56)
                    screenState = 0;
                else if (pauseChoice == 57) {
                    screenState = 7;
                    exitFromPause = 1;
                } else
                    screenState = 51;
                pauseChoice = -1;
            } else {
                warningTimer = 10;
                nameBuffer = null;
                nameBuffer = new StringBuffer("-------");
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
                gameState.startNew = false;
                gameState.fromSave = false;
                itemPage = 0;
                mode = 1;
                screenState = 49;
                gameState.pendingName = "";
                clearSlot(3);
                gameInProgress = true;
            } else if (cancelPressed)
                screenState = 0;
            break;
        case 94:
            if (cancelPressed) {
                startTime = System.currentTimeMillis();
                delayedAction = 93;
                gameState.timer = 0;
                // Positions are kept scaled by 256, so startX 3 gives 768.
                playerX = skipX << 8;
                playerY = skipY << 8;
                playerAnim = 0;
                playerState = 11;
                updateAnimation();
                updateCamera();
                screenState = 50;
                cursorPos = 0;
                savedCursor = 0;
                finished = false;
                visibleDialogLines = 2;
                gameState.replayTime = 0;
            }
            break;
        case 97:
            if (confirmPressed || isKeyPressed(8)) {
                loadImages();
                screenState = 50;
            }
            break;
        case 100:
            if (confirmPressed || isFirePressed()) {
                gameInProgress = false;
                transferData((byte) 1);
                screenState = 0;
            }
            break;
        case 102:
            if (cancelPressed) {
                loadImages();
                screenState = 50;
                cursorPos = 0;
                savedCursor = 0;
                finished = false;
                visibleDialogLines = 2;
                gameState.replayTime = 0;
            }
            break;
        case 104:
            if (cancelPressed) {
                loadImages();
                screenState = 50;
                cursorPos = 0;
                savedCursor = 0;
                finished = false;
                visibleDialogLines = 2;
                gameState.replayTime = 0;
            }
            break;
        case 107:
            moveCursor();
            if (cancelPressed)
                screenState = 0;
            else if (confirmPressed) {
                menuConfirm = true;
                gameState.fromSave = false;
                screenState = 49;
                // Item 120 gives mode 1, and item 122 gives mode 3.
                mode = 1 + (menuCursor - 120);
                gameState.startNew = false;
            }
            break;
        case 110:
            if (flashTimer == 0 && isAnyKeyHeld()) {
            }
            break;
        case 112:
            moveCursor();
            if (confirmPressed || isFirePressed())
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
                transferData((byte) 1);
                screenState = 106;
            } else if (cancelPressed)
                screenState = 9;
            break;
        case 117:
            if (confirmPressed || isFirePressed()) {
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
            if (confirmPressed || isFirePressed()) {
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
            if (!confirmPressed && !isFirePressed()) {
                if (cancelPressed) {
                    shouldRefresh = false;
                    screenState = 4;
                }
                break;
            }
            if (menuCursor == 669) {
                language = 0;
                loadTextTable(21510);
            } else if (menuCursor == 670) {
                language = 1;
                loadTextTable(21509);
            } else if (menuCursor == 671) {
                language = 2;
                loadTextTable(21512);
            } else if (menuCursor == 672) {
                language = 3;
                loadTextTable(21511);
            } else if (menuCursor == 673) {
                language = 4;
                loadTextTable(21513);
            }
            System.out.println("LANG : - " + language);
            shouldRefresh = false;
            // The choice returns to options screen 4 without a refresh.
            screenState = 4;
            break;
        }
        if (shouldRefresh)
            refreshScreen();
    }

    private void moveCursor() {
        boolean moveUp = isKeyPressed(1);
        boolean moveDown = isKeyPressed(6);

        if (moveDown) {
            if (!hasSupportEntry)
                if (menuCursor == 627 || menuCursor == 53) {
                    menuCursor++;
                    cursorPos++;
                }
            // Moving down past lastItem wraps to firstItem, and moving up past firstItem wraps to
            // lastItem.
            menuCursor = (menuCursor < lastItem) ? (short) (menuCursor + 1) : firstItem;
            cursorPos++;
        } else if (moveUp) {
            if (!hasSupportEntry)
                if (menuCursor == 629 || menuCursor == 55) {
                    menuCursor--;
                    cursorPos--;
                }
            menuCursor = (menuCursor > firstItem) ? (short) (menuCursor - 1) : lastItem;
            cursorPos--;
        }
        // Only the language screens map items 669 to 673 onto index 0 to 4. Elsewhere these fields
        // keep their values.
        if (screenState == -3 || screenState == 127)
            if (menuCursor == 669) {
                languageIndex = 0;
                selectIndex = 0;
                backIndex = 0;
            } else if (menuCursor == 670) {
                languageIndex = 1;
                selectIndex = 1;
                backIndex = 1;
            } else if (menuCursor == 671) {
                languageIndex = 2;
                selectIndex = 2;
                backIndex = 2;
            } else if (menuCursor == 672) {
                languageIndex = 3;
                selectIndex = 3;
                backIndex = 3;
            } else if (menuCursor == 673) {
                languageIndex = 4;
                selectIndex = 4;
                backIndex = 4;
            }
    }

    /**
     * Up wins when both keys are held. Only cursorPos changes, and cursor2 is left alone.
     */
    private void adjustTick() {
        boolean up = isKeyPressed(1);
        boolean down = isKeyPressed(6);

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
    private boolean isBelowLimit() {
        int value = 0;
        int maxValue = 0;
        int index;
        switch (index = titleTextId - 1) {
        case 0:
            value = healthPotions;
            maxValue = 9;
            break;
        case 1:
            value = energyPotions;
            maxValue = 9;
            break;
        case 3:
            value = comboCount;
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
            int i = shopCursor - 7;
            byte b = 0;
            if (gameState.slotIndex == 4 + i)
                b = gameState.loadedAmount;
            // A slot value of -1 counts as 0. titleId 9 reads slotValues[5] against
            // slotLimits[1][1].
            value = ((gameState.itemCounts[4 + (index - 7)] != -1)
                    ? gameState.itemCounts[4 + (index - 7)] + b
                    : 0);
            maxValue = LevelConstants.levelStats[index - 7][1];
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
        textBytes = null;
        textOffsets = null;
        // An id of -1 only clears the current table.
        if (id == -1)
            return;

        // Any read error is swallowed, and the fields keep whatever was filled before it, possibly
        // null.
        try {
            DataInputStream dataInputStream = openPackStream(id);
            // The first short is the string count. One extra slot holds the end offset of the last
            // string, so string k spans textOffsets[k] up to textOffsets[k+1].
            textOffsets = new char[dataInputStream.readShort() + 1];
            // The entry's size counts the leading count short plus one length short per string,
            // which is textOffsets.length shorts in all, so only the text bytes remain. An entry
            // of 50 bytes holding 3 strings gives textOffsets of length 4 and a 42-byte textBytes.
            textBytes = new byte[entrySizes[id & 1023] - (textOffsets.length << 1)];
            char offset = '\0';
            int j;
            for (j = 0; j < textOffsets.length - 1; ++j) {
                textOffsets[j] = offset;
                short length;
                if ((length = dataInputStream.readShort()) > 0) {
                    dataInputStream.readFully(textBytes, offset, length);
                }
                // Offsets are kept as chars, so the text of one table must stay within 65535 bytes
                // or the running offset wraps.
                offset += (char) length;
            }
            textOffsets[j] = offset;
            dataInputStream.close();
        } catch (Exception exception) {
        }
        // The pack tables are dropped after every load, failed or not, so the next lookup must
        // select and read its pack again.
        entrySizes = null;
        packData = null;
        loadedPack = -1;
        resourceCache = null;
    }

    static DataInputStream openPackStream(int id) {
        selectPack(id);
        int entry = id & 1023;
        // Entry i is a slice of the loaded pack data, starting at the summed size of the earlier
        // entries and running for entrySizes[i] bytes.
        return newStream(packData, sumSizes(entry), entrySizes[entry]);
    }

    private static void selectPack(int id) {
        int pack;
        // An id carries its pack number from bit 10 up and its entry index in the low 10 bits, so
        // id 2050 is entry 2 of pack 2. Pack 0, or the pack already loaded, skips reading.
        if ((pack = id >> 10) == 0 || pack == loadedPack)
            return;
        // The tables are cleared first so the previous pack's tables are never mixed with the new
        // one.
        readPackHeader(null);
        if (pack > 0) {
            try {
                StringBuffer stringBuffer;
                (stringBuffer = new StringBuffer(8)).setLength(0);
                stringBuffer.append('/');
                stringBuffer.append("RP");
                stringBuffer.append(pack);
                stringBuffer.append(".rp");
                // For pack 2 the path is "/RP2.rp", read from the class's resources.
                String path = stringBuffer.toString();
                DataInputStream dataInputStream;
                readPackHeader(dataInputStream = new DataInputStream(GameScreen.class.getResourceAsStream(path)));
                dataInputStream.close();
            } catch (Exception e) {
                System.out.println(" exception B " + e);
            }
        }
        loadedPack = pack;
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
            sum += entrySizes[count];
        }

        return sum;
    }

    /**
     * Passing null only clears the tables and marks no pack as loaded.
     */
    static boolean readPackHeader(DataInputStream dataInputStream) {
        entrySizes = null;
        resourceCache = null;
        packData = null;
        if (dataInputStream == null) {
            loadedPack = -1;
            return false;
        }
        // Any failure below returns false with some tables still null or only partly filled.
        loadedPack = 0;
        try {
            // The low bit of the first byte selects 2- or 4-byte size entries
            int widthOfTableElement = ((dataInputStream.read() & 1) + 1) << 1;
            // readChar is unsigned, so the count ranges from 0 to 65535.
            char entryCount = dataInputStream.readChar();
            // Read table
            byte[] buffer = new byte[entryCount * widthOfTableElement];
            dataInputStream.readFully(buffer);
            entrySizes = new int[entryCount];
            // Each size is assembled big-endian. With 2-byte entries, bytes 0x01 and 0x2C give
            // 300.
            for (int tableIndex = 0, bufferIndex = 0; tableIndex < entrySizes.length; ++tableIndex) {
                for (int j = widthOfTableElement - 1; j >= 0; --j)
                    entrySizes[tableIndex] |= (255 & buffer[bufferIndex++]) << (j << 3);
            }

            // Read index data
            resourceCache = new byte[entryCount];
            dataInputStream.readFully(resourceCache);

            // Read lookup bytes
            packData = new byte[dataInputStream.readInt()];
            dataInputStream.readFully(packData);
            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    private String readText(int index) {
        // index must be below the string count, because index + 1 is read as the end offset.
        char start = textOffsets[index];
        int len = textOffsets[index + 1] - start;
        if (textOffsets[0] != '\000') {
            len -= 2;
        }
        return decodeUtf8(textBytes, start, len);
    }

    // Decodes UTF-8 encoded bytes (up to three bytes per char) into a String.
    private static String decodeUtf8(byte[] data, int offset, int byteLen) {
        // Each char consumes at least one byte, so byteLen chars is always enough room.
        char[] chars = new char[byteLen];
        int i = 0, c = 0;
        // ASCII fast path; stops at the first byte above 0x7F and the general loop resumes from
        // that index.
        while (i < byteLen) {
            int b = data[offset + i] & 0xFF;
            if (b <= 0x7F) {
                chars[c++] = (char) b;
                i++;
            } else {
                break;
            }
        }
        while (i < byteLen) {
            int b = data[offset + i] & 0xFF;
            switch (b >> 4) {
                case 0: case 1: case 2: case 3:
                case 4: case 5: case 6: case 7:
                    chars[c++] = (char) b;
                    i++;
                    break;
                case 12: case 13:
                    // Two-byte form: e.g. C3 A9 gives ((0x03 << 6) | 0x29) = 0xE9.
                    chars[c++] = (char) (((b & 0x1F) << 6) | (data[offset + i + 1] & 0x3F));
                    i += 2;
                    break;
                case 14:
                    // Three bytes carry 4+6+6 = 16 bits, exactly one char.
                    chars[c++] = (char) (((b & 0x0F) << 12) | ((data[offset + i + 1] & 0x3F) << 6) | ((data[offset + i + 2] & 0x3F) << 0));
                    i += 3;
                    break;
                default:
                    i++;
                    break;
            }
        }
        return new String(chars, 0, c);
    }

    private void updatePlayer() {
        // The draw lists are refilled every tick.
        clearLists();
        if (playerState == 4) {
            return;
        }
        byte dir = getMoveDirection();
        if (isSliding) {
            // A slide goes on until the player lands against a blocking tile.
            move();
            if (isBlocked()) {
                playerX -= cosScaled(1024, slideAngle);
                playerY -= sinScaled(1024, slideAngle);
                isSliding = false;
                comboActive = true;
                land(false);
            }
        } else if (dir != -1) {
            if (playerAnim != dir || playerState != 1 && playerState != 14) {
                playerAnim = dir;
                playerState = (byte) (carryingObject ? 14 : 1);
                updateAnimation();
                updateLayerState();
            }
            comboActive = true;
            playerX += AttackTable.actionData[dir][0] << 8;
            playerY += AttackTable.actionData[dir][1] << 8;
            if (isBlocked()) {
                land(true);
            } else {
                comboActive = false;
                move();
            }
        } else if (playerState == 1 || playerState == 14) {
            playerState = (byte) (carryingObject ? 13 : 0);
            updateAnimation();
        }
        updateViewBounds();

        if (gameState.actionTimer > 0) {
            gameState.actionTimer--;
        } else if (isActionPressed(8)) {
            gameState.actionTimer = 10;
            attack();
        } else if (isActionPressed(12) && healthPotions > 0 && addHealth(50)) {
            // Action 12 drinks a health potion, as the low-health hint asks; the hint may then show
            // again.
            gameState.actionTimer = 10;
            healthPotions--;
            healthHintShown = false;
        }
    }

    // The player's feet (the lower 12 pixels of the 24 x 32 box) stand on tiles and units.
    private boolean isBlocked() {
        int x = playerX >> 8;
        int y = playerY >> 8;
        return isSolid(x + 2, y + 20) || isSolid(x + 21, y + 20) || isSolid(x + 2, y + 31) || isSolid(x + 21, y + 31) || !isAreaClear(x + 2, y + 20, 20, 12);
    }

    // Slots 0 to 3 strike the zone in front of the player, the gadgets 0 to 2 for energy; slots 4 to
    // 7 shoot from the clip and reload from the pool when it is empty.
    private void attack() {
        int slot = gameState.currentSlot;
        if (slot > 3) {
            if (gameState.loadedAmount > 0) {
                gameState.loadedAmount--;
                // A unit in the sight cone (updateViewBounds) is the target and the shot flies at
                // its centre; with none the shot goes straight ahead.
                int target = -1;
                for (int k = 0; k < gameState.dropCount && target == -1; k++) {
                    if (canReachTile(activeUnits[k])) {
                        target = activeUnits[k];
                    }
                }
                if (target != -1) {
                    aimX = level.units[target][2] + 12;
                    aimY = level.units[target][3] + 16;
                }
                queueAction(3 + slot, playerX >> 8, playerY >> 8, target == -1 ? 0 : 1, target);
            } else if (gameState.itemCounts[gameState.slotIndex] > 0) {
                gameState.hitDelay = 0;
                gameState.hitPending = 1;
            }
        } else if (slot == 3 || energy > 0) {
            if (slot < 3) {
                reduceEnergy(10);
            }
            damageUnitsAt(-1, (getAdjustedX() >> 8) + AttackTable.hitBoxTable[playerAnim][4], (playerY >> 8) + AttackTable.hitBoxTable[playerAnim][5],
                    AttackTable.hitBoxTable[playerAnim][6], AttackTable.hitBoxTable[playerAnim][7], 3 + slot);
        }
    }

    private void updateObjects() {
        clearUnitLists();
        for (int i = 0; i < gameState.objectCount && level.units[i] != null; i++) {
            short[] u = level.units[i];
            if (u[4] == 32) {
                continue;
            }
            if (overlapsView(u[2], u[3], 24, 32)) {
                addVisibleUnit((byte) i);
                addObject(u[2], u[3], ActionConstants.typeFrames[u[0]], 75 + i, 0, 0, 1);
            }
            if (u[4] != 0 && gameState.dropCount < 30) {
                addActiveUnit((byte) i);
                updateUnit(i, u);
            }
        }

        // Actors: pickups are taken by walking over them, the others wait on their condition while the
        // player stands at them.
        visibleCellCount = 0;
        int px = playerX >> 8;
        int py = playerY >> 8;
        for (int i = 0; i < cellCount; i++) {
            short[] c = cells[i];
            if (c[0] == -1) {
                continue;
            }
            boolean touching = rectsOverlap(c[0], c[1], 16, 16, px, py, 24, 32);
            if (touching && c[3] == 0) {
                pickUp(c);
                c[0] = -1;
                continue;
            }
            if (touching && c[3] == 16 && c[2] != 5) {
                updateActorState(i);
            }
            if (visibleCellCount < cellOrder.length && overlapsView(c[0], c[1], 16, 16)) {
                cellOrder[visibleCellCount++] = (short) i;
            }
        }

        // Level commands run once, when the player reaches their 16 x 16 square.
        for (int i = 0; i < commandCount; i++) {
            int[] c = levelCommands[i];
            if (c[1] != -1 && rectsOverlap(c[2], c[3], 16, 16, px, py, 24, 32)) {
                runCommand(c);
                c[1] = -1;
            }
        }

        updateCommands();
    }

    // Units face and walk toward a player within 100 pixels and strike within 28, every 40 ticks; a
    // hit, stun or turn lasts 30 ticks.
    private void updateUnit(int i, short[] u) {
        u[1]++;
        if (u[4] != -1) {
            if (u[1] > 30) {
                level.setUnitState(i, -1);
                u[1] = 0;
            }
            return;
        }
        if (u[1] == 1) {
            setAnimation(75 + i, level.getUnitSprite(i), 4 + u[16] + Grid.frameOffset());
        }
        int dx = (playerX >> 8) - u[2];
        int dy = (playerY >> 8) - u[3];
        int d = Grid.distance(u[2], u[3], playerX >> 8, playerY >> 8);
        if (d > 100 || playerState == 4 || !gameState.ready) {
            return;
        }
        short facing = (short) (Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? 1 : 3) : (dy > 0 ? 2 : 0));
        if (facing != u[16]) {
            u[16] = facing;
            setAnimation(75 + i, level.getUnitSprite(i), 4 + facing + Grid.frameOffset());
        }
        if (d > 28) {
            int x = u[2] + (dx > 0 ? 1 : dx < 0 ? -1 : 0);
            int y = u[3] + (dy > 0 ? 1 : dy < 0 ? -1 : 0);
            if (!isSolid(x + 12, y + 28)) {
                u[2] = (short) x;
                u[3] = (short) y;
            }
        } else if (u[1] % 40 == 0) {
            triggerAction(10, i);
        }
    }

    // Band 30 is money (the actor's value), 1 and 2 are health and energy potions, 0 is health, 20
    // is slot 3, 24 and 7 to 16 are ammunition for the gun pools, 51 is a gem (records 269 and 270):
    // it counts as found and adds its value to the points, at most 640.
    private void pickUp(short[] c) {
        int band = c[4];
        if (band == 30) {
            if (gameState.displayedCount == -1) {
                gameState.displayedCount = coins;
            }
            addCoins(c[9]);
        } else if (band == 1) {
            healthPotions++;
        } else if (band == 2) {
            energyPotions++;
        } else if (band == 0) {
            addHealth(25);
        } else if (band == 20) {
            gameState.unlocked[3] = true;
        } else if (band == 24 || band >= 7 && band <= 16) {
            int pool = band == 24 ? 4 : 4 + band - 7;
            gameState.unlocked[4 + (pool - 4) / 3] = true;
            gameState.itemCounts[pool] = (short) Math.min(gameState.itemCounts[pool] + Math.max(c[9], 12), LevelConstants.levelStats[pool - 4][1]);
        } else if (band == 51) {
            gemsFound++;
            score = (short) Math.min(score + c[6], 640);
        }
    }

    // Command kinds: 0 shows dialog (title a, text b), 1 the info page a (112) before the screen it
    // leads to, for actor b, 2 the message page with title a and text b (119), 3 screen a.
    private void runCommand(int[] c) {
        switch (c[4]) {
            case 0:
                queueMessage(c[0], c[1]);
                return;
            case 1:
                gameState.resultIndex = gameState.nextMode = c[0];
                actionCell = (short) c[1];
                screenState = 112;
                break;
            case 2:
                gameState.resultTitle = (short) c[0];
                gameState.resultIndex = c[1];
                screenState = 119;
                break;
            case 3:
                screenState = (byte) c[0];
                break;
        }
        refreshMenu();
    }

    // Commands in flight: shots move and hit the first unit or wall in their way; the area attack
    // (-2) strikes once; effects (18, 28, 29) show until their animation has played.
    private void updateCommands() {
        for (int slot = 0; slot < 16; slot++) {
            int[] e = commandSlots[slot];
            int kind = e[0];
            if (kind == 0) {
                continue;
            }
            if (kind == -2) {
                damageUnitsAt(-2, e[2], e[3], e[1], e[9], e[5]);
                releaseCommand(slot);
            } else if (kind == 18 || kind == 28 || kind == 29) {
                addBullet(e[2] >> 8, e[3] >> 8, 6, e[1], 0, 0, 1);
                if (isAnimationDone(e[1], tickCount)) {
                    releaseCommand(slot);
                }
            } else {
                int x = e[2] >> 8;
                int y = e[3] >> 8;
                e[2] += e[4];
                e[3] += e[5];
                int nx = e[2] >> 8;
                int ny = e[3] >> 8;
                // The box covers the whole step, and the wall test samples it, so a fast shot
                // passes over neither a unit nor a wall.
                int bx = Math.min(x, nx);
                int by = Math.min(y, ny);
                int bw = Math.abs(nx - x) + 4;
                int bh = Math.abs(ny - y) + 4;
                boolean wall = false;
                for (int k = 1; k <= 6; k++) {
                    wall |= isSolid(x + (nx - x) * k / 6, y + (ny - y) * k / 6);
                }
                if (hitsUnit(bx, by, bw, bh)) {
                    damageUnitsAt(-1, bx, by, bw, bh, kind);
                    releaseCommand(slot);
                } else if (wall || !overlapsView(nx, ny, 4, 4)) {
                    releaseCommand(slot);
                } else {
                    addBullet(nx, ny, 6, 9216, 0, 0, 0);
                }
            }
        }
    }

    private boolean hitsUnit(int x, int y, int w, int h) {
        for (int k = 0; k < gameState.dropCount; k++) {
            short[] u = level.units[activeUnits[k]];
            if (rectsOverlap(u[2], u[3], 24, 32, x, y, w, h)) {
                return true;
            }
        }
        return false;
    }

    private void clearSlot(int slot) {
        deleteRecord(slot);
        deleteRecord(4 + slot);
    }
}
