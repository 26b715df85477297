package com.velvarix.client;

import com.velvarix.net.s2c.S2CSeaTasks;
import com.velvarix.sea.SeaSpot;
import com.velvarix.sea.SeaTasks;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Client copy of the sea tasks the server sent, with their progress. */
@OnlyIn(Dist.CLIENT)
public final class ClientSeaTasks {
    private ClientSeaTasks() {}

    private static S2CSeaTasks state;

    public static void accept(S2CSeaTasks packet) { state = packet; }
    public static S2CSeaTasks get() { return state; }
    public static void forget() { state = null; }

    /** Does the player have an unfinished task at this spot?
     *  @return true if yes */
    public static boolean wanted(SeaSpot spot) {
        if (state == null) return false;
        for (int i = 0; i < state.tasks.size(); i++) {
            SeaTasks.Task task = state.tasks.get(i);
            // A task with no progress entry counts as unfinished. Tasks are compared by identity
            // with the spot.
            if (task.spot() == spot && (i >= state.done.length || state.done[i] < task.goal())) return true;
        }
        return false;
    }
}
