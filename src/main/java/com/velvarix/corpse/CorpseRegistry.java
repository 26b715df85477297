/*
 * Keeps a saved copy of each corpse, keyed by entity UUID, in server saved data, so a vanished
 * corpse can be spawned again. Corpse code calls snapshot after a corpse spawns or changes and
 * forget when it goes, and both mark the data dirty. On login or a dimension change, remind sends
 * the player a mark for each of their own corpses in that dimension. Once every 100 server ticks,
 * the tick handler drops copies past their real-time deadline and respawns any loaded corpse that
 * is missing. Each copy carries a restore count.
 */
package com.velvarix.corpse;

import com.velvarix.VelvaRix;

import java.util.HashMap;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.fml.common.Mod;

/**
 * Keeps a saved copy of every corpse in the world in a {@link SavedData}.
 *
 * <p>Every 100 ticks it checks whether a corpse in a loaded chunk has vanished
 * and, if so, spawns it again from its saved copy, giving up after three
 * restores. Copies past their real-time deadline are dropped.
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class CorpseRegistry extends SavedData
{
    /**
     * Name under which this data is stored; get, and so every caller, shares the one instance
     * saved under it.
     */
    private static final String NAME = "velvarix_corpses";

    /**
     * Where a body is, and the whole saved corpse. The tag is enough to load
     * the corpse entity again.
     */
    private record Entry(ResourceKey<Level> dimension, CompoundTag body)
    {
    }

    /** Saved corpses by entity UUID. */
    private final java.util.Map<UUID, Entry> bodies = new HashMap<>();

    public static CorpseRegistry get(MinecraftServer server)
    {
        // Returns the stored instance, built with load from saved data the first time, or a new
        // empty one if none was saved.
        return server.m_129783_().m_8895_().m_164861_(CorpseRegistry::load, CorpseRegistry::new, NAME);
    }

    public static CorpseRegistry load(CompoundTag tag)
    {
        CorpseRegistry registry = new CorpseRegistry();

        ListTag list = tag.m_128437_("Bodies", 10);
        for (int i = 0; i < list.size(); i++)
        {
            CompoundTag element = list.m_128728_(i);
            ResourceLocation dim = ResourceLocation.m_135820_(element.m_128461_("Dim"));
            // An element whose dimension cannot be parsed or that has no Id is skipped rather than
            // failing the whole load.
            if (dim == null || !element.m_128403_("Id"))
            {
                continue;
            }
            registry.bodies.put(element.m_128342_("Id"),
                    new Entry(ResourceKey.m_135785_(Registries.f_256858_, dim), element.m_128469_("Body")));
        }
        return registry;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag)
    {
        ListTag list = new ListTag();
        // Each corpse becomes one compound with Id, Dim and Body, the same keys load reads back.
        this.bodies.forEach((id, entry) ->
        {
            CompoundTag element = new CompoundTag();
            element.m_128362_("Id", id);
            element.m_128359_("Dim", entry.dimension().m_135782_().toString());
            element.m_128365_("Body", entry.body());
            list.add(element);
        });
        tag.m_128365_("Bodies", list);
        return tag;
    }

    /** Keeps (or refreshes) a copy of a corpse. */
    static void snapshot(CorpseEntity corpse)
    {
        if (!(corpse.m_9236_() instanceof ServerLevel level))
        {
            return;
        }
        CorpseRegistry registry = CorpseRegistry.get(level.m_7654_());

        CompoundTag body = new CompoundTag();
        corpse.m_20240_(body);

        // The restore count survives a fresh snapshot.
        Entry old = registry.bodies.get(corpse.m_20148_());
        if (old != null)
        {
            // Carries the old restore count into the new tag, so a fresh snapshot never resets it
            // and the three-restore limit still holds.
            body.m_128405_("FcRestores", old.body().m_128451_("FcRestores"));
        }

        registry.bodies.put(corpse.m_20148_(), new Entry(level.m_46472_(), body));
        // Marks the data dirty so the change is written on the next save.
        registry.m_77762_();
    }

    /** Drops the saved copy of a corpse. */
    static void forget(CorpseEntity corpse)
    {
        if (!(corpse.m_9236_() instanceof ServerLevel level))
        {
            return;
        }
        CorpseRegistry registry = CorpseRegistry.get(level.m_7654_());
        // Marks the data dirty only when an entry was actually removed.
        if (registry.bodies.remove(corpse.m_20148_()) != null)
        {
            registry.m_77762_();
        }
    }

    /**
     * Sends the player the marks of their own corpses in the dimension they
     * arrive in.
     */
    @net.minecraftforge.eventbus.api.SubscribeEvent
    public static void onChangedWorld(net.minecraftforge.event.entity.player.PlayerEvent.PlayerChangedDimensionEvent event)
    {
        if (event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player)
        {
            remind(player);
        }
    }

    @net.minecraftforge.eventbus.api.SubscribeEvent
    public static void onLogin(net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent event)
    {
        if (event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player)
        {
            remind(player);
        }
    }

    /**
     * Sends a mark for each of the player's corpses in their current
     * dimension: where it lies and how many seconds it has left.
     */
    private static void remind(net.minecraft.server.level.ServerPlayer player)
    {
        CorpseRegistry registry = CorpseRegistry.get(player.f_8924_);
        for (Entry entry : registry.bodies.values())
        {
            CompoundTag body = entry.body();
            if (!entry.dimension().equals(player.m_9236_().m_46472_()))
            {
                continue;
            }
            // Skips corpses with no owner and corpses of other players.
            if (!body.m_128403_("Owner") || !body.m_128342_("Owner").equals(player.m_20148_()))
            {
                continue;
            }
            ListTag pos = body.m_128437_("Pos", 6);
            if (pos.size() < 3)
            {
                continue;
            }
            // Seconds left, from the tick gap: DiesAt 24000 and Lived 6000 give 18000 / 20 = 900;
            // a gap below 20 ticks is clamped to 20, giving 1.
            long left = Math.max(20L, body.m_128454_("DiesAt") - body.m_128454_("Lived")) / 20L;
            com.velvarix.net.FCNetwork.toPlayer(player, new com.velvarix.net.s2c.S2CCorpseMark(entry.dimension().m_135782_(),
                    pos.m_128772_(0), pos.m_128772_(1), pos.m_128772_(2), (int) left));
        }
    }

    @net.minecraftforge.eventbus.api.SubscribeEvent
    public static void onTick(net.minecraftforge.event.TickEvent.ServerTickEvent event)
    {
        if (event.phase != net.minecraftforge.event.TickEvent.Phase.END)
        {
            return;
        }
        MinecraftServer server = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
        // Runs at the end of ticks 41, 141, 241 and so on, so the scan happens once every 100
        // ticks.
        if (server == null || server.m_129921_() % 100 != 41)
        {
            return;
        }
        CorpseRegistry registry = CorpseRegistry.get(server);
        if (registry.bodies.isEmpty())
        {
            return;
        }
        long now = System.currentTimeMillis();
        // Loops over a copy of the entries because entries are removed from the map inside the
        // loop.
        for (java.util.Map.Entry<UUID, Entry> slot : java.util.List.copyOf(registry.bodies.entrySet()))
        {
            CompoundTag body = slot.getValue().body();

            // Past its real-time deadline: drop the copy.
            long deadline = body.m_128454_("DeadlineMs");
            // A deadline of zero means none is set, so the copy is kept until it is forgotten or
            // given up.
            if (deadline > 0L && now > deadline)
            {
                registry.bodies.remove(slot.getKey());
                registry.m_77762_();
                continue;
            }

            ServerLevel level = server.m_129880_(slot.getValue().dimension());
            // A dimension that is not loaded is skipped and checked again on a later pass.
            if (level == null)
            {
                continue;
            }
            ListTag pos = body.m_128437_("Pos", 6);
            if (pos.size() < 3)
            {
                continue;
            }
            BlockPos at = BlockPos.m_274561_(pos.m_128772_(0), pos.m_128772_(1), pos.m_128772_(2));

            // Only bodies in loaded chunks are checked.
            if (!level.m_143340_(at))
            {
                continue;
            }
            // No entity with this UUID in the level means the corpse vanished while its chunk was
            // loaded.
            if (level.m_8791_(slot.getKey()) == null)
            {
                int strikes = body.m_128451_("FcRestores");

                // Give up after three restores.
                if (strikes >= 3)
                {
                    VelvaRix.LOGGER.error("[VelvaRix] corpse at {} keeps disappearing - giving up after {} restores", at, strikes);
                    registry.bodies.remove(slot.getKey());
                    registry.m_77762_();
                    continue;
                }
                // The count is raised and saved before spawning, so a failed spawn still counts as
                // a restore.
                body.m_128405_("FcRestores", strikes + 1);
                registry.m_77762_();

                CorpseEntity corpse = new CorpseEntity(com.velvarix.registry.FCEntities.CORPSE.get(), level);
                // Loads the whole saved tag, including the UUID, so the next check finds the
                // restored corpse under the same key.
                corpse.m_20258_(body);
                // If adding fails, nothing is logged and the copy stays to be tried again on a
                // later pass.
                if (level.m_7967_(corpse))
                {
                    corpse.mark();
                    VelvaRix.LOGGER.warn("[VelvaRix] corpse of {} at {} was missing - restored from the backup with {} stacks",
                            corpse.ownerName(), at, corpse.stacks());
                }
            }
        }
    }
}
