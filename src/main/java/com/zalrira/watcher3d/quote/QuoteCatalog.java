/*
 * Holds static reference tables for quoting: materials with density, price and machining figures,
 * a turning array parallel to the materials, and surface finishes priced per kilogram or per area.
 * It also lists machine names with a parallel hourly-rate array and a daily count of free quick
 * quotes. Lookups are by array position, so the parallel arrays only stay correct while their
 * orders match.
 */
package com.zalrira.watcher3d.quote;

public final class QuoteCatalog {

    private QuoteCatalog() {}

    /**
     * Instances come only from the MATERIALS table, because the constructor is package-private.
     */
    public static class Material {
        public final String name;
        public final double density;
        public final double price;
        public final double mrr;
        public final double cutting;
        /**
         * Non-zero only for the nine entries after the 铸造 header.
         */
        public final double casting;

        Material(String name, double density, double price, double mrr,
                 double cutting, double casting) {
            this.name = name;
            this.density = density;
            this.price = price;
            this.mrr = mrr;
            this.cutting = cutting;
            this.casting = casting;
        }

        @Override public String toString() { return name; }
    }

    /**
     * Position matters: TURNING_MRR is read by the same index, and both arrays have 34 entries.
     * Any insertion or removal here must be mirrored there at the same index, or every later
     * material picks up the wrong turning value.
     */
    public static final Material[] MATERIALS = {
            new Material("SPCC",      7.86,  4.2,   4.65, 0.85, 0),
            new Material("Q235B",     7.86,  4.1,   4.65, 0.85, 0),
            new Material("DX51D+Z",   7.86,  4.6,   4.65, 0.85, 0),
            new Material("SUS304（2B）", 7.93, 14,   1.2,  2.4,  0),
            new Material("SUS316L（2B）",7.98, 29,   0.95, 2.6,  0),
            new Material("6061-T6",   2.7,  20.5,  14,   0.5,  0),
            new Material("6063-T5",   2.7,  19.9,  14,   0.5,  0),
            new Material("5052-H32",  2.68, 21.9,  14,   0.5,  0),
            new Material("201（2B）",    7.93,  8.9,   1.2,  2.4,  0),
            new Material("Q355B",         7.86,  4.8,   3.4,   1.3,  0),
            new Material("7075 铝合金",    2.81,  0,    10.5,  0.6,  0),
            new Material("2A12 铝",       2.78,  0,     8.5,  0.7,  0),
            new Material("35# 钢",         7.86,  0,     4.3,  0.95, 0),
            new Material("45# 钢（热轧未调质）", 7.86, 0, 4.25, 1.0,  0),
            new Material("45# 钢（调质）", 7.86,  0,    2.5,  1.5,  0),
            new Material("40Cr（调质）",   7.86,  0,    2.1,  1.6,  0),
            new Material("P20 模具钢",     7.86,  0,    1.75, 1.7,  0),
            new Material("718H 模具钢",    7.86,  0,    1.4,  1.9,  0),
            new Material("S136 模具钢",    7.86,  0,    0.7,  2.6,  0),
            new Material("TC4 钛合金",     4.43,  0,    0.475,3.5,  0),
            new Material("镍基合金",        8.2,   0,    0.3,  4.5,  0),

            /* ===== 铸造 ===== */
            new Material("HT200 灰铁",    7.2,   7.5,  5,    1,    0.22),
            new Material("HT250 灰铁",    7.2,   8.2,  5,    1,    0.24),
            new Material("QT450 球铁",    7.3,  12,    3.5,  1.2,  0.26),
            new Material("铸钢",          7.85, 16,    4.25, 1,    0.32),
            new Material("铸铜（锡青铜）",8.8,  48,    4,    1,    0.42),
            new Material("铝合金（通用铸铝）",2.7,17,   14,  0.5,  0.17),
            new Material("铸铝 A356",     2.7,  18,    14,   0.5,  0.18),
            new Material("304 不锈钢铸件", 7.93,  22,   1.2,  2.4,  0.4),
            new Material("316 不锈钢铸件", 7.98,  28,   0.95, 2.6,  0.46),

            /* ===== 非金属 ===== */
            new Material("PLA",           1.24, 25,    1,    1,   0),
            new Material("ABS",           1.04,  0,    1,    1,   0),
            new Material("PETG",          1.27,  0,    1,    1,   0),
            new Material("光敏树脂",      1.1,   0,    1,    1,   0),
    };

    /** 车削去除率: 按 MATERIALS 索引 */
    public static final double[] TURNING_MRR =
            {0, 6.5, 0, 1.65, 1.3, 21, 0, 0, 0, 4.65, 16.5, 12.5,
             5.9, 5.75, 3.4, 3.0, 2.3, 1.85, 1.0, 0.625, 0.375, 7.25, 0, 5.2, 0, 0, 0, 0, 1.65, 1.3, 0, 0, 0, 0};

    /** basis: 0=元/kg(按重量), 1=元/dm², 2=元/m² */
    public static class Finish {
        /**
         * id is the stable key, while name is a display label that also spells out the rate.
         */
        public final String id;
        public final String name;
        public final double rate;
        /**
         * The unit of rate depends on this value; PAINT at 30 per m² with basis 2 equals 0.3 per
         * dm². Changing a rate also needs the label text in name updated, since the two are
         * written separately.
         */
        public final int basis;

        Finish(String id, String name, double rate, int basis) {
            this.id = id;
            this.name = name;
            this.rate = rate;
            this.basis = basis;
        }

        @Override public String toString() { return name; }
    }

    /**
     * NONE comes first, with rate 0 and weight basis, so it adds nothing whatever the part's size.
     */
    public static final Finish[] FINISHES = {
            new Finish("NONE",        "无",                   0,    0),
            new Finish("ANODIZE",    "普通阳极氧化 · 8元/dm²",  8,    1),
            new Finish("HARD_ANODIZE","硬质阳极氧化 · 25元/dm²", 25,   1),
            new Finish("POWDER",     "喷塑 · 2.3元/dm²",       2.3,  1),
            new Finish("PAINT",      "烤漆 · 30元/m²",          30,   2),
            new Finish("CHROME",     "硬铬 · 15元/dm²",        15,   1),
            new Finish("SANDBLAST",  "喷砂 · 3元/m²",           3,    2),
            new Finish("BLACK",      "发黑/发蓝 · 2元/kg",      2,    0),
            new Finish("PHOSPHATE",  "磷化 · 2.8元/kg",        2.8,  0),
            new Finish("ZINC_WHITE", "镀白锌 · 3元/kg",        3,    0),
            new Finish("ZINC_COLOR", "镀彩锌 · 3.5元/kg",      3.5,  0),
            new Finish("ZINC_BLACK", "镀黑锌 · 4.5元/kg",      4.5,  0),
            new Finish("ZINC_NICKEL","锌镍 · 11元/kg",        11,   0),
            new Finish("NICKEL",     "化学镀镍 · 16元/kg",     16,   0),
            new Finish("HOT_ZINC",   "热浸镀锌 · 1元/kg",      1,    0),
            new Finish("PASSIVATE",  "不锈钢酸洗钝化 · 8.5元/kg",8.5, 0),
    };

    /**
     * There are twelve names and twelve rates; an index pairs them, e.g. 数控车床 at index 5 takes
     * rate 65, so reordering one array requires reordering the other.
     */
    public static final String[] MACHINES = {
            "三轴立式加工中心", "三轴龙门加工中心", "四轴加工中心", "五轴（3+2）加工中心",
            "五轴联动加工中心", "数控车床", "普通车床", "普通铣床",
            "内外圆磨床", "快走丝线切割", "中走丝线切割", "电火花EDM",
    };
    /** 机台时价, 与 MACHINES 按索引对应 */
    public static final double[] MACHINE_RATES =
            {90, 150, 180, 250, 450, 65, 40, 50, 80, 45, 80, 95};

    /** 每日免费快速报价次数 */
    public static final int DAILY_FREE_QUICK_QUOTES = 3;

}
