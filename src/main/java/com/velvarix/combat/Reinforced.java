/*
 * Builds upgraded item stacks: armour pieces and swords with fixed bonuses, and trophy weapons
 * whose stats follow a random roll. Each builder copies the base item's default modifiers onto the
 * stack, adds its own, writes an int under TAG, and sets a non-italic coloured name and grey lore
 * in the display tag. Armour and blades go through mark, which calls lore. Trophies write their
 * name, two-line lore and a fixed TAG of 3 inline. Modifier UUIDs are name-based hashes of fixed
 * strings plus the slot or titan name, so rebuilding the same piece gives the same IDs.
 */
package com.velvarix.combat;

import com.google.common.collect.Multimap;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;

/**
 * Weapon/armour upgrades built from vanilla registry items plus a few attribute modifiers and
 * enchantments, marked with {@link #TAG}.
 */
public final class Reinforced {

    /** NBT marker holding the item's grade. Absent/0 = ordinary item. */
    public static final String TAG = "VelvarixReinforced";

    private Reinforced() {}

    public static boolean is(ItemStack stack) {
        // True only when the stack has a tag and TAG holds a positive int, so a stack marked with
        // grade 0 still reads as ordinary.
        return stack.m_41782_() && stack.m_41783_().m_128451_(TAG) > 0;
    }

    // ---- Loot/coffer items -------------------------------------------------

    /** A reinforced armour piece for {@code slot} (head/chest/legs/feet): a vanilla material with
     *  bonus armour, toughness, a touch of knockback resistance, and upgraded enchantments.
     *  Grade 2 steps the material up a tier. Always marked. */
    public static ItemStack armour(EquipmentSlot slot, int grade) {
        Item base;
        // Any slot other than HEAD, CHEST or LEGS falls to the default arm, so a hand slot gets
        // the feet item. Grade 3 and above picks the same items as grade 2.
        switch (slot) {
            case HEAD -> base = grade >= 2 ? Items.f_42480_ : Items.f_42472_;
            case CHEST -> base = grade >= 2 ? Items.f_42481_ : Items.f_42473_;
            case LEGS -> base = grade >= 2 ? Items.f_42482_ : Items.f_42474_;
            default -> base = grade >= 2 ? Items.f_42483_ : Items.f_42475_;
        }
        ItemStack stack = new ItemStack(base);
        // Only an ArmorItem base gets modifiers and the mark; any other base comes back as a plain
        // stack that is() rejects.
        if (base instanceof ArmorItem armour) {
            // Copy the item's default modifiers onto the stack first, since stack modifiers replace them.
            Multimap<Attribute, AttributeModifier> base0 = armour.m_7167_(slot);
            base0.forEach((attr, mod) -> stack.m_41643_(attr, mod, slot));
            // The slot name in the hashed string keeps each slot's armour modifier ID distinct;
            // toughness and knockback hash their own prefixes for the same reason.
            UUID u = UUID.nameUUIDFromBytes(("fc_reinforced_" + slot.m_20751_()).getBytes(StandardCharsets.UTF_8));
            // Grade 1 adds 1.5 armour and 1.0 toughness; grade 2 or more adds 2.0 of each.
            double armorAdd = grade >= 2 ? 2.0 : 1.5;
            double toughAdd = grade >= 2 ? 2.0 : 1.0;
            stack.m_41643_(Attributes.f_22284_, new AttributeModifier(u, "fc_reinforced_armor", armorAdd, AttributeModifier.Operation.ADDITION), slot);
            stack.m_41643_(Attributes.f_22285_, new AttributeModifier(UUID.nameUUIDFromBytes(("fc_reinforced_tough_" + slot.m_20751_()).getBytes(StandardCharsets.UTF_8)), "fc_reinforced_toughness", toughAdd, AttributeModifier.Operation.ADDITION), slot);
            // Unlike the other bonuses this grows with every grade: 0.05 at grade 1, 0.10 at 2,
            // 0.15 at 3, and a zero-value modifier at grade 0.
            stack.m_41643_(Attributes.f_22278_, new AttributeModifier(UUID.nameUUIDFromBytes(("fc_reinforced_kb_" + slot.m_20751_()).getBytes(StandardCharsets.UTF_8)), "fc_reinforced_kb", 0.05 * grade, AttributeModifier.Operation.ADDITION), slot);
            stack.m_41663_(Enchantments.f_44986_, 3);
            stack.m_41663_(Enchantments.f_44965_, grade >= 2 ? 4 : 3);
            return mark(stack, grade, "reinforced.velvarix.armour");
        }
        return stack;
    }

    /** A random reinforced armour piece (any slot). */
    public static ItemStack randomArmour(RandomSource random, int grade) {
        EquipmentSlot[] slots = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
        // The roll indexes the four-entry array, so any of the four armour slots can come out.
        return armour(slots[random.m_188503_(slots.length)], grade);
    }

    /** A reinforced sword with boosted damage and upgraded enchantments; the material steps up a tier
     *  at grade 2. */
    public static ItemStack blade(int grade) {
        ItemStack stack = new ItemStack(grade >= 2 ? Items.f_42393_ : Items.f_42388_);
        Multimap<Attribute, AttributeModifier> base = stack.m_41720_().m_7167_(EquipmentSlot.MAINHAND);
        base.forEach((attr, mod) -> stack.m_41643_(attr, mod, EquipmentSlot.MAINHAND));
        // All blades share one fixed modifier ID; the bonus is +1.5 below grade 2 and +2.5 from
        // grade 2.
        stack.m_41643_(Attributes.f_22281_, new AttributeModifier(UUID.nameUUIDFromBytes("fc_reinforced_blade".getBytes(StandardCharsets.UTF_8)), "fc_reinforced_damage", grade >= 2 ? 2.5 : 1.5, AttributeModifier.Operation.ADDITION), EquipmentSlot.MAINHAND);
        stack.m_41663_(Enchantments.f_44986_, 3);
        stack.m_41663_(Enchantments.f_44977_, grade >= 2 ? 5 : 4);
        return mark(stack, grade, "reinforced.velvarix.blade");
    }

    /** A Titan trophy rolled with a fresh random source. */
    public static ItemStack trophy(String titan) {
        return trophy(titan, RandomSource.m_216327_());
    }

    /** A Titan trophy: a weapon picked from the Titan's pool and graded by a per-drop roll that scales
     *  its damage, its signature enchantment and the number of random extras. Unbreakable and marked. */
    public static ItemStack trophy(String titan, RandomSource random) {
        // Any name other than "kraken" or "leviathan", including unknown ones, uses the default
        // pool. The name still feeds the UUIDs and translation keys, and a null name makes the
        // String switch throw.
        Item[] kinds = switch (titan) {
            case "kraken" -> new Item[] { Items.f_42713_, Items.f_42396_, Items.f_42393_ };
            case "leviathan" -> new Item[] { Items.f_42393_, Items.f_42396_, Items.f_42717_ };
            default -> new Item[] { Items.f_42393_, Items.f_42396_, Items.f_42411_ };
        };
        Item type = kinds[random.m_188503_(kinds.length)];

        ItemStack stack = new ItemStack(type);
        // The forging roll: 0..1, averaging three draws for a bell-shaped spread, with a small chance
        // of a top-end roll.
        float r = (random.m_188501_() + random.m_188501_() + random.m_188501_()) / 3f;
        // About 7% of drops replace the average with 0.92 plus up to 0.08, which always lands in
        // grade 3.
        if (random.m_188501_() < 0.07f) r = 0.92f + random.m_188501_() * 0.08f;
        // Example: draws 0.4, 0.7 and 0.9 average to 0.667, which clears 0.65 but not 0.9, giving
        // grade 2.
        int grade = r >= 0.9f ? 3 : r >= 0.65f ? 2 : r >= 0.35f ? 1 : 0;

        boolean ranged = type == Items.f_42411_ || type == Items.f_42717_; // the other kinds get melee stats
        if (!ranged) {
            Multimap<Attribute, AttributeModifier> base = type.m_7167_(EquipmentSlot.MAINHAND);
            base.forEach((attr, mod) -> stack.m_41643_(attr, mod, EquipmentSlot.MAINHAND));
            // Damage scales with the roll (2.5..6.5); attack speed scales too, with a higher floor for one kind.
            double dmg = Math.round((2.5 + r * 4.0) * 10) / 10.0;
            // At r = 0.667 the special kind gets 0.15 + 0.233, rounded to 0.38, and the others get
            // 0.267, rounded to 0.27.
            double spd = type == Items.f_42396_ ? 0.15 + r * 0.35 : r * 0.4;
            spd = Math.round(spd * 100) / 100.0;
            stack.m_41643_(Attributes.f_22281_, new AttributeModifier(
                UUID.nameUUIDFromBytes(("fc_titan_" + titan).getBytes(StandardCharsets.UTF_8)), "fc_titan_damage", dmg, AttributeModifier.Operation.ADDITION), EquipmentSlot.MAINHAND);
            // For the other kinds a roll below 0.0125 rounds speed to 0, and then no speed
            // modifier is added.
            if (spd > 0) {
                stack.m_41643_(Attributes.f_22283_, new AttributeModifier(
                    UUID.nameUUIDFromBytes(("fc_titan_speed_" + titan).getBytes(StandardCharsets.UTF_8)), "fc_titan_speed", spd, AttributeModifier.Operation.ADDITION), EquipmentSlot.MAINHAND);
            }
        }
        // Each kind's signature enchantment, scaled by the grade.
        if (type == Items.f_42713_) {
            // The signature level is 3 at grade 0 and caps at 5 from grade 2; a coin flip adds one
            // of two further enchantments at level 3.
            stack.m_41663_(Enchantments.f_44956_, 3 + Math.min(2, grade));
            stack.m_41663_(random.m_188499_() ? Enchantments.f_44955_ : Enchantments.f_44957_, 3);
        } else if (type == Items.f_42411_) {
            stack.m_41663_(Enchantments.f_44988_, 3 + Math.min(2, grade));
        } else if (type == Items.f_42717_) {
            // This kind's signature enchantment uses a lower base and cap: level 2 at grade 0,
            // otherwise 3.
            stack.m_41663_(Enchantments.f_44960_, 2 + Math.min(1, grade));
        } else {
            stack.m_41663_(Enchantments.f_44977_, 3 + Math.min(2, grade));
        }

        // Roll a few random extras from the weapon's pool. Stable derived UUIDs keep the modifiers tidy.
        List<Runnable> pool = new ArrayList<>();
        UUID moveId = UUID.nameUUIDFromBytes(("fc_titan_move_" + titan).getBytes(StandardCharsets.UTF_8));
        UUID hpId = UUID.nameUUIDFromBytes(("fc_titan_hp_" + titan).getBytes(StandardCharsets.UTF_8));
        UUID kbId = UUID.nameUUIDFromBytes(("fc_titan_kb_" + titan).getBytes(StandardCharsets.UTF_8));
        if (!ranged) {
            pool.add(() -> stack.m_41663_(Enchantments.f_44981_, 1 + random.m_188503_(2)));
            pool.add(() -> stack.m_41663_(Enchantments.f_44980_, 1 + random.m_188503_(2)));
            // Melee pools hold two or three entries before the four shared extras, giving six or
            // seven in total; the bow pool reaches seven and the other ranged pool six.
            if (type == Items.f_42393_) pool.add(() -> stack.m_41663_(Enchantments.f_44983_, 2 + random.m_188503_(2)));
        } else if (type == Items.f_42411_) {
            pool.add(() -> stack.m_41663_(Enchantments.f_44990_, 1));
            pool.add(() -> stack.m_41663_(Enchantments.f_44989_, 1 + random.m_188503_(2)));
            pool.add(() -> stack.m_41663_(Enchantments.f_44952_, 1));
        } else {
            pool.add(() -> stack.m_41663_(Enchantments.f_44959_, 1));
            pool.add(() -> stack.m_41663_(Enchantments.f_44961_, 2 + random.m_188503_(3)));
        }
        pool.add(() -> stack.m_41663_(Enchantments.f_44982_, 1 + random.m_188503_(3)));
        // A multiplicative movement bonus of 0.04 plus 0.01 per step of its roll, unlike the
        // additive health and knockback extras below.
        pool.add(() -> stack.m_41643_(Attributes.f_22279_, new AttributeModifier(moveId, "fc_titan_move", 0.04 + random.m_188503_(6) * 0.01, AttributeModifier.Operation.MULTIPLY_BASE), EquipmentSlot.MAINHAND));
        pool.add(() -> stack.m_41643_(Attributes.f_22276_, new AttributeModifier(hpId, "fc_titan_hp", 2.0 + random.m_188503_(3) * 2.0, AttributeModifier.Operation.ADDITION), EquipmentSlot.MAINHAND));
        pool.add(() -> stack.m_41643_(Attributes.f_22278_, new AttributeModifier(kbId, "fc_titan_kb", 0.1 + random.m_188503_(3) * 0.05, AttributeModifier.Operation.ADDITION), EquipmentSlot.MAINHAND));
        // Seeding java.util.Random from the RandomSource keeps the shuffle tied to the same random
        // stream as the rest of the roll.
        Collections.shuffle(pool, new Random(random.m_188505_()));
        int extras = grade >= 2 ? 3 : 2;
        // Grade 2 or 3 applies the first three shuffled extras, lower grades two; the min keeps
        // the loop inside the pool.
        for (int i = 0; i < Math.min(extras, pool.size()); i++) pool.get(i).run();

        // Ranged trophies always carry Unbreaking III.
        if (ranged) stack.m_41663_(Enchantments.f_44986_, 3);
        // Trophies are made unbreakable and keep their raw roll under FcTrophyRoll; armour and
        // blades get neither.
        stack.m_41784_().m_128379_("Unbreakable", true);
        stack.m_41784_().m_128350_("FcTrophyRoll", r);
        // The name fills in the grade label, the titan label and the item's own description key,
        // coloured 0xFF4D6D at grade 3, 0xFF8A3D at grade 2 and 0xFFC857 below.
        stack.m_41714_(Component.m_237110_("reinforced.velvarix.trophy_name",
            Component.m_237115_("reinforced.velvarix.trophy_grade." + grade),
            Component.m_237115_("reinforced.velvarix.trophy." + titan),
            type.m_41466_()).m_130938_(s -> s.m_131155_(false)
                .m_178520_(grade >= 3 ? 0xFF4D6D : grade == 2 ? 0xFF8A3D : 0xFFC857)));
        // TAG is 3 whatever the rolled grade, so even a grade-0 trophy passes is().
        stack.m_41784_().m_128405_(TAG, 3);
        CompoundTag display = stack.m_41698_("display");
        ListTag lore = new ListTag();
        lore.add(StringTag.m_129297_(Component.Serializer.m_130703_(
            Component.m_237115_("reinforced.velvarix.trophy_lore").m_130938_(s -> s.m_131155_(false).m_131140_(ChatFormatting.GRAY)))));
        // The roll is shown as a whole percentage, for example r = 0.667 shows 67; this list
        // replaces any existing lore.
        lore.add(StringTag.m_129297_(Component.Serializer.m_130703_(
            Component.m_237110_("reinforced.velvarix.trophy_roll", Math.round(r * 100)).m_130938_(s -> s.m_131155_(false).m_131140_(ChatFormatting.DARK_GRAY)))));
        display.m_128365_("Lore", lore);
        return stack;
    }

    /**
     * Writes the grade, a name built from nameKey around the item's description key, and a colour
     * that splits at grade 2 like the trophy scale.
     */
    private static ItemStack mark(ItemStack stack, int grade, String nameKey) {
        stack.m_41784_().m_128405_(TAG, grade);
        stack.m_41714_(Component.m_237110_(nameKey, stack.m_41720_().m_41466_())
            .m_130938_(s -> s.m_131155_(false).m_178520_(grade >= 2 ? 0xFF8A3D : 0xFFC857)));
        lore(stack, "reinforced.velvarix.lore");
        return stack;
    }

    /**
     * Lore entries are stored as serialized component JSON strings; the new one-line list
     * overwrites any existing lore.
     */
    private static void lore(ItemStack stack, String key) {
        CompoundTag display = stack.m_41698_("display");
        ListTag lore = new ListTag();
        lore.add(StringTag.m_129297_(Component.Serializer.m_130703_(
            Component.m_237115_(key).m_130938_(s -> s.m_131155_(false).m_131140_(ChatFormatting.GRAY)))));
        display.m_128365_("Lore", lore);
    }
}
