package com.velvarix.client.render;

import com.velvarix.VelvaRix;
import com.velvarix.block.DecorBlock;
import com.velvarix.client.ClientAppearances;
import com.velvarix.client.ClientClanFlags;
import com.velvarix.client.ClientProgress;
import com.velvarix.client.cinema.CinemaMesh;
import com.velvarix.cosmetic.Appearance;
import com.velvarix.entity.ShipEntity;
import com.velvarix.registry.FCBlocks;
import com.velvarix.sea.Wind;
import com.velvarix.ship.ShipUpgrade;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.Util;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Renders the player's ship. Authored meshes are used where they exist; otherwise the hull is
 * assembled from textured boxes.
 */
@OnlyIn(Dist.CLIENT)
public class ShipRenderer extends EntityRenderer<ShipEntity> {

    private enum Material {
        HULL("hull", 0.6f),
        DECK("deck", 0.4f),
        CANVAS("canvas", 0.4f),
        TIMBER("timber", 1.1f),
        METAL("metal", 3.0f),
        GLASS("glass", 0.5f);

        private final ResourceLocation texture;
        private final float density;

        Material(String name, float density) {
            this.texture = VelvaRix.id("textures/entity/ship/" + name + ".png");
            this.density = density;
        }
    }

    private static final ResourceLocation WHITE =
        new ResourceLocation("textures/misc/white.png");

    private static final int DECK_COLOUR    = 0xA8763F;
    private static final int MAST           = 0x5A4433;
    private static final int BRASS          = 0xC9A227;
    private static final int ROPE           = 0x8C7A55;
    private static final int LAMP           = 0xFFE9B8;

    /** Hull colour per hull tier. */
    private static final int[] LIVERY = {
        0x9C7A4E, 0x8E6B42, 0x82603A, 0x775733, 0x6B4D2D,
        0x5F4428, 0x543C24, 0x4A351F, 0x402D1B, 0x372616
    };

    /** Sail colour per hull tier. */
    private static final int[] SAIL_LIVERY = {
        0xE8E2D2, 0xD8E6D0, 0xE8DCB0, 0xC6DCEC, 0xA8C8E8,
        0x9ED8C0, 0xC8B4E4, 0xE8B0B8, 0xF0D48C, 0x8FD6E8
    };

    /** Trim colour per hull tier. */
    private static final int[] TRIM_LIVERY = {
        0xD9BE8A, 0xBFD3B4, 0xE0CE94, 0xA9C4D6, 0x8FB0D4,
        0x86C2AC, 0xB09BD0, 0xD09AA2, 0xD9BE6E, 0x7FBECF
    };

    /** Set for each box-built ship; while true, every trim band uses the clan gold. */
    private static boolean clanLivery;

    private static int trim(int hull) {
        return clanLivery
            ? CLAN_GOLD
            : TRIM_LIVERY[Mth.m_14045_(hull, 1, TRIM_LIVERY.length) - 1];
    }

    /** The owner's company colour, or a default when none is set. */
    private static int clanColour(ShipEntity ship) {
        UUID owner = ship.ownerId();
        Appearance look = owner == null ? null : ClientAppearances.get(owner);
        int[] style = look == null ? null : look.companyStyle();
        if (style != null && style.length > 0 && style[0] != 0) return style[0] & 0xFFFFFF;
        return 0x6FD0DD; // default for a company without a style
    }

    /** Clan livery colours. */
    private static final int CLAN_HULL = 0x2A2E38;
    private static final int CLAN_GOLD = 0xC9A23A;

    private static final int SLICES = 28;
    private static final int BEAM_STEPS = 16;

    /**
     * From tier 3 the bulwark rises 0.05 per tier above 2 and stops growing at 0.40 extra, so tier
     * 2 gives 0.52, tier 5 gives 0.67, and tier 10 gives 0.92.
     */
    private static float bulwarkTop(int hull) {
        return 0.52f + Math.min(0.40f, Math.max(0, hull - 2) * 0.05f);
    }

    public ShipRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public ResourceLocation m_5478_(ShipEntity entity) {
        return WHITE;
    }

    /**
     * The schooner mesh, scaled to the hull tier, plus the clan flag. Returns false when the mesh
     * is not loaded, so the box-built hull is drawn instead.
     */
    private static boolean renderModel(ShipEntity ship, int hull, float partialTick,
                                       PoseStack pose, MultiBufferSource buffers, int light) {
        boolean clan = ship.clan();
        CinemaMesh mesh = CinemaMesh.get(clan ? "ship_schooner_clan" : "ship_schooner");
        if (mesh == null) return false;
        float sx = (float) ShipEntity.hullHalfWidth(hull) / 4.4f;
        float sy = ShipEntity.modelScaleY(hull);
        float sz = (float) ShipEntity.modelScaleZ(hull);
        float time = (ship.f_19797_ + partialTick) / 20f;
        // clan sails are tinted with the company colour mixed towards off-white
        int cloth = clan ? mixColour(clanColour(ship), 0xF4F0E6, 0.35f) : 0xFFFFFF;
        pose.m_85836_();
        pose.m_85841_(sx, sy, sz);
        // turn the mesh round to face the entity's forward axis
        pose.m_252781_(Axis.f_252436_.m_252977_(180f));
        pose.m_252880_(0f, -0.9f, 0f);
        mesh.render(pose, buffers, (x, y, z) -> light, time, 1f, cloth, lod(ship));
        pose.m_85849_();

        // The clan flag flies above the mesh, placed in the unscaled ship frame.
        ResourceLocation flag = clanFlagTexture(ship);
        if (flag != null) {
            float top = 21.7f * sy;
            clanFlag(pose, buffers, light, ship, flag,
                -3.0f * sz, top - 0.05f, top + 0.4f + hull * 0.04f, 0.9f + hull * 0.12f, partialTick);
        }
        return true;
    }

    /** Mesh detail level by camera distance: 0 near, 1 beyond 36 blocks, 2 beyond 80 blocks. */
    private static int lod(ShipEntity ship) {
        Camera camera =
            Minecraft.m_91087_().f_91063_.m_109153_();
        // a camera under water always gets level 0
        if (camera.m_167685_() == FogType.WATER) return 0;
        double d2 = camera.m_90583_().m_82531_(ship.m_20185_(), ship.m_20186_(), ship.m_20189_());
        return d2 > 80 * 80 ? 2 : d2 > 36 * 36 ? 1 : 0;
    }

    /** Half-length and half-beam of each boat mesh, used to scale it to the hull tier. */
    private static final float[] BOAT_HALF = {3.0f, 3.7f, 4.4f};
    private static final float[] BOAT_BEAM = {1.15f, 1.42f, 1.66f};
    /** Mast height and mast position (fraction of length) of each boat mesh; the flag flies there. */
    private static final float[] BOAT_MAST    = {0f, 3.3f, 4.4f};
    private static final float[] BOAT_MAST_AT = {0f, 0.45f, 0.30f};

    /**
     * The small hull tiers as boat meshes, with rudder, helm seat and wheel or oars, and the clan
     * flag. Returns false when the mesh is not loaded.
     */
    private static boolean renderBoat(ShipEntity ship, int hull, int rigging, float partialTick,
                                      PoseStack pose, MultiBufferSource buffers, int light) {
        int i = Mth.m_14045_(hull, 1, 3) - 1;
        CinemaMesh mesh = CinemaMesh.get("ship_boat" + (i + 1));
        if (mesh == null) return false;
        float len = hullLength(hull);
        float wide = hullWidth(hull);
        float sx = wide / BOAT_BEAM[i];
        float sz = len / BOAT_HALF[i];
        float time = (ship.f_19797_ + partialTick) / 20f;
        boolean clan = ship.clan();
        int cloth = clan ? mixColour(clanColour(ship), 0xF4F0E6, 0.35f) : 0xFFFFFF;
        pose.m_85836_();
        pose.m_85841_(sx, 1f, sz);
        mesh.render(pose, buffers, (x, y, z) -> light, time, 1f, cloth, lod(ship));
        pose.m_85849_();
        // The rudder and helm parts are drawn in the unscaled ship frame.
        Painter p = new Painter(buffers, pose, light);
        rudder(p, len, hull);
        if (hull >= 2) {
            float hz = (float) ShipEntity.helmSeatZ(ShipEntity.deckHalfLength(hull));
            p.box(Material.DECK, -0.42f, 0.32f, hz - 0.36f, 0.42f, 0.74f, hz + 0.36f, shade(DECK_COLOUR, 0.82f));
            wheel(pose, buffers, light, (float) -(len * 0.66), ship.wheel(partialTick), hull);
        } else {
            oars(pose, buffers, light, wide, ship, partialTick);
        }
        ResourceLocation flag = clanFlagTexture(ship);
        if (flag != null && hull >= 2) {
            // the flag flies from the top of the boat's mast
            float top = BOAT_MAST[i];
            clanFlag(pose, buffers, light, ship, flag,
                BOAT_MAST_AT[i] * len, top - 0.05f, top + 0.45f, 0.7f + hull * 0.10f, partialTick);
        } else if (flag != null) {
            clanFlag(pose, buffers, light, ship, flag, -len * 0.9f, 0.3f, 1.7f, 0.9f, partialTick);
        }
        return true;
    }

    /** The wreck mesh, gently rocking. Returns false when the mesh is not loaded. */
    private static boolean wreckModel(ShipEntity ship, float partialTick, PoseStack pose,
                                      MultiBufferSource buffers, int light) {
        CinemaMesh mesh = CinemaMesh.get("ship_wreck");
        if (mesh == null) return false;
        float t = (ship.f_19797_ + partialTick) * 0.04f;
        pose.m_85836_();
        pose.m_85837_(0.0, Math.sin(t * 0.7f) * 0.015, 0.0);
        pose.m_252781_(Axis.f_252403_.m_252977_(Mth.m_14031_(t * 0.5f) * 0.7f));
        pose.m_252781_(Axis.f_252529_.m_252977_(Mth.m_14089_(t * 0.37f) * 0.4f));
        // scaled to the tier 1 hull
        pose.m_85841_(hullWidth(1) / BOAT_BEAM[0], 1f, hullLength(1) / BOAT_HALF[0]);
        mesh.render(pose, buffers, (x, y, z) -> light, (ship.f_19797_ + partialTick) / 20f,
            1f, 0xFFFFFF, lod(ship));
        pose.m_85849_();
        return true;
    }

    /** Half the hull's length for the tier, in blocks. */
    private static float hullLength(int hull) {
        return (float) ShipEntity.deckHalfLength(hull);
    }

    /** Half the hull's beam for the tier, in blocks. */
    private static float hullWidth(int hull) {
        return (float) ShipEntity.hullHalfWidth(hull);
    }

    /** Half-breadth fraction at ship-local position t in [-1,1] (prow +1, stern -1),
     *  quantized to BEAM_STEPS steps. */
    private static float plan(float t) {
        // The bow (t > 0) narrows with the square of t and the stern with the cube, so the stern
        // stays full longer. At t = 0.5 the bow keeps 1 - 0.2425 = 0.76 of the beam and the stern
        // keeps 1 - 0.069 = 0.93.
        float taper = t > 0 ? t * t * 0.97f : Math.abs(t) * Math.abs(t) * Math.abs(t) * 0.55f;
        float raw = Mth.m_14036_(1f - taper, 0.06f, 1f);
        // The result snaps to multiples of 1/16 and never goes below 1/16. This gives the
        // box-built hull its stepped outline; for example, 0.76 * 16 = 12.1 rounds to 12, giving
        // 0.75.
        int step = Math.max(1, Math.round(raw * BEAM_STEPS));
        return step / (float) BEAM_STEPS;
    }

    /** Time of the last shot per ship and gun, keyed by entity id shifted left 4 bits plus the gun index. */
    private static final java.util.Map<Long, Long> RECOIL = new ConcurrentHashMap<>();

    /** Records that the given gun of the given ship has just fired. */
    public static void recoil(int entity, int gun) {
        // The gun index occupies the low 4 bits. An index of 16 or more would spill into the
        // entity bits and share a key with another entity's gun; cannons() only draws up to 8
        // guns.
        RECOIL.put(((long) entity << 4) | gun, Util.m_137550_());
    }

    /** Recoil offset: rises to 1 over 70 ms after a shot, then falls back to 0 by 450 ms. */
    private static float recoilOf(ShipEntity ship, int gun) {
        long key = ((long) ship.m_19879_() << 4) | gun;
        Long at = RECOIL.get(key);
        if (at == null) return 0f;
        long d = Util.m_137550_() - at;
        // Once the shot is older than 450 ms the entry is removed and the offset is zero, until
        // the next recoil() call.
        if (d > 450) {
            RECOIL.remove(key);
            return 0f;
        }
        // Worked numbers: at 35 ms the offset is 0.5, at 70 ms it is 1, and at 260 ms it is 1 -
        // 190/380 = 0.5. The return phase spans 380 ms, so it reaches 0 exactly at 450 ms.
        return d < 70 ? d / 70f : 1f - (d - 70) / 380f;
    }

    private static final float CANNON_FACING = 180f;

    /** Cannon blocks at the gun mounts, pushed back while recoiling; only drawn at the nearest detail level. */
    private static void cannons(ShipEntity ship, int hull, PoseStack pose,
                                MultiBufferSource buffers, int light) {
        // Only eight guns are drawn, which keeps the gun index inside the 4 bits used for the
        // recoil key. Nothing is drawn without guns, on tier 1, or away from the nearest detail
        // level.
        int guns = Math.min(8, ship.cannons());
        if (guns <= 0 || hull < 2) return;
        if (lod(ship) >= 1) return;
        BlockState state = FCBlocks.DECOR.get(DecorBlock.Kind.CANNON).get().m_49966_();
        BlockRenderDispatcher blocks = Minecraft.m_91087_().m_91289_();
        float s = 0.8f;
        for (int gun = 0; gun < guns; gun++) {
            Vec3 at = ShipEntity.gunMount(hull, gun);
            pose.m_85836_();
            // The mount's x is negated, which mirrors the mount position into the renderer's
            // frame.
            pose.m_85837_(-at.f_82479_, at.f_82480_, at.f_82481_);
            // The first gun faces CANNON_FACING. Every other gun is turned a further 90 degrees
            // towards its own side, chosen by the sign of the mount's x.
            pose.m_252781_(Axis.f_252436_.m_252977_(gun == 0 ? CANNON_FACING
                : CANNON_FACING + (at.f_82479_ > 0 ? -90f : 90f)));
            // The recoil pushes the cannon back by up to 0.4 blocks along its facing. This step
            // comes after the facing rotation, so the push follows the barrel.
            pose.m_85837_(0.0, 0.0, -recoilOf(ship, gun) * 0.4);
            pose.m_85841_(s, s, s);
            // The block model spans 0..1, so this step moves its centre onto the mount after
            // scaling. Scaling happens before the shift, so the shift is in block units of the
            // scaled model.
            pose.m_85837_(-0.5, 0.0, -0.5);
            blocks.m_110912_(state, pose, buffers, light, OverlayTexture.f_118083_);
            pose.m_85849_();
        }
    }

    @Override
    public void m_7392_(ShipEntity ship, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        // a sailing ship shows its own hull and rigging; otherwise the player's built upgrades are shown
        int tier = ship.sailing() ? ship.hull() : ClientProgress.get().ship().tier(ShipUpgrade.HULL);
        // The hull value is used directly as a 1-based index into LIVERY, SAIL_LIVERY and
        // TRIM_LIVERY, so it must stay within 1..LIVERY.length.
        int hull = Mth.m_14045_(tier, 1, LIVERY.length);
        // Rigging is at least 1 in both branches, so the mast code always has a main mast to work
        // with.
        int rigging = ship.sailing()
            ? Math.max(1, ship.rigging())
            : Math.max(1, ClientProgress.get().ship().tier(ShipUpgrade.SPEED));

        pose.m_85836_();
        // Rotating by the negated yaw lines the ship-local +z axis up with the hull's heading.
        // Every part below is laid out in that frame, with the prow at +z.
        pose.m_252781_(Axis.f_252436_.m_252977_(-Mth.m_14189_(partialTick, ship.f_19859_, ship.m_146908_())));

        // This test uses the raw tier, not the limited hull, so tier 0 or below shows the wreck
        // and none of the ship parts.
        if (tier < 1) {
            // No hull built yet: draw the wreck, falling back to the box-built one without the mesh.
            if (!wreckModel(ship, partialTick, pose, buffers, light)) {
                wreck(ship, partialTick, pose, buffers, light);
            }
            pose.m_85849_();
            super.m_7392_(ship, yaw, partialTick, pose, buffers, light);
            return;
        }

        float t = (ship.f_19797_ + partialTick) * 0.04f;
        // the bob and roll grow with the ship's speed relative to its top speed
        float way = (float) Mth.m_14008_(ship.speed() / ship.topSpeed(), 0.0, 1.0);
        float swell = 1f + way * 0.8f;
        pose.m_85837_(0.0, Math.sin(t) * 0.045 * swell, 0.0);
        pose.m_252781_(Axis.f_252403_.m_252977_(Mth.m_14031_(t * 0.83f) * 1.6f * swell + ship.heel(partialTick)));
        pose.m_252781_(Axis.f_252529_.m_252977_(Mth.m_14089_(t * 0.61f) * 1.1f * swell + ship.trim(partialTick)));
        // A wrecked ship keeps its normal bob and roll, then is sunk 0.85 blocks and listed 15
        // degrees on top of that.
        if (ship.wrecked()) {
            pose.m_85837_(0.0, -0.85, 0.0);
            pose.m_252781_(Axis.f_252403_.m_252977_(15f));
            pose.m_252781_(Axis.f_252529_.m_252977_(-4f));
        }

        // Cannons are drawn before the mesh choice, so they appear with the boat meshes, with the
        // schooner mesh and with the box-built hull alike.
        cannons(ship, hull, pose, buffers, light);

        // Small hulls use the boat meshes, large hulls the schooner mesh; the box-built hull below
        // is only drawn when the matching mesh is missing.
        if (!ShipEntity.modelHull(hull) && renderBoat(ship, hull, rigging, partialTick, pose, buffers, light)) {
            pose.m_85849_();
            super.m_7392_(ship, yaw, partialTick, pose, buffers, light);
            return;
        }
        if (ShipEntity.modelHull(hull) && renderModel(ship, hull, partialTick, pose, buffers, light)) {
            pose.m_85849_();
            super.m_7392_(ship, yaw, partialTick, pose, buffers, light);
            return;
        }

        // Sail fill follows the throttle; a preview ship always shows well-filled sails.
        float fill = Mth.m_14036_(ship.throttle(), 0f, 1f);
        // A preview ship's sails are filled to at least 0.85, even at zero throttle.
        if (ship.preview) fill = Math.max(fill, 0.85f);
        float spin = ship.wheel(partialTick);
        Painter p = new Painter(buffers, pose, light);
        float len = hullLength(hull);
        float wide = hullWidth(hull);
        // clanLivery is static and is read by trim(). It has to be set here, before any part that
        // uses the trim colour is drawn, and it keeps this value until the next box-built ship
        // sets it.
        clanLivery = ship.clan();
        // LIVERY is indexed with hull - 1, which depends on hull being limited to 1..10 above.
        int hullMid = clanLivery ? CLAN_HULL : LIVERY[hull - 1];
        int hullLight = shade(hullMid, 1.24f);
        int hullDark = shade(hullMid, 0.66f);
        int sailColor = clanLivery
            ? mixColour(clanColour(ship), 0xEDE5CF, 0.3f)
            : SAIL_LIVERY[hull - 1];

        planking(p, len, wide, hullMid, hullLight, hullDark, hull);
        deck(p, len, wide);
        benches(p, len, wide, hullLight, hull);
        gunwale(p, len, wide, hullLight, hull);
        handrail(p, len, wide, hull);
        rudder(p, len, hull);
        bowsprit(pose, buffers, light, len, hull);
        stem(p, len, wide, hullLight, hull);
        stern(p, len, wide, hullMid, hullLight, hull);

        if (hull >= 2) {
            wheel(pose, buffers, light, (float) -(len * 0.66), spin, hull);
        } else {
            oars(pose, buffers, light, wide, ship, partialTick);
        }

        ResourceLocation flag = clanFlagTexture(ship);

        if (hull >= 2) {
            float mastH = ShipEntity.mastHeight(hull);
            // A topsail is added to the main mast at rigging 4 or from hull 6, to the fore mast at
            // rigging 5 or from hull 8, and to the mizzen at rigging 6.
            mast(p, 0f, mastH, wide * 1.15f, sailColor, rigging >= 4 || hull >= 6, fill);
            shrouds(p, len, wide, 0f, mastH - 0.4f);
            if (rigging >= 2) {
                mast(p, len * 0.42f, mastH * 0.74f, wide * 0.86f, sailColor, rigging >= 5 || hull >= 8, fill);
            }
            if (hull >= 8) mast(p, -len * 0.52f, mastH * 0.66f, wide * 0.7f, sailColor, rigging >= 6, fill);
            if (rigging >= 3) stay(p, 0f, mastH - 0.2f, len * 0.94f, 0.55f);
            if (hull >= 3) {
                // The jib runs to the fore mast when there is one (rigging 2 or more), and
                // otherwise to the main mast.
                float foreZ = rigging >= 2 ? len * 0.42f : 0f;
                float foreTop = rigging >= 2 ? mastH * 0.74f : mastH;
                jib(p, len, hull, foreZ, foreTop - 0.35f, sailColor, fill);
            }
            // With a clan flag on the mainmast top, the vane moves to the foremast top, or lower
            // on the mainmast when there is no foremast.
            float vaneZ = flag == null ? 0f : (rigging >= 2 ? len * 0.42f : 0f);
            float vaneY = flag == null ? mastH : (rigging >= 2 ? mastH * 0.74f : mastH - 0.55f);
            windVane(pose, buffers, light, ship, partialTick, vaneZ, vaneY, sailColor, t);
            if (flag != null) {
                float pole = 0.35f + hull * 0.03f;
                clanFlag(pose, buffers, light, ship, flag, 0f, mastH - 0.05f, mastH + pole, 0.8f + hull * 0.12f, partialTick);
            }
        } else if (flag != null) {
            // tier 1 has no mast; the flag gets its own pole at the stern
            clanFlag(pose, buffers, light, ship, flag, -len * 0.9f, 0.3f, 1.7f, 0.9f, partialTick);
        }

        rig(p, len, wide, hull);
        // The hold tier always comes from the local player's progress, even for a ship that is
        // sailing.
        int hold = Math.max(1, ClientProgress.get().ship().tier(ShipUpgrade.HOLD));
        // one crate on deck per hold tier above the first
        cargo(p, len, wide, hold);

        pose.m_85849_();
        super.m_7392_(ship, yaw, partialTick, pose, buffers, light);
    }

    // --- Building blocks ------------------------------------------------------------------

    private static void planking(Painter p, float len, float wide, int mid, int light, int dark, int hull) {
        // The hull is cut into 28 slices along its full length of 2 * len. Each slice takes the
        // wider of its two ends from plan(), so the steps never cut inside the curve.
        float step = len * 2f / SLICES;
        for (int i = 0; i < SLICES; i++) {
            float z0 = -len + i * step;
            float z1 = z0 + step;
            float half = wide * Math.max(plan(z0 / len), plan(z1 / len));
            // There are three stacked layers: a narrow keel band at 55% of the width, a bilge band
            // at 86%, and the full-width topsides.
            p.box(Material.HULL, -half * 0.55f, -0.52f, z0, half * 0.55f, -0.22f, z1, dark);
            p.box(Material.HULL, -half * 0.86f, -0.24f, z0, half * 0.86f, 0.02f, z1, shade(mid, 0.84f));
            p.box(Material.HULL, -half, 0.0f, z0, half, 0.30f, z1, mid);
            int seam = shade(mid, 0.70f);
            for (float y : new float[]{0.10f, 0.20f}) {
                // The seam strips sit slightly proud of the planking (by 0.006) on each side so
                // that they show on the surface.
                p.box(Material.HULL, -half - 0.006f, y, z0, -half + 0.010f, y + 0.012f, z1, seam);
                p.box(Material.HULL, half - 0.010f, y, z0, half + 0.006f, y + 0.012f, z1, seam);
            }
            float lower = half * 0.86f;
            p.box(Material.HULL, -lower - 0.006f, -0.12f, z0, -lower + 0.010f, -0.108f, z1, seam);
            p.box(Material.HULL, lower - 0.010f, -0.12f, z0, lower + 0.006f, -0.108f, z1, seam);
            p.box(Material.TIMBER, -half - 0.02f, 0.24f, z0, -half + 0.02f, 0.3f, z1, shade(dark, 0.9f));
            p.box(Material.TIMBER, half - 0.02f, 0.24f, z0, half + 0.02f, 0.3f, z1, shade(dark, 0.9f));
            if (hull >= 3) {
                p.box(Material.HULL, -half - 0.012f, -0.14f, z0, -half + 0.03f, -0.02f, z1, trim(hull));
                p.box(Material.HULL, half - 0.03f, -0.14f, z0, half + 0.012f, -0.02f, z1, trim(hull));
            }
        }
        // From hull tier 4, brass-rimmed ports along both sides, one more per tier up to six.
        if (hull >= 4) {
            // Tier 4 gets 3 ports per side, rising by one per tier up to 6 ports from tier 7. They
            // are spread evenly from -0.45 len to +0.45 len.
            int ports = Math.min(6, hull - 1);
            for (int k = 0; k < ports; k++) {
                // The final factor keeps a single port at -0.45 len. In practice ports is always
                // at least 3 here.
                float z = -len * 0.45f + k * (len * 0.9f / Math.max(1, ports - 1)) * (ports > 1 ? 1f : 0f);
                float half = wide * plan(z / len);
                for (float side : new float[]{-1f, 1f}) {
                    float x = side * half;
                    float out = side * 0.02f;
                    // The min/max pairs keep each box's first corner below its second on both
                    // sides, because out is negative on the port side.
                    p.box(Material.METAL, Math.min(x, x + out), 0.06f, z - 0.09f, Math.max(x, x + out), 0.20f, z + 0.09f, BRASS);
                    p.box(Material.GLASS, Math.min(x, x + out * 1.5f), 0.085f, z - 0.06f, Math.max(x, x + out * 1.5f), 0.175f, z + 0.06f, 0x2A3B48);
                }
            }
        }
        p.box(Material.TIMBER, -0.09f, -0.6f, -len * 0.96f, 0.09f, -0.4f, len * 0.96f, shade(dark, 0.8f));
        p.box(Material.TIMBER, -0.10f, 0.30f, -len, 0.10f, 0.34f, len, light);
    }

    private static void deck(Painter p, float len, float wide) {
        float step = len * 2f / SLICES;
        for (int i = 0; i < SLICES; i++) {
            float z0 = -len + i * step;
            float z1 = z0 + step;
            // The deck uses the narrower end of each slice and is set in by 6%, so it stays inside
            // the bulwark, which uses the wider end. Slices narrower than 0.08 get no deck.
            float half = wide * Math.min(plan(z0 / len), plan(z1 / len)) * 0.94f;
            if (half <= 0.08f) continue;
            // Planks are about 0.42 wide, with at least two per slice. For example, a half-width
            // of 0.9 gives round(4.29) = 4 planks, each 0.45 wide.
            int planks = Math.max(2, Math.round(half * 2f / 0.42f));
            float width = half * 2f / planks;
            for (int k = 0; k < planks; k++) {
                float x0 = -half + k * width;
                p.box(Material.DECK, x0 + 0.015f, 0.28f, z0 + 0.02f, x0 + width - 0.015f, 0.32f, z1 - 0.02f,
                    k % 2 == 0 ? DECK_COLOUR : shade(DECK_COLOUR, 0.86f));
            }
        }
        // The main hatch with its fore and aft coamings.
        p.box(Material.TIMBER, -wide * 0.26f, 0.32f, -len * 0.16f, wide * 0.26f, 0.36f, len * 0.16f, shade(DECK_COLOUR, 0.62f));
        p.box(Material.TIMBER, -wide * 0.28f, 0.30f, -len * 0.18f, wide * 0.28f, 0.34f, -len * 0.16f, MAST);
        p.box(Material.TIMBER, -wide * 0.28f, 0.30f, len * 0.16f, wide * 0.28f, 0.34f, len * 0.18f, MAST);
    }

    /** Seats: two thwarts on the tier 1 boat; a helm seat and crew benches on larger hulls. */
    private static void benches(Painter p, float len, float wide, int light, int hull) {
        int seat = shade(light, 0.92f);
        int leg = shade(MAST, 0.85f);
        if (hull <= 1) {
            // two thwarts, each on a single leg
            float top = 0.56f;
            // On tier 1 the thwarts sit at fixed z positions, so they assume the tier 1 length.
            for (float z : new float[]{-0.35f, 1.05f}) {
                float half = wide * plan(z / len) * 0.93f;
                p.box(Material.TIMBER, -half, top - 0.07f, z - 0.2f, half, top, z + 0.2f, seat);
                p.box(Material.TIMBER, -0.05f, 0.32f, z - 0.05f, 0.05f, top - 0.07f, z + 0.05f, leg);
            }
            return;
        }
        // The helm seat with a trim-coloured backrest and two armrests.
        float helmZ = (float) ShipEntity.helmSeatZ(len);
        // The helm seat is 52% of the local beam wide, measured at its own position.
        float helmHalf = wide * plan(helmZ / len) * 0.52f;
        float helmTop = 0.80f;
        p.box(Material.TIMBER, -helmHalf, helmTop - 0.06f, helmZ - 0.24f, helmHalf, helmTop, helmZ + 0.22f, seat);
        p.box(Material.TIMBER, -helmHalf, helmTop, helmZ - 0.24f, helmHalf, helmTop + 0.34f, helmZ - 0.19f, trim(hull));
        p.box(Material.TIMBER, -helmHalf + 0.02f, helmTop + 0.02f, helmZ - 0.19f, -helmHalf + 0.06f, helmTop + 0.22f, helmZ + 0.20f, leg);
        p.box(Material.TIMBER, helmHalf - 0.06f, helmTop + 0.02f, helmZ - 0.19f, helmHalf - 0.02f, helmTop + 0.22f, helmZ + 0.20f, leg);
        // four crew benches, alternating sides; skipped where the hull is too narrow
        for (int index = 1; index < 5; index++) {
            // The benches sit at z = 0.35, -0.55, -1.45 and -2.35, alternating between starboard
            // (-0.7) and port (+0.7).
            float z = 0.35f - (index - 1) * 0.9f;
            float side = index % 2 == 0 ? 0.7f : -0.7f;
            float half = wide * plan(z / len);
            // A bench is skipped where the half-beam is under 0.55, or where the room left between
            // the centre line and the bulwark is under 0.2.
            if (half < 0.55f) continue;
            float from = Math.min(Math.abs(side) - 0.34f, half - 0.4f);
            float to = Math.min(Math.abs(side) + 0.34f, half - 0.06f);
            if (to - from < 0.2f) continue;
            // Mirroring for the negative side: from and to are positive distances from the centre
            // line, so they are swapped and negated there.
            float x0 = side < 0 ? -to : from;
            float x1 = side < 0 ? -from : to;
            float crewTop = 0.5f;
            p.box(Material.TIMBER, x0, crewTop - 0.05f, z - 0.26f, x1, crewTop, z + 0.26f, seat);
            p.box(Material.TIMBER, x0 + 0.02f, 0.32f, z - 0.22f, x0 + 0.07f, crewTop - 0.05f, z - 0.16f, leg);
            p.box(Material.TIMBER, x1 - 0.07f, 0.32f, z + 0.16f, x1 - 0.02f, crewTop - 0.05f, z + 0.22f, leg);
        }
    }

    /** The bulwark: solid side walls with a cap rail, a trim band from tier 6, and stanchions on every third slice from tier 2. */
    private static void gunwale(Painter p, float len, float wide, int light, int hull) {
        float step = len * 2f / SLICES;
        for (int i = 0; i < SLICES; i++) {
            float z0 = -len + i * step;
            float z1 = z0 + step;
            float half = wide * Math.max(plan(z0 / len), plan(z1 / len));
            if (half <= 0.10f) continue;
            // The bulwark wall is at most 0.16 thick, and only half the half-beam on narrow
            // slices, so the two walls never cross.
            float rail = Math.min(0.16f, half * 0.5f);
            float top = bulwarkTop(hull);
            p.box(Material.TIMBER, -half, 0.30f, z0, -half + rail, top, z1, light);
            p.box(Material.TIMBER, half - rail, 0.30f, z0, half, top, z1, light);
            p.box(Material.TIMBER, -half - 0.015f, top, z0, -half + rail + 0.015f, top + 0.035f, z1, shade(light, 0.86f));
            p.box(Material.TIMBER, half - rail - 0.015f, top, z0, half + 0.015f, top + 0.035f, z1, shade(light, 0.86f));
            if (hull >= 6) {
                p.box(Material.TIMBER, -half - 0.012f, top - 0.16f, z0, -half + 0.02f, top - 0.12f, z1, trim(hull));
                p.box(Material.TIMBER, half - 0.02f, top - 0.16f, z0, half + 0.012f, top - 0.12f, z1, trim(hull));
            }
            // Stanchions stand on slices 1, 4, 7 and so on. Their tops at top + 0.28 carry the
            // handrail drawn by handrail() at top + 0.27.
            if (hull >= 2 && i % 3 == 1) {
                float post = rail * 0.5f;
                p.box(Material.TIMBER, -half + post - 0.025f, top + 0.035f, z0 + step * 0.4f, -half + post + 0.025f, top + 0.28f, z0 + step * 0.6f, MAST);
                p.box(Material.TIMBER, half - post - 0.025f, top + 0.035f, z0 + step * 0.4f, half - post + 0.025f, top + 0.28f, z0 + step * 0.6f, MAST);
            }
        }
    }

    /** The handrail on top of the stanchions, from tier 2; the end slices and narrow slices are left out. */
    private static void handrail(Painter p, float len, float wide, int hull) {
        if (hull < 2) return;
        float step = len * 2f / SLICES;
        // The end slices are left out, along with any slice whose half-beam is 0.25 or less.
        for (int i = 1; i < SLICES - 1; i++) {
            float z0 = -len + i * step;
            float z1 = z0 + step;
            float half = wide * Math.max(plan(z0 / len), plan(z1 / len));
            if (half <= 0.25f) continue;
            float rail = Math.min(0.16f, half * 0.5f);
            // The rail is centred on the bulwark wall, so it sits above the stanchions placed at
            // rail * 0.5.
            float x = half - rail * 0.5f;
            float top = bulwarkTop(hull);
            p.box(Material.TIMBER, -x - 0.03f, top + 0.27f, z0, -x + 0.03f, top + 0.31f, z1, shade(MAST, 1.15f));
            p.box(Material.TIMBER, x - 0.03f, top + 0.27f, z0, x + 0.03f, top + 0.31f, z1, shade(MAST, 1.15f));
        }
    }

    /**
     * The bow: the stem post and its head, the raised foredeck with a trim-coloured rail, and
     * brass fittings on the starboard bow from tier 4.
     */
    private static void stem(Painter p, float len, float wide, int light, int hull) {
        // The bow width is sampled at plan(0.93), the same spot the stem block is placed, so the
        // block fits the tapered hull.
        float nose = wide * plan(0.93f);
        p.box(Material.TIMBER, -nose - 0.04f, -0.45f, len * 0.90f, nose + 0.04f, 0.62f, len * 0.99f, light);
        // the stem post and its head
        p.box(Material.TIMBER, -0.06f, 0.4f, len * 0.97f, 0.06f, 0.78f, len * 1.03f, MAST);
        p.box(Material.TIMBER, -0.05f, 0.7f, len * 1.01f, 0.05f, 0.86f, len * 1.06f, shade(MAST, 1.1f));
        p.box(Material.HULL, -nose * 0.72f, 0.32f, len * 0.62f, nose * 0.72f, 0.7f, len * 0.90f, light);
        p.box(Material.TIMBER, -nose * 0.74f, 0.70f, len * 0.60f, nose * 0.74f, 0.74f, len * 0.92f, trim(hull));
        if (hull >= 4) {
            p.box(Material.METAL, nose - 0.02f, -0.10f, len * 0.72f, nose + 0.06f, 0.40f, len * 0.78f, shade(BRASS, 0.70f));
            p.box(Material.METAL, nose - 0.02f, -0.16f, len * 0.66f, nose + 0.06f, -0.10f, len * 0.84f, shade(BRASS, 0.70f));
        }
    }

    /**
     * The bowsprit, raked up 18 degrees over the water, with a thinner jib-boom end and two
     * brass bands. Only from tier 2.
     */
    private static void bowsprit(PoseStack pose, MultiBufferSource buffers, int light, float len, int hull) {
        if (hull < 2) return;
        // The same reach formula is repeated in jib(), so the jib tip stays on the bowsprit. The
        // two must change together.
        float reach = 0.9f + hull * 0.12f;
        pose.m_85836_();
        // This translation comes before the rake rotation, so the spar pivots at its heel on the
        // bow.
        pose.m_252880_(0f, 0.66f, len * 0.95f);
        pose.m_252781_(Axis.f_252529_.m_252977_(-18f));
        Painter spar = new Painter(buffers, pose, light);
        spar.box(Material.TIMBER, -0.06f, -0.06f, 0f, 0.06f, 0.06f, reach, MAST);
        spar.box(Material.TIMBER, -0.04f, -0.04f, reach, 0.04f, 0.04f, reach + 0.25f, shade(MAST, 1.15f));
        spar.box(Material.METAL, -0.07f, -0.07f, reach * 0.35f, 0.07f, 0.07f, reach * 0.35f + 0.04f, shade(BRASS, 0.8f));
        spar.box(Material.METAL, -0.07f, -0.07f, reach * 0.75f, 0.07f, 0.07f, reach * 0.75f + 0.04f, shade(BRASS, 0.8f));
        pose.m_85849_();
    }

    private static void rudder(Painter p, float len, int hull) {
        float z = -len - 0.18f;
        // The rudder hangs behind the sternpost at -len - 0.18.
        float depth = hull >= 2 ? -0.62f : -0.46f;  // deeper and wider rudder from tier 2
        p.box(Material.TIMBER, -0.05f, depth, z - (hull >= 2 ? 0.30f : 0.20f), 0.05f, 0.10f, z, shade(MAST, 0.85f));
        p.box(Material.METAL, -0.06f, -0.10f, z - 0.03f, 0.06f, -0.06f, z + 0.04f, shade(BRASS, 0.7f));
        p.box(Material.METAL, -0.06f, -0.40f, z - 0.03f, 0.06f, -0.36f, z + 0.04f, shade(BRASS, 0.7f));
    }

    /** Shrouds: three ropes per side from near the masthead out and down to the rail. */
    private static void shrouds(Painter p, float len, float wide, float z, float top) {
        // The shroud foot is held 0.06 inside the hull side at the mast position.
        float half = wide * plan(z / len) - 0.06f;
        for (int k = -1; k <= 1; k++) {
            float zAt = z + k * 0.28f;
            for (float side : new float[]{-1f, 1f}) {
                int steps = 10;
                for (int i = 0; i < steps; i++) {
                    float a = i / (float) steps, b = (i + 1) / (float) steps;
                    float x0 = side * Mth.m_14179_(a, 0.1f, half);
                    float x1 = side * Mth.m_14179_(b, 0.1f, half);
                    // Each segment drops from top at the masthead to 0.55 at the rail, while
                    // spreading out from x = 0.1 to the hull side.
                    float y = Mth.m_14179_(b, top, 0.55f);
                    float zz = Mth.m_14179_(a, z, zAt);
                    p.box(Material.TIMBER, Math.min(x0, x1), y, zz - 0.015f, Math.max(x0, x1), y + 0.03f, zz + 0.015f, ROPE);
                }
            }
        }
    }

    private static void stern(Painter p, float len, float wide, int mid, int light, int hull) {
        // The stern width is sampled at plan(-0.93) to fit the transom.
        float tail = wide * plan(-0.93f);
        // the transom
        p.box(Material.HULL, -tail - 0.04f, -0.40f, -len * 0.99f, tail + 0.04f, 0.48f, -len * 0.92f, shade(mid, 0.9f));
        // the sternpost and its cap
        p.box(Material.TIMBER, -0.07f, -0.55f, -len - 0.22f, 0.07f, 0.24f, -len * 0.98f, shade(MAST, 0.8f));
        p.box(Material.TIMBER, -0.06f, 0.24f, -len - 0.1f, 0.06f, 0.34f, -len * 0.86f, MAST);
        p.box(Material.HULL, -tail * 0.86f, 0.32f, -len * 0.90f, tail * 0.86f, 0.74f, -len * 0.62f, light);
        if (hull >= 6) {
            // lit stern windows: four, or five from tier 8
            int windows = hull >= 8 ? 5 : 4;
            // The windows span 1.5 times the stern half-width. Each window is centred in one of
            // the equal divisions of that span.
            float span = tail * 1.5f, wz = -len * 0.995f;
            p.box(Material.TIMBER, -span / 2 - 0.04f, 0.02f, wz - 0.03f, span / 2 + 0.04f, 0.30f, wz, trim(hull));
            for (int k = 0; k < windows; k++) {
                float cx = -span / 2 + span * (k + 0.5f) / windows;
                p.box(Material.GLASS, cx - 0.07f, 0.07f, wz - 0.045f, cx + 0.07f, 0.25f, wz - 0.03f, LAMP);
            }
        }
        p.box(Material.TIMBER, -tail * 0.88f, 0.74f, -len * 0.92f, tail * 0.88f, 0.78f, -len * 0.60f, trim(hull));
        // lantern post and arm
        float lz = -len * 0.955f;
        p.box(Material.TIMBER, -0.035f, 0.74f, -len * 0.915f, 0.035f, 1.36f, -len * 0.895f, MAST);
        p.box(Material.TIMBER, -0.030f, 1.30f, -len * 0.99f, 0.030f, 1.36f, -len * 0.905f, MAST);
        // the lantern: hanger, brass cap, glass, brass base and foot
        p.box(Material.METAL, -0.012f, 1.22f, lz - 0.012f, 0.012f, 1.30f, lz + 0.012f, shade(BRASS, 0.7f));
        p.box(Material.METAL, -0.055f, 1.19f, lz - 0.055f, 0.055f, 1.22f, lz + 0.055f, BRASS);
        p.box(Material.GLASS, -0.040f, 1.06f, lz - 0.040f, 0.040f, 1.19f, lz + 0.040f, LAMP);
        p.box(Material.METAL, -0.060f, 1.03f, lz - 0.060f, 0.060f, 1.06f, lz + 0.060f, BRASS);
        p.box(Material.METAL, -0.020f, 1.00f, lz - 0.020f, 0.020f, 1.03f, lz + 0.020f, shade(BRASS, 0.7f));
    }

    /** Pin rails on both sides, one pair per two hull tiers up to four, and a coiled rope on the foredeck. */
    private static void rig(Painter p, float len, float wide, int hull) {
        // One pin rail is added per two tiers, so there are none at tier 1 and four from tier 8.
        // They are spread over 0.45 len, starting at -0.4 len.
        int holders = Math.min(4, hull / 2);
        for (int i = 0; i < holders; i++) {
            float z = -len * 0.4f + i * (len * 0.45f / Math.max(1, holders));
            float half = wide * plan(z / len);
            p.box(Material.TIMBER, -half - 0.05f, 0.5f, z, -half + 0.08f, 1.15f, z + 0.13f, MAST);
            p.box(Material.TIMBER, half - 0.08f, 0.5f, z, half + 0.05f, 1.15f, z + 0.13f, MAST);
        }
        // rope coil: three stacked, shrinking boxes
        float coilZ = len * 0.5f;
        for (int i = 0; i < 3; i++) {
            float r = 0.22f - i * 0.05f;
            p.box(Material.TIMBER, -r, 0.32f + i * 0.04f, coilZ - r, r, 0.36f + i * 0.04f, coilZ + r, shade(ROPE, 1f - i * 0.08f));
        }
    }

    /** Banded crates on deck, one per hold tier above the first. */
    private static void cargo(Painter p, float len, float wide, int hold) {
        // One crate is added per hold tier above the first, each 0.46 further forward. A large
        // hold tier could run crates past the deck on short hulls.
        for (int i = 1; i < hold; i++) {
            float z = -len * 0.62f + i * 0.46f;
            float half = wide * plan(z / len);
            float x = -half * 0.55f;
            p.box(Material.DECK, x, 0.32f, z, x + 0.38f, 0.70f, z + 0.38f, shade(DECK_COLOUR, 0.74f));
            p.box(Material.TIMBER, x - 0.01f, 0.48f, z - 0.01f, x + 0.39f, 0.52f, z + 0.39f, shade(MAST, 1.10f));
        }
    }

    /** A fore-and-aft stay as a straight rope from a mast top down to the deck towards the bow. */
    private static void stay(Painter p, float x, float top, float toZ, float bottom) {
        int steps = 8;
        for (int i = 0; i < steps; i++) {
            float a = i / (float) steps;
            float b = (i + 1) / (float) steps;
            float y0 = Mth.m_14179_(b, top, bottom);
            // The stay starts at z = 0 and runs forward to toZ. The x argument places it sideways,
            // so the mast it leaves from must sit at z = 0.
            float z0 = Mth.m_14179_(a, 0f, toZ);
            float z1 = Mth.m_14179_(b, 0f, toZ);
            p.box(Material.TIMBER, x - 0.025f, y0, z0, x + 0.025f, y0 + 0.05f, z1, ROPE);
        }
    }

    /**
     * A pair of oars swinging with the rowing phase, scaled by the throttle. With almost no
     * throttle they rest swung back at a fixed angle.
     */
    private static void oars(PoseStack pose, MultiBufferSource buffers, int light, float wide, ShipEntity ship, float partialTick) {
        // Throttle is scaled so that 0.78 or more gives full power; reverse throttle rows as hard
        // as forward.
        float power = Mth.m_14036_(Math.abs(ship.throttle()) / 0.78f, 0f, 1f);
        float phase = ShipEntity.rowPhase(ship, partialTick);
        // At power 0.05 or below the oars rest at a fixed 55-degree sweep with no lift, instead of
        // following the rowing phase.
        float sweep = power > 0.05f ? Mth.m_14031_(phase) * 32f * power : 55f;
        float lift = power > 0.05f ? Mth.m_14089_(phase) * 9f * power : 0f;
        int wood = 0xB0875A;
        int blade = 0x8C6238;
        for (int side = -1; side <= 1; side += 2) {
            pose.m_85836_();
            // The oarlock sits at 98% of the half-beam on each side. The sign of side mirrors
            // every rotation and extent.
            pose.m_252880_(side * (wide * 0.98f), 0.40f, 0.10f);
            pose.m_252781_(Axis.f_252436_.m_252977_(side * sweep));
            pose.m_252781_(Axis.f_252403_.m_252977_(-side * (28f + lift)));
            Painter oar = new Painter(buffers, pose, light);
            float dir = side;
            // The loom runs outward 1.75 and the blade covers 1.35 to 2.05. The grip reaches 0.45
            // inboard, so the min/max pairs keep the corners ordered for both signs.
            oar.box(Material.TIMBER, Math.min(0, dir * 1.75f), -0.03f, -0.03f, Math.max(0, dir * 1.75f), 0.03f, 0.03f, wood);
            oar.box(Material.TIMBER, Math.min(dir * 1.35f, dir * 2.05f), -0.02f, -0.11f, Math.max(dir * 1.35f, dir * 2.05f), 0.02f, 0.11f, blade);
            oar.box(Material.TIMBER, Math.min(0, -dir * 0.45f), -0.04f, -0.04f, Math.max(0, -dir * 0.45f), 0.04f, 0.04f, shade(wood, 0.8f));
            pose.m_85849_();
        }
    }

    // --- Clan flag ------------------------------------------------------------------------

    /** The owner's company flag texture, or null when the owner has no company. */
    private static ResourceLocation clanFlagTexture(ShipEntity ship) {
        UUID owner = ship.ownerId();
        if (owner == null) return null;
        Appearance look = ClientAppearances.get(owner);
        String clan = look == null ? null : look.company();
        // An empty company name counts the same as none.
        if (clan == null || clan.isEmpty()) return null;
        return ClientClanFlags.texture(clan);
    }

    /**
     * The company flag on a pole, turned downwind and waving in strips with the wind strength.
     * The cloth is two-thirds as tall as it is long and drawn from both sides.
     */
    private static void clanFlag(PoseStack pose, MultiBufferSource buffers, int light, ShipEntity ship,
                                 ResourceLocation texture, float z, float base, float top, float length, float partialTick) {
        // the pole is ordinary wood; only the cloth uses the flag texture
        Painter p = new Painter(buffers, pose, light);
        p.box(Material.TIMBER, -0.04f, base, z - 0.04f, 0.04f, top + 0.10f, z + 0.04f, MAST);

        // the cloth points downwind: world wind direction less the hull's yaw
        float wind = Wind.towards(ship.m_9236_());
        float shipYaw = Mth.m_14189_(partialTick, ship.f_19859_, ship.m_146908_());
        pose.m_85836_();
        pose.m_252880_(0f, top, z);
        pose.m_252781_(Axis.f_252436_.m_252977_(-(wind - shipYaw)));

        VertexConsumer cloth = buffers.m_6299_(RenderType.m_110458_(texture));
        org.joml.Matrix4f m = pose.m_85850_().m_252922_();
        org.joml.Matrix3f n = pose.m_85850_().m_252943_();
        // The cloth height is two-thirds of its length; for example, a length of 1.5 gives a
        // height of 1.0.
        float height = length * 2f / 3f;
        float t = (ship.f_19797_ + partialTick) * 0.35f;
        float strength = Wind.strength(ship.m_9236_());
        int strips = 8;
        for (int i = 0; i < strips; i++) {
            float a0 = i / (float) strips, a1 = (i + 1) / (float) strips;
            // The wave amplitude grows with distance from the pole (a0), so the edge at the pole
            // stays still. It also scales with wind strength, and the phase lags 6 radians over
            // the length of the flag.
            float w0 = Mth.m_14031_(t - a0 * 6f) * a0 * 0.09f * strength;
            float w1 = Mth.m_14031_(t - a1 * 6f) * a1 * 0.09f * strength;
            float z0 = a0 * length, z1 = a1 * length;
            flagQuad(cloth, m, n, w0, z0, w1, z1, height, a0, a1, light, false);
            // the back face, so the flag shows from both sides
            flagQuad(cloth, m, n, w0, z0, w1, z1, height, a0, a1, light, true);
        }
        pose.m_85849_();
    }

    /** One side of a flag strip; {@code back} is the far side, wound the other way. */
    private static void flagQuad(com.mojang.blaze3d.vertex.VertexConsumer c, org.joml.Matrix4f m,
                                 org.joml.Matrix3f n, float x0, float z0, float x1, float z1, float h,
                                 float u0, float u1, int light, boolean back) {
        // The back face flips the normal and reverses the vertex order, so it is not culled when
        // seen from behind.
        float nx = back ? -1f : 1f;
        if (!back) {
            flagVertex(c, m, n, x0, 0f, z0, u0, 1f, light, nx);
            flagVertex(c, m, n, x1, 0f, z1, u1, 1f, light, nx);
            flagVertex(c, m, n, x1, -h, z1, u1, 0f, light, nx);
            flagVertex(c, m, n, x0, -h, z0, u0, 0f, light, nx);
        } else {
            flagVertex(c, m, n, x0, -h, z0, u0, 0f, light, nx);
            flagVertex(c, m, n, x1, -h, z1, u1, 0f, light, nx);
            flagVertex(c, m, n, x1, 0f, z1, u1, 1f, light, nx);
            flagVertex(c, m, n, x0, 0f, z0, u0, 1f, light, nx);
        }
    }

    /** One corner of a flag strip. */
    private static void flagVertex(com.mojang.blaze3d.vertex.VertexConsumer c, org.joml.Matrix4f m,
                                   org.joml.Matrix3f n, float x, float y, float z, float u, float v, int light, float nx) {
        // V is flipped (1 - v), so that v = 1 at the top of the cloth lands at the top of the
        // texture.
        c.m_252986_(m, x, y, z).m_6122_(0xFF, 0xFF, 0xFF, 0xFF).m_7421_(u, 1f - v)
            .m_86008_(OverlayTexture.f_118083_).m_85969_(light)
            .m_252939_(n, nx, 0f, 0f).m_5752_();
    }

    /** A wind vane streamer at the masthead, turned with the wind relative to the hull; it gets
     *  longer and flaps faster as the wind strengthens. */
    private static void windVane(PoseStack pose, MultiBufferSource buffers, int light, ShipEntity ship,
                                 float partialTick, float z, float height, int paint, float t) {
        float shipYaw = Mth.m_14189_(partialTick, ship.f_19859_, ship.m_146908_());
        // wind direction relative to the hull
        float rel = Mth.m_14177_(Wind.towards(ship.m_9236_()) - shipYaw);
        float strength = Wind.strength(ship.m_9236_());
        pose.m_85836_();
        pose.m_252880_(0f, 0f, z);
        // The extra -90 degrees points the streamer, which is built along +x, downwind.
        pose.m_252781_(Axis.f_252436_.m_252977_(-rel - 90f));
        Painter vane = new Painter(buffers, pose, light);
        // Below a strength of 0.6 there are 4 pieces; from 0.6 up to just under 1.15 there are 6;
        // from 1.15 there are 8.
        int pieces = strength < 0.6f ? 4 : strength < 1.15f ? 6 : 8;     // more pieces in stronger wind
        for (int i = 0; i < pieces; i++) {                               // pieces taper towards the tip
            float wave = Mth.m_14031_(t * (2f + strength * 3f) - i * 0.9f) * 0.05f * (1f + i * 0.15f);
            float x0 = 0.03f + i * 0.13f;
            // The height shrinks linearly towards the tip and never reaches zero, because the
            // divisor is pieces + 1.
            float taper = 0.07f * (1f - i / (float) (pieces + 1));
            vane.box(Material.CANVAS, x0, height - 0.03f - taper + wave, -0.02f, x0 + 0.13f,
                height + taper + wave, 0.02f, i % 2 == 0 ? paint : shade(paint, 0.82f));
        }
        pose.m_85849_();
    }

    private static void pennant(Painter p, float z, float height, int colour, float t) {
        for (int i = 0; i < 5; i++) {
            float wave = Mth.m_14031_(t * 3f - i * 0.9f) * 0.05f;
            float x0 = 0.03f + i * 0.13f;
            p.box(Material.CANVAS, x0, height - 0.10f + wave, z - 0.02f, x0 + 0.13f, height + 0.04f + wave, z + 0.02f,
                i % 2 == 0 ? colour : shade(colour, 0.82f));
        }
    }

    // --- The wreck ------------------------------------------------------------------------

    /** The box-built wreck: a listing, half-sunk hulk with its bow gone, a broken mast stump and a
     *  spar with a scrap of sail in the water alongside. It rocks slowly. */
    private void wreck(ShipEntity ship, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        float t = (ship.f_19797_ + partialTick) * 0.04f;
        pose.m_85837_(0.0, Math.sin(t * 0.7f) * 0.02 - 0.30, 0.0);
        pose.m_252781_(Axis.f_252403_.m_252977_(21f + Mth.m_14031_(t * 0.5f) * 0.8f));
        pose.m_252781_(Axis.f_252529_.m_252977_(-6f));

        Painter p = new Painter(buffers, pose, light);
        float len = hullLength(1);
        float wide = hullWidth(1);
        int rot = 0x4A3A2A;
        int rotDark = shade(rot, 0.62f);
        int rotLight = shade(rot, 1.18f);

        // the hulk: the bow end is missing and the upper planking only remains aft
        float step = len * 2f / SLICES;
        for (int i = 0; i < SLICES; i++) {
            float z0 = -len + i * step;
            float z1 = z0 + step;
            // Slices starting beyond 0.45 len are dropped, which leaves the bow missing. Upper
            // planking is kept only on slices starting behind 0.1 len.
            if (z0 > len * 0.45f) break;
            float half = wide * Math.max(plan(z0 / len), plan(z1 / len));
            p.box(Material.HULL, -half * 0.55f, -0.52f, z0, half * 0.55f, -0.22f, z1, rotDark);
            p.box(Material.HULL, -half * 0.86f, -0.24f, z0, half * 0.86f, 0.02f, z1, rot);
            if (z0 < len * 0.1f) p.box(Material.HULL, -half, 0.0f, z0, half, 0.22f, z1, shade(rot, 1.08f));
        }
        float rail = 0.16f;
        // The broken rail runs are uneven on purpose: port reaches -0.35 len and starboard reaches
        // -0.62 len, and a transverse piece closes the stern.
        p.box(Material.TIMBER, -wide, 0.18f, -len, -wide + rail, 0.42f, -len * 0.35f, rotLight);
        p.box(Material.TIMBER, wide - rail, 0.18f, -len, wide, 0.42f, -len * 0.62f, rotLight);
        p.box(Material.TIMBER, -wide, 0.18f, -len, wide, 0.42f, -len + rail, rotLight);

        // broken frames standing up along both sides, shorter towards the bow
        for (int i = 0; i < 4; i++) {
            float z = len * (0.02f + i * 0.17f);
            float h = 0.34f - i * 0.06f;
            p.box(Material.TIMBER, -wide * 0.9f, 0.18f, z, -wide * 0.72f, 0.18f + h, z + 0.12f, rotDark);
            p.box(Material.TIMBER, wide * 0.72f, 0.18f, z, wide * 0.9f, 0.18f + h * 0.7f, z + 0.12f, rotDark);
        }
        // the broken mast stump
        p.box(Material.TIMBER, -0.11f, 0.18f, -len * 0.10f, 0.11f, 1.05f, len * 0.10f, MAST);
        p.box(Material.TIMBER, -0.09f, 1.05f, -len * 0.06f, 0.09f, 1.22f, len * 0.02f, shade(MAST, 0.7f));

        // a fallen spar with a scrap of sail, lying in the water alongside
        pose.m_85836_();
        pose.m_85837_(wide + 0.9, -0.42, 0.4);
        pose.m_252781_(Axis.f_252403_.m_252977_(84f));
        pose.m_252781_(Axis.f_252436_.m_252977_(24f));
        Painter spar = new Painter(buffers, pose, light);
        spar.box(Material.TIMBER, -0.09f, 0.0f, -0.09f, 0.09f, 2.1f, 0.09f, MAST);
        spar.box(Material.CANVAS, 0.09f, 0.40f, -0.02f, 0.62f, 1.50f, 0.02f, 0x8A8272);
        pose.m_85849_();

        // a deckhouse aft
        p.box(Material.DECK, -0.3f, 0.18f, -len * 0.78f, 0.3f, 0.62f, -len * 0.40f, shade(DECK_COLOUR, 0.6f));
    }

    // --- Primitives -----------------------------------------------------------------------

    private static void mast(Painter p, float z, float height, float yard, int sailColor, boolean topsail, float fill) {
        p.box(Material.TIMBER, -0.11f, 0.3f, z - 0.11f, 0.11f, height, z + 0.11f, MAST);
        p.box(Material.TIMBER, -yard, height - 0.34f, z - 0.07f, yard, height - 0.16f, z + 0.07f, MAST);
        // the square sail: it bellies, lengthens and shifts forward as the fill grows
        float belly = 0.05f + 0.17f * fill;
        // At fill 0 the sail is 0.28 deep, below the yard at height - 0.34. At fill 1 its foot
        // drops to 42% of the mast height.
        float foot = Mth.m_14179_(fill, height - 0.62f, height * 0.42f);
        float shift = 0.10f * fill;
        p.box(Material.CANVAS, -yard * 0.94f, foot, z - belly + shift, yard * 0.94f, height - 0.34f, z + belly + shift, sailColor);
        // darker band along the head of the sail
        p.box(Material.CANVAS, -yard * 0.94f, height - 0.42f, z - belly - 0.01f + shift, yard * 0.94f, height - 0.34f, z + belly + 0.01f + shift, shade(sailColor, 0.82f));

        // Vertical seams between cloth panels, roughly one per 0.34 blocks of yard, at least three panels.
        int panels = Math.max(3, Math.round(yard * 2f / 0.34f));
        float width = yard * 1.88f / panels;
        for (int k = 1; k < panels; k++) {
            float x = -yard * 0.94f + k * width;
            p.box(Material.CANVAS, x - 0.012f, foot + 0.02f, z - belly - 0.006f + shift,
                x + 0.012f, height - 0.42f, z + belly + 0.006f + shift, shade(sailColor, 0.88f));
        }
        // One reef band, 30% of the way down from the head to the foot.
        float reef = Mth.m_14179_(0.30f, height - 0.42f, foot);
        p.box(Material.CANVAS, -yard * 0.94f, reef, z - belly - 0.008f + shift, yard * 0.94f, reef + 0.03f, z + belly + 0.008f + shift, shade(sailColor, 0.84f));
        if (!topsail) return;
        float topH = height + 0.9f;
        p.box(Material.TIMBER, -0.08f, height, z - 0.08f, 0.08f, topH, z + 0.08f, MAST);
        p.box(Material.CANVAS, -yard * 0.62f, height + 0.12f, z - belly * 0.7f + shift, yard * 0.62f, topH - 0.12f, z + belly * 0.7f + shift, shade(sailColor, 0.94f));
    }

    /** The jib: a roughly triangular sail from past the bowsprit tip back to the foremast head,
     *  built from horizontal strips that narrow towards the head and belly with the fill. */
    private static void jib(Painter p, float len, int hull, float mastZ, float headY, int sailColor, float fill) {
        // This matches bowsprit(): the spar length plus the 0.25 tip. 0.951 and 0.309 are the
        // cosine and sine of 18 degrees, which place the tip along the raked spar.
        float reach = 0.9f + hull * 0.12f + 0.25f;            // bowsprit length including its tip
        float tipZ = len * 0.95f + reach * 0.951f;             // along the bowsprit's 18 degree rake
        float tipY = 0.66f + reach * 0.309f;
        // The foot of the sail ends 28% of the way from the mast to the tip.
        float clewZ = mastZ + (tipZ - mastZ) * 0.28f;        // the sail's foot ends near the mast
        int steps = 10;
        for (int k = 0; k < steps; k++) {
            float a = k / (float) steps, b = (k + 1) / (float) steps;
            float y0 = Mth.m_14179_(a, tipY, headY);
            float y1 = Mth.m_14179_(b, tipY, headY);
            float front = Mth.m_14179_(a, tipZ, mastZ + 0.3f);
            float back = Mth.m_14179_(a, clewZ, mastZ + 0.3f);
            // The strips stop once the front and back edges come within 0.05 of each other near
            // the head.
            if (front - back < 0.05f) break;
            // the belly is greatest mid-height and grows with the fill
            float belly = (0.03f + 0.16f * fill) * Mth.m_14031_(a * Mth.f_14137_) + 0.015f;
            p.box(Material.CANVAS, belly - 0.03f, y0, back, belly + 0.0f, y1, front, k % 3 == 2 ? shade(sailColor, 0.90f) : shade(sailColor, 0.97f));
        }
    }

    /** Lerp colour a toward b by t in 0..1. */
    private static int mixColour(int a, int b, float t) {
        // Each channel is interpolated separately and rounded; t = 0 returns a and t = 1 returns
        // b. For example, mixing 0x000000 with 0xFFFFFF at 0.35 gives 0x595959.
        int r = Math.round(((a >> 16) & 0xFF) * (1f - t) + ((b >> 16) & 0xFF) * t);
        int g = Math.round(((a >> 8) & 0xFF) * (1f - t) + ((b >> 8) & 0xFF) * t);
        int bl = Math.round((a & 0xFF) * (1f - t) + (b & 0xFF) * t);
        return (r << 16) | (g << 8) | bl;
    }

    private static int shade(int color, float factor) {
        // Each channel is scaled and held to 0..255, so factors above 1 lighten without
        // overflowing. For example, 0xC9 * 1.2 = 241.
        int r = Mth.m_14045_(Math.round(((color >> 16) & 0xFF) * factor), 0, 255);
        int g = Mth.m_14045_(Math.round(((color >> 8) & 0xFF) * factor), 0, 255);
        int b = Mth.m_14045_(Math.round((color & 0xFF) * factor), 0, 255);
        return (r << 16) | (g << 8) | b;
    }

    /**
     * The eight-spoke helm wheel on its pedestal, turned by the steering input; a larger wheel
     * from tier 6.
     */
    private static void wheel(PoseStack pose, MultiBufferSource buffers, int light, float z, float spin, int hull) {
        final float hub = 1.3f;  // hub height above the deck
        Painter p = new Painter(buffers, pose, light);

        // the pedestal: base plate, post and head, with a brass axle
        int wood = shade(MAST, 1.25f);
        int dark = shade(MAST, 0.8f);
        p.box(Material.TIMBER, -0.16f, 0.74f, z + 0.14f, 0.16f, 0.80f, z + 0.46f, dark);
        p.box(Material.TIMBER, -0.09f, 0.80f, z + 0.2f, 0.09f, hub - 0.1f, z + 0.38f, MAST);
        p.box(Material.TIMBER, -0.11f, hub - 0.12f, z + 0.18f, 0.11f, hub + 0.08f, z + 0.4f, wood);

        p.box(Material.METAL, -0.03f, hub - 0.03f, z + 0.04f, 0.03f, hub + 0.03f, z + 0.2f, shade(BRASS, 0.8f));

        float radius = hull >= 6 ? 0.40f : 0.34f;
        float rim = 0.035f;           // half the rim thickness
        // The wheel turns about the hub by the steering angle.
        pose.m_85836_();
        pose.m_252880_(0f, hub, z + 0.08f);
        pose.m_252781_(Axis.f_252403_.m_252977_(spin));
        Painter centre = new Painter(buffers, pose, light);
        centre.box(Material.METAL, -0.07f, -0.07f, -0.03f, 0.07f, 0.07f, 0.03f, BRASS);
        centre.box(Material.METAL, -0.035f, -0.035f, -0.05f, 0.035f, 0.035f, -0.03f, shade(BRASS, 1.2f));

        for (int i = 0; i < 8; i++) {
            pose.m_85836_();
            pose.m_252781_(Axis.f_252403_.m_252977_(i * 45f));
            Painter spoke = new Painter(buffers, pose, light);
            // spoke from hub to rim, then the handle beyond the rim
            spoke.box(Material.TIMBER, -0.02f, 0.06f, -0.02f, 0.02f, radius - rim, 0.02f, wood);
            spoke.box(Material.TIMBER, -0.028f, radius + rim, -0.028f, 0.028f, radius + 0.13f, 0.028f, MAST);
            spoke.box(Material.TIMBER, -0.036f, radius + 0.10f, -0.036f, 0.036f, radius + 0.15f, 0.036f, dark);

            // the rim segment between this spoke and the next
            pose.m_85836_();
            // Each rim segment is rotated a further 22.5 degrees so that it sits between two
            // spokes.
            pose.m_252781_(Axis.f_252403_.m_252977_(22.5f));
            Painter arc = new Painter(buffers, pose, light);
            // tan(22.5°) gives the half-length of one side of an octagon at the given radius, with
            // 0.012 overlap. 0.924 is cos(22.5°), which places the chord at the same radius as the
            // spoke tips.
            float half = radius * (float) Math.tan(Math.toRadians(22.5)) + 0.012f;
            arc.box(Material.TIMBER, -half, radius * 0.924f - rim, -0.03f, half, radius * 0.924f + rim, 0.03f, wood);
            pose.m_85849_();
            pose.m_85849_();
        }
        pose.m_85849_();
    }

    /**
     * Draws shaded, textured boxes in the current pose, with one vertex consumer per material.
     */
    private static final class Painter {
        private final MultiBufferSource buffers;
        private final Matrix4f matrix;
        private final Matrix3f normal;
        private final int light;
        /**
         * There is one consumer per material because each material has its own texture and render
         * type. A Painter is tied to the pose matrix it was built with.
         */
        private final Map<Material, VertexConsumer> consumers = new EnumMap<>(Material.class);

        private Painter(MultiBufferSource buffers, PoseStack pose, int light) {
            this.buffers = buffers;
            // The matrices are captured once here. Any push or rotate made after construction
            // needs a new Painter, which is why nested parts create their own.
            this.matrix = pose.m_85850_().m_252922_();
            this.normal = pose.m_85850_().m_252943_();
            this.light = light;
        }

        private VertexConsumer of(Material material) {
            return consumers.computeIfAbsent(material, m ->
                buffers.m_6299_(RenderType.m_110458_(m.texture)));
        }

        /** An axis-aligned box in model coordinates, UVs scaled by the material's density. */
        private void box(Material material, float x0, float y0, float z0, float x1, float y1, float z1, int color) {
            VertexConsumer c = of(material);
            float d = material.density;
            float r = (color >> 16 & 255) / 255f;
            float g = (color >> 8 & 255) / 255f;
            float b = (color & 255) / 255f;
            // fixed per-face shading: full on top, darker on the sides, darkest underneath
            face(c, matrix, x0, y0, z0, x1, y1, z0, r, g, b, 0.86f, 0, 0, -1, x0 * d, x1 * d, -y0 * d, -y1 * d);
            face(c, matrix, x1, y0, z1, x0, y1, z1, r, g, b, 0.86f, 0, 0, +1, x1 * d, x0 * d, -y0 * d, -y1 * d);
            face(c, matrix, x0, y0, z1, x0, y1, z0, r, g, b, 0.72f, -1, 0, 0, z1 * d, z0 * d, -y0 * d, -y1 * d);
            face(c, matrix, x1, y0, z0, x1, y1, z1, r, g, b, 0.72f, +1, 0, 0, z0 * d, z1 * d, -y0 * d, -y1 * d);
            faceY(c, matrix, x0, y1, z0, x1, z1, r, g, b, 1.00f, +1, d);
            faceY(c, matrix, x0, y0, z0, x1, z1, r, g, b, 0.55f, -1, d);
        }

        private void face(VertexConsumer c, Matrix4f m, float ax, float ay, float az,
                          float bx, float by, float bz, float r, float g, float b, float shade,
                          int nx, int ny, int nz, float ua, float ub, float va, float vb) {
            float sr = r * shade, sg = g * shade, sb = b * shade;
            vertex(c, m, ax, ay, az, sr, sg, sb, nx, ny, nz, ua, va);
            vertex(c, m, bx, ay, bz, sr, sg, sb, nx, ny, nz, ub, va);
            vertex(c, m, bx, by, bz, sr, sg, sb, nx, ny, nz, ub, vb);
            vertex(c, m, ax, by, az, sr, sg, sb, nx, ny, nz, ua, vb);
        }

        /** A top or bottom face, wound for the side it faces. */
        private void faceY(VertexConsumer c, Matrix4f m, float x0, float y, float z0,
                           float x1, float z1, float r, float g, float b, float shade, int ny, float d) {
            float sr = r * shade, sg = g * shade, sb = b * shade;
            if (ny > 0) {
                vertex(c, m, x0, y, z0, sr, sg, sb, 0, ny, 0, x0 * d, z0 * d);
                vertex(c, m, x0, y, z1, sr, sg, sb, 0, ny, 0, x0 * d, z1 * d);
                vertex(c, m, x1, y, z1, sr, sg, sb, 0, ny, 0, x1 * d, z1 * d);
                vertex(c, m, x1, y, z0, sr, sg, sb, 0, ny, 0, x1 * d, z0 * d);
            } else {
                vertex(c, m, x1, y, z0, sr, sg, sb, 0, ny, 0, x1 * d, z0 * d);
                vertex(c, m, x1, y, z1, sr, sg, sb, 0, ny, 0, x1 * d, z1 * d);
                vertex(c, m, x0, y, z1, sr, sg, sb, 0, ny, 0, x0 * d, z1 * d);
                vertex(c, m, x0, y, z0, sr, sg, sb, 0, ny, 0, x0 * d, z0 * d);
            }
        }

        private void vertex(VertexConsumer c, Matrix4f m, float x, float y, float z,
                            float r, float g, float b, int nx, int ny, int nz, float u, float v) {
            c.m_252986_(m, x, y, z).m_85950_(r, g, b, 1)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light)
                .m_252939_(normal, nx, ny, nz)
                .m_5752_();
        }

    }
}
