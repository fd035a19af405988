import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements ActionConstants,Drawable,AttackTable,Renderable,Actionable,LevelConstants {
   public GameState gameState;
   public int cellSize = 20;

   public Image headerImage;
   public Sprite[] sprites;
   /**
    * Starts at -3, which drawScreen handles like 127 by drawing only the items.
    */
   public byte screenState = -3;
   /**
    * Takes the initial screenState at construction.
    */
   public byte lastScreenState = screenState;
   public short cursor3 = 0;
   public short frameCounter2 = 0;
   public int tickCount = 0;
   public Sprite[] altSprites;
   public Image background;
   public int dialogX;
   public int coinCount;
   public boolean running = true;
   public boolean finished;
   public int[][] grid;
   public int levelNumber;
   public boolean busy;
   public boolean pending;
   public short cost;
   public int pendingStep;
   public boolean hasMoves;
   public int action;
   public int command = -1;

   /**
    * Static, so the value is shared by every GameScreen.
    */
   public static int facing = 0;
   public int blink = 0;
   public boolean showDialog;
   public boolean screenDirty;

   public String codeText = "";
   public int[] slotValues = new int[4];
   public Sprite[][] spriteRows;
   public byte animFrame2 = 0;
   public int jumpTimer = 0;
   public byte comboCount = 0;
   public byte count1 = 0;
   public byte count2 = 0;
   public short energy = 0;
   public short coins = 0;
   public short ammo = 0;
   public short maxHealth = 100;
   public short maxEnergy = 100;
   public byte bonus = 0;
   public int mode = 1;
   public Graphics graphics;

   /**
    * Shows the current message in a box for 35 calls. On the next call nothing is drawn; instead
    * the message chain for the current mode advances and the count restarts.
    */
   private void updateDialog() {
      if(this.blink < 35) {
         this.graphics.setColor(0, 0, 0);
         this.graphics.fillRect(10, 10, 188, 28);
         this.graphics.setColor(255, 255, 255);
         this.graphics.drawRect(10, 10, 188, 28);
         this.drawWrappedMessage(this.graphics, this.command, 178, 2, 11, 21, true);
         ++this.blink;
      } else {
         // In mode 1, command 438 under action 2 is followed by 227. Action 3 ends the intro,
         // moves to mode 2 and switches to screen state 117.
         if(this.mode == 1) {
            if(this.action == 2 && this.command == 438) {
               this.command = 227;
               this.hasMoves = true;
            } else if(this.action == 3) {
               this.refreshMenu();
               this.gameState.introDone = true;
               ++this.mode;
               this.screenState = 117;
            } else {
               // Any other command ends the chain by setting command back to -1, its initial
               // value.
               this.command = -1;
            }
         } else if(this.mode == 2) {
            // Mode 2 follow-ups: 230 leads to 231 only while unlocked[2] is false, 232 leads to
            // 233, and 235 leads to 236, which also drops message 228 and sets pendingStep to 4.
            // Each follow-up is added to the game state's messages.
            if(this.command == 230 && !this.gameState.unlocked[2]) {
               this.command = 231;
               this.gameState.addMessage(231);
            } else if(this.command == 232) {
               this.command = 233;
               this.gameState.addMessage(233);
            } else if(this.command == 235) {
               this.command = 236;
               this.gameState.addMessage(236);
               this.gameState.removeMessage(228);
               this.hasMoves = true;
               this.pendingStep = 4;
            } else {
               this.command = -1;
            }
         } else {
            this.command = -1;
         }

         // Restarting at 0 gives the follow-up message its own full 35 calls.
         this.blink = 0;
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
                                 this.count1 = (byte)0;
                              } else if(field.equals("1")) {
                                 this.count1 = (byte)1;
                              } else if(field.equals("2")) {
                                 this.count1 = (byte)2;
                              } else if(field.equals("3")) {
                                 this.count1 = (byte)3;
                              } else if(field.equals("4")) {
                                 this.count1 = (byte)4;
                              } else if(field.equals("5")) {
                                 this.count1 = (byte)5;
                              } else if(field.equals("6")) {
                                 this.count1 = (byte)6;
                              } else if(field.equals("7")) {
                                 this.count1 = (byte)7;
                              } else if(field.equals("8")) {
                                 this.count1 = (byte)8;
                              } else if(field.equals("9")) {
                                 this.count1 = (byte)9;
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
                                       this.count2 = (byte)0;
                                    } else if(field.equals("1")) {
                                       this.count2 = (byte)1;
                                    } else if(field.equals("2")) {
                                       this.count2 = (byte)2;
                                    } else if(field.equals("3")) {
                                       this.count2 = (byte)3;
                                    } else if(field.equals("4")) {
                                       this.count2 = (byte)4;
                                    } else if(field.equals("5")) {
                                       this.count2 = (byte)5;
                                    } else if(field.equals("6")) {
                                       this.count2 = (byte)6;
                                    } else if(field.equals("7")) {
                                       this.count2 = (byte)7;
                                    } else if(field.equals("8")) {
                                       this.count2 = (byte)8;
                                    } else if(field.equals("9")) {
                                       this.count2 = (byte)9;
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
                                                this.coins = (short)0;
                                             } else {
                                                this.coins = (short)Integer.parseInt(field);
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
                                                         this.ammo = (short)0;
                                                      } else {
                                                         this.ammo = (short)Integer.parseInt(field);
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
                                                                     this.gameState.reserve = (short)0;
                                                                  } else {
                                                                     this.gameState.reserve = (short)Integer.parseInt(field);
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
                                                                                 if(this.gameState.reserve > 150 || this.energy > 150 || this.ammo > 500 || this.coins > 640 || firstLetter > 3 || secondLetter > 3 || thirdLetter > 3 || fourthLetter > 3) {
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


   public short baseTotal = 0;
   public short bonusB = 0;
   public short bonusC = 0;

   public short firstItem = 0;
   public short lastItem = 0;
   public short baseY2 = 0;
   public short barX = 0;
   public short titleId = 0;
   public byte barColor = 5;
   public short effect = 0;
   public byte effectTime = 0;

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
         ++this.frameCounter2;
         if(this.frameCounter2 <= 40) {
            drawImage(this.graphics, this.headerImage, 104, 46, 17);
            this.graphics.setColor(16777215);
            this.graphics.drawRect(84, 26 + this.headerImage.getHeight() + 30, 40, 8);
            this.graphics.setColor(16711680);
            // The red fill is frameCounter2 pixels wide inside the 40-pixel white outline, so
            // frame 20 fills half the bar.
            this.graphics.fillRect(85, 26 + this.headerImage.getHeight() + 31, this.frameCounter2, 7);
            this.loadPhaseAssets();
         } else {
            this.loadSprites(this.sprites);
            drawImage(this.graphics, this.headerImage, 104, 104, 3);
            this.drawText(this.graphics, this.getText(638), 104, 49, 17);
         }

         // The header is swapped after frame 40 is drawn, so the new image first shows on frame
         // 41.
         if(this.frameCounter2 == 40) {
            this.headerImage = ImageLoader.loadImage(1032);
         }

         if(this.frameCounter2 == 120) {
            this.running = false;
            // Centres the background on x = 104, half the 208-pixel screen width. A 120-pixel-wide
            // image gives dialogX 44. This must be read before background is cleared below.
            this.dialogX = 104 - (this.background.getWidth() >> 1);
            this.coinCount = 0;
            // frameCounter2 is reused in state 0 as the x position of the text lines while running
            // is set.
            this.frameCounter2 = 275;
            this.screenState = 0;
            this.headerImage = null;
            this.background = null;
            this.refreshMenu();
            this.headerImage = null;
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
         if(this.titleId != -1) {
            this.loadSprites(this.sprites);
            this.drawText(this.graphics, this.getText(this.titleId), 104, 5, 17);
         }

         // States 112, 10, 80 and 86 draw the wrapped text 20 pixels lower and with barColor
         // reduced by 4. States 8 and 119 only shift it down by 20.
         if(this.screenState != 112 && this.screenState != 10 && this.screenState != 80 && this.screenState != 86) {
            if(this.screenState == 8) {
               this.drawWrappedText(this.graphics, this.barX, 176, this.barColor, this.baseY2 + 20, -1);
            } else if(this.screenState == 119) {
               this.drawWrappedText(this.graphics, this.barX, 176, this.barColor, this.baseY2 + 20, -1);
            } else {
               this.drawWrappedText(this.graphics, this.barX, 176, this.barColor, this.baseY2, -1);
            }
         } else {
            this.drawWrappedText(this.graphics, this.barX, 176, this.barColor - 4, this.baseY2 + 20, -1);
         }
         break;
      case -1:
         drawImage(this.graphics, this.background, this.dialogX, this.coinCount - 30, 20);
         this.loadSprites(this.sprites);
         this.drawText(this.graphics, this.getText(50), 104, 119, 17);
         break;
      case 0:
         clearImages();
         if(this.background == null) {
            // The background dropped when leaving the splash is reloaded here on the first state-0
            // frame.
            this.background = ImageLoader.loadImage(1036);
         }

         drawImage(this.graphics, this.background, this.dialogX, this.coinCount, 20);
         if(this.running) {
            this.loadSprites(this.sprites);

            // Draws one text line per id from firstItem to lastItem, 15 pixels apart, starting at
            // baseY2.
            for(short item = firstItem; item <= this.lastItem; ++item) {
               this.drawText(this.graphics, this.getText(item), this.frameCounter2, this.baseY2 + (item - firstItem) * 15, 17);
            }

            // Moves the lines 5 pixels left each frame.
            this.frameCounter2 -= 5;
            if(this.frameCounter2 == 104) {
               this.running = false;
               return;
            }
         } else {
            this.drawItems(this.graphics);
         }
         break;
      case 3:
      case 54:
         this.loadSprites(this.sprites);
         this.drawText(this.graphics, this.getText(this.titleId), 104, 20, 17);
         this.drawMenuItems(this.graphics);
         return;
      case 4:
      case 51:
      case 55:
      case 107:
         clearImages();
         if(this.titleId != -1) {
            this.loadSprites(this.sprites);
            this.drawText(this.graphics, this.getText(this.titleId), 104, 5, 17);
         }

         this.drawItems(this.graphics);
         break;
      case 49:
         this.loadSprites(this.sprites);
         this.graphics.setColor(9317398);
         this.graphics.fillRect(0, 0, 208, 208);
         this.drawText(this.graphics, this.getText(88), 104, 43, 17);
         this.drawText(this.graphics, this.getText(this.titleId), 104, 58, 17);
         this.drawWrappedText(this.graphics, this.barX, 168, 4, this.baseY2, -1);
         this.applyFacing();
         break;
      case 53:
         this.loadSprites(this.sprites);
         this.drawText(this.graphics, this.getText(this.titleId), 104, 20, 17);
         this.drawMenuItems(this.graphics);
         return;
      case 62:
         // Slots 0-2 are listed 20 pixels apart. A locked slot leaves its row empty rather than
         // moving later rows up, and the selected slot gets an outline.
         for(byte slot = 0; slot <= 2; ++slot) {
            if(this.gameState.unlocked[slot]) {
               this.drawSpriteFrame(this.graphics, this.spriteRows[8], 10240, 0 + (slot - 0), 10, 20 + (slot - 0) * 20, 0);
               if(slot == this.gameState.selectedSlot) {
                  this.graphics.setColor(14069323);
                  this.graphics.drawRect(30, 22 + (slot - 0) * 20, 140, 15);
               }

               this.drawText(this.graphics, this.getText(425 + (slot - 0)), 35, 25 + (slot - 0) * 20, 20);
            }
         }
         break;
      case 63:
         // Uses the same layout for slots 3-7, with row positions and text ids counted from slot
         // 3.
         for(byte slot = 3; slot <= 7; ++slot) {
            if(this.gameState.unlocked[slot]) {
               this.drawSpriteFrame(this.graphics, this.spriteRows[8], 10240, 3 + (slot - 3), 10, 20 + (slot - 3) * 20, 0);
               if(slot == this.gameState.selectedSlot) {
                  this.graphics.setColor(14069323);
                  this.graphics.drawRect(30, 22 + (slot - 3) * 20, 140, 15);
               }

               this.drawText(this.graphics, this.getText(323 + (slot - 3)), 35, 25 + (slot - 3) * 20, 20);
            }
         }
         break;
      case 73:
         if(this.lastItem == -1) {
            this.drawText(this.graphics, this.getText(0), 104, 100, 17);
         }

         this.drawScrolledItems(165);
         this.graphics.setColor(255, 255, 204);
         this.loadSprites(this.sprites);
         this.drawText(this.graphics, this.getText(this.titleId), 104, 20, 17);
         this.drawText(this.graphics, (new StringBuffer(String.valueOf(this.getText(351)))).append(this.coins).toString(), 25, 50, 20);
         // The effect message covers the middle band for effectTime frames, counting down one per
         // frame.
         if(this.effectTime > 0) {
            --this.effectTime;
            this.graphics.setColor(0);
            this.graphics.fillRect(0, 84, 208, 40);
            this.drawText(this.graphics, this.getText(this.effect), 104, 104, 17);
            this.graphics.setColor(0, 255, 0);
            // The outline is 207 wide because drawRect covers width + 1 pixels, so it spans x
            // 0-207 on the 208-pixel screen.
            this.graphics.drawRect(0, 84, 207, 40);
            return;
         }
         break;
      case 74:
         this.drawScrolledItems(1);
         this.loadSprites(this.sprites);
         this.drawText(this.graphics, this.getText(this.titleId), 104, 5, 17);
         this.drawText(this.graphics, (new StringBuffer(String.valueOf(this.getText(352)))).append(this.ammo).toString(), 90, 20, 20);
         if(this.effectTime > 0) {
            --this.effectTime;
            this.graphics.setColor(0);
            this.graphics.fillRect(0, 84, 208, 40);
            this.drawText(this.graphics, this.getText(this.effect), 104, 104, 17);
            this.graphics.setColor(0, 255, 0);
            this.graphics.drawRect(0, 84, 207, 40);
            return;
         }
         break;
      case 77:
         this.drawInputField(this.graphics);
         return;
      case 88:
         this.loadSprites(this.sprites);
         this.drawStatusBar();
         this.drawWrappedText(this.graphics, 351, 178, this.barColor, 65, 75);
         this.drawText(this.graphics, (new StringBuffer()).append(this.coins).toString(), 104, 65, 20);
         this.drawWrappedText(this.graphics, 354, 178, 1, this.baseY2, 75);
         this.drawText(this.graphics, (new StringBuffer()).append(this.cost).toString(), 170, this.baseY2, 20);
         if(this.effectTime > 0) {
            --this.effectTime;
            this.graphics.setColor(0);
            this.graphics.fillRect(0, 84, 208, 40);
            this.drawText(this.graphics, this.getText(this.effect), 104, 104, 17);
            this.graphics.setColor(0, 255, 0);
            this.graphics.drawRect(0, 84, 207, 40);
            return;
         }
         break;
      case 89:
         this.loadSprites(this.sprites);
         this.drawStatusBar();
         // titleId 1 maps to entry 0. Entries 7-16 show itemCounts[4..13] against
         // itemCapacity[entry - 7][1]. For titleId 9, entry 8 shows itemCounts[5] against
         // itemCapacity[1][1].
         int entry = this.titleId - 1;
         int cursorOffset;
         byte loaded;
         switch(entry) {
         case 0:
            this.drawText(this.graphics, (new StringBuffer()).append(this.count1).append("/9").toString(), 90, 35, 20);
            break;
         case 1:
            this.drawText(this.graphics, (new StringBuffer()).append(this.count2).append("/9").toString(), 90, 35, 20);
            break;
         case 3:
            this.drawText(this.graphics, (new StringBuffer()).append(this.bonus).append("/5").toString(), 90, 35, 20);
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
            cursorOffset = this.cursor3 - 7;
            loaded = 0;
            // The loaded amount is added only when the equipped slot matches the slot derived from
            // cursor3, not the one derived from entry.
            if(this.gameState.equippedSlot == 4 + cursorOffset) {
               loaded = this.gameState.loadedAmount;
            }

            // A count of -1 is shown as 0.
            if(this.gameState.itemCounts[4 + (entry - 7)] != -1) {
               this.drawText(this.graphics, (new StringBuffer()).append(this.gameState.itemCounts[4 + (entry - 7)] + loaded).append("/").append(itemCapacity[entry - 7][1]).toString(), 90, 35, 20);
            } else {
               this.drawText(this.graphics, (new StringBuffer("0")).append("/").append(itemCapacity[entry - 7][1]).toString(), 90, 35, 20);
            }
            break;
         }

         this.drawText(this.graphics, this.getText(352), 5, 30, 20);
         this.drawText(this.graphics, (new StringBuffer()).append(this.ammo).toString(), 18, 30, 20);
         this.drawText(this.graphics, this.getText(353), 5, 40, 20);
         this.drawText(this.graphics, (new StringBuffer()).append(this.cost).toString(), 35, 40, 20);
         if(this.effectTime > 0) {
            --this.effectTime;
            this.graphics.setColor(0);
            this.graphics.fillRect(0, 84, 208, 40);
            this.drawWrappedMessage(this.graphics, this.effect, 178, 3, 89, 17, true);
            this.graphics.setColor(0, 255, 0);
            this.graphics.drawRect(0, 84, 207, 40);
            return;
         }
         break;
      case 92:
         // levelNumber drops by one on every frame in this state and is passed on as levelNumber -
         // 5.
         --this.levelNumber;
         this.drawSpriteFrame(this.graphics, this.spriteRows[0], 3072, 18, 94, this.levelNumber - 5, 0);
         this.setSpriteData(this.spriteRows[0], 3072, this.comboCount, this.jumpTimer, this.slotValues);
         this.drawSelector(4, 8);
         // On the first frame with finished clear, the current position is copied into savedX and
         // savedY and the screen moves to state 50.
         if(!this.finished) {
            this.animFrame2 = 1;
            this.updateAnimation();
            this.updateLayerState();
            this.gameState.savedX = this.gameState.x;
            this.gameState.savedY = this.gameState.y;
            this.updateView2();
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
         this.drawText(this.graphics, this.getText(this.titleId), 104, 10, 17);
         // Shows bonusC against the sum baseTotal + bonusB. With 10, 2 and 7 the text ends in
         // ":7/12".
         this.drawText(this.graphics, (new StringBuffer(String.valueOf(this.getText(609)))).append(":").append(this.bonusC).append("/").append(this.baseTotal + this.bonusB).toString(), 106, 114, 17);
         break;
      case 126:
         this.loadSprites(this.sprites);
         this.drawText(this.graphics, this.getText(this.titleId), 104, 10, 17);
         if(this.barX != -1) {
            this.loadSprites(this.sprites);
            this.drawWrappedText(this.graphics, this.barX, 160, 3, 104, 39);
         }
      }

   }

}
