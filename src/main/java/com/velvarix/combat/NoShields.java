package com.velvarix.combat;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.ShieldBlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * A player's shield does not block damage caused by another player, directly or through
 * a projectile.
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class NoShields {
    private NoShields() {
    }

    @SubscribeEvent
    public static void onBlock(ShieldBlockEvent event) {
        // Only a blocking player is affected; mobs with shields still block.
        if (!(event.getEntity() instanceof Player)) {
            return;
        }
        DamageSource source = event.getDamageSource();
        // Checks both the entity that caused the damage and the direct one, so a player's arrow is
        // treated like a player's hit.
        if (source.m_7639_() instanceof Player || source.m_7640_() instanceof Player) {
            event.setCanceled(true);
        }
    }

}
