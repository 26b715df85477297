/*
 * Blocks ranged attacks in the spawn dimension for players who are neither creative nor
 * spectators. Bows are stopped at the nock, a fixed set of throwable and ranged items is refused
 * on right-click, and any other player-owned projectile is cancelled as it joins the level. The
 * first two paths show the player a short action-bar notice and record it through Explain.
 */
package com.velvarix.location;

import com.velvarix.entity.FishingBobberEntity;
import com.velvarix.server.Explain;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.EggItem;
import net.minecraft.world.item.FireChargeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SnowballItem;
import net.minecraft.world.item.ThrowablePotionItem;
import net.minecraft.world.item.TridentItem;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.ArrowNockEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "velvarix")
public final class SpawnPeace {

    private SpawnPeace() {
    }

    private static boolean armed(Player player) {
        // Creative and spectator players are exempt from the item checks.
        return SpawnZone.isSpawn(player.m_9236_()) && !player.m_7500_() && !player.m_5833_();
    }

    private static void explain(Player player) {
        // Runs only on the server side, so the notice is sent and recorded once.
        if (player.m_9236_().m_5776_()) return;
        player.m_5661_(Component.m_237115_("message.velvarix.spawn_no_shooting").m_130940_(ChatFormatting.GRAY), true);
        Explain.record(player, Component.m_237115_("message.velvarix.spawn_no_shooting"));
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onNock(ArrowNockEvent event) {
        if (!armed(event.getEntity())) return;
        // Setting a failing action stops the bow from being drawn at all.
        event.setAction(InteractionResultHolder.m_19100_(event.getBow()));
        explain(event.getEntity());
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onUse(PlayerInteractEvent.RightClickItem event) {
        if (!armed(event.getEntity())) return;
        Item held = event.getItemStack().m_41720_();
        // Only these item kinds are refused; other right-click items pass through unchanged.
        boolean arsenal = held instanceof CrossbowItem
                || held instanceof TridentItem
                || held instanceof SnowballItem
                || held instanceof EggItem
                || held instanceof ThrowablePotionItem
                || held instanceof FireChargeItem;
        if (arsenal) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
            explain(event.getEntity());
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onJoin(EntityJoinLevelEvent event) {
        // The last line of defence, for shots from items not caught above, is applied on the
        // server side only.
        if (event.getLevel().m_5776_() || !SpawnZone.isSpawn(event.getLevel())) return;
        if (!(event.getEntity() instanceof Projectile shot)) return;
        // Fishing lines and firework rockets are always allowed, including rockets with no owner.
        if (shot instanceof FishingBobberEntity || shot instanceof FishingHook
                || shot instanceof FireworkRocketEntity) return;
        // Only projectiles owned by a non-creative player are cancelled. Projectiles with no
        // owner, or a non-player owner, still enter the level.
        if (shot.m_19749_() instanceof Player player && !player.m_7500_()) {
            event.setCanceled(true);
        }
    }
}
