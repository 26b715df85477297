// Stand-in for the host: net.minecraft.server.level.ServerPlayer, a player on the server; what it is sent prints as `[name] text`.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.OptionalInt;
import net.minecraft.client.ClientStart;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

/**
 * Imitates the server-side player: messages print and go to ClientStart, game mode sets abilities,
 * menus open and close with Forge container events, and game type and respawn data save to and
 * load from NBT.
 */
public class ServerPlayer extends Player {
    public ServerGamePacketListenerImpl f_8906_;
    public final MinecraftServer f_8924_;
    public final ServerPlayerGameMode f_8941_;
    public int f_8940_;
    public int f_8943_;
    private ResourceKey<Level> respawnDimension = Level.f_46428_;
    private BlockPos respawnPosition;
    private boolean respawnForced;
    private float respawnAngle;
    private boolean disconnected;
    private long lastActionTime = System.currentTimeMillis();
    private Component tabListDisplayName;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level.m_220360_(), 0.0F, profile);
        this.f_8924_ = server;
        this.f_8941_ = new ServerPlayerGameMode(this);
    }

    /** The game's ServerItemCooldowns: a cooldown started on this player reaches its client. */
    @Override
    protected ItemCooldowns m_7483_() {
        return new ItemCooldowns() {
            @Override
            protected void m_6899_(Item item, int ticks) { ClientStart.itemCooldown(ServerPlayer.this, item, ticks); }
        };
    }

    public ServerLevel m_284548_() { return (ServerLevel) m_9236_(); }

    @Override
    public MinecraftServer m_20194_() { return f_8924_; }

    // --- messages ---

    @Override
    public void m_213846_(Component message) { m_240418_(message, false); }

    public void m_240418_(Component message, boolean overlay) {
        System.out.println("[" + m_36316_().getName() + "] " + message.getString());
        ClientStart.systemMessage(this, message, overlay);
    }

    @Override
    public void m_5661_(Component message, boolean overlay) { m_240418_(message, overlay); }

    public void refreshTabListName() {
        PlayerEvent.TabListNameFormat event = new PlayerEvent.TabListNameFormat(this);
        MinecraftForge.EVENT_BUS.post(event);
        this.tabListDisplayName = event.getDisplayName();
    }

    // --- game mode and permissions ---

    @Override
    public boolean m_5833_() { return f_8941_.m_9290_() == GameType.SPECTATOR; }

    @Override
    public boolean m_7500_() { return f_8941_.m_9290_() == GameType.CREATIVE; }

    public boolean m_143403_(GameType type) {
        if (!f_8941_.m_143473_(type)) return false;
        updateAbilities(type, m_150110_());
        if (type == GameType.SPECTATOR) m_8127_();
        m_6885_();
        return true;
    }

    static void updateAbilities(GameType type, Abilities a) {
        if (type == GameType.CREATIVE) {
            a.f_35936_ = true;
            a.f_35937_ = true;
            a.f_35934_ = true;
        } else if (type == GameType.SPECTATOR) {
            a.f_35936_ = true;
            a.f_35937_ = false;
            a.f_35934_ = true;
            a.f_35935_ = true;
        } else {
            a.f_35936_ = false;
            a.f_35937_ = false;
            a.f_35934_ = false;
            a.f_35935_ = false;
        }
        a.f_35938_ = type != GameType.ADVENTURE && type != GameType.SPECTATOR;
    }

    @Override
    public boolean m_20310_(int level) { return m_8088_() >= level; }

    @Override
    protected int m_8088_() { return f_8924_ == null ? 0 : f_8924_.m_129944_(m_36316_()); }

    // --- connection state ---

    public boolean m_9232_() { return disconnected; }

    /** Disconnect: closes any open menu, drops riders; m_9232_() reports it from then on. */
    public void m_9230_() {
        this.disconnected = true;
        m_6915_();
        m_20153_();
    }

    public void m_9233_() {}

    public void m_9243_() { this.lastActionTime = System.currentTimeMillis(); }

    public ServerStatsCounter m_8951_() { return f_8924_.m_6846_().m_11239_(this); }

    @Override
    public void m_36222_(net.minecraft.stats.Stat<?> stat, int amount) { m_8951_().m_13023_(this, stat, amount); }

    public void m_9174_(int levels) { this.f_36078_ = Math.max(0, levels); }

    // --- menus ---

    public int m_9217_() { return f_8940_ = f_8940_ % 100 + 1; }

    /**
     * Does nothing in this stub, unlike the game's version, which hooks the menu up so its slots
     * sync to the client.
     */
    public void m_143399_(AbstractContainerMenu menu) {}

    public OptionalInt m_5893_(MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        if (f_36096_ != f_36095_) m_6915_();
        m_9217_();
        AbstractContainerMenu menu = provider.m_7208_(f_8940_, m_150109_(), this);
        // A null menu only gives empty here; the game also tells a spectator that it cannot open
        // the container.
        if (menu == null) return OptionalInt.empty();
        m_143399_(menu);
        this.f_36096_ = menu;
        ClientStart.openMenu(this, menu, provider.m_5446_());
        MinecraftForge.EVENT_BUS.post(new PlayerContainerEvent.Open(this, menu));
        return OptionalInt.of(f_8940_);
    }

    @Override
    public void m_6915_() {
        AbstractContainerMenu open = f_36096_;
        if (open != null && open != f_36095_) {
            open.m_6877_(this);
            MinecraftForge.EVENT_BUS.post(new PlayerContainerEvent.Close(this, open));
            ClientStart.closeMenu(this);
        }
        this.f_36096_ = f_36095_;
    }

    // --- respawn point ---

    public BlockPos m_8961_() { return respawnPosition; }

    public ResourceKey<Level> m_8963_() { return respawnDimension; }

    public float m_8962_() { return respawnAngle; }

    public void m_9158_(ResourceKey<Level> dimension, BlockPos pos, float angle, boolean forced, boolean message) {
        if (pos == null) {
            this.respawnPosition = null;
            this.respawnDimension = Level.f_46428_;
            this.respawnAngle = 0.0F;
            this.respawnForced = false;
            return;
        }
        if (message && !(pos.equals(respawnPosition) && dimension.equals(respawnDimension))) {
            m_213846_(Component.m_237115_("block.minecraft.set_spawn"));
        }
        this.respawnPosition = pos;
        this.respawnDimension = dimension;
        this.respawnAngle = angle;
        this.respawnForced = forced;
    }

    // --- moving ---

    @Override
    public void m_6021_(double x, double y, double z) {
        m_7678_(x, y, z, m_146908_(), m_146909_());
    }

    public void m_8999_(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        m_8127_();
        ServerLevel from = m_284548_();
        if (level == from) {
            m_7678_(x, y, z, yRot, xRot);
            m_5616_(yRot);
            return;
        }
        from.removePlayerImmediately(this, RemovalReason.CHANGED_DIMENSION);
        onRemovedFromWorld();
        setLevel(level);
        m_7678_(x, y, z, yRot, xRot);
        m_5616_(yRot);
        level.addDuringTeleport(this);
        onAddedToWorld();
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, from.m_46472_(), level.m_46472_()));
    }

    /** Copies what a respawned player keeps from its old self (PlayerList makes the new one). */
    public void m_9015_(ServerPlayer that, boolean keepEverything) {
        this.f_8941_.m_143473_(that.f_8941_.m_9290_());
        updateAbilities(f_8941_.m_9290_(), m_150110_());
        if (keepEverything) {
            m_150109_().m_36035_(that.m_150109_().m_36026_(new ListTag()));
            m_21153_(that.m_21223_());
            CompoundTag food = new CompoundTag();
            that.m_36324_().m_38719_(food);
            this.f_36097_.m_38715_(food);
            this.f_36078_ = that.f_36078_;
            this.f_36079_ = that.f_36079_;
            this.f_36080_ = that.f_36080_;
        }
        m_36327_().m_7797_(that.m_36327_().m_7927_());
        this.respawnPosition = that.respawnPosition;
        this.respawnDimension = that.respawnDimension;
        this.respawnAngle = that.respawnAngle;
        this.respawnForced = that.respawnForced;
        m_19880_().clear();
        m_19880_().addAll(that.m_19880_());
        CompoundTag old = that.getPersistentData();
        if (old.m_128441_(PERSISTED_NBT_TAG)) getPersistentData().m_128365_(PERSISTED_NBT_TAG, old.m_128469_(PERSISTED_NBT_TAG).m_6426_());
    }

    // --- ticking and dying ---

    @Override
    public void m_8119_() {
        f_8941_.m_7712_();
        super.m_8119_();
    }

    @Override
    public void m_6667_(DamageSource source) {
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) return;
        if (m_213877_() || f_20890_) return;
        Component message = source.m_6157_(this);
        if (f_8924_ != null) {
            // Every online player gets the death message here, while the game first checks the
            // showDeathMessages rule and team visibility.
            for (ServerPlayer p : f_8924_.m_6846_().m_11314_()) p.m_213846_(message);
        }
        m_6668_(source);
        m_8127_();
        this.f_20890_ = true;
        m_20124_(net.minecraft.world.entity.Pose.DYING);
    }

    @Override
    protected void m_6153_() {
        // Only counts up in this stub; the game's version also removes the entity once the count
        // reaches 20.
        ++this.f_20919_;
    }

    // --- saving ---

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("playerGameType", f_8941_.m_9290_().m_46392_());
        if (respawnPosition != null) {
            tag.m_128405_("SpawnX", respawnPosition.m_123341_());
            tag.m_128405_("SpawnY", respawnPosition.m_123342_());
            tag.m_128405_("SpawnZ", respawnPosition.m_123343_());
            tag.m_128379_("SpawnForced", respawnForced);
            tag.m_128350_("SpawnAngle", respawnAngle);
            tag.m_128359_("SpawnDimension", respawnDimension.m_135782_().toString());
        }
        tag.m_128359_("Dimension", m_9236_().m_46472_().m_135782_().toString());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128425_("playerGameType", 99)) {
            f_8941_.m_143473_(GameType.m_46393_(tag.m_128451_("playerGameType")));
            updateAbilities(f_8941_.m_9290_(), m_150110_());
            m_150110_().m_35950_(tag);
        }
        if (tag.m_128425_("SpawnX", 99)) {
            this.respawnPosition = new BlockPos(tag.m_128451_("SpawnX"), tag.m_128451_("SpawnY"), tag.m_128451_("SpawnZ"));
            this.respawnForced = tag.m_128471_("SpawnForced");
            this.respawnAngle = tag.m_128457_("SpawnAngle");
            if (tag.m_128441_("SpawnDimension")) {
                this.respawnDimension = ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_256858_,
                        new ResourceLocation(tag.m_128461_("SpawnDimension")));
            }
        }
    }
}
