/*
 * Using the held item opens one of two client screens: the travel screen when the client's own sea
 * state says it is at sea, the harbour screen otherwise. The stack is never changed, and the
 * server's pass does nothing but answer.
 */
package com.velvarix.item;

import com.velvarix.client.ClientPacketHandler;
import com.velvarix.client.ClientSea;
import com.velvarix.client.screen.TravelScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

/**
 * The harbour compass: using it does what the harbour key does — ashore it opens the harbour
 * screen, at sea the travel screen.
 */
public class CompassItem extends Item {
    public CompassItem(Properties props) {
        super(props);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (level.m_5776_()) {
            // The nested supplier is only resolved on the client, so Minecraft and the screen
            // classes never load on a dedicated server.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                if (ClientSea.atSea()) Minecraft.m_91087_().m_91152_(new TravelScreen());
                else ClientPacketHandler.openHarbour();
            });
        }
        // The result's type follows the side, with the same untouched stack.
        return InteractionResultHolder.m_19092_(stack, level.m_5776_());
    }
}
