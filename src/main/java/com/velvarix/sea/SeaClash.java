package com.velvarix.sea;

import com.velvarix.VelvaRix;
import com.velvarix.capability.FCCapabilities;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.entity.CannonballEntity;
import com.velvarix.entity.ShipEntity;
import com.velvarix.registry.FCEntities;
import com.velvarix.registry.FCItems;
import com.velvarix.server.Acts;
import com.velvarix.social.ClanRewards;
import com.velvarix.social.Companies;
import com.velvarix.social.Company;
import com.velvarix.social.Friends;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.items.ItemStackHandler;

/** Ship-to-ship combat on the open sea: ramming, boarding and cannon fire. A boarding
 *  starts when two captains lie alongside and one of them calls it; it is won by taking
 *  the far helm, by the other captain dying or fleeing, and is a draw when time runs out. */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class SeaClash {

    /** Peak speed above which hull contact counts as a ram. */
    private static final double RAM_SPEED = 0.32;
    /** Both ships slower than this while in contact count as lying alongside. */
    private static final double STILL_SPEED = 0.12;
    /** Ticks alongside-and-still before the boarding offer is made. */
    private static final int ALONGSIDE_TICKS = 30;
    /** Ticks before the same pair of ships can ram again. */
    private static final int RAM_COOLDOWN = 30;
    /** Boarding lasts this long before it is a draw. */
    private static final long BOARDING_TICKS = 12_000;
    /** Two players both within this of a fight's centre count as in that boarding fight. */
    private static final double BOARDING_ZONE = 40.0;
    /** A captain farther than this from the fight's centre has fled. */
    private static final double LEAVE_ZONE = 70.0;
    /** Base gun reload in ticks, shortened by hull size. */
    private static final int CANNON_COOLDOWN = 50;

    private record Boarding(UUID id, int shipA, int shipB, UUID captainA, UUID captainB,
                            Vec3 centre, long started, ServerBossEvent bar) {}

    /** Last position per ship. */
    private static final Map<Integer, Vec3> LAST = new HashMap<>();
    private static final Map<Integer, Double> SPEED = new HashMap<>();
    /** Decaying peak speed per ship, so a ram still counts just after the ship slows. */
    private static final Map<Integer, Double> PEAK = new HashMap<>();
    /** Unit direction of travel per ship. */
    private static final Map<Integer, Vec3> HEADING = new HashMap<>();
    /** Ticks each pair has been in contact and crawling - the boarding timer. */
    private static final Map<Long, Integer> CONTACT = new HashMap<>();
    /** Tick until which a ship pair may not ram again. */
    private static final Map<Long, Long> RAMMED = new HashMap<>();
    private static final List<Boarding> BOARDINGS = new ArrayList<>();
    /** Last shot per ship+gun. */
    private static final Map<Long, Long> FIRED = new HashMap<>();
    /** Tick a pair was last held alongside; /board needs a recent one. */
    private static final Map<Long, Long> ALONGSIDE = new HashMap<>();
    /** Last boarding offer tick per captain. */
    private static final Map<UUID, Long> OFFERED = new HashMap<>();
    /** When each boarder first held the far helm, unopposed. */
    private static final Map<UUID, Long> AT_HELM = new HashMap<>();
    /** Ticks at the enemy helm, unopposed, needed to take the ship. */
    private static final long HELM_TAKE_TICKS = 160;
    /** Damage multiplier for a shell striking at the waterline. */
    public static final double WATERLINE = 1.5;

    static {
        // Client actions: fire the guns ("v" asks for a broadside) and call a boarding.
        Acts.on("cannon", (player, tag) -> fire(player, tag.m_128471_("v")));
        Acts.on("board", (player, tag) -> callBoarding(player));
    }

    private SeaClash() {}

    /** Whether the ship is held in a boarding. */
    public static boolean locked(ShipEntity ship) {
        for (Boarding b : BOARDINGS) {
            if (b.shipA() == ship.m_19879_() || b.shipB() == ship.m_19879_()) return true;
        }
        return false;
    }

    /** Whether both players stand within reach of the same boarding fight. */
    public static boolean boardingFight(Player a, Player b) {
        for (Boarding fight : BOARDINGS) {
            if (a.m_20182_().m_82557_(fight.centre()) > BOARDING_ZONE * BOARDING_ZONE) continue;
            if (b.m_20182_().m_82557_(fight.centre()) > BOARDING_ZONE * BOARDING_ZONE) continue;
            return true;
        }
        return false;
    }

    /** Same player, or members of the same company. */
    private static boolean sameCrew(MinecraftServer server, UUID a, UUID b) {
        if (a == null || b == null) return false;
        if (a.equals(b)) return true;
        Company ca = Companies.get(server).of(a);
        return ca != null && ca.has(b);
    }

    /** A ship inside the safe ring, or within the safe radius of a harbour, cannot be
     *  rammed or shelled. */
    private static boolean sheltered(ShipEntity ship) {
        double reach = PvpRules.safeRadius();
        return PvpRules.inSafeRing(ship.m_20185_(), ship.m_20189_())
            || ship.m_20194_() != null
                && PvpRules.harbourAt(ship.m_20194_(), ship.m_20185_(), ship.m_20189_(), reach) != null;
    }

    /** May this captain shell that hull: not an ownerless one, not his own crew's, not a
     *  sheltered one, and not while he is under truce. */
    public static boolean mayShell(ServerPlayer shooter, ShipEntity ship) {
        if (ship.owner() == null) return false;
        if (sameCrew(shooter.f_8924_, shooter.m_20148_(), ship.owner())) return false;
        if (sheltered(ship)) return false;
        return !OpenSea.inTruce(shooter);
    }

    /** A hit lands on a hull: wear it down, and sink it at zero. Shared by shells and rams. */
    public static void batter(ShipEntity ship, int amount, ServerPlayer by) {
        // A hull already removed from the world is ignored.
        if (ship.m_213877_()) return;
        // A wrecked hull takes no further damage, or every hit would sink it again.
        if (amount <= 0 || ship.wrecked()) return;
        ship.batter(amount);
        VelvaRix.LOGGER.info("[VelvaRix] sea: hull of {} -{} -> {} (by {})",
            ownerName(ship), amount, ship.condition(), by == null ? "-" : by.m_36316_().getName());
        ServerLevel level = (ServerLevel) ship.m_9236_();
        level.m_8767_(ParticleTypes.f_123796_, ship.m_20185_(),
            ship.m_20186_() + 1.0, ship.m_20189_(), 10, 1.2, 0.4, 1.2, 0.02);
        // Sinking happens on the hit that takes condition to zero or below; later hits are stopped
        // by the wrecked check.
        if (ship.condition() <= 0) sink(ship, by);
    }

    private static String ownerName(ShipEntity ship) {
        if (ship.owner() == null || ship.m_20194_() == null) return "?";
        var p = ship.m_20194_().m_6846_().m_11259_(ship.owner());
        return p == null ? ship.owner().toString() : p.m_36316_().getName();
    }

    /** The hull is done with the sea. The owner's kit and cargo spill into the water, the
     *  ship is wrecked and everyone at sea hears of it. */
    public static void sink(ShipEntity ship, ServerPlayer by) {
        // Guards against sinking a removed hull or a wreck, which would spill cargo, tell of it and
        // pay for it twice.
        if (ship.m_213877_() || ship.wrecked() || ship.m_20194_() == null) return;
        VelvaRix.LOGGER.info("[VelvaRix] sea: ship of {} sunk by {}", ownerName(ship), by == null ? "-" : by.m_36316_().getName());
        ServerLevel level = (ServerLevel) ship.m_9236_();
        var server = ship.m_20194_();
        UUID owner = ship.owner();
        ServerPlayer holder = owner == null ? null : server.m_6846_().m_11259_(owner);
        int spilled = 0;
        if (holder != null) {
            // An owner alive in this level loses the kit he carries; it spills at the wreck.
            if (holder.m_6084_() && holder.m_9236_() == level) {
                java.util.List<net.minecraft.world.item.ItemStack> lost = SeaLoot.strip(holder);
                if (!lost.isEmpty()) {
                    SeaLoot.scatter(level, ship.m_20182_().m_82520_(0, 1, 0), lost);
                }
                for (var st : lost) spilled += st.m_41613_();
            }
            // The ship is left at condition 0 and its whole cargo floats out onto the water.
            PlayerProgress progress = FCCapabilities.get(holder);
            progress.ship().setCondition(0);
            ItemStackHandler cargo = progress.cargo();
            for (int i = 0; i < cargo.getSlots(); i++) {
                // Extracting Integer.MAX_VALUE takes the whole stack in each slot. Empty slots are
                // skipped.
                ItemStack st = cargo.extractItem(i, Integer.MAX_VALUE, false);
                if (st.m_41619_()) continue;
                ItemEntity ent = new ItemEntity(level,
                    ship.m_20185_() + (level.f_46441_.m_188500_() - 0.5) * 4,
                    63, ship.m_20189_() + (level.f_46441_.m_188500_() - 0.5) * 4, st);
                ent.m_32060_();
                level.m_7967_(ent);
                spilled += st.m_41613_();
            }
            progress.markDirty();
            FCCapabilities.sync(holder);
        }
        level.m_8767_(ParticleTypes.f_123774_, ship.m_20185_(), 62, ship.m_20189_(), 80, 2.5, 0.5, 2.5, 0.2);
        level.m_8767_(ParticleTypes.f_123755_, ship.m_20185_(), ship.m_20186_() + 2.0, ship.m_20189_(), 40, 2.0, 1.0, 2.0, 0.03);
        level.m_5594_(null, ship.m_20183_(), SoundEvents.f_12601_, SoundSource.PLAYERS, 1.2F, 0.6F);
        ship.wreck();
        // Anyone nearby who is not riding and is below the surface is lifted up to it.
        for (ServerPlayer p : level.m_45976_(ServerPlayer.class,
            ship.m_20191_().m_82377_(24, 40, 24))) {
            if (p.m_20159_()) continue;
            // Players above 62.5 are left alone. The rest are placed at 62.6 with their motion
            // cleared.
            if (p.m_20186_() > 62.5) continue;
            p.m_6021_(p.m_20185_(), 62.6, p.m_20189_());
            p.m_20256_(Vec3.f_82478_);
        }
        Component who = Component.m_237113_(holder != null ? holder.m_36316_().getName() : "?").m_130940_(ChatFormatting.AQUA);
        Component killer = Component.m_237113_(by != null ? by.m_36316_().getName() : "?").m_130940_(ChatFormatting.RED);
        for (ServerPlayer p : level.m_6907_()) {
            p.m_213846_(Component.m_237110_(by != null ? "seaclash.velvarix.sunk_by" : "seaclash.velvarix.sunk",
                who, killer, spilled).m_130940_(ChatFormatting.GOLD));
        }
        if (holder != null) {
            holder.m_213846_(Component.m_237115_("seaclash.velvarix.sunk_own").m_130940_(ChatFormatting.RED));
        }
        // The sinker is credited with a clan victory.
        if (by != null) ClanRewards.victory(by, 120);
    }

    /** A captain at sea whose ship needs repair and who has no unwrecked ship left there. */
    public static boolean shipwrecked(ServerPlayer player) {
        if (!OpenSea.at(player)) return false;
        // A condition of 10 is the line used both here and in refuseSunk.
        if (FCCapabilities.get(player).ship().condition() >= 10) return false;
        java.util.List<ShipEntity> ships = OpenSea.shipsOf(player.m_284548_(), player.m_20148_());
        // allMatch is true for an empty list, so a player at sea with no ships there counts as
        // shipwrecked if his condition is low.
        return ships.stream().allMatch(ShipEntity::wrecked);
    }

    /** Refuses a player whose ship is below condition 10 and tells him to repair it;
     *  returns whether he was refused. */
    public static boolean refuseSunk(ServerPlayer player) {
        if (FCCapabilities.get(player).ship().condition() >= 10) return false;
        player.m_5661_(Component.m_237115_("seaclash.velvarix.need_repair").m_130940_(ChatFormatting.RED), true);
        player.m_213846_(Component.m_237115_("seaclash.velvarix.need_repair_how").m_130940_(ChatFormatting.GOLD));
        return true;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        if (server == null) return;
        ServerLevel sea = OpenSea.level(server);
        // With nobody at sea, every fight ends with no winner and no ship sunk, and pending
        // broadside shots are dropped.
        if (sea == null || sea.m_6907_().isEmpty()) {
            // Nobody at sea: every boarding is called off and queued salvoes are dropped.
            if (!BOARDINGS.isEmpty()) {
                BOARDINGS.forEach(b -> end(server, b, null, "seaclash.velvarix.board_off"));
                BOARDINGS.clear();
            }
            SALVOS.clear();
            return;
        }
        // Salvos due this tick fire before positions are read.
        salvos(server, server.m_129921_());
        List<ShipEntity> ships = new ArrayList<>(sea.m_143280_(FCEntities.SHIP.get(),
            s -> s.atSea() && !s.m_213877_()));
        Set<Integer> alive = new HashSet<>();
        for (ShipEntity ship : ships) {
            alive.add(ship.m_19879_());
            Vec3 now = ship.m_20182_();
            Vec3 before = LAST.put(ship.m_19879_(), now);
            // Only horizontal travel counts, so bobbing on waves adds no speed. With no previous
            // position the speed is 0 and no heading is taken.
            double v = before == null ? 0 : Math.hypot(now.f_82479_ - before.f_82479_, now.f_82481_ - before.f_82481_);
            // A jump this large is a teleport, not sailing.
            if (v > 3.0) {
                v = 0;
                PEAK.put(ship.m_19879_(), 0.0);
            }
            SPEED.put(ship.m_19879_(), v);
            // The peak decays by 15% per tick and is raised again by any faster tick. A ship that
            // stops dead from 0.5 keeps 0.5 * 0.85^4 ≈ 0.26 four ticks later. That is already
            // under RAM_SPEED, so a ram has to land within about three ticks of slowing.
            PEAK.put(ship.m_19879_(), Math.max(v, PEAK.getOrDefault(ship.m_19879_(), 0.0) * 0.85));
            // Below this step the heading keeps its last value. Dividing a near-zero step would
            // give a noisy direction, and the division also needs `before` to be non-null, which
            // any v above 0 guarantees.
            if (v > 0.05) {
                HEADING.put(ship.m_19879_(),
                    new Vec3((now.f_82479_ - before.f_82479_) / v, 0, (now.f_82481_ - before.f_82481_) / v));
            }
        }
        // Ids of ships that left the sea or were removed are dropped, so these maps never grow
        // beyond the ships present.
        LAST.keySet().retainAll(alive);
        SPEED.keySet().retainAll(alive);
        PEAK.keySet().retainAll(alive);
        HEADING.keySet().retainAll(alive);
        long tick = server.m_129921_();
        // Clashes run every 2 ticks and boardings every 10. CONTACT, AT_HELM and the helm message
        // are all counted in steps of these sizes.
        if (tick % 2 == 0) clashes(server, sea, ships, tick);
        if (tick % 10 == 0) tickBoardings(server, sea, tick);
        // Every two seconds each player at sea gets the positions, names and wear of all ships.
        if (tick % 40 == 0) roster(sea, ships);
    }

    /** Key for an unordered pair of ship ids, the same from both ends. */
    private static long pair(int a, int b) {
        int lo = Math.min(a, b);
        int hi = Math.max(a, b);
        // Lower id in the high 32 bits, higher id masked into the low 32, so the key does not
        // depend on argument order. Ships 5 and 3 both give (3 << 32) | 5. The mask keeps a
        // negative id from sign-extending over the high half.
        return ((long) lo << 32) | (hi & 0xFFFFFFFFL);
    }

    private static void clashes(MinecraftServer server, ServerLevel sea, List<ShipEntity> ships, long tick) {
        // Expired ram cooldowns are pruned here. Without this, RAMMED.containsKey would block the
        // pair for good.
        RAMMED.values().removeIf(t -> t < tick);
        Set<Long> touching = new HashSet<>();
        for (int i = 0; i < ships.size(); i++) {
            ShipEntity a = ships.get(i);
            if (a.owner() == null || !a.sailing()) continue;
            for (int j = i + 1; j < ships.size(); j++) {
                ShipEntity b = ships.get(j);
                if (b.owner() == null || !b.sailing()) continue;
                if (sameCrew(server, a.owner(), b.owner())) continue;
                // "reach" is hull-to-hull contact, "contact" the wider distance at which a
                // ram can land; beyond both the pair does not interact.
                double reach = (ShipEntity.hullHalfLength(a.hull()) + ShipEntity.hullHalfLength(b.hull())) * 0.55
                    + (ShipEntity.hullHalfWidth(a.hull()) + ShipEntity.hullHalfWidth(b.hull())) * 0.5;
                double contact = ShipEntity.hullHalfLength(a.hull()) + ShipEntity.hullHalfLength(b.hull()) + 2.0;
                double dx = b.m_20185_() - a.m_20185_();
                double dz = b.m_20189_() - a.m_20189_();
                double d2 = dx * dx + dz * dz;
                // Pairs are first filtered by the larger of the two radii. The narrower boarding
                // test comes later, at d2 > reach * reach.
                if (d2 > Math.max(reach, contact) * Math.max(reach, contact)) continue;
                long key = pair(a.m_19879_(), b.m_19879_());
                if (sheltered(a) || sheltered(b)) continue;
                // Ships already held in a boarding do not clash.
                if (locked(a) || locked(b)) continue;
                double va = SPEED.getOrDefault(a.m_19879_(), 0.0);
                double vb = SPEED.getOrDefault(b.m_19879_(), 0.0);
                double pa = PEAK.getOrDefault(a.m_19879_(), 0.0);
                double pb = PEAK.getOrDefault(b.m_19879_(), 0.0);
                // The ship with the higher recent peak speed is the rammer.
                ShipEntity ram = pa >= pb ? a : b;
                ShipEntity hit = ram == a ? b : a;
                // A ram needs the rammer heading into the other ship, not merely past it.
                Vec3 heading = HEADING.get(ram.m_19879_());
                double dist = Math.sqrt(d2);
                Vec3 towards = dist < 0.01 ? Vec3.f_82478_
                    : new Vec3((hit.m_20185_() - ram.m_20185_()) / dist, 0, (hit.m_20189_() - ram.m_20189_()) / dist);
                // The rammer's heading must point within about 66° of the line to the other hull
                // (dot above 0.4). A ship that has never moved far enough to get a heading cannot
                // ram.
                boolean closing = heading != null && heading.m_82526_(towards) > 0.4;
                if (Math.max(pa, pb) > RAM_SPEED && closing && !RAMMED.containsKey(key)) {
                    // The pair key is shared, so neither ship can ram the other again for
                    // RAM_COOLDOWN ticks, whichever was the rammer.
                    RAMMED.put(key, tick + RAM_COOLDOWN);
                    double v = Math.max(pa, pb);
                    // The hit spends the rammer's way, so the held peak does not ram again.
                    PEAK.put(ram.m_19879_(), 0.0);
                    // Hull ratio of rammer to target, clamped to 0.5..2. Math.max(1, ...) keeps a
                    // zero hull from dividing by zero.
                    double weight = Math.max(0.5, Math.min(2.0, (double) ram.hull() / Math.max(1, hit.hull())));
                    // Damage is (10 + 70 * peak) scaled by the hull ratio, then clamped to 6..50.
                    // A peak of 0.4 with equal hulls gives 10 + 28 = 38. A hull twice as heavy at
                    // the same speed gives 76, which is clamped to 50.
                    int dmg = (int) Math.round(Math.max(6, Math.min(50, (10 + v * 70) * weight)));
                    ServerPlayer by = server.m_6846_().m_11259_(ram.owner());
                    sea.m_5594_(null, hit.m_20183_(), SoundEvents.f_12599_, SoundSource.PLAYERS, 1.4F, 0.6F);
                    batter(hit, dmg, by);
                    // The rammer takes a quarter of the blow itself.
                    batter(ram, Math.max(2, dmg / 4), server.m_6846_().m_11259_(hit.owner()));
                    for (ServerPlayer p : sea.m_6907_()) {
                        if (p.m_20280_(hit) < 120 * 120.0) {
                            p.m_5661_(Component.m_237110_("seaclash.velvarix.rammed", dmg)
                                .m_130940_(ChatFormatting.RED), true);
                        }
                    }
                    // A ramming pair is not counted toward boarding on the same call.
                    continue;
                }
                // Otherwise hulls in contact and both nearly still count toward boarding.
                if (d2 > reach * reach) continue;
                touching.add(key);
                if (va < STILL_SPEED && vb < STILL_SPEED) {
                    if (!a.wrecked() && !b.wrecked()
                        && CONTACT.merge(key, 2, Integer::sum) >= ALONGSIDE_TICKS) {
                        ALONGSIDE.put(key, tick); // the pair may now be boarded with /board
                        offer(server, a, b, tick);
                        offer(server, b, a, tick);
                    }
                }
            }
        }
        // Pairs no longer in contact lose their contact time and alongside mark.
        CONTACT.keySet().retainAll(touching);
        // A pair that stops touching on any call loses its whole count, so alongside time must be
        // unbroken. A ram also skips touching.add, so it resets the count.
        ALONGSIDE.keySet().retainAll(touching);
    }

    private static void offer(MinecraftServer server, ShipEntity mine, ShipEntity theirs, long tick) {
        // Only a player at the helm receives the offer.
        ServerPlayer captain = mine.m_6688_() instanceof ServerPlayer p ? p : null;
        if (captain == null) return;
        Long last = OFFERED.get(captain.m_20148_());
        // Offers are throttled per captain rather than per pair. Being alongside a second ship
        // within 400 ticks sends no second offer.
        if (last != null && tick - last < 400) return; // at most one offer per 20 s
        OFFERED.put(captain.m_20148_(), tick);
        ServerPlayer other = theirs.owner() == null ? null : server.m_6846_().m_11259_(theirs.owner());
        Component who = Component.m_237113_(other == null ? "?" : other.m_36316_().getName())
            .m_130940_(ChatFormatting.RED);
        captain.m_213846_(Component.m_237110_("seaclash.velvarix.board_offer", who)
            .m_130940_(ChatFormatting.GOLD)
            .m_7220_(Component.m_237113_("  "))
            .m_7220_(Component.m_237115_("seaclash.velvarix.btn_board")
                .m_130938_(s -> s.m_178520_(0xE06F6F).m_131142_(
                    new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/board"))
                    .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                        Component.m_237115_("seaclash.velvarix.btn_board.hint"))))));
        // Also tell the client that a boarding offer is open.
        net.minecraft.nbt.CompoundTag t = new net.minecraft.nbt.CompoundTag();
        t.m_128379_("on", true);
        Acts.send(captain, "board_offer", t);
    }

    /** /board - a captain calling the fight while alongside someone. */
    public static void callBoarding(ServerPlayer player) {
        // Only the helmsman of a ship at sea may call a boarding.
        if (!(player.m_20202_() instanceof ShipEntity mine) || !mine.atSea() || mine.m_6688_() != player) {
            player.m_5661_(Component.m_237115_("seaclash.velvarix.board_helm_only")
                .m_130940_(ChatFormatting.GOLD), true);
            return;
        }
        ServerLevel sea = OpenSea.level(player.f_8924_);
        if (sea == null) return;
        long tick = player.f_8924_.m_129921_();
        ShipEntity target = null;
        for (ShipEntity other : sea.m_143280_(FCEntities.SHIP.get(),
            s -> s != mine && s.atSea() && !s.m_213877_())) {
            Long at = ALONGSIDE.get(pair(mine.m_19879_(), other.m_19879_()));
            // /board is accepted only within 60 ticks of the pair last being marked alongside, and
            // only if it is still in ALONGSIDE. Stopping contact clears that entry on the next
            // clash call.
            if (at != null && tick - at < 60) { target = other; break; }
        }
        if (target == null) {
            player.m_5661_(Component.m_237115_("seaclash.velvarix.board_not_alongside")
                .m_130940_(ChatFormatting.GOLD), true);
            return;
        }
        // No boarding while either ship is already in one.
        if (locked(mine) || locked(target)) {
            return;
        }
        startBoarding(player.f_8924_, sea, mine, target, tick);
    }

    private static void startBoarding(MinecraftServer server, ServerLevel sea,
                                      ShipEntity a, ShipEntity b, long tick) {
        ServerPlayer ca = server.m_6846_().m_11259_(a.owner());
        ServerPlayer cb = server.m_6846_().m_11259_(b.owner());
        // Both captains must be online and in the sea level. Ownership is by ship owner, so a
        // ship's captain need not be the one at its helm.
        if (ca == null || cb == null || ca.m_9236_() != sea || cb.m_9236_() != sea) return;
        if (OpenSea.inTruce(ca) || OpenSea.inTruce(cb)) return;
        // The fight's centre is fixed at the midpoint of the two hulls when it starts. All zone
        // and distance tests use this point, even if the ships drift.
        Vec3 centre = a.m_20182_().m_82549_(b.m_20182_()).m_82490_(0.5);
        ServerBossEvent bar = new ServerBossEvent(
            Component.m_237110_("seaclash.velvarix.board_bar",
                ca.m_36316_().getName(), cb.m_36316_().getName()),
            BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.NOTCHED_10);
        Boarding fight = new Boarding(UUID.randomUUID(), a.m_19879_(), b.m_19879_(),
            ca.m_20148_(), cb.m_20148_(), centre, tick, bar);
        BOARDINGS.add(fight);
        VelvaRix.LOGGER.info("[VelvaRix] sea: boarding {} vs {} at {}",
            ca.m_36316_().getName(), cb.m_36316_().getName(), centre);
        // Both hulls hove to: everyone aboard is put off, brakes on, motion stopped.
        for (ShipEntity s : List.of(a, b)) {
            // Passengers are put off before the brake is set and motion cleared.
            s.m_20153_();
            s.setBrake(true);
            s.m_20256_(Vec3.f_82478_);
        }
        for (ServerPlayer p : sea.m_6907_()) {
            if (p.m_20182_().m_82557_(centre) > 160 * 160.0) continue;
            bar.m_6543_(p);
            p.m_213846_(Component.m_237110_("seaclash.velvarix.board_start", ca.m_36316_().getName(), cb.m_36316_().getName())
                .m_130940_(ChatFormatting.RED));
        }
        // Title, subtitle and horn for both captains.
        for (ServerPlayer captain : List.of(ca, cb)) {
            captain.f_8906_.m_9829_(new net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket(
                Component.m_237115_("seaclash.velvarix.board_title").m_130940_(ChatFormatting.RED)));
            captain.f_8906_.m_9829_(new net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket(
                Component.m_237115_("seaclash.velvarix.board_sub")));
            captain.m_6330_(SoundEvents.f_12355_.m_203334_(), SoundSource.PLAYERS, 0.8F, 1.0F);
        }
    }

    private static void tickBoardings(MinecraftServer server, ServerLevel sea, long tick) {
        var it = BOARDINGS.iterator();
        while (it.hasNext()) {
            Boarding b = it.next();
            Entity shipA = sea.m_6815_(b.shipA());
            Entity shipB = sea.m_6815_(b.shipB());
            ServerPlayer ca = server.m_6846_().m_11259_(b.captainA());
            ServerPlayer cb = server.m_6846_().m_11259_(b.captainB());
            // The fraction of time left. It falls from 1 to 0 over BOARDING_TICKS; after 6000
            // ticks it is 0.5. Clamped at 0 for the bar, but the draw test uses the raw value.
            float left = 1.0f - (tick - b.started()) / (float) BOARDING_TICKS;
            b.bar().m_142711_(Math.max(0, left));
            for (ServerPlayer p : sea.m_6907_()) {
                boolean near = p.m_20182_().m_82557_(b.centre()) <= 160 * 160.0;
                if (near) b.bar().m_6543_(p);
                else b.bar().m_6539_(p);
            }
            // Both hulls must still be there, or the fight is off.
            if (shipA == null || shipB == null || shipA.m_213877_() || shipB.m_213877_()) {
                it.remove();
                end(server, b, null, "seaclash.velvarix.board_off");
                continue;
            }
            // Motion is zeroed and brakes reapplied every pass, so the hulls stay held for the
            // whole fight.
            for (Entity e : List.of(shipA, shipB)) {
                e.m_20256_(Vec3.f_82478_);
                if (e instanceof ShipEntity s) {
                    s.setBrake(true);
                }
            }
            if (left <= 0) {
                it.remove();
                end(server, b, null, "seaclash.velvarix.board_draw");
                continue;
            }
            // The attacking crew holding the other ship's helm, unopposed, wins the fight.
            if (helmTaken(server, sea, b, (ShipEntity) shipA, b.captainA(), b.captainB(), tick)
                || helmTaken(server, sea, b, (ShipEntity) shipB, b.captainB(), b.captainA(), tick)) {
                it.remove();
                continue;
            }
            // A captain who leaves the fight loses his ship to the other; both leaving is a draw.
            boolean aGone = ca == null || ca.m_9236_() != sea
                || ca.m_20182_().m_82557_(b.centre()) > LEAVE_ZONE * LEAVE_ZONE;
            boolean bGone = cb == null || cb.m_9236_() != sea
                || cb.m_20182_().m_82557_(b.centre()) > LEAVE_ZONE * LEAVE_ZONE;
            if (aGone || bGone) {
                it.remove();
                if (aGone && bGone) {
                    end(server, b, null, "seaclash.velvarix.board_draw");
                } else {
                    ShipEntity loser = (ShipEntity) (aGone ? shipA : shipB);
                    ServerPlayer winner = aGone ? cb : ca;
                    end(server, b, winner, "seaclash.velvarix.board_fled");
                    // end() runs before sink(), so the brakes are released and the fight is gone
                    // before the wreck is announced.
                    sink(loser, winner);
                }
            }
        }
    }

    /** World position of a ship's helm. */
    private static Vec3 helmAt(ShipEntity ship) {
        double z = ShipEntity.helmZ(ship.hull());
        float yaw = ship.m_146908_() * (float) (Math.PI / 180.0);
        // The helm lies helmZ along the hull's yaw axis from the ship's origin, lifted to deck
        // height. At yaw 0 it sits at (x, y + deckTop, z + helmZ).
        return new Vec3(ship.m_20185_() - Mth.m_14031_(yaw) * z,
            ship.m_20186_() + ShipEntity.deckTop(ship.hull()),
            ship.m_20189_() + Mth.m_14089_(yaw) * z);
    }

    /** Whether the attacking crew has held this ship's helm unopposed long enough to take
     *  it; if so the boarding ends and the ship is sunk. */
    private static boolean helmTaken(MinecraftServer server, ServerLevel sea, Boarding b,
                                     ShipEntity ship, UUID defender, UUID attacker, long tick) {
        Vec3 helm = helmAt(ship);
        ServerPlayer holder = null;
        boolean defended = false;
        for (ServerPlayer p : sea.m_6907_()) {
            if (!p.m_6084_() || p.m_5833_()) continue;
            // Only living, non-spectating players within 3 blocks of the helm count.
            if (p.m_20182_().m_82557_(helm) > 3.0 * 3.0) continue;
            if (sameCrew(server, p.m_20148_(), attacker)) holder = p;
            else if (sameCrew(server, p.m_20148_(), defender)) defended = true;
        }
        // Any defender at the helm, or nobody of the attacking crew there, halts the claim and
        // resets the crew's timers.
        if (holder == null || defended) {
            AT_HELM.keySet().removeIf(id -> sameCrew(server, id, attacker));
            return false;
        }
        // The start tick is stored on first sight and then kept. A holder who steps away or is
        // opposed is removed and starts over.
        long since = AT_HELM.computeIfAbsent(holder.m_20148_(), k -> tick);
        long held = tick - since;
        // This runs on every 10th tick, so held is a multiple of 10. The countdown is shown on
        // every second check, once a second: 160 ticks read 8, then 7, and so on.
        if (held % 20 == 0) {
            holder.m_5661_(Component.m_237110_("seaclash.velvarix.helm_taking", Math.max(0, (HELM_TAKE_TICKS - held) / 20))
                .m_130940_(ChatFormatting.GOLD), true);
        }
        if (held < HELM_TAKE_TICKS) return false;
        AT_HELM.remove(holder.m_20148_());
        ServerPlayer took = server.m_6846_().m_11259_(attacker);
        // Falls back to the crew member at the helm when the attacking captain is offline. The
        // clan reward below is paid only to an online captain.
        end(server, b, took != null ? took : holder, "seaclash.velvarix.board_helm_won");
        sink(ship, took != null ? took : holder);
        // The attacking captain is credited with a clan victory.
        if (took != null) {
            ClanRewards.victory(took, 250);
            took.m_6330_(SoundEvents.f_12496_, SoundSource.PLAYERS, 0.8F, 1.0F);
        }
        return true;
    }

    private static void end(MinecraftServer server, Boarding b, ServerPlayer winner, String key) {
        b.bar().m_7706_();
        AT_HELM.keySet().removeIf(id -> sameCrew(server, id, b.captainA()) || sameCrew(server, id, b.captainB()));
        VelvaRix.LOGGER.info("[VelvaRix] sea: boarding ended ({}), winner {}", key,
            winner == null ? "-" : winner.m_36316_().getName());
        ServerLevel sea = OpenSea.level(server);
        if (sea == null) return;
        // Whatever the outcome, the hulls get their brakes released.
        for (int id : new int[]{b.shipA(), b.shipB()}) {
            if (sea.m_6815_(id) instanceof ShipEntity ship) {
                ship.setBrake(false);
            }
        }
        Component name = Component.m_237113_(winner == null ? "-" : winner.m_36316_().getName())
            .m_130940_(ChatFormatting.GOLD);
        for (ServerPlayer p : sea.m_6907_()) {
            if (p.m_20182_().m_82557_(b.centre()) > 200 * 200.0) continue;
            // The key is formatted with the winner's name, or "-" when there is none. Only players
            // within 200 blocks of the centre are told.
            p.m_213846_(Component.m_237110_(key, name).m_130940_(ChatFormatting.YELLOW));
        }
    }

    /** A captain dying in a boarding loses it and his ship, unless he holds a totem. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onDeath(LivingDeathEvent event) {
        // This runs at HIGH priority, before normal-priority death listeners. Nothing happens
        // unless a boarding is live.
        if (!(event.getEntity() instanceof ServerPlayer dead) || BOARDINGS.isEmpty()) return;
        // A totem in either hand leaves the fight running.
        if (dead.m_21205_().m_150930_(Items.f_42747_) || dead.m_21206_().m_150930_(Items.f_42747_)) return;
        var it = BOARDINGS.iterator();
        while (it.hasNext()) {
            Boarding b = it.next();
            boolean a = dead.m_20148_().equals(b.captainA());
            if (!a && !dead.m_20148_().equals(b.captainB())) continue;
            // The fight is removed before end() and sink(), so nothing else can end it a second
            // time. Only the first matching fight is handled, because of the return.
            it.remove();
            MinecraftServer server = dead.f_8924_;
            ServerLevel sea = OpenSea.level(server);
            ServerPlayer winner = server.m_6846_().m_11259_(a ? b.captainB() : b.captainA());
            end(server, b, winner, "seaclash.velvarix.board_won");
            if (sea != null && sea.m_6815_(a ? b.shipA() : b.shipB()) instanceof ShipEntity loser) {
                sink(loser, winner);
            }
            // The surviving captain is credited with a clan victory.
            if (winner != null) {
                ClanRewards.victory(winner, 250);
                winner.m_6330_(SoundEvents.f_12496_, SoundSource.PLAYERS, 0.8F, 1.0F);
            }
            return;
        }
    }

    @SubscribeEvent
    public static void onCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("board").executes(ctx -> {
            callBoarding(ctx.getSource().m_81375_());
            return 1;
        }));
    }

    /** Logging off in a boarding forfeits it. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer gone) || BOARDINGS.isEmpty()) return;
        var it = BOARDINGS.iterator();
        while (it.hasNext()) {
            Boarding b = it.next();
            boolean a = gone.m_20148_().equals(b.captainA());
            if (!a && !gone.m_20148_().equals(b.captainB())) continue;
            // Logging out counts as fleeing: the other captain wins and the leaver's ship is sunk.
            it.remove();
            ServerLevel sea = OpenSea.level(gone.f_8924_);
            ServerPlayer winner = gone.f_8924_.m_6846_().m_11259_(a ? b.captainB() : b.captainA());
            end(gone.f_8924_, b, winner, "seaclash.velvarix.board_fled");
            if (sea != null && sea.m_6815_(a ? b.shipA() : b.shipB()) instanceof ShipEntity loser) {
                sink(loser, winner);
            }
            return;
        }
    }

    /* ---------------------------------------------------------------------- */
    /* Awareness: every player at sea gets the positions, names and wear of    */
    /* the ships of online captains.                                           */
    /* ---------------------------------------------------------------------- */

    private static void roster(ServerLevel sea, List<ShipEntity> ships) {
        MinecraftServer server = sea.m_7654_();
        for (ServerPlayer p : sea.m_6907_()) {
            ListTag list = new ListTag();
            for (ShipEntity ship : ships) {
                if (ship.owner() == null) continue;
                ServerPlayer owner = server.m_6846_().m_11259_(ship.owner());
                if (owner == null) continue;
                boolean known = sameCrew(server, p.m_20148_(), ship.owner())
                    || Friends.are(server, p.m_20148_(), ship.owner());
                CompoundTag t = new CompoundTag();
                t.m_128362_("o", ship.owner());
                t.m_128359_("n", known ? owner.m_36316_().getName() : "");
                // Names and clan tags only for crewmates and friends.
                Company clan = Companies.get(server).of(ship.owner());
                if (clan != null && known) t.m_128359_("c", clan.name());
                t.m_128405_("x", (int) Math.round(ship.m_20185_()));
                t.m_128405_("z", (int) Math.round(ship.m_20189_()));
                t.m_128350_("y", ship.m_146908_());
                t.m_128405_("h", ship.hull());
                t.m_128405_("k", ship.condition());
                t.m_128379_("b", locked(ship));
                t.m_128379_("w", ship.wrecked());
                list.add(t);
            }
            CompoundTag data = new CompoundTag();
            data.m_128365_("s", list);
            Acts.send(p, "sea_ships", data);
        }
    }

    /* ---------------------------------------------------------------------- */
    /* Cannons: every gun independent, server-ordered, with arc and reload     */
    /* ---------------------------------------------------------------------- */

    private record Salvo(UUID shooter, int ship, int gun, long at) {}

    /** Queued broadside shots after the first gun. */
    private static final List<Salvo> SALVOS = new ArrayList<>();
    /** Ticks between the guns of a broadside. */
    private static final int SALVO_STEP = 4;

    private static int pickGun(ShipEntity ship, Vec3 look, int only, long now, int cooldown) {
        // At most 8 guns are considered, the most the 4-bit key in FIRED can hold.
        int guns = Math.min(8, ship.cannons());
        Vec3 flat = new Vec3(look.f_82479_, 0, look.f_82481_);
        // A look straight up or down has no horizontal bearing, so no gun is chosen.
        if (flat.m_82556_() < 1.0E-4) return -1;
        flat = flat.m_82541_();
        int best = -1;
        double bestDot = -2;
        for (int gun = 0; gun < guns; gun++) {
            if (only >= 0 && gun != only) continue;
            // A lone gun always bears; otherwise guns outside their arc are skipped.
            double dot = guns == 1 ? 1.0 : ship.gunFacing(gun).m_82526_(flat);
            if (dot < ShipEntity.GUN_ARC_COS) continue;
            // A gun's reload key is the ship id shifted left four bits, ORed with the gun index.
            // Guns are capped at 8 here, so the index fits in those four bits. Ship 7, gun 2 gives
            // 7 * 16 + 2 = 114.
            Long last = FIRED.get(((long) ship.m_19879_() << 4) | gun);
            if (last != null && now - last < cooldown) continue;
            // Of the guns that are ready and in arc, the one best aligned with the look is chosen.
            if (dot > bestDot) {
                bestDot = dot;
                best = gun;
            }
        }
        return best;
    }

    public static String sideKey(int side) {
        return side == 0 ? "seaclash.velvarix.side.bow"
            : side > 0 ? "seaclash.velvarix.side.starboard" : "seaclash.velvarix.side.port";
    }

    private static boolean takeAmmo(ServerPlayer player) {
        Inventory inventory = player.m_150109_();
        for (int i = 0; i < inventory.m_6643_(); i++) {
            ItemStack stack = inventory.m_8020_(i);
            if (stack.m_150930_(FCItems.CANNONBALL.get())) {
                stack.m_41774_(1);
                inventory.m_6596_();
                return true;
            }
        }
        return false;
    }

    /* ---------------------------------------------------------------------- */
    /* Damage: a shell through the hull                                        */
    /* ---------------------------------------------------------------------- */

    /** Shell damage factor for a hull size: bigger hulls take less. */
    public static double armour(int hull) {
        // Factor is 1.15 - 0.055 * hull, clamped to 0.6..1.1. Hull 1 gives 1.095 and hull 10 gives
        // 0.6; larger hulls stay at 0.6.
        return Mth.m_14008_(1.15 - 0.055 * Math.max(1, hull), 0.6, 1.1);
    }

    /** A shell hits the ship at the given point; a waterline hit does more damage. */
    public static void shelled(ShipEntity ship, boolean waterline, ServerPlayer by, Vec3 at) {
        // Base 9, scaled by armour and WATERLINE, rounded, never below 1. Hull 1 struck at the
        // waterline takes round(9 * 1.095 * 1.5) = 15. Hull 10 struck above it takes round(5.4) =
        // 5.
        int dmg = (int) Math.max(1L, Math.round(9.0 * armour(ship.hull()) * (waterline ? WATERLINE : 1.0)));
        // The ship is marked as shelled before damage, so the mark is set even on the shot that
        // sinks it.
        ship.markShelled();
        batter(ship, dmg, by);
        ServerLevel level = (ServerLevel) ship.m_9236_();
        if (waterline) {
            level.m_8767_(ParticleTypes.f_123769_, at.f_82479_, at.f_82480_, at.f_82481_, 30, 0.5, 0.3, 0.5, 0.2);
            level.m_8767_(ParticleTypes.f_123772_, at.f_82479_, at.f_82480_, at.f_82481_, 16, 0.4, 0.2, 0.4, 0.05);
        }
        level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50741_.m_49966_()), at.f_82479_,
            at.f_82480_, at.f_82481_, 18, 0.4, 0.4, 0.4, 0.15);
        // Hit feedback for the shooter.
        if (by != null) {
            CompoundTag t = new CompoundTag();
            t.m_128405_("d", dmg);
            t.m_128405_("k", Math.max(0, ship.condition()));
            t.m_128379_("w", waterline);
            t.m_128379_("s", ship.condition() <= 0);
            Acts.send(by, "shell_hit", t);
        }
        // Everyone riding the ship or standing on it feels the hit.
        for (Entity rider : ship.m_20197_()) {
            if (rider instanceof ServerPlayer p) {
                taken(p, dmg, ship, waterline);
            }
        }
        // Riders are told through the passenger list. This box catches players standing on deck;
        // the riding check keeps riders from being told twice.
        for (ServerPlayer p : level.m_45976_(ServerPlayer.class, ship.m_20191_().m_82377_(8.0, 4.0, 8.0))) {
            if (!p.m_20159_()) {
                taken(p, dmg, ship, waterline);
            }
        }
    }

    private static void taken(ServerPlayer p, int dmg, ShipEntity ship, boolean waterline) {
        CompoundTag t = new CompoundTag();
        t.m_128405_("d", dmg);
        t.m_128405_("k", Math.max(0, ship.condition()));
        t.m_128379_("w", waterline);
        Acts.send(p, "shell_taken", t);
    }

    /** Fires the best-bearing ready gun; a broadside also queues every other ready gun
     *  that bears. */
    private static void fire(ServerPlayer player, boolean broadside) {
        if (!(player.m_20202_() instanceof ShipEntity ship) || !ship.atSea()) {
            player.m_5661_(Component.m_237115_("seaclash.velvarix.cannon_helm")
                .m_130940_(ChatFormatting.GRAY), true);
            return;
        }
        if (ship.wrecked()) return;
        int guns = ship.cannons();
        if (guns <= 0) {
            player.m_5661_(Component.m_237115_("seaclash.velvarix.no_cannon")
                .m_130940_(ChatFormatting.GOLD), true);
            return;
        }
        // The helmsman may fire any gun; other riders only the gun at their seat.
        boolean pilot = ship.m_6688_() == player;
        int only = pilot ? -1 : ship.gunOfSeat(player);
        if (!pilot && only < 0) {
            player.m_5661_(Component.m_237115_("seaclash.velvarix.gunner_no_gun")
                .m_130940_(ChatFormatting.GOLD), true);
            return;
        }
        long now = player.f_8924_.m_129921_();
        // Reload is 50 ticks less 3 per hull size, never under 24. Hull 5 gives 35; hull 9 would
        // give 23, so it is held at 24.
        int cooldown = Math.max(24, CANNON_COOLDOWN - ship.hull() * 3);
        Vec3 look = player.m_20154_();
        int gun = pickGun(ship, look, only, now, cooldown);
        if (gun < 0) {
            int any = ship.gunFor(look, only);
            player.m_5661_(Component.m_237110_(
                    any >= 0 ? "seaclash.velvarix.gun_reloading"
                        : pilot ? "seaclash.velvarix.gun_no_side"
                                : "seaclash.velvarix.gun_wrong_side",
                    Component.m_237115_(sideKey(ShipEntity.gunSide(Math.max(0, only)))))
                .m_130940_(ChatFormatting.GRAY), true);
            return;
        }
        // Creative-mode players fire without ammo. The first shell is paid for before it leaves.
        if (!player.m_150110_().f_35937_ && !takeAmmo(player)) {
            player.m_5661_(Component.m_237115_("seaclash.velvarix.no_ammo")
                .m_130940_(ChatFormatting.RED), true);
            return;
        }
        shoot(player, ship, gun, cooldown, now);
        // Each queued gun takes its own ammo when it fires in salvos().
        if (broadside) {
            int step = 1;
            for (int other : readyGuns(ship, look, only, now, cooldown)) {
                if (other == gun) continue;
                // Queued guns are stamped as fired now, so a second call cannot pick them before
                // their salvo shot goes off. Their reload then restarts when shoot() stamps them
                // again.
                FIRED.put(((long) ship.m_19879_() << 4) | other, now);
                // Guns fire SALVO_STEP ticks apart in the order readyGuns gives: the second gun 4
                // ticks after the first, the third 8 ticks after, and so on.
                SALVOS.add(new Salvo(player.m_20148_(), ship.m_19879_(), other, now + (long) SALVO_STEP * step++));
            }
        }
    }

    /** Every ready gun that bears on the look direction (in its arc and off cooldown). */
    private static List<Integer> readyGuns(ShipEntity ship, Vec3 look, int only, long now, int cooldown) {
        List<Integer> out = new ArrayList<>();
        int guns = Math.min(8, ship.cannons());
        Vec3 flat = new Vec3(look.f_82479_, 0, look.f_82481_);
        if (flat.m_82556_() < 1.0E-4) return out;
        Vec3 dir = flat.m_82541_();
        for (int gun = 0; gun < guns; gun++) {
            if (only >= 0 && gun != only) continue;
            double dot = guns == 1 ? 1.0 : ship.gunFacing(gun).m_82526_(dir);
            if (dot < ShipEntity.GUN_ARC_COS) continue;
            Long last = FIRED.get(((long) ship.m_19879_() << 4) | gun);
            if (last != null && now - last < cooldown) continue;
            out.add(gun);
        }
        // Best-aligned guns fire first.
        out.sort((a, b) -> Double.compare(ship.gunFacing(b).m_82526_(dir), ship.gunFacing(a).m_82526_(dir)));
        return out;
    }

    private static void shoot(ServerPlayer player, ShipEntity ship, int gun, int cooldown, long now) {
        int guns = ship.cannons();
        long key = ((long) ship.m_19879_() << 4) | gun;
        FIRED.put(key, now);
        // Once more than 512 reload stamps are stored, any older than 400 ticks are dropped. 400
        // ticks is well past the longest reload of 50.
        if (FIRED.size() > 512) FIRED.values().removeIf(t -> now - t > 400); // prune old shots
        OpenSea.breakTruce(player); // firing ends the shooter's truce
        VelvaRix.LOGGER.info("[VelvaRix] sea: {} fires gun {} of {}",
            player.m_36316_().getName(), gun, guns);
        CannonballEntity ball = new CannonballEntity(player.m_9236_(), player);
        Vec3 muzzle = ship.muzzle(gun);
        ball.m_6034_(muzzle.f_82479_, muzzle.f_82480_, muzzle.f_82481_);
        // The shot follows the player's look with pitch clamped to -25..35. It leaves at speed 3.0
        // with inaccuracy 0.6, from the muzzle rather than the player's eye.
        ball.m_37251_(player, Mth.m_14036_(player.m_146909_(), -25, 35), player.m_146908_(), 0, 3.0F, 0.6F);
        player.m_9236_().m_7967_(ball);
        // Muzzle flash and smoke.
        ServerLevel level = player.m_284548_();
        Vec3 out = ship.gunFacing(gun);
        level.m_8767_(ParticleTypes.f_123747_, muzzle.f_82479_, muzzle.f_82480_, muzzle.f_82481_,
            1, 0, 0, 0, 0);
        for (int i = 0; i < 6; i++) {
            double d = 0.4 + i * 0.45;
            level.m_8767_(ParticleTypes.f_123755_,
                muzzle.f_82479_ + out.f_82479_ * d, muzzle.f_82480_ + 0.1,
                muzzle.f_82481_ + out.f_82481_ * d, 4, 0.18, 0.18, 0.18, 0.02);
        }
        level.m_8767_(ParticleTypes.f_123796_, muzzle.f_82479_, muzzle.f_82480_, muzzle.f_82481_,
            10, 0.3, 0.2, 0.3, 0.04);
        level.m_5594_(null, BlockPos.m_274446_(muzzle), SoundEvents.f_11913_, SoundSource.PLAYERS, 1.4F, 0.7F);
        CompoundTag t = new CompoundTag();
        t.m_128405_("cd", cooldown);
        t.m_128405_("g", gun);
        Acts.send(player, "cannon_fired", t);
        // Recoil for every player within 160 blocks, not just the gunner.
        CompoundTag recoil = new CompoundTag();
        recoil.m_128405_("e", ship.m_19879_());
        recoil.m_128405_("g", gun);
        for (ServerPlayer p : level.m_6907_()) {
            if (p.m_20280_(ship) < 160 * 160.0) Acts.send(p, "gun_recoil", recoil);
        }
    }

    /** Fires the queued broadside guns that are due, as long as the shooter still rides
     *  the same unwrecked ship; running out of ammo drops the rest of his salvo. */
    private static void salvos(MinecraftServer server, long now) {
        if (SALVOS.isEmpty()) return;
        Iterator<Salvo> it = SALVOS.iterator();
        while (it.hasNext()) {
            Salvo s = it.next();
            // Shots not yet due stay queued.
            if (s.at() > now) continue;
            it.remove();
            ServerPlayer player = server.m_6846_().m_11259_(s.shooter());
            // A shot is fired only if the shooter is online and still rides the same unwrecked
            // ship. Otherwise it is discarded quietly.
            if (player != null && player.m_20202_() instanceof ShipEntity ship
                && ship.m_19879_() == s.ship() && !ship.wrecked()) {
                if (!player.m_150110_().f_35937_ && !takeAmmo(player)) {
                    player.m_5661_(Component.m_237115_("seaclash.velvarix.no_ammo")
                        .m_130940_(ChatFormatting.RED), true);
                    // The rest of this shooter's salvo is dropped. The loop returns at once
                    // because the list was changed behind the iterator, so other shooters' due
                    // shots wait for the next tick.
                    SALVOS.removeIf(o -> o.shooter().equals(s.shooter()));
                    return;
                }
                // Reload is recomputed from the current hull, using the same formula as fire().
                shoot(player, ship, s.gun(), Math.max(24, CANNON_COOLDOWN - ship.hull() * 3), now);
            }
        }
    }
}
