package com.velvarix.npc;

import com.velvarix.entity.tide.IslanderEntity;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.s2c.S2CNpc;
import com.velvarix.registry.FCEntities;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;

public final class NpcScripts {

    /** Base reach; an NPC is looked up within twice this distance. */
    private static final double REACH = 8.0;

    private NpcScripts() {}

    /** Only a player with command rights may write scripts. */
    public static boolean mayEdit(ServerPlayer player) {
        return player.m_20310_(2);
    }

    /** Show an NPC's speech: the whole script is sent to the client. */
    public static void talk(ServerPlayer player, IslanderEntity npc, int page) {
        NpcScript script = npc.script();
        if (script == null) return;
        // A heart or story NPC shows its own screen instead of the stored pages, and the page
        // argument is ignored.
        if (Heart.isHeart(npc)) { Heart.talk(player, npc); voice(player, npc); return; }
        if (Story.isStory(npc))  { Story.talk(player, npc); voice(player, npc); return; }
        // The start page is clamped the same way as NpcScript.page, e.g. 5 on a 3-page script
        // gives 2.
        int start = Math.max(0, Math.min(script.pages.size() - 1, page));
        FCNetwork.toPlayer(player, new S2CNpc(0, npc.m_19879_(), script.write(), start));
        voice(player, npc);
    }

    /** Each line spoken is a small, quiet voice: audible, but not loud. */
    private static void voice(ServerPlayer player, IslanderEntity npc) {
        player.m_9236_().m_5594_(null, npc.m_20183_(),
                SoundEvents.f_12503_, SoundSource.NEUTRAL, 0.5f, 1.1f);
    }

    /** Open the script editor for an NPC. */
    public static void edit(ServerPlayer player, IslanderEntity npc) {
        if (!mayEdit(player)) return;
        NpcScript script = npc.script();
        // An NPC with no script still opens the editor, with a blank template that is not yet
        // saved.
        if (script == null) script = NpcScript.blank();
        FCNetwork.toPlayer(player, new S2CNpc(1, npc.m_19879_(), script.write(), 0));
    }

    private static IslanderEntity find(ServerPlayer player, int entityId) {
        if (player.m_9236_().m_6815_(entityId) instanceof IslanderEntity npc) {
            // If the NPC is more than 16 blocks away it counts as not found, so far-off entity ids
            // cannot be used.
            if (npc.m_20280_(player) > REACH * REACH * 4) return null;
            return npc;
        }
        return null;
    }

    /** A button was pressed on an NPC's speech screen. */
    public static void press(ServerPlayer player, int entityId, int page, int button) {
        press(player, entityId, page, button, false);
    }

    /**
     * @param silent whether the press skips story actions; a heart is told of it instead
     */
    public static void press(ServerPlayer player, int entityId, int page, int button, boolean silent) {
        IslanderEntity npc = find(player, entityId);
        if (npc == null || npc.script() == null) return;
        /* presses only count from close by */
        if (npc.m_20280_(player) > 64.0D) return;
        // The buttons are looked up in the script the player was actually shown, so heart and
        // story screens resolve the same index the client saw.
        NpcScript script = Heart.isHeart(npc) ? Heart.shown(player, npc)
                : Story.isStory(npc) ? Story.shown(player, npc) : npc.script();
        if (script == null) return;
        NpcScript.Page current = script.page(page);
        // The button index comes from the client and is checked against the current page before
        // use.
        if (button < 0 || button >= current.buttons().size()) return;
        NpcScript.Button b = current.buttons().get(button);

        switch (b.action()) {
            case CLOSE -> {
                // Closing clears any heart or story state kept for this player.
                Story.forget(player);
                Heart.forget(player);
                FCNetwork.toPlayer(player, new S2CNpc(2, entityId, new CompoundTag(), 0));
            }
            case PAGE -> {
                int target;
                try {
                    // The arg is 1-based, e.g. "3" opens index 2. A non-number arg goes to the
                    // next page, and talk clamps the result.
                    target = Integer.parseInt(b.arg().trim()) - 1;
                } catch (NumberFormatException e) {
                    target = page + 1;
                }
                if (Heart.isHeart(npc)) {
                    Heart.show(player, npc, script,
                            Math.max(0, Math.min(script.pages.size() - 1, target)));
                    return;
                }
                if (Story.isStory(npc)) {
                    Story.show(player, npc, script,
                            Math.max(0, Math.min(script.pages.size() - 1, target)));
                    return;
                }
                talk(player, npc, target);
            }
            case COMMAND -> {
                /* close the screen before running the command */
                FCNetwork.toPlayer(player, new S2CNpc(2, entityId, new CompoundTag(), 0));
                // "%player%" becomes the presser's name, and a leading '/' is dropped, since the
                // dispatcher expects no slash.
                String cmd = b.arg().replace("%player%", player.m_36316_().getName()).trim();
                if (cmd.startsWith("/")) cmd = cmd.substring(1);
                if (cmd.isEmpty()) return;
                MinecraftServer server = player.m_20194_();
                if (server == null) return;
                // The command runs at the player's position and in their level, at permission
                // level 2, the level needed to write scripts, whatever the player's own rights are.
                CommandSourceStack source = server.m_129893_()
                        .m_81348_(player.m_20182_())
                        .m_81327_(player.m_284548_())
                        .m_81325_(2)
                        .m_81324_();
                server.m_129892_().m_230957_(source, cmd);
            }
            case STORY -> {
                // Heart NPCs always get the act and are told if it was silent. Story NPCs get it
                // only when not silent.
                if (Heart.isHeart(npc))  Heart.act(player, npc, b.arg(), silent);
                else if (!silent)        Story.act(player, npc, b.arg());
            }
        }
    }

    /** Save (or delete) an NPC's script from the editor. */
    public static void save(ServerPlayer player, int entityId, CompoundTag tag, boolean delete) {
        if (!mayEdit(player)) return;
        IslanderEntity npc = find(player, entityId);
        if (npc == null) {
            player.m_5661_(Component.m_237115_("npc.velvarix.lost").m_130940_(ChatFormatting.RED), true);
            return;
        }
        if (delete) {
            NpcRegistry.forget(npc);
            // The NPC is dropped from the registry before it is discarded.
            npc.m_146870_();
            player.m_5661_(Component.m_237115_("npc.velvarix.removed").m_130940_(ChatFormatting.GOLD), true);
            return;
        }
        NpcScript script = NpcScript.read(tag);
        /* a story is made elsewhere; the editor does not strip it away */
        if (npc.script() != null) script.story = npc.script().story;
        npc.setScript(script);
        player.m_5661_(Component.m_237110_("npc.velvarix.saved", script.name).m_130940_(ChatFormatting.GREEN), true);
    }

    /** Which NPC each builder is moving, by player id. */
    private static final Map<UUID, Integer> MOVING = new HashMap<>();

    /** Pick the NPC up to carry it somewhere else. */
    public static void startMove(ServerPlayer player, int entityId, CompoundTag tag) {
        if (!mayEdit(player)) return;
        IslanderEntity npc = find(player, entityId);
        if (npc == null) return;
        // take the editor's script, but keep the story the NPC already has
        NpcScript script = NpcScript.read(tag);
        if (npc.script() != null) script.story = npc.script().story;
        npc.setScript(script);
        // Only one carried NPC is kept per player; a second startMove replaces the first.
        MOVING.put(player.m_20148_(), entityId);
        npc.m_146915_(true);
        player.m_5661_(Component.m_237115_("npc.velvarix.move_hint").m_130940_(ChatFormatting.GOLD), true);
    }

    /**
     * The block a builder clicks while carrying an NPC. Returns whether the click
     * was a move at all, so the normal right-click stays untouched otherwise.
     */
    public static boolean finishMove(ServerPlayer player, BlockPos dest) {
        // The entry is removed before checking the NPC, so a lost NPC ends the move instead of
        // leaving it pending.
        Integer id = MOVING.remove(player.m_20148_());
        if (id == null) return false;
        if (!(player.m_9236_().m_6815_(id) instanceof IslanderEntity npc)) {
            player.m_5661_(Component.m_237115_("npc.velvarix.lost").m_130940_(ChatFormatting.RED), true);
            return true;
        }
        // Adding 180° makes the NPC face back toward the player who set it down.
        float yaw = Mth.m_14177_(player.m_146908_() + 180f);
        // It is set at the block's centre, standing on dest's y.
        npc.m_6021_(dest.m_123341_() + 0.5, dest.m_123342_(), dest.m_123343_() + 0.5);
        npc.m_146922_(yaw);
        npc.m_5616_(yaw);
        npc.m_5618_(yaw);
        // The post is updated to the new spot.
        npc.setPost(dest);
        npc.m_146915_(false);
        // a small puff, so the eye can find the spot it has been set down at
        player.m_284548_().m_8767_(ParticleTypes.f_123810_, dest.m_123341_() + 0.5,
                dest.m_123342_() + 1.0, dest.m_123343_() + 0.5, 12, 0.3, 0.5, 0.3, 0.02);
        player.m_5661_(Component.m_237115_("npc.velvarix.moved").m_130940_(ChatFormatting.GREEN), true);
        return true;
    }

    /** Place an NPC that speaks a preset storyline. */
    public static void spawnStory(ServerPlayer player, BlockPos at, Story.Line line) {
        if (!mayEdit(player)) return;
        ServerLevel level = player.m_284548_();
        IslanderEntity npc = FCEntities.ISLANDER.get().m_20615_(level);
        if (npc == null) return;
        float yaw = Mth.m_14177_(player.m_146908_() + 180f);
        // Heart and story spawns use the same placement as spawn: block centre, facing the player.
        npc.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, yaw, 0.0f);
        npc.m_5616_(yaw);
        npc.m_5618_(yaw);
        npc.setScript(Story.preset(line));
        npc.setPost(at);
        level.m_7967_(npc);
    }

    /** Place a heart spirit with its preset script and equipment. */
    public static void spawnHeart(ServerPlayer player, BlockPos at, Heart.Who who) {
        if (!mayEdit(player)) return;
        ServerLevel level = player.m_284548_();
        IslanderEntity npc = FCEntities.ISLANDER.get().m_20615_(level);
        if (npc == null) return;
        float yaw = Mth.m_14177_(player.m_146908_() + 180f);
        npc.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, yaw, 0.0f);
        npc.m_5616_(yaw);
        npc.m_5618_(yaw);
        npc.setScript(Heart.preset(who));
        npc.setPost(at);
        Heart.equip(npc, who);
        level.m_7967_(npc);
    }

    /** Place a new resident NPC at the spot the builder picked out. */
    public static void spawn(ServerPlayer player, BlockPos at) {
        if (!mayEdit(player)) return;
        ServerLevel level = player.m_284548_();
        IslanderEntity npc = FCEntities.ISLANDER.get().m_20615_(level);
        if (npc == null) return;
        float yaw = Mth.m_14177_(player.m_146908_() + 180f);
        npc.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, yaw, 0.0f);
        npc.m_5616_(yaw);
        npc.m_5618_(yaw);
        NpcScript script = NpcScript.blank();
        // The face is picked at random from 0 to 11.
        script.face = level.f_46441_.m_188503_(12);
        npc.setScript(script);
        npc.setPost(at);
        level.m_7967_(npc);
        // The new NPC opens straight into the editor for the builder.
        edit(player, npc);
    }
}
