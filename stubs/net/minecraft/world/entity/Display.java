// Stand-in for the host: display entities (block, item, text); they keep the display data they are loaded with and save it back.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

public abstract class Display extends Entity {
    private final CompoundTag data = new CompoundTag();

    protected Display(EntityType<?> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.f_19811_ = true;
    }

    @Override
    protected void m_8097_() {}

    @Override
    public void m_8119_() {}

    @Override
    protected void m_7378_(CompoundTag tag) {
        // Every key outside the base list is kept and written back unread, unknown ones included;
        // the game decodes its known display fields and drops anything else.
        for (String key : tag.m_128431_()) {
            if (!BASE_KEYS.contains(key)) data.m_128365_(key, tag.m_128423_(key).m_6426_());
        }
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        for (String key : data.m_128431_()) tag.m_128365_(key, data.m_128423_(key).m_6426_());
    }

    private static final java.util.Set<String> BASE_KEYS = java.util.Set.of("Pos", "Motion", "Rotation", "FallDistance", "Fire",
            "Air", "OnGround", "Invulnerable", "PortalCooldown", "UUID", "CustomName", "CustomNameVisible", "Silent", "NoGravity",
            "Glowing", "ForgeData", "ForgeCaps", "Tags", "Passengers", "id");

    public static class BlockDisplay extends Display {
        public BlockDisplay(EntityType<?> type, Level level) { super(type, level); }
    }

    public static class ItemDisplay extends Display {
        public ItemDisplay(EntityType<?> type, Level level) { super(type, level); }
    }

    public static class TextDisplay extends Display {
        public TextDisplay(EntityType<?> type, Level level) { super(type, level); }
    }
}
