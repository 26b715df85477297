/*
 * Runs one cast on the server as a phase machine: each call to tick first checks line tension,
 * then hands control to the handler for the current phase, which moves the session from CASTING
 * through WAITING, APPROACH, BITE and REELING to FINISHED. onLanded sets the bite wait as a
 * product of many factors, and tickWaiting counts it down and then rolls the catch, letting a
 * roaming shark, the home pond or a forced catch replace the normal roll. beginReeling checks the
 * line against the fish's strain and then builds a Fight and a Minigame, which tickReeling,
 * onMarkHit and onAim drive until succeed or fail ends the session. Input reaches the session only
 * through setHolding, whose press edge lasts until the end of the next tick. Every ending path
 * sets FINISHED first, clears the line, sends a finished state to the client and retracts the
 * bobber.
 */
package com.velvarix.fishing;

import com.velvarix.FCConfig;
import com.velvarix.Units;
import com.velvarix.altar.AltarUpgrade;
import com.velvarix.battlepass.Pass;
import com.velvarix.battlepass.Perks;
import com.velvarix.block.FishingSeatBlock;
import com.velvarix.capability.FCCapabilities;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.cosmetic.PetType;
import com.velvarix.economy.BoostType;
import com.velvarix.economy.Boosts;
import com.velvarix.economy.RodBarter;
import com.velvarix.entity.FishingBobberEntity;
import com.velvarix.entity.ShipEntity;
import com.velvarix.feed.FeedKind;
import com.velvarix.fish.Category;
import com.velvarix.fish.FishGrade;
import com.velvarix.fish.FishRoller;
import com.velvarix.fish.FishSpecies;
import com.velvarix.fish.FishStack;
import com.velvarix.fish.Mutation;
import com.velvarix.fish.Rarity;
import com.velvarix.fish.Trophies;
import com.velvarix.fishing.minigame.Fight;
import com.velvarix.fishing.minigame.Minigame;
import com.velvarix.fishing.minigame.MinigameType;
import com.velvarix.island.HomePond;
import com.velvarix.island.IslandDecor;
import com.velvarix.item.FishingRodItem;
import com.velvarix.item.RodTier;
import com.velvarix.location.FishingLocation;
import com.velvarix.location.HarbourEvent;
import com.velvarix.location.Shards;
import com.velvarix.location.ZoneStyle;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.s2c.S2CCatchResult;
import com.velvarix.net.s2c.S2CFishingState;
import com.velvarix.progression.ContractTracker;
import com.velvarix.progression.Experience;
import com.velvarix.progression.GoalTracker;
import com.velvarix.progression.Mastery;
import com.velvarix.progression.Rating;
import com.velvarix.progression.ServerRecord;
import com.velvarix.progression.Tournament;
import com.velvarix.registry.FCEnchantments;
import com.velvarix.registry.FCItems;
import com.velvarix.saga.Charter;
import com.velvarix.saga.IsleTasks;
import com.velvarix.saga.TideRepel;
import com.velvarix.saga.WreckSite;
import com.velvarix.sea.OpenSea;
import com.velvarix.sea.Roamers;
import com.velvarix.sea.SeaIslands;
import com.velvarix.sea.SeaTasks;
import com.velvarix.server.db.Database;
import com.velvarix.server.db.Leaderboard;
import com.velvarix.server.db.Stats;
import com.velvarix.ship.CaptainPath;
import com.velvarix.skills.Skills;
import com.velvarix.social.ClanVoyage;
import com.velvarix.social.Coop;
import com.velvarix.social.Crew;
import com.velvarix.social.Shoal;
import com.velvarix.social.Together;
import com.velvarix.sound.FCSounds;
import com.velvarix.tackle.BaitType;
import com.velvarix.tackle.Rig;
import com.velvarix.tackle.RodStats;
import com.velvarix.weather.Season;
import com.velvarix.weather.WeatherManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side state of one cast, from the bobber landing to the catch landed (or the line lost).
 *
 * <p>A bite that isn't struck within the grace window gets away.
 */
public class FishingSession {

    /**
     * Phases only move forward; tick's switch does nothing in FINISHED, so a finished session
     * stays inert. fromStand jumps straight from CASTING to REELING, and a zero approach length
     * skips APPROACH.
     */
    public enum Phase { CASTING, WAITING, APPROACH, BITE, REELING, FINISHED }

    /**
     * While mixed minigames are enabled and the player has fewer than this many total catches,
     * every fight uses the TRACK minigame.
     */
    private static final int FIRST_TRACK_CATCHES = 3;

    private final ServerPlayer player;
    private final RodStats rod;
    private final InteractionHand hand;
    private final FishingBobberEntity bobber;
    /**
     * May be null. Then the normal roll is null and the cast fails with "nothing here" unless a
     * shark, the pond or a forced catch supplies a fish, and every location-based bonus counts as
     * zero.
     */
    private final FishingLocation location;
    /**
     * Taken from the player once, at construction; every random draw in this session uses it.
     */
    private final RandomSource random;

    private Phase phase = Phase.CASTING;
    /**
     * Ticks since construction. tick increments it before anything else, and it gates the 100-tick
     * cast timeout, the 12-tick press guard, the 30-tick retrieve rule and the particle cadences.
     */
    private int age;
    /**
     * Set in onLanded and counted down in tickWaiting; the retrieve can take two extra per tick or
     * add one back, and trolling takes one extra every third tick.
     */
    private int biteTimer;
    /**
     * Reloaded from config in beginBite and counted down only on ticks in BITE when no strike
     * happens.
     */
    private int graceTimer;
    private boolean holding;
    /**
     * Set by setHolding on a released-to-held change and cleared at the end of every tick, so one
     * press is seen by exactly one phase handler.
     */
    private boolean pressEdge;

    /**
     * Non-null only while in APPROACH: beginApproach creates it and beginBite drops it.
     */
    private Approach approach;
    /**
     * Ticked from landing until the session ends; a true result from its tick snaps the line.
     * Every ending path clears it for the player.
     */
    private final LineTension line = new LineTension();
    /**
     * Counts nibbles during the wait; at most three happen per cast.
     */
    private int teases;
    /** Inventory slot that was selected when the cast began. */
    private final int lockedSlot;
    /**
     * Null until the wait runs out, except with fromStand, which receives it ready-made. succeed
     * can replace it with a copy whose quality reflects the fight's grade.
     */
    private FishRoller.Roll roll;
    /**
     * Both are created together near the end of beginReeling, so they stay null if the
     * line-strength test fails first.
     */
    private Fight fight;
    private Minigame minigame;
    /**
     * Set from the rig at roll time, before beginReeling consumes the bait, or from the stand
     * rod's bait.
     */
    private BaitType usedBait = BaitType.NONE;
    /**
     * Zero for stand sessions. At a quality of 1 it shortens the bite wait by 25% and adds 0.05
     * luck.
     */
    private final float castQuality;
    /** A rod braced in a tackle stand: we start at the bite and we don't wear it down. */
    private boolean stand;

    /** A stand rod: the stand already rolled the fish. We just fight. */
    public static FishingSession fromStand(ServerPlayer player, RodStats rod, FishingBobberEntity bobber,
                                           FishingLocation location, FishRoller.Roll roll) {
        // Cast quality is zero and the hand is always the main hand. stand must be set before
        // beginReeling so that no bait is consumed and the rod takes no wear or damage later.
        FishingSession session = new FishingSession(player, rod, InteractionHand.MAIN_HAND, bobber, location, 0f);
        session.stand = true;
        session.roll = roll;
        session.usedBait = rod.bait();
        bobber.setHint(roll.species().rarity());
        bobber.setBiting(true);
        // Skips onLanded, the roll and the bite entirely. If the line-strength test fails here,
        // the caller gets back a session that is already FINISHED.
        session.beginReeling();
        return session;
    }

    public FishingSession(ServerPlayer player, RodStats rod, InteractionHand hand,
                          FishingBobberEntity bobber, FishingLocation location, float castQuality) {
        this.player = player;
        this.rod = rod;
        this.hand = hand;
        this.bobber = bobber;
        this.location = location;
        this.castQuality = castQuality;
        this.random = player.m_217043_();
        // Remember which slot the rod sits in.
        this.lockedSlot = player.m_150109_().f_35977_;
    }

    public Phase phase() { return phase; }
    public FishingBobberEntity bobber() { return bobber; }
    public InteractionHand hand() { return hand; }
    public int lockedSlot() { return lockedSlot; }
    public float lineLoad() { return line.load(); }
    public int age() { return age; }

    /** Held state of the input; presses are edge-detected from the previous value. */
    public void setHolding(boolean value) {
        // Only a change from released to held sets the edge: true after false sets it, true after
        // true does not. Releasing never clears it; only tick does.
        if (value && !holding) pressEdge = true;
        holding = value;
    }

    /** The bobber landed in the water: start the wait for a bite. */
    public void onLanded() {
        // A landing that arrives after the session has moved past CASTING, including after a
        // timeout, changes nothing.
        if (phase != Phase.CASTING) return;
        phase = Phase.WAITING;
        if (bobber.m_9236_() instanceof ServerLevel level) {
            level.m_6263_(null, bobber.m_20185_(), bobber.m_20186_(), bobber.m_20189_(),
                    FCSounds.PLOP, SoundSource.NEUTRAL, 0.8f, 0.9f + random.m_188501_() * 0.2f);
        }
        // Every factor below scales the wait before a bite.
        PlayerProgress progressData = FCCapabilities.get(player);
        // The altar's quick-bite bonus for this water, or 0 with no location, giving a neutral
        // altar factor of 1.
        float quickBite = location == null ? 0f
                : progressData.altarBonus(location.id(), AltarUpgrade.QUICK_BITE);
        // Each rod rank above 1 takes 5.5% off the wait: a rank-5 rod gives 1 - 4 × 0.055 = 0.78.
        float rodFactor = 1f - Mth.m_14036_((rod.tier().rank() - 1) * 0.055f, 0f, 0.4f);
        float altarFactor = Mth.m_14036_(1f - quickBite, 0.25f, 1f);
        float baitFactor = rod.biteFactor();
        // Groundbait and bait compound rather than overwrite.
        float swimFactor = Groundbait.biteFactor(swim());
        // A bite-speed boost of 0.2 gives a factor of 0.8; the pet factor below works the same
        // way.
        float boostFactor = 1f - Boosts.bonus(player, BoostType.BITE_SPEED);
        float petFactor = 1f - progressData.petBonus(PetType.Bonus.BITE);
        float crewFactor = Crew.biteFactor(Crew.size(player))
                * (1f - Coop.biteBonus(player));
        // A chum line going = everyone in this water bites better.
        float shoalFactor = Shoal.running(location) ? 0.55f : 1f;
        float weatherFactor = WeatherManager.forPlayer(player).biteFactor();
        float seasonFactor = Season.of(player.m_9236_()).waitFactor()
                * Season.hourFactor(player.m_9236_(), rod.bait())
                * rod.bait().conditionFactor(player.m_9236_());
        float seatFactor = FishingSeatBlock.seated(player) ? 0.92f : 1f;
        // A cast quality of 0.4 gives 1 - 0.1 = 0.9.
        float castFactor = 1f - castQuality * 0.25f;
        // Fishing from a ship speeds the bite, more so at anchor.
        float boatFactor = player.m_20202_() instanceof ShipEntity boat
                ? (boat.anchored() ? 0.80f : 0.92f) : 1f;
        // The three bite bonuses are added together and taken off 1 once, so they stack additively
        // rather than multiplying.
        float decorFactor = 1f - IslandDecor.bonus(player, IslandDecor.Bonus.BITE)
                - SeaIslands.bonus(player, IslandDecor.Bonus.BITE)
                - Skills.bonus(player, IslandDecor.Bonus.BITE);
        int min = FCConfig.COMMON.minBiteTicks.get();
        int max = FCConfig.COMMON.maxBiteTicks.get();
        // The base is drawn from [min, max). The Math.max keeps the bound at least 1, so min equal
        // to max gives exactly min instead of an error from a zero bound.
        int base = min + random.m_188503_(Math.max(1, max - min));
        // All factors multiply, then the result is floored at 10 ticks. For example, a base of 400
        // with a rank-3 rod (0.89) and a seat (0.92), all else 1, gives 327.5, which rounds to
        // 328.
        biteTimer = Math.max(10, Math.round(base * rodFactor * altarFactor * baitFactor
                * swimFactor * boostFactor * petFactor * crewFactor * shoalFactor
                * weatherFactor * seasonFactor * seatFactor * castFactor
                * boatFactor * decorFactor));
        // A pending forced catch shortens the wait.
        if (ForcedCatch.pending(player)) biteTimer = Math.min(biteTimer, 50 + random.m_188503_(30));
    }

    /** Luck potion bonus: 0.04 per level, capped at 0.12. */
    private float potionLuck() {
        MobEffectInstance effect = player.m_21124_(MobEffects.f_19621_);
        return effect == null ? 0f : Math.min(0.12f, (effect.m_19564_() + 1) * 0.04f);
    }

    /** The groundbait spot at the bobber, if any. Null off-server. */
    private Groundbait.Spot swim() {
        if (bobber.m_9236_() instanceof ServerLevel level) {
            return Groundbait.get(level).at(level, bobber.m_20183_());
        }
        return null;
    }

    public void tick() {
        age++;
        // Only between landing and the end of the session. A snap fails with rod damage and
        // returns before the phase handler runs.
        if (phase != Phase.CASTING && phase != Phase.FINISHED && bobber.m_6084_()) {
            if (line.tick(player, bobber)) {
                fail("message.velvarix.line_walked", true);
                player.m_9236_().m_5594_(null, player.m_20183_(), FCSounds.SNAP,
                        SoundSource.PLAYERS, 0.8f, 0.9f);
                return;
            }
        }
        switch (phase) {
            // A bobber that has not landed within 100 ticks ends the cast, with no rod damage.
            case CASTING -> { if (age > 100) fail("message.velvarix.cast_lost", false); }
            case WAITING -> tickWaiting();
            case APPROACH -> tickApproach();
            case BITE -> tickBite();
            case REELING -> tickReeling();
            default -> {}
        }
        // Cleared after the handler, so a press from setHolding between ticks is seen exactly
        // once.
        pressEdge = false;
        // BITE and REELING send state every tick; CASTING, WAITING and APPROACH send every fifth
        // tick; a finished session sends nothing here because succeed, fail and abort send their
        // own finished packet.
        boolean fighting = phase == Phase.BITE || phase == Phase.REELING;
        boolean quiet = phase == Phase.WAITING || phase == Phase.APPROACH || phase == Phase.CASTING;
        // Every tick of the fight; quieter phases only need to keep the HUD alive.
        if (fighting || (quiet && age % 5 == 0)) {
            // Before a fight there is no minigame, so CIRCLES and a 24-slot array of zeros fill
            // those fields.
            FCNetwork.toPlayer(player, S2CFishingState.active(
                    phase,
                    minigame == null ? MinigameType.CIRCLES : minigame.type(),
                    // Before a fight, a spinning rod reports its retrieve instead.
                    fight == null ? (phase == Phase.WAITING && spinning() ? retrieveFraction : 0f)
                            : fight.progress(),
                    fight == null ? (phase == Phase.WAITING && spinning() ? retrieved() : 0f)
                            : fight.tension(),
                    fight == null ? new float[24] : fight.channels(),
                    roll == null ? Rarity.COMMON : roll.species().rarity(),
                    // Species and weight stay hidden until the fish is on the line.
                    roll != null && fighting ? roll.species().id() : null,
                    roll != null && fighting ? roll.weight() : 0f,
                    line.load(),
                    approach == null ? 0f : approach.progress()));
        }
    }

    /** Trolling distance behind the ship, set once when the wake starts. */
    private double trollDistance = -1;
    /**
     * Makes sure the trolling message is shown only once per session.
     */
    private boolean trollTold;

    /**
     * Trolling: a spinning rod behind a ship moving at a moderate speed. The bobber is towed
     * behind the stern and the wait ticks down faster.
     */
    private boolean trolling() {
        // Trolling requires riding a ShipEntity with a SPINNING-style rod at a speed from 0.04 to
        // 0.3 inclusive; outside that band the bobber is left alone for the tick.
        if (!(player.m_20202_() instanceof ShipEntity ship)) return false;
        if (rod.tier().style() != RodTier.Style.SPINNING) return false;
        double speed = ship.speed();
        if (speed < 0.04 || speed > 0.3) return false;
        // The distance is fixed on the first qualifying tick, from the bobber's distance to the
        // ship with bounds 6 and 20, and kept for the rest of the session even if trolling stops
        // and restarts.
        if (trollDistance < 0) {
            trollDistance = Mth.m_14008_(bobber.m_20270_(ship), 6.0, 20.0);
        }
        // 0.017453292 is π/180, so the yaw goes from degrees to radians before the target point
        // behind the ship is computed.
        float yaw = ship.m_146908_() * 0.017453292f;
        double bx = ship.m_20185_() + Mth.m_14031_(yaw) * trollDistance;
        double bz = ship.m_20189_() - Mth.m_14089_(yaw) * trollDistance;
        // Drift, don't snap: the bobber has to read as being towed.
        double nx = bobber.m_20185_() + (bx - bobber.m_20185_()) * 0.15;
        double nz = bobber.m_20189_() + (bz - bobber.m_20189_()) * 0.15;
        // The move is applied only when the check at the point 0.2 below the new position passes;
        // otherwise the bobber stays put this tick and the next call tries again.
        if (!bobber.m_9236_().m_6425_(BlockPos.m_274561_(nx, bobber.m_20186_() - 0.2, nz))
                .m_76178_()) {
            bobber.m_6034_(nx, bobber.m_20186_(), nz);
        }
        if (!trollTold) {
            trollTold = true;
            player.m_5661_(Component
                    .m_237115_("message.velvarix.trolling").m_130940_(ChatFormatting.AQUA), true);
        }
        return true;
    }

    /**
     * The retrieve: which of the last ticks had the input held, and how far in the bobber
     * has come since the cast.
     */
    private final boolean[] retrieveLog = new boolean[40];
    /**
     * Grows without bound and is used only modulo the window size.
     */
    private int retrieveAt;
    private float retrieveFraction;
    /**
     * -1 until the first retrieve call records the starting distance; retrieved reports 0 until
     * then.
     */
    private double retrieveStart = -1;
    /**
     * Lets the first early press during APPROACH only warn; the second one ends the cast.
     */
    private boolean earlyWarned;

    /** Where the difficulty curve stops being linear and eases toward its ceiling. */
    private static final float DIFFICULTY_KNEE = 0.55f;

    /**
     * The fish's breaking load may reach twice the rod's line strength before the line is judged
     * too weak.
     */
    private static final float LINE_LIMIT = 2f;

    /**
     * Together with the ceiling, maps raw species difficulty into the 0.25..1 band used by
     * beginReeling.
     */
    private static final float DIFFICULTY_FLOOR = 0.25f;

    private static final float DIFFICULTY_CEIL = 1.0f;

    /**
     * Not true on a ship, so a spinning rod aboard a ship never retrieves in tickWaiting and
     * trolls instead.
     */
    public boolean spinning() {
        return rod.tier().style() == RodTier.Style.SPINNING && !(player.m_20202_() instanceof ShipEntity);
    }

    public float retrieveFraction() { return retrieveFraction; }

    /**
     * Fraction of the starting horizontal distance closed so far: a start of 10 with the bobber
     * now 4 away gives 0.6.
     */
    public float retrieved() {
        double d = Math.sqrt(horizontal(bobber.m_20182_().m_82546_(player.m_20182_())));
        return retrieveStart <= 0 ? 0f : (float) Mth.m_14008_(1 - d / retrieveStart, 0.0, 1.0);
    }

    /**
     * Squared length in X and Z only; callers take the square root, and height differences are
     * ignored.
     */
    private static double horizontal(Vec3 v) {
        return v.f_82479_ * v.f_82479_ + v.f_82481_ * v.f_82481_;
    }

    /**
     * Must match the length of retrieveLog, since the write index and the held fraction both use
     * it.
     */
    private static final int RETRIEVE_WINDOW = 40;

    /**
     * Retrieving: a spinning rod reels the bobber in while the input is held. A steady,
     * half-held retrieve shortens the wait, cranking almost nonstop lengthens it, and
     * reeling the bobber all the way in ends the cast without a catch.
     * Returns false when the retrieve ended the session.
     */
    private boolean retrieve() {
        // Records this tick's held state over the oldest entry. For example, 20 held ticks among
        // the last 40 give a fraction of 0.5.
        retrieveLog[retrieveAt++ % RETRIEVE_WINDOW] = holding;
        int on = 0;
        for (boolean b : retrieveLog) if (b) on++;
        retrieveFraction = on / (float) RETRIEVE_WINDOW;
        double d = Math.sqrt(horizontal(bobber.m_20182_().m_82546_(player.m_20182_())));
        // The starting distance is taken on the first call and never set below 4, which keeps the
        // retrieved fraction from jumping on a short cast.
        if (retrieveStart < 0) retrieveStart = Math.max(4, d);
        if (holding) {
            // Reeled all the way in: the cast is over.
            if (d < 2.6) {
                fail("message.velvarix.spin_retrieved", false);
                return false;
            }
            // Back along the line to the player, swifter on a better rod.
            double step = 0.09 + rod.tier().rank() * 0.004;
            Vec3 to = player.m_20182_().m_82546_(bobber.m_20182_());
            double nx = bobber.m_20185_() + to.f_82479_ / d * step;
            double nz = bobber.m_20189_() + to.f_82481_ / d * step;
            if (!bobber.m_9236_().m_6425_(BlockPos.m_274561_(nx, bobber.m_20186_() - 0.2, nz)).m_76178_()) {
                bobber.m_6034_(nx, bobber.m_20186_(), nz);
            }
            if (age % 4 == 0) {
                ((ServerLevel) bobber.m_9236_()).m_8767_(ParticleTypes.f_123795_,
                        bobber.m_20185_(), bobber.m_20186_() - 0.1, bobber.m_20189_(), 2, 0.1, 0, 0.1, 0);
            }
        }
        // From tick 31 on, a held fraction from 0.3 to 0.7 removes two extra ticks, making three
        // per tick with the normal countdown. Above 0.85 one tick is added back, which cancels the
        // countdown and stalls the wait.
        if (age > 30) {
            if (retrieveFraction >= 0.3f && retrieveFraction <= 0.7f) biteTimer -= 2;
            else if (retrieveFraction > 0.85f) biteTimer++;
        }
        return true;
    }

    private void tickWaiting() {
        if (spinning()) {
            // On a spinning rod a plain press only drives the retrieve; cancelling needs the press
            // together with the player condition checked here, and only after tick 12.
            if (pressEdge && player.m_6144_() && age > 12) {
                fail(null, false);
                return;
            }
            if (!retrieve()) return;
        } else if (pressEdge && age > 12) {
            fail(null, false); // reeling in the empty line: no penalty, just no catch
            return;
        }
        // Ambient particles around the bobber.
        if (age % 12 == 0) {
            ServerLevel level = (ServerLevel) bobber.m_9236_();
            level.m_8767_(ParticleTypes.f_123816_,
                    bobber.m_20185_(), bobber.m_20186_() + 0.05, bobber.m_20189_(), 2, 0.15, 0, 0.15, 0);
        }
        // Nibbles: a few tugs before the real bite, so the bobber isn't silent until it is.
        if (teases < 3 && biteTimer > 40 && random.m_188503_(200) == 0) {
            teases++;
            bobber.nibble();
            ServerLevel level = (ServerLevel) bobber.m_9236_();
            level.m_6263_(null, bobber.m_20185_(), bobber.m_20186_(), bobber.m_20189_(),
                    FCSounds.NIBBLE, SoundSource.NEUTRAL, 0.55f, 0.9f + random.m_188501_() * 0.25f);
            level.m_8767_(ParticleTypes.f_123769_,
                    bobber.m_20185_(), bobber.m_20186_() + 0.05, bobber.m_20189_(), 4, 0.12, 0, 0.12, 0.02);
        }
        // One extra tick off every third tick: four per three ticks, so trolling shortens the
        // remaining wait to about three quarters.
        if (trolling() && age % 3 == 0) biteTimer--;
        if (--biteTimer > 0) return;
        // The wait is over: roll the catch.
        PlayerProgress progressData = FCCapabilities.get(player);
        Groundbait.Spot spot = swim();
        // A rod fished in its home water rolls luckier, bigger and more valuable fish.
        ItemStack inHand = player.m_21120_(hand);
        // homeScale stays 0 away from the rod's home water, so the three home terms below add
        // nothing there.
        boolean home = RodBarter.atHome(inHand, location);
        float homeScale = home ? Charter.homeMultiplier(inHand) : 0f;
        int crew = Crew.size(player);
        // The three arguments are luck, size bias and value bonus, each a plain sum of its
        // sources.
        FishRoller.Modifiers mods = FishRoller.Modifiers.ofRod(rod,
                Groundbait.luck(spot) + Boosts.bonus(player, BoostType.LUCK)
                        + Crew.luckBonus(crew)
                        // A party sharing a place share its luck too.
                        + Coop.luckBonus(player)
                        + (Shoal.running(location) ? 0.11f : 0)
                        + WeatherManager.forPlayer(player).luckBonus() + potionLuck()
                        + castQuality * 0.05f
                        + IslandDecor.bonus(player, IslandDecor.Bonus.LUCK)
                        + SeaIslands.bonus(player, IslandDecor.Bonus.LUCK)
                        + Skills.bonus(player, IslandDecor.Bonus.LUCK)
                        + 0.12f * homeScale,
                Groundbait.sizeBias(spot) + 0.10f * homeScale + Perks.size(player),
                Boosts.bonus(player, BoostType.VALUE)
                        + IslandDecor.bonus(player, IslandDecor.Bonus.VALUE)
                        + SeaIslands.bonus(player, IslandDecor.Bonus.VALUE)
                        + Skills.bonus(player, IslandDecor.Bonus.VALUE)
                        + ClanVoyage.valueBonus(player)
                        + Crew.valueBonus(crew)
                        + Coop.valueBonus(player)
                        + CaptainPath.valueBonus(progressData.ship().hull())
                        + OpenSea.farValueBonus(player)
                        + Together.valueBonus(player)
                        + (Shoal.running(location) ? 0.15f : 0));
        // Later rolls take precedence: a forced catch beats a shark, a shark beats the pond and
        // the pond beats the normal roll. The pond is tried only when no shark was hooked.
        this.roll = location == null ? null
                : FishRoller.roll(location, progressData, mods, Category::takesRod, random,
                        WeatherManager.forPlayer(player), Season.of(player.m_9236_()));
        // A roaming shark may take the hook instead.
        FishRoller.Roll shark = Roamers.tryHook(player, bobber.m_20182_(),
                progressData, location);
        if (shark != null) this.roll = shark;
        // Otherwise the home pond may hook one of its own fish.
        if (shark == null) {
            FishRoller.Roll pond = HomePond.maybeHook(player,
                    bobber.m_20183_(), progressData, location);
            if (pond != null) this.roll = pond;
        }
        // A fish someone wants on the table outranks whatever the water offered.
        FishRoller.Roll forced = ForcedCatch.take(player, progressData, location,
                Season.of(player.m_9236_()));
        if (forced != null) this.roll = forced;
        if (roll == null) {
            fail("message.velvarix.nothing_here", false);
            return;
        }
        // Note which bait the fish came for.
        this.usedBait = Rig.bait(player.m_21120_(hand));
        beginApproach();
    }

    private void beginApproach() {
        // A cast counts only once a fish is rolled; empty waits and stand sessions never reach
        // this.
        Stats.increment(player, Stats.Key.CASTS);
        bobber.setHint(roll.species().rarity());
        int base = FCConfig.COMMON.approachTicks.get();
        // A non-positive approach setting skips the approach and goes straight to the bite.
        if (base <= 0) {
            beginBite();
            return;
        }
        // Heavier fish take longer to reach the bobber.
        float weightFactor = 0.7f + Mth.m_14036_(roll.weight() / 30f, 0f, 0.9f);
        int ticks = Math.max(40, Math.round(base * weightFactor));
        phase = Phase.APPROACH;
        approach = new Approach(bobber.m_20182_(), random, ticks);
        earlyWarned = false;
        player.m_5661_(Component.m_237115_("message.velvarix.fish_coming")
                .m_130940_(ChatFormatting.GOLD), true);
        player.m_6330_(FCSounds.NIBBLE, SoundSource.PLAYERS, 0.45f, 0.8f);
    }

    private void tickApproach() {
        // The first press during the approach only warns; a second press, on any later tick, ends
        // the cast without rod damage.
        if (pressEdge) {
            if (earlyWarned) {
                fail("message.velvarix.struck_early", false);
                return;
            }
            earlyWarned = true;
            player.m_5661_(Component.m_237115_("message.velvarix.wait_bite")
                    .m_130940_(ChatFormatting.RED), true);
        }
        // A true result from the approach's tick shows as a nibble on the bobber.
        if (approach.tick((ServerLevel) bobber.m_9236_())) {
            bobber.nibble();
        }
        if (!approach.arrived()) return;
        beginBite();
    }

    private void beginBite() {
        approach = null;
        phase = Phase.BITE;
        // The grace window is reloaded from config on every bite.
        graceTimer = FCConfig.COMMON.biteGraceTicks.get();
        bobber.setBiting(true);
        ServerLevel level = (ServerLevel) bobber.m_9236_();
        level.m_6263_(null, bobber.m_20185_(), bobber.m_20186_(), bobber.m_20189_(),
                FCSounds.BITE, SoundSource.NEUTRAL, 1f, 0.95f + random.m_188501_() * 0.1f);
        player.m_6330_(FCSounds.BITE, SoundSource.PLAYERS, 0.55f, 1f);
        level.m_8767_(ParticleTypes.f_123769_,
                bobber.m_20185_(), bobber.m_20186_() + 0.1, bobber.m_20189_(), 12, 0.25, 0, 0.25, 0.1);
    }

    private void tickBite() {
        // A fresh press strikes; so does holding once the first few ticks of the bite have passed.
        if (pressEdge || (holding && graceTimer < FCConfig.COMMON.biteGraceTicks.get() - 4)) {
            beginReeling();
        } else if (--graceTimer <= 0) {
            bobber.setBiting(false);
            Stats.increment(player, Stats.Key.ESCAPES);
            fail("message.velvarix.got_away", false);
        }
    }

    private void beginReeling() {
        phase = Phase.REELING;
        // A stand rod keeps its bait.
        if (!stand && Rig.consumeBait(player.m_21120_(hand))
                != BaitType.NONE) {
            Pass.onBait(player);
        }
        PlayerProgress progressData = FCCapabilities.get(player);
        float steady = location == null ? 0f
                : progressData.altarBonus(location.id(), AltarUpgrade.STEADY_HAND);
        // The species' difficulty mapped onto the fight's 0.25..1 range.
        float difficulty = Mth.m_14036_(
                DIFFICULTY_FLOOR + (DIFFICULTY_CEIL - DIFFICULTY_FLOOR)
                        * fightDifficulty(roll.species(),
                                location == null ? 0f : location.baseDifficulty()),
                0f, 1f);
        // The rod's window widened by the altar's steady-hand bonus: a window of 0.3 with a bonus
        // of 0.2 gives 0.36.
        float window = Mth.m_14036_(rod.window() * (1f + steady), 0.05f, 0.65f);
        int prizeRank = roll.species().rarity().ordinal();
        // Rarity ordinal 3 gives floor 0.72 and window scale 0.9, ordinal 4 gives 0.85 and 0.78,
        // and 5 or more gives 0.93 and 0.66; lower ranks leave both untouched.
        float floor = prizeRank >= 5 ? 0.93f : prizeRank == 4 ? 0.85f : prizeRank == 3 ? 0.72f : 0f;
        float narrow = prizeRank >= 5 ? 0.66f : prizeRank == 4 ? 0.78f : prizeRank == 3 ? 0.9f : 1f;
        // A trophy-sized fish (85% of the species' maximum weight or more) fights harder
        // and with a narrower window.
        boolean trophy = roll.species().maxWeight() > 0
                && roll.weight() >= roll.species().maxWeight() * 0.85f;
        if (trophy) {
            // A trophy sets the floor to at least the difficulty plus 0.1, with that value capped
            // at 0.95, and narrows the window by a further 12%.
            floor = Math.max(floor, Math.min(0.95f, difficulty + 0.1f));
            narrow *= 0.88f;
        }
        // A hooked shark always fights near the top of the scale.
        boolean shark = Roamers.hooking(player);
        if (shark) {
            floor = Math.max(floor, 0.97f);
            narrow = Math.min(narrow, 0.6f);
        }
        // For example, rank 4 with difficulty 0.6 and a window of 0.3 fights at 0.85 with a window
        // of 0.234; the window never drops below 0.05.
        difficulty = Math.max(difficulty, floor);
        window = Math.max(0.05f, window * narrow);
        // Warn the player ahead of a hard fight.
        if (prizeRank >= 4 || trophy || shark) {
            player.m_5661_(Component.m_237110_(
                            shark ? "fishing.velvarix.hard_fight_shark"
                                    : prizeRank >= 4 ? "fishing.velvarix.hard_fight"
                                            : "fishing.velvarix.hard_fight_trophy",
                            Component.m_237115_(roll.species().rarity().translationKey()))
                    .m_130940_(ChatFormatting.GOLD), true);
        }

        float strain = roll.species().strainFor(roll.weight());
        float reel = rod.reelSpeed() * (1f + progressData.ship().reelBonus());
        // A line-strength boost of 0.25 divides the strain by 1.25.
        float breaking = strain
                / (1f + Boosts.bonus(player, BoostType.LINE_STRENGTH));
        // An ordered catch skips the breaking test.
        if (breaking > rod.lineStrength() * LINE_LIMIT && !ForcedCatch.ordered(player)) {
            player.m_5661_(Component.m_237110_("message.velvarix.line_too_weak",
                    Units.kg(rod.lineStrength(), 0)).m_130940_(ChatFormatting.RED), true);
            Stats.increment(player, Stats.Key.LINE_BREAKS);
            player.m_6330_(FCSounds.SNAP, SoundSource.PLAYERS, 0.7f, 1f);
            fail(null, true);
            return;
        }

        this.fight = new Fight(roll.species(), roll.weight(), random);
        // Players with fewer than five total catches get a novice fight.
        fight.setNovice(progressData.totalCatches() < 5);
        // Early catches get gentler fights, fading out over the first fifteen.
        fight.setLearning(1f - progressData.totalCatches() / 15f);
        fight.setSpare(rod.hook().spare());
        fight.configure(difficulty, reel, rod.tensionGain(), window,
                rod.strainRatio(breaking),
                rod.escapeChance(breaking));
        fight.setPrize(roll.species().rarity().ordinal(), roll.quality());
        fight.setCombo(Streaks.combo(player));

        // A tutorial TRACK fight comes first, then a weighted pick with mixed minigames;
        // single-minigame mode forces FIGHT, and otherwise the species decides.
        MinigameType style;
        if (FCConfig.COMMON.mixedMinigames.get() && progressData.totalCatches() < FIRST_TRACK_CATCHES) {
            style = MinigameType.TRACK; // the tutorial fish
        } else if (FCConfig.COMMON.mixedMinigames.get()) {
            style = MinigameType.pick(roll.weight(),
                    roll.species().rarity().ordinal(), Streaks.lastGame(player), random);
        } else if (FCConfig.COMMON.singleMinigame.get()) {
            // Single-minigame mode: every fish is fought the classic way.
            style = MinigameType.FIGHT;
        } else {
            style = roll.species().fightStyle();
        }
        // A forced catch may override the style.
        style = ForcedCatch.style(player, style);
        Streaks.setLastGame(player, style);
        this.minigame = Minigame.of(style);
        minigame.start(fight);

        // Uses the strain before the boost is taken off, so a boost doesn't hide the heavy-fish
        // warning.
        if (rod.strainRatio(strain) > 1.35f) {
            player.m_5661_(Component.m_237115_("message.velvarix.heavy_fish")
                    .m_130940_(ChatFormatting.GOLD), true);
        }
        ((ServerLevel) bobber.m_9236_()).m_6263_(null, bobber.m_20185_(), bobber.m_20186_(), bobber.m_20189_(),
                FCSounds.STRIKE, SoundSource.NEUTRAL, 0.9f, 0.95f + random.m_188501_() * 0.1f);
    }

    /** The client hit a mark in the minigame; a negative index means the player let go. */
    public void onMarkHit(int index, float seen) {
        // Ignored outside REELING or before the fight exists. A negative index ends the session
        // without rod damage.
        if (phase != Phase.REELING || minigame == null || fight == null) return;
        if (index < 0) {
            fail("message.velvarix.let_go", false);
            return;
        }
        minigame.onMarkHit(fight, index, seen);
        Streaks.setCombo(player, fight.combo());
        // A win reached here goes straight to succeed, without the wearRig call that tickReeling
        // makes.
        if (fight.won()) succeed();
    }

    /** Aim position reported by the client for the running minigame. */
    public void onAim(float position) {
        if (phase != Phase.REELING || minigame == null || fight == null) return;
        minigame.onAim(fight, position);
    }

    private void tickReeling() {
        // A win wears the rig only for mistakes; a loss also wears it for a snap when tension
        // reached 1. A loss with tension at 1 counts as a line break, any other loss as an escape,
        // and both damage the rod.
        minigame.tick(fight, holding, pressEdge);
        // Keep the stored combo in step with the fight.
        Streaks.setCombo(player, fight.combo());
        if (fight.won()) { wearRig(false); succeed(); }
        else if (fight.lost()) {
            wearRig(fight.tension() >= 1f);
            if (fight.tension() >= 1f) Stats.increment(player, Stats.Key.LINE_BREAKS);
            else Stats.increment(player, Stats.Key.ESCAPES);
            fail(fight.failureKey(), true);
        }
    }

    private void succeed() {
        // FINISHED is set before any other work, so a reentrant tick finds nothing left to do.
        phase = Phase.FINISHED;
        line.clear(player);
        frayRig();
        PlayerProgress progressData = FCCapabilities.get(player);
        ServerLevel level = (ServerLevel) bobber.m_9236_();

        // Clean play feeds back into how good the fish actually is.
        float grade = fight == null ? -1f : fight.grade();
        float gradeTreasure = 0f;
        if (grade >= 0) {
            int before = roll.quality();
            // Grade 0.9 adds 16 quality, grade 0.3 takes away 8, and grade 0.5 leaves it
            // unchanged.
            roll = roll.withQuality(before + Math.round((grade - 0.5f) * 40f));
            // Near-perfect fights also raise the treasure chance below.
            gradeTreasure = grade * grade * 0.25f + (grade >= 0.97f ? 0.35f : 0f);
            player.m_5661_(Component.m_237110_("message.velvarix.accuracy",
                    Math.round(grade * 100),
                    signed(roll.quality() - before)).m_130940_(grade >= 0.8f
                    ? ChatFormatting.GREEN : grade >= 0.5f ? ChatFormatting.YELLOW : ChatFormatting.GRAY), true);
        }

        // One fish by default; the abundance roll makes it two and the double-catch perk adds one
        // more, for at most three.
        int copies = 1;
        float abundance = location == null ? 0f
                : progressData.altarBonus(location.id(), AltarUpgrade.ABUNDANCE);
        if (random.m_188501_() < abundance) copies = 2;
        if (Perks.doubleCatch(player)) copies++;
        // The mutagen enchantment level on the rod in hand, raised by one in far waters.
        int mutagen = EnchantmentHelper.m_44843_(
                FCEnchantments.MUTAGEN.get(), player.m_21120_(hand));
        if (OpenSea.inFarWaters(player)) mutagen++;
        Mutation rolledMutation = Mutation.roll(location == null ? null
                : ZoneStyle.of(location.id()),
                random, mutagen, OpenSea.isSea(player.m_9236_()));
        Mutation mutation = ForcedCatch.mutation(player, rolledMutation);

        Roamers.landed(player, roll.species(), roll.weight());
        // Every copy carries the mutation.
        List<ItemStack> caught = new ArrayList<>();
        for (int i = 0; i < copies; i++) {
            ItemStack fish = FishStack.create(roll.species(), roll.weight(),
                    roll.quality(), roll.value(), player.m_36316_().getName(),
                    location == null ? null : location.id());
            if (mutation != null) FishStack.mutate(fish, mutation);
            caught.add(fish);
        }
        // Offer the keep-or-sell choice; when none is offered, the fish are delivered directly.
        if (!CatchChoices.offer(player, caught, FishGrade.of(roll.species(), roll.weight()))) {
            for (ItemStack fish : caught) deliver(fish);
        }
        if (mutation != null) {
            IsleTasks.onDeed(player, location, "mutant");
            Component note = Component.m_237110_("message.velvarix.mutation", Component.m_237115_(
                    mutation.translationKey()).m_130938_(style -> style.m_178520_(mutation.tint())));
            FeedKind.CATCH.send(player, note);
            player.m_5661_(note.m_6881_().m_130940_(ChatFormatting.LIGHT_PURPLE), true);
            if (mutation.rare()) {
                // Rare mutations are announced to the whole server.
                Component broadcast = Component.m_237110_("message.velvarix.mutation_all",
                        player.m_36316_().getName(),
                        Component.m_237115_(mutation.translationKey())
                                .m_130938_(s -> s.m_178520_(mutation.tint())),
                        Component.m_237115_(roll.species().nameKey()));
                // Every player on the server gets the rare-mutation note in the catch feed.
                for (ServerPlayer other : player.f_8924_.m_6846_().m_11314_())
                    FeedKind.CATCH.send(other, broadcast);
            }
        }

        // Both are read before recordCatch, which changes the record; reordering these lines would
        // break the new-species flag and the mastery message.
        boolean newSpecies = !progressData.hasCaught(roll.species().id());
        Mastery wasRank = Mastery.of(progressData, roll.species().id());
        boolean newRecord = progressData.recordCatch(roll.species().id(), roll.weight(), roll.species().rarity().ordinal());
        IsleTasks.onCatch(player, progressData, location, roll.species(), roll.weight());
        TideRepel.onCatch(player, location);
        announceMastery(progressData, wasRank);
        Pass.onCatch(player, roll.species(), roll.weight(), location);
        Trophies.onCatch(player, roll.species(), roll.weight(), roll.value(),
                Component.m_237115_(rod.tier().translationKey()),
                location != null ? Component.m_237115_(location.nameKey())
                        : OpenSea.isSea(player.m_9236_())
                                ? Component.m_237115_("grade.velvarix.open_sea")
                                : null);
        Stats.increment(player, Stats.Key.CATCHES);
        if (rod.tier().style() == RodTier.Style.ICE) progressData.addWinterCatch();
        Shoal.onCatch(player, location);
        Coop.onCatch(player, roll.value(), roll.species().rarity().ordinal());
        HarbourEvent.onCatch(player, roll.species().id(), roll.weight());
        // A leaderboard write happens only for a personal record, and only while the database is
        // open.
        if (newRecord && Database.isOpen()) {
            Leaderboard.recordCatch(player.m_20148_(),
                    roll.species().id().toString(), roll.weight(),
                    location == null ? null : Shards.base(location.id()).toString());
        }
        // Game time divided by 24000 ticks gives the day number.
        ServerRecord.offer(player, roll.species(), roll.weight(),
                player.m_9236_().m_46467_() / 24000L);
        Rating.onCatch(player, roll.species(), roll.weight(), location, progressData);

        // The rare find: location base, rod, boosts, decor, skills, pet and the fight's grade.
        float treasureChance = (location == null ? 0f : location.treasureChance())
                + rod.treasureBonus()
                + Boosts.bonus(player, BoostType.TREASURE)
                + IslandDecor.bonus(player, IslandDecor.Bonus.TREASURE)
                + SeaIslands.bonus(player, IslandDecor.Bonus.TREASURE)
                + Skills.bonus(player, IslandDecor.Bonus.TREASURE)
                + FCCapabilities.get(player)
                        .petBonus(PetType.Bonus.TREASURE)
                + gradeTreasure;
        boolean treasure = random.m_188501_() < treasureChance;
        if (treasure) {
            deliver(new ItemStack(FCItems.SUNKEN_TREASURE.get()));
            Stats.increment(player, Stats.Key.TREASURES);
            Pass.onTreasure(player);
        }
        // 12% of catches snag salvage; waters that need a bigger hull pay more, wreck days triple it.
        if (random.m_188501_() < 0.12f) {
            int haul = 1 + random.m_188503_(location == null ? 1
                    : Math.max(1, location.requiredHull() / 3 + 1));
            if (location != null && WreckSite.isToday(level, location.id())) {
                haul *= 3;
            }
            deliver(new ItemStack(FCItems.SALVAGE.get(), haul));
        }
        // Combo milestones reached in the fight pay out.
        if (fight != null) comboRewards(fight.reached());
        ContractTracker.onCatch(player, roll.species().id(),
                roll.weight(), roll.species().rarity(),
                location == null ? null : location.id());
        if (treasure) ContractTracker.onTreasure(player);
        SeaTasks.onCatch(player, roll.species().rarity());
        Tournament.onCatch(player, roll.species(), roll.weight());
        Rarity rarity = roll.species().rarity();
        Skills.onCatch(player, rarity);
        Experience.grant(player,
                Experience.forCatch(rarity, roll.weight()), "catch");

        // Pitch falls 0.01 per unit of weight: weight 20 gives 0.95, and from 40 upward it stays
        // at 0.75.
        level.m_6263_(null, bobber.m_20185_(), bobber.m_20186_(), bobber.m_20189_(),
                FCSounds.LAND, SoundSource.NEUTRAL, 0.9f, Math.max(0.75f, 1.15f - roll.weight() * 0.01f));
        // The record flag is sent only when the species isn't new, so a first catch reports as new
        // but not as a record.
        FCNetwork.toPlayer(player, new S2CCatchResult(
                roll.species().id(), roll.weight(), roll.quality(), roll.value(),
                newSpecies, newRecord && !newSpecies, treasure, copies));

        // LEGENDARY and every rarity above it get the server broadcast; everything below gets a
        // quieter sound for the player alone.
        if (rarity.ordinal() >= Rarity.LEGENDARY.ordinal()) {
            level.m_5594_(null, player.m_20183_(), SoundEvents.f_12275_, SoundSource.PLAYERS, 0.8f, 1.4f);
            level.m_8767_(ParticleTypes.f_123810_,
                    bobber.m_20185_(), bobber.m_20186_() + 0.4, bobber.m_20189_(), 40, 0.4, 0.4, 0.4, 0.06);
            broadcastRareCatch(rarity);
        } else {
            player.m_6330_(SoundEvents.f_11871_, SoundSource.PLAYERS, 0.5f, 1.1f);
        }
        FCNetwork.toPlayer(player, S2CFishingState.finished(true));
        // A catch costs the rod 1 point; failures passed with damageRod cost 3.
        damageRod(1);
        bobber.retract();
        GoalTracker.check(player);
    }

    private static String signed(int value) {
        // 5 gives "+5", while 0 and -3 give "0" and "-3".
        return value > 0 ? "+" + value : String.valueOf(value);
    }

    /** Each combo milestone pays treasure or salvage; higher milestones favour treasure. */
    private void comboRewards(List<Integer> milestones) {
        for (int combo : milestones) {
            // Milestone 10 gives 0.4, 30 gives 0.5, and 80 or more reaches the 0.75 cap. Integer
            // division means a milestone of 5 gives 0.35.
            float chance = Math.min(0.75f, 0.4f + ((combo / 10) - 1) * 0.05f);
            if (random.m_188501_() < chance) {
                deliver(new ItemStack(FCItems.SUNKEN_TREASURE.get()));
                Stats.increment(player, Stats.Key.TREASURES);
                player.m_213846_(Component.m_237110_("message.velvarix.combo_treasure", combo)
                        .m_130940_(ChatFormatting.LIGHT_PURPLE));
            } else {
                // A salvage payout is 2 to 4 pieces.
                int haul = 2 + random.m_188503_(3);
                deliver(new ItemStack(FCItems.SALVAGE.get(), haul));
                player.m_213846_(Component.m_237110_("message.velvarix.combo_salvage", combo, haul)
                        .m_130940_(ChatFormatting.AQUA));
            }
            player.m_6330_(SoundEvents.f_12275_, SoundSource.PLAYERS, 0.5f, 1.9f);
        }
    }

    private void announceMastery(PlayerProgress progressData, Mastery before) {
        Mastery now = Mastery.of(progressData, roll.species().id());
        // Compared before and after the catch was recorded; nothing is announced without a rank
        // change.
        if (now == before) return;
        player.m_213846_(Component.m_237110_("message.velvarix.mastery_up",
                Component.m_237115_(roll.species().nameKey()).m_130940_(ChatFormatting.WHITE),
                Component.m_237115_(now.translationKey()).m_130940_(now.colour()),
                Math.round(Mastery.valueBonus(progressData, roll.species().id()) * 100))
                .m_130940_(ChatFormatting.GRAY));
        player.m_6330_(SoundEvents.f_12275_, SoundSource.PLAYERS, 0.5f, 1.7f);
    }

    private void broadcastRareCatch(Rarity rarity) {
        Component message = Component.m_237110_("message.velvarix.broadcast", player.m_5446_(),
                Component.m_237115_(rarity.translationKey()).m_130948_(rarity.color()),
                Component.m_237115_(roll.species().nameKey()).m_130948_(rarity.color()),
                Units.kg(roll.weight(), 2));
        // Goes to the whole server, not just the catching player.
        player.f_8924_.m_6846_().m_240416_(message, false);
    }

    private void fail(String messageKey, boolean damageRod) {
        // FINISHED is set first. Any hooked roamer is released and the pass records a miss on
        // every failure; only a message key adds chat and a sound.
        phase = Phase.FINISHED;
        // Let any hooked roamer go.
        Roamers.release(player);
        Pass.onMiss(player);
        line.clear(player);
        if (messageKey != null) {
            player.m_5661_(Component.m_237115_(messageKey).m_130940_(ChatFormatting.RED), true);
            player.m_6330_(FCSounds.SNAP, SoundSource.PLAYERS, 0.35f, 1.3f);
        }
        if (damageRod) damageRod(3);
        FCNetwork.toPlayer(player, S2CFishingState.finished(false));
        bobber.retract();
    }

    /** Silent cancellation: no chat, no sounds, no rod damage. */
    public void abort() {
        // Unlike fail, it doesn't tell the pass about a miss, and it retracts the bobber only when
        // the bobber check passes.
        phase = Phase.FINISHED;
        Roamers.release(player);
        line.clear(player);
        FCNetwork.toPlayer(player, S2CFishingState.finished(false));
        if (bobber.m_6084_()) bobber.retract();
    }

    /**
     * Raw difficulty of the species in this water. Linear up to the knee, then easing
     * exponentially toward 1.
     */
    private static float fightDifficulty(FishSpecies species, float water) {
        // Raw 0.4 stays 0.4, raw 0.02 rises to 0.05, and raw 1.0 gives 1 - 0.45 × e^-1 ≈ 0.834.
        // The span equals 1 minus the knee, so both pieces meet at 0.55.
        float raw = species.difficulty() + species.rarity().difficultyBonus() + water;
        if (raw <= DIFFICULTY_KNEE) return Math.max(0.05f, raw);
        float span = 0.45f;
        return 1f - span * (float) Math.exp(-(raw - DIFFICULTY_KNEE) / span);
    }

    private void damageRod(int amount) {
        // Stand rods, stacks that fail the check below and charter rods take no damage; otherwise
        // the new value is held one short of the stack's limit.
        if (stand) return; // no player held it
        ItemStack stack = player.m_21120_(hand);
        if (!stack.m_41763_()) return;
        // Charter rods never wear.
        if (Charter.isCharter(stack)) return;
        stack.m_41721_(Math.min(stack.m_41776_() - 1, stack.m_41773_() + amount));
    }

    /**
     * Each catch frays the rig; the player is told when the line or hook gives out,
     * or when the rig first gets badly worn.
     */
    private void frayRig() {
        // Stand sessions and sessions without a roll skip fraying. A result of 3 reports both
        // parts, 1 the line and any other non-zero value the hook.
        if (stand || roll == null) return; // a tackle-stand rod is the tackle's to lose
        ItemStack stack = player.m_21120_(hand);
        if (!(stack.m_41720_() instanceof FishingRodItem)) return;
        int before = Math.max(Rig.lineWear(stack), Rig.hookWear(stack));
        int broke = Rig.fray(stack, roll.species().rarity());
        if (broke != 0) {
            player.m_213846_(Component.m_237115_(broke == 3 ? "rig.velvarix.worn_both"
                    : broke == 1 ? "rig.velvarix.worn_line" : "rig.velvarix.worn_hook")
                    .m_130940_(ChatFormatting.RED));
            player.m_213846_(Component.m_237115_("rig.velvarix.where_new")
                    .m_130940_(ChatFormatting.GOLD));
            player.m_6330_(SoundEvents.f_12018_, SoundSource.PLAYERS, 0.8f, 1f);
        } else {
            int worst = Math.max(Rig.lineWear(stack), Rig.hookWear(stack));
            // The warning fires only on the catch that first lifts the worst wear from below 80 to
            // 80 or more, not on every later catch.
            if (worst >= 80 && before < 80) {
                player.m_213846_(Component.m_237110_("rig.velvarix.wear_warn", worst)
                        .m_130940_(ChatFormatting.GOLD));
            }
        }
        player.m_150109_().m_6596_();
    }

    /** Fight mistakes and a snapped line wear the rig; a clean fight leaves it alone. */
    private void wearRig(boolean snapped) {
        // Nothing happens for stand rods, before a fight, or after a fight with no mistakes that
        // did not snap.
        if (stand || fight == null) return; // nobody tugged the rod but us
        ItemStack stack = player.m_21120_(hand);
        if (!(stack.m_41720_() instanceof FishingRodItem)) return;
        int mistakes = fight.mistakes();
        if (mistakes == 0 && !snapped) return;
        int broke = Rig.wear(stack, mistakes, snapped);
        if (broke != 0) {
            player.m_213846_(Component.m_237115_(broke == 3 ? "rig.velvarix.worn_both"
                    : broke == 1 ? "rig.velvarix.worn_line" : "rig.velvarix.worn_hook")
                    .m_130940_(ChatFormatting.RED));
            player.m_6330_(SoundEvents.f_12018_, SoundSource.PLAYERS, 0.8f, 1f);
        } else {
            // Not broken: but did this fight push it into worn territory?
            int worst = Math.max(Rig.lineWear(stack), Rig.hookWear(stack));
            // The earlier wear is worked back at 6 per mistake and 35 for a snap: a worst of 75
            // after one mistake gives 69, so the 70 warning fires.
            int before = worst - mistakes * 6 - (snapped ? 35 : 0);
            if (worst >= 70 && before < 70) {
                player.m_213846_(Component.m_237110_("rig.velvarix.wear_warn", worst)
                        .m_130940_(ChatFormatting.GOLD));
            }
        }
        player.m_150109_().m_6596_();
    }

    /** Hands an item to the player through the catch-choices delivery. */
    private void deliver(ItemStack stack) {
        // Every item from a catch, treasure, salvage and combo payouts goes through this one path.
        CatchChoices.deliver(player, stack);
    }
}
