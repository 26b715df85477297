package com.velvarix.npc;

import com.velvarix.VelvaRix;
import com.velvarix.location.Shards;
import com.velvarix.net.s2c.S2CStoryQuests;
import com.velvarix.saga.Repair;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.common.Mod;

/**
 * The "Heart of the Tide" story: progress is one int ({@code stage}), from which the
 * current goal, its target and the side quests shown to the player are derived.
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class Heart {

    private record Isle(String zone, String name, Who local, String lord, HeartScene scene) {
        ResourceLocation id() { return VelvaRix.id(zone); }
    }

    private static String goal(ServerPlayer player, int stage) {
        return switch (stage) {
            case 0, 1 -> "Поговори с Тимом: иди за золотой стрелкой и нажми по нему ПКМ";
            case 2 -> "Найди Хельгу на площади гавани (золотая стрелка) и нажми по ней ПКМ";
            case 3 -> "Плыви на свой остров: V → «На мой остров». Осмотри дом отца";
            case 4 -> progress(player).hasRepaired(Repair.PIER)
                ? "Причал готов! Плыви в гавань (V → «В гавань») и поговори с Мартой на верфи, стрелка доведёт"
                : "Почини причал на своём острове: ПКМ по остову лодки у причала (" + Repair.PIER.coins() + " монет и 4 обломка; монеты дают за рыбу на верфи острова)";
            case 5 -> "Отнеси кортик Борну в кузню гавани (стрелка доведёт, ПКМ по Борну)";
            case 6 -> "Отнеси карту Корвусу в архив гавани (стрелка доведёт, ПКМ по Корвусу)";
            case 29 -> "Вернись на свой остров: V → «На мой остров»";
            case 34 -> "Поговори с Хельгой на площади гавани (V → «В гавань»)";
            case 70 -> "Плыви на Пустотный жёлоб (V → «Отплыть») и поговори с Орданом";
            case 80 -> null;
            default -> {
                // Stages not listed above are isle stages; isleOf gives a negative index for
                // anything else, which yields no goal.
                int i = isleOf(stage);
                if (i < 0) yield null;
                Isle isle = ISLES[i];
                yield switch (subOf(stage)) {
                    case 0 -> "Плыви на «" + isle.name() + "» (V → «Отплыть») и найди там: "
                        + isle.local().name + hullHint(player, isle);
                    case 1 -> read(player, isle) >= total(player, isle)
                        ? "Все записи прочитаны. Вернись к: " + isle.local().name
                        : "Прочитай записи на острове «" + isle.name() + "», стрелка ведёт к следующей";
                    case 2 -> "Очисти «" + isle.name() + "»: разбей лагеря прилива (стрелка), затем победи: " + isle.lord();
                    // Must stay in step with target(): isle 6 returns to Helga, the rest to
                    // Corvus; isle 7 gets the Corvus text here although target() names Ordan.
                    default -> i == 6 ? "Вернись в гавань к Хельге (V → «В гавань»)" : "Отнеси часть карты Корвусу в архив гавани (V → «В гавань»)";
                };
            }
        };
    }

    private static Who target(ServerPlayer player, int stage) {
        return switch (stage) {
            case 0, 1 -> Who.TIM;
            case 2, 34 -> Who.HELGA;
            case 3, 29, 80 -> null;
            case 4 -> Who.MARTA;
            case 5 -> Who.BORN;
            case 6 -> Who.CORVUS;
            case 70 -> Who.ORDAN;
            default -> {
                int i = isleOf(stage);
                if (i < 0) yield null;
                int sub = subOf(stage);
                // Sub-step 2 is clearing camps and a lord, so there is no person to point the
                // arrow at.
                if (sub == 2) yield null;
                if (sub == 3) {
                    // Turn-in target for sub-step 3: isle 6 goes back to Helga, isle 7 to Ordan,
                    // every other isle to Corvus with a map piece.
                    yield i == 6 ? Who.HELGA : i == 7 ? Who.ORDAN : Who.CORVUS;
                }
                yield ISLES[i].local();
            }
        };
    }

    /** The quests the player should see, from the stage plus whatever else is open. */
    public static List<S2CStoryQuests.Quest> objectives(ServerPlayer player) {
        List<S2CStoryQuests.Quest> out = new ArrayList<>();
        int stage = stage(player);
        String goal = goal(player, stage);
        // A null goal means no main quest, e.g. stage 80, but side quests below are still added.
        if (goal != null) {
            Who who = target(player, stage);
            int have = 0;
            int need = 0;
            boolean ready = true;
            int i = isleOf(stage);
            // Only the reading step carries a counter; have and need stay 0/0 elsewhere, and ready
            // follows from reading every entry.
            if (i >= 0 && subOf(stage) == 1) {
                have = read(player, ISLES[i]);
                need = total(player, ISLES[i]);
                ready = have >= need;
            } else if (i >= 0 && subOf(stage) == 2 || stage == 3 || stage == 29) {
                ready = false;
            } else if (stage == 4 && !progress(player).hasRepaired(Repair.PIER)) {
                ready = false;
            }
            // With no target the face is -1 and the dative name is empty, so the client shows no
            // person.
            out.add(new S2CStoryQuests.Quest("heart", who == null ? -1 : who.face(), "Сердце Прилива",
                who == null ? "" : who.dative, goal, have, need, ready));
        }
        // Greg's side quest opens once the first isle stage is reached and stays until his crew
        // flag is set.
        if (stage >= isle(0, 0) && !flag(player, "crew.greg")) {
            out.add(side(Who.GREG, "Найди Грега на Коралловом шельфе"));
        }
        if (stage >= isle(2, 2) && !flag(player, "naya.1")) {
            out.add(side(Who.NAYA, "Поговори с Наей на Ледяных проливах"));
        }
        if (flag(player, "letter.start") && !flag(player, "letter")) {
            out.add(side(Who.HELGA, "Попроси у Хельги письма Корвуса"));
        }
        // The lighthouse quest needs all three parts, the lighthouse repaired, and the light not
        // yet lit.
        if (flag(player, "lens") && flag(player, "gear") && flag(player, "light")
                && !lighthouse(player) && progress(player).hasRepaired(Repair.LIGHTHOUSE)) {
            out.add(side(Who.TIM, "Зажги маяк отца вместе с Тимом"));
        }
        return out;
    }

    private static S2CStoryQuests.Quest side(Who who, String text) {
        // Side quests are keyed "heart." plus the person id, always ready and without a counter.
        return new S2CStoryQuests.Quest("heart." + who.id, who.face(), who.name, who.dative, text, 0, 0, true);
    }

    /** Lang key of the lord of the isle whose base zone this is, or null if none. */
    public static String lordKey(ResourceLocation zone) {
        // Shard zones map back to their base zone so every shard of an isle finds its lord.
        ResourceLocation base = Shards.base(zone);
        for (Isle isle : ISLES) {
            if (isle.id().equals(base)) return "heart.velvarix.lord." + isle.zone();
        }
        return null;
    }

}
