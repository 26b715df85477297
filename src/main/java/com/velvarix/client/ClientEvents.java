/*
 * Routes Forge client events into the mod's client systems. The end-of-tick handler drives a long
 * list of per-tick subsystems. Once a player and level exist, it also drains key presses into
 * screens, pins the hotbar slot and sends use-button changes to the server. While a voyage
 * cutscene or the opening curtain runs, the tick, screen-opening and overlay handlers lock the
 * player in: screens outside a small allowed set are closed or cancelled, and other HUD overlays
 * are suppressed. The item-name overlay is lifted in the Pre handler and restored in the Post
 * handler, which share the itemNameLifted flag, and logging out resets the client caches and this
 * class's own state.
 */
package com.velvarix.client;

import com.velvarix.VelvaRixConfig;
import com.velvarix.block.entity.TrapBlockEntity;
import com.velvarix.client.ocean.WildFish;
import com.velvarix.client.render.HelmPose;
import com.velvarix.client.screen.ArrivalCutscene;
import com.velvarix.client.screen.CatchScreen;
import com.velvarix.client.screen.CharacterScreen;
import com.velvarix.client.screen.FCDeathScreen;
import com.velvarix.client.screen.VelvaRixTitleScreen;
import com.velvarix.client.screen.HandbookScreen;
import com.velvarix.client.screen.HarbourMapScreen;
import com.velvarix.client.screen.HarbourScreen;
import com.velvarix.client.screen.HowToPlayScreen;
import com.velvarix.client.screen.RigScreen;
import com.velvarix.client.screen.SeaMapScreen;
import com.velvarix.client.screen.TravelScreen;
import com.velvarix.client.sound.AmbientMusic;
import com.velvarix.client.sound.FishingSounds;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.c2s.C2SFishingInput;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client event handlers — key handling, GUI hiding, fishing interaction, trap
 * haul hint and nametags.
 */
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public final class ClientEvents {

    private ClientEvents() {}

    /**
     * Hotbar slot captured on the first tick the fishing HUD is active; -1 means nothing is
     * captured. It goes back to -1 as soon as the HUD is inactive, and on logout.
     */
    private static int lockedSlot = -1;
    /**
     * Hotbar slot pinned during a passage: -1 until first captured, and set back to -1 on any tick
     * where no passage runs.
     */
    private static int passageSlot = -1;

    /** the hotbar slot held while a passage runs, captured on first use */
    private static int passageSlot(Minecraft mc) {
        // Captures lazily, only when nothing is captured yet and a player exists, so the first
        // call during a passage freezes whatever slot was selected at that moment.
        if (passageSlot < 0 && mc.f_91074_ != null) {
            passageSlot = mc.f_91074_.m_150109_().f_35977_;
        }
        // Falls back to slot 0 when there was no player to capture from, so callers always get a
        // non-negative slot index.
        return Math.max(0, passageSlot);
    }

    /** last use-button state sent to the server */
    private static boolean lastHolding;

    /** checks held, offhand, hotbar */
    private static boolean holdingRod(Minecraft mc) {
        // Returns false without a player. Otherwise it checks the main hand, then the offhand,
        // then hotbar slots 0 to 8, so a rod anywhere on the hotbar counts even when it isn't
        // held.
        if (mc.f_91074_ == null) return false;
        if (mc.f_91074_.m_21205_().m_41720_() instanceof com.velvarix.item.FishingRodItem) return true;
        if (mc.f_91074_.m_21206_().m_41720_() instanceof com.velvarix.item.FishingRodItem) return true;
        for (int p = 0; p < 9; p++) {
            if (mc.f_91074_.m_150109_().m_8020_(p).m_41720_() instanceof com.velvarix.item.FishingRodItem) return true;
        }
        return false;
    }

    @SubscribeEvent
    public static void onClientTick(net.minecraftforge.event.TickEvent.ClientTickEvent e) {
        // Runs once per tick, at the END phase only; START events return at once, so no subsystem
        // ticks twice.
        if (e.phase != net.minecraftforge.event.TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // These and the subsystem ticks below run even with no player or level; only the key and
        // fishing-input handling further down needs both.
        HowToPlayScreen.clientTick();
        FishingSounds.tick();

        // vanilla's toasts off when the config asks for it
        if (mc.m_91300_() != null && VelvaRixConfig.hideVanillaToasts()) {
            mc.m_91300_().m_94919_();
        }

        // re-apply the item physics tweak once a second
        if (mc.f_91073_ != null && mc.f_91073_.m_46467_() % 20L == 0L) {
            // Game time divisible by 20 fires on one tick in every 20; with no level it never
            // fires.
            ItemPhysicTweak.apply();
        }

        // During a passage, closes any screen passageAllows rejects, forces the selected slot back
        // to the captured one and releases two key mappings every tick, so a held key can't act.
        // Outside a passage the capture is cleared, so the next passage captures afresh.
        if (passageLocked()) {
            if (mc.f_91080_ != null && !passageAllows(mc.f_91080_)) mc.m_91152_(null);
            if (mc.f_91074_ != null) {
                mc.f_91074_.m_150109_().f_35977_ = passageSlot(mc);
                mc.f_91066_.f_92095_.m_7249_(false);
                mc.f_91066_.f_92096_.m_7249_(false);
            }
        } else {
            passageSlot = -1;
        }

        DiscordRPC.tick();
        WindowBranding.tick();
        Shaders.autoApply();
        FishingHudState.tick();
        // Failures in the wild-fish and dive-hunt ticks are caught so the rest of the tick still
        // runs. The warning is logged once, since wildFishReported is never reset, but both ticks
        // are still attempted every tick.
        try {
            WildFish.tick();
            DiveHunt.tick();
        } catch (Throwable t) {
            if (!wildFishReported) {
                wildFishReported = true;
                com.velvarix.VelvaRix.LOGGER.warn("[VelvaRix] wild fish stopped", t);
            }
        }
        Tutorial.tick();
        ClientSocial.tick();
        CatchPopup.tick();
        RodUpgradeCard.tick();
        FeedOverlay.tick();
        VoyageCutscene.tick();
        HelmOverlay.tick();
        HelmControl.tick();
        ClientPvp.tick();
        AmbientMusic.tick();
        CatchScreen.openIfNeeded();
        ChapterCard.tick();
        SeasonBanner.tick();
        ClientPacketHandler.tickOpening();

        // Without a player or level, the remembered use state is cleared, so the first true value
        // after rejoining is sent again.
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            lastHolding = false;
            return;
        }

        // keys only mean something once there's a player
        while (FCKeys.OPEN_JOURNAL.m_90859_()) {
            if (mc.f_91080_ == null) {
                ClientPacketHandler.openJournal();
                Tutorial.markJournalOpened();
            }
        }
        while (FCKeys.OPEN_MENU.m_90859_()) {
            if (mc.f_91080_ == null) mc.m_91152_(new com.velvarix.client.screen.MainMenuScreen());
        }
        while (FCKeys.TOGGLE_GUIDE.m_90859_()) Guide.toggle();
        while (FCKeys.OPEN_SKILLS.m_90859_()) if (mc.f_91080_ == null) ClientSkills.open();
        while (FCKeys.OPEN_PASS.m_90859_()) if (mc.f_91080_ == null) ClientPass.open();
        while (FCKeys.OPEN_FISHPASS.m_90859_()) if (mc.f_91080_ == null) ClientFishPass.open();
        while (FCKeys.OPEN_HARBOUR.m_90859_()) {
            if (mc.f_91080_ == null) {
                // At sea the harbour key opens the travel screen instead of the harbour screen.
                if (ClientSea.atSea()) {
                    mc.m_91152_(new TravelScreen());
                } else {
                    mc.m_91152_(new HarbourScreen());
                }
            }
        }
        while (FCKeys.OPEN_TABLET.m_90859_()) {
            if (mc.f_91080_ == null) ClientPacketHandler.openTablet();
        }
        while (FCKeys.OPEN_MAP.m_90859_()) {
            if (mc.f_91080_ == null) {
                // Being aboard something also counts as sea for the map, even when atSea() is
                // false.
                if (ClientSea.atSea() || ClientSea.aboard() != null) {
                    mc.m_91152_(new SeaMapScreen());
                } else {
                    mc.m_91152_(new HarbourMapScreen());
                }
            }
        }
        while (FCKeys.OPEN_HANDBOOK.m_90859_()) if (mc.f_91080_ == null) mc.m_91152_(new HandbookScreen());
        while (FCKeys.OPEN_CHARACTER.m_90859_()) if (mc.f_91080_ == null) mc.m_91152_(new CharacterScreen());
        while (FCKeys.OPEN_RIG.m_90859_()) {
            if (mc.f_91080_ == null) {
                // The rig screen needs a rod in either hand or on the hotbar; without one, a grey
                // message is sent with the second argument true instead.
                if (holdingRod(mc)) {
                    mc.m_91152_(new RigScreen());
                    Tutorial.markRigOpened();
                } else {
                    mc.f_91074_.m_5661_(Component.m_237115_("message.velvarix.rig_needs_rod")
                            .m_130940_(net.minecraft.ChatFormatting.GRAY), true);
                }
            }
        }

        // while the fishing HUD is up, keep the hotbar slot pinned
        if (FishingHudState.isActive()) {
            // The first active tick records the current slot, and later ticks snap any change back
            // to it. Example: the HUD opens on slot 3 and the player scrolls to 5, so the next
            // tick sets 3 again.
            if (lockedSlot < 0) {
                lockedSlot = mc.f_91074_.m_150109_().f_35977_;
            } else if (mc.f_91074_.m_150109_().f_35977_ != lockedSlot) {
                mc.f_91074_.m_150109_().f_35977_ = lockedSlot;
            }
        } else {
            lockedSlot = -1;
        }

        // tell the server whenever the use button's held state changes
        boolean holding = FishingHudState.isActive()
                && mc.f_91080_ == null
                && mc.f_91066_.f_92095_.m_90857_();
        // Only changes are sent: holding for 40 ticks sends one true packet and then one false,
        // not 40. An open screen or the HUD going inactive counts as a release.
        if (holding != lastHolding) {
            lastHolding = holding;
            FCNetwork.toServer(new C2SFishingInput(holding));
        }
    }

    /** true while the voyage cutscene or the opening curtain runs */
    public static boolean passageLocked() {
        // Shared by the tick, screen-opening and overlay handlers; either one running is enough to
        // lock.
        return VoyageCutscene.running() || OpeningCurtain.running();
    }

    private static boolean passageAllows(Screen screen) {
        // Screens that may stay or open during a passage: no screen, the arrival cutscene, both
        // death screens, the disconnect screen and the level-receiving screen.
        return screen == null
                || screen instanceof ArrivalCutscene
                || screen instanceof net.minecraft.client.gui.screens.DeathScreen
                || screen instanceof FCDeathScreen
                || screen instanceof net.minecraft.client.gui.screens.DisconnectedScreen
                || screen instanceof net.minecraft.client.gui.screens.ReceivingLevelScreen;
    }

    @SubscribeEvent
    public static void onScreenOpening(net.minecraftforge.client.event.ScreenEvent.Opening e) {
        // accessibility first-run prompt is replaced by our title screen
        if (e.getNewScreen() instanceof net.minecraft.client.gui.screens.AccessibilityOnboardingScreen) {
            // Clears the onboarding flag, calls m_92169_ on the options and applies the resource
            // pack lock, then swaps in the mod's title screen in place of the prompt.
            Minecraft cl = Minecraft.m_91087_();
            cl.f_91066_.onboardAccessibility = false;
            cl.f_91066_.m_92169_();
            ResourcePackLock.apply();
            e.setNewScreen(new VelvaRixTitleScreen());
            return;
        }
        // Opening the vanilla title screen also re-applies the pack lock; there is no return here,
        // so the passage check below still runs.
        if (e.getNewScreen() instanceof TitleScreen) {
            ResourcePackLock.apply();
        }
        // Outside a passage every screen opens; during one, only screens passageAllows accepts
        // open, and the rest are cancelled before they show.
        if (!passageLocked()) return;
        if (passageAllows(e.getNewScreen())) return;
        e.setCanceled(true);
    }

    /** vanilla HUD parts that are always hidden */
    private static final net.minecraftforge.client.gui.overlay.VanillaGuiOverlay[] HIDDEN_VANILLA = {
            net.minecraftforge.client.gui.overlay.VanillaGuiOverlay.PLAYER_HEALTH,
            net.minecraftforge.client.gui.overlay.VanillaGuiOverlay.FOOD_LEVEL,
            net.minecraftforge.client.gui.overlay.VanillaGuiOverlay.ARMOR_LEVEL,
            net.minecraftforge.client.gui.overlay.VanillaGuiOverlay.AIR_LEVEL,
            net.minecraftforge.client.gui.overlay.VanillaGuiOverlay.EXPERIENCE_BAR,
            net.minecraftforge.client.gui.overlay.VanillaGuiOverlay.MOUNT_HEALTH,
            net.minecraftforge.client.gui.overlay.VanillaGuiOverlay.RECORD_OVERLAY,
            net.minecraftforge.client.gui.overlay.VanillaGuiOverlay.POTION_ICONS,
            net.minecraftforge.client.gui.overlay.VanillaGuiOverlay.PLAYER_LIST,
    };

    @SubscribeEvent
    public static void onRenderOverlay(net.minecraftforge.client.event.RenderGuiOverlayEvent.Pre e) {
        // while the opening curtain runs, only its own overlay draws
        if (OpeningCurtain.running()) {
            // The curtain check comes first, so during the curtain only its own overlay draws,
            // even over the mod death screen rule below.
            if (e.getOverlay().overlay() == OpeningCurtain.INSTANCE) return;
            e.setCanceled(true);
            return;
        }
        // nothing over the death screen
        if (Minecraft.m_91087_().f_91080_ instanceof FCDeathScreen) {
            e.setCanceled(true);
            return;
        }
        if (VoyageCutscene.running()) {
            // The voyage cutscene's own overlay is the only one let through while it runs.
            if (e.getOverlay().overlay() == VoyageCutscene.INSTANCE) return;
            e.setCanceled(true);
            return;
        }
        // Any overlay event that gets this far has the vanilla hotbar cancelled, along with every
        // part listed in HIDDEN_VANILLA.
        if (e.getOverlay() == VanillaGuiOverlay.HOTBAR.type()) {
            e.setCanceled(true);
            return;
        }
        for (net.minecraftforge.client.gui.overlay.VanillaGuiOverlay hidden : HIDDEN_VANILLA) {
            if (e.getOverlay() == hidden.type()) {
                e.setCanceled(true);
                return;
            }
        }
        // lift the item name clear of the vitals HUD; popped again in the Post handler
        if (e.getOverlay() == VanillaGuiOverlay.ITEM_NAME.type()) {
            int lift = VitalsOverlay.itemNameLift(Minecraft.m_91087_(),
                    e.getWindow().m_85446_());
            // Pushes the pose and shifts it up by lift pixels, and the flag records that a
            // matching pop is owed; the Post handler pops it, keeping the pose stack balanced.
            e.getGuiGraphics().m_280168_().m_85836_();
            e.getGuiGraphics().m_280168_().m_252880_(0.0F, -lift, 0.0F);
            itemNameLifted = true;
        }
    }

    /**
     * Set only right after the push for the item-name overlay and cleared when the Post handler
     * pops, pairing each push with one pop.
     */
    private static boolean itemNameLifted;

    @SubscribeEvent
    public static void onRenderOverlayPost(net.minecraftforge.client.event.RenderGuiOverlayEvent.Post e) {
        // Both checks must pass, because a pop with no push, or a pop on another overlay's Post,
        // would unbalance the stack.
        if (!itemNameLifted) return;
        if (e.getOverlay() != VanillaGuiOverlay.ITEM_NAME.type()) return;
        itemNameLifted = false;
        e.getGuiGraphics().m_280168_().m_85849_();
    }

    @SubscribeEvent
    public static void onBlockHighlight(net.minecraftforge.client.event.RenderHighlightEvent.Block e) {
        // no block outline outside creative
        net.minecraft.client.player.LocalPlayer me = Minecraft.m_91087_().f_91074_;
        // Cancelled only when a player exists and isn't in creative; with no player the outline is
        // left alone.
        if (me != null && !me.m_7500_()) e.setCanceled(true);
    }

    @SubscribeEvent
    public static void onRenderPlayer(net.minecraftforge.client.event.RenderPlayerEvent.Pre e) {
        // invisible players aren't drawn
        if (e.getEntity().m_20145_()) {
            e.setCanceled(true);
            return;
        }
        // other players' corpses vanish once the death animation has played
        if (e.getEntity() != net.minecraft.client.Minecraft.m_91087_().f_91074_
                && e.getEntity().m_21224_()
                && e.getEntity().f_20919_ >= 20) {
            // The local player is never hidden by this rule; for other dead players, drawing stops
            // once f_20919_ reaches 20.
            e.setCanceled(true);
            return;
        }
        // Only players that are actually drawn reach the helm and parry poses, which receive the
        // renderer's model and this entity.
        HelmPose.pose(e.getRenderer().m_7200_(), e.getEntity());
        ClientParry.pose(e.getRenderer().m_7200_(), e.getEntity());
    }

    @SubscribeEvent
    public static void onRenderNameTag(net.minecraftforge.client.event.RenderNameTagEvent e) {
        // Player tags are decided in this branch, which always returns; every other entity falls
        // through to plainNameTag.
        if (e.getEntity() instanceof net.minecraft.world.entity.player.Player pl) {
            // no player tags while drawing inside a GUI
            if (com.velvarix.client.render.IslanderRenderer.inGui) {
                e.setResult(net.minecraftforge.eventbus.api.Event.Result.DENY);
                return;
            }
            // your own tag is left to vanilla
            if (pl == net.minecraft.client.Minecraft.m_91087_().f_91074_) return;
            // invisible players get no tag
            if (pl.m_20145_()) {
                e.setResult(net.minecraftforge.eventbus.api.Event.Result.DENY);
                return;
            }
            // nor do corpses once the death animation has played
            if (pl.m_21224_() && pl.f_20919_ >= 20) {
                e.setResult(net.minecraftforge.eventbus.api.Event.Result.DENY);
                return;
            }
            // at sea, only friends and company members show a tag
            if (ClientSea.atSea() && !knownAtSea(pl.m_36316_().getName())) {
                // Strangers at sea get no tag.
                e.setResult(net.minecraftforge.eventbus.api.Event.Result.DENY);
                return;
            }
            // Live streamers who pass every check get a red LIVE marker added to a copy of their
            // tag content.
            if (ClientStreams.isLive(pl.m_36316_().getName())) {
                e.setContent(e.getContent().m_6881_().m_7220_(
                        net.minecraft.network.chat.Component.m_237113_(" ● LIVE")
                                .m_130938_(s -> s.m_178520_(0xFF4D5E))));
            }
            return;
        }
        plainNameTag(e);
    }

    /** friends and your own company */
    private static boolean knownAtSea(String name) {
        // Friends match through ClientFriends and company members match by name, ignoring case;
        // with no company data or no member list, only friends count.
        if (ClientFriends.isFriend(name)) return true;
        com.velvarix.net.s2c.S2CCompany c = ClientCompany.get();
        if (c == null || c.members == null) return false;
        for (com.velvarix.net.s2c.S2CCompany.Member m : c.members) {
            if (m.name().equalsIgnoreCase(name)) return true;
        }
        return false;
    }

    private static void plainNameTag(net.minecraftforge.client.event.RenderNameTagEvent e) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        net.minecraft.world.entity.Entity en = e.getEntity();
        // Islanders keep their own handling and an already denied tag stays denied; entities that
        // fail m_6052_ or m_8077_ are left to the default handling.
        if (en instanceof com.velvarix.entity.tide.IslanderEntity) return;
        if (e.getResult() == net.minecraftforge.eventbus.api.Event.Result.DENY) return;
        if (!en.m_6052_() || !en.m_8077_()) return;
        // The default drawing is denied before the distance check, so a tag out of range draws
        // nothing at all instead of falling back to vanilla.
        e.setResult(net.minecraftforge.eventbus.api.Event.Result.DENY);
        // no tag beyond 64 blocks
        if (mc.m_91290_().m_114471_(en) > 4096.0D) return;
        com.mojang.blaze3d.vertex.PoseStack ps = e.getPoseStack();
        net.minecraft.client.gui.Font font = mc.f_91062_;
        net.minecraft.network.chat.Component text = e.getContent();
        // Raises the pose to the entity's tag height, turns it by the camera rotation and scales
        // it by -0.025 on x and y and 0.025 on z. x centres the text, so a tag 80 pixels wide
        // starts at -40.
        ps.m_85836_();
        ps.m_252880_(0.0F, en.m_278726_(), 0.0F);
        ps.m_252781_(mc.m_91290_().m_253208_());
        ps.m_85841_(-0.025F, -0.025F, 0.025F);
        float x = -font.m_92852_(text) / 2f;
        com.velvarix.client.render.IslanderRenderer.vanilla(font, text, x, -1,
                ps.m_85850_().m_252922_(), e.getMultiBufferSource());
        ps.m_85849_();
    }

    @SubscribeEvent
    public static void onRenderGuiPre(net.minecraftforge.client.event.RenderGuiEvent.Pre e) {
        // Starts the right-hand HUD column for each GUI frame, with the total scale taken from the
        // window's two dimensions.
        RightColumn.begin(HudScale.total(
                e.getWindow().m_85445_(), e.getWindow().m_85446_()));
    }

    @SubscribeEvent
    public static void onLoggingIn(net.minecraftforge.client.event.ClientPlayerNetworkEvent.LoggingIn e) {
        // On joining, the item physics tweak is applied at once instead of waiting for the next
        // once-per-second re-apply in the tick handler.
        ItemPhysicTweak.apply();
        ClientPacketHandler.onJoinedWorld();
        DiscordRPC.onJoinedWorld();
        ShaderConflict.tellPlayer();
    }

    @SubscribeEvent
    public static void onLoggingOut(net.minecraftforge.client.event.ClientPlayerNetworkEvent.LoggingOut e) {
        // Clears the per-world client caches so nothing carries over into the next world.
        GuideStore.onLeftWorld();
        ClientTextOverrides.clear();
        FishingHudState.reset();
        CatchPopup.clear();
        VoyageCutscene.reset();
        ClientStreams.clear();
        ClientSea.clear();
        ClientPvp.clear();
        com.velvarix.client.screen.VoyageCallScreen.clear();
        DropBanner.reset();
        HelmControl.reset();
        DiscordRPC.onLeftWorld();
        ClientAppearances.clear();
        ClientSkills.clear();
        ClientSkins.clear();
        ClientCapes.clear();
        ClientRanks.clear();
        PlayerListOverlay.reset();
        com.velvarix.client.render.PetRenderer.clear();
        com.velvarix.client.render.FirstPersonRig.clear();
        com.velvarix.client.render.BreedSkins.clear();
        ClientStory.forget();
        ClientQuests.forget();
        ClientHeart.forget();
        ClientCorpse.forget();
        ClientSeaTasks.forget();
        ClientTournament.forget();
        com.velvarix.client.render.RodTip.clear();
        ClientAfk.clear();
        ClientDeparting.clear();
        ClientBackpacks.clear();
        com.velvarix.client.render.RodAnimation.clear();
        WildFish.clear();
        ChatSkin.reset();
        ChatTabs.reset();
        ChapterCard.reset();
        GuideOverlay.reset();
        PlayerListOverlay.reset();
        ClientHolograms.reset();
        ScreenTrail.clear();
        ClientCompany.reset();
        ClientFishPass.clear();
        ClientSiege.reset();
        FeedOverlay.clear();
        com.velvarix.client.render.DamagePopups.clear();
        BoostOverlay.clear();
        com.velvarix.client.render.LabelOverlay.forget();
        com.velvarix.client.render.WorldLabels.forget();
        ClientHunt.reset();
        HuntOverlay.reset();
        ClientSocial.clear();
        ClientProgress.clear();
        VitalsOverlay.reset();
        ClientSpawnBoards.reset();
        ServerStatus.reset();
        ClientDeathReport.clear();
        ClientPacketHandler.resetOpening();
        AmbientMusic.reset();
        // Resets this class's fishing state too, so the next world starts with no pinned slot and
        // the first use-button change is sent afresh.
        lastHolding = false;
        lockedSlot = -1;
    }

    /** using your own filled trap counts as a haul for the tutorial */
    @SubscribeEvent
    public static void onUseBlock(PlayerInteractEvent.RightClickBlock e) {
        // Acts only when the level reports m_5776_ and for the main hand, so one right-click is
        // counted once rather than once per hand.
        if (!e.getLevel().m_5776_() || e.getHand() != InteractionHand.MAIN_HAND) return;
        if (!(e.getLevel().m_7702_(e.getPos()) instanceof TrapBlockEntity trap)) return;
        // The trap must hold at least one item and belong to the clicking player, matched by
        // comparing m_20148_ with the trap's owner.
        if (trap.filled() <= 0) return;
        if (!e.getEntity().m_20148_().equals(trap.owner())) return;
        com.velvarix.client.Tutorial.markTrapHauled();
    }

    private static boolean wildFishReported;
}
