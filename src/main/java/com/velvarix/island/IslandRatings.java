/*
 * Stores which players have liked each home owner's plot, as saved data in the islands level, and
 * registers the two commands that use it. /like finds the plot under the player through
 * IslandManager.ownerAt, toggles the player's vote in that owner's set, marks the data dirty and
 * messages the voter, plus the owner if they are online and the vote was added. /likes reads the
 * same map, drops empty sets, sorts by set size and prints at most ten rows. Votes are keyed by
 * owner UUID, not by grid index.
 */
package com.velvarix.island;

import com.velvarix.feed.FeedKind;
import com.velvarix.location.LocationManager;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Likes between players' homes. One vote per person per home, toggled.
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class IslandRatings extends SavedData {

    /**
     * Key under which the level's data storage saves this file, kept apart from IslandManager's
     * own key so the two records do not overwrite each other.
     */
    private static final String NAME = "velvarix_island_ratings";

    /** Which players have liked this plot's owner. */
    private final Map<UUID, Set<UUID>> votes = new HashMap<>();

    /**
     * Fetched from the islands level's data storage, which builds it with load when a saved file
     * exists and with the empty constructor otherwise.
     */
    public static IslandRatings get(MinecraftServer server) {
        ServerLevel level = LocationManager.islandLevel(server);
        return level.m_8895_().m_164861_(IslandRatings::load, IslandRatings::new, NAME);
    }

    /**
     * An owner nobody has voted for gets 0 without an entry being created, and so does one whose
     * likes were all withdrawn.
     */
    public int likes(UUID owner) {
        return votes.getOrDefault(owner, Set.of()).size();
    }

    /** Registers {@code /like} for the plot the player stands on and {@code /likes} for the board. */
    @SubscribeEvent
    public static void onCommands(RegisterCommandsEvent event) {
        // Not op-gated.
        event.getDispatcher().register(Commands.m_82127_("like").executes(ctx -> {
            ServerPlayer player = ctx.getSource().m_81375_();

            // The dimension is checked first, so grid positions from any other dimension never
            // reach ownerAt.
            if (!player.m_9236_().m_46472_().equals(LocationManager.ISLANDS)) {
                player.m_213846_(Component.m_237115_("rating.velvarix.not_island")
                        .m_130940_(ChatFormatting.GRAY));
                return 0;
            }

            IslandManager manager = IslandManager.get(player.m_284548_());
            // Null both outside the grid and on a slot no one has been allocated; both are
            // answered as not an island.
            UUID owner = manager.ownerAt(player.m_20183_());
            if (owner == null) {
                player.m_213846_(Component.m_237115_("rating.velvarix.not_island")
                        .m_130940_(ChatFormatting.GRAY));
                return 0;
            }

            // Owners cannot vote on their own plot; they see their current count instead, and the
            // command returns 0.
            if (owner.equals(player.m_20148_())) {
                player.m_213846_(Component.m_237110_("rating.velvarix.own",
                        get(player.f_8924_).likes(owner)).m_130940_(ChatFormatting.GOLD));
                return 0;
            }

            IslandRatings ratings = get(player.f_8924_);
            // The set is created on the first vote and stays in the map even after it empties
            // again.
            Set<UUID> set = ratings.votes.computeIfAbsent(owner, k -> new HashSet<>());

            // Liking again removes the like.
            boolean added = set.add(player.m_20148_());
            // Toggle: add returns false when the vote already exists, so it is removed instead.
            // Voter A liking twice goes from {A}, count 1, to {}, count 0.
            if (!added) set.remove(player.m_20148_());
            // Marked dirty on both branches so that either change is written at the next save.
            ratings.m_77762_();

            String name = name(player.f_8924_, owner);
            player.m_213846_(Component.m_237110_(added ? "rating.velvarix.liked"
                                    : "rating.velvarix.unliked", name, set.size())
                    .m_130940_(added ? ChatFormatting.GREEN : ChatFormatting.GRAY));

            // Tell the owner if they are online.
            ServerPlayer host = player.f_8924_.m_6846_().m_11259_(owner);
            // Only a newly added like notifies the owner; a withdrawal is silent.
            if (added && host != null) {
                FeedKind.SOCIAL.send(host, Component.m_237110_("rating.velvarix.got_like",
                        player.m_36316_().getName(), set.size()));
            }
            return 1;
        }));

        // Top ten homes by likes; owners are named from the profile cache, or "?" if unknown.
        event.getDispatcher().register(Commands.m_82127_("likes").executes(ctx -> {
            MinecraftServer server = ctx.getSource().m_81377_();
            IslandRatings ratings = get(server);

            // Copied into a list so sorting and filtering leave the stored map untouched.
            List<Map.Entry<UUID, Set<UUID>>> top = new ArrayList<>(ratings.votes.entrySet());
            top.removeIf(e -> e.getValue().isEmpty());
            // Descending by vote count: owners with 3, 5 and 1 likes print in the order 5, 3, 1.
            top.sort((a, b) -> Integer.compare(b.getValue().size(), a.getValue().size()));

            // The header is sent even for an empty board.
            ctx.getSource().m_243053_(Component.m_237115_("rating.velvarix.top")
                    .m_130938_(style -> style.m_178520_(0xFFC857)));

            if (top.isEmpty()) {
                ctx.getSource().m_243053_(Component.m_237115_("rating.velvarix.none")
                        .m_130940_(ChatFormatting.GRAY));
            }

            // Capped at ten rows; with four owners on the board, only ranks 1 to 4 print.
            for (int i = 0; i < Math.min(10, top.size()); i++) {
                int rank = i + 1;
                UUID owner = top.get(i).getKey();
                int count = top.get(i).getValue().size();
                ctx.getSource().m_243053_(Component.m_237110_("rating.velvarix.row",
                        rank, name(server, owner), count).m_130940_(ChatFormatting.WHITE));
            }
            return 1;
        }));
    }

    /**
     * Tries an online player first, then the server's profile cache, falling back to "?" when
     * neither knows the id.
     */
    private static String name(MinecraftServer server, UUID id) {
        ServerPlayer online = server.m_6846_().m_11259_(id);
        if (online != null) return online.m_36316_().getName();

        GameProfileCache cache = server.m_129927_();
        if (cache != null) {
            Optional<GameProfile> cached = cache.m_11002_(id);
            if (cached.isPresent()) return cached.get().getName();
        }
        return "?";
    }

    /**
     * Each key under "Votes" is an owner UUID string whose list holds the voters, each stored as
     * an int-array UUID.
     */
    public static IslandRatings load(CompoundTag tag) {
        IslandRatings ratings = new IslandRatings();
        CompoundTag all = tag.m_128469_("Votes");
        for (String key : all.m_128431_()) {
            Set<UUID> set = new HashSet<>();
            ListTag list = all.m_128437_(key, Tag.TAG_INT_ARRAY);
            for (Tag t : list) set.add(NbtUtils.m_129233_(t));
            ratings.votes.put(UUID.fromString(key), set);
        }
        return ratings;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // Every owner is written, including empty sets, which load reads back as empty sets.
        CompoundTag all = new CompoundTag();
        votes.forEach((owner, set) -> {
            ListTag list = new ListTag();
            for (UUID id : set) list.add(NbtUtils.m_129226_(id));
            all.m_128365_(owner.toString(), list);
        });
        tag.m_128365_("Votes", all);
        return tag;
    }
}
