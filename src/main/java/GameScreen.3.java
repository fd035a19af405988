import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements ActionConstants,
		Drawable, LevelConstants, DisplayConstants, ControlConstants,
		ResourceIds {

	/* GameState */
	public GameState gameState;

	public int timerStep = 20;

	public byte subState = 0;

	public Image imgAttack;

	public Image imgDefend;

	public Sprite[] entityData;

	public byte screenState = -3;

	public byte menuIndex = 0;

	public short selectedItem = 0;

	public short PHASES = 0;

	public int frameCounter = 0;

	/**
	 * Index 0 is '_', then A–Z: 27 characters.
	 */
	public String alphabet = "_ABCDEFGHIJKLMNOPQRSTUVWXYZ";

	public Sprite[] overlayData;

	public Image background;

	public String[] labels;

	public byte[] actionKeys;

	public boolean enabled = true;

	public int score = 0;

	/* Map */
	public Grid lv;

	public byte subMode = 0;

	public Sprite[] enemyData;

	public Sprite[] itemData;

	public boolean ready;

	public int delay = 0;

	public int baseX;

	public boolean loaded;

	public boolean chargeActive;

	public int selection = -1;

	public byte animFrame;

	public short saveX;

	public int orientation;

	public int phase;

	public int action;

	public long startTime;

	public long elapsedTime;

	public int markerIndex = -1;

	public int blink = 0;

	public String message;

	public boolean hasMessage;

	public boolean finished;

	/**
	 * Static, so shared by every instance; applyFacing compares it with loadedFacing.
	 */
	public static int facing = 0;

	public String statusText = "";

	public static int sessionCount;

	public boolean locked = false;

	public int[] heights;

	public short[] frameDurations;

	public byte count = 0;

	public Sprite[][] sp;

	public Sprite[] dropData;

	public Sprite[] terrainSprites;

	public Sprite[] buildingSprites;

	/**
	 * −1 matches no facing, so the first applyFacing call always loads.
	 */
	public int loadedFacing = -1;

	/* Player */
	public int playerX = 0;

	public int playerY = 0;

	public byte playerState = 0;

	public short actionId = -1;

	public short limit = 155;

	public int centerX = 0;

	public int centerY = 0;

	public int cameraX = 0;

	public int cameraY = 0;

	public short gems = 0;

	public short coins = 0;

	public int hoverIndex = -1;

	public boolean active = false;

	public boolean engaged = false;

	public boolean blocked = false;

	public int anim = 0;

	public int animCount = 0;

	public boolean hasTarget = false;

	public boolean isArmed = false;

	public short markTimer = 0;

	public byte mark = 0;

	public short activeIndex = -1;

	/* Angle windows used by isInView */
	public short minA = 0;

	public short maxA = 0;

	public short minB = 0;

	public short maxB = 0;

	public short[][] cells;

	public int currentDifficulty = 1;

	public int stage = 1;

	public byte actionStep = 0;

	public int mode = 1;

	public int[][] commandSlots;

	public short selectedLevel = 0;

	public short displayError = 0;

	public byte dismissTick = 0;

	// Orders the draw list by the value stored after each entry in heights
	private void sortByHeight() {
		// Exchange sort over the first count entries only, ascending by key, smallest first. Equal
		// keys are not swapped, but the original order of ties is not kept. count must stay within
		// frameDurations (75 after initData), and every entry + 1 must index into heights.
		int i = 0;
		for (byte t = 0; t < count; t++) {
			for (i = t + 1; i < count; i++) {
				if (heights[frameDurations[t] + 1] > heights[frameDurations[i] + 1]) {
					short swap = frameDurations[t];
					frameDurations[t] = frameDurations[i];
					frameDurations[i] = swap;
				}
			}
		}
	}

	private void initData() {
		message = new String(" ");
		phase = 2;
		if (gameState != null) {
			gameState.directionFlags = null;
			// A fresh array of four, all false.
			gameState.directionFlags = new boolean[4];

		}

		elapsedTime = 0;
		startTime = 0;
		action = 0;
		// heights has 525 slots, which is 75 × 7; frameDurations has 75.
		heights = new int[525];
		frameDurations = new short[75];
		labels = new String[] { " ", " ", " " };
		actionKeys = new byte[] { 1, 6, 2, 5, 18, 24, 20, 22, 8, 23, 25, 17,
				10, 3, 16, 19

		};
		byte[] altKeys = { 1, 6, 2, 5, 18, 24, 20, 22, 21, 23, 25, 17, 10,
				3, 16, 19 };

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
		if (sp == null) {
			sp = new Sprite[10][];
		}

		switch (PHASES) {
		case 10:
			sp[3] = ImageLoader.loadSprites(5121);
			setPhase(5120);
			loadFrames(5120, true);
			break;
		case 15:
			entityData = ImageLoader.loadSprites(1029);
			break;
		case 30:
			sp[7] = ImageLoader.loadSprites(10241);
			setPhase(1025);
			setSpriteFrame(1, 1025, 0);
			sp[8] = ImageLoader.loadSprites(10242);
			setPhase(10240);
			break;
		case 35:
			sp[4] = ImageLoader.loadSprites(12289);
			setPhase(12288);
			loadFrames(12288, true);
			break;
		case 39:
			// Mode 4 skips the drop sprites; dropData keeps whatever it held before.
			if (mode != 4) {
				dropData = ImageLoader.loadSprites(4102);
				setPhase(4098);
			}
			enemyData = ImageLoader.loadSprites(8194);
			setPhase(8192);

			background = ImageLoader.loadImage(1036);
			imgAttack = ImageLoader.loadImage(24577);
			imgDefend = ImageLoader.loadImage(24576);
			break;
		}
		// Runs after every branch, including PHASES values with no case.
		ImageLoader.finishLoading(null);
	}

	public final void setPhase(int phase) {
		super.setPhase(phase);

	}

	// Reloads the character frames when the facing direction has changed
	private void applyFacing() {

		// loadedFacing is updated even for a facing outside 0..4. That facing then loads nothing
		// yet counts as loaded until facing changes. Mode 1 uses the 21504 range, every other mode
		// the 22528 range. This table repeats in onPhaseChange and both must stay in step.
		if (loadedFacing != facing) {
			if (mode == 1) {
				loadedFacing = facing;
				switch (facing) {
				case 0:
					loadCharacterFrames(21505);
					break;
				case 1:
					loadCharacterFrames(21504);
					break;
				case 2:
					loadCharacterFrames(21507);
					break;
				case 3:
					loadCharacterFrames(21506);
					break;
				case 4:
					loadCharacterFrames(21508);
					break;
				default:
					break;
				}
			} else {
				loadedFacing = facing;
				switch (facing) {
				case 0:
					loadCharacterFrames(22529);
					break;
				case 1:
					loadCharacterFrames(22528);
					break;
				case 2:
					loadCharacterFrames(22531);
					break;
				case 3:
					loadCharacterFrames(22530);
					break;
				case 4:
					loadCharacterFrames(22532);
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
		switch (PHASES) {
		case 5:
			if (mode == 1) {
				loadedFacing = facing;
				switch (facing) {
				case 0:
					loadCharacterFrames(21505);
					break;
				case 1:
					loadCharacterFrames(21504);
					break;
				case 2:
					loadCharacterFrames(21507);
					break;
				case 3:
					loadCharacterFrames(21506);
					break;
				case 4:
					loadCharacterFrames(21508);
					break;
				default:
					break;
				}
			} else {
				loadedFacing = facing;
				switch (facing) {
				case 0:
					loadCharacterFrames(22529);
					break;
				case 1:
					loadCharacterFrames(22528);
					break;
				case 2:
					loadCharacterFrames(22531);
					break;
				case 3:
					loadCharacterFrames(22530);
					break;
				case 4:
					loadCharacterFrames(22532);
					break;
				default:
					break;
				}
			}

			// Both loads are guarded by null checks, so repeated visits load each set only once.
			if (mode > 1 && itemData == null) {
				itemData = ImageLoader.loadSprites(1031);
				setPhase(1027);
				loadFrames(1027, true);
			}
			if (mode > 1 && sp[5] == null) {

				sp[5] = ImageLoader.loadSprites(6145);
				setPhase(6144);
				loadFrames(6144, true);
				return;
			}

			break;
		case 8:
			return;
		case 15:
			terrainSprites = null;
			buildingSprites = null;
			// Loads only in mode 1; in every other mode both sets stay null after the reset above.
			if (mode != 2 && mode == 1) {
				terrainSprites = ImageLoader.loadSprites(4101);
				buildingSprites = ImageLoader.loadSprites(14337);
				setPhase(14336);
				return;
			}
			break;
		case 16:
			// Cleared before the mode switch, so modes other than 1 and 2 leave sp[2] null and
			// overlayData unchanged.
			sp[2] = null;
			switch (mode) {
			case 1:
				sp[2] = ImageLoader.loadSprites(4100);
				setPhase(4097);

				overlayData = ImageLoader.loadSprites(18433);
				setPhase(18432);
				loadFrames(18432, true);
				return;
			case 2:
				overlayData = null;
				sp[2] = ImageLoader.loadSprites(31745);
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
		boolean bser = isConfirmPressed() | isSelectPressed();
		boolean bdel = isBackPressed();
		boolean u = isKeyPressed((byte) 1);
		boolean b = isKeyPressed((byte) 6);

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
			if (u) {
				gameState.selectionTimer = 300;
				gameState.selectedSlot--;
				if (gameState.selectedSlot < first) {
					gameState.selectedSlot = (byte) last;
				}
				// Loops until it reaches an available slot, so at least one slot in the range must
				// be available or it never ends; the same holds for the loop going the other way.
				// Up wins when both keys are down.
				while (!gameState.slotAvailable[gameState.selectedSlot]) {

					gameState.selectedSlot--;
					if (gameState.selectedSlot < first) {
						gameState.selectedSlot = (byte) last;
					}
				}
			} else if (b) {
				gameState.selectionTimer = 300;
				gameState.selectedSlot++;
				if (gameState.selectedSlot > last) {
					gameState.selectedSlot = (byte) first;
				}
				while (!gameState.slotAvailable[gameState.selectedSlot]) {

					gameState.selectedSlot++;
					if (gameState.selectedSlot > last) {
						gameState.selectedSlot = (byte) first;
					}
				}
			}

		}
			break;

		case 73:
			handleInput();
			// Moving on needs a chosen level.
			if (bser && selectedLevel != -1) {
				screenState = 88;
			} else if (bdel) {
				loadImages();
				screenState = 50;
			}
			break;

		case 74:
			handleInput();
			if (bser) {
				screenState = 89;
			} else if (bdel) {
				loadImages();
				screenState = 50;
			}
			break;

		case 88:
			if (bser) {
				// Not enough gems: message 216 shows for 30 ticks and the screen stays. The break
				// leaves only the switch, so flushKeys still runs.
				if (gems < saveX) {
					displayError = 216;
					dismissTick = 30;
					break;
				} else {
					screenState = 97;
				}
			} else if (bdel) {
				screenState = 73;
			}
			break;

		case 89:
			adjustTick();
			if (bser) {
				if (canStage()) {
					if (coins < Drawable.ITEM_COSTS[selectedItem][gameState.upgradeLevel]) {
						displayError = 217;
						dismissTick = 30;
						break;
					} else {

						if (gameState.applyUpgrade(selectedItem, (short) -2)) {
							// The coin count before the deduction is kept in gameState; the
							// deduction happens only when applyUpgrade returns true.
							gameState.coinsBeforePurchase = coins;
							coins -= saveX;
						}
					}
				} else {
					displayError = 639;
					dismissTick = 30;
					break;
				}
			} else if (bdel) {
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
			if ((lv.objects[i] == null) || (lv.objects[i][0] > 12))
				continue;

			if ((mode == 1 && (lv.objects[i][11] == 2)) ||
					(lv.objects[i][0] < 9 && lv.objects[i][4] != 0 && lv.objects[i][4] != 32)) {
				if (mode == 1 && (lv.objects[i][17] == 1 ||
				lv.objects[i][17] == 0
				))
					continue;
				if (mode == 2 && lv.lockCount > 0
						&& lv.objects[i][0] < 9
						&& lv.objects[i][17] == 14
				)
					continue;

				if (lv.objects[i][0] < 9
						&& (lv.objects[i][11] == 5
								|| lv.objects[i][11] == 7 || lv.objects[i][11] == 6)) {

					// Types 0, 1, 7 and 8 take position and Y offset from Grid.subtypeLayout by
					// subtype, get depth offset 0 and state 2. States 0 and 8 below get depth
					// offset 4 and state 1.
					switch (lv.objects[i][0]) {
					case 0:
					case 1:
					case 7:
					case 8: {
						lv.objects[i][2] = Grid.subtypeLayout[lv.objects[i][17]][0];
						lv.objects[i][3] = Grid.subtypeLayout[lv.objects[i][17]][1];// height
						lv.objects[i][16] = Grid.subtypeLayout[lv.objects[i][17]][2];// YOFF
						lv.objects[i][36] = 0;
						setSpriteFrame(75 + i, lv.frameOf(i),
								0 + lv.objects[i][16] + Grid.baseDepth());
						lv.objects[i][4] = 2;
					}
						break;
					default:
						break;
					}
				} else if (lv.objects[i][11] == 0
						||
						lv.objects[i][11] == 8) {
					if (lv.objects[i][0] < 9) {
						setSpriteFrame(75 + i, lv.frameOf(i),
								4 + lv.objects[i][16] + Grid.baseDepth());
						lv.objects[i][4] = 1;
					}
				}
			}
		}

		// Forces groups 4 and 5 into state 2. Group 4 starts at entry 14 and group 5 at 12, each
		// covering groups[i][5] entries. Every member gets state 6 and its layout reloaded.
		if (mode == 2 && chargeActive) {
			lv.groups[4][4] = 2;
			lv.groups[5][4] = 2;
			lv.groups[4][3] = 0;
			lv.groups[5][3] = 0;
			lv.groups[4][6] = 14;
			lv.groups[5][6] = 12;

			for (int i = 4; i <= 5; i++) {
				for (int j = lv.groups[i][6]; j < (lv.groups[i][6] + lv.groups[i][5]); j++) {
					lv.objects[lv.objectAt(j)][33] = 1;
					lv.objects[lv.objectAt(j)][4] = 2;
					lv.objects[lv.objectAt(j)][5] = 100;
					lv.objects[lv.objectAt(j)][2] = Grid.subtypeLayout[lv.objects[lv.objectAt(j)][17]][0];
					lv.objects[lv.objectAt(j)][3] = Grid.subtypeLayout[lv.objects[lv.objectAt(j)][17]][1];// height
					lv.objects[lv.objectAt(j)][16] = Grid.subtypeLayout[lv.objects[lv.objectAt(j)][17]][2];// YOFF
					lv.objects[lv.objectAt(j)][11] = 6;
					setSpriteFrame(75 + lv.objectAt(j), lv.frameOf(lv.objectAt(j)),
							0 + lv.objects[lv.objectAt(j)][16] + Grid.baseDepth());
				}
			}
		}

		// Mode 1 only: overlay frame 202 while group 1 is in state 2, otherwise 0.
		if (mode == 1) {
			if (lv.groups[1][3] == 2) {
				lv.overlayFrame = 202;
				return;
			} else
				lv.overlayFrame = 0;
		}
	}

	public final void resetRound() {

		hasMessage = false;
		finished = false;
		blocked = false;

		frameCounter = 0;

		delay = 0;

		startTime = 0;

		gameState.targetIndex = -1;

		animFrame = 0;

		gameState.actionTimer = 0;

		engaged = false;

		gameState.comboCount = 0;

		blink = 0;
		gameState.selectedObject = -1;

		hoverIndex = -1;

		// Clears a subset of what resetCounters clears.
		resetFlags();

		gameState.pendingAction = 0;
		gameState.busy = false;
		gameState.stepCount = 0;
		gameState.tickCount = 0;

		actionId = -1;
		actionStep = 0;

		// Both become −1 here, not their initial 1.
		currentDifficulty = -1;
		stage = -1;
		active = false;
		gameState.lastTarget = -1;

	}

	public final void resetCounters() {

		anim = 0;

		animCount = 0;
		hasTarget = false;
		isArmed = false;
		markTimer = 0;
		mark = 0;

		activeIndex = -1;
	}

	public final void resetFlags() {
		hasTarget = false;
		isArmed = false;
		mark = 0;

	}

	/**
	 * Positions are fixed-point with 8 fractional bits, so playerX 2560 is pixel 10. True only
	 * when the cell passes the visibility test and both castRay and canHitUnit return false; i ==
	 * −1 gives false.
	 */
	public final boolean canReachBox(int i) {
		int yOff;
		yOff = LevelConstants.STATE_INFO[playerState][2];
		int y2 = (playerY >> 8);
		// shift by the vertical offset of the current pose
		if (yOff == 1 || yOff == 0) {
			// POSE_OFFSETS holds a pair per slot and the second of the pair is used, e.g. slot 2
			// reads index 5. Only poses 0 and 1 are shifted.
			y2 += LevelConstants.POSE_OFFSETS[yOff][2 * gameState.selectedSlot + 1];
		}
		if (i != -1) {
			// Cells with [2] == 1 or [4] == 26 are never reachable.
			if (cells[i][2] != 1
					&& cells[i][4] != 26) {
				// The visibility box is 20×20, placed 20 pixels above the cell's y.
				if (isPointVisible(cells[i][0], cells[i][1] - 20,
						20, 20)) {
					if (!castRay(cells[i][0], cells[i][1],
							playerX >> 8, y2, 4, 0)) {
						if (!canHitUnit(playerX, y2 << 8, (cells[i][0]) << 8,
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
		int yOff;
		yOff = LevelConstants.STATE_INFO[playerState][2];
		int y2 = (playerY >> 8);
		if (yOff == 1 || yOff == 0) {
			y2 += LevelConstants.POSE_OFFSETS[yOff][2 * gameState.selectedSlot + 1];
		}

		if (i != -1) {
			// commandSlots [2] and [3] are stored fixed-point: shifted down for the pixel tests,
			// passed unshifted to canHitUnit.
			if (isPointVisible(commandSlots[i][2] >> 8,
					commandSlots[i][3] >> 8, 10, 10)) {
				if (!castRay(commandSlots[i][2] >> 8,
						commandSlots[i][3] >> 8, playerX >> 8, y2, 4,
						0)) {
					if (!canHitUnit(playerX, y2 << 8,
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
		if (mode == 2 && lv.objects[i][17] == 14)
			return false;

		int yOff;
		yOff = LevelConstants.STATE_INFO[playerState][2];
		int y2 = (playerY >> 8);
		if (yOff == 1 || yOff == 0) {
			y2 += LevelConstants.POSE_OFFSETS[yOff][2 * gameState.selectedSlot + 1];
		}

		// Objects in state 0 or 32, or of type 12 and above, are never reachable.
		if (i != -1
				&& lv.objects[i][4] != 0
				&& lv.objects[i][4] != 32 && lv.objects[i][0] < 12 && isInView(i)) {
			if (!castRay(lv.objects[i][2], lv.objects[i][3],
					playerX >> 8, y2, 4, 0)) {
				if (lv.objects[i][0] != 12
						&& !canHitUnit(playerX, y2 << 8,
								(lv.objects[i][2]) << 8,
								lv.objects[i][3] << 8, -1, -14,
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
		getTransform(sp[ActionConstants.SPRITE_SET_BY_TYPE[lv.objects[i][0]]],
				75 + (i),
				lv.objects[i][2], lv.objects[i][3], 0, rect);
		int cx = lv.objects[i][2] + (rect[2] >> 1);
		int cy = lv.objects[i][3] - ((rect[3] >> 1) + 5);

		boolean hit = isInsideRect(cx, cy, centerX, centerY, cameraX,
				cameraY);
		if (!hit) {
			return false;
		}
		int yOff;
		yOff = LevelConstants.STATE_INFO[playerState][2];
		int y2 = (playerY >> 8);
		if (yOff == 1 || yOff == 0) {
			y2 += LevelConstants.POSE_OFFSETS[yOff][2 * gameState.selectedSlot + 1];
		}
		// angles from the player to the object's centre and to its base
		int angleA = (angleTo(cx, cy, (playerX >> 8), y2, 1));
		int angleB = (angleTo(cx, lv.objects[i][3],
				(playerX >> 8), y2, 1));
		// Either angle must fall strictly inside one of the two windows; with all four bounds at
		// their initial 0 nothing passes.
		if ((angleA > minA && angleA < maxA)
				|| (angleA > minB && angleA < maxB)
				|| (angleB > minA && angleB < maxA)
				|| (angleB > minB && angleB < maxB)) {
			return true;
		}
		return false;
	}

}
