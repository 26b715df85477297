// Stand-in for Forge: lets mods place HUD overlays below or above all others, or next to a given one.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.ModLoadingContext;

public class RegisterGuiOverlaysEvent extends Event {
    private final Map<ResourceLocation, IGuiOverlay> overlays;
    private final List<ResourceLocation> belowAll = new ArrayList<>();
    private final List<ResourceLocation> aboveAll = new ArrayList<>();
    private final Map<ResourceLocation, List<ResourceLocation>> below = new HashMap<>();
    private final Map<ResourceLocation, List<ResourceLocation>> above = new HashMap<>();

    public RegisterGuiOverlaysEvent(Map<ResourceLocation, IGuiOverlay> overlays) { this.overlays = overlays; }

    public void registerBelowAll(String id, IGuiOverlay overlay) { belowAll.add(register(id, overlay)); }
    public void registerAboveAll(String id, IGuiOverlay overlay) { aboveAll.add(register(id, overlay)); }

    public void registerBelow(ResourceLocation other, String id, IGuiOverlay overlay) {
        check(other, id);
        below.computeIfAbsent(other, k -> new ArrayList<>()).add(register(id, overlay));
    }

    public void registerAbove(ResourceLocation other, String id, IGuiOverlay overlay) {
        check(other, id);
        above.computeIfAbsent(other, k -> new ArrayList<>()).add(register(id, overlay));
    }

    /** The drawing order: the given base order with each registration placed where it asked. */
    public List<ResourceLocation> order(List<ResourceLocation> base) {
        // Forge has no such method, since it inserts each overlay into its ordered list as it is
        // registered, while this stub only records where each one asked to go and builds the order
        // here.
        List<ResourceLocation> out = new ArrayList<>(belowAll);
        for (ResourceLocation id : base) place(id, out);
        out.addAll(aboveAll);
        return out;
    }

    private void place(ResourceLocation id, List<ResourceLocation> out) {
        for (ResourceLocation b : below.getOrDefault(id, List.of())) place(b, out);
        out.add(id);
        for (ResourceLocation a : above.getOrDefault(id, List.of())) place(a, out);
    }

    private void check(ResourceLocation other, String id) {
        if (!overlays.containsKey(other)) throw new IllegalArgumentException("No overlay " + other + " to place " + id + " next to");
    }

    private ResourceLocation register(String id, IGuiOverlay overlay) {
        ResourceLocation key = new ResourceLocation(ModLoadingContext.get().getActiveNamespace(), id);
        if (overlays.containsKey(key)) throw new IllegalStateException("Overlay already registered: " + key);
        overlays.put(key, overlay);
        return key;
    }
}
