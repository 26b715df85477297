/*
 * Caches the latest state for each of two board slots and turns use/attack presses into page turns
 * while the player aims at a board. Packets fill states by slot. Other code reports the aim
 * through setAimed/clearAimed, and onInteract reads both before changing page, cancelling the
 * input and playing a click.
 */
package com.velvarix.client;

import com.velvarix.net.s2c.S2CSpawnBoards;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Что сейчас показывает каждое из двух табло и на какое смотрит игрок.
 * ПКМ/ЛКМ по табло под прицелом листают страницы.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public final class ClientSpawnBoards {

    /**
     * Indexed by slot, so only slots 0 and 1 are valid.
     */
    private static final S2CSpawnBoards[] states = new S2CSpawnBoards[2];

    private static int page;

    /** Слот под прицелом, -1 если ни одного. */
    private static int aimedSlot = -1;

    private ClientSpawnBoards() {
    }

    public static void accept(S2CSpawnBoards packet) {
        // Packets with a slot outside 0..1 are silently ignored.
        if (packet.slot >= 0 && packet.slot < states.length) {
            states[packet.slot] = packet;
        }
    }

    public static S2CSpawnBoards get(int slot) {
        // This has no bounds check, so a slot outside 0..slots()-1 throws
        // ArrayIndexOutOfBoundsException.
        return states[slot];
    }

    public static int slots() {
        return states.length;
    }

    /** Есть ли хоть одно непустое табло. */
    public static boolean present() {
        for (S2CSpawnBoards state : states) {
            if (state != null && !state.boards.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears the slots and the aim, but the page number is kept.
     */
    public static void reset() {
        Arrays.fill(states, null);
        aimedSlot = -1;
    }

    public static int page() {
        return page;
    }

    public static void clearAimed() {
        aimedSlot = -1;
    }

    public static void setAimed(int slot) {
        aimedSlot = slot;
    }

    public static boolean aimed() {
        // Only slot 0 counts as aimed, and only while no screen is open.
        return aimedSlot == 0 && Minecraft.m_91087_().f_91080_ == null;
    }

    @SubscribeEvent
    public static void onInteract(InputEvent.InteractionKeyMappingTriggered event) {
        // The input is left untouched unless a non-empty board is shown and aimed at.
        if (!present() || !aimed()) {
            return;
        }
        if (event.isUseItem()) {
            page++;
        } else if (event.isAttack()) {
            page--;
        } else {
            return;
        }
        // Cancelling keeps the press from reaching normal use/attack handling, and the swing is
        // turned off so the hand does not animate.
        event.setCanceled(true);
        event.setSwingHand(false);
        Minecraft.m_91087_().m_91106_()
                .m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_11713_, 1.0F));
    }
}
