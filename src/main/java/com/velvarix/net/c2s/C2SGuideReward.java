package com.velvarix.net.c2s;

import com.velvarix.Units;
import com.velvarix.capability.FCCapabilities;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.net.s2c.S2CSuccess;
import com.velvarix.progression.Course;
import com.velvarix.social.Companies;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Commits the client's one-time guide rewards. The client reports only
 * which steps it finished; the server re-verifies every claim against
 * committed capability data ({@link Course#verify}) and pays the step's
 * coins once per step.
 */
public class C2SGuideReward {

    /** Most step ids read from one packet. */
    private static final int MAX = 48;

    private final List<String> steps;

    public C2SGuideReward(List<String> steps) {
        this.steps = steps;
    }

    public C2SGuideReward(FriendlyByteBuf buf) {
        // At most 48 ids are read, even if the sender claims more.
        int n = Math.min(MAX, buf.m_130242_());
        this.steps = new ArrayList<>(n);
        for (int i = 0; i < n; i++) steps.add(buf.m_130136_(32));
    }

    public void encode(FriendlyByteBuf buf) {
        int n = Math.min(MAX, steps.size());
        buf.m_130130_(n);
        for (int i = 0; i < n; i++) buf.m_130072_(steps.get(i), 32);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;
            PlayerProgress progress = FCCapabilities.get(player);

            long total = 0;
            int granted = 0;
            Component last = null;
            for (String id : steps) {
                Course step = Course.byId(id);
                // Unknown ids and already-rewarded steps are skipped. Repeats in one packet are
                // also caught by claimGuideReward below.
                if (step == null || progress.guideRewarded(step.id())) continue;
                // A step that verifies false pays nothing; for the clan
                // step, membership in a company decides.
                Boolean done = step.verify(player, progress);
                if (step == Course.CLAN)
                    done = Companies.get(player.f_8924_).of(player) != null;
                // Only an explicit FALSE blocks a step. A null result from verify counts as done.
                if (Boolean.FALSE.equals(done)) continue;
                // The claim comes before the coins, so a step that is already claimed pays
                // nothing.
                if (!progress.claimGuideReward(step.id())) continue;
                progress.addBonusCoins(step.coins);
                total += step.coins;
                granted++;
                last = Component.m_237115_("tutorial.velvarix." + step.id());
            }
            // When nothing is paid, there is no sync and no message.
            if (granted == 0) return;

            FCCapabilities.sync(player, progress);
            // For example, steps paying 50 and 100 give "reward_many" with 2, and a total line of
            // 150.
            S2CSuccess.done(player, Component.m_237110_(granted == 1
                            ? "tutorial.velvarix.reward_one" : "tutorial.velvarix.reward_many",
                            granted),
                    // The detail line names the step only when exactly one
                    // was paid; otherwise it shows the total.
                    granted == 1 && last != null
                            ? Component.m_237110_("tutorial.velvarix.reward_detail",
                                    last, Units.grouped(total))
                            : Component.m_237110_("tutorial.velvarix.reward_total",
                                    Units.grouped(total)));
        });
        ctx.get().setPacketHandled(true);
    }
}
