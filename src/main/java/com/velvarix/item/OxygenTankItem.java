/*
 * Models a breathable-air tank whose fill, in seconds, is kept in the stack's "Oxygen" tag and
 * clamped to the item's capacity. The static oxygen, setOxygen and refill methods read and write
 * that tag, and the bar and tooltip overrides derive everything from oxygen(). Using a held tank
 * installs one tank into the worn chest item through Tanks, and the hand receives the tank that
 * was installed before. Eternal tanks (negative capacity) ignore writes and report
 * Integer.MAX_VALUE.
 */
package com.velvarix.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * A tank of breathable air, measured in seconds and stored in the stack's
 * {@code Oxygen} tag. A negative capacity makes the tank {@link #eternal}:
 * always full, no bar.
 *
 * <p>Right-clicking a held tank installs it into the chest item worn by the
 * player; the previously installed tank, if any, is handed back.
 */
public class OxygenTankItem extends Item {
    /**
     * Maximum fill in seconds. It is also the value reported for a stack with no Oxygen tag, so a
     * fresh tank reads as full.
     */
    private final int capacity; // seconds, or negative for eternal

    public OxygenTankItem(int capacity, Properties props) {
        super(props.m_41487_(1));
        this.capacity = capacity;
    }

    public int capacity() {
        return capacity;
    }

    public boolean eternal() {
        return capacity < 0;
    }

    /**
     * Returns 0 for any non-tank stack and Integer.MAX_VALUE for eternal tanks. Otherwise it
     * returns capacity when the tag is absent, or the stored value clamped to [0, capacity]: with
     * capacity 300, a stored 450 reads 300 and a stored -5 reads 0.
     */
    public static int oxygen(ItemStack stack) {
        if (!(stack.m_41720_() instanceof OxygenTankItem tank)) return 0;
        if (tank.eternal()) return Integer.MAX_VALUE;
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128441_("Oxygen")
                ? Mth.m_14045_(tag.m_128451_("Oxygen"), 0, tank.capacity) : tank.capacity;
    }

    public static void setOxygen(ItemStack stack, int seconds) {
        if (!(stack.m_41720_() instanceof OxygenTankItem tank) || tank.eternal()) return;
        // Clamps before writing, so setOxygen(stack, 1000) on a 300-second tank stores 300.
        stack.m_41784_().m_128405_("Oxygen", Mth.m_14045_(seconds, 0, tank.capacity));
    }

    /** Top the tank back up. True when there was something to pour. */
    public static boolean refill(ItemStack stack) {
        if (!(stack.m_41720_() instanceof OxygenTankItem tank) || tank.eternal()) return false;
        // A full tank, including an untagged one, reports false so the caller knows nothing was
        // poured.
        if (oxygen(stack) >= tank.capacity) return false;
        setOxygen(stack, tank.capacity);
        return true;
    }

    @Override
    public boolean m_142522_(ItemStack stack) {
        // Finite tanks show the bar only while below capacity.
        return !eternal() && oxygen(stack) < capacity;
    }

    @Override
    public int m_142158_(ItemStack stack) {
        // Scales the fill to 0..13. For example, 150 of 300 seconds gives round(6.5) = 7. Eternal
        // tanks short-circuit to 13 and never divide by their negative capacity.
        return eternal() ? 13 : Math.round(13 * (float) oxygen(stack) / capacity);
    }

    @Override
    public int m_142159_(ItemStack stack) {
        return 0x5FC8F0;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        ItemStack current = player.m_6844_(EquipmentSlot.CHEST);
        // If the worn chest item cannot hold a tank, the use passes and the held stack stays as it
        // is.
        if (!Tanks.holds(current)) return InteractionResultHolder.m_19098_(stack);
        // Only the server swaps tanks; the client skips to the plain success result at the end.
        if (!level.m_5776_()) {
            ItemStack old = Tanks.installed(current);
            Tanks.install(current, stack.m_255036_(1));
            player.m_5661_(Component.m_237115_("item.velvarix.oxygen_tank.installed")
                    .m_130940_(ChatFormatting.AQUA), true);
            player.m_6330_(Tanks.CLICK, SoundSource.PLAYERS, 0.8f, 1f);
            // The hand's stack is replaced by the previously installed tank, so the one tank taken
            // from it is not duplicated.
            return InteractionResultHolder.m_19096_(old);
        }
        return InteractionResultHolder.m_19090_(stack);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {
        if (eternal()) {
            lines.add(Component.m_237115_("item.velvarix.oxygen_tank.eternal")
                    .m_130940_(ChatFormatting.AQUA));
        } else {
            lines.add(Component.m_237110_("item.velvarix.oxygen_tank.left",
                    oxygen(stack), capacity).m_130940_(ChatFormatting.AQUA));
        }
        lines.add(Component.m_237115_("item.velvarix.oxygen_tank.how")
                .m_130940_(ChatFormatting.GRAY));
        if (!eternal()) {
            lines.add(Component.m_237115_("item.velvarix.oxygen_tank.refill")
                    .m_130940_(ChatFormatting.DARK_GRAY));
        }
    }
}
