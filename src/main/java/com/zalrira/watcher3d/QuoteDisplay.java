/*
 * Formats the text of the quote screen: quota notices, numbers, yuan amounts from cents,
 * timestamps, and parameter keys turned into Chinese labels. Free-text messages go through
 * readable, which relabels only the text between http or https links, so URLs are kept as written.
 * apportion splits a cent total across weighted parts, and the parts always add back up to the
 * total. Every member is static, and the only shared state is the label table, which is filled
 * once when the class loads and only read after that.
 */
package com.zalrira.watcher3d;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class QuoteDisplay {
    /**
     * Order matters here, because replaceLabels goes through the keys in insertion order. Once a
     * key has been replaced by its label, no later key can match at that spot.
     */
    private static final Map<String, String> LABELS = new LinkedHashMap<>();

    static {
        LABELS.put("material", "材料");
        LABELS.put("process", "加工工艺");
        LABELS.put("precision", "加工精度");
        LABELS.put("finish", "表面处理");
        LABELS.put("quantity", "数量");
        LABELS.put("machine", "机床");
        LABELS.put("volume", "实体体积");
        LABELS.put("area", "表面积");
        LABELS.put("modelName", "模型名称");
        LABELS.put("otherProcess", "其他工艺");
        LABELS.put("deliveryDays", "交货期");
        LABELS.put("solidCount", "实体数量");
        LABELS.put("faceCount", "面数量");
        LABELS.put("cylinderCount", "内圆柱候选数量");
        LABELS.put("holeCount", "孔数量");
        LABELS.put("bendCount", "折弯数量");
        LABELS.put("blankMassKg", "毛坯重量");
        LABELS.put("candidateDiameter", "孔径候选");
        LABELS.put("analysisLimited", "部分特征分析");
        LABELS.put("featureReviewExpected", "待复核特征");
        LABELS.put("candidateDepthRatio", "深径比候选");
        LABELS.put("candidateWall", "壁厚候选");
        LABELS.put("candidateSlot", "槽宽候选");
        LABELS.put("depthRatio", "深径比");
        LABELS.put("blankMm3", "毛坯体积");
        LABELS.put("removalMm3", "去除体积");
        LABELS.put("massKg", "实体重量");
        LABELS.put("machiningHours", "理论加工工时");
        LABELS.put("estimatedMachiningHours", "修正加工工时");
        LABELS.put("quantityFactor", "数量系数");
        LABELS.put("deliveryFactor", "交期系数");
        LABELS.put("cuttingMode", "加工模式");
        LABELS.put("mrrMode", "切削类型");
        LABELS.put("wallThickness", "壁厚");
        LABELS.put("slotFactor", "窄槽系数");
        LABELS.put("extendedDepthFactor", "超范围深孔系数");
        LABELS.put("depthFactor", "深孔系数");
        LABELS.put("wallFactor", "薄壁系数");
        LABELS.put("featureFactor", "综合特征系数");
        LABELS.put("machineRate", "机床小时费");
        LABELS.put("materialPrice", "材料单价");
        LABELS.put("machiningFactor", "加工模式系数");
        LABELS.put("precisionFactor", "精度系数");
        LABELS.put("cuttingFactor", "切削难度系数");
        LABELS.put("blankFactor", "毛坯系数");
        LABELS.put("castingRate", "铸造体积费率");
        LABELS.put("electricityRate", "电价");
        LABELS.put("printHours", "打印工时");
        LABELS.put("fillPercent", "填充比例");
        LABELS.put("supportGrams", "支撑耗材");
        LABELS.put("fdm", "打印切片");
        LABELS.put("seconds", "切片工时（秒）");
        LABELS.put("filamentMm", "耗材长度（mm）");
        LABELS.put("layers", "打印层数");
        LABELS.put("profile", "材料配置");
        LABELS.put("engine", "切片引擎");
        LABELS.put("nozzle", "喷嘴直径");
        LABELS.put("layerHeight", "层高");
        LABELS.put("filamentDiameter", "耗材丝径");
        LABELS.put("supports", "自动支撑");
        LABELS.put("speed", "打印速度");
        LABELS.put("infillSpeed", "填充速度");
        LABELS.put("travelSpeed", "空移速度");
        LABELS.put("perimeterSpeed", "外壁速度");
        LABELS.put("supportSpeed", "支撑速度");
        LABELS.put("coolingSeconds", "逐层冷却时间");
        LABELS.put("bedX", "成型长度");
        LABELS.put("bedY", "成型宽度");
        LABELS.put("bedZ", "成型高度");
        LABELS.put("calibration", "工时校准系数");
        LABELS.put("postCost", "后处理费");
        LABELS.put("difficultyFactor", "打印难度系数");
        LABELS.put("urgentFactor", "加急系数");
        LABELS.put("minimum", "最低单价");
        LABELS.put("printerWatts", "打印机功率");
        LABELS.put("printerPrice", "打印机成本");
        LABELS.put("printerLifeHours", "设备使用寿命");
        LABELS.put("laborRate", "人工小时费");
        LABELS.put("preparationHours", "准备工时");
        LABELS.put("stockAllowance", "单面毛坯余量");
        LABELS.put("programmingHours", "整批编程工时");
        LABELS.put("setupHours", "整批装夹工时");
        LABELS.put("parts", "零件清单");
        LABELS.put("partId", "零件编号");
        LABELS.put("stockMm3", "毛坯体积");
        LABELS.put("instancesPerAssembly", "每套零件数量");
        LABELS.put("cncDetailedMachining", "详细加工费公式");
        LABELS.put("cncMachining", "快速加工费公式");
        LABELS.put("mrr", "材料去除率");
        LABELS.put("density", "密度");
        LABELS.put("difficulty", "复杂度");
    }

    private QuoteDisplay() {
    }

    /**
     * A negative count means the remaining allowance is not known yet, so the fixed daily
     * allowance is shown in place of a number.
     */
    static String quickQuotaText(long remaining) {
        return (remaining < 0 ? "每日免费 3 次" : "今日剩余免费 " + remaining + " 次") + " · 超出后 ¥0.50/次";
    }

    /**
     * Three cases, checked in order. A negative remaining count shows a loading notice. A paid
     * service with a daily limit of zero shows only the per-use price. Any other case shows the
     * free uses left, prefixed for members, plus the price after they run out.
     */
    static String quotaText(boolean paidService, boolean member, long remaining, long dailyLimit, long price) {
        if (remaining < 0) {
            return "正在获取免费额度";
        }
        if (paidService && dailyLimit == 0L) {
            return "服务费 " + money(price) + "/次";
        }
        return (member ? "会员 · " : "") + "今日剩余免费 " + remaining + " 次 · 超出后 " + money(price) + "/次";
    }

    /**
     * Counts below 1 are raised to 1, and the product is taken in long so it cannot overflow. For
     * example, SHEET with 3 estimated and 4 requested cells gives 12, which is over 10, so only
     * the total is shown.
     */
    static boolean totalOnly(String processType, int estimatedCells, int requestedCells) {
        return "SHEET".equals(processType) && (long) Math.max(1, estimatedCells) * Math.max(1, requestedCells) > 10L;
    }

    /**
     * Keys are compared exactly, so the two print keys match only with their dotted fdm prefix.
     */
    static boolean primaryParameter(String key) {
        return "quantity".equals(key)
                || "deliveryDays".equals(key)
                || "stockAllowance".equals(key)
                || "fdm.layerHeight".equals(key)
                || "fdm.fillPercent".equals(key);
    }

    /**
     * Gives the wait still needed for 8 seconds to pass since elapsedMillis. For example, 1000 and
     * 3500 give 8000 - 2500 = 5500. A current time earlier than the start counts as no time
     * passed, and the result never goes below 0.
     */
    static long analysisDelay(long elapsedMillis, long currentElapsedMillis) {
        return Math.max(0L, 8_000L - Math.max(0L, currentElapsedMillis - elapsedMillis));
    }

    /**
     * Largest-remainder split. Each part first gets floor(total * weight / sum of weights), and
     * the cents that are left go one at a time to the largest remainders. For example, 100 cents
     * with weights 1, 1, 1 gives 33 each with remainder 1, and the one spare cent goes to the
     * first part: [34, 33, 33].
     */
    static long[] apportion(long totalCents, long... weights) {
        if (totalCents < 0 || weights.length == 0) {
            throw new IllegalArgumentException("Invalid cost allocation");
        }
        BigDecimal denominator = BigDecimal.ZERO;
        for (long weight : weights) {
            if (weight < 0) {
                throw new IllegalArgumentException("Negative cost");
            }
            denominator = denominator.add(BigDecimal.valueOf(weight));
        }
        long[] allocated = new long[weights.length];
        // When every weight is zero, the whole total goes to the first part.
        if (denominator.signum() == 0) {
            allocated[0] = totalCents;
            return allocated;
        }
        BigDecimal[] remainders = new BigDecimal[weights.length];
        long assigned = 0L;
        for (int index = 0; index < weights.length; index++) {
            BigDecimal numerator = BigDecimal.valueOf(totalCents).multiply(BigDecimal.valueOf(weights[index]));
            BigDecimal[] quotientRemainder = numerator.divideAndRemainder(denominator);
            // The quotient is never more than totalCents, because each weight is at most the sum
            // of weights, so the exact long conversion fits.
            allocated[index] = quotientRemainder[0].longValueExact();
            remainders[index] = quotientRemainder[1];
            assigned += allocated[index];
        }
        // Each pass gives one cent to the largest remainder, and a tie goes to the lowest index.
        // That remainder is then set to -1, so no part gets more than one extra cent.
        while (assigned < totalCents) {
            int selected = 0;
            for (int index = 1; index < weights.length; index++) {
                if (remainders[index].compareTo(remainders[selected]) > 0) {
                    selected = index;
                }
            }
            allocated[selected]++;
            remainders[selected] = BigDecimal.valueOf(-1L);
            assigned++;
        }
        return allocated;
    }

    static String number(double value) {
        return number(value, 4);
    }

    /**
     * Grouping uses a comma, and trailing fraction zeros are dropped. For example, 1234.56789 with
     * 4 digits gives "1,234.5679", while NaN and infinities give "--".
     */
    static String number(double value, int fractionDigits) {
        DecimalFormat format = new DecimalFormat(
                "#,##0", DecimalFormatSymbols.getInstance(Locale.CHINA));
        format.setMaximumFractionDigits(fractionDigits);
        return Double.isFinite(value) ? format.format(value) : "--";
    }

    /**
     * The sign goes before the currency symbol because the absolute value is formatted. For
     * example, 123456 gives "¥1,234.56" and -5 gives "-¥0.05".
     */
    static String money(long cents) {
        BigDecimal amount = BigDecimal.valueOf(cents, 2);
        DecimalFormat format = new DecimalFormat(
                "#,##0.00", DecimalFormatSymbols.getInstance(Locale.CHINA));
        return (amount.signum() < 0 ? "-" : "") + "¥" + format.format(amount.abs());
    }

    /**
     * A key with no label is returned unchanged.
     */
    static String label(String key) {
        return LABELS.getOrDefault(key, key);
    }

    /**
     * Each matched URL runs up to the next whitespace and is copied as it is. Only the text around
     * the URLs is relabeled, and the joined result is trimmed.
     */
    static String readable(String source) {
        if (source == null) {
            return "";
        }
        StringBuilder result = new StringBuilder();
        Matcher url = Pattern.compile("https?://\\S+").matcher(source);
        int position = 0;
        while (url.find()) {
            result.append(replaceLabels(source.substring(position, url.start()))).append(url.group());
            position = url.end();
        }
        return result.append(replaceLabels(source.substring(position))).toString().trim();
    }

    /**
     * A key matches only when no letter, digit or underscore sits right next to it. So "quantity"
     * is not replaced inside "quantityFactor", while "fdm.layerHeight" gets both of its parts
     * replaced, since the dot counts as a boundary.
     */
    private static String replaceLabels(String text) {
        String result = text;
        for (Map.Entry<String, String> entry : LABELS.entrySet()) {
            if (result.contains(entry.getKey())) {
                result = result.replaceAll(
                        "(?<![A-Za-z0-9_])" + entry.getKey() + "(?![A-Za-z0-9_])", entry.getValue());
            }
        }
        return result;
    }

    static String time(String timestamp) {
        if (timestamp == null) {
            return "";
        }
        // Removes fractional seconds that come right before a Z or a ±hh:mm offset, because the
        // parse pattern has no field for them. XXX accepts either Z or an offset.
        String normalized = timestamp.replaceFirst("\\.\\d+(?=Z$|[+-]\\d{2}:\\d{2}$)", "");
        SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.CHINA);
        input.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date parsed = input.parse(normalized, position);
        // The parse must be strict and must use up the whole string. Otherwise the input falls
        // through to the plain-text fallback below.
        if (parsed != null && position.getIndex() == normalized.length()) {
            SimpleDateFormat output = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
            output.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
            return output.format(parsed);
        }
        // Fallback for input that does not parse: the T becomes a space and trailing seconds are
        // dropped, with no conversion of time zone.
        return timestamp.replace('T', ' ').replaceFirst("(\\d{2}:\\d{2}):\\d{2}$", "$1");
    }
}
