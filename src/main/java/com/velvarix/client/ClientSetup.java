/*
 * Wires up the client side of the mod: it handles the mod-bus client events that bind menus to
 * screens, register renderers, layers, particles, key mappings, item properties, item tints and
 * HUD overlays, and edit the baked model map. Model handling spans two events:
 * onRegisterAdditionalModels asks for fish, rod, saber and skin models to be baked, and
 * onModifyBakingResult later finds those baked models again by the same names and wraps them. The
 * rod "cast" property reads the bobber-owner set that casting() rebuilds at most once per tick and
 * level, using three static fields that only it writes. Work that must run on the main thread goes
 * through enqueueWork; the bus registrations and text hooks in onClientSetup run directly on the
 * event's thread.
 */
package com.velvarix.client;

import com.velvarix.VelvaRix;
import com.velvarix.client.render.AppearanceLayer;
import com.velvarix.client.render.BobberRenderer;
import com.velvarix.client.render.BottleRenderer;
import com.velvarix.client.render.CorpseRenderer;
import com.velvarix.client.render.DecorRenderer;
import com.velvarix.client.render.FishModel;
import com.velvarix.client.render.FishTankRenderer;
import com.velvarix.client.render.FishermanSkinLayer;
import com.velvarix.client.render.GullRenderer;
import com.velvarix.client.render.HelmPose;
import com.velvarix.client.render.IslanderRenderer;
import com.velvarix.client.render.LeaderboardRenderer;
import com.velvarix.client.render.RainbowChestRenderer;
import com.velvarix.client.render.RodPose;
import com.velvarix.client.render.RodStandRenderer;
import com.velvarix.client.render.ScubaModels;
import com.velvarix.client.render.SeatRenderer;
import com.velvarix.client.render.ShipRenderer;
import com.velvarix.client.render.TideWardenRenderer;
import com.velvarix.client.render.TidespawnRenderer;
import com.velvarix.client.render.TitanRenderers;
import com.velvarix.client.render.TrapRenderer;
import com.velvarix.client.render.TrophyStandRenderer;
import com.velvarix.client.render.WaterGlowParticle;
import com.velvarix.client.screen.AltarScreen;
import com.velvarix.client.screen.CargoScreen;
import com.velvarix.client.screen.CompressorScreen;
import com.velvarix.client.screen.IslandScreen;
import com.velvarix.client.screen.ShipyardScreen;
import com.velvarix.client.screen.StorageScreen;
import com.velvarix.entity.FishingBobberEntity;
import com.velvarix.fish.FishStack;
import com.velvarix.item.DiveSuitItem;
import com.velvarix.item.RodTier;
import com.velvarix.item.Tanks;
import com.velvarix.registry.FCBlockEntities;
import com.velvarix.registry.FCEntities;
import com.velvarix.registry.FCItems;
import com.velvarix.registry.FCMenus;
import com.velvarix.registry.FCParticles;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.blockentity.ChestRenderer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.network.chat.contents.KeybindResolver;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ArmorItem;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ClientSetup {

    /**
     * Per-species fish item models: every model under this directory is registered as
     * {@code velvarix:fish/<species>}.
     */
    private static final String FISH_MODEL_DIR = "models/item/fish";   // resource directory
    /**
     * Its length, 12 characters, is cut from the front of each found resource path, so both fish
     * directories give model names relative to models/item/.
     */
    private static final String FISH_MODEL_ROOT = "models/item/";      // resource prefix
    private static final String FISH_MODEL_PREFIX = "fish/";           // model-name prefix

    /** Detailed 3D fish models: {@code velvarix:fish3d/<id>}. */
    private static final String FISH3D_MODEL_DIR = "models/item/fish3d";
    /**
     * The bake handler uses this to tell detailed models apart from sprite models. It is checked
     * before FISH_MODEL_PREFIX, since both prefixes start with "fish".
     */
    private static final String FISH3D_MODEL_PREFIX = "fish3d/";

    private ClientSetup() {}

    /**
     * Mixes deferred and immediate work: the enqueueWork blocks run later on the main thread,
     * while the bus registrations, prefix and text installs and the keybind resolver run as soon
     * as the event fires.
     */
    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // Install the mod's loading overlay.
        event.enqueueWork(com.velvarix.client.screen.VelvaRixLoadingOverlay::install);

        // Pairs each of the six mod menu types with the screen constructor the client uses when
        // that menu opens. The .get() calls need the menu registry to be filled by then.
        event.enqueueWork(() -> {
            MenuScreens.m_96206_(FCMenus.SHIPYARD.get(), ShipyardScreen::new);
            MenuScreens.m_96206_(FCMenus.CARGO.get(), CargoScreen::new);
            MenuScreens.m_96206_(FCMenus.STORAGE.get(), StorageScreen::new);
            MenuScreens.m_96206_(FCMenus.ALTAR.get(), AltarScreen::new);
            MenuScreens.m_96206_(FCMenus.ISLAND.get(), IslandScreen::new);
            MenuScreens.m_96206_(FCMenus.COMPRESSOR.get(), CompressorScreen::new);
        });
        // MenuHooks and ConnectSkin are registered as classes, so only their static
        // @SubscribeEvent methods receive Forge bus events.
        MinecraftForge.EVENT_BUS.register(MenuHooks.class);
        MinecraftForge.EVENT_BUS.register(ConnectSkin.class);
        ClientPrefixes.install();
        com.velvarix.text.TextOverrides.reinstall();
        // The resolver takes a key name and returns a supplier, so FCKeys.label runs each time the
        // text is shown, not once here.
        KeybindResolver.m_237364_(name -> () -> FCKeys.label(name));

        event.enqueueWork(() -> {
            // A null pose only produces a log line, and setup goes on, so later code that reads
            // these poses still has to cope with null.
            if (RodPose.CARRY == null) {
                VelvaRix.LOGGER.error("[VelvaRix] rod arm poses failed to register");
            }
            if (HelmPose.HELM == null) {
                VelvaRix.LOGGER.error("[VelvaRix] helm arm pose failed to register");
            }
            // Item properties are registered inside the main-thread work, after the rods and dive
            // suits exist in FCItems.
            registerCastProperty();
            registerTankProperty();
            // This client option is forced off on every launch.
            net.minecraft.client.Minecraft.m_91087_().f_91066_.f_92126_ = false;
            // ShaderConflict.check runs before ShaderDefaults.apply, in the order listed.
            ShaderConflict.check();
            ShaderDefaults.apply();
        });
    }

    /**
     * Whether {@code caster} owns a bobber in its client level. The answer is cached for
     * the current game tick and level.
     */
    private static boolean casting(net.minecraft.world.entity.LivingEntity caster) {
        // Any entity whose level is not a ClientLevel reads as not casting, and nothing is cached
        // for it.
        if (!(caster.m_9236_() instanceof net.minecraft.client.multiplayer.ClientLevel level)) return false;
        long tick = level.m_46467_();
        // One scan of the level per tick; every query in that tick reads the cached set.
        if (tick != castersAt || level != castersIn) {
            castersAt = tick;
            castersIn = level;
            CASTERS.clear();
            for (Entity entity : level.m_104735_()) {
                if (entity instanceof FishingBobberEntity bobber) {
                    // Prefer the render owner, fall back to the regular owner.
                    var owner = bobber.getOwnerForRender();
                    // A bobber with neither owner adds nothing, so it never marks anyone as
                    // casting.
                    if (owner == null) owner = bobber.m_19749_();
                    if (owner != null) CASTERS.add(owner.m_19879_());
                }
            }
        }
        // The lookup is by entity id, so the caller needs no reference to the bobber itself.
        return CASTERS.contains(caster.m_19879_());
    }

    /**
     * Entity ids of bobber owners, with the tick and level they were collected for.
     */
    private static final Set<Integer> CASTERS = new HashSet<>();
    /**
     * Long.MIN_VALUE never equals a real tick, so the first call to casting() always scans, even
     * before castersIn is set.
     */
    private static long castersAt = Long.MIN_VALUE;
    /**
     * Kept along with the tick so that a cached set from one level is never read for another.
     */
    private static net.minecraft.client.multiplayer.ClientLevel castersIn;

    /**
     * Dive suit chest pieces report 1 when a tank is installed and 0 otherwise.
     */
    private static void registerTankProperty() {
        ResourceLocation tank = VelvaRix.id("tank");
        // Walks every item registered in FCItems.ITEMS and keeps only dive suits whose armour type
        // is CHESTPLATE, so helmets, leggings and boots get no "tank" property.
        for (var entry : FCItems.ITEMS.getEntries()) {
            if (entry.get() instanceof DiveSuitItem suit && suit.m_266204_() == ArmorItem.Type.CHESTPLATE) {
                ItemProperties.register(suit, tank, (stack, level, holder, seed) ->
                    Tanks.installed(stack).m_41619_() ? 0f : 1f);
            }
        }
    }

    /**
     * Registers the same "cast" property, 1 or 0, on every rod in FCItems.RODS. The checks run in
     * order and the first one that matches gives the value.
     */
    private static void registerCastProperty() {
        ResourceLocation cast = VelvaRix.id("cast");
        for (var entry : FCItems.RODS.values()) {
            ItemProperties.register(entry.get(), cast, (stack, level, entity, seed) -> {
                // Rods drawn on a rod stand always show as cast.
                if (com.velvarix.client.render.RodStandRenderer.drawingStand()) return 1f;
                // With no holder, such as a stack drawn without an entity, the rod reads as not
                // cast.
                if (entity == null) return 0f;
                // Compares by identity against both hands, so an equal copy of the rod somewhere
                // else does not count. A rod that is held but not being rendered from a hand stays
                // uncast.
                if (entity.m_21205_() != stack && entity.m_21206_() != stack) return 0f;
                // The local player's state comes from FishingHudState and not from a bobber scan.
                if (entity == net.minecraft.client.Minecraft.m_91087_().f_91074_)
                    return FishingHudState.isActive() ? 1f : 0f;
                // Other entities count as casting only when a bobber in their level names them as
                // its owner.
                return casting(entity) ? 1f : 0f;
            });
        }
    }

    @SubscribeEvent
    public static void onRegisterParticles(RegisterParticleProvidersEvent event) {
        // Each particle type gets a provider built from its sprite set, so the two types need
        // sprite definitions.
        event.registerSpriteSet(FCParticles.WATER_GLOW.get(), WaterGlowParticle.GlowProvider::new);
        event.registerSpriteSet(FCParticles.RIPPLE.get(), WaterGlowParticle.RippleProvider::new);
    }

    @SubscribeEvent
    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Pairs each mod entity type with its renderer constructor. Any entity type that is
        // spawned on the client needs an entry here to be drawn.
        event.registerEntityRenderer(FCEntities.BOBBER.get(), BobberRenderer::new);
        event.registerEntityRenderer(FCEntities.SHIP.get(), ShipRenderer::new);
        event.registerEntityRenderer(FCEntities.GULL.get(), GullRenderer::new);
        event.registerEntityRenderer(FCEntities.CINEMA_RIG.get(), com.velvarix.client.cinema.CinemaRigRenderer::new);
        event.registerEntityRenderer(FCEntities.CORPSE.get(), CorpseRenderer::new);
        event.registerEntityRenderer(FCEntities.SEAT.get(), SeatRenderer::new);
        event.registerEntityRenderer(FCEntities.TIDESPAWN.get(), TidespawnRenderer::new);
        event.registerEntityRenderer(FCEntities.TIDE_WARDEN.get(), TideWardenRenderer::new);
        event.registerEntityRenderer(FCEntities.ISLANDER.get(), IslanderRenderer::new);
        // The cannonball is drawn as a thrown item with scale 1.4f and the flag true, with no
        // renderer class of its own.
        event.registerEntityRenderer(FCEntities.CANNONBALL.get(), ctx ->
                new net.minecraft.client.renderer.entity.ThrownItemRenderer<>(ctx, 1.4f, true));
        event.registerEntityRenderer(FCEntities.KRAKEN.get(), TitanRenderers.Kraken::new);
        event.registerEntityRenderer(FCEntities.LEVIATHAN.get(), TitanRenderers.Leviathan::new);
        event.registerEntityRenderer(FCEntities.MEGALODON.get(), TitanRenderers.Megalodon::new);
        event.registerBlockEntityRenderer(FCBlockEntities.LEADERBOARD.get(), LeaderboardRenderer::new);
        event.registerBlockEntityRenderer(FCBlockEntities.ROD_STAND.get(), RodStandRenderer::new);
        event.registerBlockEntityRenderer(FCBlockEntities.TROPHY_STAND.get(), TrophyStandRenderer::new);
        event.registerBlockEntityRenderer(FCBlockEntities.FISH_TANK.get(), FishTankRenderer::new);
        event.registerBlockEntityRenderer(FCBlockEntities.RAINBOW_CHEST.get(), RainbowChestRenderer::new);
        event.registerBlockEntityRenderer(FCBlockEntities.BOTTLE.get(), BottleRenderer::new);
        event.registerBlockEntityRenderer(FCBlockEntities.DECOR.get(), DecorRenderer::new);
        event.registerBlockEntityRenderer(FCBlockEntities.TRAP.get(), TrapRenderer::new);
        // Storage chests use the vanilla chest renderer.
        event.registerBlockEntityRenderer(FCBlockEntities.STORAGE_CHEST.get(), ChestRenderer::new);
    }

    @SubscribeEvent
    public static void onAddLayers(EntityRenderersEvent.AddLayers event) {
        // Runs once for each player skin model type. Renderers that are not PlayerRenderer are
        // skipped.
        for (String skin : event.getSkins()) {
            EntityRenderer<?> r = event.getSkin(skin);
            if (r instanceof PlayerRenderer pr) {
                // Only the skin named exactly "slim" counts as slim, and any other name uses the
                // wide model.
                boolean slim = "slim".equals(skin);
                EntityModelSet models = event.getEntityModels();
                ModelPart fitted = models.m_171103_(slim
                        ? FishermanSkinLayer.LAYER_SLIM : FishermanSkinLayer.LAYER);
                ModelPart wideModel = models.m_171103_(FishermanSkinLayer.LAYER);
                ModelPart slimModel = models.m_171103_(FishermanSkinLayer.LAYER_SLIM);
                // The skin layer gets the model that fits this renderer plus both wide and slim
                // models, so it can draw either arm shape. The five layers are added in the order
                // shown.
                pr.m_115326_(new FishermanSkinLayer(pr, fitted, wideModel, slimModel, slim));
                pr.m_115326_(new AppearanceLayer(pr));
                pr.m_115326_(new com.velvarix.client.render.SiteCapeLayer(pr));
                pr.m_115326_(new com.velvarix.client.render.BackpackLayer(pr));
                pr.m_115326_(new com.velvarix.client.render.SuitGlassLayer(pr));
            }
        }
    }

    @SubscribeEvent
    public static void onRegisterLayerDefinitions(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // Dive suit armor pieces.
        event.registerLayerDefinition(ScubaModels.HEAD, ScubaModels::head);
        event.registerLayerDefinition(ScubaModels.BODY, ScubaModels::body);
        event.registerLayerDefinition(ScubaModels.BODY_TANK, ScubaModels::bodyTank);
        event.registerLayerDefinition(ScubaModels.LEGS, ScubaModels::legs);
        event.registerLayerDefinition(ScubaModels.BOOTS, ScubaModels::boots);
        // Fisherman skin, wide and slim arms.
        event.registerLayerDefinition(com.velvarix.client.render.FishermanSkinLayer.LAYER,
                () -> com.velvarix.client.render.FishermanSkinLayer.createLayer(false));
        event.registerLayerDefinition(com.velvarix.client.render.FishermanSkinLayer.LAYER_SLIM,
                () -> com.velvarix.client.render.FishermanSkinLayer.createLayer(true));
        // One layer per tide kind, then the warden and the islander layers.
        for (var kind : com.velvarix.entity.tide.TideKind.values()) {
            // Registers one definition for each TideKind value and relies on TideModel.LAYERS
            // having an entry for every kind. Each lambda keeps its own kind, because the loop
            // variable is new on each pass.
            event.registerLayerDefinition(com.velvarix.client.render.TideModel.LAYERS.get(kind),
                    () -> com.velvarix.client.render.TideModel.create(kind));
        }
        event.registerLayerDefinition(com.velvarix.client.render.TideModel.WARDEN_LAYER,
                com.velvarix.client.render.TideModel::createWarden);
        // The islander has wide and slim actor layers, like the fisherman skin, plus a separate
        // base LAYER.
        event.registerLayerDefinition(IslanderRenderer.ACTOR_WIDE,
                () -> IslanderRenderer.createActorLayer(false));
        event.registerLayerDefinition(IslanderRenderer.ACTOR_SLIM,
                () -> IslanderRenderer.createActorLayer(true));
        event.registerLayerDefinition(IslanderRenderer.LAYER, IslanderRenderer::createLayer);
    }

    @SubscribeEvent
    public static void onRegisterKeys(RegisterKeyMappingsEvent event) {
        // Registers all thirteen FCKeys mappings. A mapping left out here exists in FCKeys but is
        // never added to the game's key list.
        event.register(FCKeys.OPEN_JOURNAL);
        event.register(FCKeys.OPEN_CHARACTER);
        event.register(FCKeys.OPEN_RIG);
        event.register(FCKeys.OPEN_HANDBOOK);
        event.register(FCKeys.OPEN_FISHPASS);
        event.register(FCKeys.TOGGLE_GUIDE);
        event.register(FCKeys.OPEN_SKILLS);
        event.register(FCKeys.OPEN_PASS);
        event.register(FCKeys.OPEN_MENU);
        event.register(FCKeys.OPEN_HARBOUR);
        event.register(FCKeys.OPEN_TABLET);
        event.register(FCKeys.OPEN_MAP);
        event.register(FCKeys.TRADE);
    }

    /**
     * Registers models that no item points at directly so they get baked: the fish sprite
     * and 3D models, the flat rod and saber icons and the gold rod skin. Model names are
     * relative to {@value #FISH_MODEL_ROOT}.
     */
    @SubscribeEvent
    public static void onRegisterAdditionalModels(ModelEvent.RegisterAdditional event) {
        // Lists every .json file under the fish model directory, across all namespaces, and turns
        // each one into a model name to bake. Example: velvarix:models/item/fish/cod.json loses 12
        // characters in front and 5 at the end, which gives velvarix:fish/cod#inventory.
        Minecraft.m_91087_().m_91098_()
            .m_214159_(FISH_MODEL_DIR, p -> p.m_135815_().endsWith(".json"))
            .keySet().forEach(rl -> {
                // Files from other namespaces in the same directory are skipped, so other packs
                // cannot add fish models this way.
                if (!rl.m_135827_().equals("velvarix")) return;
                String p = rl.m_135815_();
                // strip the root AND the extension — register() takes an extensionless path
                String inner = p.substring(FISH_MODEL_ROOT.length(), p.length() - ".json".length());
                event.register(new ModelResourceLocation("velvarix", inner, "inventory"));
            });
        // The 3D meshes get the same treatment.
        Minecraft.m_91087_().m_91098_()
            .m_214159_(FISH3D_MODEL_DIR, p -> p.m_135815_().endsWith(".json"))
            .keySet().forEach(rl -> {
                if (!rl.m_135827_().equals("velvarix")) return;
                String p = rl.m_135815_();
                // It cuts FISH_MODEL_ROOT and not the fish3d directory, so the name keeps its
                // prefix: models/item/fish3d/cod.json becomes fish3d/cod, the form the bake
                // handler looks for.
                String inner = p.substring(FISH_MODEL_ROOT.length(), p.length() - ".json".length());
                event.register(new ModelResourceLocation("velvarix", inner, "inventory"));
            });
        // Flat rod icons, only for tiers whose model file exists.
        net.minecraft.server.packs.resources.ResourceManager rm =
            net.minecraft.client.Minecraft.m_91087_().m_91098_();
        for (RodTier tier : RodTier.values()) {
            // Asks the resource manager whether the flat icon file exists, and registers the name
            // only if it does. Tiers without that file get no flat icon model.
            if (!rm.m_213713_(new net.minecraft.resources.ResourceLocation("velvarix",
                    "models/item/" + flatIcon(tier) + ".json")).isEmpty()) {
                event.register(new ModelResourceLocation("velvarix", flatIcon(tier), "inventory"));
            }
        }
        // Saber flat icons are registered without checking that the file exists, unlike the rod
        // icons.
        for (String material : SABER_MATERIALS) {
            event.register(new ModelResourceLocation("velvarix",
                "saber_" + material + "_flat", "inventory"));
        }
        // The gold rod skin models, used by RodIcon after baking.
        for (String skin : new String[]{"rod_skin_gold_held", "rod_skin_gold_cast", "rod_skin_gold_flat"}) {
            event.register(new ModelResourceLocation("velvarix", skin, "inventory"));
        }
        // The mod's own saber uses this plain name, which rodIcons pairs with velvarix:saber.
        event.register(new ModelResourceLocation("velvarix", "saber_flat", "inventory"));
    }

    /**
     * Used by both registration and wrapping. Each entry X gives velvarix:saber_X_flat and points
     * at minecraft:X_sword.
     */
    private static final String[] SABER_MATERIALS =
        { "wooden", "stone", "iron", "golden", "diamond", "netherite" };

    /** The model name of the flat inventory icon for {@code tier}. */
    private static String flatIcon(RodTier tier) {
        // Lowercases with Locale.ROOT, so the name does not change with the system locale.
        // Example: a constant named IRON gives rod_iron_flat.
        return "rod_" + tier.name().toLowerCase(java.util.Locale.ROOT) + "_flat";
    }

    /**
     * Wraps every rod and saber model that has a distinct flat icon in a {@code RodIcon},
     * and sets up the gold skin icons.
     */
    private static void rodIcons(Map<ResourceLocation, BakedModel> models) {
        // Counts the rod tiers and swords that were wrapped, for the log line at the end.
        int rods = 0;

        BakedModel skinHeld = models.get(new ModelResourceLocation("velvarix", "rod_skin_gold_held", "inventory"));
        BakedModel skinFlat = models.get(new ModelResourceLocation("velvarix", "rod_skin_gold_flat", "inventory"));
        // The skin icon is set only when both the held and the flat gold skin models were baked.
        // Otherwise it is cleared to null, so a reload never keeps an icon from an earlier bake.
        com.velvarix.client.render.RodIcon.skinIcon =
            (skinHeld != null && skinFlat != null) ? new com.velvarix.client.render.RodIcon(skinHeld, skinFlat) : null;
        // Stored as is, so it is null when the cast skin model was not baked.
        com.velvarix.client.render.RodIcon.skinCast = models.get(
            new ModelResourceLocation("velvarix", "rod_skin_gold_cast", "inventory"));
        for (RodTier tier : RodTier.values()) {
            String id = "rod_" + tier.name().toLowerCase(java.util.Locale.ROOT);
            ModelResourceLocation held = new ModelResourceLocation("velvarix", id, "inventory");
            ModelResourceLocation flat = new ModelResourceLocation("velvarix", flatIcon(tier), "inventory");
            BakedModel inner = models.get(held);
            BakedModel icon  = models.get(flat);
            // Swap only when there is a distinct icon.
            if (inner != null && icon != null && inner != icon) {
                // Replaces the entry under the held name itself, so anything that looks up
                // rod_<tier> now gets the RodIcon wrapping both models. The check before it skips
                // a missing model and skips the case where both names give the same baked object.
                models.put(held, new com.velvarix.client.render.RodIcon(inner, icon));
                rods++;
            }
        }

        // Vanilla swords get their saber flat icon, the mod's own saber gets saber_flat.
        java.util.Map<ModelResourceLocation, ModelResourceLocation> sabers = new java.util.LinkedHashMap<>();
        // The vanilla sword entries are keyed in the minecraft namespace, so this puts a wrapper
        // over vanilla item models in the baked map.
        for (String material : SABER_MATERIALS) {
            sabers.put(new ModelResourceLocation("minecraft", material + "_sword", "inventory"),
                new ModelResourceLocation("velvarix", "saber_" + material + "_flat", "inventory"));
        }
        // At most seven saber entries can be wrapped: the six materials and the mod's own saber.
        sabers.put(new ModelResourceLocation("velvarix", "saber", "inventory"),
            new ModelResourceLocation("velvarix", "saber_flat", "inventory"));
        for (var pair : sabers.entrySet()) {
            BakedModel inner = models.get(pair.getKey());
            BakedModel icon  = models.get(pair.getValue());
            if (inner != null && icon != null && inner != icon) {
                models.put(pair.getKey(), new com.velvarix.client.render.RodIcon(inner, icon));
                rods++;
            }
        }

        // If the count is zero, no flat icon model was found or each one was the same object as
        // its held model.
        VelvaRix.LOGGER.info("[VelvaRix] flat inventory icons on {} rods and sabers", rods);
    }

    /**
     * Replaces the base fish model with a {@link FishModel} that knows every per-species
     * sprite model under {@value #FISH_MODEL_DIR} and every detailed model under
     * {@value #FISH3D_MODEL_DIR}.
     */
    @SubscribeEvent
    public static void onModifyBakingResult(ModelEvent.ModifyBakingResult event) {
        Map<ResourceLocation, BakedModel> models = event.getModels();

        // Flat icons onto rod and saber slots.
        rodIcons(models);

        // 1. Base model — without it there is nothing to wrap.
        ModelResourceLocation base = new ModelResourceLocation("velvarix", "fish", "inventory");
        // rodIcons has already run by now, so a missing base fish model stops only the fish
        // wrapping and leaves the rod and saber icons in place.
        BakedModel fallback = models.get(base);
        if (fallback == null) return;

        // 2. Collect the species and detailed models, keyed by the path after their prefix.
        Map<ResourceLocation, BakedModel> bySpecies = new HashMap<>();
        Map<ResourceLocation, BakedModel> detailed  = new HashMap<>();
        // Only reads the baked map while walking it. The base model is replaced after the walk
        // ends, so the map is not changed during iteration.
        models.forEach((rl, model) -> {
            if (!rl.m_135827_().equals("velvarix")) return;
            if (rl.m_135815_().startsWith(FISH3D_MODEL_PREFIX)) {
                // The key drops the prefix, so velvarix:fish3d/cod is stored as velvarix:cod,
                // the same key shape bySpecies uses.
                String id = rl.m_135815_().substring(FISH3D_MODEL_PREFIX.length());
                detailed.put(new ResourceLocation("velvarix", id), model);
                return;
            }
            // The base model's path is plain "fish" with no slash, so it falls out here and never
            // becomes its own species entry.
            if (!rl.m_135815_().startsWith(FISH_MODEL_PREFIX)) return;
            String id = rl.m_135815_().substring(FISH_MODEL_PREFIX.length());
            bySpecies.put(new ResourceLocation("velvarix", id), model);
        });

        // 3. Wrap the base model.
        models.put(base, new FishModel(fallback, bySpecies, detailed));
        // Runs after the new FishModel is in the map, so FishBodyRenderer starts again on this
        // bake.
        com.velvarix.client.render.FishBodyRenderer.invalidate();
        // Reload the fish plans from the resource manager on every bake.
        com.velvarix.client.render.FishPlans.load(
            net.minecraft.client.Minecraft.m_91087_().m_91098_());
        // Both counts come from the maps after keys are rebuilt, so two models whose names end the
        // same way share one key and count once.
        VelvaRix.LOGGER.info("[VelvaRix] bound {} species sprites, {} detailed models",
            bySpecies.size(), detailed.size());
    }

    /** Item tints for pet tokens and fish. */
    @SubscribeEvent
    public static void onRegisterItemColors(RegisterColorHandlersEvent.Item event) {
        // Pet token: tint 0 takes the pet's primary colour, tint 1 its accent.
        event.register((stack, tintIndex) -> {
            // A stack with no pet gets opaque white for every tint index, which leaves the texture
            // as it is.
            var pet = com.velvarix.item.PetTokenItem.pet(stack);
            if (pet == null) return 0xFFFFFFFF;
            // Only tint indexes 0 and 1 are coloured, and any other index stays opaque white.
            return tintIndex == 0 ? pet.primary() : tintIndex == 1 ? pet.accent() : 0xFFFFFFFF;
        }, com.velvarix.registry.FCItems.PET_TOKEN.get());

        event.register((stack, tintIndex) -> {
            // Only tint index 0 of a fish is coloured, and other indexes stay white.
            if (tintIndex != 0) return 0xFFFFFFFF;
            // A species with its own sprite is already coloured and gets no species tint.
            boolean drop = com.velvarix.client.render.FishModel.hasSprite(FishStack.speciesKey(stack));
            // A mutation blends its tint into the base colour.
            int base = drop ? 0xFFFFFFFF : FishStack.species(stack)
                .map(s -> 0xFF000000 | s.effectiveTint()).orElse(0xFFFFFFFF);
            // With no mutation the base colour comes back unchanged, so an unmutated fish with its
            // own sprite is not tinted at all.
            com.velvarix.fish.Mutation mutation = FishStack.mutation(stack);
            if (mutation == null) return base;
            // Forces the mutation tint to full alpha with 0xFF000000 before Ink.mix blends it with
            // the base colour, using 0.45f as the weight.
            return com.velvarix.client.widget.Ink.mix(base, 0xFF000000 | mutation.tint(), 0.45f);
        }, com.velvarix.registry.FCItems.FISH.get());
    }

    @SubscribeEvent
    public static void onRegisterOverlays(RegisterGuiOverlaysEvent event) {
        // Murk and mist are registered below every vanilla overlay, so they draw under the whole
        // HUD.
        event.registerBelowAll("velvarix_murk", UnderwaterMurk.INSTANCE);
        event.registerBelowAll("velvarix_mist", com.velvarix.client.weather.MistVeil.INSTANCE);
        // Each name is placed below or above the vanilla overlay whose id is passed to it. The
        // names are under the mod's namespace.
        event.registerBelow(VanillaGuiOverlay.HOTBAR.id(), "velvarix_hotbar", HotbarOverlay.INSTANCE);
        event.registerAbove(VanillaGuiOverlay.HOTBAR.id(), "velvarix_vitals", VitalsOverlay.INSTANCE);
        event.registerAbove(VanillaGuiOverlay.HOTBAR.id(), "velvarix_fishing", FishingOverlay.INSTANCE);
        event.registerAbove(VanillaGuiOverlay.HOTBAR.id(), "velvarix_guide", GuideOverlay.INSTANCE);
        event.registerBelow(VanillaGuiOverlay.HOTBAR.id(), "velvarix_labels",
                com.velvarix.client.render.LabelOverlay.INSTANCE);
        event.registerBelow(VanillaGuiOverlay.HOTBAR.id(), "velvarix_ship_marker",
                ShipMarker.INSTANCE);
        event.registerAbove(VanillaGuiOverlay.HOTBAR.id(), "velvarix_helm", HelmOverlay.INSTANCE);
        event.registerAbove(VanillaGuiOverlay.HOTBAR.id(), "velvarix_apple", AppleCooldown.INSTANCE);
        event.registerAbove(VanillaGuiOverlay.CROSSHAIR.id(), "velvarix_dive_hint", DiveHint.INSTANCE);
        // Several overlays hang off the chat panel as well as the hotbar. Moving one means
        // changing the vanilla id it is placed against.
        event.registerAbove(VanillaGuiOverlay.CHAT_PANEL.id(), "velvarix_right", HudStack.INSTANCE);
        event.registerAbove(VanillaGuiOverlay.HOTBAR.id(), "velvarix_capture", CaptureOverlay.INSTANCE);
        event.registerAbove(VanillaGuiOverlay.CROSSHAIR.id(), "velvarix_trade_hint",
                TradeHint.INSTANCE);
        // Registered above every overlay, so nothing else on the HUD draws over the departure
        // cinema.
        event.registerAboveAll("velvarix_depart", DepartCinema.INSTANCE);
        event.registerAbove(VanillaGuiOverlay.BOSS_EVENT_PROGRESS.id(),
                "velvarix_target", TargetFrame.INSTANCE);
        event.registerAbove(VanillaGuiOverlay.PLAYER_LIST.id(), "velvarix_tab", PlayerListOverlay.INSTANCE);
        event.registerAbove(VanillaGuiOverlay.CHAT_PANEL.id(), "velvarix_voyage", VoyageCutscene.INSTANCE);
        event.registerAbove(VanillaGuiOverlay.CHAT_PANEL.id(), "velvarix_lore", LoreCard.INSTANCE);
        event.registerAbove(VanillaGuiOverlay.CHAT_PANEL.id(), "velvarix_curtain",
            OpeningCurtain.INSTANCE);
    }

}
