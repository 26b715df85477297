// Stand-in for the host: net.minecraft.world.level.gameevent.GameEvent, a kind of vibration-causing event.
package net.minecraft.world.level.gameevent;

public class GameEvent {
    public static final GameEvent f_223707_ = new GameEvent("shriek", 32);

    private final String name;
    private final int notificationRadius;

    public GameEvent(String name, int notificationRadius) {
        this.name = name;
        this.notificationRadius = notificationRadius;
    }

    @Override
    public String toString() { return "Game Event{ " + name + " , " + notificationRadius + "}"; }
}
