/*
 * Keeps one persistent record per ISO week in Moscow time: offer scores each catch as its weight
 * over the species' maximum and keeps it only when that beats the current score. rollover runs
 * before each offer and on a periodic tick; when the stored week code differs from the current
 * one, it grants premium fishers to the closed week's holder, announces it and clears the record.
 * The week code is year times 100 plus ISO week, the same as in the tournament.
 */
package com.velvarix.progression;

import com.velvarix.FCConfig;
import com.velvarix.VelvaRix;
import com.velvarix.Units;
import com.velvarix.economy.Premium;
import com.velvarix.fish.FishGrade;
import com.velvarix.fish.FishSpecies;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.IsoFields;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Weekly record: the best catch of the current ISO week (Moscow time),
 * scored as its weight relative to the species' maximum weight. When the
 * week changes, the holder of the closed week is granted premium fishers
 * and the record starts over.
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class WeeklyRecord extends SavedData {

    private static final String NAME = "velvarix_weekly_record";
    private static final ZoneId MOSCOW = ZoneId.of("Europe/Moscow");

    /**
     * Week code the record belongs to; 0 on fresh data, which rollover treats as nothing to pay
     * out.
     */
    private int week;
    /**
     * Null until someone sets a record in the current week.
     */
    @javax.annotation.Nullable
    private UUID holder;
    private String holderName = "";
    private String species = "";
    /**
     * Weight in kg of the record catch.
     */
    private float weight;
    /** Catch weight relative to the species' maximum weight. */
    private float score;

    public static WeeklyRecord get(MinecraftServer server) {
        return server.m_129783_().m_8895_()
                .m_164861_(WeeklyRecord::load, WeeklyRecord::new, NAME);
    }

    /**
     * Holder is read only when its key exists, so a record saved without a holder loads as null.
     */
    public static WeeklyRecord load(CompoundTag tag) {
        WeeklyRecord r = new WeeklyRecord();
        r.week = tag.m_128451_("Week");
        if (tag.m_128403_("Holder")) {
            r.holder = tag.m_128342_("Holder");
        }
        r.holderName = tag.m_128461_("HolderName");
        r.species = tag.m_128461_("Species");
        r.weight = tag.m_128457_("Weight");
        r.score = tag.m_128457_("Score");
        return r;
    }

    /**
     * Holder is written only when set, matching the existence check in load.
     */
    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128405_("Week", week);
        if (holder != null) {
            tag.m_128362_("Holder", holder);
        }
        tag.m_128359_("HolderName", holderName);
        tag.m_128359_("Species", species);
        tag.m_128350_("Weight", weight);
        tag.m_128350_("Score", score);
        return tag;
    }

    private static int weekNow() {
        ZonedDateTime now = ZonedDateTime.now(MOSCOW);
        return now.get(IsoFields.WEEK_BASED_YEAR) * 100
                + now.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR);
    }

    /** Takes the record if the catch scores higher than the current one. */
    public static void offer(ServerPlayer player, FishSpecies fish, float kg, FishGrade grade) {
        // A species without a positive maximum weight can't be scored, so the catch is skipped
        // instead of dividing by it.
        if (player.f_8924_ == null || fish.maxWeight() <= 0f) {
            return;
        }
        WeeklyRecord r = get(player.f_8924_);
        // Rollover runs first, so a catch in a new week pays out the closed week and then competes
        // against an empty record.
        r.rollover(player.f_8924_);
        // For example, 6 kg of a species with an 8 kg maximum scores 0.75, which the broadcast
        // shows as 75.
        float value = kg / fish.maxWeight();
        // only a strictly better score takes the record
        if (value <= r.score) {
            return;
        }
        // Read before holder is overwritten, so it tells whether another player held the record.
        boolean wasOther = r.holder != null && !r.holder.equals(player.m_20148_());
        r.holder = player.m_20148_();
        r.holderName = player.m_36316_().getName();
        r.species = fish.nameKey();
        r.weight = kg;
        r.score = value;
        r.m_77762_();
        // only trophy-grade catches are announced to everyone
        if (!grade.trophy()) {
            return;
        }
        Component line = Component.m_237110_("grade.velvarix.week_new", new Object[]{
                Component.m_237113_(r.holderName).m_130940_(ChatFormatting.WHITE),
                Component.m_237115_(fish.nameKey()).m_130948_(fish.rarity().color()),
                Units.kg(kg, 2).m_6881_().m_130940_(ChatFormatting.GOLD),
                Math.round(value * 100)}).m_130938_(s -> s.m_178520_(0xBFD4C9));
        for (ServerPlayer other : player.f_8924_.m_6846_().m_11314_()) {
            other.m_213846_(line);
        }
        // Personal notice for taking the record from another player; like the broadcast, it is
        // sent only for trophy-grade catches, because non-trophy catches return above.
        if (wasOther) {
            player.m_5661_(Component.m_237115_("grade.velvarix.week_yours")
                    .m_130940_(ChatFormatting.GOLD), true);
        }
    }

    /**
     * Does nothing while the stored week is current. Otherwise it grants the closed week's holder
     * by UUID with the week code as a string, tells the players online, and resets every field for
     * the new week, even when nobody held the record.
     */
    private void rollover(MinecraftServer server) {
        int now = weekNow();
        if (week == now) {
            return;
        }
        if (week != 0 && holder != null) {
            // Number of premium fishers paid to the holder, taken from the config.
            int fishers = FCConfig.COMMON.weeklyRecordFishers.get();
            Premium.grant(holder, fishers, "weekly_record", Integer.toString(week));
            Component line = Component.m_237110_("grade.velvarix.week_won", new Object[]{
                    Component.m_237113_(holderName).m_130940_(ChatFormatting.WHITE),
                    Component.m_237115_(species), Units.kg(weight, 2),
                    Units.price(fishers, true)}).m_130940_(ChatFormatting.GOLD);
            for (ServerPlayer other : server.m_6846_().m_11314_()) {
                other.m_213846_(line);
            }
            VelvaRix.LOGGER.info("[VelvaRix] weekly record {}: {} ({} {} kg) gets {} fishers",
                    week, holderName, species, weight, fishers);
        }
        week = now;
        holder = null;
        holderName = "";
        species = "";
        weight = 0f;
        score = 0f;
        m_77762_();
    }

    /** Checks for a week change every 1200 ticks, so rollover does not wait for a catch. */
    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Tick counts that leave remainder 7 after division by 1200 are never multiples of 20, so
        // this check never shares a tick with the tournament's polling.
        if (server != null && server.m_129921_() % 1200 == 7) {
            get(server).rollover(server);
        }
    }

    /**
     * Empty after a rollover until someone sets a record in the new week.
     */
    public String holderName() {
        return holderName;
    }
}
