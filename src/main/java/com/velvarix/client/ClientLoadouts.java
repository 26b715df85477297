package com.velvarix.client;

import com.velvarix.combat.Realm;
import com.velvarix.duel.Duels;
import com.velvarix.location.SpawnZone;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** The player's per-realm loadouts, stash and crate prizes, mirrored client-side from the server
 *  so any GUI can read them. */
@OnlyIn(Dist.CLIENT)
public final class ClientLoadouts {

    private static List<ItemStack> story = List.of();
    private static List<ItemStack> sea = List.of();
    /**
     * Realm.STORY is the answer until a level is first seen.
     */
    private static Realm last = Realm.STORY; // the answer when the current level gives none

    private ClientLoadouts() {}

    public static void set(List<ItemStack> storyItems, List<ItemStack> seaItems) {
        story = List.copyOf(storyItems);
        sea = List.copyOf(seaItems);
    }

    /** Which inventory slot holds each loadout item, per realm. */
    private static List<Integer> storySlots = List.of();
    private static List<Integer> seaSlots = List.of();

    public static void slots(List<Integer> story, List<Integer> sea) {
        storySlots = List.copyOf(story);
        seaSlots = List.copyOf(sea);
    }

    /** The slot of this realm's {@code index}th loadout item, or -1 when there is none. */
    public static int slotOf(Realm realm, int index) {
        List<Integer> list = realm == Realm.SEA ? seaSlots : storySlots;
        // -1 stands for an index out of range, including a negative one.
        return index >= 0 && index < list.size() ? list.get(index) : -1;
    }

    /** The tabbed stash, mirrored from the server: story, sea and common tabs. {@code here} is
     *  the server's flag sent along with it. */
    private static List<List<ItemStack>> stash = List.of(List.of(), List.of(), List.of());
    private static boolean stashHere;

    public static void stash(List<ItemStack> storyTab, List<ItemStack> seaTab,
            List<ItemStack> commonTab, boolean here) {
        stash = List.of(List.copyOf(storyTab), List.copyOf(seaTab), List.copyOf(commonTab));
        stashHere = here;
    }

    /**
     * A tab outside 0 to 2 throws, since no bounds check is done.
     */
    public static List<ItemStack> stashTab(int tab) { return stash.get(tab); }

    public static boolean stashHere() { return stashHere; }

    public static List<ItemStack> of(Realm realm) {
        return realm == Realm.SEA ? sea : story;
    }

    /** True when either loadout holds anything or the player is in the sea realm now. */
    public static boolean visitedSea() {
        // Note that a non-empty story loadout alone also makes this true.
        return !sea.isEmpty() || current() == Realm.SEA || !story.isEmpty();
    }

    /** True when both loadouts are empty. */
    public static boolean empty() { return story.isEmpty() && sea.isEmpty(); }

    /** The crate prizes waiting to be opened. */
    private static List<ItemStack> crate = List.of();

    public static void crate(List<ItemStack> prizes) { crate = List.copyOf(prizes); }

    public static List<ItemStack> crate() { return crate; }

    /** How many non-empty prizes are waiting. */
    public static int crateCount() {
        int n = 0;
        // Empty stacks may fill prize slots and are not counted.
        for (ItemStack s : crate) if (!s.m_41619_()) n++;
        return n;
    }

    /** Whether the sea loadout is worn; decides the realm reported at spawn. */
    private static boolean seaWorn;

    public static void worn(boolean sea) { seaWorn = sea; }

    /** Which realm the player is in right now, read from the level. At spawn it answers with the
     *  worn loadout's realm; in a duel arena or without a level it repeats the last answer. */
    public static Realm current() {
        var mc = Minecraft.m_91087_();
        // Spawn is checked first, so the realm there comes only from the worn loadout.
        if (mc.f_91073_ != null && mc.f_91073_.m_46472_().equals(SpawnZone.SPAWN))
            return last = (seaWorn ? Realm.SEA : Realm.STORY);
        // Arena levels leave last alone, so a duel reports the realm the player came from.
        if (mc.f_91073_ != null && !mc.f_91073_.m_46472_().equals(Duels.ARENA))
            last = Realm.of(mc.f_91073_);
        return last;
    }

    /** Whether the player is in the spawn level. */
    public static boolean inHarbour() {
        var mc = Minecraft.m_91087_();
        return mc.f_91073_ != null && mc.f_91073_.m_46472_().equals(SpawnZone.SPAWN);
    }

    /** The realm the player isn't in. */
    public static Realm other() { return current().other(); }
}
