/*
 * Builds and displays relic inscriptions (a zone plus an index) and ship-log pages (a page
 * number), storing them as NBT. titleKey turns that NBT into a translation key, with Page taking
 * precedence over Zone, and textKey, the display name and the lore card all derive from it. Using
 * a relic on the client opens a LoreCard. The relic tooltip counts the player's relics from client
 * progress in parts of STEP.
 */
package com.velvarix.item;

import com.velvarix.client.ClientProgress;
import com.velvarix.client.LoreCard;
import com.velvarix.registry.FCItems;
import com.velvarix.saga.Chronicle;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

/**
 * A relic inscription or a page of the ship's log. The text travels as a
 * translation key built from the stack's NBT; right-clicking on the client
 * opens it in a {@link LoreCard}.
 */
public class RelicItem extends Item {
    public RelicItem(Properties props) {
        super(props);
    }

    /** A relic from the given zone, numbered within it. */
    public static ItemStack make(String zone, int index) {
        // Stores Zone and Index on a RELIC stack. A stack built by log() carries only Page.
        ItemStack stack = new ItemStack(FCItems.RELIC.get());
        CompoundTag tag = stack.m_41784_();
        tag.m_128359_("Zone", zone);
        tag.m_128405_("Index", index);
        return stack;
    }

    /** One numbered page from the ship's log. */
    public static ItemStack log(int index) {
        ItemStack stack = new ItemStack(FCItems.SHIP_LOG.get());
        stack.m_41784_().m_128405_("Page", index);
        return stack;
    }

    /**
     * Page wins when both keys exist. For example, Page 2 gives "chronicle.velvarix.log.2.title",
     * and Zone "reef" with Index 3 gives "relic.velvarix.reef.3.title". With no tag, or with
     * neither key, the result is null.
     */
    public static String titleKey(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null) return null;
        if (tag.m_128441_("Page"))
            return "chronicle.velvarix.log." + tag.m_128451_("Page") + ".title";
        if (tag.m_128441_("Zone"))
            return "relic.velvarix." + tag.m_128461_("Zone")
                    + "." + tag.m_128451_("Index") + ".title";
        return null;
    }

    /**
     * Null exactly when titleKey is null, so a stack without Page or Zone has no text key.
     */
    public static String textKey(ItemStack stack) {
        String title = titleKey(stack);
        // Swaps the ".title" ending for ".text"; "relic.velvarix.reef.3.title" becomes
        // "relic.velvarix.reef.3.text".
        return title == null ? null : title.substring(0, title.length() - ".title".length()) + ".text";
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        String title = titleKey(stack);
        // Stacks without a title key keep the default item name.
        return title == null ? super.m_7626_(stack) : Component.m_237115_(title);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Only the client opens the lore card.
        if (level.m_5776_() && titleKey(stack) != null) {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> LoreCard.read(stack));
        }
        // The result's flag is level.m_5776_(), so the client and the server report different
        // outcomes for the same click.
        return InteractionResultHolder.m_19092_(stack, level.m_5776_());
    }

    /** Relics per part; the tooltip counts up to four parts. */
    private static final int STEP = 12;

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tips, TooltipFlag flag) {
        CompoundTag tag = stack.m_41783_();
        if (tag != null && tag.m_128441_("Zone")) {
            tips.add(Component.m_237115_("location." + "velvarix." + tag.m_128461_("Zone"))
                    .m_130940_(ChatFormatting.GRAY));
            tips.add(Component.m_237115_("item.velvarix.relic.part")
                    .m_130940_(ChatFormatting.GOLD));
            // Off the client this call does not run and yields null, which is counted as 0 relics.
            Integer found = DistExecutor.unsafeCallWhenOn(Dist.CLIENT,
                    () -> () -> Chronicle.relics(ClientProgress.get()));
            int have = found == null ? 0 : found;
            int step = STEP;
            tips.add(Component.m_237110_("item.velvarix.relic.why", step)
                    .m_130940_(ChatFormatting.DARK_AQUA));
            // The progress line shows until four full parts (48 relics) are found. The value step
            // - have % step is how many more relics finish the current part: 17 found gives 12 - 5
            // = 7, while 24 found gives a full 12 for the next part.
            if (have < step * 4) {
                tips.add(Component.m_237110_("item.velvarix.relic.progress", have, step - have % step)
                        .m_130940_(ChatFormatting.AQUA));
            }
        } else if (tag != null && tag.m_128441_("Page")) {
            // Pages are stored from 0 and shown from 1 out of a fixed 16, so Page 0 shows as 1.
            tips.add(Component.m_237110_("item.velvarix.ship_log.page",
                            tag.m_128451_("Page") + 1, 16)
                    .m_130940_(ChatFormatting.GRAY));
        }
        tips.add(Component.m_237115_("item.velvarix.relic.read")
                .m_130940_(ChatFormatting.DARK_GRAY));
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        // Every relic and log page glows, whatever its tag.
        return true;
    }
}
