package com.velvarix.client;

import com.velvarix.capability.PlayerProgress;
import com.velvarix.registry.FCItems;
import com.velvarix.saga.Repair;
import com.velvarix.ship.CaptainPath;
import com.velvarix.ship.ShipUpgrade;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The next thing worth saving towards — the pier repair, then the next hull — and how far off it
 * is.
 */
@OnlyIn(Dist.CLIENT)
public final class SavingGoal {

  /**
   * A target: the coins and salvage it needs, what the player has of each, and the key to show once
   * it is ready. Salvage counts only what is in the player's inventory.
   */
  public record Goal(Component label, long cost, long have, int salvage, int salvageHave, String readyKey) {
    /** Both coins and salvage are covered. */
    public boolean ready() {
      return have >= cost && salvageHave >= salvage;
    }
    public float progress() {
      // A zero or negative cost counts as complete; otherwise capped at 1 when the player has more
      // than needed.
      return cost <= 0 ? 1f : Math.min(1f, have / (float) cost);
    }
  }

  private SavingGoal() {}

  /** The next milestone to save for, or {@code null} when there is none. */
  public static Goal current() {
    PlayerProgress p = ClientProgress.get();
    // With no island there is no goal at all.
    if (!p.hasIsland()) return null;
    long coin = p.coins();
    int salvage = salvageInPack();

    // The pier repair always comes before any hull goal.
    if (!p.hasRepaired(Repair.PIER)) {
      return new Goal(Component.m_237115_("goal.velvarix.saving.pier"),
          Repair.PIER.coins(), coin, Repair.PIER.salvage(), salvage, "goal.velvarix.saving.ready_pier");
    }
    int hull = p.ship().tier(ShipUpgrade.HULL);
    // Hull tier 0 gives no goal, and neither does the top tier, since there is no next hull.
    if (hull >= 1 && hull < ShipUpgrade.HULL.maxTier()) {
      long cost = ShipUpgrade.HULL.costTo(hull);
      // Salvage is asked for the tier being bought, hull + 1, while the coin cost is looked up by
      // the current tier.
      int need = CaptainPath.salvageFor(hull + 1);
      return new Goal(Component.m_237110_("goal.velvarix.saving.hull",
              hull + 1, Component.m_237115_(ShipUpgrade.hullClassKey(hull + 1))),
          cost, coin, need, salvage, "goal.velvarix.saving.ready");
    }
    return null;
  }

  private static int salvageInPack() {
    LocalPlayer player = Minecraft.m_91087_().f_91074_;
    if (player == null) return 0;
    // Counts salvage anywhere in the player's inventory, not in storage elsewhere.
    return player.m_150109_().m_18947_(FCItems.SALVAGE.get());
  }
}
