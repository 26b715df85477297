package com.velvarix.client;

import com.velvarix.capability.PlayerProgress;
import com.velvarix.feed.FeedKind;
import com.velvarix.item.FishingRodItem;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.c2s.C2SGuideReward;
import com.velvarix.net.s2c.S2CCompany;
import com.velvarix.progression.Course;
import com.velvarix.tackle.HookType;
import com.velvarix.tackle.LineType;
import com.velvarix.tackle.Rig;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The client-side guided course: lessons grouped into stages, each stage
 * opening after a pause of played time once the one before is finished.
 * Progress flags and pacing are kept in a guide note through GuideStore,
 * and finished steps are reported to the server to be rewarded.
 */
@OnlyIn(Dist.CLIENT)
public final class Tutorial {
    private Tutorial() {}

    /** One lesson on the course. Title, detail and why come from the lang file. */
    public enum Step {
        /**
         * The rod lookup returns the empty stack when no rod is in hand or hotbar, so this step
         * stays open until one is found.
         */
        ROD(Course.ROD, p -> !rod(p).m_41619_()),
        /**
         * Null checks mean the course verifies the step against the synced progress instead.
         */
        HOME(Course.HOME, null),
        CAST(Course.CAST, p -> flag(Flag.FIRST_CAST)),
        CATCH(Course.CATCH, null),
        SELL(Course.SELL, null),
        TEN_FISH(Course.TEN_FISH, null),
        REPAIR(Course.REPAIR, null),
        SAIL(Course.SAIL, null),
        BENCH(Course.BENCH, p -> flag(Flag.RIG_OPENED)),
        LINE(Course.LINE, p -> Rig.line(rod(p)) != LineType.NONE),
        HOOK(Course.HOOK, p -> Rig.hook(rod(p)) != HookType.NONE),
        BAIT(Course.BAIT, p -> Rig.hasBait(rod(p))),
        JOURNAL(Course.JOURNAL, p -> flag(Flag.JOURNAL_OPENED)),
        SPECIES(Course.SPECIES, null),
        QUEST(Course.QUEST, null),
        SHOP(Course.SHOP, p -> flag(Flag.SHOP_USED)),
        DAILY(Course.DAILY, null),
        BATTLEPASS(Course.BATTLEPASS, p -> flag(Flag.PASS_OPENED)),
        CHARACTER(Course.CHARACTER, p -> flag(Flag.CHARACTER_OPENED)),
        STORAGE(Course.STORAGE, p -> flag(Flag.STORAGE_OPENED)),
        AUCTION(Course.AUCTION, p -> flag(Flag.AUCTION_OPENED)),
        EXPLORE(Course.EXPLORE, null),
        MAP(Course.MAP, p -> flag(Flag.MAP_OPENED)),
        SHIP_UPGRADE(Course.SHIP_UPGRADE, null),
        ISLAND_UPGRADE(Course.ISLAND_UPGRADE, null),
        OPEN_SEA(Course.OPEN_SEA, null),
        SKILL(Course.SKILL, p -> ClientSkills.get().spent() > 0),
        SCROLL(Course.SCROLL, p -> !ClientSkills.get().talents.isEmpty()),
        TRAP(Course.TRAP, p -> flag(Flag.TRAP_HAULED)),
        ROD_UPGRADE(Course.ROD_UPGRADE, null),
        ALTAR(Course.ALTAR, null),
        GEAR(Course.GEAR, null),
        STORY(Course.STORY, p -> flag(Flag.STORY_OPENED)),
        FIGHT(Course.FIGHT, null),
        HARBOUR(Course.HARBOUR, null),
        EXPLORE_ALL(Course.EXPLORE_ALL, null),
        /**
         * Done once the synced company info reports the player enrolled; no info yet counts as not
         * done.
         */
        CLAN(Course.CLAN, p -> {
            S2CCompany info = ClientCompany.get();
            return info != null && info.enrolled;
        }),

        FISHPASS(Course.FISHPASS, p -> flag(Flag.FISHPASS_OPENED));

        public final Course course;
        private final Predicate<LocalPlayer> done;

        Step(Course course, Predicate<LocalPlayer> done) {
            this.course = course;
            this.done = done;
        }

        /** The id the reward is recorded under, server-side. */
        public String id() {
            return course.id();
        }

        /** What this step is called. */
        public Component title() {
            return Component.m_237115_("tutorial.velvarix." + textId());
        }

        /** The HOME step reads as the deed lesson while a deed is still pending. */
        public String textId() {
            // Only the text key changes; id() and the reward record stay on the course id.
            return this == HOME && Onboarding.deedPending() ? "home_deed" : id();
        }

        /** What to do next. */
        public Component detail() {
            return Component.m_237115_("tutorial.velvarix." + textId() + ".detail");
        }

        /** Why this step matters. */
        public Component why() {
            return Component.m_237115_("tutorial.velvarix." + textId() + ".why");
        }

        /** Steps with a local check use it; the rest ask the course against
         *  the synced progress. */
        public boolean isDone(LocalPlayer player) {
            // A null from verify, such as before progress is synced, counts as not done.
            if (done != null) return done.test(player);
            Boolean v = course.verify(player, progress());
            return v != null && v;
        }

        /** Whether the server has already paid this step's reward. */
        public boolean rewarded() {
            return progress().guideRewarded(id());
        }
    }

    /** The course in order, grouped into stages, each with the minutes of
     *  play to wait before it opens. */
    public enum Stage {
        /**
         * A stage opens only after every step of all earlier stages is done, so order here is the
         * order of the course; each step must appear in exactly one stage.
         */
        FIRST_CATCH(0, Step.ROD, Step.HOME, Step.CAST, Step.CATCH, Step.SELL),
        OWN_BOAT(3, Step.TEN_FISH, Step.REPAIR, Step.SAIL),
        TACKLE(5, Step.BENCH, Step.LINE, Step.HOOK, Step.BAIT),
        JOURNAL(8, Step.JOURNAL, Step.SPECIES, Step.QUEST),
        SHOPS(10, Step.SHOP, Step.DAILY, Step.BATTLEPASS),
        HOME(12, Step.CHARACTER, Step.STORAGE, Step.ISLAND_UPGRADE),
        ISLES(15, Step.EXPLORE, Step.MAP, Step.SHIP_UPGRADE),
        SKILLS(20, Step.SKILL, Step.SCROLL, Step.TRAP),
        STRONGER(20, Step.ROD_UPGRADE, Step.ALTAR, Step.GEAR),
        TIDE(25, Step.STORY, Step.FIGHT),
        SEA(30, Step.OPEN_SEA, Step.AUCTION, Step.CLAN, Step.FISHPASS),
        MASTER(30, Step.HARBOUR, Step.EXPLORE_ALL);

        /** Minutes of play to wait, after the previous stage, before this one opens. */
        public final int pauseMinutes;
        public final Step[] steps;

        Stage(int pauseMinutes, Step... steps) {
            this.pauseMinutes = pauseMinutes;
            this.steps = steps;
        }

        public Component title() {
            return Component.m_237115_("tutorial.velvarix.stage." + name().toLowerCase(Locale.ROOT));
        }

        /** How many of this stage's steps are done. */
        public int done(LocalPlayer player) {
            int n = 0;
            for (Step step : steps) {
                if (step.isDone(player)) n++;
            }
            return n;
        }

        /** The stage that owns a step. */
        public static Stage of(Step step) {
            for (Stage stage : values()) {
                for (Step s : stage.steps) {
                    if (s == step) return stage;
                }
            }
            // A step listed in no stage is reported as MASTER.
            return MASTER;
        }
    }

    private static final String FILE = "velvarix-course.txt";

    private enum Flag {
        RIG_OPENED, FIRST_CAST, JOURNAL_OPENED, MAP_OPENED,
        TRAP_HAULED, SHOP_USED, CHARACTER_OPENED, STORAGE_OPENED,
        FISHPASS_OPENED, STORY_OPENED, PASS_OPENED, AUCTION_OPENED
    }

    /**
     * Flags are only added by set and load, and removed only by reset or reload.
     */
    private static final Set<Flag> FLAGS = EnumSet.noneOf(Flag.class);

    /** Highest step count reached; it only ever moves up. */
    private static int reached;

    /** Index of the stage opened last; -1 until the first one opens. */
    private static int opened = -1;

    /** Played seconds, and the played time at which the next stage opens. */
    private static long played;
    private static long openAt;

    /** The opened stage that {@link #openAt} was stamped for; -2 when none. */
    private static int waitingAfter = -2;

    private static boolean loaded;
    private static boolean wasFishing;

    private static int clock;

    private static int playClock;

    /** The first unfinished step of the open stage, or null when the course
     *  is done or the next stage is still waiting to open. */
    public static Step current() {
        // Without a local player there is no step; the file is loaded lazily on first use.
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) return null;
        load();
        Stage[] stages = Stage.values();
        int first = -1;
        // Finds the earliest stage with any unfinished step, even one earlier than the opened
        // stage when a step was undone.
        for (int i = 0; i < stages.length && first < 0; i++) {
            if (stages[i].done(player) < stages[i].steps.length) first = i;
        }
        if (first < 0) {
            // With every step done the reached mark moves to the step count.
            advanceTo(Step.values().length);
            return null;
        }
        if (first > opened) {
            // Stamp the opening time once, when this stage first becomes due.
            if (waitingAfter != opened) {
                waitingAfter = opened;
                // The first stage opens immediately; later ones wait, for example 5 minutes gives
                // openAt = played + 300.
                openAt = opened < 0 ? played : played + stages[first].pauseMinutes * 60L;
                save();
            }
            if (played < openAt) return null;
            opened = first;
            save();
            // Stage 0 is not announced since it opens as soon as play starts.
            if (first > 0) announce(stages[first], player);
        }
        for (Step step : stages[first].steps) {
            if (!step.isDone(player)) return step;
        }
        return null;
    }

    /** The stage of the current step. */
    public static Stage stage() {
        Step step = current();
        return step == null ? null : Stage.of(step);
    }

    /** Whole minutes before the next stage opens. */
    public static int minutesToNext() {
        // While a step is active there is no wait; otherwise rounds up, so 61 seconds left shows 2
        // minutes.
        if (current() != null) return 0;
        return (int) Math.max(0, (openAt - played + 59) / 60);
    }

    /** Announces a newly opened stage. */
    private static void announce(Stage stage, LocalPlayer player) {
        FeedOverlay.push(FeedKind.CHAPTER, Component.m_237110_(
                "tutorial.velvarix.stage_new", stage.title(), stage.steps.length - stage.done(player)));
        player.m_6330_(SoundEvents.f_12211_.m_203334_(), SoundSource.MASTER, 0.6f, 1.3f);
    }

    /** How many steps are done. */
    public static int completed() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) return 0;
        load();
        int done = 0;
        for (Step step : Step.values()) {
            if (step.isDone(player)) done++;
        }
        return done;
    }

    public static int total() {
        return Step.values().length;
    }

    public static boolean running() {
        return current() != null;
    }

    /** Which steps are done, in course order. */
    public static List<Boolean> checklist() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        List<Boolean> out = new ArrayList<>();
        // With no player every entry is false but the list still has one entry per step.
        for (Step step : Step.values()) out.add(player != null && step.isDone(player));
        return out;
    }

    /** Coins already paid and coins offered across all steps. */
    public static long[] rewards() {
        long got = 0;
        long all = 0;
        for (Step step : Step.values()) {
            all += step.course.coins;
            if (step.rewarded()) got += step.course.coins;
        }
        return new long[]{got, all};
    }

    /* ===== Client-side sources for steps the server can't see ===== */

    public static void markRigOpened() {
        set(Flag.RIG_OPENED);
    }

    public static void markJournalOpened() {
        set(Flag.JOURNAL_OPENED);
    }

    public static void markTrapHauled() {
        set(Flag.TRAP_HAULED);
    }

    public static void markMapOpened() {
        set(Flag.MAP_OPENED);
    }

    public static void markShopUsed() {
        set(Flag.SHOP_USED);
    }

    public static void markCharacterOpened() {
        set(Flag.CHARACTER_OPENED);
    }

    public static void markStorageOpened() {
        set(Flag.STORAGE_OPENED);
    }

    public static void markFishPassOpened() {
        set(Flag.FISHPASS_OPENED);
    }

    public static void markStoryOpened() {
        set(Flag.STORY_OPENED);
    }

    public static void markPassOpened() {
        set(Flag.PASS_OPENED);
    }

    public static void markAuctionOpened() {
        set(Flag.AUCTION_OPENED);
    }

    /* ===== Step ticks ===== */

    public static void tick() {
        boolean fishing = FishingHudState.isActive();
        // Marks the first cast on the rising edge of the fishing HUD, so it is set once and not
        // rechecked each tick.
        if (fishing && !wasFishing) set(Flag.FIRST_CAST);
        wasFishing = fishing;
        // Reward requests are checked every 40 ticks.
        if (++clock % 40 == 0) claim();
        tickClock();
    }

    /** Counts one played second per 20 ticks while in a world, unpaused and
     *  with the window focused; saved every 30 seconds. */
    private static void tickClock() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.m_91104_()) return;
        // Unfocused windows do not count toward played time.
        if (!mc.m_91302_()) return;
        if (++playClock < 20) return;
        playClock = 0;
        load();
        played++;
        // Played time between saves is lost on exit; at most 29 seconds.
        if (played % 30 == 0) save();
    }

    /** When each step's reward was last requested, so a request is repeated
     *  at most every 20 seconds. */
    private static final Map<String, Long> ASKED = new HashMap<>();

    /** Asks the server to pay every finished step it has not rewarded yet. */
    private static void claim() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) return;
        // No requests until the store can be read and progress is synced, since rewarded() and
        // isDone need both.
        if (!GuideStore.ready() || ClientProgress.get() == null) return;
        long now = System.currentTimeMillis();
        List<String> ask = new ArrayList<>();
        for (Step step : Step.values()) {
            if (step.rewarded() || !step.isDone(player)) continue;
            Long asked = ASKED.get(step.id());
            // Resends unanswered requests after 20 seconds; a rewarded step is skipped before this
            // check.
            if (asked == null || now - asked >= 20_000) {
                ASKED.put(step.id(), now);
                ask.add(step.id());
            }
        }
        if (ask.isEmpty()) return;
        // All due steps go in one packet; nothing is sent when the list is empty.
        FCNetwork.toServer(new C2SGuideReward(ask));
    }

    /** Starts the course over. */
    public static void reset() {
        // Loads first so that the following save writes the cleared state over the file contents;
        // played time is kept.
        Spotlight.reset();
        load();
        FLAGS.clear();
        reached = 0;
        opened = -1;
        openAt = 0;
        waitingAfter = -2;
        wasFishing = false;
        ASKED.clear();
        save();
    }

    /** Raises the reached mark; it never moves back. */
    private static void advanceTo(int index) {
        // Any index at or below the current mark is ignored, so the mark never drops.
        if (index <= reached) return;
        reached = index;
        save();
    }

    private static PlayerProgress progress() {
        return ClientProgress.get();
    }

    private static ItemStack rod(LocalPlayer player) {
        for (InteractionHand hand : InteractionHand.values()) {
            if (player.m_21120_(hand).m_41720_() instanceof FishingRodItem) return player.m_21120_(hand);
        }
        // Hands come first; otherwise only hotbar slots 0 to 8 are searched.
        for (int i = 0; i < 9; i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (stack.m_41720_() instanceof FishingRodItem) return stack;
        }
        return ItemStack.f_41583_;
    }

    private static boolean flag(Flag flag) {
        load();
        return FLAGS.contains(flag);
    }

    private static void set(Flag flag) {
        load();
        if (FLAGS.add(flag)) save();
    }

    /** Drops the cached state and re-reads the course file. */
    public static void reload() {
        // Clearing loaded forces load() to re-read; played is not reset here and is taken from the
        // file if present.
        loaded = false;
        FLAGS.clear();
        reached = 0;
        opened = -1;
        openAt = 0;
        waitingAfter = -2;
        load();
    }

    private static void load() {
        if (loaded) return;
        loaded = true;
        int format = 1;
        int saved = 0;
        for (String line : GuideStore.lines(FILE)) {
            String entry = line.trim();
            if (entry.startsWith("reached=")) {
                try {
                    // Negative counts clamp to 0; unparseable values keep the previous value.
                    saved = Math.max(0, Integer.parseInt(entry.substring(8).trim()));
                } catch (NumberFormatException ignored) {
                }
            } else if (entry.startsWith("format=")) {
                try {
                    format = Integer.parseInt(entry.substring(7).trim());
                } catch (NumberFormatException ignored) {
                }
            } else if (entry.startsWith("played=") || entry.startsWith("opened=")
                    || entry.startsWith("openAt=") || entry.startsWith("waiting=")) {
                try {
                    long value = Long.parseLong(entry.substring(entry.indexOf('=') + 1).trim());
                    if (entry.startsWith("played=")) played = value;
                    else if (entry.startsWith("opened=")) opened = (int) value;
                    else if (entry.startsWith("openAt=")) openAt = value;
                    else waitingAfter = (int) value;
                } catch (NumberFormatException ignored) {
                }
            } else {
                // Any other line is matched by flag name, case-insensitive; unknown lines are
                // ignored.
                for (Flag flag : Flag.values()) {
                    if (flag.name().equalsIgnoreCase(entry)) FLAGS.add(flag);
                }
            }
        }
        // A file of another format keeps its flags but not its reach or stage timing.
        reached = format == FORMAT ? saved : 0;
        // A file without a format line is read as format 1, so it also loses reach and stage
        // timing.
        if (format != FORMAT) {
            opened = -1;
            openAt = 0;
            waitingAfter = -2;
        }
    }

    private static void save() {
        StringBuilder out = new StringBuilder();
        // Flags are written first, one per line, followed by key=value lines that load() reads in
        // any order.
        for (Flag flag : FLAGS) out.append(flag.name()).append('\n');
        out.append("format=").append(FORMAT).append('\n');
        out.append("reached=").append(reached).append('\n');
        out.append("played=").append(played).append('\n');
        out.append("opened=").append(opened).append('\n');
        out.append("openAt=").append(openAt).append('\n');
        out.append("waiting=").append(waitingAfter).append('\n');
        GuideStore.write(FILE, out.toString());
    }

    /**
     * Raising this discards saved reach and stage timing on the next load.
     */
    private static final int FORMAT = 6;
}
