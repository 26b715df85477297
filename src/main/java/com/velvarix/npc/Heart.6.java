package com.velvarix.npc;
import com.velvarix.cinema.Cinematics;
import com.velvarix.combat.WandererGear;
import com.velvarix.entity.tide.IslanderEntity;
import com.velvarix.inventory.Backpacks;
import com.velvarix.location.FishingLocation;
import com.velvarix.location.LocationManager;
import com.velvarix.location.Shards;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "velvarix")
public final class Heart {

    static final int PROLOGUE = 0;
    static final int FINALE = 70;

    private static final Map<UUID, Shown> SHOWN = new HashMap<>();
    private static final Map<UUID, HeartScene> PENDING = new HashMap<>();

    /** Набор страниц реплики; {@link #into} собирает из них скрипт поверх существующего. */
    private static final class Talk {
        private final List<NpcScript.Page> pages = new ArrayList<>();

        Talk page(String text, NpcScript.Button... buttons) {
            pages.add(new NpcScript.Page(text, new ArrayList<>(List.of(buttons))));
            return this;
        }

        int next() {
            // Number of the page that would follow the last one, counting from 1; with 2 pages
            // this is 3.
            return pages.size() + 1;
        }

        /**
         * Takes title, face, rooted and story from base, but only this Talk's pages; the pages of
         * base are not copied.
         */
        NpcScript into(NpcScript base, String name) {
            NpcScript s = new NpcScript();
            s.name = name;
            s.title = base.title;
            s.face = base.face;
            s.rooted = base.rooted;
            s.story = base.story;
            s.pages.addAll(pages);
            return s;
        }
    }

    /** Флаги и записи после награды за записки острова {@code rec}. */
    private static void afterRecordsReward(ServerPlayer p, int rec) {
        switch (rec) {
            case 0 -> setFlag(p, "flask");
            case 1 -> {
                setFlag(p, "hank");
                giveRecord(p, "s2");
            }
            case 2 -> {
                setFlag(p, "crew.ilya");
                setFlag(p, "lens");
                // Сцену с Наей показываем, только если она ещё не была показана.
                if ((scenes(p) & HeartScene.NAYA.bit()) == 0) {
                    play(p, HeartScene.NAYA, 0);
                    // Same as above: the Naya scene is shown without waiting for an answer.
                    PENDING.remove(p.m_20148_());
                }
                giveRecord(p, "s3");
            }
            case 3 -> { setFlag(p, "crew.sam"); setFlag(p, "gear"); }
            case 4 -> {
                setFlag(p, "naya.2");
                giveRecord(p, "s5");
            }
            case 5 -> { setFlag(p, "crew.louisa"); setFlag(p, "letter.start"); giveRecord(p, "s6"); }
            case 6 -> { setFlag(p, "crew.pip"); setFlag(p, "light"); giveRecord(p, "s7"); }
            // Covers record 7 and any higher value.
            default -> {
                setFlag(p, "ordan");
                giveRecord(p, "s8");
            }
        }
    }

    /** Пока у игрока нет острова (стадии до 2), подсказывает, к кому идти, и возвращает true. */
    public static boolean deedMissing(ServerPlayer p) {
        int s = stage(p);
        // Returns false once the island is owned or the stage is past 2, whatever else is true.
        if (progress(p).hasIsland() || s > 2) return false;
        p.m_5661_(Component.m_237113_(s <= 1
                ? "Сначала поговори с Тимом на пристани. Он нашёл тебя на берегу."
                : "Остров отца тебе выдаст Хельга, глава Совета. Она на площади гавани.")
                .m_130940_(net.minecraft.ChatFormatting.GOLD), true);
        return true;
    }

    public static void prologueDone(ServerPlayer p) {
        // Runs only from the prologue stage, so a second call does nothing.
        if (stage(p) != PROLOGUE) return;
        setStage(p, 1);
        p.m_213846_(Component.m_237115_("heart.velvarix.start")
                .m_130940_(net.minecraft.ChatFormatting.GOLD));
        Story.sync(p);
        faceTim(p);
    }

    /** Разворачивает игрока к ближайшему Тиму; наклон ограничен ±20°. */
    private static void faceTim(ServerPlayer p) {
        IslanderEntity tim = null;
        for (IslanderEntity e : p.m_284548_().m_45976_(IslanderEntity.class, p.m_20191_().m_82400_(64.0))) {
            // Takes the first matching Tim found within 64 blocks, not necessarily the closest
            // one.
            if (e.script() != null && ("heart:" + Who.TIM.id).equals(e.script().story)) { tim = e; break; }
        }
        if (tim == null) return;
        double dx = tim.m_20185_() - p.m_20185_();
        double dz = tim.m_20189_() - p.m_20189_();
        double dy = tim.m_20188_() - p.m_20188_();
        // The angle from atan2 is shifted by 90 degrees; with Tim straight along +Z (dx=0, dz=5),
        // atan2 gives 90 and the yaw becomes 0.
        float yaw = (float) (Math.atan2(dz, dx) * 180.0 / 3.141592653589793) - 90f;
        // The result is negative when Tim's eyes are higher than the player's; it is clamped to
        // ±20 below so the player's head never tilts far up or down.
        float pitch = (float) (-Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)) * 180.0 / 3.141592653589793);
        p.f_8906_.m_9774_(p.m_20185_(), p.m_20186_(), p.m_20189_(), yaw, Math.max(-20f, Math.min(20f, pitch)));
    }

    public static void choose(ServerPlayer p, String sceneId, int choiceIndex) {
        HeartScene scene = HeartScene.of(sceneId);
        // A choice counts only for the scene this player is waiting on. Pending is cleared first,
        // so a repeated or stale choice is ignored.
        if (scene == null || PENDING.get(p.m_20148_()) != scene) return;
        PENDING.remove(p.m_20148_());
        int s = stage(p);
        switch (scene) {
            case PROLOGUE -> {
                if (s == PROLOGUE) {
                    setStage(p, 1);
                    p.m_213846_(Component.m_237115_("heart.velvarix.start")
                            .m_130940_(net.minecraft.ChatFormatting.GOLD));
                }
            }
            case BOTTLE -> {
                // The bottle choice is accepted only at stage 29.
                if (s != 29) return;
                // The index is clamped to 0..2 and stored one higher; index 5 becomes 2 and stores
                // 3.
                data(p).m_128405_("Motive", Math.max(0, Math.min(2, choiceIndex)) + 1);
                setStage(p, isle(4, 0));
                p.m_213846_(Component.m_237113_("Хэнк: «Тогда плывём дальше. Следующий остров: [Первая глубина], храм Наэри.»")
                        .m_130940_(net.minecraft.ChatFormatting.GOLD));
            }
            case FINALE -> {
                if (s != FINALE) return;
                int ending = Math.max(0, Math.min(2, choiceIndex));
                // The third ending needs the secret; without it the choice falls back to the
                // second ending.
                if (ending == 2 && !secret(p)) ending = 1;
                data(p).m_128405_("Ending", ending + 1);
                setStage(p, 80);
                long coins = (ending == 2) ? 15_000 : 10_000;
                reward(p, coins);
                play(p, ending == 0
                        ? HeartScene.ENDING_FATHER
                        : ending == 1 ? HeartScene.ENDING_WORLD : HeartScene.ENDING_KEEPER,
                        flag(p, "letter") ? 1 : 0);
                // The ending scene was just played and waits for no choice, so any pending entry
                // it left is dropped.
                PENDING.remove(p.m_20148_());
                p.f_8924_.m_6846_().m_240416_(Component.m_237110_("heart.velvarix.finished",
                        p.m_5446_(), Component.m_237115_("heart.velvarix.ending." + (ending + 1)))
                        .m_130940_(net.minecraft.ChatFormatting.GOLD), false);
            }
            default -> {}
        }
        Story.sync(p);
    }

    @SubscribeEvent
    public static void onTick(TickEvent.PlayerTickEvent e) {
        if (e.phase != TickEvent.Phase.END || !(e.player instanceof ServerPlayer p)) return;
        int s = stage(p);
        // The prologue is checked on every tick, while the other stages are checked once every 40
        // ticks, on ticks 11, 51, 91 and so on.
        if (s == PROLOGUE || p.f_19797_ % 40 == 11) {
            // Пролог запускается один раз за вход, когда клиент готов показать видео.
            if (s == PROLOGUE) {
                // Waits at least 3 ticks, then until the client reports video support, or gives up
                // waiting after tick 30 and goes on anyway.
                if (p.f_19797_ > 2 && (Cinematics.videoKnown(p) || p.f_19797_ > 30)
                        && !PENDING.containsKey(p.m_20148_())
                        && !SENT_THIS_LOGIN.contains(p.m_20148_())) {
                    // Marked before anything starts, so the following ticks of this login do not
                    // send the prologue again even while the scene is not yet pending.
                    SENT_THIS_LOGIN.add(p.m_20148_());
                    data(p).m_128405_("Scenes",
                            scenes(p) | HeartScene.PROLOGUE.bit());
                    // If the cinematic cannot start, the prologue scene is played directly
                    // instead.
                    if (!Cinematics.begin(p, "prologue")) play(p, HeartScene.PROLOGUE, 0);
                }
                return;
            }
            if (s == 3 && onOwnIsland(p)) {
                giveRecord(p, "d1");
                Backpacks.give(p, dirk(false));
                p.m_213846_(Component.m_237113_("В кабинете отца [кортик Артура] и порванная [Карта Течений]: пустая рама на восемь частей. А у причала лежит остов «Чайки», отцовского шлюпа: причал разбит, ей некуда встать. Почини [причал] (нажми [ПКМ] по лодке), и Марта в гавани спустит «Чайку» на воду.")
                        .m_130940_(net.minecraft.ChatFormatting.GOLD));
                setStage(p, 4);
                Story.sync(p);
                return;
            }
            if (s == 29 && onOwnIsland(p) && !PENDING.containsKey(p.m_20148_())) {
                play(p, HeartScene.BOTTLE, 0);
                giveRecord(p, "d2");
                return;
            }
            int nIsland = isleOf(s);
            if (nIsland >= 0 && subOf(s) == 2
                    && cleansed(p, ISLES[nIsland])) {
                // The part count never goes above 8.
                data(p).m_128405_("Parts", Math.min(8, parts(p) + 1));
                setFlag(p, "freed." + nIsland);
                // Freeing island 7 leads straight to the finale, and every other island moves to
                // its step 3.
                setStage(p, nIsland == 7 ? FINALE : isle(nIsland, 3));
                play(p, ISLES[nIsland].scene(), 0);
                PENDING.remove(p.m_20148_());
                giveRecord(p, "n" + (nIsland + 1));
                WandererGear.reward(p, nIsland);
                if (nIsland == 3) giveRecord(p, "s4");
                Story.sync(p);
                return;
            }
            if (s != PROLOGUE) autoStep(p, s);
            return;
        }
    }

    /** Игроки, которым пролог уже запущен в текущем входе. */
    private static final Set<UUID> SENT_THIS_LOGIN = new HashSet<>();

    /** Кеш сюжетных меток размещённых NPC, обновляется не чаще раза в 200 тиков. */
    private static long placedAt = -1L;
    private static Set<String> placed = Set.of();

    private static boolean placed(net.minecraft.server.MinecraftServer server, Who who) {
        long now = server.m_129921_();
        // One cache is shared by all players. The first call always fills it, and after that it
        // refreshes once more than 200 ticks have passed.
        if (placedAt < 0 || now - placedAt > 200) {
            Set<String> fresh = new HashSet<>();
            for (var e : NpcRegistry.get(server).entries().values()) {
                fresh.add(e.script().m_128461_("Story"));
            }
            placed = fresh;
            placedAt = now;
        }
        return placed.contains("heart:" + who.id);
    }

    /** Ключ действия для стадии; null — у стадии нет автоматической реплики. */
    private static String token(int s) {
        return switch (s) {
            // The prologue and stage 1 both point to Tim.
            case PROLOGUE, 1 -> "tim";
            case 2 -> "helga";
            case 4 -> "marta";
            case 5 -> "born";
            case 6 -> "corvus";
            case 34 -> "swamp";
            case FINALE -> "finale";
            default -> {
                int island = isleOf(s);
                if (island < 0) {
                    yield null;
                }
                yield switch (subOf(s)) {
                    case 0 -> "local";
                    case 1 -> "records";
                    // Step 3 of island 6 uses its own key; every other island uses "return".
                    case 3 -> island == 6 ? "betrayal" : "return";
                    default -> null;
                };
            }
        };
    }

    private static final Map<UUID, Integer> AUTO_AT = new HashMap<>();

    /** Если нужный NPC не поставлен в мире, его реплики для стадии уходят в чат (не чаще раза в 200 тиков). */
    private static void autoStep(ServerPlayer p, int s) {
        Who who = target(p, s);
        if (who == null) return;
        if (placed(p.f_8924_, who)) return;
        if (PENDING.containsKey(p.m_20148_())) return;
        int now = p.f_8924_.m_129921_();
        Integer last = AUTO_AT.get(p.m_20148_());
        // Each player is held back for 200 ticks. The timestamp is written only once lines are
        // actually sent, so an early return does not start the wait.
        if (last != null && now - last < 200) return;
        // На первом шаге острова игрок должен находиться на самом этом острове.
        int island = isleOf(s);
        if (island >= 0 && subOf(s) == 0) {
            FishingLocation loc = LocationManager.locationAt(p.m_9236_(), p.m_20183_());
            if (loc == null || !Shards.base(loc.id()).equals(ISLES[island].id())) return;
        }
        String base = token(s);
        if (base == null) return;
        Talk beforeMe = mainTalk(p, who, s);
        Talk after = action(p, who, base);
        if (after == null) return;
        AUTO_AT.put(p.m_20148_(), now);
        String greet = nameFor(p, who);
        if (beforeMe != null) for (NpcScript.Page pg : beforeMe.pages) chat(p, greet, pg.text());
        for (NpcScript.Page pg : after.pages) chat(p, greet, pg.text());
        Story.sync(p);
    }

    /** Имя и [выделенные] части золотом, остальной текст белым. */
    private static void chat(ServerPlayer p, String name, String text) {
        MutableComponent line = Component.m_237113_(name + ": ")
                .m_130940_(net.minecraft.ChatFormatting.GOLD);
        // The split cuts before each "[" and after each "]", so "go to [Tim] now" yields "go to ",
        // "[Tim]" and " now"; only whole bracketed parts lose their brackets and turn gold, while
        // an unmatched bracket stays in white text as written.
        for (String part : text.split("(?=\\[)|(?<=\\])")) {
            if (part.startsWith("[") && part.endsWith("]")) {
                line.m_7220_(Component.m_237113_(part.substring(1, part.length() - 1))
                        .m_130940_(net.minecraft.ChatFormatting.GOLD));
            } else {
                line.m_7220_(Component.m_237113_(part)
                        .m_130940_(net.minecraft.ChatFormatting.WHITE));
            }
        }
        p.m_213846_(line);
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) sendState(p);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        UUID id = e.getEntity().m_20148_();
        SHOWN.remove(id);
        PENDING.remove(id);
        SENT_THIS_LOGIN.remove(id);
        AUTO_AT.remove(id);
    }
}
