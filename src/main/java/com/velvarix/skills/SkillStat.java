/*
 * Lists the stats that skill nodes and talents add to. Each stat carries a lowercase id used in
 * its translation key and a flag that tells format whether to show it as a percentage. format
 * turns a summed amount into a signed tooltip string.
 */
package com.velvarix.skills;

import java.util.Locale;

/**
 * What a node or talent is measured in, and whether it is shown as a percentage.
 */
public enum SkillStat {

    BITE("bite", true),
    LUCK("luck", true),
    VALUE("value", true),
    TREASURE("treasure", true),
    TRAP("trap", true),

    HEALTH("health", false),
    REGEN("regen", false),
    ARMOR("armor", false),
    DAMAGE("damage", false),
    CRIT("crit", true),
    SPEED("speed", true);

    private final String id;
    private final boolean percent;

    SkillStat(String id, boolean percent) {
        this.id = id;
        this.percent = percent;
    }

    public String id() {
        return id;
    }

    public boolean percent() {
        return percent;
    }

    public String translationKey() {
        return "skill.velvarix.stat." + id;
    }

    /** "+4%" / "+2" — the node and talent tooltips show the delta. */
    public String format(float amount) {
        if (this == HEALTH) return num(amount);
        if (percent) {
            float p = amount * 100;
            // Rounds to a whole number when within 0.05 of one, else prints one decimal. Example:
            // LUCK at 0.015 gives p = 1.5, so "+1.5%"; BITE at 0.04 gives p = 4.0, so "+4%".
            return "+" + (Math.abs(p - Math.round(p)) < 0.05f ? Math.round(p)
                : String.format(Locale.ROOT, "%.1f", p)) + "%";
        }
        return num(amount);
    }

    private static String num(float amount) {
        return "+" + (Math.abs(amount - Math.round(amount)) < 0.05f ? Math.round(amount)
            : String.format(Locale.ROOT, "%.1f", amount));
    }
}
