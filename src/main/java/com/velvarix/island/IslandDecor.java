/*
 * Keeps a per-owner tally of decor kinds placed on islands as world saved data, and turns that
 * tally into fishing bonuses and a client bitmask. Place and break events resolve the island owner
 * from the block position, then go through change, which updates the counts, marks the data for
 * saving and pushes a new mask to the owner if they are online. Login sends the mask again, so an
 * owner who was offline during a change still gets it. Creative-placed positions go into a
 * separate set instead, so breaking them later leaves the counts untouched.
 */
package com.velvarix.island;

import com.velvarix.block.DecorBlock;
import com.velvarix.location.LocationManager;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.s2c.S2CDecor;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Which island decor blocks add what to the owner's fishing. Placing a decor
 * block on an island counts it for the island's owner, breaking it removes it
 * again; creative-placed decor is tracked separately and never counts.
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public class IslandDecor extends SavedData {

    private static final String NAME = "velvarix_island_decor";

    /**
     * Each decor kind names one of these through its bonus() method, and bonus(...) sums per
     * category.
     */
    public enum Bonus { BITE, VALUE, LUCK, TRAP, TREASURE }

    /** Per island (owner uuid) per decor kind: how many placed. */
    private final Map<UUID, EnumMap<DecorBlock.Kind, Integer>> counts = new HashMap<>();
    /** Positions of creative-placed decor on islands; these grant no bonus. */
    private final Set<Long> free = new HashSet<>();

    /**
     * Stores the data in the islands level when that level exists, or else in the level the server
     * returns as a fallback. The data is loaded through load or created empty under NAME.
     */
    private static IslandDecor get(MinecraftServer server) {
        ServerLevel islands = server.m_129880_(LocationManager.ISLANDS);
        ServerLevel host = islands != null ? islands : server.m_129783_();
        return host.m_8895_().m_164861_(IslandDecor::load, IslandDecor::new, NAME);
    }

    public static boolean has(MinecraftServer server, UUID owner, DecorBlock.Kind kind) {
        EnumMap<DecorBlock.Kind, Integer> map = get(server).counts.get(owner);
        return map != null && map.getOrDefault(kind, 0) > 0;
    }

    /** Summed bonus of the decor on the player's own island. */
    public static float bonus(ServerPlayer player, Bonus bonus) {
        return bonus(player.f_8924_, player.m_20148_(), bonus);
    }
    /**
     * Only the kinds present count, and each adds its amount once no matter how many are placed. A
     * kind placed three times adds the same as a kind placed once.
     */
    public static float bonus(MinecraftServer server, UUID owner, Bonus bonus) {
        if (server == null || owner == null) return 0;
        EnumMap<DecorBlock.Kind, Integer> map = get(server).counts.get(owner);
        if (map == null) return 0;
        float sum = 0;
        for (Map.Entry<DecorBlock.Kind, Integer> entry : map.entrySet()) {
            if (entry.getValue() > 0 && entry.getKey().bonus() == bonus) sum += entry.getKey().amount();
        }
        return sum;
    }

    /**
     * Decor outside the islands dimension has no owner, so the event handlers treat it as a plain
     * block.
     */
    private static UUID ownerAt(ServerLevel level, BlockPos pos) {
        if (!level.m_46472_().equals(LocationManager.ISLANDS)) return null;
        return IslandManager.get(level).ownerAt(pos);
    }

    /**
     * Entries that reach zero or below are removed, so a present key always means at least one
     * placed. That keeps has, bonus and the mask in agreement.
     */
    private void change(MinecraftServer server, UUID owner, DecorBlock.Kind kind, int delta) {
        EnumMap<DecorBlock.Kind, Integer> map = counts.computeIfAbsent(owner,
                k -> new EnumMap<>(DecorBlock.Kind.class));
        map.merge(kind, delta, Integer::sum);
        if (map.get(kind) <= 0) map.remove(kind);
        m_77762_();
        // Offline owners get no packet here and rely on onLogin instead.
        ServerPlayer online = server.m_6846_().m_11259_(owner);
        if (online != null) send(online);
    }

    public static void send(ServerPlayer player) {
        EnumMap<DecorBlock.Kind, Integer> map = get(player.f_8924_).counts.get(player.m_20148_());
        long mask = 0;
        if (map != null) {
            // Sets bit n for the kind with ordinal n. For example, kinds at ordinals 0 and 2 give
            // mask 5.
            for (DecorBlock.Kind kind : map.keySet()) mask |= 1L << kind.ordinal();
        }
        FCNetwork.toPlayer(player, new S2CDecor(mask));
    }

    @SubscribeEvent
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getPlacedBlock().m_60734_() instanceof DecorBlock decor)) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        UUID owner = ownerAt(level, event.getPos());
        if (owner == null) return; // off an island: plain block
        // A creative placement records only the packed position and returns before change, so no
        // count rises and the owner gets no chat line.
        if (event.getEntity() instanceof Player placer && placer.m_150110_().f_35937_) {
            IslandDecor data = get(level.m_7654_());
            data.free.add(event.getPos().m_121878_());
            data.m_77762_();
            return;
        }
        get(level.m_7654_()).change(level.m_7654_(), owner, decor.kind(), 1);
        // The confirmation goes only to the owner placing on their own island. Others placing
        // there still raise the owner's counts silently.
        if (event.getEntity() instanceof ServerPlayer player && owner.equals(player.m_20148_())) {
            player.m_5661_(Component.m_237110_("decor.velvarix.placed",
                    Component.m_237115_("decor.velvarix.bonus." + decor.kind().id()))
                    .m_130940_(ChatFormatting.GREEN), true);
        }
    }

    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (!(event.getState().m_60734_() instanceof DecorBlock decor)) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        UUID owner = ownerAt(level, event.getPos());
        if (owner == null) return;
        IslandDecor data = get(level.m_7654_());
        // The free set is checked first, because a creative-placed block was never counted and
        // must not lower a real count. remove returns true only if the position was recorded.
        if (data.free.remove(event.getPos().m_121878_())) {
            data.m_77762_(); // creative-placed: never counted
            return;
        }
        data.change(level.m_7654_(), owner, decor.kind(), -1);
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) send(player);
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        counts.forEach((owner, map) -> {
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("Owner", owner);
            CompoundTag kinds = new CompoundTag();
            map.forEach((kind, n) -> kinds.m_128405_(kind.id(), n));
            entry.m_128365_("Kinds", kinds);
            list.add(entry);
        });
        tag.m_128365_("Islands", list);
        // Positions are saved as their packed long form with no level, which is enough because
        // only islands-level positions are ever added.
        tag.m_128388_("Free", free.stream().mapToLong(Long::longValue).toArray());
        return tag;
    }

    public static IslandDecor load(CompoundTag tag) {
        IslandDecor data = new IslandDecor();
        // Type 10 asks for compound entries, so entries of any other type are not read.
        ListTag list = tag.m_128437_("Islands", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            EnumMap<DecorBlock.Kind, Integer> map = new EnumMap<>(DecorBlock.Kind.class);
            CompoundTag kinds = entry.m_128469_("Kinds");
            for (DecorBlock.Kind kind : DecorBlock.Kind.values()) {
                // Only known kinds with a positive stored count are read back. Unknown ids and
                // zeros are skipped, which keeps the same invariant as change.
                if (kinds.m_128451_(kind.id()) > 0) map.put(kind, kinds.m_128451_(kind.id()));
            }
            data.counts.put(entry.m_128342_("Owner"), map);
        }
        for (long pos : tag.m_128467_("Free")) data.free.add(pos);
        return data;
    }
}
