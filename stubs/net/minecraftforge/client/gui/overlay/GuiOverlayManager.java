// Stand-in for Forge: the HUD overlays in drawing order, filled once by RegisterGuiOverlaysEvent.
package net.minecraftforge.client.gui.overlay;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.eventbus.api.IEventBus;

public final class GuiOverlayManager {
    private static final Map<ResourceLocation, NamedGuiOverlay> BY_ID = new LinkedHashMap<>();
    private static List<NamedGuiOverlay> ordered = List.of();

    public static List<NamedGuiOverlay> getOverlays() { return ordered; }
    public static NamedGuiOverlay findOverlay(ResourceLocation id) { return BY_ID.get(id); }

    /** Registers the vanilla overlays, posts the registration event on the mod bus and fixes the order. */
    public static void init(IEventBus modBus) {
        Map<ResourceLocation, IGuiOverlay> all = new LinkedHashMap<>();
        Map<ResourceLocation, NamedGuiOverlay> vanilla = new LinkedHashMap<>();
        List<ResourceLocation> base = new ArrayList<>();
        for (VanillaGuiOverlay v : VanillaGuiOverlay.values()) {
            all.put(v.id(), v.overlay);
            vanilla.put(v.id(), v.type());
            base.add(v.id());
        }
        RegisterGuiOverlaysEvent event = new RegisterGuiOverlaysEvent(all);
        modBus.post(event);
        BY_ID.clear();
        List<NamedGuiOverlay> list = new ArrayList<>();
        for (ResourceLocation id : event.order(base)) {
            NamedGuiOverlay named = vanilla.containsKey(id) ? vanilla.get(id) : new NamedGuiOverlay(id, all.get(id));
            BY_ID.put(id, named);
            list.add(named);
        }
        ordered = List.copyOf(list);
    }
}
