/*
 * Static helpers for the game: one clock-seeded Random for range draws, strict overlap tests for
 * rectangles and boxes, loaders for images and length-prefixed short, byte and string tables from
 * bundled resources, and a small layer over one MIDP RecordStore that saves ints, bytes, booleans
 * and Actor lists. The table loaders read DataInputStream's big-endian format, with each array
 * preceded by its own length. On failure they print the error and return whatever they had built
 * so far, which may be null or partly filled. The record methods share static state:
 * openRecordStore must run first to set recordStore. Each read then goes through readRecord, which
 * replaces the shared buffer and stream, so a read's result holds only until the next read or
 * writeInts.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import main.Actor;

public final class GameUtils {
    // 默认种子
    private static final long DEFAULT_SEED = System.currentTimeMillis();

    // 全局唯一 Random 实例（整个 MIDlet 生命周期共享）
    private static java.util.Random random;

    // 静态初始化块：确保随机数生成器已就绪
    static {
        // Seeding from the clock at class load gives each run a different sequence, and every
        // random helper below draws from this one instance.
        random = new Random(DEFAULT_SEED);
    }

    // 通用：返回 [0, bound) 的随机整数
    public static final int randomBelow(int bound) {
        // Masking with 0x7FFFFFFF clears the sign bit, so the remainder is never negative:
        // nextInt() of -5 becomes 2147483643, which with bound 10 gives 3. bound must be positive;
        // a bound of zero throws ArithmeticException.
        return (random.nextInt() & 0x7FFFFFFF) % bound;
    }

    // 通用：返回 [min, max] 的随机整数
    public static final int randomRange(int min, int max) {
        // The span max - min + 1 makes both ends reachable: min 3 and max 5 give a span of 3, so
        // results are 3, 4 or 5. max must be at least min.
        return min + (random.nextInt() & 0x7FFFFFFF) % (max - min + 1);
    }

    // 将 value 钳制在 [0, max] 范围内
    public static int clamp(int value, int min, int max) {
        return value > max ? max : (value < 0 ? 0 : value);
    }

    /**
     * 判断两个轴对齐矩形是否相交。
     * <p>
     * 矩形以左、上、右、下边界坐标表示；仅边缘接触时返回 false。
     *
     * @param left1   第一个矩形的左边界
     * @param top1    第一个矩形的上边界
     * @param right1  第一个矩形的右边界
     * @param bottom1 第一个矩形的下边界
     * @param left2   第二个矩形的左边界
     * @param top2    第二个矩形的上边界
     * @param right2  第二个矩形的右边界
     * @param bottom2 第二个矩形的下边界
     * @return true 若两个矩形有非空实质交集；false 否则
     */
    public static final boolean rectsIntersect(
            int left1, int top1, int right1, int bottom1,
            int left2, int top2, int right2, int bottom2) {

        // 判断条件（必须同时满足）：
        // 1. 第一个矩形的左边界 < 第二个矩形的右边界
        // 2. 第一个矩形的右边界 > 第二个矩形的左边界
        // 3. 第一个矩形的上边界 < 第二个矩形的下边界
        // 4. 第一个矩形的下边界 > 第二个矩形的上边界
        return ((left1 < right2) && (right1 > left2) &&
                (top1 < bottom2) && (bottom1 > top2));
    }

    /**
     * Same strict test as rectsIntersect with a third axis added. The parameter order puts the X
     * and Y bounds first (minX, minY, maxX, maxY) and the Z bounds after them, so callers must
     * pass Z last. Boxes that only share a face do not count as overlapping.
     */
    public static final boolean boxesIntersect(
            int minX1, int minY1, int maxX1, int maxY1, int minZ1, int maxZ1,
            int minX2, int minY2, int maxX2, int maxY2, int minZ2, int maxZ2) {

        // 以各轴的最小、最大边界坐标表示
        return (
                (minX1 < maxX2) && (maxX1 > minX2) &&  // X轴重叠
                        (minY1 < maxY2) && (maxY1 > minY2) &&  // Y轴重叠
                        (minZ1 < maxZ2) && (maxZ1 > minZ2)     // Z轴重叠
        );
    }


    /**
     * Returns null when the resource cannot be read as an image; the stack trace is printed but
     * nothing is thrown.
     */
    public static final Image loadImage(String filename) {
        Image image = null;
        try {
            image = Image.createImage(filename);
        } catch (IOException ie) {
            ie.printStackTrace();
            return null;
        }
        return image;
    }

    /**
     * Names run folder/0.png up to folder/(count-1).png, so count 3 loads 0.png, 1.png and 2.png.
     * A failed file leaves a null slot and the loop goes on, so callers must check each entry.
     */
    public static Image[] loadImages(String folder, int count) {
        Image[] images = new Image[count];

        for (int i = 0; i < count; i++) {
            images[i] = loadImage(folder + "/" + i + ".png");
        }

        return images;
    }

    /**
     * 主动触发垃圾回收，并释放 CPU 时间片。
     * <p>
     * 注意：这是一个「建议」，不能保证 GC 一定发生。
     */
    public static final void collectGarbage() {
        System.gc();
        Thread.yield();
    }

    /**
     * The leading short counts records of five shorts each, so a header of 3 means 15 shorts
     * follow. If reading fails after the array is allocated, the partly filled array is returned;
     * if it fails before, the result is null.
     */
    public static short[] loadShortTable(String filename) {
        short[] table = null;
        try {
            DataInputStream dis = new DataInputStream(GameUtils.class.getResourceAsStream(filename));
            table = new short[dis.readShort() * 5];
            for (int i = 0; i < table.length; i++) {
                table[i] = dis.readShort();
            }
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return table;

    }

    /**
     * These hold the last data assigned by loadTables, and clearTables drops them.
     */
    public static short[] primaryTable;
    public static short[] secondaryTable;
    public static short[][] nestedTable;

    /**
     * Dropping all three references before the GC hint lets their arrays be reclaimed if nothing
     * else holds them.
     */
    public static void clearTables() {
        primaryTable = null;
        secondaryTable = null;
        nestedTable = null;
        System.gc();
        Thread.yield();
    }

    /**
     * The file holds three sections in fixed order: primary, secondary, then the nested table,
     * whose rows each carry their own short length. A failure midway keeps the sections already
     * assigned, and later fields keep their earlier values.
     */
    public static void loadTables(String filename) {
        try {
            DataInputStream dis = new DataInputStream(GameUtils.class.getResourceAsStream(filename));

            short primaryCount = dis.readShort();
            primaryTable = new short[primaryCount];
            for (int i = 0; i < primaryTable.length; i++) {
                primaryTable[i] = dis.readShort();
            }

            short secondaryCount = dis.readShort();
            secondaryTable = new short[secondaryCount];
            for (int i = 0; i < secondaryTable.length; i++) {
                secondaryTable[i] = dis.readShort();
            }

            short nestedCount = dis.readShort();
            nestedTable = new short[nestedCount][];
            for (int i = 0; i < nestedTable.length; i++) {
                short length2 = dis.readShort();
                nestedTable[i] = new short[length2];
                for (int j = 0; j < nestedTable[i].length; j++) {
                    nestedTable[i][j] = dis.readShort();
                }
            }
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One read() call may fill less than the buffer, so reads go on until it is full or the
     * stream ends. A shorter stream leaves the rest of the buffer as it was.
     */
    public static void readAll(InputStream in, byte[] buffer) throws IOException {
        // The loop stops when read returns 0 or -1. Once n reaches buffer.length the requested
        // length is 0, so read returns 0 and the loop ends.
        for (int n = 0, got; (got = in.read(buffer, n, buffer.length - n)) > 0; n += got) {
        }
    }

    /**
     * imageBufferLength must be at least the image file's size plus any extra room the palette
     * copy needs. Returns null on any failure.
     */
    public static Image loadRecoloredImage(String fileName, String paletteFileName, int imageBufferLength, int paletteBufferLength, byte parseMode) {
        // Both buffers use the given sizes, not the files' sizes, so an image buffer larger than
        // the file passes trailing zero bytes to createImage as well.
        try {
            byte[] imageBytes = new byte[imageBufferLength];
            byte[] palettePixels = new byte[paletteBufferLength];

            InputStream imageIn = GameUtils.class.getResourceAsStream(fileName);
            InputStream paletteIn = GameUtils.class.getResourceAsStream(paletteFileName);

            readAll(imageIn, imageBytes);
            imageIn.close();
            readAll(paletteIn, palettePixels);
            paletteIn.close();

            // 用调色板文件（跳过前 4 字节）覆盖图像数据中从偏移 41 开始的调色板内容
            for (int i = 4; i < palettePixels.length; i++) {
                // Palette byte i goes to image offset i + 37, so byte 4 lands at offset 41, and a
                // 100-byte palette buffer replaces offsets 41 to 132. The image buffer must be at
                // least paletteBufferLength + 37 long; otherwise the copy throws and null is
                // returned.
                imageBytes[i + 37] = palettePixels[i];
            }

            // 用替换后的图像数据创建最终图像：
            return Image.createImage(imageBytes, 0, imageBytes.length);
        } catch (Exception e) {
            System.out.println(e.toString());
            System.out.println("换色出现错误");
            return null;
        }
    }

    /**
     * Each length is one signed byte, so counts run from 0 to 127. A length byte above 127 reads
     * as negative, the allocation throws, and the null or partial result is returned.
     */
    public static byte[][][] loadByteArray3(String filename) {
        byte[][][] tables = null;
        try {
            DataInputStream dis = new DataInputStream(GameUtils.class.getResourceAsStream(filename));

            byte length1 = dis.readByte();
            tables = new byte[length1][][];
            for (int i = 0; i < tables.length; i++) {
                byte length2 = dis.readByte();
                tables[i] = new byte[length2][];
                for (int j = 0; j < tables[i].length; j++) {
                    byte length3 = dis.readByte();
                    tables[i][j] = new byte[length3];
                    for (int k = 0; k < tables[i][j].length; k++) {
                        tables[i][j][k] = dis.readByte();
                    }
                }
            }
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("read 3维 data error");
        }
        return tables;
    }

    /**
     * Same layout as loadByteArray3 with one more level: every sub-array is preceded by its own
     * one-byte length, limited to 127.
     */
    public static byte[][][][] loadByteArray4(String filename) {
        byte[][][][] tables = null;
        try {
            DataInputStream dis = new DataInputStream(GameUtils.class.getResourceAsStream(filename));
            byte length1 = dis.readByte();
            tables = new byte[length1][][][];
            for (int i = 0; i < tables.length; i++) {
                byte length2 = dis.readByte();
                tables[i] = new byte[length2][][];
                for (int j = 0; j < tables[i].length; j++) {
                    byte length3 = dis.readByte();
                    tables[i][j] = new byte[length3][];
                    for (int k = 0; k < tables[i][j].length; k++) {
                        byte length4 = dis.readByte();
                        tables[i][j][k] = new byte[length4];
                        for (int l = 0; l < tables[i][j][k].length; l++) {
                            tables[i][j][k][l] = dis.readByte();
                        }
                    }
                }
            }
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("read 4维 bytedata error filename =" + filename);
        }
        return tables;
    }

    /**
     * Lengths here are shorts, so a level may hold up to 32767 entries, and rows may differ in
     * length because each carries its own count.
     */
    public static short[][] loadShortArray2(String filename) {
        short[][] tables = null;
        try {
            DataInputStream dis = new DataInputStream(GameUtils.class.getResourceAsStream(filename));
            short length1 = dis.readShort();
            tables = new short[length1][];
            for (int i = 0; i < tables.length; i++) {
                short length2 = dis.readShort();
                tables[i] = new short[length2];
                for (int j = 0; j < tables[i].length; j++) {
                    tables[i][j] = dis.readShort();
                }
            }
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tables;
    }

    /**
     * Three levels of short lengths, each sub-array preceded by its own count, read depth-first.
     */
    public static short[][][] loadShortArray3(String filename) {
        short[][][] tables = null;
        try {
            DataInputStream dis = new DataInputStream(GameUtils.class.getResourceAsStream(filename));
            short length1 = dis.readShort();
            tables = new short[length1][][];
            for (int i = 0; i < tables.length; i++) {
                short length2 = dis.readShort();
                tables[i] = new short[length2][];
                for (int j = 0; j < tables[i].length; j++) {
                    short length3 = dis.readShort();
                    tables[i][j] = new short[length3];
                    for (int k = 0; k < tables[i][j].length; k++) {
                        tables[i][j][k] = dis.readShort();
                    }
                }
            }
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tables;
    }

    /**
     * Four levels of short lengths read depth-first; the innermost arrays hold the data shorts.
     */
    public static short[][][][] loadShortArray4(String filename) {
        short[][][][] tables = null;
        try {
            DataInputStream dis = new DataInputStream(GameUtils.class.getResourceAsStream(filename));
            short length1 = dis.readShort();
            tables = new short[length1][][][];
            for (int i = 0; i < tables.length; i++) {
                short length2 = dis.readShort();
                tables[i] = new short[length2][][];
                for (int j = 0; j < tables[i].length; j++) {
                    short length3 = dis.readShort();
                    tables[i][j] = new short[length3][];
                    for (int k = 0; k < tables[i][j].length; k++) {
                        short length4 = dis.readShort();
                        tables[i][j][k] = new short[length4];
                        for (int l = 0; l < tables[i][j][k].length; l++) {
                            tables[i][j][k][l] = dis.readShort();
                        }
                    }
                }
            }
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tables;
    }

    /**
     * One length byte is followed by that many strings in readUTF form, each carrying its own
     * two-byte length prefix.
     */
    public static String[] loadStringArray(String filename) {
        String[] strings = null;
        try {
            DataInputStream dis = new DataInputStream(GameUtils.class.getResourceAsStream(filename));
            byte length1 = dis.readByte();
            strings = new String[length1];
            for (int i = 0; i < strings.length; i++) {
                strings[i] = dis.readUTF();
            }
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("读二维字符串错误");
        }
        return strings;
    }

    /**
     * Four levels of one-byte lengths wrap the same readUTF strings, so each level is limited to
     * 127 entries.
     */
    public static String[][][][] loadStringArray4(String filename) {
        String[][][][] strings = null;
        try {
            DataInputStream dis = new DataInputStream(GameUtils.class.getResourceAsStream(filename));
            byte length1 = dis.readByte();
            strings = new String[length1][][][];
            for (int i = 0; i < strings.length; i++) {
                byte length2 = dis.readByte();
                strings[i] = new String[length2][][];
                for (int j = 0; j < strings[i].length; j++) {
                    byte length3 = dis.readByte();
                    strings[i][j] = new String[length3][];
                    for (int k = 0; k < strings[i][j].length; k++) {
                        byte length4 = dis.readByte();
                        strings[i][j][k] = new String[length4];
                        for (int l = 0; l < strings[i][j][k].length; l++) {
                            strings[i][j][k][l] = dis.readUTF();
                        }
                    }
                }
            }
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("读三维字符串错误");
        }
        return strings;
    }

    /**
     * Shared by all record helpers below: openRecordStore sets recordStore, and each readRecord
     * call replaces is, dis and buffer (writeInts also replaces buffer).
     */
    private static RecordStore recordStore;
    private static ByteArrayInputStream is;
    private static DataInputStream dis;
    private static byte[] buffer;

    /**
     * Returns 0 when the store already exists, 1 when it had to be created, and 2 when creation
     * also failed. A new store gets 38 one-byte zero records, which take IDs 1 to 38 in a fresh
     * store, so later setRecord calls on those IDs find an existing record.
     */
    public static byte openRecordStore(String recordName, int length) {
        try {
            recordStore = RecordStore.openRecordStore(recordName, false);
            System.out.println("Read a old store");
            return 0;
        } catch (RecordStoreException e1) {
            // 如果没有这个记录存儲系統就會報錯，反之就不會執行到這個地方
            try {
                recordStore = RecordStore.openRecordStore(recordName, true);
                buffer = new byte[1];
                buffer[0] = 0;
                for (int i = 0; i < 38; i++) {
                    recordStore.addRecord(buffer, 0, buffer.length);
                }
                System.out.println("Creat a new store");
                return 1; // read new game
            } catch (Exception e) {
                System.out.println("Creat new store error");
                return 2;// can not read
            }
        }

    }

    /**
     * Errors on close are printed and swallowed; nothing is done when the store was never opened.
     */
    public static void closeRecordStore() {
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            System.out.println("关闭存储");
        }
    }

    /**
     * On failure the error is silently dropped and buffer and dis stay null, so the caller's
     * read fails rather than reading an earlier record.
     */
    private static void readRecord(int recordID) {
        try {
            buffer = null;
            dis = null;
            buffer = recordStore.getRecord(recordID);
            is = new ByteArrayInputStream(buffer);
            dis = new DataInputStream(is);
        } catch (Exception e) {
        }

    }


    /**
     * Reads the first four bytes as a big-endian int, as writeInt stores them. A record that is
     * missing or shorter than four bytes yields 0.
     */
    public static int readInt(int recordID) {
        readRecord(recordID);
        try {
            return dis.readInt();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Decodes dataNumber big-endian ints straight from the record bytes, four per value, so bytes
     * 00 00 01 2C give 300. Returns null if the record could not be read or holds fewer than
     * dataNumber * 4 bytes.
     */
    public static int[] readInts(int recordID, int dataNumber) {
        readRecord(recordID);
        int[] data = new int[dataNumber];
        try {
            for (int i = 0; i < dataNumber; i++) {
                data[i] = (buffer[(i << 2)] & 0xff) << 24 | (buffer[(i << 2) + 1] & 0xff) << 16
                        | (buffer[(i << 2) + 2] & 0xff) << 8 | buffer[(i << 2) + 3] & 0xff;
            }
            return data;

        } catch (Exception r) {
            System.out.println("get ints data error");
            return null;
        }
    }

    /**
     * Returns the record's first byte. Unlike the other readers it catches nothing, so an unread
     * record raises NullPointerException and an empty one ArrayIndexOutOfBoundsException in the
     * caller.
     */
    public static byte readByte(int recordID) {
        readRecord(recordID);
        return buffer[0];

    }

    /**
     * Returns the array from getRecord itself, or null if the read failed.
     */
    public static byte[] readBytes(int recordID) {
        readRecord(recordID);
        return buffer;
    }

    /**
     * Stores value as a four-byte big-endian record that readInt or readInts(recordID, 1) can read
     * back.
     */
    public static void writeInt(int value, int recordID) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        try {
            dos.writeInt(value);
            dos.flush();
            recordStore.setRecord(recordID, baos.toByteArray(), 0, baos.toByteArray().length);
        } catch (Exception e) {
            System.out.println("write int error");
        }
    }

    /**
     * Encodes the first dataNumber values big-endian, four bytes each, into the shared buffer and
     * stores them through writeBytes, so 300 becomes 0, 0, 1, 44. The byte casts keep only the low
     * eight bits, so the >> and >>> shifts give the same bytes. readInts with the same count
     * decodes the record.
     */
    public static void writeInts(int[] value, int recordID, int dataNumber) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        buffer = new byte[dataNumber << 2];
        try {
            for (int i = 0; i < dataNumber; i++) {
                buffer[i << 2] = (byte) (value[i] >> 24);
                buffer[(i << 2) + 1] = (byte) (value[i] >>> 16);
                buffer[(i << 2) + 2] = (byte) (value[i] >>> 8);
                buffer[(i << 2) + 3] = (byte) (value[i]);
            }

            writeBytes(buffer, recordID);
        } catch (Exception e) {
            System.out.println("write ints error");
        }
    }

    /**
     * A one-byte record, read back by readByte or as the only element of readBytes.
     */
    public static void writeByte(byte value, int recordID) {
        byte[] data = new byte[1];
        data[0] = value;

        try {
            recordStore.setRecord(recordID, data, 0, 1);
        } catch (Exception e) {
            System.out.println("write byte error");
            System.out.println("写入错误字节的ID = " + recordID);
            System.out.println(e.toString());
        }
    }

    /**
     * Replaces the whole record with value. setRecord fails when recordID does not exist; a new
     * store made by openRecordStore has records for IDs 1 to 38.
     */
    public static void writeBytes(byte[] value, int recordID) {
        try {
            recordStore.setRecord(recordID, value, 0, value.length);
        } catch (Exception e) {
            System.out.println("write bytes error");
        }
    }

    /**
     * A one-byte record holding 1 or 0, read back by readBoolean.
     */
    public static void writeBoolean(boolean value, int recordID) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeBoolean(value);
            dos.flush();
            recordStore.setRecord(recordID, baos.toByteArray(), 0, baos.toByteArray().length);
        } catch (Exception e) {
            System.out.println("write boolean error");
        }
    }

    /**
     * Returns false both for a stored false and for a record that could not be read.
     */
    public static boolean readBoolean(int recordID) {
        readRecord(recordID);
        try {
            return dis.readBoolean();
        } catch (Exception e) {
            System.out.println("get boolean data error");
            return false;
        }

    }

    /**
     * 用于存 sprite 等列表
     */
    public static void writeEntities(ObjectList sprites, int recordID) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            // Layout: a four-byte count, then 20 bytes per actor in this exact field order (four
            // bytes, short, boolean, short, byte, short, byte, three shorts, boolean).
            // readEntities reads the same order, so any change here must be made there too. Two
            // actors take 4 + 40 = 44 bytes.
            dos.writeInt(sprites.size);
            for (int i = 0; i < sprites.size; i++) {
                // Every element must be an Actor; a failed cast throws before setRecord, so
                // nothing is saved.
                Actor sprite = (Actor) sprites.get(i);
                dos.writeByte(sprite.moveMode);
                dos.writeByte(sprite.element);
                dos.writeByte(sprite.quality);
                dos.writeByte(sprite.bonusMask);
                dos.writeShort(sprite.speedX);
                dos.writeBoolean(sprite.identified);
                dos.writeShort(sprite.attack);
                dos.writeByte(sprite.critical);
                dos.writeShort(sprite.health);
                dos.writeByte(sprite.resistMask);
                dos.writeShort(sprite.defense);
                dos.writeShort(sprite.rage);
                dos.writeShort(sprite.hp);
                dos.writeBoolean(sprite.alive);

            }
            recordStore.setRecord(recordID, baos.toByteArray(), 0, baos.toByteArray().length);
            dos.flush();
            dos.close();
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the list from a record written by writeEntities. The list is cleared only after the
     * count is read, so an unreadable record leaves it untouched, while a failure midway leaves
     * the actors read so far.
     */
    public static void readEntities(ObjectList sprites, int recordID) {
        readRecord(recordID);
        try {
            int spriteSize = dis.readInt();
            sprites.clear();
            for (int i = 0; i < spriteSize; i++) {
                // Each entry is a new Actor with only the saved fields set; every other field
                // keeps the value the Actor constructor gives it.
                Actor sprite = new Actor();
                sprite.moveMode = dis.readByte();
                sprite.element = dis.readByte();
                sprite.quality = dis.readByte();
                sprite.bonusMask = dis.readByte();
                sprite.speedX = dis.readShort();
                sprite.identified = dis.readBoolean();
                sprite.attack = dis.readShort();
                sprite.critical = dis.readByte();
                sprite.health = dis.readShort();
                sprite.resistMask = dis.readByte();
                sprite.defense = dis.readShort();
                sprite.rage = dis.readShort();
                sprite.hp = dis.readShort();
                sprite.alive = dis.readBoolean();

                sprites.add(sprite);

            }
            dis.close();
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
