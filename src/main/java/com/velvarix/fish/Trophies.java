/*
 * Grades each landed catch with FishGrade and records it in the player's progress. Trophy grades
 * then raise a stat counter, send a styled chat line to each player the server lists, and play a
 * sound for rare trophies. Both the trophy and non-trophy paths end by offering the catch to the
 * weekly record, which takes only counted grades.
 */
package com.velvarix.fish;

import com.velvarix.Units;
import com.velvarix.capability.FCCapabilities;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.progression.WeeklyRecord;
import com.velvarix.server.db.Stats;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/** Grades landed catches and announces trophies. */
public final class Trophies {
    private Trophies() {}

    public static FishGrade onCatch(ServerPlayer player, FishSpecies species, float weight, int value, Component tackle, Component water) {
        final FishGrade grade = FishGrade.of(species, weight);
        final PlayerProgress progress = FCCapabilities.get(player);
        progress.recordGrade(species.id(), value, grade); // recorded for every catch
        // Non-trophy catches return early, so they call week here too; otherwise they would never
        // reach the weekly record.
        if (!grade.trophy()) { week(player, species, weight, grade); return grade; }

        Stats.increment(player, grade == FishGrade.RARE_TROPHY ? Stats.Key.RARE_TROPHIES : Stats.Key.TROPHIES);
        final Component fish = Component.m_237115_(species.nameKey()).m_130948_(species.rarity().color());
        // The line is a grade label coloured from grade.colour() masked to its low 24 bits (the
        // RGB part), then the player name in white, the fish in its rarity style and the weight in
        // kilograms to two decimals in gold.
        Component line = Component.m_237119_()
                .m_7220_(Component.m_237115_(grade == FishGrade.RARE_TROPHY ? "grade.velvarix.chat_rare": "grade.velvarix.chat_trophy")
                .m_130938_(s -> s.m_178520_(grade.colour() & 0xFFFFFF)))
                .m_7220_(Component.m_237113_(" "))
                .m_7220_(Component.m_237110_("grade.velvarix.chat_line",
                        Component.m_237113_(player.m_36316_().getName()).m_130940_(ChatFormatting.WHITE),
                        fish, Units.kg(weight, 2).m_6881_().m_130940_(ChatFormatting.GOLD))
                .m_130938_(s -> s.m_178520_(0xBFD4C9)));
        // The tackle clause is added only when tackle is non-null; the water clause below follows
        // the same rule.
        if (tackle != null) line = line.m_6881_().m_7220_(Component.m_237110_("grade.velvarix.chat_tackle", tackle)
                .m_130938_(s -> s.m_178520_(0x8FA6BC)));
        if (water != null) line = line.m_6881_().m_7220_(Component.m_237110_("grade.velvarix.chat_where", water)
                .m_130938_(s -> s.m_178520_(0x8FA6BC)));

        final Component message = line;
        for (ServerPlayer other : player.f_8924_.m_6846_().m_11314_()) other.m_213846_(message);
        // Only a rare trophy plays the sound, and it is played through the catching player.
        if (grade == FishGrade.RARE_TROPHY)
            player.m_6330_(SoundEvents.f_12496_, SoundSource.PLAYERS, 0.8f, 1.0f);
        week(player, species, weight, grade);
        return grade;
    }

    /** Offers counted grades to the weekly record. */
    private static void week(ServerPlayer player, FishSpecies species, float weight, FishGrade grade) {
        if (grade.counted()) WeeklyRecord.offer(player, species, weight, grade);
    }
}
