// Stand-in for the Discord Game SDK: sets the user's activity.
package de.jcm.discordgamesdk;

import de.jcm.discordgamesdk.activity.Activity;
import java.util.function.Consumer;

public class ActivityManager {
    /**
     * Always reports NOT_RUNNING at once; the SDK answers later, from runCallbacks.
     */
    public void updateActivity(Activity activity, Consumer<Result> callback) { callback.accept(Result.NOT_RUNNING); }
}
