public final class GameScreen extends BaseCanvas implements
        ActionConstants, Drawable, AttackTable, Renderable, Actionable, LevelConstants {

    public short bias = 155;
    public short[][] cells;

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
                    break;
            }
        }
        return new String(chars, 0, c);
    }
}
