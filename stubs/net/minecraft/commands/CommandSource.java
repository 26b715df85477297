// Stand-in for the host: net.minecraft.commands.CommandSource, who receives a command's messages (a player, the console).
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

public interface CommandSource {
    void m_213846_(Component message);
}
