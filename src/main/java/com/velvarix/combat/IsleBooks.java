/*
 * Builds enchanted book loot. book picks one enchantment and level from a fixed table chosen by
 * stage, and overcap builds a flagged book one level above an enchantment's maximum. cap reads
 * that flag through overcap(ItemStack) to allow the extra level for the three enchantments overcap
 * can pick.
 */
package com.velvarix.combat;

import com.velvarix.sea.DropLoot;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;

/**
 * The isles' enchanted loot books, tiered by stage, plus the rare overcap books.
 */
public final class IsleBooks {
    private IsleBooks() {
    }

    private record Entry(Enchantment enchantment, int level) {
    }

    /**
     * Stages fall into the bands ≤1, 2–3, 4–5, 6–7, 8–9 and 10 and up; zero or negative stages
     * take the first band.
     */
    private static Entry[] table(int stage) {
        if (stage <= 1) return new Entry[]{
                new Entry(Enchantments.f_44986_, 1), new Entry(Enchantments.f_44965_, 1),
                new Entry(Enchantments.f_44970_, 1), new Entry(Enchantments.f_44977_, 1)};
        if (stage <= 3) return new Entry[]{
                new Entry(Enchantments.f_44965_, 2), new Entry(Enchantments.f_44977_, 2),
                new Entry(Enchantments.f_44969_, 2), new Entry(Enchantments.f_44988_, 2),
                new Entry(Enchantments.f_44986_, 2)};
        if (stage <= 5) return new Entry[]{
                new Entry(Enchantments.f_44965_, 3), new Entry(Enchantments.f_44977_, 3),
                new Entry(Enchantments.f_44980_, 1), new Entry(Enchantments.f_44973_, 2),
                new Entry(Enchantments.f_44988_, 3)};
        if (stage <= 7) return new Entry[]{
                new Entry(Enchantments.f_44965_, 3), new Entry(Enchantments.f_44977_, 4),
                new Entry(Enchantments.f_44981_, 1), new Entry(Enchantments.f_44988_, 4),
                new Entry(Enchantments.f_44972_, 1), new Entry(Enchantments.f_44967_, 3)};
        if (stage <= 9) return new Entry[]{
                new Entry(Enchantments.f_44965_, 4), new Entry(Enchantments.f_44977_, 4),
                new Entry(Enchantments.f_44986_, 3), new Entry(Enchantments.f_44981_, 2),
                new Entry(Enchantments.f_44988_, 5), new Entry(Enchantments.f_44982_, 2)};
        return new Entry[]{
                new Entry(Enchantments.f_44965_, 4), new Entry(Enchantments.f_44977_, 5),
                new Entry(Enchantments.f_44988_, 5), new Entry(Enchantments.f_44982_, 3),
                new Entry(Enchantments.f_44983_, 3)};
    }

    /** One isle treasure book. */
    public static ItemStack book(int stage, RandomSource random) {
        Entry[] t = table(stage);
        // Any entry of the band can be picked, so one entry's odds are one in four in the lowest
        // band and one in five or six in the others.
        Entry e = t[random.m_188503_(t.length)];
        return DropLoot.book(e.enchantment(), e.level());
    }

    /** Overcap book: a major enchantment one level over its max.
     *  Marked so {@link #cap} lets it through. */
    public static ItemStack overcap(RandomSource random) {
        // Of the five outcomes, two give the first enchantment, two the second and one the third,
        // so the odds are 2/5, 2/5 and 1/5.
        Enchantment e = switch (random.m_188503_(5)) {
            case 0, 1 -> Enchantments.f_44977_;
            case 2, 3 -> Enchantments.f_44965_;
            default -> Enchantments.f_44988_;
        };
        // One over the maximum: an enchantment whose maximum is 5 comes out at 6.
        int level = e.m_6586_() + 1;
        ItemStack book = DropLoot.book(e, level);
        CompoundTag tag = book.m_41784_();
        // This flag is what lets cap accept the extra level for this stack.
        tag.m_128379_(OVERCAP, true);
        book.m_41714_(Component.m_237110_("islebook.velvarix.overcap_name",
                e.m_44700_(level)).m_130938_(s -> s.m_131155_(false).m_178520_(0xFF8A3D)));
        CompoundTag display = book.m_41698_("display");
        ListTag lore = new ListTag();
        // Lore lines are stored as JSON text strings in the display tag's Lore list, so the
        // component is serialised before it is wrapped.
        lore.add(StringTag.m_129297_(Component.Serializer.m_130703_(
                Component.m_237115_("islebook.velvarix.overcap_lore")
                        .m_130938_(s -> s.m_131155_(false).m_131140_(ChatFormatting.GRAY)))));
        display.m_128365_("Lore", lore);
        return book;
    }

    public static final String OVERCAP = "FcOvercap";

    /**
     * The emptiness and tag checks come first, so a stack without a tag is never read.
     */
    public static boolean overcap(ItemStack stack) {
        return !stack.m_41619_() && stack.m_41782_() && stack.m_41783_().m_128471_(OVERCAP);
    }

    /** The highest level allowed for an enchantment on this stack: its max, one more for
     *  the three overcap enchantments on an overcap book. */
    public static int cap(ItemStack stack, Enchantment enchantment) {
        // These are the three enchantments overcap can pick. A flagged book carrying one of them
        // with maximum 5 caps at 6, while any other enchantment on it keeps its normal maximum.
        boolean special = enchantment == Enchantments.f_44977_ || enchantment == Enchantments.f_44965_
                || enchantment == Enchantments.f_44988_;
        return enchantment.m_6586_() + (special && overcap(stack) ? 1 : 0);
    }
}
