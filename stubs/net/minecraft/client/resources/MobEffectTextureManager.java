// Stand-in for the host: the icons of mob effects on their atlas.
package net.minecraft.client.resources;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;

public class MobEffectTextureManager {
    private static final ResourceLocation ATLAS = new ResourceLocation("textures/atlas/mob_effects.png");

    public TextureAtlasSprite m_118732_(MobEffect effect) {
        return Minecraft.m_91087_().m_91304_().m_119428_(ATLAS).m_118316_(BuiltInRegistries.f_256974_.m_7981_(effect));
    }
}
