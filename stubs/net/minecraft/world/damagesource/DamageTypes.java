// Stand-in for the host: the vanilla damage type keys, with the vanilla damage type tags they belong to.
package net.minecraft.world.damagesource;

import java.util.Map;
import java.util.Set;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * In the game damage type tags are loaded from data packs, which can add to them; TAGS here is
 * fixed and no pack changes it.
 */
public interface DamageTypes {
    ResourceKey<DamageType> f_268724_ = key("fell_out_of_world");
    ResourceKey<DamageType> GENERIC_KILL = key("generic_kill");
    ResourceKey<DamageType> MOB_ATTACK = key("mob_attack");
    ResourceKey<DamageType> PLAYER_ATTACK = key("player_attack");
    ResourceKey<DamageType> THROWN = key("thrown");
    ResourceKey<DamageType> DROWN = key("drown");
    ResourceKey<DamageType> MAGIC = key("magic");
    ResourceKey<DamageType> WITHER = key("wither");
    ResourceKey<DamageType> LAVA = key("lava");
    ResourceKey<DamageType> LIGHTNING_BOLT = key("lightning_bolt");
    ResourceKey<DamageType> STARVE = key("starve");

    /** Vanilla damage type tag (path) -> the damage types (paths) it holds, for those above. */
    Map<String, Set<String>> TAGS = Map.ofEntries(
            Map.entry("bypasses_invulnerability", Set.of("fell_out_of_world", "generic_kill")),
            Map.entry("bypasses_armor", Set.of("fell_out_of_world", "generic_kill", "drown", "magic", "wither", "in_fire", "starve", "fall")),
            Map.entry("bypasses_resistance", Set.of("fell_out_of_world", "generic_kill")),
            Map.entry("bypasses_effects", Set.of("starve")),
            Map.entry("bypasses_enchantments", Set.of()),
            Map.entry("bypasses_shield", Set.of("fell_out_of_world", "generic_kill", "drown", "magic", "wither", "in_fire", "lava",
                    "starve", "fall", "lightning_bolt")),
            Map.entry("is_projectile", Set.of("arrow", "thrown")),
            Map.entry("is_fire", Set.of("in_fire", "lava")),
            Map.entry("is_drowning", Set.of("drown")),
            Map.entry("is_fall", Set.of("fall")),
            Map.entry("is_lightning", Set.of("lightning_bolt")),
            Map.entry("is_explosion", Set.of()),
            Map.entry("no_anger", Set.of()),
            Map.entry("no_impact", Set.of("drown")),
            Map.entry("witch_resistant_to", Set.of("magic")),
            Map.entry("always_hurts_ender_dragons", Set.of()),
            Map.entry("damages_helmet", Set.of()),
            Map.entry("avoids_guardian_thorns", Set.of()),
            Map.entry("always_triggers_silverfish", Set.of("magic")),
            Map.entry("ignites_armor_stands", Set.of("in_fire")),
            Map.entry("burns_armor_stands", Set.of()),
            Map.entry("no_knockback", Set.of()));

    private static ResourceKey<DamageType> key(String name) {
        return ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation(name));
    }
}
