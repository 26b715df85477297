package com.velvarix.client;

import com.velvarix.VelvaRix;
import com.mojang.blaze3d.platform.InputConstants;

import java.nio.file.Files;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Push-to-talk on C.
 *
 * Once, until a marker file exists in the config folder, the Simple Voice Chat
 * bindings are rewritten: talk on C, the voice menu on B, and some voice keys
 * that sit on keys VelvaRix wants are unbound. Voice keys and punchy-animation
 * keys that clash with VelvaRix keys are moved or unbound.
 *
 * In the first session voice chat is switched on, unmuted and set to
 * push-to-talk. The voice chat classes are reached through
 * {@link Class#forName}, so without Simple Voice Chat that part does nothing.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public final class VoiceKey {

    private VoiceKey() {}

    private static boolean keysDone = false, stateDone = false, punchyDone = false;
    /**
     * Read once at class load, so the first-session voice settings apply only in a session that
     * started without the marker.
     */
    private static boolean firstVoiceSession = !voiceOnce();
    private static final String VOICE_MARKER = "velvarix-voice-v2.txt";

    /**
     * punchy-animation adds a family of keybinds named key.punchy.triggerable.*.
     * Any of them bound to a key a VelvaRix key uses is unbound.
     */
    private static void punchyTriggers(Minecraft mc) {
        boolean saw = false, touched = false;
        KeyMapping[] ours = {
            FCKeys.TRADE, FCKeys.OPEN_JOURNAL, FCKeys.OPEN_CHARACTER, FCKeys.OPEN_RIG,
            FCKeys.OPEN_HANDBOOK, FCKeys.OPEN_FISHPASS, FCKeys.OPEN_HARBOUR, FCKeys.OPEN_TABLET,
            FCKeys.OPEN_MAP, FCKeys.TOGGLE_GUIDE, FCKeys.OPEN_SKILLS, FCKeys.OPEN_MENU, FCKeys.OPEN_PASS };
        for (KeyMapping km : mc.f_91066_.f_92059_) {
            if (!km.m_90860_().startsWith("key.punchy.triggerable.")) continue;
            saw = true;
            // Already unbound punchy keys need no change.
            if (km.m_90862_()) continue;
            for (KeyMapping f : ours)
                if (km.getKey().equals(f.getKey())) {
                    km.m_90848_(InputConstants.f_84822_);
                    touched = true;
                    break;
                }
        }

        // Punchy keys may register late, so the search repeats until a minute of ticks has passed.
        if (!saw) {
            // No punchy keys found; stop looking after a minute of play.
            if (mc.f_91074_.f_19797_ > 1200) punchyDone = true;
            return;
        }
        punchyDone = true;
        if (!touched) return;
        // After rebinding, the key lookup table is rebuilt and options saved so the change
        // persists.
        KeyMapping.m_90854_();
        mc.f_91066_.m_92169_();
        VelvaRix.LOGGER.info("[VelvaRix] punchy animation keys that clash with VelvaRix keys removed");
    }

    private static boolean at(KeyMapping km, int code) {
        return km.getKey().equals(InputConstants.Type.KEYSYM.m_84895_(code));
    }

    private static void set(KeyMapping km, int code) {
        km.m_90848_(InputConstants.Type.KEYSYM.m_84895_(code));
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // Leaving a world clears stateDone, so enableVoice runs again on the next join; keysDone
        // and punchyDone stay set.
        if (mc.f_91066_ == null || mc.f_91074_ == null) { stateDone = false; return; }
        // The checks run once per second of player ticks.
        if (mc.f_91074_.f_19797_ % 20 != 0) return;
        if (!keysDone)  keys(mc);
        if (!punchyDone) punchyTriggers(mc);
        // Waiting past 100 ticks gives voice chat time to set up its state.
        if (!stateDone && mc.f_91074_.f_19797_ > 100) enableVoice();
    }

    /**
     * The marker file records that the voice keys were set once; deleting it
     * lets that happen again.
     */
    private static boolean voiceOnce() {
        return Files.exists(FMLPaths.CONFIGDIR.get().resolve(VOICE_MARKER));
    }

    private static void markVoice() {
        try { Files.writeString(FMLPaths.CONFIGDIR.get().resolve(VOICE_MARKER),
                "VelvaRix set the voice keys and push-to-talk once. Delete this file to have that happen again.\n"); }
        catch (Exception ignored) {}
    }

    private static void keys(Minecraft mc) {
        boolean found = false, touched = false;
        boolean once = voiceOnce();

        for (KeyMapping km : mc.f_91066_.f_92059_) {
            String n = km.m_90860_();
            switch (n) {
                // Push-to-talk moves to C only if unbound or still on its default key.
                case "key.push_to_talk" -> {
                    found = true;
                    // C
                    if (!once && (km.m_90862_() || at(km, 280))) { set(km, 67); touched = true; }
                }
                case "key.voice_chat" -> {
                    // B
                    if (!once && (km.m_90862_() || at(km, 86))) { set(km, 66); touched = true; }
                }
                case "key.disable_voice_chat", "key.mute_microphone",
                     "key.hide_icons", "key.voice_chat_group" -> {
                    // These voice keys are unbound only while sitting on their default keys, which
                    // VelvaRix uses.
                    if (!once && (at(km, 78) || at(km, 77) || at(km, 72) || at(km, 71))) {
                        km.m_90848_(InputConstants.f_84822_); touched = true;
                    }
                }
                case "key.saveToolbarActivator" -> {
                    // That binding is cleared when on C, so C is left to push-to-talk.
                    if (!once && at(km, 67)) {
                        km.m_90848_(InputConstants.f_84822_); touched = true;
                    }
                }
                default -> {
                }
            }
        }
        // Until voice chat's keys appear the search retries, giving up after 1200 ticks.
        if (!found && mc.f_91074_.f_19797_ < 1200) return;   // not here yet
        keysDone = true;

        // A voice key sharing a key with a VelvaRix key would fire both.
        touched |= clashes(mc);
        // The marker is written only when voice keys were actually found, so a session without
        // voice chat does not use up the one-time setup.
        if (found && !once) markVoice();

        touched |= KeyDefaults.apply(mc);
        if (!touched) return;
        KeyMapping.m_90854_();
        mc.f_91066_.m_92169_();
        VelvaRix.LOGGER.info("[VelvaRix] voice keys: C to talk, B for the voice menu, clashes with VelvaRix keys removed");
    }

    /**
     * Moves every bound voice chat key that shares a key with a bound VelvaRix
     * key; returns whether anything changed.
     */
    private static boolean clashes(Minecraft mc) {
        KeyMapping[] ours = {
            FCKeys.TRADE, FCKeys.OPEN_JOURNAL, FCKeys.OPEN_CHARACTER, FCKeys.OPEN_RIG,
            FCKeys.OPEN_HANDBOOK, FCKeys.OPEN_FISHPASS, FCKeys.OPEN_HARBOUR, FCKeys.OPEN_TABLET,
            FCKeys.OPEN_MAP, FCKeys.TOGGLE_GUIDE, FCKeys.OPEN_SKILLS, FCKeys.OPEN_MENU, FCKeys.OPEN_PASS };

        boolean touched = false;
        for (KeyMapping km : mc.f_91066_.f_92059_) {
            String n = km.m_90860_();
            boolean voiceKey = n.startsWith("key.voice_chat") || n.equals("key.push_to_talk")
                    || n.equals("key.whisper") || n.equals("key.mute_microphone")
                    || n.equals("key.disable_voice_chat") || n.equals("key.hide_icons");
            // Unbound voice keys cannot clash.
            if (!voiceKey || km.m_90862_()) continue;

            boolean clash = false;
            for (KeyMapping f : ours)
                if (!f.m_90862_() && f.getKey().equals(km.getKey())) { clash = true; break; }
            if (!clash) continue;

            // The clashing key goes to its own default if no other bound key
            // holds it, otherwise it is unbound.
            InputConstants.Key spare = KeyDefaults.defaultKey(km);
            // A voice key with no default of its own is simply unbound.
            boolean ok = !spare.equals(InputConstants.f_84822_);
            if (ok) for (KeyMapping other : mc.f_91066_.f_92059_)
                if (other != km && !other.m_90862_() && other.getKey().equals(spare)) { ok = false; break; }
            km.m_90848_(ok ? spare : InputConstants.f_84822_);
            touched = true;
            VelvaRix.LOGGER.info("[VelvaRix] voice key {} clashed with a VelvaRix key - moved to {}",
                    n, ok ? spare.m_84874_() : "none");
        }
        return touched;
    }

    private static void enableVoice() {
        stateDone = true;
        if (!firstVoiceSession) return;
        boolean pttDone = false;
        try {
            // Switch voice chat back on and unmute the microphone.
            Class<?> m = Class.forName("de.maxhenkel.voicechat.voice.client.ClientManager");
            Object state = m.getMethod("getPlayerStateManager").invoke(null);
            // No state manager yet means nothing to change; stateDone is already set, so this
            // session will not try again.
            if (state == null) return;
            if ((boolean) state.getClass().getMethod("isDisabled").invoke(state)) {
                state.getClass().getMethod("setDisabled", boolean.class).invoke(state, false);
                VelvaRix.LOGGER.info("[VelvaRix] voice chat was switched off; switched it back on");
            }
            if ((boolean) state.getClass().getMethod("isMuted").invoke(state))
                state.getClass().getMethod("setMuted", boolean.class).invoke(state, false);

            if (!pttDone) {
                // Set the microphone activation to push-to-talk and save the config.
                Class<?> cc = Class.forName("de.maxhenkel.voicechat.VoicechatClient");
                Object config = cc.getField("CLIENT_CONFIG").get(null);
                Object entry = config.getClass().getField("microphoneActivationType").get(config);
                Class<?> mat = Class.forName("de.maxhenkel.voicechat.voice.client.MicrophoneActivationType");
                Object ptt = mat.getField("PTT").get(null);
                Class<?> ce = Class.forName("de.maxhenkel.voicechat.configbuilder.entry.ConfigEntry");
                Object current = ce.getMethod("get").invoke(entry);
                // Enum constants are singletons, so identity comparison is enough.
                if (current != ptt) {
                    ce.getMethod("set", Object.class).invoke(entry, ptt);
                    ce.getMethod("save").invoke(entry);
                    VelvaRix.LOGGER.info("[VelvaRix] voice chat set to push-to-talk");
                }
            }
        } catch (ReflectiveOperationException | LinkageError ignored) {
        } catch (RuntimeException ignored) {
        }
    }
}
