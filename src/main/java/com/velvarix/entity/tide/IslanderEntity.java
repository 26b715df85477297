/*
 * Runs an island NPC whose role, penned, rooted, face and title values live in synced entity data,
 * while the script, harbour and post are plain fields. Its goals float, flee tidespawn, return to
 * a post, stroll and look around; being rooted blocks fleeing and starting a stroll. A main-hand
 * click on the server takes exactly one of several paths: the penned message, the wand editor,
 * script talk, or role talk. Damage is filtered by script, attacker and tag. Loading reads the
 * saved fields back and attaches any script last, so it overrides the role name, face and rooted
 * values.
 */
package com.velvarix.entity.tide;

import com.velvarix.island.StarterKit;
import com.velvarix.item.NpcWandItem;
import com.velvarix.npc.NpcRegistry;
import com.velvarix.npc.NpcScript;
import com.velvarix.npc.NpcScripts;
import com.velvarix.saga.Islanders;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.AvoidEntityGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * An island NPC. It keeps to a post, shies away from tidespawn unless rooted, and talks either through an attached
 * {@link NpcScript} or, without one, according to its {@link #role()}.
 */
public class IslanderEntity extends PathfinderMob {

    /**
     * Holds a Role ordinal, which role() passes through byOrdinal, so a stray value is clamped
     * instead of throwing.
     */
    private static final EntityDataAccessor<Integer> ROLE =
            SynchedEntityData.m_135353_(IslanderEntity.class, EntityDataSerializers.f_135028_);

    /**
     * While this is set, a click gives only the penned message and WorkGoal keeps the islander
     * still.
     */
    private static final EntityDataAccessor<Boolean> PENNED =
            SynchedEntityData.m_135353_(IslanderEntity.class, EntityDataSerializers.f_135035_);

    /** Which face variant this islander wears. */
    private static final EntityDataAccessor<Integer> FACE =
            SynchedEntityData.m_135353_(IslanderEntity.class, EntityDataSerializers.f_135028_);

    /** A rooted islander neither flees nor wanders. */
    private static final EntityDataAccessor<Boolean> ROOTED =
            SynchedEntityData.m_135353_(IslanderEntity.class, EntityDataSerializers.f_135035_);

    /** The script's title; a single space when the script has none, empty when unscripted. */
    private static final EntityDataAccessor<String> TITLE =
            SynchedEntityData.m_135353_(IslanderEntity.class, EntityDataSerializers.f_135030_);

    /** Null until a script is attached. */
    private NpcScript script;

    /** The harbour this islander belongs to; may be null. */
    private ResourceLocation harbour;

    /** The spot this islander returns to; defaults to where it stands. */
    private BlockPos post;

    /**
     * Each id is both the string saved under "Role" and the middle of every key; for example, COOK
     * gives islander.velvarix.cook.greeting.
     */
    public enum Role {
        KEEPER("keeper"),
        NETMAKER("netmaker"),
        QUARTERMASTER("quartermaster"),
        COOK("cook");

        private final String id;

        Role(String id) {
            this.id = id;
        }

        public String id() {
            return this.id;
        }

        public String translationKey() {
            return "islander.velvarix." + this.id;
        }

        public String personKey() {
            return "islander.velvarix." + this.id + ".person";
        }

        public String greetingKey() {
            return "islander.velvarix." + this.id + ".greeting";
        }

        /**
         * Out-of-range ordinals are clamped to the ends: -3 gives KEEPER and 9 gives COOK.
         */
        public static Role byOrdinal(int ordinal) {
            Role[] all = values();

            return all[Math.max(0, Math.min(ordinal, all.length - 1))];
        }
    }

    public IslanderEntity(EntityType<? extends IslanderEntity> type, Level level) {
        super(type, level);

        this.m_21530_();
    }

    public static AttributeSupplier.Builder attributes() {
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, 30.0D)
                .m_22268_(Attributes.f_22279_, 0.28D)
                .m_22268_(Attributes.f_22277_, 24.0D);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();

        // A fresh islander is a KEEPER, is neither rooted nor penned, has face 0, and has an empty
        // title, which marks it as unscripted.
        this.f_19804_.m_135372_(ROLE, Role.KEEPER.ordinal());
        this.f_19804_.m_135372_(ROOTED, false);
        this.f_19804_.m_135372_(PENNED, false);
        this.f_19804_.m_135372_(FACE, 0);
        this.f_19804_.m_135372_(TITLE, "");
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        // Priority 2 puts fleeing ahead of WorkGoal. Because rooted gates both the start and
        // continue checks, rooting an islander mid-flight stops the flight.
        this.f_21345_.m_25352_(2, new AvoidEntityGoal<TidespawnEntity>(this, TidespawnEntity.class, 5.0F, 1.0D, 1.15D) {

            @Override
            public boolean m_8036_() {
                /* A rooted islander stays put. */
                return !rooted() && super.m_8036_();
            }

            @Override
            public boolean m_8045_() {
                return !rooted() && super.m_8045_();
            }
        });
        this.f_21345_.m_25352_(3, new WorkGoal(this));
        // Only the start check is gated here, so a stroll already under way is not cut short when
        // the islander becomes rooted.
        this.f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, 0.6D) {

            @Override
            public boolean m_8036_() {
                return !rooted() && super.m_8036_();
            }
        });
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
    }

    public Role role() {
        return Role.byOrdinal(this.f_19804_.m_135370_(ROLE));
    }

    /**
     * The role is synced even for scripted islanders, so role() still changes for them even though
     * their name does not.
     */
    public void setRole(Role role) {
        this.f_19804_.m_135381_(ROLE, role.ordinal());

        /* A scripted islander keeps the name its script gave it. */
        if (this.script != null) {
            return;
        }

        // An unscripted islander is named from its role's person key, for example
        // islander.velvarix.netmaker.person.
        this.m_6593_(Component.m_237115_(role.personKey()));
        this.m_20340_(true);
    }

    public boolean penned() {
        return this.f_19804_.m_135370_(PENNED);
    }

    public void setPenned(boolean penned) {
        this.f_19804_.m_135381_(PENNED, penned);
    }

    public boolean rooted() {
        return this.f_19804_.m_135370_(ROOTED);
    }

    public void setRooted(boolean rooted) {
        this.f_19804_.m_135381_(ROOTED, rooted);
    }

    public NpcScript script() {
        return this.script;
    }

    /** Whether this islander is scripted; the synced title answers this on the client too. */
    public boolean scripted() {
        // The title test covers the case where the script field is not set locally, which is why
        // setScript never leaves a scripted islander's title empty.
        return this.script != null || !this.f_19804_.m_135370_(TITLE).isEmpty();
    }

    /** The synced title, empty when unscripted. */
    public String title() {
        return this.f_19804_.m_135370_(TITLE);
    }

    /**
     * Passing null only empties TITLE; the name, face, rooted flag and post stay as they were.
     */
    public void setScript(NpcScript script) {
        this.script = script;

        if (script == null) {
            this.f_19804_.m_135381_(TITLE, "");

            return;
        }

        this.m_6593_(Component.m_237113_(script.name.isBlank() ? "Житель" : script.name));
        this.m_20340_(true);
        // A blank title becomes one space, so scripted() still sees a non-empty value.
        this.f_19804_.m_135381_(TITLE, script.title.isBlank() ? " " : script.title);
        this.setFace(script.face);
        this.setRooted(script.rooted);
        this.m_21530_();

        // This also runs during loading, so every saved scripted islander is remembered again when
        // it loads.
        NpcRegistry.remember(this);
    }

    /** The spot this islander returns to, defaulting to its current position the first time it is asked. */
    public BlockPos post() {
        // The first call pins the post to the current block and later movement does not shift it.
        // Until then post is null and is left out of the saved tag.
        if (this.post == null) {
            this.post = this.m_20183_();
        }

        return this.post;
    }

    public void setPost(BlockPos post) {
        this.post = post.m_7949_();
        // Stopping navigation keeps a walk toward the old post from continuing.
        this.m_21573_().m_26573_();

        /* Keep the registry in step with the new post. */
        if (this.script != null) {
            NpcRegistry.remember(this);
        }
    }

    /** The face variant index. */
    public int face() {
        return this.f_19804_.m_135370_(FACE);
    }

    public void setFace(int face) {
        // Negative values are raised to 0; there is no upper limit here.
        this.f_19804_.m_135381_(FACE, Math.max(0, face));
    }

    /** The harbour this islander belongs to, or null. */
    public ResourceLocation harbour() {
        return this.harbour;
    }

    public void setHarbour(ResourceLocation harbour) {
        this.harbour = harbour;
    }

    @Override
    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        // Off-hand calls pass, so only the main-hand call does any work.
        if (hand != InteractionHand.MAIN_HAND) {
            return InteractionResult.PASS;
        }

        if (this.m_9236_().f_46443_) {
            return InteractionResult.SUCCESS;
        }

        if (!(player instanceof ServerPlayer server)) {
            return InteractionResult.PASS;
        }

        // Being penned takes precedence over every other path, including the wand editor.
        if (this.penned()) {
            server.m_5661_(Component.m_237115_("islander.velvarix.penned"), false);

            return InteractionResult.CONSUME;
        }

        this.m_21563_().m_24960_(player, 30.0F, 30.0F);

        /* The wand opens the script editor for players allowed to edit. */
        if (player.m_21205_().m_41720_() instanceof NpcWandItem && NpcScripts.mayEdit(server)) {
            NpcScripts.edit(server, this);

            return InteractionResult.CONSUME;
        }

        // Scripted islanders talk with a third argument of 0, and never reach role talk or the
        // starter kit.
        if (this.script != null) {
            NpcScripts.talk(server, this, 0);

            return InteractionResult.CONSUME;
        }

        // A netmaker offers the starter kit and then still goes on to role talk.
        if (this.role() == Role.NETMAKER) {
            StarterKit.offer(server);
        }

        Islanders.talkTo(server, this);

        return InteractionResult.CONSUME;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        /* A scripted islander ignores all damage outside this tag. */
        if (this.script != null && !source.m_269533_(DamageTypeTags.f_268738_)) {
            return false;
        }

        /* Players cannot hurt islanders. */
        if (source.m_7639_() instanceof Player) {
            return false;
        }

        // These three tags are refused for every islander; any source that gets past all the
        // checks reaches the normal damage handling.
        if (source.m_269533_(DamageTypeTags.f_268549_)
                || source.m_269533_(DamageTypeTags.f_268581_)
                || source.m_269533_(DamageTypeTags.f_268745_)) {
            return false;
        }

        return super.m_6469_(source, amount);
    }

    @Override
    public boolean m_6785_(double distance) {
        return false;
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    protected SoundEvent m_7515_() {
        return null;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return null;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // The role is saved by its id string, not its ordinal, so loading matches it by name.
        tag.m_128359_("Role", this.role().id());
        tag.m_128379_("Penned", this.penned());
        tag.m_128405_("Face", this.face());
        tag.m_128379_("Rooted", this.rooted());

        if (this.post != null) {
            tag.m_128356_("Post", this.post.m_121878_());
        }

        if (this.script != null) {
            tag.m_128365_("Script", this.script.write());
        }

        if (this.harbour != null) {
            tag.m_128359_("Harbour", this.harbour.toString());
        }
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Any saved script reapplies its own rooted value later in setScript, which overrides this
        // one.
        this.setRooted(tag.m_128471_("Rooted"));

        // An unknown or missing id matches no role and leaves the current role unchanged.
        for (Role role : Role.values()) {
            if (role.id().equals(tag.m_128461_("Role"))) {
                // This runs before any saved script is attached, so the islander is first named
                // from its role and then renamed by setScript.
                this.setRole(role);
            }
        }

        this.setPenned(tag.m_128471_("Penned"));
        // A saved script's face later replaces this value as well.
        this.setFace(tag.m_128451_("Face"));

        if (tag.m_128441_("Post")) {
            // Without the key the post keeps its current value; on a fresh islander that is null,
            // so it is later pinned lazily.
            this.post = BlockPos.m_122022_(tag.m_128454_("Post"));
        }

        if (tag.m_128441_("Script")) {
            this.setScript(NpcScript.read(tag.m_128469_("Script")));
        }

        // Unlike post, a missing harbour key clears the field to null.
        this.harbour = tag.m_128441_("Harbour")
                ? ResourceLocation.m_135820_(tag.m_128461_("Harbour"))
                : null;
    }

    /**
     * Now and then walks the islander back to its post and idles there for a while; a penned islander is held still.
     */
    private static final class WorkGoal extends Goal {

        private final IslanderEntity islander;
        /**
         * Counts down the remaining linger; the goal continues while it is positive, even after
         * the walk has finished.
         */
        private int idle;

        private WorkGoal(IslanderEntity islander) {
            this.islander = islander;
            this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            /* A penned islander always runs this goal so it stays still. */
            if (this.islander.penned()) {
                return true;
            }

            // Otherwise the goal starts when the random draw is 0, or at once when the distance
            // value to the post exceeds 100, so an islander that has strayed far heads back
            // without waiting for the draw.
            return this.islander.m_217043_().m_188503_(60) == 0
                    || this.islander.m_20183_().m_123331_(this.islander.post()) > 100.0;
        }

        @Override
        public boolean m_8045_() {
            // The goal keeps running while penned, while the navigation check is false, or until
            // idle has counted down.
            return this.islander.penned() || !this.islander.m_21573_().m_26571_() || this.idle > 0;
        }

        @Override
        public void m_8056_() {
            if (this.islander.penned()) {
                this.islander.m_21573_().m_26573_();

                return;
            }

            BlockPos post = this.islander.post();

            // The islander walks back at speed 0.7 only when the distance value exceeds 16; nearer
            // islanders simply idle.
            if (this.islander.m_20183_().m_123331_(post) > 16.0) {
                this.islander.m_21573_().m_26519_(post.m_123341_() + 0.5, post.m_123342_(), post.m_123343_() + 0.5, 0.7D);
            }

            // Idle lasts 60 tick calls plus a random extra.
            this.idle = 60 + this.islander.m_217043_().m_188503_(120);
        }

        @Override
        public void m_8037_() {
            // Navigation is halted on each tick, not just at the start, because penning can happen
            // while a walk to the post is under way.
            if (this.islander.penned()) {
                this.islander.m_21573_().m_26573_();

                return;
            }

            if (this.idle > 0) {
                this.idle--;
            }
        }
    }
}
