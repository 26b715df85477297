// Stand-in for the host: an entity's live attributes, made from its type's supplier.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;
import com.google.common.collect.Multimap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public class AttributeMap {
    private final Map<Attribute, AttributeInstance> attributes = new HashMap<>();
    private final AttributeSupplier supplier;

    public AttributeMap(AttributeSupplier supplier) { this.supplier = supplier; }

    public AttributeInstance m_22146_(Attribute attribute) {
        // The dirty callback is a no-op here, whereas the game's map uses it to record changed
        // syncable attributes.
        return attributes.computeIfAbsent(attribute, a -> supplier.m_22250_(i -> {}, a));
    }

    public double m_22181_(Attribute attribute) {
        AttributeInstance i = attributes.get(attribute);
        return i != null ? i.m_22135_() : supplier.m_22245_(attribute);
    }

    public void m_22161_(Multimap<Attribute, AttributeModifier> modifiers) {
        modifiers.asMap().forEach((attribute, list) -> {
            AttributeInstance i = attributes.get(attribute);
            if (i != null) list.forEach(i::m_22130_);
        });
    }

    public void m_22178_(Multimap<Attribute, AttributeModifier> modifiers) {
        modifiers.forEach((attribute, modifier) -> {
            AttributeInstance i = m_22146_(attribute);
            if (i != null) {
                i.m_22130_(modifier);
                i.m_22118_(modifier);
            }
        });
    }

    public ListTag m_22180_() {
        ListTag list = new ListTag();
        for (AttributeInstance i : attributes.values()) list.add(i.m_22136_());
        return list;
    }

    public void m_22168_(ListTag list) {
        for (int n = 0; n < list.size(); n++) {
            CompoundTag tag = list.m_128728_(n);
            // The name is looked up by description id, where the game resolves it in its attribute
            // registry.
            Attribute attribute = Attribute.BY_NAME.get(tag.m_128461_("Name"));
            if (attribute == null) continue;
            AttributeInstance i = m_22146_(attribute);
            if (i != null) i.m_22145_(tag);
        }
    }
}
