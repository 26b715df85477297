// Stand-in for the host: net.minecraft.advancements.AdvancementList.
package net.minecraft.advancements;

public class AdvancementList {
}
