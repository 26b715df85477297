package com.velvarix.server;

import net.minecraft.server.level.ServerLevel;

/**
 * Checks whether chunks are loaded, and asks for the missing ones to be loaded with a
 * short-lived ticket instead of loading them on the spot.
 */
public final class ChunkWarm {
	private ChunkWarm() {}

	/** A ticket that holds a chunk open for 400 ticks. */
	private static final net.minecraft.server.level.TicketType<net.minecraft.world.level.ChunkPos> WARM =
			net.minecraft.server.level.TicketType.m_9465_("velvarix_warm",
					java.util.Comparator.comparingLong(net.minecraft.world.level.ChunkPos::m_45588_), 400);

	/**
	 * Whether the chunk is loaded. If it is not, a ticket is added so it gets loaded,
	 * and false is returned.
	 */
	public static boolean ready(ServerLevel level, int cx, int cz) {
		// Asks only for a chunk that is already loaded, so this never loads or generates one
		// itself.
		if (level.m_7726_().m_7131_(cx, cz) != null)
			return true;
		net.minecraft.world.level.ChunkPos pos = new net.minecraft.world.level.ChunkPos(cx, cz);
		// Level 1 around the chunk; calling again while it is pending just renews the ticket.
		level.m_7726_().m_8387_(WARM, pos, 1, pos);
		return false;
	}

	/** Block-space convenience for callers that hold positions rather than chunk coords. */
	public static boolean ready(ServerLevel level, net.minecraft.core.BlockPos pos) {
		// Shifting by 4 is floor division by 16, so negative coordinates map correctly, e.g. x =
		// -1 gives chunk -1.
		return ready(level, pos.m_123341_() >> 4, pos.m_123343_() >> 4);
	}

	/** Whether every chunk within the given block radius of the centre is loaded. */
	public static boolean ready(ServerLevel level, net.minecraft.core.BlockPos centre, int blocks) {
		boolean whole = true;
		// Keeps looping after a miss so every missing chunk in the square gets its ticket on the
		// same call.
		for (int cx = (centre.m_123341_() - blocks) >> 4; cx <= (centre.m_123341_() + blocks) >> 4; cx++)
			for (int cz = (centre.m_123343_() - blocks) >> 4; cz <= (centre.m_123343_() + blocks) >> 4; cz++)
				if (!ready(level, cx, cz))
					whole = false;
		return whole;
	}
}
