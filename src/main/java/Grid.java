/**
 * The level: unit rows, groups and the level state. GameScreen fills it from the level records
 * (resetLevel, handleOpcode, dispatch) and saves and restores it (transferState).
 */
public class Grid {

    /** Post of each unit id (column 17): x, y, facing. */
    public static final short[][] subtypeLayout = {
        {40, 160, 3}, {64, 160, 3}, {88, 160, 3}, {112, 160, 3},
        {136, 160, 3}, {160, 160, 3}, {184, 160, 3}, {208, 160, 3},
        {232, 160, 3}, {256, 160, 3}, {280, 160, 3}, {304, 160, 3},
        {328, 160, 3}, {352, 160, 3}, {376, 160, 3}, {400, 160, 3}
    };

    public static Object sharedTiles;

    private final GameScreen screen;

    /** 120 unit rows of 39 columns; rows from 0 up to the first null are filled. */
    public short[][] units = new short[120][];
    /** Group rows: index, x, y, state (2 = active), data, member count, first member id. */
    public short[][] groups = new short[6][7];
    public byte groupCount;
    public byte[] groupUnits, groupFlags, groupStates;
    public byte[] primaryLinks = new byte[6], secondaryLinks = new byte[6];
    public int primarySlot = -1, secondarySlot = -1;
    public short[] unitTargets = new short[120], unitTimers = new short[120];
    public int groupIndex, alarmTimer, turn, itemX, itemY, lockCount, overlayFrame, layout, reachLimit;
    public byte stateCode, stage;
    public boolean completed;
    public Object tileData, tileFlags, wallData, wallFlags, floorData, floorFlags, overlayData, overlayFlags,
            unitImages, unitFrames, propImages, propFrames, effectImages, effectFrames, itemImages, itemFrames,
            doorImages, doorFrames, pathNodes, pathLinks;

    public Grid(GameScreen screen) {
        this.screen = screen;
    }

    /** Row of the unit whose id (column 17) is id, or -1. */
    public int findUnit(int id) {
        for (int i = 0; i < units.length && units[i] != null; i++) {
            if (units[i][17] == id) {
                return i;
            }
        }
        return -1;
    }

    public void setUnitState(int unit, int state) {
        units[unit][4] = (short) state;
    }

    /** Animation group of the unit's type: type 0, types 1..7, type 8 (loaded in mode 2 only). */
    public int getUnitSprite(int unit) {
        int type = units[unit][0];
        return type == 0 ? 5120 : type < 8 ? 12288 : 6144;
    }

    public static int frameOffset() {
        return 0;
    }

    /** World pixel on a tile above solidTileLimit; false outside the map. */
    public boolean isWall(int x, int y) {
        return screen.getTile(x, y) > screen.solidTileLimit;
    }

    public static int distance(int x1, int y1, int x2, int y2) {
        return GameScreen.distanceBetween(x1, y1, x2, y2);
    }
}
