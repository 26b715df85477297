package com.velvarix.entity;

import com.velvarix.capability.FCCapabilities;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.client.ShipDeckClient;
import com.velvarix.location.LocationManager;
import com.velvarix.registry.FCEntities;
import com.velvarix.registry.FCItems;
import com.velvarix.saga.Works;
import com.velvarix.sea.OpenSea;
import com.velvarix.sea.Wind;
import com.velvarix.ship.ShipData;
import com.velvarix.ship.ShipUpgrade;
import com.velvarix.social.ClanShip;
import com.velvarix.social.Companies;
import com.velvarix.social.Company;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkHooks;

/**
 * The player's ship. A harbour ship waits at its berth for whoever takes its helm and then
 * sails under that captain's hull, rigging and guns; a sea ship is launched for one owner on
 * the open sea. The first passenger holds the helm: forward raises the sails (or the stroke),
 * back lowers them into reverse, and left and right put the rudder over. The server moves the
 * hull from the throttle, the rudder and the wind; the deck is a row of {@link DeckPart}s that
 * players can stand on.
 *
 * <p>The ship frame used by the geometry below has +z towards the bow, +x to starboard and y
 * up from the entity's position, which floats at the waterline.
 */
public class ShipEntity extends Entity {

    private static final EntityDataAccessor<Optional<UUID>> OWNER =
            SynchedEntityData.m_135353_(ShipEntity.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Integer> HULL =
            SynchedEntityData.m_135353_(ShipEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> RIGGING =
            SynchedEntityData.m_135353_(ShipEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> CANNONS =
            SynchedEntityData.m_135353_(ShipEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> CONDITION =
            SynchedEntityData.m_135353_(ShipEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> THROTTLE =
            SynchedEntityData.m_135353_(ShipEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> RUDDER =
            SynchedEntityData.m_135353_(ShipEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Byte> FLAGS =
            SynchedEntityData.m_135353_(ShipEntity.class, EntityDataSerializers.f_135027_);

    /** Bits of {@link #FLAGS}. */
    private static final int SAILING = 1, WRECKED = 2, AT_SEA = 4, CLAN = 8, BRAKE = 16;

    /** A gun bears on a direction within about 65 degrees of where it points. */
    public static final double GUN_ARC_COS = Math.cos(Math.toRadians(65.0));
    /** Deepest reverse setting of the throttle; forward runs to 1. */
    public static final float REVERSE = 0.35F;

    /** Height of the deck above the entity's position, and depth of the keel below it. */
    private static final double DECK_TOP = 0.32;
    private static final double KEEL = 0.52;
    /** Native half-beam, half-length and mast top of the schooner mesh the large hulls use. */
    private static final double SCHOONER_BEAM = 4.4;
    private static final double SCHOONER_HALF = 11.7;
    private static final float SCHOONER_MAST = 21.7F;

    private static final int DECK_PARTS = 7;
    /** Throttle change per tick while forward or back is held. */
    private static final float THROTTLE_STEP = 0.025F;
    /** Rudder change per tick while a side is held, and its return per tick when let go. */
    private static final float RUDDER_STEP = 0.08F;
    private static final float RUDDER_RETURN = 0.06F;
    /** Share of the gap to the wanted way closed each tick. */
    private static final double ACCEL = 0.04;
    /** Way kept per tick with the brake on. */
    private static final double BRAKING = 0.82;
    /** Unmanned ticks after which a harbour ship goes back to its berth. */
    private static final int DRIFT_MOOR = 600;
    /** A ship shelled this recently is not taken home by the drift rule. */
    private static final int SHELL_HOLD = 400;
    /** Salvage a wreck takes to be made whole by hand. */
    private static final int REPAIR_SALVAGE = 8;

    /** Set on the shipyard's preview model, whose sails are always shown filled. */
    public boolean preview;

    private final DeckPart[] deck = new DeckPart[DECK_PARTS];

    private ResourceLocation dock;
    private Vec3 berth;
    private float berthYaw;
    private long born;
    /** Seats added for a crew beyond the hull's own (see {@link #fitCrew}). */
    private int crew;
    /**
     * Half of Long.MIN_VALUE lets game time minus this value stay clear of overflow while still
     * exceeding SHELL_HOLD from the start.
     */
    private long lastShelled = Long.MIN_VALUE / 2;
    private int unmanned;
    private Entity lastHelm;

    /** Measured way in blocks per tick, and the pose the last tick ended with. */
    private double speed;
    private double lastX, lastZ;
    private float lastYaw;
    private boolean measured;

    private float heel, heelO, trim, trimO, row, rowO, rudderO;

    public ShipEntity(EntityType<? extends ShipEntity> type, Level level) {
        super(type, level);
        for (int i = 0; i < DECK_PARTS; i++) {
            // Every part starts 1 wide and 0.84 tall. placeDeck() resizes them to the beam each
            // tick.
            deck[i] = new DeckPart(this, 1.0F, (float) (DECK_TOP + KEEL));
        }
        // A ship built without a level gets a birth time of 0.
        this.born = level == null ? 0L : level.m_46467_();
    }

    /** A harbour ship bound to {@code dock}, at anchor until someone takes its helm. */
    public ShipEntity(Level level, ResourceLocation dock) {
        this(FCEntities.SHIP.get(), level);
        this.dock = dock;
        // A harbour ship waits at anchor until takeHelm() raises it.
        setBrake(true);
    }

    /** A ship for {@code owner} on the open sea, dressed in his own hull, rigging and guns. */
    public static ShipEntity atSea(ServerLevel sea, ServerPlayer owner) {
        ShipEntity ship = new ShipEntity(FCEntities.SHIP.get(), sea);
        ship.dress(owner);
        // A sea ship is under sail at once with the brake off, so it needs no helm to leave its
        // berth state.
        ship.setFlag(AT_SEA, true);
        ship.setFlag(SAILING, true);
        return ship;
    }

    @Override
    protected void m_8097_() {
        // These defaults are a tier 1 hull and rigging, no guns, full condition and no flags.
        f_19804_.m_135372_(OWNER, Optional.empty());
        f_19804_.m_135372_(HULL, 1);
        f_19804_.m_135372_(RIGGING, 1);
        f_19804_.m_135372_(CANNONS, 0);
        f_19804_.m_135372_(CONDITION, 100);
        f_19804_.m_135372_(THROTTLE, 0.0F);
        f_19804_.m_135372_(RUDDER, 0.0F);
        f_19804_.m_135372_(FLAGS, (byte) 0);
    }

    // --- state -------------------------------------------------------------------------------

    private boolean flag(int bit) {
        return (f_19804_.m_135370_(FLAGS) & bit) != 0;
    }

    private void setFlag(int bit, boolean on) {
        int flags = f_19804_.m_135370_(FLAGS);
        // The cast to byte keeps every flag, since the highest bit in use is 16.
        f_19804_.m_135381_(FLAGS, (byte) (on ? flags | bit : flags & ~bit));
    }

    public UUID owner() {
        return f_19804_.m_135370_(OWNER).orElse(null);
    }

    /** The owner as the client sees it; the same value, synced. */
    public UUID ownerId() {
        return owner();
    }

    public void setOwner(UUID owner) {
        f_19804_.m_135381_(OWNER, Optional.ofNullable(owner));
    }

    public int hull() {
        return f_19804_.m_135370_(HULL);
    }

    public int rigging() {
        return f_19804_.m_135370_(RIGGING);
    }

    public int cannons() {
        return f_19804_.m_135370_(CANNONS);
    }

    /** At most eight guns: the gun index shares four bits with the ship id in recoil and reload keys. */
    public void setCannons(int count) {
        // The count is clamped to 0 to 8, so guns never need more than the four bits the keys
        // allow.
        f_19804_.m_135381_(CANNONS, Mth.m_14045_(count, 0, 8));
    }

    /** Hull condition, 0 to 100. */
    public int condition() {
        return f_19804_.m_135370_(CONDITION);
    }

    private void setCondition(int value) {
        f_19804_.m_135381_(CONDITION, Mth.m_14045_(value, 0, 100));
    }

    /** Under sail: a launched sea ship, or a harbour ship someone has taken out. */
    public boolean sailing() {
        return flag(SAILING);
    }

    public boolean wrecked() {
        return flag(WRECKED);
    }

    /** Launched on the open sea rather than kept at a harbour berth. */
    public boolean atSea() {
        return flag(AT_SEA);
    }

    /** Dressed as a company's flagship. */
    public boolean clan() {
        return flag(CLAN);
    }

    /** The brake is the anchor: down while held, and on a moored ship. */
    public boolean anchored() {
        return flag(BRAKE);
    }

    public void setBrake(boolean brake) {
        setFlag(BRAKE, brake);
    }

    /** Sailing with nobody aboard. */
    public boolean drifting() {
        return sailing() && m_20197_().isEmpty() && !wrecked();
    }

    public float throttle() {
        return f_19804_.m_135370_(THROTTLE);
    }

    /** -1 hard to port to 1 hard to starboard. */
    public float rudder() {
        return f_19804_.m_135370_(RUDDER);
    }

    /** The throttle as a sail setting: -1 reverse, 0 stop, 1 slow, 2 half, 3 full. */
    public int sail() {
        // Within ±0.05 the sail setting is stop. For example, 0.5 gives 2 and -0.1 gives -1.
        float t = throttle();
        if (t < -0.05F) return -1;
        if (t < 0.05F) return 0;
        return t < 0.4F ? 1 : t < 0.75F ? 2 : 3;
    }

    /** The tier 1 hull is a rowboat: oars instead of sails. */
    public boolean rowboat() {
        return hull() <= 1;
    }

    /** Measured way over the water, in blocks per tick. */
    public double speed() {
        return speed;
    }

    /** Way at full throttle in a fair wind, in blocks per tick. */
    public double topSpeed() {
        if (rowboat()) return 0.22;
        // Rigging below 1 counts as 1. Hull 3 with rigging 2 gives 0.30 + 0.035 + 0.03 = 0.365.
        return 0.30 + 0.035 * (Math.max(1, rigging()) - 1) + 0.01 * hull();
    }

    public long born() {
        return born;
    }

    public ResourceLocation dock() {
        return dock;
    }

    public void setDock(ResourceLocation dock) {
        this.dock = dock;
    }

    /** The berth this ship goes back to when it is moored. */
    public void rememberBerth(Vec3 berth, float yaw) {
        this.berth = berth;
        this.berthYaw = yaw;
    }

    public int capacity() {
        // Capacity is the larger of the hull's seats and any crew fitted by fitCrew().
        return Math.max(capacityOf(hull()), crew);
    }

    /** Makes room for at least {@code people} aboard, the helmsman included. */
    public void fitCrew(int people) {
        // The crew count only grows here. moorNow() resets it to 0.
        crew = Math.max(crew, people);
    }

    /** Dresses the ship as a company flagship of this hull and rigging. */
    public void dressClan(int hull, int rigging) {
        // Hull and rigging are at least 1, but the gun count is taken from the hull as passed.
        f_19804_.m_135381_(HULL, Math.max(1, hull));
        f_19804_.m_135381_(RIGGING, Math.max(1, rigging));
        setCannons(ClanShip.cannons(hull));
        setFlag(CLAN, true);
    }

    /**
     * Dresses the shipyard's preview model: a hull of 0 shows the wreck, an owner shows the
     * company flagship with its livery and guns, no owner the player's own hull with the guns it
     * can carry.
     */
    public void dressForPreview(int hull, int rigging, UUID owner) {
        preview = true;
        // The hull is not clamped here, so 0 can show the wreck.
        f_19804_.m_135381_(HULL, hull);
        f_19804_.m_135381_(RIGGING, Math.max(1, rigging));
        setOwner(owner);
        setFlag(CLAN, owner != null);
        setFlag(SAILING, true);
        setCannons(owner != null ? (hull > 0 ? ClanShip.cannons(hull) : 0) : ShipData.maxCannons(hull));
    }

    /** The captain's own ship: hull, rigging, guns and wear from his progress. */
    private void dress(ServerPlayer player) {
        ShipData data = FCCapabilities.get(player).ship();
        setOwner(player.m_20148_());
        f_19804_.m_135381_(HULL, Math.max(1, data.hull()));
        f_19804_.m_135381_(RIGGING, Math.max(1, data.tier(ShipUpgrade.SPEED)));
        setCannons(data.cannons());
        setCondition(data.condition());
        setFlag(CLAN, false);
        setFlag(WRECKED, false);
    }

    // --- wear --------------------------------------------------------------------------------

    /** Wears the hull down; the owner's own record of his ship follows. */
    public void batter(int amount) {
        // The owner's record copies the clamped condition, and an offline owner's record is left
        // as it was.
        setCondition(condition() - amount);
        ServerPlayer holder = ownerOnline();
        if (holder != null) {
            PlayerProgress progress = FCCapabilities.get(holder);
            progress.ship().setCondition(condition());
            progress.markDirty();
            FCCapabilities.sync(holder, progress);
        }
    }

    public void markShelled() {
        // Set from level time and read by the drift rule in the tick method.
        lastShelled = m_9236_().m_46467_();
    }

    /** The hull is lost: everyone aboard goes into the water and the ship stops dead. */
    public void wreck() {
        setFlag(WRECKED, true);
        setCondition(0);
        f_19804_.m_135381_(THROTTLE, 0.0F);
        f_19804_.m_135381_(RUDDER, 0.0F);
        m_20153_();
    }

    /**
     * Makes the player's ship whole: his record of it and every ship of his in his level.
     * False when there was nothing to mend.
     */
    public static boolean restoreHull(ServerPlayer player) {
        PlayerProgress progress = FCCapabilities.get(player);
        boolean fixed = false;
        if (progress.ship().hasShip() && progress.ship().condition() < 100) {
            progress.ship().setCondition(100);
            progress.markDirty();
            FCCapabilities.sync(player, progress);
            fixed = true;
        }
        UUID id = player.m_20148_();
        // Only ships in the player's current level are mended, and only those he owns.
        for (ShipEntity ship : player.m_284548_().m_143280_(FCEntities.SHIP.get(), s -> id.equals(s.owner()))) {
            if (ship.wrecked() || ship.condition() < 100) {
                ship.setFlag(WRECKED, false);
                ship.setCondition(100);
                fixed = true;
            }
        }
        return fixed;
    }

    private ServerPlayer ownerOnline() {
        UUID owner = owner();
        if (owner == null || m_20194_() == null) return null;
        return m_20194_().m_6846_().m_11259_(owner);
    }

    // --- helm and berth ------------------------------------------------------------------------

    /** The helmsman: the first one aboard, when a player. */
    @Override
    public LivingEntity m_6688_() {
        // Only a player at index 0 counts as helmsman. Any other first passenger leaves the helm
        // empty.
        return m_146895_() instanceof Player player ? player : null;
    }

    /**
     * Puts the player at the helm. A harbour ship sails out under his own hull; false when the
     * hull is wrecked, someone else holds the helm or there is no room aboard.
     */
    public boolean takeHelm(ServerPlayer player) {
        if (wrecked()) return false;
        LivingEntity helm = m_6688_();
        // Taking the helm you already hold succeeds and changes nothing.
        if (helm == player) return true;
        if (helm != null) return false;
        List<Entity> aboard = m_20197_();
        // A harbour ship is about to be dressed in the taker's hull, so room comes from his hull.
        // A tier 3 hull gives 4 seats unless crew is larger.
        int room = atSea() ? capacity()
                : Math.max(capacityOf(FCCapabilities.get(player).ship().hull()), crew);
        // A player already aboard is not counted twice against the room.
        if (!aboard.contains(player) && aboard.size() >= room) return false;
        if (!atSea()) {
            // Only a harbour ship takes the captain's hull. A sea ship keeps its own.
            dress(player);
            setFlag(SAILING, true);
        }
        setBrake(false);
        unmanned = 0;
        // The helm is the first seat, so whoever is aboard is seated again behind the helmsman.
        List<Entity> others = new ArrayList<>(aboard);
        others.remove(player);
        // Seating the helmsman before the others gives him index 0, the helm seat.
        m_20153_();
        if (player.m_20159_()) player.m_8127_();
        boolean seated = player.m_7998_(this, true);
        for (Entity other : others) other.m_7998_(this, true);
        return seated;
    }

    /**
     * Back to the berth at once, sails down and anchor out; a harbour ship also forgets its
     * captain. A ship with no berth only stops where it is.
     */
    public void moorNow() {
        m_20256_(Vec3.f_82478_);
        f_19804_.m_135381_(THROTTLE, 0.0F);
        f_19804_.m_135381_(RUDDER, 0.0F);
        setBrake(true);
        unmanned = 0;
        // A sea ship, or one with no berth, keeps its owner and stays where it is.
        if (berth == null || atSea()) return;
        setFlag(SAILING, false);
        setOwner(null);
        setFlag(CLAN, false);
        crew = 0;
        m_7678_(berth.f_82479_, berth.f_82480_, berth.f_82481_, berthYaw, 0.0F);
    }

    /** Sets the hull on the water surface where it stands, at rest. */
    public void settleAtSea() {
        Integer surface = waterSurface();
        // With no water found under the hull, the open sea's water level is used.
        double y = LocationManager.waterline(surface != null ? surface : OpenSea.WATER_Y);
        m_20256_(Vec3.f_82478_);
        m_7678_(m_20185_(), y, m_20189_(), m_146908_(), 0.0F);
    }

    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        // Interacting from aboard the ship does nothing.
        if (player.m_20202_() == this) return InteractionResult.PASS;
        boolean client = m_9236_().m_5776_();
        if (wrecked()) {
            // A wreck is mended with salvage in hand.
            if (!player.m_21120_(hand).m_150930_(FCItems.SALVAGE.get())) return InteractionResult.PASS;
            if (client) return InteractionResult.SUCCESS;
            return repairWreck((ServerPlayer) player) ? InteractionResult.CONSUME : InteractionResult.PASS;
        }
        if (client) return InteractionResult.SUCCESS;
        ServerPlayer sp = (ServerPlayer) player;
        if (!crewOf(sp)) return InteractionResult.PASS;
        if (m_6688_() == null) {
            // A harbour ship dresses from the taker's own ship record, so a player with no ship is
            // turned away.
            if (!atSea() && !FCCapabilities.get(sp).ship().hasShip()) {
                sp.m_5661_(Component.m_237115_("message.velvarix.no_ship").m_130940_(ChatFormatting.RED), true);
                return InteractionResult.PASS;
            }
            if (takeHelm(sp)) return InteractionResult.CONSUME;
        } else if (m_20197_().size() < capacity() && sp.m_7998_(this, true)) {
            return InteractionResult.CONSUME;
        }
        // Reached when the helm could not be taken or there was no room aboard.
        sp.m_5661_(Component.m_237115_("message.velvarix.ship_full").m_130940_(ChatFormatting.GRAY), true);
        return InteractionResult.PASS;
    }

    /** Anyone may use a harbour ship; a sea ship only its owner and his company. */
    private boolean crewOf(ServerPlayer player) {
        UUID owner = owner();
        // Harbour ships, ownerless ships and the owner himself always pass.
        if (!atSea() || owner == null || owner.equals(player.m_20148_())) return true;
        Company company = Companies.get(player.f_8924_).of(owner);
        return company != null && company.has(player.m_20148_());
    }

    private boolean repairWreck(ServerPlayer player) {
        UUID owner = owner();
        // An owned wreck can be mended only by its owner.
        if (owner != null && !owner.equals(player.m_20148_())) return false;
        if (Works.countSalvage(player) < REPAIR_SALVAGE) {
            player.m_5661_(Component.m_237110_("message.velvarix.ship_repair_salvage", REPAIR_SALVAGE)
                    .m_130940_(ChatFormatting.RED), true);
            return false;
        }
        Works.takeSalvage(player, REPAIR_SALVAGE);
        // restoreHull() mends the owner's ships in his level, this one included. When it finds
        // nothing to mend, or the ship has no owner, this ship is mended directly.
        if (owner == null || !restoreHull(player)) {
            setFlag(WRECKED, false);
            setCondition(100);
        }
        player.m_5661_(Component.m_237115_("message.velvarix.ship_repaired").m_130940_(ChatFormatting.GREEN), true);
        return true;
    }

    // --- seats -------------------------------------------------------------------------------

    /** Seat {@code index} in the ship frame: the helm, then the gun seats, then the benches. */
    private Vec3 seat(int index) {
        int hull = hull();
        if (rowboat()) {
            // On the rowboat the helm sits aft at -0.35, and every other seat shares the bench at
            // 1.05.
            return new Vec3(0.0, 0.49, index == 0 ? -0.35 : 1.05);
        }
        if (index == 0) {
            return new Vec3(0.0, 0.74, helmSeatZ(deckHalfLength(hull)));
        }
        int guns = Math.min(8, cannons());
        // Seats 1 to guns - 1 serve the side guns. Seat 0, the helm, serves the bow gun.
        if (index < guns) {
            Vec3 mount = gunMount(hull, index);
            // A gun seat sits halfway between the centre line and its gun, 0.45 aft of it.
            return new Vec3(mount.f_82479_ * 0.5, DECK_TOP, mount.f_82481_ - 0.45);
        }
        // Benches cycle through four places. With 4 guns, seats 4 and 8 both take bench 0. With no
        // guns, seat 1 is bench 0.
        int bench = (index - Math.max(1, guns)) % 4;
        return new Vec3(bench % 2 == 0 ? 0.7 : -0.7, 0.45, 0.35 - bench * 0.9);
    }

    @Override
    public double m_6048_() {
        return DECK_TOP;
    }

    @Override
    protected void m_19956_(Entity passenger, Entity.MoveFunction move) {
        if (!m_20363_(passenger)) return;
        // The seat follows the passenger's boarding order.
        Vec3 at = toWorld(seat(m_20197_().indexOf(passenger)));
        move.m_20372_(passenger, at.f_82479_, at.f_82480_ + passenger.m_6049_(), at.f_82481_);
    }

    /** Off at the seat, standing on the deck. */
    @Override
    public Vec3 m_7688_(LivingEntity passenger) {
        // A passenger not found in the list gets index -1, which is treated as the helm seat.
        int index = Math.max(0, m_20197_().indexOf(passenger));
        Vec3 seat = seat(index);
        return toWorld(new Vec3(seat.f_82479_, DECK_TOP + 0.05, seat.f_82481_));
    }

    /** The gun the rider's seat serves, or -1; the bow gun (0) is served from the helm. */
    public int gunOfSeat(Entity rider) {
        int index = m_20197_().indexOf(rider);
        return index >= 1 && index < Math.min(8, cannons()) ? index : -1;
    }

    // --- guns --------------------------------------------------------------------------------

    /** 0 for the bow gun, then pairs down the sides: odd guns to starboard (1), even to port (-1). */
    public static int gunSide(int gun) {
        if (gun <= 0) return 0;
        return gun % 2 == 1 ? 1 : -1;
    }

    /** Where a gun stands on a hull of this tier, in the ship frame. */
    public static Vec3 gunMount(int hull, int gun) {
        double len = deckHalfLength(hull);
        if (gun <= 0) return new Vec3(0.0, DECK_TOP, len * 0.56);
        int pair = (gun - 1) / 2;
        // Each pair steps 0.28 of the half-length aft. On hull 3, gun 1 stands at x ≈ 1.20, z ≈
        // 1.41.
        return new Vec3(gunSide(gun) * hullHalfWidth(hull) * 0.72, DECK_TOP, len * (0.32 - pair * 0.28));
    }

    /** The horizontal direction a gun points, in the world. */
    public Vec3 gunFacing(int gun) {
        int side = gunSide(gun);
        // The bow gun points ahead. A side gun points to starboard or to port.
        return side == 0 ? ahead() : starboard().m_82490_(side);
    }

    /** The mouth of a gun's barrel, in the world. */
    public Vec3 muzzle(int gun) {
        Vec3 mount = gunMount(hull(), gun);
        int side = gunSide(gun);
        // The muzzle sits 0.45 above the mount and 0.75 outboard, or 0.75 forward for the bow gun.
        return toWorld(new Vec3(mount.f_82479_ + side * 0.75, mount.f_82480_ + 0.45,
                mount.f_82481_ + (side == 0 ? 0.75 : 0.0)));
    }

    /**
     * The gun, reloading or not, that bears best on where {@code look} points; only gun
     * {@code only} when it is 0 or more. -1 when none bears.
     */
    public int gunFor(Vec3 look, int only) {
        int guns = Math.min(8, cannons());
        Vec3 flat = new Vec3(look.f_82479_, 0.0, look.f_82481_);
        // A look almost straight up or down has no horizontal direction, so no gun is chosen.
        if (guns <= 0 || flat.m_82556_() < 1.0E-4) return -1;
        flat = flat.m_82541_();
        int best = -1;
        double bestDot = -2.0;
        for (int gun = 0; gun < guns; gun++) {
            if (only >= 0 && gun != only) continue;
            // A lone gun always bears.
            double dot = guns == 1 ? 1.0 : gunFacing(gun).m_82526_(flat);
            // Outside the arc the gun is skipped. Because the comparison is strict, a tie keeps
            // the lower gun.
            if (dot < GUN_ARC_COS) continue;
            if (dot > bestDot) {
                bestDot = dot;
                best = gun;
            }
        }
        return best;
    }

    // --- geometry by hull tier -------------------------------------------------------------

    private static int tier(int hull) {
        // Every size below is computed from the clamped tier 1 to 10, whatever the hull number.
        return Mth.m_14045_(hull, 1, 10);
    }

    /** Half the deck's length; the boat meshes are authored at tiers 1 to 3 (3.0, 3.7, 4.4). */
    public static double deckHalfLength(int hull) {
        // Tier 1 gives 3.0 and tier 10 gives 9.3.
        return 2.3 + 0.7 * tier(hull);
    }

    public static double hullHalfLength(int hull) {
        return deckHalfLength(hull);
    }

    /** Half the beam; the boat meshes are authored at 1.15, 1.42 and 1.66. */
    public static double hullHalfWidth(int hull) {
        // Tier 1 gives 1.15 and tier 10 gives 3.49.
        return 0.89 + 0.26 * tier(hull);
    }

    public static double deckTop(int hull) {
        return DECK_TOP;
    }

    /** The helm seat lies on the quarterdeck, aft of the wheel. */
    public static double helmSeatZ(double halfLength) {
        // A half-length of 3.0 puts the helm seat at -2.34.
        return -halfLength * 0.78;
    }

    public static double helmZ(int hull) {
        return helmSeatZ(deckHalfLength(hull));
    }

    /** Main mast of the box-built hull; the boat meshes carry 3.3 at tier 2 and 4.4 at tier 3. */
    public static float mastHeight(int hull) {
        // Tier 2 gives 3.3, tier 3 gives 4.4 and tier 10 gives 12.1.
        return 1.1F * tier(hull) + 1.1F;
    }

    /** From tier 4 the hull is drawn with the schooner mesh. */
    public static boolean modelHull(int hull) {
        return hull >= 4;
    }

    /** The schooner mesh is scaled evenly to the hull's beam and length. */
    public static float modelScaleY(int hull) {
        // At tier 4 the y scale is 1.93 / 4.4 ≈ 0.439 and the z scale is 5.1 / 11.7 ≈ 0.436, so
        // the mesh is scaled almost evenly.
        return (float) (hullHalfWidth(hull) / SCHOONER_BEAM);
    }

    public static double modelScaleZ(int hull) {
        return deckHalfLength(hull) / SCHOONER_HALF;
    }

    /** Half the length as drawn, bowsprit included. */
    public static double visualHalfLength(int hull) {
        int t = tier(hull);
        // Tier 1 gives 3.0 + 0.25 = 3.25. Tier 3 gives 4.4 + 1.51 = 5.91.
        return deckHalfLength(t) + (t >= 2 ? 1.15 + 0.12 * t : 0.25);
    }

    /** The highest point drawn: mast top, or the stern lantern on the rowboat. */
    public static float visualTop(int hull) {
        int t = tier(hull);
        if (t < 2) return 1.45F;
        // Tier 3 reaches 4.8. Tier 4 reaches about 21.7 × 0.439 + 0.5 ≈ 10.0.
        return modelHull(t) ? SCHOONER_MAST * modelScaleY(t) + 0.5F : mastHeight(t) + 0.4F;
    }

    /** People aboard, helmsman included: one more than the tier, from two to eight. */
    public static int capacityOf(int hull) {
        // Hull 0 or 1 gives 2 seats, and hull 7 or more gives 8.
        return Mth.m_14045_(hull + 1, 2, 8);
    }

    /** Half-breadth fraction at {@code t} along the hull (bow +1, stern -1). */
    private static double beamAt(double t) {
        // The bow narrows faster than the stern. At t = 0.85 the beam is about 0.30; at t = -0.85
        // it is about 0.66. It never drops below 0.06.
        double taper = t > 0 ? t * t * 0.97 : Math.abs(t * t * t) * 0.55;
        return Mth.m_14008_(1.0 - taper, 0.06, 1.0);
    }

    private Vec3 ahead() {
        float yaw = m_146908_() * 0.017453292F;
        return new Vec3(-Mth.m_14031_(yaw), 0.0, Mth.m_14089_(yaw));
    }

    private Vec3 starboard() {
        float yaw = m_146908_() * 0.017453292F;
        return new Vec3(-Mth.m_14089_(yaw), 0.0, -Mth.m_14031_(yaw));
    }

    /** A point of the ship frame in the world. */
    private Vec3 toWorld(Vec3 local) {
        Vec3 a = ahead();
        Vec3 s = starboard();
        // Local z runs along the heading, x to starboard and y straight up. Heel and trim are not
        // applied.
        return new Vec3(m_20185_() + a.f_82479_ * local.f_82481_ + s.f_82479_ * local.f_82479_,
                m_20186_() + local.f_82480_,
                m_20189_() + a.f_82481_ * local.f_82481_ + s.f_82481_ * local.f_82479_);
    }

    // --- the deck ----------------------------------------------------------------------------

    public boolean isMultipartEntity() {
        return true;
    }

    public PartEntity<?>[] getParts() {
        return deck;
    }

    @Override
    public void m_20234_(int id) {
        // With the ship at id 100, the deck parts take 101 to 107.
        super.m_20234_(id);
        // The parts take the ids right after the ship's; none exist yet while the ship is built.
        if (deck == null) return;
        for (int i = 0; i < deck.length; i++) {
            if (deck[i] != null) deck[i].m_20234_(id + i + 1);
        }
    }

    /** Lays the deck parts along the hull, each as wide as the beam where it lies. */
    private void placeDeck() {
        int hull = hull();
        double len = deckHalfLength(hull);
        double wide = hullHalfWidth(hull);
        for (int i = 0; i < DECK_PARTS; i++) {
            // The parts run from t = -0.85 to 0.85 in steps of about 0.283, short of the bow and
            // stern tips. Each part is at least 0.6 wide.
            double t = -0.85 + 1.7 * i / (DECK_PARTS - 1);
            DeckPart part = deck[i];
            part.resize((float) Math.max(0.6, 2.0 * wide * beamAt(t)), (float) (DECK_TOP + KEEL));
            // A part stands on the keel, so its height of DECK_TOP + KEEL reaches the deck top.
            Vec3 at = toWorld(new Vec3(0.0, -KEEL, t * len));
            part.f_19854_ = part.f_19790_ = part.m_20185_();
            part.f_19855_ = part.f_19791_ = part.m_20186_();
            part.f_19856_ = part.f_19792_ = part.m_20189_();
            part.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
        }
    }

    /** The hull never runs into its own deck. */
    public boolean m_7337_(Entity other) {
        if (other instanceof DeckPart part && part.getParent() == this) return false;
        return other.m_5829_() && !m_20365_(other);
    }

    @Override public boolean m_6087_() { return !m_213877_(); }
    @Override public boolean m_5829_() { return true; }

    // --- ticking -----------------------------------------------------------------------------

    @Override
    public void m_8119_() {
        super.m_8119_();
        // The previous values are kept before this tick changes them, for interpolation between
        // ticks.
        rudderO = rudder();
        heelO = heel;
        trimO = trim;
        rowO = row;
        // Steering and movement run on the server only. Clients see the synced throttle and rudder
        // and the moved position.
        if (!m_9236_().m_5776_()) {
            // Only a ship under sail answers its helm; a moored one stays at its berth.
            LivingEntity helm = sailing() ? m_6688_() : null;
            // A new helmsman takes over with the anchor up.
            if (helm != lastHelm) {
                // The brake is released when a new helmsman takes over, but not when the helm is
                // left.
                if (helm != null) setBrake(false);
                lastHelm = helm;
            }
            steer(helm);
            move();
            if (drifting() && berth != null && !atSea()) {
                // At 20 ticks a second, a harbour ship moors after 30 unmanned seconds, and never
                // within 20 seconds of being shelled.
                if (++unmanned > DRIFT_MOOR && m_9236_().m_46467_() - lastShelled > SHELL_HOLD) moorNow();
            } else {
                unmanned = 0;
            }
        }

        // Speed is measured on both sides from the real change of position.
        double dx = m_20185_() - lastX;
        double dz = m_20189_() - lastZ;
        float turned = Mth.m_14177_(m_146908_() - lastYaw);
        // A first tick or a jump of more than three blocks is a placement, not way made.
        boolean jumped = !measured || dx * dx + dz * dz > 9.0;
        // Speed is half the old value plus half the distance moved. For example, 0.2 and a move of
        // 0.3 give 0.25.
        speed = jumped ? 0.0 : speed * 0.5 + Math.sqrt(dx * dx + dz * dz) * 0.5;

        // The deck follows the hull every tick on both sides, after any move.
        placeDeck();
        if (!jumped) {
            if (turned != 0.0F) {
                // Riders turn with the hull, so the helmsman keeps facing the same way relative to
                // the deck.
                for (Entity rider : m_20197_()) rider.m_146922_(rider.m_146908_() + turned);
            }
            if (m_9236_().m_5776_() && (dx != 0.0 || dz != 0.0 || turned != 0.0F)) {
                final float turn = turned;
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ShipDeckClient.carry(this, deck, dx, dz, turn));
            }
        }
        lastX = m_20185_();
        lastZ = m_20189_();
        lastYaw = m_146908_();
        measured = true;

        animate();
    }

    /**
     * The helmsman's keys: forward raises the throttle, back lowers it into reverse, a side
     * puts the rudder over. Without a helmsman both ease back to rest.
     */
    private void steer(LivingEntity helm) {
        float throttle = throttle();
        float rudder = rudder();
        if (wrecked()) {
            throttle = 0.0F;
            rudder = 0.0F;
        } else if (helm == null) {
            // An unmanned throttle eases by 0.01 a tick, so full ahead falls to stop in 100 ticks.
            throttle = approach(throttle, 0.0F, 0.01F);
            rudder = approach(rudder, 0.0F, RUDDER_RETURN);
        } else {
            float forward = helm.f_20902_;
            float side = helm.f_20900_;
            // Holding forward takes 40 ticks to go from stop to full.
            if (forward > 0.0F) throttle += THROTTLE_STEP;
            else if (forward < 0.0F) throttle -= THROTTLE_STEP;
            throttle = Mth.m_14036_(throttle, -REVERSE, 1.0F);
            // The strafe input is positive to the left, the rudder positive to starboard.
            rudder = side != 0.0F ? approach(rudder, -Math.signum(side), RUDDER_STEP)
                    : approach(rudder, 0.0F, RUDDER_RETURN);
        }
        // Both values are written every tick, even on a wreck held at 0.
        f_19804_.m_135381_(THROTTLE, throttle);
        f_19804_.m_135381_(RUDDER, rudder);
    }

    private static float approach(float value, float target, float step) {
        // The value steps toward the target and never overshoots it.
        return value < target ? Math.min(target, value + step) : Math.max(target, value - step);
    }

    /**
     * Turns with the rudder (harder with way on), drives along the heading from the throttle
     * and the wind, lets sideways drift die away and floats the hull at the waterline.
     */
    private void move() {
        double top = topSpeed();
        Vec3 v = m_20184_();
        Vec3 fwd = ahead();
        // This is the velocity component along the heading, negative when going astern.
        double along = v.f_82479_ * fwd.f_82479_ + v.f_82481_ * fwd.f_82481_;
        // Way is the share of top speed, clamped between 0 and 1.
        double way = Mth.m_14008_(Math.abs(along) / top, 0.0, 1.0);

        if (!wrecked()) {
            // Degrees per tick at full rudder with full way on: the bigger the hull, the slower.
            float rate = rowboat() ? 3.0F : Math.max(1.0F, 2.4F - 0.14F * hull());
            // With no way on the hull still turns at 30% of the rate.
            m_146922_(m_146908_() + rudder() * rate * (float) (0.3 + 0.7 * way));
        }
        // Sideways drift comes from the heading before the turn and keeps 80% each tick.
        Vec3 side = new Vec3(v.f_82479_ - fwd.f_82479_ * along, 0.0, v.f_82481_ - fwd.f_82481_ * along).m_82490_(0.8);
        // The heading is read again so the drive follows the turn just made.
        fwd = ahead();

        float throttle = throttle();
        // Wind only counts for sails going forward. Oars and reverse ignore it.
        double drive = rowboat() || throttle < 0.0F ? 1.0 : Wind.sailFactor(m_9236_(), m_146908_());
        // Reverse gets 60% power. A throttle of -0.35 on a 0.30 top speed wants -0.063.
        double wanted = wrecked() ? 0.0 : throttle * top * drive * (throttle < 0.0F ? 0.6 : 1.0);
        // The anchor cancels forward drive only. A reverse wanted way still applies, though the
        // braking below damps it.
        if (anchored() && wanted > 0.0) wanted = 0.0;
        // Each tick closes 4% of the gap between the current way and the wanted way.
        along += (wanted - along) * ACCEL;
        // With the brake on, 82% of the way is kept each tick.
        if (anchored()) along *= BRAKING;

        Vec3 next = new Vec3(fwd.f_82479_ * along + side.f_82479_, buoyancy(v.f_82480_),
                fwd.f_82481_ * along + side.f_82481_);
        m_20256_(next);
        m_6478_(MoverType.SELF, next);
    }

    /** Rise or sink towards the waterline; with no water under the keel, fall. */
    private double buoyancy(double vy) {
        Integer surface = waterSurface();
        // With no water under the keel the hull falls, gaining 0.04 a tick up to 0.6.
        if (surface == null) return Math.max(-0.6, vy - 0.04);
        // The hull closes 20% of the gap to the waterline each tick, by no more than 0.1.
        return Mth.m_14008_((LocationManager.waterline(surface) - m_20186_()) * 0.2, -0.1, 0.1);
    }

    /** The y of the top water block in the hull's column around its keel, or null. */
    private Integer waterSurface() {
        int base = Mth.m_14107_(m_20186_());
        // Four blocks are checked, from one above the hull's block down to two below. The highest
        // water block wins.
        for (int y = base + 1; y >= base - 2; y--) {
            BlockPos at = BlockPos.m_274561_(m_20185_(), y, m_20189_());
            if (m_9236_().m_6425_(at).m_205070_(FluidTags.f_13131_)) return y;
        }
        return null;
    }

    /** Heel into the turn and the wind, trim with the change of way, and the oar stroke. */
    private void animate() {
        float way = (float) Mth.m_14008_(speed / topSpeed(), 0.0, 1.0);
        // Wind heels the ship only under forward throttle, and never the rowboat.
        float wind = rowboat() ? 0.0F : Math.max(0.0F, throttle()) * Wind.strength(m_9236_()) * 2.5F;
        // Heel eases 8% a tick toward its target. A starboard rudder at full way adds -6.
        heel += (-rudder() * way * 6.0F + wind - heel) * 0.08F;
        trim += ((throttle() * way * 1.5F) - trim) * 0.1F;
        // The oar stroke advances only outside the same ±0.05 deadband that sail() treats as stop.
        if (Math.abs(throttle()) > 0.05F) row += 0.22F + Math.abs(throttle()) * 0.18F;
    }

    public float heel(float partial) {
        return Mth.m_14179_(partial, heelO, heel);
    }

    public float trim(float partial) {
        return Mth.m_14179_(partial, trimO, trim);
    }

    /** The wheel's turn in degrees, following the rudder. */
    public float wheel(float partial) {
        // Full rudder turns the wheel 150 degrees.
        return Mth.m_14179_(partial, rudderO, rudder()) * 150.0F;
    }

    /** The oar stroke's phase in radians. */
    public static float rowPhase(ShipEntity ship, float partial) {
        return Mth.m_14179_(partial, ship.rowO, ship.row);
    }

    // --- saving ------------------------------------------------------------------------------

    @Override
    protected void m_7380_(CompoundTag tag) {
        UUID owner = owner();
        if (owner != null) tag.m_128362_("Owner", owner);
        tag.m_128405_("Hull", hull());
        tag.m_128405_("Rigging", rigging());
        tag.m_128405_("Cannons", cannons());
        tag.m_128405_("Condition", condition());
        tag.m_128379_("Sailing", sailing());
        tag.m_128379_("Wrecked", wrecked());
        tag.m_128379_("AtSea", atSea());
        tag.m_128379_("Clan", clan());
        tag.m_128379_("Brake", anchored());
        // The rudder is not saved, so a reloaded ship starts with the rudder centred.
        tag.m_128350_("Throttle", throttle());
        if (dock != null) tag.m_128359_("Dock", dock.toString());
        if (berth != null) {
            tag.m_128347_("BerthX", berth.f_82479_);
            tag.m_128347_("BerthY", berth.f_82480_);
            tag.m_128347_("BerthZ", berth.f_82481_);
            tag.m_128350_("BerthYaw", berthYaw);
        }
        tag.m_128356_("Born", born);
        tag.m_128405_("Crew", crew);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        setOwner(tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null);
        if (tag.m_128441_("Hull")) f_19804_.m_135381_(HULL, tag.m_128451_("Hull"));
        if (tag.m_128441_("Rigging")) f_19804_.m_135381_(RIGGING, tag.m_128451_("Rigging"));
        // Missing values load as 0, which gives no guns, no crew and a berth yaw of 0.
        setCannons(tag.m_128451_("Cannons"));
        // A missing condition loads as a whole hull.
        setCondition(tag.m_128441_("Condition") ? tag.m_128451_("Condition") : 100);
        setFlag(SAILING, tag.m_128471_("Sailing"));
        setFlag(WRECKED, tag.m_128471_("Wrecked"));
        setFlag(AT_SEA, tag.m_128471_("AtSea"));
        setFlag(CLAN, tag.m_128471_("Clan"));
        setFlag(BRAKE, tag.m_128471_("Brake"));
        // The throttle is clamped on load, just as it is while steering.
        f_19804_.m_135381_(THROTTLE, Mth.m_14036_(tag.m_128457_("Throttle"), -REVERSE, 1.0F));
        dock = tag.m_128441_("Dock") ? ResourceLocation.m_135820_(tag.m_128461_("Dock")) : null;
        berth = tag.m_128441_("BerthX")
                ? new Vec3(tag.m_128459_("BerthX"), tag.m_128459_("BerthY"), tag.m_128459_("BerthZ")) : null;
        berthYaw = tag.m_128457_("BerthYaw");
        if (tag.m_128441_("Born")) born = tag.m_128454_("Born");
        crew = tag.m_128451_("Crew");
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
