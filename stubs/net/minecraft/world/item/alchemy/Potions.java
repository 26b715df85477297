// Stand-in for the host: the vanilla potions the mod names, each registered under minecraft:<name>.
package net.minecraft.world.item.alchemy;

import java.util.List;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

public class Potions {
    public static final Potion f_43598_ = register("empty", new Potion());
    /**
     * Unlike the game, healing holds no effect directly; it looks the effect up by name when its
     * list is first read, and fails if none is registered.
     */
    public static final Potion f_43581_ = register("healing", new Potion(() -> List.of(new MobEffectInstance(effect("instant_health"), 1))));
    public static final Potion f_43612_ = register("swiftness", new Potion(new MobEffectInstance(MobEffects.f_19596_, 3600)));
    public static final Potion f_43587_ = register("regeneration", new Potion(new MobEffectInstance(MobEffects.f_19605_, 900)));
    public static final Potion f_43590_ = register("strength", new Potion(new MobEffectInstance(MobEffects.f_19600_, 3600)));

    /** A vanilla effect by its registry name (MobEffects registers them). */
    private static MobEffect effect(String name) {
        try {
            Class.forName(MobEffects.class.getName(), true, Potions.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        MobEffect effect = BuiltInRegistries.f_256974_.m_7745_(new ResourceLocation("minecraft", name));
        if (effect == null) throw new IllegalStateException("no mob effect minecraft:" + name);
        return effect;
    }

    private static Potion register(String name, Potion potion) {
        return Registry.m_122961_(BuiltInRegistries.f_256980_, new ResourceLocation("minecraft", name), potion);
    }
}
