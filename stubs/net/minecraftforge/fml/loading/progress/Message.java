// Stand-in for the host: a message of the loading screen.
package net.minecraftforge.fml.loading.progress;

public class Message {
    private final String text;

    public Message(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
