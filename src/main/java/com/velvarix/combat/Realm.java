package com.velvarix.combat;

import com.velvarix.item.DivingGear;
import com.velvarix.sea.OpenSea;

import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.level.Level;

/**
 * Which realm a piece of gear belongs to. The realm is a tag stamped on the stack,
 * not a property of the item.
 */
public enum Realm {
    STORY, SEA;

    public static final String TAG = "VelvarixRealm";

    /**
     * The lowercase name is what gets stored in the stack tag and used in translation keys.
     */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    public Realm other() {
        return this == STORY ? SEA : STORY;
    }

    public String translationKey() {
        return "realm.velvarix." + id();
    }

    public static Realm of(Level level) {
        // A null level counts as STORY.
        return level != null && level.m_46472_().equals(OpenSea.SEA) ? SEA : STORY;
    }

    public static Realm byId(String id) {
        // Any value other than "sea", including a missing or unknown one, is read as STORY.
        return "sea".equals(id) ? SEA : STORY;
    }

    /** Armor, weapons, shields and fishing rods, except diving and wanderer gear. */
    public static boolean isGear(ItemStack stack) {
        if (stack.m_41619_()) return false;
        Item item = stack.m_41720_();
        // Diving and wanderer gear never has a realm, even when it is armor.
        if (item instanceof DivingGear || WandererGear.is(stack)) return false;
        return item instanceof ArmorItem || item instanceof SwordItem || item instanceof BowItem
                || item instanceof CrossbowItem || item instanceof TridentItem
                || item instanceof ShieldItem || item instanceof AxeItem || stack.m_150930_(Items.f_42747_);
    }

    public static boolean tagged(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128441_(TAG);
    }

    /**
     * Untagged gear is story gear; anything that isn't gear has no realm.
     */
    public static Realm of(ItemStack stack) {
        // Returns null for non-gear, so callers must handle a missing realm.
        if (!isGear(stack)) return null;
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128441_(TAG) ? byId(tag.m_128461_(TAG)) : STORY;
    }

    public static ItemStack stamp(ItemStack stack, Realm realm) {
        // Non-gear stacks are returned unchanged; the stack is modified in place and not copied.
        if (isGear(stack)) stack.m_41784_().m_128359_(TAG, realm.id());
        return stack;
    }
}
