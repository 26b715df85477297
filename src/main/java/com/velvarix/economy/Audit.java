/*
 * Totals every coin sink in the game, models how many coins a player earns over a 140-hour run,
 * and rates each pearl crate by the coins it returns per pearl. sinks rebuilds the cost list from
 * the upgrade, barter, armory and sharpening tables on every call. totalSinks, hoursToFinish,
 * pearlsToBuyTheGame and report each call it again instead of caching it. report turns these
 * figures into coloured chat lines that flag a run that is too short or too long, and crates that
 * pay too well.
 */
package com.velvarix.economy;

import com.velvarix.combat.Armory;
import com.velvarix.data.VelvaRixData;
import com.velvarix.island.IslandUpgrade;
import com.velvarix.ship.ShipUpgrade;
import com.velvarix.tackle.Sharpening;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

/**
 * Сводка экономики: все траты монет по строкам, модельный доход и курс
 * жемчуга к монетам по ящикам.
 */
public final class Audit {
    /** Курс монет за жемчужину, выше которого ящик подсвечивается красным. */
    public static final double PEARL_CEILING = 12.0;

    private Audit() {}

    /**
     * One cost row: a label, such as "ship." followed by the upgrade name, and the coins it takes
     * to buy all of it.
     */
    public record Line(String name, long coins) {}

    /** Вся монета, которую можно во что-то вложить, по строкам. */
    public static List<Line> sinks() {
        List<Line> out = new ArrayList<>();
        for (ShipUpgrade u : ShipUpgrade.values()) {
            out.add(new Line("ship." + u.getName(), ladder(u)));
        }
        for (IslandUpgrade u : IslandUpgrade.values()) {
            out.add(new Line("island." + u.getName(), ladder(u)));
        }

        // Barter is summed over every location into a single row, so it is the price of taking
        // each location's offer once.
        long barter = 0;
        for (var loc : VelvaRixData.allLocations()) {
            barter += RodBarter.offerFor(loc).coins();
        }
        out.add(new Line("rod barter", barter));

        out.add(new Line("weapons", Armory.totalCoins(Armory.Section.WEAPONS)));
        out.add(new Line("armour", Armory.totalCoins(Armory.Section.ARMOUR)));

        long sharp = 0;
        // Sharpening levels 0 through 3 are added, four steps in all.
        for (int level = 0; level < 4; level++) sharp += Sharpening.coinCost(level);
        out.add(new Line("sharpening", sharp));
        return out;
    }

    private static long ladder(ShipUpgrade u) {
        long sum = 0;
        // Adds costTo for tiers from minTier up to but not including maxTier: with minTier 1 and
        // maxTier 4 that is costTo(1) + costTo(2) + costTo(3).
        for (int i = u.minTier(); i < u.maxTier(); i++) sum += u.costTo(i);
        return sum;
    }

    private static long ladder(IslandUpgrade u) {
        long sum = 0;
        // Island upgrades count from level 0, so a maxLevel of 3 adds costTo(0), costTo(1) and
        // costTo(2).
        for (int i = 0; i < u.maxLevel(); i++) sum += u.costTo(i);
        return sum;
    }

    public static long totalSinks() {
        long sum = 0;
        for (Line l : sinks()) sum += l.coins();
        return sum;
    }

    /** Доход за 140 часов, растущий экспоненциально от 2600 до 64000 монет в час. */
    public static long modelledIncome() {
        double stick = 2_600;
        double carbon = 64_000;
        int dailyHours = 140;
        double spread = carbon / stick;
        // Integrates an hourly rate that grows exponentially from stick to carbon: total = stick *
        // hours * (r - 1) / ln r, with r = carbon / stick. Here r is about 24.6 and ln r about
        // 3.20, which gives an average of roughly 19,170 coins an hour and about 2.68 million
        // coins in all.
        return Math.round(stick * dailyHours * (spread - 1) / Math.log(spread));
    }

    /** Часы до покупки всех строк при модельном доходе. */
    public static double hoursToFinish() {
        long income = modelledIncome();
        // Scales the 140 hours by cost over income, as if income were earned evenly. If the sinks
        // total twice the modelled income, the result is 280 hours. A non-positive income returns
        // 0 instead of dividing.
        return income <= 0 ? 0 : (double) (totalSinks() * 140L) / income;
    }

    /** Монеты, которые в среднем возвращает одна жемчужина в данном ящике. */
    public static double coinsPerPearl(Crate crate) {
        double coins = 0;
        for (Crate.Slot s : crate.slots()) {
            if (s.kind() != Crate.Slot.Kind.COINS) continue;
            // Each coin slot adds its midpoint times its share of the total weight. A slot paying
            // 10 to 30 with weight 2 out of 4 adds 20 * 0.5 = 10 coins.
            coins += ((s.min() + s.max()) / 2.0) * s.weight() / crate.totalWeight();
        }
        // Dividing by the price turns expected coins per opening into coins per pearl: 10 coins at
        // a price of 2 gives 5. A price of zero or less gives 0.
        return crate.price() <= 0 ? 0 : coins / crate.price();
    }

    public static List<Component> report() {
        List<Component> out = new ArrayList<>();
        out.add(Component.m_237113_("VelvaRix economy").m_130940_(ChatFormatting.AQUA));

        long total = 0;
        for (Line l : sinks()) {
            total += l.coins();
            out.add(Component.m_237113_(String.format(Locale.ROOT, "  %-18s %,12d", l.name(), l.coins()))
                    .m_130940_(ChatFormatting.GRAY));
        }
        long income = modelledIncome();
        out.add(Component.m_237113_(String.format(Locale.ROOT, "  %-18s %,12d", "TOTAL COST", total))
                .m_130940_(ChatFormatting.WHITE));
        out.add(Component.m_237113_(String.format(Locale.ROOT, "  %-18s %,12d", "modelled income", income))
                .m_130940_(ChatFormatting.WHITE));

        double hours = hoursToFinish();
        // Red above 175 hours, yellow below 105, and green in between, which is 75% to 125% of the
        // 140-hour target.
        ChatFormatting c = hours > 175 ? ChatFormatting.RED
                : hours < 105 ? ChatFormatting.YELLOW : ChatFormatting.GREEN;
        out.add(Component.m_237113_(String.format(Locale.ROOT,
                "  finishes in %.0f h (target %d h)", hours, 140))
                .m_130940_(c));

        out.add(Component.m_237113_("  pearl -> coin rate by crate").m_130940_(ChatFormatting.AQUA));
        for (Crate crate : Crate.values()) {
            double rate = coinsPerPearl(crate);
            ChatFormatting rc = rate > PEARL_CEILING ? ChatFormatting.RED : ChatFormatting.GREEN;
            out.add(Component.m_237113_(String.format(Locale.ROOT, "    %-10s %6.1f coins/pearl",
                    crate.id(), rate)).m_130940_(rc));
        }

        double tobuy = pearlsToBuyTheGame();
        out.add(Component.m_237113_(String.format(Locale.ROOT, "    a full run would cost %,.0f pearls", tobuy))
                .m_130940_(ChatFormatting.GRAY));
        return out;
    }

    /** Жемчуг на покупку всех строк по самому выгодному ящику; бесконечность,
     *  если ни один ящик не даёт монет. */
    private static double pearlsToBuyTheGame() {
        double best = 0;
        for (Crate crate : Crate.values()) best = Math.max(best, coinsPerPearl(crate));
        // Uses only the best-paying crate, so the result is the smallest pearl count that could
        // buy every sink.
        return best <= 0 ? Double.POSITIVE_INFINITY : totalSinks() / best;
    }
}
