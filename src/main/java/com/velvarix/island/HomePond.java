package com.velvarix.island;

import com.velvarix.capability.PlayerProgress;
import com.velvarix.data.VelvaRixData;
import com.velvarix.fish.FishRoller;
import com.velvarix.fish.FishSpecies;
import com.velvarix.fish.FishStack;
import com.velvarix.location.FishingLocation;
import com.velvarix.location.LocationManager;
import com.velvarix.sea.Roamers;
import com.velvarix.server.Acts;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The private pond on the player's own island. A bite there may pull from the
 * player's own stock instead of the wild roll. Stocked species breed over time:
 * breeding is computed lazily from a stored wall-clock timestamp with a capped
 * catch-up, so offline time grows the stock without simulating anything.
 * Crouch + right-click water on your own island with a fish to release it into
 * the pond.
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class HomePond {

    private static final String KEY = "FcHomePond";
    /** Total fish across all species kept in the tank. */
    public static final int CAP = 40;
    /** Cap per species. */
    public static final int CAP_SPECIES = 12;
    /** Breeding cycle: one new fish per stocked species (pair required). */
    public static final long BREED_MS = 40L * 60_000L;
    /** Most breeding cycles settled at once after a long absence. */
    private static final int CATCH_UP = 6;

    private HomePond() {}

    private static CompoundTag data(Player player) {
        CompoundTag root = player.getPersistentData();
        if (!root.m_128441_(Player.PERSISTED_NBT_TAG)) root.m_128365_(Player.PERSISTED_NBT_TAG, new CompoundTag());
        CompoundTag persisted = root.m_128469_(Player.PERSISTED_NBT_TAG);
        if (!persisted.m_128441_(KEY)) persisted.m_128365_(KEY, new CompoundTag());
        return persisted.m_128469_(KEY);
    }

    /** The species-count map: species id string -> count. */
    private static CompoundTag fish(CompoundTag data) {
        if (!data.m_128441_("f")) data.m_128365_("f", new CompoundTag());
        return data.m_128469_("f");
    }

    public static int total(ServerPlayer player) {
        CompoundTag fishTag = fish(data(player));
        int total = 0;
        for (String key : fishTag.m_128431_()) total += fishTag.m_128451_(key);
        return total;
    }

    /** Settles the elapsed breeding cycles: +1 per stocked species (needs 2+, caps). */
    public static void breed(ServerPlayer player) {
        breed(player, false);
    }

    /** @return how many new fish the elapsed cycles bred. {@code quiet} suppresses the chat line. */
    public static int breed(ServerPlayer player, boolean quiet) {
        // The stored timestamp advances by whole cycles only, so leftover time toward the next
        // cycle is kept rather than lost.
        CompoundTag data = data(player);
        long now = System.currentTimeMillis();
        long last = data.m_128454_("t");
        // A missing or zero timestamp starts the clock now and breeds nothing, so a first call
        // never settles a huge backlog.
        if (last <= 0) {
            data.m_128356_("t", now);
            return 0;
        }
        // Capped at CATCH_UP cycles: with BREED_MS of 40 minutes, a ten-hour absence yields 15
        // elapsed cycles but only 6 are settled.
        long elapsed = (now - last) / BREED_MS;
        int cycles = (int) Math.min(CATCH_UP, elapsed);
        if (cycles <= 0) return 0;
        CompoundTag fishTag = fish(data);
        int born = 0;
        for (int c = 0; c < cycles; c++) {
            // Iterates over a copy of the keys because the loop writes counts back into the same
            // tag.
            for (String key : new ArrayList<>(fishTag.m_128431_())) {
                int count = fishTag.m_128451_(key);
                // A species needs at least two fish to breed, and growth stops at the per-species
                // cap or when the whole pond reaches CAP; total is rechecked for each fish so one
                // cycle cannot overshoot.
                if (count >= 2 && count < CAP_SPECIES && total(player) < CAP) {
                    fishTag.m_128405_(key, count + 1);
                    born++;
                }
            }
        }
        // Moves the clock forward by all elapsed whole cycles, not to now; when the catch-up cap
        // applied, the extra elapsed cycles beyond it are dropped.
        data.m_128356_("t", last + elapsed * BREED_MS);
        if (born > 0 && !quiet) {
            player.m_213846_(Component.m_237110_("pond.velvarix.bred", born, total(player), CAP)
                    .m_130940_(ChatFormatting.AQUA));
        }
        return born;
    }

    /** Crouch + right-click on water on your own island with a fish releases it into the pond. */
    @SubscribeEvent
    public static void onUse(PlayerInteractEvent.RightClickItem event) {
        // Only the server side handles the release; the client event returns early.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!player.m_6144_()) return; // only while crouching
        ItemStack held = event.getItemStack();
        if (!FishStack.isFish(held)) return;
        HitResult hit = player.m_19907_(5.0, 1.0F, true);
        if (!(hit instanceof BlockHitResult blockHit)) return;
        BlockPos pos = blockHit.m_82425_();
        // Requires water (a non-empty fluid) at the targeted block and that block to lie on the
        // player's own island.
        if (player.m_9236_().m_6425_(pos).m_76178_() || !onOwnIsland(player, pos)) return;
        // Cancel so the item's own use does not run as well.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        release(player, held, pos);
    }

    private static void release(ServerPlayer player, ItemStack held, BlockPos pos) {
        ResourceLocation id = FishStack.speciesId(held);
        // Unknown or unregistered species are refused, so pond keys always name a species known at
        // release time.
        if (id == null || VelvaRixData.species(id).isEmpty()) return;
        // Breeding is settled before the cap checks so a release cannot push past CAP using a
        // stale count.
        breed(player); // settle the clock first so our count is current
        CompoundTag fishTag = fish(data(player));
        String key = id.toString();
        if (total(player) >= CAP) {
            player.m_5661_(Component.m_237110_("pond.velvarix.full", CAP).m_130940_(ChatFormatting.GOLD), true);
            return;
        }
        if (fishTag.m_128451_(key) >= CAP_SPECIES) {
            player.m_5661_(Component.m_237110_("pond.velvarix.full_species", CAP_SPECIES)
                    .m_130940_(ChatFormatting.GOLD), true);
            return;
        }
        // The name is read before shrinking the stack, since shrinking the last fish empties it.
        Component name = held.m_41786_();
        held.m_41774_(1);
        fishTag.m_128405_(key, fishTag.m_128451_(key) + 1);
        // Starts the breeding clock on the first release; breed also does this when the timestamp
        // is unset.
        if (!data(player).m_128441_("t")) data(player).m_128356_("t", System.currentTimeMillis());
        player.m_9236_().m_5594_(null, pos, SoundEvents.f_11779_, SoundSource.PLAYERS, 0.8F, 1.0F);
        ((ServerLevel) player.m_9236_()).m_8767_(ParticleTypes.f_123769_,
                pos.m_123341_() + 0.5, pos.m_123342_() + 1.0, pos.m_123343_() + 0.5,
                12, 0.3D, 0.1D, 0.3D, 0.1D);
        int count = fishTag.m_128451_(key);
        // The pair message fires from two fish of a species on, the count at which breeding
        // begins.
        player.m_213846_(Component.m_237110_(count >= 2 ? "pond.velvarix.released_pair" : "pond.velvarix.released_one",
                name, count, total(player), CAP).m_130940_(ChatFormatting.AQUA));
    }

    /** Whether {@code pos} lies on the player's own island. */
    private static boolean onOwnIsland(ServerPlayer player, BlockPos pos) {
        // The position only counts while the player is in the islands dimension.
        if (!player.m_9236_().m_46472_().equals(LocationManager.ISLANDS)) return false;
        ServerLevel islands = LocationManager.islandLevel(player.f_8924_);
        if (islands == null) return false;
        UUID owner = IslandManager.get(islands).ownerAt(pos);
        return owner != null && owner.equals(player.m_20148_());
    }

    /**
     * A home-pond bite: your own stock, weighted by count, in place of the wild
     * roll at your own island. Null when the cast is elsewhere, the pond is empty
     * or the stock-scaled chance fails.
     */
    public static FishRoller.Roll maybeHook(ServerPlayer player, BlockPos bobber,
                                            PlayerProgress progress, FishingLocation location) {
        if (!onOwnIsland(player, bobber)) return null;
        breed(player);
        int total = total(player);
        if (total <= 0) return null;
        RandomSource rng = player.m_217043_();
        // A chance scaled by stock — a full tank bites most often, never always.
        if (rng.m_188501_() >= (float) total / (total + 30)) return null;
        CompoundTag fishTag = fish(data(player));
        // Weighted pick: draws 0..total-1 and subtracts each species' count until it goes
        // negative, so each species is chosen in proportion to its stock.
        int pick = rng.m_188503_(total);
        String chosen = null;
        for (String key : fishTag.m_128431_()) {
            pick -= fishTag.m_128451_(key);
            if (pick < 0) { chosen = key; break; }
        }
        if (chosen == null) return null;
        FishSpecies species = VelvaRixData.species(new ResourceLocation(chosen)).orElse(null);
        // A species removed from data since release is deleted from the pond and the bite falls
        // back to the wild roll.
        if (species == null) { fishTag.m_128473_(chosen); return null; } // stale species — drop the entry
        int left = fishTag.m_128451_(chosen) - 1;
        // Removes the key at zero so empty species do not linger in the map or in the listings.
        if (left <= 0) fishTag.m_128473_(chosen); else fishTag.m_128405_(chosen, left);
        // Weight leans to the middle of the species' range; quality stays middling.
        float weight = Math.round((species.minWeight()
                + (species.maxWeight() - species.minWeight()) * ((rng.m_188501_() + rng.m_188501_()) * 0.5F)) * 100F) / 100F;
        // Quality is uniform in 30..80 inclusive.
        int quality = 30 + rng.m_188503_(51);
        int xp = FishRoller.computeValue(species, weight, quality, progress, location);
        player.m_5661_(Component.m_237110_("pond.velvarix.from_pond",
                Component.m_237115_(species.nameKey()), Math.max(0, left)).m_130940_(ChatFormatting.AQUA), true);
        return new FishRoller.Roll(species, weight, quality, xp);
    }

    /** The pond as a compact snapshot for the Roamers window — species rows,
     *  totals, milliseconds to the next breeding cycle (clock settled first). */
    public static CompoundTag snapshot(ServerPlayer player) {
        breed(player);
        CompoundTag fishTag = fish(data(player));
        CompoundTag out = new CompoundTag();
        ListTag list = new ListTag();
        List<String> keys = new ArrayList<>(fishTag.m_128431_());
        // Sorted by count, largest first.
        keys.sort((a, b) -> fishTag.m_128451_(b) - fishTag.m_128451_(a));
        for (String key : keys) {
            CompoundTag entry = new CompoundTag();
            entry.m_128359_("s", key);
            entry.m_128405_("n", fishTag.m_128451_(key));
            list.add(entry);
        }
        out.m_128365_("fish", list);
        out.m_128405_("total", total(player));
        out.m_128405_("cap", CAP);
        out.m_128405_("capSpecies", CAP_SPECIES);
        // Time to the next cycle from the settled clock; clamped at zero.
        out.m_128356_("next", Math.max(0, BREED_MS - (System.currentTimeMillis() - data(player).m_128454_("t"))));
        out.m_128356_("breed", BREED_MS);
        return out;
    }

    /** The stock as a “Goldfish ×3, …” line + the time to the next breeding. */
    public static Component describe(ServerPlayer player) {
        breed(player);
        CompoundTag fishTag = fish(data(player));
        if (fishTag.m_128456_()) return Component.m_237115_("pond.velvarix.empty");
        MutableComponent list = Component.m_237119_();
        List<String> keys = new ArrayList<>(fishTag.m_128431_());
        keys.sort((a, b) -> fishTag.m_128451_(b) - fishTag.m_128451_(a));
        for (String key : keys) {
            FishSpecies species = VelvaRixData.species(new ResourceLocation(key)).orElse(null);
            if (species == null) continue;
            if (!list.m_7360_().isEmpty()) list.m_7220_(Component.m_237113_(", "));
            list.m_7220_(Component.m_237115_(species.nameKey()).m_130948_(species.rarity().color()))
                    .m_7220_(Component.m_237113_(" ×" + fishTag.m_128451_(key)).m_130940_(ChatFormatting.WHITE));
        }
        long next = Math.max(0, BREED_MS - (System.currentTimeMillis() - data(player).m_128454_("t")));
        // Minutes are shown as at least 1 so a cycle about to finish never reads as 0.
        return Component.m_237110_("pond.velvarix.list", total(player), CAP, list,
                Math.max(1, next / 60_000L));
    }

    @SubscribeEvent
    public static void onCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("pond")
                .executes(ctx -> {
                    ServerPlayer player = ctx.getSource().m_81375_();
                    // Falls back to chat lines when the window cannot be opened.
                    if (Roamers.openWindow(player, "pond")) return 1;
                    player.m_213846_(describe(player).m_6881_().m_130940_(ChatFormatting.AQUA));
                    player.m_213846_(Component.m_237115_("pond.velvarix.how").m_130940_(ChatFormatting.GRAY));
                    return 1;
                }));
    }

    static {
        // Registered once when the class loads; replies to a pond_get request with the current
        // snapshot.
        Acts.on("pond_get", (player, arg) -> Acts.send(player, "pond", snapshot(player)));
    }
}
