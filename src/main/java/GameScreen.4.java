import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseCanvas implements ActionConstants, Drawable, AttackTable, Renderable, Actionable, LevelConstants {
	public GameState gameState;
	public int cellSize = 20;

	public byte prevScreenState = screenState;

	public byte flags2 = 0;

	public byte mode2 = 0;
	public Random random;
	public short cursor2 = 0;
	public short cursor3 = 0;

	public Grid level;

	public boolean chargeActive;
	public short cost;
	public int cooldown;
	public int attackPower;

	public boolean flagA;

	public short[] cachedIds;

	public int scrollOffsetX;

	public int scrollOffsetY;

	public Sprite frames[][];

	public int playerX = 0;
	public int playerY = 0;
	public byte animFrame2 = 0;
	public byte animSpeed2 = 0;
	public short actionId = -1;
	public short flashTicks = -1;
	public int centerX = 0;
	public int centerY = 0;
	public int cameraX = 0;
	public int cameraY = 0;

	public boolean isLoading = false;
	public byte[] inventory = new byte[15];

	public byte equippedSlot = 0;

	public short lastWeapon = -1;

	public int anim = 0;
	public int animCount = 0;

	public short targetIndex = 0;

	public short activeIndex = -1;

	public int dialogPage = 0;
	public int dialogIndex = 0;

	public short minA = 0;
	public short maxA = 0;
	public short maxX = 0;
	public short maxB = 0;

	public byte musicVolume = 0;
	public short soundVolume = 0;
	public short stepDy = 0;

	// Actor records: [0] x, [1] y, [2] state, [3] type, [5] animation frame, [10] sprite set
	public short[][] cells;
	public short actorCount = 0;

	public short[] activeIds;

	public byte activeCount;
	public byte cursorIndex = 0;
	public short hoverUnit = -1;
	public short[] pendingIds = new short[10];
	public byte pendingCount = 0;
	public short lastActor = -1;
	public short pending = -1;
	public byte pendingTimer = 0;
	public int difficultyLevel = 1;
	public int gridH = 1;

	public short lastActionId = -1;
	public byte actionStep = 0;
	public int mode = 1;
	public int canvasHeight;
	public Graphics graphics;

	public short alertTimer = 0;

	public int blockTypeA = 0;

	public int blockTypeB = 0;

	public byte[] dropTable;

	public byte[] activeSlots;

	public int cameraX2 = 0;
	public int cameraY2 = 0;

	public int alpha;

	/**
	 * Accepts the rectangle only when it lies strictly inside the direction's view rectangle and
	 * the angle from the player's eye point falls strictly inside one of the two angle ranges.
	 */
	private boolean isPointVisible(int x, int y, int width, int height) {
		boolean inCone = false;
		boolean inView = x > this.centerX && x + width < this.centerX + this.cameraX && y > this.centerY
				&& y + height < this.centerY + this.cameraY? true : false;
		if (inView == false) {
			return false;
		} else {
			int dir = AttackTable.frameData[this.animFrame2][2];
			int eyeY = this.playerY >> 8;
			// Only directions 0 and 1 move the eye point down by the stance's vertical offset; the
			// other directions look from the player's own y.
			if (dir == 1 || dir == 0) {
				eyeY += AttackTable.directionOffsets[dir][this.gameState.stance * 2 + 1];
			}

			int angle = angleTo(x, y, this.playerX >> 8, eyeY, 1);
			// Two ranges let the cone for direction 1 wrap around 0/360, e.g. (-1,16) or
			// (344,360); the other directions repeat one range twice.
			if (angle > this.minA && angle < this.maxA || angle > this.maxX && angle < this.maxB) {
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
		int ex2 = targety - pixely;
		int ey2 = targetx - pixelx;

		// Ray delta
		int xd = 0;
		int yd = 0;

		// Work out the x and y delta
		if (Math.abs(ey2) > Math.abs(ex2)) {
			xd = ey2 < 0 ? -(slen << 8) : (slen << 8);
			yd = (ex2 == 0 ? 0 : (ex2 * xd) / ey2);

		} else {
			yd = ex2 < 0 ? -(slen << 8) : (slen << 8);
			xd = (ey2 == 0 ? 0 : (ey2 * yd) / ex2);
		}

		// Step along the ray until the target or a collision is reached
		while (!isInsideRect(pixelx >> 8, pixely >> 8, (targetx >> 8) - 3, (targety >> 8) - 3, 6, 6)
				&& (pixelx != targetx && Math.abs(ey2) > Math.abs(ex2) || (pixely != targety && Math.abs(ey2) <= Math.abs(ex2)))) {
			pixelx += xd;
			pixely += yd;
			// Any other flag value steps to the target without testing pixels and returns false.
			if (flag == 0) {
				if (this.isSolid(pixelx >> 8, pixely >> 8)) {
					// The first blocking pixel is left in dialogPage/dialogIndex for the caller.
					this.dialogPage = pixelx >> 8;
					this.dialogIndex = pixely >> 8;
					rayHit = true;
					break;
				}
			} else if (flag == 1) {
				if (level.isWall(pixelx >> 8, pixely >> 8)) {
					this.dialogPage = pixelx >> 8;
					this.dialogIndex = pixely >> 8;
					rayHit = true;
					break;
				}
			} else if (flag == 2) {
				if (this.isBlockedAbove(pixelx >> 8, pixely >> 8)) {
					this.dialogPage = pixelx >> 8;
					this.dialogIndex = pixely >> 8;
					rayHit = true;
					break;
				}
			} else if (flag == 3) {
				int collidetile = this.getTile(pixelx >> 8, pixely >> 8);

				if (collidetile == this.blockTypeA || collidetile == this.blockTypeB) {
					this.dialogPage = pixelx >> 8;
					this.dialogIndex = pixely >> 8;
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
		this.centerX = 0;
		this.centerY = 0;
		this.cameraX = 0;
		this.cameraY = 0;
		this.minA = 0;
		this.maxA = 0;
		int playerTileX = this.playerX >> 8;
		int playerTileY = this.playerY >> 8;
		// The direction comes from frameData[animFrame2][2]. Each case keeps the half of the
		// 207-wide view on the facing side of the player's offset point. For example, in case 1
		// with cameraX2 100 and offset x 180, the rectangle spans 180..307, the right view edge.
		// For a direction outside 0..3 the rectangle stays zero, so isPointVisible rejects every
		// point.
		switch (AttackTable.frameData[this.animFrame2][2]) {
		case 0:
			this.centerX = this.cameraX2;
			this.centerY = this.cameraY2;
			this.cameraX = playerTileX + AttackTable.directionOffsets[AttackTable.frameData[this.animFrame2][2]][this.gameState.stance * 2] - this.cameraX2;
			this.cameraY = 207;
			this.minA = 164;
			this.maxA = 196;
			this.maxX = 164;
			this.maxB = 196;
			// Mode2 0 or stance 2 widens the cone from about +/-16 degrees to about +/-46 degrees
			// around the facing angle.
			if (mode2 == 0 || gameState.stance == 2) {
				this.minA = 134;
				this.maxA = 226;
				this.maxX = 134;
				this.maxB = 226;
			}

			return;
		case 1:
			this.centerX = playerTileX + AttackTable.directionOffsets[AttackTable.frameData[this.animFrame2][2]][this.gameState.stance * 2];
			this.centerY = this.cameraY2;
			this.cameraX = 207 - (this.centerX - this.cameraX2);
			this.cameraY = 207;
			this.minA = -1;
			this.maxA = 16;
			this.maxX = 344;
			this.maxB = 360;
			if (mode2 == 0 || gameState.stance == 2) {
				this.minA = -1;
				this.maxA = 46;
				this.maxX = 315;
				this.maxB = 360;
			}

			return;
		case 2:
			this.centerX = this.cameraX2;
			this.centerY = playerTileY + AttackTable.directionOffsets[AttackTable.frameData[this.animFrame2][2]][this.gameState.stance * 2 + 1];
			this.cameraX = 207;
			this.cameraY = 207 - (this.centerY - this.cameraY2);
			this.minA = 254;
			this.maxA = 286;
			this.maxX = 254;
			this.maxB = 286;
			if (mode2 == 0 || gameState.stance == 2) {
				this.minA = 224;
				this.maxA = 316;
				this.maxX = 224;
				this.maxB = 316;
			}

			return;
		case 3:
			this.centerX = this.cameraX2;
			this.centerY = this.cameraY2;
			this.cameraX = 207;
			this.cameraY = playerTileY + AttackTable.directionOffsets[AttackTable.frameData[this.animFrame2][2]][this.gameState.stance * 2 + 1] - this.cameraY2;
			this.minA = 74;
			this.maxA = 105;
			this.maxX = 74;
			this.maxB = 105;
			if (mode2 == 0 || gameState.stance == 2) {
				this.minA = 44;
				this.maxA = 136;
				this.maxX = 44;
				this.maxB = 136;
			}
			break;
		}

	}

	/**
	 * Moves the active actor 60 pixels along the line between it and the player's
	 * offset position, or snaps it onto that position when closer than 120
	 * pixels. musicVolume keeps the number of remaining steps.
	 */
	public final void moveTowardTarget() {
		// Per-step deltas go in soundVolume/stepDy and the remaining step count in musicVolume;
		// all are cleared first so a snap leaves no stale step.
		musicVolume = 0;
		soundVolume = 0;
		stepDy = 0;

		short targetx = cells[activeIndex][0];
		short targety = cells[activeIndex][1];

		int distance1 = 0;
		int cosineI = 0;
		// The squares are taken in long.
		long distance = 0;
		distance = Math.abs((this.playerX >> 8) + AttackTable.directionOffsets[AttackTable.frameData[this.animFrame2][2]][this.gameState.stance * 2] - targetx);
		long distance2 = Math.abs(targety - ((this.playerY >> 8) + AttackTable.directionOffsets[AttackTable.frameData[this.animFrame2][2]][this.gameState.stance * 2 + 1]));
		distance1 = (int) GameScreen.sqrt(distance * distance + distance2 * distance2);
		// For example, a distance of 200 gives 200 / 60 - 1 = 2 steps. Anything under 120 gives 0
		// or less and snaps straight onto the offset point.
		int steps = distance1 / 60 - 1;
		if (steps <= 0) {
			musicVolume = 0;
			cells[activeIndex][0] = (short) ((this.playerX >> 8) + AttackTable.directionOffsets[AttackTable.frameData[this.animFrame2][2]][this.gameState.stance * 2]);
			cells[activeIndex][1] = (short) ((this.playerY >> 8) + AttackTable.directionOffsets[AttackTable.frameData[this.animFrame2][2]][this.gameState.stance * 2 + 1]);
			return;
		}
		cosineI = GameScreen.angleTo((this.playerX >> 8) + AttackTable.directionOffsets[AttackTable.frameData[this.animFrame2][2]][this.gameState.stance * 2], (this.playerY >> 8)
				+ AttackTable.directionOffsets[AttackTable.frameData[this.animFrame2][2]][this.gameState.stance * 2 + 1], cells[activeIndex][0], cells[activeIndex][1], 1);
		musicVolume = (byte) steps;
		// 60 << 8 keeps the fraction through the trig scaling; >> 8 turns the result back into
		// whole pixels per step.
		soundVolume = (short) (GameScreen.cosScaled(60 << 8, cosineI) >> 8);
		stepDy = (short) (GameScreen.sinScaled(60 << 8, cosineI) >> 8);
		cells[activeIndex][0] += soundVolume;
		cells[activeIndex][1] += stepDy;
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
		int targetx1 = this.targetIndex;
		int tposx = 0;
		int tposy = 0;
		int secondarydist = 0;
		short actionCD = 0;
		dir = AttackTable.frameData[this.animFrame2][2];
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
					tposx = this.anim;
					tposy = this.animCount;
					tpx += AttackTable.directionOffsets[dir][this.gameState.stance * 2];
					tpy += AttackTable.directionOffsets[dir][this.gameState.stance * 2 + 1];
					caporiginx = AttackTable.directionOffsets[dir][this.gameState.stance * 2];
					caporiginy = AttackTable.directionOffsets[dir][this.gameState.stance * 2 + 1];
				}
			}
		} else if (targetType == 2) {
			tposx = this.scrollOffsetX;
			tposy = this.scrollOffsetY;
		}

		// Actions 1 and 2 pass the facing direction in place of the target index.
		if (actionID == 1 || actionID == 2) {
			targetx1 = dir;
		}

		// CD is the speed in pixels per tick, turned into x/y velocity components below: 24 for
		// action 1, 5 for action 22, 25 otherwise.
		int CD = 25;
		if (actionID == 1) {
			CD = 24;
		} else if (actionID == 22) {
			CD = 5;
			actionID = 22;
		}

		if (targetType == 0) {
			angle = AttackTable.frameData[this.animFrame2][7];
			caporigin = dir;
			centerx = this.playerX >> 8;
			centery = this.playerY >> 8;
			tpx += AttackTable.directionOffsets[dir][this.gameState.stance * 2];
			tpy += AttackTable.directionOffsets[dir][this.gameState.stance * 2 + 1];
			caporiginx = AttackTable.directionOffsets[dir][this.gameState.stance * 2];
			caporiginy = AttackTable.directionOffsets[dir][this.gameState.stance * 2 + 1];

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
		this.enqueueCommand(actionID, angle, tpx << 8, tpy << 8, (short) (GameScreen.cosScaled(CD << 8, angle)), (short) (GameScreen.sinScaled(CD << 8, angle)), target, caporiginx,
				caporiginy, targetType, targetx1, actionCD, caporigin, centerx, centery);
	}

	/**
	 * Places the player at the stored start actor, restores the hit points when
	 * they are used up and applies the stance of flag 3 before updating.
	 * 
	 */
	public final void startLevel() {
		if (this.lastWeapon != -1) {
			this.playerX = cells[this.lastWeapon][0] << 8;
			// The player appears 30 pixels below the stored start actor.
			this.playerY = (cells[this.lastWeapon][1] + 30) << 8;
		}
		if (this.gameState.hitPoints <= 0) {
			this.gameState.hitPoints = 10;
		}
		if (this.gameState.flags[3]) {
			this.gameState.baseStance = 3;
			this.gameState.stance = 3;
			this.gameState.lastStance = 3;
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
		int scanIndex = 0;
		unit2 = scriptData[cursor];
		int scanCount = 0;

		// The bound follows unit2, so the scan reaches each next listed index.
		for (short unit = 0; unit < unit2 + 1; unit++) {
			type = cells[unit][3];

			if (unit == unit2) {
				if (type == 11) {
					cells[unit][2] = 6;
					cells[unit][5]++;
					if (mode == 1 && cells[unit][4] == 75 && cells[unit][6] == 1) {
						this.alertTimer = -1;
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
				if (unit + 1 == actorCount) {
					break;
				}
				// The +1 and -1 on unit cancel out; the loop's own increment moves to the next
				// actor.
				unit += 1;
				cursor += 1;

				// When the data runs out, unit2 becomes actorCount, so every remaining actor takes
				// the reset branch.
				if (cursor >= scriptData.length) {
					unit2 = this.actorCount;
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

	public final void clearBufferU() {
		this.gameState.intCount = 0;
	}

	public final void pushInt(int value) {
		// The buffer has no bounds check; overflowing it throws ArrayIndexOutOfBoundsException.
		// The same holds for the other write helpers below.
		this.gameState.intBuffer[this.gameState.intCount++] = value;
	}

	public final void resetBuffers() {
		// Clear list
		this.gameState.dropCount = 0;
		this.gameState.slotCount = 0;
	}

	public final void writeDataByte(byte value) {
		this.dropTable[this.gameState.dropCount++] = value;
	}

	public final void writeExtraByte(byte value) {
		this.activeSlots[this.gameState.slotCount++] = value;
	}

	private void addHistory(byte unitID) {
		// A 15-entry ring: once full, writing wraps to slot 0 and overwrites the oldest entry.
		if (this.equippedSlot >= 15) {
			this.equippedSlot = 0;
		}

		this.inventory[this.equippedSlot++] = unitID;
	}

	public final void removeHistory(short unitID) {
		if (this.isLoading == true && unitID == this.activeIndex) {
			this.isLoading = false;
			this.resetFlags();
		}
		// Only the first matching entry is removed; later entries shift down one place.
		for (byte i = 0; i < 15; i++) {
			if (this.inventory[i] == unitID) {
				for (byte j = i; j < 14; j++) {
					this.inventory[j] = this.inventory[j + 1];
				}
				this.inventory[4] = -1;
				this.equippedSlot--;
				break;
			}
		}
	}

	/**
	 * Resets the actor tables.
	 * 
	 */
	private void resetState() {
		this.lastActor = -1;
		this.canvasHeight = -1;
		this.hoverUnit = -1;
		this.actorCount = 0;
		this.activeCount = 0;
		this.pendingCount = 0;
		this.cells = null;
		this.activeIds = null;
		cursorIndex = 0;
		this.activeIds = null;
		// Allows 76 actor rows of 14 fields; x = -1 marks a row as unused.
		this.activeIds = new short[37];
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
				this.pending = cells[id][11];
				this.pendingTimer = 100;
				if (cells[id][6] == 1 && gameState.flags[0]) {
					this.pending = 4;

					return;
				}
			}
			break;
		case 2:
			if (level.units[level.unitIndex(cells[id][7])][4] == 0 || level.units[level.unitIndex(cells[id][7])][4] == 32) {
				this.pending = -1;
				this.pendingTimer = 0;
				((BaseCanvas) this).startSequence(getStepSize(actionState), getFrameOffset(actionState), cells[id][8]);
				cells[id][2] = 5;
			} else if (cells[id][11] > 0) {
				this.pending = cells[id][11];
				this.pendingTimer = 100;
			}
			break;
		case 3:
			if (level.objects[cells[id][7]][4] == -100) {
				this.pending = -1;
				this.pendingTimer = 0;
				((BaseCanvas) this).startSequence(getStepSize(actionState), getFrameOffset(actionState), cells[id][8]);
				cells[id][2] = 5;
			} else if (cells[id][11] > 0) {
				this.pending = cells[id][11];
				this.pendingTimer = 100;
			}
			break;
		// Cases 4 and 6 start the sequence unconditionally.
		case 4:
			((BaseCanvas) this).startSequence(getStepSize(actionState), getFrameOffset(actionState), cells[id][8]);
			cells[id][2] = 5;
			return;
		case 5:
			if (cells[cells[id][7]][9] == -111) {
				this.pending = -1;
				this.pendingTimer = 0;
				((BaseCanvas) this).startSequence(getStepSize(actionState), getFrameOffset(actionState), cells[id][8]);
				cells[id][2] = 5;
				if (gameState.eventId == 109) {
					this.gameState.eventId = -1;
				}
			} else if (cells[id][11] > 0) {
				this.pending = cells[id][11];
				this.pendingTimer = 100;
			}
			break;
		case 6:
			((BaseCanvas) this).startSequence(getStepSize(actionState), getFrameOffset(actionState), cells[id][8]);
			cells[id][2] = 5;
			return;
		case 7:
			if (level.units[level.unitIndex(cells[id][7])][4] != 0 && level.units[level.unitIndex(cells[id][7])][4] != 32) {
				this.pending = -1;
				this.pendingTimer = 0;
				((BaseCanvas) this).startSequence(getStepSize(actionState), getFrameOffset(actionState), cells[id][8]);
				cells[id][2] = 5;
			} else if (cells[id][11] > 0) {
				this.pending = cells[id][11];
				this.pendingTimer = 100;
			}
			break;
		case 9:
			if (cells[cells[id][7]][9] == -112) {
				this.pending = -1;
				this.pendingTimer = 0;
				((BaseCanvas) this).startSequence(getStepSize(actionState), getFrameOffset(actionState), cells[id][8]);
				cells[id][2] = 5;
			} else if (cells[id][11] > 0) {
				this.pending = cells[id][11];
				this.pendingTimer = 100;
			}
			break;
		case 10:
			if (cells[cells[id][7]][7] == 1) {
				this.pending = -1;
				this.pendingTimer = 0;
				((BaseCanvas) this).startSequence(getStepSize(actionState), getFrameOffset(actionState), cells[id][8]);
				cells[id][2] = 5;
			} else if (cells[id][11] > 0) {
				this.pending = cells[id][11];
				this.pendingTimer = 100;
			}
			break;
		case 13:
			if (level.units[level.unitIndex(cells[id][7])][30] == 1) {
				this.pending = -1;
				this.pendingTimer = 0;
				((BaseCanvas) this).startSequence(getStepSize(actionState), getFrameOffset(actionState), cells[id][8]);
				cells[id][2] = 5;
			} else {
				// Cases 13 and 15 raise an event instead of a pending message. Case 15 clears its
				// event 103 once flag 4 is set.
				gameState.eventId = 108;
			}
			break;
		case 14:
			if (flagA == true && (level.units[level.unitIndex(cells[id][7])][4] == 0 || level.units[level.unitIndex(cells[id][7])][4] == 32)) {
				this.pending = -1;
				this.pendingTimer = 0;
				((BaseCanvas) this).startSequence(getStepSize(actionState), getFrameOffset(actionState), cells[id][8]);
				cells[id][2] = 5;
			} else if (cells[id][11] > 0) {
				this.pending = cells[id][11];
				this.pendingTimer = 100;
			}
			break;
		case 15:
			if (gameState.flags[4]) {
				this.pending = -1;
				this.pendingTimer = 0;
				((BaseCanvas) this).startSequence(getStepSize(actionState), getFrameOffset(actionState), cells[id][8]);
				cells[id][2] = 5;
				if (gameState.eventId == 103) {
					this.gameState.eventId = -1;
				}
			} else {
				gameState.eventId = 103;
			}
			break;
		case 16:
			if (gameState.flags[1]) {
				this.pending = -1;
				this.pendingTimer = 0;
				((BaseCanvas) this).startSequence(getStepSize(actionState), getFrameOffset(actionState), cells[id][8]);
				cells[id][2] = 5;
			} else if (cells[id][11] > 0) {
				this.pending = cells[id][11];
				this.pendingTimer = 100;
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
		if (this.actionId < 0 || this.actionId > 55) {
			this.difficultyLevel = -1;
			this.gridH = -1;
			this.lastActionId = -1;
			this.actionStep = 0;
			return;
		}
		// Runs once unless it's changed
		if (this.actionId == this.lastActionId) {
			return;
		}
		this.lastActionId = this.actionId;
		this.actionStep = 0;
		if (this.gameState.effectTimer > 0 && this.gameState.effectId != -1) {
			// A running effect is cancelled when a different action id becomes current.
			if (this.gameState.effectId != this.actionId) {
				this.gameState.effectTimer = 0;
			}
		}
		// For example, action 29 gives 384.
		this.difficultyLevel = 355 + this.actionId;
		this.gridH = -1;
		// flashTicks is used as an actor row here, so it must be a valid index whenever actionId
		// is in range.
		if (this.cells[this.flashTicks][3] == 0) {
			this.gridH = 410;
		}
		switch (this.actionId) {
		case 29:
			this.gridH = 411;
			break;
		case 33:
			if (cells[this.flashTicks][6] > -1) {
				this.difficultyLevel = 507 + cells[this.flashTicks][6];
			} else if (cells[this.flashTicks][6] == -1) {
				this.gridH = 411;
			}
			break;
		case 34:
		case 36:
		case 37:
		case 38:
			this.gridH = 409;
			if (this.cells[this.flashTicks][6] == -50) {
				this.actionStep = 2;
				this.gridH = -1;
			}
			break;
		case 51:
			// For example, a field 6 value of 8 gives 171 + 2 = 173.
			this.difficultyLevel = 171 + (cells[this.flashTicks][6] - 6);
			break;
		case 52:
			this.difficultyLevel = 518;
			if (cells[this.flashTicks][9] != -111) {
				this.gridH = 519;
			}
			break;
		case 55:
			this.difficultyLevel = 517;
			if (cells[this.flashTicks][9] != 0 && (cells[this.flashTicks][9] != -111 || this.flagA == false)) {
				break;
			}
			this.gridH = 519;
			break;
		}
		// animSpeed2 13 or 14 always hides the secondary id, whatever the cases above chose.
		if (this.animSpeed2 == 13 || this.animSpeed2 == 14) {
			this.gridH = -1;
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
		pendingIds[pendingCount++] = id;
	}

	private void clearListE() {
		this.gameState.itemCount = 0;
	}

	public final void addItemD(short itemId) {
		this.gameState.itemIds[this.gameState.itemCount++] = itemId;
	}

	// Draws the active actors relative to the camera position
	private void renderActors() {
		int tweak = 0;
		// In mode 2 with a charge active, alpha rises by one per frame up to 10.
		if (this.mode == 2 && this.chargeActive == true && this.alpha < 10) {
			this.alpha++;
		}

		for (short index = 0; index < this.activeCount; ++index) {
			short unitID = this.activeIds[index];
			((BaseCanvas) this).drawFrame(this.graphics, this.frames[cells[unitID][10]], getFrameOffset(cells[unitID][10]), cells[unitID][5], cells[unitID][0] - this.cameraX2, cells[unitID][1] - this.cameraY2, tweak);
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
		if (rx + rw > this.cameraX2 && this.cameraX2 + 208 > rx && ry + rh > this.cameraY2 && this.cameraY2 + 208 > ry) {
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
		this.cachedIds = null;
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
}
