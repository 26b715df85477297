package com.velvarix.combat;

import com.velvarix.entity.tide.TideWardenEntity;
import com.velvarix.entity.tide.TidespawnEntity;
import com.velvarix.location.FishingLocation;
import com.velvarix.location.LocationManager;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.items.ItemHandlerHelper;

/**
 * Tidespawn killed by a player on an isle can drop reinforced gear. On premium isles a warden always
 * gives a blade and may drop armour, while other tidespawn rarely drop armour; elsewhere only wardens on
 * high-hull isles may drop armour, graded by the isle's hull.
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class ReinforcedDrops {

    private ReinforcedDrops() {}

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Only tidespawn killed directly or indirectly by a server player count; kills outside any
        // isle drop nothing.
        if (!(event.getEntity() instanceof TidespawnEntity boss)) return;
        if (!(event.getSource().m_7639_() instanceof ServerPlayer player)) return;
        FishingLocation isle = LocationManager.locationAt(boss.m_9236_(), boss.m_20183_());
        if (isle == null) return;

        boolean warden = boss instanceof TideWardenEntity;
        RandomSource random = player.m_217043_();
        ItemStack drop = ItemStack.f_41583_;
        if (isle.premium()) {
            if (warden) {
                // On premium isles a warden always gives a blade, separately from the possible
                // armour roll below.
                give(player, Reinforced.blade(1));
                if (random.m_188501_() < 0.5f) drop = Reinforced.randomArmour(random, 1);
            } else if (random.m_188501_() < 0.02f) {
                drop = Reinforced.randomArmour(random, 1);
            }
        } else if (warden && isle.requiredHull() >= 7 && random.m_188501_() < 0.25f) {
            drop = Reinforced.randomArmour(random, isle.requiredHull() >= 8 ? 2 : 1);
        }
        // The empty stack means no roll succeeded.
        if (!drop.m_41619_()) give(player, drop);
    }

    private static void give(ServerPlayer player, ItemStack stack) {
        // Every drop is stamped before handing over, so the chat message names the stamped stack.
        Realm.stamp(stack, Realm.STORY);
        // Overflow that does not fit the inventory is dropped at the player.
        ItemHandlerHelper.giveItemToPlayer(player, stack);
        player.m_213846_(Component.m_237110_("reinforced.velvarix.dropped",
            stack.m_41786_()).m_130940_(ChatFormatting.GOLD));
    }

}
