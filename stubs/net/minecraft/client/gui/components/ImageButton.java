// Stand-in for the host: a button drawn from a texture.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class ImageButton extends Button {
    protected final ResourceLocation f_94223_;

    /**
     * u, v and vHover are ignored here; the real button draws its texture from them.
     */
    public ImageButton(int x, int y, int width, int height, int u, int v, int vHover, ResourceLocation texture, Button.OnPress onPress) {
        super(x, y, width, height, Component.m_237119_(), onPress, f_252438_);
        this.f_94223_ = texture;
    }
}
