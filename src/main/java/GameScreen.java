import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends BaseCanvas implements ActionConstants, Drawable, AttackTable, Renderable, Actionable, LevelConstants {
    public GameState gameState;
    public int frameInterval = 20;
    public byte menuIndex = 0;
    public byte menuOffset = 0;
    public TextBox textBox;
    public Image titleImage;
    public Image logoImage;
    public Image splashImage;
    public Sprite[] sprites;
    public byte screenState = -3;
    public byte prevScreenState = screenState;
    public byte subState = 0;
    public byte subStep = 0;
    public Random random;
    public short frameTimer = 0;
    public short blinkTimer = 0;
    public short loadTicks = 0;
    public int cursorPos = 0;
    public int scrollPos = 0;
    public int menuCount;
    /**
     * Index 0 is the underscore, so letters occupy indexes 1 to 26.
     */
    public String alphabet = "_ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    public StringBuffer nameBuffer;
    public Sprite[] fontSprites;
    public Image background;
    public String[] labels;
    public byte[] actionKeys;
    public byte langIndex = 0;
    public int textX;
    public int textY;
    public boolean running = true;
    public int lineCount;
    public boolean finished;
    public byte dialogType;
    public byte dialogLine;
    public byte dialogPage;
    public int[][] textLines;
    public int textLength = 0;
    public byte textSpeed = 0;
    public Grid level;
    public InfoPanel overlay;
    public byte soundLevel = 50;
    public byte soundState = 0;
    public Sprite[] iconSprites;
    public Sprite[] hudSprites;
    public boolean confit;
    public int savedCursor = 0;
    public int viewIndex;
    public boolean menuOpen;
    public boolean menuClosed;
    public int delayedAction = -1;
    public byte actionStep;
    public short actionTimer;
    public int effectTimer;
    public int exitType;
    public int exitX;
    public int exitY;
    public int[][] spawnPoints;
    public int[][] pathPoints;
    public int mapWidth;
    public int mapHeight;
    public int mapLayer;
    public boolean scrollLocked;
    public boolean scrollDone;
    public int scrollSpeed;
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
    public static int loadCounter = 0;
    public String supportEntry = "";
    public String supportKey = "";
    public boolean hasSupportEntry = false;
    public int currentTick = 0;
    public static int frameTotal;
    public boolean found = false;
    public int soundId = 0;
    public boolean soundOn = false;
    public short musicId = -1;
    public boolean musicOn = false;
    public int vibrateTime;
    public int vibrateStart;
    public int[] softKeys = new int[4];
    public byte layerIndex = 4;
    public byte lastAnim = -1;
    public byte shakeStep = 0;
    public short shakeX = 0;
    public short shakeY = 0;
    public int[] tileData;
    public short tileCount = 0;
    public short[] tileIds;
    public byte tileLayer = 0;
    public int[] objectData = new int[105];
    public int[] particleData = new int[350];
    public Sprite[][] frames;
    public Sprite[] enemySprites;
    public Sprite[] itemSprites;
    public Sprite[] effectSprites;
    public int targetIndex = -1;
    public int playerX = 0;
    public int playerY = 0;
    public byte playerAnim = 0;
    public byte playerState = 0;
    public int stateTimer = 0;
    public byte attackType = 0;
    public short markerX = -1;
    public short markerY = -1;
    public short markerId = -1;
    public short groundY = 155;
    public byte jumpStep = 0;
    public boolean isStunned = false;
    public byte weaponIndex = -1;
    public boolean weaponDrawn = false;
    public int hitX = 0;
    public int hitY = 0;
    public int hitW = 0;
    public int hitH = 0;
    public byte healthPotions = 0;
    public byte energyPotions = 0;
    public boolean showHud = true;
    public short energy = 0;
    public byte maxLevelReached = 0;
    public boolean levelUnlocked = false;
    public byte[] levelScores = new byte[15];
    public byte levelIndex = 0;
    public short score = 0;
    public short coins = 0;
    public short maxHealth = 100;
    public short maxEnergy = 100;
    public byte comboCount = 0;
    public short comboTimer = -1;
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
    public int carryX = 0;
    public int carryY = 0;
    public boolean throwing = false;
    public boolean dropping = false;
    public short throwTimer = 0;
    public byte throwDir = 0;
    public short activeIndex = -1;
    public int throwX = 0;
    public int throwY = 0;
    public short objectCount = 0;
    public short chestCount = 0;
    public short doorCount = 0;
    public short switchCount = 0;
    public byte objectType = 0;
    public short objectX = 0;
    public short objectY = 0;
    public short[][] cells;
    public short cellCount = 0;
    public short[] cellOrder;
    public byte cellLayer;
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
    public short npcTalking = -1;
    public byte npcIndex = 0;
    public int npcTimer = 0;
    public int[][] npcData = null;
    public int npcCount = 0;
    public int mode = 1;
    public int fallSpeed = 45;
    public int viewX;
    public int viewY;
    public Graphics graphics;
    public boolean repaintAll = false;
    public byte keyCode;
    public byte keyRepeat;
    public int touchX;
    public int touchY;
    public MessageBox messageBox;
    public int messageBoxTimer;
    public short[] blockListA;
    public short[] blockListB;
    public short[] blockListC;
    public short[] blockListD;
    public byte blockCountA = 0;
    public byte blockCountB = 0;
    public byte blockCountC = 0;
    public byte blockCountD = 0;
    public short bridgeState = 0;
    public int waveTimer = 0;
    public int waveIndex = 0;
    public int waveCount = 0;
    public int spawnTimer = 0;
    public int spawnIndex = 0;
    public int spawnCount = 0;
    public byte enemyType = 0;
    public int[][] enemyData;
    public byte enemyCount;
    public int[] enemyHealth;
    public byte[] enemyFlags;
    public byte[] activeSlots;
    public int bossX = 0;
    public int bossY = 0;
    public int bossHealth = 0;
    public int bossState = 0;
    public short bossTimer = 0;
    public short bossPhase = 0;
    public short bossAttack = 0;
    public int arrowX;
    public int arrowY;
    public byte arrowDir;
    public static byte maxArrows = 15;
    public int arrowCount = 0;
    public String messageText = null;
    public int[] messageColors;
    public int[][] messageLines;
    public int messageX = 0;
    public int messageY = 0;
    public int messageWidth = 0;
    public int messageHeight = 0;
    public int messageTimer = 0;
    public int messageScroll = 0;
    public int messagePage = 0;
    public int messageLength = 0;
    public short hintIndex = 0;
    public short hintTimer = 0;
    public int[][] explosions = new int[30][4];
    public byte explosionCount = 0;
    public int[] flashColors;
    public int flashTimer;
    public byte tutorialStep = 0;
    public byte tutorialIndex = -1;
    public byte tutorialPage = 0;
    public short creditsY = 0;
    public short creditsLine = 0;
    public short creditsTimer = 0;
    public short creditsSpeed = 0;
    public short creditsCount = 0;
    public short lastEventA = -1;
    public short lastEventB = -1;
    public byte menuRows = 5;
    public byte menuColumns = 10;
    public byte[] menuData = null;
    public boolean menuEnabled = true;
    public short menuTimer = 0;
    public byte menuSelection = 0;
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
    private byte[] buffer;
    private char[] chars;
    public static int[] palette;
    public static byte[] resourceData;
    public static int resourceIndex = -1;
    public static byte[] resourceCache;

    public GameScreen(MIDlet midlet) {
        super(midlet);
        gameState = new GameState(this);
    }

    public final void onHideEvent(int i) {
        if (i == 1 && screenState == 50 && gameState.ready) screenState = 51;

        if (i == 3) {
            // With confit set, state is transferred only when record 3 is absent; otherwise it is
            // always transferred. The 100 ms pause comes before the base handler runs.
            if (confit) {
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
            if (supportEntry != "") {
                System.out.println("Entry is Present");
                hasSupportEntry = true;
            }
            initMenu();
            // Initialisation order: the menu is set up before the sprites load, and the Grid and
            // InfoPanel get this screen only after the state and limits are set.
            loadTicks = 0;
            sprites = ImageLoader.loadSprites(1029);

            setupState();
            this.setTickLimit(21510);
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
            if (confit) {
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
        if (gameState.ready && this.isKeyHeld((byte) 29)) {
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
            this.playSound(8 + gameState.soundCount++, 9216, 0);
            cells[activeIndex][2] = 1;
            carryingObject = false;
            updateAnimation();
            resetFlags();
        }

        gameState.tickEffects();
        updateObjects();
        updateView2();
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
                int delta = LevelConstants.levelStats[gameState.slotIndex - 4][0] + 0 - gameState.bonusLeft;

                if (gameState.pool[gameState.slotIndex] > LevelConstants.levelStats[gameState.slotIndex - 4][0] + 0) {
                    gameState.bonusLeft = (byte) (LevelConstants.levelStats[gameState.slotIndex - 4][0] + 0);
                } else {
                    if (delta > gameState.pool[gameState.slotIndex]) delta = gameState.pool[gameState.slotIndex];
                    gameState.bonusLeft = (byte) (delta + gameState.bonusLeft);
                }

                gameState.pool[gameState.slotIndex] -= delta;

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
                gameState.nextAction = delayedAction;
                startTime = 0L;
            }
        }

        // Hints start only when no other action is queued, and each shows once until its flag is
        // cleared. Health is checked first, below 21; energy comes next, below 26.
        if (gameState.nextAction == -1) {
            if (!healthHintShown && gameState.health < 21 && healthPotions > 0) {
                gameState.nextAction = 94;
                healthHintShown = true;
            } else if (!energyHintShown && energy < 26 && energyPotions > 0 && gameState.currentSlot <= 2 && !gameState.lockedOut && gameState.hitPending == 0) {
                gameState.nextAction = 105;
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
                    updateState();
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

                if (gameState.animProgress > 70 && (gameState.lives <= 0 || this.isKeyHeld((byte) 27))) {
                    gameState.pageStep = 0;
                    gameState.pageTick = 0;

                    setCurrentSlot(gameState.currentSlot);

                    if (screenState == 63 && maxLevelReached > 3 && maxLevelReached != gameState.currentSlot) {
                        collectBonus();
                    }

                    if (gameState.slotIndex > 3) {
                        // Same top-up as in updateMapScreen. It only runs for slots whose index is
                        // above 3, since levelStats is indexed from slotIndex 4.
                        int delta = LevelConstants.levelStats[gameState.slotIndex - 4][0] + 0 - gameState.bonusLeft;
                        if (gameState.pool[gameState.slotIndex] > LevelConstants.levelStats[gameState.slotIndex - 4][0] + 0) {
                            gameState.bonusLeft = (byte) (LevelConstants.levelStats[gameState.slotIndex - 4][0] + 0);
                        } else {
                            if (delta > gameState.pool[gameState.slotIndex]) delta = gameState.pool[gameState.slotIndex];
                            gameState.bonusLeft = (byte) (delta + gameState.bonusLeft);
                        }
                        gameState.pool[gameState.slotIndex] -= delta;
                    }

                    resetFlags();
                    updateAnimation();

                    loadImages();

                    screenState = 50;
                }

                // The clamp back to 70 means every later tick passes 70 again. Lives then drop by
                // one per tick until the exit check above fires on zero lives or key 27.
                if (gameState.animProgress > 70) {
                    lastEventA = 39;
                    gameState.animProgress = 70;
                    gameState.lives--;
                    handleInput2();
                } else {
                    lastEventA = -1;
                }

                break;
            }
            case 73:
            case 74:
            case 88:
            case 89: {
                handleInput2();
                break;
            }
            default:
                break;
        }

        updateState2();

        if (screenState == 50) {

            found = true;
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
                if (gameState.owned[i]) {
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
                if (gameState.owned[i]) {
                    nextFound = true;
                    found = true;
                    nextSlot = (byte) i;
                    break;
                }
            }

            if (!nextFound) {
                for (int i = minSlot; i < gameState.currentSlot; i++) {
                    if (gameState.owned[i]) {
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
            pressed = this.isKeyHeld((byte) 8);
        }
        return pressed;
    }

    public final void updateNpcPosition() {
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
            if (AttackTable.actionData[playerAnim][2] == 3 && gameState.aimY != AttackTable.actionData[2][5] || (AttackTable.actionData[playerAnim][2] == 0 || AttackTable.actionData[playerAnim][2] == 1) && gameState.aimY == AttackTable.actionData[3][5]) {
                layerIndex = 7;
            }
        } else if (layerIndex == 7 && AttackTable.actionData[playerAnim][2] == 2) {
            layerIndex = 4;
        }

        if (!gameState.aimLocked) {
            gameState.aimX = (short) AttackTable.actionData[playerAnim][4];
            gameState.aimY = (short) AttackTable.actionData[playerAnim][5];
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
            byte idx = activeSlots[i];
            // Only entries of type 12 and above with a nonzero field 4 can block. Each is tested
            // against both its frame bounds (frame id 75+idx) and its anchor point. With no active
            // slots the area counts as clear.
            if (level.entries[idx][0] >= 12 && level.entries[idx][4] != 0) {
                int[] bounds = new int[4];
                this.getFrameBoundsAt(frames[ActionConstants.typeFrames[level.entries[idx][0]]], 75 + idx, level.entries[idx][2], level.entries[idx][3], 0, bounds);

                if (rectsOverlap(bounds[0], bounds[1], bounds[2], bounds[3], x, y, w, h) || isInsideRect(level.entries[idx][2], level.entries[idx][3], x, y, w, h)) {
                    return false;
                }
            }
        }

        return true;
    }

    public final boolean hasNearbyTarget() {
        boolean found = false;

        for (byte i = 0; i < gameState.slotCount; i++) {
            byte idx = activeSlots[i];
            if (level.entries[idx][4] != 0) {
                // The target zone is 15x10 just above the entry's anchor; the player zone comes
                // from columns 4 to 7 of hitBoxTable. The first hit ends the search, and
                // nearestSlot is recorded only for entry types below 12.
                if (rectsOverlap(level.entries[idx][2] + 0, level.entries[idx][3] - 10, 15, 10, (this.getAdjustedX() >> 8) + AttackTable.hitBoxTable[playerAnim][4], (playerY >> 8) + AttackTable.hitBoxTable[playerAnim][5], AttackTable.hitBoxTable[playerAnim][6], AttackTable.hitBoxTable[playerAnim][7])) {
                    found = true;
                    if (level.entries[idx][0] < 12) gameState.nearestSlot = idx;
                }

                if (found) return found;
            }
        }

        return found;
    }

    public final byte getMoveDirection() {
        boolean c1 = isActionPressed(0);
        boolean c2 = this.isActionPressed(2);
        boolean c3 = this.isActionPressed(3);
        boolean c4 = this.isActionPressed(1);

        boolean diag = false;
        if (!c1 && this.isActionPressed(4)) {
            diag = true;
            c1 = true;
        }
        if (!c4 && this.isActionPressed(5)) {
            diag = true;
            c4 = true;
        }
        if (!c2 && this.isActionPressed(6)) {
            diag = true;
            c2 = true;
        }
        if (!c3 && this.isActionPressed(7)) {
            diag = true;
            c3 = true;
        }

        if (isGrappling && (c1 || c4)) {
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

        // Stun and grapple remove the vertical inputs only; the horizontal inputs c2 and c3 still
        // pass unless blockVertical is set.
        if (isStunned || isGrappling) c4 = c1 = false;
        if (blockVertical) c2 = c3 = false;

        int dir = -1;

        // Inputs are ranked c1, c4, c2, c3, so only one of them decides the result. Diagonal keys
        // 4 to 7 stand in for the main keys, and they make the result depend on the facing column
        // of the current animation. When nothing is pressed the result is -1. active2 blocks c1
        // only.
        if (c1 && !active2) {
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

        } else if (c4) {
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

        } else if (c2) {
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
        } else if (c3) {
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

    public final void addAmmo(int amount) {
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

        if (hasFlag(13)) {
            hitEnemy(param, 17);
            // A second hit of 1 lands only when the roll is divisible by 23.
            if (level.entries[param][5] > 0 && randomRange(0, 2000) % 23 == 0) {
                hitEnemy(param, 1);
            }
        }

        takeDamage(action);
    }
}
