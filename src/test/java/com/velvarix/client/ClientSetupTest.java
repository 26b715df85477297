/*
 * Checks what the mod's client setup leaves on a client started by ClientKit: key bindings, HUD
 * overlays and their draw order, entity renderers and menu screen factories. Three further tests
 * join a world and draw one frame into a buffer source. Each wraps the render-type lookup so it
 * records every type asked for, or counts vertices per type, and uses that to tell which drawing
 * path ran. The wings test swaps the local player's appearance and restores the old one in a
 * finally block, because ClientAppearances is static and later tests read it.
 */
package com.velvarix.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.velvarix.VelvaRix;
import com.velvarix.TestServer;
import com.velvarix.client.render.GullRenderer;
import com.velvarix.client.render.SeatRenderer;
import com.velvarix.client.render.ShipRenderer;
import com.velvarix.cosmetic.Appearance;
import com.velvarix.cosmetic.CosmeticSlot;
import com.velvarix.data.VelvaRixData;
import com.velvarix.entity.CannonballEntity;
import com.velvarix.fish.FishStack;
import com.velvarix.registry.FCEntities;
import com.velvarix.registry.FCMenus;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.gui.overlay.GuiOverlayManager;
import net.minecraftforge.client.gui.overlay.NamedGuiOverlay;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import org.junit.jupiter.api.Test;

/** The client start constructs the mod and runs ClientSetup's listeners. */
class ClientSetupTest {

    /**
     * Runs without joining a world, so everything checked here must already be in place once the
     * client has started.
     */
    @Test
    void clientSetupRegistersKeysOverlaysRenderersAndMenuScreens() {
        Minecraft mc = ClientKit.mc();

        // Key mappings: the mod's keys are among the options' bindings, under the mod's category.
        List<KeyMapping> keys = List.of(mc.f_91066_.f_92059_);
        // A key counts as registered only if it is in the options' full binding list, so a mapping
        // that was built but never registered fails here.
        for (KeyMapping key : List.of(FCKeys.OPEN_JOURNAL, FCKeys.OPEN_TABLET, FCKeys.OPEN_HARBOUR,
                FCKeys.OPEN_MAP, FCKeys.TRADE, FCKeys.OPEN_MENU)) {
            assertTrue(keys.contains(key), key.m_90860_() + " is registered");
            // The category is compared with equals rather than identity, so a category string
            // equal to FCKeys.CATEGORY passes.
            assertTrue(key.m_90858_().equals(FCKeys.CATEGORY));
        }

        // Overlays: registered under the mod's ids, placed around the vanilla hotbar as asked.
        List<ResourceLocation> order = GuiOverlayManager.getOverlays().stream().map(NamedGuiOverlay::id).toList();
        // assertNotNull comes first so a missing overlay fails here, not as a NullPointerException
        // on vitals.overlay() below.
        NamedGuiOverlay vitals = GuiOverlayManager.findOverlay(new ResourceLocation("velvarix", "velvarix_vitals"));
        assertNotNull(vitals);
        // assertSame demands the registered overlay be the singleton itself, not an equal copy or
        // a wrapper around it.
        assertSame(VitalsOverlay.INSTANCE, vitals.overlay());
        assertSame(HudStack.INSTANCE, GuiOverlayManager.findOverlay(new ResourceLocation("velvarix", "velvarix_right")).overlay());
        // Positions in getOverlays() are the draw order, and later entries draw on top; if the
        // hotbar sits at index 10, vitals must be at 11 or later and the mod's hotbar at 9 or
        // earlier.
        int hotbar = order.indexOf(VanillaGuiOverlay.HOTBAR.id());
        assertTrue(order.indexOf(vitals.id()) > hotbar, "vitals draw above the hotbar");
        assertTrue(order.indexOf(new ResourceLocation("velvarix", "velvarix_hotbar")) < hotbar, "the mod's hotbar draws below it");
        // The murk must come before the first VanillaGuiOverlay constant's entry, not merely
        // before the hotbar.
        assertTrue(order.indexOf(new ResourceLocation("velvarix", "velvarix_murk")) < order.indexOf(VanillaGuiOverlay.values()[0].id()),
                "the murk is below all");

        // Renderers: the dispatcher makes the mod's renderer for the mod's entity types.
        ServerLevel level = TestServer.server().m_129783_();
        // Each entity is made against the test server's level because this test has no client
        // world; only the class of the renderer returned for it is checked, and nothing is drawn.
        assertInstanceOf(ShipRenderer.class, mc.m_91290_().m_114382_(FCEntities.SHIP.get().m_20615_(level)));
        assertInstanceOf(GullRenderer.class, mc.m_91290_().m_114382_(FCEntities.GULL.get().m_20615_(level)));
        assertInstanceOf(SeatRenderer.class, mc.m_91290_().m_114382_(FCEntities.SEAT.get().m_20615_(level)));

        // Menu screens, registered from the enqueued setup work.
        assertNotNull(MenuScreens.getScreenFactory(FCMenus.STORAGE.get()));
        assertNotNull(MenuScreens.getScreenFactory(FCMenus.SHIPYARD.get()));
    }

    @Test
    void cannonballRendererDrawsACannonballWithoutABakedModel() {
        // Joins first, because the cannonball is made from mc.f_91073_ rather than from the server
        // level, as the first test did.
        ClientKit.joined();
        Minecraft mc = ClientKit.mc();
        CannonballEntity ball = FCEntities.CANNONBALL.get().m_20615_(mc.f_91073_);
        // The cannonball uses the stock ThrownItemRenderer, so it draws as its item, and the
        // assertions below follow the item path.
        assertInstanceOf(ThrownItemRenderer.class, mc.m_91290_().m_114382_(ball));

        // The frame's draw: no model is baked for the cannonball item, so it draws with the missing model.
        MultiBufferSource.BufferSource frame = mc.m_91269_().m_110104_();
        // The lambda records each requested render type in order and still forwards it to frame,
        // so the draw writes into a real buffer.
        List<RenderType> asked = new ArrayList<>();
        mc.m_91290_().m_114384_(ball, 0.0, 0.0, 0.0, 0f, 1f, new PoseStack(),
                type -> { asked.add(type); return frame.m_6299_(type); }, 0xF000F0);
        frame.m_109911_();
        // This render type in the list shows the item path really drew, even though no model is
        // baked for the item.
        assertTrue(asked.contains(Sheets.m_110790_()), "the item was drawn: " + asked);
    }

    @Test
    void aFishStackIsDrawnByTheFishRendererNotAsItsFlatSprite() {
        ClientKit.joined();
        Minecraft mc = ClientKit.mc();
        // The bake: the mod wraps the fish item's baked model.
        ModelResourceLocation base = new ModelResourceLocation("velvarix", "fish", "inventory");
        Map<ResourceLocation, BakedModel> models = new HashMap<>();
        models.put(base, mc.m_91304_().m_119409_());
        // The next line reads the same key back, so it gets whatever the handler left under it in
        // place of the plain model.
        ClientSetup.onModifyBakingResult(new ModelEvent.ModifyBakingResult(models));
        BakedModel fish = models.get(base);

        var species = VelvaRixData.species(new ResourceLocation("velvarix", "sardine")).orElseThrow();
        ItemStack stack = FishStack.create(species, 0.5f, 50, 12, "T5Angler", null);
        // The wrapped model's overrides are asked with this stack, the client world, no holder and
        // 0, and the model they return is passed explicitly to the item renderer below.
        BakedModel model = fish.m_7343_().m_173464_(fish, stack, mc.f_91073_, null, 0);

        // The item renderer draws the stack in a slot with the model its overrides picked.
        MultiBufferSource.BufferSource frame = mc.m_91269_().m_110104_();
        List<RenderType> asked = new ArrayList<>();
        mc.m_91291_().m_115143_(stack, ItemDisplayContext.GUI, false, new PoseStack(),
                type -> { asked.add(type); return frame.m_6299_(type); }, 0xF000F0, OverlayTexture.f_118083_, model);
        frame.m_109911_();
        // Both checks are needed: the flat sprite's absence alone would also pass if nothing were
        // drawn, and the white-texture type shows that the carved body went through.
        assertFalse(asked.contains(Sheets.m_110790_()), "not drawn as the flat sprite: " + asked);
        assertTrue(asked.contains(RenderType.m_110458_(new ResourceLocation("textures/misc/white.png"))),
                "the fish body was carved and drawn: " + asked);
    }

    @Test
    void wingsWithAGlowDrawTheirSheetWithTheSheetsOwnTexture() {
        ClientKit.joined();
        Minecraft mc = ClientKit.mc();
        UUID me = mc.f_91074_.m_20148_();
        // Saved before the swap so the finally block can put back exactly what the shared client
        // store held.
        Appearance before = ClientAppearances.get(me);
        Appearance look = new Appearance();
        look.wear(CosmeticSlot.WINGS, "crystal_wings");
        ClientAppearances.put(me, look);
        try {
            // The frame's immediate buffer source shares one builder, so a vertex goes to the batch
            // of the render type last asked for.
            Map<RenderType, Integer> drawn = new HashMap<>();
            // A one-element array, because the lambda and the anonymous builder may only capture
            // effectively final variables; it holds the render type most recently requested.
            RenderType[] building = new RenderType[1];
            // Each call to the overridden method adds one to the count of the type in building[0];
            // because every type shares this one builder, that is how vertices are credited to the
            // right batch.
            MultiBufferSource.BufferSource frame = MultiBufferSource.m_109898_(new BufferBuilder(256) {
                @Override
                public void m_5752_() {
                    super.m_5752_();
                    drawn.merge(building[0], 1, Integer::sum);
                }
            });
            mc.m_91290_().m_114384_(mc.f_91074_, 0.0, 0.0, 0.0, 0f, 1f, new PoseStack(),
                    type -> { building[0] = type; return frame.m_6299_(type); }, 0xF000F0);
            frame.m_109911_();
            // The expected types are rebuilt from the texture paths, so the map lookups below find
            // a count only if these equal the types the renderer asked for.
            RenderType sheet = RenderType.m_110473_(VelvaRix.id("textures/entity/wings/flandre-wings.png"));
            RenderType glow = RenderType.m_110473_(VelvaRix.id("textures/entity/wings/flandre-wings-glow.png"));
            // Both wings, each a two-sided quad of 8 vertices, once in the sheet and once in the glow.
            assertEquals(16, drawn.getOrDefault(sheet, 0), "the wing sheet drew with its own texture: " + drawn);
            // getOrDefault gives 0 when the glow type was never asked for, so a missing glow shows
            // up as 0 instead of a null.
            assertEquals(16, drawn.getOrDefault(glow, 0), "the glow drew over it: " + drawn);
        } finally {
            // Runs even if an assertion failed, so later tests do not find the crystal wings on
            // the shared local player.
            ClientAppearances.put(me, before);
        }
    }
}
