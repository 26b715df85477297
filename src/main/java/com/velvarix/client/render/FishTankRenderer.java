package com.velvarix.client.render;

import com.velvarix.block.FishTankBlock;
import com.velvarix.block.entity.FishTankBlockEntity;
import com.velvarix.client.ocean.WildFish;
import com.velvarix.fish.FishSpecies;
import com.velvarix.fish.FishStack;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.model.data.ModelData;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Draws a free fish tank: its block model turned to the tank's facing, the
 * stored fish swimming inside it, and a translucent water tint.
 */
@OnlyIn(Dist.CLIENT)
public class FishTankRenderer implements BlockEntityRenderer<FishTankBlockEntity> {

    /** Swimming fish are drawn only this close; far away they are skipped. */
    private static final double RENDER_DISTANCE_SQ = 48.0D * 48.0D;

    /**
     * Sprite name looked up in the block atlas each frame; the water tint needs this texture
     * present there.
     */
    private static final ResourceLocation WATER = new ResourceLocation("block/water_still");

    // Free tank glass inset.
    private static final float X0 = 0.125F, X1 = 0.875F;
    /**
     * The inner box is 0.75 wide, about 0.59 tall and 0.5 deep in block units, before the tank's
     * scale.
     */
    private static final float Y0 = 0.1875F, Y1 = 0.78125F;
    private static final float Z0 = 0.25F, Z1 = 0.75F;

    public FishTankRenderer(BlockEntityRendererProvider.Context ctx) {
    }

    @Override
    public void m_6922_(FishTankBlockEntity tank, float partialTick, PoseStack pose,
                       MultiBufferSource buffer, int light, int overlay) {
        // Free tanks are drawn whole here; anything else with this block entity returns before
        // touching the pose stack.
        BlockState state = tank.m_58900_();

        // Only free tanks render here.
        if (!(state.m_60734_() instanceof FishTankBlock) || !state.m_61143_(FishTankBlock.FREE)) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        // Without a local player or a level there is no distance or world time to work from, so
        // nothing is drawn.
        if (mc.f_91074_ == null || tank.m_58904_() == null) {
            return;
        }

        // Squared block distance, compared with the squared limit so no square root is taken; 48
        // blocks away is still near.
        boolean near = mc.f_91074_.m_20183_().m_123331_(tank.m_58899_()) <= RENDER_DISTANCE_SQ;

        // The model is drawn facing north and turned to the tank's own facing.
        Direction facing = state.m_61143_(FishTankBlock.f_54117_);

        pose.m_85836_();
        // Scale and rotation pivot on the bottom centre of the block, so the tank turns in place
        // and grows upward.
        pose.m_85837_(0.5D, 0.0D, 0.5D);
        // Apply the tank's scale when it isn't 1.
        float tile = tank.scale();
        if (tile != 1.0F) pose.m_85841_(tile, tile, tile);
        // Facing north gives 180 degrees, so the rotation is a full turn; south gives a half turn.
        pose.m_252781_(Axis.f_252436_.m_252977_(-(facing.m_122435_() + 180.0F)));
        pose.m_85837_(-0.5D, 0.0D, -0.5D);

        // The model is drawn as the non-free, north-facing state, because the pose stack already
        // holds the real facing.
        BlockState freeTank = state
                .m_61124_(FishTankBlock.FREE, Boolean.FALSE)
                .m_61124_(FishTankBlock.f_54117_, Direction.NORTH);
        mc.m_91289_().renderSingleBlock(freeTank, pose, buffer, light, overlay,
                ModelData.EMPTY, null);

        if (near) {
            // Wrapping the game time keeps the float small enough to stay precise; the swim path
            // jumps once every 240000 ticks.
            float time = tank.m_58904_().m_46467_() % 240_000L + partialTick;
            // The position seeds each tank, so two tanks holding the same fish still swim
            // differently.
            long seed = tank.m_58899_().m_121878_();
            // Six fish slots; empty ones are skipped without using up a phase.
            for (int i = 0; i < 6; i++) {
                ItemStack stack = tank.fish(i);
                if (stack.m_41619_()) continue;
                swim(pose, buffer, light, stack, i, time, seed);
            }
        }

        // Water goes in after the fish, inside the same rotated and scaled pose.
        water(pose, buffer, light);

        // Pops the push from the top of the method; every path past that push must reach this
        // line.
        pose.m_85849_();
    }

    /** Draw one stored fish swimming an elliptical loop. */
    private static void swim(PoseStack pose, MultiBufferSource buffer, int light,
                             ItemStack stack, int slot, float time, long seed) {
        // A stack with no species passes null on to WildFish.
        FishSpecies species = FishStack.species(stack).orElse(null);

        // Each fish keeps its own phase, speed and depth, so they never move in step.
        float phase = slot * 1.9F + Math.floorMod(seed * 31L + slot * 7L, 628L) / 100.0F;
        // Even slots loop one way and odd slots the other, so neighbouring fish pass each other.
        float direction = (slot % 2 == 0) ? 1.0F : -1.0F;
        // Speeds cycle through 0.011, 0.015 and 0.019 radians per tick by slot.
        float speed = 0.011F + 0.004F * (slot % 3);

        float angle = phase + direction * speed * time;
        // Even slots trace a 0.22 wide ellipse, odd slots 0.19, and all are 0.105 deep, which
        // stays inside the glass inset.
        float rx = 0.22F - 0.03F * (slot % 2);
        float rz = 0.105F;

        // Centre of the block; the rotation was already undone back to the block corner.
        double x = 0.5D + rx * Mth.m_14089_(angle);
        double z = 0.5D + rz * Mth.m_14031_(angle);
        // Three depth bands with a gentle bob.
        double y = 0.35D + 0.13D * (slot % 3) + 0.025D * Mth.m_14031_(time * 0.05F + slot);

        // The tangent of the orbit is the heading, so the snout always leads.
        float vx = -rx * Mth.m_14031_(angle) * direction;
        // Multiplying by direction flips the tangent for fish looping backwards.
        float vz = rz * Mth.m_14089_(angle) * direction;
        float heading = (float) Math.toDegrees(Math.atan2(-vx, vz));

        // Capped against the species' real length so long fish still fit the tank.
        float target = 0.19F + 0.025F * ((slot * 7) % 3);
        // A length of zero or less would make the division blow up, so such fish keep a scale of
        // 1.
        float length = WildFish.bodyLength(species);
        // Fish only ever shrink; a 0.4 long fish with a target of 0.19 is drawn at about 0.475.
        float fit = length > 0.0F ? Math.min(1.0F, target / length) : 1.0F;

        pose.m_85836_();
        pose.m_85837_(x, y, z);
        // The extra -90 turns the heading from atan2 into the mesh's own forward axis.
        pose.m_252781_(Axis.f_252436_.m_252977_(-heading - 90.0F));
        // Up to six degrees of sway about the forward axis.
        pose.m_252781_(Axis.f_252403_.m_252977_(Mth.m_14031_(time * 0.18F + slot) * 6.0F));
        pose.m_85841_(fit, fit, fit);

        // The slot offset keeps the fish from flicking their tails in step.
        WildFish.drawSwimming(pose, buffer, light, species, time + slot * 13.0F);
        pose.m_85849_();
    }

    /** A translucent water tint on the tank's inner sides and surface. */
    private static void water(PoseStack pose, MultiBufferSource buffer, int light) {
        TextureAtlasSprite sprite = Minecraft.m_91087_().m_91258_(InventoryMenu.f_39692_).apply(WATER);
        VertexConsumer vc = buffer.m_6299_(Sheets.m_110792_());

        Matrix4f m = pose.m_85850_().m_252922_();
        Matrix3f n = pose.m_85850_().m_252943_();

        // Light blue at 24% alpha; the surface uses 0.312.
        float r = 0.3529412F, g = 0.7058824F, b = 1.0F, a = 0.24F;
        float u0 = sprite.m_118409_(), u1 = sprite.m_118410_(), v0 = sprite.m_118411_(), v1 = sprite.m_118412_();

        // The four sides.
        quad(vc, m, n, light, r, g, b, a, u0, v0, u1, v1,
                X0, Y0, Z0,  X1, Y0, Z0,  X1, Y1, Z0,  X0, Y1, Z0,  0, 0, -1);
        // Corners wound the opposite way from the front face, so each side's normal points out of
        // the box.
        quad(vc, m, n, light, r, g, b, a, u0, v0, u1, v1,
                X1, Y0, Z1,  X0, Y0, Z1,  X0, Y1, Z1,  X1, Y1, Z1,  0, 0, 1);
        quad(vc, m, n, light, r, g, b, a, u0, v0, u1, v1,
                X0, Y0, Z1,  X0, Y0, Z0,  X0, Y1, Z0,  X0, Y1, Z1,  -1, 0, 0);
        quad(vc, m, n, light, r, g, b, a, u0, v0, u1, v1,
                X1, Y0, Z0,  X1, Y0, Z1,  X1, Y1, Z1,  X1, Y1, Z0,  1, 0, 0);
        // Surface, a little more opaque.
        quad(vc, m, n, light, r, g, b, a * 1.3F, u0, v0, u1, v1,
                X0, Y1, Z0,  X1, Y1, Z0,  X1, Y1, Z1,  X0, Y1, Z1,  0, 1, 0);
    }

    /** One face, given its four corners in order, drawn from both sides. */
    private static void quad(VertexConsumer vc, Matrix4f m, Matrix3f n, int light,
                             float r, float g, float b, float a,
                             float u0, float v0, float u1, float v1,
                             float ax, float ay, float az, float bx, float by, float bz,
                             float cx, float cy, float cz, float dx, float dy, float dz,
                             float nx, float ny, float nz) {
        // The first quad has the given normal; the second below repeats the corners backwards with
        // the opposite normal.
        vertex(vc, m, n, light, r, g, b, a, u0, v1, ax, ay, az, nx, ny, nz);
        vertex(vc, m, n, light, r, g, b, a, u1, v1, bx, by, bz, nx, ny, nz);
        vertex(vc, m, n, light, r, g, b, a, u1, v0, cx, cy, cz, nx, ny, nz);
        vertex(vc, m, n, light, r, g, b, a, u0, v0, dx, dy, dz, nx, ny, nz);
        // Both windings, so the face survives whichever culling the pipeline does.
        vertex(vc, m, n, light, r, g, b, a, u0, v0, dx, dy, dz, -nx, -ny, -nz);
        vertex(vc, m, n, light, r, g, b, a, u1, v0, cx, cy, cz, -nx, -ny, -nz);
        vertex(vc, m, n, light, r, g, b, a, u1, v1, bx, by, bz, -nx, -ny, -nz);
        vertex(vc, m, n, light, r, g, b, a, u0, v1, ax, ay, az, -nx, -ny, -nz);
    }

    private static void vertex(VertexConsumer vc, Matrix4f m, Matrix3f n, int light,
                               float r, float g, float b, float a,
                               float u, float v, float x, float y, float z,
                               float nx, float ny, float nz) {
        // No overlay is applied; the light comes from the block entity.
        vc.m_252986_(m, x, y, z).m_85950_(r, g, b, a).m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(light)
                .m_252939_(n, nx, ny, nz).m_5752_();
    }

    @Override
    public boolean m_5932_(FishTankBlockEntity tank) {
        // Fish and water may go past the block's bounds once the tank is scaled, so the renderer
        // stays on when the block is off screen.
        return true;
    }

    @Override
    public int m_142163_() {
        // Blocks drawn within this range; fish are cut sooner, at 48.
        return 64;
    }
}
