/*
 * Using the held item opens the tablet screen on the client only and hands back the stack as it
 * was.
 */
package com.velvarix.item;

import com.velvarix.client.ClientPacketHandler;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

/** The tablet: using it opens the tablet screen, which asks the server for its data as it opens. */
public class TabletItem extends Item {
    public TabletItem(Properties props) {
        super(props);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (level.m_5776_()) {
            // The method reference sits inside a supplier, so ClientPacketHandler is only loaded
            // when this runs on the client.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> ClientPacketHandler::openTablet);
        }
        // Neither side consumes the item.
        return InteractionResultHolder.m_19092_(stack, level.m_5776_());
    }
}
