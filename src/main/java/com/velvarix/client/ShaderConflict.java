/*
 * Checks for the combination of a class named by OPTIFINE with the oculus or embeddium mod.
 * check() writes three error lines to the log each time it is called. tellPlayer() sends a red
 * chat line at most once per run. Both repeat the detection through present() instead of caching
 * it.
 */
package com.velvarix.client;

import com.velvarix.VelvaRix;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.ModList;

/**
 * Detects OptiFine installed alongside Oculus/Embeddium, which cannot run together, and warns about it in the log
 * and, once, in chat.
 */
@OnlyIn(Dist.CLIENT)
public final class ShaderConflict {
    /**
     * Fully qualified name probed on the mod's class loader.
     */
    private static final String OPTIFINE = "optifine.OptiFineTransformer";

    private static boolean warned;

    private ShaderConflict() {}

    public static boolean present() {
        // Without oculus or embeddium loaded, the class is never probed.
        if (!ModList.get().isLoaded("oculus") && !ModList.get().isLoaded("embeddium")) return false;
        try {
            // Passing false loads the class without running its static initialiser.
            Class.forName(OPTIFINE, false, ShaderConflict.class.getClassLoader());
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    public static void check() {
        if (!present()) return;
        VelvaRix.LOGGER.error(
            "[VelvaRix] OptiFine is installed alongside Oculus/Embeddium.");
        VelvaRix.LOGGER.error(
            "[VelvaRix] These cannot run together: OptiFine's class patcher throws on every class "
                + "the renderer touches, and the game freezes after a few minutes with no crash report.");
        VelvaRix.LOGGER.error(
            "[VelvaRix] Delete OptiFine from mods/. Shaders are handled by Oculus and are already set up.");
    }

    public static void tellPlayer() {
        if (warned || !present()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        // Set only once a player exists, so a call made before joining does not use up the single
        // warning.
        warned = true;
        mc.f_91074_.m_213846_(Component.m_237115_("message.velvarix.optifine_conflict")
            .m_130940_(ChatFormatting.RED));
    }
}
