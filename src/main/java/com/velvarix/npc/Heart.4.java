package com.velvarix.npc;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "velvarix")
public final class Heart {

    static final int MARTA = 4;
    static final int BORN = 5;

    // ---------- реплики вне квеста ----------

    /** Реплика жителя; Борн после освобождения Странника рассказывает о его снаряжении. */
    private static String idleLine(ServerPlayer player, Who who) {
        // Only Born changes his line, and only once the player has flag "freed.0". Every other
        // resident, and Born before that flag, falls through to the fixed line.
        if (who == Who.BORN && flag(player, "freed.0")) {
            return "Снаряжение Странника, вижу. Кожа вымочена в соли, не гниёт и не рвётся. "
                    + "В открытом море надень [две части], и сможешь дышать под водой и плыть "
                    + "как дельфин, а все [четыре], и прилив сам прикроет тебя от ударов.";
        }
        return idleLine(who);
    }

    /** Обычная реплика участника; для остальных пустая строка. */
    private static String idleLine(Who who) {
        return switch (who) {
            case PIP -> "Артур однажды отдал мне штурвал в бурю. С тех пор я не боюсь ветра.";
            case BORN -> "Тупой клинок хуже, чем никакой. Береги кортик.";
            case MARTA -> "Корабль это доски, смола и терпение. Нужно новое? Приходи на верфь.";
            case ILYA -> "Я считаю дни. Привычка штурмана. По моему счёту, мы здесь уже очень долго.";
            case ADELLA -> "Риф снова растёт в меру. Спасибо тебе.";
            case SAM -> "Руки помнят работу. Будет нужна мастерская, зови.";
            case LOUISA -> "Ешь, пока горячее. На болоте холодно даже летом.";
            // Residents without a line get an empty string rather than null, so callers can append
            // the result without a null check.
            default -> "";
        };
    }

    /** Строка с текущей целью для этой стадии или пустая строка, если цели нет. */
    private static String whereNow(ServerPlayer player, int stage) {
        String goal = goal(player, stage);
        // A null goal yields an empty string. Otherwise the leading blank line sets the goal apart
        // from any text it is appended to.
        return goal == null ? "" : "\n\nСейчас: [" + goal + "].";
    }
}
