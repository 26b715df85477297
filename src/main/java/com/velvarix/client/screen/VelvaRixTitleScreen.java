package com.velvarix.client.screen;

import com.velvarix.VelvaRix;
import com.velvarix.VelvaRixConfig;
import com.velvarix.client.cinema.VideoScreen;
import com.velvarix.client.widget.BlockButton;
import com.velvarix.client.widget.Ink;
import com.velvarix.client.widget.Surface;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.math.Axis;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.ServerStatusPinger;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.client.renderer.CubeMap;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.PanoramaRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Our own title screen: a play button that dials the configured server,
 * quieter secondary buttons, and a live read of the server's state below
 * them, drawn over our own panorama backdrop.
 */
public class VelvaRixTitleScreen extends TitleScreen implements VelvaRixScreen {

    // ---- backdrop: our own panorama, with vanilla's as a safety net ----

    /** Ours: {@code textures/gui/title/background/panorama_0..5.png}. */
    private static final ResourceLocation OWN_PANORAMA = VelvaRix.id("textures/gui/title/background/panorama");
    private static final ResourceLocation OVERLAY =
            new ResourceLocation("textures/gui/title/background/panorama_overlay.png");

    private static final CubeMap OWN_CUBE = new CubeMap(OWN_PANORAMA);
    private static final PanoramaRenderer OWN_RENDERER = new PanoramaRenderer(OWN_CUBE);
    /** Vanilla's, kept so a missing pack degrades to the game looking like the game. */
    private static final PanoramaRenderer VANILLA_RENDERER = new PanoramaRenderer(TitleScreen.f_96716_);

    // ---- layout ----

    private static final int BUTTON_W = 200;
    private static final int SMALL_W = 98;
    private static final int SPLASHES = 10;

    // ---- live server state ----

    private static final long PING_EVERY_MS = 20_000;
    /** One pinger reused for every probe. */
    private static final ServerStatusPinger PINGER = new ServerStatusPinger();

    /**
     * Static so the last probe result and its throttle outlive screen rebuilds, which happen on
     * every resize or return to this screen.
     */
    private static ServerData probe;
    /**
     * Set to minus the interval so the first throttled ping passes at once.
     */
    private static long pingedAt = -PING_EVERY_MS;
    private static boolean pinging;
    /** The count as drawn — eases toward the real one so joins/leaves are felt, not teleported. */
    private static float onlineShown;

    /** Probed once, then cached. */
    private static Boolean ownPanorama;

    /**
     * A random splash index from 0 to SPLASHES-1, fixed for this screen; the language file needs
     * that many splash keys.
     */
    private final int splash = (int) (Math.random() * SPLASHES);
    /** Entry moment — the page fades in over the first beats. */
    private final long openedAt = Util.m_137550_();

    private int logoY;
    private int buttonsY;

    public VelvaRixTitleScreen() {
        super(false); // no vanilla fade-in; openedAt drives our own.
    }

    /** Connects to the configured server. */
    private void connectToServer() {
        String address = VelvaRixConfig.serverAddress();
        ServerAddress sa = ServerAddress.m_171864_(address);
        ServerData data = new ServerData("VelvaRix", address, false);
        ConnectScreen.m_278792_(this, f_96541_, sa, data, false);
    }

    // ---- layer 1: engine ----

    private int logoWidth() {
        return Math.min(f_96543_ - 60, 274);
    }

    private int logoHeight() {
        return Math.round(logoWidth() * Logo.aspect());
    }

    @Override
    protected void m_7856_() {
        // The logo is centred on the first quarter of the height but never placed above y 18.
        logoY = Math.max(18, this.f_96544_ / 4 - logoHeight() / 2 - 4);

        // Buttons sit below the logo on tall windows; on short ones they
        // compress upward rather than run off the bottom.
        buttonsY = Math.max(logoY + logoHeight() + 30, this.f_96544_ / 4 + 48 + 20);
        boolean hasPrologue = VideoScreen.available("prologue");
        // Keeps room for the secondary row, the status plate and footer, plus the prologue row
        // when there is one; this cap wins over the minimum set above.
        buttonsY = Math.min(buttonsY, this.f_96544_ - 26 - 20 - 8 - 24 - 24 - (hasPrologue ? 24 : 0));

        int x = this.f_96543_ / 2 - BUTTON_W / 2;

        // Primary: the thing the screen exists for.
        m_142416_(new BlockButton(x, buttonsY, BUTTON_W, 22, Component.m_237115_("velvarix.menu.play"),
                b -> connectToServer()).primary().tinted(0xFF6FD0DD));

        // Secondary row: visibly quieter than the play button.
        m_142416_(new BlockButton(x, buttonsY + 26, SMALL_W, 20, Component.m_237115_("velvarix.menu.options"),
                b -> this.f_96541_.m_91152_(new VelvaRixOptionsScreen(this))).tinted(0xFF6FD0DD));
        m_142416_(new BlockButton(x + BUTTON_W - SMALL_W, buttonsY + 26,
                SMALL_W, 20, Component.m_237115_("velvarix.menu.quit"), b -> this.f_96541_.m_91395_()).tinted(0xFFF0737F));

        // Optional cinematic row below.
        if (hasPrologue) {
            m_142416_(new BlockButton(x, buttonsY + 26 + 20 + 8 + 30 + 4, BUTTON_W, 20,
                    Component.m_237115_("velvarix.menu.prologue"),
                    b -> VideoScreen.playLocal("prologue",
                            new VelvaRixTitleScreen())).tinted(0xFF6FD0DD));
        }

        // Opening the screen tries a ping as well, still under the throttle.
        ping(false);
    }

    // ---- live server state ----

    /** Query the configured server, throttled; results land asynchronously. */
    private static void ping(boolean force) {
        long now = Util.m_137550_();
        // Only one probe may run at a time, and unless forced, at most one per PING_EVERY_MS.
        if (pinging || (!force && now - pingedAt < PING_EVERY_MS)) return;
        String address = VelvaRixConfig.serverAddress();
        if (address == null || address.isBlank()) return;
        ServerData data = new ServerData("VelvaRix", address, false);
        // The state is set before the call, because the callback may clear pinging at any later
        // point.
        pinging = true;
        pingedAt = now;
        // probe is replaced by a fresh ServerData, so the plate reads as pending until this probe
        // returns or fails.
        probe = data;
        // Resolving and connecting block, so the probe is sent from a worker, not the game thread.
        Util.m_183992_().execute(() -> {
            try {
                PINGER.m_105459_(data, () -> {
                    pinging = false;
                    VelvaRix.LOGGER.info("[VelvaRix] menu ping: {} players={} ping={}",
                            address,
                            data.f_263840_ == null ? "-" : data.f_263840_.f_271178_() + "/" + data.f_263840_.f_271503_(),
                            data.f_105366_);
                });
            } catch (Throwable t) { // dead/unreachable host: show offline, retry later
                // A ping of -1 keeps the readout hidden, since the ping is drawn only when it is 0 or
                // more.
                data.f_105366_ = -1L;
                pinging = false;
            }
        });
    }

    // ---- layer 2: backdrop ----

    private PanoramaRenderer panorama() {
        if (ownPanorama == null) {
            // Presence of face 0 decides whether our panorama is shipped.
            ResourceLocation face = new ResourceLocation(
                    OWN_PANORAMA.m_135827_(), OWN_PANORAMA.m_135815_() + "_0.png");
            // Only face 0 is checked; if our pack lacks it, vanilla's panorama is drawn.
            ownPanorama = this.f_96541_.m_91098_().m_213713_(face).isPresent();
        }
        return ownPanorama ? OWN_RENDERER : VANILLA_RENDERER;
    }

    @Override
    public void m_280273_(GuiGraphics g) {
        panorama().m_110003_(this.f_96541_.m_91297_(), 1.0F);
        // Vanilla's overlay, layered full-alpha as vanilla does.
        RenderSystem.setShader(GameRenderer::m_172817_);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        g.m_280246_(1.0F, 1.0F, 1.0F, 1.0F);
        g.m_280411_(OVERLAY, 0, 0, this.f_96543_, this.f_96544_, 0.0F, 0.0F, 16, 128, 16, 128);
        RenderSystem.disableBlend();

        // Horizon gradients: darken the bottom half and the top third.
        g.m_280024_(0, this.f_96544_ / 2, this.f_96543_, this.f_96544_, 0x00040A12, 0xC8040A12);
        g.m_280024_(0, 0, this.f_96543_, this.f_96544_ / 3, 0x88040A12, 0x00040A12);
    }

    // ---- layer 3: menu content ----

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Layer 1 + 2: our sky and our scrims.
        m_280273_(g);

        // Opening fade: the page resolves out of the scene rather than popping.
        float in = Mth.m_14036_((Util.m_137550_() - openedAt) / 700.0F, 0, 1);
        // Black fades out over 700ms once the screen opens, so the page fades in from the scene.
        g.m_280509_(0, 0, this.f_96543_, this.f_96544_, Ink.alpha(0xFF000000, 1.0F - in));

        // Layer 4: the logo image, or the drawn badge if it failed to load.
        int logoH = Logo.draw(g, this.f_96543_ / 2, logoY, logoWidth(), in);
        // If the logo image failed to load, the drawn badge takes its place.
        if (Logo.failed()) OceanLogo.draw(g, this.f_96543_ / 2, logoY, Util.m_137550_() / 1000.0F);
        splash(g, logoH);
        Component tag = Component.m_237115_("velvarix.menu.server.tag");
        g.m_280653_(this.f_96547_, tag, this.f_96543_ / 2, logoY + logoH + 6, Ink.alpha(0xFFA8ECF3, in));

        // The plate sits 8px below the secondary row, which starts 26px after buttonsY and is 20px
        // tall.
        status(g, buttonsY + 26 + 20 + 8);
        // Widgets are drawn by hand rather than through super, so vanilla's title content never
        // shows.
        for (Renderable r : this.f_169369_) r.m_88315_(g, mouseX, mouseY, partialTick);
        footer(g);
    }

    /**
     * The little yellow line by the logo: tilted, with a gentle breathing
     * scale.
     */
    private void splash(GuiGraphics g, int logoH) {
        Component line = Component.m_237115_("velvarix.menu.splash." + splash);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(this.f_96543_ / 2.0F + logoWidth() / 2.0F - 22.0F,
                logoY + logoH * 0.62F, 0.0F);
        g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(-20.0F));
        // Scale varies between 1.7 and 1.8 once per second; the text then grows so its width plus
        // 32 comes to about 180px.
        float breathe = 1.8F - Mth.m_14154_(Mth.m_14031_(
                (Util.m_137550_() % 1000L) / 1000.0F * (float) Math.PI * 2.0F) * 0.1F);
        float w = this.f_96547_.m_92852_(line) + 32;
        float s = breathe * 100.0F / w;
        g.m_280168_().m_85841_(s, s, s);
        g.m_280653_(this.f_96547_, line, 0, -8, 0xFFFFFF00);
        g.m_280168_().m_85849_();
    }

    /**
     * The live server plate: status dot, "Online: x / y" (the count eases on
     * change), ping readout and a fill bar.
     */
    private void status(GuiGraphics g, int y) {
        ServerData data = probe;
        boolean on = data != null && data.f_263840_ != null;
        // With no reply yet it reads as pending while a probe is running or none has started;
        // after that it reads as offline.
        boolean pending = !on && (data == null || pinging);
        int tint = pending ? 0xFF6C7F91 : on ? 0xFF5FD37E : 0xFFE8455A;
        int x = this.f_96543_ / 2 - 100;
        int w = 200, h = 30;

        Surface.plate(g, x, y, w, h, Ink.alpha(0xFF0E141D, 0.90F));
        Surface.keyline(g, x, y, w, h, Ink.alpha(0xFF24303F, 0.90F));

        float pulse = on ? 0.5F + 0.5F * Mth.m_14031_(Util.m_137550_() / 420.0F) : 1.0F;
        int dx = x + 10, dy = y + 9;
        g.m_280509_(dx - 2, dy - 1, dx + 4, dy + 3, Ink.alpha(tint, 0.22F * pulse));
        g.m_280509_(dx - 1, dy - 2, dx + 3, dy + 4, Ink.alpha(tint, 0.22F * pulse));
        g.m_280509_(dx, dy, dx + 2, dy + 2, tint);

        int tx = dx + 9;
        if (pending) {
            g.m_280614_(this.f_96547_, Component.m_237115_("velvarix.menu.online.pending"),
                    tx, y + 6, tint, false);
        } else if (on) {
            // Ease toward the real count: +1 / -1 glides instead of snapping.
            float target = data.f_263840_.f_271178_();
            // Each frame closes 12% of the gap, and snaps once within 0.05, so the value settles
            // on the exact count.
            onlineShown += (target - onlineShown) * 0.12F;
            if (Math.abs(target - onlineShown) < 0.05F) onlineShown = target;

            Component label = Component.m_237115_("velvarix.menu.online.label");
            g.m_280614_(this.f_96547_, label, tx, y + 6, 0xFF9DB0C0, false);
            Component count = Component.m_237113_(Math.round(onlineShown) + " / " + data.f_263840_.f_271503_());
            g.m_280614_(this.f_96547_, count, tx + this.f_96547_.m_92852_(label) + 5, y + 6, 0xFFE9F1F6, false);
        } else {
            g.m_280614_(this.f_96547_, Component.m_237115_("velvarix.menu.online.offline"),
                    tx, y + 6, tint, false);
        }

        if (on && data.f_105366_ >= 0) {
            Component ping = Component.m_237110_("velvarix.menu.ping", data.f_105366_);
            g.m_280614_(this.f_96547_, ping, x + w - 8 - this.f_96547_.m_92852_(ping), y + 6, pingTint(data.f_105366_), false);
        }

        // Fill bar.
        int bx = x + 8, by = y + h - 9, bw = w - 16;
        g.m_280509_(bx, by, bx + bw, by + 4, 0xFF04070A);
        g.m_280509_(bx + 1, by + 1, bx + bw - 1, by + 3, 0xFF1A2431);
        // A max of zero draws no fill, which avoids dividing by zero.
        if (on && data.f_263840_.f_271503_() > 0) {
            int fill = Math.round((bw - 2) * Mth.m_14036_(onlineShown / data.f_263840_.f_271503_(), 0, 1));
            if (fill > 0) {
                g.m_280024_(bx + 1, by + 1, bx + 1 + fill, by + 3, 0xFF6FD0DD, 0xFF2E93AC);
                g.m_280509_(bx + 1, by + 1, bx + 1 + fill, by + 2, Ink.alpha(0xFFFFFFFF, 0.25F));
            }
        }
    }

    private static int pingTint(long ping) {
        // Below 80ms is green, below 200ms is amber, anything above is red.
        return ping < 80 ? 0xFF5FD37E : ping < 200 ? 0xFFE8B93C : 0xFFE8455A;
    }

    private void footer(GuiGraphics g) {
        String name = this.f_96541_.m_91094_() == null ? "" : this.f_96541_.m_91094_().m_92546_();
        Component left = Component.m_237115_("velvarix.menu.footer.version");
        g.m_280614_(this.f_96547_, left, 4, this.f_96544_ - 12, Ink.alpha(0xFF9DB0C0, 0.85F), true);
        if (!name.isEmpty()) {
            Component right = Component.m_237110_("velvarix.menu.footer.user", name);
            g.m_280614_(this.f_96547_, right, this.f_96543_ - 4 - this.f_96547_.m_92852_(right),
                    this.f_96544_ - 12, Ink.alpha(0xFF9DB0C0, 0.85F), true);
        }
    }

    @Override
    public void m_86600_() {
        // Ticks the pinger so pending probe replies are handled.
        PINGER.m_105453_();
        // Watchdog: give up on a stalled ping so the plate settles to
        // "offline" instead of pulsing forever.
        if (pinging && Util.m_137550_() - pingedAt > 8_000) {
            pinging = false;
            VelvaRix.LOGGER.info("[VelvaRix] menu ping timed out; motd={}",
                    probe == null ? null : probe.f_105365_);
        }
        ping(false); // throttled: at most one probe per PING_EVERY_MS
    }

    @Override
    public void m_7861_() {
        super.m_7861_();
        // Pinger connections are shut on close and the flag is cleared, so a later title screen
        // can ping again.
        PINGER.m_105465_();
        pinging = false;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
