import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements ActionConstants, Drawable, AttackTable, Renderable, Actionable, LevelConstants {

	public GameState gameState;
	public int cellSize = 20;
	public Image iconAttack;
	public Image iconDefend;
	public Sprite[] sprites;
	public byte screenState = -3;
	public byte prevScreenState = screenState;
	public byte flags2 = 0;
	public short frameCounter2 = 0;
	public int cursorPos = 0;
	public Sprite[] items;
 	public int lastLine;
	public boolean finished;
	public int[][] grid;
	public int slideOffset = 0;
	public byte dirCode = 0;
	public Grid level;
	public byte dimmer = 50;
	public byte backdrop = 0;
	public Sprite[] enemies;
	public Sprite[] items2;
	public int delay = 0;
	public short cost;
	public int attackPower;
	public int buttonX;
	public int akCount;
	public int[][] groupData;
	public int[][] pathData;
	public int anInt;
	public int groupCount;
	public int phase;
	public boolean hasMoves;
	public int pathCount;
	public int action;
	public int focusIndex;
	public int command = -1;
	public int blink = 0;
	public boolean flagA;
	public short[] cachedIds;
	public String message;
	public boolean hasMessage;
	public boolean finished2;
	public String labelRight = "";
	public boolean found = false;
	public int[] heights;
	public short[] frameDurations;
	public byte count = 0;
	public Sprite[][] frames;
	public int playerX = 0, playerY = 0;
	public byte animSpeed2 = 0;
	public short actionId = -1;
	public short flashTicks = -1;
	public byte count1 = 0, count2 = 0;
	public short energy = 0, ammo = 0;
	public short maxHealth = 100, maxEnergy = 100;
	public int hoverIndex = -1;
	public int anim = 0, animCount = 0;
	public boolean hasTarget = false;
	public boolean isArmed = false;
	public short targetIndex = 0;
	public short activeIndex = -1;
	public short cells[][];
	public short[][] cursorSlots;
	public short hoverUnit = -1;
	public boolean isCutscene = false;
	public short cutsceneTime = 0;
	public short pending = -1;
	public byte pendingTimer = 0;
	public int difficultyLevel = 1;
	public int gridH = 1;
	public byte actionStep = 0;
	public int[][] commandTable = null;
	public int cursor = 0;
	public int mode = 1;
	public Graphics graphics;
	public boolean canSelect = false;
	public byte scaleY, scaleZ;
	public int mapWidth, mapHeight;
	public Camera buffer;
	public int scaleX;
	public short[] blockListA, blockListB, blockListC, blockListD;
	public byte hitState = 0, hitSide = 0, hitTimer = 0, hitCooldown = 0;
	public short alertTimer = 0;
	public int limitA = 0, blockTypeA = 0, blockTypeB = 0, ceilingTile = 0, limitE = 0, limitF = 0;
	public byte pageIndex = 0;
	public int[][] effectData;
	public byte cwLength;
	public int[] orderAux2;
	public byte dropTable[];
	public byte activeSlots[];
	public int effectIndex = 0;
	public int agility = 0;
	public short baseTotal = 0, bonusB = 0, bonusC = 0;
	public byte endState;
	public int clipRight = 0;
	public int clipBottom = 0;
	public int cameraX2 = 0;
	public int cameraY2 = 0;
	public int[][] cellData = new int[30][4];
	public byte flag = 0;
	public byte barColor = 5;
	
	private void drawHealthBars() {
		
		for(int h = 0; h < gameState.activeCount; h++) {
			byte i = activeSlots[h];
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
				int maxhpbar = level.units[i][5] * 10 / maxHP;
				//Draw a green rectangle within the background at the correct height;
				graphics.setColor(0x00FF00);
				graphics.fillRect(level.units[i][2] - cameraX2, level.units[i][3] - 20 - 9 - cameraY2, maxhpbar, 2);
				graphics.setColor(0xFFFFFF);
				graphics.drawRect(level.units[i][2] - 1 - cameraX2, level.units[i][3] - 20 - 10 - cameraY2, 11, 3);
			 }
		}
		
	}
	
	private void drawOffscreenMarkers() {
		
		for(int i, h = 0; h < gameState.activeCount; h++) {
			
			i = activeSlots[h];
			
			if ((level.units[i][4] == 10 || level.units[i][4] == 24 || level.units[i][4] == 29 || level.units[i][4] == 28 || level.units[i][4] == 11 || level.units[i][4] == 5 || level.units[i][4] == 6) && level.units[i][11] != 2) {
				
				// Markers are only for units outside the inner 178-px box, which leaves a 15-px
				// margin in the 208-px view. They must also be within 150 px of the view on every
				// side, since 150 + 208 + 150 = 508.
				if (!isInsideRect(level.units[i][2], level.units[i][3], cameraX2 + 15, cameraY2 + 15, 178, 178)) {
					
					if (isInsideRect(level.units[i][2], level.units[i][3], cameraX2 -150, cameraY2 -150, 508, 508)) {
						
						graphics.setColor(255, 0, 0);
						
						if (level.units[i][2] < cameraX2 && level.units[i][3] > cameraY2 && level.units[i][3] < cameraY2 + 208) {
							
							frames[7][0].draw(graphics, 0, level.units[i][3] - cameraY2, 0);

						} else if (level.units[i][2] > cameraX2 + 208 && level.units[i][3] > cameraY2 && level.units[i][3] < cameraY2 + 208) {
							
							frames[7][0].draw(graphics, 198, level.units[i][3] - cameraY2, 2);

						} else if (level.units[i][3] < cameraY2 && level.units[i][2] > cameraX2 && level.units[i][2] < cameraX2 + 208) {

							// This branch needs the unit to be above the view, so its screen y is
							// negative and the arrow is pinned at y 8.
							if (level.units[i][3] - cameraY2 < 0) {
								frames[7][1].draw(graphics, 85, 8, 0);
							} else {
								frames[7][1].draw(graphics, 85, level.units[i][3] - cameraY2, 0);
							}
							
						} else if (level.units[i][3] > cameraY2 + 208 && level.units[i][2] > cameraX2 && level.units[i][2] < cameraX2 + 208) {
							
							// This branch needs the unit to be below the view, so its screen y is
							// over 208 and the arrow is pinned at y 160.
							if (level.units[i][3] - cameraY2 > 150) {
								frames[7][1].draw(graphics, 85, 160, 1);
							} else {
								frames[7][1].draw(graphics, 85, level.units[i][3] - cameraY2, 1);
							}
							
						}
					}
				}
				
			}
		}
	}
	
	private void drawSelectedTile() {
		
		if ((hoverIndex != -1) || (gameState.selectedUnit < 0)) {
			return;
		}
		
		if (animSpeed2 == 13 || animSpeed2 == 14) {
			return;
		}
		
		short i = gameState.selectedUnit;
		
		if (mode == 2) {
			if (i == level.findUnit(14)) {
				return;
			}
		}
		
		focusIndex = -1;
		pending = -1;
		pendingTimer = 0;
		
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
						drawString(graphics, readText(level.units[i][j]), 113 - (stringWidth(readText(level.units[i][j])) >> 1), 80 + (j - 7) * 10, 20);

					} else { // none
						k++;
						drawString(graphics, readText(0), 113 - (stringWidth(readText(0)) >> 1), 80 + (j - 7) * 10, 20);
					}
					
				}
				if (k < 3) {
					drawWrappedMessage(graphics, 611, 178, barColor, 120, -1, true);
				}
			}
			return;
		}

		canSelect = false;

		if (level.units[i][0] == 0) {
			drawString(graphics, readText(344), 104 - (stringWidth(readText(344)) >> 1), 84, 20);
		} else if (level.units[i][0] > 0 && level.units[i][0] < 7) {
			drawString(graphics, readText(349), 104 - (stringWidth(readText(344)) >> 1), 84, 20);
		} else if (level.units[i][0] == 8) {
			drawString(graphics, readText(350), 104 - (stringWidth(readText(344)) >> 1), 84, 20);
		} else if (level.units[i][0] == 7) {
			drawString(graphics, readText(511), 104 - (stringWidth(readText(344)) >> 1), 84, 20);
		}

		if (level.units[i][7] != -1111 && level.units[i][10] != -3) {

			if (level.units[i][0] != 7) {

				drawWrappedMessage(graphics, 345, 178, barColor, 95, -1, true);

			} else if (!flagA) {

				drawWrappedMessage(graphics, 600, 178, barColor, 95, -1, true);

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

		drawImage(graphics, iconDefend, 14, 8, 17);
		drawImage(graphics, iconAttack, 16, 27, 17);

		useFont(sprites);

		if (count1 > 0) {
			drawString(graphics, count1 + "", 69, 9, 20);
		}

		// count2 is hidden only in one case: weaponMode is 1, weaponCharge is above 0, energy is 0
		// and count2 is exactly 1.
		if (count2 > 0 && ( gameState.weaponMode != 1 || gameState.weaponCharge <= 0 || energy > 0 || count2 != 1)) {
			drawString(graphics, count2 + "", 67, 28, 20);
		}

		if (gameState.displayedCount > -1) {

			graphics.setColor(0);
			graphics.fillRect(89, -15 + slideOffset, 32, 10);
			graphics.setColor(0xFFFF00);
			graphics.drawRect(89, -15 + slideOffset, 8, 10);
			graphics.drawRect(97, -15 + slideOffset, 8, 10);
			graphics.drawRect(105, -15 + slideOffset, 8, 10);
			graphics.drawRect(113, -15 + slideOffset, 8, 10);

			useFont(sprites);

			// Digits are right-aligned in the four 8-px boxes. For example 7 is drawn at x 116, 42
			// at x 108 and 114, and 123 at x 100, 108 and 116.
			if (gameState.displayedCount < 10) {
				drawString(graphics, gameState.displayedCount + "", 116, -13 + slideOffset, 20);
			} else if (gameState.displayedCount >= 10 && gameState.displayedCount < 100) {
				drawString(graphics, gameState.displayedCount / 10 + "", 108, -13 + slideOffset, 20);
				drawString(graphics, gameState.displayedCount % 10 + "", 114, -13 + slideOffset, 20);
			} else if (gameState.displayedCount >= 100) {
				drawString(graphics, gameState.displayedCount / 100 + "", 100, -13 + slideOffset, 20);
				drawString(graphics, (gameState.displayedCount / 10) % 10 + "", 108, -13 + slideOffset, 20);
				drawString(graphics, gameState.displayedCount % 100 % 10 + "", 116, -13 + slideOffset, 20);
			}

			// The && short-circuits, so dirCode counts frames only after the counter has reached
			// ammo. Because the test is on the pre-increment value, the panel hides on the 21st
			// such frame, when displayedCount is set to -1.
			if ( (gameState.displayedCount >= ammo) && (dirCode++ == 20) ) {
				dirCode = 0;
				gameState.displayedCount = -1;
				slideOffset = 0;
			}

			// The panel slides down one pixel per frame from y -15 to y 15. Only after 30 frames
			// does the shown number step by one per frame toward ammo.
			if (slideOffset < 30) {
				slideOffset++;
			} else {
				if (gameState.displayedCount < ammo) gameState.displayedCount++;
				else if (gameState.displayedCount > ammo) gameState.displayedCount--;
				slideOffset = 30;
			}
		}

		if(gameState.itemFrame < 0) {
		} else if (finished && blink == 0) {
		} else {
			if(gameState.itemFrame < 4) {

				drawAnimFrame(graphics, frames[8], 10240, 0 + gameState.itemFrame, 4, 165, 0);

				if(gameState.itemType < 3) {
					drawString(graphics, getString(425 + gameState.itemType), 21, 168, 20);
				} else if (gameState.itemType == 3) {
					drawString(graphics, getString(375), 21, 168, 20);
				}

			} else {

				drawAnimFrame(graphics, frames[8], 10240, 0 + gameState.itemFrame, 4, 165, 0);
				drawString(graphics, gameState.itemAmount + " / " + gameState.itemLimits[gameState.itemType], 21, 153, 20);

				if(gameState.itemType > 3) {
					if(gameState.itemType < 10) {
						drawString(graphics, getString(651 + (gameState.itemType - 4)), 21, 168, 20);
						drawString(graphics, getString(657 + (gameState.itemType - 4)), 21, 176, 20);
					} else {
						drawString(graphics, getString(8 + (gameState.itemType - 4)), 3 + 22, 168, 20);
					}
				}

			}

		}
	}
	
	private void drawSprites2() {

		int oldframe = 0, oldrender = 0, oldanim = 0;

		for (byte i = 0; i < count; i++) {
			short j = frameDurations[i];

			// Each sprite record in heights starts at the offset from frameDurations. Its fields
			// are x, y, frame set, animation, frame and transform at j..j+5, and j+6 picks
			// animated (0) or static drawing.
			if (heights[j + 6] == 0) {

				oldanim = heights[j + 3];
				int real = oldanim;

				if(heights[j + 2] == 1 || heights[j + 2] == 2) {
					real = getFrameOffset(heights[j + 2]);
				}

				drawAnimFrame(graphics, frames[heights[j + 2]], real, heights[j + 4], heights[j] - cameraX2, heights[j + 1] - cameraY2, heights[j + 5]);

				if (heights[j + 2] == 1) {
					switch(cells[oldanim][4]) {
						case 33:
							if (hoverUnit > -1) {
								frames[1][14].draw(graphics, cells[hoverUnit][0] - cameraX2, cells[hoverUnit][1] - cameraY2, 0);
							}
						break;
					}
				}

			} else {

				drawSprite(graphics, frames[heights[j + 2]], heights[j + 3], heights[j] - cameraX2, heights[j + 1] - cameraY2, heights[j + 5]);

				if (isCutscene) {
					if (heights[j + 2] == 0) {
						drawAnimFrame(graphics, frames[cells[cutsceneTime][10]], getFrameOffset(cells[cutsceneTime][10]), cells[cutsceneTime][5] , cells[cutsceneTime][0] - cameraX2, cells[cutsceneTime][1] - cameraY2, 0);
						// The cutscene overlay is drawn once, after the first static record from
						// frame set 0, and then switched off.
						isCutscene = false;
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
			
			// found skips drawing for exactly one frame and then clears itself.
			if (found) {
				found = false;
				return;
			}
			
			// Draw Buffer
			
			buffer.draw(g);
			
			renderActors();
			
			// Draw Sprites

			drawSprites();
			drawSprites2();

			drawBullets();
			
			if (mode != 2 && overlapsView(level.itemX, level.itemY, 150, 200)) {
				drawAnimFrame(g, items, 1024 * 18, 0, level.itemX - cameraX2, level.itemY - cameraY2, 0);
			}
			
			// Draw Health Bars
			
			drawHealthBars();
			
			// Draw Sights
			
			if(hasTarget) {
				if ((isArmed) && (targetIndex < gameState.unitCount) && (level.units[targetIndex][5] > 0)) {					
					int frameid = ActionConstants.UNIT_FRAME_SETS[level.units[targetIndex][0]];					
					int[] h = new int[4];
					getFrameBounds(frames[frameid], 75 + targetIndex, level.units[targetIndex][2], level.units[targetIndex][3], 0, h);
					// The sight is centred on the target by adding half of the frame width from
					// getFrameBounds.
					drawAnimFrame(g, frames[7], ((1024 * 1) + 1), 3, level.units[targetIndex][2] + (h[2] >> 1) - cameraX2, level.units[targetIndex][3] - cameraY2, 0);					
				} else if (!isArmed) {
					g.setColor(0x00FF00);
					g.drawLine(anim - cameraX2 - 5, animCount - cameraY2, anim - cameraX2 + 5, animCount - cameraY2);
					g.drawLine(anim - cameraX2, animCount - cameraY2 - 5, anim - cameraX2, animCount - cameraY2 + 5);					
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

			if (hasMoves) {
				drawPointer();
			}

			// Draw HUD and Battle Menu

			drawHud();

			if (gameState.flashing) {
				if ( (gameState.flashTimer--) > 0 ) {
					if (gameState.flashTimer == 0) {
						gameState.flashing = false;
					}
				}
			}

			if ((animSpeed2 != 14) && (animSpeed2 != 13) && canSelect && (actionId != -1) && (actionId < 60) && (gameState.messageTimer < 1)) {

				drawMenu(flashTicks);

			} else if (focusIndex != -1) {

				pending = -1;
				pendingTimer = 0;
				drawWrappedMessage(g, 407, 178, barColor, 104, -1, true);

			} else if (gameState.noticeTimer > 0) {
				
				gameState.noticeTimer--;
				
				if ( (activeIndex > -1) && (cells[activeIndex][3] == 0) ) {

					drawWrappedMessage(g, 596, 178, barColor, 104, -1, true);

				} else {

					drawWrappedMessage(g, 597, 178, barColor, 104, -1, true);

				}
				
			} else if ((gameState.popupId != -1) && (gameState.messageTimer <= 0)) {
				
				pending = -1;
				pendingTimer = 0;
				drawFlash();
				
			} else if ((pendingTimer > 0) && (pending > 0)) {
				
				drawWrappedMessage(g, 663 + pending, 178, barColor, 45, -1, true);
				pendingTimer--;
				
			}

			if (gameState.messageTimer > 0) {
				gameState.messageTimer--;
				drawWrappedMessage(g, gameState.messageId, 178, barColor, 45, -1, true);
			}

			if (finished && blink == 0) {
				
				drawSelector(gameState.markerX, gameState.markerY);
						
			} else {

				if(gameState.showHint) {
					drawString(graphics, readText(42), 208 - stringWidth(getString(42)), 193, 20);
				}

				// The grid rows form a queue of x, y and an extra value, ended by -1 in column 0.
				// The head is taken only once queueDelay has counted past 10, so with a fresh
				// delay of 0 the twelfth frame pops it.
				if ((grid[0][0] != -1) && (gameState.queueDelay++ > 10)) {
					
					gameState.markerX = grid[0][0];
					gameState.markerY = grid[0][1];
					finished = true;
					phase = 2;
					
					// Shifts rows 1..9 up by one and stops after copying the -1 terminator, so the
					// queue stays terminated.
					for (int it = 1; it < 10; it++) {
						grid[it - 1][0] = grid[it][0];
						grid[it - 1][1] = grid[it][1];
						grid[it - 1][2] = grid[it][2];
						if (grid[it][0] == -1) {
							break;
						}
					}
					
					delay = 0;
					cursorPos = 0;
					gameState.queueDelay = 0;

				}
			}

			if ((command != -1) && ((!finished) || (blink > 0))) {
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
			frameCounter2 = 0;
			setupState();
		}

		g.setColor(0x000000);
		g.fillRect(0, 0, 208, 208);

		useFont(sprites);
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
		
		pending = -1;
		pendingTimer = 0;

		// Steps 0 and 2 show up to two messages, each skipped when -1. Step 1 lists the three
		// entries in cells[slot][6..8], and -1 shows text 0.
		if (actionStep == 0 || actionStep == 2) {

			focusIndex = -1;

			if (difficultyLevel != -1) {
				drawWrappedMessage(graphics, difficultyLevel, 208, barColor, 104, -1, true);
			}
			
			if (gridH != -1) {
				drawWrappedMessage(graphics, gridH, 208, barColor, 104, -1, true);
			}
			
		} else if (actionStep == 1) {
			
			focusIndex = -1;
			
			for (int row = 0; row < 3; row++) {

				if (cells[slot][6 + row] == -1) {
					drawString(graphics, readText(0), 104, 104 + (row * 11), 17);
				} else {
					drawString(graphics, readText(1 + cells[slot][6 + row]), 104, 104 + (row * 11), 17);
				}
				
			}
			
		}

	}

	private void resetLevel() {

		level.alarmTimer = 0;
		anInt = -1;
		baseTotal = 0;
		bonusB = 0;
		bonusC = 0;
		alertTimer = 0;
		level.turn = 0;
		gameState.targetId = -1;
		gameState.lastTargetId = -1;
		blockListA = null;
		blockListB = null;
		blockListC = null;
		blockListD = null;
		hitState = 0;
		hitSide = 0;
		hitTimer = 0;
		hitCooldown = 0;
		gameState.eventSlots = null;
		gameState.eventSlots = new short[24][7];
		cellData[0][2] = 0;
		gameState.exitId = -1;
		pageIndex = 0;
		gameState.stepCount = 0;
		
		// The camera is configured with 0 before it is dropped, and it is rebuilt by initView.
		if (buffer != null) {
			buffer.configure(0, false);
		}
		
		buffer = null;
		resetState();
		cursor = 0;
		endState = 0;
		flag = 1;

		commandTable = null;
		commandTable = new int[100][5];

		// A -1 in column 1 marks a command row as empty.
		for (int i = 0; i < 100; i++) {
			commandTable[i][1] = -1;
		}

		gameState.unitCount = 0;
		level.units = null;
		level.units = new short[120][];
		orderAux2 = new int[30];
		dropTable = new byte[30];
		activeSlots = new byte[60];

		// The resource is picked by mode - 1, so mode must be 1 or 2.
		int[] ids = {8199,11265};
				
		agility = 0;
		effectIndex = 0;
		blink = 0;
		command = -1;
		action = 0;
		loadResource(ids[mode - 1]);
		
		ImageLoader.release(null);

		// These defaults stay for any mode other than 1 or 2. Mode 1 changes ceilingTile to 14.
		limitA = 8;
		blockTypeA = 5;
		blockTypeB = 6;
		ceilingTile = 17;

		switch (mode) {
		case 1:
			limitA = 8;
			blockTypeA = 5;
			blockTypeB = 6;
			ceilingTile = 14;
			limitE = 35;
			limitF = 36;
			break;
		case 2:
			limitA = 8;
			blockTypeA = 6;
			blockTypeB = 7;
			ceilingTile = 17;
			limitE = -1;
			limitF = -1;
			break;
		}
	}
	
	/**
	 * scaleY and scaleZ are narrowed to byte, so values above 127 wrap to negative.
	 */
	public final void setViewScale(int scaleX, int scaleY, int scaleZ) {
		this.scaleX = scaleX;
		this.scaleY = (byte)scaleY;
		this.scaleZ = (byte)scaleZ;
	}

	public final void initView(int width, int height) {
		mapWidth = width;
		mapHeight = height;
		
		buffer = Camera.create(208, 208);
		buffer.setMap(width, height, ImageLoader.getImage(scaleX), scaleY, scaleZ);

		// The map size in pixels is the tile count times the per-tile scale. For example 40 tiles
		// at 16 px give 640.
		clipRight = width * scaleY;
		clipBottom = height * scaleZ;
		buffer.configure(120, false);
	}
	
	public final void updateBuffer(int tileid, int xOffset, int yOffset) {
		buffer.setTile(tileid, xOffset, yOffset);
	}

	public final void handleOpcode(int opcode, int value) {
		
		switch(opcode) {
			case 294:
				cwLength = 5;
				cursorSlots = null;
				cursorSlots = new short[(int)cwLength][2];
				return;

			case 270: // bonusB
				bonusB = (short)value;
				return;

			case 269: // baseTotal
				baseTotal = (short)value;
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
				gameState.unitCount += value;
			return;
			case 261:
				pageIndex = (byte)value;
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
					effectData = null;
					effectData = new int[value][3];
					agility = 0;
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
				groupCount = value;
				if(value != 0) {
					groupData = null;
					groupData = new int[value][5];
				}
			return;
			// As with groups, a count of 0 keeps the previous pathData and effectIndex.
			case 138:
				pathCount = value;
				if(value != 0) {
					pathData = null;
					pathData = new int[value][6];
					effectIndex = 0;
				}
			return;
			case 184:
			return;
		}
	}
	
	
}
