package com.velvarix.npc;

import com.velvarix.VelvaRix;
import com.velvarix.capability.FCCapabilities;
import com.velvarix.island.StarterKit;
import com.velvarix.saga.Repair;
import com.velvarix.ship.ShipData;
import com.velvarix.ship.ShipUpgrade;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "velvarix")
public final class Heart {

    /**
     * An island's zone is also its resource path, as id() shows.
     */
    private record Isle(String zone, String name, Who local, String lord, HeartScene scene) {
        ResourceLocation id() {
            return VelvaRix.id(zone);
        }
    }

    /**
     * Runs the story step that the token stands for, if the player's stage and
     * the NPC fit it, and returns the talk to show. Returns null when the step
     * does not apply.
     */
    private static Talk action(ServerPlayer player, Who who, String token) {
        int stage = stage(player);
        // A talk is built up front, but a null return discards it whenever the step does not
        // apply.
        Talk t = new Talk();
        switch (token) {
            case "tim" -> {
                // Only players at stage 1 or below get this, so repeating the talk cannot hand out
                // the kit and salvage again.
                if (stage > 1 || who != Who.TIM) return null;
                giveRecord(player, "n0");
                // The starter kit is offered only once; a player who already took it is skipped.
                if (!StarterKit.taken(player)) StarterKit.offer(player);
                setStage(player, 2);
                t.page("Держи. Тетрадь мокрая, но читать можно. А удочка целая.\n\n"
                        + "Сначала иди к [Хельге], главе Совета: она на площади, стрелка доведёт. Без её грамоты на свой остров не попасть.\n\n"
                        + "А на острове у причала тихая вода: там [забросишь] и [вытащишь] первую рыбу, а улов продашь на своей [верфи].\n\n"
                        + "И вот ещё [обломки «Бриза»], что вынесло на берег. Пригодятся: из них чинят причалы и лодки." + reward(player, 80, salvage(4)),
                        bye("Иду к Хельге"));
            }
            case "helga" -> {
                if (stage != 2 || who != Who.HELGA) return null;
                setStage(player, 3);
                t.page("Плыви на свой остров из меню причала («На мой остров»). Осмотри дом, склад, мастерскую и потухший маяк."
                        + reward(player, 150), bye("Плыву"));
            }
            case "marta" -> {
                if (stage != 4 || who != Who.MARTA || !progress(player).hasRepaired(Repair.PIER)) return null;
                setStage(player, 5);
                ShipData ship = progress(player).ship();
                // The hull is only raised to tier 1 and never lowered. The data is marked dirty
                // before it is synced, so the change is both saved and sent to the client.
                if (ship.tier(ShipUpgrade.HULL) < 1) {
                    ship.setTier(ShipUpgrade.HULL, 1);
                    progress(player).markDirty();
                    FCCapabilities.sync(player, progress(player));
                }
                t.page("И сходи к [Борну] в кузню. Отцовский кортик пора перековать."
                        + reward(player, 200), bye("Схожу"));
            }
            case "born" -> {
                if (stage != 5 || who != Who.BORN) return null;
                takeDirk(player);
                setStage(player, 6);
                t.page("Готово. Теперь это оружие. А карту отнеси [Корвусу] в архив, он знал твоего отца лучше всех."
                        + reward(player, 0, dirk(true)), bye("Спасибо"));
            }
            case "corvus" -> {
                if (stage != 6 || who != Who.CORVUS) return null;
                setStage(player, isle(0, 0));
                // The go target is worked out before this page is added, so next() still sees no
                // pages and returns 1; adding 1 points at page 2, the one added on the next line.
                t.page("Попутного ветра. И вот ещё: если увидишь ночью корабль с [зелёным фонарём], не гонись за ним." + reward(player, 1000), go("Почему?", t.next() + 1));
                t.page("Его видели все, кто ходил с Артуром, и никто его не догнал. Кто гнался всерьёз, не вернулся. Придёт время, и он сам тебя найдёт. А пока: [Коралловый шельф], старшая ныряльщица [Аделла].", bye("Понял"));
            }
            case "swamp" -> {
                if (stage != 34 || who != Who.HELGA) return null;
                setStage(player, isle(5, 0));
                t.page("Будь осторожен на болоте."
                        + reward(player, 1000), bye("Буду"));
            }
            case "local" -> {
                int i = isleOf(stage);
                if (i < 0 || subOf(stage) != 0 || who != ISLES[i].local()) return null;
                setStage(player, isle(i, 1));
                t.page("Удачи. Записи читают по порядку, от первой к последней.", bye("Понял"));
            }
            case "records" -> {
                int i = isleOf(stage);
                if (i < 0 || subOf(stage) != 1 || who != ISLES[i].local()) return null;
                // The step is refused until every record of this island is read, and the stage
                // stays unchanged.
                if (read(player, ISLES[i]) < total(player, ISLES[i])) return null;
                setStage(player, isle(i, 2));
                afterRecordsReward(player, i);
                t.page("Теперь к Лорду. ["
                        + ISLES[i].lord() + "] ждёт." + reward(player, 500L * (i + 1)), bye("Иду"));
            }
            case "return" -> {
                int i = isleOf(stage);
                // Only islands 0 to 5 can return here, so ISLES[i + 1] below reaches index 6 at
                // most. Islands 3 and 4 lead to fixed stages instead of the next island's first
                // step.
                if (i < 0 || subOf(stage) != 3 || who != Who.CORVUS || i >= 6) return null;
                // The value is a long so the multiplication cannot overflow. For example, i = 2
                // pays 3000.
                long coins = 1000L * (i + 1);
                if (i == 3) {
                    setStage(player, 29);
                    t.page("Отдыхай. Загляни на свой остров. Тим говорит, там что-то происходит." + reward(player, coins), bye("Загляну"));
                } else if (i == 4) {
                    setStage(player, 34);
                    t.page("Следующие острова: [Ламинариевый риф] и [Штормовые банки]. И тебя искала Хельга, что-то с припасами." + reward(player, coins), bye("Иду к Хельге"));
                } else {
                    setStage(player, isle(i + 1, 0));
                    Isle next = ISLES[i + 1];
                    t.page("Следующий остров: [" + next.name() + "]. Там тебя встретит "
                            + next.local().name + '.' + hullNote(player, next) + reward(player, coins), bye("Плыву"));
                }
            }
            case "betrayal" -> {
                if (stage != isle(6, 3) || who != Who.HELGA) return null;
                setStage(player, isle(7, 0));
                // The scene variant is 1 when the player holds the letter, otherwise 0.
                play(player, HeartScene.BETRAYAL, flag(player, "letter") ? 1 : 0);
                t.page("Илья рассчитал курс: Корвус ушёл к [Пустотному жёлобу], к Чёрному рифу. Там последняя часть. Там его и ищи." + hullNote(player, ISLES[7]) + reward(player, 7000), bye("Иду"));
            }
            case "finale" -> {
                if (stage != 70 || who != Who.ORDAN) return null;
                // Bit 0: secret, bit 1: letter, the bits above: motive.
                play(player, HeartScene.FINALE,
                        (secret(player) ? 1 : 0) | (flag(player, "letter") ? 2 : 0)
                                | (Math.max(0, motive(player)) << 2));
                t.page("Иди. Свет фонаря не даст тебе пропасть.", bye("Иду"));
            }
            case "greg" -> {
                // The crew.greg flag makes this reward one-time, and it opens only from stage
                // isle(0, 0) onward.
                if (who != Who.GREG || flag(player, "crew.greg") || stage < isle(0, 0)) return null;
                setFlag(player, "crew.greg");
                giveRecord(player, "s1");
                t.page("Если кому-то в гавани нужен боцман, я на месте."
                        + reward(player, 1000), bye("Добро пожаловать"));
            }
            case "naya" -> {
                if (who != Who.NAYA || flag(player, "naya.1") || stage < isle(2, 2)) return null;
                setFlag(player, "naya.1");
                t.page("Хьёльд спрятал меня во льду от Первого Столкновения. Триста лет. Значит, Аэлина больше нет… Пойдём. Я покажу, как слушать воду."
                        + reward(player, 1000), bye("Пойдём"));
            }
            case "fineas" -> {
                // takeRelic sits last in the condition, so the relic is taken only when the NPC
                // matches and the reward has not been given yet. Reordering the checks would take
                // a relic without paying for it.
                if (who != Who.FINEAS || flag(player, "fineas") || !takeRelic(player)) return null;
                setFlag(player, "fineas");
                t.page("О! Такого у меня ещё не было. Держи, как обещал."
                        + reward(player, 2500), bye("Спасибо"));
            }
            case "letter" -> {
                if (who != Who.HELGA || flag(player, "letter") || !flag(player, "letter.start")) return null;
                setFlag(player, "letter");
                giveRecord(player, "d3");
                t.page("В последнем письме он пишет, что слышит [голос из глубины] и боится стать чудовищем. Береги эти письма. Может быть, однажды они ему понадобятся.", bye("Сберегу"));
            }
            case "lighthouse" -> {
                // Every part flag and the lighthouse repair must be present. The lighthouse check
                // keeps the reward from being paid twice.
                if (who != Who.TIM || lighthouse(player) || !flag(player, "lens")
                        || !flag(player, "gear") || !flag(player, "light")
                        || !progress(player).hasRepaired(Repair.LIGHTHOUSE)) return null;
                setFlag(player, "lighthouse");
                t.page("Горит! Маяк Артура снова горит! Теперь ночью к острову безопасно подходить."
                        + reward(player, 3000), bye("Горит"));
            }
            default -> {
                return null;
            }
        }
        return t;
    }

    /**
     * A talk under construction.
     */
    private static final class Talk {
        private final List<NpcScript.Page> pages = new ArrayList<>();

        Talk page(String text, NpcScript.Button... buttons) {
            // Buttons are copied into a new mutable list, so a page does not share the varargs
            // array.
            pages.add(new NpcScript.Page(text, new ArrayList<>(List.of(buttons))));
            return this;
        }

        /**
         * Page numbers are 1-based, so this is the number of the page that will be added next.
         */
        int next() {
            return pages.size() + 1;
        }

        /**
         * Header fields come from base, while the pages are this talk's own; the pages of base are
         * not copied.
         */
        NpcScript into(NpcScript base, String name) {
            NpcScript script = new NpcScript();
            script.name = name;
            script.title = base.title;
            script.face = base.face;
            script.rooted = base.rooted;
            script.story = base.story;
            script.pages.addAll(pages);
            return script;
        }
    }
}
