/*
 * Blocks a server player's placement when the block directly beneath the new position, or the
 * block it was placed against, carries the tag that ice() tests, and tells the player in red;
 * Forge calls onPlace for each entity place event.
 */
package com.velvarix.location;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Players outside creative mode may not place blocks on or against ice. */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class IceRules {
    private IceRules() {}

    /**
     * Tag test on whatever block state stands at pos; onPlace uses it for the position below.
     */
    private static boolean ice(LevelAccessor level, BlockPos pos) {
        return level.m_8055_(pos).m_204336_(BlockTags.f_13047_);
    }

    @SubscribeEvent
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.m_7500_()) return;
        BlockPos placed = event.getPos();
        // Either contact is enough to refuse, so placing beside ice on a non-ice floor is still
        // stopped.
        if (!ice(event.getLevel(), placed.m_7495_()) && !event.getPlacedAgainst().m_204336_(BlockTags.f_13047_)) return;
        event.setCanceled(true);
        player.m_5661_(Component.m_237115_("message.velvarix.no_build_on_ice")
                .m_130940_(ChatFormatting.RED), true);
    }
}
