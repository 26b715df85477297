/*
 * Caches the live-stream list from the server and opens or refreshes the streams screen as the
 * packet says. Readers get the cached immutable list, and isLive() searches it. fake() fills it
 * with generated entries instead.
 */
package com.velvarix.client;

import com.velvarix.client.screen.StreamsScreen;
import com.velvarix.net.s2c.S2CStreams;
import com.velvarix.social.Streams;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Кэш ленты трансляций и быстрое открытие. */
@OnlyIn(Dist.CLIENT)
public final class ClientStreams {

    private static List<Streams.Live> live = List.of();

    private ClientStreams() {
    }

    public static void accept(S2CStreams packet) {
        // The list is copied into an immutable one, so later changes to the packet's list do not
        // affect the cache.
        live = List.copyOf(packet.live());
        Minecraft mc = Minecraft.m_91087_();
        // An open flag always pushes a new screen on top of the current one. Otherwise the list
        // only refreshes if that screen is already showing.
        if (packet.open()) {
            mc.m_91152_(new StreamsScreen(mc.f_91080_));
        } else if (mc.f_91080_ instanceof StreamsScreen s) {
            s.refresh();
        }
    }

    public static List<Streams.Live> live() {
        return live;
    }

    /** В эфире ли этот ник (без учета регистра). */
    public static boolean isLive(String nick) {
        if (nick == null || live.isEmpty()) {
            return false;
        }
        // Both sides are lowercased with Locale.ROOT, so the match does not depend on the system
        // language.
        String n = nick.toLowerCase(Locale.ROOT);
        for (Streams.Live l : live) {
            if (l.nick().toLowerCase(Locale.ROOT).equals(n)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Фейковая лента для демонстрации.
     */
    public static void fake(int n) {
        List<Streams.Live> out = new ArrayList<>();
        String[] nicks = {"Dev", "KapitanSom", "RybakTV", "Морская_Ведьма", "pike_hunter", "Okun"};
        String[] titles = {
                "Ловим мифику на Пепельном атолле! Розыгрыш ящика в конце стрима",
                "Морской бой клан на клан",
                "Первый вечер новичка",
                "Тихий чилл на рыбалке",
                "Залп бортом: учимся стрелять",
                "Копим на галеон"};
        // Nicks and titles repeat after six entries. For i=2 the entry gets nick and title index
        // 2, the number 1200/3 = 400, a start time 75 minutes ago, and its last flag set to true,
        // because every third entry has it.
        for (int i = 0; i < n; i++) {
            out.add(new Streams.Live(nicks[i % nicks.length], "chan" + i,
                    titles[i % titles.length], "VelvaRix",
                    1200 / (i + 1), System.currentTimeMillis() - (i + 1) * 25L * 60_000L,
                    i % 3 == 2));
        }
        live = List.copyOf(out);
    }

    public static void clear() {
        live = List.of();
    }
}
