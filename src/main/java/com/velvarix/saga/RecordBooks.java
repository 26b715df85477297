/*
 * Takes over right-clicks on one book item whose tag has the FcZone key: the event is cancelled
 * with SUCCESS so the default use is skipped, and on the client the stack opens in LoreBookScreen
 * as a record.
 */
package com.velvarix.saga;

import com.velvarix.client.screen.LoreBookScreen;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;

/**
 * Right-clicking a written book tagged with {@code FcZone} opens it as a record
 * screen instead of the normal book.
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class RecordBooks {

    private RecordBooks() {}

    @SubscribeEvent
    public static void onUse(PlayerInteractEvent.RightClickItem event) {
        ItemStack stack = event.getItemStack();
        // If any test fails (wrong item, no tag, or no FcZone key), the method returns and normal
        // handling goes ahead.
        if (!stack.m_150930_(Items.f_42615_) || stack.m_41783_() == null || !stack.m_41783_().m_128441_("FcZone")) {
            return;
        }

        // Cancelling happens before the side check, so both sides skip the default use.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);

        if (event.getLevel().m_5776_()) {
            // DistExecutor keeps the client-only screen class from loading on a dedicated server.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> LoreBookScreen.openRecord(stack));
        }
    }
}
