package com.velvarix.npc;

import com.velvarix.VelvaRix;
import com.velvarix.data.VelvaRixData;
import com.velvarix.entity.tide.IslanderEntity;
import com.velvarix.location.FishingLocation;
import com.velvarix.location.KitSpots;
import com.velvarix.location.LocationManager;
import com.velvarix.location.Shards;
import com.velvarix.location.SpawnBoards;
import com.velvarix.location.SpawnScan;
import com.velvarix.location.SpawnZone;
import com.velvarix.registry.FCEntities;
import com.velvarix.saga.Exploration;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Keeps the story islanders standing where players find them: the harbour
 * inhabitants around the arrival point, the zone inhabitants by their island's
 * camp or shrine, yard, shore or altar.
 *
 * <p>A check runs every thirty seconds and places whoever is missing: in the harbour
 * while someone is there, and on the islands players are in. The harbour is also
 * checked a second after a player logs in there or arrives there.
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class HeartPlacer {

    /**
     * Where one story islander lives.
     *
     * @param zone  {@code "harbour"}, or the path of the zone whose island it stands on
     * @param near  the exploration spot kind it stands by, or {@code null} for the zone's usual spots
     * @param salt  spreads the probed spots so two inhabitants never share one exactly
     */
    private record Plan(Heart.Who who, String zone, Exploration.Kind near, int salt) {
        /**
         * Compares by equals, so any plan whose zone is the text "harbour" counts as a harbour
         * inhabitant, not only those built from the constant.
         */
        boolean harbour() {
            return HARBOUR.equals(zone);
        }
    }

    /** the zone name that marks a harbour inhabitant */
    private static final String HARBOUR = "harbour";

    /**
     * Order matters: placeAll and where report in this order, and the harbour entries come first
     * so they are placed before the islands. Salts on the islands start at 1 and only need to
     * differ within one zone.
     */
    private static final List<Plan> PLANS = List.of(
            // the harbour inhabitants
            new Plan(Heart.Who.TIM, HARBOUR, null, 0),
            new Plan(Heart.Who.HELGA, HARBOUR, null, 1),
            new Plan(Heart.Who.MARTA, HARBOUR, null, 2),
            new Plan(Heart.Who.BORN, HARBOUR, null, 3),
            new Plan(Heart.Who.FINEAS, HARBOUR, null, 4),
            new Plan(Heart.Who.CORVUS, HARBOUR, null, 5),
            // then the island inhabitants
            new Plan(Heart.Who.ADELLA, "coral_shelf", null, 1),
            new Plan(Heart.Who.GREG, "coral_shelf", Exploration.Kind.CAMP, 2),
            new Plan(Heart.Who.HANK, "drowned_ruins", null, 3),
            new Plan(Heart.Who.ILYA, "frozen_straits", null, 4),
            new Plan(Heart.Who.NAYA, "frozen_straits", Exploration.Kind.SHRINE, 5),
            new Plan(Heart.Who.SAM, "emberflow_vents", null, 6),
            new Plan(Heart.Who.TIEL, "the_first_deep", Exploration.Kind.SHRINE, 7),
            new Plan(Heart.Who.LOUISA, "kelp_reef", null, 8),
            new Plan(Heart.Who.PIP, "storm_banks", null, 9),
            new Plan(Heart.Who.ORDAN, "void_trench", Exploration.Kind.SHRINE, 10));

    /** how often missing story islanders are looked for, game ticks */
    private static final int CHECK_TICKS = 600;

    /** a player within this many blocks of a zone's anchor counts as near it */
    private static final double NEAR = 160;

    /** a scheduled harbour check at this server tick, or 0 for none */
    private static int harbourAt;

    /** the harbour layout version; a registry saved under an older one is re-settled */
    private static final int LAYOUT = 3;

    private HeartPlacer() {
    }

    /** A registry entry of a placed story islander, with the entity's id. */
    private record Standing(UUID id, NpcRegistry.Entry entry) {
    }

    /**
     * Whether a listed islander has gone missing: their chunk and its entities are
     * loaded, yet neither their entity nor another islander with their story is near.
     * A missing one is dropped from the registry so they can be placed again.
     */
    private static boolean lost(MinecraftServer server, Standing st) {
        // An entry whose dimension is not loaded is never called lost, so it keeps its registry
        // place until that level exists again.
        ServerLevel level = server.m_129880_(st.entry().dimension());
        if (level == null) {
            return false;
        }
        BlockPos pos = st.entry().pos();
        // Only judged when the chunk and its entities are loaded. Otherwise an entity that simply
        // is not in memory would look missing and be placed twice.
        if (!level.m_46749_(pos) || !level.m_143319_(ChunkPos.m_151388_(pos))) {
            return false;
        }
        // The listed entity itself is present, so nothing is missing.
        if (level.m_8791_(st.id()) != null) {
            return false;
        }
        // Any islander within 96 blocks carrying the same story counts, so a copy that took a new
        // id still holds the place.
        String tag = st.entry().script().m_128461_("Story");
        for (IslanderEntity other : level.m_45976_(IslanderEntity.class,
                new AABB(pos).m_82400_(96))) {
            if (other.script() != null && tag.equals(other.script().story)) {
                return false;
            }
        }
        NpcRegistry registry = NpcRegistry.get(server);
        // The entry is dropped here, before the caller places a new one, so the next lookup does
        // not find the stale id.
        registry.entries().remove(st.id());
        registry.m_77762_();
        VelvaRix.LOGGER.warn("[VelvaRix] story islander {} was listed at {} but is gone; placing them again",
                tag, pos);
        return true;
    }

    /**
     * The registry entry of a story islander, wherever they stand.
     */
    private static Standing standing(MinecraftServer server, Heart.Who who) {
        // Returns the first match in whatever order the registry map iterates. If duplicates were
        // registered, which one is found is not fixed.
        String tag = "heart:" + who.id();
        for (Map.Entry<UUID, NpcRegistry.Entry> e : NpcRegistry.get(server).entries().entrySet()) {
            if (tag.equals(e.getValue().script().m_128461_("Story"))) {
                return new Standing(e.getKey(), e.getValue());
            }
        }
        return null;
    }

    /**
     * The registry entry of a zone inhabitant standing in the ocean on the same shard
     * as this location.
     */
    private static Standing standing(MinecraftServer server, Heart.Who who,
                                     FishingLocation location) {
        String tag = "heart:" + who.id();
        // Matches the shard by the entry's z coordinate, so the same inhabitant can stand once on
        // every shard copy of a zone.
        int shard = Shards.shardOf(location.id());
        for (Map.Entry<UUID, NpcRegistry.Entry> e : NpcRegistry.get(server).entries().entrySet()) {
            NpcRegistry.Entry entry = e.getValue();
            if (!tag.equals(entry.script().m_128461_("Story"))) {
                continue;
            }
            // Entries in the harbour or any other dimension never satisfy an island lookup.
            if (!entry.dimension().equals(LocationManager.OCEAN)) {
                continue;
            }
            if (Shards.of(entry.pos().m_123343_()) != shard) {
                continue;
            }
            return new Standing(e.getKey(), entry);
        }
        return null;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per tick, after the world has ticked.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = event.getServer();
        if (server == null) {
            return;
        }

        // The scheduled harbour check fires even when no one is there any more. inHarbour does not
        // check for players.
        if (harbourAt > 0 && server.m_129921_() >= harbourAt) {
            harbourAt = 0;
            inHarbour(SpawnZone.level(server));
        }

        // Offset 17 spreads this work away from other checks that run on tick multiples of 600.
        // With a 600 tick period that is every thirty seconds, at ticks 17, 617, 1217 and so on.
        if (server.m_129921_() % CHECK_TICKS != 17) {
            return;
        }
        ServerLevel ocean = LocationManager.oceanLevel(server);
        ServerLevel harbour = SpawnZone.level(server);

        // Harbour inhabitants placed under an older layout are moved once.
        if (harbour != null && !harbour.m_6907_().isEmpty()) {
            relayout(server, harbour);
        }

        // The harbour, while someone is there.
        for (Plan plan : PLANS) {
            if (!plan.harbour()) {
                continue;
            }
            // Looks the inhabitant up in any dimension, so one who was moved elsewhere with the
            // move command is not placed again here.
            Standing st = standing(server, plan.who());
            if (st != null && !lost(server, st)) {
                continue;
            }
            // Lost entries are still cleared while the harbour is empty. Only the placing waits
            // for a player.
            if (harbour == null || harbour.m_6907_().isEmpty()) {
                continue;
            }
            BlockPos at = harbourSpot(harbour, plan);
            if (at != null) {
                spawn(harbour, at, plan, faceHarbour(harbour), null);
            }
        }

        // And the named islands, only those a player is in.
        if (ocean != null && !ocean.m_6907_().isEmpty()) {
            Set<ResourceLocation> seen = new HashSet<>();
            for (ServerPlayer player : ocean.m_6907_()) {
                FishingLocation location = LocationManager.locationAt(ocean, player.m_20183_());
                // Each location is handled once per check, however many players share it.
                if (location == null || !seen.add(location.id())) {
                    continue;
                }
                // An island that still has to be built has no ground to stand on, so its
                // inhabitants wait.
                if (LocationManager.needsBuildPublic(ocean, location)) {
                    continue;
                }
                // Shards.base strips the shard part, so every shard of a zone maps to the same
                // plan zone name.
                String zone = Shards.base(location.id()).m_135815_();
                for (Plan plan : PLANS) {
                    if (plan.harbour() || !plan.zone().equals(zone)) {
                        continue;
                    }
                    // Someone already standing on this shard stays; only a missing
                    // one is placed.
                    Standing st = standing(server, plan.who(), location);
                    if (st != null && !lost(server, st)) {
                        continue;
                    }
                    BlockPos at = spot(ocean, location, plan);
                    if (at != null) {
                        spawn(ocean, at, plan, faceShore(location), location);
                    }
                }
            }
        }
    }

    /**
     * Someone has just reached a zone, so its missing inhabitants are placed now
     * rather than at the next check.
     */
    public static void arriving(ServerLevel ocean, FishingLocation location) {
        // Unlike the regular check, a listed entry is trusted here without the lost test. A
        // vanished inhabitant waits for the thirty second check.
        if (ocean == null || location == null) {
            return;
        }
        MinecraftServer server = ocean.m_7654_();
        String zone = Shards.base(location.id()).m_135815_();
        for (Plan plan : PLANS) {
            if (plan.harbour() || !plan.zone().equals(zone)) {
                continue;
            }
            if (standing(server, plan.who(), location) != null) {
                continue;
            }
            BlockPos at = spot(ocean, location, plan);
            if (at != null) {
                spawn(ocean, at, plan, faceShore(location), location);
            }
        }
    }

    /** Harbour inhabitants face the arrival point. */
    private static BlockPos faceHarbour(ServerLevel harbour) {
        return SpawnZone.arrival(harbour);
    }

    /**
     * Places the missing harbour inhabitants right away.
     */
    public static void inHarbour(ServerLevel harbour) {
        if (harbour == null) {
            return;
        }
        MinecraftServer server = harbour.m_7654_();
        for (Plan plan : PLANS) {
            if (!plan.harbour()) {
                continue;
            }
            Standing st = standing(server, plan.who());
            if (st != null && !lost(server, st)) {
                continue;
            }
            BlockPos at = harbourSpot(harbour, plan);
            if (at != null) {
                spawn(harbour, at, plan, faceHarbour(harbour), null);
            }
        }
    }

    /** On login to the harbour its inhabitants are checked a second later. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player
                && SpawnZone.isSpawn(player.m_9236_())) {
            // The check runs 20 ticks, one second, later. A second login or arrival before then
            // moves the time forward rather than adding a second check.
            harbourAt = player.f_8924_.m_129921_() + 20;
        }
    }

    /**
     * On arriving in the harbour from another dimension its inhabitants are checked a
     * second later.
     */
    @SubscribeEvent
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player
                && SpawnZone.isSpawn(player.m_9236_())) {
            harbourAt = player.f_8924_.m_129921_() + 20;
        }
    }

    /**
     * A story islander joining a server level is equipped again for who they are.
     */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // The client copy of the entity is not equipped. Only the server does this.
        if (event.getLevel().m_5776_()) {
            return;
        }
        if (!(event.getEntity() instanceof IslanderEntity npc) || !Heart.isHeart(npc)) {
            return;
        }
        // An unknown story gives null, and the entity is then left as it is.
        Heart.Who who = Heart.Who.of(npc.script().story);
        if (who != null) {
            Heart.equip(npc, who);
        }
    }

    /**
     * Uses the horizontal distance at the player's own height, compared squared against 160
     * squared, that is 25600. This repeats the value of NEAR instead of using it.
     */
    private static boolean someoneNear(ServerLevel ocean, FishingLocation location) {
        BlockPos anchor = location.anchor();
        for (ServerPlayer player : ocean.m_6907_()) {
            if (player.m_20275_(anchor.m_123341_(), player.m_20186_(), anchor.m_123343_()) < 160.0 * 160.0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Puts the whole story cast in their places: the harbour inhabitants around the
     * arrival point, each zone's named folk on their island. Anyone already placed is
     * left exactly where they stand; only the missing are put down, so the command is
     * safe to run twice. {@code replace} first removes the lot and places them again.
     */
    public static int placeAll(CommandSourceStack source, boolean replace) {
        MinecraftServer server = source.m_81377_();
        ServerLevel ocean = LocationManager.oceanLevel(server);
        ServerLevel harbour = SpawnZone.level(server);

        // With replace, every inhabitant is removed first, so the already-standing count below
        // then comes out as zero.
        int removed = replace ? removeAll(server, null) : 0;
        int done = 0;
        int already = 0;
        List<Component> lines = new ArrayList<>();
        for (Plan plan : PLANS) {
            // Island inhabitants are found only on the shard of the zone's base location, so
            // copies on other shards are not counted as already standing.
            Standing was = plan.harbour() ? standing(server, plan.who())
                    : ocean == null ? null
                    : VelvaRixData.location(VelvaRix.id(plan.zone()))
                            .map(l -> standing(server, plan.who(), l))
                            .orElse(null);
            if (was != null) {
                already++;
                lines.add(line(plan, "уже стоит", ChatFormatting.GRAY,
                        was.entry().dimension(), was.entry().pos()));
                continue;
            }
            ServerLevel level;
            BlockPos at;
            if (plan.harbour()) {
                level = harbour;
                if (level == null) {
                    lines.add(line(plan, "нет мира гавани", ChatFormatting.RED, null, null));
                    continue;
                }
                at = harbourSpot(level, plan);
                // Turned to the arrival point, as in the regular check.
                if (at != null) {
                    spawn(level, at, plan, faceHarbour(level), null);
                }
            } else {
                level = ocean;
                String fish = plan.zone();
                FishingLocation location = ocean == null ? null
                        : VelvaRixData.location(VelvaRix.id(fish)).orElse(null);
                if (location == null) {
                    lines.add(line(plan, "нет локации " + plan.zone(), ChatFormatting.RED, null, null));
                    continue;
                }
                // They stand on the ground; the island is built now, if it has not been.
                LocationManager.ensureBuilt(ocean, location);
                at = spot(ocean, location, plan);
                // Turned to the shore, as in the regular check.
                if (at != null) {
                    spawn(ocean, at, plan, faceShore(location), location);
                }
            }
            if (at == null) {
                // This covers both a failed probe and a spawn that went ahead at a spot yet did
                // not add an entity. The line counts only the spot.
                lines.add(line(plan, "не нашлось ровного места, поставь вручную: /fc admin npcs heart "
                        + plan.who().id(), ChatFormatting.RED, null, null));
                continue;
            }
            done++;
            lines.add(line(plan, "поставлен", ChatFormatting.GREEN, level.m_46472_(), at));
        }

        // Copied into final locals so the message lambda can capture them.
        int count = done;
        int standing = already;
        int gone = removed;
        source.m_288197_(() -> Component.m_237113_("Сюжетные жители: поставлено " + count
                + ", уже стояли " + standing
                + (replace ? ", убрано старых " + gone : "")
                + ". Всего " + PLANS.size() + ".").m_130940_(ChatFormatting.GREEN), true);
        for (Component l : lines) {
            source.m_288197_(() -> l, false);
        }
        // This is the number of inhabitants standing after the command, placed plus already
        // standing.
        return count + standing;
    }

    /**
     * Reports where every story islander is standing, each with a clickable [tp]
     * chip that runs the dimension-aware teleport, or a note for those not placed yet.
     */
    public static int where(CommandSourceStack source) {
        MinecraftServer server = source.m_81377_();
        int found = 0;
        List<Component> lines = new ArrayList<>();
        for (Plan plan : PLANS) {
            // Looks across all dimensions and shards, so an island inhabitant standing on any
            // shard is reported, but only the first one found.
            Standing s = standing(server, plan.who());
            if (s == null) {
                lines.add(line(plan,
                        plan.harbour() ? "ещё не поставлен (появится, когда игрок будет в гавани)"
                                : "ещё не поставлен (появится, когда игрок подплывёт к острову)",
                        ChatFormatting.GOLD, null, null));
                continue;
            }
            found++;
            lines.add(line(plan, "стоит", ChatFormatting.GREEN,
                    s.entry().dimension(), s.entry().pos()));
        }
        int n = found;
        source.m_288197_(() -> Component.m_237113_("Сюжетные жители: стоят "
                + n + " из " + PLANS.size() + ". Нажми [тп], чтобы перенестись.").m_130940_(ChatFormatting.AQUA), false);
        for (Component l : lines) {
            source.m_288197_(() -> l, false);
        }
        return n;
    }

    /**
     * Removes one inhabitant wherever they stand and places them again at the
     * admin's feet.
     */
    public static boolean move(ServerPlayer admin, Heart.Who who) {
        // Removing first keeps at most one registry entry for this story before the new one is
        // spawned. Whether spawnHeart registers it is up to NpcScripts.
        removeAll(admin.f_8924_, who);
        NpcScripts.spawnHeart(admin, admin.m_20183_(), who);
        return true;
    }

    private static Component line(Plan plan, String status, ChatFormatting colour,
                                  ResourceKey<Level> dim,
                                  BlockPos pos) {
        String place = plan.harbour() ? "гавань" : plan.zone();
        MutableComponent out = Component.m_237113_(" " + plan.who().displayName())
                .m_130940_(ChatFormatting.WHITE)
                .m_7220_(Component.m_237113_(" (" + place + "): ").m_130940_(ChatFormatting.DARK_GRAY))
                .m_7220_(Component.m_237113_(status).m_130940_(colour));
        if (dim != null && pos != null) {
            String xyz = pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_();
            String tp = "/execute in " + dim.m_135782_() + " run tp @s " + xyz;
            out.m_7220_(Component.m_237113_(", " + xyz + " ").m_130940_(ChatFormatting.GRAY))
                    .m_7220_(Component.m_237113_("[тп]").m_130938_(style -> style
                            .m_131140_(ChatFormatting.AQUA)
                            .m_131142_(new ClickEvent(
                                    ClickEvent.Action.RUN_COMMAND, tp))
                            .m_131144_(new HoverEvent(
                                    HoverEvent.Action.f_130831_,
                                    Component.m_237113_(tp)))));
        }
        return out;
    }

    /** Removes every story islander, or only one, from the world and the registry. */
    private static int removeAll(MinecraftServer server, Heart.Who only) {
        NpcRegistry registry = NpcRegistry.get(server);
        int removed = 0;
        // Iterates over a copy because entries are removed from the map inside the loop.
        for (Map.Entry<UUID, NpcRegistry.Entry> e : new ArrayList<>(registry.entries().entrySet())) {
            String story = e.getValue().script().m_128461_("Story");
            boolean ours = false;
            for (Plan plan : PLANS) {
                if (only != null && plan.who() != only) {
                    continue;
                }
                if (("heart:" + plan.who().id()).equals(story)) {
                    ours = true;
                }
            }
            if (!ours) {
                continue;
            }
            ServerLevel level = server.m_129880_(e.getValue().dimension());
            if (level != null) {
                // Loads the chunk so the entity can be found and discarded.
                BlockPos pos = e.getValue().pos();
                // Chunk coordinates are block coordinates shifted right by 4. For example, x 100
                // lands in chunk 6.
                level.m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
                // Entities load after their chunk. Until they are in memory the entry stays, so
                // the islander is not placed a second time beside the old one.
                if (!level.m_143319_(ChunkPos.m_151388_(pos))) {
                    continue;
                }
                if (level.m_8791_(e.getKey()) instanceof IslanderEntity npc) {
                    npc.m_146870_();
                }
            }
            // The registry entry is removed even when the entity was not found, so a stale listing
            // cannot block a new placement.
            registry.entries().remove(e.getKey());
            registry.m_77762_();
            removed++;
        }
        return removed;
    }

    /**
     * Once per layout version, harbour inhabitants without a saved spot who stand on
     * the arrival square (layouts before 2) or within seven blocks of a board are
     * removed, so the next check places them anew.
     */
    private static void relayout(MinecraftServer server, ServerLevel harbour) {
        NpcRegistry registry = NpcRegistry.get(server);
        if (registry.layout >= LAYOUT) {
            return;
        }
        BlockPos arrival = SpawnZone.arrival(harbour);
        int moved = 0;
        for (Plan plan : PLANS) {
            if (!plan.harbour()) {
                continue;
            }
            Standing s = standing(server, plan.who());
            // Only inhabitants standing in the harbour level itself are considered. Ones moved to
            // other dimensions stay where they are.
            if (s == null || !s.entry().dimension().equals(harbour.m_46472_())) {
                continue;
            }
            // A saved spot was chosen on purpose, so it is never moved by a layout change.
            if (SpawnNpcs.savedSpot("heart:" + plan.who().id()) != null) {
                continue;
            }
            // Squared distance: 400 is 20 blocks from the arrival point. The square rule applies
            // only to registries saved under layouts 0 or 1.
            boolean onSquare = s.entry().pos().m_123331_(arrival) <= 400 && registry.layout < 2;
            boolean atBoard = false;
            for (BlockPos board : SpawnBoards.spots(server)) {
                double dx = board.m_123341_() - s.entry().pos().m_123341_();
                double dz = board.m_123343_() - s.entry().pos().m_123343_();
                // Horizontal squared distance under 49, so closer than seven blocks to a board in
                // x and z.
                if (dx * dx + dz * dz < 49) {
                    atBoard = true;
                }
            }
            if (!onSquare && !atBoard) {
                continue;
            }
            removeAll(server, plan.who());
            moved++;
        }
        // The version is written even when nothing moved, so this pass runs at most once per saved
        // registry.
        registry.layout = LAYOUT;
        registry.m_77762_();
        if (moved > 0) {
            VelvaRix.LOGGER.info("[VelvaRix] {} harbour story islander(s) moved off the arrival square or away from the boards", moved);
        }
    }

    /**
     * Positions a new harbour spot keeps clear of: the harbour inhabitants already
     * standing, the arrival point and the places beside each board.
     */
    private static List<BlockPos> harbourTaken(ServerLevel level) {
        List<BlockPos> out = new ArrayList<>();
        for (Plan plan : PLANS) {
            if (!plan.harbour()) {
                continue;
            }
            Standing s = standing(level.m_7654_(), plan.who());
            if (s != null && s.entry().dimension().equals(level.m_46472_())) {
                out.add(s.entry().pos());
            }
        }
        // The arrival point stays free.
        out.add(SpawnZone.arrival(level));
        // two blocks below each board, and three to either side of that
        for (BlockPos board : SpawnBoards.spots(level.m_7654_())) {
            // Each board blocks three points two blocks below it: straight under, and three blocks
            // east and west of that.
            out.add(board.m_6625_(2));
            out.add(board.m_6625_(2).m_7918_(3, 0, 0));
            out.add(board.m_6625_(2).m_7918_(-3, 0, 0));
        }
        return out;
    }

    /**
     * Where a harbour inhabitant stands: their saved spot if there is one, else the
     * spot {@link HarbourSpots} picks, else the first free standable place on rings
     * around the arrival point.
     */
    private static BlockPos harbourSpot(ServerLevel level, Plan plan) {
        BlockPos saved = SpawnNpcs.savedSpot("heart:" + plan.who().id());
        if (saved != null) {
            // A saved spot is used as it is.
            level.m_46865_(saved);
            return saved;
        }
        BlockPos smart = HarbourSpots.spot(level, plan.who(), harbourTaken(level));
        if (smart != null) {
            return smart;
        }
        BlockPos base = SpawnZone.arrival(level);
        level.m_46865_(base);
        // Recomputed after HarbourSpots had its chance. Both lists come from the same registry and
        // boards.
        List<BlockPos> taken = harbourTaken(level);
        // Rings run at radii 12, 15 and so on up to 30, so at most 7 times 12 probes are tried.
        for (int r = 12; r <= 30; r += 3) {
            for (int k = 0; k < 12; k++) {
                // Twelve steps of pi/6 make a full circle. Stepping k by 5 visits every direction
                // once in a scattered order, because 5 and 12 share no factor. Salt times 2
                // rotates the starting direction for each inhabitant. For example, salt 1 starts
                // at 60 degrees.
                double angle = (plan.salt() * 2 + k * 5) * Math.PI / 6.0;
                BlockPos probe = base.m_7918_((int) Math.round(Math.cos(angle) * r), 0,
                        (int) Math.round(Math.sin(angle) * r));
                BlockPos feet = SpawnScan.standable(level, probe, 4, 6);
                // The spot must have ground, headroom, no fluid, and no islander within 2.5
                // blocks.
                if (feet == null || !SpawnScan.roomy(level, feet)
                        || !level.m_6425_(feet).m_76178_()
                        || !level.m_45976_(IslanderEntity.class, new AABB(feet).m_82400_(2.5)).isEmpty()) {
                    continue;
                }
                boolean crowded = false;
                for (BlockPos t : taken) {
                    // Squared distance under 64, so no closer than eight blocks to any taken
                    // position.
                    if (t.m_123331_(feet) < 64.0) {
                        crowded = true;
                    }
                }
                if (crowded) {
                    continue;
                }
                return feet;
            }
        }
        return null;
    }

    /**
     * A place to stand on the island: around the exploration spot of the plan's kind,
     * else the zone's yard, shore or altar, else above the altar ground.
     */
    private static BlockPos spot(ServerLevel level, FishingLocation location, Plan plan) {
        BlockPos base = null;
        if (plan.near() != null) {
            // Takes the first exploration spot of that kind. If the zone has none, the usual spots
            // are used.
            for (Exploration.Spot s : Exploration.get(level).spotsOf(location.id())) {
                if (s.kind() == plan.near()) {
                    base = s.pos();
                    break;
                }
            }
        }
        if (base == null) {
            KitSpots.Spots zone = KitSpots.zone(location);
            if (zone != null) {
                // Yard is preferred to shore, and shore to altar. The altar may itself be null,
                // which leads to the altar-ground fallback.
                base = zone.yard() != null ? zone.yard()
                        : zone.shore() != null ? zone.shore() : zone.altar();
            }
        }
        if (base == null) {
            base = LocationManager.altarGround(location).m_7494_();
        }
        level.m_46865_(base);
        // Rings at radii 3 to 7 with a step of pi/6. Salt only rotates the start, so two plans
        // with the same base and salts 12 apart would probe the same spots.
        for (int r = 3; r <= 7; r++) {
            for (int k = 0; k < 12; k++) {
                double angle = (k + plan.salt()) * Math.PI / 6.0;
                BlockPos probe = base.m_7918_((int) Math.round(Math.cos(angle) * r), 0,
                        (int) Math.round(Math.sin(angle) * r));
                BlockPos feet = SpawnScan.standable(level, probe, 4, 6);
                if (feet == null || !SpawnScan.roomy(level, feet)
                        || !level.m_6425_(feet).m_76178_()) {
                    continue;
                }
                return feet;
            }
        }
        // No dry place on the rings: the base itself, searched a little deeper.
        return SpawnScan.standable(level, base, 4, 8);
    }

    /** Zone inhabitants face the shore, or the anchor where the zone has none. */
    private static BlockPos faceShore(FishingLocation location) {
        KitSpots.Spots zone = KitSpots.zone(location);
        return zone != null && zone.shore() != null ? zone.shore() : location.anchor();
    }

    private static void spawn(ServerLevel level, BlockPos at, Plan plan, BlockPos look,
                              FishingLocation location) {
        IslanderEntity npc = FCEntities.ISLANDER.get().m_20615_(level);
        if (npc == null) {
            return;
        }
        // atan2 of dz and dx gives the angle from the spot to the target. Minecraft's yaw counts 0
        // as facing +z, hence minus 90 degrees. For example, a target due east gives 0 minus 90,
        // which is -90.
        float yaw = (float) (Mth.m_14136_(look.m_123343_() - at.m_123343_(),
                look.m_123341_() - at.m_123341_()) * (180.0 / Math.PI)) - 90.0F;
        // A harbour inhabitant with a saved facing keeps it.
        Float saved = location == null ? SpawnNpcs.savedYaw("heart:" + plan.who().id()) : null;
        if (saved != null) {
            yaw = saved;
        }
        npc.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, yaw, 0.0F);
        // Head and body are set to the same yaw so the islander does not turn its head on spawn.
        npc.m_5616_(yaw);
        npc.m_5618_(yaw);
        npc.setScript(Heart.preset(plan.who()));
        // Their post is where they were placed.
        npc.setPost(at);
        // Equip is called here and again by onJoin when the entity is added, which runs the same
        // equip for the same Who.
        Heart.equip(npc, plan.who());
        level.m_7967_(npc);
        VelvaRix.LOGGER.info("[VelvaRix] story islander {} placed on {} at {}",
                plan.who().id(), location == null ? HARBOUR : location.id().m_135815_(), at);
    }
}
