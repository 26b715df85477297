package com.velvarix.client;

import com.velvarix.combat.GearGate;
import com.velvarix.combat.Loadouts;
import com.velvarix.combat.Realm;
import com.velvarix.ship.ShipUpgrade;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Labels gear with its realm, and reports the hull a locked piece of gear needs. */
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public final class RealmTooltip {

  private RealmTooltip() {}

  /** Gear above grade 1 that the player may not use names the hull class it needs. */
  @SubscribeEvent
  public static void onGateTooltip(ItemTooltipEvent event) {
    ItemStack stack = event.getItemStack();
    // Grade 1 gear is never gated, so it never gets a lock line.
    if (event.getEntity() == null || GearGate.grade(stack) <= 1) return;
    if (GearGate.allowed(ClientProgress.get(), stack)) return;
    // Index 1 puts the line straight after the item name, the first tooltip line; on an empty
    // tooltip min() gives 0 so add() stays in range.
    int at = Math.min(1, event.getToolTip().size());
    event.getToolTip().add(at, Component.m_237110_("gear.velvarix.locked_tip",
        Component.m_237115_(ShipUpgrade.hullClassKey(GearGate.hullFor(GearGate.grade(stack)))))
        .m_130940_(ChatFormatting.RED));
  }

  /**
   * Gear names its realm; other items the player carries say whether they are shared between
   * loadouts or common.
   */
  @SubscribeEvent
  public static void onTooltip(ItemTooltipEvent event) {
    ItemStack stack = event.getItemStack();
    Player player = event.getEntity();
    if (player == null || stack.m_41619_()) return;
    boolean own = false;
    // Compared by reference, not by content: only the exact stack object held in the main, armour
    // or offhand list counts as the player's own, so an equal copy elsewhere does not.
    for (ItemStack s : player.m_150109_().f_35974_) if (s == stack) own = true;
    for (ItemStack s : player.m_150109_().f_35975_) if (s == stack) own = true;
    for (ItemStack s : player.m_150109_().f_35976_) if (s == stack) own = true;

    // Index 1 places the realm line under the item name; min() keeps it valid when the tooltip is
    // empty.
    int at = Math.min(1, event.getToolTip().size());
    if (Realm.isGear(stack)) {
      // Untagged gear only gets a realm line when it is in the player's own inventory.
      if (!Realm.tagged(stack) && !own) return;
      // Untagged gear in the player's inventory takes the realm of the loadout currently active.
      Realm realm = Realm.tagged(stack) ? Realm.of(stack) : ClientLoadouts.current();
      event.getToolTip().add(at, Component.m_237115_("realm.velvarix.tip_" + realm.id())
          .m_130940_(realm == Realm.SEA ? ChatFormatting.AQUA : ChatFormatting.GREEN));
      return;
    }
    // Non-gear items only get the shared or common line when the player holds that exact stack.
    if (!own) return;
    boolean shared = Loadouts.shared(stack);
    event.getToolTip().add(at, Component.m_237115_(
            shared ? "realm.velvarix.tip_shared" : "realm.velvarix.tip_common")
        .m_130940_(shared ? ChatFormatting.GOLD : ChatFormatting.DARK_GRAY));
  }
}
