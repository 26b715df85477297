package com.velvarix.client.weather;

import com.velvarix.VelvaRixConfig;
import com.velvarix.weather.Season;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Leaves drifting down from leaf blocks around the player - more of them in
 * autumn, a trickle in winter, more in rain.
 *
 * Client-only and cheap: a few random block samples near the player per tick,
 * a cap on live leaves, and a particle only where a sample hits leaves with
 * air below.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public final class FallingLeaves {

    private FallingLeaves() { }

    private static final int SAMPLES_PER_TICK = 6;
    private static final int REACH = 22;
    private static final int MAX_ALIVE = 110;
    private static final float CHANCE = 0.07F;
    /** live leaves, ours only - the cap counts THIS layer. */
    private static int alive;
    /** the level the count belongs to; the particle engine drops leaves on a level change. */
    private static ClientLevel lastLevel;

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level != lastLevel) { lastLevel = level; alive = 0; }
        if (level == null || mc.f_91074_ == null || mc.m_91104_()) return;
        // Once the cap is reached, no sampling happens until leaves expire.
        if (VelvaRixConfig.lowDetail() || alive >= MAX_ALIVE) return;

        RandomSource rng = level.f_46441_;
        BlockPos center = mc.f_91074_.m_20183_();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        float season = switch (Season.of(level)) {
            case AUTUMN -> 2.2F;   // a squall of leaves in autumn...
            case SUMMER -> 1.0F;
            case SPRING -> 0.8F;
            case WINTER -> 0.25F;  // ...a trickle in winter.
        };
        // In autumn rain: 0.07 × 2.2 × 1.6 ≈ 0.25 chance per qualifying sample.
        float chance = CHANCE * season * (level.m_46471_() ? 1.6F : 1F);

        for (int i = 0; i < SAMPLES_PER_TICK; i++) {
            // X and Z cover ±22 around the player; Y covers from 6 below to 17 above.
            cursor.m_122178_(center.m_123341_() + rng.m_188503_(REACH * 2 + 1) - REACH,
                    center.m_123342_() + rng.m_188503_(24) - 6,
                    center.m_123343_() + rng.m_188503_(REACH * 2 + 1) - REACH);
            BlockState state = level.m_8055_(cursor);
            // leaf blocks only, and a real FALL needs open space below.
            if (!(state.m_60734_() instanceof LeavesBlock)) continue;
            // A leaf spawns just under the block, so it needs air there to fall into.
            if (!level.m_8055_(cursor.m_7495_()).m_60795_()) continue;
            if (rng.m_188501_() > chance) continue;
            TextureAtlasSprite sprite = mc.m_91289_().m_110907_().m_110882_(state);
            int tint = mc.m_91298_().m_92577_(state, level, cursor, 0);
            // -1 means no tint, which is taken as white so the sprite keeps its own colours.
            if (tint == -1) tint = 0xFFFFFF;
            double x = cursor.m_123341_() + rng.m_188500_();
            double y = cursor.m_123342_() - 0.05;   // just under the block's bottom face
            double z = cursor.m_123343_() + rng.m_188500_();
            mc.f_91061_.m_107344_(new Leaf(level, x, y, z, sprite, tint, rng));
            // The counter goes back down in remove(), or resets when the level changes, so every spawn here must end there.
            alive++;
        }
    }

    /**
     * A falling leaf: the block's own particle sprite in the block's tint,
     * swaying and spinning as it sinks, fading out once it has landed.
     */
    private static final class Leaf extends TextureSheetParticle {

        private final float spin;
        private final float swayPhase;
        private float rollAngle;

        Leaf(ClientLevel level, double x, double y, double z, TextureAtlasSprite sprite, int tint, RandomSource rng) {
            super(level, x, y, z, 0, 0, 0);
            this.m_108337_(sprite);
            this.f_107663_ = 0.06F + rng.m_188501_() * 0.04F;
            // Lifetime is 90 to 179 ticks.
            this.f_107225_ = 90 + rng.m_188503_(90);
            this.f_107226_ = 0F;             // no gravity; the fall speed is set by hand
            this.f_107215_ = (rng.m_188500_() - 0.5D) * 0.01D;   // a slow sidelong drift...
            this.f_107216_ = -0.018D - rng.m_188500_() * 0.012D; // ...and a slow sink.
            this.f_107217_ = (rng.m_188500_() - 0.5D) * 0.01D;

            // the block's tint, each channel varied on its own so no two leaves match
            this.f_107227_ = ((tint >> 16) & 0xFF) / 255F * (0.85F + rng.m_188501_() * 0.15F);
            this.f_107228_ = ((tint >> 8) & 0xFF) / 255F * (0.85F + rng.m_188501_() * 0.15F);
            this.f_107229_ = (tint & 0xFF) / 255F * (0.85F + rng.m_188501_() * 0.15F);

            this.spin = (rng.m_188501_() - 0.5F) * 0.25F;
            this.swayPhase = rng.m_188501_() * (float) Math.PI * 2F;
            this.f_107231_ = this.f_107204_ = rng.m_188501_() * (float) Math.PI * 2F;
            this.f_107219_ = true;           // collides with blocks
        }

        @Override
        public void m_5989_() {
            this.f_107209_ = this.f_107212_;
            this.f_107210_ = this.f_107213_;
            this.f_107211_ = this.f_107214_;
            this.f_107204_ = this.f_107231_;
            // The age check runs first, so an expired leaf is removed even after it has landed.
            if (this.f_107224_++ >= this.f_107225_) {
                this.m_107274_();
                return;
            }
            // landed: stay put and fade for the last stretch
            if (this.f_107218_) {
                this.f_107215_ = 0.0D;
                this.f_107217_ = 0.0D;
                this.f_107216_ = 0.0D;
                if (this.f_107224_ > this.f_107225_ - 25) {
                    // Alpha falls linearly from 1 to 0 over the last 25 ticks of its life.
                    this.f_107230_ = (this.f_107225_ - this.f_107224_) / 25.0F;
                }
                return;
            }
            // the S of a falling leaf - lateral force alternating as it sinks
            float s = (this.f_107224_ + this.swayPhase) * 0.09F;
            this.f_107215_ += Math.sin(s) * 0.0009D;
            this.f_107217_ += Math.cos(s * 0.8F) * 0.0009D;
            // speed up slowly, capped
            this.f_107216_ = Math.max(-0.040D, this.f_107216_ - 0.0004D);
            // a lazy tumble
            this.f_107231_ += this.spin * 0.6F;
            this.rollAngle += this.spin;
            this.m_6257_(this.f_107215_, this.f_107216_, this.f_107217_);
            this.f_107215_ *= 0.98D;
            this.f_107217_ *= 0.98D;
        }

        @Override
        public void m_107274_() {
            super.m_107274_();
            // Clamped at 0, so the count can never go negative.
            FallingLeaves.alive = Math.max(0, FallingLeaves.alive - 1);
        }

        /** A small cut-out of the sprite: from a quarter to half of its width
         *  and height. */
        @Override
        protected float m_5970_() { return super.m_5970_() + (super.m_5952_() - super.m_5970_()) * 0.25F; }

        @Override
        protected float m_5952_() { return super.m_5970_() + (super.m_5952_() - super.m_5970_()) * 0.5F; }

        @Override
        protected float m_5951_() { return super.m_5951_() + (super.m_5950_() - super.m_5951_()) * 0.25F; }

        @Override
        protected float m_5950_() { return super.m_5951_() + (super.m_5950_() - super.m_5951_()) * 0.5F; }

        @Override
        public ParticleRenderType m_7556_() { return ParticleRenderType.f_107429_; }

        /** Light at the leaf's own block; 0 while that chunk is not loaded. */
        @Override
        public int m_6355_(float partialTicks) {
            BlockPos p = BlockPos.m_274561_(this.f_107212_, this.f_107213_, this.f_107214_);
            // Reading the light of an unloaded chunk is avoided; the leaf is drawn dark there
            // instead.
            return this.f_107208_.m_46805_(p) ? LevelRenderer.m_109541_(this.f_107208_, p) : 0;
        }
    }
}
