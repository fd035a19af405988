public final class GameState {
    private GameScreen screen;

    // Weapon and item slots; pool indices 4..13 belong to the slots above 3.
    public byte currentSlot = 0;
    public byte lastSlot = -1;
    public byte slotIndex = 0;
    public byte selectedSlot = 0;
    public byte bonusItemIndex = -1;
    public byte loadedAmount = 0;
    public short[] itemCounts = new short[14];
    public int pendingCount = 0;
    public boolean[] unlocked = new boolean[8];
    public boolean[] upgrades = new boolean[17];
    public byte upgradeLevel = 0;
    public short coinsBeforePurchase = 0;

    // Health and hits
    public short health = 100;
    public boolean invulnerable = false;
    public int invulnerableTimer = 0;
    public int cooldownTicks = 0;
    public int protectedUnit = -1;
    public int hitPending = 0;
    public int hitDelay = 0;
    public int shakeTicks = 0;
    public int weaponMode = 0;
    public int weaponCharge = 0;
    public boolean lockedOut = false;
    private int deathTicks = 0;

    // Notices, HUD message, dialog
    public int noticeId = -1;
    public int messageTimer = 0;
    public int messageId = 0;
    public int messageValue = 0;
    public int messageParam = -1;
    public int dialogId = -1;
    public int dialogTicks = 0;
    public int queueDelay = 0;
    public int noticeTimer = 0;
    public boolean showHint = false;
    public int displayedCount = -1;
    public byte[] seenMessages = new byte[128];
    public int[] savedIds = new int[10];
    public boolean pendingEvent = false;

    // Camera
    public short targetScrollX = 0;
    public short targetScrollY = 0;
    public short scrollX = 0;
    public short scrollY = 0;
    public boolean aimLocked = false;
    public int cameraRule = -1;
    public short boundX = 0;
    public short boundY = 0;

    // Level lists and counters
    public int objectCount = 0;
    public int slotCount = 0;
    public int dropCount = 0;
    public int unitCount = 0;
    public short[] unitIndices = new short[76];
    public int intCount = 0;
    public int[] intBuffer = new int[76];
    public int targetId = -1;
    public int lastTargetId = -1;
    public short selectedUnit = -1;
    public short nearestSlot = -1;
    public short[][] gates = new short[24][7];
    public short[][] spawnPoints = new short[8][3];
    public byte exitId = -1;
    public int markedActor = -1;
    public int activeCell = -1;
    public int hitUnit = -1;
    public int stepCount = 0;
    public int targetIndex = -1;
    public int lastTarget = -1;
    public int selectedObject = -1;
    public int actionTimer = 0;
    public int comboCount = 0;
    public int pendingAction = 0;
    public int tickCount = 0;
    public boolean busy = false;
    public int effectId = -1;
    public int effectTimer = 0;
    public int phase = 0;
    public boolean[] directionFlags = new boolean[4];

    // Game flow, menus, save
    public boolean fromSave = false;
    // Written false by every menu entry that starts a game (new, continue, load, chapter select);
    // set again once that game has started, so later level loads continue it.
    public boolean startNew = false;
    public int selectedIndex = 0;
    public boolean restart = false;
    public boolean ready = false;
    public boolean active = false;
    public int lastPhase = -1;
    public int menuMode = 0;
    public int pageStep = 0;
    public int pageTick = 0;
    public int soundCount = 0;
    public int animProgress = 0;
    public int selectionTimer = 0;
    public int timer = 0;
    public int replayTime = 0;
    public int stateTimer = 0;
    public int stage = 0;
    public int resultIndex = 0;
    public short resultTitle = 0;
    public int nextMode = 0;
    public String pendingName = "";
    public byte bonusLevel = 0;
    public boolean modeOneFlag = false;
    public boolean modeTwoFirstFlag = false;
    public boolean modeTwoSecondFlag = false;
    public boolean savedFlag = false;
    public byte sceneStep = 0;
    public byte savedMode = 0;
    // Array lengths fix the save record layout (GameScreen.transferState).
    public boolean[] statusFlags = new boolean[8];
    public boolean[] optionFlags = new boolean[4];

    public static int trackedFirst;
    public static int trackedSecond;
    public static int trackedThird;
    public static int extraFirst;
    public static int extraSecond;
    public static int extraThird;
    public static int resultCode;
    public static int lastSlotId;
    public static int lastAction;

    public GameState(GameScreen screen) {
        this.screen = screen;
        screen.textLines = new int[10][3];
        clearSavedIds();
    }

    public void tickMovement() {
        screen.stepScrollTowardTarget();
    }

    public void tickHealth() {
        if (deathTicks > 0 && --deathTicks == 0) {
            screen.refreshMenu();
            screen.screenState = 70;
        }
    }

    public void tickCombat() {
        // The clip belongs to this pool index until a gun change hands it back (collectBonus).
        if (slotIndex > 3) bonusItemIndex = slotIndex;
        // Actions 9 and 10 open the wheel of slots 0..2 (62) and of slots 3..7 (63), when one of
        // its slots is unlocked: the wheel's search never ends otherwise. It opens on the slot last
        // chosen in its range (selectedSlot, lastSlot), or on its first unlocked one.
        boolean gadgets = screen.isActionPressed(9) && firstUnlocked(0, 2) != -1;
        if (screen.playerState != 4 && (gadgets || screen.isActionPressed(10) && firstUnlocked(3, 7) != -1)) {
            screen.screenState = (byte) (gadgets ? 62 : 63);
            screen.maxLevelReached = currentSlot;
            byte slot = gadgets ? selectedSlot : lastSlot;
            currentSlot = slot >= (gadgets ? 0 : 3) && unlocked[slot] ? slot : (byte) (gadgets ? firstUnlocked(0, 2) : firstUnlocked(3, 7));
            animProgress = 0;
            selectionTimer = 300;
            screen.refreshMenu();
        }
    }

    private int firstUnlocked(int first, int last) {
        for (int i = first; i <= last; i++) {
            if (unlocked[i]) return i;
        }
        return -1;
    }

    public void tickCooldowns() {
        // The player flashes after a hit: its sprite, queued last, is left out on every other frame.
        if (invulnerable && invulnerableTimer % 2 == 1) screen.drawCount--;
    }

    public void tickAnimation() {
    }

    public void tickEffects() {
        if (effectTimer > 0) effectTimer--;
    }

    public void tickTimers() {
        timer++;
        replayTime++;
        stateTimer++;
    }

    public void showMenu() {
        dialogTicks = 0;
    }

    public void hideMenu() {
        if (screen.prevScreenState == 49) {
            // The dialog queue starts empty on every level: a -1 in column 0 ends it.
            for (int i = 0; i < 10; i++) screen.textLines[i][0] = -1;
            screen.itemIds = new short[120];
            screen.highlightIndex = -1;
            if (!startNew) {
                startNew = true;
                currentSlot = selectedSlot = slotIndex = 0;
                lastSlot = bonusItemIndex = -1;
                clearSavedIds();
                if (fromSave) {
                    screen.transferState((byte) 0, selectedIndex);
                } else {
                    unlocked = new boolean[8];
                    for (int i = 0; i < 4; i++) unlocked[i] = true;
                    upgrades = new boolean[17];
                    itemCounts = new short[14];
                    statusFlags = new boolean[8];
                    optionFlags = new boolean[4];
                    health = 100;
                    screen.maxHealth = screen.maxEnergy = screen.energy = 100;
                    screen.coins = screen.score = 0;
                    screen.healthPotions = screen.energyPotions = 0;
                }
                // A save stores the clip inside its pool count.
                loadedAmount = 0;
            }
            // Only a save brings a checkpoint; a level entered otherwise starts without one, with its
            // drop-in intro (92).
            if (!fromSave) {
                screen.checkpointCell = -1;
                screen.screenState = 92;
            }
            fromSave = false;
            reset();
        }
        ready = true;
        lastPhase = screen.mode;
    }

    public void onPlayerDeath() {
        deathTicks = 40;
    }

    public void reset() {
        invulnerable = false;
        invulnerableTimer = 0;
        hitPending = 0;
        shakeTicks = 0;
        cooldownTicks = 0;
        deathTicks = 0;
        noticeId = -1;
        displayedCount = -1;
        messageTimer = 0;
        screen.playerState = 0;
        screen.startLevel();
        ready = true;
    }

    public void triggerEvent() {
        // Closing the first mode-1 dialog starts the tutorial at step 1.
        pendingEvent = false;
        if (screen.scrollTarget == 0) screen.scrollTarget = 1;
        screen.updateNextAction();
    }

    public void addMessage(int id) {
        for (int i = 0; i < savedIds.length; i++) {
            if (savedIds[i] == id) return;
            if (savedIds[i] == -1) {
                savedIds[i] = id;
                return;
            }
        }
    }

    public void removeMessage(int id) {
        int n = 0;
        for (int i = 0; i < savedIds.length; i++) {
            if (savedIds[i] != id) savedIds[n++] = savedIds[i];
        }
        while (n < savedIds.length) savedIds[n++] = -1;
    }

    public boolean applyUpgrade(int item, short amount) {
        if (item == 0) {
            screen.healthPotions++;
        } else if (item == 1) {
            screen.energyPotions++;
        } else if (item >= 7) {
            // Fills the reserve to its limit, the clip loaded from it included.
            int row = item - 7;
            itemCounts[4 + row] = (short) (LevelConstants.levelStats[row][1] - (slotIndex == 4 + row ? loadedAmount : 0));
        } else {
            return false;
        }
        return true;
    }

    private void clearSavedIds() {
        for (int i = 0; i < savedIds.length; i++) savedIds[i] = -1;
    }
}
