package com.velvarix.client;

import com.velvarix.VelvaRix;

import java.lang.reflect.Field;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.ModList;

/**
 * Leaves ItemPhysic on dropped-item physics and turns off its throwing and pickup features.
 * If ItemPhysic is absent or its internals move, it gives up quietly and the rest of the client carries on.
 */
@OnlyIn(Dist.CLIENT)
public final class ItemPhysicTweak {
    private static final String MOD = "team.creative.itemphysic.ItemPhysic";

    private record Switch(String section, String option, boolean wanted) {}

    /** The options to force; everything else in ItemPhysic's config is left alone. */
    private static final Switch[] SWITCHES = {
            new Switch("throwConfig", "enabled", false),        // charged throwing
            new Switch("pickup", "customPickup", false),        // custom pickup
            new Switch("rendering", "showPickupTooltip", false),// pickup tooltip
            new Switch("rendering", "disableThrowHUD", true)};  // throw charge HUD

    private static Field configField;
    /**
     * A row stays null when its section or option is not found, so one missing option does not
     * block the others.
     */
    private static Field[][] fields; // per switch: {section field, option field}, null if absent
    private static boolean looked;
    /**
     * Set when the mod is absent or any reflective step fails, and apply becomes a no-op from then
     * on.
     */
    private static boolean missing;
    /**
     * The info line is logged once per session, however often options are reset.
     */
    private static boolean told;

    private ItemPhysicTweak() {}

    /** Sets every switch not already at its wanted value; cheap to call repeatedly. */
    public static void apply() {
        if (missing) return;
        if (!looked) {
            looked = true;
            if (!ModList.get().isLoaded("itemphysic")) {
                missing = true; // absence is not an error
                return;
            }
            // A failed lookup has already set missing, so returning here ends all later attempts.
            if (!look()) return;
        }
        try {
            Object config = configField.get(null);
            // CONFIG can still be null after lookup, since apply reads it again on every call.
            if (config == null) return; // config not loaded yet: try again next call
            boolean changed = false;
            for (int i = 0; i < SWITCHES.length; i++) {
                Field[] f = fields[i];
                if (f == null) continue; // option not found in this version: skip, the rest still apply
                Object section = f[0].get(config);
                // A value is written only when it differs, so repeated calls leave the config
                // untouched and log nothing.
                if (section != null && f[1].getBoolean(section) != SWITCHES[i].wanted()) {
                    f[1].setBoolean(section, SWITCHES[i].wanted());
                    changed = true;
                }
            }
            if (changed && !told) {
                told = true;
                VelvaRix.LOGGER.info("[VelvaRix] ItemPhysic trimmed to dropped-item physics: charged "
                        + "throwing, custom pickup and its tooltip are off");
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            missing = true; // stop trying after a failure, carry on
            VelvaRix.LOGGER.warn("[VelvaRix] could not adjust ItemPhysic: {}", e.toString());
        }
    }

    private static boolean look() {
        try {
            configField = Class.forName(MOD).getField("CONFIG");
            Object config = configField.get(null);
            // A null CONFIG at lookup ends up in the catch below and disables the tweak for the
            // session.
            if (config == null) throw new IllegalStateException("ItemPhysic.CONFIG is null");
            fields = new Field[SWITCHES.length][];
            for (int i = 0; i < SWITCHES.length; i++) {
                try {
                    Field section = config.getClass().getField(SWITCHES[i].section());
                    Object value = section.get(config);
                    // A null section leaves that switch skipped for the whole session, even if the
                    // section loads later.
                    if (value == null) continue;
                    // The option is looked up on the section's runtime class, so only public
                    // fields are found.
                    fields[i] = new Field[] {section, value.getClass().getField(SWITCHES[i].option())};
                } catch (ReflectiveOperationException e) {
                    VelvaRix.LOGGER.info("[VelvaRix] ItemPhysic has no {}.{} in this version",
                            SWITCHES[i].section(), SWITCHES[i].option());
                }
            }
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            missing = true;
            VelvaRix.LOGGER.warn("[VelvaRix] could not reach the ItemPhysic settings: {}", e.toString());
            return false;
        }
    }
}
