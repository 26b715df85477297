package com.velvarix.cosmetic;

import com.velvarix.capability.FCCapabilities;
import com.velvarix.server.db.AppearanceStore;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

/**
 * Server-side wardrobes, loaded per player at login.
 *
 * The visible part of a wardrobe is an {@link Appearance}; starter items are
 * owned without being stored, so even an untouched wardrobe owns them.
 */
public final class Wardrobe {

    private static final Map<UUID, Appearance> LOOKS = new ConcurrentHashMap<>();
    private static final Map<UUID, Set<String>> OWNED = new ConcurrentHashMap<>();

    private Wardrobe() {
    }

    public static void load(ServerPlayer player) {
        UUID uuid = player.m_20148_();
        Appearance appearance = AppearanceStore.loadAppearance(uuid);
        // A copy, so adding starter items never changes what the store returned.
        Set<String> owned = new LinkedHashSet<>(AppearanceStore.loadOwned(uuid));
        owned.addAll(Catalogue.starterItems());
        LOOKS.put(uuid, appearance);
        OWNED.put(uuid, owned);
    }

    public static void unload(ServerPlayer player) {
        LOOKS.remove(player.m_20148_());
        OWNED.remove(player.m_20148_());
    }

    public static Appearance appearance(UUID uuid) {
        // A player with nothing loaded gets a blank appearance, and it is cached, so later calls
        // edit the same object.
        return LOOKS.computeIfAbsent(uuid, k -> new Appearance());
    }

    public static Set<String> owned(UUID uuid) {
        // An unloaded player still owns the starter items.
        return OWNED.computeIfAbsent(uuid, k -> new LinkedHashSet<>(Catalogue.starterItems()));
    }

    public static boolean owns(UUID uuid, String cosmeticId) {
        return owned(uuid).contains(cosmeticId);
    }

    /** Brings a pet out, or puts it away. Only a pet the player has can come out. */
    public static void setPet(ServerPlayer player, PetType pet) {
        UUID uuid = player.m_20148_();
        Appearance look = appearance(uuid);
        // A pet the player's capability does not hold is put away, not brought out.
        look.setPet(pet != null && FCCapabilities.get(player).hasPet(pet) ? pet : null);
        AppearanceStore.saveAppearance(uuid, look);
    }

    /** Returns false when it was already theirs. */
    public static boolean grant(UUID uuid, String cosmeticId) {
        // Only a new item is written to the store, so granting the same item twice stores it once.
        if (!owned(uuid).add(cosmeticId)) return false;
        AppearanceStore.grant(uuid, cosmeticId);
        return true;
    }

    /** Applies the requested appearance, dropping worn cosmetics the player does not own. */
    public static void apply(ServerPlayer player, Appearance requested) {
        UUID uuid = player.m_20148_();
        Appearance current = appearance(uuid);
        Set<String> owned = owned(uuid);

        current.setSkinTone(requested.skinTone());
        current.setHairColor(requested.hairColor());
        current.setEyeColor(requested.eyeColor());
        current.setHair(requested.hair());
        current.setFacialHair(requested.facialHair());
        // Applying an appearance always drops the player's own skin in favour of the default
        // fisherman skin.
        current.setOwnSkin(false);
        current.setSkin(FishermanSkin.DEFAULT);
        current.setCreated(true);

        for (CosmeticSlot slot : CosmeticSlot.values()) {
            String wanted = requested.worn(slot);
            if (wanted == null) {
                current.wear(slot, null);
                continue;
            }
            CosmeticDef def = Catalogue.get(wanted);
            // A cosmetic is worn only if it exists, belongs to this slot and is owned; anything
            // else empties the slot instead of keeping the old item.
            if (def == null || def.slot() != slot || !owned.contains(wanted)) {
                current.wear(slot, null);
            } else {
                current.wear(slot, wanted);
            }
        }

        AppearanceStore.saveAppearance(uuid, current);
    }
}
