// Stand-in for the host: a toast with a title and message, one per id.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class SystemToast implements Toast {
    private final SystemToastIds id;
    private Component title;
    private Component message;

    public SystemToast(SystemToastIds id, Component title, Component message) {
        this.id = id;
        this.title = title;
        this.message = message;
    }

    /**
     * The minecraft argument is ignored; the real factory uses its font to wrap the message.
     */
    public static SystemToast m_94847_(Minecraft minecraft, SystemToastIds id, Component title, Component message) {
        return new SystemToast(id, title, message);
    }

    public enum SystemToastIds {
        PERIODIC_NOTIFICATION
    }
}
