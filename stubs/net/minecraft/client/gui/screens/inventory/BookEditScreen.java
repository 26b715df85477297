// Stand-in for the host: the book and quill screen.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class BookEditScreen extends Screen {
    private final Player owner;
    private final ItemStack book;
    private final InteractionHand hand;

    public BookEditScreen(Player owner, ItemStack book, InteractionHand hand) {
        super(Component.m_237119_());
        this.owner = owner;
        this.book = book;
        this.hand = hand;
    }
}
