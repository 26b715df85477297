package com.velvarix.client;

import com.velvarix.inventory.Backpacks;
import com.velvarix.item.BackpackItem;
import com.velvarix.net.s2c.S2CBackpacks;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Backpack sizes of other players, as the server reported them. Our own size is
 * read locally, not from here.
 */
@OnlyIn(Dist.CLIENT)
public final class ClientBackpacks {
    /** Players without a backpack are absent from the map. */
    private static final Map<UUID, BackpackItem.Size> SIZES = new ConcurrentHashMap<>();

    private ClientBackpacks() {
    }

    public static void accept(S2CBackpacks packet) {
        // A replacing packet is a full snapshot; anyone missing from it loses their backpack.
        if (packet.replace()) SIZES.clear();
        packet.sizes().forEach((uuid, size) -> {
            // An ordinal with no matching size means no backpack, so the player is removed.
            BackpackItem.Size s = BackpackItem.Size.byOrdinal(size);
            if (s == null) SIZES.remove(uuid);
            else SIZES.put(uuid, s);
        });
    }

    /** Size to render this player's backpack at, or null for no backpack on their back. */
    public static BackpackItem.Size of(Player player) {
        Minecraft mc = Minecraft.m_91087_();
        // Our own backpack is read straight from the local player.
        if (player == mc.f_91074_) return Backpacks.size(player);
        return SIZES.get(player.m_20148_());
    }

    public static void clear() {
        SIZES.clear();
    }
}
