/*
 * Holds the server-wide campaign state (current stage, progress count and a completion flag) as
 * world-saved data, fetched or created through get. Callers report work through record, which
 * ignores any goal other than the current stage's, announces each crossed tenth of the target and
 * calls advance once the target is met. advance either opens the next stage with progress reset to
 * zero or, after the last stage, sets the completion flag and pins progress. load and m_7176_
 * round-trip the stage by its id string.
 */
package com.velvarix.saga;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The server-wide campaign: a chain of shared stages, each with a goal and a target,
 * whose progress is saved with the world.
 */
public class Campaign extends SavedData {

    private static final String NAME = "velvarix_campaign";

    /**
     * A new world starts at LANDFALL, and load replaces this only when the saved id matches a
     * stage.
     */
    private CampaignStage stage = CampaignStage.LANDFALL;
    private long progress;
    private boolean complete;

    public static Campaign get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(Campaign::load, Campaign::new, NAME);
    }

    public CampaignStage stage() { return stage; }

    /**
     * Clamped so that a loaded count above the target never reads past it.
     */
    public long progress() { return Math.min(progress, stage.target()); }

    public long target() { return stage.target(); }

    public boolean complete() { return complete; }

    /** Stage progress as a 0-1 fraction. */
    public float fraction() {
        if (complete) return 1f;
        // Math.max(1, ...) keeps a zero target from dividing by zero, and the clamp holds the
        // result between 0 and 1.
        return Mth.m_14036_((float) progress / Math.max(1, stage.target()), 0f, 1f);
    }

    /** The current stage's value bonus, or the last stage's once complete. */
    public float valueBonus() { return complete ? CampaignStage.TIDEFALL.valueBonus() : stage.valueBonus(); }

    /** The current stage's luck bonus, or the last stage's once complete. */
    public float luckBonus() { return complete ? CampaignStage.TIDEFALL.luckBonus() : stage.luckBonus(); }

    /**
     * Credits {@code amount} of the current stage's goal to the campaign, announcing ten-
     * percent marks and moving to the next stage when the target is met.
     */
    public void record(MinecraftServer server, CampaignStage.Goal goal, long amount) {
        // Credits for another goal, non-positive amounts and anything after completion are
        // dropped, so progress only ever grows.
        if (complete || amount <= 0 || goal != stage.goal()) return;
        long before = progress;
        progress += amount;
        m_77762_();
        // The progress mark is announced before any advance, so it names the stage that earned it.
        if (crossedTenth(before, progress)) announceProgress(server);
        // Any amount beyond the target is not carried over, because advance resets progress to
        // zero.
        if (progress < stage.target()) return;
        advance(server);
    }

    private boolean crossedTenth(long before, long after) {
        long target = Math.max(1, stage.target());
        // Integer division buckets progress into tenths. With a target of 400, going from 35 to 45
        // gives buckets 0 and 1, so the 10% mark is announced. A jump across several tenths still
        // announces only once.
        return before * 10 / target != after * 10 / target;
    }

    /** Stage cleared: fanfares and a fresh target, or the end of the campaign. */
    private void advance(MinecraftServer server) {
        CampaignStage finished = stage;
        CampaignStage next = stage.next();
        // next() is null only after TIDEFALL. Progress is pinned to the target so progress() and
        // fraction() read as full.
        if (next == null) {
            complete = true;
            progress = stage.target();
            m_77762_();
            broadcast(server, Component.m_237115_("campaign.velvarix.finished").m_130940_(ChatFormatting.GOLD));
            fanfare(server, 1f);
            return;
        }
        stage = next;
        progress = 0;
        m_77762_();
        broadcast(server, Component.m_237110_("campaign.velvarix.stage_cleared",
                Component.m_237115_(finished.titleKey()).m_130940_(ChatFormatting.WHITE))
                .m_130940_(ChatFormatting.GOLD));
        broadcast(server, Component.m_237110_("campaign.velvarix.stage_opened",
                Component.m_237115_(next.titleKey()).m_130940_(ChatFormatting.WHITE))
                .m_130940_(ChatFormatting.AQUA));
        broadcast(server, Component.m_237115_(next.briefKey()).m_130940_(ChatFormatting.GRAY));
        fanfare(server, 0.85f);
    }

    private void announceProgress(MinecraftServer server) {
        broadcast(server, Component.m_237110_("campaign.velvarix.progress",
                Component.m_237115_(stage.titleKey()).m_130940_(ChatFormatting.WHITE),
                Math.round(fraction() * 100f)).m_130940_(ChatFormatting.DARK_AQUA));
    }

    private void fanfare(MinecraftServer server, float pitch) {
        // Plays the sound in each online player's own level, at their own position.
        for (ServerPlayer player : server.m_6846_().m_11314_())
            player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11739_, SoundSource.MASTER, 0.7f, pitch);
    }

    private void broadcast(MinecraftServer server, Component message) {
        server.m_6846_().m_240416_(message, false);
    }

    public static Campaign load(CompoundTag tag) {
        Campaign data = new Campaign();
        String id = tag.m_128461_("Stage");
        // If the saved id matches no stage, the default stage is kept.
        for (CampaignStage value : CampaignStage.values()) if (value.id().equals(id)) data.stage = value;
        data.progress = tag.m_128454_("Progress");
        data.complete = tag.m_128471_("Complete");
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128359_("Stage", stage.id());
        tag.m_128356_("Progress", progress);
        tag.m_128379_("Complete", complete);
        return tag;
    }
}
