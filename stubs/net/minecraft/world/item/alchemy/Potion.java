// Stand-in for the host: a potion type with its effects.
package net.minecraft.world.item.alchemy;

import com.google.common.collect.ImmutableList;
import com.google.common.base.Suppliers;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;

public class Potion {
    private final String name;
    private final Supplier<List<MobEffectInstance>> effects;

    public Potion(MobEffectInstance... effects) { this(null, effects); }

    public Potion(String name, MobEffectInstance... effects) {
        this.name = name;
        ImmutableList<MobEffectInstance> list = ImmutableList.copyOf(effects);
        this.effects = () -> list;
    }

    /** Effects resolved when first read (a vanilla effect may be registered after the potion). */
    Potion(Supplier<List<MobEffectInstance>> effects) {
        this.name = null;
        // The game's potion has no such lazy constructor; its effect list is fixed when the potion
        // is built.
        this.effects = Suppliers.memoize(effects::get);
    }

    /** byName */
    public static Potion m_43489_(String name) {
        ResourceLocation id = ResourceLocation.m_135820_(name);
        if (id == null) return Potions.f_43598_;
        return BuiltInRegistries.f_256980_.m_6612_(id).orElse(Potions.f_43598_);
    }

    /** getName */
    public String m_43492_(String prefix) {
        if (name != null) return prefix + name;
        ResourceLocation key = BuiltInRegistries.f_256980_.m_7981_(this);
        return prefix + (key == null ? "empty" : key.m_135815_());
    }

    public List<MobEffectInstance> m_43488_() { return effects.get(); }
}
