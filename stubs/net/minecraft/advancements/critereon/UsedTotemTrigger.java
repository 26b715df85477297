// Stand-in for the host: the "used a totem" advancement trigger; counts each use per player.
package net.minecraft.advancements.critereon;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public class UsedTotemTrigger {
    private final Map<UUID, Integer> uses = new HashMap<>();

    /** trigger */
    public void m_74431_(ServerPlayer player, ItemStack totem) { uses.merge(player.m_20148_(), 1, Integer::sum); }
}
