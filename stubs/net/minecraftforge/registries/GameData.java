// Stand-in for the host: fires RegisterEvent for each registry in the game's order, so deferred entries are added.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.IEventBus;

public final class GameData {
    private static final List<String> ORDER = List.of("sound_event", "fluid", "mob_effect", "block", "enchantment",
            "entity_type", "item", "potion", "particle_type", "block_entity_type", "painting_variant", "attribute",
            "worldgen/chunk_generator", "menu", "creative_mode_tab");
    private static final Set<ResourceKey<? extends Registry<?>>> KEYS = new LinkedHashSet<>();

    static synchronized void knownKey(ResourceKey<? extends Registry<?>> key) {
        KEYS.add(key);
    }

    /** Fires RegisterEvent on the mod bus for every known registry: the game's order first, then the rest. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void postRegisterEvents(IEventBus modBus) {
        Set<ResourceKey<? extends Registry<?>>> all = new LinkedHashSet<>();
        for (ResourceLocation id : BuiltInRegistries.f_257047_.m_6566_()) all.add(ResourceKey.m_135788_(id));
        synchronized (GameData.class) {
            all.addAll(KEYS);
        }
        List<ResourceKey<? extends Registry<?>>> ordered = new ArrayList<>(all);
        // Ranks keys by path in the fixed list, ignoring namespace, and the stable sort keeps
        // unlisted keys in set order after them; Forge follows the game's registry order instead.
        ordered.sort((a, b) -> Integer.compare(rank(a), rank(b)));
        for (ResourceKey<? extends Registry<?>> key : ordered) {
            Registry<?> store = BuiltInRegistries.f_257047_.m_7745_(key.m_135782_());
            modBus.post(new RegisterEvent(key, store));
        }
    }

    private static int rank(ResourceKey<? extends Registry<?>> key) {
        int i = ORDER.indexOf(key.m_135782_().m_135815_());
        return i < 0 ? ORDER.size() : i;
    }
}
