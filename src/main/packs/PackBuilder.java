/*
 * Builds binary pack files from the lines of packs.txt. Each id is split into a pack number (id >>
 * 10) and an entry index (id & 1023). entry turns the rest of the line into that entry's bytes,
 * and main then writes one RP<pack>.rp per pack. The text and level kinds read files under src, so
 * main must set it first.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.imageio.ImageIO;

/**
 * Builds the resource packs /RPn.rp from the plain sources in this folder (packs.txt, text/, levels).
 * Run by the build at generate-resources: java PackBuilder.java SOURCE_DIR OUTPUT_DIR.
 * The art is blank placeholders (filled rectangles) and the music is silence.
 */
public class PackBuilder {
    static File src;

    public static void main(String[] args) throws IOException {
        src = new File(args[0]);
        File out = new File(args[1]);
        out.mkdirs();
        Map<Integer, Map<Integer, byte[]>> packs = new TreeMap<>();
        for (String line : Files.readAllLines(new File(src, "packs.txt").toPath(), StandardCharsets.UTF_8)) {
            String[] a = line.trim().split("\\s+");
            // After trim, a blank line splits to one empty token, so it is skipped like a #
            // comment.
            if (a[0].isEmpty() || a[0].startsWith("#")) {
                continue;
            }
            int id = Integer.parseInt(a[0]);
            // Example: id 2053 becomes entry 5 of pack 2, and a repeated id replaces the earlier
            // one.
            packs.computeIfAbsent(id >> 10, k -> new TreeMap<>()).put(id & 1023, entry(a));
        }
        for (Map.Entry<Integer, Map<Integer, byte[]>> p : packs.entrySet()) {
            // Entries run from 0 to the highest index used, so indices 0 and 3 give a count of 4.
            int count = ((TreeMap<Integer, byte[]>) p.getValue()).lastKey() + 1;
            ByteArrayOutputStream blob = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(new FileOutputStream(new File(out, "RP" + p.getKey() + ".rp")));
            // Layout: a byte 1, the entry count, one int length per entry, one zero byte per
            // entry, the summed length, then all entries back to back; an unused index has length
            // 0.
            d.writeByte(1);
            d.writeShort(count);
            for (int i = 0; i < count; i++) {
                byte[] e = p.getValue().getOrDefault(i, new byte[0]);
                d.writeInt(e.length);
                blob.write(e);
            }
            d.write(new byte[count]);
            d.writeInt(blob.size());
            blob.writeTo(d);
            d.close();
        }
    }

    static byte[] entry(String[] a) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        switch (a[1]) {
            case "image": // image W H COLOR
                d.write(png(num(a[2]), num(a[3]), a[4]));
                break;
            case "sprites": // sprites N W H COLOR: N modules of W x H side by side on one sheet
                // Each module is four shorts, with x = i * W on one N * W wide sheet: N 3 and W 16
                // give x 0, 16 and 32.
                int n = num(a[2]), w = num(a[3]), h = num(a[4]);
                d.writeShort(n);
                for (int i = 0; i < n; i++) {
                    d.writeShort(i * w);
                    d.writeShort(0);
                    d.writeShort(w);
                    d.writeShort(h);
                }
                if (n > 0) {
                    d.write(png(n * w, h, a[5]));
                }
                break;
            case "group": // group F W H: frame k is module 0 at the anchor with a W x H box; animation k shows frame k
                int f = num(a[2]);
                // The frame count, then ten shorts per frame, where only the last two (W and H)
                // vary.
                d.writeShort(f);
                for (int i = 0; i < f; i++) {
                    short[] frame = {1, 0, 0, 0, 0, 4, 0, 0, (short) num(a[3]), (short) num(a[4])};
                    for (short s : frame) {
                        d.writeShort(s);
                    }
                }
                d.writeShort(f);
                for (int i = 0; i < f; i++) {
                    d.writeShort(1);
                    d.writeShort(i);
                    d.writeShort(4);
                }
                break;
            case "tiles": // tiles N W H SOLID: tile t is a W x H square, dark up to SOLID and grey above
                int tn = num(a[2]), tw = num(a[3]), th = num(a[4]), solid = num(a[5]);
                BufferedImage img = new BufferedImage(tn * tw, th, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = img.createGraphics();
                for (int t = 0; t < tn; t++) {
                    // Each channel grows by 4 per index in the dark range and by 2 in the grey
                    // one, so tile 2 within SOLID is 0x423828.
                    g.setColor(t == 0 ? Color.BLACK : t <= solid ? new Color(0x3a3020 + t * 0x040404) : new Color(0x707070 + t * 0x020202));
                    g.fillRect(t * tw, 0, tw, th);
                }
                ImageIO.write(img, "png", d);
                break;
            case "text": // text TABLE [OVERLAY]
                Map<Integer, String> texts = new TreeMap<>();
                // Files are read in the order named, so a later one overrides any ids an earlier
                // one defines.
                for (int i = 2; i < a.length; i++) {
                    for (String l : Files.readAllLines(new File(src, "text/" + a[i]).toPath(), StandardCharsets.UTF_8)) {
                        // Each line, blank ones too, needs a tab between id and text, or substring
                        // throws.
                        int tab = l.indexOf('\t');
                        texts.put(Integer.parseInt(l.substring(0, tab)), l.substring(tab + 1));
                    }
                }
                // Missing ids up to the highest are written as empty strings, so ids 0 and 2 give
                // a count of 3.
                int last = ((TreeMap<Integer, String>) texts).lastKey();
                d.writeShort(last + 1);
                for (int i = 0; i <= last; i++) {
                    byte[] s = texts.getOrDefault(i, "").getBytes(StandardCharsets.UTF_8);
                    d.writeShort(s.length);
                    d.write(s);
                }
                break;
            case "level": // level FILE
                level(new File(src, a[2]), d);
                break;
            case "wav": // wav SAMPLES: 8 kHz mono 8-bit silence
                int len = num(a[2]);
                // DataOutputStream writes big-endian, so each WAV header number is byte-reversed
                // to little-endian.
                d.writeBytes("RIFF");
                // 36 counts the header bytes after this field: 4 for WAVE, 24 for fmt and 8 for
                // the data header.
                d.writeInt(Integer.reverseBytes(36 + len));
                d.writeBytes("WAVEfmt ");
                d.writeInt(Integer.reverseBytes(16));
                d.writeShort(Short.reverseBytes((short) 1));
                d.writeShort(Short.reverseBytes((short) 1));
                d.writeInt(Integer.reverseBytes(8000));
                // The byte rate equals the sample rate because each sample is one byte on one
                // channel.
                d.writeInt(Integer.reverseBytes(8000));
                d.writeShort(Short.reverseBytes((short) 1));
                d.writeShort(Short.reverseBytes((short) 8));
                d.writeBytes("data");
                d.writeInt(Integer.reverseBytes(len));
                for (int i = 0; i < len; i++) {
                    // 0x80 is the zero level in unsigned 8-bit PCM.
                    d.writeByte(0x80);
                }
                break;
            default:
                // All entries are built before any pack is written, so this stops every pack.
                throw new IOException("unknown kind " + a[1]);
        }
        return b.toByteArray();
    }

    /**
     * A level source: "tileset ID W H", "legend" pairs (char tile ...), the lines between "map" and "end" (one
     * char a cell), then one object a line: "ID X Y EXTRA...". Header counts are worked out from the objects.
     */
    static void level(File f, DataOutputStream d) throws IOException {
        List<String> lines = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
        Map<Character, Integer> legend = new TreeMap<>();
        List<String> map = new ArrayList<>();
        List<int[]> objects = new ArrayList<>();
        Map<Integer, Integer> counts = new TreeMap<>();
        int[] tileset = null;
        boolean inMap = false;
        for (String l : lines) {
            String[] a = l.trim().split("\\s+");
            // Map lines are taken raw and untrimmed until one is exactly end, so blank or # lines
            // there become rows.
            if (inMap) {
                if (l.equals("end")) {
                    inMap = false;
                } else {
                    map.add(l);
                }
            } else if (a[0].isEmpty() || a[0].startsWith("#")) {
                continue;
            } else if (a[0].equals("tileset")) {
                tileset = new int[] {num(a[1]), num(a[2]), num(a[3])};
            } else if (a[0].equals("legend")) {
                for (int i = 1; i < a.length; i += 2) {
                    // Only the first character of each key token counts, and its tile number
                    // follows it.
                    legend.put(a[i].charAt(0), num(a[i + 1]));
                }
            } else if (a[0].equals("map")) {
                inMap = true;
            } else {
                // Any other line is an object: all of its tokens must be integers, and the first
                // is its id.
                int[] o = new int[a.length];
                for (int i = 0; i < a.length; i++) {
                    o[i] = num(a[i]);
                }
                objects.add(o);
                counts.merge(o[0], 1, Integer::sum);
            }
        }
        for (int v : tileset) {
            d.writeShort(v);
        }
        // The width is the first row's length, and rows are written as they are, whatever their
        // length.
        d.writeShort(map.get(0).length());
        d.writeShort(map.size());
        for (String row : map) {
            for (char c : row.toCharArray()) {
                // A map character missing from the legend unboxes null and throws.
                d.writeShort(legend.get(c));
            }
        }
        // Example: objects 5 10 20 and 5 30 40 1 give one pair (5, 2), then both objects in file
        // order, three and four shorts long.
        d.writeShort(counts.size());
        for (Map.Entry<Integer, Integer> c : counts.entrySet()) {
            d.writeShort(c.getKey());
            d.writeShort(c.getValue());
        }
        for (int[] o : objects) {
            for (int v : o) {
                d.writeShort(v);
            }
        }
    }

    static byte[] png(int w, int h, String color) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        // Parsed through long so an eight-digit AARRGGBB fits; with hasalpha true, 80FF0000 is
        // half-transparent red.
        g.setColor(new Color((int) Long.parseLong(color, 16), true));
        g.fillRect(0, 0, w, h);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }

    static int num(String s) {
        return Integer.parseInt(s);
    }
}
