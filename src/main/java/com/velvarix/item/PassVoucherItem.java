/*
 * Creates and redeems vouchers whose kind (lite or full) and length in days sit under two NBT keys
 * written by of(). The lite() and days() helpers read those keys with defaults, and the name,
 * glow, tooltip and use all branch on them. On the server, using a voucher checks the database,
 * grants the matching pass for the stack's days, consumes one voucher, plays a sound and sends the
 * player the updated pass state through C2SFishPass.
 */
package com.velvarix.item;

import com.velvarix.Units;
import com.velvarix.net.c2s.C2SFishPass;
import com.velvarix.premium.FishPass;
import com.velvarix.registry.FCItems;
import com.velvarix.server.db.Database;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * A voucher that grants a FishPass, or a SlotPass when marked lite, for the
 * number of days stored on the stack. Redeeming needs the database to be open.
 */
public class PassVoucherItem extends Item {
    private static final String LITE = "VelvarixLite";
    private static final String DAYS = "VelvarixDays";

    public PassVoucherItem(Properties props) {
        super(props);
    }

    /**
     * Writes both keys, so a stack built here always has a tag. The days value is stored as given
     * and only raised to at least 1 when read.
     */
    public static ItemStack of(boolean lite, int days) {
        ItemStack stack = new ItemStack(FCItems.PASS_VOUCHER.get());
        stack.m_41784_().m_128379_(LITE, lite);
        stack.m_41784_().m_128405_(DAYS, days);
        return stack;
    }

    private static boolean lite(ItemStack stack) {
        // An untagged stack counts as a full voucher, not lite.
        return stack.m_41782_() && stack.m_41783_().m_128471_(LITE);
    }

    private static int days(ItemStack stack) {
        // An untagged stack counts as 30 days. For a tagged stack, a zero, negative or absent DAYS
        // reads as 1; for example, a stored -4 gives max(1, -4) = 1.
        return stack.m_41782_() ? Math.max(1, stack.m_41783_().m_128451_(DAYS)) : 30;
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        // The day count fills the translation's argument, and the name colour follows the same
        // lite check.
        return Component.m_237110_(lite(stack)
                ? "item.velvarix.pass_voucher.lite" : "item.velvarix.pass_voucher.full", days(stack))
                .m_130938_(s -> s.m_178520_(lite(stack) ? 0x6FD0DD : 0xE58CFF));
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        // Only full vouchers glow.
        return !lite(stack);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {
        lines.add(Component.m_237115_(lite(stack)
                ? "item.velvarix.pass_voucher.lite.tip" : "item.velvarix.pass_voucher.full.tip")
                .m_130940_(ChatFormatting.AQUA));
        lines.add(Component.m_237115_("item.velvarix.pass_voucher.use")
                .m_130940_(ChatFormatting.GRAY));
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // The client and non-server players pass without consuming anything.
        if (level.m_5776_() || !(player instanceof ServerPlayer sp)) {
            return InteractionResultHolder.m_19090_(stack);
        }
        // Checked before any grant, so with the database closed the use fails and the voucher is
        // kept.
        if (!Database.isOpen()) {
            sp.m_5661_(Component.m_237115_("message.velvarix.fishpass_offline")
                    .m_130940_(ChatFormatting.RED), true);
            return InteractionResultHolder.m_19100_(stack);
        }
        int days = days(stack);
        if (lite(stack)) {
            FishPass.grantSlot(sp.m_20148_(), days, "voucher", 0L);
            sp.m_213846_(Component.m_237110_("message.velvarix.slotpass_bought", Units.count(days, "day"))
                    .m_130940_(ChatFormatting.LIGHT_PURPLE));
        } else {
            FishPass.grant(sp.m_20148_(), days, "voucher");
            sp.m_213846_(Component.m_237110_("message.velvarix.fishpass_bought", Units.count(days, "day"))
                    .m_130940_(ChatFormatting.LIGHT_PURPLE));
        }
        // One voucher is removed only after the pass was granted and the message sent.
        stack.m_41774_(1);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_12275_, SoundSource.PLAYERS, 0.7f, 1.3f);
        // Sends the refreshed pass state to the redeeming player.
        C2SFishPass.send(sp);
        return InteractionResultHolder.m_19096_(stack);
    }
}
