/*
 * Runs a line-based script against the live client so a game session can be driven without input,
 * and does nothing unless the VELVARIX_SCRIPT variable is set. Each client tick, onTick first gets
 * the client into a world: it returns from a disconnect to the title screen, connects from there,
 * and waits for the world to settle. It then loads the script once and runs the per-tick drivers:
 * auto-fishing, timed key holds, turns, glides and the cast click. Only then does it consume lines
 * until one of them pauses. All progress lives in static fields shared by the tick handler and the
 * line switch. A line pauses either by setting wait, which skips line reading for that many ticks,
 * or by stepping at back by one so the same line runs again next tick. The private helpers aim,
 * teleport, click and type for single lines and return without pausing.
 */
package com.velvarix.client;

import com.velvarix.VelvaRix;
import com.velvarix.VelvaRixConfig;
import com.velvarix.client.cinema.Cinema;
import com.velvarix.client.cinema.CinemaRecorder;
import com.velvarix.client.cinema.VideoScreen;
import com.velvarix.client.render.HatOverHelmet;
import com.velvarix.client.screen.ArcadeView;
import com.velvarix.client.screen.AuctionScreen;
import com.velvarix.client.screen.CurioScreen;
import com.velvarix.client.screen.FishPassBuyScreen;
import com.velvarix.client.screen.GearRepairScreen;
import com.velvarix.client.screen.SeaMapScreen;
import com.velvarix.client.screen.TravelScreen;
import com.velvarix.client.sound.Seascape;
import com.velvarix.entity.ShipEntity;
import com.velvarix.entity.tide.IslanderEntity;
import com.velvarix.fishing.FishingSession;
import com.velvarix.fishing.minigame.MinigameType;
import com.velvarix.item.FishingRodItem;
import com.velvarix.item.RodTier;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.c2s.C2SAuction;
import com.velvarix.net.c2s.C2SCinema;
import com.velvarix.net.c2s.C2SCurio;
import com.velvarix.net.c2s.C2SFishPass;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.lwjgl.glfw.GLFW;

/**
 * Dev-run script driver, active only when the VELVARIX_SCRIPT environment
 * variable names a script file. Runs one command per line, pausing only
 * where a line asks for it.
 *
 * Lines include:
 * <ul>
 *   <li>{@code cmd <command without leading slash>}</li>
 *   <li>{@code wait <ticks>} until the next line</li>
 *   <li>{@code lmb} left-click</li>
 *   <li>{@code key use <ticks>} or {@code key attack <ticks>}: hold</li>
 *   <li>{@code slot <n>}: select a hotbar slot</li>
 *   <li>{@code look <yaw> <pitch>}</li>
 *   <li>{@code open curio|auction|seamap|travel|fishpassbuy} or
 *       {@code screen} (close)</li>
 *   <li>{@code send curio <id> <cmd>} or {@code send auction <stream>
 *       <price> <bid> <hours>}: the same packets the screens send</li>
 *   <li>{@code shot <name>}</li>
 *   <li>{@code fps}, {@code quit}</li>
 * </ul>
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public final class ClientScript {

    /**
     * Read once when the class loads; a null value makes onTick return at once, so every field
     * below stays at its initial value.
     */
    private static final String PATH = System.getenv("VELVARIX_SCRIPT");

    /**
     * Null until the first load after joining, then never reset, so a reconnect resumes at the
     * current line. Kept as an ArrayList because the serve line inserts batches into it.
     */
    private static List<String> lines;
    /**
     * Index of the next line to read. It is advanced before a line runs, so retrying lines
     * (waitfile, serve, waitphase) step it back by one.
     */
    private static int at;
    /**
     * Ticks left during which no line is read; the drivers above the wait check still run in those
     * ticks.
     */
    private static int wait;
    /**
     * Ticks counted in a world before the script is loaded; only the first 120 matter, and it is
     * never reset.
     */
    private static int joined;
    /**
     * Ticks spent with no world but a screen up; drives the periodic stuck log and screenshot.
     */
    private static int outside;
    /**
     * Set when a connection is started from the title screen so later title-screen ticks don't
     * start another; cleared only when a disconnect screen is seen.
     */
    private static boolean connecting;
    /**
     * Ticks the use key stays down; set by key, cast and auto-fishing, and counted down once per
     * tick after the key state is applied.
     */
    private static int holdUse;
    /**
     * Same countdown for the attack key.
     */
    private static int holdAttack;
    /**
     * Ticks left for the auto-fishing reaction; zero means off.
     */
    private static int autoFish;
    /**
     * Phase seen on the previous auto-fishing tick, so only changes are logged.
     */
    private static FishingSession.Phase lastPhase;

    /** Named keys held for a number of ticks (script driven). */
    private static final Map<String, Integer> held =
            new HashMap<>();
    /** Mirrors the hidden-GUI option as last set by the {@code hud} line. */
    public static boolean cleanHud;
    /**
     * Per-tick yaw step of a running turn, already divided by the tick count.
     */
    private static float turnYaw;
    /**
     * Per-tick pitch step of a running turn; the resulting pitch is clamped to plus or minus 90
     * each tick.
     */
    private static float turnPitch;
    /**
     * Ticks of turning left; zero means no turn runs.
     */
    private static int turnLeft;

    /**
     * Per-tick offsets of a running glide, each being the total distance divided by glideLeft as
     * set by the glide line.
     */
    private static double glideX;
    private static double glideY;
    private static double glideZ;
    /**
     * Ticks of gliding left; zero means no glide runs.
     */
    private static int glideLeft;
    /**
     * Ticks until the cast line's single attack click; the click fires on the tick this counts
     * down to zero.
     */
    private static int castLockIn;
    /**
     * Remaining retry ticks of a waitphase line; -1 means no waitphase is pending, so the next one
     * fills the budget afresh.
     */
    private static int waitBudget = -1;

    /**
     * Last line written to the log; a line retried tick after tick (waitfile, serve, waitphase) is
     * logged only on its first run.
     */
    private static String lastLogged;

    private ClientScript() {
    }

    /** Left-click the first visible button whose label contains the text. */
    private static void clickLabel(Minecraft mc, String text) {
        clickLabel(mc, text, 1);
    }

    /** Click the n-th visible button whose label contains the text. */
    private static void clickLabel(Minecraft mc, String text, int nth) {
        // With no screen open there is nothing to click and no warning is logged.
        if (mc.f_91080_ == null) {
            return;
        }
        // Matching ignores case on both sides, and a label only has to contain the text.
        String want = text.toLowerCase(Locale.ROOT);
        int seen = 0;
        for (var child : mc.f_91080_.m_6702_()) {
            if (child instanceof AbstractWidget w
                    && w.f_93624_ && w.f_93623_
                    && w.m_6035_().getString().toLowerCase(Locale.ROOT)
                            .contains(want)) {
                // nth counts from one: clickn 2 skips the first matching widget and clicks the
                // second.
                if (++seen < nth) {
                    continue;
                }
                // The press goes to the widget's centre, e.g. a button at x 100 with width 50 is
                // pressed at x 125.
                double x = w.m_252754_() + w.m_5711_() / 2.0;
                double y = w.m_252907_() + w.m_93694_() / 2.0;
                mc.f_91080_.m_6375_(x, y, 0);
                // the click may have replaced or closed the screen; only a
                // still-open screen gets the release
                if (mc.f_91080_ != null) {
                    mc.f_91080_.m_6348_(x, y, 0);
                }
                VelvaRix.LOGGER.info("[VelvaRix] script: clicked '{}'",
                        w.m_6035_().getString());
                return;
            }
        }
        // Reached only when fewer than nth visible, active widgets match.
        VelvaRix.LOGGER.warn(
                "[VelvaRix] script: nothing to click with '{}' on {}",
                text, mc.f_91080_.getClass().getSimpleName());
    }

    /** Log every widget of the open screen with its label and bounds. */
    private static void listWidgets(Minecraft mc) {
        if (mc.f_91080_ == null) {
            VelvaRix.LOGGER.info("[VelvaRix] script: no screen open");
            return;
        }
        int i = 0;
        for (var child : mc.f_91080_.m_6702_()) {
            if (child instanceof AbstractWidget w) {
                // The index counts widgets only, so other children of the screen leave no gaps;
                // edit boxes show their typed value instead of their label.
                VelvaRix.LOGGER
                        .info("[VelvaRix] script: widget {} {} '{}' at {},{} {}x{}{}{}",
                                i++, w.getClass().getSimpleName(),
                                w instanceof EditBox e
                                        ? e.m_94155_()
                                        : w.m_6035_().getString(),
                                w.m_252754_(), w.m_252907_(),
                                w.m_5711_(), w.m_93694_(),
                                w.f_93624_ ? "" : " hidden",
                                w.f_93623_ ? "" : " inactive");
            }
        }
    }

    /** Type into the n-th visible edit box of the open screen. */
    private static void fill(Minecraft mc, int nth, String text) {
        // Unlike clickLabel, nth counts from zero here: fill 0 types into the first visible box,
        // and inactive boxes are not skipped.
        if (mc.f_91080_ == null) {
            return;
        }
        int seen = 0;
        for (var child : mc.f_91080_.m_6702_()) {
            // seen is incremented only for visible edit boxes, and the check uses its value before
            // the increment.
            if (child instanceof EditBox e
                    && e.f_93624_ && seen++ >= nth) {
                // The box gets focus on the screen and on itself first, so the characters typed
                // below are accepted.
                mc.f_91080_.m_7522_(e);
                e.m_93692_(true);
                // The old value is cleared, then each character goes through the box's
                // typed-character path, so the box's own filters and length limit apply as for a
                // real keystroke.
                e.m_94144_("");
                for (char c : text.toCharArray()) {
                    e.m_5534_(c, 0);
                }
                VelvaRix.LOGGER.info("[VelvaRix] script: typed '{}' into box {}",
                        e.m_94155_(), nth);
                return;
            }
        }
        VelvaRix.LOGGER.warn("[VelvaRix] script: no edit box {} on {}",
                nth, mc.f_91080_.getClass().getSimpleName());
    }

    /** Face the other player with the given name. */
    private static void facePlayer(Minecraft mc, String name) {
        // The client's own player is skipped; the name match ignores case and the first match
        // wins.
        for (AbstractClientPlayer ap : mc.f_91073_.m_6907_()) {
            if (ap != mc.f_91074_ && ap.m_36316_().getName().equalsIgnoreCase(name)) {
                double dx = ap.m_20185_() - mc.f_91074_.m_20185_();
                double dz = ap.m_20189_() - mc.f_91074_.m_20189_();
                double dy = ap.m_20188_() - mc.f_91074_.m_20188_();
                // Yaw from the horizontal offset: atan2 gives the angle from +X, and 90 is taken
                // off because yaw 0 faces +Z. For dx 0 and dz 5, atan2 gives 90 degrees, so the
                // yaw is 0.
                mc.f_91074_.m_146922_((float) (Math.atan2(dz, dx) * 180.0 / Math.PI) - 90.0F);
                // Pitch is the negated elevation angle between eye heights, so a target above
                // gives a negative pitch (looking up). For dy 1 over a horizontal 1 the result is
                // -45.
                mc.f_91074_.m_146926_((float) (-Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)) * 180.0 / Math.PI));
                VelvaRix.LOGGER.info("[VelvaRix] script: facing player {} at {} ({} blocks)", name,
                        ap.m_20183_(), String.format(Locale.ROOT, "%.1f", Math.sqrt(dx * dx + dz * dz)));
                return;
            }
        }
        VelvaRix.LOGGER.warn("[VelvaRix] script: no player {} in sight", name);
    }

    /** Nearest fluid block with no fluid above and fluid all around it,
     *  then stand on a bank next to it. */
    private static void goWater(Minecraft mc) {
        // Search box of 49 by 49 columns and seven layers around the player's block, from four
        // below to two above.
        BlockPos at = mc.f_91074_.m_20183_();
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        for (int dx = -24; dx <= 24; dx++) {
            for (int dz = -24; dz <= 24; dz++) {
                for (int dy = -4; dy <= 2; dy++) {
                    BlockPos p = at.m_7918_(dx, dy, dz);
                    // A candidate must hold fluid and have no fluid directly above it, i.e. it is
                    // a surface block.
                    if (mc.f_91073_.m_6425_(p).m_76178_()
                            || !mc.f_91073_.m_6425_(p.m_7494_()).m_76178_()) {
                        continue;
                    }
                    // require fluid on all eight neighbours as well
                    boolean open = true;
                    // The 3x3 square at the candidate's level includes the candidate itself; the
                    // loops stop at the first dry neighbour.
                    for (int i = -1; i <= 1 && open; i++) {
                        for (int k = -1; k <= 1 && open; k++) {
                            open = !mc.f_91073_.m_6425_(
                                    p.m_7918_(i, 0, k)).m_76178_();
                        }
                    }
                    if (!open) {
                        continue;
                    }
                    // Squared distance in whole blocks. Only a strictly smaller value replaces the
                    // best, so of equal distances the first one scanned is kept.
                    double d = dx * dx + dz * dz + dy * dy;
                    if (d < bestD) {
                        bestD = d;
                        best = p;
                    }
                }
            }
        }
        if (best == null) {
            VelvaRix.LOGGER.warn("[VelvaRix] script: no open water near");
            return;
        }
        // goTo sees fluid at the chosen block and so takes its bank search.
        goTo(mc, best);
    }

    /** The block the course arrow points at. */
    private static void goCourse(Minecraft mc) {
        goTo(mc, CourseTarget.targetBlock());
    }

    /**
     * Teleport next to the given block and face it. A dry block is looked at
     * from two blocks off; a water block from a bank up to three blocks away.
     */
    private static void goTo(Minecraft mc, BlockPos water) {
        // Null comes from goCourse when the course target has no block, hence the course wording
        // in the warning.
        if (water == null) {
            VelvaRix.LOGGER.warn("[VelvaRix] script: the course arrow points at nothing");
            return;
        }
        // a dry target: stand two blocks off it on solid ground and look at
        // its centre
        if (mc.f_91073_.m_6425_(water).m_76178_()) {
            // Dry target: each horizontal side is tried two blocks out, with feet one block below,
            // level with or above the target. The first spot with an empty collision shape over a
            // solid one is used.
            for (Direction side : Direction.Plane.HORIZONTAL) {
                BlockPos feet = water.m_5484_(side, 2);
                for (int dy = -1; dy <= 1; dy++) {
                    BlockPos f = feet.m_6630_(dy);
                    if (mc.f_91073_.m_8055_(f).m_60812_(mc.f_91073_, f)
                            .m_83281_()
                            && !mc.f_91073_.m_8055_(f.m_7495_())
                            .m_60812_(mc.f_91073_, f.m_7495_()).m_83281_()) {
                        double x = f.m_123341_() + 0.5;
                        double z = f.m_123343_() + 0.5;
                        // The teleport goes to the server as a tp command, and the local position
                        // is set to the same block centre so the aim below is worked out from
                        // there.
                        mc.f_91074_.f_108617_.m_246623_(
                                String.format(Locale.ROOT,
                                        "tp @s %.2f %d %.2f",
                                        x, f.m_123342_(), z));
                        mc.f_91074_.m_6034_(x, f.m_123342_(), z);
                        double dx = water.m_123341_() + 0.5 - x;
                        double dz = water.m_123343_() + 0.5 - z;
                        // Aim at the target's centre from eye height, taken as 1.62 above the
                        // feet.
                        double dyy = water.m_123342_() + 0.5 - (f.m_123342_() + 1.62);
                        mc.f_91074_.m_146922_(
                                (float) (Math.atan2(dz, dx) * 180.0
                                        / Math.PI) - 90.0F);
                        mc.f_91074_.m_146926_((float) (-Math.atan2(dyy,
                                Math.sqrt(dx * dx + dz * dz))
                                * 180.0 / Math.PI));
                        VelvaRix.LOGGER.info(
                                "[VelvaRix] script: at the course block {} from {}",
                                water, f);
                        return;
                    }
                }
            }
        }
        // Reached for a wet target, or for a dry one with no free spot: search banks one to three
        // blocks out on each side, rising up to two blocks.
        for (int r = 1; r <= 3; r++) {
            for (Direction side : Direction.Plane.HORIZONTAL) {
                for (int up = 0; up <= 2; up++) {
                    BlockPos floor = water.m_5484_(side, r).m_6630_(up);
                    BlockPos feet = floor.m_7494_();
                    // A bank needs a floor with no fluid and a solid collision shape, plus empty
                    // collision shapes at feet and head height.
                    if (!mc.f_91073_.m_6425_(floor).m_76178_()
                            || mc.f_91073_.m_8055_(floor)
                                    .m_60812_(mc.f_91073_, floor)
                                    .m_83281_()
                            || !mc.f_91073_.m_8055_(feet)
                                    .m_60812_(mc.f_91073_, feet)
                                    .m_83281_()
                            || !mc.f_91073_.m_8055_(feet.m_7494_())
                                    .m_60812_(mc.f_91073_, feet.m_7494_())
                                    .m_83281_()) {
                        continue;
                    }
                    // snapped onto the centre of the bank block
                    double x = feet.m_123341_() + 0.5;
                    double z = feet.m_123343_() + 0.5;
                    mc.f_91074_.f_108617_.m_246623_(
                            String.format(Locale.ROOT, "tp @s %.2f %d %.2f",
                                    x, feet.m_123342_(), z));
                    mc.f_91074_.m_6034_(x, feet.m_123342_(), z);
                    // face across the water, aiming three blocks beyond it
                    double dx = water.m_123341_() + 0.5 - x
                            - side.m_122429_() * 3.0;
                    double dz = water.m_123343_() + 0.5 - z
                            - side.m_122431_() * 3.0;
                    // side points from the water towards the bank, so subtracting three of its
                    // steps moves the aim point past the water. With the bank one block east, dx
                    // is -4 and the player faces west.
                    mc.f_91074_.m_146922_((float) (Math.atan2(dz, dx)
                            * 180.0 / Math.PI) - 90.0F);
                    // fixed downward pitch
                    mc.f_91074_.m_146926_(35.0F);
                    VelvaRix.LOGGER.info(
                            "[VelvaRix] script: at the course water {} from {}",
                            water, feet);
                    return;
                }
            }
        }
        // Every side, distance and height failed, for a dry target too.
        VelvaRix
                .LOGGER.warn("[VelvaRix] script: no bank next to the course water {}",
                        water);
    }

    /**
     * Face the nearest Islander whose name or title contains the text. With
     * walk the player is first teleported in front of them.
     */
    private static void face(Minecraft mc, String text, boolean walk) {
        // The match text covers both the display name and the title, joined by a space, so a title
        // word also finds the Islander.
        String want = text.toLowerCase(Locale.ROOT);
        IslanderEntity best = null;
        // an exact name match beats one that merely contains the text
        for (var e : mc.f_91073_.m_104735_()) {
            if (e instanceof IslanderEntity npc) {
                // A missing name counts as empty, so only the title can match.
                String name = (npc.m_7770_() == null ? ""
                        : npc.m_7770_().getString()) + " "
                        + npc.title();
                if (!name.toLowerCase(Locale.ROOT).contains(want)) {
                    continue;
                }
                boolean exact = npc.m_7770_() != null
                        && npc.m_7770_().getString()
                                .equalsIgnoreCase(text);
                boolean bestExact = best != null
                        && best.m_7770_() != null
                        && best.m_7770_().getString()
                                .equalsIgnoreCase(text);
                // Candidates are ranked by exactness first, then by squared distance to the
                // player; the first candidate is taken unconditionally.
                if (best == null
                        || (exact && !bestExact)
                        || (exact == bestExact && npc.m_20280_(mc.f_91074_)
                                < best.m_20280_(mc.f_91074_))) {
                    best = npc;
                }
            }
        }
        if (best == null) {
            VelvaRix
                    .LOGGER.warn("[VelvaRix] script: nobody called '{}' in sight", text);
            return;
        }
        if (walk) {
            // 2.5 blocks out along the way they face, level with them
            Vec3 look = Vec3.m_82498_(0, best.m_146908_());
            double x = best.m_20185_() + look.f_82479_ * 2.5;
            double z = best.m_20189_() + look.f_82481_ * 2.5;
            mc.f_91074_.f_108617_.m_246623_(
                    String.format(Locale.ROOT, "tp @s %.2f %.2f %.2f", x,
                            best.m_20186_(), z));
            mc.f_91074_.m_6034_(x, best.m_20186_(), z);
        }
        // Worked out after any teleport above, so the aim is from the new spot. The yaw and pitch
        // follow the same rules as facePlayer.
        double dx = best.m_20185_() - mc.f_91074_.m_20185_();
        double dz = best.m_20189_() - mc.f_91074_.m_20189_();
        double dy = best.m_20188_() - mc.f_91074_.m_20188_();
        mc.f_91074_.m_146922_(
                (float) (Math.atan2(dz, dx) * 180.0 / Math.PI) - 90.0F);
        mc.f_91074_.m_146926_((float) (-Math.atan2(dy,
                Math.sqrt(dx * dx + dz * dz)) * 180.0 / Math.PI));
        VelvaRix.LOGGER.info("[VelvaRix] script: facing {} at {}",
                best.m_7755_().getString(), best.m_20183_());
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        // Only the end phase of the client tick is used, so each line runs once per tick after the
        // client's own update.
        if (PATH == null || event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // A dropped connection leaves "Disconnected" up. Return to the title
        // screen and let the branch below connect again.
        if (mc.f_91073_ == null
                && mc.f_91080_ instanceof DisconnectedScreen) {
            // Clearing the flag lets the title-screen branch connect again on a later tick.
            connecting = false;
            mc.m_91152_(new TitleScreen());
            return;
        }
        if (mc.f_91073_ == null
                && mc.f_91080_ instanceof TitleScreen
                && !connecting) {
            // The connection is started with the configured server address; the flag keeps later
            // ticks on the title screen from starting a second one.
            connecting = true;
            var address = VelvaRixConfig.serverAddress();
            ConnectScreen.m_278792_(
                    mc.f_91080_, mc,
                    ServerAddress.m_171864_(address),
                    new ServerData("script",
                            address, false),
                    false);
            return;
        }
        // The counter grows only on ticks with no world and some screen up. It logs at 50, 150,
        // 250 and so on, so the first report comes after 50 such ticks.
        if (mc.f_91073_ == null && mc.f_91080_ != null && ++outside % 100 == 50) {
            VelvaRix.LOGGER.info(
                    "[VelvaRix] script: stuck on {} title={} children={}",
                    mc.f_91080_.getClass().getName(), mc.f_91080_.m_96636_().getString(),
                    mc.f_91080_.m_6702_().size());
            // Screenshots are numbered by hundreds: the one at 50 is index 0 and the one at 150 is
            // index 1.
            Screenshot.m_92295_(mc.f_91069_, "script_outside_" + (outside / 100) + ".png",
                    mc.m_91385_(), message -> { });
        }
        // Everything below needs both the player and the world.
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            return;
        }
        // The script is loaded only once, after 120 ticks in a world; later reconnects find lines
        // already set and skip the settle time.
        if (lines == null) {
            // give the world some ticks to settle after joining
            if (++joined < 120) {
                return;
            }
            try {
                // Copied into an ArrayList so the serve line can insert into it.
                lines = new ArrayList<>(Files.readAllLines(Path.of(PATH), StandardCharsets.UTF_8));
            } catch (IOException e) {
                VelvaRix.LOGGER.error("[VelvaRix] script {} unreadable", PATH, e);
                // An unreadable file becomes a one-line script that closes the game in this same
                // tick.
                lines = List.of("quit");
            }
        }
        // Auto-fishing only sets holdUse; the key is applied below together with the other holds.
        if (autoFish > 0) {
            autoFish--;
            // With no session on the HUD the phase is null, which matches none of the branches, so
            // holdUse is left as it was.
            FishingSession.Phase phase = FishingHudState.isActive()
                    ? FishingHudState.phase() : null;
            if (phase != lastPhase) {
                VelvaRix.LOGGER.info("[VelvaRix] script: fishing phase {}", phase);
            }
            lastPhase = phase;
            // On a bite, use is kept down by refreshing it to 2 every tick. On a spinning rod
            // while waiting, the (autoFish / 10) % 3 test is true for one ten-tick run of every
            // thirty: with autoFish 9 down to 0 it passes, but from 29 down to 10 it does not.
            if (phase == FishingSession.Phase.BITE) {
                holdUse = 2;
            } else if (phase == FishingSession.Phase.WAITING
                    && mc.f_91074_.m_21205_()
                            .m_41720_() instanceof FishingRodItem rod
                    && rod.tier().style() == RodTier.Style.SPINNING) {
                // spinning rods: pulse use while the progress is below 75%
                holdUse = FishingHudState.progress() < 0.75F
                        && (autoFish / 10) % 3 == 0 ? 2 : 0;
            } else if (phase == FishingSession.Phase.REELING) {
                // The lane aim is used only once the arcade view has reported a lane width above
                // zero; otherwise the tension rule below applies.
                if (FishingHudState.type()
                        == MinigameType.TRACK
                        && ArcadeView.lastLaneW > 0) {
                    // aim at the fish's lane instead of holding use
                    ArcadeView.scriptAim =
                            FishingHudState.channel(0);
                    holdUse = 0;
                } else {
                    // While reeling, use is pressed whenever tension is below 0.62 and released at
                    // or above it.
                    holdUse = FishingHudState.tension() < 0.62F ? 2 : 0;
                }
            }
        }
        // Both keys are set down or up every tick from the countdowns, which releases them on the
        // tick after the count reaches zero.
        mc.f_91066_.f_92095_.m_7249_(holdUse > 0);
        mc.f_91066_.f_92096_.m_7249_(holdAttack > 0);
        if (holdUse > 0) {
            holdUse--;
        }
        if (holdAttack > 0) {
            holdAttack--;
        }
        // Keys are matched by their mapping name. A count of n keeps the key down for n ticks; at
        // zero it is released once, and the entry is dropped when it goes negative. For hold jump
        // 2 that is down, down, then up.
        if (!held.isEmpty()) {
            for (KeyMapping k
                    : mc.f_91066_.f_92059_) {
                Integer left = held.get(k.m_90860_());
                if (left != null) {
                    k.m_7249_(left > 0);
                }
            }
            // Every entry is counted down even when no mapping has its name, so unknown names also
            // expire.
            held.replaceAll((key, left) -> left - 1);
            held.values().removeIf(left -> left < 0);
        }
        // Turns, glides and the cast click run before the wait check, so they keep going while a
        // wait line pauses the script.
        if (turnLeft > 0) {
            turnLeft--;
            mc.f_91074_.m_146922_(mc.f_91074_.m_146908_() + turnYaw);
            // Pitch stays within straight up and straight down; yaw is not wrapped.
            mc.f_91074_.m_146926_(Mth.m_14036_(
                    mc.f_91074_.m_146909_() + turnPitch, -90.0F, 90.0F));
        }

        // The countdown and the check share one expression, so the click fires exactly once, on
        // the tick the count reaches zero. A fresh cast line set to 16 clicks on the sixteenth
        // tick after it.
        if (castLockIn > 0 && --castLockIn == 0) {
            // click attack once the cast delay has run out
            KeyMapping.m_90835_(mc.f_91066_.f_92096_.getKey());
        }
        // The glide sets the position directly each tick.
        if (glideLeft > 0) {
            glideLeft--;
            // cancel velocity so only the glide moves the player
            mc.f_91074_.m_20256_(Vec3.f_82478_);
            mc.f_91074_.m_6034_(mc.f_91074_.m_20185_() + glideX,
                    mc.f_91074_.m_20186_() + glideY, mc.f_91074_.m_20189_() + glideZ);
        }
        // The wait set by a line counts down here, one tick at a time, before any further line is
        // read.
        if (wait > 0) {
            wait--;
            return;
        }
        // Lines run back to back within one tick until one returns; lines that only set state
        // (cmd, key, look) all take effect in the same tick.
        while (at < lines.size()) {
            // The index moves past the line before it runs, so a line that throws is not retried.
            String line = lines.get(at++).trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // The first word picks the action and the rest, untrimmed, is its argument, e.g. "send
            // curio 3 1" gives "send" and "curio 3 1".
            String[] p = line.split(" ", 2);
            String arg = p.length > 1 ? p[1] : "";
            // lines repeated tick after tick are logged only once
            if (!line.equals(lastLogged)) {
                VelvaRix.LOGGER.info("[VelvaRix] script: {}", line);
            }
            // Kept even for lines not logged, so only the first of consecutive identical runs is
            // logged.
            lastLogged = line;
            switch (p[0]) {
                // Sent as a server command; a leading slash is dropped because the command text is
                // sent without one.
                case "cmd" -> mc.f_91074_.f_108617_
                        .m_246623_(arg.startsWith("/") ? arg.substring(1) : arg);
                case "wait" -> {
                    // Returning here ends this tick's reading; the countdown above then skips that
                    // many ticks.
                    wait = Integer.parseInt(arg.trim());
                    return;
                }
                case "key" -> {
                    String[] kt = arg.trim().split("\\s+");
                    // Without a tick count the key is held for two ticks.
                    int ticks = kt.length > 1 ? Integer.parseInt(kt[1]) : 2;
                    // Any first word other than use holds attack.
                    if (kt[0].equals("use")) {
                        holdUse = ticks;
                    } else {
                        holdAttack = ticks;
                    }
                }
                case "open" -> {
                    switch (arg.trim()) {
                        // The three screens given null are opened as the script's own copies and
                        // not from a block.
                        case "curio" -> mc.m_91152_(
                                new CurioScreen(null));
                        case "auction" -> mc.m_91152_(
                                new AuctionScreen(null));
                        case "seamap" -> mc.m_91152_(
                                new SeaMapScreen());
                        case "travel" -> mc.m_91152_(
                                new TravelScreen());
                        case "fishpassbuy" -> mc.m_91152_(
                                new FishPassBuyScreen(null));
                        // Any other name, including an empty one, closes the current screen.
                        default -> mc.m_91152_(null);
                    }
                }
                case "send" -> {
                    // Split on runs of spaces; the first word picks the packet and the rest are
                    // its fields in order.
                    String[] q = arg.trim().split(" +");
                    switch (q[0]) {
                        // The second number defaults to 0; the auction line needs all four fields.
                        case "curio" -> FCNetwork.toServer(
                                new C2SCurio(
                                        Integer.parseInt(q[1]),
                                        q.length > 2 ? Integer.parseInt(q[2]) : 0));
                        case "auction" -> FCNetwork.toServer(
                                new C2SAuction(
                                        Integer.parseInt(q[1]), Long.parseLong(q[2]),
                                        Long.parseLong(q[3]), Integer.parseInt(q[4])));
                        // The action name must equal an enum constant exactly, since valueOf
                        // matches case-sensitively.
                        case "fishpass" -> FCNetwork.toServer(
                                new C2SFishPass(
                                        C2SFishPass.Action
                                                .valueOf(q[1])));
                        // The second word names the film, with prologue as the default; the other
                        // numbers are sent as given.
                        case "cinema" -> FCNetwork.toServer(
                                new C2SCinema(2,
                                        q.length > 1 ? q[1] : "prologue",
                                        0.0, 0.0, 0.0));
                        default -> VelvaRix.LOGGER
                                .warn("[VelvaRix] script: unknown send {}", arg);
                    }
                }
                case "respawn" -> {
                    // After the respawn request the screen is closed and the script pauses 40
                    // ticks for the new player.
                    mc.f_91074_.m_7583_();
                    mc.m_91152_(null);
                    wait = 40;
                    return;
                }
                case "screen" -> mc.m_91152_(null);
                // Writes the selected index directly; the value is not range-checked here.
                case "slot" ->
                    mc.f_91074_.m_150109_().f_35977_ = Integer.parseInt(arg.trim());
                case "look" -> {
                    String[] yp = arg.trim().split("\\s+");
                    mc.f_91074_.m_146922_(Float.parseFloat(yp[0]));
                    mc.f_91074_.m_146926_(Float.parseFloat(yp[1]));
                }
                case "chat" -> mc.f_91074_.f_108617_.m_246175_(arg.trim());
                case "fakestreams" -> ClientStreams.fake(
                        Integer.parseInt(arg.trim()));
                case "decorsize" -> DecorScale.set(
                        Integer.parseInt(arg.trim()));
                case "armorhide" -> HatOverHelmet.toggle(
                        Integer.parseInt(arg.trim()));
                case "tutreset" -> MinigameTutorial.reset();
                case "betag" -> {
                    // Looks up the block entity under the current block hit result; misses and
                    // non-block hits take the else branch.
                    BlockEntity be =
                            mc.f_91077_ instanceof BlockHitResult bh
                                    ? mc.f_91073_.m_7702_(bh.m_82425_()) : null;
                    if (be != null) {
                        var hit = (BlockHitResult) mc.f_91077_;
                        VelvaRix.LOGGER.info(
                                "[VelvaRix] script: client block entity {} {}",
                                hit.m_82425_(), be.m_187482_());
                    } else {
                        VelvaRix.LOGGER.info(
                                "[VelvaRix] script: no block entity in sight");
                    }
                }
                case "shot" -> {
                    // Screenshots go through the same call as the stuck shots, named after the
                    // argument.
                    Screenshot.m_92295_(mc.f_91069_, "script_" + arg.trim() + ".png",
                            mc.m_91385_(), message -> { });
                    // The two-tick pause keeps the next lines from changing the view before the
                    // screenshot is taken.
                    wait = 2;
                    return;
                }
                // Clicks the attack key once, the same way the cast countdown does.
                case "lmb" -> KeyMapping
                        .m_90835_(mc.f_91066_.f_92096_.getKey());
                case "volley" -> {
                    var shot = new CompoundTag();
                    // The cannon act is sent with the flag v set to true.
                    shot.m_128379_("v", true);
                    ClientActs.send("cannon", shot);
                }
                case "act" -> ClientActs
                        .send(arg.trim(), new CompoundTag());
                case "press" -> {
                    for (var k : mc.f_91066_.f_92059_) {
                        // Every key mapping whose name equals the argument is clicked once;
                        // several matches mean several clicks.
                        if (k.m_90860_().equals(arg.trim())) {
                            KeyMapping
                                    .m_90835_(k.getKey());
                        }
                    }
                }
                case "click" -> clickLabel(mc, arg.trim());
                case "clickn" -> {
                    String[] nt = arg.trim().split(" ", 2);
                    // The count comes first, then the label text, e.g. "clickn 2 Buy" clicks the
                    // second button whose label contains Buy.
                    clickLabel(mc, nt[1].trim(), Integer.parseInt(nt[0]));
                }
                case "widgets" -> listWidgets(mc);
                case "fill" -> {
                    String[] nt = arg.trim().split(" ", 2);
                    // A missing text clears the box without typing anything.
                    fill(mc, Integer.parseInt(nt[0]),
                            nt.length > 1 ? nt[1] : "");
                }
                case "hold" -> {
                    String[] kt = arg.trim().split("\\s+");
                    // Repeating a hold for the same name restarts its count; a missing count holds
                    // for two ticks.
                    held.put(kt[0],
                            kt.length > 1 ? Integer.parseInt(kt[1]) : 2);
                }
                case "faceplayer" -> facePlayer(mc, arg.trim());

                case "invclick" -> {
                    String[] sb = arg.trim().split("\\s+");
                    // A pickup click on the player's own inventory menu; the second number is the
                    // mouse button and defaults to 0.
                    mc.f_91072_.m_171799_(
                            mc.f_91074_.f_36095_.f_38840_,
                            Integer.parseInt(sb[0]),
                            sb.length > 1 ? Integer.parseInt(sb[1]) : 0,
                            ClickType.PICKUP,
                            mc.f_91074_);
                }
                case "invdump" -> {
                    // Covers only the first nine inventory slots; empty stacks are skipped, and
                    // tags are logged when present.
                    for (int s = 0; s < 9; s++) {
                        var st = mc.f_91074_.m_150109_().m_8020_(s);
                        if (!st.m_41619_()) {
                            VelvaRix.LOGGER.info(
                                    "[VelvaRix] script: hotbar {} = {} x{} {}",
                                    s, st.m_41786_().getString(),
                                    st.m_41613_(),
                                    st.m_41782_() ? st.m_41783_().toString() : "");
                        }
                    }
                    // The stack held on the cursor, shown as a dash when empty.
                    var carried = mc.f_91074_.f_36096_.m_142621_();
                    VelvaRix.LOGGER.info(
                            "[VelvaRix] script: carried = {}",
                            carried.m_41619_() ? "-" : carried.m_41786_().getString());
                }
                case "repairscreen" -> GearRepairScreen
                        .open(Integer.parseInt(arg.trim()));
                case "fps" -> VelvaRix.LOGGER.info(
                        "[VelvaRix] script: fps {} at {} entities {}",
                        mc.m_260875_(), mc.f_91074_.m_20183_(),
                        mc.f_91073_.m_104813_());
                case "sounds" -> VelvaRix.LOGGER.info(
                        "[VelvaRix] script: sounds {}", Seascape.debug());
                // The number indexes CameraType's constants in declaration order; an index outside
                // them throws.
                case "camera" -> mc.f_91066_.m_92157_(
                        CameraType.values()[Integer.parseInt(arg.trim())]);
                case "waitfile" -> {
                    // block the script until the named file appears, so an
                    // external harness can hand over the next step
                    if (!Files.exists(Path.of(arg.trim()))) {
                        // Stepping back makes the same line run again next tick, so the file is
                        // checked once per tick until it exists.
                        at--;
                        return;
                    }
                }
                case "serve" -> {
                    // an external harness drops .cmd batches into the
                    // directory named here; they run in name order, each
                    // followed by a .done marker, and an empty queue waits
                    Path dir = Path.of(arg.trim());
                    Path next = null;
                    // A listing error is ignored and counts as an empty queue, so the line retries
                    // next tick.
                    try (Stream<Path> files = Files.list(dir)) {
                        next = files.filter(f -> f.toString().endsWith(".cmd"))
                                .sorted().findFirst().orElse(null);
                    } catch (IOException ignored) {
                    }
                    // An empty queue retries next tick through the same step back as waitfile.
                    if (next == null) {
                        at--;
                        return;
                    }
                    try {
                        // The batch file is read fully and deleted before its lines run, so the
                        // next poll won't pick it up again.
                        List<String> batch = new ArrayList<>(
                                Files.readAllLines(next,
                                        StandardCharsets.UTF_8));
                        Files.delete(next);
                        String name = next.getFileName().toString();
                        // The .cmd suffix is four characters, so a.cmd gets a.done once its lines
                        // have run.
                        batch.add("touch " + dir.resolve(
                                name.substring(0, name.length() - 4)
                                        + ".done"));
                        // A trailing serve line resumes polling after the batch, which keeps the
                        // queue served in name order.
                        batch.add("serve " + arg.trim());
                        // The batch goes in at the current index, right after this serve line, so
                        // it runs next within this same tick.
                        lines.addAll(at, batch);
                        // Cleared so the first batch line is logged even when it repeats the
                        // previous line.
                        lastLogged = null;
                        VelvaRix.LOGGER.info(
                                "[VelvaRix] script: running {}", name);
                    } catch (IOException e) {
                        VelvaRix.LOGGER.warn(
                                "[VelvaRix] script: cannot read {}", next, e);
                    }
                }
                case "touch" -> {
                    try {
                        // Writes an empty file, replacing any existing one.
                        Files.writeString(Path.of(arg.trim()), "");
                    } catch (IOException e) {
                        VelvaRix.LOGGER.warn(
                                "[VelvaRix] script: cannot touch {}",
                                arg, e);
                    }
                }
                case "clickat" -> {
                    // Coordinates are screen coordinates passed straight to the open screen, with
                    // button 0 for press and release.
                    String[] xy = arg.trim().split(" +");
                    if (mc.f_91080_ != null) {
                        double x = Double.parseDouble(xy[0]);
                        double y = Double.parseDouble(xy[1]);
                        // The release is sent only if the press left a screen open.
                        mc.f_91080_.m_6375_(x, y, 0);
                        if (mc.f_91080_ != null) {
                            mc.f_91080_.m_6348_(x, y, 0);
                        }
                    }
                }
                case "screenkey" -> {
                    // press and release a key code on the open screen, the
                    // way a real key reaches it
                    if (mc.f_91080_ != null) {
                        // The number is a raw key code given with no scan code or modifiers; the
                        // release goes only to a screen still open after the press.
                        int code = Integer.parseInt(arg.trim());
                        mc.f_91080_.m_7933_(code, 0, 0);
                        if (mc.f_91080_ != null) {
                            mc.f_91080_.m_7920_(code, 0, 0);
                        }
                    }
                }
                case "esc" -> {
                    if (mc.f_91080_ != null) {
                        // Asks the screen to close the way its escape handling does, instead of
                        // just replacing it.
                        mc.f_91080_.m_7379_();
                    }
                }
                case "faceblock" -> {
                    String[] fb = arg.trim().split("\\s+");
                    // Aims at the centre of the given block from the player's eye height, with the
                    // same angle rules as facePlayer.
                    double dx = Double.parseDouble(fb[0]) + 0.5 - mc.f_91074_.m_20185_();
                    double dy = Double.parseDouble(fb[1]) + 0.5 - mc.f_91074_.m_20188_();
                    double dz = Double.parseDouble(fb[2]) + 0.5 - mc.f_91074_.m_20189_();
                    mc.f_91074_.m_146922_((float) (Math.atan2(dz, dx) * 180.0 / Math.PI) - 90.0F);
                    mc.f_91074_.m_146926_((float) (-Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)) * 180.0 / Math.PI));
                }
                case "lookblock" -> {
                    // Casts up to 32 blocks from the eyes with fluids counted as hits, so a water
                    // surface is reported and not the bed below it.
                    HitResult hit = mc.f_91074_.m_19907_(32.0D, 1.0F, true);
                    if (hit instanceof BlockHitResult bh) {
                        BlockPos b = bh.m_82425_();
                        StringBuilder col = new StringBuilder();
                        // Logs the column from two below to three above the hit block, marking
                        // each entry that carries fluid.
                        for (int dy = -2; dy <= 3; dy++) {
                            BlockState st = mc.f_91073_.m_8055_(b.m_6630_(dy));
                            col.append(" ").append(dy).append(":").append(ForgeRegistries.BLOCKS.getKey(st.m_60734_()).m_135815_()).append(st.m_60819_().m_76178_() ? "" : "(fluid)");
                        }
                        VelvaRix.LOGGER.info("[VelvaRix] script: looking at {} {}", b, col);
                    } else {
                        VelvaRix.LOGGER.info("[VelvaRix] script: looking at nothing");
                    }
                }
                case "autofish" -> {
                    // for `arg` ticks, react to the fishing HUD on every tick
                    // (see the driver above)
                    autoFish = Integer.parseInt(arg.trim());
                }

                case "cam" -> FilmCam.command(arg);
                case "rec" -> {
                    // start a live recording: name, then optional number and
                    // count arguments
                    String[] r = arg.trim().split(" +");
                    // The name is required; the second value defaults to 30.0 and the third to 0.
                    CinemaRecorder.startLive(
                            r[0],
                            r.length > 1 ? Double.parseDouble(r[1]) : 30.0,
                            r.length > 2 ? Integer.parseInt(r[2]) : 0);
                }
                case "recstop" -> CinemaRecorder
                        .stopLive();
                case "skin" -> {
                    // apply a local skin file to the player
                    try {
                        // Reads the whole file; a missing or unreadable file only logs a warning.
                        byte[] png = Files.readAllBytes(Path.of(arg.trim()));
                        ClientSkins.local(
                                mc.f_91074_.m_20148_(), png);
                    } catch (IOException e) {
                        VelvaRix.LOGGER
                                .warn("[VelvaRix] script: no skin file {}", arg);
                    }
                }


                case "waitphase" -> {
                    // hold the script until the fishing HUD shows the named
                    // phase ("none" when no session is shown)
                    String[] r = arg.trim().split(" +");
                    // The phase name is compared ignoring case, so waitphase bite matches BITE.
                    FishingSession.Phase ph = FishingHudState.isActive()
                            ? FishingHudState.phase() : null;
                    String now = ph == null ? "none" : ph.name();
                    if (!now.equalsIgnoreCase(r[0])) {
                        if (waitBudget < 0) {
                            // the budget is filled once per wait (default
                            // 1200 ticks), so a missed phase ends in a
                            // warning instead of holding the script forever
                            waitBudget = r.length > 1
                                    ? Integer.parseInt(r[1]) : 1200;
                        }
                        // Example with a budget of 100: a hundred further ticks retry the line,
                        // then the next try logs the timeout and moves on.
                        if (waitBudget-- > 0) {
                            at--;
                            return;
                        }
                        VelvaRix.LOGGER.warn(
                                "[VelvaRix] script: waitphase {} timed out at {}",
                                r[0], now);
                    }
                    // Reset after a match or a timeout, so the next waitphase gets a full budget.
                    waitBudget = -1;
                }
                case "cast" -> {
                    // hold use for press + after ticks and click attack once
                    // press ticks have passed. args: [press] [after]
                    String[] r = arg.trim().isEmpty() ? new String[0]
                            : arg.trim().split(" +");
                    // Defaults are 16 ticks of press and 17 after, so use is held for 33 ticks.
                    int press = r.length > 0 ? Integer.parseInt(r[0]) : 16;
                    int after = r.length > 1 ? Integer.parseInt(r[1]) : 17;
                    holdUse = press + after;
                    // The attack click falls inside the held use: with the defaults it comes on
                    // the sixteenth tick while use still has 17 ticks to run.
                    castLockIn = press;
                }
                case "useblock" -> {
                    // use the block at x y z through the normal block-use
                    // path, from where the player stands
                    String[] r = arg.trim().split(" +");
                    // The hit is built at the block's centre against its top face, so the use acts
                    // as if the top was clicked.
                    BlockPos b = new BlockPos(
                            Integer.parseInt(r[0]), Integer.parseInt(r[1]),
                            Integer.parseInt(r[2]));
                    BlockHitResult hit =
                            new BlockHitResult(
                                    Vec3.m_82512_(b),
                                    Direction.UP, b, false);
                    // Goes through the client's normal block-use path, followed by the main-hand
                    // swing.
                    mc.f_91072_.m_233732_(mc.f_91074_,
                            InteractionHand.MAIN_HAND, hit);
                    mc.f_91074_.m_6674_(InteractionHand.MAIN_HAND);
                }
                case "hud" -> {
                    // "hud 0" hides the GUI the way F1 does; anything else
                    // shows it again
                    mc.f_91066_.f_92062_ = arg.trim().equals("0");
                    // Keeps the static flag in step with the option just written.
                    cleanHud = mc.f_91066_.f_92062_;
                }
                case "turn" -> {
                    // turn by yaw and pitch spread evenly over [ticks] ticks
                    String[] r = arg.trim().split(" +");
                    // At least one tick, so a zero or negative count still turns in a single tick
                    // without dividing by zero. For example, turn 90 0 30 adds 3 degrees of yaw
                    // per tick.
                    turnLeft = Math.max(1, Integer.parseInt(r[2]));
                    turnYaw = Float.parseFloat(r[0]) / turnLeft;
                    turnPitch = Float.parseFloat(r[1]) / turnLeft;
                }
                case "glide" -> {
                    // move the player by x y z along a straight line over
                    // [ticks] ticks
                    String[] r = arg.trim().split(" +");
                    // Same guard as turn: glide 3 0 0 30 moves 0.1 blocks along X each tick for 30
                    // ticks.
                    glideLeft = Math.max(1, Integer.parseInt(r[3]));
                    glideX = Double.parseDouble(r[0]) / glideLeft;
                    glideY = Double.parseDouble(r[1]) / glideLeft;
                    glideZ = Double.parseDouble(r[2]) / glideLeft;
                }
                // Writes the field-of-view option value as given.
                case "fov" -> mc.f_91066_.m_231837_().m_231514_(Integer.parseInt(arg.trim()));
                case "pos" -> VelvaRix.LOGGER.info(
                        "[VelvaRix] script: at {} {} {} yaw {} pitch {}",
                        String.format(Locale.ROOT, "%.2f", mc.f_91074_.m_20185_()),
                        String.format(Locale.ROOT, "%.2f", mc.f_91074_.m_20186_()),
                        String.format(Locale.ROOT, "%.2f", mc.f_91074_.m_20189_()),
                        String.format(Locale.ROOT, "%.1f", mc.f_91074_.m_146908_()),
                        String.format(Locale.ROOT, "%.1f", mc.f_91074_.m_146909_()));
                case "useship" -> {
                    // right-click the nearest ship the way a player does.
                    // When it is more than four blocks off, teleport next to
                    // it instead; a second useship then uses it.
                    ShipEntity best = null;
                    // Searches the player's box grown by 128 blocks and keeps the nearest ship by
                    // squared distance.
                    for (ShipEntity e
                            : mc.f_91073_.m_45976_(
                                    ShipEntity.class,
                                    mc.f_91074_.m_20191_().m_82400_(128.0))) {
                        if (best == null || e.m_20280_(mc.f_91074_)
                                < best.m_20280_(mc.f_91074_)) {
                            best = e;
                        }
                    }
                    if (best == null) {
                        VelvaRix.LOGGER.warn(
                                "[VelvaRix] script: no ship within 128 blocks");
                        break;
                    }
                    // Squared distance, so 16 means four blocks.
                    if (best.m_20280_(mc.f_91074_) > 16.0) {
                        // Only a tp command is sent; the local position is not set here.
                        mc.f_91074_.f_108617_.m_246623_(
                                String.format(Locale.ROOT,
                                        "tp @s %.2f %.2f %.2f",
                                        best.m_20185_() + 2.5, best.m_20186_() + 1.2,
                                        best.m_20189_()));
                        VelvaRix.LOGGER
                                .info("[VelvaRix] script: stepped up to the ship at {}",
                                        best.m_20183_());
                        // The break ends only this switch case, so the following lines still run
                        // this tick.
                        break;
                    }
                    // Used with the main hand through the normal entity-interaction path.
                    mc.f_91072_.m_105226_(mc.f_91074_, best, InteractionHand.MAIN_HAND);
                    VelvaRix.LOGGER.info("[VelvaRix] script: used the ship at {}",
                            best.m_20183_());
                }
                case "gocourse" -> goCourse(mc);
                case "gowater" -> goWater(mc);
                case "face" -> face(mc, arg.trim(), false);
                case "goto" -> face(mc, arg.trim(), true);
                case "openscreen" -> {
                    // A null result means the name is unknown and only a warning is logged.
                    Screen built =
                            ClientUiAudit.screenNamed(arg.trim());
                    if (built != null) {
                        mc.m_91152_(built);
                    } else {
                        VelvaRix.LOGGER.warn(
                                "[VelvaRix] script: no screen {}", arg);
                    }
                }
                case "skipfilm" -> {
                    // An open video screen is closed; otherwise the skip goes to the cinema.
                    if (VideoScreen.active()) {
                        mc.m_91152_(null);
                    } else {
                        Cinema.skip();
                    }
                }
                case "guiscale" -> {
                    // set the GUI scale option, then resize the display so
                    // the screens reflow at the new scale
                    mc.f_91066_.m_231928_().m_231514_(Integer.parseInt(arg.trim()));
                    // Resizing the display makes open screens lay out again at the new scale.
                    mc.m_5741_();
                }
                case "size" -> {
                    // resize the game window: a width x height pair
                    String[] wh = arg.trim().split("x");
                    // The argument is width x height, e.g. 1280x720, applied to the game window
                    // directly.
                    GLFW.glfwSetWindowSize(
                            mc.m_91268_().m_85439_(),
                            Integer.parseInt(wh[0]), Integer.parseInt(wh[1]));
                }
                // The note is logged with the open screen, the course state and the onboarding
                // stage, for matching log lines to script steps.
                case "say" -> VelvaRix.LOGGER.info("[VelvaRix] script note: {} | screen={}", arg,
                        (mc.f_91080_ == null ? "none" : mc.f_91080_.getClass().getSimpleName())
                        + " | course " + CourseTarget.debug()
                        + " | onboarding " + Onboarding.stageId());
                case "quit" -> {
                    // Returns so no further line runs while the client shuts down.
                    mc.m_91395_();
                    return;
                }
                // An unknown word only logs a warning, and the next line runs in the same tick.
                default -> VelvaRix.LOGGER.warn("[VelvaRix] script: unknown line {}", line);
            }
        }
    }
}
