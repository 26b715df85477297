package com.velvarix.client;

import com.velvarix.client.screen.CaptainPathScreen;
import com.velvarix.client.screen.CharacterScreen;
import com.velvarix.client.screen.CommandsScreen;
import com.velvarix.client.screen.FriendsScreen;
import com.velvarix.client.screen.MainMenuScreen;
import com.velvarix.client.screen.PlayerActionsScreen;
import com.velvarix.client.screen.PlayersScreen;
import com.velvarix.client.screen.PondScreen;
import com.velvarix.client.screen.RealmInventoryScreen;
import com.velvarix.client.screen.SeaEventsScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The client's copy of the friends list and pending requests, replaced whole whenever the server
 * sends a fresh copy. Also handles the server's requests to open screens.
 *
 * <p>Clicking a {@code /plmenu <name>} link in chat opens that player's action screen.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public final class ClientFriends {

    /** A friend. {@code where} is where they are, ready to draw — null when the server sent none. */
    public record Friend(UUID id, String name, boolean online, Component where) {}
    /**
     * A pending friend request, incoming or outgoing; only the player's id and name are kept.
     */
    public record Request(UUID id, String name) {}

    /**
     * These three lists are replaced in place by read, so callers holding the returned references
     * see each new copy without fetching again.
     */
    private static final List<Friend> FRIENDS = new ArrayList<>();
    private static final List<Request> INCOMING = new ArrayList<>();
    private static final List<Request> OUTGOING = new ArrayList<>();
    /**
     * Counts full re-reads; it only ever goes up and wraps past Integer.MAX_VALUE, so compare it
     * for equality rather than order.
     */
    private static int version;

    static {
        // Registering handlers in the static initializer means they exist only once the class has
        // been loaded.
        ClientActs.on("friends", ClientFriends::read);
        ClientActs.on("friends_open",
                tag -> Minecraft.m_91087_().m_91152_(new FriendsScreen(Minecraft.m_91087_().f_91080_)));
        // A missing "name" reads as an empty string, which openMenu ignores as blank.
        ClientActs.on("player_menu", tag -> openMenu(tag.m_128461_("name")));
        // The server names a screen by key; unknown keys are ignored.
        ClientActs.on("open", tag -> {
            Minecraft mc = Minecraft.m_91087_();
            switch (tag.m_128461_("s")) {
                // Both keys go through the same factory, which is passed the key to pick which
                // view opens.
                case "wardrobe", "pets" -> mc.m_91152_(CharacterScreen.on(tag.m_128461_("s")));
                // With unopened prizes waiting, the prizes view opens in place of the plain
                // inventory.
                case "realm" -> mc.m_91152_(ClientLoadouts.crateCount() > 0 ? RealmInventoryScreen.prizes(null)
                        : new RealmInventoryScreen(null));
                case "friends" -> mc.m_91152_(new FriendsScreen(null));
                case "actions" -> mc.m_91152_(new CommandsScreen(null));
                case "events" -> mc.m_91152_(new SeaEventsScreen(null));
                case "pond" -> mc.m_91152_(new PondScreen(null));
                case "players" -> mc.m_91152_(new PlayersScreen(null));
                case "captain" -> mc.m_91152_(new CaptainPathScreen(null));
                case "menu" -> mc.m_91152_(new MainMenuScreen());
                default -> {}
            }
        });
    }

    /**
     * Returns the live list, not a copy; it is sorted online first, then by name, and changes
     * whenever read runs.
     */
    public static List<Friend> friends() {
        return FRIENDS;
    }

    public static List<Request> incoming() {
        return INCOMING;
    }

    public static List<Request> outgoing() {
        return OUTGOING;
    }

    /** Bumps whenever the lists are re-read — screens can compare it to notice a change. */
    public static int version() {
        return version;
    }

    /**
     * Matching ignores case, as do asked and asksMe; with duplicate names the first match is
     * enough.
     */
    public static boolean isFriend(String name) {
        for (Friend f : FRIENDS) if (f.name().equalsIgnoreCase(name)) return true;
        return false;
    }

    /**
     * True when this player has already sent a request to the named player that is still pending.
     */
    public static boolean asked(String name) {
        for (Request r : OUTGOING) if (r.name().equalsIgnoreCase(name)) return true;
        return false;
    }

    /**
     * True when the named player has a request to this player that is still pending.
     */
    public static boolean asksMe(String name) {
        for (Request r : INCOMING) if (r.name().equalsIgnoreCase(name)) return true;
        return false;
    }

    /** Sends a friend action ({@code what} to do, and to whom) to the server. */
    public static void act(String what, String name) {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("do", what);
        tag.m_128359_("name", name);
        // Nothing changes locally here; the lists only change when the server sends a fresh copy
        // back.
        ClientActs.send("friend", tag);
    }

    /** Ask the server for a fresh copy of the lists. */
    public static void refresh() {
        ClientActs.send("friends_req", new CompoundTag());
    }

    /**
     * Does nothing for a null or blank name, or when no local player exists yet.
     */
    public static void openMenu(String name) {
        Minecraft mc = Minecraft.m_91087_();
        // The player check must come first, since the own-name comparison below dereferences the
        // player.
        if (name == null || name.isBlank() || mc.f_91074_ == null) return;
        // Your own name opens the friends hub instead of an action screen.
        if (name.equalsIgnoreCase(mc.f_91074_.m_36316_().getName())) {
            mc.m_91152_(new FriendsScreen(null));
            return;
        }
        // Any other name opens the action screen, whether or not that player is a friend or
        // online.
        mc.m_91152_(new PlayerActionsScreen(name));
    }

    /** A left click on a {@code /plmenu} chat link opens the menu here instead of running the
     *  command. Shift-clicks are left alone. */
    @SubscribeEvent
    public static void onChatClick(ScreenEvent.MouseButtonPressed.Pre event) {
        // Only the left button (0) on the chat screen is handled; other screens and buttons pass
        // through.
        if (!(event.getScreen() instanceof ChatScreen) || event.getButton() != 0) return;
        // This check is true while shift is held, and shift-clicks keep their normal behaviour.
        if (Screen.m_96638_()) return;
        Style style = Minecraft.m_91087_().f_91065_.m_93076_().m_93800_(event.getMouseX(), event.getMouseY());
        if (style == null || style.m_131182_() == null
                || style.m_131182_().m_130622_() != ClickEvent.Action.RUN_COMMAND) return;
        String value = style.m_131182_().m_130623_();
        // The trailing space is required, so a bare "/plmenu" still runs as a command.
        if (!value.startsWith("/plmenu ")) return;
        // Cancelling stops the command from also being sent after the menu opens.
        event.setCanceled(true);
        // 8 is the length of "/plmenu "; for example "/plmenu  Bob " gives "Bob".
        openMenu(value.substring(8).trim());
    }

    private ClientFriends() {}

    /**
     * All three lists are emptied first, so anything absent from the packet disappears, including
     * when the whole tag is empty.
     */
    private static void read(CompoundTag tag) {
        FRIENDS.clear();
        INCOMING.clear();
        OUTGOING.clear();
        // Type 10 is the NBT compound tag type; entries of any other type are not read.
        ListTag list = tag.m_128437_("f", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.m_128728_(i);
            Component where = null;
            // A "w" that is absent or fails to parse as JSON leaves where null and does not drop
            // the friend.
            if (t.m_128441_("w")) {
                try {
                    where = Component.Serializer.m_130701_(t.m_128461_("w"));
                } catch (RuntimeException badJson) {
                    where = null;
                }
            }
            // Missing fields read as defaults: an empty name and offline.
            FRIENDS.add(new Friend(t.m_128342_("u"), t.m_128461_("n"), t.m_128471_("on"), where));
        }
        // Online first, then by name.
        FRIENDS.sort((a, b) -> a.online() != b.online() ? a.online() ? -1 : 1
                : a.name().compareToIgnoreCase(b.name()));
        // "in" feeds the incoming list and "out" the outgoing one; requests keep the server's
        // order and are not sorted.
        for (String key : new String[]{"in", "out"}) {
            ListTag l = tag.m_128437_(key, 10);
            for (int i = 0; i < l.size(); i++) {
                Request r = new Request(l.m_128728_(i).m_128342_("u"), l.m_128728_(i).m_128461_("n"));
                (key.equals("in") ? INCOMING : OUTGOING).add(r);
            }
        }
        // Bumped only after all three lists are filled, so a screen that notices the change sees
        // the full copy.
        version++;
    }
}
