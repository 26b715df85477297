/*
 * Builds the builder-only /lot command tree: it lets a builder create named lots in the island
 * level, teleport to them, list lots and kit files, save a lot's blocks to a kit, load a kit into
 * a lot, and clear or delete lots. It also copies a sea island into a lot for editing and
 * publishes that lot back. Each handler reads its arguments from the Brigadier context and finds
 * the lot through BuildLots for the current server. It works in the level from
 * LocationManager.islandLevel and answers the source, returning 1 on success and 0 on failure.
 * Every handler that writes a kit calls IslandGenerator.forgetKits afterwards.
 */
package com.velvarix.command;

import com.velvarix.VelvaRix;
import com.velvarix.data.VelvaRixData;
import com.velvarix.island.BuildLots;
import com.velvarix.island.IslandGenerator;
import com.velvarix.island.IslandKits;
import com.velvarix.island.SeaIslandEdits;
import com.velvarix.location.FishingLocation;
import com.velvarix.location.LocationManager;
import com.velvarix.saga.Repair;
import com.velvarix.sea.SeaSpot;
import com.velvarix.social.Roles;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * {@code /lot} - builder lots in the island level.
 *
 * <p>A builder creates a lot, builds inside it and saves the result as a
 * {@code .schem} kit, or loads a kit back into a lot.</p>
 */
public final class LotCommand {

    /**
     * Holds only static members, so it is never instantiated.
     */
    private LotCommand() {
    }

    public static LiteralArgumentBuilder<CommandSourceStack> build() {
        // The requires check hides every subcommand unless the source yields a non-null value that
        // Roles.builder accepts. All names are single words. The literal "fresh" after an island
        // id selects edit(c, true). The trailing boolean on save is optional and defaults to false
        // when omitted.
        return Commands.m_82127_("lot")
                .requires(src -> src.m_230896_() != null && Roles.builder(src.m_230896_()))
                .then(Commands.m_82127_("new").then(Commands.m_82129_("name", StringArgumentType.word())
                        .executes(LotCommand::create)))
                .then(Commands.m_82127_("go").then(Commands.m_82129_("name", StringArgumentType.word())
                        .suggests(LotCommand::lots)
                        .executes(LotCommand::go)))
                .then(Commands.m_82127_("list").executes(LotCommand::list))
                .then(Commands.m_82127_("edit")
                        .then(Commands.m_82129_("island", StringArgumentType.word())
                                .suggests(LotCommand::seaIslands)
                                .executes(c -> edit(c, false))
                                .then(Commands.m_82127_("fresh").executes(c -> edit(c, true)))))
                .then(Commands.m_82127_("publish").executes(LotCommand::publish))
                .then(Commands.m_82127_("save").then(Commands.m_82129_("name", StringArgumentType.word())
                        .suggests(LotCommand::lots)
                        .then(Commands.m_82129_("kit", StringArgumentType.word())
                                .suggests(LotCommand::kits)
                                .executes(c -> save(c, false))
                                .then(Commands.m_82129_("overlay", BoolArgumentType.bool())
                                        .executes(c -> save(c, BoolArgumentType.getBool(c, "overlay")))))))
                .then(Commands.m_82127_("load").then(Commands.m_82129_("name", StringArgumentType.word())
                        .suggests(LotCommand::lots)
                        .then(Commands.m_82129_("kit", StringArgumentType.word())
                                .suggests(LotCommand::kits)
                                .executes(LotCommand::load))))
                .then(Commands.m_82127_("clear").then(Commands.m_82129_("name", StringArgumentType.word())
                        .suggests(LotCommand::lots)
                        .executes(LotCommand::clear)))
                .then(Commands.m_82127_("delete").then(Commands.m_82129_("name", StringArgumentType.word())
                        .suggests(LotCommand::lots)
                        .executes(LotCommand::delete)));
    }

    /**
     * Offers every lot name registered on this server, the same map that list prints.
     */
    private static CompletableFuture<Suggestions> lots(CommandContext<CommandSourceStack> ctx, SuggestionsBuilder b) {
        for (String name : BuildLots.get(ctx.getSource().m_81377_()).all().keySet()) {
            b.suggest(name);
        }
        return b.buildFuture();
    }

    private static CompletableFuture<Suggestions> seaIslands(CommandContext<CommandSourceStack> ctx,
            SuggestionsBuilder b) {
        // Suggests every SeaSpot id, while edit resolves the typed id through SeaIslandEdits.byId
        // after lowercasing it.
        for (SeaSpot spot : SeaSpot.values()) {
            b.suggest(spot.id());
        }
        return b.buildFuture();
    }

    /**
     * Opens a sea island for editing in a lot named after the island's kit, creating that lot on
     * first use. The island is copied in only when fresh is requested or the lot is new, so
     * rerunning without fresh keeps the blocks already built there and just moves the player back.
     */
    private static int edit(CommandContext<CommandSourceStack> ctx, boolean fresh)
            throws CommandSyntaxException {
        ServerPlayer p = ctx.getSource().m_81375_();
        String id = StringArgumentType.getString(ctx, "island").toLowerCase(Locale.ROOT);
        SeaSpot spot = SeaIslandEdits.byId(id);
        if (spot == null) {
            ctx.getSource().m_81352_(Component.m_237110_("lot.velvarix.edit_unknown", id));
            return 0;
        }
        String name = SeaIslandEdits.kit(spot);
        BuildLots lots = BuildLots.get(p.f_8924_);
        BuildLots.Lot lot = lots.byName(name);
        // Computed before the create below, because afterwards lot is never null and a new lot
        // would otherwise skip filling.
        boolean fill = fresh || lot == null;
        if (lot == null) {
            lot = lots.create(p.f_8924_, name, p);
        }
        final ServerLevel level = LocationManager.islandLevel(p.f_8924_);
        if (fill) {
            try {
                // A fresh request always recopies the sea island. Otherwise an island with pending
                // edits loads its saved kit into the lot instead. For example, a new lot with
                // nothing pending gets the live island copied.
                if (fresh || !SeaIslandEdits.pending(p.f_8924_, spot)) {
                    SeaIslandEdits.copyToLot(p.f_8924_, spot, lot);
                } else {
                    BuildLots.load(level, lot, name);
                }
            } catch (IOException | RuntimeException e) {
                // A failed copy returns 0, but a lot created above stays registered.
                VelvaRix.LOGGER.warn("[VelvaRix] could not copy sea island " + id, e);
                ctx.getSource().m_81352_(Component.m_237110_("lot.velvarix.edit_failed",
                        String.valueOf(e.getMessage())));
                return 0;
            }
        }
        // The stand position comes from SeaIslandEdits.ground at the lot centre, so the player
        // lands on the copied terrain rather than at the bare centre height.
        BlockPos stand = SeaIslandEdits.ground(level, lot.centre());
        // Adding 0.5 on x and z centres the player on the block, and 0.1 lifts them just off the
        // surface. Yaw is kept and pitch is reset to 0.
        p.m_8999_(level, stand.m_123341_() + 0.5, stand.m_123342_() + 0.1, stand.m_123343_() + 0.5,
                p.m_146908_(), 0f);
        final Component island = Component.m_237115_(spot.nameKey());
        ctx.getSource().m_288197_(() -> Component.m_237110_("lot.velvarix.editing", island)
                .m_130940_(ChatFormatting.GREEN), false);
        return 1;
    }

    /** Saves the sea-island lot the player is standing in as that island's kit. */
    private static int publish(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer p = ctx.getSource().m_81375_();
        // The lot comes from where the player stands, and only lots whose name maps back to a
        // SeaSpot qualify, so ordinary lots get the publish_where error.
        BuildLots.Lot lot = BuildLots.lotOf(p);
        SeaSpot spot = lot == null ? null : SeaIslandEdits.spotOfLot(lot.name());
        if (spot == null) {
            ctx.getSource().m_81352_(Component.m_237115_("lot.velvarix.publish_where"));
            return 0;
        }
        String kit = SeaIslandEdits.kit(spot);
        try {
            // Saves without overlay under the island's kit name, then clears the generator's kit
            // cache so the next generation reads the new file.
            BuildLots.save(LocationManager.islandLevel(p.f_8924_), lot, kit, false);
            IslandGenerator.forgetKits();
        } catch (IOException e) {
            VelvaRix.LOGGER.warn("[VelvaRix] could not save kit " + kit, e);
            ctx.getSource().m_81352_(Component.m_237110_("lot.velvarix.save_failed", e.getMessage()));
            return 0;
        }
        final Component island = Component.m_237115_(spot.nameKey());
        ctx.getSource().m_288197_(() -> Component.m_237110_("lot.velvarix.published", island)
                .m_130940_(ChatFormatting.GREEN), true);
        return 1;
    }

    private static CompletableFuture<Suggestions> kits(CommandContext<CommandSourceStack> ctx, SuggestionsBuilder b) {
        // Offers the fixed "home" kit, then a repair and a ruin kit for each Repair and a zone kit
        // for each fishing location, then every file already on disk; a name can therefore be
        // suggested twice.
        b.suggest("home");
        for (Repair repair : Repair.values()) {
            b.suggest(IslandKits.repairKit(repair));
            b.suggest(IslandKits.ruinKit(repair));
        }
        for (FishingLocation location : VelvaRixData.allLocations()) {
            b.suggest(IslandKits.zoneKit(location.id()));
        }
        // A missing or unreadable kit directory is ignored, so the fixed suggestions are still
        // returned.
        try (Stream<Path> s = Files.list(IslandKits.dir())) {
            s.map(p -> p.getFileName().toString())
                    .filter(n -> n.endsWith(".schem"))
                    .forEach(n -> b.suggest(n.substring(0, n.length() - 6)));
        } catch (IOException ignored) {
        }
        return b.buildFuture();
    }

    /** Creates a new named lot and moves the builder onto it. */
    private static int create(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer p = ctx.getSource().m_81375_();
        // Lowercasing comes before the pattern check, so "Dock_1" becomes "dock_1" and passes,
        // while "my-lot" or a 25-character name is rejected.
        String name = StringArgumentType.getString(ctx, "name").toLowerCase(Locale.ROOT);
        if (!name.matches("[a-z0-9_]{1,24}")) {
            ctx.getSource().m_81352_(Component.m_237115_("lot.velvarix.bad_name"));
            return 0;
        }
        BuildLots.Lot lot = BuildLots.get(p.f_8924_).create(p.f_8924_, name, p);
        teleport(p, lot);
        ctx.getSource().m_288197_(
                () -> Component.m_237110_("lot.velvarix.opened", name, 60)
                        .m_130940_(ChatFormatting.GREEN), false);
        return 1;
    }

    /**
     * An unknown name has already been reported by lot, so this just returns 0.
     */
    private static int go(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer p = ctx.getSource().m_81375_();
        BuildLots.Lot lot = lot(ctx);
        if (lot == null) {
            return 0;
        }
        teleport(p, lot);
        return 1;
    }

    /** Sets the builder down one block above the lot centre. */
    private static void teleport(ServerPlayer p, BuildLots.Lot lot) {
        ServerLevel level = LocationManager.islandLevel(p.f_8924_);
        BlockPos c = lot.centre();
        // Adding 0.5 centres the player on the centre block and 1.0 puts them one block above it.
        // Yaw is kept and pitch is reset to 0.
        p.m_8999_(level, c.m_123341_() + 0.5, c.m_123342_() + 1.0, c.m_123343_() + 0.5, p.m_146908_(), 0f);
    }

    /**
     * Shared by the name-based handlers: it reports an unknown name to the source and returns
     * null. The name is looked up exactly as typed, without the lowercasing that create applies.
     */
    private static BuildLots.Lot lot(CommandContext<CommandSourceStack> ctx) {
        String name = StringArgumentType.getString(ctx, "name");
        BuildLots.Lot lot = BuildLots.get(ctx.getSource().m_81377_()).byName(name);
        if (lot == null) {
            ctx.getSource().m_81352_(Component.m_237110_("lot.velvarix.unknown", name));
        }
        return lot;
    }

    /**
     * Prints a header with the lot count, then one gray line per lot with its centre x and z, then
     * the sorted kit file names. The kit line shows "-" when the directory has none and is left
     * out if the directory cannot be listed.
     */
    private static int list(CommandContext<CommandSourceStack> ctx) {
        Map<String, BuildLots.Lot> lots = BuildLots.get(ctx.getSource().m_81377_()).all();
        ctx.getSource().m_288197_(
                () -> Component.m_237110_("lot.velvarix.list", lots.size()).m_130940_(ChatFormatting.AQUA), false);
        for (BuildLots.Lot lot : lots.values()) {
            ctx.getSource().m_288197_(
                    () -> Component.m_237113_(" \u2022 " + lot.name() + " @ " + lot.centre().m_123341_()
                            + ", " + lot.centre().m_123343_()).m_130940_(ChatFormatting.GRAY), false);
        }
        try (Stream<Path> s = Files.list(IslandKits.dir())) {
            List<String> names = s.map(p -> p.getFileName().toString())
                    .filter(n -> n.endsWith(".schem"))
                    .map(n -> n.substring(0, n.length() - 6))
                    .sorted()
                    .toList();
            ctx.getSource().m_288197_(() -> Component.m_237110_("lot.velvarix.kits",
                    names.isEmpty() ? "-" : String.join(", ", names)).m_130940_(ChatFormatting.GRAY), false);
        } catch (IOException ignored) {
        }
        return 1;
    }

    private static int save(CommandContext<CommandSourceStack> ctx, boolean overlay) throws CommandSyntaxException {
        ServerPlayer p = ctx.getSource().m_81375_();
        BuildLots.Lot lot = lot(ctx);
        if (lot == null) {
            return 0;
        }
        String kit = StringArgumentType.getString(ctx, "kit").toLowerCase(Locale.ROOT);
        // Kit names allow up to 40 characters, longer than the 24 allowed for lot names, and are
        // lowercased before checking.
        if (!kit.matches("[a-z0-9_]{1,40}")) {
            ctx.getSource().m_81352_(Component.m_237115_("lot.velvarix.bad_name"));
            return 0;
        }
        try {
            // BuildLots.save returns a count that is shown alongside the kit name and its file
            // path from IslandKits.file. The generator cache is then cleared so the new or
            // overwritten kit takes effect.
            int solid = BuildLots.save(LocationManager.islandLevel(p.f_8924_), lot, kit, overlay);
            IslandGenerator.forgetKits();
            ctx.getSource().m_288197_(
                    () -> Component.m_237110_("lot.velvarix.saved", kit, solid, IslandKits.file(kit).toString())
                            .m_130940_(ChatFormatting.GREEN), true);
            return 1;
        } catch (IOException e) {
            VelvaRix.LOGGER.warn("[VelvaRix] could not save kit " + kit, e);
            ctx.getSource().m_81352_(Component.m_237110_("lot.velvarix.save_failed", e.getMessage()));
            return 0;
        }
    }

    private static int load(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer p = ctx.getSource().m_81375_();
        BuildLots.Lot lot = lot(ctx);
        if (lot == null) {
            return 0;
        }
        // The kit name is lowercased but not checked against the save pattern. A false result from
        // BuildLots.load is reported as no_kit and the player is not moved.
        String kit = StringArgumentType.getString(ctx, "kit").toLowerCase(Locale.ROOT);
        if (!BuildLots.load(LocationManager.islandLevel(p.f_8924_), lot, kit)) {
            ctx.getSource().m_81352_(Component.m_237110_("lot.velvarix.no_kit", kit));
            return 0;
        }
        // Moves the player onto the lot only after a successful load, so they arrive at the placed
        // kit.
        teleport(p, lot);
        ctx.getSource().m_288197_(
                () -> Component.m_237110_("lot.velvarix.loaded", kit, lot.name())
                        .m_130940_(ChatFormatting.GREEN), false);
        return 1;
    }

    private static int clear(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer p = ctx.getSource().m_81375_();
        BuildLots.Lot lot = lot(ctx);
        if (lot == null) {
            return 0;
        }
        // Clears the lot's area in the island level but keeps the lot registered, unlike delete.
        BuildLots.clear(LocationManager.islandLevel(p.f_8924_), lot);
        ctx.getSource().m_288197_(
                () -> Component.m_237110_("lot.velvarix.cleared", lot.name())
                        .m_130940_(ChatFormatting.GREEN), false);
        return 1;
    }

    private static int delete(CommandContext<CommandSourceStack> ctx) {
        String name = StringArgumentType.getString(ctx, "name");
        // The return value of remove decides the reply; a name not found, matched as typed, falls
        // through to the unknown message and returns 0.
        if (BuildLots.get(ctx.getSource().m_81377_()).remove(name)) {
            ctx.getSource().m_288197_(
                    () -> Component.m_237110_("lot.velvarix.deleted", name).m_130940_(ChatFormatting.GRAY),
                    false);
            return 1;
        }
        ctx.getSource().m_81352_(Component.m_237110_("lot.velvarix.unknown", name));
        return 0;
    }
}
