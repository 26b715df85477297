package com.velvarix.client;

import com.velvarix.VelvaRix;
import com.velvarix.VelvaRixConfig;
import com.velvarix.client.cinema.CinemaScreen;
import com.velvarix.client.screen.ArrivalCutscene;
import com.velvarix.client.screen.CatchScreen;
import com.velvarix.client.screen.HarbourMapScreen;
import com.velvarix.client.screen.IntroScreen;
import com.velvarix.client.screen.SeaMapScreen;
import com.mojang.blaze3d.systems.RenderSystem;

import java.lang.reflect.Field;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostPass;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Blurs the world behind open screens with a post chain, fading in as a
 * screen opens. Screens that draw their own backdrop are left alone, and the
 * blur switches itself off for good if it ever fails.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public final class ScreenBlur {

    private ScreenBlur() {}

    /** One chain, rebuilt after a resource reload and resized with the window. */
    private static PostChain chain;
    /**
     * -1 never equals a real window size, so the first frame always sizes the chain.
     */
    private static int width = -1, height = -1;
    private static boolean broken;

    /** Frame times, for spotting a fresh opening of a screen. */
    private static long lastFrame;
    private static long openedAt;
    private static final long FADE_MS = 200L;

    private static boolean wanted(Screen screen) {
        Minecraft mc = Minecraft.m_91087_();
        // broken is checked first, so a failed blur costs nothing on later frames.
        if (broken || mc.f_91073_ == null || screen == null) return false;

        // The config switch, and the screens that draw their own backdrop.
        if (!VelvaRixConfig.screenBlur()) return false;
        if (screen instanceof ChatScreen) return false;
        if (screen instanceof CatchScreen) return false;
        if (screen instanceof ArrivalCutscene) return false;
        if (screen instanceof IntroScreen) return false;
        if (screen instanceof CinemaScreen) return false;
        if (screen instanceof SeaMapScreen) return false;
        if (screen instanceof HarbourMapScreen) return false;
        // Matched by class name rather than by type.
        if (screen.getClass().getName().startsWith(
                "net.minecraft.client.gui.screens.inventory.BookEditScreen")) return false;
        // Skipped while a shader pack is in use; checked every frame.
        if (Shaders.packInUse()) return false;

        return true;
    }

    /**
     * Set a float uniform on every pass.
     *
     * PostChain keeps its passes in a private list, so that list is found once
     * by reflection and remembered.
     */
    private static List<PostPass> passes;

    @SuppressWarnings("unchecked")
    private static void uniform(String name, float value) throws IllegalAccessException {
        if (passes == null) {
            for (Field field : PostChain.class.getDeclaredFields()) {
                if (!List.class.isAssignableFrom(field.getType())) continue;
                field.setAccessible(true);
                List<?> list = (List<?>) field.get(chain);
                // Takes the first non-empty List field whose first element is a PostPass. An empty
                // list is skipped because its element type cannot be told at run time.
                if (!list.isEmpty() && list.get(0) instanceof PostPass) {
                    passes = (List<PostPass>) list;
                    break;
                }
            }
            // The throw reaches the catch in onRender, which turns the blur off for good.
            if (passes == null) throw new IllegalStateException("no post passes");
        }
        for (PostPass pass : passes) {
            pass.m_110074_().m_108960_(name).m_5985_(value);
        }
    }

    /**
     * Render the scene blurred.
     *
     * Runs before the screen is drawn, so the world behind it is blurred and
     * the screen itself is drawn sharp on top.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRender(net.minecraftforge.client.event.ScreenEvent.Render.Pre event) {
        Screen screen = event.getScreen();
        if (!wanted(screen)) return;

        Minecraft mc = Minecraft.m_91087_();
        long now = Util.m_137550_();
        // A gap of more than 250 ms since the last blurred frame means no screen was blurred in
        // between, so the fade starts over. Back-to-back frames keep the original start time.
        if (now - lastFrame > 250L) openedAt = now; // a brand new opening
        lastFrame = now;

        try {
            // Rebuild the chain after a resource reload.
            if (chain == null || ScreenBlur.resources != mc.m_91098_()) {
                if (chain != null) chain.close();
                // The cached pass list belongs to the old chain and must be found again on the new
                // one. Otherwise uniforms would be written to the closed chain's passes.
                passes = null;
                ScreenBlur.resources = mc.m_91098_();
                chain = new PostChain(mc.m_91097_(), mc.m_91098_(),
                        mc.m_91385_(),
                        VelvaRix.id("shaders/post/screen_blur.json"));
                // Forces the size check below to resize the newly built chain, even when the
                // window has not changed.
                width = -1;
            }
            int w = mc.m_91268_().m_85441_(), h = mc.m_91268_().m_85442_();
            if (w != width || h != height) {
                width = w;
                height = h;
                chain.m_110025_(w, h);
            }

            // Linear fade time runs from 0 to 1 over FADE_MS and is clamped. For example, 100 ms
            // after opening, t is 0.5.
            float t = Mth.m_14036_((Util.m_137550_() - openedAt) / (float) FADE_MS, 0f, 1f);
            // t * (2 - t) eases out, so the blur rises fast and then settles. At t = 0.5 the
            // progress is 0.75, and at t = 1 it is 1.
            uniform("Progress", t * (2f - t));
            uniform("Radius", VelvaRixConfig.blurRadius());

            chain.m_110023_(event.getPartialTick());

            // Bind the main target again before the screen draws.
            mc.m_91385_().m_83947_(true);
            // The world's depth is cleared so the screen drawn next is not hidden behind depth
            // left in the main target.
            RenderSystem.clear(256, Minecraft.f_91002_); // depth buffer bit
            RenderSystem.defaultBlendFunc();
        } catch (Exception e) {
            // broken is never reset, so after any failure no further blur is attempted this
            // session.
            broken = true;
            VelvaRix.LOGGER.warn("[VelvaRix] screen blur is off: {}", e.toString());
        }
    }

    // The resource manager the chain was built with; a new one means a reload.
    private static Object resources;
}
