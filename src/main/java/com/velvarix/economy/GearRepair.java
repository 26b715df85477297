package com.velvarix.economy;

import com.velvarix.VelvaRix;
import com.velvarix.Units;
import com.velvarix.capability.FCCapabilities;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.combat.Armory;
import com.velvarix.entity.tide.IslanderEntity;
import com.velvarix.feed.FeedKind;
import com.velvarix.item.FishingRodItem;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.s2c.S2COpenGearRepair;
import com.velvarix.npc.Heart;
import com.velvarix.tackle.HookType;
import com.velvarix.tackle.LineType;
import com.velvarix.tackle.Rig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Mending worn gear for coins at an islander: the smith mends damageable gear, the netmaker mends rods
 * and the line and hook rigged on them.
 *
 * <p>The price scales with how worn the item is and what it is worth. Worth is read from the armoury stock
 * and the goods board where they list the item, and estimated otherwise.</p>
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class GearRepair {

    /** Share of the worth charged at full wear. */
    private static final double MEND_SHARE = 0.5;
    /** How close you must stand to one of the craft's masters to have the work done. */
    private static final double REACH = 6.0;

    /** Who does the mending. */
    public enum Master { SMITH, NETMAKER }

    /** The kinds of work on offer. */
    public enum Part { GEAR, ROD, LINE, HOOK }

    /** One thing decided to be broken, and what mending it will cost. */
    public record Job(int slot, Part part, ItemStack stack, float wear, long price) { }

    /** The highest price the armoury asks for each damageable item, read once. */
    private static final Map<Item, Long> ARMOURY = new HashMap<>();
    /**
     * Set before the read, so a failing or empty armoury is not retried: later lookups see
     * whatever was merged before the failure, or nothing.
     */
    private static boolean armouryRead;

    private GearRepair() { }

    /** Every piece of work {@code master} could do on this player's inventory. */
    public static List<Job> jobs(Player player, Master master) {
        // Slots are inventory indices; repair() later reads the stack back by the same index, so
        // the order here is the inventory's own.
        List<Job> out = new ArrayList<>();
        Inventory inv = player.m_150109_();
        for (int slot = 0; slot < inv.m_6643_(); slot++) {
            jobsFor(inv.m_8020_(slot), slot, master, out);
        }
        return out;
    }

    /** Decide what is mendable here: each master mends his own craft, never the other's. */
    private static void jobsFor(ItemStack stack, int slot, Master master, List<Job> out) {
        // Empty stacks and tagged kits yield no job for either master.
        if (stack.m_41619_() || unmendable(stack)) {
            return;
        }
        // Rods never reach the smith branch, even when damageable, so gear and rods never overlap
        // between masters.
        if (stack.m_41720_() instanceof FishingRodItem rod) {
            if (master != Master.NETMAKER) {
                return;
            }
            // A rod can be worn on line or hook without the rod itself being damaged, so each part
            // is checked on its own.
            if (stack.m_41768_()) {
                out.add(job(slot, Part.ROD, stack, (float) stack.m_41773_() / stack.m_41776_(), rodValue(rod)));
            }
            // Line and hook wear are read as percents: 70 becomes a wear of 0.70.
            int line = Rig.lineWear(stack);
            int hook = Rig.hookWear(stack);
            // A rod with no line rigged offers no line job, whatever its stored wear reads.
            if (line > 0 && Rig.line(stack) != LineType.NONE) {
                out.add(job(slot, Part.LINE, stack, line / 100f, lineValue(Rig.line(stack))));
            }
            if (hook > 0 && Rig.hook(stack) != HookType.NONE) {
                out.add(job(slot, Part.HOOK, stack, hook / 100f, hookValue(Rig.hook(stack))));
            }
        } else if (master == Master.SMITH && stack.m_41763_() && stack.m_41768_()) {
            out.add(job(slot, Part.GEAR, stack, (float) stack.m_41773_() / stack.m_41776_(), gearValue(stack)));
        }
    }

    /**
     * Only the stored wear is clamped to 0..1; the price is figured from the raw wear, so wear
     * past 1 still raises the price.
     */
    private static Job job(int slot, Part part, ItemStack stack, float wear, long value) {
        return new Job(slot, part, stack, Math.max(0f, Math.min(1f, wear)), price(stack, part, wear, value));
    }

    /**
     * Worth times wear times {@link #MEND_SHARE}, never under 3. On gear and rods every enchantment level
     * adds a tenth, up to six tenths in all.
     */
    public static long price(ItemStack stack, Part part, float wear, long value) {
        double charms = 0.0;
        if (part == Part.GEAR || part == Part.ROD) {
            int levels = 0;
            for (int level : EnchantmentHelper.m_44831_(stack).values()) {
                levels += level;
            }
            // Each enchantment level adds 0.10, capped at 0.60: three levels give 1.3 times, eight
            // levels give 1.6 times.
            charms = Math.min(0.6, 0.10 * levels);
        }
        // Worth 550 at wear 0.4 with two levels comes to ceil(550 × 0.4 × 0.5 × 1.2) = 132; any
        // result under 3 is raised to 3.
        return Math.max(3L, (long) Math.ceil(value * wear * MEND_SHARE * (1.0 + charms)));
    }

    /** Unbreakable items, duel kits and spleef gear are never mended. */
    private static boolean unmendable(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // A stack without a tag is always mendable here; any one of the three flags is enough to
        // refuse it.
        return tag != null && (tag.m_128471_("Unbreakable") || tag.m_128471_("VelvarixDuelKit") || tag.m_128471_("VelvarixSpleef"));
    }

    /** What the armoury sells {@code stack} for, or otherwise an estimate by material, tier or kind. */
    private static long gearValue(ItemStack stack) {
        Item item = stack.m_41720_();
        // A listed armoury price wins over every estimate below.
        Long sold = armoury().get(item);
        if (sold != null) {
            return sold;
        }
        if (item instanceof ArmorItem armour) {
            ArmorMaterial material = armour.m_40401_();
            long coins = material == ArmorMaterials.LEATHER ? 40
                    : material == ArmorMaterials.CHAIN ? 100
                    : material == ArmorMaterials.GOLD ? 300
                    : material == ArmorMaterials.IRON ? 550
                    : material == ArmorMaterials.DIAMOND ? 1_200
                    : material == ArmorMaterials.NETHERITE ? 2_700
                    : material == ArmorMaterials.TURTLE ? 500 : 600;
            return coins;
        }
        if (item instanceof TieredItem tiered) {
            Tier tier = tiered.m_43314_();
            long coins = tier == Tiers.WOOD ? 30
                    : tier == Tiers.STONE ? 60
                    : tier == Tiers.GOLD ? 300
                    : tier == Tiers.IRON ? 540
                    : tier == Tiers.DIAMOND ? 1_400
                    : tier == Tiers.NETHERITE ? 3_400 : 400;
            // Tiered items that are not swords count at six tenths of the tier figure: an iron
            // tool gives round(540 × 0.6) = 324.
            return item instanceof SwordItem ? coins : Math.round(coins * 0.6);
        }
        if (item == Items.f_42713_) {
            return 2_400;
        }
        if (item == Items.f_42717_) {
            return 300;
        }
        if (item == Items.f_42411_) {
            return 150;
        }
        if (item == Items.f_42740_) {
            return 120;
        }
        if (item == Items.f_42741_) {
            return 2_000;
        }
        // Anything damageable that matches nothing above is valued at 200.
        return 200;
    }

    private static Map<Item, Long> armoury() {
        if (!armouryRead) {
            armouryRead = true;
            try {
                for (Armory.Ware ware : Armory.all()) {
                    // Wares priced at zero or less are skipped, so they fall through to the
                    // estimates.
                    if (ware.coins() <= 0) {
                        continue; // not sold for coins, so no price to go by
                    }
                    ItemStack s = ware.stack().get();
                    if (s.m_41763_()) {
                        // When several wares share an item, the dearest price is kept.
                        ARMOURY.merge(s.m_41720_(), ware.coins(), Math::max);
                    }
                }
            } catch (RuntimeException e) {
                VelvaRix.LOGGER.warn("[VelvaRix] repair prices: armoury unreadable ({})", e.toString());
            }
        }
        return ARMOURY;
    }

    /** A rod's worth, graded by its tier rank rather than looked up. */
    private static long rodValue(FishingRodItem rod) {
        // Ranks below 1 count as 1, so the worth is never under 150; rank 4 gives round(150 × 8) =
        // 1200.
        int rank = Math.max(1, rod.tier().rank());
        return Math.round(150.0 * Math.pow(rank, 1.5));
    }

    private static long goodsPrice(String id, long fallback) {
        // The first offer whose id matches wins; with no match the fallback is used.
        for (Goods.Offer offer : Goods.all()) {
            if (offer.id().equals(id)) {
                return offer.price();
            }
        }
        return fallback;
    }

    private static long lineValue(LineType type) {
        // The id is built from the enum name in lower case, so LineType FOO looks up "line_foo".
        return goodsPrice("line_" + type.name().toLowerCase(Locale.ROOT), 60);
    }

    private static long hookValue(HookType type) {
        return goodsPrice("hook_" + type.name().toLowerCase(Locale.ROOT), 60);
    }

    /** Which master mends this stack. */
    public static Master masterFor(ItemStack stack) {
        return stack.m_41720_() instanceof FishingRodItem ? Master.NETMAKER : Master.SMITH;
    }

    /** The most worn thing in a list of {@linkplain #jobs mendable work}. */
    public static float worstWear(List<Job> jobs) {
        float worst = 0f;
        for (Job j : jobs) {
            worst = Math.max(worst, j.wear());
        }
        return worst;
    }

    /** The work in one stack, done by whichever master mends it. */
    public static List<Job> jobsOf(ItemStack stack) {
        List<Job> out = new ArrayList<>();
        // Slot -1 marks jobs that stand for no inventory slot; repair() must never be handed
        // these.
        jobsFor(stack, -1, masterFor(stack), out);
        return out;
    }

    /** Whether one of {@code master}'s own stands within {@link #REACH} of the player. */
    public static boolean near(ServerPlayer player, Master master) {
        // The search box is the player's bounding box grown by REACH on every side, so it reaches
        // slightly past REACH from the player's centre.
        return !player.m_9236_().m_6443_(IslanderEntity.class, player.m_20191_().m_82400_(REACH), e ->
                master == Master.NETMAKER
                        ? e.role() == IslanderEntity.Role.NETMAKER
                        : Heart.Who.of(e.script() == null ? null : e.script().story) == Heart.Who.BORN).isEmpty();
    }

    /** Open the screen for work in {@code master}'s craft. */
    public static void open(ServerPlayer player, Master master) { FCNetwork.toPlayer(player, new S2COpenGearRepair(master.ordinal())); }

    /** The screen's button: mend every piece of the craft, or only the one chosen. */
    public static void repair(ServerPlayer player, Master master, int slot, int part) {
        // Distance is checked again on the server, so the screen alone does not grant the work.
        if (!near(player, master)) {
            player.m_5661_(Component.m_237115_("repair.velvarix.come_closer").m_130940_(ChatFormatting.GOLD), true);
            return;
        }
        List<Job> chosen = new ArrayList<>();
        // Jobs are rebuilt from the current inventory, not taken from the screen, so prices and
        // wear are current when the money is taken.
        for (Job j : jobs(player, master)) {
            // A negative slot chooses every job of this master; otherwise the slot and part
            // ordinal must both match.
            if (slot < 0 || (j.slot() == slot && j.part().ordinal() == part)) {
                chosen.add(j);
            }
        }
        if (chosen.isEmpty()) {
            player.m_5661_(Component.m_237115_("repair.velvarix.nothing").m_130940_(ChatFormatting.GRAY), true);
            return;
        }
        long total = 0;
        for (Job j : chosen) {
            total += j.price();
        }
        PlayerProgress progress = FCCapabilities.get(player);
        // The whole total must be covered: nothing is mended in part when coins run short.
        if (progress.coins() < total) {
            player.m_5661_(Component.m_237110_("repair.velvarix.no_coins", Units.grouped(total)).m_130940_(ChatFormatting.RED), true);
            return;
        }
        // Pay first, then mend: the coin is secured before the work is done.
        progress.spendCoins(total);
        for (Job j : chosen) {
            // The slot recorded by jobs() is read again at mend time; the stack is taken fresh
            // from it.
            ItemStack s = player.m_150109_().m_8020_(j.slot());
            switch (j.part()) {
                // Damage 0 restores full durability.
                case GEAR, ROD -> s.m_41721_(0);
                // Setting the same line type again clears its wear and leaves the line in place.
                case LINE -> Rig.setLine(s, Rig.line(s));   // re-spool the same line: only its wear goes
                case HOOK -> resetHook(s);
            }
        }
        FCCapabilities.sync(player, progress);
        // Pushes the changed stacks to the client.
        player.f_36095_.m_38946_();
        // Clears the hints given, so wear that builds up again is told anew.
        HINTED.remove(player.m_20148_());
        player.m_9236_().m_5594_(null, player.m_20183_(),
                master == Master.SMITH ? SoundEvents.f_11671_ : SoundEvents.f_12568_, SoundSource.PLAYERS, 0.6f, 1.1f);
        Component what = chosen.size() == 1 ? chosen.get(0).stack().m_41786_()
                : Component.m_237110_("repair.velvarix.things", chosen.size());
        FeedKind.GEAR.send(player, Component.m_237110_("repair.velvarix.done", what, Units.grouped(total)));
        VelvaRix.LOGGER.info("[VelvaRix] {} had {} thing(s) mended by the {} for {} coins",
                player.m_36316_().getName(), chosen.size(), master.name().toLowerCase(Locale.ROOT), total);
    }

    private static void resetHook(ItemStack rod) {
        // Only an existing rig tag is touched; a rod without one is left as it is.
        CompoundTag tag = rod.m_41737_("VelvaRixRig");
        if (tag != null) {
            tag.m_128473_("HookWear");
        }
    }

    // ── noticing ──────────────────────────────────────────────────────────

    private static final Map<UUID, Set<String>> HINTED = new HashMap<>();

    /** Every ten seconds, notice work that has come due and say so once per wear stage. */
    @SubscribeEvent
    public static void onTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        // Runs once every 200 ticks, ten seconds at 20 ticks a second; adding the entity id times
        // 7 spreads players over different ticks.
        if ((player.f_19797_ + player.m_19879_() * 7) % 200 != 0) {
            return;
        }
        // The set records the wear hints already given in the last pass.
        Set<String> given = HINTED.computeIfAbsent(player.m_20148_(), k -> new HashSet<>());
        Set<String> now = new HashSet<>();
        for (Master master : Master.values()) {
            for (Job j : jobs(player, master)) {
                // Line and hook are hinted at 70% wear, gear and rods at 80%.
                float alarm = j.part() == Part.LINE || j.part() == Part.HOOK ? 0.70f : 0.80f;
                if (j.wear() < alarm) {
                    continue;
                }
                // A second stage starts 10 points above the first, so one more hint comes at 80%
                // or 90%.
                int stage = j.wear() >= alarm + 0.10f ? 2 : 1;
                // The key holds slot, part, item and stage, so moving the item, swapping it or
                // reaching a new stage each causes a new hint.
                String key = j.slot() + "|" + j.part() + "|" + j.stack().m_41720_() + "|" + stage;
                now.add(key);
                if (!given.contains(key)) {
                    tell(player, master, j);
                }
            }
        }
        // Keeps only the keys still due, so a mended or moved item is hinted again if it wears
        // down once more.
        given.clear();
        given.addAll(now);
    }

    private static void tell(ServerPlayer player, Master master, Job j) {
        int pct = Math.round(j.wear() * 100f);
        String key = switch (j.part()) {
            case GEAR -> "repair.velvarix.hint_gear";
            case ROD -> "repair.velvarix.hint_rod";
            case LINE -> "repair.velvarix.hint_line";
            case HOOK -> "repair.velvarix.hint_hook";
        };
        Component text = Component.m_237110_(key, j.stack().m_41786_(), pct,
                Component.m_237115_(master == Master.SMITH ? "repair.velvarix.at_smith" : "repair.velvarix.at_netmaker"),
                Units.grouped(j.price()));
        FeedKind.GEAR.send(player, text);
        // Copied before it is coloured, so the feed line keeps its own plain style.
        player.m_5661_(text.m_6881_().m_130940_(ChatFormatting.GOLD), true);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Leaving drops the hint memory, so a returning player hears every hint again.
        HINTED.remove(event.getEntity().m_20148_());
    }
}
