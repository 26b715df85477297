// Stand-in for the Discord Game SDK: the connection to a running Discord client. No Discord client runs
// next to this build, so creating one fails the way the SDK does when Discord is not running.
package de.jcm.discordgamesdk;

import java.util.function.BiConsumer;

public class Core implements AutoCloseable {
    public Core(CreateParams params) {
        throw new GameSDKException(Result.NOT_RUNNING);
    }

    public ActivityManager activityManager() { throw new GameSDKException(Result.NOT_RUNNING); }
    public void setLogHook(LogLevel minLevel, BiConsumer<LogLevel, String> hook) {}
    public void runCallbacks() { throw new GameSDKException(Result.NOT_RUNNING); }
    @Override public void close() {}
}
