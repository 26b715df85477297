// Stand-in for the host: the client's view of a level; chunks, time and weather come from the in-process server's
// level, client-side block changes and entities are its own.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

public class ClientLevel extends Level {
    private final ClientPacketListener connection;
    private final ServerLevel serverLevel;
    private final Map<BlockPos, BlockState> clientBlocks = new HashMap<>();
    private final ClientChunkCache chunkSource = new ClientChunkCache(this);
    private int skyFlashTime;

    public ClientLevel(ClientPacketListener connection, ResourceKey<Level> dimension, ServerLevel serverLevel) {
        super(dimension, true, serverLevel.m_141937_(), serverLevel.m_141928_());
        this.connection = connection;
        this.serverLevel = serverLevel;
        this.gameTime = serverLevel.m_46467_();
        this.dayTime = serverLevel.m_46468_();
        followWeather();
    }

    public ServerLevel serverLevel() { return serverLevel; }

    private void followWeather() {
        this.raining = serverLevel.m_6106_().m_6534_();
        this.thundering = serverLevel.m_6106_().m_6533_();
        m_46734_(serverLevel.m_46722_(1.0F));
        m_46707_(serverLevel.m_46661_(1.0F) / Math.max(1.0E-4F, serverLevel.m_46722_(1.0F)));
    }

    /** One client tick: time and weather follow the server (the day time once a second, as its time packets do), client entities tick. */
    public void m_104726_() {
        gameTime = serverLevel.m_46467_();
        if (gameTime % 20L == 0L) dayTime = serverLevel.m_46468_();
        else dayTime++;
        followWeather();
        if (skyFlashTime > 0) skyFlashTime--;
        for (Entity entity : m_8583_()) {
            if (entity instanceof AbstractClientPlayer || entity.m_213877_() || entity.m_20202_() != null) continue;
            entity.f_19797_++;
            entity.m_8119_();
        }
        for (Entity entity : m_104735_()) if (entity.m_213877_()) dropEntity(entity);
    }

    public void m_104746_(long time) { dayTime = time; }

    @Override
    public LevelChunk m_6325_(int x, int z) { return serverLevel.m_6325_(x, z); }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        BlockState own = clientBlocks.get(pos);
        return own != null ? own : super.m_8055_(pos);
    }

    /** A block change made by the client only: it shows until the client's blocks are cleared. */
    @Override
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        // In the game the state goes into the chunk and the flags are applied; this stub keeps it
        // only in a side map, ignores the flags and always returns true.
        clientBlocks.put(pos.m_7949_(), state);
        return true;
    }

    public void m_104627_(int id, Entity entity) {
        m_171642_(id, Entity.RemovalReason.DISCARDED);
        addEntity(entity);
    }

    public void m_171642_(int id, Entity.RemovalReason reason) {
        Entity entity = m_6815_(id);
        if (entity == null) return;
        dropEntity(entity);
        if (!entity.m_213877_()) entity.m_142687_(reason);
    }

    public void addPlayer(int id, AbstractClientPlayer player) { m_104627_(id, player); }

    public Iterable<Entity> m_104735_() { return m_8583_(); }

    @Override
    public List<AbstractClientPlayer> m_6907_() {
        List<AbstractClientPlayer> players = new ArrayList<>();
        for (Entity entity : m_8583_()) if (entity instanceof AbstractClientPlayer p) players.add(p);
        return players;
    }

    public int m_104813_() {
        int n = 0;
        for (Entity ignored : m_8583_()) n++;
        return n;
    }

    public ClientChunkCache m_7726_() { return chunkSource; }
    public RandomSource m_213780_() { return f_46441_; }

    public Player m_46003_(UUID id) {
        for (Player player : m_6907_()) if (player.m_20148_().equals(id)) return player;
        return null;
    }

    /** Particles go to the client's particle engine. */
    @Override
    public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        // The game sends this through the level renderer, which can drop particles by camera
        // distance and particle settings; this stub sends each particle straight to the engine.
        Minecraft.m_91087_().f_91061_.m_107370_(particle, x, y, z, dx, dy, dz);
    }

    public void m_6493_(ParticleOptions particle, boolean force, double x, double y, double z, double dx, double dy, double dz) {
        // The force flag is ignored here; in the game it lets a particle skip the distance limit.
        m_7106_(particle, x, y, z, dx, dy, dz);
    }

    public void m_6580_(int time) { skyFlashTime = time; }

    public void m_7462_() {}

    public float m_104805_(float partialTick) {
        // Unlike the game, the result here is not dimmed by rain or thunder.
        float f = 1.0F - ((float) Math.cos(m_46942_(partialTick) * ((float) Math.PI * 2F)) * 2.0F + 0.2F);
        f = Math.max(0.0F, Math.min(1.0F, f));
        return (1.0F - f) * 0.8F + 0.2F;
    }
}
