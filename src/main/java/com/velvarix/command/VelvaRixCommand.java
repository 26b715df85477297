/*
 * Registers the /velvarix command tree and implements each of its handlers as a private static
 * method. /fc is registered as a redirect to the same tree. Player subcommands (spawn, back, home,
 * visit) first ask SurvivalRules.refuseEscape, then hand the real move to Departure.request as a
 * callback that runs later. Admin subcommands sit under an "admin" literal that requires
 * permission level 2. Most of them read arguments, change one game subsystem or the target's
 * PlayerProgress, push the change out with FCCapabilities.sync or a broadcast, and echo the result
 * to the command source. Handlers return 1 or a count when they act, and 0 after an error message
 * or a silent early exit; that int becomes the command's result.
 */
package com.velvarix.command;

import com.velvarix.VelvaRix;
import com.velvarix.Units;
import com.velvarix.capability.FCCapabilities;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.corpse.CorpseEntity;
import com.velvarix.corpse.Corpses;
import com.velvarix.cosmetic.Catalogue;
import com.velvarix.cosmetic.CosmeticDef;
import com.velvarix.cosmetic.Gifting;
import com.velvarix.cosmetic.Looks;
import com.velvarix.data.VelvaRixData;
import com.velvarix.economy.Audit;
import com.velvarix.economy.BoostType;
import com.velvarix.economy.CoinAudit;
import com.velvarix.economy.CrateZone;
import com.velvarix.economy.Premium;
import com.velvarix.economy.ServerBoost;
import com.velvarix.entity.ShipEntity;
import com.velvarix.entity.tide.IslanderEntity;
import com.velvarix.entity.tide.TidespawnEntity;
import com.velvarix.fish.FishSpecies;
import com.velvarix.fish.FishStack;
import com.velvarix.fish.Mutation;
import com.velvarix.fishing.ForcedCatch;
import com.velvarix.island.IslandManager;
import com.velvarix.island.IslandUpgrade;
import com.velvarix.item.RodTier;
import com.velvarix.location.EnchantNook;
import com.velvarix.location.FishingLocation;
import com.velvarix.location.KindSheep;
import com.velvarix.location.LocationManager;
import com.velvarix.location.Shards;
import com.velvarix.location.SpawnBoards;
import com.velvarix.location.SpawnZone;
import com.velvarix.net.c2s.C2SAdmin;
import com.velvarix.net.c2s.C2SFishPass;
import com.velvarix.npc.NpcRegistry;
import com.velvarix.premium.FishPass;
import com.velvarix.progression.DailyReward;
import com.velvarix.registry.FCEntities;
import com.velvarix.registry.FCItems;
import com.velvarix.saga.Archipelago;
import com.velvarix.saga.CampGround;
import com.velvarix.saga.Exploration;
import com.velvarix.saga.MobSpawns;
import com.velvarix.saga.Occupation;
import com.velvarix.saga.TideRepel;
import com.velvarix.saga.Vaults;
import com.velvarix.sea.DropLoot;
import com.velvarix.sea.OpenSea;
import com.velvarix.sea.SeaClash;
import com.velvarix.sea.SeaDrops;
import com.velvarix.sea.SeaSpot;
import com.velvarix.server.Departure;
import com.velvarix.server.Explain;
import com.velvarix.server.PlayerWipe;
import com.velvarix.server.ServerOps;
import com.velvarix.server.SurvivalRules;
import com.velvarix.server.db.Database;
import com.velvarix.ship.ShipUpgrade;
import com.velvarix.social.Rank;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.items.ItemHandlerHelper;

import static com.mojang.brigadier.arguments.FloatArgumentType.floatArg;
import static com.mojang.brigadier.arguments.FloatArgumentType.getFloat;
import static com.mojang.brigadier.arguments.IntegerArgumentType.getInteger;
import static com.mojang.brigadier.arguments.IntegerArgumentType.integer;
import static com.mojang.brigadier.arguments.LongArgumentType.getLong;
import static com.mojang.brigadier.arguments.LongArgumentType.longArg;
import static com.mojang.brigadier.arguments.StringArgumentType.getString;
import static com.mojang.brigadier.arguments.StringArgumentType.word;

// /velvarix (и /fc): игровые и админские команды.
public final class VelvaRixCommand {

    /**
     * Only static handlers live here, so the constructor is private and nothing creates an
     * instance.
     */
    private VelvaRixCommand() {
    }

    /**
     * Looks for a deep water column near the zone's anchor in the ocean level and drops the caller
     * into it. The zone argument is a bare path and is read in the "velvarix" namespace. If the
     * ocean level or the zone is unknown, it returns 0 with no message. The "no deep water" error
     * is sent only after every ring has been tried.
     */
    private static int diveTp(com.mojang.brigadier.context.CommandContext<net.minecraft.commands.CommandSourceStack> ctx)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer p = ctx.getSource().m_81375_();
        // The ocean level is looked up by its LocationManager.OCEAN key. It can be absent, which
        // is why the lookup is checked against null together with the zone before the anchor is
        // read.
        var lvl = ctx.getSource().m_81377_().m_129880_(LocationManager.OCEAN);
        var loc = VelvaRixData.location(new net.minecraft.resources.ResourceLocation("velvarix",
                com.mojang.brigadier.arguments.StringArgumentType.getString(ctx, "zone"))).orElse(null);
        if (lvl == null || loc == null) return 0;
        net.minecraft.core.BlockPos o = loc.anchor();
        // спираль от якоря: первая водная колонка глубиной от 6 блоков, ставим на 3 блока под поверхность
        for (int r = 4; r < 60; r += 2) {
            // Each ring is sampled at 16 angles, pi/8 (22.5°) apart. The rings run at radius 4, 6,
            // ... 58, so at most 28 × 16 = 448 columns are tried, nearest ring first. For example,
            // r = 4 and k = 4 give an angle of pi/2, so x stays at the anchor and z is anchor + 4.
            for (int k = 0; k < 16; k++) {
                double a = k * Math.PI / 8.0;
                int x = o.m_123341_() + (int) Math.round(Math.cos(a) * r);
                int z = o.m_123343_() + (int) Math.round(Math.sin(a) * r);
                // x >> 4 and z >> 4 turn block coordinates into chunk coordinates. The chunk
                // holding this column is fetched before its blocks are read, so the scan sees real
                // terrain rather than an unloaded gap.
                lvl.m_6325_(x >> 4, z >> 4);
                // The downward scan starts 8 blocks above the anchor's Y. It passes blocks that
                // satisfy the loop's emptiness test until it meets the first one that fails, or
                // reaches the level's minimum height. A surface more than 8 above the anchor is
                // therefore never found from above.
                int top = o.m_123342_() + 8;
                while (top > lvl.m_141937_() && lvl.m_8055_(new net.minecraft.core.BlockPos(x, top, z)).m_60795_()) top--;
                // The first solid-or-fluid block under the scan must carry the water fluid tag.
                // Otherwise the column is land or something else, and the next angle is tried.
                if (!lvl.m_6425_(new net.minecraft.core.BlockPos(x, top, z)).m_205070_(net.minecraft.tags.FluidTags.f_13131_)) continue;
                int depth = 0;
                // Counts water blocks straight down from the top and stops at 12. A column
                // therefore scores between 1 and 12. For example, 7 water blocks over sand give
                // depth 7, which passes; 5 fail the depth check.
                while (depth < 12 && lvl.m_6425_(new net.minecraft.core.BlockPos(x, top - depth, z))
                        .m_205070_(net.minecraft.tags.FluidTags.f_13131_)) depth++;
                // Requiring a depth of 6 guarantees that top - 3, where the player is placed, is
                // still inside water. It also leaves at least two water blocks below the player.
                if (depth < 6) continue;
                // Centres the player on the column (+0.5 on x and z), 3 blocks under the water's
                // top block. The current yaw is kept and pitch is reset to 0.
                p.m_8999_(lvl, x + 0.5, top - 3, z + 0.5, p.m_146908_(), 0);
                return 1;
            }
        }
        ctx.getSource().m_81352_(Component.m_237113_("Глубокой воды рядом нет"));
        return 0;
    }

    /**
     * Finds a standable shore block at the anchor's height that looks out over deep water, and
     * places the caller on it facing the water. Like the dive search, it returns 0 silently on a
     * missing level or zone, and reports only after every ring fails.
     */
    private static int shoreTp(com.mojang.brigadier.context.CommandContext<net.minecraft.commands.CommandSourceStack> ctx)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer p = ctx.getSource().m_81375_();
        var lvl = ctx.getSource().m_81377_().m_129880_(LocationManager.OCEAN);
        var loc = VelvaRixData.location(new net.minecraft.resources.ResourceLocation("velvarix",
                com.mojang.brigadier.arguments.StringArgumentType.getString(ctx, "zone"))).orElse(null);
        if (lvl == null || loc == null) return 0;
        net.minecraft.core.BlockPos o = loc.anchor();
        // The anchor's Y is taken as sea level. Ground is tested only at exactly this height, so
        // shores one block higher or lower are not found.
        int sea = o.m_123342_();
        // спираль от якоря: твёрдый берег на уровне моря, в 3 блоках от него глубокая вода, смотрим на неё
        for (int r = 6; r < 90; r += 2) {
            // Uses a finer sweep than the dive search: 24 angles, pi/12 (15°) apart, on rings of
            // radius 6 to 88 in steps of 2. That is up to 42 × 24 = 1008 candidate columns.
            for (int k = 0; k < 24; k++) {
                double a = k * Math.PI / 12.0;
                int x = o.m_123341_() + (int) Math.round(Math.cos(a) * r);
                int z = o.m_123343_() + (int) Math.round(Math.sin(a) * r);
                lvl.m_6325_(x >> 4, z >> 4);
                net.minecraft.core.BlockPos ground = new net.minecraft.core.BlockPos(x, sea, z);
                // The ground block must have a solid upward face, so the player can stand on it.
                // Loose or partial blocks are skipped.
                if (!lvl.m_8055_(ground).m_60783_(lvl, ground, net.minecraft.core.Direction.UP)) continue;
                // Both blocks above the ground must pass the emptiness test. This gives two blocks
                // of headroom for the standing player.
                if (!lvl.m_8055_(ground.m_7494_()).m_60795_() || !lvl.m_8055_(ground.m_6630_(2)).m_60795_()) continue;
                // The four horizontal directions are tried in the plane's iteration order, and the
                // first one with deep water wins. The player's facing therefore depends on that
                // order when several sides qualify.
                for (var d : net.minecraft.core.Direction.Plane.HORIZONTAL) {
                    var w = ground.m_5484_(d, 3);
                    // Tests only two points in that direction: 3 blocks out at sea level and 3
                    // blocks further down. This is a spot check of depth, not a full column scan
                    // like the dive search.
                    if (lvl.m_6425_(w).m_205070_(net.minecraft.tags.FluidTags.f_13131_)
                            && lvl.m_6425_(w.m_6625_(3)).m_205070_(net.minecraft.tags.FluidTags.f_13131_)) {
                        // Stands the player on top of the ground block (sea + 1), yawed along the
                        // winning direction so they face the water. The pitch of 20 tilts the view
                        // down toward the surface.
                        p.m_8999_(lvl, x + 0.5, sea + 1, z + 0.5, d.m_122435_(), 20);
                        return 1;
                    }
                }
            }
        }
        ctx.getSource().m_81352_(Component.m_237113_("Берега у глубокой воды рядом нет"));
        return 0;
    }

    /**
     * Teleports the caller to the n-th exploration record of the zone. If the zone has a built kit
     * layout, the caller is turned toward the nearest kit rectangle; otherwise the current yaw is
     * kept.
     */
    private static int spotTp(com.mojang.brigadier.context.CommandContext<net.minecraft.commands.CommandSourceStack> ctx)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer p = ctx.getSource().m_81375_();
        var lvl = ctx.getSource().m_81377_().m_129880_(LocationManager.OCEAN);
        if (lvl == null) return 0;
        var spots = Exploration.get(lvl).spotsOf(
                new net.minecraft.resources.ResourceLocation("velvarix",
                        com.mojang.brigadier.arguments.StringArgumentType.getString(ctx, "zone")));
        // The argument type already limits n to 0..7. The size check covers zones with fewer
        // records and reports how many exist, so "(3)" means only indices 0 to 2 are valid.
        int n = com.mojang.brigadier.arguments.IntegerArgumentType.getInteger(ctx, "n");
        if (n >= spots.size()) {
            ctx.getSource().m_81352_(Component.m_237113_("Такого места находки нет (" + spots.size() + ")"));
            return 0;
        }
        var pos = spots.get(n).pos();
        float yaw = p.m_146908_();
        // The zone argument is parsed again here, this time for the location definition. The
        // record list above came from Exploration, which holds found spots rather than zone
        // definitions.
        var loc = VelvaRixData.location(new net.minecraft.resources.ResourceLocation("velvarix",
                com.mojang.brigadier.arguments.StringArgumentType.getString(ctx, "zone"))).orElse(null);
        // When the zone is unknown or KitSpots has no built layout for it, built is null. The yaw
        // then stays as the player's own.
        var built = loc == null ? null : com.velvarix.location.KitSpots.built(loc);
        if (built != null) {
            double best = Double.MAX_VALUE;
            // Each rectangle is an int array of two corners, read as {x1, z1, x2, z2}. Only the
            // rectangle whose centre is closest to the spot sets the yaw.
            for (int[] r : built.rects()) {
                // The centre is the midpoint of the corners, shifted to the middle of the block.
                // For example, {10, 20, 14, 24} gives cx = 12.5 and cz = 22.5.
                double cx = (r[0] + r[2]) / 2.0 + 0.5, cz = (r[1] + r[3]) / 2.0 + 0.5;
                // Squared distance is enough to pick the minimum, so no square root is taken.
                double d = (cx - pos.m_123341_()) * (cx - pos.m_123341_())
                        + (cz - pos.m_123343_()) * (cz - pos.m_123343_());
                if (d < best) {
                    best = d;
                    // Yaw follows the game's convention: 0 faces +Z, and positive turns toward -X.
                    // That is why the x offset is negated inside atan2. The extra 0.5 is taken off
                    // because the player stands at the block centre. A centre straight to the +X
                    // side gives atan2(-dx, 0) = -90°, which faces +X.
                    yaw = (float) Math.toDegrees(Math.atan2(-(cx - pos.m_123341_() - 0.5), cz - pos.m_123343_() - 0.5));
                }
            }
        }
        // Places the player one block above the recorded spot, centred on it. The pitch of -12
        // tilts the view slightly upward.
        p.m_8999_(lvl, pos.m_123341_() + 0.5, pos.m_123342_() + 1, pos.m_123343_() + 0.5, yaw, -12);
        return 1;
    }

    /**
     * Puts the caller in front of a zone's vault chest, facing it. The check fails when the zone
     * has no vault or its vault has no chest position.
     */
    private static int vaultChestTp(com.mojang.brigadier.context.CommandContext<net.minecraft.commands.CommandSourceStack> ctx)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer p = ctx.getSource().m_81375_();
        var lvl = ctx.getSource().m_81377_().m_129880_(LocationManager.OCEAN);
        if (lvl == null) return 0;
        var v = Vaults.get(lvl).of(new net.minecraft.resources.ResourceLocation("velvarix",
                com.mojang.brigadier.arguments.StringArgumentType.getString(ctx, "zone")));
        if (v == null || v.chest() == null) {
            ctx.getSource().m_81352_(Component.m_237113_("Сундука подземелья у этого острова нет"));
            return 0;
        }
        // встать в двух блоках перед сундуком лицом к нему
        var bs = lvl.m_8055_(v.chest());
        // If the block at the chest position has the chest facing property, the player is placed
        // on that side. If not (the chest was replaced by another block, for example), SOUTH is
        // used.
        var f = bs.m_61138_(net.minecraft.world.level.block.ChestBlock.f_51478_)
                ? bs.m_61143_(net.minecraft.world.level.block.ChestBlock.f_51478_)
                : net.minecraft.core.Direction.SOUTH;
        // Two blocks out from the chest along its facing, at the chest's own height.
        var at = v.chest().m_5484_(f, 2);
        // The opposite of the facing direction gives a yaw that looks back at the chest. The pitch
        // of 38 tilts the view down onto it.
        p.m_8999_(lvl, at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5,
                f.m_122424_().m_122435_(), 38);
        return 1;
    }

    /**
     * Teleports to a zone's vault, either outside at its entrance or, with inside set, into its
     * first room. Yaw and pitch are left as they are.
     */
    private static int vaultTp(com.mojang.brigadier.context.CommandContext<net.minecraft.commands.CommandSourceStack> ctx,
                               boolean inside)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer p = ctx.getSource().m_81375_();
        var lvl = ctx.getSource().m_81377_().m_129880_(LocationManager.OCEAN);
        if (lvl == null) return 0;
        var v = Vaults.get(lvl).of(new net.minecraft.resources.ResourceLocation("velvarix",
                com.mojang.brigadier.arguments.StringArgumentType.getString(ctx, "zone")));
        if (v == null) {
            ctx.getSource().m_81352_(Component.m_237113_("Подземелья у этого острова нет"));
            return 0;
        }
        // Inside mode uses the centre of the first room box, with Y replaced by that box's
        // f_82289_ value. If the vault lists no rooms, inside silently falls back to the entrance,
        // one block above the entrance position.
        net.minecraft.world.phys.Vec3 at = inside && !v.rooms().isEmpty()
                ? v.rooms().get(0).m_82399_().m_193103_(net.minecraft.core.Direction.Axis.Y, v.rooms().get(0).f_82289_)
                : net.minecraft.world.phys.Vec3.m_82539_(v.entrance()).m_82520_(0, 1, 0);
        p.m_8999_(lvl, at.f_82479_, at.f_82480_, at.f_82481_, p.m_146908_(), p.m_146909_());
        return 1;
    }

    /**
     * Stores the caller's current block as the harbour landing point. It is reachable both as the
     * top-level /setspawn and as admin setspawn, and both require permission level 2. It refuses
     * to act unless the caller's level passes SpawnZone.isSpawn, so the landing is always recorded
     * in harbour coordinates.
     */
    private static int setSpawn(com.mojang.brigadier.context.CommandContext<net.minecraft.commands.CommandSourceStack> ctx)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer p = ctx.getSource().m_81375_();
        if (!SpawnZone.isSpawn(p.m_9236_())) {
            ctx.getSource().m_81352_(Component.m_237113_(
                    "Встаньте в гавани, где должны появляться игроки."));
            return 0;
        }
        // The block position is captured once and used both for storing and for the reply, so the
        // message shows exactly the stored coordinates.
        var at = p.m_20183_();
        SpawnZone.setLanding(at);
        ctx.getSource().m_288197_(() -> Component.m_237113_(
                "Точка появления в гавани: " + at.m_123341_() + " " + at.m_123342_() + " "
                        + at.m_123343_()), true);
        return 1;
    }

    /**
     * Forge calls this on each RegisterCommandsEvent. It builds the whole tree every time and
     * registers it on the event's dispatcher. Branches without a requires clause are open to every
     * player. The demo branch also admits sources that pass Roles.tester, or whose server passes
     * the m_129792_ check. The admin literal's level-2 requirement covers every node under it,
     * including the subtrees contributed by LightCommand and LocationCommand.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // A plain /setspawn is registered outside the velvarix tree. It is not reachable through
        // the /fc redirect, but admin setspawn inside the tree calls the same handler.
        event.getDispatcher().register(Commands.m_82127_("setspawn")
                .requires(s -> s.m_6761_(2))
                .executes(VelvaRixCommand::setSpawn));
        var root = Commands.m_82127_("velvarix")
                .then(Commands.m_82127_("spawn")
                        .executes(VelvaRixCommand::toSpawn))
                .then(Commands.m_82127_("why")
                        .executes(c -> Explain.why(c.getSource())))
                .then(Commands.m_82127_("emotes")
                        .then(Commands.m_82127_("buy")
                                .then(Commands.m_82129_("page", word())
                                        .executes(c -> com.velvarix.economy.EmotePacks.offer(
                                                c.getSource().m_81375_(), getString(c, "page"))))))
                .then(Commands.m_82127_("back")
                        .executes(VelvaRixCommand::back))
                .then(Commands.m_82127_("home")
                        .executes(VelvaRixCommand::home))
                .then(Commands.m_82127_("daily")
                        .executes(VelvaRixCommand::daily))
                .then(Commands.m_82127_("gift")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .then(Commands.m_82129_("cosmetic", word())
                                        .executes(VelvaRixCommand::gift))))
                .then(Commands.m_82127_("serverboost")
                        .then(Commands.m_82129_("boost", word())
                                .executes(VelvaRixCommand::serverBoost)))
                .then(Commands.m_82127_("info")
                        .executes(VelvaRixCommand::info))
                .then(Commands.m_82127_("guests")
                        .executes(VelvaRixCommand::guests))
                .then(Commands.m_82127_("visit")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(VelvaRixCommand::visit)))
                .then(Commands.m_82127_("trust")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(c -> setTrust(c, true))))
                .then(Commands.m_82127_("untrust")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(c -> setTrust(c, false))))
                .then(CompanyCommand.build())
                .then(CompanyCommand.campaign())
                .then(Commands.m_82127_("demo")
                        .requires(s -> s.m_6761_(2)
                                || (s.m_230896_() != null
                                && com.velvarix.social.Roles.tester(s.m_230896_()))
                                || (s.m_81377_() != null && s.m_81377_().m_129792_()))
                        .executes(VelvaRixCommand::demo))
                .then(Commands.m_82127_("admin")
                        .requires(s -> s.m_6761_(2))
                        .executes(VelvaRixCommand::adminPanel)
                        .then(Commands.m_82127_("panel")
                                .executes(VelvaRixCommand::adminPanel))
                        .then(Commands.m_82127_("text")
                                .then(Commands.m_82127_("reload")
                                        .executes(c -> {
                                            // Reloads the text config from disk before
                                            // broadcasting it. This order makes clients receive
                                            // the new texts rather than the previous ones.
                                            com.velvarix.server.TextConfig.load();
                                            com.velvarix.server.TextConfig.broadcast(
                                                    c.getSource().m_81377_());
                                            c.getSource().m_288197_(() -> Component.m_237113_(
                                                    "Тексты перечитаны из config/velvarix/text.json"),
                                                    true);
                                            return 1;
                                        })))
                        .then(Commands.m_82127_("economy")
                                .executes(VelvaRixCommand::economyAudit))
                        .then(LightCommand.build())
                        .then(Commands.m_82127_("dive")
                                .then(Commands.m_82129_("zone", word())
                                        .executes(VelvaRixCommand::diveTp)))
                        .then(Commands.m_82127_("shore")
                                .then(Commands.m_82129_("zone", word())
                                        .executes(VelvaRixCommand::shoreTp)))
                        .then(Commands.m_82127_("spot")
                                .then(Commands.m_82129_("zone", word())
                                        .then(Commands.m_82129_("n", integer(0, 7))
                                                .executes(VelvaRixCommand::spotTp))))
                        .then(Commands.m_82127_("vault")
                                .then(Commands.m_82129_("zone", word())
                                        .executes(c -> vaultTp(c, false))
                                        .then(Commands.m_82127_("inside")
                                                .executes(c -> vaultTp(c, true)))
                                        .then(Commands.m_82127_("chest")
                                                .executes(VelvaRixCommand::vaultChestTp))))
                        .then(Commands.m_82127_("setspawn")
                                .executes(VelvaRixCommand::setSpawn))
                        .then(Commands.m_82127_("money")
                                .then(Commands.m_82129_("name", word())
                                        .executes(c -> CoinAudit.report(c.getSource(),
                                                getString(c, "name")))))
                        .then(Commands.m_82127_("coins")
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .then(Commands.m_82129_("amount", longArg())
                                                .executes(VelvaRixCommand::giveCoins))))
                        .then(Commands.m_82127_("pearls")
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .then(Commands.m_82129_("amount", longArg())
                                                .executes(VelvaRixCommand::givePearls))))
                        .then(Commands.m_82127_("cosmetic")
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .then(Commands.m_82129_("id", word())
                                                .suggests((c, b) -> {
                                                    // Suggestions list every catalogue id, but they are
                                                    // only hints. giveCosmetic looks the typed id up
                                                    // again and rejects unknown ones.
                                                    for (CosmeticDef d : Catalogue.all()) b.suggest(d.id());
                                                    return b.buildFuture();
                                                })
                                                .executes(VelvaRixCommand::giveCosmetic))))
                        .then(Commands.m_82127_("fish")
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .then(Commands.m_82129_("species", ResourceLocationArgument.m_106984_())
                                                .suggests((c, b) -> {
                                                    // The species argument is a ResourceLocation, so
                                                    // full namespace:path ids are suggested. This lets
                                                    // tab-completion produce a value that parses.
                                                    for (FishSpecies s : VelvaRixData.allSpecies()) b.suggest(s.id().toString());
                                                    return b.buildFuture();
                                                })
                                                .executes(c -> giveFish(c, 0))
                                                .then(Commands.m_82129_("weight", floatArg(0.01f, 500))
                                                        .executes(c -> giveFish(c, getFloat(c, "weight")))))))
                        .then(Commands.m_82127_("calm")
                                .executes(c -> {
                                    // Works on the level the command was run in. The previous
                                    // weather flags are captured into a string before anything
                                    // changes, so the reply and the log show the state before the
                                    // change.
                                    var lvl = c.getSource().m_81372_();
                                    String was = "raining=" + lvl.m_46471_() + " thunder=" + lvl.m_46470_()
                                            + " rain=" + lvl.m_46722_(1f)
                                            + " data=" + lvl.m_6106_().getClass().getSimpleName();
                                    // долгий штиль и в этом мире, и в оверворлде
                                    lvl.m_8606_(1000000, 0, false, false);
                                    // The same long clear-weather call is applied to the server's
                                    // m_129783_ level, which the nearby comment names as the
                                    // overworld. Only the current level gets its rain and thunder
                                    // strengths zeroed below.
                                    c.getSource().m_81377_().m_129783_().m_8606_(1000000, 0, false, false);
                                    // Setting the rain and thunder levels to 0 drops the current
                                    // strength at once, instead of letting it fade out over the
                                    // following ticks.
                                    lvl.m_46734_(0f);
                                    lvl.m_46707_(0f);
                                    // Three game-event packets with value 0 go to every player in
                                    // this level, so their clients update at once. Players in
                                    // other levels, including the overworld changed above, get no
                                    // packets from this loop.
                                    for (ServerPlayer pl : lvl.m_6907_()) {
                                        pl.f_8906_.m_9829_(new net.minecraft.network.protocol.game
                                                .ClientboundGameEventPacket(
                                                net.minecraft.network.protocol.game.ClientboundGameEventPacket
                                                        .f_132155_, 0f));
                                        pl.f_8906_.m_9829_(new net.minecraft.network.protocol.game
                                                .ClientboundGameEventPacket(
                                                net.minecraft.network.protocol.game.ClientboundGameEventPacket
                                                        .f_132160_, 0f));
                                        pl.f_8906_.m_9829_(new net.minecraft.network.protocol.game
                                                .ClientboundGameEventPacket(
                                                net.minecraft.network.protocol.game.ClientboundGameEventPacket
                                                        .f_132161_, 0f));
                                    }
                                    // The log records the dimension id, the earlier state string
                                    // and the raining flag read after the change. This shows
                                    // whether the change actually took effect.
                                    VelvaRix.LOGGER.info("[VelvaRix] calm {}: was {}, now raining={}",
                                            lvl.m_46472_().m_135782_(), was, lvl.m_46471_());
                                    c.getSource().m_288197_(() -> Component.m_237113_(
                                            "Штиль: " + lvl.m_46472_().m_135782_() + " (" + was + ")"), true);
                                    return 1;
                                }))
                        .then(Commands.m_82127_("nextcatch")
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .then(Commands.m_82129_("species", ResourceLocationArgument.m_106984_())
                                                .suggests((c, b) -> {
                                                    // Suggestions match the fish command. nextCatch
                                                    // checks the species again before anything is
                                                    // queued.
                                                    for (FishSpecies s : VelvaRixData.allSpecies()) b.suggest(s.id().toString());
                                                    return b.buildFuture();
                                                })
                                                .executes(c -> nextCatch(c, 0, null))
                                                .then(Commands.m_82129_("weight", floatArg(0.01f, 2000))
                                                        .executes(c -> nextCatch(c, getFloat(c, "weight"), null))
                                                        .then(Commands.m_82129_("mutation", word())
                                                                .executes(c -> nextCatch(c, getFloat(c, "weight"),
                                                                        getString(c, "mutation"))))))))
                        .then(Commands.m_82127_("cape")
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .then(Commands.m_82129_("file", word())
                                                .executes(VelvaRixCommand::setCape))))
                        .then(Commands.m_82127_("prefix")
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .then(Commands.m_82129_("text", StringArgumentType.string())
                                                .then(Commands.m_82129_("color", word())
                                                        .executes(c -> setPrefix(c, false))
                                                        .then(Commands.m_82129_("color2", word())
                                                                .then(Commands.m_82129_("effect", integer(0, 3))
                                                                        .executes(c -> setPrefix(c, true))))))))
                        .then(Commands.m_82127_("crate")
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .then(Commands.m_82129_("what", word())
                                                .executes(c -> CrateZone.adminTest(
                                                        net.minecraft.commands.arguments.EntityArgument
                                                                .m_91474_(c, "player"),
                                                        getString(c, "what"))))))
                        .then(Commands.m_82127_("siteprefix")
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .then(Commands.m_82129_("text", StringArgumentType.string())
                                                .then(Commands.m_82129_("color", word())
                                                        .then(Commands.m_82129_("color2", word())
                                                                .executes(VelvaRixCommand::setSitePrefix))))))
                        .then(Commands.m_82127_("course")
                                .then(Commands.m_82127_("skip")
                                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                                .executes(VelvaRixCommand::courseSkip))))
                        .then(Commands.m_82127_("hull")
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .then(Commands.m_82129_("tier", integer(0, ShipUpgrade.HULL.maxTier()))
                                                .executes(VelvaRixCommand::setHull))))
                        .then(Commands.m_82127_("rod")
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .then(Commands.m_82129_("tier", word())
                                                .executes(VelvaRixCommand::giveRod))))
                        .then(Commands.m_82127_("pet")
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .then(Commands.m_82129_("pet", word())
                                                .suggests((c, b) -> {
                                                    // "none" is offered first because givePet treats it
                                                    // as removing the pet, not as a pet id.
                                                    b.suggest("none");
                                                    for (com.velvarix.cosmetic.PetType p : com.velvarix.cosmetic.PetType.values())
                                                        b.suggest(p.id());
                                                    return b.buildFuture();
                                                })
                                                .executes(VelvaRixCommand::givePet))))
                        .then(Commands.m_82127_("unlock")
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .then(Commands.m_82129_("location", ResourceLocationArgument.m_106984_())
                                                .executes(VelvaRixCommand::unlock))))
                        .then(Commands.m_82127_("island")
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .then(Commands.m_82129_("upgrade", word())
                                                .then(Commands.m_82129_("level", integer(0, 5))
                                                        .executes(VelvaRixCommand::setIslandLevel)))))
                        .then(Commands.m_82127_("lag")
                                .executes(VelvaRixCommand::lagReport))
                        .then(Commands.m_82127_("unsculk")
                                .executes(c -> {
                                    // Queues a fresh cleanup sweep of each base island in the
                                    // ocean level. It returns 0 without a message when that level
                                    // is not loaded.
                                    var ocean = c.getSource().m_81377_()
                                            .m_129880_(LocationManager.OCEAN);
                                    if (ocean == null) return 0;
                                    int n = 0;
                                    for (var loc : VelvaRixData.allLocations()) {
                                        // Copies made by Shards are skipped, so only base
                                        // locations are swept. The island count reflects just
                                        // those.
                                        if (Shards.isCopy(loc.id())) continue;
                                        CampGround.sweepAgain(ocean, loc);
                                        n++;
                                    }
                                    // The counter is copied into an effectively final local so the
                                    // feedback lambda can capture it.
                                    int isles = n;
                                    // CampGround.queued() is read when the message is built, right
                                    // after queuing. It reports the chunks waiting at that moment,
                                    // not work already done.
                                    c.getSource().m_288197_(() -> Component.m_237113_("Чистка скалка и гравия курганов: островов "
                                            + isles + ", чанков в очереди " + CampGround.queued()), true);
                                    return n;
                                }))
                        .then(Commands.m_82127_("isles")
                                .then(Commands.m_82127_("build")
                                        .then(Commands.m_82129_("zone", word())
                                                .then(Commands.m_82129_("copy", com.mojang.brigadier.arguments.IntegerArgumentType
                                                        .integer(1, 100_000))
                                                        .executes(c -> islesCommand(c, true)))))
                                .then(Commands.m_82127_("info")
                                        .then(Commands.m_82129_("zone", word())
                                                .then(Commands.m_82129_("copy", com.mojang.brigadier.arguments.IntegerArgumentType
                                                        .integer(0, 100_000))
                                                        .executes(c -> islesCommand(c, false))))))
                        .then(Commands.m_82127_("site")
                                .executes(c -> {
                                    // Prints SiteBridge's current status lines first and polls
                                    // afterwards. The lines shown therefore describe the state
                                    // before this poll.
                                    for (String line : com.velvarix.server.site.SiteBridge.status())
                                        c.getSource().m_288197_(() -> Component.m_237113_(line), false);
                                    // и сразу опросить сайт
                                    com.velvarix.server.site.SiteBridge.pollNow();
                                    return 1;
                                }))
                        .then(Commands.m_82127_("fishpass")
                                .then(Commands.m_82127_("grant")
                                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                                .then(Commands.m_82129_("days", com.mojang.brigadier.arguments.IntegerArgumentType
                                                        .integer(1, 3650))
                                                        .executes(VelvaRixCommand::grantPass))))
                                .then(Commands.m_82127_("revoke")
                                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                                .executes(VelvaRixCommand::revokePass)))
                                .then(Commands.m_82127_("status")
                                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                                .executes(VelvaRixCommand::passStatus))))
                        .then(Commands.m_82127_("pass")
                                .then(Commands.m_82127_("xp")
                                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                                .then(Commands.m_82129_("amount", IntegerArgumentType.integer(1, 1_000_000))
                                                        .executes(c -> {
                                                            // Battle pass XP is bounded to 1..1,000,000 by the
                                                            // argument type. The target is a single online
                                                            // player resolved by the selector.
                                                            var target = EntityArgument.m_91474_(c, "player");
                                                            com.velvarix.battlepass.Pass.addXp(target,
                                                                    IntegerArgumentType.getInteger(c, "amount"));
                                                            c.getSource().m_288197_(() -> Component.m_237113_(
                                                                    "Battle pass xp given to " + target.m_36316_().getName()), true);
                                                            return 1;
                                                        }))))
                                .then(Commands.m_82127_("premium")
                                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                                .then(Commands.m_82129_("on", BoolArgumentType.bool())
                                                        .executes(c -> {
                                                            // on true grants the paid battle pass, and false
                                                            // removes it. The reply echoes the boolean as given.
                                                            var target = EntityArgument.m_91474_(c, "player");
                                                            boolean on = BoolArgumentType.getBool(c, "on");
                                                            com.velvarix.battlepass.Pass.grantPremium(target, on);
                                                            c.getSource().m_288197_(() -> Component.m_237113_(
                                                                    "Paid battle pass of " + target.m_36316_().getName() + ": " + on), true);
                                                            return 1;
                                                        }))))
                                .then(Commands.m_82127_("reset")
                                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                                .executes(c -> {
                                                    // Hands the whole reset to Pass.reset and only
                                                    // reports back.
                                                    var target = EntityArgument.m_91474_(c, "player");
                                                    com.velvarix.battlepass.Pass.reset(target);
                                                    c.getSource().m_288197_(() -> Component.m_237113_(
                                                            "Battle pass reset for " + target.m_36316_().getName()), true);
                                                    return 1;
                                                }))))
                        .then(Commands.m_82127_("npc")
                                .then(Commands.m_82127_("clear")
                                        .executes(c -> npc(c, false)))
                                .then(Commands.m_82127_("rebuild")
                                        .executes(c -> npc(c, true)))
                                .then(Commands.m_82127_("apply")
                                        .executes(c -> {
                                            // SpawnNpcs.apply reports through its return value. A
                                            // negative number means no harbour level, 0 means the
                                            // saved layout has no residents with a uuid, and a
                                            // positive number is how many were queued.
                                            int queued = com.velvarix.npc.SpawnNpcs.apply(
                                                    c.getSource().m_81377_());
                                            if (queued < 0) {
                                                c.getSource().m_81352_(Component.m_237113_(
                                                        "Нет мира гавани."));
                                                return 0;
                                            }
                                            if (queued == 0) {
                                                c.getSource().m_81352_(Component.m_237113_(
                                                        "В spawn-map/harbour-npcs.json нет жителей с uuid. "
                                                                + "Сначала /fc admin spawn save этой сборкой."));
                                                return 0;
                                            }
                                            // moved() is read after apply, so it gives the
                                            // residents placed during this call. The rest are
                                            // placed over the following seconds.
                                            c.getSource().m_288197_(() -> Component.m_237113_(
                                                    "Жителей к расстановке: " + queued
                                                            + ". Переставлено сразу: "
                                                            + com.velvarix.npc.SpawnNpcs.moved()
                                                            + ", остальные за несколько секунд. Постройки, "
                                                            + "декорации, кейсы, олень, таблички и рыбки не "
                                                            + "трогаются."), true);
                                            // Returning the queued count makes the command's
                                            // result the number of residents scheduled.
                                            return queued;
                                        })))
                        // турнир вручную: старт (по умолчанию на 60 минут) и стоп
                        .then(Commands.m_82127_("tournament")
                                .then(Commands.m_82127_("start")
                                        .executes(c -> {
                                            // With no minutes argument, the tournament starts for
                                            // 60 minutes. The argument form accepts 1 to 240.
                                            com.velvarix.progression.Tournament.startNow(
                                                    c.getSource().m_81377_(), 60);
                                            return 1;
                                        })
                                        .then(Commands.m_82129_("minutes", IntegerArgumentType.integer(1, 240))
                                                .executes(c -> {
                                                    com.velvarix.progression.Tournament.startNow(
                                                            c.getSource().m_81377_(),
                                                            IntegerArgumentType.getInteger(c, "minutes"));
                                                    return 1;
                                                })))
                                .then(Commands.m_82127_("stop")
                                        .executes(c -> {
                                            com.velvarix.progression.Tournament.stopNow(
                                                    c.getSource().m_81377_());
                                            return 1;
                                        })))
                        .then(Commands.m_82127_("npcs")
                                .then(Commands.m_82127_("restore")
                                        .executes(c -> {
                                            // The command's result is the number of quest NPCs
                                            // restored, so 0 means nothing was brought back.
                                            int back = NpcRegistry.restore(c.getSource().m_81377_());
                                            c.getSource().m_288197_(() -> Component.m_237113_(
                                                    "Квестовых жителей возвращено: " + back), true);
                                            return back;
                                        }))
                                .then(Commands.m_82127_("list")
                                        .executes(c -> {
                                            // Each entry prints as a clickable line. Clicking puts
                                            // an /execute in <dimension> run tp @s x y z command
                                            // into the chat box to jump to that NPC, without
                                            // running it.
                                            var all = NpcRegistry.get(c.getSource().m_81377_()).entries();
                                            c.getSource().m_288197_(() -> Component.m_237113_(
                                                    "Квестовых жителей: " + all.size()), false);
                                            all.forEach((id, e) -> {
                                                // The display name comes from the "Name" string in
                                                // the entry's script tag. If that key is missing,
                                                // the line shows whatever the tag read returns for
                                                // it.
                                                String name = e.script().m_128461_("Name");
                                                String at = e.pos().m_123341_() + " " + e.pos().m_123342_()
                                                        + " " + e.pos().m_123343_();
                                                // 0xF2C75C is the same gold used as hex()'s fallback
                                                // colour, which gives listed entries a uniform look.
                                                c.getSource().m_288197_(() -> Component.m_237113_(" • " + name
                                                        + " · " + e.dimension().m_135782_().m_135815_()
                                                        + " " + at)
                                                        .m_130938_(s -> s
                                                                .m_178520_(0xF2C75C)
                                                                .m_131142_(new net.minecraft.network.chat
                                                                        .ClickEvent(
                                                                        net.minecraft.network.chat
                                                                                .ClickEvent.Action
                                                                                .SUGGEST_COMMAND,
                                                                        "/execute in " + e.dimension()
                                                                                .m_135782_() + " run tp @s "
                                                                                + at))), false);
                                            });
                                            return all.size();
                                        }))
                                .then(Commands.m_82127_("story")
                                        .then(Commands.m_82129_("who", word())
                                                .suggests((c, b) -> net.minecraft.commands.SharedSuggestionProvider
                                                        .m_82981_(java.util.Arrays
                                                                .stream(com.velvarix.npc.Story.Line.values())
                                                                .map(com.velvarix.npc.Story.Line::id), b))
                                                .executes(c -> {
                                                    // Story.Line.of returns null for an unknown id. The
                                                    // error text lists the ids olvin, mira, drake and
                                                    // keeper as fixed words, so it must be edited if the
                                                    // enum changes.
                                                    var line = com.velvarix.npc.Story.Line
                                                            .of(StringArgumentType.getString(c, "who"));
                                                    if (line == null) {
                                                        c.getSource().m_81352_(Component.m_237113_(
                                                                "Нет такого жителя: olvin, mira, drake, keeper"));
                                                        return 0;
                                                    }
                                                    // The story NPC is spawned at the admin's own block
                                                    // position. This path needs a player source.
                                                    ServerPlayer admin = c.getSource().m_81375_();
                                                    com.velvarix.npc.NpcScripts.spawnStory(admin,
                                                            admin.m_20183_(), line);
                                                    c.getSource().m_288197_(() -> Component.m_237113_(
                                                            "Поставлен: " + line.id()), true);
                                                    return 1;
                                                })))
                                .then(Commands.m_82127_("where")
                                        .executes(c -> com.velvarix.npc.HeartPlacer
                                                .where(c.getSource())))
                                .then(Commands.m_82127_("heart")
                                        .then(Commands.m_82127_("auto")
                                                .executes(c -> com.velvarix.npc.HeartPlacer
                                                        .placeAll(c.getSource(), false)))
                                        .then(Commands.m_82127_("replace")
                                                .executes(c -> com.velvarix.npc.HeartPlacer
                                                        .placeAll(c.getSource(), true)))
                                        .then(Commands.m_82129_("who", word())
                                                .suggests((c, b) -> net.minecraft.commands.SharedSuggestionProvider
                                                        .m_82981_(java.util.Arrays.stream(
                                                                com.velvarix.npc.Heart.Who.values())
                                                                .map(com.velvarix.npc.Heart.Who::id), b))
                                                .executes(c -> {
                                                    // An unknown name is reported without listing the
                                                    // valid ones; tab-completion offers them instead.
                                                    var who = com.velvarix.npc.Heart.Who
                                                            .of(StringArgumentType.getString(c, "who"));
                                                    if (who == null) {
                                                        c.getSource().m_81352_(Component.m_237113_("Нет такого жителя"));
                                                        return 0;
                                                    }
                                                    ServerPlayer admin = c.getSource().m_81375_();
                                                    // HeartPlacer.move places the NPC at the admin. The
                                                    // reply states that the earlier placement was
                                                    // removed.
                                                    com.velvarix.npc.HeartPlacer.move(admin, who);
                                                    c.getSource().m_288197_(() -> Component.m_237113_(
                                                            "Поставлен сюда: " + who.displayName()
                                                                    + " (старое место убрано)"), true);
                                                    return 1;
                                                })))
                                .then(Commands.m_82127_("heartreset")
                                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                                .executes(c -> {
                                                    // Without a stage argument, the whole Tide Heart
                                                    // story of the target is reset.
                                                    com.velvarix.npc.Heart.reset(
                                                            EntityArgument.m_91474_(c, "player"));
                                                    c.getSource().m_288197_(() -> Component.m_237113_(
                                                            "Сюжет «Сердце Прилива» сброшен"), true);
                                                    return 1;
                                                })
                                                .then(Commands.m_82129_("stage", integer(0, 80))
                                                        .executes(c -> {
                                                            // Jumps the target to a given story step. The
                                                            // argument type limits it to 0..80.
                                                            int st = getInteger(c, "stage");
                                                            com.velvarix.npc.Heart.force(
                                                                    EntityArgument.m_91474_(c, "player"), st);
                                                            c.getSource().m_288197_(() -> Component.m_237113_(
                                                                    "Шаг сюжета: " + st), true);
                                                            return 1;
                                                        }))))
                                .then(Commands.m_82127_("storyreset")
                                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                                .executes(c -> {
                                                    // A null line is passed here to reset the story as a
                                                    // whole. The who branch below passes one specific
                                                    // line instead.
                                                    com.velvarix.npc.Story.reset(
                                                            EntityArgument.m_91474_(c, "player"), null);
                                                    c.getSource().m_288197_(() -> Component.m_237113_("Сюжет сброшен"), true);
                                                    return 1;
                                                })
                                                .then(Commands.m_82129_("who", word())
                                                        .executes(c -> {
                                                            var line = com.velvarix.npc.Story.Line
                                                                    .of(StringArgumentType.getString(c, "who"));
                                                            // An unknown story id ends with 0 and sends no error
                                                            // text, unlike the story spawn command.
                                                            if (line == null) return 0;
                                                            com.velvarix.npc.Story.reset(
                                                                    EntityArgument.m_91474_(c, "player"), line);
                                                            c.getSource().m_288197_(() -> Component.m_237113_(
                                                                    "Сюжет сброшен: " + line.id()), true);
                                                            return 1;
                                                        })))))
                        .then(Commands.m_82127_("place")
                                .then(Commands.m_82127_("crates")
                                        .executes(c -> place(c, true, false))
                                        .then(Commands.m_82127_("reset")
                                                .executes(c -> place(c, true, true))))
                                .then(Commands.m_82127_("sheep")
                                        .executes(c -> place(c, false, false))
                                        .then(Commands.m_82127_("reset")
                                                .executes(c -> place(c, false, true))))
                                .then(Commands.m_82127_("enchant")
                                        .executes(c -> placeEnchant(c, false))
                                        .then(Commands.m_82127_("reset")
                                                .executes(c -> placeEnchant(c, true)))))
                        .then(Commands.m_82127_("mobs")
                                // тир 0 — «1 или 2»
                                .then(Commands.m_82127_("add")
                                        .executes(c -> mobsAdd(c, 3, 4, 0))
                                        .then(Commands.m_82129_("count", integer(1, 12))
                                                .executes(c -> mobsAdd(c, getInteger(c, "count"), 4, 0))
                                                .then(Commands.m_82129_("radius", integer(1, 24))
                                                        .executes(c -> mobsAdd(c, getInteger(c, "count"),
                                                                getInteger(c, "radius"), 0))
                                                        .then(Commands.m_82129_("tier", integer(0, 5))
                                                                .executes(c -> mobsAdd(c,
                                                                        getInteger(c, "count"),
                                                                        getInteger(c, "radius"),
                                                                        getInteger(c, "tier")))))))
                                .then(Commands.m_82127_("remove")
                                        .executes(VelvaRixCommand::mobsRemove))
                                .then(Commands.m_82127_("list")
                                        .executes(VelvaRixCommand::mobsList))
                                .then(Commands.m_82127_("clear")
                                        .executes(VelvaRixCommand::mobsClear)))
                        .then(Commands.m_82127_("sink")
                                .executes(VelvaRixCommand::sink))
                        .then(Commands.m_82127_("trial")
                                .executes(VelvaRixCommand::trial))
                        .then(Commands.m_82127_("guns")
                                .then(Commands.m_82129_("count", integer(0, 5))
                                        .executes(VelvaRixCommand::guns)))
                        // опыт навыков игроку
                        .then(Commands.m_82127_("skillxp")
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .then(Commands.m_82129_("amount", integer(1, 100_000))
                                                .executes(c -> {
                                                    // Adds skill XP, then syncs skills with an empty
                                                    // list so the client gets the new totals.
                                                    var who = EntityArgument.m_91474_(c, "player");
                                                    int amount = getInteger(c, "amount");
                                                    com.velvarix.skills.Skills.addXp(who, amount);
                                                    com.velvarix.skills.Skills.sync(who, java.util.List.of());
                                                    c.getSource().m_288197_(() -> Component.m_237113_(
                                                            "skill xp +" + amount + " > "
                                                                    + who.m_36316_().getName()), true);
                                                    return 1;
                                                }))))
                        .then(Commands.m_82127_("tide")
                                .then(Commands.m_82129_("kind", word())
                                        .executes(VelvaRixCommand::tide)))
                        .then(Commands.m_82127_("newisland")
                                .executes(VelvaRixCommand::newIsland)
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .executes(c -> newIsland(c, EntityArgument.m_91474_(c, "player")))))
                        .then(Commands.m_82127_("corpse")
                                .executes(c -> corpse(c, false))
                                .then(Commands.m_82127_("sample")
                                        .executes(c -> corpse(c, true))))
                        .then(Commands.m_82127_("pvp")
                                .then(Commands.m_82127_("tag")
                                        .executes(c -> pvpTag(c, true)))
                                .then(Commands.m_82127_("clear")
                                        .executes(c -> pvpTag(c, false))))
                        .then(Commands.m_82127_("sea")
                                .then(Commands.m_82127_("go")
                                        .executes(VelvaRixCommand::seaGo))
                                .then(Commands.m_82127_("build")
                                        .executes(VelvaRixCommand::seaBuild))
                                .then(Commands.m_82127_("sink")
                                        .executes(VelvaRixCommand::seaSink))
                                .then(Commands.m_82127_("drop")
                                        .executes(c -> seaDrop(c, null))
                                        .then(Commands.m_82129_("spot", word())
                                                .executes(c -> seaDrop(c, getString(c, "spot")))))
                                .then(Commands.m_82127_("tp")
                                        .then(Commands.m_82129_("spot", word())
                                                .executes(VelvaRixCommand::seaTp))))
                        // Телепорт к ближайшему блоку указанного типа.
                        .then(Commands.m_82127_("find")
                                .then(Commands.m_82129_("block",
                                        net.minecraft.commands.arguments.blocks.BlockStateArgument.m_234650_(event.getBuildContext()))
                                        .executes(VelvaRixCommand::find)))
                        .then(Commands.m_82127_("holograms")
                                .executes(VelvaRixCommand::holograms)
                                .then(Commands.m_82127_("clear")
                                        .executes(VelvaRixCommand::hologramsClear))
                                .then(Commands.m_82127_("restore")
                                        .executes(VelvaRixCommand::hologramsRestore)))
                        .then(Commands.m_82127_("hunt")
                                .then(Commands.m_82127_("reset")
                                        .executes(VelvaRixCommand::huntReset))
                                .then(Commands.m_82127_("where")
                                        .executes(VelvaRixCommand::huntWhere)))
                        .then(Commands.m_82127_("donors")
                                .then(Commands.m_82127_("here")
                                        .executes(c -> SpawnBoards.placeDonorsHere(c.getSource())))
                                .then(Commands.m_82127_("reset")
                                        .executes(c -> SpawnBoards.resetDonorsPlace(c.getSource())))
                                .then(Commands.m_82127_("remove")
                                        .executes(c -> SpawnBoards.hide(c.getSource(), true))))
                        .then(Commands.m_82127_("tops")
                                .then(Commands.m_82127_("here")
                                        .executes(c -> SpawnBoards.placeHere(c.getSource())))
                                .then(Commands.m_82127_("reset")
                                        .executes(c -> SpawnBoards.resetPlace(c.getSource())))
                                .then(Commands.m_82127_("remove")
                                        .executes(c -> SpawnBoards.hide(c.getSource(), false))))
                        .then(Commands.m_82127_("spawn")
                                .then(Commands.m_82127_("save")
                                        .executes(c -> ServerOps.saveSpawn(c.getSource()))))
                        // Резервные копии.
                        .then(Commands.m_82127_("backup")
                                .then(Commands.m_82127_("all")
                                        .executes(c -> ServerOps.backup(c.getSource(),
                                                ServerOps.Backup.ALL)))
                                .then(Commands.m_82127_("map")
                                        .executes(c -> ServerOps.backup(c.getSource(),
                                                ServerOps.Backup.MAP)))
                                .then(Commands.m_82127_("players")
                                        .executes(c -> ServerOps.backup(c.getSource(),
                                                ServerOps.Backup.PLAYERS)))
                                .then(Commands.m_82127_("list")
                                        .executes(c -> ServerOps.listBackups(c.getSource()))))
                        .then(Commands.m_82127_("status")
                                .executes(c -> ServerOps.printStatus(c.getSource())))
                        .then(Commands.m_82127_("wipe")
                                .then(Commands.m_82127_("world")
                                        .executes(VelvaRixCommand::wipeWorld))
                                .then(Commands.m_82127_("server")
                                        .executes(c -> ServerOps.wipeServer(c.getSource(), false, false))
                                        .then(Commands.m_82127_("confirm")
                                                .executes(c -> ServerOps.wipeServer(c.getSource(), false, true))))
                                .then(Commands.m_82127_("full")
                                        .executes(c -> ServerOps.wipeServer(c.getSource(), true, false))
                                        .then(Commands.m_82127_("confirm")
                                                .executes(c -> ServerOps.wipeServer(c.getSource(), true, true))))
                                // Вайп одного игрока по имени.
                                .then(Commands.m_82129_("name", word())
                                        .executes(c -> PlayerWipe.start(c.getSource(),
                                                getString(c, "name"), false))
                                        .then(Commands.m_82127_("full")
                                                .executes(c -> PlayerWipe.start(c.getSource(),
                                                        getString(c, "name"), true)))))
                        .then(com.velvarix.server.SiteWhitelist.build())
                        .then(com.velvarix.server.BetaLaunch.build())
                        .then(Commands.m_82127_("rank")
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .then(Commands.m_82129_("rank", word())
                                                .suggests((c, b) -> {
                                                    // Suggests every rank id. setRank resolves the typed
                                                    // text through Rank.byId.
                                                    for (Rank r : Rank.values()) b.suggest(r.id());
                                                    return b.buildFuture();
                                                })
                                                .executes(VelvaRixCommand::setRank))))
                        .then(LocationCommand.build()))
                .then(BuildCommand.build(event.getBuildContext()))
                .then(LotCommand.build());
        // register returns the root node that was built. /fc redirects to it, so every /velvarix
        // path, admin subtree included, also works as /fc. The whisper and mod commands are
        // registered separately afterwards on the same dispatcher.
        var registered = event.getDispatcher().register(root);
        event.getDispatcher().register(Commands.m_82127_("fc").redirect(registered));
        com.velvarix.social.Whispers.register(event.getDispatcher());
        ModCommand.register(event.getDispatcher());
    }

    /**
     * Frees and re-occupies every island. Archipelago is reset first. Each location then loses its
     * TideRepel memory and is occupied again in the ocean level.
     */
    private static int wipeWorld(CommandContext<CommandSourceStack> ctx) {
        var server = ctx.getSource().m_81377_();
        // освободить все острова и заново занять их
        Archipelago.get(server).resetAll();
        var ocean = server.m_129880_(com.velvarix.location.LocationManager.OCEAN);
        int raised = 0;
        // TideRepel.forget runs for every location even when the ocean level is missing. In that
        // case nothing is occupied, the count stays 0, and the command reports 0.
        for (var loc : VelvaRixData.allLocations()) {
            TideRepel.forget(loc.id());
            if (ocean == null) continue;
            Occupation.occupy(ocean, loc);
            raised++;
        }
        // Each online player's SagaTracker is refreshed afterwards, so their view shows the
        // re-occupied islands without rejoining.
        for (ServerPlayer pl : server.m_6846_().m_11314_())
            com.velvarix.saga.SagaTracker.refresh(pl);
        int count = raised;
        ctx.getSource().m_288197_(() -> Component.m_237110_(
                "command.velvarix.wipe_world", count), true);
        return count;
    }

    /**
     * Brings back retired harbour signs and re-creates the automatic ones. The signs are recreated
     * only when the harbour level is loaded, and the result is then broadcast to all clients. It
     * reports the restored count but always returns 1.
     */
    private static int hologramsRestore(CommandContext<CommandSourceStack> ctx) {
        var server = ctx.getSource().m_81377_();
        int back = com.velvarix.location.Holograms.get(server).restoreRetired();
        var level = SpawnZone.level(server);
        if (level != null) com.velvarix.location.Holograms.ensureHarbourSigns(level);
        com.velvarix.location.Holograms.broadcast(server);
        ctx.getSource().m_288197_(() -> Component.m_237113_(
                "Автоматические таблички гавани возвращены: " + back), true);
        return 1;
    }

    /**
     * Sends the current holograms to the caller only, with the true flag, and changes no stored
     * hologram.
     */
    private static int holograms(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        ServerPlayer p = ctx.getSource().m_81375_();
        com.velvarix.location.Holograms.sendTo(p, true);
        return 1;
    }

    /**
     * Teleports the caller onto the nearest block of the requested type. The search covers every
     * position within 96 blocks horizontally and 24 vertically that passes the loaded check.
     */
    private static int find(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        ServerPlayer p = ctx.getSource().m_81375_();
        ServerLevel lvl = (ServerLevel) p.m_9236_();
        var want = ctx.getArgument("block",
                net.minecraft.commands.arguments.blocks.BlockInput.class)
                .m_114669_().m_60734_();
        var origin = p.m_20183_();
        net.minecraft.core.BlockPos best = null;
        double bestSq = Double.MAX_VALUE;
        // With R = 96 the cube is 193 × 193 × 49, so up to 1,825,201 positions are checked on the
        // server thread in one call.
        final int R = 96;
        for (int dx = -R; dx <= R; dx++) {
            for (int dz = -R; dz <= R; dz++) {
                // только загруженные чанки
                for (int dy = -24; dy <= 24; dy++) {
                    var pos = origin.m_7918_(dx, dy, dz);
                    if (lvl.m_46805_(pos) && lvl.m_8055_(pos).m_60713_(want)) {
                        // Distance is compared squared. The strict < keeps the first block found
                        // among equal distances, which by loop order is the one with the lowest
                        // dx, then dz, then dy.
                        double sq = pos.m_123331_(origin);
                        if (sq < bestSq) {
                            bestSq = sq;
                            best = pos;
                        }
                    }
                }
            }
        }
        if (best == null) {
            ctx.getSource().m_81352_(Component.m_237113_("Рядом такого блока нет"));
            return 0;
        }
        // The player is moved to one block above the found block, centred on it. Level, yaw and
        // pitch are kept.
        p.m_6021_(best.m_123341_() + 0.5, best.m_123342_() + 1, best.m_123343_() + 0.5);
        net.minecraft.core.BlockPos found = best;
        ctx.getSource().m_288197_(() -> Component.m_237113_(
                "Ближайший блок: " + found.m_123344_()), false);
        return 1;
    }

    /**
     * Marks onboarding and the course as finished by overwriting two guide notes with fixed text:
     * onboarding is started, done and at stage 10, and the course has reached 99. The progress is
     * then synced to the target.
     */
    private static int courseSkip(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
        var progress = FCCapabilities.get(target);
        progress.setGuideNote("velvarix-onboarding.txt", "started\ndone\nstage=10\n");
        progress.setGuideNote("velvarix-course.txt", "reached=99\n");
        FCCapabilities.sync(target, progress);
        ctx.getSource().m_288197_(() -> Component.m_237113_(
                "Обучение пропущено для " + target.m_36316_().getName()), true);
        return 1;
    }

    /**
     * Creates a corpse for testing. Without sample it turns the caller's own inventory into a
     * corpse. With sample it spawns a corpse holding a fixed kit, two blocks in front of the
     * caller, and leaves the inventory untouched.
     */
    private static int corpse(CommandContext<CommandSourceStack> ctx, boolean sample)
            throws CommandSyntaxException {
        ServerPlayer p = ctx.getSource().m_81375_();
        if (!sample) {
            // Corpses.leave returns null when there is nothing to put in the body. Only then is
            // the "empty inventory" error sent.
            CorpseEntity c = Corpses.leave(p);
            if (c == null) {
                ctx.getSource().m_81352_(Component.m_237113_(
                        "Инвентарь пуст, тело без вещей не оставляется"));
                return 0;
            }
            ctx.getSource().m_288197_(() -> Component.m_237113_(
                    "Тело создано, предметов: " + c.stacks()), true);
            return 1;
        }
        // The sample kit is a fixed list of vanilla items: single pieces, a stack of 3, a stack of
        // 32, and a level-3 enchanted book from DropLoot. It exercises the corpse's multi-item
        // handling.
        java.util.List<net.minecraft.world.item.ItemStack> kit = new java.util.ArrayList<>();
        kit.add(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42472_));
        kit.add(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42473_));
        kit.add(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42470_));
        kit.add(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42471_));
        kit.add(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42388_));
        kit.add(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42436_, 3));
        kit.add(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42412_, 32));
        kit.add(DropLoot.book(
                net.minecraft.world.item.enchantment.Enchantments.f_44965_, 3));
        // The lifetime is derived from the kit's contents by Corpses.lifetimeTicks, not set by
        // hand.
        int life = Corpses.lifetimeTicks(kit);
        CorpseEntity c = CorpseEntity.create(p.m_284548_(), p, kit, life);
        // Uses only the x and z of the look vector, doubled, at the caller's own Y. A player
        // looking straight up or down therefore gets the corpse closer than two blocks.
        c.m_7678_(p.m_20185_() + p.m_20154_().f_82479_ * 2, p.m_20186_(),
                p.m_20189_() + p.m_20154_().f_82481_ * 2, p.m_146908_(), 0);
        p.m_284548_().m_7967_(c);
        // 1200 ticks make one minute at 20 ticks per second, and integer division drops the
        // remainder. For example, 36000 ticks show as 30 min and 37000 as 30 min too.
        ctx.getSource().m_288197_(() -> Component.m_237113_(
                "Пробное тело на " + life / 1200 + " мин"), true);
        return 1;
    }

    /**
     * Sets or clears the caller's test combat tag. It then sends the departure state, so the
     * client's display matches the new tag at once.
     */
    private static int pvpTag(CommandContext<CommandSourceStack> ctx, boolean on)
            throws CommandSyntaxException {
        ServerPlayer p = ctx.getSource().m_81375_();
        if (on) SurvivalRules.tagForTest(p);
        else SurvivalRules.forget(p);
        com.velvarix.server.Departure.sendState(p);
        ctx.getSource().m_288197_(() -> Component.m_237113_(on
                ? "Метка боя поставлена" : "Метка боя снята"), true);
        return 1;
    }

    /**
     * Sends the caller out to the open sea through OpenSea.putOut with false. The reply prints
     * whatever travel result came back, and the command succeeds only on OK.
     */
    private static int seaGo(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        ServerPlayer p = ctx.getSource().m_81375_();
        LocationManager.TravelResult result = OpenSea.putOut(p, false);
        ctx.getSource().m_288197_(() -> Component.m_237113_(
                "Открытое море: " + result), true);
        return result == LocationManager.TravelResult.OK ? 1 : 0;
    }

    /**
     * Times OpenSea's raid-island setup with nanoTime and reports milliseconds. For example,
     * 2,500,000,000 ns elapsed shows as 2500 ms. It returns 0 with no message when the open sea
     * level is not available.
     */
    private static int seaBuild(CommandContext<CommandSourceStack> ctx) {
        ServerLevel sea = OpenSea.level(ctx.getSource().m_81377_());
        if (sea == null) return 0;
        long start = System.nanoTime();
        SeaDrops.get(sea).ensureAll(sea);
        long ms = (System.nanoTime() - start) / 1_000_000L;
        ctx.getSource().m_288197_(() -> Component.m_237113_(
                "Рейд-острова подняты за " + ms + " мс"), true);
        return 1;
    }

    // Остров открытого моря по id или имени константы, без учёта регистра.
    private static SeaSpot spotNamed(String name) {
        // A null name stands for "no island given", and seaDrop relies on this to pass a null spot
        // along.
        if (name == null) return null;
        for (SeaSpot spot : SeaSpot.values()) {
            // Ids and enum constant names are both matched case-insensitively. The first constant
            // in enum order wins.
            if (spot.id().equalsIgnoreCase(name) || spot.name().equalsIgnoreCase(name)) return spot;
        }
        return null;
    }

    /**
     * Forces a drop, optionally on a named open-sea island. With no name, a null spot goes to
     * SeaDrops.force, which picks the place itself.
     */
    private static int seaDrop(CommandContext<CommandSourceStack> ctx, String name) {
        SeaDrops drops = SeaDrops.get(ctx.getSource().m_81377_());
        if (drops == null) return 0;
        SeaSpot spot = spotNamed(name);
        // Only a name that was given but matched nothing is an error. The no-argument form never
        // reaches this branch.
        if (name != null && spot == null) {
            ctx.getSource().m_81352_(Component.m_237113_("Нет такого острова: " + name));
            return 0;
        }
        // The island id in the reply is read from drops.active() after force returned true, so it
        // names where the drop actually landed.
        boolean landed = drops.force(ctx.getSource().m_81377_(), spot);
        ctx.getSource().m_288197_(() -> Component.m_237113_(landed
                ? "Дроп упал на " + drops.active().id() : "Дроп не упал"), true);
        return landed ? 1 : 0;
    }

    /**
     * Moves the caller next to a named open-sea island. An unknown name makes the error print all
     * island constants, so the admin can see the choices.
     */
    private static int seaTp(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        ServerPlayer p = ctx.getSource().m_81375_();
        SeaSpot spot = spotNamed(getString(ctx, "spot"));
        if (spot == null) {
            ctx.getSource().m_81352_(Component.m_237113_("Острова: " + Arrays.toString(SeaSpot.values())));
            return 0;
        }
        // The arrival point is the spot's water position pushed along +Z by its radius plus 6
        // blocks. This lands just outside the island's edge on the south side.
        Vec3 at = spot.water().m_82520_(0.0, 0.0, spot.radius() + 6.0);
        OpenSea.arrive(p, at, false);
        return 1;
    }

    /**
     * Kills the caller as if the tide took them. A tidespawn is created but never added to the
     * level. It serves only as the source of a mob attack, and is then discarded.
     */
    private static int sink(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        ServerPlayer p = ctx.getSource().m_81375_();
        ServerLevel lvl = (ServerLevel) p.m_9236_();
        TidespawnEntity mob = FCEntities.TIDESPAWN.get().m_20615_(lvl);
        if (mob == null) return 0;
        mob.m_7678_(p.m_20185_(), p.m_20186_(), p.m_20189_(), 0, 0);
        p.f_19802_ = 0; // сбросить неуязвимость, чтобы удар прошёл
        // The damage is four times the player's maximum health. For example, 20 max health means
        // 80 damage, which is meant to be lethal.
        p.m_6469_(lvl.m_269111_().m_269333_(mob), p.m_21233_() * 4);
        mob.m_146870_();
        ctx.getSource().m_288197_(() -> Component.m_237113_(
                "Прилив забрал " + p.m_36316_().getName()), true);
        return 1;
    }

    /**
     * Sets the cannon count (0..5) in the caller's ship progress and syncs it. It also updates
     * every live ship entity owned by the caller within 96 blocks, so a ship already on the water
     * shows the change without respawning.
     */
    private static int guns(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        ServerPlayer p = ctx.getSource().m_81375_();
        int count = getInteger(ctx, "count");
        PlayerProgress progress = FCCapabilities.get(p);
        progress.ship().setCannons(count);
        progress.markDirty();
        FCCapabilities.sync(p, progress);
        for (ShipEntity ship : p.m_284548_().m_45976_(ShipEntity.class, p.m_20191_().m_82400_(96.0))) {
            // Ships are matched by owner UUID, so other players' ships in range are left alone.
            if (p.m_20148_().equals(ship.owner())) ship.setCannons(count);
        }
        ctx.getSource().m_288197_(() -> Component.m_237113_(
                "Пушек на корабле: " + count), true);
        return 1;
    }

    /**
     * Starts the island trial at the caller's position. LocationManager.locationAt must resolve a
     * story island there. The trial's outcome comes back from TideRepel.force as text and is shown
     * as is.
     */
    private static int trial(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        ServerPlayer p = ctx.getSource().m_81375_();
        if (!(p.m_9236_() instanceof ServerLevel lvl)) return 0;
        FishingLocation loc = com.velvarix.location.LocationManager.locationAt(lvl, p.m_20183_());
        if (loc == null) {
            ctx.getSource().m_81352_(Component.m_237113_("Встань на сюжетный остров"));
            return 0;
        }
        String done = TideRepel.force(lvl, loc);
        ctx.getSource().m_288197_(() -> Component.m_237113_("Испытание острова: " + done), true);
        return 1;
    }

    private static int seaSink(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        ServerPlayer p = ctx.getSource().m_81375_();
        // корабль из-под ног, иначе ближайший целый в 16 блоках
        com.velvarix.entity.ShipEntity ship = p.m_20202_()
                instanceof com.velvarix.entity.ShipEntity s ? s
                : p.m_9236_().m_45976_(com.velvarix.entity.ShipEntity.class,
                        p.m_20191_().m_82400_(16)).stream()
                .filter(sh -> !sh.wrecked())
                .min(Comparator.comparingDouble(p::m_20280_))
                .orElse(null);
        if (ship == null) {
            ctx.getSource().m_81352_(Component.m_237113_("Рядом нет корабля"));
            return 0;
        }
        // The null second argument means no attacker is attributed to the sinking.
        SeaClash.sink(ship, null);
        ctx.getSource().m_288197_(() -> Component.m_237113_(
                "Корабль затонул (чинят ПКМ «Обломками»)"), true);
        return 1;
    }

    /**
     * Removes every stored hologram and broadcasts the empty set. The command's result is the
     * number removed.
     */
    private static int hologramsClear(CommandContext<CommandSourceStack> ctx) {
        var server = ctx.getSource().m_81377_();
        int n = com.velvarix.location.Holograms.get(server).clear();
        com.velvarix.location.Holograms.broadcast(server);
        ctx.getSource().m_288197_(() -> Component.m_237113_(
                "Убрано голограмм: " + n), true);
        return n;
    }

    /**
     * Re-places the hidden harbour fish. The old hunt and the harbour measurements are forgotten
     * before prepare runs, so placement starts from scratch instead of reusing remembered spots.
     */
    private static int huntReset(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        ServerLevel lvl = huntLevel(ctx);
        com.velvarix.location.SpawnHunt.forget(lvl);
        com.velvarix.location.HarbourState.get(lvl).forgetMeasurements();
        com.velvarix.location.SpawnHunt.prepare(lvl);
        var spots = com.velvarix.location.SpawnHunt.spots(lvl);
        ctx.getSource().m_288197_(() -> Component.m_237113_(
                "Спрятанные рыбы расставлены заново: " + spots.size()), true);
        return spots.size();
    }

    /**
     * Lists hidden fish positions numbered from 1. The command's result is how many exist.
     */
    private static int huntWhere(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        ServerLevel lvl = huntLevel(ctx);
        var spots = com.velvarix.location.SpawnHunt.spots(lvl);
        int n = 1;
        for (var at : spots) {
            // The counter is copied into a per-iteration local because the feedback lambda may run
            // later and must see this line's number.
            int num = n++;
            ctx.getSource().m_288197_(() -> Component.m_237113_(
                    "  " + num + ": " + at.m_123341_() + " " + at.m_123342_() + " "
                            + at.m_123343_()), false);
        }
        return spots.size();
    }

    /**
     * Returns the harbour level or throws a command exception with the "harbour not loaded" text.
     * Throwing lets Brigadier report the failure instead of each caller checking for null.
     */
    private static ServerLevel huntLevel(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        ServerLevel lvl = SpawnZone.level(ctx.getSource().m_81377_());
        if (lvl == null) throw new com.mojang.brigadier.exceptions.SimpleCommandExceptionType(
                Component.m_237113_("Гавань не загружена")).create();
        return lvl;
    }

    /**
     * Clears the harbour's wandering NPCs and holograms within 96 blocks of the caller. With
     * rebuild it also forgets and re-creates all of the harbour's generated fixtures.
     */
    private static int npc(CommandContext<CommandSourceStack> ctx, boolean rebuild)
            throws CommandSyntaxException {
        ServerPlayer p = ctx.getSource().m_81375_();
        ServerLevel lvl = (ServerLevel) p.m_9236_();
        int R = 96;
        int gone = 0;
        for (IslanderEntity isl : lvl.m_45976_(IslanderEntity.class, p.m_20191_().m_82400_(R))) {
            // Islanders flagged as scripted are kept. Only ordinary ones are removed and counted.
            if (isl.scripted()) continue; // сценических не трогаем
            isl.m_146870_();
            gone++;
        }
        int signs = com.velvarix.location.SpawnActivities.clearHolograms(
                lvl, p.m_20183_(), R);
        // Every forget and reset call runs before any refurnish or ensure. The ensure steps
        // therefore rebuild from cleared state rather than from what was remembered before. The
        // map snapshot is built last, after everything has been placed.
        if (rebuild) {
            com.velvarix.location.SpawnFurnish.forget(lvl);
            com.velvarix.location.SpawnActivities.forget(lvl);
            com.velvarix.location.HarbourState.get(lvl).resetTeardown();
            com.velvarix.location.HarbourState.get(lvl).forgetMeasurements();
            com.velvarix.location.SpawnHunt.forget(lvl);
            com.velvarix.location.CastingRange.forget(lvl);
            com.velvarix.location.SpawnFolk.forget();
            com.velvarix.location.SpawnFurnish.refurnish(lvl);
            com.velvarix.location.SpawnFolk.ensure(lvl);
            com.velvarix.location.SpawnActivities.ensure(lvl);
            com.velvarix.location.KindSheep.ensure(lvl);
            CrateZone.ensure(lvl);
            com.velvarix.location.EnchantNook.ensure(lvl);
            com.velvarix.location.MapSnapshot.build(lvl.m_7654_());
        }
        // The counts are copied into final locals for the feedback lambda.
        int g = gone, s = signs;
        ctx.getSource().m_288197_(() -> Component.m_237113_(
                "Убрано: " + g + " НПС, " + s + " голограмм"
                        + (rebuild ? "; поставлено заново" : "")), true);
        return 1;
    }

    /**
     * Sends the admin panel data to the calling operator through C2SAdmin.sendAll. It needs a
     * player source.
     */
    private static int adminPanel(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        ServerPlayer op = ctx.getSource().m_81375_();
        C2SAdmin.sendAll(op);
        return 1;
    }

    /**
     * Sets a player's social rank through Ranks.set and tells both the admin and the target. The
     * target's message uses the rank's translation key in the rank's colour.
     */
    private static int setRank(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
        Rank rank = Rank.byId(getString(ctx, "rank"));
        com.velvarix.social.Ranks.set(target.m_20148_(), rank);
        ctx.getSource().m_288197_(() -> Component.m_237113_(
                target.m_36316_().getName() + " -> " + rank.id()), true);
        target.m_213846_(net.minecraft.network.chat.Component.m_237110_(
                "message.velvarix.rank_set",
                net.minecraft.network.chat.Component.m_237115_(rank.translationKey())
                        .m_130940_(rank.colour())));
        return 1;
    }

    /**
     * Prints the caller's status to the caller only: each ship upgrade as current/max tier, then
     * coins, total catches and unlocked zones out of all locations.
     */
    private static int info(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        ServerPlayer p = ctx.getSource().m_81375_();
        PlayerProgress progress = FCCapabilities.get(p);
        p.m_213846_(Component.m_237115_("command.velvarix.info_header")
                .m_130940_(ChatFormatting.AQUA));
        for (ShipUpgrade u : ShipUpgrade.values()) {
            p.m_213846_(Component.m_237113_(" • ")
                    .m_7220_(Component.m_237115_(u.translationKey()))
                    .m_7220_(Component.m_237113_(": " + progress.ship().tier(u) + "/" + u.maxTier()))
                    .m_130940_(ChatFormatting.GRAY));
        }
        p.m_213846_(Component.m_237110_("command.velvarix.info_coins",
                progress.coins()).m_130940_(ChatFormatting.GOLD));
        p.m_213846_(Component.m_237110_("command.velvarix.info_catches",
                progress.totalCatches()).m_130940_(ChatFormatting.GRAY));
        p.m_213846_(Component.m_237110_("command.velvarix.info_zones",
                progress.unlocked().size(), VelvaRixData.allLocations().size())
                .m_130940_(ChatFormatting.GRAY));
        return 1;
    }

    /**
     * Lists the players the caller has let onto their island. It returns 0 silently when the
     * island level is missing, and prints a "no guests" line when the set is empty.
     */
    private static int guests(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer p = ctx.getSource().m_81375_();
        ServerLevel world = com.velvarix.location.LocationManager.islandLevel(p.f_8924_);
        if (world == null) return 0;
        // Ник гостя берётся из PlayerProgress.trustedName.
        PlayerProgress progress = FCCapabilities.get(p);
        java.util.Set<UUID> g = IslandManager.get(world).guestsOf(p.m_20148_());
        if (g.isEmpty()) {
            p.m_213846_(Component.m_237115_("command.velvarix.no_guests").m_130940_(ChatFormatting.GRAY));
            return 1;
        }
        p.m_213846_(Component.m_237115_("command.velvarix.guest_header").m_130940_(ChatFormatting.AQUA));
        g.forEach(id -> p.m_213846_(Component.m_237113_(" • " + progress.trustedName(id))
                .m_130940_(ChatFormatting.GRAY)));
        return 1;
    }

    /**
     * Sends the caller to another player's island. It is refused during an escape-blocking state
     * and unless the caller is in the host's guest set or is the host. The actual teleport runs
     * later through Departure.request. The host is told about the arrival only after
     * teleportToVisit succeeds.
     */
    private static int visit(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer visitor = ctx.getSource().m_81375_();
        if (SurvivalRules.refuseEscape(visitor)) return 0;
        ServerPlayer host = EntityArgument.m_91474_(ctx, "player");
        ServerLevel world = com.velvarix.location.LocationManager.islandLevel(visitor.f_8924_);
        if (world == null) return 0;
        if (!IslandManager.get(world).guestsOf(host.m_20148_()).contains(visitor.m_20148_())
                && !host.m_20148_().equals(visitor.m_20148_())) {
            ctx.getSource().m_81352_(Component.m_237110_("command.velvarix.not_invited", host.m_5446_()));
            return 0;
        }
        com.velvarix.server.Departure.request(visitor, "gui.velvarix.guest_island", () -> {
            if (!IslandManager.teleportToVisit(visitor, host)) {
                visitor.m_213846_(Component.m_237110_("command.velvarix.no_island", host.m_5446_()));
                return;
            }
            host.m_213846_(Component.m_237110_("message.velvarix.guest_arrived", visitor.m_5446_())
                    .m_130940_(ChatFormatting.AQUA));
        });
        return 1;
    }

    private static int setTrust(CommandContext<CommandSourceStack> ctx, boolean add)
            throws CommandSyntaxException {
        ServerPlayer owner = ctx.getSource().m_81375_();
        ServerPlayer guest = EntityArgument.m_91474_(ctx, "player");
        ServerLevel world = com.velvarix.location.LocationManager.islandLevel(owner.f_8924_);
        if (world == null) return 0;
        IslandManager islands = IslandManager.get(world);
        PlayerProgress progress = FCCapabilities.get(owner);
        UUID guestId = guest.m_20148_();
        // The island's guest set decides the success message. PlayerProgress is still updated and
        // synced even when the set did not change, so the stored trusted-name list stays in line
        // with the request.
        boolean changed = add ? islands.addGuest(owner.m_20148_(), guestId)
                : islands.removeGuest(owner.m_20148_(), guestId);
        if (add) progress.trust(guestId, guest.m_36316_().getName());
        else progress.untrust(guestId);
        FCCapabilities.sync(owner, progress);
        // An unchanged set means the guest was already trusted (when adding) or not trusted (when
        // removing). This sends an error and returns 0, and the guest gets no message.
        if (!changed) {
            ctx.getSource().m_81352_(Component.m_237110_(add
                    ? "command.velvarix.already_trusted" : "command.velvarix.not_trusted", guest.m_5446_()));
            return 0;
        }
        ctx.getSource().m_288197_(() -> Component.m_237110_(add
                ? "command.velvarix.trusted" : "command.velvarix.untrusted", guest.m_5446_())
                .m_130940_(ChatFormatting.GREEN), false);
        guest.m_213846_(Component.m_237110_(add
                ? "message.velvarix.you_were_trusted" : "message.velvarix.you_were_untrusted",
                owner.m_5446_()).m_130940_(ChatFormatting.AQUA));
        return 1;
    }

    /**
     * Coins credited by the demo command on each use.
     */
    private static final long DEMO_COINS = 5_000_000L;
    /**
     * Pearls credited by the demo command, only while the database is open.
     */
    private static final long DEMO_PEARLS = 2_500;

    /**
     * Tops the caller up with demo currency. Coins are always added. Pearls go through
     * Premium.grant, and only when Database.isOpen() is true. The success text names both amounts
     * even when the pearls were skipped.
     */
    private static int demo(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer p = ctx.getSource().m_81375_();
        PlayerProgress progress = FCCapabilities.get(p);
        progress.addCoins(DEMO_COINS);
        if (Database.isOpen()) {
            Premium.grant(p.m_20148_(), DEMO_PEARLS, "demo",
                    ctx.getSource().m_81368_());
        }
        FCCapabilities.sync(p, progress);
        ctx.getSource().m_288197_(() -> Component.m_237110_(
                "command.velvarix.demo", DEMO_COINS, DEMO_PEARLS)
                .m_130940_(ChatFormatting.GOLD), false);
        return 1;
    }

    private static int givePet(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
        String id = getString(ctx, "pet");
        // "none" in any letter case means removing the pet, and pet becomes null. Any other text
        // goes through PetType.byId, which yields null for an unknown id.
        com.velvarix.cosmetic.PetType pet = "none".equalsIgnoreCase(id)
                ? null : com.velvarix.cosmetic.PetType.byId(id);
        if (pet == null && !"none".equalsIgnoreCase(id)) {
            ctx.getSource().m_81352_(Component.m_237115_(
                    "message.velvarix.pet_unavailable"));
            return 0;
        }
        // A real pet is added to the target's owned pets first. Progress is marked dirty and
        // synced only when grantPet reports it as new.
        if (pet != null) {
            PlayerProgress progress = FCCapabilities.get(target);
            if (progress.grantPet(pet)) {
                progress.markDirty();
                FCCapabilities.sync(target, progress);
            }
        }
        // The chosen pet, or null for none, is set and the appearance is broadcast to other
        // clients in both cases.
        com.velvarix.cosmetic.Wardrobe.setPet(target, pet);
        com.velvarix.cosmetic.AppearanceSync.broadcast(target);
        Component name = pet == null
                ? Component.m_237115_("message.velvarix.pet_none")
                : Component.m_237115_(pet.translationKey());
        target.m_213846_(Component.m_237110_("message.velvarix.pet_bought", name)
                .m_130940_(ChatFormatting.AQUA));
        ctx.getSource().m_288197_(() -> Component.m_237113_(
                "Pet set to " + id + " for " + target.m_36316_().getName()), true);
        return 1;
    }

    /**
     * Adds coins to the target. longArg() sets no bounds, so a negative amount reaches addCoins as
     * well.
     */
    private static int giveCoins(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
        long amount = getLong(ctx, "amount");
        PlayerProgress progress = FCCapabilities.get(target);
        progress.addCoins(amount);
        FCCapabilities.sync(target, progress);
        ctx.getSource().m_288197_(() -> Component.m_237113_(
                "Gave " + amount + " coins to " + target.m_36316_().getName()), true);
        return 1;
    }

    // 0 — средний вес вида, иначе заданный.
    private static int giveFish(CommandContext<CommandSourceStack> ctx, float weightArg)
            throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
        ResourceLocation id = ResourceLocationArgument.m_107011_(ctx, "species");
        FishSpecies species = VelvaRixData.species(id).orElse(null);
        if (species == null) {
            ctx.getSource().m_81352_(Component.m_237113_("Нет такого вида: " + id));
            return 0;
        }
        // A weight of 0 means the species' midpoint. For example, min 2 kg and max 6 kg give 4 kg.
        float weight = weightArg > 0 ? weightArg :
                (species.minWeight() + species.maxWeight()) / 2f;
        PlayerProgress progress = FCCapabilities.get(target);
                // The value 80 is passed to computeValue and to FishStack.create in the same
                // position, so the stack's stored value matches that number.
                int value = com.velvarix.fish.FishRoller.computeValue(species, weight, 80, progress, null);
                // ItemHandlerHelper.giveItemToPlayer puts the fish into the target's inventory and
                // drops it at the target's feet if it doesn't fit.
                ItemHandlerHelper.giveItemToPlayer(target,
                        FishStack.create(species, weight, 80, value, target.m_36316_().getName(), null));
        ctx.getSource().m_288197_(() -> Component.m_237113_(
                "Выдана " + id.m_135815_() + " " + weight + " кг игроку "
                        + target.m_36316_().getName()), true);
        return 1;
    }

    /**
     * Queues the target's next bite as a chosen species, with an optional weight and mutation.
     * Weight 0 is shown as no weight. "none" or a missing mutation argument means no mutation.
     */
    private static int nextCatch(CommandContext<CommandSourceStack> ctx, float weight, String mutationArg)
            throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
        ResourceLocation id = ResourceLocationArgument.m_107011_(ctx, "species");
        if (VelvaRixData.species(id).isEmpty()) {
            ctx.getSource().m_81352_(Component.m_237113_("Нет такого вида: " + id));
            return 0;
        }
        Mutation mutation = mutationArg == null || "none".equals(mutationArg)
                ? null
                : com.velvarix.fish.Mutation.byId(mutationArg);
        // Only a given, non-"none" mutation that Mutation.byId cannot resolve is an error. The
        // other two cases intentionally resolve to null.
        if (mutationArg != null && !"none".equals(mutationArg) && mutation == null) {
            ctx.getSource().m_81352_(Component.m_237113_("Нет такой мутации: " + mutationArg));
            return 0;
        }
        ForcedCatch.set(target, id, weight, mutation);
        ctx.getSource().m_288197_(() -> Component.m_237113_(
                "Следующая поклёвка " + target.m_36316_().getName() + ": " + id.m_135815_()
                        + (weight > 0 ? " " + weight + " кг" : "")
                        + (mutation != null ? " (" + mutation.id() + ")" : "")), true);
        return 1;
    }

    // Плащ читается из config/velvarix/<file>; «none» снимает его.
    private static int setCape(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
        String file = getString(ctx, "file");
        if ("none".equals(file)) {
            // "none" clears the cape by sending an empty hash and no image data through
            // Looks.setCape.
            com.velvarix.cosmetic.Looks.setCape(ctx.getSource().m_81377_(), target.m_20148_(), "", null);
            ctx.getSource().m_288197_(() -> Component.m_237113_(
                    "Плащ снят: " + target.m_36316_().getName()), true);
            return 1;
        }
        // The file name is resolved inside the velvarix folder of the Forge config directory.
        java.nio.file.Path path = net.minecraftforge.fml.loading.FMLPaths.CONFIGDIR.get()
                .resolve("velvarix").resolve(file);
        try {
            byte[] png = java.nio.file.Files.readAllBytes(path);
            // The cape's key is the hex form of the bytes' Arrays.hashCode. Editing the PNG gives
            // a new key, while re-applying the same file gives the same one.
            String hash = Integer.toHexString(java.util.Arrays.hashCode(png));
            com.velvarix.cosmetic.Looks.setCape(ctx.getSource().m_81377_(), target.m_20148_(), hash, png);
            ctx.getSource().m_288197_(() -> Component.m_237113_(
                    "Плащ " + file + " надет на " + target.m_36316_().getName()), true);
            return 1;
        } catch (java.io.IOException ex) {
            ctx.getSource().m_81352_(Component.m_237113_(
                    "Не прочитать " + path + ": " + ex.getMessage()));
            return 0;
        }
    }

    /**
     * Grants a Fish Pass for 1..3650 days. The database must be open, because FishPass.grant
     * records it there. The returned expiry in milliseconds is shown to the admin through date().
     * C2SFishPass.send refreshes the target's client.
     */
    private static int grantPass(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
        int days = com.mojang.brigadier.arguments.IntegerArgumentType.getInteger(ctx, "days");
        if (!Database.isOpen()) {
            ctx.getSource().m_81352_(Component.m_237113_(
                    "The VelvaRix database is closed; the pass cannot be written."));
            return 0;
        }
        long until = FishPass.grant(target.m_20148_(), days,
                "command:" + ctx.getSource().m_81368_());
        C2SFishPass.send(target);
        target.m_213846_(Component.m_237110_("message.velvarix.fishpass_bought",
                Units.count(days, "day")).m_130940_(ChatFormatting.LIGHT_PURPLE));
        ctx.getSource().m_288197_(() -> Component.m_237110_("command.velvarix.fishpass_granted",
                target.m_36316_().getName(), days, date(until)), true);
        return 1;
    }

    /**
     * Revokes the target's Fish Pass and refreshes their client. Unlike granting, this does not
     * check Database.isOpen().
     */
    private static int revokePass(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
        FishPass.revoke(target.m_20148_());
        C2SFishPass.send(target);
        ctx.getSource().m_288197_(() -> Component.m_237110_("command.velvarix.fishpass_revoked",
                target.m_36316_().getName()), true);
        return 1;
    }

    /**
     * Builds or inspects one numbered copy of a zone in the ocean level. Build accepts copies
     * 1..100000, and info also accepts 0. An unknown zone or a missing ocean level are both
     * reported as "no such zone".
     */
    private static int islesCommand(CommandContext<CommandSourceStack> ctx, boolean build) {
        var server = ctx.getSource().m_81377_();
        var ocean = LocationManager.oceanLevel(server);
        var base = VelvaRixData.location(VelvaRix.id(StringArgumentType.getString(ctx, "zone")))
                .orElse(null);
        if (ocean == null || base == null) {
            ctx.getSource().m_81352_(Component.m_237113_("Нет такой зоны"));
            return 0;
        }
        int n = IntegerArgumentType.getInteger(ctx, "copy");
        // Shards.instance maps a base location and a copy number to that copy's own location. Its
        // id is what the messages print.
        var loc = Shards.instance(base, n);
        if (build) {
            // ensureBuilt returns true when the copy was already built. In that case nothing is
            // queued, and the reply says so.
            boolean was = LocationManager.ensureBuilt(ocean, loc);
            ctx.getSource().m_288197_(() -> Component.m_237113_(
                    was ? "Копия " + loc.id() + " уже готова"
                            : "Копия " + loc.id() + " поставлена в очередь постройки"), true);
            return 1;
        }
        boolean bare = LocationManager.needsBuildPublic(ocean, loc);
        var owner = Shards.ownerOf(server, n);
        // The owner is shown as "-" when there is none. Otherwise the owner's name is taken from
        // the server's profile cache, with the raw UUID used when that cache is absent or has no
        // entry.
        String who = owner == null ? "-"
                : server.m_129927_() == null ? owner.toString()
                : server.m_129927_().m_11002_(owner)
                        .map(com.mojang.authlib.GameProfile::getName)
                        .orElse(owner.toString());
        int marks = Exploration.get(ocean).spotsOf(loc.id()).size();
        // Archipelago.isFreed is printed under the "free" label in the report.
        boolean claimed = Archipelago.get(ocean).isFreed(loc.id());
        // The percent is added only while ShardBuilds reports the copy as still building.
        String report = loc.id() + ": якорь " + loc.anchor().m_123344_()
                + ", построена " + !bare
                + (com.velvarix.location.ShardBuilds.building(loc)
                ? " (строится " + com.velvarix.location.ShardBuilds.percent(loc) + "%)" : "")
                + ", свободна " + claimed + ", записей " + marks + ", владелец " + who;
        ctx.getSource().m_288197_(() -> Component.m_237113_(report), false);
        return 1;
    }

    /**
     * Prints a performance snapshot to the caller: average tick time and TPS, recorded freeze
     * hotspots, up to five recent freezes, per-level player, entity and chunk counts, and the
     * island build queue.
     */
    private static int lagReport(CommandContext<CommandSourceStack> ctx) {
        var server = ctx.getSource().m_81377_();
        java.util.List<String> lines = new java.util.ArrayList<>();
        double mspt = server.m_129903_();
        // TPS is 1000 / mspt, capped at 20, with mspt floored at 1 to avoid dividing by zero. For
        // example, 62.5 ms gives 16.0, while 25 ms gives 40, capped to 20.
        lines.add(String.format(java.util.Locale.ROOT,
                "Тик: %.1f мс в среднем (норма до 50), TPS ≈ %.1f, игроков %d",
                mspt, Math.min(20.0, 1000.0 / Math.max(1.0, mspt)),
                server.m_7416_()));
        // где чаще всего были подвисания
        var hot = com.velvarix.server.TickWatch.hotspots(8);
        if (hot.isEmpty()) lines.add("Подвисаний дольше 150 мс с запуска не было.");
        else lines.add("Где были подвисания (раз / всего мс):");
        // Each hotspot is an array printed as place, count and total milliseconds, in the order
        // TickWatch returns them (up to 8).
        for (var h : hot)
            lines.add("  " + h[0] + " · " + h[1] + " / " + h[2]);
        // до пяти последних подвисаний
        var recent = com.velvarix.server.TickWatch.recent();
        long now = System.currentTimeMillis();
        // At most five recent freezes are shown. Their age in whole seconds comes from the current
        // wall-clock time minus the recorded time.
        for (int i = 0; i < Math.min(5, recent.size()); i++) {
            var s = recent.get(i);
            lines.add("  последнее: " + s.ms() + " мс, "
                    + (now - s.at()) / 1000 + " с назад, " + s.where());
        }
        // Entities are counted per type id with the "minecraft:" and "velvarix:" prefixes
        // stripped. Levels with no entities and no players are skipped to keep the report short.
        for (ServerLevel lvl : server.m_129785_()) {
            int near = 0;
            java.util.Map<String, Integer> kinds = new java.util.HashMap<>();
            for (var e : lvl.m_8583_()) {
                near++;
                String id = String.valueOf(net.minecraftforge.registries.ForgeRegistries
                        .ENTITY_TYPES.getKey(e.m_6095_()))
                        .replace("minecraft:", "").replace("velvarix:", "");
                kinds.merge(id, 1, Integer::sum);
            }
            if (near == 0 && lvl.m_6907_().isEmpty()) continue;
            // Sorts by descending count (b minus a) and keeps the four most common types. Types
            // with equal counts come in whatever order the hash map gives.
            String top = kinds.entrySet().stream()
                    .sorted((a, b) -> b.getValue() - a.getValue()).limit(4)
                    .map(e -> e.getKey() + " " + e.getValue())
                    .collect(java.util.stream.Collectors.joining(", "));
            lines.add(lvl.m_46472_().m_135782_().m_135815_() + ": игроков " + lvl.m_6907_().size()
                    + ", сущностей " + near + " (" + top + "), чанков " + lvl.m_7726_().m_8482_());
        }
        lines.add("Очередь постройки островов: " + com.velvarix.location.PasteJobs.queued());
        for (String line : lines)
            ctx.getSource().m_288197_(() -> Component.m_237113_(line), false);
        return 1;
    }

    private static int passStatus(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
        long until = FishPass.until(target.m_20148_());
        // An expiry of 0 means no pass. Anything else shows the formatted date and the days left.
        Component state = until == 0L
                ? Component.m_237115_("command.velvarix.fishpass_none")
                : Component.m_237110_("command.velvarix.fishpass_until",
                date(until), FishPass.daysLeft(target.m_20148_()));
        ctx.getSource().m_288197_(() -> Component.m_237110_("command.velvarix.fishpass_status",
                target.m_36316_().getName(), state), false);
        return 1;
    }

    /**
     * Formats epoch milliseconds as day.month.year hour:minute in the server's default time zone.
     * The shown time therefore follows the host's clock settings.
     */
    private static String date(long millis) {
        return java.time.Instant.ofEpochMilli(millis)
                .atZone(java.time.ZoneId.systemDefault())
                .format(java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm"));
    }

    /**
     * Moves or resets the harbour case chest or the kind sheep. It only works in the harbour. A
     * null position means reset, in which case each subsystem uses its own default handling.
     */
    private static int place(CommandContext<CommandSourceStack> ctx, boolean crates, boolean reset)
            throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        ServerLevel level = player.m_284548_();
        if (!SpawnZone.isSpawn(level)) {
            ctx.getSource().m_81352_(Component.m_237113_(
                    "Это работает только в гавани (спавне)."));
            return 0;
        }
        BlockPos at = reset ? null : player.m_20183_();
        if (crates) {
            // For crates, relocate returns a number that the reset message reports as removed
            // chests.
            int n = CrateZone.relocate(level, at);
            ctx.getSource().m_288197_(() -> Component.m_237113_(reset
                    ? "Сундуки кейсов убраны (" + n + "). Новый: предмет «Сундук кейсов» из креатива."
                    : "Сундук кейсов поставлен сюда. Убрать: шифт+ЛКМ в креативе."),
                    true);
        } else {
            KindSheep.relocate(level, at);
            ctx.getSource().m_288197_(() -> Component.m_237113_(reset
                    ? "Овечка вернулась на место по умолчанию."
                    : "Овечка переставлена сюда."), true);
        }
        return 1;
    }

    /**
     * Spawns a test tide creature four blocks ahead of the caller, using the harbour_reef breed.
     * The kind "warden" spawns a named warden at strength 1. Any other word goes to TideKind.byId
     * as the kind of a tidespawn.
     */
    private static int tide(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer p = ctx.getSource().m_81375_();
        ServerLevel lvl = p.m_284548_();
        String kind = StringArgumentType.getString(ctx, "kind");
        BlockPos at = p.m_20183_().m_5484_(p.m_6350_(), 4);
        var breed = com.velvarix.entity.tide.Breed.of(VelvaRix.id("harbour_reef"));
        if (kind.equals("warden")) {
            var w = FCEntities.TIDE_WARDEN.get().m_20615_(lvl);
            if (w == null) return 0;
            // Yaw 180 faces the mob toward -Z. It is centred on the block and stands at the
            // block's own Y.
            w.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 180, 0);
            w.setBreed(breed);
            w.setStrength(1, 0);
            w.nameFor(Component.m_237113_("Тестовая гавань"));
            lvl.m_7967_(w);
        } else {
            var t = FCEntities.TIDESPAWN.get().m_20615_(lvl);
            if (t == null) return 0;
            t.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 180, 0);
            t.setBreed(breed);
            t.setKind(com.velvarix.entity.tide.TideKind.byId(kind), 1);
            lvl.m_7967_(t);
        }
        ctx.getSource().m_288197_(() -> Component.m_237113_(
                "Прилив: " + kind + " у " + at.m_123344_()), true);
        return 1;
    }

    /**
     * The no-player form gives the caller a new island.
     */
    private static int newIsland(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        return newIsland(ctx, ctx.getSource().m_81375_());
    }

    /**
     * Releases the player's current island, clears the stored island index to -1, and then asks
     * IslandManager to ensure an island. Clearing the index first makes ensureIsland allocate a
     * fresh one rather than return the old position.
     */
    private static int newIsland(CommandContext<CommandSourceStack> ctx, ServerPlayer p) {
        ServerLevel islands = ctx.getSource().m_81377_().m_129880_(LocationManager.ISLANDS);
        if (islands == null) return 0;
        IslandManager.get(islands).release(p.m_20148_());
        FCCapabilities.get(p).setIslandIndex(-1);
        BlockPos at = IslandManager.ensureIsland(p);
        ctx.getSource().m_288197_(() -> Component.m_237113_(
                "Новый остров: " + at.m_123344_()), true);
        return 1;
    }

    // Добавляет точку спавна там, где стоит игрок.
    private static int mobsAdd(CommandContext<CommandSourceStack> ctx, int count, int radius,
                               int tier)
            throws CommandSyntaxException {
        ServerPlayer p = ctx.getSource().m_81375_();
        var spawns = MobSpawns.get(p.m_284548_());
        // The new point is stored in this level's MobSpawns with count, radius and tier. Tier 0 is
        // shown as "1 or 2", matching the note in the command tree.
        MobSpawns.Point added = spawns.add(p.m_20183_(), count, radius, tier);
        ctx.getSource().m_288197_(() -> Component.m_237113_(
                "Точка спавна #" + added.id() + ": " + added.count() + " тварей, радиус "
                        + added.radius() + ", тир " + (added.tier() == 0 ? "1 или 2" : added.tier()
                        ) + ". Появляются на суше, когда рядом игрок."), true);
        return 1;
    }

    private static int mobsRemove(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        ServerPlayer p = ctx.getSource().m_81375_();
        // Removes the nearest spawn point within 8 blocks together with its creatures. It reports
        // an error when none is that close.
        MobSpawns.Point gone = MobSpawns.get(p.m_284548_())
                .removeNear(p.m_284548_(), p.m_20183_(), 8.0d);
        if (gone == null) {
            ctx.getSource().m_81352_(Component.m_237113_("В 8 блоках нет точки спавна."));
            return 0;
        }
        ctx.getSource().m_288197_(() -> Component.m_237113_("Точка спавна #" + gone.id() + " убрана вместе с тварями."),
                true);
        return 1;
    }

    private static int mobsList(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        ServerPlayer p = ctx.getSource().m_81375_();
        // Lists this level's spawn points. The command's result is their count, so 0 also means
        // the list was empty.
        List<MobSpawns.Point> points = MobSpawns.get(p.m_284548_()).points();
        if (points.isEmpty()) {
            ctx.getSource().m_288197_(() -> Component.m_237113_("Точек спавна в этом мире нет."), false);
            return 0;
        }
        for (MobSpawns.Point point : points) {
            ctx.getSource().m_288197_(() -> Component.m_237113_(
                    "#" + point.id() + "  " + point.pos().m_123344_()
                            + "  тварей " + point.count()
                            + ", радиус " + point.radius()
                            + ", тир " + (point.tier() == 0 ? "1 или 2" : point.tier())), false);
        }
        return points.size();
    }

    private static int mobsClear(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        ServerPlayer p = ctx.getSource().m_81375_();
        // Clears every spawn point in the caller's level. The command's result is how many were
        // removed.
        int n = MobSpawns.get(p.m_284548_()).clear(p.m_284548_());
        ctx.getSource().m_288197_(() -> Component.m_237113_("Убрано точек спавна: " + n), true);
        return n;
    }

    // Переносит стол чар гавани к игроку или возвращает на место по умолчанию.
    private static int placeEnchant(CommandContext<CommandSourceStack> ctx, boolean reset)
            throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        ServerLevel level = player.m_284548_();
        if (!SpawnZone.isSpawn(level)) {
            ctx.getSource().m_81352_(Component.m_237113_(
                    "Это работает только в гавани (спавне)."));
            return 0;
        }
        // A null position sends the enchanting table back to its default place. Otherwise it moves
        // to the caller's block.
        EnchantNook.relocate(level, reset ? null : player.m_20183_());
        ctx.getSource().m_288197_(() -> Component.m_237113_(reset
                ? "Стол чар вернулся на место по умолчанию."
                : "Стол чар перенесён сюда."), true);
        return 1;
    }

    private static int giveCosmetic(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
        String id = getString(ctx, "id");
        // The id is checked against the catalogue before anything is granted.
        if (com.velvarix.cosmetic.Catalogue.get(id) == null) {
            ctx.getSource().m_81352_(Component.m_237113_("Нет такой вещи: " + id));
            return 0;
        }
        // grant reports whether the cosmetic is new to the player. This only changes the reply
        // between "issued" and "already had".
        boolean fresh = com.velvarix.cosmetic.Wardrobe.grant(target.m_20148_(), id);
        // и сразу надеть
        var def = com.velvarix.cosmetic.Catalogue.get(id);
        // The item is also worn right away, in the catalogue's slot for it. The appearance is then
        // applied and broadcast, so other players see it without a relog.
        var look = com.velvarix.cosmetic.Wardrobe.appearance(target.m_20148_());
        look.wear(def.slot(), id);
        com.velvarix.cosmetic.Wardrobe.apply(target, look);
        com.velvarix.cosmetic.AppearanceSync.broadcast(target);
        ctx.getSource().m_288197_(() -> Component.m_237113_((fresh ? "Выдано: " : "Уже было: ")
                + id + " · " + target.m_36316_().getName()), true);
        return 1;
    }

    private static int setPrefix(CommandContext<CommandSourceStack> ctx, boolean gradient)
            throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
        String text = StringArgumentType.getString(ctx, "text");
        // "-" stands for an empty prefix, because an empty quoted string is awkward to type.
        if ("-".equals(text)) text = "";
        int c1 = hex(StringArgumentType.getString(ctx, "color"));
        // Without the gradient form, both colours are the same and the effect is 0, so one command
        // shape covers single and two-colour prefixes.
        int c2 = gradient ? hex(StringArgumentType.getString(ctx, "color2")) : c1;
        int effect = gradient ? IntegerArgumentType.getInteger(ctx, "effect") : 0;
        Looks.setPrefix(ctx.getSource().m_81377_(), target.m_20148_(), text, c1, 0, c2, effect);
        String shown = text;
        ctx.getSource().m_288197_(() -> Component.m_237113_(
                "Prefix of " + target.m_36316_().getName() + " is now '" + shown + "'"), true);
        return 1;
    }

    private static int setSitePrefix(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
        String text = StringArgumentType.getString(ctx, "text");
        int c1 = hex(StringArgumentType.getString(ctx, "color"));
        int c2 = hex(StringArgumentType.getString(ctx, "color2"));
        // Passes both colours as a two-element array with the fixed values 1, 0 and true. The
        // reply describes the result as a flowing nick.
        Looks.setSitePrefix(ctx.getSource().m_81377_(), target.m_20148_(), text,
                c1, 1, 0, new int[]{c1, c2}, true);
        ctx.getSource().m_288197_(() -> Component.m_237113_(
                "Site prefix of " + target.m_36316_().getName() + " is now '" + text
                        + "' with a flowing nick"), true);
        return 1;
    }

    private static int hex(String text) {
        // A leading '#' is optional.
        String t = text.startsWith("#") ? text.substring(1) : text;
        try {
            // Parses the text as hex and keeps only the low 24 bits. For example, "#FF8800"
            // becomes 0xFF8800, and "1FF8800" is masked down to 0xFF8800 as well.
            return (int) (Long.parseLong(t, 16) & 0xFFFFFF);
        } catch (NumberFormatException ex) {
            return 0xF2C75C; // на опечатку — цвет по умолчанию
        }
    }

    /**
     * Pearls are granted only through Premium.grant while the database is open. The reason "admin"
     * and the source's text name are recorded with the grant. The single-argument sync then
     * refreshes the target's client state.
     */
    private static int givePearls(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
        long amount = getLong(ctx, "amount");
        if (!Database.isOpen()) {
            ctx.getSource().m_81352_(Component.m_237113_(
                    "The VelvaRix database is closed; pearls are ledgered and cannot be granted."));
            return 0;
        }
        Premium.grant(target.m_20148_(), amount, "admin",
                ctx.getSource().m_81368_());
        FCCapabilities.sync(target);
        target.m_213846_(Component.m_237110_("message.velvarix.pearls_granted",
                amount).m_130940_(ChatFormatting.LIGHT_PURPLE));
        ctx.getSource().m_288197_(() -> Component.m_237113_(
                "Gave " + amount + " pearls to " + target.m_36316_().getName()), true);
        return 1;
    }

    private static int setHull(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
        int tier = getInteger(ctx, "tier");
        PlayerProgress progress = FCCapabilities.get(target);
        // The argument type limits the tier to 0..HULL.maxTier(). The hull condition is restored
        // to 100 at the same time.
        progress.ship().setTier(ShipUpgrade.HULL, tier);
        progress.ship().setCondition(100);
        progress.markDirty();
        FCCapabilities.sync(target, progress);
        ctx.getSource().m_288197_(() -> Component.m_237113_("Hull tier set to " + tier), true);
        return 1;
    }

    private static int giveRod(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
        // The tier text is lower-cased and compared with each RodTier name. If several names
        // matched, the last one would be used.
        String tierName = getString(ctx, "tier").toLowerCase(Locale.ROOT);
        RodTier tier = null;
        for (RodTier t : RodTier.values()) {
            if (t.getName().equals(tierName)) tier = t;
        }
        if (tier == null) {
            ctx.getSource().m_81352_(Component.m_237113_("Unknown rod tier: " + tierName));
            return 0;
        }
        // The rod is created from the tier's registered item, wrapped by Rig.basic, and handed
        // over by RodUpgrades.give.
        com.velvarix.item.RodUpgrades.give(target,
                com.velvarix.tackle.Rig.basic(new net.minecraft.world.item.ItemStack(
                        FCItems.RODS.get(tier).get())));
        ctx.getSource().m_288197_(() -> Component.m_237113_(
                "Gave a rod to " + target.m_36316_().getName()), true);
        return 1;
    }

    private static int unlock(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
        ResourceLocation id = ResourceLocationArgument.m_107011_(ctx, "location");
        // Only locations known to VelvaRixData can be unlocked. The id must include its namespace,
        // as ResourceLocationArgument requires.
        if (VelvaRixData.location(id).isEmpty()) {
            ctx.getSource().m_81352_(Component.m_237113_("Unknown location: " + id));
            return 0;
        }
        PlayerProgress progress = FCCapabilities.get(target);
        progress.unlock(id);
        FCCapabilities.sync(target, progress);
        ctx.getSource().m_288197_(() -> Component.m_237113_("Unlocked " + id), true);
        return 1;
    }

    private static int setIslandLevel(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
        String name = getString(ctx, "upgrade").toLowerCase(Locale.ROOT);
        int level = getInteger(ctx, "level");
        IslandUpgrade upgrade = null;
        // The upgrade name is matched case-insensitively against IslandUpgrade names. The argument
        // type limits the level to 0..5.
        for (IslandUpgrade u : IslandUpgrade.values()) {
            if (u.getName().equals(name)) upgrade = u;
        }
        if (upgrade == null) {
            ctx.getSource().m_81352_(Component.m_237113_("Unknown island upgrade: " + name));
            return 0;
        }
        PlayerProgress progress = FCCapabilities.get(target);
        progress.setIslandLevel(upgrade, level);
        FCCapabilities.sync(target, progress);
        IslandUpgrade finalUpgrade = upgrade;
        ctx.getSource().m_288197_(() -> Component.m_237113_(
                finalUpgrade.getName() + " set to level " + level), true);
        return 1;
    }

    /**
     * Sends the caller to the harbour after the departure step. If SpawnZone.toSpawn cannot find
     * the harbour then, the player gets the "missing" message.
     */
    private static int toSpawn(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        if (SurvivalRules.refuseEscape(player)) return 0;
        Departure.request(player, "gui.velvarix.harbour_name", () -> {
            if (!SpawnZone.toSpawn(player)) {
                player.m_213846_(Component.m_237115_("spawn.velvarix.missing"));
            }
        });
        return 1;
    }

    /**
     * Only valid while the caller is in the harbour. It leaves through SpawnZone.fromSpawn when
     * the departure completes, and shows an action-bar error when there is nowhere to return to.
     */
    private static int back(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        if (SurvivalRules.refuseEscape(player)) return 0;
        if (!SpawnZone.isSpawn(player.m_9236_())) {
            ctx.getSource().m_81352_(Component.m_237115_("spawn.velvarix.not_here"));
            return 0;
        }
        Departure.request(player, "harbour.velvarix.back",
                () -> {
                    if (!SpawnZone.fromSpawn(player)) {
                        player.m_5661_(Component.m_237115_("spawn.velvarix.nowhere").m_130940_(ChatFormatting.RED), true);
                    }
                });
        return 1;
    }

    private static int home(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        if (SurvivalRules.refuseEscape(player)) return 0;
        // In the islands level the player is sent home at once, without the departure step.
        if (player.m_9236_().m_46472_().equals(LocationManager.ISLANDS)) {
            IslandManager.teleportHome(player);
            player.m_5661_(Component.m_237115_("spawn.velvarix.back_home").m_130940_(ChatFormatting.GREEN), true);
            return 1;
        }
        if (!SpawnZone.isSpawn(player.m_9236_())) {
            ctx.getSource().m_81352_(Component.m_237115_("spawn.velvarix.home_only"));
            return 0;
        }
        // Heart.deedMissing can stop the trip home. In that case the command returns 0 and no
        // departure is requested.
        if (com.velvarix.npc.Heart.deedMissing(player)) return 0;
        // к моменту отправки игрок должен всё ещё быть в гавани
        Departure.request(player,
                "gui.velvarix.home_island", () -> {
                    // The harbour check is repeated when the callback runs, because the player may
                    // have left the harbour before the departure finished.
                    if (SpawnZone.isSpawn(player.m_9236_())) {
                        IslandManager.teleportHome(player);
                    }
                });
        return 1;
    }

    private static int daily(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        // DailyReward.claim returns false when today's reward was already taken. Only then is the
        // "already" message sent.
        if (!DailyReward.claim(player)) {
            ctx.getSource().m_81352_(Component.m_237115_("daily.velvarix.already"));
            return 0;
        }
        return 1;
    }

    private static int gift(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        ServerPlayer giver = ctx.getSource().m_81375_();
        ServerPlayer recipient = EntityArgument.m_91474_(ctx, "player");
        String cosmetic = StringArgumentType.getString(ctx, "cosmetic");
        Gifting.Result result = Gifting.give(giver, recipient, cosmetic);
        if (result == Gifting.Result.OK) return 1;
        // ключ перевода по имени результата
        ctx.getSource().m_81352_(Component.m_237115_(
                "gift.velvarix." + result.name().toLowerCase(Locale.ROOT)));
        return 0;
    }

    private static int serverBoost(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        // BoostType.byId yields null for an unknown id, which is reported before anything is
        // bought.
        BoostType boost = BoostType.byId(StringArgumentType.getString(ctx, "boost"));
        if (boost == null) {
            ctx.getSource().m_81352_(Component.m_237115_("boost.velvarix.unknown"));
            return 0;
        }
        if (!ServerBoost.buy(player, boost)) {
            // 900 is passed as the only argument of the "too poor" message.
            ctx.getSource().m_81352_(Component.m_237110_(
                    "boost.velvarix.too_poor", 900L));
            return 0;
        }
        return 1;
    }

    private static int economyAudit(CommandContext<CommandSourceStack> ctx) {
        // Each line from Audit.report is sent to the caller as is, with the false flag, like the
        // other read-out commands.
        for (Component line : Audit.report()) {
            ctx.getSource().m_288197_(() -> line, false);
        }
        return 1;
    }

}
