package com.velvarix.combat;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Armour takes only part of the wear a hit deals it.
 *
 * <p>Each piece's damage is recorded before the hit; once vanilla has worn the
 * armour, only {@link #KEEP} of the new wear is kept, with the fractional point
 * decided by chance per piece.
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class ArmorWear {
  private ArmorWear() {}

  /** Share of a hit's wear that each armour piece actually keeps. */
  public static final float KEEP = .4f;

  /**
   * Order matches the indexes of the before array; onHurt and onDamage must walk the same order.
   */
  private static final EquipmentSlot[] ARMOUR = {
    EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
  };

  /** Damage of each piece before the hit lands, keyed by the player's id. */
  private static final Map<UUID, int[]> BEFORE = new HashMap<>();

  /**
   * Lowest priority runs after other hurt handlers, so a cancel made by any of them is seen on the
   * next lines.
   */
  @SubscribeEvent(priority = EventPriority.LOWEST)
  public static void onHurt(LivingHurtEvent event) {
    if (!(event.getEntity() instanceof ServerPlayer player)) return;
    if (event.isCanceled()) return;
    int[] before = new int[ARMOUR.length];
    for (int i = 0; i < ARMOUR.length; i++) {
      ItemStack stack = player.m_6844_(ARMOUR[i]);
      // -1 marks a slot that cannot take wear, and onDamage skips it.
      before[i] = stack.m_41763_() ? stack.m_41773_() : -1;
    }
    BEFORE.put(player.m_20148_(), before);
  }

  /**
   * Highest priority lets this run first in the damage event, reading the wear the hurt step just
   * applied.
   */
  @SubscribeEvent(priority = EventPriority.HIGHEST)
  public static void onDamage(LivingDamageEvent event) {
    if (!(event.getEntity() instanceof ServerPlayer player)) return;
    // Removing rather than reading ensures each recorded snapshot is applied to one hit only.
    int[] before = BEFORE.remove(player.m_20148_());
    if (before == null) return; // nothing recorded on hurt: leave vanilla be
    for (int i = 0; i < ARMOUR.length; i++) {
      if (before[i] < 0) continue;
      ItemStack stack = player.m_6844_(ARMOUR[i]);
      if (!stack.m_41763_() || stack.m_41619_()) continue;
      // The hit wore it this much; keep only the share given by KEEP.
      int taken = stack.m_41773_() - before[i];
      if (taken <= 0) continue;
      // Example: 3 points of wear gives 1.2, so 1 point is kept and a 20% roll keeps a second. 5
      // points gives exactly 2 with no roll.
      float keep = taken * KEEP;
      int whole = (int) keep;
      if (player.m_217043_().m_188501_() < keep - whole) whole++;
      // Sets the damage back to the snapshot plus the kept share, undoing the rest of this hit's
      // wear.
      stack.m_41721_(before[i] + whole);
    }
  }
}
