package com.velvarix.combat;

import com.velvarix.server.Acts;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Which worn pieces are hidden: a four-bit mask, head, chest, legs, feet. */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class ArmorShow {
  /**
   * Keys the mask inside the player's persisted tag, so the same name must be used for reads and
   * writes.
   */
  private static final String KEY = "VelvarixArmorHide";

  private ArmorShow() {}

  /**
   * Creates the persisted sub-tag on first use, so callers always get a tag they can write into.
   */
  private static CompoundTag persisted(Player player) {
    CompoundTag root = player.getPersistentData();
    if (!root.m_128441_(Player.PERSISTED_NBT_TAG)) {
      root.m_128365_(Player.PERSISTED_NBT_TAG, new CompoundTag());
    }
    return root.m_128469_(Player.PERSISTED_NBT_TAG);
  }

  /** The hidden-piece mask. Unset (old saves) shows everything. */
  public static int mask(Player player) {
    // A missing key reads as zero, which hides nothing. The 0xF keeps only the four piece bits
    // even if a wider value was stored.
    return persisted(player).m_128451_(KEY) & 0xF;
  }

  /** Stores the player's mask and sends it back to them. */
  static void set(ServerPlayer player, int bits) {
    // Masks to four bits before storing, so a payload with stray high bits cannot set anything
    // beyond the four pieces.
    persisted(player).m_128405_(KEY, bits & 0xF);
    Acts.send(player, "armor_hide", tag(player));
  }

  private static CompoundTag tag(ServerPlayer player) {
    CompoundTag t = new CompoundTag();
    // Carries the player's id alongside the mask so the receiver knows whose pieces the mask
    // applies to.
    t.m_128362_("id", player.m_20148_());
    t.m_128405_("mask", mask(player));
    return t;
  }

  /** Sends the remembered mask to a player when they log in. */
  @SubscribeEvent
  public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
    if (event.getEntity() instanceof ServerPlayer player) {
      Acts.send(player, "armor_hide", tag(player));
    }
  }

  static {
    // Registers the handler when the class loads. Every incoming mask goes through set, which
    // clamps it and echoes the stored value back.
    Acts.on("armor_hide", (player, payload) -> set(player, payload.m_128451_("mask")));
  }
}
