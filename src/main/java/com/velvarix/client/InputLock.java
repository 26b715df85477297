package com.velvarix.client;

import net.minecraft.client.player.Input;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Strips the player's movement input while the passage is locked. */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public final class InputLock {
    private InputLock() {}

    public static boolean locked() { return ClientEvents.passageLocked(); }

    /** Clears movement, jump and sneak input on every update while locked. */
    @SubscribeEvent
    public static void onInput(MovementInputUpdateEvent event) {
        if (!locked()) return;
        Input input = event.getInput();
        input.f_108567_ = 0f;
        input.f_108566_ = 0f;
        // The four directional flags are all cleared in one chained assignment.
        input.f_108568_ = input.f_108569_ = input.f_108570_ = input.f_108571_ = false;
        input.f_108572_ = false;
        input.f_108573_ = false;
    }
}
