package com.velvarix.item;

import com.velvarix.client.ClientPacketHandler;
import com.velvarix.client.Tutorial;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

/** The angler's journal: using it opens the journal screen, as the journal key does. */
public class JournalItem extends Item {
    public JournalItem(Properties props) {
        super(props);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // The screen is client-side and reads the progress the client already holds.
        if (level.m_5776_()) {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                ClientPacketHandler.openJournal();
                // The tutorial step is marked after the screen is asked to open, and only on the
                // client that used the item.
                Tutorial.markJournalOpened();
            });
        }
        // The stack is handed back unchanged on both sides; using the journal consumes nothing.
        return InteractionResultHolder.m_19092_(stack, level.m_5776_());
    }
}
