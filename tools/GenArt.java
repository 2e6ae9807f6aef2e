// Writes the art placeholders (PNG), sprite tables (.mou/.frm), palettes (.date), music (/datas/N.mid)
// and the font (/ziku) into src/main/resources. Run from the repository root:
//   java tools/GenArt.java          everything
//   java tools/GenArt.java font     the font only (after program or data texts change)
// The font step renders from WenQuanYi Zen Hei Sharp (Debian: apt-get install -y fonts-wqy-zenhei).
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.util.*;
import java.util.List;
import java.util.zip.*;

public class GenArt {
    static final String OUT = "src/main/resources";
    static final String TTC = "/usr/share/fonts/truetype/wqy/wqy-zenhei.ttc";

    // One row per image set: folder, images (a-b ranges), sheet size, then for sets with sprite tables:
    // table names (* = one per image), frame count (one part per frame), part size, anchor (t top-left,
    // c centre, f feet), first frame with a hit box (actor frames 64-127 attack, 0-63 only a body box).
    static final String[] SETS = {
        ". loading 640x12", ". dialog 320x90", "/logo 0,cwa 200x100",
        "/rpg 0,2,3 48x48", "/rpg 1 300x48", "/state 0-23 48x48", "/fight 0-14 48x48", "/damage 0-3 220x27", "/hit 0-2 200x24",
        "/interface 0,2 96x48 0 80 96x48 t", "/xingzou 0 32x32 0 64 32x32 t", "/key 0 32x32 0 64 32x32 t",
        "/phiz 0 32x32 0 64 32x32 c", "/item 0-2 32x32 0,1 128 32x32 t", "/level 0 64x64 0 64 64x64 c",
        "/war 0 24x24 0 64 24x24 f", "/menu 0-2 148x231 0 64 96x48 c", "/menucartoon 0-3 96x96 0 64 96x96 c",
        "/effect/1 0-2,0_0,0_1,0_2 48x48 0 64 48x48 c", "/effect/2 0-1 48x48 0 64 48x48 c",
        "/effect/4 0 48x48 0 64 48x48 c", "/effect/7 0 48x48 0 64 48x48 c", "/effect back 48x48 back 64 48x48 c",
        "/effect/6 0-1 24x24",
        "/actor/0 0-2 40x72 0 128 40x72 f 64", "/actor/1 0-5 40x72 0 128 40x72 f 64",
        "/actor/2 0-4 40x72 0 128 40x72 f 64", "/actor/3 0-2 40x72 0 128 40x72 f 64",
        "/actor/4 0-2 40x72 0 128 40x72 f 64", "/actor/5 0-1 40x72 0 128 40x72 f 64",
        "/actor/6 0-3 40x72 0 128 40x72 f 64", "/actor/7 0-2 40x72 0 128 40x72 f 64",
        "/actor/8 0-3 40x72 0 128 40x72 f 64", "/actor/9 0-1 40x72 0 128 40x72 f 64",
        "/actor/10 0-1 40x72 0 128 40x72 f 64", "/actor/11 0 40x72 0 128 40x72 f 64",
        "/actor/12 0 40x72 0 128 40x72 f 64", "/actor/13 0 40x72 0 128 40x72 f 64", "/actor/14 0-19 40x72",
        "/actor/15 0-3 32x32 0 128 32x32 f 64", "/actor/16 0-1 32x32 0 128 32x32 f 64",
        "/city/0 0-2 256x256", "/city/1 0-2 256x256", "/city/2 0-2 256x256", "/city 0 48x24",
        "/city/cue 0 24x24 0 64 24x24 f", "/city/npc 0-15 32x56 * 128 32x56 f 64",
        "/city/npc/0 0-1 32x56 0 128 32x56 f 64",
    };
    // Sheets that GameUtils.loadRecoloredImage patches, with their palette size (.date = 8 + 3 * size bytes).
    static final Object[][] RECOLOURED = {{"/actor/5/0", 99}, {"/actor/6/0", 256}};
    // Interface sheet 1 (written in main, so SETS lists sheets 0 and 2): light panels under the black
    // texts that GameCanvas draws over a layer with no panel filled beneath: parts 80 (a dialog at
    // 200,160: layers 9 and 13) and 81 (layer 14, the completion page's percentages at x 105, y
    // 78-170), as sheet, x, y, w, h; then each layer's entry.
    static final int[][] PANELS = {{1, 0, 0, 240, 72}, {1, 240, 0, 180, 140}};
    static final int[][] PANEL_LAYERS = {{9, 80, 0, 0}, {13, 80, 0, 0}, {14, 81, 20, 50}};

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            for (int s = 0; s < SETS.length; s++) writeSet(SETS[s].split(" "));
            write("/interface/1.png", png(420, 140, new int[] {0xFFFEF5A6, 0xFF806040}, PANELS));
            for (int c = 0; c < 18; c++) writeSet(("/fightscene/" + c + " 0-2 256x256").split(" ")); // Menu.loadStage stage sheets
            for (int n : new int[] {0, 1, 2, 3, 4, 5, 7}) write("/datas/" + n + ".mid", midi(n)); // playMusic: 0, 1, 7, 2 + Menu.stateTable
        }
        writeFont();
    }

    static void writeSet(String[] r) throws IOException {
        String dir = r[0].equals(".") ? "" : r[0];
        int[] sheet = size(r[2]);
        float hue = (dir.hashCode() & 255) / 256f;
        for (String name : names(r[1])) {
            int n = 2;
            for (Object[] rc : RECOLOURED) if ((dir + "/" + name).equals(rc[0])) n = (Integer) rc[1];
            write(dir + "/" + name + ".png", png(sheet[0], sheet[1], palette(n, hue), new int[][] {{0, 0, 0, sheet[0], sheet[1]}}));
            if (n > 2) write(dir + "/" + name + ".date", plte(palette(n, hue + 0.5f))); // complementary hue
            if (r.length > 3 && r[3].equals("*")) writeTables(dir + "/" + name, r);
        }
        if (r.length > 3 && !r[3].equals("*")) for (String t : r[3].split(",")) writeTables(dir + "/" + t, r);
    }

    // .mou: short count, then (sheet, x, y, w, h) per part. .frm: hit boxes (4 shorts per frame), body
    // boxes, then per frame a row of (part, transform, dx, dy) groups. Every part cuts sheet 0 whole.
    static void writeTables(String base, String[] r) throws IOException {
        int frames = Integer.parseInt(r[4]), hitFrom = r.length > 7 ? Integer.parseInt(r[7]) : frames;
        int[] p = size(r[5]);
        int w = p[0], h = p[1];
        int dx = r[6].equals("t") ? 0 : -w / 2, dy = r[6].equals("t") ? 0 : r[6].equals("c") ? -h / 2 : -h;
        ByteArrayOutputStream mou = new ByteArrayOutputStream(), frm = new ByteArrayOutputStream();
        DataOutputStream m = new DataOutputStream(mou), f = new DataOutputStream(frm);
        boolean ui = base.equals("/interface/0");
        m.writeShort(frames + (ui ? PANELS.length : 0));
        for (int i = 0; i < frames; i++) shorts(m, 0, 0, 0, w, h);
        if (ui) for (int[] panel : PANELS) shorts(m, panel);
        f.writeShort(frames * 4);
        // Sprites are stored facing left (Sprite.mirrored draws them as stored), so a hit box in front has negative x.
        for (int i = 0; i < frames; i++) if (i < hitFrom) shorts(f, 0, 0, 0, 0); else shorts(f, -w / 4 - w, dy + h / 4, -w / 4, dy + h * 3 / 4);
        f.writeShort(frames * 4);
        for (int i = 0; i < frames; i++) shorts(f, dx, dy, dx + w, dy + h);
        f.writeShort(frames);
        for (int i = 0; i < frames; i++) {
            // interface frames 4, 8 and 15 hold 56 parts: GameState writes part ids up to 77 into their
            // entries (frame 4 entry 53, frame 8 entry 6, frame 15 entries 27.. and 108..124)
            int parts = ui && (i == 4 || i == 8 || i == 15) ? 56 : 1;
            int[] panel = null;
            for (int[] layer : PANEL_LAYERS) if (ui && layer[0] == i) panel = layer;
            f.writeShort(parts * 4);
            if (panel != null) shorts(f, panel[1], 0, panel[2], panel[3]);
            else for (int k = 0; k < parts; k++) shorts(f, parts > 1 ? 16 : i, 0, dx + k % 8 * 12, dy + k / 8 * 12);
        }
        write(base + ".mou", mou.toByteArray());
        write(base + ".frm", frm.toByteArray());
    }

    // Palette entry 0 is a faint fill, 1 the outline; the rest pad the palette to its size.
    static int[] palette(int n, float hue) {
        int[] pal = new int[n];
        for (int i = 0; i < n; i++) pal[i] = Color.HSBtoRGB(hue, 0.6f, i == 1 ? 1f : 0.5f) & 0xFFFFFF | (i == 1 ? 0xFF : 0x60) << 24;
        return pal;
    }

    // Indexed PNG: IHDR first, so PLTE's data starts at byte 41 (where loadRecoloredImage patches).
    // Pixels on the edge of a box (sheet, x, y, w, h) take the outline, the rest the fill.
    static byte[] png(int w, int h, int[] pal, int[][] boxes) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                int edge = 0;
                for (int[] b : boxes)
                    if (x >= b[1] && y >= b[2] && x < b[1] + b[3] && y < b[2] + b[4] && (x == b[1] || y == b[2] || x == b[1] + b[3] - 1 || y == b[2] + b[4] - 1)) edge = 1;
                raw.write(edge);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream(), ihdr = new ByteArrayOutputStream(), trns = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(ihdr);
        d.writeInt(w); d.writeInt(h); d.write(new byte[] {8, 3, 0, 0, 0});
        for (int c : pal) trns.write(c >>> 24);
        png.write(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});
        chunk(png, "IHDR", ihdr.toByteArray());
        chunk(png, "PLTE", rgb(pal));
        chunk(png, "tRNS", trns.toByteArray());
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        DeflaterOutputStream dz = new DeflaterOutputStream(z, new Deflater(9));
        dz.write(raw.toByteArray()); dz.close();
        chunk(png, "IDAT", z.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    static byte[] rgb(int[] pal) {
        byte[] b = new byte[pal.length * 3];
        for (int i = 0; i < pal.length; i++) for (int k = 0; k < 3; k++) b[i * 3 + k] = (byte) (pal[i] >> (16 - 8 * k));
        return b;
    }

    // A .date file is the PLTE chunk without its length: type, palette and CRC. Its bytes 4.. land on
    // the PNG's PLTE data and CRC, so the patched PNG stays valid.
    static byte[] plte(int[] pal) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        chunk(b, "PLTE", rgb(pal));
        return Arrays.copyOfRange(b.toByteArray(), 4, b.size());
    }

    static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("ISO-8859-1"));
        crc.update(data);
        d.writeInt(data.length); d.writeBytes(type); d.write(data); d.writeInt((int) crc.getValue());
    }

    // Format 0 MIDI, 96 ticks a beat: a program change and a four-note phrase per track number.
    static byte[] midi(int n) throws IOException {
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        t.write(new byte[] {0, (byte) 0xC0, (byte) (n * 8)});
        int[] steps = {0, 4, 7, 12};
        for (int s : steps) t.write(new byte[] {0, (byte) 0x90, (byte) (55 + n + s), 80, 0x60, (byte) 0x80, (byte) (55 + n + s), 0});
        t.write(new byte[] {0, (byte) 0xFF, 0x2F, 0});
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeBytes("MThd"); d.writeInt(6); d.writeShort(0); d.writeShort(1); d.writeShort(96);
        d.writeBytes("MTrk"); d.writeInt(t.size()); d.write(t.toByteArray());
        return b.toByteArray();
    }

    // Font: hzk12index.data = int n, n ASCII codes, int m, m wide codes (both ascending);
    // hzk12.data = n 6x12 glyphs (1 byte a row) then m 12x12 glyphs (2 bytes a row), MSB = left pixel,
    // each byte stored with its top bit flipped (GameCanvas.drawGlyph adds 128).
    static void writeFont() throws Exception {
        TreeSet<Integer> narrow = new TreeSet<Integer>(), wide = new TreeSet<Integer>();
        for (int c = 32; c < 127; c++) narrow.add(c);
        ArrayList<File> files = new ArrayList<File>();
        collect(new File("src/main/java"), files);
        files.add(new File("tools/GenData.java"));
        for (File file : files) {
            String name = file.getName();
            if (!file.exists() || name.matches("Game(\\.\\d)?\\.java|EntityManager\\.java")) continue; // repeats, not built
            for (char c : literals(new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8")).toCharArray())
                if (c >= 128) wide.add((int) c);
        }
        Font font = Font.createFonts(new File(TTC))[2].deriveFont(12f);
        ByteArrayOutputStream idx = new ByteArrayOutputStream(), glyphs = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(idx);
        for (Set<Integer> set : Arrays.asList(narrow, wide)) {
            d.writeInt(set.size());
            for (int c : set) { d.writeInt(c); glyph(glyphs, font, c, set == narrow ? 6 : 12); }
        }
        write("/ziku/hzk12index.data", idx.toByteArray());
        write("/ziku/hzk12.data", glyphs.toByteArray());
    }

    static void glyph(ByteArrayOutputStream out, Font font, int c, int w) {
        BufferedImage img = new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(font);
        g.setColor(Color.WHITE);
        g.drawString(String.valueOf((char) c), 0, 10);
        for (int y = 0; y < 12; y++)
            for (int col = 0; col < (w + 7) / 8; col++) {
                int bits = 0;
                for (int b = 0; b < 8; b++)
                    if (col * 8 + b < w && (img.getRGB(col * 8 + b, y) & 0xFF) > 127) bits |= 128 >> b;
                out.write(bits ^ 0x80);
            }
    }

    static void collect(File dir, List<File> out) {
        File[] list = dir.listFiles();
        if (list != null) for (File f : list) if (f.isDirectory()) collect(f, out); else if (f.getName().endsWith(".java")) out.add(f);
    }

    // The characters of every string and char literal in a Java source (comments skipped, escapes decoded).
    static String literals(String src) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < src.length(); i++) {
            char c = src.charAt(i);
            if (c == '/' && i + 1 < src.length() && src.charAt(i + 1) == '/') i = src.indexOf('\n', i) < 0 ? src.length() : src.indexOf('\n', i);
            else if (c == '/' && i + 1 < src.length() && src.charAt(i + 1) == '*') i = src.indexOf("*/", i + 2) + 1;
            else if (c == '"' || c == '\'') {
                for (i++; i < src.length() && src.charAt(i) != c; i++) {
                    char e = src.charAt(i);
                    if (e == '\\') {
                        e = src.charAt(++i);
                        if (e == 'u') { while (src.charAt(i) == 'u') i++; e = (char) Integer.parseInt(src.substring(i, i + 4), 16); i += 3; }
                        else if (e >= '0' && e <= '7') e = 0;
                    }
                    out.append(e);
                }
            }
        }
        return out.toString();
    }

    static List<String> names(String spec) {
        ArrayList<String> out = new ArrayList<String>();
        for (String part : spec.split(",")) {
            String[] ab = part.split("-");
            if (ab.length == 2) for (int i = Integer.parseInt(ab[0]); i <= Integer.parseInt(ab[1]); i++) out.add("" + i);
            else out.add(part);
        }
        return out;
    }

    static int[] size(String s) {
        String[] wh = s.split("x");
        return new int[] {Integer.parseInt(wh[0]), Integer.parseInt(wh[1])};
    }

    static void shorts(DataOutputStream d, int... v) throws IOException {
        for (int x : v) d.writeShort(x);
    }

    static void write(String path, byte[] data) throws IOException {
        File f = new File(OUT + path);
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(data);
        out.close();
    }
}
