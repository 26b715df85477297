// Stand-in for the host: an invisible box that takes clicks; its size comes from its width and height data.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class Interaction extends Entity {
    private float width = 1.0F;
    private float height = 1.0F;
    private boolean response;

    public Interaction(EntityType<?> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
    }

    @Override
    protected void m_8097_() {}

    @Override
    public void m_8119_() {}

    @Override
    public boolean m_6087_() { return true; }

    @Override
    public EntityDimensions m_6972_(Pose pose) { return EntityDimensions.m_20398_(width, height); }

    /**
     * Unlike the game, a click on the server is not stored as the last interaction, so it is
     * neither saved nor read back.
     */
    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        if (m_9236_().f_46443_) return response ? InteractionResult.SUCCESS : InteractionResult.CONSUME;
        return InteractionResult.CONSUME;
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        if (tag.m_128425_("width", 99)) this.width = tag.m_128457_("width");
        if (tag.m_128425_("height", 99)) this.height = tag.m_128457_("height");
        if (tag.m_128425_("response", 1)) this.response = tag.m_128471_("response");
        m_6210_();
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128350_("width", width);
        tag.m_128350_("height", height);
        tag.m_128379_("response", response);
    }
}
