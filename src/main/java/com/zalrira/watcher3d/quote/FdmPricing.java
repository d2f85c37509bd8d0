/*
 * Prices an FDM 3D-print job from slicer output and operator settings. Settings holds the editable
 * print and pricing inputs plus the slice results; calculate first runs validateSettings, then
 * checks the slice results and its own arguments, and fills a Cost. The printing time, filament
 * weight and postprocessing fee each become a cent component. Discount and surcharge factors are
 * applied to their sum, and a minimum unit price is then enforced. PROFILES is a fixed preset
 * table that profile(id) searches.
 */
package com.zalrira.watcher3d.quote;

public final class FdmPricing {
    /**
     * validateSettings rejects any Settings whose engine string differs from this one, so a
     * Settings built with an older engine value fails before any pricing.
     */
    public static final String ENGINE = "kiri-20261021";
    /**
     * The Profile constructor is private, so these four entries are the only Profile instances;
     * profile(id) finds them by id.
     */
    public static final Profile[] PROFILES = {
            new Profile("PLA", "PLA", 1.24, 1.20, 60, 80, 150, 50, 45, 0, 205, 60, 100),
            new Profile("PETG", "PETG", 1.27, 1.22, 40, 55, 120, 35, 30, 2, 240, 80, 30),
            new Profile("ABS", "ABS", 1.04, 1.25, 35, 50, 110, 30, 28, 3, 250, 100, 0),
            new Profile("TPU95A", "TPU 95A", 1.21, 1.30, 25, 35, 80, 22, 20, 1.5, 230, 60, 50)
    };

    private FdmPricing() {
    }

    public static final class Profile {
        public final String id;
        public final String name;
        public final double density;
        public final double calibration;
        public final double speed;
        public final double infillSpeed;
        public final double travelSpeed;
        public final double perimeterSpeed;
        public final double supportSpeed;
        public final double cooling;
        public final double temperature;
        public final double bedTemperature;
        public final double fan;

        private Profile(String id, String name, double density, double calibration, double speed, double infillSpeed,
                        double travelSpeed, double perimeterSpeed, double supportSpeed, double cooling,
                        double temperature, double bedTemperature, double fan) {
            this.id = id;
            this.name = name;
            this.density = density;
            this.calibration = calibration;
            this.speed = speed;
            this.infillSpeed = infillSpeed;
            this.travelSpeed = travelSpeed;
            this.perimeterSpeed = perimeterSpeed;
            this.supportSpeed = supportSpeed;
            this.cooling = cooling;
            this.temperature = temperature;
            this.bedTemperature = bedTemperature;
            this.fan = fan;
        }

        /**
         * Returns the display name rather than the id, e.g. "TPU 95A" for id "TPU95A".
         */
        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Fields up to minimum carry defaults. seconds, filamentMm, layers and coolingSeconds start at
     * zero and must be filled from slicing first, because calculate rejects zero seconds,
     * filamentMm and layers.
     */
    public static class Settings {
        public String engine = ENGINE;
        public String profile = "PLA";
        public double nozzle = 0.4;
        public double layerHeight = 0.2;
        public double filamentDiameter = 1.75;
        public double fillPercent = 20;
        public boolean supports = true;
        public double speed = 60;
        public double infillSpeed = 80;
        public double travelSpeed = 150;
        public double perimeterSpeed = 50;
        public double supportSpeed = 45;
        public double bedX = 220;
        public double bedY = 220;
        public double bedZ = 250;
        public double calibration = 1.20;
        public double machineRate = 15;
        public double postCost = 0;
        public double difficultyFactor = 1;
        public double urgentFactor = 1.4;
        public double minimum = 30;
        public double seconds;
        public double filamentMm;
        public int layers;
        public double coolingSeconds;
    }

    public static class Cost {
        public double hours;
        public double filamentGrams;
        public double quantityFactor;
        public double deliveryFactor;
        public long materialCents;
        public long machineCents;
        public long postCents;
        public long factorCents;
        public long unitCents;
        public long minimumCents;
    }

    /**
     * Exact, case-sensitive id match; an unknown or null id finds nothing and throws.
     */
    public static Profile profile(String id) {
        for (Profile profile : PROFILES) if (profile.id.equals(id)) return profile;
        throw new IllegalArgumentException("请选择有效的 FDM 材料");
    }

    public static void validateSettings(Settings s) {
        if (s == null || !ENGINE.equals(s.engine)) throw new IllegalArgumentException("请更新本地切片引擎");
        profile(s.profile);
        range(s.nozzle, 0.2, 1.2, "喷嘴直径");
        // The upper bound comes from the nozzle, which is checked on the line above; a 0.4 nozzle
        // allows layers up to 0.32.
        range(s.layerHeight, 0.05, s.nozzle * 0.8, "层高");
        range(s.filamentDiameter, 1.0, 3.0, "耗材丝径");
        range(s.fillPercent, 0, 100, "填充比例");
        for (double v : new double[]{s.speed, s.infillSpeed, s.travelSpeed, s.perimeterSpeed, s.supportSpeed})
            range(v, 1, 500, "打印速度");
        range(s.coolingSeconds, 0, 60, "逐层冷却时间");
        for (double v : new double[]{s.bedX, s.bedY, s.bedZ}) range(v, 10, 2000, "打印尺寸");
        range(s.calibration, 1, 3, "校准系数");
        range(s.machineRate, 0.01, 10000, "机台时价");
        range(s.postCost, 0, 10000, "后处理费");
        range(s.difficultyFactor, 1, 2, "打印难度系数");
        range(s.urgentFactor, 1, 2, "加急系数");
        range(s.minimum, 0, 100000, "最低单价");
    }

    /**
     * density is in g/cm³ and filamentPrice is per kilogram; both come from the caller, not from
     * the Profile.
     */
    public static Cost calculate(Settings s, int quantity, int deliveryDays, double density, double filamentPrice) {
        validateSettings(s);
        range(s.seconds, 0.001, 86_400_000.0, "切片工时");
        range(s.filamentMm, 0.001, 1_000_000_000.0, "切片耗材长度");
        // deliveryDays has no upper limit; only a value of 1 triggers the urgent factor below.
        if (s.layers < 1 || s.layers > 40000 || quantity < 1 || quantity > 1000000 || deliveryDays < 1)
            throw new IllegalArgumentException("打印层数或数量无效");
        range(density, 0.1, 3.0, "耗材密度");
        range(filamentPrice, 0.01, 1_000_000, "耗材单价");
        Cost cost = new Cost();
        // Cooling time is added per layer before calibration scales the total; 3600 s, 100 layers,
        // 2 s cooling and calibration 1.2 give 3800 × 1.2 / 3600 ≈ 1.27 h.
        cost.hours = (s.seconds + s.layers * s.coolingSeconds) * s.calibration / 3600.0;
        // The filament cross-section times length gives mm³, and /1000 gives cm³; 1.75 mm
        // filament, 10000 mm and density 1.24 give about 29.8 g.
        cost.filamentGrams = Math.PI * density * Math.pow(s.filamentDiameter / 2, 2) * s.filamentMm / 1000.0;
        // Tiers: 50 or more gives 0.75, 10–49 gives 0.9, and below 10 gives 1.
        cost.quantityFactor = quantity >= 50 ? 0.75 : quantity >= 10 ? 0.9 : 1;
        cost.deliveryFactor = deliveryDays <= 1 ? s.urgentFactor : 1;
        double material = cost.filamentGrams * filamentPrice / 1000.0;
        double machine = cost.hours * s.machineRate;
        cost.materialCents = QuoteCalculator.cents(material);
        cost.machineCents = QuoteCalculator.cents(machine);
        cost.postCents = QuoteCalculator.cents(s.postCost);
        // Factors apply to the already-rounded cent components
        long priced = QuoteCalculator.cents((cost.materialCents + cost.machineCents + cost.postCents) / 100.0
                * s.difficultyFactor * cost.quantityFactor * cost.deliveryFactor);
        cost.unitCents = Math.max(priced, QuoteCalculator.cents(s.minimum));
        // factorCents is negative when the quantity discount outweighs the difficulty and urgency
        // factors. minimumCents is the non-negative top-up that lifts priced to the minimum, zero
        // when priced already exceeds it.
        cost.factorCents = priced - cost.materialCents - cost.machineCents - cost.postCents;
        cost.minimumCents = cost.unitCents - priced;
        return cost;
    }

    private static void range(double value, double min, double max, String label) {
        // NaN fails every comparison, so the isFinite check is needed to reject it; both bounds
        // are inclusive.
        if (!Double.isFinite(value) || value < min || value > max)
            throw new IllegalArgumentException(label + "超出有效范围");
    }
}
