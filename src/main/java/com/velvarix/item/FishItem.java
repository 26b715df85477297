/*
 * Presents fish stacks whose species, weight, mutation, quality, location and catcher are all read
 * back through FishStack. The display name and the tooltip both fall back to a plain result when
 * no species resolves; otherwise they build coloured lines in a fixed order. Values held only on
 * the client (market factor, recovery minutes, personal record) come through DistExecutor, and
 * neutral defaults replace them when nothing is returned, which hides the lines that depend on
 * them. Glint, the custom renderer and a stack size of one complete the item.
 */
package com.velvarix.item;

import com.velvarix.Units;
import com.velvarix.client.ClientMarket;
import com.velvarix.client.ClientProgress;
import com.velvarix.client.render.FishBodyRenderer;
import com.velvarix.data.VelvaRixData;
import com.velvarix.fish.FishGrade;
import com.velvarix.fish.FishSpecies;
import com.velvarix.fish.FishStack;
import com.velvarix.fish.Mutation;
import com.velvarix.fish.Rarity;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.fml.DistExecutor;

import org.jetbrains.annotations.Nullable;

/**
 * One item, every fish. The species, weight and quality are stored on the stack
 * (see {@link FishStack}).
 */
public class FishItem extends Item {

    public FishItem(Properties props) {
        super(props);
    }

    /**
     * The species name, followed by the mutation (in its own tint) if any and
     * the weight, all in the rarity's colour.
     */
    @Override
    public Component m_7626_(ItemStack stack) {
        var species = FishStack.species(stack).orElse(null);
        // A stack without a resolvable species shows the parent's name instead of a fish name.
        if (species == null) return super.m_7626_(stack);
        float kg = FishStack.weight(stack);
        Mutation mut = FishStack.mutation(stack);
        MutableComponent name = Component.m_237115_(species.nameKey());
        if (mut != null) {
            name = name.m_7220_(Component.m_237113_(" \u00b7 "))
                    .m_7220_(Component.m_237115_(mut.translationKey())
                            .m_130938_(s -> s.m_178520_(mut.tint())));
        }
        // The result reads as species, then an optional middle-dot and mutation, then the weight
        // in parentheses, with 2 passed to Units.kg.
        name = name.m_7220_(Component.m_237113_(" ("))
                   .m_7220_(Units.kg(kg, 2))
                   .m_7220_(Component.m_237113_(")"));
        return name.m_130948_(species.rarity().color());
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level,
                                List<Component> tooltip, TooltipFlag flag) {
        var speciesOpt = FishStack.species(stack);
        // An unresolvable species produces exactly one line and none of the lines below.
        if (speciesOpt.isEmpty()) {
            tooltip.add(Component.m_237115_("tooltip.velvarix.unknown_fish").m_130940_(ChatFormatting.DARK_RED));
            return;
        }
        FishSpecies species = speciesOpt.get();
        Rarity rarity = species.rarity();

        // Header: rarity.
        tooltip.add(Component.m_237115_(rarity.translationKey()).m_130948_(rarity.color()));

        Mutation mutation = FishStack.mutation(stack);
        if (mutation != null) {
            tooltip.add(Component.m_237110_("tooltip.velvarix.mutation",
                    Component.m_237115_(mutation.translationKey())).m_130938_(s -> s.m_178520_(mutation.tint())));
        }

        // Grade line: the grade label, then the absolute kg.
        float kg = FishStack.weight(stack);
        // The grade depends on both the species and the absolute weight, so the same kg can grade
        // differently across species.
        FishGrade grade = FishGrade.of(species, kg);
        tooltip.add(Component.m_237110_("tooltip.velvarix.grade", grade.label(),
                Units.kg(kg, 2)).m_130940_(ChatFormatting.WHITE));
        // the count / trophy / rare marks for this species
        tooltip.add(Component.m_237110_("tooltip.velvarix.grade_marks",
                Units.kg(FishGrade.countWeight(species), 2),
                Units.kg(FishGrade.trophyWeight(species), 2),
                Units.kg(FishGrade.rareWeight(species), 2))
                .m_130940_(ChatFormatting.DARK_GRAY));

        // weather line
        tooltip.add(Component.m_237115_(species.weatherAffinity().translationKey()).m_130940_(ChatFormatting.DARK_AQUA));

        // quality
        int quality = FishStack.quality(stack);
        // Quality is shown twice: as its translated key and as the stars meter, e.g. quality 41
        // appends "[+++--]".
        tooltip.add(Component.m_237110_("tooltip.velvarix.quality",
                Component.m_237115_(FishStack.qualityKey(quality)).m_7220_(Component.m_237113_(" " + stars(quality))))
                .m_130940_(ChatFormatting.GRAY));

        // value
        tooltip.add(Component.m_237110_("tooltip.velvarix.value", FishStack.salePrice(stack))
                .m_130940_(ChatFormatting.YELLOW));

        // when the market has pushed the price below the table price, say so
        double market = marketFactor(FishStack.speciesId(stack));
        // The 0.985 cutoff hides small dips. A factor of 0.99 shows nothing, and 0.90 on a sale
        // price of 100 shows 90 and 90. The default of 1.0 used off the client never shows the
        // line. Math.max keeps the shown price at least 1, so a price of 1 at factor 0.4, which
        // rounds to 0, shows 1.
        if (market < 0.985) {
            tooltip.add(Component.m_237110_("tooltip.velvarix.market",
                    Math.round(market * 100), Math.max(1L, Math.round(FishStack.salePrice(stack) * market)),
                    marketMinutes(FishStack.speciesId(stack)))
                    .m_130940_(ChatFormatting.GOLD));
        }
        // where this sells, and the pond hint
        tooltip.add(Component.m_237115_("tooltip.velvarix.sell_where").m_130940_(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.m_237115_("tooltip.velvarix.pond_hint").m_130940_(ChatFormatting.DARK_GRAY));

        // your own best
        float pb = personalRecord(species.id());
        // A record of 0 (none stored, or no client value) omits the line. Locale.ROOT keeps a dot
        // as the decimal separator, so 3.456 prints as "3.46".
        if (pb > 0)
            tooltip.add(Component.m_237110_("tooltip.velvarix.your_record",
                    String.format(Locale.ROOT, "%.2f", pb)).m_130940_(ChatFormatting.DARK_GRAY));

        // where this was caught
        ResourceLocation loc = FishStack.location(stack);
        // The line is skipped both when the stack has no location and when VelvaRixData has no
        // entry for it.
        if (loc != null) {
            VelvaRixData.location(loc).ifPresent(l ->
                    tooltip.add(Component.m_237110_("tooltip.velvarix.caught_at",
                            Component.m_237115_(l.nameKey()))
                            .m_130940_(ChatFormatting.DARK_AQUA)));
        }

        // who caught it, if recorded
        String catcher = FishStack.catcher(stack);
        // FishStack.catcher must not return null, since isEmpty is called on it directly; an empty
        // name omits the line.
        if (!catcher.isEmpty())
            tooltip.add(Component.m_237110_("tooltip.velvarix.caught_by", catcher)
                    .m_130940_(ChatFormatting.DARK_GRAY));
    }

    /** {@code [++++-]} style quality meter out of 5. */
    public static String stars(int quality) {
        // (quality + 19) / 20 rounds quality / 20 up for non-negative values, then the result is
        // clamped to 1..5. Quality 0 gives 1 ("[+----]"), 41 gives 3, 100 gives 5, and 150 would
        // give 7 but clamps to 5.
        int filled = Math.max(1, Math.min(5, (quality + 19) / 20));
        return "[" + "+".repeat(filled) + "-".repeat(5 - filled) + "]";
    }

    /**
     * A weight relative to the species' range, not its absolute size — because "a big Tang" and
     * "a big Sturgeon" are very different creatures.
     */
    private static String weightClassKey(FishSpecies species, float kg) {
        float t = (kg - species.minWeight()) / Math.max(0.001f, species.maxWeight() - species.minWeight());
        if (t >= 0.90f) return "tooltip.velvarix.weight_huge";
        if (t >= 0.68f) return "tooltip.velvarix.weight_big";
        if (t >= 0.32f) return "tooltip.velvarix.weight_average";
        if (t >= 0.12f) return "tooltip.velvarix.weight_small";
        return "tooltip.velvarix.weight_tiny";
    }

    private static double marketFactor(ResourceLocation species) {
        // The nested supplier is only invoked on the client, so ClientMarket is touched only
        // there. Off the client the call yields null, and 1.0 means no market adjustment.
        Double f = DistExecutor.unsafeCallWhenOn(
                Dist.CLIENT, () -> () -> ClientMarket.factor(species));
        return f == null ? 1.0 : f;
    }

    private static int marketMinutes(ResourceLocation species) {
        Integer m = DistExecutor.unsafeCallWhenOn(
                Dist.CLIENT, () -> () -> ClientMarket.minutesToRecover(species));
        // Zero minutes is the fallback whenever no client value is available.
        return m == null ? 0 : m;
    }

    private static float personalRecord(ResourceLocation species) {
        Float r = DistExecutor.unsafeCallWhenOn(
                Dist.CLIENT,
                () -> () -> ClientProgress.get().record(species));
        // Returning 0 here makes the tooltip drop the record line.
        return r == null ? 0f : r;
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        // stacks flagged FilmNoGlint never glint
        if (stack.m_41782_() && stack.m_41783_().m_128471_("FilmNoGlint")) return false;
        // Comparing ordinals relies on the Rarity declaration order, so LEGENDARY and every
        // constant declared after it glint. A mutation makes any rarity glint.
        return FishStack.rarity(stack).ordinal() >= Rarity.LEGENDARY.ordinal() ||
                FishStack.mutation(stack) != null;
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // Every fish stack is drawn by the same shared FishBodyRenderer instance.
                return FishBodyRenderer.INSTANCE;
            }
            @Override
            public HumanoidModel.ArmPose getArmPose(
                    LivingEntity entity,
                    InteractionHand hand, ItemStack stack) {
                // null keeps the default arm pose
                return null;
            }
        });
    }

    @Override
    public int getMaxStackSize(ItemStack stack) {
        // Every fish stack holds one item, whatever the stack's data.
        return 1;
    }
}
