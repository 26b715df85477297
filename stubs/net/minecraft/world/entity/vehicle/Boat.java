// Stand-in for the host: a boat of one wood type.
package net.minecraft.world.entity.vehicle;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Boat extends Entity {
    private Type type = Type.OAK;

    public Boat(EntityType<? extends Boat> type, Level level) {
        super(type, level);
    }

    public Boat(Level level, double x, double y, double z) {
        this(EntityType.f_20552_, level);
        m_6034_(x, y, z);
        this.f_19854_ = x;
        this.f_19855_ = y;
        this.f_19856_ = z;
    }

    /**
     * Empty here; the game's boat defines its synced data in this method, its wood type among it.
     */
    @Override
    protected void m_8097_() {}

    public void m_28464_(Type type) { this.type = type; }

    @Override
    public boolean m_6087_() { return !m_213877_(); }

    @Override
    protected void m_7380_(CompoundTag tag) { tag.m_128359_("Type", type.m_38429_()); }

    @Override
    protected void m_7378_(CompoundTag tag) { this.type = Type.m_38432_(tag.m_128461_("Type")); }

    public enum Type {
        OAK("oak"), SPRUCE("spruce"), BIRCH("birch"), JUNGLE("jungle"), ACACIA("acacia"), CHERRY("cherry"),
        DARK_OAK("dark_oak"), MANGROVE("mangrove"), BAMBOO("bamboo");

        private final String name;

        Type(String name) { this.name = name; }

        public String m_38429_() { return name; }

        public static Type m_38432_(String name) {
            for (Type t : values()) if (t.name.equals(name)) return t;
            return OAK;
        }
    }
}
