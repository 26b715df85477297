package com.velvarix.npc;

import com.velvarix.VelvaRix;
import com.velvarix.entity.tide.IslanderEntity;
import com.velvarix.registry.FCEntities;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Remembers the quest villagers, where they stand and their script, so any
 * that are missing can be put back.
 */
public final class NpcRegistry extends SavedData {

    private static final String NAME = "velvarix_npcs";

    public record Entry(ResourceKey<Level> dimension, BlockPos pos, CompoundTag script) {}

    private final Map<UUID, Entry> entries = new LinkedHashMap<>();

    public int layout;
    public boolean peopleImported;

    public static NpcRegistry get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                NpcRegistry::load, NpcRegistry::new, NAME);
    }

    public Map<UUID, Entry> entries() {
        return entries;
    }

    /**
     * Does nothing without a server or a script, so a villager with no script is never saved.
     */
    public static void remember(IslanderEntity npc) {
        if (npc.m_20194_() == null || npc.script() == null) return;
        NpcRegistry data = get(npc.m_20194_());
        data.entries.put(npc.m_20148_(), new Entry(
                npc.m_9236_().m_46472_(), npc.post(), npc.script().write()));
        // Marks the data dirty so the change is written with the world.
        data.m_77762_();
    }

    public static void forget(IslanderEntity npc) {
        if (npc.m_20194_() == null) return;
        NpcRegistry data = get(npc.m_20194_());
        // Marks the data dirty only when something was actually removed.
        if (data.entries.remove(npc.m_20148_()) != null) data.m_77762_();
    }

    /**
     * Put back the remembered villagers who are not alive in their level,
     * loading their chunk first; one whose chunk's entities are not loaded yet is skipped.
     * Returns how many were added.
     */
    public static int restore(MinecraftServer server) {
        NpcRegistry data = get(server);
        int back = 0;
        // Loops over a copy, so the map can change while villagers are being spawned.
        for (var e : new LinkedHashMap<>(data.entries).entrySet()) {
            Entry entry = e.getValue();
            ServerLevel level = server.m_129880_(entry.dimension());
            if (level == null) continue;

            // Shifting the block position right by 4 gives the chunk coordinates; the chunk is
            // loaded first so its entities are asked for.
            level.m_6325_(entry.pos().m_123341_() >> 4, entry.pos().m_123343_() >> 4);
            // Entities load after their chunk. Until they are in memory the villager is not judged,
            // so a stored one is not replaced by a copy that then turns it away as a duplicate.
            if (!level.m_143319_(ChunkPos.m_151388_(entry.pos()))) continue;
            // Only a living islander counts as present; a dead one, or some other entity type with
            // the UUID, gets replaced.
            if (level.m_8791_(e.getKey()) instanceof IslanderEntity alive && alive.m_6084_()) continue;

            IslanderEntity npc = FCEntities.ISLANDER.get().m_20615_(level);
            if (npc == null) continue;
            // Reuse the stored UUID so the entry and the entity stay matched.
            npc.m_20084_(e.getKey());
            npc.m_7678_(entry.pos().m_123341_() + 0.5, entry.pos().m_123342_(), entry.pos().m_123343_() + 0.5, 0f, 0f);
            npc.setScript(NpcScript.read(entry.script()));
            npc.setPost(entry.pos());
            // The count includes only villagers the level actually accepted.
            if (level.m_7967_(npc)) back++;
        }
        if (back > 0) {
            VelvaRix.LOGGER.info("[VelvaRix] {} quest villager(s) restored", back);
        }
        return back;
    }

    public static NpcRegistry load(CompoundTag tag) {
        NpcRegistry data = new NpcRegistry();
        data.layout = tag.m_128451_("Layout");
        data.peopleImported = tag.m_128471_("PeopleImported");
        CompoundTag all = tag.m_128469_("Npcs");
        for (String key : all.m_128431_()) {
            try {
                CompoundTag t = all.m_128469_(key);
                // An invalid dimension id gives null and the entry is skipped. A bad UUID key
                // raises IllegalArgumentException and is skipped below.
                ResourceLocation dim = ResourceLocation.m_135820_(t.m_128461_("Dim"));
                if (dim == null) continue;
                data.entries.put(UUID.fromString(key), new Entry(
                        ResourceKey.m_135785_(Registries.f_256858_, dim),
                        BlockPos.m_122022_(t.m_128454_("Pos")),
                        t.m_128469_("Script")));
            } catch (IllegalArgumentException ignored) {
                // A damaged entry loses one villager, not the whole registry.
            }
        }
        return data;
    }

    /**
     * The keys written here must match the ones load() reads: Dim, Pos, Script, Layout and
     * PeopleImported.
     */
    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        CompoundTag all = new CompoundTag();
        entries.forEach((id, e) -> {
            CompoundTag t = new CompoundTag();
            t.m_128359_("Dim", e.dimension().m_135782_().toString());
            // The position is stored packed into one long and unpacked again with the same scheme
            // in load().
            t.m_128356_("Pos", e.pos().m_121878_());
            t.m_128365_("Script", e.script());
            all.m_128365_(id.toString(), t);
        });
        tag.m_128365_("Npcs", all);
        tag.m_128405_("Layout", layout);
        tag.m_128379_("PeopleImported", peopleImported);
        return tag;
    }
}
