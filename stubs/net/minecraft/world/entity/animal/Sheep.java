// Stand-in for the host: the sheep (an animal with wool).
package net.minecraft.world.entity.animal;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;

public class Sheep extends Animal {
    private boolean sheared;
    private DyeColor color = DyeColor.WHITE;

    public Sheep(EntityType<? extends Sheep> type, Level level) {
        super(type, level);
    }

    public void m_29855_(DyeColor color) { this.color = color; }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("Sheared", sheared);
        tag.m_128344_("Color", (byte) color.ordinal());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.sheared = tag.m_128471_("Sheared");
        // Out-of-range values wrap here, so 17 gives orange; the game's DyeColor.byId falls back
        // to white.
        this.color = DyeColor.values()[Math.floorMod(tag.m_128451_("Color"), DyeColor.values().length)];
    }
}
