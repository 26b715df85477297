// Stand-in for the host: the mod loader; postEvent posts on the mod event bus.
package net.minecraftforge.fml;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

public class ModLoader {
    private static final ModLoader INSTANCE = new ModLoader();

    public static ModLoader get() {
        return INSTANCE;
    }

    public void postEvent(Event event) {
        // Posts on this one mod bus only; Forge posts to every mod's bus.
        FMLJavaModLoadingContext.get().getModEventBus().post(event);
    }
}
