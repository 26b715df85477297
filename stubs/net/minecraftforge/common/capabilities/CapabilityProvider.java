// Stand-in for the host: the base of objects that gather capabilities through AttachCapabilitiesEvent.
package net.minecraftforge.common.capabilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.INBTSerializable;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;

public abstract class CapabilityProvider<B> implements ICapabilityProvider {
    private final Class<B> baseClass;
    private final List<ResourceLocation> keys = new ArrayList<>();
    private final List<ICapabilityProvider> providers = new ArrayList<>();
    private final List<Runnable> listeners = new ArrayList<>();
    private boolean valid = true;

    protected CapabilityProvider(Class<B> baseClass) {
        this.baseClass = baseClass;
    }

    /**
     * Forge defers gathering until first use when isLazy is true; this stub ignores the flag.
     */
    protected CapabilityProvider(Class<B> baseClass, boolean isLazy) {
        this(baseClass);
    }

    protected final void gatherCapabilities() {
        gatherCapabilities(null);
    }

    @SuppressWarnings("unchecked")
    protected final void gatherCapabilities(ICapabilityProvider parent) {
        AttachCapabilitiesEvent<B> event = new AttachCapabilitiesEvent<>(baseClass, (B) this);
        MinecraftForge.EVENT_BUS.post(event);
        keys.clear();
        providers.clear();
        for (Map.Entry<ResourceLocation, ICapabilityProvider> e : event.getCapabilities().entrySet()) {
            keys.add(e.getKey());
            providers.add(e.getValue());
        }
        if (parent != null) {
            keys.add(null);
            providers.add(parent);
        }
        listeners.clear();
        listeners.addAll(event.getListeners());
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        if (!valid) return LazyOptional.empty();
        for (ICapabilityProvider p : providers) {
            LazyOptional<T> found = p.getCapability(cap, side);
            // Forge's dispatcher throws when a provider returns null; here a null result is
            // skipped like an empty one.
            if (found != null && found.isPresent()) return found;
        }
        return LazyOptional.empty();
    }

    /** The serializable capabilities, each under its key; null when there are none. */
    @SuppressWarnings("unchecked")
    protected final CompoundTag serializeCaps() {
        CompoundTag tag = null;
        for (int i = 0; i < providers.size(); i++) {
            if (keys.get(i) != null && providers.get(i) instanceof INBTSerializable<?> ser) {
                if (tag == null) tag = new CompoundTag();
                tag.m_128365_(keys.get(i).toString(), ((INBTSerializable<Tag>) ser).serializeNBT());
            }
        }
        return tag;
    }

    @SuppressWarnings("unchecked")
    protected final void deserializeCaps(CompoundTag tag) {
        if (tag == null) return;
        for (int i = 0; i < providers.size(); i++) {
            if (keys.get(i) != null && providers.get(i) instanceof INBTSerializable<?> ser && tag.m_128441_(keys.get(i).toString())) {
                ((INBTSerializable<Tag>) ser).deserializeNBT(tag.m_128423_(keys.get(i).toString()));
            }
        }
    }

    public void invalidateCaps() {
        valid = false;
        for (Runnable r : List.copyOf(listeners)) r.run();
    }

    public void reviveCaps() {
        valid = true;
    }

}
