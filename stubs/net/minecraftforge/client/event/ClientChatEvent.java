// Stand-in for Forge: the chat line the player is about to send.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

@Cancelable
public class ClientChatEvent extends Event {
    private final String originalMessage;
    /**
     * Unlike Forge, this stub offers no setMessage.
     */
    private String message;

    public ClientChatEvent(String message) {
        this.originalMessage = message;
        this.message = message;
    }

    public String getMessage() { return message; }
}
