package com.velvarix.client.render;

import com.velvarix.client.ClientActs;
import com.velvarix.client.ClientAppearances;
import com.velvarix.cosmetic.Catalogue;
import com.velvarix.cosmetic.CosmeticSlot;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Hides worn armour while a player is rendered, on this client only.
 * The real stacks are taken out of the armour slots for the render and
 * put back right after, so nothing changes in the inventory itself.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public final class HatOverHelmet {
    private HatOverHelmet() {}

    // Which armour a player hides: a bitmask, one bit per slot. Masks
    // arrive as "armor_hide" messages; the local player's own changes
    // are sent the same way.
    public static final int BOOTS = 1, LEGS = 2, CHEST = 4, HEAD = 8, ALL = 15;
    /**
     * Keyed by player UUID. Incoming masks are cut to the low four bits, so any value stays within
     * 0..15.
     */
    private static final Map<UUID, Integer> MASKS = new ConcurrentHashMap<>();
    static { ClientActs.on("armor_hide", t -> MASKS.put(
            t.m_128342_("id"), t.m_128451_("mask") & 15)); }

    /** Whether the player wears a known hat cosmetic, which always
     *  hides the helmet. */
    private static boolean wearsHat(Player p) {
        String id = ClientAppearances.get(p.m_20148_()).worn(
                CosmeticSlot.HAT);
        return id != null && Catalogue.get(id) != null;
    }

    /** The local player's hide mask, or 0 when not in a world. */
    public static int mine() {
        LocalPlayer me = Minecraft.m_91087_().f_91074_;
        return me == null ? 0 : MASKS.getOrDefault(me.m_20148_(), 0);
    }

    /** Flip the given region bits and send the new mask. */
    public static void toggle(int bit) {
        LocalPlayer me = Minecraft.m_91087_().f_91074_;
        if (me == null) return;
        int m = mine();
        // Flips the bits as a group: if all of them are set they are all cleared, otherwise all
        // are set. With m = 5 and bit = 12, only bit 8 of the 12 is set, so the result is 13.
        m = (m & bit) == bit ? m & ~bit : m | bit;
        // The local copy is updated before sending, so the next render shows the change without
        // waiting for the message to come back.
        MASKS.put(me.m_20148_(), m);
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("mask", m);
        ClientActs.send("armor_hide", tag);
    }

    // Whether all armour of every other player is hidden too: a local
    // setting kept in a file in the game directory, off by default.
    private static final String FILE = "velvarix-armorview.txt";
    private static Boolean everyone;

    public static boolean everyone() {
        // Read from disk only once; after that the cached value is used until setEveryone changes
        // it. A missing or unreadable file reads as off.
        if (everyone == null) {
            try {
                File f = new File(
                        Minecraft.m_91087_().f_91069_, FILE);
                // Only the text "1", after trimming, turns the view on.
                everyone = f.isFile()
                        && Files.readString(f.toPath()).trim().equals("1");
            } catch (Exception e) { everyone = false; }
        }
        return everyone;
    }

    public static void setEveryone(boolean on) {
        // The in-memory value changes even when the write fails, so the setting still holds for
        // this session.
        everyone = on;
        try {
            Files.writeString(
                    new File(Minecraft.m_91087_().f_91069_, FILE).toPath(),
                    on ? "1" : "0");
        } catch (Exception ignored) {}
    }

    // Each slot's stack is held here for the duration of this player's
    // render, then put back.
    private static final ItemStack[] STASHED = {
            ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_};
    /**
     * Only one player's pieces are stashed at a time, which is why every render and tick first
     * restores whatever is held.
     */
    private static Player stashedFrom;

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderPre(RenderPlayerEvent.Pre event) {
        // Always restore first, so a cancelled or doubled render can
        // never leave a piece hidden.
        restore();
        if (event.isCanceled()) return;

        Player p = event.getEntity();
        if (p.m_20145_()) return;
        boolean isMe = p == Minecraft.m_91087_().f_91074_;
        // Each player's received mask is used here, the local player's included.
        int mask = MASKS.getOrDefault(p.m_20148_(), 0);
        // The everyone view hides all of another player's armour; a worn
        // hat always hides the helmet.
        if (everyone() && !isMe) mask = ALL;
        if (wearsHat(p)) mask |= HEAD;
        if (mask == 0) return;
        NonNullList<ItemStack> armour = p.m_150109_().f_35975_;
        boolean any = false;
        for (int slot = 0; slot < 4; slot++) {
            // Bit 1 << slot matches the BOOTS..HEAD constants, so armour slots run 0 boots to 3
            // head.
            if ((mask & (1 << slot)) == 0) continue;
            ItemStack worn = armour.get(slot);
            // Only ArmorItem stacks are hidden, so other items in a slot (a carved pumpkin, say)
            // still render.
            if (worn.m_41720_() instanceof ArmorItem) {
                STASHED[slot] = worn;
                armour.set(slot, ItemStack.f_41583_);
                any = true;
            }
        }
        if (any) stashedFrom = p;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderPost(RenderPlayerEvent.Post event) {
        restore();
    }

    /**
     * Runs at the start of each client tick, so a stash never outlasts one tick.
     */
    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        // Puts back anything a skipped post-render left hidden.
        if (event.phase == TickEvent.Phase.START) restore();
    }

    private static void restore() {
        if (stashedFrom == null) return;
        NonNullList<ItemStack> armour = stashedFrom.m_150109_().f_35975_;
        for (int slot = 0; slot < 4; slot++) {
            // The stash is put back only into a slot that is still empty, so a piece equipped
            // during the render is never overwritten. The stashed stack is then dropped.
            if (!STASHED[slot].m_41619_() && armour.get(slot).m_41619_()) {
                armour.set(slot, STASHED[slot]);
            }
            STASHED[slot] = ItemStack.f_41583_;
        }
        stashedFrom = null;
    }
}
