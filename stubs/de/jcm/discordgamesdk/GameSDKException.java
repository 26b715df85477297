// Stand-in for the Discord Game SDK: a call that failed with a result code.
package de.jcm.discordgamesdk;

public class GameSDKException extends RuntimeException {
    private final Result result;

    public GameSDKException(Result result) {
        super("Game SDK operation failed: " + result);
        this.result = result;
    }
}
