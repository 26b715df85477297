/*
 * Adds one client-side tooltip line to a worn item, giving its most worn repair job as a
 * percentage, who repairs it, and the summed price of every job, coloured by how worn it is. Empty
 * stacks, tooltips without a player, items with no jobs and wear under 5% get no line.
 */
package com.velvarix.client;

import com.velvarix.Units;
import com.velvarix.economy.GearRepair;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Shows how worn an item is, who repairs it, and what the repair costs. */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public final class RepairTooltip {

  private RepairTooltip() {}

  @SubscribeEvent
  public static void onTooltip(ItemTooltipEvent event) {
    if (event.getItemStack().m_41619_() || event.getEntity() == null) return;
    List<GearRepair.Job> jobs = GearRepair.jobsOf(event.getItemStack());
    if (jobs.isEmpty()) return;
    // The worst job sets the figure, so a worst wear of 0.836 rounds to 84.
    int pct = Math.round(GearRepair.worstWear(jobs) * 100f);
    if (pct < 5) return;  // too little wear to mention
    long price = 0;
    for (GearRepair.Job j : jobs) price += j.price();
    // With these thresholds 84 shows red, 60 gold and 30 gray.
    ChatFormatting colour = pct >= 80 ? ChatFormatting.RED
        : pct >= 50 ? ChatFormatting.GOLD : ChatFormatting.GRAY;
    // Every master other than SMITH is shown as the netmaker.
    String who = GearRepair.masterFor(event.getItemStack()) == GearRepair.Master.SMITH
        ? "repair.velvarix.at_smith" : "repair.velvarix.at_netmaker";
    event.getToolTip().add(Component.m_237110_("repair.velvarix.tooltip",
        pct, Component.m_237115_(who), Units.grouped(price)).m_130940_(colour));
  }
}
