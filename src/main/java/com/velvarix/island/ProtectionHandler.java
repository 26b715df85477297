package com.velvarix.island;

import com.velvarix.FCConfig;
import com.velvarix.Units;
import com.velvarix.block.RodStandBlock;
import com.velvarix.block.TrapBlock;
import com.velvarix.duel.Duels;
import com.velvarix.economy.Goods;
import com.velvarix.entity.tide.TidespawnEntity;
import com.velvarix.item.IceAugerItem;
import com.velvarix.location.KindSheep;
import com.velvarix.location.LocationManager;
import com.velvarix.location.SpawnZone;
import com.velvarix.registry.FCBlocks;
import com.velvarix.registry.FCItems;
import com.velvarix.server.Explain;
import com.velvarix.server.PlacedBlocks;
import com.velvarix.social.Roles;
import com.mojang.authlib.GameProfile;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BoneMealItem;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.FireChargeItem;
import net.minecraft.world.item.FlintAndSteelItem;
import net.minecraft.world.item.HoeItem;
import net.minecraft.world.item.HoneycombItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.FillBucketEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Server-side world protection: decides whether a player may break, place or use blocks and
 * entities in the islands, ocean and spawn dimensions. Operators (permission level 2) and
 * builders inside their own build lot are exempt; the duel arena is left to its own rules.
 */
public final class ProtectionHandler {

    private ProtectionHandler() {}

    /** The duel arena handles its own rules, so every hook here stands down for it. */
    private static boolean selfGoverned(Level level) {
        // This compares against the duel arena dimension key only.
        return level.m_46472_().equals(Duels.ARENA);
    }

    private enum Verdict { ALLOW, DENY }

    /** General verdict: may this player touch the block at this position. */
    private static Verdict check(Level level, BlockPos pos, Player player) {
        // Order matters here. Build lots are checked before the ocean and spawn refusals. The null
        // player is checked only after the dimension tests, so events with no player pass outside
        // the islands dimension but are refused on it.
        if (level.m_5776_()) return Verdict.ALLOW;          // the server decides
        if (!FCConfig.COMMON.protectIslands.get()) return Verdict.ALLOW;
        if (player != null && player.m_20310_(2)) return Verdict.ALLOW;
        if (inLot(level, pos, player)) return Verdict.ALLOW;   // a builder at their own lot
        if (level.m_46472_().equals(LocationManager.OCEAN)) return Verdict.DENY;
        if (SpawnZone.isSpawn(level)) return Verdict.DENY;
        if (!level.m_46472_().equals(LocationManager.ISLANDS)) return Verdict.ALLOW;
        // A null player passes the operator check above, and inLot is false for null. So it
        // reaches this point only in the islands dimension, where it is refused.
        if (player == null) return Verdict.DENY;   // events without a culprit
        IslandManager islands = IslandManager.get((ServerLevel) level);
        return islands.mayBuildAt(pos, player.m_20148_()) ? Verdict.ALLOW : Verdict.DENY;
    }

    /** Verdict for placing and breaking: outside the islands dimension nobody builds, except in
     *  a build lot; on the islands the island's build rights decide. */
    private static Verdict building(Level level, BlockPos pos, Player player) {
        if (level.m_5776_()) return Verdict.ALLOW;
        if (!FCConfig.COMMON.protectIslands.get()) return Verdict.ALLOW;
        // Unlike check, a placement or break with no player is always allowed here, even in the
        // ocean or at spawn.
        if (player == null) return Verdict.ALLOW;              // no culprit, no verdict
        if (player.m_20310_(2)) return Verdict.ALLOW;    // operators
        if (inLot(level, pos, player)) return Verdict.ALLOW;
        // Any dimension other than the islands is refused, including ones check would allow. Only
        // operators and builders in a lot get past this outside the islands.
        if (!level.m_46472_().equals(LocationManager.ISLANDS)) return Verdict.DENY;
        IslandManager islands = IslandManager.get((ServerLevel) level);
        return islands.mayBuildAt(pos, player.m_20148_()) ? Verdict.ALLOW : Verdict.DENY;
    }

    /** Whether the player is a builder standing on a build lot in the islands dimension. */
    private static boolean inLot(Level level, BlockPos pos, Player player) {
        return player instanceof ServerPlayer builder
                && level.m_46472_().equals(LocationManager.ISLANDS)
                && Roles.builder(builder)
                && BuildLots.get(builder.f_8924_).at(pos) != null;
    }

    /** Whether the block belongs to the velvarix namespace. */
    private static boolean ourOwn(BlockState state) {
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
        return id != null && "velvarix".equals(id.m_135827_());
    }

    /** Whether a placed block is a plain block that may not go on an island: anything that is
     *  neither one of ours nor sold by the shop. */
    private static boolean plainBlockOnIsland(Level level, BlockPos pos, Player player, BlockState placed) {
        if (level.m_5776_() || !FCConfig.COMMON.protectIslands.get()) return false;
        if (!level.m_46472_().equals(LocationManager.ISLANDS)) return false;
        if (player == null || player.m_20310_(2)) return false;
        if (inLot(level, pos, player)) return false;
        // A block passes if it is in the velvarix namespace or is sold by the shop. Every other
        // block is refused on an island.
        return !ourOwn(placed) && !Goods.sellsBlock(placed.m_60734_());
    }

    /** Whether the player has enough access on this island to reshape it; the island core is
     *  never included. */
    private static boolean landscaping(Level level, BlockPos pos, Player player) {
        if (player == null || level.m_5776_() || !level.m_46472_().equals(LocationManager.ISLANDS)) return false;
        if (level.m_8055_(pos).m_60713_(FCBlocks.ISLAND_CORE.get())) return false;
        // An access level of 2 or more is needed. The island core is excluded before the lookup,
        // so it is never reshaped this way.
        return IslandManager.get((ServerLevel) level).accessAt(pos, player.m_20148_()) >= 2;
    }

    /** Ground blocks that break freely on one's own island. */
    private static boolean grass(BlockState state) {
        return state.m_204336_(BlockTags.f_278411_) || state.m_204336_(BlockTags.f_13041_)
                || state.m_204336_(BlockTags.f_13104_);
    }

    /** VelvaRix devices that may be picked up without a toolkit: traps and rod stands. */
    private static boolean device(BlockState state) {
        return state.m_60734_() instanceof TrapBlock || state.m_60734_() instanceof RodStandBlock;
    }

    /** The toolkit's shop price, or 0 if the shop does not offer it. */
    private static long toolkitPrice() {
        for (Goods.Offer offer : Goods.all()) {
            // The first offer with the id "toolkit" wins. With no such offer the price shown in
            // the message is 0.
            if ("toolkit".equals(offer.id())) return offer.price();
        }
        return 0L;
    }

    private static void needToolkit(Player player) {
        Explain.tell(player, "need_toolkit", Units.grouped(toolkitPrice()));
    }

    /** Breaking on one's own island: ground breaks without drops, placed devices come off freely,
     *  other placed blocks need the toolkit (which takes damage), and unplaced blocks stay. */
    private static void ownIslandBreak(BlockEvent.BreakEvent event, Level level) {
        Player player = event.getPlayer();
        BlockState state = event.getState();
        if (grass(state)) {
            // The break event is cancelled and the block is destroyed directly with drops off, so
            // ground blocks never drop items.
            event.setCanceled(true);
            level.m_46953_(event.getPos(), false, player);
            return;
        }
        // A player-placed trap or rod stand comes off without a toolkit. An unplaced one falls
        // through and is refused as unbreakable.
        if (device(state) && playerPlaced(level, event.getPos())) {
            forget(level, event.getPos());
            return;
        }
        // This is tested after the device check, so only unplaced non-devices and placed
        // non-devices reach the toolkit step.
        if (!playerPlaced(level, event.getPos())) {
            event.setCanceled(true);
            player.m_5661_(Component.m_237115_("message.velvarix.island_unbreakable")
                    .m_130940_(ChatFormatting.GRAY), true);
            return;
        }
        ItemStack held = player.m_21205_();
        if (!held.m_150930_(FCItems.TOOLKIT.get())) {
            event.setCanceled(true);
            needToolkit(player);
            return;
        }
        // The toolkit loses one point of durability per block. When it breaks, the main-hand break
        // animation plays.
        held.m_41622_(1, player, p -> p.m_21190_(InteractionHand.MAIN_HAND));
        forget(level, event.getPos());
    }

    /** Whether the player may build here by the island's rights; the island core excluded. */
    private static boolean ownGround(Level level, BlockPos pos, Player player) {
        if (player == null || level.m_5776_() || !level.m_46472_().equals(LocationManager.ISLANDS)) return false;
        if (level.m_8055_(pos).m_60713_(FCBlocks.ISLAND_CORE.get())) return false;
        return IslandManager.get((ServerLevel) level).mayBuildAt(pos, player.m_20148_());
    }

    /** Refuses placing a plain block on an island. */
    private static void denyBlocks(Event event, Player player) {
        event.setCanceled(true);
        if (player instanceof ServerPlayer serverPlayer) {
            serverPlayer.m_5661_(Component.m_237115_("message.velvarix.no_blocks_on_island")
                    .m_130940_(ChatFormatting.RED), true);
            Explain.record(serverPlayer, Component.m_237115_("message.velvarix.no_blocks_on_island"));
        }
    }

    /** Blocks that belong to the seasonal weather rather than to the protection rules. */
    private static boolean weatherBlock(BlockState state) {
        return state.m_60713_(Blocks.f_50126_) || state.m_60713_(Blocks.f_50449_) || state.m_60713_(Blocks.f_50125_);
    }

    /** Whether breaking this weather block counts as a seasonal cut. */
    private static boolean seasonal(Level level, BlockPos pos, BlockState state) {
        // Snow cover counts as a cut anywhere except spawn. Other weather blocks count everywhere
        // except spawn, and at spawn only when fluid is directly below.
        if (state.m_60713_(Blocks.f_50125_)) return !SpawnZone.isSpawn(level);
        if (!SpawnZone.isSpawn(level)) return true;
        return !level.m_6425_(pos.m_7495_()).m_76178_();   // at spawn only above fluid
    }

    /** Tools that reshape the ground when used on a block. */
    private static boolean reshapes(ItemStack stack) {
        Item tool = stack.m_41720_();
        return tool instanceof AxeItem || tool instanceof HoeItem || tool instanceof ShovelItem
                || tool instanceof BoneMealItem || tool instanceof FlintAndSteelItem
                || tool instanceof FireChargeItem || tool instanceof BucketItem
                || tool instanceof HoneycombItem;
    }

    // ---- ice fishing: the auger -------------------------------------------------------------

    /** Whether the ice auger may cut this block: ice, a cover on top of ice, or a weather block. */
    private static boolean augerTarget(Level level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        if (IceAugerItem.isIce(state)) return true;
        // A snow cover is an auger target only when ice lies directly below it. Otherwise it is a
        // target only as a weather block.
        if (state.m_60713_(Blocks.f_50125_)) {
            if (IceAugerItem.isIce(level.m_8055_(pos.m_7495_()))) return true;
        }
        return weatherBlock(state);
    }

    // ---- refusals ---------------------------------------------------------------------------

    /** Refuses a building change and tells the player why. */
    private static void denyBuilding(Event event, Level level, Player player, BlockPos pos) {
        event.setCanceled(true);
        if (player instanceof ServerPlayer serverPlayer) {
            serverPlayer.m_5661_((level.m_46472_().equals(LocationManager.ISLANDS)
                    ? why(level, pos, player) : Component.m_237115_("message.velvarix.build_only_home"))
                    .m_130940_(ChatFormatting.RED), true);
            Explain.record(serverPlayer, level.m_46472_().equals(LocationManager.ISLANDS)
                    ? why(level, pos, player) : Component.m_237115_("message.velvarix.build_only_home"));
        }
    }

    /** Refuses the event and tells the player why. */
    private static void deny(Event event, Player player, BlockPos pos) {
        event.setCanceled(true);
        if (player instanceof ServerPlayer serverPlayer) {
            serverPlayer.m_5661_(why(player.m_9236_(), pos, player).m_130940_(ChatFormatting.RED), true);
            Explain.record(serverPlayer, why(player.m_9236_(), pos, player));
        }
    }

    /** The message explaining why this position is protected for the player. */
    private static net.minecraft.network.chat.MutableComponent why(Level level, BlockPos pos, Player player) {
        if (SpawnZone.isSpawn(level)) return Component.m_237115_("message.velvarix.protected_harbour");
        if (level.m_46472_().equals(LocationManager.OCEAN)) return Component.m_237115_("message.velvarix.protected_story");
        if (level instanceof ServerLevel server && level.m_46472_().equals(LocationManager.ISLANDS) && player != null) {
            IslandManager islands = IslandManager.get(server);
            UUID owner = islands.ownerAt(pos);
            // A position with no owner gets its own message before any name lookup.
            if (owner == null) return Component.m_237115_("message.velvarix.protected_nobody");
            Component name = Component.m_237113_(ownerName(server, owner)).m_130940_(ChatFormatting.WHITE);
            int access = islands.accessAt(pos, player.m_20148_());
            // Access 0 gives the guest message and any positive value the chest message. Only a
            // negative access reaches the owner message.
            if (access == 0) return Component.m_237110_("message.velvarix.protected_guest", name);
            if (access >= 1) return Component.m_237110_("message.velvarix.protected_chest", name);
            return Component.m_237110_("message.velvarix.protected_owner", name);
        }
        return Component.m_237115_("message.velvarix.protected");
    }

    private static String ownerName(ServerLevel server, UUID owner) {
        // The owner's name comes first from the online player list, then from the profile cache.
        // If neither has it, "?" is shown.
        ServerPlayer online = server.m_7654_().m_6846_().m_11259_(owner);
        if (online != null) return online.m_36316_().getName();
        var cache = server.m_7654_().m_129927_();
        if (cache != null) {
            Optional<GameProfile> profile = cache.m_11002_(owner);
            if (profile.isPresent()) return profile.get().getName();
        }
        return "?";
    }

    /** Whether the block at this position holds items: a container or an item handler. */
    private static boolean storage(Level level, BlockPos pos) {
        BlockEntity be = level.m_7702_(pos);
        if (be == null) return false;
        // A block entity counts as storage if it is a vanilla container or exposes a Forge item
        // handler, so modded inventories are covered too.
        return be instanceof Container || be.getCapability(ForgeCapabilities.ITEM_HANDLER).isPresent();
    }

    /** Whether the block was placed by a player. Always true on the client and with protection off. */
    private static boolean playerPlaced(Level level, BlockPos pos) {
        // Off the server, and with protection off, every block counts as placed. That keeps the
        // placed-block rules from refusing anything there.
        if (!(level instanceof ServerLevel server)) return true;
        if (!FCConfig.COMMON.protectIslands.get()) return true;
        return PlacedBlocks.get(server).contains(pos);
    }

    private static void remember(Level level, BlockPos pos) {
        if (level instanceof ServerLevel server) PlacedBlocks.get(server).add(pos);
    }

    private static void forget(Level level, BlockPos pos) {
        if (level instanceof ServerLevel server) PlacedBlocks.get(server).remove(pos);
    }

    // ---- refusal resync ---------------------------------------------------------------------

    /** On the next tick, re-sends the block and its block entity at the position and the blocks
     *  above and below, so the client drops any ghost change from a refused action. */
    private static void resync(Level level, BlockPos pos, Player player) {
        if (!(level instanceof ServerLevel server) || !(player instanceof ServerPlayer sp)) return;
        // The resync is scheduled one tick later so that the packets go out after the refused
        // change has been handled. Sending them during the event could let the client's ghost
        // change land after the correction.
        server.m_7654_().m_6937_(new net.minecraft.server.TickTask(
                server.m_7654_().m_129921_() + 1, () -> {
            // Three positions are re-sent, because a refused action can leave a ghost change on
            // the block itself and on the blocks next to it, above or below.
            for (BlockPos at : new BlockPos[] { pos, pos.m_7494_(), pos.m_7495_() }) {
                sp.f_8906_.m_9829_(new net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket(server, at));
                // Block updates carry only the block; block entity data is sent separately.
                var be = server.m_7702_(at);
                // A null block entity, or one with no update packet, sends nothing. The plain
                // block update already went out.
                var sync = be == null ? null : be.m_58483_();
                if (sync != null) sp.f_8906_.m_9829_(sync);
            }
        }));
    }

    /**
     * This runs at the lowest priority and also receives cancelled events, so it sees every
     * refusal made by this or any other handler, whatever their order.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onBreakRefused(BlockEvent.BreakEvent event) {
        // Only a break that ended up cancelled gets a resync. An allowed break needs no
        // correction.
        if (event.isCanceled()) resync(event.getPlayer().m_9236_(), event.getPos(), event.getPlayer());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onLeftClickRefused(PlayerInteractEvent.LeftClickBlock event) {
        // Resync is server-only; on the client there is no server player to send packets to.
        if (!event.isCanceled() || event.getLevel().m_5776_()) return;
        resync(event.getLevel(), event.getPos(), event.getEntity());
    }

    // ---- breaking ---------------------------------------------------------------------------

    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        Level level = event.getPlayer().m_9236_();
        if (level.m_5776_()) return;

        if (selfGoverned(level)) return;

        // Weather blocks are left to the seasons.
        if (weatherBlock(event.getState()) && seasonal(level, event.getPos(), event.getState())) {
            com.velvarix.weather.SeasonalWorld.cut(event.getPos());
            return;
        }

        if (building(level, event.getPos(), event.getPlayer()) == Verdict.DENY) {
            denyBuilding(event, level, event.getPlayer(), event.getPos());
            return;
        }

        // Operators and builders in a lot already got ALLOW above. These two returns keep them out
        // of the island and placed-block rules that follow.
        if (event.getPlayer().m_20310_(2)) return;

        if (inLot(level, event.getPos(), event.getPlayer())) return;

        // Having enough access on the island means the own-island rules apply in full. In that
        // case the placed-block check below is never reached.
        if (landscaping(level, event.getPos(), event.getPlayer())) {
            ownIslandBreak(event, level);
            return;
        }

        // Only blocks a player placed may be broken.
        if (!playerPlaced(level, event.getPos())) {
            event.setCanceled(true);
            event.getPlayer().m_5661_(Component.m_237115_("message.velvarix.not_yours_to_break")
                    .m_130940_(ChatFormatting.GRAY), true);
            return;
        }
        // An allowed break removes the position from the placed set, so a later natural block
        // there counts as unplaced.
        forget(level, event.getPos());
    }

    // ---- placing ----------------------------------------------------------------------------

    @SubscribeEvent
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        // Placements by non-players go through with a null player. The building verdict allows
        // them, and they are never recorded as placed.
        Player player = event.getEntity() instanceof Player p ? p : null;
        if (!(event.getLevel() instanceof Level level)) return;
        if (selfGoverned(level)) return;
        if (building(level, event.getPos(), player) == Verdict.DENY) { denyBuilding(event, level, player, event.getPos()); return; }
        if (plainBlockOnIsland(level, event.getPos(), player, event.getPlacedBlock())) { denyBlocks(event, player); return; }
        // Only player placements are recorded, so only those later count as breakable.
        if (player != null) remember(level, event.getPos());
    }

    @SubscribeEvent
    public static void onMultiPlace(BlockEvent.EntityMultiPlaceEvent event) {
        Player player = event.getEntity() instanceof Player p ? p : null;
        if (!(event.getLevel() instanceof Level level)) return;
        // Unlike onPlace, this has no duel-arena exemption, so multi-block placements there go
        // through the building verdict.
        if (building(level, event.getPos(), player) == Verdict.DENY) { denyBuilding(event, level, player, event.getPos()); return; }
        if (plainBlockOnIsland(level, event.getPos(), player, event.getPlacedBlock())) { denyBlocks(event, player); return; }
        if (player == null) return;
        // Every position in the multi-placement is recorded, not only the event's main position.
        for (var snapshot : event.getReplacedBlockSnapshots())
            remember(level, snapshot.getPos());
    }

    // ---- interactive vanilla blocks ---------------------------------------------------------

    /** Vanilla blocks whose use changes their state or opens a menu. */
    private static boolean vanillaFiddly(BlockState state) {
        net.minecraft.world.level.block.Block block = state.m_60734_();
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(block);
        // Only blocks in the minecraft namespace qualify. Modded subclasses of these blocks are
        // left to the general rules.
        if (id == null || !"minecraft".equals(id.m_135827_())) return false;
        return block instanceof net.minecraft.world.level.block.TrapDoorBlock
                || block instanceof net.minecraft.world.level.block.AbstractFurnaceBlock
                || block instanceof net.minecraft.world.level.block.LeverBlock
                || block instanceof net.minecraft.world.level.block.ButtonBlock
                || block instanceof net.minecraft.world.level.block.NoteBlock
                || block instanceof net.minecraft.world.level.block.DiodeBlock
                || block instanceof net.minecraft.world.level.block.DaylightDetectorBlock
                || block instanceof net.minecraft.world.level.block.BedBlock
                || block instanceof net.minecraft.world.level.block.AbstractCauldronBlock
                || block instanceof net.minecraft.world.level.block.ComposterBlock
                || block instanceof net.minecraft.world.level.block.LoomBlock
                || block instanceof net.minecraft.world.level.block.StonecutterBlock
                || block instanceof net.minecraft.world.level.block.CartographyTableBlock
                || block instanceof net.minecraft.world.level.block.SmithingTableBlock
                || block instanceof net.minecraft.world.level.block.CraftingTableBlock
                || block instanceof net.minecraft.world.level.block.FlowerPotBlock
                || block instanceof net.minecraft.world.level.block.CandleBlock
                || block instanceof net.minecraft.world.level.block.CandleCakeBlock
                || block instanceof net.minecraft.world.level.block.CakeBlock
                || block instanceof net.minecraft.world.level.block.JukeboxBlock
                || block instanceof net.minecraft.world.level.block.DispenserBlock
                || block instanceof net.minecraft.world.level.block.HopperBlock
                || block instanceof net.minecraft.world.level.block.BrewingStandBlock
                || block instanceof net.minecraft.world.level.block.BeaconBlock
                || block instanceof net.minecraft.world.level.block.RespawnAnchorBlock
                || block instanceof net.minecraft.world.level.block.AnvilBlock
                || block instanceof net.minecraft.world.level.block.GrindstoneBlock
                || block instanceof net.minecraft.world.level.block.BellBlock
                || block instanceof net.minecraft.world.level.block.ShulkerBoxBlock
                || block instanceof net.minecraft.world.level.block.SignBlock
                || block instanceof net.minecraft.world.level.block.RepeaterBlock
                || block instanceof net.minecraft.world.level.block.ChiseledBookShelfBlock
                || block instanceof net.minecraft.world.level.block.DecoratedPotBlock
                || block instanceof net.minecraft.world.level.block.TntBlock;
    }

    /** Whether this player may use interactive vanilla blocks here: operators and creative
     *  players always, others only on the islands where {@link #check} allows it. */
    private static boolean mayFiddle(Level level, BlockPos pos, Player player) {
        // Creative players may use these blocks too, even though check makes no exception for
        // creative mode.
        if (player.m_20310_(2) || player.m_7500_()) return true;
        // Outside the islands dimension, anyone who is neither an operator nor in creative is
        // always refused.
        if (!(level instanceof ServerLevel server) || !server.m_46472_().equals(LocationManager.ISLANDS)) return false;
        return check(level, pos, player) != Verdict.DENY;
    }

    // ---- right click ------------------------------------------------------------------------

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Cakes at spawn are off limits to everyone but creative players.
        if ((event.getLevel().m_8055_(event.getPos()).m_60734_() instanceof net.minecraft.world.level.block.CakeBlock
                || event.getLevel().m_8055_(event.getPos()).m_60734_() instanceof net.minecraft.world.level.block.CandleCakeBlock)
                && SpawnZone.isSpawn(event.getLevel()) && !event.getEntity().m_7500_()) {
            event.setUseBlock(Event.Result.DENY);
            event.setUseItem(Event.Result.DENY);
            event.setCanceled(true);
            return;
        }
        if (!event.getLevel().m_5776_() && vanillaFiddly(event.getLevel().m_8055_(event.getPos()))) {
            if (!mayFiddle(event.getLevel(), event.getPos(), event.getEntity())) {
                event.setUseBlock(Event.Result.DENY);
                // A fishing rod may still be cast.
                if (!(event.getItemStack().m_41720_() instanceof com.velvarix.item.FishingRodItem))
                    event.setUseItem(Event.Result.DENY);
                return;
            }
        }
        // The auger runs before the protection check and cancels the event itself. Whether the cut
        // is allowed is left to IceAugerItem.cut.
        if (event.getItemStack().m_41720_() instanceof IceAugerItem && augerTarget(event.getLevel(), event.getPos())) {
            InteractionResult result = IceAugerItem.cut(event.getLevel(), event.getPos(), event.getEntity());
            event.setCanceled(true);
            event.setCancellationResult(result);
            // The swing is triggered only on the server and only when the cut succeeded.
            if (result.m_19077_() && !event.getLevel().m_5776_())
                event.getEntity().m_21011_(event.getHand(), true);
            return;
        }
        if (check(event.getLevel(), event.getPos(), event.getEntity()) == Verdict.DENY) {
            // A public station returns before anything is denied, so doors, gates and the
            // velvarix stations stay usable on protected ground.
            if (isPublicStation(event.getLevel(), event.getPos())) return;
            event.setUseBlock(Event.Result.DENY);
            if (event.getItemStack().m_41720_() instanceof com.velvarix.item.FishingRodItem) {
                // The rod is explicitly allowed and no refusal message is sent, so casting next to
                // protected blocks stays silent.
                event.setUseItem(Event.Result.ALLOW);          // casting stays possible
                return;
            }
            event.setUseItem(Event.Result.DENY);
            deny(event, event.getEntity(), event.getPos());
            return;
        }
        // Island storage may only be opened by those the island allows.
        if (!event.getLevel().m_5776_() && event.getLevel() instanceof ServerLevel server
                && server.m_46472_().equals(LocationManager.ISLANDS)
                && FCConfig.COMMON.protectIslands.get()
                && !event.getEntity().m_20310_(2)
                && !inLot(server, event.getPos(), event.getEntity()) && storage(server, event.getPos())
                && !IslandManager.get(server).mayOpenAt(event.getPos(), event.getEntity().m_20148_())) {
            event.setUseBlock(Event.Result.DENY);
            if (event.getEntity() instanceof ServerPlayer serverPlayer)
                serverPlayer.m_5661_(why(server, event.getPos(), serverPlayer)
                        .m_130940_(ChatFormatting.RED), true);
            return;
        }
        // Reshaping tools only work on blocks a player placed.
        if (!event.getLevel().m_5776_() && reshapes(event.getItemStack())
                && !event.getEntity().m_20310_(2)
                && !inLot(event.getLevel(), event.getPos(), event.getEntity())
                && !playerPlaced(event.getLevel(), event.getPos())) {
            event.setUseItem(Event.Result.DENY);
            if (event.getEntity() instanceof ServerPlayer serverPlayer)
                serverPlayer.m_5661_(Component.m_237115_("message.velvarix.not_yours_to_break")
                        .m_130940_(ChatFormatting.GRAY), true);
        }
    }

    // ---- left click -------------------------------------------------------------------------

    @SubscribeEvent
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (selfGoverned(event.getLevel())) return;
        // Seasonal weather blocks and auger targets skip protection here, matching the exemptions
        // in onBreak and onRightClickBlock.
        if (weatherBlock(event.getLevel().m_8055_(event.getPos()))
                && seasonal(event.getLevel(), event.getPos(), event.getLevel().m_8055_(event.getPos()))) return;
        if (event.getItemStack().m_41720_() instanceof IceAugerItem && augerTarget(event.getLevel(), event.getPos())) return;
        if (check(event.getLevel(), event.getPos(), event.getEntity()) == Verdict.DENY) {
            deny(event, event.getEntity(), event.getPos());
            return;
        }
        // The steps below are server-side only. On the client, check always allows, so only the
        // early exits above matter there.
        if (event.getLevel().m_5776_() || event.getEntity().m_20310_(2)) return;
        if (inLot(event.getLevel(), event.getPos(), event.getEntity())) return;
        if (landscaping(event.getLevel(), event.getPos(), event.getEntity())) {
            BlockState state = event.getLevel().m_8055_(event.getPos());
            boolean placed = playerPlaced(event.getLevel(), event.getPos());
            // Same rules as ownIslandBreak, refused before the break starts.
            if (!grass(state)
                    && (!placed || !device(state) && !event.getItemStack().m_150930_(FCItems.TOOLKIT.get()))) {
                event.setCanceled(true);
                // A placed block was refused only for lacking the toolkit, so the toolkit message
                // applies. An unplaced block gets the unbreakable message.
                if (placed) needToolkit(event.getEntity());
                else Explain.tell(event.getEntity(), "island_unbreakable");
            }
            return;
        }
        if (!playerPlaced(event.getLevel(), event.getPos())) {
            event.setCanceled(true);
            Explain.tell(event.getEntity(), "not_breakable");
        }
    }

    // ---- entities ---------------------------------------------------------------------------

    /** Entities anyone may interact with: not hanging entities or armour stands, and of the
     *  animals only kind sheep. */
    private static boolean freeToUse(Entity target) {
        // Hanging entities and armour stands always go through the protection check. Animals go
        // through it unless they are kind sheep, and every other entity is free.
        if (target instanceof HangingEntity) return false;
        if (target instanceof ArmorStand) return false;
        if (target instanceof Animal) return KindSheep.isKind(target);
        return true;
    }

    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (selfGoverned(event.getLevel())) return;
        if (freeToUse(event.getTarget())) return;
        if (check(event.getLevel(), event.getTarget().m_20183_(), event.getEntity()) == Verdict.DENY)
            deny(event, event.getEntity(), event.getTarget().m_20183_());
    }

    @SubscribeEvent
    public static void onAttackEntity(AttackEntityEvent event) {
        if (selfGoverned(event.getEntity().m_9236_())) return;
        // Players are never protected here, so fighting between players is left to other rules.
        if (event.getTarget() instanceof Player) return;
        // Monsters and tidespawn may always be fought.
        if (event.getTarget() instanceof TidespawnEntity || event.getTarget() instanceof Enemy) return;
        // Unnamed animals in the ocean are free game.
        if (event.getTarget() instanceof Animal animal && !animal.m_8077_()
                && event.getEntity().m_9236_().m_46472_().equals(LocationManager.OCEAN)) return;
        if (check(event.getEntity().m_9236_(), event.getTarget().m_20183_(), event.getEntity()) == Verdict.DENY)
            deny(event, event.getEntity(), event.getTarget().m_20183_());
    }

    // ---- explosions, buckets, trampling -----------------------------------------------------

    @SubscribeEvent
    public static void onExplosion(ExplosionEvent.Detonate event) {
        Level level = event.getLevel();
        // Explosions keep their damage to entities, but in the islands and ocean dimensions they
        // never break blocks, whoever caused them.
        if (level.m_46472_().equals(LocationManager.ISLANDS) || level.m_46472_().equals(LocationManager.OCEAN))
            event.getAffectedBlocks().clear();
    }

    @SubscribeEvent
    public static void onBucket(FillBucketEvent event) {
        Player player = event.getEntity();
        Level level = event.getLevel();
        if (level.m_5776_() || player == null || player.m_20310_(2)) return;
        if (!FCConfig.COMMON.protectIslands.get()) return;
        HitResult target = event.getTarget();
        // If the bucket did not hit a block, the player's own position is judged instead.
        BlockPos pos = target instanceof BlockHitResult hit ? hit.m_82425_() : player.m_20183_();
        // Lava buckets are refused everywhere.
        boolean lava = event.getEmptyBucket().m_41720_() == Items.f_42448_;
        if (lava || building(level, pos, player) == Verdict.DENY) {
            event.setCanceled(true);
            denyBuilding(event, level, player, pos);
        }
    }

    @SubscribeEvent
    public static void onFarmlandTrample(BlockEvent.FarmlandTrampleEvent event) {
        if (!(event.getLevel() instanceof Level level)) return;
        Player player = event.getEntity() instanceof Player p ? p : null;
        // A trample with no player goes through check, so it is refused on the islands, in the
        // ocean and at spawn.
        if (check(level, event.getPos(), player) == Verdict.DENY) event.setCanceled(true);
    }

    /** Blocks anyone may use, even where the position is otherwise protected. */
    private static boolean isPublicStation(Level level, BlockPos pos) {
        net.minecraft.world.level.block.Block block = level.m_8055_(pos).m_60734_();
        // Doors and fence gates are public wherever they are, including vanilla ones.
        if (block instanceof net.minecraft.world.level.block.DoorBlock
                || block instanceof net.minecraft.world.level.block.FenceGateBlock)
            return true;
        return block instanceof net.minecraft.world.level.block.EnchantmentTableBlock
                || block instanceof net.minecraft.world.level.block.LecternBlock
                || block instanceof com.velvarix.block.FishingSeatBlock
                || block instanceof com.velvarix.block.LeaderboardBlock
                || block instanceof com.velvarix.block.RainbowChestBlock
                || block instanceof com.velvarix.block.ForagePileBlock
                || block instanceof com.velvarix.block.CacheBlock
                || block instanceof com.velvarix.block.AltarBlock
                || block instanceof com.velvarix.block.IslandCoreBlock
                || block instanceof com.velvarix.block.HelmBlock
                || block instanceof com.velvarix.block.ShipyardBlock;
    }
}
