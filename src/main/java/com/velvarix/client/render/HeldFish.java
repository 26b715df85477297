package com.velvarix.client.render;

import com.velvarix.fish.FishStack;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.Arrays;
import java.util.EnumMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Quaternionf;

/**
 * How a fish sits in the hands: a hold style picked from the species and
 * the catch weight, the arm pose that goes with it, and the item
 * transform for first- and third-person hands.
 */
@OnlyIn(Dist.CLIENT)
public final class HeldFish {
    // The humanoid model being rendered; used to follow its arm for
    // two-handed holds in third person.
    static HumanoidModel<?> renderingModel;

    private HeldFish() {}

    public enum Style {
        PINCH(false), TAIL(false), LIP(false), CRADLE(true), HUG(true),
        CARAPACE(false), BELL(false), PALM(false), DRAPE(true), DANGLE(false);
        public final boolean twoHanded;
        Style(boolean two) { twoHanded = two; }
    }

    /** Picks the hold style from the species' hold kind and the catch weight. */
    public static Style style(ItemStack stack) {
        // Non-fish stacks fall back to TAIL.
        if (!FishStack.isFish(stack)) return Style.TAIL;
        float live = Math.max(0f, FishStack.weight(stack));
        String hold = FishPlans.of(FishStack.speciesKey(stack)).hold();
        // Each hold kind has its own weight steps; anything unlisted uses
        // the ordinary fish ladder.
        return switch (hold) {
            // Thresholds are in kg and each is exclusive. An eel of exactly 4 kg gets DRAPE.
            case "eel" -> live < 0.3f ? Style.PINCH : live < 4f ? Style.TAIL
                    : live < 16f ? Style.DRAPE : Style.HUG;
            case "ray" -> live < 0.5f ? Style.PINCH : live < 8f ? Style.TAIL
                    : live < 26f ? Style.CRADLE : Style.HUG;
            case "crab" -> live < 0.3f ? Style.PINCH : live < 5f ? Style.CARAPACE : Style.CRADLE;
            case "jelly", "octopus" -> live < 0.25f ? Style.PINCH : Style.BELL;
            case "shrimp", "pinch" -> Style.PINCH;
            case "palm" -> Style.PALM;
            case "squid" -> live < 0.5f ? Style.PINCH : Style.DANGLE;
            default -> live < 0.25f ? Style.PINCH
                    : live < 3f ? Style.TAIL
                    : live < 10f ? Style.LIP
                    : live < 30f ? Style.CRADLE
                    : Style.HUG;
        };
    }

    public static boolean twoHanded(ItemStack stack) {
        return FishStack.isFish(stack) && style(stack).twoHanded;
    }

    /** Real body length in metres from weight: 0.5 * kg^0.28,
     *  clamped to 0.16..2.6 m. */
    public static float realLength(float weightKg) {
        // At 10 kg: 0.5 * 10^0.28 ≈ 0.95 m. The clamp puts fish under about 0.004 kg at 0.16 m,
        // and above about 230 kg at 2.6 m.
        return Mth.m_14036_(0.5f * (float) Math.pow(
                Math.max(0.01f, weightKg), 0.28), 0.16f, 2.6f);
    }

    /**
     * How much bigger than its species' typical weight this catch is,
     * flattened: ratio^0.6, so a twice-as-heavy fish reads ~50% bigger.
     * Clamped to 0.5..2.0.
     */
    public static float sizeFactor(ItemStack stack) {
        float w = Math.max(0.01f, FishStack.weight(stack));
        float typical = typicalWeight(stack);
        // A 4 kg fish of a 2 kg species gives 2^0.6 ≈ 1.52. Any catch 3.2x the average or more
        // hits the 2.0 cap.
        return Mth.m_14036_((float) Math.pow(w / typical, 0.6), 0.5f, 2.0f);
    }

    /** The species' average weight, else this catch's own weight. */
    private static float typicalWeight(ItemStack stack) {
        float live = Math.max(0.01f, FishStack.weight(stack));
        // The 0.01 floor keeps the division in sizeFactor away from zero.
        return FishStack.species(stack)
                .map(s -> Math.max(0.01f, s.averageWeight())).orElse(live);
    }

    /** First-person length: a flattened real length, scaled by the
     *  catch's size factor and the style's size dial. */
    public static float firstPersonLength(ItemStack stack) {
        // The 0.7 power makes big species grow less on screen. A 2.6 m fish is 0.42 * 2.6^0.7 ≈
        // 0.82 before the size factor and the dial.
        return 0.42f * (float) Math.pow(realLength(typicalWeight(stack)), 0.7) * sizeFactor(stack)
                * tuned(style(stack), "sc");
    }

    public static float heldLength(ItemStack stack) {
        return Mth.m_14036_(realLength(typicalWeight(stack)) * sizeFactor(stack), 0.12f, 3.2f);
    }

    // In-hand scale: the target length over the model's own extent.
    public static float scale(ItemStack stack, ItemDisplayContext context) {
        if (!inHand(context) || !FishStack.isFish(stack)) return 1f;
        FishPlans.Plan plan = FishPlans.of(FishStack.speciesKey(stack));
        float target;
        if (context.m_269069_()) {
            target = firstPersonLength(stack);
        } else {
            // Third person: held length capped at 2.6 m, times the style's dial.
            target = Math.min(heldLength(stack), 2.6f) * tuned(style(stack), "ts");
        }
        // plan.extent() is in model pixels, and 16 pixels make one block, so the result scales the
        // model to the target length in blocks.
        return target / (plan.extent() / 16f);
    }

    private static boolean inHand(ItemDisplayContext ctx) {
        return ctx == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                || ctx == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                || ctx == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                || ctx == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
    }

    // ── THE TUNING BENCH ──────────────────────────────────────────
    /** The tunable offsets behind {@link HoldTune} — first-person r*,
     *  third-person t*, arms ax/ac/ao + bx/bc/bo, grip gx/gy, sc, ts, ox/oy/oz. */
    private static final String[] KEYS = {"px", "py", "pz", "h2x", "h2y", "h2z",
            "rx", "ry", "rz", "tx", "ty", "tz", "ax", "ac", "ao", "bx", "bc",
                    "bo", "gx", "gy", "h1x", "h1y", "h1z", "sc", "ts", "ox", "oy", "oz"};

    /** Seeded defaults per style, in {@link #KEYS} order: r* and t* in
     *  degrees, arm angles in radians, sc/ts size factors, ox/oy/oz offsets. */
    private static final EnumMap<Style, float[]> DEFAULTS = new EnumMap<>(Style.class);
    static {
        //           px    py     pz    h2x   h2y  h2z   rx     ry     rz    tx  ty  tz   ax     ac    ao  bx     bc    bo   gx    gy   h1x   h1y  h1z  sc   ts
        DEFAULTS.put(Style.PINCH, new float[]{ .34f,-.06f,-.58f,  0,  0,   0, -20,-35,-20, 90,  0,  0, -1.4f,-.4f, .05f, 0,   0,  0,  .5f, .5f,  .1f,-.06f,-.06f, 2.0f,1.6f, 0f, 0f,0f});
        DEFAULTS.put(Style.TAIL,  new float[]{ .36f,-.04f,-.68f,  0,  0,   0, -35,-20, 45, 90,  0, 90, -.25f, 0,  -.4f, 0,   0,  0,  .86f,.5f, .1f,-.04f,-.06f, 1.4f,1.25f,0f, 0f,0f});
        DEFAULTS.put(Style.LIP,  new float[]{ .34f,-.02f,-.68f,  0,  0,   0, -35,-25,-130, 90,  0,-90, -.8f,-.2f,-.25f, 0,   0,  0,  .1f, .35f, .1f,-.04f,-.06f, 1.3f,1.25f,0f, 0f,0f});
        DEFAULTS.put(Style.CRADLE,new float[]{.05f,-.24f,-.85f, -.6f,-.08f, .02f,  0,  8, -6, 40,  0,  0, -1.0f,-.5f, 0f,-1f,  -.8f, 0,  .5f, .5f,  0f,  0f,  0f, 1.2f,1.0f, 0f,-.36f,-.40f});
        DEFAULTS.put(Style.HUG,   new float[]{ .10f,-.34f,-.72f, -.16f,-.02f, 0f,  0,  0,-90,  0,  0,-90, -1.3f,-.35f,0f, -1.3f,-.35f, 0,  .5f, .5f,  0f,  0f,  0f, 1.4f,1.0f, 0f,-.75f,-.42f});
        DEFAULTS.put(Style.CARAPACE,new float[]{.24f,-.14f,-.66f,  0,  0,   0, -55, 90,  0,  0,-90,-90, -.6f, 0,  -.3f, 0,   0,  0,  .5f, .92f,.22f,-.02f,-.02f, 1.3f,1.2f, 0f, 0f,0f});
        DEFAULTS.put(Style.BELL,  new float[]{ .28f,-.06f,-.66f,  0,  0,   0, -30, 30, 0, 90,  0,  0, -.7f, 0,  -.3f, 0,   0,  0,  .5f, .92f,.16f,-.02f,-.02f, 1.3f,1.0f, 0f, 0f,0f});
        DEFAULTS.put(Style.PALM,  new float[]{ .40f,-.26f,-.64f,  0,  0,   0, -15,-40, 0, 90,  0,  0,-1.45f,-.2f,-.1f, 0,   0,  0,  .5f, .1f, .08f,-.08f,-.04f,1.3f,1.4f,0f, 0f,0f});
        DEFAULTS.put(Style.DRAPE, new float[]{ .05f,-.24f,-.75f, -.4f,-.08f, .02f,-25, 18, 0, 40,  0,  0, -1.0f,-.5f, 0f,-1f,  -.8f, 0,  .5f, .5f,  0f,  0f,  0f, 1.5f,1.0f, 0f,-.28f,-.40f});
        DEFAULTS.put(Style.DANGLE, new float[]{ .34f,-.12f,-.68f,  0,  0,   0, -35, 30, 90, 90,  0, 90, -.7f,  0,  -.3f, 0,   0,  0,  .88f,.5f, .1f,-.04f,-.06f,1.3f,1.0f,0f, 0f,0f});
    }

    /** A hold offset by its {@link #KEYS} name, for {@link HeldFishRig}. */
    static float offset(Style style, String key) {
        return tuned(style, key);
    }

    /** Hand-tuned value from {@link HoldTune}, else the seeded default. */
    static float tuned(Style style, String key) {
        float[] d = DEFAULTS.get(style);
        // An unknown key gives index -1, which passes the length check and would throw on d[-1].
        // Only keys listed in KEYS may be passed.
        int i = Arrays.asList(KEYS).indexOf(key);
        // Each row holds 28 values, one for every key in KEYS, including ox/oy/oz after ts (the
        // header comment stops at ts).
        return HoldTune.get(style, key, i < d.length ? d[i] : 0f);
    }

    /** Positions the held fish for one hand: in third person two-handed
     *  holds follow the rendered arm, then the style's rotations are
     *  applied and the grip point is moved to the hand. */
    public static void applyHand(ItemStack stack, ItemDisplayContext ctx, boolean left, PoseStack pose) {
        FishPlans.Plan shape = FishPlans.of(FishStack.speciesKey(stack));
        Style st = style(stack);
        float size = scale(stack, ctx);
        // Left-hand mirroring: s negates the x offset and the y/z rotations.
        float s = left ? -1f : 1f;
        boolean fp = ctx.m_269069_();
        // Grip point inside the model's box, as a fraction per axis.
        float[] bx = shape.box();
        // gx and gy are fractions of the box from min to max corner, so 0.5 grips the centre along
        // that axis.
        float gx = bx[0] + (bx[3] - bx[0]) * tuned(st, "gx");
        float gy = bx[1] + (bx[4] - bx[1]) * tuned(st, "gy");
        float gz = shape.cz();
        float sway = fp ? sway() : 0f;
        // Only hanging holds swing with the sway.
        float whip = (st == Style.TAIL || st == Style.LIP || st == Style.DANGLE || st == Style.BELL
                || st == Style.CARAPACE) ? 1f : 0f;
        // Two-handed third-person holds undo the arm's translation and rotation. This keeps the
        // fish fixed to the body while both arms are posed around it. It needs renderingModel to
        // be set for the current render.
        if (!fp && st.twoHanded && renderingModel != null) {
            // Undo the arm's own transform so the fish sits in body space.
            ModelPart arm = left ? renderingModel.f_102812_ : renderingModel.f_102811_;
            pose.m_252880_(-s / 16f, -0.125f, 0.625f);
            pose.m_252781_(Axis.f_252436_.m_252977_(-180f));
            pose.m_252781_(Axis.f_252529_.m_252977_(90f));
            pose.m_252781_(new Quaternionf()
                    .rotationZYX(arm.f_104205_, arm.f_104204_, arm.f_104203_).conjugate());
            pose.m_252880_(-arm.f_104200_ / 16f, -arm.f_104201_ / 16f, -arm.f_104202_ / 16f);
            pose.m_252781_(Axis.f_252403_.m_252977_(180f));
            pose.m_252880_(tuned(st, "ox"), tuned(st, "oy"), tuned(st, "oz"));
        } else if (!fp) {
            // One-handed third-person holds only shift by the style offset, with x mirrored per
            // hand.
            pose.m_252880_(s * tuned(st, "ox"), tuned(st, "oy"), tuned(st, "oz"));
        }
        pose.m_85841_(size, size, size);
        String k = fp ? "r" : "t";
        // Sway is zero outside first person, and whip is zero for non-hanging styles, so only
        // first-person hanging holds swing, by up to about 5° and 3°.
        pose.m_252781_(Axis.f_252529_.m_252977_(
                tuned(st, k + "x") + sway * 5f * whip));
        pose.m_252781_(Axis.f_252436_.m_252977_(s * tuned(st, k + "y")));
        pose.m_252781_(Axis.f_252403_.m_252977_(
                s * tuned(st, k + "z") + sway * 3f * whip));
        // move the grip point to the item's centre
        pose.m_252880_(0.5f - gx / 16f, 0.5f - gy / 16f, 0.5f - gz / 16f);
    }

    /** A small walk bob plus a slow idle breath, used for first-person holds. */
    private static float sway() {
        LocalPlayer me = Minecraft.m_91087_().f_91074_;
        if (me == null) return 0f;
        float pt = Minecraft.m_91087_().getPartialTick();
        float walk = Mth.m_14179_(pt, me.f_19867_, me.f_19787_);
        float amount = Mth.m_14179_(pt, me.f_36099_, me.f_36100_);
        // + a slow idle breath even when standing still
        float clock = (me.f_19797_ + pt);
        // Walk bob is sin(walkDist * pi) scaled by the bob amount, plus an idle term of period
        // 2π/0.06 ≈ 105 ticks and amplitude 0.35.
        return Mth.m_14031_(walk * 3.1415927f) * amount * 6f
                + Mth.m_14031_(clock * 0.06f) * 0.35f;
    }

    /** Sets one arm's rotation; the left arm mirrors the yaw and roll. */
    private static void pose(HumanoidModel<?> m, HumanoidArm arm, float rx, float inward, float out) {
        ModelPart part = arm == HumanoidArm.RIGHT ? m.f_102811_ : m.f_102812_;
        float side = arm == HumanoidArm.RIGHT ? 1f : -1f;
        part.f_104203_ = rx;
        part.f_104204_ = side * inward;
        // Negating out and mirroring it by side makes positive "out" angle each arm away from the
        // body.
        part.f_104205_ = side * -out;
    }

    /** The arm pose for a held fish, or null when the stack is no fish. */
    public static HumanoidModel.ArmPose armPose(LivingEntity entity, ItemStack stack) {
        if (!FishStack.isFish(stack)) return null;
        return POSES.get(style(stack));
    }

    private static final EnumMap<Style, HumanoidModel.ArmPose> POSES = new EnumMap<>(Style.class);
    static {
        // One ArmPose is created per style when the class loads. Since tuned() is read inside the
        // lambda, HoldTune changes take effect on the next frame.
        for (Style style : Style.values()) {
            POSES.put(style, HumanoidModel.ArmPose.create(
                    "VELVARIX_" + style.name(), style.twoHanded,
                    (model, entity, arm) -> {
                        pose(model, arm, tuned(style, "ax"), tuned(style, "ac"), tuned(style, "ao"));
                        // Two-handed styles also pose the opposite arm, using the b* values.
                        if (style.twoHanded) {
                            pose(model, arm.m_20828_(), tuned(style, "bx"),
                                    tuned(style, "bc"), tuned(style, "bo"));
                        }
                    }));
        }
    }
}
