// Stand-in for the host: a trigger that advancement criteria listen to.
package net.minecraft.advancements;

public interface CriterionTrigger {
}
