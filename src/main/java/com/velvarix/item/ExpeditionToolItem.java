package com.velvarix.item;

import com.velvarix.saga.Expedition;
import com.velvarix.sea.OpenSea;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/**
 * Expedition tool. The <b>trowel</b> digs at the clicked block for a find and
 * costs a use of durability when it finds something; other roles only show
 * their tooltip.
 */
public class ExpeditionToolItem extends Item {

    /**
     * Picks both the behaviour and the tooltip key "item.velvarix.tool.<role>.use".
     */
    private final String role; // e.g. "trowel"

    public ExpeditionToolItem(String role, Properties props) {
        super(props);
        this.role = role;
    }

    @Override
    public InteractionResult m_6225_(UseOnContext ctx) {
        if ("trowel".equals(role) && ctx.m_43723_() instanceof ServerPlayer player) {
            // Durability is only spent when the dig finds something; when the stack breaks, the
            // break is shown for the hand that held it.
            if (Expedition.dig(player, ctx.m_8083_())) {
                ctx.m_43722_().m_41622_(1, player, p -> p.m_21190_(ctx.m_43724_()));
                return InteractionResult.CONSUME;
            }
            // The "nothing here" notice only appears in the sea dimension; elsewhere the miss is
            // silent.
            if (player.m_9236_().m_46472_().equals(OpenSea.SEA)) {
                player.m_5661_(Component.m_237115_("expedition.velvarix.dig.nothing")
                        .m_130940_(ChatFormatting.GRAY), true);
            }
            // PASS lets the click fall through to normal block handling.
            return InteractionResult.PASS;
        }
        // on the client the trowel claims the click so the server gets to dig
        return "trowel".equals(role) && ctx.m_43725_().m_5776_() ? InteractionResult.SUCCESS
                : InteractionResult.PASS;
    }

    @Override
    public void m_7373_(ItemStack stack, Level level,
                                List<Component> lines, TooltipFlag flag) {
        lines.add(Component.m_237115_("item.velvarix.tool." + role + ".use")
                .m_130940_(ChatFormatting.GRAY));
    }
}
