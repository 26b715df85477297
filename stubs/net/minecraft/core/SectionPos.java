// Stand-in for the host: net.minecraft.core.SectionPos.
package net.minecraft.core;

public class SectionPos {
}
