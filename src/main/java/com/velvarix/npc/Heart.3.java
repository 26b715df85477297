package com.velvarix.npc;
import com.velvarix.saga.Repair;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "velvarix")
public final class Heart {
    static final int TIM = 1;
    static final int HELGA = 2;
    static final int CORVUS = 6;

    /** Короткая сборка страниц диалога. */
    private static final class Talk {
        private final List<NpcScript.Page> pages = new ArrayList<>();

        /** Добавить страницу реплики с кнопками. */
        Talk page(String text, NpcScript.Button... buttons) {
            // The varargs buttons are copied into a fresh mutable list, so each page owns its own
            // button list.
            pages.add(new NpcScript.Page(text, new ArrayList<>(List.of(buttons))));
            return this;
        }

        /** Номер страницы, которая появится следующей — для кнопки «go». */
        int next() { return pages.size() + 1; }

        /** Собрать готовый скрипт, взяв оформление из base. */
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

    /**
     * Builds the idle dialogue for an NPC; every branch adds at least one page, and early returns
     * hand back the same Talk as the final return.
     */
    private static Talk idle(ServerPlayer player, Who who, int stage) {
        Talk t = new Talk();
        String where = whereNow(player, stage);

        switch (who) {
            case TIEL -> t.page(stage > isle(4, 2)
                    ? "Сердце это шов между двумя морями. Хранитель держит его своими руками." + where
                    : "(Алтарь тихо гудит. Кажется, кто-то зовёт из глубины.)" + where,
                    bye("Уйти"));

            case TIM -> {
                // Пока маяк не зажжён, Тим показывает, каких частей ещё не хватает
                if (stage >= 3 && !lighthouse(player)) {
                    boolean lens = flag(player, "lens");
                    boolean gear = flag(player, "gear");
                    boolean light = flag(player, "light");
                    boolean tower = progress(player).hasRepaired(Repair.LIGHTHOUSE);
                    // All four parts are needed for the lighting action; a missing one shows "-"
                    // in the checklist instead.
                    if (lens && gear && light && tower) {
                        t.page("Линза, механизм и фонарь, всё есть, и башня стоит! Давай зажжём маяк твоего отца.",
                                act("Зажечь маяк", "lighthouse"), bye("Потом"));
                        return t;
                    }
                    t.page("Маяк твоего отца потух. Чтобы зажечь его, нужно:\n"
                            + "[" + (tower ? "+" : "-") + "] башня (почини на острове)\n"
                            + "[" + (lens ? "+" : "-") + "] линза (Ледяные проливы)\n"
                            + "[" + (gear ? "+" : "-") + "] механизм (Жерла Углепотока)\n"
                            + "[" + (light ? "+" : "-") + "] фонарь (Штормовые банки)"
                            + where, bye("Понял"));
                    return t;
                }
                t.page("Я научусь вязать узлы и читать карты, вот увидишь. Когда-нибудь у меня будет свой корабль." + where, bye("Удачи, Тим"));
            }

            case GREG -> {
                // Before this isle stage Greg refuses to talk, so crew recruitment cannot start
                // early.
                if (stage < isle(0, 0)) {
                    t.page("Чего тебе? Я здесь просто живу. Иди своей дорогой.", bye("Ухожу"));
                    return t;
                }
                if (!flag(player, "crew.greg")) {
                    t.page("У тебя глаза Артура. И такая же дурная привычка лезть туда, куда не зовут. Я Грег «Якорь», боцман «Странника». Когда мы расстались, я остался с ныряльщиками.",
                            go("Пойдёшь в экипаж?", t.next() + 1));
                    t.page("В экипаж сына Артура? Пойду. Держи, Артур когда-то написал про меня. Проиграл я ему тогда в кости…", act("Взять запись", "greg"));
                    return t;
                }
                t.page("Артур никогда не бросал своих. Однажды прыгнул за мной в шторм, хотя сам плавал как топор." + where, bye("Спасибо, Грег"));
            }

            case HANK -> {
                if (!flag(player, "hank")) {
                    t.page("Кто ты? Мы знакомы? Не помню… Ничего не помню." + where, bye("Отойти"));
                    return t;
                }
                t.page("Артур вытащил меня из воды, когда мне было столько же, сколько тебе. Теперь моя очередь вытаскивать его сына." + where, bye("Спасибо, Хэнк"));
            }

            case HELGA -> {
                // The letter pages require both the started quest flag and the letter not yet
                // taken, so they show only once.
                if (stage >= isle(5, 0) && flag(player, "letter.start") && !flag(player, "letter")) {
                    t.page("Письма Корвуса дочери? В архиве есть тайник, ключ от него у Совета. Возьми их. Там же лежит записка твоего отца для Корвуса.",
                            act("Взять письма", "letter"));
                    return t;
                }
                t.page("Гавань помнит твоего отца. Теперь и тебя." + where, bye("До встречи"));
            }

            case NAYA -> {
                if (stage < isle(2, 2)) { t.page("(Девушка во льду. Глаза закрыты. Лёд тёплый на ощупь.)", bye("Отойти")); break; }
                // Naya's lines advance through the flags naya.1, then naya.2, each unlocking the
                // next line.
                if (!flag(player, "naya.1")) {
                    t.page("Человек с поверхности. Ещё один, кто пришёл за Сердцем?\n\n- Я пришёл за отцом.\n\nВсе так говорят. Хорошо. Я пойду с тобой. Чтобы видеть, когда ты солжёшь.", act("Идём", "naya"));
                } else if (!flag(player, "naya.2")) {
                    t.page("Я Ная, последняя из [Наэри]. Мы слышали воду. Ищи храм [Первой глубины], там мой дом." + where, bye("Найду"));
                } else {
                    t.page("На каждом очищенном острове я учу тебя одному слову Наэри. Рост, Память, Покой… Восемь слов, клятва Хранителя. Пусть тебе она никогда не понадобится." + where, bye("Пусть"));
                }
            }

            // Here the location text is appended only to the second string, so the calm line at
            // stage 80 or above has no location.
            case ORDAN -> t.page(stage >= 80
                    ? "Край спокоен. Спасибо тебе."
                    : "(Холодный ветер с края рифа. Голос шепчет без слов.)" + where,
                    bye("Уйти"));

            case FINEAS -> {
                if (!flag(player, "fineas")) {
                    int have = relics(player);
                    t.page("Пиратский пистолет, плёночный фотоаппарат, шлем лётчика. Я собираю [вещи с поверхности]. В тайниках островов бывают [реликвии]. Принесёшь одну, хорошо заплачу.",
                            (have > 0 ? act("Отдать реликвию", "fineas") : bye("Поищу")), bye("Потом"));
                } else {
                    t.page("Моя коллекция растёт. Заходи ещё, вдруг попадётся что-то с поверхности." + where, bye("Зайду"));
                }
            }

            case CORVUS -> {
                // From this stage on the empty-chair page replaces the normal line, and break
                // skips it.
                if (stage >= isle(7, 0)) {
                    t.page("(Кресло Корвуса пустое. На столе пустая рама Карты Течений.)", bye("Уйти"));
                    break;
                }
                t.page("Работы много, а рама пуста только наполовину. Не задерживайся." + where, bye("Иду"));
            }

            default -> {
                // Борн вдобавок чинит снаряжение
                if (who == Who.BORN) {
                    // Born gets an extra gear repair action ahead of the farewell button.
                    t.page(idleLine(player, who) + where, act("Починить снаряжение", "repair_gear"), bye("До встречи"));
                    break;
                }
                t.page(idleLine(player, who) + where, bye("До встречи"));
            }
        }
        return t;
    }
}
