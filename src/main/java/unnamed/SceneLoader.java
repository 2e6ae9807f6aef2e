package unnamed;

import java.io.DataInputStream;

/**
 * Static loader of the scene files: "/city/N.data" (tile map), "/city/reN.data" (npcs, doors and
 * city scripts) and "/fightscene/datas/C/eW.data" (a wave's scripts). Every file holds every field
 * below, in this order, read with DataInputStream: header, menuLength (int), tiles, mapLayers,
 * layers, regions, texts, flags, altScripts, sceneData, exits, scripts. An array is a short
 * count (-1 for null) followed by its elements; a String is readUTF. A file leaves the fields it
 * does not use at count 0. Callers copy the fields they need and then null them or call release.
 */
public final class SceneLoader {
    /** Map size: [0] width in tiles, [1] height in tiles, [2] tile size in pixels. */
    public static short[] header;
    public static int menuLength;
    /** Map collision tiles [row][column] (city map), or npc rows (city scene). */
    public static byte[][] tiles;
    public static byte[][][] mapLayers;
    public static short[][][][] layers;
    public static short[][] regions;
    public static String[] texts;
    /** Door rows of a city. */
    public static byte[][] flags;
    public static byte[][][] altScripts;
    public static short[][] sceneData;
    public static short[][] exits;
    public static short[][][] scripts;
    /** Not in the files; callers only clear them. */
    public static short[][] extraTable;
    public static short[][] scriptData;

    public static void load(String filename) {
        try {
            DataInputStream dis = new DataInputStream(SceneLoader.class.getResourceAsStream(filename));
            header = (short[]) read(dis, 1, false);
            menuLength = dis.readInt();
            tiles = (byte[][]) read(dis, 2, true);
            mapLayers = (byte[][][]) read(dis, 3, true);
            layers = (short[][][][]) read(dis, 4, false);
            regions = (short[][]) read(dis, 2, false);
            short n = dis.readShort();
            texts = n < 0 ? null : new String[n];
            for (int i = 0; i < n; i++) {
                texts[i] = dis.readUTF();
            }
            flags = (byte[][]) read(dis, 2, true);
            altScripts = (byte[][][]) read(dis, 3, true);
            sceneData = (short[][]) read(dis, 2, false);
            exits = (short[][]) read(dis, 2, false);
            scripts = (short[][][]) read(dis, 3, false);
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("scene data error " + filename);
        }
    }

    /**
     * Reads one array of the given depth: a short count, then the elements; at depth 1 they are
     * bytes or shorts, deeper they are arrays of one depth less.
     */
    private static Object read(DataInputStream dis, int depth, boolean bytes) throws java.io.IOException {
        short n = dis.readShort();
        if (n < 0) {
            return null;
        }
        if (depth == 1) {
            if (bytes) {
                byte[] b = new byte[n];
                dis.readFully(b);
                return b;
            }
            short[] s = new short[n];
            for (int i = 0; i < n; i++) {
                s[i] = dis.readShort();
            }
            return s;
        }
        Object[] a;
        switch (depth) {
            case 2:
                a = bytes ? (Object[]) new byte[n][] : new short[n][];
                break;
            case 3:
                a = bytes ? (Object[]) new byte[n][][] : new short[n][][];
                break;
            default:
                a = bytes ? (Object[]) new byte[n][][][] : new short[n][][][];
        }
        for (int i = 0; i < n; i++) {
            a[i] = read(dis, depth - 1, bytes);
        }
        return a;
    }

    public static void release() {
        header = null;
        tiles = null;
        mapLayers = null;
        layers = null;
        regions = null;
        texts = null;
        flags = null;
        altScripts = null;
        sceneData = null;
        exits = null;
        scripts = null;
        extraTable = null;
        scriptData = null;
    }
}
