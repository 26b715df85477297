/*
 * Keeps the client's hunt spots: each server packet replaces the list whole, reset empties it, and
 * readers always get an unmodifiable list.
 */
package com.velvarix.client;

import com.velvarix.net.s2c.S2CHuntSpots;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** The hunt spots as the server lists them. */
@OnlyIn(Dist.CLIENT)
public final class ClientHunt {

    private static List<BlockPos> spots = List.of();

    private ClientHunt() {}

    public static List<BlockPos> spots() { return spots; }

    /**
     * Copying detaches this list from the packet's; List.copyOf throws on a null spot.
     */
    public static void accept(S2CHuntSpots packet) { spots = List.copyOf(packet.spots); }

    public static void reset() { spots = List.of(); }
}
