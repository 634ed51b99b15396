/*
 * Holds the game's fixed tables and texts as fields of one interface, which Java makes static and
 * final, so any class reads them by name with no instance. Numbers per car come as three rows.
 * Numbers per level come as twelve entries, in groups of three that share one track. Looks per
 * world come as four rows, as many as worldNames. The model tables pair vertex lists with face
 * lists of vertex indices and with colour rows that hold as many colours as the matching face list
 * has faces.
 */
package com;

/**
 * Game tables and texts.
 */
public interface GameData {

    /** A car's top speed by upgrade level, for the three cars. */
    int[][] speedLevels = new int[][]{
        {180, 195, 210, 225, 240},
        {190, 205, 220, 235, 250},
        {200, 215, 230, 245, 260}
    };

    /**
     * Acceleration by upgrade level, with rows by car as in speedLevels; each row rises 10 a
     * level, the second car starting lowest at 35 and the third highest at 45.
     */
    int[][] accelLevels = new int[][]{
        {40, 50, 60, 70, 80},
        {35, 45, 55, 65, 75},
        {45, 55, 65, 75, 85}
    };

    /**
     * Safety by upgrade level, with rows by car; the second car starts highest at 60, the third
     * lowest at 30 and ends at 90, while the first two rows reach 100.
     */
    int[][] safetyLevels = new int[][]{
        {40, 55, 70, 85, 100},
        {60, 70, 80, 90, 100},
        {30, 45, 60, 75, 90}
    };

    /** Coins for the upgrade from a level to the next. */
    int[] upgradeCosts = new int[]{800, 1600, 3200, 6400};

    /**
     * One text per upgraded stat, in the order of the three tables above: top speed, acceleration,
     * then safety.
     */
    String[] upgradeTexts = new String[]{
        "提升赛车的最高速度",
        "提升赛车的加速能力",
        "提升赛车的安全性,被撞和被攻击时损失更小"
    };

    /** The rank a level needs to pass: first N. */
    int[] requiredRanks = new int[]{3, 3, 3, 3, 2, 2, 2, 2, 2, 1, 1, 1};

    /**
     * Laps per level, in the same twelve-entry order as requiredRanks: two for the first three
     * levels and three for the rest.
     */
    int[] lapCounts = new int[]{2, 2, 2, 3, 3, 3, 3, 3, 3, 3, 3, 3};

    /**
     * Track resource per level; each group of three levels reads one file, so level 7 uses track2,
     * as 7 / 3 = 2.
     */
    String[] trackFiles = new String[]{
        "track0", "track0", "track0",
        "track1", "track1", "track1",
        "track2", "track2", "track2",
        "track3", "track3", "track3"
    };

    /**
     * Four backgrounds, one for each group of three levels and for each world name.
     */
    String[] backgroundNames = new String[]{"bg0", "bg1", "bg2", "bg3"};

    String[] worldNames = new String[]{"绿野草原", "金色沙漠", "冰雪山谷", "午夜都市"};

    /** Opponents' upgrade tier by level, for the three AI levels. */
    int[] aiSkill1 = new int[]{0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 6};
    /**
     * Each entry is one above aiSkill1, and aiSkill3 adds one more again, so the last level gives
     * tiers 6, 7 and 8.
     */
    int[] aiSkill2 = new int[]{1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 7};
    int[] aiSkill3 = new int[]{2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 8};

    /** Item box odds by rank: the first item whose number is above a roll of 0..99. */
    int[][] itemChances = new int[][]{
        {30, 60, 70, 75, 100},
        {25, 50, 65, 75, 100},
        {20, 45, 65, 80, 100},
        {20, 40, 65, 85, 100},
        {15, 35, 65, 90, 100},
        {10, 30, 65, 95, 100}
    };

    /** The chance, by world and rank, that an AI car only drives on. */
    int[][] tier1Chance = new int[][]{
        {60, 55, 50, 45, 40, 35},
        {55, 50, 45, 40, 35, 30},
        {50, 45, 40, 35, 30, 25},
        {45, 40, 35, 30, 25, 20}
    };
    /**
     * Same layout as tier1Chance, with each entry 15 below it: world 0, rank 0 gives 60 there and
     * 45 here.
     */
    int[][] tier2Chance = new int[][]{
        {45, 40, 35, 30, 25, 20},
        {40, 35, 30, 25, 20, 15},
        {35, 30, 25, 20, 15, 10},
        {30, 25, 20, 15, 10, 5}
    };
    /**
     * Mostly 30 below tier1Chance, but no entry drops under 0 and a few stay at 5; the six columns
     * match the six rank rows of itemChances.
     */
    int[][] tier3Chance = new int[][]{
        {30, 25, 20, 15, 10, 5},
        {25, 20, 15, 10, 5, 5},
        {20, 15, 10, 5, 5, 0},
        {15, 10, 5, 5, 0, 0}
    };

    /**
     * Item names in the order of the five itemChances columns. In row 0, a roll of 65 passes 30
     * and 60 and stops at 70, which picks the third name. Every row ends at 100, so any roll of
     * 0..99 finds an item.
     */
    String[] itemNames = new String[]{"护盾", "双倍氮气", "导弹", "闪电", "香蕉皮"};

    /** The seven sprite sizes by projected height, largest first. */
    int[] sizeThresholds = new int[]{64, 48, 36, 26, 18, 12, 8};

    /** A car's three points around its position. */
    int[][] positionOffsets = new int[][]{{-40, 0, 0}, {0, 60, 0}, {40, 0, 0}};

    /**
     * Ground and sky colours as 0xRRGGBB, four entries, like worldNames.
     */
    int[] groundColors = new int[]{0x3C8C28, 0xC8A050, 0xE0E8F0, 0x282838};
    int[] skyColors = new int[]{0x78B4F0, 0xF0C878, 0xB4C8DC, 0x101030};
    int[] minimapColors = new int[]{0xFFFF00, 0x0000FF, 0xFF0000, 0x00FF00};
    int[] messageColors = new int[]{0xFFFFFF, 0xFFFFFF, 0x0000A0, 0xFFFF00};
    /**
     * Wall and rail colours, also four entries in 0xRRGGBB.
     */
    int[] wallColors = new int[]{0xC83C3C, 0x965A28, 0x5A78A0, 0x787878};
    int[] railColors = new int[]{0xF0F0F0, 0xF0DCB4, 0xFFFFFF, 0xC8C800};
    /**
     * Two shades per world, the second darker than the first in each of its three channels.
     */
    int[][] stripeColors = new int[][]{
        {0x646464, 0x5A5A5A},
        {0x8C7850, 0x82704A},
        {0x8C96A0, 0x828C96},
        {0x3C3C46, 0x34343E}
    };

    /** A box: four corners at the foot, four at the top. */
    int[][] boxVertices = new int[][]{
        {-1, 0, -1}, {1, 0, -1}, {1, 0, 1}, {-1, 0, 1},
        {-1, 2, -1}, {1, 2, -1}, {1, 2, 1}, {-1, 2, 1}
    };
    /** A pyramid on a square foot. */
    int[][] pyramidVertices = new int[][]{
        {-1, 0, -1}, {1, 0, -1}, {1, 0, 1}, {-1, 0, 1},
        {0, 2, 0}, {0, 2, 0}, {0, 2, 0}, {0, 2, 0}
    };
    /** A board on a post. */
    int[][] signVertices = new int[][]{
        {-1, 1, 0}, {1, 1, 0}, {1, 2, 0}, {-1, 2, 0}, {0, 0, 0}
    };
    /** A fence piece. */
    int[][] fenceVertices = new int[][]{
        {-2, 0, 0}, {2, 0, 0}, {2, 1, 0}, {-2, 1, 0}
    };
    /** A flat marking on the ground. */
    int[][] markingVertices = new int[][]{
        {-1, 0, -1}, {1, 0, -1}, {1, 0, 1}, {-1, 0, 1}
    };
    /** The stand of a sprite: a post as high as the sprite. */
    int[][] spriteVertices = new int[][]{
        {0, 0, 0}, {0, 10, 0}, {0, 0, 0}
    };

    /**
     * Five quads over boxVertices: the four sides, each running from two foot corners up to the
     * top, then the top 4-7-6-5; the foot has no face. In boxColors, the sides alternate two
     * shades, so neighbouring faces differ, and the fifth colour goes with the top.
     */
    int[][] boxFaces = new int[][]{
        {0, 4, 5, 1}, {1, 5, 6, 2}, {2, 6, 7, 3}, {3, 7, 4, 0}, {4, 7, 6, 5}
    };
    /**
     * Front and back of the board, the back listed in reverse order so each side has its own
     * winding. Then a triangle from the foot, vertex 4, up the board's left edge, which stands for
     * the post.
     */
    int[][] signFaces = new int[][]{
        {0, 1, 2, 3}, {3, 2, 1, 0}, {4, 0, 3}
    };
    /**
     * Front and back of the fence piece, the back in reverse order.
     */
    int[][] fenceFaces = new int[][]{
        {0, 1, 2, 3}, {3, 2, 1, 0}
    };
    /**
     * One quad listed in the reverse of the markingVertices order.
     */
    int[][] markingFaces = new int[][]{
        {0, 3, 2, 1}
    };
    /**
     * The first and last vertices both sit at the foot, so this triangle draws as the 10-high post
     * alone.
     */
    int[][] spriteFaces = new int[][]{
        {0, 1, 2}
    };

    /** Polygon colours of the models, by world. */
    int[][] boxColors = new int[][]{
        {0x8C5A32, 0x7A4E2C, 0x8C5A32, 0x7A4E2C, 0xA06E46},
        {0xD2B48C, 0xC0A27A, 0xD2B48C, 0xC0A27A, 0xE6C8A0},
        {0xA0A0B4, 0x8C8CA0, 0xA0A0B4, 0x8C8CA0, 0xFFFFFF},
        {0x505064, 0x464658, 0x505064, 0x464658, 0xFFFF64}
    };
    /**
     * Five columns, like boxFaces. pyramidVertices keeps the box's eight vertex slots with the
     * four top ones at one apex, so box-style faces turn into triangles and the top collapses to a
     * point.
     */
    int[][] pyramidColors = new int[][]{
        {0x1E781E, 0x196419, 0x1E781E, 0x196419, 0x1E781E},
        {0xB4823C, 0xA07032, 0xB4823C, 0xA07032, 0xB4823C},
        {0x1E5A3C, 0x194E32, 0x1E5A3C, 0x194E32, 0x1E5A3C},
        {0x3C3C78, 0x32326E, 0x3C3C78, 0x32326E, 0x3C3C78}
    };
    /**
     * A lighter version of each pyramidColors row, per world.
     */
    int[][] lightPyramidColors = new int[][]{
        {0x64A032, 0x5A8C2C, 0x64A032, 0x5A8C2C, 0x64A032},
        {0xC8A064, 0xB48C50, 0xC8A064, 0xB48C50, 0xC8A064},
        {0xDCE6F0, 0xC8D2DC, 0xDCE6F0, 0xC8D2DC, 0xDCE6F0},
        {0x643C78, 0x5A326E, 0x643C78, 0x5A326E, 0x643C78}
    };
    /**
     * Fence colours by world, one for each of the two fenceFaces.
     */
    int[][] fenceColors = new int[][]{
        {0xFFFFFF, 0xDCDCDC},
        {0x8C6432, 0x785028},
        {0x6482A0, 0x5A7896},
        {0xC8C800, 0xB4B400}
    };
    int[] markingColors = new int[]{0xFFFFFF};
    /**
     * Board front, board back and post colour per world, in signFaces order.
     */
    int[][] signColors = new int[][]{
        {0x0050C8, 0x0046B4, 0x8C5A32},
        {0xC83200, 0xB42800, 0x8C5A32},
        {0x0096C8, 0x0082B4, 0x646464},
        {0xFF00FF, 0xE600E6, 0x646464}
    };

    /**
     * The first five tips name the items in itemNames order; the rest give general driving advice.
     */
    String[] tipTexts = new String[]{
        "你得到了护盾!按5键使用,一段时间内不受攻击和碰撞的影响.",
        "你得到了双倍氮气!按5键使用,氮气槽立刻加倍.",
        "你得到了导弹!按5键向锁定的赛车发射导弹.",
        "你得到了闪电!按5键使用,所有排在你前面的赛车都会被击中.",
        "你得到了香蕉皮!按5键扔在赛道上,踩到的赛车会打滑.",
        "速度越来越快了!按4键和6键转弯,按8键刹车.",
        "吃到金币和撞晕对手,比赛后都能得到更多金币.",
        "导弹已经锁定了目标,按5键发射!",
        "比赛越来越难了,记得在商店升级你的赛车.",
        "倒数结束的一刻按2键氮气加速,可以获得完美起步!"
    };

    /** Tutorial dialogue by car * 4 + world: a speaker code ("c" coach, "p" player, and a pose), then a line. */
    String[][] tutorialDialogs = new String[][]{
        {"c0", "欢迎来到绿野草原!比赛就要开始了.", "p1", "我已经准备好了!", "c2", "跑进前三名才能过关,加油!"},
        {"c0", "金色沙漠的弯道很多,小心撞墙.", "p0", "明白!"},
        {"c1", "冰雪山谷路滑,刹车要提前.", "p2", "我会小心的."},
        {"c2", "午夜都市是最后的赛场,只有第一名才能过关!", "p1", "冠军一定是我!"},
        {"c0", "闪电号的速度很快,好好驾驶它.", "p1", "我已经准备好了!"},
        {"c0", "金色沙漠的弯道很多,小心撞墙.", "p0", "明白!"},
        {"c1", "冰雪山谷路滑,刹车要提前.", "p2", "我会小心的."},
        {"c2", "午夜都市是最后的赛场,只有第一名才能过关!", "p1", "冠军一定是我!"},
        {"c0", "雷霆号是最强的赛车,不要让我失望.", "p1", "我已经准备好了!"},
        {"c0", "金色沙漠的弯道很多,小心撞墙.", "p0", "明白!"},
        {"c1", "冰雪山谷路滑,刹车要提前.", "p2", "我会小心的."},
        {"c2", "午夜都市是最后的赛场,只有第一名才能过关!", "p1", "冠军一定是我!"}
    };

    /**
     * Tells of twelve tracks in four worlds, the same counts as the level and world tables.
     */
    String[] introText = new String[]{
        "赛车大赛开始了!",
        "来自各地的车手将在四个世界的十二条赛道上一决高下.",
        "选择你的赛车,赢得比赛,用奖金升级赛车,成为最后的冠军吧!"
    };

    /**
     * One line per car, in speedLevels row order; the second car's high safety matches its
     * safetyLevels row, and the third car's speed matches its top speed row.
     */
    String[] carIntroTexts = new String[]{
        "疾风号:速度和加速都很均衡的赛车,适合新手驾驶.",
        "闪电号:安全性很高的赛车,不怕对手的冲撞和攻击.",
        "雷霆号:速度最快的赛车,但是安全性较差."
    };

    String[] carEndingTexts = new String[]{
        "恭喜你驾驶疾风号赢得了全部比赛,成为赛车大赛的冠军!",
        "恭喜你驾驶闪电号赢得了全部比赛,成为赛车大赛的冠军!",
        "恭喜你驾驶雷霆号赢得了全部比赛,成为赛车大赛的冠军!"
    };

    String[] resetConfirmText = new String[]{"重置后这辆赛车的比赛进度将被清除,确定吗?"};

    String[] helpText = new String[]{
        "操作说明:",
        "2键:氮气加速",
        "8键:刹车",
        "4键和6键:转弯",
        "5键:使用道具",
        "1键和3键:交换道具",
        "0键:切换视角",
        "左软键:菜单",
        "右软键:暂停",
        "吃金币和道具箱,用道具攻击对手,跑进规定的名次就能过关.比赛得到的金币可以在商店升级赛车."
    };

    String[] aboutText = new String[]{
        "极速赛车",
        "版本 1.0",
        "客服电话:请查看游戏下载页面"
    };

    String[] activationText = new String[]{
        "试玩已经结束.",
        "激活游戏后可以进行所有比赛,使用所有赛车,并获得第一世界的氮气补充和无敌护盾.",
        "激活需要发送两条短信,每条2元(不含通信费).",
        "按左软键购买,按右软键返回."
    };

    String[] activatedText = new String[]{"游戏已经激活,谢谢支持!"};

    /**
     * Two pieces of one sentence; the second starts mid-sentence, so something is put between
     * them.
     */
    String[] hintOfferText = new String[]{
        "购买氮气补充后,在",
        "的比赛中氮气会自动补充.需要发送一条短信,2元(不含通信费)."
    };

    String[] hintOwnedText = new String[]{"你已经拥有", "的氮气补充."};

    String[] helpOfferText = new String[]{
        "购买无敌护盾后,在",
        "的比赛中你的赛车一直处于护盾保护中.需要发送一条短信,2元(不含通信费)."
    };

    String[] helpOwnedText = new String[]{"你已经拥有", "的无敌护盾."};

    String[] coinOfferText = new String[]{
        "购买金币:立刻获得50000金币.",
        "需要发送一条短信,2元(不含通信费)."
    };

    String[] pointsText = new String[]{"比赛获得的每个第一名可以换取QQ游戏积分."};

    String[] uploadText = new String[]{"请输入QQ号码,按左软键上传积分."};

    String[] arenaText = new String[]{"和其他玩家一起比赛,尽在手游PK台."};

    String[] rulesText = new String[]{"每个世界的第一名可以换取3个积分."};

    /**
     * Four world labels, in worldNames order, then a label for the points.
     */
    String[] ruleLabels = new String[]{"世界一", "世界二", "世界三", "世界四", "积分"};

    String[] worldCupPromoText = new String[]{"足球游戏,带你踏上世界杯之路."};

    String[] castlePromoText = new String[]{"动作冒险游戏,闯入吸血鬼的恶魔城堡."};
}
