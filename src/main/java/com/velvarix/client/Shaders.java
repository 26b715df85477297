package com.velvarix.client;

import com.velvarix.VelvaRix;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.GraphicsStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * The player's switch for real-time shaders, working through Oculus.
 *
 * <p>Every reference to Oculus lives in this one class, reflective, so its absence costs nothing.
 */
@OnlyIn(Dist.CLIENT)
public final class Shaders {
    private static final String API = "net.irisshaders.iris.api.v0.IrisApi";

    private static boolean searched;
    private static Object api;           // IrisApiConfig
    private static Method areEnabled;
    private static Method setEnabled;
    // Looked up separately from the config switch, for packInUse().
    private static Method packInUse;
    private static Object apiInstance;
    private static boolean packSearched;

    private Shaders() {}

    /** False when Oculus is absent, so the caller can shrink the switch to nothing. */
    public static boolean supported() {
        // Either route is enough: the v0 API, or the Iris class config found by name.
        return resolve() != null || irisConfig() != null;
    }

    /**
     * Whether shaders are switched on, read from Oculus's own config first and from the v0 API otherwise.
     */
    public static boolean enabled() {
        Object own = irisConfig();
        if (own != null) {
            try {
                return (boolean) own.getClass().getMethod("areShadersEnabled").invoke(own);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                // Fall back to the v0 API.
            }
        }

        Object config = resolve();
        if (config == null) return false;
        try {
            return (boolean) areEnabled.invoke(config);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return false;
        }
    }

    /**
     * Whether Oculus reports a shader pack in use.
     */
    public static boolean packInUse() {
        try {
            if (!packSearched) {
                packSearched = true;
                Class<?> type = Class.forName(API);
                apiInstance = type.getMethod("getInstance").invoke(null);
                packInUse = type.getMethod("isShaderPackInUse");
            }
            // A failed first lookup leaves packInUse null, so every later call returns false
            // without trying again.
            return packInUse != null && (boolean) packInUse.invoke(apiInstance);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return false;
        }
    }

    /**
     * Drops graphics from Fabulous to Fancy before shaders go on, and tells the player.
     */
    private static void leaveFabulous() {
        Minecraft mc = Minecraft.m_91087_();
        // Anything other than Fabulous is left as it is, so turning shaders on never raises the
        // graphics setting.
        if (mc.f_91066_ == null || mc.f_91066_.m_232060_().m_231551_()
            != GraphicsStatus.FABULOUS) return;
        mc.f_91066_.m_232060_().m_231514_(GraphicsStatus.FANCY);
        mc.f_91066_.m_92169_();
        if (mc.f_91074_ != null) {
            mc.f_91074_.m_5661_(Component.m_237115_(
                "velvarix.shaders.fabulous_off"), true);
        }
        VelvaRix.LOGGER.info("[VelvaRix] graphics switched from Fabulous to Fancy for shaders");
    }

    /** Turns shaders on or off, through the v0 API when it is there and through setMode otherwise. */
    public static void set(boolean on) {
        if (on) leaveFabulous();
        Object config = resolve();
        if (config == null) {
            if (irisConfig() != null) {
                List<Mode> modes = modes();
                // With no v0 API, turning on picks LITE if its pack is present and otherwise the
                // last available mode, which is OFF when neither pack exists.
                setMode(on
                    ? (modes.contains(Mode.LITE) ? Mode.LITE : modes.get(modes.size() - 1))
                    : Mode.OFF);
            }
            return;
        }
        try {
            setEnabled.invoke(config, on);
            VelvaRix.LOGGER.info("[VelvaRix] shaders {}", on ? "on" : "off");
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            VelvaRix.LOGGER.warn("[VelvaRix] the shader switch would not move", e);
        }
    }

    /** VelvaRix ships two packs and the player picks between them. */
    public enum Mode {
        OFF, LITE, ULTRA;

        /** The pack file this mode uses, or null when shaders are off. */
        public String pack() {
            // OFF returns null, so modes only ever resolves the LITE and ULTRA paths.
            return this == ULTRA ? Shaders.ULTRA_PACK : this == LITE ? Shaders.LITE_PACK : null;
        }
    }

    public static final String LITE_PACK = "E-LITE-shaders-5.0.1-VelvaRix.zip";
    public static final String ULTRA_PACK = "VelvaRix-ULTRA.zip";

    /**
     * The modes actually available. OFF is always offered; LITE and ULTRA only when their pack is in
     * shaderpacks.
     */
    public static List<Mode> modes() {
        List<Mode> out = new ArrayList<>();
        out.add(Mode.OFF);
        for (Mode mode : new Mode[]{Mode.LITE, Mode.ULTRA}) {
            Path pack = FMLPaths.GAMEDIR.get().resolve("shaderpacks").resolve(mode.pack());
            if (Files.isRegularFile(pack)) out.add(mode);
        }
        return out;
    }

    /** Which mode the player is on, read from Oculus's config. */
    public static Mode mode() {
        if (!enabled()) return Mode.OFF;
        String name = packName();
        // Any enabled pack other than ULTRA_PACK, even an unknown or missing name, reports as
        // LITE.
        return name != null && name.equals(ULTRA_PACK) ? Mode.ULTRA : Mode.LITE;
    }

    private static String packName() {
        Object config = irisConfig();
        if (config == null) return null;
        try {
            Object current = config.getClass().getMethod("getShaderPackName").invoke(config);
            return (current instanceof Optional<?> opt && opt.isPresent())
                ? String.valueOf(opt.get()) : null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return null;
        }
    }

    // Kept for setMode's reload(), which the v0 API has no route to.
    private static Class<?> irisClass;

    private static Object irisConfig() {
        for (String type : new String[]{"net.irisshaders.iris.Iris", "net.coderbot.iris.Iris"}) {
            try {
                Class<?> iris = Class.forName(type);
                // irisClass is recorded here for setMode; setMode only reads it after irisConfig
                // has returned a config.
                irisClass = iris;
                return iris.getMethod("getIrisConfig").invoke(null);
            } catch (ClassNotFoundException absent) {
                // Try the next name.
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Switches mode by writing Oculus's own config, saving it and reloading Oculus.
     */
    public static void setMode(Mode mode) {
        if (mode != Mode.OFF) leaveFabulous();
        Object config = irisConfig();
        if (config == null) {
            // Without the Iris class config only turning off is possible, through the v0 API;
            // other modes do nothing.
            if (mode == Mode.OFF && resolve() != null) set(false);
            return;
        }
        try {
            if (mode != Mode.OFF) {
                config.getClass().getMethod("setShaderPackName", String.class)
                    .invoke(config, mode.pack());
            }
            // OFF writes the flag and leaves the pack name as it is.
            config.getClass().getMethod("setShadersEnabled", boolean.class)
                .invoke(config, mode != Mode.OFF);
            config.getClass().getMethod("save").invoke(config);
            // Without a reload the saved config would only apply on the next start.
            irisClass.getMethod("reload").invoke(null);
            VelvaRix.LOGGER.info("[VelvaRix] shaders {}", mode);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            VelvaRix.LOGGER.warn("[VelvaRix] could not switch shaders to {}", mode, e);
            // For OFF, fall back to the v0 API switch.
            if (mode == Mode.OFF && resolve() != null) set(false);
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91074_ != null) {
                mc.f_91074_.m_5661_(Component.m_237115_(
                    "velvarix.shaders.switch_failed"), true);
            }
        }
    }

    // Set once the first-run shader default has been switched on.
    private static boolean autoDone;

    public static void autoApply() {
        ShaderDefaults.applyLive();
        // applyLive runs on every call; the first-run switch-on below happens at most once, and
        // only on the run that wrote the defaults.
        if (autoDone || !ShaderDefaults.appliedThisRun()) return;
        if (!supported()) return;
        // Marked done before switching, so a failed set is not retried every call.
        autoDone = true;
        if (!enabled()) set(true);
    }

    private static Object resolve() {
        // The lookup happens once; a failure caches null for the rest of the run.
        if (searched) return api;
        searched = true;
        try {
            Class<?> type = Class.forName(API);
            Object instance = type.getMethod("getInstance").invoke(null);
            Object config = type.getMethod("getConfig").invoke(instance);
            areEnabled = config.getClass().getMethod("areShadersEnabled");
            setEnabled = config.getClass().getMethod("setShadersEnabledAndApply", boolean.class);
            // The implementing class need not be public, so the methods are opened up directly.
            areEnabled.setAccessible(true);
            setEnabled.setAccessible(true);
            api = config;
            VelvaRix.LOGGER.debug("[VelvaRix] shader switch wired to {}", API);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            // Oculus absent or its API reshaped.
            api = null;
        }
        return api;
    }
}
