/*
 * Forge constructs this @Mod class once during loading, and its constructor sets up all the mod's
 * wiring before any world exists. It registers the deferred content registries and a capability
 * registrar on the mod's own event bus, the gameplay handler classes on the shared game bus, and
 * the common config spec. Client config and early window work run only on the client side, and
 * packet registration waits for the common setup event.
 */
package com.velvarix;

import com.velvarix.capability.FCCapabilities;
import com.velvarix.capability.FCCapabilityRegistrar;
import com.velvarix.client.ClientDefaults;
import com.velvarix.client.EarlyWindowFix;
import com.velvarix.client.LoadingScreenInstaller;
import com.velvarix.command.VelvaRixCommand;
import com.velvarix.cosmetic.AppearanceSync;
import com.velvarix.data.FCDataListeners;
import com.velvarix.fishing.FishingManager;
import com.velvarix.guard.FishGuard;
import com.velvarix.island.IslandEventHandler;
import com.velvarix.island.ProtectionHandler;
import com.velvarix.net.FCNetwork;
import com.velvarix.registry.FCBlockEntities;
import com.velvarix.registry.FCBlocks;
import com.velvarix.registry.FCEnchantments;
import com.velvarix.registry.FCEntities;
import com.velvarix.registry.FCItems;
import com.velvarix.registry.FCMenus;
import com.velvarix.registry.FCParticles;
import com.velvarix.registry.FCTabs;
import com.velvarix.registry.FCWorldgen;
import com.velvarix.saga.Raid;
import com.velvarix.server.Boundary;
import com.velvarix.server.ServerLifecycle;
import com.velvarix.server.SurvivalRules;
import com.velvarix.weather.WeatherManager;
import com.mojang.logging.LogUtils;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.slf4j.Logger;

@Mod(VelvaRix.MODID)
public class VelvaRix {

    public static final String MODID = "velvarix";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Every registry name and resource this mod owns lives under the "velvarix" namespace built
     * here.
     */
    public static ResourceLocation id(String path) {
        // For example, id("reel") yields the location velvarix:reel.
        return new ResourceLocation(MODID, path);
    }

    public VelvaRix() {
        // The mod bus carries loading events such as registry and setup events, while
        // MinecraftForge.EVENT_BUS carries in-game events; that is why the registrars go here and
        // the gameplay handlers go to the other bus.
        IEventBus bus = FMLJavaModLoadingContext.get().getModEventBus();

        FCBlocks.register(bus);
        FCBlockEntities.register(bus);
        FCItems.register(bus);
        FCEnchantments.register(bus);
        FCEntities.register(bus);
        FCMenus.register(bus);
        FCTabs.register(bus);
        FCParticles.register(bus);
        FCWorldgen.register(bus);
        bus.addListener(this::commonSetup);

        bus.register(FCCapabilityRegistrar.class);
        // Passing a Class registers only its static @SubscribeEvent methods, so these handlers
        // must keep their listeners static.
        MinecraftForge.EVENT_BUS.register(FCCapabilities.class);
        MinecraftForge.EVENT_BUS.register(FCDataListeners.class);
        MinecraftForge.EVENT_BUS.register(FishingManager.class);
        MinecraftForge.EVENT_BUS.register(ProtectionHandler.class);
        MinecraftForge.EVENT_BUS.register(IslandEventHandler.class);
        MinecraftForge.EVENT_BUS.register(VelvaRixCommand.class);
        MinecraftForge.EVENT_BUS.register(ServerLifecycle.class);
        MinecraftForge.EVENT_BUS.register(SurvivalRules.class);
        MinecraftForge.EVENT_BUS.register(Boundary.class);
        MinecraftForge.EVENT_BUS.register(AppearanceSync.class);
        MinecraftForge.EVENT_BUS.register(WeatherManager.class);
        MinecraftForge.EVENT_BUS.register(Raid.class);
        MinecraftForge.EVENT_BUS.register(FishGuard.class);

        // Reading FCConfig.SPEC here triggers FCConfig's static initializer, so the spec and
        // FCConfig.COMMON are built at this point.
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, FCConfig.SPEC);

        // Checking the physical side keeps the client-only classes in this block from ever loading
        // on a dedicated server.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, VelvaRixConfig.SPEC);
            LoadingScreenInstaller.arm();
            EarlyWindowFix.apply();
            ClientDefaults.apply();
        }
    }

    private void commonSetup(FMLCommonSetupEvent event) {
        // enqueueWork holds the call until the parallel setup phase ends, then runs it on the main
        // thread.
        event.enqueueWork(FCNetwork::register);
    }
}
