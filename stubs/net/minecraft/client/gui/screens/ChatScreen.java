// Stand-in for the host: the chat input line; Enter sends the line (posting ClientChatEvent first).
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.event.ClientChatEvent;
import net.minecraftforge.common.MinecraftForge;

public class ChatScreen extends Screen {
    protected EditBox f_95573_;
    private String f_95576_;

    public ChatScreen(String initial) {
        super(Component.m_237115_("chat_screen.title"));
        this.f_95576_ = initial;
    }

    @Override
    protected void m_7856_() {
        f_95573_ = new EditBox(f_96547_, 4, f_96544_ - 12, f_96543_ - 4, 12, Component.m_237115_("chat.editBox"));
        f_95573_.m_94199_(256);
        f_95573_.m_94182_(false);
        f_95573_.m_94144_(f_95576_);
        m_7787_(f_95573_);
        m_264313_(f_95573_);
    }

    @Override
    public void m_6574_(net.minecraft.client.Minecraft minecraft, int width, int height) {
        String value = f_95573_ == null ? f_95576_ : f_95573_.m_94155_();
        f_95576_ = value;
        super.m_6574_(minecraft, width, height);
    }

    @Override
    public boolean m_7933_(int key, int scanCode, int modifiers) {
        if (key == 256) {
            f_96541_.m_91152_(null);
            return true;
        }
        // Only Escape, Enter and keypad Enter are handled by this stub; the game's chat screen
        // also uses the arrow keys for sent-message history and command suggestions.
        if (key == 257 || key == 335) {
            if (m_241797_(f_95573_.m_94155_(), true)) f_96541_.m_91152_(null);
            return true;
        }
        return super.m_7933_(key, scanCode, modifiers);
    }

    public String m_95588_(String message) {
        return message.trim().replaceAll("\\s+", " ");
    }

    /** Sends the line as chat or, with a leading slash, as a command; true when the screen should close. */
    public boolean m_241797_(String message, boolean addToRecent) {
        message = m_95588_(message);
        if (message.isEmpty()) return true;
        if (addToRecent) f_96541_.f_91065_.m_93076_().m_93783_(message);
        ClientChatEvent event = new ClientChatEvent(message);
        if (MinecraftForge.EVENT_BUS.post(event)) return true;
        message = event.getMessage();
        if (message == null || message.isEmpty()) return true;
        if (f_96541_.f_91074_ == null) return true;
        if (message.startsWith("/")) f_96541_.f_91074_.f_108617_.m_246623_(message.substring(1));
        else f_96541_.f_91074_.f_108617_.m_246175_(message);
        return f_96541_.f_91080_ == this;
    }

    @Override public boolean m_7043_() { return false; }
}
