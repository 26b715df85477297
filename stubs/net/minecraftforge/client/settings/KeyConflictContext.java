// Stand-in for Forge: the standard key conflict contexts (in game = no screen open, GUI = a screen open).
package net.minecraftforge.client.settings;

import net.minecraft.client.Minecraft;

public enum KeyConflictContext implements IKeyConflictContext {
    UNIVERSAL {
        @Override public boolean isActive() { return true; }
        @Override public boolean conflicts(IKeyConflictContext other) { return true; }
    },
    IN_GAME {
        @Override public boolean isActive() { Minecraft mc = Minecraft.m_91087_(); return mc == null || mc.f_91080_ == null; }
        @Override public boolean conflicts(IKeyConflictContext other) { return this == other; }
    }
}
