/*
 * Keeps one SkillState per player UUID inside a SavedData, obtained through get under NAME and
 * built by load or as a fresh instance. Catches and goals add XP through addXp, and client
 * requests arrive as Action values in act, which spends coins, changes the state, reapplies
 * attribute modifiers and sends the state back with any roll results. Rolls draw a tier from ODDS,
 * with a pity counter or an optional floor, then pick a talent of that tier at random. Event
 * handlers reapply attributes, heal on a periodic server tick and boost direct player hits by the
 * crit chance, while the static server field lets lookups by UUID work without a player.
 */
package com.velvarix.skills;

import com.velvarix.Units;
import com.velvarix.capability.FCCapabilities;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.economy.Discount;
import com.velvarix.feed.FeedKind;
import com.velvarix.fish.Rarity;
import com.velvarix.island.IslandDecor;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.s2c.S2CSkills;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The sheet itself: levels, talent rolls with a pity counter, slot equips, and the attributes the
 * player actually feels. Data lives in a server SavedData and is sent to the client by packet.
 *
 * <p><b>Attribute modifiers are UUID-stable:</b> every apply recomputes all four and only touches
 * what changed; health is then clamped to the new maximum.
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class Skills extends SavedData {

    private static final String NAME = "velvarix_skills";

    /**
     * Single-roll price before Discount.price adjusts it; ten singles would cost 28,000 at list
     * price, so ROLL_TEN_COST saves 3,000.
     */
    public static final long ROLL_COST = 2_800;
    /** Ten rolls for less than ten single rolls. */
    public static final long ROLL_TEN_COST = 25_000;
    /**
     * Coin price, also passed through Discount.price, to clear every learned node; talents,
     * equipped slots and XP are untouched.
     */
    public static final long RESET_COST = 7_000;
    /** Pity: the 30th roll without a tier-3-or-better talent is guaranteed one. */
    public static final int PITY = 30;
    /** Coins refunded when a roll lands on a talent already at five stars. */
    public static final long MAXED_REFUND = 700;

    // Tier odds, lowest tier first.
    public static final float[] ODDS = {0.45f, 0.28f, 0.16f, 0.08f, 0.025f, 0.005f};

    /**
     * Per-player sheets keyed by UUID; filled by load, created on demand by state(), removed only
     * by forget().
     */
    private final Map<UUID, SkillState> players = new HashMap<>();

    /**
     * Set on login and on every server tick so the static total(UUID, SkillStat) can reach the
     * data without a player in hand.
     */
    private static MinecraftServer server;

    public static Skills get(MinecraftServer server) {
        return server.m_129783_().m_8895_()
            .m_164861_(Skills::load, Skills::new, NAME);
    }

    /**
     * Creates an empty state for a player who has none yet, so callers never get null.
     */
    public static SkillState of(ServerPlayer player) {
        return get(player.f_8924_).state(player.m_20148_());
    }

    private SkillState state(UUID id) {
        return players.computeIfAbsent(id, u -> new SkillState());
    }

    /** Server-wide lookup by uuid. */
    public static float total(UUID id, SkillStat stat) {
        // Unlike of(), this never creates an entry: an unknown player, or a call before any login
        // or tick has set server, reads 0.
        if (server == null || id == null) return 0;
        SkillState s = get(server).players.get(id);
        return s == null ? 0 : s.total(stat);
    }

    /**
     * Island-bonus bridge: total of the matching stat.
     */
    public static float bonus(ServerPlayer player, IslandDecor.Bonus bonus) {
        SkillState s = of(player);
        // A switch expression over an enum must cover every IslandDecor.Bonus constant; each maps
        // to the SkillStat of the same name.
        return switch (bonus) {
            case BITE -> s.total(SkillStat.BITE);
            case LUCK -> s.total(SkillStat.LUCK);
            case VALUE -> s.total(SkillStat.VALUE);
            case TREASURE -> s.total(SkillStat.TREASURE);
            case TRAP -> s.total(SkillStat.TRAP);
        };
    }

    // ----------------------------------------------------------------- xp

    /**
     * Every catch pays by rarity, doubling per rarity step up to 32.
     */
    public static void onCatch(ServerPlayer player, Rarity rarity) {
        // Rarity ordinal 0 gives 1 XP, ordinal 3 gives 8, and ordinal 5 or higher is capped at 1
        // << 5 = 32.
        addXp(player, 1L << Math.min(5, rarity.ordinal()));
    }

    public static void onGoal(ServerPlayer player) {
        addXp(player, 20);
    }

    public static void addXp(ServerPlayer player, long amount) {
        SkillState s = of(player);
        // Level is derived from xp, so it is read before and after the grant; a large grant can
        // jump several levels but announces once with the final level and points.
        int before = s.level();
        s.xp += amount;
        get(player.f_8924_).m_77762_();
        int after = s.level();
        if (after > before) {
            FeedKind.QUEST.send(player, Component.m_237110_("skill.velvarix.level_up",
                after, s.points()));
            // Gains that stay within a level send no packet; the client sees them at its next
            // sync.
            sync(player, List.of());
        }
    }

    // --------------------------------------------------------- tree actions

    public enum Action { LEARN, RESET, ROLL, ROLL_TEN, EQUIP, UNEQUIP, OPEN }

    public static void act(ServerPlayer player, Action action, String arg) {
        SkillState s = of(player);
        List<String> rolled = new ArrayList<>();

        switch (action) {
            case LEARN -> {
                SkillNode node = SkillNode.byId(arg);
                // A valid id, an unspent point, a learned parent in the branch spine and room
                // under the node's cap are all required; failing any is silent, yet the state is
                // still synced below.
                if (node != null && s.points() > 0 && s.unlocked(node)
                    && s.level(node) < node.max()) {
                    s.nodes.merge(node, 1, Integer::sum);
                    player.m_6330_(SoundEvents.f_12275_, SoundSource.PLAYERS, 0.5f, 1.6f);
                }
            }
            case RESET -> {
                // Nothing learned means nothing to reset, so no coins are taken.
                if (s.spent() == 0) break;
                PlayerProgress progress = FCCapabilities.get(player);
                if (!progress.spendCoins(Discount.price(progress, RESET_COST))) {
                    say(player, "skill.velvarix.no_coins");
                    break;
                }
                FCCapabilities.sync(player, progress);
                // Only nodes clear, so points() returns to the full level; a level-12 sheet with
                // 12 spent comes back with 12 points.
                s.nodes.clear();
                say(player, "skill.velvarix.reset_done");
            }
            case ROLL, ROLL_TEN -> {
                // Each action costs its fixed price, discounted as a whole; ROLL_TEN draws ten
                // times in one rollInto call, and -1 means no tier floor.
                int rolls = action == Action.ROLL ? 1 : 10;
                PlayerProgress progress = FCCapabilities.get(player);
                long cost = Discount.price(progress,
                    action == Action.ROLL ? ROLL_COST : ROLL_TEN_COST);
                if (!progress.spendCoins(cost)) {
                    say(player, "skill.velvarix.no_coins");
                    break;
                }
                FCCapabilities.sync(player, progress);
                rollInto(player, s, rolls, -1, rolled);
                player.m_6330_(SoundEvents.f_144243_, SoundSource.PLAYERS, 1f, 1.2f);
            }
            case EQUIP -> {
                Talent t = Talent.byId(arg);
                // Unknown, unowned or already equipped talents are ignored silently; only a valid
                // equip into full slots reports slots_full.
                if (t != null && s.talents.containsKey(t) && !s.equipped.contains(t)) {
                    if (s.equipped.size() >= SkillState.SLOTS) {
                        say(player, "skill.velvarix.slots_full");
                        break;
                    }
                    s.equipped.add(t);
                }
            }
            case UNEQUIP -> {
                Talent t = Talent.byId(arg);
                // An id that does not match an equipped talent leaves the list unchanged.
                s.equipped.remove(t);
            }
            case OPEN -> { } // nothing to apply; the sync below is the point
        }

        get(player.f_8924_).m_77762_();
        // Runs after every action, even a failed one, because LEARN, RESET and equip changes can
        // all move the HEALTH, ARMOR, DAMAGE or SPEED totals.
        applyAttributes(player);
        sync(player, rolled);
    }

    // ------------------------------------------------------------ free rolls

    /**
     * Free rolls with the same weighted draw and pity logic as a paid roll. A {@code minTier} of
     * zero or more forces the first draw up to at least that tier. Duplicate-five refunds, rare
     * announcements, and slot auto-equip behave exactly like a paid roll, and it syncs so the tab
     * redraws.
     */
    public static List<String> freeRolls(ServerPlayer player, int count, int minTier) {
        // Charges no coins, and unlike act it returns the rolled ids to the caller.
        SkillState s = of(player);
        List<String> rolled = new ArrayList<>();
        rollInto(player, s, count, minTier, rolled);
        get(player.f_8924_).m_77762_();
        applyAttributes(player);
        sync(player, rolled);
        return rolled;
    }

    /**
     * Each rolled entry is a talent id plus a suffix: "!" for a first copy, "+" for a copy drawn
     * at five stars, nothing otherwise.
     */
    private static void rollInto(ServerPlayer player, SkillState s, int count, int minTier,
        List<String> rolled) {
        PlayerProgress progress = FCCapabilities.get(player);
        long refund = 0;
        for (int i = 0; i < count; i++) {
            // The guarantee covers the first draw only.
            Talent t = i == 0 && minTier >= 0
                ? rollAtLeast(player.m_217043_(), s, minTier)
                : roll(player.m_217043_(), s);
            int stars = s.talents.getOrDefault(t, 0);
            s.talents.put(t, Math.min(5, stars + 1));
            // Stars are read before the increment, so a talent already at 5 stays at 5 and earns
            // MAXED_REFUND; three such draws in one ten-roll add 2,100 coins.
            if (stars >= 5) refund += MAXED_REFUND;

            rolled.add(t.id() + (stars == 0 ? "!" : stars >= 5 ? "+" : ""));

            // Auto-equip a new talent into a free slot.
            if (stars == 0 && s.equipped.size() < SkillState.SLOTS) s.equipped.add(t);

            // LEGENDARY-or-higher draws are announced to every online player, not only the roller.
            if (t.rarity().ordinal() >= Rarity.LEGENDARY.ordinal()) {
                Component line = Component.m_237110_("skill.velvarix.rolled_rare",
                    player.m_5446_(),
                    Component.m_237115_(t.translationKey()).m_130948_(t.rarity().color()));
                for (ServerPlayer other : player.f_8924_.m_6846_().m_11314_()) {
                    FeedKind.CRATE.send(other, line);
                }
            }
        }
        // Refunds build up across the batch so coins are added and synced once.
        if (refund > 0) {
            progress.addCoins(refund);
            FCCapabilities.sync(player, progress);
            player.m_5661_(Component.m_237110_("skill.velvarix.refund",
                Units.grouped(refund)).m_130940_(ChatFormatting.GOLD), true);
        }
    }

    /** Weighted tier draw with a floor — the ordinary odds from {@code minTier} up, re-normalized. */
    private static Talent rollAtLeast(RandomSource random, SkillState s, int minTier) {
        // Counts as a roll but never raises pity; it resets pity only when the drawn tier is 3 or
        // higher.
        s.rolls++;
        float total = 0;
        // Re-normalizes the odds: with minTier 3 the total is 0.08 + 0.025 + 0.005 = 0.11, so tier
        // 3 lands about 73% of the time, tier 4 about 23% and tier 5 about 4.5%.
        for (int i = minTier; i < ODDS.length; i++) total += ODDS[i];
        float pick = random.m_188501_() * total;
        // Defaults to the top tier, which covers float rounding that leaves pick non-negative and
        // a minTier past the last index.
        int tier = ODDS.length - 1;
        for (int i = minTier; i < ODDS.length; i++) {
            pick -= ODDS[i];
            if (pick < 0) { tier = i; break; }
        }
        if (tier >= 3) s.pity = 0;
        List<Talent> pool = new ArrayList<>();
        for (Talent t : Talent.values()) if (t.rarity().ordinal() == tier) pool.add(t);
        // A tier without talents falls back to an ordinary roll, which counts a second roll and
        // moves pity again.
        if (pool.isEmpty()) return roll(random, s);
        return pool.get(random.m_188503_(pool.size()));
    }

    private static Talent roll(RandomSource random, SkillState s) {
        s.rolls++;
        int tier;
        // pity counts misses so far, so the draw that would be the 30th miss in a row is forced
        // into tiers 3 to 5.
        if (s.pity + 1 >= PITY) {
            // Pity draw: tiers 3 to 5 only, weighted by their ordinary odds.
            float band = ODDS[3] + ODDS[4] + ODDS[5];
            float pick = random.m_188501_() * band;
            // Example: band is 0.11; a pick of 0.05 is below 0.08, giving tier 3; 0.09 is below
            // 0.105, giving tier 4; anything higher gives tier 5.
            tier = pick < ODDS[3] ? 3 : pick < ODDS[3] + ODDS[4] ? 4 : 5;
        } else {
            float r = random.m_188501_();
            tier = 0;
            // Cumulative walk: r = 0.5 passes 0.45 and stops at 0.73, giving tier 1; the loop
            // never moves past the last index, so r near 1 still gets tier 5.
            for (float acc = 0; tier < ODDS.length - 1; tier++) {
                acc += ODDS[tier];
                if (r < acc) break;
            }
        }
        // Any tier-3-or-better draw resets pity, whether it came from the pity branch or from
        // luck.
        if (tier >= 3) s.pity = 0; else s.pity++;

        List<Talent> pool = new ArrayList<>();
        for (Talent t : Talent.values()) if (t.rarity().ordinal() == tier) pool.add(t);
        if (pool.isEmpty()) pool.add(Talent.PATIENT); // fallback when the tier has no talents
        return pool.get(random.m_188503_(pool.size()));
    }

    private static void say(ServerPlayer player, String key) {
        player.m_5661_(Component.m_237115_(key).m_130940_(ChatFormatting.GRAY), true);
    }

    public static void sync(ServerPlayer player, List<String> rolled) {
        // Sends the whole current state plus the roll labels from this call; an empty list is a
        // plain refresh.
        FCNetwork.toPlayer(player, new S2CSkills(of(player), rolled));
    }

    // ---------------------------------------------------------- attributes

    private static final UUID HEALTH_ID = UUID.fromString("3d0c6e44-9a0b-4f07-8f6a-1d2e3c4b5a61");
    private static final UUID ARMOR_ID = UUID.fromString("3d0c6e44-9a0b-4f07-8f6a-1d2e3c4b5a62");
    private static final UUID DAMAGE_ID = UUID.fromString("3d0c6e44-9a0b-4f07-8f6a-1d2e3c4b5a63");
    private static final UUID SPEED_ID = UUID.fromString("3d0c6e44-9a0b-4f07-8f6a-1d2e3c4b5a64");

    /** Recompute the four player-attribute modifiers; only touch what changed. */
    public static void applyAttributes(ServerPlayer player) {
        // The fixed ids let each attribute hold one skills modifier that is replaced rather than
        // stacked. SPEED uses MULTIPLY_BASE, so a total of 0.09 from three SEA_LEGS points scales
        // base speed by 1.09; the other three add flat amounts.
        SkillState s = of(player);
        modifier(player, Attributes.f_22276_, HEALTH_ID, s.total(SkillStat.HEALTH),
            AttributeModifier.Operation.ADDITION);
        modifier(player, Attributes.f_22284_, ARMOR_ID, s.total(SkillStat.ARMOR),
            AttributeModifier.Operation.ADDITION);
        modifier(player, Attributes.f_22281_, DAMAGE_ID, s.total(SkillStat.DAMAGE),
            AttributeModifier.Operation.ADDITION);
        modifier(player, Attributes.f_22279_, SPEED_ID, s.total(SkillStat.SPEED),
            AttributeModifier.Operation.MULTIPLY_BASE);
        // Clamping comes after every modifier, so a reset that drops VITALITY lowers the maximum
        // and current health above it is cut to match.
        if (player.m_21223_() > player.m_21233_()) player.m_21153_(player.m_21233_());
    }

    private static void modifier(ServerPlayer player, Attribute attribute, UUID id, double amount,
        AttributeModifier.Operation op) {
        AttributeInstance inst = player.m_21051_(attribute);
        // An attribute the player lacks is skipped.
        if (inst == null) return;
        AttributeModifier current = inst.m_22111_(id);
        // Within 1e-4 of the existing amount, nothing is touched, so repeated calls do not remove
        // and re-add the modifier.
        if (current != null && Math.abs(current.m_22218_() - amount) < 1e-4) return;
        if (current != null) inst.m_22120_(id);
        // A near-zero total leaves no modifier at all rather than one of zero.
        if (Math.abs(amount) > 1e-4) {
            inst.m_22118_(new AttributeModifier(id, "velvarix skills", amount, op));
        }
    }

    // --------------------------------------------------------------- events

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Sets the server reference that total(UUID, SkillStat) depends on.
            server = player.f_8924_;
            applyAttributes(player);
            sync(player, List.of());
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // modifier() does nothing when the amount already matches, so reapplying here is cheap
        // when nothing changed.
        if (event.getEntity() instanceof ServerPlayer player) applyAttributes(player);
    }

    @SubscribeEvent
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) applyAttributes(player);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase runs, so each tick is counted once.
        if (event.phase != TickEvent.Phase.END || event.getServer() == null) return;
        server = event.getServer();
        if ((server.m_129921_() % 80) != 0) return; // 4s pulse
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            SkillState s = get(server).players.get(player.m_20148_());
            // Players without a sheet are skipped, not given one.
            if (s == null) continue;
            float regen = s.total(SkillStat.REGEN);
            if (regen > 0 && player.m_6084_() && player.m_21223_() < player.m_21233_()) {
                // Example: RECOVERY at its cap of 2 and no REGEN talents gives a total of 2,
                // healing 1.0 per pulse.
                player.m_5634_(regen * 0.5f);
            }
        }
    }

    /**
     * LOW priority lets most other handlers adjust the damage first, so the 1.5x crit multiplies
     * their result.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onHurt(LivingHurtEvent event) {
        if (!(event.getSource().m_7639_() instanceof ServerPlayer player)) return;
        if (event.getSource().m_7640_() != player) return; // direct hits only
        float sharp = of(player).total(SkillStat.CRIT);
        // CRIT acts as a probability: five SHARP_EYE points give 0.1, a 10% chance of the uniform
        // draw landing below it; a total of 1 or more always crits.
        if (sharp <= 0 || player.m_217043_().m_188501_() >= sharp) return;
        event.setAmount(event.getAmount() * 1.5f);
        LivingEntity target = event.getEntity();
        player.m_284548_().m_8767_(ParticleTypes.f_123797_,
            target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.6,
            target.m_20189_(), 10, 0.3, 0.3, 0.3, 0.2);
        player.m_284548_().m_5594_(null, target.m_20183_(), SoundEvents.f_12313_,
            SoundSource.PLAYERS, 1f, 1f);
    }

    public static void forget(MinecraftServer server, UUID id) {
        Skills data = get(server);
        // Marks the data only when an entry was actually removed.
        if (data.players.remove(id) != null) data.m_77762_();
    }

    // ------------------------------------------------------------ persistence

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        CompoundTag all = new CompoundTag();
        // Each player's state is written under its UUID string, using the same per-player compound
        // the packet carries.
        players.forEach((id, s) -> all.m_128365_(id.toString(), s.save()));
        tag.m_128365_("Players", all);
        return tag;
    }

    public static Skills load(CompoundTag tag) {
        Skills data = new Skills();
        CompoundTag all = tag.m_128469_("Players");
        for (String key : all.m_128431_()) {
            try {
                data.players.put(UUID.fromString(key), SkillState.load(all.m_128469_(key)));
            } catch (IllegalArgumentException ignored) {
                // An entry with a malformed uuid is skipped rather than failing the whole load.
            }
        }
        return data;
    }
}
