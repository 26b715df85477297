// Stand-in for Forge: the modifier key a mapping needs.
package net.minecraftforge.client.settings;

public enum KeyModifier {
    NONE
}
