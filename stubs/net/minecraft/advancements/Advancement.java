// Stand-in for the host: net.minecraft.advancements.Advancement.
package net.minecraft.advancements;

public class Advancement {
}
