package com.velvarix.item;

import com.velvarix.Units;
import com.velvarix.client.render.RodPose;
import com.velvarix.data.VelvaRixData;
import com.velvarix.economy.RodBarter;
import com.velvarix.fishing.FishingManager;
import com.velvarix.registry.FCEnchantments;
import com.velvarix.tackle.Rig;
import com.velvarix.tackle.RodStats;
import com.velvarix.tackle.Sharpening;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import org.jetbrains.annotations.Nullable;

/**
 * A fishing rod of a given {@link RodTier}. The durability comes from the tier.
 *
 * <ul>
 *   <li><b>Right-click</b> while a fishing session is running passes the use on to that session.</li>
 *   <li><b>Hold</b> otherwise starts a cast that charges while the use button is held.</li>
 *   <li><b>Release</b> casts, with the charge being how long the button was held.</li>
 * </ul>
 */
public class FishingRodItem extends Item implements Essential {

    private final RodTier tier;

    @Override
    public boolean onDroppedByPlayer(ItemStack stack, Player player) {
        return refuseDrop(stack, player);
    }

    public FishingRodItem(RodTier tier, Properties properties) {
        // The tier fixes the maximum damage, so every rod of one tier wears out after the same
        // number of uses.
        super(properties.m_41503_(tier.durability()));
        this.tier = tier;
    }

    public RodTier tier() {
        return tier;
    }

    @Override
    public boolean m_41465_() {
        return false;
    }

    @Override
    public boolean m_142522_(ItemStack stack) {
        return false;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);

        if (player instanceof ServerPlayer sp && FishingManager.sessionOf(sp) != null) {
            // The two zeros are passed unchanged to the running session; a right-click in a
            // session never starts a new cast or a charge.
            FishingManager.onRodUse(sp, stack, hand, tier, 0, 0);
            // Returning consume here stops the use from reaching the cast path below while a
            // session is running.
            return InteractionResultHolder.m_19096_(stack);
        }
        // Only the server starts the cast; the client still starts using the item so the charge
        // animation plays on both sides.
        if (player instanceof ServerPlayer sp) FishingManager.beginCast(sp);
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(stack);
    }

    // -- The charge bar ------------------------------------------------------------------------

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.BOW;
    }

    @Override
    public int m_8105_(ItemStack stack) {
        // Held for the whole duration the charge only reaches this value, so releaseCast can
        // expect a charge between 0 and 72000.
        return 72000;          // long enough that a held charge never runs out
    }

    @Override
    public void m_5551_(ItemStack stack, Level level, LivingEntity user, int charged) {
        // The cast is settled on the server alone; the client only shows the draw.
        if (level.m_5776_()) return;
        if (!(user instanceof ServerPlayer sp)) return;
        // The remaining use time counts down from the total, so the charge is the ticks held:
        // released after 30 ticks gives 72000 - 71970 = 30.
        int charge = m_8105_(stack) - charged;
        // The hand comes from the player's current use, not from the stack, so an off-hand cast is
        // released as an off-hand cast.
        FishingManager.releaseCast(sp, stack, sp.m_7655_(), tier, charge);
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        int level = Sharpening.level(stack);
        // An unsharpened rod keeps its plain name; a sharpened one gets a coloured suffix, for
        // example "+3".
        if (level <= 0) return super.m_7626_(stack);
        return Component.m_237119_()
                .m_7220_(super.m_7626_(stack))
                .m_7220_(Component.m_237113_(" +" + level).m_130948_(Sharpening.color(level)));
    }

    /**
     * A wear note with a colour: dark grey below 40, gold from 40, red from 70. Empty when there is
     * no wear.
     */
    public static Component wearNote(int wear) {
        // Zero or negative wear gives an empty component, so appending it to a line adds nothing.
        if (wear <= 0) return Component.m_237119_();
        // The bounds are inclusive from below: 39 is dark grey, 40 gold, 69 gold, 70 red.
        ChatFormatting colour = wear >= 70 ? ChatFormatting.RED
                : wear >= 40 ? ChatFormatting.GOLD : ChatFormatting.DARK_GRAY;
        return Component.m_237110_("rig.velvarix.wear", wear).m_130940_(colour);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // The location the rod came from, if it has one.
        ResourceLocation origin = RodBarter.origin(stack);
        if (origin != null) {
            // A location id with no matching entry in the data adds no line rather than an unknown
            // name.
            VelvaRixData.location(origin).ifPresent(where ->
                    tooltip.add(Component.m_237110_("tooltip.velvarix.rod_home",
                                    Component.m_237115_(where.nameKey())).m_130940_(ChatFormatting.AQUA)));
        }

        // Tier rank and name, in the tier's colour.
        tooltip.add(Component.m_237110_("tooltip.velvarix.rod_tier",
                        tier.rank(), Component.m_237115_(tier.translationKey()).m_130948_(tier.color())));

        // Rod style and its description.
        tooltip.add(Component.m_237110_("tooltip.velvarix.rod_style",
                        Component.m_237115_(tier.style().translationKey()).m_130940_(ChatFormatting.WHITE))
                .m_130940_(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.m_237115_(tier.style().descriptionKey())
                .m_130940_(ChatFormatting.DARK_GRAY));

        // Handling stats as percentages of the Driftwood rod.
        appendRig(stack, tooltip);
        // Faster reeling means a higher figure: a reel speed twice the Driftwood's shows as 200%.
        tooltip.add(Component.m_237110_("tooltip.velvarix.rod_reel", pct(tier.reelSpeed() / RodTier.DRIFTWOOD.reelSpeed()))
                .m_130940_(ChatFormatting.GRAY));
        // This ratio is inverted on purpose, so less tension gain reads as a higher percentage:
        // half the Driftwood's gain shows as 200%.
        tooltip.add(Component.m_237110_("tooltip.velvarix.rod_tension", pct(RodTier.DRIFTWOOD.tensionGain() / tier.tensionGain()))
                .m_130940_(ChatFormatting.GRAY));
        // A catch zone 1.5 times the Driftwood's shows as 150%; the Driftwood rod itself always
        // shows 100% on all three lines.
        tooltip.add(Component.m_237110_("tooltip.velvarix.rod_zone", pct(tier.catchZone() / RodTier.DRIFTWOOD.catchZone()))
                .m_130940_(ChatFormatting.GRAY));

        // Luck is stored as a fraction, so 0.25 shows as "25%"; Locale.ROOT keeps the decimal
        // format the same on every client.
        tooltip.add(Component.m_237110_("tooltip.velvarix.rod_luck", String.format(Locale.ROOT, "%.0f%%", tier.luck() * 100))
                .m_130940_(ChatFormatting.AQUA));

        // One decimal place, so a treasure bonus of 0.015 shows as "1.5%".
        tooltip.add(Component.m_237110_("tooltip.velvarix.rod_treasure", String.format(Locale.ROOT, "%.1f%%", tier.treasureBonus() * 100))
                .m_130940_(ChatFormatting.GOLD));

        tooltip.add(Component.m_237115_("tooltip.velvarix.rod_hint").m_130940_(ChatFormatting.DARK_GRAY));
    }

    /**
     * The rig section: line and hook with their wear, bait with its count, line strength and
     * sharpening. An unrigged rod gets a warning line first.
     */
    private void appendRig(ItemStack stack, List<Component> tooltip) {
        RodStats rig = RodStats.of(stack, tier);
        // The warning goes first but the line, hook and bait lines still follow, showing whatever
        // RodStats reports for an unrigged rod.
        if (!rig.rigged()) {
            tooltip.add(Component.m_237115_("tooltip.velvarix.rod_unrigged").m_130940_(ChatFormatting.RED));
        }

        tooltip.add(Component.m_237110_("tooltip.velvarix.rod_line",
                        Component.m_237115_(rig.line().translationKey()).m_130948_(rig.line().color()))
                .m_7220_(wearNote(Rig.lineWear(stack)))
                .m_130940_(ChatFormatting.GRAY));

        tooltip.add(Component.m_237110_("tooltip.velvarix.rod_hook",
                        Component.m_237115_(rig.hook().translationKey()).m_130948_(rig.hook().color()))
                .m_7220_(wearNote(Rig.hookWear(stack)))
                .m_130940_(ChatFormatting.GRAY));

        int bait = Rig.baitCount(stack);
        tooltip.add(Component.m_237110_("tooltip.velvarix.rod_bait",
                        Component.m_237115_(rig.bait().translationKey()).m_130948_(rig.bait().color()),
                        bait, Rig.baitCapacity(stack))
                .m_130940_(bait > 0 ? ChatFormatting.GRAY : ChatFormatting.RED));

        // Line strength, in kilograms.
        tooltip.add(Component.m_237110_("tooltip.velvarix.rod_strength",
                        Units.kg(rig.lineStrength(), 1))
                .m_130940_(ChatFormatting.GRAY));

        // The sharpening line appears only for a positive level, matching the name suffix.
        if (rig.sharpening() > 0) {
            tooltip.add(Component.m_237110_("tooltip.velvarix.rod_sharpening",
                    Component.m_237113_("+" + rig.sharpening()).m_130948_(Sharpening.color(rig.sharpening()))));
        }
    }

    private static String pct(float ratio) {
        // Rounded to whole percent, so a ratio of 1.004 shows as "100%".
        return String.format(Locale.ROOT, "%.0f%%", ratio * 100);
    }

    @Override
    public boolean m_8120_(ItemStack stack) {
        return true;
    }

    /**
     * The enchantments a rod accepts: Luck of the Sea, Lure and Mutagen.
     */
    public boolean accepts(Enchantment enchantment) {
        // Compared by identity, so only these three registered enchantment instances are accepted.
        return enchantment == Enchantments.f_44953_      // Luck of the Sea
                || enchantment == Enchantments.f_44954_  // Lure
                || enchantment == FCEnchantments.MUTAGEN.get();
    }

    /**
     * The enchanting table offers only what {@link #accepts} allows.
     */
    @Override
    public boolean canApplyAtEnchantingTable(ItemStack stack, Enchantment enchantment) {
        // Enchanting books are allowed on any rod through isBookEnchantable, so this filter covers
        // the table only.
        return accepts(enchantment);
    }

    @Override
    public boolean isBookEnchantable(ItemStack stack, ItemStack book) {
        return true;
    }

    @Override
    public int m_6473_() {
        // The enchantability value, which sets how strong the table offers can be.
        return 1;
    }

    /** The arm pose while holding the rod comes from {@link RodPose}. */
    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            @Override
            public HumanoidModel.ArmPose getArmPose(LivingEntity user, InteractionHand hand, ItemStack stack) {
                // The pose is picked per holder each time it is asked, not fixed per item.
                return RodPose.of(user);
            }
        });
    }
}
