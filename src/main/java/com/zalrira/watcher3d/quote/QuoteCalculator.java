/*
 * Prices manufacturing quotes in integer cents for CNC, casting, 3D printing and sheet work from
 * model geometry and cost settings. The quick path, calculate, runs validate and then a formula
 * for the chosen process. It turns each cost into cents, adds a CNC batch base once per batch, and
 * appends review notes. calculateDetailed first checks an AI feature review against the geometry
 * candidates. It then prices a copy of the input with the reviewed depth, wall and difficulty,
 * caps the CNC feature factor at 3, and compares the result with the quick price. Inputs that
 * carry parts are split by partInput, priced per part, and summed by calculateAssembly.
 */
package com.zalrira.watcher3d.quote;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URI;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Holds only static methods and nested data types; the private constructor keeps it from being
 * instantiated.
 */
public final class QuoteCalculator {
    /**
     * DETAILED_BASIS is written into Result.basis for reviewed quotes, and PRICING_VERSION is the
     * default of Result.pricingVersion.
     */
    public static final String DETAILED_BASIS = "V2_OCCT_AI_FEATURE_COST";
    public static final String AI_BASIS = "V2_FEATURE_COST_REVIEW";
    public static final String PRICING_VERSION = "V2_WORD_REVIEW_2";
    private QuoteCalculator() {}

    /**
     * For an assembly, the review must hold exactly one nested review per part. Each nested review
     * has a unique partId and no nested reviews of its own. Each part's derived input is then
     * checked against its matching review. For a single part, the nested list must be empty and
     * the top-level review itself is checked.
     */
    public static void validateFeatureReview(Input input, FeatureReview review) {
        if (input == null || review == null) throw new IllegalArgumentException("详细报价缺少 AI 特征复核");
        if (input.parts == null || review.parts == null) throw new IllegalArgumentException("零件复核数据无效");
        if (input.parts.length > 0) {
            if (review.parts.length != input.parts.length) throw new IllegalArgumentException("AI 必须逐类复核全部零件");
            Set<String> reviewed = new HashSet<>();
            // The equal-length check plus unique partIds means each input part id finds one
            // review. For example, two nested reviews both tagged "a" fail on the second add.
            for (FeatureReview part : review.parts) if (part == null || part.parts == null || part.parts.length != 0 || !reviewed.add(part.partId)) throw new IllegalArgumentException("零件复核重复或格式无效");
            for (Part part : input.parts) {
                if (part == null || part.id == null) throw new IllegalArgumentException("零件复核标识无效");
                // partInput overlays this part's own candidates and geometry, so the review is
                // compared with that part, not with the whole model.
                validateSingleReview(partInput(input, part), partReview(review, part.id));
            }
            return;
        }
        if (review.parts.length != 0) throw new IllegalArgumentException("单件报价不能包含其它零件复核");
        validateSingleReview(input, review);
    }

    /**
     * The reviewed depth ratio and wall must equal the detected candidate when it is positive, and
     * otherwise the entered value, within 1e-6. For example, with candidateDepthRatio 0 and
     * depthRatio 4.2, review.depthRatio must be 4.2.
     */
    private static void validateSingleReview(Input input, FeatureReview review) {
        text(review.reason, 600, "特征复核依据");
        double depth = input.candidateDepthRatio > 0 ? input.candidateDepthRatio : input.depthRatio;
        double wall = input.candidateWall > 0 ? input.candidateWall : input.wallThickness;
        boolean invalidCombination = !Double.isFinite(review.depthRatio) || !Double.isFinite(review.wallThickness) || Math.abs(review.depthRatio - depth) > 0.000001 || Math.abs(review.wallThickness - wall) > 0.000001;
        if (invalidCombination) throw new IllegalArgumentException("AI 不得编造孔深或壁厚，须使用 OCCT 候选值或已输入值");
        // Difficulty may run 0–3 for CAST and 0–2 otherwise. For processes other than SHEET and
        // CAST, the review must keep the entered difficulty unchanged.
        int maxDifficulty = "CAST".equals(input.process) ? 3 : 2;
        if (review.difficulty < 0 || review.difficulty > maxDifficulty || (!"SHEET".equals(input.process) && !"CAST".equals(input.process) && review.difficulty != input.difficulty)) throw new IllegalArgumentException("AI 复杂度分级与工艺不符");
        // Both factors must be finite and within 1 to 3; NaN fails the isFinite checks.
        if (!Double.isFinite(review.slotFactor) || review.slotFactor < 1 || review.slotFactor > 3 || !Double.isFinite(review.extendedDepthFactor) || review.extendedDepthFactor < 1 || review.extendedDepthFactor > 3) throw new IllegalArgumentException("AI 特征修正系数须在1–3之间");
        // For CNC, a slot factor above 1 needs a detected slot candidate. An extended depth factor
        // above 1 is only allowed past a depth ratio of 8, where depthFactor stops using its fixed
        // table. For every other process, both factors must stay at 1.
        boolean invalidFactor = "CNC".equals(input.process) ? ((input.candidateSlot <= 0 && review.slotFactor != 1) || (depth <= 8 && review.extendedDepthFactor != 1)) : (review.slotFactor != 1 || review.extendedDepthFactor != 1);
        if (invalidFactor) throw new IllegalArgumentException("AI 不得给未识别特征增加系数，或重复修正文档已有的深孔系数");
        // For a CNC part past ratio 8, depthFactor returns the supplied factor as is, so the
        // review must provide one above 1.
        if ("CNC".equals(input.process) && depth > 8 && review.extendedDepthFactor <= 1.0) throw new IllegalArgumentException("深径比超出 V2 系数表，需要有依据的 AI 修正估算或人工复核");
        // Any raised factor needs a reason and a source URL. URI.create throws
        // IllegalArgumentException on bad syntax, matching the other failures here. The URL must
        // use https, name a host and carry no user info.
        if (review.slotFactor > 1 || review.extendedDepthFactor > 1) { text(review.estimateReason, 600, "AI 系数估算依据"); text(review.estimateSourceUrl, 2000, "AI 系数参考来源"); URI u = URI.create(review.estimateSourceUrl); if (!"https".equals(u.getScheme()) || u.getHost() == null || u.getUserInfo() != null) throw new IllegalArgumentException("AI 系数来源须为可核对的 HTTPS 页面"); }
    }

    public static Result calculateDetailed(Input input, FeatureReview review, String projectId) {
        validateFeatureReview(input, review);
        // calculateAssembly calls back into calculateDetailed for each part with that part's
        // nested review.
        if (input.parts.length > 0) return calculateAssembly(input, review, projectId);
        nonnegative(input.depthFactor, "深孔系数");
        // copy is a shallow clone. The parts array is shared but empty on this path, so overriding
        // scalar fields leaves the caller's input untouched.
        Input reviewed = input.copy();
        reviewed.depthRatio = review.depthRatio;
        reviewed.wallThickness = review.wallThickness;
        reviewed.difficulty = review.difficulty;
        // At ratios up to 8, depthFactor uses its table and ignores this field, so only CNC parts
        // past 8 take the AI factor.
        if ("CNC".equals(input.process) && review.depthRatio > 8) reviewed.depthFactor = review.extendedDepthFactor;
        // The slot factor enters as the wide-slot factor, and capping is on. For example, depth
        // 1.6 × wall 1.6 × slot 1.5 = 3.84 is capped to 3.0 and featureFactorCapped is set.
        Result detailed = calculate(reviewed, projectId, review.slotFactor, true);
        detailed.basis = DETAILED_BASIS;
        detailed.featureReason = review.reason;
        detailed.featureDepthRatio = review.depthRatio;
        detailed.featureWallThickness = review.wallThickness;
        detailed.featureDifficulty = review.difficulty;
        // standardDepth is false only for CNC when the entered ratio exceeds 8 and the entered
        // depthFactor is at most 1. validate would reject that input as is, so the quick copy
        // borrows the reviewed extended factor to price at all.
        boolean standardDepth = !"CNC".equals(input.process) || !(input.depthRatio > 8) || !(input.depthFactor <= 1.0);
        detailed.quickReferenceAvailable = standardDepth;
        Input quickInput = input.copy();
        if (!standardDepth) quickInput.depthFactor = review.extendedDepthFactor;
        // The quick price uses the entered depth, wall and difficulty, a slot factor of 1 and no
        // cap. It is only reported when standardDepth holds.
        Result quick = calculate(quickInput, projectId);
        if (detailed.quickReferenceAvailable) {
            detailed.quickReferenceCents = quick.totalCents;
            // A positive change means the detailed quote costs more than the quick one.
            detailed.priceChangeCents = detailed.totalCents - quick.totalCents;
        }
        detailed.aiEstimatedFactors = review.slotFactor > 1 || review.extendedDepthFactor > 1;
        detailed.factorEstimateReason = review.estimateReason;
        detailed.factorEstimateSourceUrl = review.estimateSourceUrl;
        // Notes are appended with a leading space onto whatever calculate already wrote, so
        // earlier CNC notes are kept.
        if (detailed.aiEstimatedFactors) { detailed.reviewRequired = true; detailed.reviewNote += " 窄槽或超范围深孔系数为 AI 工程估算，非 V2 固定取值表，需按实际工艺校准。"; }
        // With no detected wall, the wall factor came from the entered thickness, which the review
        // was forced to repeat.
        if ("CNC".equals(input.process) && input.candidateWall <= 0) { detailed.reviewRequired = true; detailed.reviewNote += " 未识别可靠壁厚，薄壁系数按输入估值计算，请复核。"; }
        return detailed;
    }

    /**
     * The quick quote uses a slot factor of 1 and no cap, so the CNC feature factor is depth ×
     * wall unbounded.
     */
    public static Result calculate(Input input, String projectId) {
        return calculate(input, projectId, 1.0, false);
    }

    private static Result calculate(Input input, String projectId, double aiWideSlotFactor, boolean capFeatureFactor) {
        validate(input);
        Result r = new Result();
        // The envelope is the bounding box. A CNC blank grows by the allowance on each side:
        // 100×50×20 with allowance 1 gives 102×52×22 = 116,688 mm³ against 100,000.
        r.blankMm3 = input.x * input.y * input.z;
        r.envelopeMm3 = r.blankMm3;
        if ("CNC".equals(input.process)) r.blankMm3 = (input.x + input.stockAllowance * 2) * (input.y + input.stockAllowance * 2) * (input.z + input.stockAllowance * 2);
        // For an assembly, the boxes are summed per part times its count, so the gaps between
        // parts never count as blank material.
        if (input.parts.length > 0) {
            r.envelopeMm3 = 0;
            r.blankMm3 = 0;
            for (Part part : input.parts) {
                r.envelopeMm3 += part.x * part.y * part.z * part.count;
                double allowance = "CNC".equals(input.process) ? input.stockAllowance : 0;
                r.blankMm3 += (part.x + 2 * allowance) * (part.y + 2 * allowance) * (part.z + 2 * allowance) * part.count;
            }
        }
        // Volume in mm³ divided by 1000 is cm³, times density in g/cm³ gives grams, and a further
        // 1000 gives kg. For example, 50,000 mm³ at 7.86 is 0.393 kg.
        r.massKg = input.volume * input.density / 1_000_000.0;
        // Clamped at zero because validate lets the solid volume exceed the box by up to 0.1%.
        r.removalMm3 = Math.max(0, r.blankMm3 - input.volume);
        r.quantityFactor = quantityFactor(input.quantity);
        // Delivery tiers: 1 day gives ×5, 2–4 days ×2, 5–6 days ×1.2, and 7 or more ×1.
        r.deliveryFactor = input.deliveryDays <= 1 ? 5 : input.deliveryDays <= 4 ? 2 : input.deliveryDays <= 6 ? 1.2 : 1;
        r.depthFactor = depthFactor(input.depthRatio, input.depthFactor);
        r.wallFactor = wallFactor(input.wallThickness);
        // Only CNC sets feature factors; other processes keep the Result defaults of 1.
        if ("CNC".equals(input.process)) {
            r.slotFactor = aiWideSlotFactor;
            r.uncappedFeatureFactor = r.depthFactor * r.wallFactor * aiWideSlotFactor;
            r.featureFactor = capFeatureFactor ? Math.min(3.0, r.uncappedFeatureFactor) : r.uncappedFeatureFactor;
            r.featureFactorCapped = capFeatureFactor && r.uncappedFeatureFactor > 3.0;
        }
        r.blankMassKg = r.blankMm3 * input.density / 1_000_000.0;
        double material;
        double machining;
        double finish;
        double total;
        // validate has already rejected a null or unknown process. OTHER passes validation but
        // reaches default and throws here.
        switch (input.process) {
            case "CNC" -> {
                material = r.blankMassKg * input.materialPrice * input.blankFactor;
                // Removed mm³ become cm³, are divided by mrr, then divided by 60. For example,
                // 20,000 mm³ at mrr 4.65 gives 20 / 4.65 / 60 ≈ 0.0717.
                r.machiningHours = r.removalMm3 / 1000.0 / input.mrr / 60.0;
                r.estimatedMachiningHours = r.machiningHours * input.cuttingFactor * input.precisionFactor * r.featureFactor * input.machiningFactor;
                machining = r.estimatedMachiningHours * input.machineRate;
                finish = finishCost(input.finish, input.area, r.massKg);
                // This total is per unit; quantity only enters later through variableTotalCents.
                total = (material + machining + finish) * r.quantityFactor * r.deliveryFactor * 1.13 * 1.10;
            }
            case "CAST" -> {
                // Casting charges for the solid mass rather than a blank; the process cost scales
                // with volume in cm³.
                material = r.massKg * input.materialPrice * 1.20;
                machining = (input.volume / 1000.0) * input.castingRate;
                finish = 0;
                // validate caps CAST difficulty at 3, so the index stays inside this four-entry
                // table.
                double multiplier = new double[]{1, 1.15, 1.35, 1.60}[input.difficulty];
                total = (material + machining) * multiplier * r.quantityFactor * r.deliveryFactor * 1.10 * 1.13;
            }
            case "PRINT" -> {
                if (input.fdm != null) {
                    // With slicer settings, FdmPricing supplies every figure. Its own quantity and
                    // delivery factors replace the ones computed above, and its unit price is used
                    // without further multipliers.
                    r.fdm = FdmPricing.calculate(input.fdm, input.quantity, input.deliveryDays, input.density, input.materialPrice);
                    r.quantityFactor = r.fdm.quantityFactor;
                    r.deliveryFactor = r.fdm.deliveryFactor;
                    r.estimatedMachiningHours = r.fdm.hours;
                    material = r.fdm.materialCents / 100.0;
                    machining = r.fdm.machineCents / 100.0;
                    finish = r.fdm.postCents / 100.0;
                    total = r.fdm.unitCents / 100.0;
                } else {
                    // Without slicer settings, the unit price is material plus preparation labour
                    // plus energy and depreciation, with no quantity or delivery factor applied.
                    double usedGrams = r.massKg * input.fillPercent / 100.0 + input.supportGrams / 1000.0;
                    material = usedGrams * input.materialPrice;
                    // Electricity plus printer depreciation over the print time
                    double energyAndDepreciation = input.printHours * input.printerWatts / 1000.0 * input.electricityRate + input.printerPrice / input.printerLifeHours * input.printHours;
                    machining = input.laborRate * input.preparationHours + energyAndDepreciation;
                    total = material + machining;
                    finish = 0;
                }
            }
            case "SHEET" -> {
                material = r.blankMassKg * input.materialPrice * 1.20;
                // Difficulty 0–2 picks the multiplier, and machining is reported as the share
                // above material. For example, difficulty 1 with material 10 gives machining 40
                // and a base of 50 before factors.
                double multiplier = new double[]{3, 5, 30}[input.difficulty];
                machining = (multiplier - 1) * material;
                total = multiplier * material * r.quantityFactor * r.deliveryFactor;
                finish = 0;
                r.smallPart = r.massKg < 0.5;
                // For parts under 0.5 kg solid mass, the total becomes 30 plus 0.00–10.00 from a
                // hash of volume and area. It is the same for equal inputs and ignores quantity
                // and delivery.
                if (r.smallPart) total = 30 + Math.floorMod(Objects.hash(input.volume, input.area), 1001) / 100.0;
            }
            default -> throw new IllegalArgumentException("其它工艺需供应商报价，不能使用固定公式");
        }
        // cents throws for negative, non-finite or over-limit amounts, so an extreme component
        // fails here.
        r.materialCents = cents(material);
        r.machiningCents = cents(machining);
        r.finishCents = cents(finish);
        // Provisional; the unit price is recomputed after the batch base is added.
        r.unitCents = cents(total);
        r.variableUnitCents = r.unitCents;
        // multiplyExact and addExact throw ArithmeticException on long overflow, not
        // IllegalArgumentException.
        r.variableTotalCents = Math.multiplyExact(r.variableUnitCents, (long) input.quantity);
        if ("CNC".equals(input.process)) {
            r.programmingCents = cents(input.programmingHours * input.machineRate);
            r.setupCents = cents(input.setupHours * input.machineRate);
            // The batch base covers programming plus setup once per order. It takes the delivery
            // factor and the same two multipliers as the CNC unit total, but no quantity factor.
            r.batchBaseCents = cents((input.programmingHours + input.setupHours) * input.machineRate * r.deliveryFactor * 1.13 * 1.10);
        }
        r.totalCents = Math.addExact(r.variableTotalCents, r.batchBaseCents);
        // The unit price is the whole total shared out per piece, rounded half up: a total of
        // 10,001 cents for 3 pieces gives 3,334.
        r.unitCents = BigDecimal.valueOf(r.totalCents).divide(BigDecimal.valueOf(input.quantity), 0, RoundingMode.HALF_UP).longValueExact();
        if (r.totalCents > 100_000_000_000L) throw new IllegalArgumentException("报价金额超出范围");
        // This note is assigned, not appended, so it must stay ahead of the CNC appends below or
        // it would erase them.
        if ("CNC".equals(input.process) && r.removalMm3 <= 1e-6) {
            r.reviewRequired = true;
            r.reviewNote = "毛坯余量为零且外廓体积等于实体体积，切削费为0，请确认下料与加工路线。";
        }
        if ("CNC".equals(input.process)) {
            r.reviewRequired = true;
            r.reviewNote += " 编程与装夹按同类零件整批计一次，工时为可调整估值，需按实际工艺校准。";
            if (input.programmingHours + input.setupHours == 0) r.reviewNote += " 本次未计基础准备费，不宜直接作为成交报价。";
        }
        if (input.solidCount > 1) { r.reviewRequired = true; r.reviewNote += " 快速报价按整模汇总，毛坯体积排除零件间的空隙；详细报价分别复核各类零件。"; }
        if (input.analysisLimited) { r.reviewRequired = true; r.reviewNote += " 模型特征仅部分识别，请复核未识别的加工要求。"; }
        return r;
    }

    /**
     * Builds a single-part input from the assembly settings. Quantity becomes order quantity ×
     * count per assembly, so 10 assemblies with 4 each gives 40. Material settings are replaced
     * only when the part names a material. A value of -1 for allowance or hours means inherit.
     */
    public static Input partInput(Input input, Part part) {
        Input child = input.copy();
        // An empty parts array makes the child price as a single part and keeps validate from
        // recursing further.
        child.parts = new Part[0];
        child.modelName = part.name;
        child.quantity = Math.multiplyExact(input.quantity, part.count);
        child.x = part.x; child.y = part.y; child.z = part.z;
        child.volume = part.volume; child.area = part.area;
        child.solidCount = part.solidCount; child.faceCount = part.faceCount;
        child.cylinderCount = part.cylinderCount; child.holeCount = part.holeCount; child.bendCount = part.bendCount;
        child.candidateDiameter = part.candidateDiameter; child.candidateDepthRatio = part.candidateDepthRatio;
        child.candidateWall = part.candidateWall; child.candidateSlot = part.candidateSlot; child.analysisLimited = part.analysisLimited;
        // density, price, mrr and the other rates are taken together from the part, so a part with
        // its own material must supply all of them.
        if (part.material != null && !part.material.isEmpty()) {
            child.material = part.material; child.density = part.density; child.materialPrice = part.materialPrice;
            child.mrr = part.mrr; child.cuttingFactor = part.cuttingFactor; child.castingRate = part.castingRate;
        }
        if (part.stockAllowance >= 0) child.stockAllowance = part.stockAllowance;
        if (part.programmingHours >= 0) child.programmingHours = part.programmingHours;
        if (part.setupHours >= 0) child.setupHours = part.setupHours;
        return child;
    }

    private static FeatureReview partReview(FeatureReview review, String partId) {
        // A linear search that throws when no review carries this id; callers pass an id already
        // checked to be non-null.
        for (FeatureReview part : review.parts) if (partId.equals(part.partId)) return part;
        throw new IllegalArgumentException("缺少零件 " + partId + " 的 AI 复核");
    }

    /**
     * Sums per-part results into one assembly result. Cost components per unit are scaled by each
     * part's count, while batch totals already include the child quantity and are added as they
     * are.
     */
    private static Result calculateAssembly(Input input, FeatureReview review, String projectId) {
        validate(input);
        Result r = new Result();
        r.parts = new PartResult[input.parts.length];
        r.basis = review == null ? "FIXED_FORMULA" : DETAILED_BASIS;
        r.quickReferenceAvailable = review != null;
        for (int i = 0; i < input.parts.length; i++) {
            Part item = input.parts[i];
            Input child = partInput(input, item);
            // Each part gets a project id suffixed with its part id.
            Result part = review == null ? calculate(child, projectId + ":" + item.id) : calculateDetailed(child, partReview(review, item.id), projectId + ":" + item.id);
            PartResult out = new PartResult();
            out.id = item.id;
            out.name = item.name;
            out.material = child.material;
            out.count = item.count;
            out.quantity = child.quantity;
            out.result = part;
            r.parts[i] = out;
            // The child's amounts per piece times count give amounts per assembly; multiplyExact
            // guards overflow.
            r.materialCents = Math.addExact(r.materialCents, Math.multiplyExact(part.materialCents, (long) item.count));
            r.machiningCents = Math.addExact(r.machiningCents, Math.multiplyExact(part.machiningCents, (long) item.count));
            r.finishCents = Math.addExact(r.finishCents, Math.multiplyExact(part.finishCents, (long) item.count));
            r.variableUnitCents = Math.addExact(r.variableUnitCents, Math.multiplyExact(part.variableUnitCents, (long) item.count));
            r.variableTotalCents = Math.addExact(r.variableTotalCents, part.variableTotalCents);
            r.programmingCents = Math.addExact(r.programmingCents, part.programmingCents);
            r.setupCents = Math.addExact(r.setupCents, part.setupCents);
            r.batchBaseCents = Math.addExact(r.batchBaseCents, part.batchBaseCents);
            r.totalCents = Math.addExact(r.totalCents, part.totalCents);
            r.envelopeMm3 += part.envelopeMm3 * item.count;
            r.blankMm3 += part.blankMm3 * item.count;
            r.removalMm3 += part.removalMm3 * item.count;
            r.massKg += part.massKg * item.count;
            r.blankMassKg += part.blankMassKg * item.count;
            r.machiningHours += part.machiningHours * item.count;
            r.estimatedMachiningHours += part.estimatedMachiningHours * item.count;
            r.reviewRequired |= part.reviewRequired;
            r.aiEstimatedFactors |= part.aiEstimatedFactors;
            r.featureFactorCapped |= part.featureFactorCapped;
            // Holds the sum of per-part quick prices until 262 replaces it with a whole-model
            // quick price when every part has one.
            if (review != null) {
                r.quickReferenceAvailable &= part.quickReferenceAvailable;
                r.quickReferenceCents = Math.addExact(r.quickReferenceCents, part.quickReferenceCents);
            }
        }
        // The unit price here is per assembly: the grand total over the order quantity, rounded
        // half up.
        r.unitCents = BigDecimal.valueOf(r.totalCents).divide(BigDecimal.valueOf(input.quantity), 0, RoundingMode.HALF_UP).longValueExact();
        // Recomputed only for reporting; the per-part prices already applied their own delivery
        // factor.
        r.deliveryFactor = input.deliveryDays <= 1 ? 5 : input.deliveryDays <= 4 ? 2 : input.deliveryDays <= 6 ? 1.2 : 1;
        // calculate on the unsplit input prices the summed per-part boxes under the top-level
        // material settings.
        if (r.quickReferenceAvailable) r.quickReferenceCents = calculate(input, projectId).totalCents;
        r.priceChangeCents = r.totalCents - r.quickReferenceCents;
        // The assembly note replaces any summed text; each part's own notes stay in
        // parts[i].result.
        r.reviewRequired = true;
        r.reviewNote = "零件分别按局部外廓核算，重复实例合并为同类批次；统一工艺，材质按零件设置。基础工时为待校准估值，不含总装工时与采购件报价。";
        if (r.totalCents > 100_000_000_000L) throw new IllegalArgumentException("报价金额超出范围");
        return r;
    }

    /**
     * Tiers: 1–5 pieces ×5, 6–50 ×1.2, 51–100 ×1, 101–300 ×0.7, above 300 ×0.5.
     */
    public static double quantityFactor(int quantity) {
        if (quantity < 1) throw new IllegalArgumentException("数量必须大于零");
        return quantity <= 5 ? 5 : quantity <= 50 ? 1.2 : quantity <= 100 ? 1 : quantity <= 300 ? 0.7 : 0.5;
    }

    /**
     * Ratios below 3 give 1.0, 3 to under 5 give 1.25, and 5 to 8 give 1.60. Above 8 the caller's
     * factor is returned unchanged, so a ratio of 9 with 1.8 gives 1.8.
     */
    public static double depthFactor(double ratio, double aiFactor) {
        if (ratio < 3) return 1.0;
        if (ratio < 5) return 1.25;
        if (ratio <= 8) return 1.60;
        return aiFactor;
    }

    /**
     * Walls of 1.5 or more give 1.0, 1 to 1.5 give 1.2, 0.5 to 1 give 1.6, and thinner walls give
     * 2.0.
     */
    public static double wallFactor(double wall) { return wall >= 1.5 ? 1.0 : wall >= 1 ? 1.2 : wall >= 0.5 ? 1.6 : 2.0; }

    /**
     * With area in mm², basis 1 charges per 10,000 mm² and basis 2 per 1,000,000 mm²; any other
     * basis charges per kg of mass. A null or unmatched id falls through to the exception.
     */
    public static double finishCost(String id, double area, double mass) {
        for (QuoteCatalog.Finish f : QuoteCatalog.FINISHES) if (f.id.equals(id)) return f.rate * (f.basis == 1 ? area / 10_000.0 : f.basis == 2 ? area / 1_000_000.0 : mass);
        throw new IllegalArgumentException("表面处理工艺无效");
    }

    public static long cents(double amount) {
        if (!Double.isFinite(amount) || amount < 0 || amount > 1_000_000_000) throw new IllegalArgumentException("金额无效或超出范围");
        // BigDecimal.valueOf goes through the shortest decimal string, so 12.345 becomes 1234.5
        // and rounds to 1235 instead of suffering binary drift.
        return BigDecimal.valueOf(amount).movePointRight(2).setScale(0, RoundingMode.HALF_UP).longValueExact();
    }

    /**
     * Checks every field that the chosen process formula reads. For assemblies, it also recurses
     * into each part and checks that the parts add up to the whole model.
     */
    public static void validate(Input input) {
        if (input == null) throw new IllegalArgumentException("缺少报价参数");
        if (input.fdm != null && !"PRINT".equals(input.process)) throw new IllegalArgumentException("切片数据仅用于3D打印报价");
        if (input.parts == null) throw new IllegalArgumentException("缺少零件分解数据，请重新打开模型");
        text(input.modelName, 255, "模型名称");
        text(input.material, 100, "材料");
        text(input.precision, 30, "加工精度");
        if (input.machine != null && !input.machine.isEmpty()) text(input.machine, 100, "机床");
        text(input.cuttingMode, 30, "加工模式");
        text(input.mrrMode, 30, "MRR 类型");
        if ("OTHER".equals(input.process)) text(input.otherProcess, 100, "其它工艺");
        // Called only to confirm that the finish id exists in the catalog; the returned cost is
        // discarded.
        finishCost(input.finish, 0, 0);
        if (input.solidCount < 0 || input.faceCount < 0 || input.cylinderCount < 0 || input.solidCount > 1_000_000 || input.faceCount > 1_000_000 || input.cylinderCount > 1_000_000) throw new IllegalArgumentException("特征数量无效");
        if (input.parts.length > input.solidCount) throw new IllegalArgumentException("零件种类数不能超过实体数量");
        // -1 is allowed for holes and bends, which is also their default.
        if (input.holeCount < -1 || input.bendCount < -1 || input.holeCount > 1_000_000 || input.bendCount > 1_000_000) throw new IllegalArgumentException("孔或折弯数量无效");
        nonnegative(input.candidateDiameter, "候选孔径");
        nonnegative(input.candidateDepthRatio, "候选深径比");
        nonnegative(input.candidateWall, "候选壁厚");
        nonnegative(input.candidateSlot, "候选槽宽");
        if (input.quantity < 1 || input.quantity > 1_000_000 || input.deliveryDays < 1 || input.deliveryDays > 3650) throw new IllegalArgumentException("数量须为1-1000000件，交货期须为1-3650天");
        positive(input.x, "模型长度"); positive(input.y, "模型宽度"); positive(input.z, "模型高度"); positive(input.volume, "实体体积"); positive(input.area, "表面积");
        double boundsVolume = input.x * input.y * input.z;
        // The solid volume may exceed the bounding box by 0.1% to absorb geometry rounding.
        if (!Double.isFinite(boundsVolume) || boundsVolume > 1e15 || input.volume > boundsVolume * 1.001) throw new IllegalArgumentException("模型体积与外廓尺寸不一致");
        positive(input.density, "材料密度"); positive(input.materialPrice, "材料单价");
        if (input.density > 30 || input.materialPrice > 1_000_000) throw new IllegalArgumentException("密度或材料单价超出范围");
        // These bounds match the CAST and SHEET multiplier tables indexed by difficulty.
        if (input.difficulty < 0 || input.difficulty > (("CAST".equals(input.process)) ? 3 : 2)) throw new IllegalArgumentException("复杂度无效");
        if ("CNC".equals(input.process)) {
            nonnegative(input.stockAllowance, "单面毛坯余量");
            nonnegative(input.programmingHours, "整批编程工时");
            nonnegative(input.setupHours, "整批装夹工时");
            if (input.stockAllowance > 100 || input.programmingHours > 1000 || input.setupHours > 1000) throw new IllegalArgumentException("毛坯余量或基础工时超出范围");
            positive(input.blankFactor, "毛坯系数"); positive(input.machineRate, "机床小时费"); positive(input.mrr, "材料去除率");
            positive(input.cuttingFactor, "切削难度系数"); positive(input.precisionFactor, "精度系数"); positive(input.machiningFactor, "加工模式修正系数");
            nonnegative(input.depthRatio, "深孔比例"); positive(input.depthFactor, "深孔系数"); positive(input.wallThickness, "壁厚");
            // Mirrors depthFactor, which returns this factor as is past ratio 8.
            if (input.depthRatio > 8 && input.depthFactor <= 1) throw new IllegalArgumentException("深孔比例大于8，请确认并输入大于1的深孔修正系数");
        } else if ("CAST".equals(input.process)) positive(input.castingRate, "铸造工艺体积系数");
        else if ("PRINT".equals(input.process)) {
            if (input.fdm != null) {
                // Called only so FdmPricing can reject bad slicer settings; the result is dropped.
                FdmPricing.calculate(input.fdm, input.quantity, input.deliveryDays, input.density, input.materialPrice);
                if (input.x > input.fdm.bedX + 0.001 || input.y > input.fdm.bedY + 0.001 || input.z > input.fdm.bedZ + 0.001)
                    throw new IllegalArgumentException("模型超出打印机成型尺寸，请调整方向或拆分模型");
            } else {
                positive(input.printHours, "打印时间"); positive(input.fillPercent, "填充比例");
                if (input.fillPercent > 100) throw new IllegalArgumentException("填充比例不能超过100%");
                nonnegative(input.supportGrams, "支撑耗材"); nonnegative(input.printerWatts, "打印机功率");
                nonnegative(input.electricityRate, "电价"); nonnegative(input.printerPrice, "打印机成本");
                positive(input.printerLifeHours, "设备寿命"); nonnegative(input.laborRate, "人工费率"); nonnegative(input.preparationHours, "准备时间");
            }
        } else if (!"SHEET".equals(input.process) && !"OTHER".equals(input.process)) throw new IllegalArgumentException("加工工艺无效");
        // A model with several solids must arrive split into parts.
        if (input.parts.length == 0 && input.solidCount > 1) throw new IllegalArgumentException("缺少装配体逐件数据，请更新客户端并重新打开模型");
        if (input.parts.length > 0) {
            Set<String> ids = new HashSet<>();
            long solids = 0;
            double volume = 0;
            double area = 0;
            for (Part part : input.parts) {
                // Ids are 1–64 characters of letters, digits, underscore or hyphen and must be
                // unique. Counts run 1–1,000,000, and each part is exactly one solid.
                if (part == null || part.id == null || !part.id.matches("[A-Za-z0-9_-]{1,64}") || !ids.add(part.id) || part.count < 1 || part.count > 1_000_000 || part.solidCount != 1) throw new IllegalArgumentException("零件标识、数量或实体分解无效");
                text(part.name, 255, "零件名称");
                // Validates the derived child input. Its parts array is empty and its solidCount
                // is 1, so the recursion goes only one level deep.
                validate(partInput(input, part));
                // -1 is the inherit marker; any other negative value is rejected.
                if (!Double.isFinite(part.stockAllowance) || (part.stockAllowance < 0 && part.stockAllowance != -1) || !Double.isFinite(part.programmingHours) || (part.programmingHours < 0 && part.programmingHours != -1) || !Double.isFinite(part.setupHours) || (part.setupHours < 0 && part.setupHours != -1)) throw new IllegalArgumentException("零件毛坯余量或基础工时无效");
                solids += part.count; volume += part.volume * part.count; area += part.area * part.count;
            }
            // Solids must match exactly. Volume and area must match within 0.01% or 0.001,
            // whichever is larger: a 200,000 mm³ model allows a gap of 20.
            if (solids != input.solidCount || Math.abs(volume - input.volume) > Math.max(0.001, input.volume * 0.0001) || Math.abs(area - input.area) > Math.max(0.001, input.area * 0.0001)) throw new IllegalArgumentException("装配体零件数量、体积或面积不完整，不能按整体外廓代算");
            // Print assemblies are rejected only after the breakdown passes, so a malformed
            // breakdown reports its own error first.
            if ("PRINT".equals(input.process)) throw new IllegalArgumentException("装配体3D打印需分别确认各零件打印时长，请拆分后报价");
        }
    }
    /**
     * Also caps values at 1e15 so later products stay finite.
     */
    private static void positive(double v, String name) { if (!Double.isFinite(v) || v <= 0 || v > 1e15) throw new IllegalArgumentException(name + "必须为有效正数"); }
    private static void nonnegative(double v, String name) { if (!Double.isFinite(v) || v < 0 || v > 1e15) throw new IllegalArgumentException(name + "不能为负数或非有限值"); }
    /**
     * Blankness is judged on the trimmed text, but length counts the raw string; NUL characters
     * are refused.
     */
    private static void text(String v, int max, String name) { if (v == null || v.trim().isEmpty() || v.length() > max || v.indexOf('\0') >= 0) throw new IllegalArgumentException(name + "为空或过长"); }
    /**
     * Defaults describe a single CNC steel part with one piece and seven-day delivery; geometry
     * fields start at zero and must be set before validate will pass.
     */
    public static class Input implements Cloneable {
        public String modelName = "";
        public String material = "";
        public String process = "CNC";
        public String precision = "一般";
        public String finish = "NONE";
        public String otherProcess = "";
        public int quantity = 1;
        public int deliveryDays = 7;
        public int difficulty;
        public String machine = "";
        public String cuttingMode = "粗加工+精加工";
        public String mrrMode = "铣削粗加工";
        public double x;
        public double y;
        public double z;
        public double volume;
        public double area;
        public int solidCount;
        /**
         * An empty array means a single part; otherwise each entry is one distinct solid with a
         * repeat count.
         */
        public Part[] parts = new Part[0];
        public int faceCount;
        public int cylinderCount;
        public int holeCount = -1;
        public int bendCount = -1;
        public double candidateDiameter;
        public double candidateDepthRatio;
        public double candidateWall;
        public double candidateSlot;
        public boolean analysisLimited;
        public double density = 7.86;
        public double materialPrice = 4.10;
        public double blankFactor = 1.20;
        public double stockAllowance = 1.0;
        public double programmingHours = 0.5;
        public double setupHours = 0.25;
        public double machineRate = 90.0;
        public double mrr = 4.65;
        public double cuttingFactor = 0.85;
        public double precisionFactor = 1.0;
        public double machiningFactor = 1.50;
        public double depthRatio = 0.0;
        public double depthFactor = 1.0;
        public double wallThickness = 1.5;
        public double castingRate = 0.22;
        public double printHours = 1.0;
        public double fillPercent = 100;
        public double supportGrams = 0;
        public FdmPricing.Settings fdm;
        public double printerWatts = 250;
        public double electricityRate = 0.6;
        public double printerPrice = 3000;
        public double printerLifeHours = 5000;
        public double laborRate = 30;
        public double preparationHours = 0.5;
        /**
         * super.clone makes a shallow copy, so parts and fdm are shared with the original until a
         * caller reassigns them.
         */
        private Input copy() { try { return (Input) super.clone(); } catch (CloneNotSupportedException e) { throw new AssertionError(e); } }
    }
    /**
     * A part's geometry and candidates always replace the assembly's; its material settings apply
     * only when material is non-empty.
     */
    public static class Part {
        public String id = "";
        public String name = "";
        public String material = "";
        public double x;
        public double y;
        public double z;
        public int count = 1;
        public int solidCount = 1;
        public int faceCount;
        public int cylinderCount;
        public int holeCount = -1;
        public int bendCount = -1;
        public double volume;
        public double area;
        public double candidateDiameter;
        public double candidateDepthRatio;
        public double candidateWall;
        public double candidateSlot;
        public boolean analysisLimited;
        public double density;
        public double materialPrice;
        public double mrr;
        public double cuttingFactor;
        public double castingRate;
        /**
         * -1 means inherit the assembly's allowance or hours, as applied by partInput.
         */
        public double stockAllowance = -1;
        public double programmingHours = -1;
        public double setupHours = -1;
    }
    /**
     * quantity is the part's total across the order, that is order quantity times count.
     */
    public static class PartResult { public String id; public String name; public String material; public int count; public int quantity; public Result result; }
    /**
     * A top-level review for an assembly carries one nested review per part, matched by partId.
     * Nested reviews carry no nested list of their own.
     */
    public static class FeatureReview {
        public double depthRatio;
        public double wallThickness;
        public int difficulty;
        public double slotFactor = 1;
        public double extendedDepthFactor = 1;
        public String reason;
        public String estimateReason = "";
        public String estimateSourceUrl = "";
        public String partId = "";
        public FeatureReview[] parts = new FeatureReview[0];
    }
    /**
     * Money is held in long cents. unitCents includes the share of the batch base, while
     * variableUnitCents does not.
     */
    public static class Result {
        public String basis = "FIXED_FORMULA";
        public String pricingVersion = PRICING_VERSION;
        public long materialCents;
        public long machiningCents;
        public long finishCents;
        public long unitCents;
        public long variableUnitCents;
        public long variableTotalCents;
        public long programmingCents;
        public long setupCents;
        public long batchBaseCents;
        public long totalCents;
        public double envelopeMm3;
        public double blankMm3;
        public double removalMm3;
        public double massKg;
        public double blankMassKg;
        public double machiningHours;
        public double estimatedMachiningHours;
        public double quantityFactor;
        public double deliveryFactor;
        public double depthFactor;
        public double wallFactor;
        public double slotFactor = 1;
        public double featureFactor = 1;
        public double uncappedFeatureFactor = 1;
        public boolean smallPart;
        public boolean reviewRequired;
        public boolean aiEstimatedFactors;
        public boolean featureFactorCapped;
        public String reviewNote = "";
        public String featureReason = "";
        public double featureDepthRatio;
        public double featureWallThickness;
        public int featureDifficulty;
        public String factorEstimateReason = "";
        public String factorEstimateSourceUrl = "";
        public boolean quickReferenceAvailable;
        public long quickReferenceCents;
        public PartResult[] parts = new PartResult[0];
        public long priceChangeCents;
        public FdmPricing.Cost fdm;
    }
}
