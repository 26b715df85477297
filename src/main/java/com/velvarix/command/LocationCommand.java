/*
 * Registers a "location" command tree for listing, inspecting, creating, deleting and editing
 * fishing zones, and for building, teleporting to and exporting them. Handlers that act on an
 * existing zone look it up through require, which reads the LocationEditor snapshot and reports a
 * missing id. Field edits build a full copy of the zone with one value changed and pass it to
 * store, which puts it into the editor and then publishes it. The create, list and rebuildAll
 * handlers read VelvaRixData directly. World actions go through LocationManager: find the ocean
 * level, clear a zone's built record if needed, then call ensureBuilt. Handlers return 1 or a
 * count on success and 0 on failure.
 */
package com.velvarix.command;

import com.velvarix.data.VelvaRixData;
import com.velvarix.location.FishingLocation;
import com.velvarix.location.LocationEditor;
import com.velvarix.location.LocationManager;
import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * {@code location} command - in-game editing of fishing zones through
 * {@link LocationEditor}. {@code build} rebuilds a zone in the ocean level,
 * {@code tp} teleports to its arrival spot and {@code export} writes the
 * edited zones out.
 */
public final class LocationCommand {

    /**
     * Holds no state; every member is static and reached only through build.
     */
    private LocationCommand() {}

    /** Suggest the zone ids that already exist. */
    private static final SuggestionProvider<CommandSourceStack> ZONES = (ctx, b) ->
            SharedSuggestionProvider.m_82970_(VelvaRixData.sortedLocations().stream()
                    .map(l -> l.id().toString()).toList(), b);

    /** Suggest every known fish species id. */
    private static final SuggestionProvider<CommandSourceStack> SPECIES = (ctx, b) ->
            SharedSuggestionProvider.m_82970_(VelvaRixData.allSpecies().stream()
                    .map(s -> s.id().toString()).sorted().toList(), b);

    /**
     * Assembles the whole tree. Numeric bounds live in the argument types, so the parser rejects
     * out-of-range input before any handler runs: hull tier 1 to 8, order 0 to 999, treasure and
     * difficulty 0 to 1, fish weight 1 to 1000. The create id gets no suggestions because it names
     * a new zone. The set and fish branches build their own id argument instead of calling
     * zoneArg, because more arguments follow it.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> build() {
        return Commands.m_82127_("location")
                .then(Commands.m_82127_("list")
                        .executes(LocationCommand::list))
                .then(Commands.m_82127_("create")
                        .then(Commands.m_82129_("id", ResourceLocationArgument.m_106984_())
                                .executes(ctx -> create(ctx, null))
                                .then(Commands.m_82129_("anchor", BlockPosArgument.m_118239_())
                                        .executes(ctx -> create(ctx,
                                                BlockPosArgument.m_174395_(ctx, "anchor"))))))
                .then(zoneArg("delete", LocationCommand::delete))
                .then(zoneArg("info", LocationCommand::info))
                .then(zoneArg("tp", LocationCommand::teleport))
                .then(Commands.m_82127_("build")
                        .then(Commands.m_82127_("all")
                                .executes(LocationCommand::rebuildAll))
                        .then(Commands.m_82129_("id", ResourceLocationArgument.m_106984_())
                                .suggests(ZONES)
                                .executes(LocationCommand::rebuild)))
                .then(Commands.m_82127_("export")
                        .executes(LocationCommand::export))
                .then(Commands.m_82127_("set")
                        .then(Commands.m_82129_("id", ResourceLocationArgument.m_106984_())
                                .suggests(ZONES)
                                .then(Commands.m_82127_("anchor")
                                        .executes(ctx -> setAnchor(ctx, null))
                                        .then(Commands.m_82129_("pos", BlockPosArgument.m_118239_())
                                                .executes(ctx ->
                                                        setAnchor(ctx, BlockPosArgument.m_174395_(ctx, "pos")))))
                                .then(Commands.m_82127_("hull")
                                        .then(Commands.m_82129_("tier", IntegerArgumentType.integer(1, 8))
                                                .executes(LocationCommand::setHull)))
                                .then(Commands.m_82127_("order")
                                        .then(Commands.m_82129_("order", IntegerArgumentType.integer(0, 999))
                                                .executes(LocationCommand::setOrder)))
                                .then(Commands.m_82127_("tint")
                                        .then(Commands.m_82129_("hex", StringArgumentType.word())
                                                .executes(LocationCommand::setTint)))
                                .then(Commands.m_82127_("treasure")
                                        .then(Commands.m_82129_("chance", FloatArgumentType.floatArg(0f, 1f))
                                                .executes(LocationCommand::setTreasure)))
                                .then(Commands.m_82127_("difficulty")
                                        .then(Commands.m_82129_("value", FloatArgumentType.floatArg(0f, 1f))
                                                .executes(LocationCommand::setDifficulty)))
                                .then(Commands.m_82127_("name")
                                        .then(Commands.m_82129_("key", StringArgumentType.string())
                                                .executes(ctx -> setKey(ctx, true))))
                                .then(Commands.m_82127_("desc")
                                        .then(Commands.m_82129_("key", StringArgumentType.string())
                                                .executes(ctx -> setKey(ctx, false))))))
                .then(Commands.m_82127_("fish")
                        .then(Commands.m_82127_("add")
                                .then(Commands.m_82129_("id", ResourceLocationArgument.m_106984_())
                                        .suggests(ZONES)
                                        .then(Commands.m_82129_("species", ResourceLocationArgument.m_106984_())
                                                .suggests(SPECIES)
                                                .then(Commands.m_82129_("weight", IntegerArgumentType.integer(1, 1000))
                                                        .executes(LocationCommand::addFish)))))
                        .then(Commands.m_82127_("remove")
                                .then(Commands.m_82129_("id", ResourceLocationArgument.m_106984_())
                                        .suggests(ZONES)
                                        .then(Commands.m_82129_("species", ResourceLocationArgument.m_106984_())
                                                .suggests(SPECIES)
                                                .executes(LocationCommand::removeFish)))));
    }

    /** Every zone subcommand starts with the same {@code <id>} argument. */
    private static LiteralArgumentBuilder<CommandSourceStack> zoneArg(
            String name, Command<CommandSourceStack> action) {
        // Builds a literal with a single zone-id argument that suggests existing ids and runs the
        // action once the id is given. The delete, info and tp branches use it.
        return Commands.m_82127_(name).then(Commands.m_82129_("id",
                ResourceLocationArgument.m_106984_()).suggests(ZONES).executes(action));
    }

    // ----- reading -----

    private static int list(CommandContext<CommandSourceStack> ctx) {
        // Zones appear in the order sortedLocations returns. The header carries the total, and
        // each line shows id, required hull, order and fish-entry count.
        List<FishingLocation> all = VelvaRixData.sortedLocations();
        ctx.getSource().m_288197_(() -> Component.m_237110_("command.velvarix.loc_header",
                all.size()).m_130940_(ChatFormatting.AQUA), false);
        for (FishingLocation l : all) {
            Component line = Component.m_237110_("command.velvarix.loc_line",
                    l.id().toString(), l.requiredHull(), l.order(), l.fish().size());
            // A zone for which isEdited is true gets a yellow loc_overridden suffix after a single
            // space.
            if (VelvaRixData.isEdited(l.id())) {
                line = line
                        .m_6881_()
                        .m_130946_(" ")
                        .m_7220_(Component.m_237115_("command.velvarix.loc_overridden")
                                .m_130940_(ChatFormatting.YELLOW));
            }
            // line is reassigned inside the if, so it is not effectively final; this copy lets the
            // lambda below capture it.
            Component finalLine = line;
            ctx.getSource().m_288197_(
                    () -> finalLine.m_6881_().m_130940_(ChatFormatting.GRAY), false);
        }
        // Returns the number of zones listed, so three zones give 3 and an empty list gives 0.
        return all.size();
    }

    private static int info(CommandContext<CommandSourceStack> ctx) {
        // require has already reported the missing id, so the handler only has to stop.
        FishingLocation l = require(ctx);
        if (l == null) return 0;
        // Sends one summary with id, anchor x, y and z, hull, order, treasure chance and base
        // difficulty, then one grey line per fish entry showing its species and weight.
        ctx.getSource().m_288197_(() -> Component.m_237110_("command.velvarix.loc_info",
                l.id().toString(), l.anchor().m_123341_(), l.anchor().m_123342_(), l.anchor().m_123343_(),
                l.requiredHull(), l.order(), l.treasureChance(), l.baseDifficulty())
                .m_130940_(ChatFormatting.AQUA), false);
        for (FishingLocation.Entry e : l.fish()) {
            ctx.getSource().m_288197_(() -> Component.m_237113_("  " + e.species() + " x " + e.weight())
                    .m_130940_(ChatFormatting.GRAY), false);
        }
        return 1;
    }

    // ----- editing -----

    private static int create(CommandContext<CommandSourceStack> ctx, BlockPos explicit)
            throws CommandSyntaxException {
        // Reads the new zone's id. Unlike the other editing handlers, this one does not go through
        // require, because the zone must not exist yet.
        ResourceLocation id = ResourceLocationArgument.m_107011_(ctx, "id");
        // Existence is checked against VelvaRixData rather than the editor snapshot used
        // elsewhere.
        if (VelvaRixData.location(id).isPresent()) {
            // An id that is already known is refused with loc_exists, and nothing is written.
            ctx.getSource().m_81352_(
                    Component.m_237110_("command.velvarix.loc_exists", id.toString()));
            return 0;
        }

        // Without an explicit anchor, the position is taken from the source's player. That call
        // throws CommandSyntaxException, which the method declares.
        BlockPos anchor = explicit != null
                ? explicit
                : ctx.getSource().m_81375_().m_20183_();
        // A fresh zone goes on the far end of the list.
        int order = VelvaRixData.sortedLocations().stream()
                .mapToInt(FishingLocation::order).max().orElse(-1) + 1;

        // Order example from the line above: existing orders 0, 2 and 5 give a max of 5, so the
        // new zone gets 6. With no zones the max is empty, orElse(-1) applies and the first zone
        // gets 0.
        LocationEditor editor = LocationEditor.get(ctx.getSource().m_81377_());
        // blank builds a new zone from just id, anchor and order. Put and publish follow the same
        // order as in store.
        editor.put(LocationEditor.blank(id, anchor, order));
        editor.publish(ctx.getSource().m_81377_());

        // Reports success only after the publish call has run.
        ctx.getSource().m_288197_(() -> Component.m_237110_("command.velvarix.loc_created",
                id.toString()).m_130940_(ChatFormatting.GREEN), true);
        return 1;
    }

    /**
     * Bypasses require and lets editor.delete decide whether the id exists. A false result becomes
     * the loc_missing error.
     */
    private static int delete(CommandContext<CommandSourceStack> ctx) {
        ResourceLocation id = ResourceLocationArgument.m_107011_(ctx, "id");
        LocationEditor editor = LocationEditor.get(ctx.getSource().m_81377_());
        if (!editor.delete(id)) {
            ctx.getSource().m_81352_(Component.m_237110_("command.velvarix.loc_missing", id.toString()));
            return 0;
        }
        // Publishes only after a delete that succeeded, so a failed id leaves the published state
        // untouched.
        editor.publish(ctx.getSource().m_81377_());
        ctx.getSource().m_288197_(() -> Component.m_237110_("command.velvarix.loc_deleted",
                id.toString()).m_130940_(ChatFormatting.YELLOW), true);
        return 1;
    }

    /**
     * Works like create's anchor handling: an explicit pos wins, otherwise the source player's
     * position is used.
     */
    private static int setAnchor(CommandContext<CommandSourceStack> ctx, BlockPos explicit)
            throws CommandSyntaxException {
        FishingLocation l = require(ctx);
        if (l == null) return 0;

        BlockPos pos = explicit != null
                ? explicit
                : ctx.getSource().m_81375_().m_20183_();
        // Copies all eleven constructor arguments and replaces only the anchor. The argument order
        // is id, nameKey, descKey, requiredHull, order, anchor, tint, treasureChance,
        // baseDifficulty, fish, premium. A field added to FishingLocation has to be carried
        // through every copy in this file.
        return store(ctx, new FishingLocation(l.id(), l.nameKey(), l.descKey(), l.requiredHull(),
                l.order(), pos, l.tint(), l.treasureChance(), l.baseDifficulty(), l.fish(), l.premium()),
                "anchor", pos.m_123344_());
    }

    /**
     * tier is already limited to 1 through 8 by the argument type, so no further check is needed
     * here.
     */
    private static int setHull(CommandContext<CommandSourceStack> ctx) {
        FishingLocation l = require(ctx);
        if (l == null) return 0;
        int tier = IntegerArgumentType.getInteger(ctx, "tier");
        return store(ctx, new FishingLocation(l.id(), l.nameKey(), l.descKey(), tier, l.order(),
                        l.anchor(), l.tint(), l.treasureChance(), l.baseDifficulty(), l.fish(), l.premium()),
                "hull", tier);
    }

    /**
     * order is limited to 0 through 999. The value is stored as given, so it may match another
     * zone's order.
     */
    private static int setOrder(CommandContext<CommandSourceStack> ctx) {
        FishingLocation l = require(ctx);
        if (l == null) return 0;
        int order = IntegerArgumentType.getInteger(ctx, "order");
        return store(ctx, new FishingLocation(l.id(), l.nameKey(), l.descKey(), l.requiredHull(), order,
                        l.anchor(), l.tint(), l.treasureChance(), l.baseDifficulty(), l.fish(), l.premium()),
                "order", order);
    }

    private static int setTint(CommandContext<CommandSourceStack> ctx) {
        FishingLocation l = require(ctx);
        if (l == null) return 0;
        // Any '#' is removed before parsing, and the result is read as base-16 text.
        String hex = StringArgumentType.getString(ctx, "hex").replace("#", "");
        int tint;
        try {
            // For example, "1A2B3C" parses to 1715004. "FFFFFFFF" is larger than Integer.MAX_VALUE
            // and throws, so it lands in the catch below.
            tint = Integer.parseInt(hex, 16);
        } catch (NumberFormatException e) {
            // Rejects the input and leaves the zone unchanged. The echo on success shows the hex
            // string as entered, not the parsed int.
            ctx.getSource().m_81352_(Component.m_237113_("Not a hex colour: " + hex));
            return 0;
        }
        return store(ctx, new FishingLocation(l.id(), l.nameKey(), l.descKey(), l.requiredHull(),
                l.order(), l.anchor(), tint, l.treasureChance(), l.baseDifficulty(), l.fish(), l.premium()),
                "tint", hex);
    }

    /**
     * chance is limited to 0 through 1 by the argument type. store echoes it through
     * String.valueOf, so 0.25 shows as "0.25".
     */
    private static int setTreasure(CommandContext<CommandSourceStack> ctx) {
        FishingLocation l = require(ctx);
        if (l == null) return 0;
        float chance = FloatArgumentType.getFloat(ctx, "chance");
        return store(ctx, new FishingLocation(l.id(), l.nameKey(), l.descKey(), l.requiredHull(),
                l.order(), l.anchor(), l.tint(), chance, l.baseDifficulty(), l.fish(), l.premium()),
                "treasure", chance);
    }

    /**
     * Same pattern as setTreasure: value is bounded to 0 through 1 and replaces baseDifficulty
     * only.
     */
    private static int setDifficulty(CommandContext<CommandSourceStack> ctx) {
        FishingLocation l = require(ctx);
        if (l == null) return 0;
        float value = FloatArgumentType.getFloat(ctx, "value");
        return store(ctx, new FishingLocation(l.id(), l.nameKey(), l.descKey(), l.requiredHull(),
                l.order(), l.anchor(), l.tint(), l.treasureChance(), value, l.fish(), l.premium()),
                "difficulty", value);
    }

    /**
     * Serves both the name and desc branches. Both register an argument called "key", and the
     * boolean chooses whether it replaces nameKey or descKey.
     */
    private static int setKey(CommandContext<CommandSourceStack> ctx, boolean isName) {
        FishingLocation l = require(ctx);
        if (l == null) return 0;
        String key = StringArgumentType.getString(ctx, "key");
        FishingLocation updated = isName
                ? new FishingLocation(l.id(), key, l.descKey(), l.requiredHull(), l.order(), l.anchor(),
                        l.tint(), l.treasureChance(), l.baseDifficulty(), l.fish(), l.premium())
                : new FishingLocation(l.id(), l.nameKey(), key, l.requiredHull(), l.order(), l.anchor(),
                        l.tint(), l.treasureChance(), l.baseDifficulty(), l.fish(), l.premium());
        // The field label passed to store follows the same flag, so the echo says "name" or
        // "desc".
        return store(ctx, updated, isName ? "name" : "desc", key);
    }

    // ----- fish list -----

    private static int addFish(CommandContext<CommandSourceStack> ctx) {
        // Adds or replaces one species entry in the zone's weighted fish list.
        FishingLocation l = require(ctx);
        if (l == null) return 0;
        ResourceLocation species = ResourceLocationArgument.m_107011_(ctx, "species");
        // Only species known to VelvaRixData can be added, whereas removal below accepts any id
        // present in the zone's list, so stale species can still be cleaned out.
        if (VelvaRixData.species(species).isEmpty()) {
            ctx.getSource().m_81352_(
                    Component.m_237110_("command.velvarix.unknown_species", species.toString()));
            return 0;
        }
        // weight is limited to 1 through 1000 by the argument type.
        int weight = IntegerArgumentType.getInteger(ctx, "weight");

        // Replace an existing entry rather than doubling it.
        List<FishingLocation.Entry> entries = new ArrayList<>(l.fish());
        // Removing before adding also moves a replaced entry to the end. For example, [a:5, b:3]
        // plus a with weight 7 gives [b:3, a:7].
        entries.removeIf(e -> e.species().equals(species));
        entries.add(new FishingLocation.Entry(species, weight));

        LocationEditor editor = LocationEditor.get(ctx.getSource().m_81377_());
        // List.copyOf hands the zone an unmodifiable list, separate from the ArrayList edited
        // here.
        editor.put(new FishingLocation(l.id(), l.nameKey(), l.descKey(), l.requiredHull(), l.order(),
                l.anchor(), l.tint(), l.treasureChance(), l.baseDifficulty(), List.copyOf(entries), l.premium()));
        // Written inline rather than through store, so the success echo can use its own
        // loc_fish_added key with the weight.
        editor.publish(ctx.getSource().m_81377_());

        ctx.getSource().m_288197_(() -> Component.m_237110_("command.velvarix.loc_fish_added",
                l.id().toString(), species.toString(), weight).m_130940_(ChatFormatting.GREEN), true);
        return 1;
    }

    /**
     * Removes every entry for one species from the zone's fish list.
     */
    private static int removeFish(CommandContext<CommandSourceStack> ctx) {
        FishingLocation l = require(ctx);
        if (l == null) return 0;
        ResourceLocation species = ResourceLocationArgument.m_107011_(ctx, "species");

        List<FishingLocation.Entry> entries = new ArrayList<>(l.fish());
        // removeIf returns false when no entry matched. That case reuses the unknown_species
        // message and leaves the zone unchanged.
        if (!entries.removeIf(e -> e.species().equals(species))) {
            ctx.getSource().m_81352_(
                    Component.m_237110_("command.velvarix.unknown_species", species.toString()));
            return 0;
        }

        LocationEditor editor = LocationEditor.get(ctx.getSource().m_81377_());
        // Stores the shortened list. Removing the last entry leaves the zone with an empty fish
        // list.
        editor.put(new FishingLocation(l.id(), l.nameKey(), l.descKey(), l.requiredHull(), l.order(),
                l.anchor(), l.tint(), l.treasureChance(), l.baseDifficulty(), List.copyOf(entries), l.premium()));
        editor.publish(ctx.getSource().m_81377_());

        ctx.getSource().m_288197_(() -> Component.m_237110_("command.velvarix.loc_fish_removed",
                l.id().toString(), species.toString()).m_130940_(ChatFormatting.YELLOW), true);
        return 1;
    }

    // ----- world -----

    /**
     * Teleport the player to the zone's arrival spot in the ocean level,
     * building the zone first if needed.
     */
    private static int teleport(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        // Only a player can be moved, so the source's player is fetched after the zone lookup.
        FishingLocation l = require(ctx);
        if (l == null) return 0;

        ServerPlayer player = ctx.getSource().m_81375_();
        // Every world command depends on the ocean level being available. When oceanLevel returns
        // null, the command reports no_ocean and returns 0.
        ServerLevel ocean = LocationManager.oceanLevel(ctx.getSource().m_81377_());
        if (ocean == null) {
            ctx.getSource().m_81352_(Component.m_237115_("message.velvarix.no_ocean"));
            return 0;
        }

        // Build the zone before arriving in it.
        LocationManager.ensureBuilt(ocean, l);

        // The arrival point is read only after ensureBuilt, and the player is moved into the ocean
        // level at its x, y and z. The last two arguments are read from the player.
        Vec3 at = LocationManager.arrivalOf(ocean, l);
        player.m_8999_(ocean, at.f_82479_, at.f_82480_, at.f_82481_,
                player.m_146908_(), player.m_146909_());
        return 1;
    }

    /** Forget a zone's built record and build it again. */
    private static int rebuild(CommandContext<CommandSourceStack> ctx) {
        // Uses the editor snapshot through require, so an edited but unexported zone is rebuilt
        // with its current values.
        FishingLocation l = require(ctx);
        if (l == null) return 0;

        ServerLevel ocean = LocationManager.oceanLevel(ctx.getSource().m_81377_());
        if (ocean == null) {
            ctx.getSource().m_81352_(Component.m_237115_("message.velvarix.no_ocean"));
            return 0;
        }

        // Clearing the built record first means ensureBuilt cannot treat the zone as already done
        // and skip it.
        LocationManager.BuiltZones.get(ocean).clearBuilt(l.id());
        LocationManager.ensureBuilt(ocean, l);

        ctx.getSource().m_288197_(() -> Component.m_237110_(
                "command.velvarix.loc_built", l.id().toString()).m_130940_(ChatFormatting.GREEN), true);
        return 1;
    }

    /** Rebuild every known zone. */
    private static int rebuildAll(CommandContext<CommandSourceStack> ctx) {
        // Needs the ocean level before touching any zone, so one missing level fails the whole
        // command with 0.
        ServerLevel ocean = LocationManager.oceanLevel(ctx.getSource().m_81377_());
        if (ocean == null) {
            ctx.getSource().m_81352_(Component.m_237115_("message.velvarix.no_ocean"));
            return 0;
        }

        // Fetches the built-zone record once and reuses it for every zone in the loop.
        LocationManager.BuiltZones built = LocationManager.BuiltZones.get(ocean);
        int count = 0;
        // Iterates VelvaRixData.sortedLocations rather than the editor snapshot. Each zone is
        // cleared and built in that order.
        for (FishingLocation l : VelvaRixData.sortedLocations()) {
            built.clearBuilt(l.id());
            LocationManager.ensureBuilt(ocean, l);
            count++;
        }

        // count changes inside the loop, so the lambda needs this effectively final copy. The
        // return value equals the number of zones built.
        int total = count;
        ctx.getSource().m_288197_(() -> Component.m_237110_(
                "command.velvarix.loc_built_all", total).m_130940_(ChatFormatting.GREEN), true);
        return total;
    }

    // ----- export -----

    /**
     * Write the edited zones out through the editor and report how many were
     * written and where.
     */
    private static int export(CommandContext<CommandSourceStack> ctx) {
        // Delegates the write to the editor and reports its directory.
        MinecraftServer server = ctx.getSource().m_81377_();
        LocationEditor editor = LocationEditor.get(server);
        int written = editor.export(server);
        // A negative count is the failure signal and becomes an error. A count of 0 is still
        // reported as success.
        if (written < 0) {
            ctx.getSource().m_81352_(Component.m_237113_(
                    "Export failed - see the server log."));
            return 0;
        }
        ctx.getSource().m_288197_(() -> Component.m_237110_("command.velvarix.loc_exported",
                written, editor.exportDir(server).toString()).m_130940_(ChatFormatting.GREEN), true);
        // Returns how many zones were written.
        return written;
    }

    // ----- helpers -----

    /** Look up the zone named by the {@code id} argument, reporting an error if it is absent. */
    private static FishingLocation require(CommandContext<CommandSourceStack> ctx) {
        // Every handler that calls this has an "id" argument in its branch; reading a name that is
        // not present would throw.
        ResourceLocation id = ResourceLocationArgument.m_107011_(ctx, "id");
        // Lookups go through the editor snapshot rather than VelvaRixData, so edits made earlier
        // in the session are seen. A null result is the only absence signal; callers must return 0
        // on null.
        FishingLocation l = LocationEditor.get(ctx.getSource().m_81377_()).snapshot(id);
        // Reports loc_missing here, so each caller only has to return 0 on null.
        if (l == null) {
            ctx.getSource().m_81352_(Component.m_237110_(
                    "command.velvarix.loc_missing", id.toString()));
        }
        return l;
    }

    /** Store an edited zone and echo what changed so the operator can see it landed. */
    private static int store(CommandContext<CommandSourceStack> ctx, FishingLocation updated,
                             String field, Object value) {
        // Shared tail of the set handlers. It puts the edited zone into the editor, then publishes
        // it, and never fails.
        LocationEditor editor = LocationEditor.get(ctx.getSource().m_81377_());
        editor.put(updated);
        editor.publish(ctx.getSource().m_81377_());

        // The echo carries the zone id, the field label and the value through String.valueOf, so a
        // float, an int or a string all arrive as text.
        ctx.getSource().m_288197_(() -> Component.m_237110_("command.velvarix.loc_set",
                updated.id().toString(), field, String.valueOf(value))
                .m_130940_(ChatFormatting.GREEN), true);
        // Always returns 1. Every failure case has already returned 0 in the caller before store
        // is reached.
        return 1;
    }
}
