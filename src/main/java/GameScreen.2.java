import javax.microedition.lcdui.Graphics;

/**
 * Main game canvas. It covers player movement and tile collision, damage between the player and
 * units, and per-frame draw lists that are filled, drawn and then cleared.
 */
public final class GameScreen extends BaseCanvas implements ActionConstants, Drawable, AttackTable, Renderable, Actionable, LevelConstants {
    public GameState gameState;
    public int speed = 20;
    public byte subState = 0;
    public byte subStep = 0;
    public short cursor2 = 0;
    public Sprite[] items;
    public int coinCount;
    public Grid level;
    public byte backdrop = 0;
    public Sprite[] enemies;
    public Sprite[] items2;
    public short[] cachedIds;
    public int playerAnimParam = 0;
    public byte stunCount = 0;
    public short playerOffsetX = 0;
    public short bulletCount = 0;
    public int[] heights;
    public short objectCount = 0;
    public short[] frameDurations;
    public byte count = 0;
    /**
     * Draw records are 7 ints each, so this holds 15 sprites. Adding one more throws
     * ArrayIndexOutOfBoundsException.
     */
    public int[] itemCounts = new int[105];
    /**
     * Room for 50 bullet records of 7 ints each.
     */
    public int[] bulletData = new int[350];
    public Sprite[][] frames;
    // player position in 8.8 fixed point
    public int playerX = 0;
    public int playerY = 0;
    public byte animFrame2 = 0;
    public byte animSpeed2 = 0;
    public int jumpTimer = 0;
    public byte comboCount = 0;
    public short actionId = -1;
    public short flashTicks = -1;
    public short bias = 155;
    public boolean isStunned = false;
    public byte dirIndex = -1;
    public short maxHealth = 100;
    public short maxEnergy = 100;
    public boolean isDirty = false;
    public byte animSpeed = 0;
    public boolean active = false;
    public boolean bossSpawned = false;
    public short targetIndex = 0;
    public short activeIndex = -1;
    public short[][] cells;
    public byte activeCount;
    public short hoverUnit = -1;
    public int gameMode = 1;
    public Graphics graphics;
    public byte scaleY;
    public int mapWidth;
    public int mapHeight;
    public Camera buffer;
    public short[] blockListA;
    public short[] blockListB;
    public short[] blockListC;
    public short[] blockListD;
    public int limitA = 0;
    public int ceilingTile = 0;
    public int cameraX2 = 0;
    public int cameraY2 = 0;
    public short firstItem = 0;
    public short lastItem = 0;
    public byte menuSpacing = 10;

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
        if (this.animSpeed2 != 4 && this.animSpeed2 != 3 && !this.gameState.invulnerable) {
            this.gameState.invulnerable = true;
            this.gameState.invulnerableTimer = 3;
        }
        // State 4 is the death state set below, so this block runs once per death even if damage
        // keeps arriving.
        if (this.gameState.health <= 0 && this.animSpeed2 != 4) {
            this.active = false;
            this.gameState.attackCharge = 0;
            // In these states activeIndex must point at a valid row of cells, since it is used as
            // an index here.
            if (this.animSpeed2 == 13 || this.animSpeed2 == 14 || this.animSpeed2 == 10 || this.animSpeed2 == 6) {
                this.bossSpawned = false;
                if (this.cells[this.activeIndex][5] != 20) {
                    this.cells[this.activeIndex][2] = 0;
                } else {
                    this.cells[this.activeIndex][2] = 1;
                }
            }
            // Health is clamped to zero before the death handlers run.
            this.gameState.health = 0;
            this.animSpeed2 = 4;
            this.gameState.onPlayerDeath();
            this.updateAnimation();
            this.clearTarget();
        }
    }

    public final void hitEnemy(int unit, int attack) {
        // Hits on the protected unit are ignored while its field 34 is zero. In game mode 2, hits
        // on units whose field 17 is 14 are ignored too.
        if (unit == this.gameState.protectedUnit && this.level.units[unit][34] == 0 || this.gameMode == 2 && this.level.units[unit][17] == 14) {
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
                            || this.level.units[unit][11] == 7) && this.cachedIds[unit] == 2 || this.level.units[unit][11] == 0 && this.cachedIds[unit] == 1)) {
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
                this.spawnEffect(28, this.level.units[unit][2] << 8, this.level.units[unit][3] << 8, 106 + unit, unit, effectFrame);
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
                if (this.stunCount == 1 && this.gameMode == 1) {
                    this.gameState.hintId = 104;
                }
                if (this.stunCount <= 2) {
                    this.level.units[unit][36] = -1;
                }
            }
            int effectFrame = 0;
            // Units marked -1 in field 36 get the 40/56/48 frame family. The others get 36/52/44
            // and have field 1 cleared.
            if (this.gameMode == 1 && this.level.units[unit][36] == -1) {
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
            this.spawnEffect(29, this.level.units[unit][2] - 0 << 8, this.level.units[unit][3] << 8, 110 + unit, unit, effectFrame);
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
        if (this.gameState.difficulty == 3) {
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
            if (this.targetIndex == unit) {
                this.clearTarget();
            }
            int unused = 0;
            int frame = 20 + this.level.units[unit][16] + Grid.frameOffset();
            this.level.setUnitState(unit, 0);
            this.setAnimation(75 + unit, this.level.getUnitSprite(unit), frame);
            this.level.units[unit][1] = 0;
        }
    }

    public final void setTarget(short actionId, short flashTicks) {
        this.actionId = actionId;
        this.flashTicks = flashTicks;
    }

    public final void reset() {
        // The chained assignment sets all three fields to -1.
        this.actionId = this.flashTicks = this.hoverUnit = -1;
        this.activeCount = 0;
    }

    /**
     * Does nothing unless isDirty is set. With revert it undoes the current step's movement and
     * restores the combo count and jump timer from the attack table.
     */
    public final void land(boolean revert) {
        if (!this.isDirty) {
            return;
        }

        if (revert) {
            this.playerX -= AttackTable.table[this.animFrame2][0] << 8;
            this.playerY -= AttackTable.table[this.animFrame2][1] << 8;
            // Example: a table value of 2 on difficulty 1 gives 2 + 2 * 4 = 10.
            this.comboCount = (byte) (AttackTable.table[this.animFrame2][2] + (this.gameState.difficulty + 1) * 4);
            this.jumpTimer = AttackTable.table[this.animFrame2][3];
            this.updateView2();
        }

        if (this.bossSpawned) {
            this.animSpeed2 = 13;
            this.updateNpcPosition();
        } else {
            this.animSpeed2 = 0;
        }

        this.updateAnimation();
        // isDirty is cleared last, so a repeated call is a no-op.
        this.isDirty = false;
    }

    public final void collectBonus() {
        this.gameState.bonuses[this.gameState.slot] += this.gameState.pendingBonus;
        // slot must be 4 or more, since levelLimits is indexed by slot - 4. The total is capped at
        // column 1 of that row.
        if (this.gameState.bonuses[this.gameState.slot] > LevelConstants.levelLimits[this.gameState.slot - 4][1]) {
            this.gameState.bonuses[this.gameState.slot] = LevelConstants.levelLimits[this.gameState.slot - 4][1];
        }

        // Pending values are cleared even when the total was capped, so any excess is lost.
        this.gameState.pendingCount = 0;
        this.gameState.pendingBonus = 0;
    }

    public final void setMessage(int cost) {
        this.gameState.messageTicks = 10;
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
        return this.gameState.perks[perk];
    }

    public final void updateAnimation() {
        // row is column 2 of the current attack table entry.
        int row = AttackTable.table[this.animFrame2][2];
        switch (this.animSpeed2) {
            case 0:
            case 13:
                // Example: row 2 on difficulty 1 shows frame 2 * 9 + 2 = 20 of sprite set 3072.
                // States without a case keep the current frame but still refresh the sprite.
                this.setAnimation(0, 3072, row * 9 + (this.gameState.difficulty + 1));
                break;
            case 1:
            case 14:
                this.setAnimation(0, 3072, AttackTable.table[this.animFrame2][6] + (this.gameState.difficulty + 1));
                break;
            case 2:
                this.setAnimation(0, 3072, 180 + row * 8 + this.gameState.difficulty);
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
        return this.updateSprite(0, this.playerAnimParam);
    }

    /**
     * Skipped while stunned. Blocks are x,y pairs, and the player box is 40 by 48 pixels starting
     * 5 pixels right of playerX. Lists A and B apply when animFrame2 is 0 and C and D when it is
     * 1; the second list of each pair is checked only when the first had no hit.
     */
    public final void move() {
        int unused = 0;
        boolean found = false;
        if (!this.isStunned) {
            if (this.animFrame2 == 0) {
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
                            this.playerX -= AttackTable.table[this.animFrame2][0] << 8;
                            this.playerY -= AttackTable.table[this.animFrame2][1] << 8;
                            if (this.playerY >> 8 > this.blockListA[index + 1] + 24) {
                                this.playerY -= 768;
                            } else {
                                this.playerY += 768;
                            }
                        } else {
                            this.animSpeed = 0;
                            this.bias = 153;
                            this.dirIndex = 0;
                            this.isStunned = true;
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
                                this.playerX -= AttackTable.table[this.animFrame2][0] << 8;
                                this.playerY -= AttackTable.table[this.animFrame2][1] << 8;
                                if (this.playerY >> 8 > this.blockListB[indexB + 1] + 24) {
                                    this.playerY -= 768;
                                } else {
                                    this.playerY += 768;
                                }
                            } else {
                                this.animSpeed = 1;
                                this.bias = 200;
                                this.dirIndex = 1;
                                this.isStunned = true;
                            }
                            break;
                        }
                    }
                }
            } else if (this.animFrame2 == 1) {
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
                            this.playerX -= AttackTable.table[this.animFrame2][0] << 8;
                            this.playerY -= AttackTable.table[this.animFrame2][1] << 8;
                            if (this.playerY >> 8 > this.blockListC[index + 1] + 24) {
                                this.playerY -= 768;
                            } else {
                                this.playerY += 768;
                            }
                        } else {
                            this.animSpeed = 1;
                            this.bias = 20;
                            this.dirIndex = 0;
                            this.isStunned = true;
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
                                this.playerX -= AttackTable.table[this.animFrame2][0] << 8;
                                this.playerY -= AttackTable.table[this.animFrame2][1] << 8;
                                if (this.playerY >> 8 > this.blockListD[indexD + 1] + 24) {
                                    this.playerY -= 768;
                                } else {
                                    this.playerY += 768;
                                }
                            } else {
                                this.animSpeed = 0;
                                this.bias = 333;
                                this.dirIndex = 1;
                                this.isStunned = true;
                            }
                            break;
                        }
                    }
                }
            }
        }

        if (this.isStunned) {
            // While sliding, the player moves 4 pixels (1024 in 8.8) per call along angle bias.
            // Nothing in this method ends the slide.
            int stepX = cosScaled(1024, this.bias);
            int stepY = sinScaled(1024, this.bias);
            this.playerX += stepX;
            this.playerY += stepY;
        }

    }

    /**
     * Tile ids above limitA count as solid. A solid lower tile moves the player 9 pixels (2304 in
     * 8.8) down; otherwise a solid upper tile moves them 9 pixels up. Nothing happens when
     * animFrame2 is neither 0 nor 1.
     */
    public final void applyGravity(int upperTile, int lowerTile) {
        if (this.animFrame2 == 0) {
            if (lowerTile > this.limitA) {
                this.playerY += 2304;
            } else if (upperTile > this.limitA) {
                this.playerY -= 2304;
            }
        } else if (this.animFrame2 == 1) {
            if (lowerTile > this.limitA) {
                this.playerY += 2304;
            } else if (upperTile > this.limitA) {
                this.playerY -= 2304;
            }
        }

    }

    /**
     * Tiles are 8 pixels. A tile blocks when its id lies strictly between limitA and ceilingTile,
     * and points outside the map never block.
     */
    private boolean isBlockedAbove(int x, int y) {
        int unused = 0;
        if (x >> 3 < this.mapWidth && y >> 3 < this.mapHeight && x >> 3 > -1 && y >> 3 > -1) {
            int tile;
            // The two masks together keep only the low 12 bits, so any higher bits of the cell are
            // ignored.
            if ((tile = this.buffer.getCell(x >> 3, y >> 3) & 0x1fff & 0xfff) > this.limitA && tile < this.ceilingTile) {
                return true;
            }
            return false;
        }
        return false;
    }

    private boolean isSolid(int x, int y) {
        int unused = 0;
        if (x >> 3 < this.mapWidth && y >> 3 < this.mapHeight && x >> 3 > -1 && y >> 3 > -1) {
            int tile;
            if ((tile = this.buffer.getCell(x >> 3, y >> 3) & 0x1fff & 0xfff) > this.limitA) {
                return true;
            }
            return false;
        }
        return false;
    }

    public final int getTile(int x, int y) {
        int unused = 0;
        // Tiles are 8 pixels when scaleY is 8 and 16 otherwise. A result of -1 means the point is
        // outside the map.
        int shift = this.scaleY == 8 ? 3 : 4;
        if (x >> shift < this.mapWidth && y >> shift < this.mapHeight && x >> shift > -1 && y >> shift > -1) {
            return this.buffer.getCell(x >> shift, y >> shift) & 0x1fff & 0xfff;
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
        int unused = 0;
        int dx = toX - fromX;
        int dy = toY - fromY;
        long distance = sqrt((long) (dx * dx + dy * dy));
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
     * menuSpacing rows long. At the bottom it sticks at lastItem, and at the top firstItem never
     * goes below 0.
     */
    private void handleInput() {
        boolean upHeld = this.isKeyHeld((byte) 1);
        boolean downHeld;
        if (downHeld = this.isKeyHeld((byte) 6)) {
            ++this.cursor2;
            if (this.cursor2 > this.firstItem + this.menuSpacing) {
                ++this.firstItem;
                if (this.firstItem + this.menuSpacing > this.lastItem) {
                    --this.firstItem;
                    this.cursor2 = this.lastItem;
                    return;
                }
            }
        } else if (upHeld) {
            --this.cursor2;
            if (this.cursor2 < this.firstItem) {
                --this.firstItem;
                if (this.firstItem < 0) {
                    ++this.firstItem;
                    if (this.cursor2 < this.firstItem) {
                        this.cursor2 = this.firstItem;
                    }
                }
            }
        }

    }

    /**
     * Appends one 7-int record (x, y, set, frame, extra, alpha, layer); clearLists rewinds the
     * list.
     */
    public final void addSprite(int x, int y, int set, int frame, int extra, int alpha, int layer) {
        this.itemCounts[this.playerOffsetX++] = x;
        this.itemCounts[this.playerOffsetX++] = y;
        this.itemCounts[this.playerOffsetX++] = set;
        this.itemCounts[this.playerOffsetX++] = frame;
        this.itemCounts[this.playerOffsetX++] = extra;
        this.itemCounts[this.playerOffsetX++] = alpha;
        this.itemCounts[this.playerOffsetX++] = layer;
    }

    public final void addBullet(int x, int y, int spriteSet, int frameIndex, int ox, int oy, int layer) {
        this.bulletData[this.bulletCount++] = x;
        this.bulletData[this.bulletCount++] = y;
        this.bulletData[this.bulletCount++] = spriteSet;
        this.bulletData[this.bulletCount++] = frameIndex;
        this.bulletData[this.bulletCount++] = ox;
        this.bulletData[this.bulletCount++] = oy;
        this.bulletData[this.bulletCount++] = layer;
    }

    private void drawBullets() {
        int unused = 0;

        // Positions are world pixels, made screen-relative by subtracting the camera. Layer 0
        // draws with a transform, layer 4 draws frame 0 of set 18432 from items, and any other
        // layer draws a single frame.
        for (int index = 0; index < this.bulletCount; index += 7) {
            if (this.bulletData[index + 6] == 0) {
                this.drawFrame(this.graphics, this.frames[this.bulletData[index + 2]],
                        this.bulletData[index + 3], this.bulletData[index + 4],
                        this.bulletData[index] - this.cameraX2, this.bulletData[index + 1] - this.cameraY2,
                        this.bulletData[index + 5]);
            } else if (this.bulletData[index + 6] == 4) {
                this.drawFrame(this.graphics, this.items, 18432, 0,
                        this.bulletData[index] - this.cameraX2, this.bulletData[index + 1] - this.cameraY2, 0);
            } else {
                this.drawSingleFrame(this.graphics, this.frames[this.bulletData[index + 2]], this.bulletData[index + 3],
                        this.bulletData[index] - this.cameraX2, this.bulletData[index + 1] - this.cameraY2,
                        this.bulletData[index + 5]);
            }
        }

    }

    private void drawSprites() {
        int unused = 0;

        for (byte index = 0; index < this.playerOffsetX; index += 7) {
            if (this.itemCounts[index + 6] == 0) {
                this.drawFrame(this.graphics, this.frames[this.itemCounts[index + 2]],
                        this.itemCounts[index + 3], this.itemCounts[index + 4],
                        this.itemCounts[index] - this.cameraX2, this.itemCounts[index + 1] - this.cameraY2,
                        this.itemCounts[index + 5]);
            } else {
                this.drawSingleFrame(this.graphics, this.frames[this.itemCounts[index + 2]], this.itemCounts[index + 3],
                        this.itemCounts[index] - this.cameraX2, this.itemCounts[index + 1] - this.cameraY2,
                        this.itemCounts[index + 5]);
            }
        }

    }

    /**
     * frameDurations stores each record's start index in heights, so record i begins at
     * frameDurations[i].
     */
    public final void addObject(int x, int y, int sprite, int frame, int offset, int baseFrame, int transform) {
        this.frameDurations[this.count++] = this.objectCount;
        this.heights[this.objectCount++] = x;
        this.heights[this.objectCount++] = y;
        this.heights[this.objectCount++] = sprite;
        this.heights[this.objectCount++] = frame;
        this.heights[this.objectCount++] = offset;
        this.heights[this.objectCount++] = baseFrame;
        this.heights[this.objectCount++] = transform;
    }

    /**
     * Only the counters are reset. Old data stays in the arrays until the next adds overwrite it.
     */
    public final void clearLists() {
        this.objectCount = 0;
        this.playerOffsetX = 0;
        this.count = 0;
        this.bulletCount = 0;
    }

}
