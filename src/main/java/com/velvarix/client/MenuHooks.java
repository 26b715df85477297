package com.velvarix.client;

import com.velvarix.VelvaRixSettings;
import com.velvarix.client.cinema.CinemaMusic;
import com.velvarix.client.screen.AccessibilitySettingsScreen;
import com.velvarix.client.screen.ChatSettingsScreen;
import com.velvarix.client.screen.ControlsSettingsScreen;
import com.velvarix.client.screen.FCDeathScreen;
import com.velvarix.client.screen.VelvaRixOptionsScreen;
import com.velvarix.client.screen.VelvaRixPauseScreen;
import com.velvarix.client.screen.VelvaRixScreen;
import com.velvarix.client.screen.VelvaRixTitleScreen;
import com.velvarix.client.screen.GraphicsSettingsScreen;
import com.velvarix.client.screen.LanguageScreen;
import com.velvarix.client.screen.OceanBackground;
import com.velvarix.client.screen.SkinSettingsScreen;
import com.velvarix.client.screen.SoundSettingsScreen;
import com.velvarix.client.sound.AmbientMusic;
import com.velvarix.client.sound.OceanMusic;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.AccessibilityOptionsScreen;
import net.minecraft.client.gui.screens.ChatOptionsScreen;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.gui.screens.LanguageSelectScreen;
import net.minecraft.client.gui.screens.OptionsScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.SkinCustomizationScreen;
import net.minecraft.client.gui.screens.SoundOptionsScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.VideoSettingsScreen;
import net.minecraft.client.gui.screens.advancements.AdvancementsScreen;
import net.minecraft.client.gui.screens.controls.ControlsScreen;
import net.minecraft.client.gui.screens.controls.KeyBindsScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.gui.screens.social.SocialInteractionsScreen;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Replaces vanilla menu screens with VelvaRix's own and keeps music this mod did not
 * author from playing.
 *
 * {@link #bypass} lets {@link #openVanilla} open a vanilla screen without it being swapped.
 */
public final class MenuHooks {

    /**
     * The flag is set only for the duration of the synchronous screen switch in openVanilla. Both
     * event handlers check it to leave that screen untouched.
     */
    private static boolean bypass;

    private MenuHooks() {
    }

    /** For places that must land on vanilla; see the class note. */
    public static void openVanilla(Screen screen) {
        bypass = true;
        try {
            Minecraft.m_91087_().m_91152_(screen);
        } finally {
            bypass = false;
        }
    }

    private static boolean oceanMenuEnabled() {
        return true;
    }

    /**
     * Backstop: a plain vanilla title screen that is showing while no overlay is up is
     * replaced on the next tick, however it got there.
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // The handler runs once per tick at the end phase. A bypassed vanilla title screen is left
        // alone.
        if (event.phase != TickEvent.Phase.END || bypass) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // exactly the base class, not its descendants: the redirect screen itself must not
        // redirect; and not while an overlay is showing.
        if (mc.f_91080_ != null && mc.f_91080_.getClass() == TitleScreen.class
                && mc.m_91265_() == null) {
            mc.m_91152_(new VelvaRixTitleScreen());
        }
    }

    private static boolean oceanOptionsEnabled() {
        VelvaRixSettings.ensureLoaded();
        return VelvaRixSettings.oceanOptions;
    }

    /**
     * Drops any music track that is not one of this mod's own, so it never starts.
     */
    @SubscribeEvent
    public static void onPlaySound(PlaySoundEvent event) {
        if (event.getSound() != null && event.getSound().m_8070_() == SoundSource.MUSIC
                && !OceanMusic.isOurs(event.getSound())
                && !AmbientMusic.isOurs(event.getSound())
                && !(event.getSound() instanceof CinemaMusic)) {
            event.setSound(null);
        }
    }

    @SubscribeEvent
    public static void onScreenOpening(ScreenEvent.Opening event) {
        Screen next = event.getScreen();
        Screen parent = event.getCurrentScreen();

        // the ocean ambience only plays under this mod's screens.
        if (!(next instanceof VelvaRixScreen)) {
            OceanBackground.stopAmbience();
        }
        if (bypass) {
            return;
        }
        // the social interactions and advancements screens are not opened at all.
        if (next instanceof SocialInteractionsScreen
                || next instanceof AdvancementsScreen) {
            // Cancelling the event keeps the current screen, so the key or button does nothing.
            event.setCanceled(true);
            return;
        }
        // outside hardcore, deaths get the mod's own death screen.
        if (next instanceof DeathScreen
                && !(next instanceof FCDeathScreen)
                && Minecraft.m_91087_().f_91073_ != null
                && !Minecraft.m_91087_().f_91073_.m_6106_().m_5466_()) {
            event.setNewScreen(new FCDeathScreen());
            return;
        }
        // The VelvaRixTitleScreen exclusion stops the replacement from triggering itself again in
        // a loop.
        if (next instanceof TitleScreen && !(next instanceof VelvaRixTitleScreen)) {
            if (oceanMenuEnabled()) {
                event.setNewScreen(new VelvaRixTitleScreen());
            }
            return;
        }
        if (next instanceof JoinMultiplayerScreen
                && oceanMenuEnabled()) {
            // the multiplayer screen leads to the mod's title screen instead.
            event.setNewScreen(new VelvaRixTitleScreen());
            return;
        }
        // Everything after this point, pause and options screens, is replaced only when the ocean
        // options setting is on.
        if (!oceanOptionsEnabled()) {
            return;
        }
        if (next instanceof PauseScreen && !(next instanceof VelvaRixPauseScreen)
                && Minecraft.m_91087_().f_91074_ != null) {
            event.setNewScreen(new VelvaRixPauseScreen());
            return;
        }

        // Options screens need somewhere to return to. With no current screen, a fresh vanilla
        // TitleScreen is used, which this same handler later replaces when it opens.
        Screen back = parent != null ? parent : new TitleScreen();
        if (next instanceof OptionsScreen) {
            event.setNewScreen(new VelvaRixOptionsScreen(back));
        } else if (next instanceof VideoSettingsScreen) {
            event.setNewScreen(new GraphicsSettingsScreen(back));
        } else if (next instanceof SoundOptionsScreen) {
            event.setNewScreen(new SoundSettingsScreen(back));
        } else if (next instanceof ChatOptionsScreen) {
            event.setNewScreen(new ChatSettingsScreen(back));
        } else if (next instanceof SkinCustomizationScreen) {
            event.setNewScreen(new SkinSettingsScreen(back));
        } else if (next instanceof AccessibilityOptionsScreen) {
            event.setNewScreen(new AccessibilitySettingsScreen(back));
        } else if (next instanceof ControlsScreen) {
            event.setNewScreen(new ControlsSettingsScreen(back));
        } else if (next instanceof KeyBindsScreen) {
            // This is the mod's own class of the same simple name, so it is fully qualified to
            // avoid clashing with the vanilla import.
            event.setNewScreen(new com.velvarix.client.screen.KeyBindsScreen(back));
        } else if (next instanceof LanguageSelectScreen) {
            event.setNewScreen(new LanguageScreen(back));
        }
    }
}
