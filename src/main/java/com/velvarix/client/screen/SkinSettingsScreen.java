/*
 * Builds the skin page as one toggle per player model part, each reading and writing that part's
 * enabled state in the game options, then a full-width cycler over the arm values bound to the
 * main-hand option. Each row is registered as a factory taking x, y and width, so its position is
 * supplied later.
 */
package com.velvarix.client.screen;

import com.velvarix.client.widget.OceanToggle;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.PlayerModelPart;

/** Skin layers and the main hand (vanilla's {@code options.mainHand}, wired). */
public class SkinSettingsScreen extends OceanSettingsScreen {

    public SkinSettingsScreen(Screen lastScreen) {
        super(lastScreen, Component.m_237115_("velvarix.options.skin"));
    }

    @Override
    protected void collectOptions() {
        Options options = Minecraft.m_91087_().f_91066_;
        // The lambdas capture the loop's part, so each toggle's getter and setter act only on its
        // own model part.
        for (PlayerModelPart part : PlayerModelPart.values()) {
            option((x, y, w) -> new OceanToggle(x, y, w, 20, part.m_36447_(),
                    () -> options.m_168416_(part),
                    selected -> options.m_168418_(part, selected)));
        }
        wideOption((x, y, w) -> OceanOptions.cycler(x, y, w,
                Component.m_237115_("options.mainHand"), options.m_232107_(),
                HumanoidArm.values()));
    }
}
