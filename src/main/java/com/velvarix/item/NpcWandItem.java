/*
 * Lets NPC editors act on blocks on the server side. After the NpcScripts.mayEdit check, a use on
 * a block targets the position next to the clicked face and first offers it to
 * NpcScripts.finishMove. Only if that returns false does the wand spawn a new NPC there when
 * m_6144_ is true, or send a hint otherwise.
 */
package com.velvarix.item;

import com.velvarix.npc.NpcScripts;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;

/** The NPC wand: spawns scripted NPCs and finishes moving them. */
public class NpcWandItem extends Item {
    public NpcWandItem(Properties p) {
        super(p);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext ctx) {
        // Where f_46443_ is true the method returns SUCCESS before any check or action.
        if (ctx.m_43725_().f_46443_) {
            return InteractionResult.SUCCESS;
        }
        if (!(ctx.m_43723_() instanceof ServerPlayer player)) {
            return InteractionResult.PASS;
        }
        if (!NpcScripts.mayEdit(player)) {
            player.m_5661_(net.minecraft.network.chat.Component.m_237115_("npc.velvarix.no_rights")
                    .m_130940_(net.minecraft.ChatFormatting.RED), true);
            return InteractionResult.FAIL;
        }
        // The position is offset one block out from the clicked face, so the NPC lands beside the
        // clicked block, not inside it.
        BlockPos at = ctx.m_8083_().m_121945_(ctx.m_43719_());

        // Finish a pending NPC move, if there is one.
        if (NpcScripts.finishMove(player, at)) {
            // A pending move takes priority over spawning, even while sneaking.
            return InteractionResult.CONSUME;
        }
        if (!player.m_6144_()) {
            player.m_5661_(net.minecraft.network.chat.Component.m_237115_("npc.velvarix.place_hint")
                    .m_130940_(net.minecraft.ChatFormatting.GRAY), true);
            // Without m_6144_ nothing is spawned, and the hint path returns CONSUME, not FAIL.
            return InteractionResult.CONSUME;
        }
        NpcScripts.spawn(player, at);
        return InteractionResult.CONSUME;
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        // Always true, whatever the stack holds.
        return true;
    }

    @Override
    public void m_7373_(ItemStack stack, net.minecraft.world.level.Level level, java.util.List<net.minecraft.network.chat.Component> lines, TooltipFlag flag) {
        lines.add(net.minecraft.network.chat.Component.m_237115_("item.velvarix.npc_wand.tip").m_130940_(ChatFormatting.AQUA));
        lines.add(net.minecraft.network.chat.Component.m_237115_("item.velvarix.npc_wand.use").m_130940_(ChatFormatting.GRAY));
    }
}
