import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the game tables (/datas/*.thumb) and the scenes (/city/*.data, /fightscene/...) into
 * src/main/resources. Run from the project root: java tools/GenData.java
 *
 * Tables are nested arrays in the layout of GameUtils' loaders: byte tables and string tables
 * carry byte lengths, short tables short lengths, depth first. Scene files follow
 * unnamed.SceneLoader: every field in its order, each array with a short count.
 */
public class GenData {
    static final String OUT = "src/main/resources";
    static final int SPRITES = 17, STATES = 27, KINDS = 14, CHAPTERS = 18, ITEMS = 62;
    // GameCanvas.itemNames 28..47 (quest items)
    static final String[] QUEST_ITEMS = {"布料", "丝料", "银线", "水", "清泉", "河水样本", "山楂", "桃子", "肉干", "鱼",
        "黑鱼", "干货", "野猪肉", "香料", "染料", "和田玉", "奇石", "珍珠", "黑珍珠", "千年灵芝"};

    public static void main(String[] args) throws IOException {
        // Fighter.frameTable per sprite and state: steps of {frame, dx, dy}. Frames 0..7 carry a
        // body box only, 64 and 65 a hit box too (the art's convention).
        int[][] idle = {{0}, {0}, {0}, {0}}, walk = {{1}, {1}, {0}, {0}}, hurt = {{3}, {3}, {3}, {3}};
        int[][] hit = {{0}, {64}, {64}, {65}, {0}}, down = {{4}}, lie = {{4}, {4}, {4}, {4}, {4}, {4}};
        int[][] dead = {{7}, {7}, {7}, {7}}, gone = new int[12][], rise = {{4}, {0}};
        java.util.Arrays.fill(gone, new int[] {7});
        // index = state: 0 idle, 1 walk, 2/3 hurt, 4 launched (knockBack; one frame held in the
        // air), 5 down, 6 getting up (Fighter.updateState: the hero gets up, sprites 2-6 strike
        // back from 6 and 7), 7 lie, 8 hit dead, 9 dying, 10 held, 11 airborne, 12-17 and 19-22,
        // 25, 26 attacks, 18 hurt, 23/24 walk. (In towns the hero has its own walk tables.)
        Object[] frames = {idle, walk, hurt, hurt, down, lie, rise, lie, dead, gone, hurt, down, hit, hit, hit,
            hit, hit, hit, hurt, hit, hit, hit, hit, walk, walk, hit, hit};
        // Fighter.stateParams: {next state, hit box, hurt box}.
        int[] next = {0, 1, 0, 0, 5, 6, 0, 0, 9, 9, 0, 7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 23, 24, 0, 0};
        Object[] actions = new Object[SPRITES], nexts = new Object[SPRITES];
        for (int s = 0; s < SPRITES; s++) {
            Object[] st = new Object[STATES];
            int[][] nx = new int[STATES][];
            for (int i = 0; i < STATES; i++) {
                st[i] = frames[i];
                nx[i] = new int[] {next[i], 0, i == 8 || i == 9 ? 0 : 1};
            }
            actions[s] = st;
            nexts[s] = nx;
        }
        Object[] offActions = new Object[20];
        java.util.Arrays.fill(offActions, new int[][] {{64, 0, 0}, {64, 0, 0}, {65, 0, 0}});
        // state 0: the boss's shot (sprite 5's pool), flying forward (sprites face left)
        int[][] shot = new int[12][];
        java.util.Arrays.fill(shot, new int[] {64, -20, 0});
        offActions[0] = shot;
        thumb("actions", actions, true);
        thumb("nextActions", nexts, true);
        thumb("off_actions", offActions, true);

        // Attack rows: {damage %, hit reaction, effect, shake, effect row, stun, hit pause, 0,
        // status key, effect tick, dx, dy}.
        Object[] hero = new Object[2];
        int[][] combo = {{3, 4, 5, 5}, {3, 4, 5, 6}};
        for (int f = 0; f < 2; f++) {
            Object[] lv = new Object[4];
            for (int l = 0; l < 4; l++) {
                int[][] rows = new int[12][];
                for (int a = 0; a < 12; a++) {
                    rows[a] = attack(a < 6 ? 100 + 10 * a : 150, a >= 6 || a == combo[f][l] - 1 ? 2 : 1);
                }
                lv[l] = rows;
            }
            hero[f] = lv;
        }
        thumb("abilitys", hero, false);
        Object[] foes = new Object[KINDS], ai = new Object[KINDS], bounds = new Object[KINDS];
        for (int k = 0; k < KINDS; k++) {
            int[][] rows = new int[12][];
            for (int a = 0; a < 12; a++) {
                rows[a] = attack(100, 0);
                if (k == 3) {
                    // sprite 5, the chapter 0 boss, shoots: effect row 0 (pool state 0), shot hit type 105 (knock-back)
                    rows[a] = new int[] {100, 0, -1, -1, 0, 0, 2, 0, 0, 0, 0, 0, 0, 105};
                }
            }
            foes[k] = rows;
            // UnitAi row 0: weights attack, idle, approach, patrol, -, six attack choices, 8 or 9,
            // 10 or 11; rows 1-6 {ticks, attack path}, 7 {ticks}, 8-9 {ticks, dx, dy}, 10-12 {ticks}.
            ai[k] = new int[][] {{40, 20, 30, 10, 0, 40, 30, 30, 0, 0, 0, 50, 50}, {40, 0}, {40, 1}, {40, 3},
                {40, 0}, {40, 0}, {40, 0}, {20}, {30, 60, 10}, {30, 60, 10}, {30}, {30}, {20}};
            // att_bounds: row 0 {idle box width, height}, rows 1-6 {near x, far x, y band, cooldown}.
            int[][] b = new int[7][];
            b[0] = new int[] {80, 30, 0, 0};
            // The shooting boss (kind 3) keeps 100-150 px off: its shot starts 70 px ahead and has
            // flown 20 px before it is first tested, its hit box 10-50 px ahead of it.
            for (int i = 1; i < 7; i++) {
                b[i] = k == 3 ? new int[] {100, 150, 12, 20} : new int[] {30, 70, 12, 20};
            }
            bounds[k] = b;
        }
        thumb("abilitys_e", foes, false);
        thumb("aiDatas", ai, true);
        thumb("att_bounds", bounds, false);

        // enemyInfos[level][kind]: {sprite, name row, element, attack, defense, crit, hp, exp,
        // souls, respawn (-1 never), level, pool size}; kind k is sprite k + 2.
        Object[] levels = new Object[7];
        for (int l = 0; l < 7; l++) {
            int[][] rows = new int[KINDS][];
            for (int k = 0; k < KINDS; k++) {
                rows[k] = new int[] {k + 2, 0, 0, 40 + 25 * l, 10 + 8 * l, 5, 300 + 200 * l, 30 + 20 * l, 10 + 5 * l, -1, 1 + 4 * l, k == 3 ? 3 : 0};
            }
            levels[l] = rows;
        }
        thumb("enemyInfos", levels, false);
        // arisenEnemyInfo[chapter][wave]: {details row, 0, count}; the last row (4 columns, count
        // 4) only comes with fullWaves, as spawnActors takes 4 off the count without it. Eleven
        // waves per chapter (ScriptRunner.doneMask is [18][11]; a new game starts at wave 9 of
        // chapter 13), each two enemies: kinds 5 and 8 are sprites 7 and 10, which every
        // chapter's stageActorTypes load.
        Object[] waves = new Object[CHAPTERS], odds = new Object[CHAPTERS];
        int[] grades = {70, 20, 8, 2, 25, 25, 25, 25, 20, 20, 20, 20, 20};
        for (int c = 0; c < CHAPTERS; c++) {
            int[][][] w = new int[11][][];
            for (int i = 0; i < w.length; i++) {
                w[i] = i % 2 == 0 ? new int[][] {{5, 0, 1}, {8, 0, 1}, {5, 0, 4, 1}} : new int[][] {{8, 0, 1}, {5, 0, 1}, {8, 0, 4, 1}};
            }
            if (c == 0) {
                // the town-6 east gate's second wave adds the boss: kind 3 is sprite 5, with a shot pool
                w[1] = new int[][] {{8, 0, 1}, {5, 0, 1}, {3, 0, 1}, {8, 0, 4, 1}};
            }
            waves[c] = w;
            // odds[chapter]: per drop category {type, weight} pairs, then grade, modifier and
            // status weights.
            odds[c] = new int[][] {{19, 40, 0, 20, 6, 20, 12, 20}, grades, {55, 50, 56, 30, 27, 20}, grades};
        }
        thumb("arisenEnemyInfo", waves, true);
        thumb("odds", odds, false);
        // itemInfo[type]: a stat pair per grade 0..5 (weapons, belts, head gear; other types
        // keep a small value).
        int[][] items = new int[ITEMS][12];
        for (int t = 0; t < ITEMS; t++) {
            for (int g = 0; g < 6; g++) {
                int tier = t % 6, cat = t < 18 ? t / 6 : 3;
                items[t][2 * g] = cat == 0 ? 10 + 12 * tier + 4 * g : cat == 1 ? 3 + tier + g : cat == 2 ? 60 + 60 * tier + 20 * g : 20;
                items[t][2 * g + 1] = cat == 0 ? 2 + g : cat == 1 ? 8 + 10 * tier + 4 * g : 0;
            }
        }
        thumb("itemInfo", items, false);

        // Missions [tab][city page][n]: tab 0 rows 9/16/21, tab 1 rows 5/14/17 (the sizes of
        // GameState's unlock tables; page p is town 6, 10, 15 and its fights are chapter 0 for
        // town 6, 4 + p for the others). Goal {kind 0, sprite, chapter, count} (kill) or {kind 1,
        // item, chapter, count} (collect); award {exp, souls, item, grade, identity, status,
        // ingot fee}; texts {title, description}.
        int[][] sizes = {{9, 16, 21}, {5, 14, 17}};
        Object[] goals = new Object[2], awards = new Object[2], infos = new Object[2];
        for (int tab = 0; tab < 2; tab++) {
            Object[] g = new Object[3], a = new Object[3], s = new Object[3];
            for (int p = 0; p < 3; p++) {
                int n = sizes[tab][p];
                int[][] gr = new int[n][], ar = new int[n][];
                String[][] sr = new String[n][];
                for (int i = 0; i < n; i++) {
                    int count = 3 + i % 3, chapter = p == 0 ? 0 : 4 + p;
                    boolean collect = i % 4 == 3;
                    // a collect goal asks for a stacking quest item (types 28..47): while the quest is
                    // on, GameState.spawnItems drops it (40%) from each kill in the goal's chapter
                    gr[i] = collect ? new int[] {1, 28 + i % 20, chapter, 2} : new int[] {0, i % 2 == 0 ? 7 : 10, chapter, count};
                    int reward = i % 3 == 0 ? 19 : i % 3 == 1 ? 6 * (i % 3) + p : 27;
                    ar[i] = new int[] {100 * (i + 1) * (p + 1), 20 + 10 * p, reward, reward < 18 ? 1 : 0, 0, 0, 5 * i * tab};
                    sr[i] = new String[] {(collect ? "寻物" : "除妖") + (i + 1),
                        collect ? "收集2件" + QUEST_ITEMS[i % 20] + "。" : "击败" + count + "只" + (i % 2 == 0 ? "小妖" : "山贼") + "。"};
                }
                g[p] = gr;
                a[p] = ar;
                s[p] = sr;
            }
            goals[tab] = g;
            awards[tab] = a;
            infos[tab] = s;
        }
        thumb("missionData", goals, true);
        thumb("missionAward", awards, false);
        thumb("missionInfo", infos, true);
        // missionIntro = the canvas's npcDialogs: the quest log's story line for each story
        // progress value (GameState.energy 0..58, as CityMap.npcSpawns); hint h holds from
        // progress from[h] on.
        String[] hints = {"师父被妖怪抓走了！打败山路上的妖怪，向东追去。", "到长安城里看看，和城里的人说说话。",
            "城东的山路上有妖怪出没，去除掉它们。", "去任务告示接任务，完成任务能得到奖励。", "继续西行，前方还有更多的妖怪。"};
        int[] from = {0, 4, 5, 7, 16};
        String[] story = new String[59];
        for (int e = 0, h = 0; e < story.length; e++) {
            h = h + 1 < from.length && e >= from[h + 1] ? h + 1 : h;
            story[e] = hints[h];
        }
        thumb("missionIntro", story, true);

        // Scenes. A new game (GameState.startNewGame) opens on fight chapter 13 wave 9, the
        // prologue, at progress 0 (the hero takes no damage below 4); its script sets progress 4
        // and goes to town 6 (GameState.lastKey = city). Town 6: npcs quest 0, shop 1, smith 2,
        // talker 3 (his everyday line opens the completion page, screen 15), a door down to the
        // world map (city 0) and an east gate to fight chapter 0 (waves 0 and 1, back to town at
        // progress 7, when the quest board opens). City 0 is the world map: spots for town 6 and
        // chapters 0 and 4 (CityMap.exitPoints places them).
        city(0, 24, 24, new int[][] {{2, 12}, {12, 2}, {3, 21}});
        city(6, 20, 16, new int[][] {{18, 7}});
        // Alt scripts: trigger row first ({7, city} on entry, {0, npc} on talk, {14, x0, y0, x1,
        // y1, -1, 0, -1} an area waiting for the action key), then steps {1, text, box},
        // {8, progress} (stop unless equal), {18, progress}, {15, 0, jump}, {17, 0, city} /
        // {17, 2, screen}, {21, 1, chapter, wave}, {16} stop (so the script can run again).
        // Door rows {0, column, row, city, entry row there, 1 = walk down, width}; a scene
        // command to a city places the hero at its door row 0. Each city's first entry script
        // is {4, column, row, state, facing} (hero placed at column*24+12, (row+1)*24) beside
        // the way in, as a continued game has no saved position; it runs once per ScriptRunner.
        scene("/city/re0.data", new String[] {"这是大地图。走到城镇或关卡上，按确定键进入。"}, null,
            new int[][] {{0, 10, 4, -1, 0, 1, 1}, {0, 5, 12, -1, 0, 1, 1}},
            new int[][][] {{{7, 0}, {4, 5, 12, 0, 0}}, {{7, 0}, {1, 0, 0}},
                gate(2, 12, 4, 14, 17, 0, 6), gate(12, 2, 14, 4, 21, 1, 0), gate(3, 21, 5, 23, 21, 1, 4)}, null, null, null);
        scene("/city/re6.data", new String[] {"欢迎来到长安城！", "城东的山路上有妖怪出没，", "东门外就是山路，小心些。",
            "城里有任务可以接，完成任务能得到奖励。", "这是任务告示，看看吧。", "客官要买点什么？", "铁匠铺，鉴定锻造都可以。"},
            // npc rows {npc id, column, row, 0, 0, move type, state, kind}
            new int[][] {{1, 4, 4, 0, 0, 0, 1, 0}, {2, 9, 4, 0, 0, 0, 1, 0}, {3, 14, 4, 0, 0, 0, 1, 0}, {4, 6, 9, 0, 0, 0, 1, 0}},
            new int[][] {{0, 9, 13, 0, 1, 1, 2}},
            new int[][][] {{{7, 6}, {4, 9, 13, 0, 0}}, {{7, 6}, {8, 4}, {1, 0, 0}, {18, 5}},
                {{0, 3}, {8, 5}, {1, 1, 0}, {1, 2, 0}, {18, 6}},
                {{0, 3}, {1, 3, 0}, {17, 2, 15}, {16}},
                {{0, 0}, {1, 4, 0}, {17, 2, 23}, {16}},
                {{0, 1}, {1, 5, 0}, {17, 2, 25}, {16}},
                {{0, 2}, {1, 6, 0}, {17, 2, 27}, {16}},
                gate(18, 6, 19, 9, 21, 1, 0)}, null, null, null);
        stage(0);
        stage(4);
        stage(13);
        // Fight scripts: {0, wave} at the start or {23, x0, y0, x1, y1} hero in a rectangle,
        // then {1, frame} emote bubble over the hero, {12, x, y, frames} camera pan to centre x, y,
        // {16} fade to black and {17} back in, {2, text, box}, {25, progress, jump} (jump when above), {19, progress},
        // {21, 0, city, 0}, {24} stop and re-arm. Exit rows {0, x, y, next wave or -1, entry
        // row there, shape, extent}: shape 3 = walk right past x, shape 0 above the floor (never
        // fires) is the entry row 0 (GameState.focusHero).
        int[][] area = {{0, 182, 1280, 150}}, entry = {{0, 100, 150, -1, 0, 0, 40}};
        int[][] toTown = {{23, 1150, 150, 1300, 400}, {2, 1, 0}, {21, 0, 6, 0}, {24}};
        scene("/fightscene/datas/13/e9.data", new String[] {"师父被妖怪抓走了！打败这两个妖怪，再向东追去。",
            "妖怪逃进了长安城方向，先去城里打听消息。"}, null, null, null, area, entry,
            new int[][][] {{{0, 9}, {2, 0, 0}}, {toTown[0], {1, 3}, {12, 640, 180, 10}, toTown[1], {19, 4}, toTown[2], toTown[3]}});
        scene("/fightscene/datas/0/e0.data", new String[] {"山路上的妖怪来了！打败它们，向东前进。"}, null, null, null, area,
            new int[][] {entry[0], {0, 1200, 182, 1, 0, 3, 150}}, new int[][][] {{{0, 0}, {2, 0, 0}}});
        scene("/fightscene/datas/0/e1.data", new String[] {"又来了两个！", "山路清静了，回城去任务告示看看吧。"}, null, null, null,
            area, entry, new int[][][] {{{0, 1}, {16}, {17}, {2, 0, 0}}, {toTown[0], {25, 6, 3}, {19, 7}, toTown[1], toTown[2], toTown[3]}});
        scene("/fightscene/datas/4/e0.data", new String[] {"前面有妖怪，小心！", "回城去吧。"}, null, null, null, area, entry,
            new int[][][] {{{0, 0}, {2, 0, 0}}, toTown});
    }

    /** An alt script: an area (columns x0..x1-1, rows y0..y1-1) that waits for the action key, then one command. */
    static int[][] gate(int x0, int y0, int x1, int y1, int op, int a, int b) {
        return new int[][] {{14, x0, y0, x1, y1, -1, 0, -1}, {15, 0, 2}, op == 17 ? new int[] {17, a, b} : new int[] {21, a, b, 0}, {16}};
    }

    static int[] attack(int percent, int reaction) {
        return new int[] {percent, reaction, -1, -1, -1, 0, 2, 0, 0, 0, 0, 0};
    }

    /** A city map: border tiles 15 block, the rest 0; a tiled ground and markers at cells. */
    static void city(int id, int w, int h, int[][] marks) throws IOException {
        int[][] tiles = new int[h][w];
        for (int r = 0; r < h; r++) {
            for (int c = 0; c < w; c++) {
                tiles[r][c] = r == 0 || c == 0 || r == h - 1 || c == w - 1 ? 15 : 0;
            }
        }
        int[][] sprites = new int[marks.length][];
        for (int i = 0; i < marks.length; i++) {
            sprites[i] = new int[] {1, 0, marks[i][0] * 24, marks[i][1] * 24};
        }
        map("/city/" + id + ".data", new int[] {w, h, 24}, 0, tiles, new int[][][] {{{2, w, h}, {0}}, {}},
            new int[][][][] {{{{0, 0, 0, 0}}, sprites}, {}}, new int[][] {{0, 0, 0, 24, 24}, {1, 0, 0, 24, 24}});
    }

    /** A fight stage map for Menu.loadStage: 32 x 9 tiles of 40 pixels, back wall over a floor. */
    static void stage(int chapter) throws IOException {
        map("/fightscene/" + chapter + ".data", new int[] {32, 9, 40}, 0x202040, new int[0][],
            new int[][][] {{{2, 32, 5}, {2, 32, 4}}, {}}, new int[][][][] {{{{1, 0, 0, 0}}, {{0, 0, 0, 200}}}, {}},
            new int[][] {{0, 0, 0, 40, 40}, {1, 0, 0, 40, 40}});
    }

    static void map(String path, int[] header, int colour, int[][] tiles, Object layers, Object sprites, int[][] rects) throws IOException {
        DataOutputStream o = open(path);
        put(o, header, false, false);
        o.writeInt(colour);
        put(o, tiles, false, true);
        put(o, layers, false, true);
        put(o, sprites, false, false);
        put(o, rects, false, false);
        for (int i = 0; i < 6; i++) {
            o.writeShort(0);
        }
        o.close();
    }

    static void scene(String path, String[] texts, int[][] npcs, int[][] doors, Object alt, int[][] area, int[][] exits, Object scripts) throws IOException {
        DataOutputStream o = open(path);
        put(o, new int[0], false, false);
        o.writeInt(0);
        put(o, npcs == null ? new int[0][] : npcs, false, true);
        for (int i = 0; i < 3; i++) {
            o.writeShort(0);
        }
        put(o, texts, false, false);
        put(o, doors == null ? new int[0][] : doors, false, true);
        put(o, alt == null ? new int[0][][] : alt, false, true);
        put(o, area == null ? new int[0][] : area, false, false);
        put(o, exits == null ? new int[0][] : exits, false, false);
        put(o, scripts == null ? new int[0][][] : scripts, false, false);
        o.close();
    }

    static void thumb(String name, Object table, boolean bytes) throws IOException {
        DataOutputStream o = open("/datas/" + name + ".thumb");
        put(o, table, bytes, bytes);
        o.close();
    }

    /**
     * Writes an array depth first: its length (a byte if byteLen, else a short), then its
     * elements; int leaves become bytes or shorts, Strings writeUTF.
     */
    static void put(DataOutputStream o, Object a, boolean byteLen, boolean byteVal) throws IOException {
        if (a instanceof String) {
            o.writeUTF((String) a);
            return;
        }
        int n = a instanceof int[] ? ((int[]) a).length : ((Object[]) a).length;
        if (byteLen) {
            o.writeByte(n);
        } else {
            o.writeShort(n);
        }
        for (int i = 0; i < n; i++) {
            if (a instanceof int[]) {
                int v = ((int[]) a)[i];
                if (byteVal) {
                    o.writeByte(v);
                } else {
                    o.writeShort(v);
                }
            } else {
                put(o, ((Object[]) a)[i], byteLen, byteVal);
            }
        }
    }

    static DataOutputStream open(String path) throws IOException {
        File f = new File(OUT + path);
        f.getParentFile().mkdirs();
        return new DataOutputStream(new FileOutputStream(f));
    }
}
