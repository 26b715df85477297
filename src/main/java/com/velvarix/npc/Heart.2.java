package com.velvarix.npc;

import com.velvarix.VelvaRix;
import com.velvarix.Units;
import com.velvarix.capability.FCCapabilities;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.data.VelvaRixData;
import com.velvarix.economy.GearRepair;
import com.velvarix.economy.Prices;
import com.velvarix.entity.tide.IslanderEntity;
import com.velvarix.inventory.Backpacks;
import com.velvarix.item.RelicItem;
import com.velvarix.location.FishingLocation;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.s2c.S2CNpc;
import com.velvarix.registry.FCItems;
import com.velvarix.ship.ShipUpgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "velvarix")
public final class Heart {

    static final int TIM = 1;
    static final int CORVUS = 6;

    private record Isle(String zone, String name, Who local, String lord, HeartScene scene) {
        ResourceLocation id() {
            return VelvaRix.id(zone);
        }
    }

    public static final String[] RECORDS_IDS = {"n0", "n1", "n2", "n3", "n4", "n5", "n6", "n7", "n8",
            "s1", "s2", "s3", "s4", "s5", "s6", "s7", "s8", "d1", "d2", "d3"};

    private static final Map<UUID, List<Object>> OUTBOX = new HashMap<>();

    // Hint about the hull tier still needed to reach the isle; empty when it is already reachable.
    private static String hullNote(ServerPlayer player, Isle isle) {
        FishingLocation location = VelvaRixData.location(isle.id()).orElse(null);
        if (location == null) {
            return "";
        }
        int hull = progress(player).ship().tier(ShipUpgrade.HULL);
        // A hull tier equal to the required tier counts as enough. If the isle has no location
        // data, no hint is given.
        if (hull >= location.requiredHull()) {
            return "";
        }
        return "\n\n\u0414\u043e \u043d\u0435\u0433\u043e \u043d\u0443\u0436\u0435\u043d \u043a\u043e\u0440\u043f\u0443\u0441 ["
                + location.requiredHull()
                + "-\u0433\u043e \u0443\u0440\u043e\u0432\u043d\u044f] \u0443 \u041c\u0430\u0440\u0442\u044b \u043d\u0430 \u0432\u0435\u0440\u0444\u0438 (\u0441\u0435\u0439\u0447\u0430\u0441 "
                + hull + "-\u0439).";
    }

    private static int crew(Player player) {
        int n = 0;
        for (String c : new String[]{"greg", "ilya", "sam", "louisa", "pip"}) {
            if (flag(player, "crew." + c)) {
                n++;
            }
        }
        return n;
    }

    private static boolean allFreed(ServerPlayer player) {
        // Isles are checked by index, from "freed.0" up to ISLES.length - 1. Reordering ISLES
        // would change which flag stands for which isle.
        for (int i = 0; i < ISLES.length; i++) {
            if (!flag(player, "freed." + i)) {
                return false;
            }
        }
        return true;
    }

    private static boolean lighthouse(Player player) {
        return flag(player, "lighthouse");
    }

    // True once every record, crew member, isle and side quest is done.
    private static boolean secret(ServerPlayer player) {
        // Records are counted by set bits, so the bitmask must hold one distinct bit per entry of
        // RECORDS_IDS. The crew threshold of 5 matches the five names checked in crew.
        return Integer.bitCount(records(player)) >= RECORDS_IDS.length && crew(player) >= 5 && flag(player, "hank")
                && flag(player, "naya.1") && flag(player, "naya.2") && allFreed(player) && flag(player, "ordan")
                && lighthouse(player);
    }

    private static String reward(ServerPlayer player, long coins, ItemStack... items) {
        // The base amount goes through Prices.reward first. If the adjusted value is zero or less,
        // no coins are granted, no coin line is shown, and no sync happens.
        coins = Prices.reward(coins);
        List<String> parts = new ArrayList<>();
        if (coins > 0L) {
            PlayerProgress progress = progress(player);
            progress.addBonusCoins(coins);
            FCCapabilities.sync(player, progress);
            parts.add("\ue000 " + Units.grouped(coins));
        }
        for (ItemStack item : items) {
            // The item name is read before Backpacks.give receives the stack, in case giving
            // changes it.
            parts.add(item.m_41786_().getString());
            Backpacks.give(player, item);
        }
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12275_, SoundSource.PLAYERS, 0.6F, 1.2F);
        // If there is nothing to list, an empty string is returned, so callers can append the
        // result without checking. The sound plays either way.
        return parts.isEmpty() ? ""
                : "\n\n\u041d\u0430\u0433\u0440\u0430\u0434\u0430: [" + String.join(", ", parts) + "].";
    }

    private static ItemStack salvage(int count) {
        return new ItemStack(FCItems.SALVAGE.get(), count);
    }

    // Named dagger marked with a tag so it can be found and taken back later.
    private static ItemStack dirk(boolean forged) {
        ItemStack stack = new ItemStack(Items.f_42383_);
        stack.m_41714_(Component.m_237113_(forged
                ? "\u041a\u043e\u0440\u0442\u0438\u043a \u0410\u0440\u0442\u0443\u0440\u0430, \u043f\u0435\u0440\u0435\u043a\u043e\u0432\u0430\u043d\u043d\u044b\u0439"
                : "\u041a\u043e\u0440\u0442\u0438\u043a \u0410\u0440\u0442\u0443\u0440\u0430")
                .m_130938_(s -> s.m_131155_(false).m_178520_(15254634)));
        // This tag is the marker that takeDirk looks for.
        stack.m_41784_().m_128379_("FcArthurDirk", true);
        if (forged) {
            stack.m_41663_(Enchantments.f_44977_, 2);
            stack.m_41663_(Enchantments.f_44986_, 2);
        }
        return stack;
    }

    private static boolean takeDirk(ServerPlayer player) {
        Inventory inventory = player.m_150109_();
        for (int i = 0; i < inventory.m_6643_(); i++) {
            ItemStack stack = inventory.m_8020_(i);
            // The dagger is found by its tag, not by its name, so a renamed or forged copy still
            // matches. Only the first match is removed.
            if (stack.m_41782_() && stack.m_41783_().m_128471_("FcArthurDirk")) {
                inventory.m_6836_(i, ItemStack.f_41583_);
                return true;
            }
        }
        return false;
    }

    private static int relics(ServerPlayer player) {
        int n = 0;
        Inventory inventory = player.m_150109_();
        for (int i = 0; i < inventory.m_6643_(); i++) {
            if (inventory.m_8020_(i).m_41720_() instanceof RelicItem) {
                // Relics are counted per item, not per slot: two stacks of 3 give 6.
                n += inventory.m_8020_(i).m_41613_();
            }
        }
        return n;
    }

    private static boolean takeRelic(ServerPlayer player) {
        Inventory inventory = player.m_150109_();
        for (int i = 0; i < inventory.m_6643_(); i++) {
            ItemStack stack = inventory.m_8020_(i);
            if (stack.m_41720_() instanceof RelicItem) {
                // This takes a single relic from the first relic stack found. The slot is then
                // marked changed so the shrink is saved and synced.
                stack.m_41774_(1);
                inventory.m_6596_();
                return true;
            }
        }
        return false;
    }

    public static NpcScript preset(Who who) {
        NpcScript script = new NpcScript();
        script.name = who.name;
        script.title = who.title;
        script.face = who.face();
        script.rooted = true;
        script.story = "heart:" + who.id;
        // A preset starts with one empty page. The real pages are built when the player talks, in
        // talk.
        script.pages.add(new NpcScript.Page("", new ArrayList<>()));
        return script;
    }

    public static void equip(IslanderEntity npc, Who who) {
        Item held = switch (who) {
            case TIM -> Items.f_42523_;
            case FINEAS -> Items.f_151059_;
            case CORVUS -> Items.f_42614_;
            case PIP -> Items.f_42522_;
            default -> null;
        };
        if (held == null) {
            if (!npc.m_21205_().m_41619_()) {
                npc.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
            }
            return;
        }
        // If the NPC already holds the right item, the stack is left alone, so repeated talks do
        // not replace it.
        if (npc.m_21205_().m_150930_(held)) {
            return;
        }
        npc.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(held));
        // A drop chance of zero keeps the prop item from dropping when the NPC dies.
        npc.m_21409_(EquipmentSlot.MAINHAND, 0.0f);
    }

    public static boolean isHeart(IslanderEntity npc) {
        NpcScript script = npc.script();
        return script != null && script.story.startsWith("heart:") && Who.of(script.story) != null;
    }

    private record Shown(int npc, NpcScript script) {}

    private static final Map<UUID, Shown> SHOWN = new HashMap<>();
    private static final Map<UUID, HeartScene> PENDING = new HashMap<>();

    static NpcScript shown(ServerPlayer player, IslanderEntity npc) {
        Shown shown = SHOWN.get(player.m_20148_());
        // The script is returned only if it was shown for this same entity id. This keeps a stale
        // dialogue from another NPC from being used.
        return shown != null && shown.npc() == npc.m_19879_() ? shown.script() : null;
    }

    static void show(ServerPlayer player, IslanderEntity npc, NpcScript script, int page) {
        SHOWN.put(player.m_20148_(), new Shown(npc.m_19879_(), script));
        FCNetwork.toPlayer(player, new S2CNpc(0, npc.m_19879_(), script.write(), page));
    }

    static void forget(ServerPlayer player) {
        SHOWN.remove(player.m_20148_());
    }

    public static void talk(ServerPlayer player, IslanderEntity npc) {
        Who who = Who.of(npc.script().story);
        if (who == null) {
            return;
        }
        equip(npc, who);
        Talk talk = build(player, who);
        // The dialogue is rebuilt on every talk from the player's current progress. The speaker
        // name can differ per player.
        show(player, npc, talk.into(npc.script(), nameFor(player, who)), 0);
        Story.sync(player);
    }

    static void act(ServerPlayer player, IslanderEntity npc, String token) {
        act(player, npc, token, false);
    }

    static void act(ServerPlayer player, IslanderEntity npc, String token, boolean silent) {
        Who who = Who.of(npc.script().story);
        if (who == null) {
            return;
        }
        // The smith's gear repair opens its own menu instead of a dialogue branch.
        if ("repair_gear".equals(token) && who == Who.BORN) {
            GearRepair.open(player, GearRepair.Master.SMITH);
            return;
        }
        // A fresh outbox is opened for this player before the action runs, and the finally block
        // always flushes it, even when the action throws or returns early.
        OUTBOX.put(player.m_20148_(), new ArrayList<>());
        try {
            Talk reply = action(player, who, token);
            // A null reply means the token started no new branch. A non-silent call then redraws
            // the current dialogue, and a silent call does nothing more.
            if (reply == null) {
                if (!silent) {
                    talk(player, npc);
                }
                return;
            }
            // In silent mode the reply pages go to chat instead of a screen. The shown-script
            // entry is then dropped, so a later button press cannot act on a dialogue the player
            // never saw.
            if (silent) {
                String name = nameFor(player, who);
                for (NpcScript.Page page : reply.pages) {
                    chat(player, name, page.text());
                }
                forget(player);
            } else {
                show(player, npc, reply.into(npc.script(), nameFor(player, who)), 0);
            }
        } finally {
            flush(player);
        }
        // This runs only after a reply or a redraw. It is skipped on the repair menu and unknown
        // speaker paths.
        Story.sync(player);
    }

    private static String nameFor(ServerPlayer player, Who who) {
        if (who == Who.HANK && flag(player, "hank")) {
            return "Капитан Хэнк";
        }
        // This name is used for stages past isle(6, 3) but not at isle(6, 3) itself.
        if (who == Who.CORVUS && stage(player) >= isle(6, 3) && stage(player) != isle(6, 3)) {
            return "Пустой архив";
        }
        return who.name;
    }

    private static final class Talk {
        private final List<NpcScript.Page> pages = new ArrayList<>();

        Talk page(String text, NpcScript.Button... buttons) {
            pages.add(new NpcScript.Page(text, new ArrayList<>(List.of(buttons))));
            return this;
        }

        /**
         * The result is the 1-based number the next added page will have. With two pages, it
         * returns 3.
         */
        int next() {
            return pages.size() + 1;
        }

        NpcScript into(NpcScript base, String name) {
            NpcScript script = new NpcScript();
            script.name = name;
            script.title = base.title;
            script.face = base.face;
            script.rooted = base.rooted;
            script.story = base.story;
            // The base supplies only identity and appearance. Its pages are replaced entirely by
            // this talk's pages.
            script.pages.addAll(pages);
            return script;
        }
    }

    private static NpcScript.Button go(String label, int page) {
        return new NpcScript.Button(label, NpcScript.Action.PAGE, Integer.toString(page));
    }

    private static NpcScript.Button bye(String label) {
        return new NpcScript.Button(label, NpcScript.Action.CLOSE, "");
    }

    private static NpcScript.Button act(String label, String token) {
        return new NpcScript.Button(label, NpcScript.Action.STORY, token);
    }

    private static Talk build(ServerPlayer player, Who who) {
        int stage = stage(player);
        // A main-story dialogue takes priority. The idle talk is used only when the main one
        // returns null.
        Talk main = mainTalk(player, who, stage);
        if (main != null) {
            return main;
        }
        return idle(player, who, stage);
    }
}
