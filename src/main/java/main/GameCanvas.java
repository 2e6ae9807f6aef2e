package main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import unnamed.ImageDrawer;
import unnamed.ImageSet;

public final class GameCanvas extends Canvas implements Runnable {

    private boolean active2;
    GameMIDlet midlet;
    GameState state;
    Graphics graphics;
    private ImageSet imageSet = new ImageSet();
    ImageDrawer imageDrawer = new ImageDrawer();
    /**
     * Values are 0xRRGGBB with no alpha byte, the form Graphics.setColor(int) takes.
     */
    public int[] colors = { 0x000000, 0x65d86d, 0x3db4eb, 0xb25ff9, 0xf9a12f, 0xea314b };
    private int[] highlightColors = { 0xea314b, 0x000000, 0x0000ff, 0x65d86d };
    String[] mapNames = { "青龙山", "金兜林", "花果山", "碧波潭", "平顶山", "魔   界",
            "火焰山", "狮驼岭", "通天河", "枯松涧", "黑水河", "七绝山", "麒麟山",
            "魔  界", "流沙河", "双叉岭", "黑松林", "两届山", "小村舍", "地灵县", "凤仙郡" };
    /**
     * Entries 48 to 51 are empty but hold their places, so 乾坤袋 stays at 52 and later items keep
     * their indices.
     */
    String[] itemNames = { "生铁棍", "伏魔棒", "紫金圣棒", "混元擎天棍", "如意金箍棒",
            "齐天如意棒", "铁腰环", "封魔腰带", "紫金腰环", "混元圣带", "如意腰环", "齐天幌金带",
            "铁头环", "降魔冠", "紫金冠", "混元冲冠", "如意头环", "齐天玲珑冠", "元宝",
            "仙桃", "羊脂玉净露", "筋斗云", "生命金丹", "怒气金丹", "火龙果",
            "水蜜桃", "金木瓜", "鉴定神水", "布料", "丝料", "银线", "水", "清泉",
            "河水样本", "山楂", "桃子", "肉干", "鱼", "黑鱼", "干货", "野猪肉",
            "香料", "染料", "和田玉", "奇石", "珍珠", "黑珍珠", "千年灵芝", "", "",
            "", "", "乾坤袋", "混元袋", "幌金袋", "云 石", "玄铁石", "乾坤石", "紫金石", "混元石",
            "五彩石", "幌金石" };
    /**
     * Descriptions are indexed by item index minus 19, since items 0 to 18 have none: item 19 (仙桃)
     * maps to entry 0, and item 61 (幌金石) to entry 42. The four empty strings match itemNames 48 to
     * 51, so both tables must keep the same length and order.
     */
    private String[] itemDescriptions = {
            "仙桃：生命值恢复20%。又大又好吃的桃子。",
            "羊脂玉净露：生命值恢复50%。具有神奇作用的露水。",
            "筋斗云：返回大地图可瞬间远离战场。",
            "生命金丹：最大生命值加50。太上老君精心炼制。",
            "怒气金丹：最大怒气值加50。太上老君精心炼制。",
            "火龙果：一定时间内呈现火属性。神界的火龙果。",
            "水蜜桃：一定时间内呈现水属性。神界的水蜜桃。",
            "金木瓜：一定时间内呈现木属性。神界的金色木瓜。",
            "鉴定神水：神水可以鉴定绿色品质以上的装备，使其附加上神奇的效果。",
            "布料：粗制的布匹，任务物品。", "丝料：丝质的料子，任务物品。",
            "银线：含有银成分的料子，任务物品。", "水：富含矿物质的水，任务物品。",
            "清泉：泌人心肺的泉水，任务物品。", "河水样本：混浊的河水，任务物品。",
            "山楂：可以用来做糖葫芦的大山楂，任务物品。", "桃子：又大又肥的桃子，任务物品。",
            "肉干：风干了的肉块，任务物品。", "鱼：烤熟后必定是美味的鱼，任务物品。",
            "黑鱼：黑水河里特产的一种鱼，任务物品。", "干货：纸包里装了很多东西，任务物品。",
            "野猪肉：纸包里装了一块野猪肉，任务物品。", "香料：纸包里装了一些香料，任务物品。",
            "染料：纸包里装了一些染料，任务物品。", "和田玉：晶莹剔透的美玉，任务物品。",
            "奇石：看起来很像玉的奇怪石头，任务物品。", "珍珠：大颗的珍珠，任务物品。",
            "黑珍珠：微微发黑的珍惜珍珠，任务物品。", "千年灵芝：千年才能长成，任务物品。",
            "", "", "", "", "乾坤袋：包裹立刻扩充4格，普通的布袋，打酱油必备。",
            "混元袋：包裹立刻扩充8格，妖怪的法器，相传吸人魂魄，炼化成丹。",
            "幌金袋：包裹立刻扩充12格，上古的神器，可吞日月，能装天地。",
            "云 石：凡间一种非常普通的石头。常见的锻造材料。",
            "玄铁石：坚硬度极高的一种石头，可以做出非常坚固的装备。",
            "乾坤石：富含神力的黄色石头，做出的装备也蕴含神力。",
            "紫金石：世间罕见的金属，极品装备必用素材。",
            "混元石：女娲补天所用的天石，强大的神力散发出耀眼的光芒。",
            "五彩石：天界神石，散发五彩光芒。吸收日月精华，由天地孕育。",
            "幌金石：盘古开天辟地后凝结而成。汹涌的神力将天空染成金色。" };

    int hpBefore;
    /**
     * Entries are looked up by position, so both 怒气不足 entries (21 and 22) must stay; removing one
     * shifts every later message.
     */
    private String[] messages = { "任务已接受", "任务未开启", "任务已完成", "任务完成,获得", "先放弃任务", "背包已满",
            "物品不存在", "物品已丢弃", "此场景不能使用", "装备鉴定成功", "人物属性更改为火", "人物属性更改为水",
            "人物属性更改为木", "未鉴定不能装备", "此处不能存储", "游戏已保存", "等级不足", "元宝不足",
            "购买成功", "卖出成功", "任务已放弃", "怒气不足", "怒气不足", "无属性技能", "无恢复道具",
            "７键使用恢复道具", "此物品已鉴定", "恢复生命", "材料不足", "合成成功", "条件不足",
            "生命上限+50", "怒气上限+50", "物品不能售出", "未开启", "已开启", "缺少红色装备", "获得红色装备",
            "此物品不能售出", "背包已扩充", "场景未开启", "暂时无法使用", "已满级", "属性相同，无法使用" };
    byte selectedIndex;

}
