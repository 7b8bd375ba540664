import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;

/**
 * Writes the data files the game reads from its jar, from the readable source in src/data:
 * java src/build/DataBuilder.java SOURCE_DIR OUTPUT_DIR
 *
 * Each SOURCE_DIR/NAME.txt gives the output file NAME ("0", "7", "RU", ...). A file of `string`
 * lines is a string table (u8 count, then u8 length + UTF-8 bytes each); any other file is an
 * archive in the one-block form Game.openResource reads: u16 entry count, u16 block count (1),
 * u16 first entry (0), u32 offset of each entry and of the end, then the entries. Every entry
 * starts with one byte that seekTo takes before the entry is read. All numbers are little-endian
 * except in the dialog data, which Overlay reads big-endian. The commands are described in the
 * source files.
 */
public class DataBuilder {

    /** A byte buffer with the writers the formats need. */
    static class Out extends ByteArrayOutputStream {
        /**
         * write(int) keeps only the low 8 bits, so le16, le32 and be16 can pass shifted values
         * unmasked, and negative numbers come out in two's complement.
         */
        Out u8(int v) { write(v); return this; }
        Out le16(int v) { return u8(v).u8(v >> 8); }
        Out le32(int v) { return le16(v).le16(v >> 16); }
        Out be16(int v) { return u8(v >> 8).u8(v); }
    }

    /** A line of a nested list (cinematic > track > key > command, dialog > entry > cue). */
    static class Node {
        int[] v;
        List<Node> kids = new ArrayList<>();
        Node(int[] v) { this.v = v; }
    }

    /**
     * Shared by every file. main reads all files before it builds any, so each sprite carries
     * every palette line of every file, in file-name order.
     */
    static List<int[]> palettes = new ArrayList<>();
    /** Per text pack: {period, v0, v1, ...}: string k is the number v[k % period] alone (`numbers`). */
    static Map<Integer, int[]> numbers = new HashMap<>();

    public static void main(String[] args) throws Exception {
        Path out = Files.createDirectories(Paths.get(args[1]));
        Map<String, List<String[]>> files = new TreeMap<>();
        // Sorted so that the palette order, and with it the palette indexes, does not depend on
        // the listing order.
        for (Path p : Files.list(Paths.get(args[0])).sorted().collect(Collectors.toList())) {
            if (!p.toString().endsWith(".txt")) continue;
            List<String[]> lines = new ArrayList<>();
            for (String s : Files.readAllLines(p, StandardCharsets.UTF_8)) {
                s = s.trim();
                if (s.isEmpty() || s.startsWith("#")) continue;
                String[] t = s.split("\\s+");
                // Palette lines are taken out of the file here and never reach build. The values
                // are hex RGB.
                if (t[0].equals("palette")) palettes.add(ints(t, 1, 16));
                else lines.add(t);
            }
            files.put(p.getFileName().toString().replace(".txt", ""), lines);
        }
        for (Map.Entry<String, List<String[]>> f : files.entrySet()) {
            byte[] data = build(f.getValue());
            if (data != null) Files.write(out.resolve(f.getKey()), data);
        }
    }

    static byte[] build(List<String[]> lines) throws Exception {
        TreeMap<Integer, byte[]> entries = new TreeMap<>();
        List<byte[]> strings = new ArrayList<>();
        Map<Integer, String> markers = new HashMap<>();
        List<int[]> texts = new ArrayList<>();
        Map<Character, int[]> tiles = new HashMap<>();
        List<String> map = new ArrayList<>();
        // The leading 0 is the byte seekTo takes. Each actor line then appends its own value count
        // and values.
        Out scene = new Out().u8(0);
        List<Node> cinematics = new ArrayList<>(), dialogs = new ArrayList<>();
        for (String[] t : lines) {
            String rest = String.join(" ", Arrays.copyOfRange(t, 1, t.length));
            switch (t[0]) {
                case "string": strings.add(rest.getBytes(StandardCharsets.UTF_8)); break;
                // Every entry in the range gets the same sprite bytes.
                case "sprite": for (int e : range(t[1])) entries.put(e, sprite(t)); break;
                case "charmap": entries.put(Integer.parseInt(t[1]), charMap(t)); break;
                // An empty byte[] as a typed object: header 0x00 (byte array, 8-bit length), length 0.
                case "empty": entries.put(Integer.parseInt(t[1]), new Out().u8(0).u8(0x00).u8(0).toByteArray()); break;
                case "isqrt": entries.put(Integer.parseInt(t[1]), isqrt(Integer.parseInt(t[2]))); break;
                case "icon": entries.put(Integer.parseInt(t[1]), icon(t)); break;
                case "sound": for (int e : range(t[1])) entries.put(e, midi(Integer.parseInt(t[2]))); break;
                case "texts": texts.add(ints(t, 1, 10)); break;
                case "marker": markers.put(Integer.parseInt(t[1]), rest.substring(t[1].length() + 1)); break;
                case "numbers": numbers.put(Integer.parseInt(t[1]), ints(t, 2, 10)); break;
                case "tile": tiles.put(t[1].charAt(0), ints(t, 2, 10)); break;
                case "map": map.add(t[1]); break;
                case "actor": scene.u8(t.length - 1); for (int v : ints(t, 1, 10)) scene.le16(v); break;
                case "cinematic": add(cinematics, 0, ints(t, 1, 10)); break;
                case "track": add(cinematics, 1, ints(t, 1, 10)); break;
                case "key": add(cinematics, 2, ints(t, 1, 10)); break;
                case "cmd": add(cinematics, 3, ints(t, 1, 10)); break;
                case "dialog": add(dialogs, 0, ints(t, 1, 10)); break;
                case "entry": add(dialogs, 1, ints(t, 1, 10)); break;
                case "cue": add(dialogs, 2, ints(t, 1, 10)); break;
                default: throw new IllegalArgumentException("unknown command: " + t[0]);
            }
        }
        // Built after every line is read, so markers given later in the file still apply. numbers
        // is static, so a pack sees periods from this file and from files built before it.
        for (int[] x : texts) entries.put(x[0], texts(x[0], x[1], x[2], markers));
        // Takes entries 0 to 6 and replaces any entry those numbers already hold.
        if (!map.isEmpty()) chapter(entries, tiles, map, scene, cinematics);
        if (!dialogs.isEmpty()) entries.put(0, dialogs(dialogs));
        // A string table ignores any archive entries in the same file. The u8 count and lengths
        // keep only the low byte, so there is room for 255 strings of 255 bytes.
        if (!strings.isEmpty()) {
            Out o = new Out().u8(strings.size());
            for (byte[] s : strings) o.u8(s.length).writeBytes(s);
            return o.toByteArray();
        }
        if (entries.isEmpty()) return null;
        // Entries not listed (gaps in a sprite archive) are the default sprite.
        int count = entries.lastKey() + 1, at = 6 + 4 * (count + 1);
        Out o = new Out().le16(count).le16(1).le16(0), body = new Out();
        for (int e = 0; e < count; e++) {
            o.le32(at + body.size());
            // The default sprite, like every sprite, reads palettes.get(0), so at least one
            // palette line must exist somewhere.
            body.writeBytes(entries.getOrDefault(e, sprite(new String[] {"sprite", "0"})));
        }
        o.le32(at + body.size());
        o.writeBytes(body.toByteArray());
        return o.toByteArray();
    }

    static int[] ints(String[] t, int from, int radix) {
        int[] v = new int[t.length - from];
        // Parsed as a long and then cast, so 8-digit hex such as FFFFFFFF fits an int.
        for (int i = 0; i < v.length; i++) v[i] = (int) Long.parseLong(t[from + i], radix);
        return v;
    }

    /** "5" or "3-29". */
    static int[] range(String s) {
        // Without a dash, ab[0] is also the last element, so "5" gives {5}. If b < a, the array
        // size is negative and the method throws.
        String[] ab = s.split("-");
        int a = Integer.parseInt(ab[0]), b = Integer.parseInt(ab[ab.length - 1]);
        int[] r = new int[b - a + 1];
        for (int i = 0; i < r.length; i++) r[i] = a + i;
        return r;
    }

    static void add(List<Node> roots, int level, int[] v) {
        List<Node> list = roots;
        // A line is attached to the latest node of the level above, so a track, key or cmd line
        // (or entry or cue) needs its parent before it.
        for (int i = 0; i < level; i++) list = list.get(list.size() - 1).kids;
        list.add(new Node(v));
    }

    /** FrameImage (header of FrameImage.java): one module a frame, all palettes, steps a + s. */
    static byte[] sprite(String[] t) {
        // Insertion order is kept, so frame-range keys are applied in the order written. A later
        // range overrides an earlier one on shared frames.
        Map<String, String> k = new LinkedHashMap<>(Map.of("frames", "1", "anims", "1", "steps", "1", "ms", "100", "size", "16x16"));
        // t[1] is the entry range; from t[2] on, every token must be key=value.
        for (int i = 2; i < t.length; i++) k.put(t[i].split("=")[0], t[i].split("=")[1]);
        int frames = Integer.parseInt(k.get("frames")), anims = Integer.parseInt(k.get("anims"));
        int steps = Integer.parseInt(k.get("steps")), ms = Integer.parseInt(k.get("ms"));
        String[] rects = new String[frames];
        Arrays.fill(rects, k.get("size"));
        for (String key : k.keySet()) if (Character.isDigit(key.charAt(0))) for (int f : range(key)) rects[f] = k.get(key);
        Out o = new Out().u8(0).le16(frames);
        for (String r : rects) {
            // WxH[@X,Y][:C]: a W x H rectangle in colour C (default 0) at X,Y from the anchor
            // (default: centred on it).
            String[] c = r.split(":"), p = c[0].split("@"), wh = p[0].split("x");
            int w = Integer.parseInt(wh[0]), h = Integer.parseInt(wh[1]);
            // A 16x16 rectangle gets -8,-8. Division truncates, so a width of 5 gives -2.
            String[] xy = p.length > 1 ? p[1].split(",") : new String[] {"" + -w / 2, "" + -h / 2};
            o.le16(1).le16(Integer.parseInt(xy[0])).le16(Integer.parseInt(xy[1])).le16(w).le16(h)
                    .le16(c.length > 1 ? Integer.parseInt(c[1]) : 0);
        }
        // Every palette is written with the first palette's colour count, so all palette lines
        // need the same number of values.
        o.le16(palettes.size()).le16(palettes.get(0).length);
        // Alpha is forced opaque.
        for (int[] p : palettes) for (int rgb : p) o.le32(0xFF000000 | rgb);
        o.le16(anims);
        for (int a = 0; a < anims; a++) {
            o.le16(steps);
            // Each animation starts one frame later. With 4 frames, anim 1 plays frames 1, 2, 3,
            // 0.
            for (int s = 0; s < steps; s++) o.le16((a + s) % frames).le16(ms);
        }
        return o.toByteArray();
    }

    /** Typed short[] of s8 elements (Game.readValue): "length=N" and "a-b=f" or "a-b=f-g". */
    static byte[] charMap(String[] t) {
        // t[2] is "length=N".
        short[] map = new short[Integer.parseInt(t[2].split("=")[1])];
        Arrays.fill(map, (short) -1);
        for (int i = 3; i < t.length; i++) {
            String[] kv = t[i].split("="), frames = kv[1].split("-");
            // The key's characters 0 and 2 are the range ends. A frame like "f-g" only switches on
            // counting: "A-C=10-12" gives A 10, B 11, C 12, "0-9=5" gives all ten 5, and g is
            // never read.
            int first = kv[0].charAt(0), last = kv[0].charAt(2), step = frames.length > 1 ? 1 : 0;
            // Every mapped character's code must be below length, or the assignment throws.
            for (int c = first; c <= last; c++) map[c] = (short) (Integer.parseInt(frames[0]) + step * (c - first));
        }
        Out o = new Out().u8(0).u8(0x09).le16(map.length);
        // Stored as one byte, so -1 becomes 0xFF and reads back as -1 as s8. Frames above 127 wrap
        // to negative values.
        for (short s : map) o.u8(s);
        return o.toByteArray();
    }

    /** Typed int[] of s16 elements: table[i] = floor(16 * sqrt(i)), the table Game.squareRoot reads. */
    static byte[] isqrt(int n) {
        Out o = new Out().u8(0).u8(0x1A).le16(n);
        for (int i = 0; i < n; i++) {
            // floor(sqrt(256 * i)) equals floor(16 * sqrt(i)). For i = 2: sqrt(512) is 22.6, so
            // 22. The two loops correct any floating-point rounding of the square root.
            int r = (int) Math.sqrt(256.0 * i);
            while (r * r > 256 * i) r--;
            while ((r + 1) * (r + 1) <= 256 * i) r++;
            o.le16(r);
        }
        return o.toByteArray();
    }

    /** PNG image for Image.createImage: "icon ENTRY WxH RRGGBB", a filled rectangle. */
    static byte[] icon(String[] t) throws Exception {
        String[] wh = t[2].split("x");
        BufferedImage image = new BufferedImage(Integer.parseInt(wh[0]), Integer.parseInt(wh[1]), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = 0; x < image.getWidth(); x++) image.setRGB(x, y, Integer.parseInt(t[3], 16));
        Out o = new Out().u8(0);
        // The PNG follows the seekTo byte.
        ImageIO.write(image, "png", o);
        return o.toByteArray();
    }

    /**
     * A silent standard MIDI file (format 0, one track that only waits 96 ticks, half a second)
     * after the byte that names its MIME type in the string table "/0".
     */
    static byte[] midi(int mime) {
        Out o = new Out().u8(mime);
        o.writeBytes("MThd".getBytes(StandardCharsets.US_ASCII));
        // Header length 6 is written as two u16 to form the u32. Then come format 0, one track and
        // 96 ticks per quarter note, which is half a second at the default 120 beats per minute.
        o.be16(0).be16(6).be16(0).be16(1).be16(96);
        o.writeBytes("MTrk".getBytes(StandardCharsets.US_ASCII));
        // Track length 4: delta time 96 (one byte because it is below 128), then the end-of-track
        // meta event FF 2F 00.
        o.be16(0).be16(4).u8(96).u8(0xFF).u8(0x2F).u8(0);
        return o.toByteArray();
    }

    /**
     * Text pack entry (Game.loadPlainEntry): u8 slot, s32 count, s32 end offset of each string,
     * the UTF-8 strings. String k is "[id]" for id = first + k, then its marker if it has one, or
     * a number alone where `numbers` gives one.
     */
    static byte[] texts(int slot, int first, int count, Map<Integer, String> markers) {
        Out o = new Out().u8(0).u8(slot).le32(count), blob = new Out();
        for (int k = 0; k < count; k++) {
            String marker = markers.get(first + k);
            int[] n = numbers.get(slot);
            // A "numbers 3 4 10 20" line stores {4, 10, 20}. String k = 0 is "10", k = 1 is "20",
            // and k = 2 and 3 fall back to "[id]", then the cycle repeats.
            String s = n != null && k % n[0] < n.length - 1 ? "" + n[1 + k % n[0]]
                    : "[" + (first + k) + "]" + (marker == null ? "" : " " + marker);
            blob.writeBytes(s.getBytes(StandardCharsets.UTF_8));
            // End offsets, so string k runs from the end of k-1 (0 for the first) to its own end.
            o.le32(blob.size());
        }
        o.writeBytes(blob.toByteArray());
        return o.toByteArray();
    }

    /**
     * Chapter archive ("/9".."/12"): 0 the actor records (Game.loadSceneData: s8 count, then
     * count s16), 1 the cinematics (Game.loadCinematics), 2..4 tile layer 0 and 5..6 collision
     * layer 3 (Sprite.configure: u16 width, u16 height; a u16 cell each, row by row; a flag byte
     * each). Each map character gives a tile frame and a collision value (`tile`).
     */
    static void chapter(TreeMap<Integer, byte[]> entries, Map<Character, int[]> tiles, List<String> map, Out scene,
            List<Node> cinematics) {
        // Width comes from the first row, so every row must be as long. A character with no tile
        // line throws.
        int w = map.get(0).length(), h = map.size();
        // size is written as both entry 2 and entry 5, so both layers share the same width and
        // height.
        Out size = new Out().u8(0).le16(w).le16(h), layer0 = new Out().u8(0), flags = new Out().u8(0), layer3 = new Out().u8(0);
        for (String row : map)
            for (char c : row.toCharArray()) {
                layer0.le16(tiles.get(c)[0]);
                flags.u8(0);
                layer3.le16(tiles.get(c)[1]);
            }
        Out cin = new Out().u8(0).u8(cinematics.size());
        for (Node c : cinematics) {
            // The 16-bit 0 after the track count is written for every cinematic.
            cin.le16(c.v[0]).u8(c.kids.size()).le16(0);
            for (Node track : c.kids) {
                cin.u8(track.v[0]).u8(0);
                // Track types 2 and 3 carry their second value as an extra 16-bit field.
                if (track.v[0] == 2 || track.v[0] == 3) cin.le16(track.v[1]);
                cin.le16(track.kids.size());
                for (Node key : track.kids) {
                    cin.le16(key.v[0]).u8(key.kids.size());
                    for (Node cmd : key.kids) {
                        int op = cmd.v[0];
                        cin.u8(op);
                        // These commands take byte operands; every other takes 16-bit ones.
                        boolean bytes = op == 22 || op == 42 || op >= 102 && op <= 105;
                        for (int i = 1; i < cmd.v.length; i++) if (bytes) cin.u8(cmd.v[i]); else cin.le16(cmd.v[i]);
                    }
                }
            }
        }
        entries.put(0, scene.toByteArray());
        entries.put(1, cin.toByteArray());
        entries.put(2, size.toByteArray());
        entries.put(3, layer0.toByteArray());
        entries.put(4, flags.toByteArray());
        entries.put(5, size.toByteArray());
        entries.put(6, layer3.toByteArray());
    }

    /**
     * Dialog database ("/DIALOG" entry 0, Overlay.open, big-endian): u16 count, u16 offset of each
     * dialog; a dialog is id, boxX, boxY, entry count; an entry is left, right, text (16-bit),
     * speaker side, reset bob, cue count (8-bit), the cues (five 16-bit values), frames, param,
     * extra (8-bit), value (16-bit).
     */
    static byte[] dialogs(List<Node> dialogs) {
        Out body = new Out();
        List<Integer> offsets = new ArrayList<>();
        for (Node d : dialogs) {
            // Offsets count from just after the seekTo byte: 2 for the count, 2 per offset, then
            // the position in body.
            offsets.add(2 + 2 * dialogs.size() + body.size());
            body.be16(d.v[0]).be16(d.v[1]).be16(d.v[2]).be16(d.kids.size());
            for (Node e : d.kids) {
                body.be16(e.v[0]).be16(e.v[1]).be16(e.v[2]).u8(e.v[3]).u8(e.v[4]).u8(e.kids.size());
                // Every value of a cue line is written, so each cue line needs exactly five
                // values.
                for (Node cue : e.kids) for (int v : cue.v) body.be16(v);
                body.u8(e.v[5]).u8(e.v[6]).u8(e.v[7]).be16(e.v[8]);
            }
        }
        Out o = new Out().u8(0).be16(dialogs.size());
        for (int off : offsets) o.be16(off);
        o.writeBytes(body.toByteArray());
        return o.toByteArray();
    }
}
