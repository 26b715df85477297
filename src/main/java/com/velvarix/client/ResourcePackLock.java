package com.velvarix.client;

import com.velvarix.VelvaRix;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Removes hand-installed resource packs (ids starting with {@code file/}) from the selected pack
 * list, once per session.
 */
@OnlyIn(Dist.CLIENT)
public final class ResourcePackLock {

  private static boolean applied;

  private ResourcePackLock() {}

  /**
   * Drops every {@code file/} pack from the selection and clears the incompatible list. When the
   * {@code VELVARIX_SCRIPT} environment variable is set, {@code file/film-} packs are kept. If
   * nothing is dropped, nothing is saved or reloaded.
   */
  public static void apply() {
    if (applied) return;
    // Set before the null check, so if the client or its options are not ready on the first call,
    // the pass is never retried this session.
    applied = true;
    Minecraft mc = Minecraft.m_91087_();
    if (mc == null || mc.f_91066_ == null) return;

    List<String> keep = new ArrayList<>();
    List<String> dropped = new ArrayList<>();
    for (String id : mc.f_91066_.f_92117_) {
      // The environment variable is only tested for being set; any value, even empty, keeps film-
      // packs.
      if (id.startsWith("file/") && (System.getenv("VELVARIX_SCRIPT") == null || !id.startsWith("file/film-"))) dropped.add(id);
      else keep.add(id);
    }
    if (dropped.isEmpty()) return;

    mc.f_91066_.f_92117_ = keep;
    // The incompatible list is emptied only when something was dropped, since the method returns
    // earlier otherwise.
    mc.f_91066_.f_92118_ = new ArrayList<>();
    // Saved before the reload so the trimmed selection persists.
    mc.f_91066_.m_92169_();
    VelvaRix.LOGGER.info("[VelvaRix] dropped {} resource pack(s) from the selection: {}",
        dropped.size(), dropped);
    // Push the trimmed selection into the pack repository, then reload so the dropped packs are
    // unloaded.
    mc.f_91066_.m_92145_(mc.m_91099_());
    mc.m_91391_();
  }
}
