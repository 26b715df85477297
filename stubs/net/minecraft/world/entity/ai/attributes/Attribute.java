// Stand-in for the host: an entity attribute (name, default value, clamping).
package net.minecraft.world.entity.ai.attributes;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Attribute {
    /**
     * This registry is keyed by description id, whereas the game looks attributes up in its
     * registry by resource location.
     */
    static final Map<String, Attribute> BY_NAME = new ConcurrentHashMap<>();

    private final double defaultValue;
    private boolean syncable;
    private final String descriptionId;

    protected Attribute(String descriptionId, double defaultValue) {
        this.defaultValue = defaultValue;
        this.descriptionId = descriptionId;
        BY_NAME.putIfAbsent(descriptionId, this);
    }

    public double m_22082_() { return defaultValue; }

    public Attribute m_22084_(boolean syncable) { this.syncable = syncable; return this; }

    public double m_6740_(double value) { return value; }

    public String m_22087_() { return descriptionId; }

    @Override public String toString() { return descriptionId; }
}
