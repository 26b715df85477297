// Stand-in for the host: a trigger that advancement criteria listen to.
package net.minecraft.advancements;

import net.minecraft.resources.ResourceLocation;

public interface CriterionTrigger {
    ResourceLocation m_7295_();
}
