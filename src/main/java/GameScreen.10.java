import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements ActionConstants, Drawable, AttackTable, Renderable, Actionable, LevelConstants
{
    public GameState gameState;
    public int cellSize = 20;
    public Sprite[] sprites;
    /**
     * Starts at -3, the state in which entries 669 and up come from the built-in language table.
     */
    public byte screenState = -3;
    public byte flags2 = 0;
    public byte mode2 = 0;
    public short cursor2 = 0;
    /**
     * -1 means no remembered list position, and the cursor then starts at the first item.
     */
    public short cursor3 = 0;
    public short frameCounter2 = 0;
    public int cursorPos = 0;
    public int entryValue;
    public StringBuffer editBuffer;
    public Sprite[] items;
    public Image background;
    public byte messageTimer = 0;
    public int backgroundX;
    public int backgroundY;
    public boolean running = true;
    public boolean finished;
    public byte backdrop;
    public int[][] grid;
    /**
     * Kept within 1..100 by the menu display.
     */
    public byte dimmer = 50;
    public byte menuStyle = 0;
    public boolean hasSave;
    public int animCounter = 0;
    public int scrollOffset;
    public boolean scrollable;
    public short itemPrice;
    public int stepIndex;
    public int phase;
    public boolean waiting;
    public String playerName;
    public static int selectedLanguage = 0;
    public String statusText = "";
    public String infoText = "";
    public boolean debugMode = false;
    public Sprite[][] frames;
    public short selectedRow = -1;
    public short coins = 0;
    public short[][] cells;
    public int mode = 1;
    public Graphics graphics;
    public SoundPlayer soundPlayer;
    public int alpha;
    public byte blinkTimer = 0;
    public byte lastDigit = -1;
    public byte digitIndex = 0;
    public short firstItem = 0;
    public short lastItem = 0;
    public short baseY2 = 0;
    public short bodyText = 0;
    public short titleText = 0;
    public short lastEventA = -1;
    public short lastEventB = -1;
    public byte textMargin = 5;
    public byte menuSpacing = 10;
    public byte[] itemOrder = null;
    public boolean autoCursor = true;
    public short textScroll = 0;
    public byte textPage = 0;
    public int saveTime = 0;
    public int languageIndex = 0;
    /**
     * Five labels, one per language row from 669 to 673, indexed by langB.
     */
    public String[] selectLabels = {"Select", "S\u00e9lection", "Scegli", "Ausw\u00e4hlen", "Seleccionar"};
    public int langB = 0;
    /**
     * Same order as selectLabels, indexed by backIndex.
     */
    public String[] backLabels = {"Back", "Retour", "Indietro", "Zur\u00fcck", "Atr\u00e1s"};
    public int backIndex = 0;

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
            this.frames[0] = ImageLoader.loadImg(3074);
        	prepareImageGroup(3072);
        	loadImageGroup(3072, true);
        }

        if(this.frames[1] == null)
        {
            this.frames[1] = ImageLoader.loadImg(4099);
        	prepareImageGroup(4096);
        	loadImageGroup(4096, true);
        }

        if(this.frames[6] == null)
        {
            this.frames[6] = ImageLoader.loadImg(9217);
        	prepareImageGroup(9216);
        	loadImageGroup(9216, true);
        }
        
        ImageLoader.setLastImg(null);
    }

    private void drawItems(Graphics graphics)
    {
        this.useFont(this.sprites);

        String label;
        for(short item = this.firstItem; item <= this.lastItem; ++item)
        {
            // Outside debug mode entries 628 and 54 are stepped over, so the next entry is drawn
            // in their row and the loop's own increment moves on past it.
            if(!this.debugMode && (item == 628 || item == 54))
            {
                ++item;
            }

            // Outside debug mode, rows in 628..632 and 54..58 are lifted 10 pixels so the gap left
            // by the skipped entry is partly closed.
            if(!this.debugMode && ((item >= 628 && item <= 632) || (item >= 54 && item <= 58)))
            {
                this.saveTime = -10;
            }
            else
            {
                this.saveTime = 0;
            }

            // Before a language is chosen, entries 669 and up come from the built-in language table
            if(this.screenState != -3 && this.screenState != 127)
            {
                label = this.getString(item);
            }
            else
            {
                label = this.languageTable[this.languageIndex][item - 669];
            }

            if(item == this.cursor2)
            {
                graphics.setColor(14069323);
                // Row y is baseY2 + saveTime - cellSize + row * 15; with baseY2 80, cellSize 20
                // and row 2 the text sits at 90 and the cursor box starts at 89.
                graphics.drawRect(5, this.baseY2 + this.saveTime - this.cellSize + (item - this.firstItem) * 15 - 1, 198, 10);
            }

            if(item == 60 || item == 674)
            {
                // dimmer runs from 1 to 100; an arrow appears only on a side the value can still
                // move to, and values outside that range get no suffix.
                if(this.dimmer > 1 && this.dimmer < 100)
                {
                    label = label + " < " + this.dimmer + " >";
                }
                else if(this.dimmer == 100)
                {
                    label = label + " < " + this.dimmer;
                }
                else if(this.dimmer == 1)
                {
                    label = label + " " + this.dimmer + " >";
                }
            }

            if(item == 61 || item == 675)
            {
                // flags2 picks one of the consecutive strings starting at 77.
                this.loadImg(graphics, this.getString(item) + " " + this.getString(77 + this.flags2), 104, this.baseY2 + this.saveTime - this.cellSize + (item - this.firstItem) * 15, 17);
            }
            else if(item == 62 || item == 676)
            {
                // mode2 picks from the same strings, joined here without a space.
                this.loadImg(graphics, this.getString(item) + this.getString(77 + this.mode2), 104, this.baseY2 + this.saveTime - this.cellSize + (item - this.firstItem) * 15, 17);
            }
            else
            {
                // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so labels are centred on x = 104.
                this.loadImg(graphics, label, 104, this.baseY2 + this.saveTime - this.cellSize + (item - this.firstItem) * 15, 17);
            }
        }
    }

    private void drawScrolledItems(int i)
    {
        this.useFont(this.sprites);

        // The bound is inclusive, so menuSpacing + 1 rows are drawn; firstItem + menuSpacing must
        // stay inside itemOrder.
        for(short item = this.firstItem; item <= this.firstItem + this.menuSpacing; ++item)
        {
            // itemOrder maps a row to an entry, and the string id is i plus that entry.
            String label = this.getString(i + this.itemOrder[item]);
            if(item == this.cursor2)
            {
                this.graphics.setColor(14069323);
                this.graphics.drawRect(4, this.baseY2 + (item - this.firstItem) * 15 - 1, 202, 10);
            }

            // Anchor 20 is Graphics.LEFT | Graphics.TOP.
            this.loadImg(this.graphics, label, 6, this.baseY2 + (item - this.firstItem) * 15, 20);
        }
    }

    /**
     * Shared fields are reset before the switch so each state sets only what differs from these
     * defaults.
     */
    private void setupState()
    {
        this.menuStyle = 1;
        this.baseY2 = 0;
        this.bodyText = 0;
        this.titleText = -1;
        this.lastEventA = -1;
        this.lastEventB = -1;
        this.textMargin = 7;
        this.menuSpacing = 5;
        this.textScroll = 0;
        this.textPage = 0;
        this.cursorPos = 0;
        this.scrollable = true;
        this.itemPrice = 0;
        byte count = 0;
        switch(this.screenState)
        {
            case -3:
                this.firstItem = 669;
                this.lastItem = 673;
                this.baseY2 = 80;
                this.lastEventA = 39;
                break;
            case -2:
                this.lastEventA = 37;
                this.lastEventB = 38;
                this.bodyText = 36;
                this.baseY2 = 104;
                break;
            case -1:
                if(this.flags2 == 0)
                {
                    setPhase(0);
                }
                this.frameCounter2 = 0;
                // Centres the background on x = 104; a 120 pixel wide image starts at 44.
                this.backgroundX = 104 - (this.background.getWidth() >> 1);
                this.backgroundY = 52;
                this.menuStyle = 3;
                break;
            case 0:
                // A name of a single space is treated as no name entered.
                if(this.playerName.equals(new String(" ")))
                {
                    // With a save the list starts one entry earlier, adding one row at the top.
                    if(this.hasSave)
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
                    if(this.hasSave)
                    {
                        this.firstItem = 624;
                    }
                    else
                    {
                        this.firstItem = 625;
                    }
                    this.lastItem = 632;
                }
                this.baseY2 = 80;
                this.lastEventA = 39;
                if(this.running)
                {
                    this.frameCounter2 = 258;
                }
                this.menuStyle = 0;
                break;
            case 3:
            case 54:
                this.gameState.active = false;
                this.baseY2 = 50;
                this.lastEventA = 39;
                this.lastEventB = 40;
                this.firstItem = 0;
                this.lastItem = 2;
                this.messageTimer = 0;
                this.titleText = 53;
                break;
            case 4:
                this.firstItem = 675;
                this.lastItem = 680;
                this.baseY2 = 50;
                this.lastEventA = 39;
                this.lastEventB = 41;
                this.titleText = 55;
                break;
            case 5:
                this.lastEventB = 41;
                this.bodyText = 81;
                this.baseY2 = 20;
                this.textMargin = 10;
                this.titleText = 56;
                break;
            case 6:
                this.lastEventB = 41;
                this.bodyText = 82;
                this.baseY2 = 20;
                this.textMargin = 10;
                this.titleText = 57;
                break;
            case 7:
                this.lastEventA = 37;
                this.lastEventB = 38;
                this.baseY2 = 104;
                this.bodyText = 79;
                break;
            case 8:
            case 86:
                this.baseY2 = 30;
                this.lastEventA = -1;
                this.lastEventB = 40;
                this.bodyText = 84;
                this.titleText = 63;
                this.textMargin = 10;
                break;
            case 9:
            case 59:
                this.lastEventA = 37;
                this.lastEventB = 38;
                this.bodyText = 85;
                this.baseY2 = 104;
                break;
            case 10:
            case 80:
                this.baseY2 = 20;
                this.lastEventA = -1;
                this.lastEventB = 40;
                this.bodyText = 83;
                this.cursorPos = 0;
                this.titleText = 65;
                this.textMargin = 10;
                break;
            case 45:
                this.lastEventA = 39;
                this.firstItem = 120;
                this.lastItem = 120;
                this.baseY2 = 20;
                break;
            case 49:
                this.menuStyle = 3;
                this.titleText = (short)(120 + (this.mode - 1));
                this.bodyText = 515;
                this.baseY2 = 159;
                break;
            case 50:
                this.soundPlayer.start(0, 0);
                this.lastEventA = 42;
                this.menuStyle = 3;
                this.gameState.timer = 0;
                this.cursorPos = 0;
                this.animCounter = 0;
                break;
            case 51:
                resetScreen();
                this.firstItem = 69;
                this.lastItem = 74;
                this.baseY2 = 50;
                this.lastEventA = 39;
                this.menuStyle = 4;
                break;
            case 53:
                this.baseY2 = 50;
                this.lastEventA = 39;
                this.lastEventB = 40;
                this.firstItem = 0;
                this.lastItem = 2;
                this.titleText = 70;
                break;
            case 55:
                this.firstItem = 61;
                this.lastItem = 65;
                this.baseY2 = 50;
                this.lastEventA = 39;
                this.lastEventB = 40;
                this.titleText = 72;
                break;
            case 57:
                this.lastEventA = 37;
                this.lastEventB = 38;
                this.baseY2 = 104;
                this.bodyText = 80;
                break;
            case 62:
            case 63:
                this.lastEventA = -1;
                resetScreen();
                break;
            case 70:
                this.lastEventA = 37;
                this.lastEventB = 38;
                this.baseY2 = 104;
                this.bodyText = 129;
                break;
            case 73:
            {
                this.itemOrder = null;
                this.itemOrder = new byte[17];
                int[] allowedItems = {0, 1, 6};
                // Only items not yet owned and in the allowed list are offered
                for(byte itemId = 0; itemId < 17; itemId++)
                {
                    if(!this.gameState.owned[itemId])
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
                // When no item is offered, lastItem becomes -1, menuSpacing is clipped to -1
                // below, and the left soft key stays hidden.
                this.lastItem = (short)(count - 1);
                this.baseY2 = 40;
                this.lastEventB = 40;
                this.menuSpacing = 7;
                // Fewer items than a page means the list cannot scroll, so the visible span is
                // clipped to the last item.
                if(this.menuSpacing > this.lastItem)
                {
                    this.menuSpacing = (byte)this.lastItem;
                    this.scrollable = false;
                }
                if(this.lastItem != -1)
                {
                    this.lastEventA = 39;
                }
                this.menuStyle = 2;
                this.titleText = 420;
                if(this.cursor3 != -1)
                {
                    this.cursor2 = this.cursor3;
                    if(this.cursor2 - this.menuSpacing > 0)
                    {
                        this.firstItem = (short)(this.cursor2 - this.menuSpacing);
                    }
                    this.autoCursor = false;
                }
                break;
            }
            case 74:
            {
                this.itemOrder = null;
                this.gameState.attackMode = 0;
                // selectedRow must index a valid row here; its default of -1 is out of range.
                if(this.cells[this.selectedRow][6] == -100)
                {
                    this.gameState.attackMode = 1;
                }
                // Fifteen entries fill slots 0..14, and slot 15 keeps its default 0; lastItem 11
                // limits the menu to the first twelve.
                this.itemOrder = new byte[16];
                this.firstItem = 0;
                this.lastItem = 11;
                this.baseY2 = 40;
                this.lastEventA = 39;
                this.lastEventB = 40;
                this.menuSpacing = 6;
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
                this.menuStyle = 2;
                this.titleText = 422;
                if(this.cursor3 != -1)
                {
                    if(this.cursor3 > 2)
                    {
                        this.cursor3--;
                    }
                    this.cursor2 = this.cursor3;
                    // The list is scrolled so the restored cursor lands on the last visible row;
                    // cursor 10 with spacing 6 starts the view at 4.
                    if(this.cursor2 - this.menuSpacing > 0)
                    {
                        this.firstItem = (short)(this.cursor2 - this.menuSpacing);
                    }
                    this.autoCursor = false;
                }
                break;
            }
            case 77:
                this.baseY2 = 104;
                this.lastEventA = 44;
                this.entryValue = 0;
                this.editBuffer = null;
                // Seven dashes mark the empty places of the entry, and lastDigit -1 means no digit
                // has been typed yet.
                this.editBuffer = new StringBuffer("-------");
                this.messageTimer = 0;
                this.blinkTimer = 20;
                this.lastDigit = -1;
                this.digitIndex = 0;
                this.entryValue = 0;
                break;
            case 85:
            case 93:
                this.baseY2 = 104;
                this.lastEventA = 37;
                this.lastEventB = 38;
                this.bodyText = 343;
                break;
            case 88:
                this.baseY2 = 40;
                this.lastEventA = 48;
                this.lastEventB = 40;
                this.menuStyle = 2;
                // Titles and bodies for items are offsets into the string table by item number.
                this.titleText = (short)(this.itemOrder[this.cursor2] + 165);
                this.bodyText = (short)(this.itemOrder[this.cursor2] + 182);
                this.itemPrice = (short)Actionable.costs[this.itemOrder[this.cursor2]];
                // Remembers the list position so state 97 can find the item again.
                this.cursor3 = this.cursor2;
                break;
            case 89:
            {
                this.baseY2 = 40;
                this.lastEventA = 48;
                this.lastEventB = 40;
                this.menuStyle = 2;
                this.menuStyle = 2;
                // The list skips entry 3, so positions past 2 map one further
                int offset = 0;
                if(this.cursor2 > 2)
                {
                    offset = 1;
                }
                // With cursor2 at 3 the entry is 4, giving title 5, body 23 and price row 4.
                this.titleText = (short)(this.cursor2 + offset + 1);
                this.bodyText = (short)(this.cursor2 + offset + 19);
                this.itemPrice = (short)Drawable.battleSequences[this.cursor2 + offset][this.gameState.attackMode];
                // Stored as an entry number rather than a list position; state 74 converts it
                // back.
                this.cursor3 = (short)(this.cursor2 + offset);
                break;
            }
            case 92:
                resetScreen();
                playTrack((short)8);
                this.stepIndex = 1;
                this.waiting = false;
                this.finished = true;
                this.phase = 2;
                this.menuStyle = 3;
                this.scrollOffset = 288;
                this.scrollable = false;
                break;
            case 94:
                this.animCounter = 0;
                this.finished = true;
                this.phase = 2;
                this.menuStyle = 3;
                this.scrollable = false;
                this.alpha = 255;
                playTrack((short)3);
                this.lastEventB = 45;
                break;
            case 97:
            {
                // cursor3 was saved by state 88, so the bought item is the one whose details were
                // shown.
                this.cursor2 = this.cursor3;
                this.lastEventA = 47;
                this.titleText = (short)(this.itemOrder[this.cursor2] + 165);
                this.bodyText = (short)(this.itemOrder[this.cursor2] + 199);
                this.menuStyle = 2;
                this.baseY2 = 40;
                // Title, body, ownership, cost and upgrade must all read itemOrder before the loop
                // below rebuilds it, or they would use a different item.
                this.gameState.owned[this.itemOrder[this.cursor2]] = true;
                this.coins -= Actionable.costs[this.itemOrder[this.cursor2]];
                upgrade(this.itemOrder[this.cursor2]);
                byte index = 0;
                // The rebuilt list holds every unowned item from 0 to 16, not only those allowed
                // by state 73.
                for(byte itemId = 0; itemId < 17; itemId++)
                {
                    if(!this.gameState.owned[itemId])
                    {
                        this.itemOrder[index] = itemId;
                        index++;
                    }
                }
                break;
            }
            case 100:
                this.baseY2 = 54;
                this.bodyText = 428;
                this.lastEventA = 47;
                break;
            case 101:
                resetScreen();
                break;
            case 102:
                this.lastEventB = 45;
                this.menuStyle = 3;
                this.finished = true;
                this.phase = 2;
                this.scrollable = false;
                this.animCounter = 0;
                this.gameState.timer = 0;
                break;
            case 104:
                this.lastEventB = 45;
                resetScreen();
                this.menuStyle = 3;
                this.finished = true;
                this.phase = 2;
                this.scrollable = false;
                this.animCounter = 0;
                this.alpha = 255;
                this.gameState.stage = 5;
                this.frameCounter2 = 0;
                break;
            case 107:
                this.firstItem = 120;
                this.lastItem = 121;
                this.baseY2 = 80;
                this.lastEventA = 39;
                this.lastEventB = 40;
                break;
            case 112:
                this.titleText = (short)(420 + this.gameState.resultIndex);
                this.bodyText = (short)(603 + this.gameState.resultIndex);
                this.baseY2 = 30;
                this.lastEventA = 47;
                this.textMargin = 10;
                break;
            case 114:
            case 116:
                this.lastEventA = 37;
                this.lastEventB = 38;
                this.bodyText = 86;
                this.baseY2 = 104;
                break;
            case 117:
                // The null check lets this state run when there is no sound player.
                if(this.soundPlayer != null)
                {
                    this.soundPlayer.stop(0, false);
                }
                // Dropped after stopping, so it stays null until reassigned.
                this.soundPlayer = null;
                this.baseY2 = 104;
                this.bodyText = 428;
                this.lastEventA = 47;
                this.titleText = 607;
                break;
            case 118:
                this.menuStyle = 5;
                this.baseY2 = 84;
                this.bodyText = 612;
                this.lastEventA = 47;
                break;
            case 119:
                this.titleText = this.gameState.resultTitle;
                this.bodyText = (short)this.gameState.resultIndex;
                this.baseY2 = 20;
                this.lastEventA = 47;
                this.textMargin = 10;
                break;
            case 123:
                this.baseY2 = 70;
                this.lastEventB = 41;
                this.titleText = 625;
                this.bodyText = 634;
                break;
            case 126:
                this.lastEventA = 37;
                this.lastEventB = 38;
                this.baseY2 = 30;
                this.titleText = 54;
                this.bodyText = 682;
                break;
            case 127:
                this.firstItem = 669;
                this.lastItem = 673;
                this.baseY2 = 80;
                this.lastEventA = 39;
                this.lastEventB = 40;
                this.autoCursor = false;
                // The cursor starts on the row of the language already chosen, rows 669..673
                // matching indices 0..4.
                this.cursor2 = (short)(669 + selectedLanguage);
                this.cursorPos = (short)(669 + selectedLanguage);
                break;
            default:
                break;
        }

        // States 73, 74 and 127 clear autoCursor to keep a restored cursor; this method never sets
        // it back to true.
        if(this.autoCursor)
        {
            this.cursor2 = this.firstItem;
        }
        requestRedraw();
    }

    private void drawSoftKeys(Graphics graphics)
    {
        this.useFont(this.sprites);

        // States -3 and 127 use the built-in label arrays instead of the string table.
        if(this.screenState == -3)
        {
            if(this.lastEventA != -1)
            {
                this.loadImg(graphics, this.selectLabels[this.langB], 5, 198, 20);
            }
        } else
        if(this.screenState == 127)
        {
            if(this.lastEventA != -1)
            {
                this.loadImg(graphics, this.selectLabels[this.langB], 5, 198, 20);
            }

            if(this.lastEventB != -1)
            {
                // Anchor 24 is Graphics.RIGHT | Graphics.TOP, so the right label ends at x = 203.
                this.loadImg(graphics, this.backLabels[this.backIndex], 203, 198, 24);
            }
        } else
        {
            if(this.lastEventA != -1)
            {
                this.loadImg(graphics, String.valueOf(this.getString(this.lastEventA)), 5, 200, 20);
            }

            if(this.lastEventB != -1)
            {
            	this.loadImg(graphics, String.valueOf(this.getString(this.lastEventB)), 203, 200, 24);
            }
        }
    }
}
