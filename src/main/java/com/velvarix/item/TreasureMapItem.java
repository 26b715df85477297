/*
 * Treasure maps keep a sea spot ordinal, a target X and Z, and a hint word in the stack's tag.
 * make writes these values, and target and spot read them back. Using a map that has both a target
 * and a spot pins the target on the client's course display, while the server shows a confirmation
 * message. The tooltip names the spot, the hint and how to use the map, and every map shows the
 * enchantment glint.
 */
package com.velvarix.item;

import com.velvarix.client.CourseTarget;
import com.velvarix.registry.FCItems;
import com.velvarix.sea.SeaSpot;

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
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

/**
 * The treasure map. It carries a sea spot, a target position and a hint in
 * NBT; using it pins the target on the client's course display.
 */
public class TreasureMapItem extends Item {

    public TreasureMapItem(Properties props) {
        super(props);
    }

    public static ItemStack make(SeaSpot spot, int x, int z, String hintDir) {
        ItemStack stack = new ItemStack(FCItems.TREASURE_MAP.get());
        CompoundTag tag = stack.m_41784_();
        // The spot is stored by ordinal, so the order of the SeaSpot constants decides which spot
        // an existing map points to.
        tag.m_128405_("Spot", spot.ordinal());
        tag.m_128405_("X", x);
        tag.m_128405_("Z", z);
        tag.m_128359_("Hint", hintDir);
        return stack;
    }

    public static int[] target(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // Only X is checked here, so a tag lacking Z would read Z as 0.
        if (tag == null || !tag.m_128441_("X")) return null;
        return new int[]{tag.m_128451_("X"), tag.m_128451_("Z")};
    }

    public static SeaSpot spot(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag == null ? null : SeaSpot.byOrdinal(tag.m_128451_("Spot"));
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        int[] xz = target(stack);
        SeaSpot spot = spot(stack);
        // A map missing either its target or its spot does nothing and passes the use on.
        if (xz == null || spot == null) return InteractionResultHolder.m_19098_(stack);

        if (level.m_5776_()) {
            // DistExecutor runs the pin only on the client, so the server never loads the
            // client-only class. The pin sits at the block centre at y 63: a target of X 100, Z
            // -40 pins (100.5, 63, -39.5).
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> CourseTarget.pinAtSea(
                    Component.m_237110_("item.velvarix.treasure_map.pin",
                            Component.m_237115_(spot.nameKey())),
                    new Vec3(xz[0] + 0.5, 63, xz[1] + 0.5), 6.0));
        } else {
            player.m_5661_(Component.m_237110_("item.velvarix.treasure_map.pinned",
                    Component.m_237115_(spot.nameKey())).m_130940_(ChatFormatting.AQUA), true);
        }
        // Counts as success on the client and as consume on the server.
        return InteractionResultHolder.m_19092_(stack, level.m_5776_());
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        // Every map shows the glint, whatever its tag holds.
        return true;
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {
        SeaSpot spot = spot(stack);
        CompoundTag tag = stack.m_41783_();
        if (spot != null) {
            lines.add(Component.m_237110_("item.velvarix.treasure_map.isle",
                    Component.m_237115_(spot.nameKey())).m_130940_(ChatFormatting.AQUA));
            // The hint names the last part of the key; without a tag the
            // centre hint is shown.
            lines.add(Component.m_237115_("item.velvarix.treasure_map.hint."
                    + (tag == null ? "centre" : tag.m_128461_("Hint")))
                    .m_130940_(ChatFormatting.GRAY));
        }
        // The usage line appears even for maps with no readable spot.
        lines.add(Component.m_237115_("item.velvarix.treasure_map.how")
                .m_130940_(ChatFormatting.DARK_GRAY));
    }
}
