// Stand-in for the host: screenshots; nothing is drawn, so there is no picture to save.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;
import java.io.File;
import java.util.function.Consumer;
import net.minecraft.network.chat.Component;

public class Screenshot {
    public static void m_92295_(File gameDirectory, String name, RenderTarget target, Consumer<Component> callback) {
        // This always reports failure; Minecraft saves a PNG and reports success.
        callback.accept(Component.m_237110_("screenshot.failure", new Object[]{"nothing is drawn without a window"}));
    }

    /** The frame's pixels: a blank image of the window's size, since nothing is drawn. */
    public static NativeImage m_92279_(RenderTarget target) {
        var window = Minecraft.m_91087_().m_91268_();
        return new NativeImage(window.m_85441_(), window.m_85442_(), false);
    }
}
