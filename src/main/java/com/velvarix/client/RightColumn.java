package com.velvarix.client;

import com.velvarix.VelvaRixConfig;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The run of vertical space down the right edge of the screen.
 *
 * <p>HUD elements ask this class for the next free row so they stack instead of overlapping.
 */
@OnlyIn(Dist.CLIENT)
public final class RightColumn {

  /** Distance from the top edge, and between one item and the next. */
  public static final int MARGIN = 6;
  public static final int GAP = 4;

  /** How tall one of Minecraft's own toasts draws. */
  private static final int TOAST_H = 32;
  /** How many of the manager's visible toast slots are counted. */
  private static final int TOAST_MAX = 5;

  private static int cursor;
  private static Field visibleField;
  private static boolean lookedForField;

  private RightColumn() {}

  /** Start of a frame, below vanilla's toasts unless the config hides them. */
  public static void begin(float scale) {
    // Toast height is in screen pixels, divided by the HUD scale to get column units; with 2
    // toasts at scale 2, 64 / 2 = 32, so cursor starts at 38.
    cursor = MARGIN + (VelvaRixConfig.hideVanillaToasts() ? 0 : Math.round(toastHeight() / scale));
  }

  /** Claim {@code h} pixels from the top. Returns the y this item should draw at. */
  public static int reserve(int h) {
    // A zero or negative height claims nothing and adds no gap.
    if (h <= 0) return cursor;
    int y = cursor;
    // The gap is added after every claim, so bottom() sits GAP below the last item.
    cursor += h + GAP;
    return y;
  }

  public static int bottom() {
    return cursor;
  }

  /**
   * How far down Minecraft's own toasts reach, read by reflection from the toast manager's array or
   * list of visible toast slots. Returns 0 when the field can't be found or read.
   */
  private static int toastHeight() {
    Minecraft mc = Minecraft.m_91087_();
    if (mc.m_91300_() == null) return 0;
    if (!lookedForField) {
      // Set before the search, so a failed lookup is not repeated each frame.
      lookedForField = true;
      // Looked up once: the first field holding an array or list of toast instances.
      for (Field field : mc.m_91300_().getClass().getDeclaredFields()) {
        if ((field.getType().isArray()
                && field.getType().getComponentType().getName().contains("ToastInstance"))
            || (List.class.isAssignableFrom(field.getType())
                && field.getGenericType().getTypeName().contains("ToastInstance"))) {
          field.setAccessible(true);
          visibleField = field;
          break;
        }
      }
    }
    if (visibleField == null) return 0;
    try {
      Object array = visibleField.get(mc.m_91300_());
      if (array == null) return 0;
      if (array instanceof List) array = ((List<?>) array).toArray();
      int count = 0, length = Array.getLength(array);
      // Only the first TOAST_MAX slots are counted, capping the offset at 160 pixels.
      for (int i = 0; i < Math.min(length, TOAST_MAX); i++) {
        if (Array.get(array, i) != null) count++;
      }
      return count * TOAST_H;
    } catch (Throwable ignored) {
      return 0;
    }
  }
}
