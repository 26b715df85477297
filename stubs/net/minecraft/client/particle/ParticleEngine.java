// Stand-in for the host: net.minecraft.client.particle.ParticleEngine, keeps and ticks live particles and the registered providers.
package net.minecraft.client.particle;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.util.RandomSource;

public class ParticleEngine {
    private static final int MAX_PER_TYPE = 16384;
    private ClientLevel level;
    private final TextureManager textureManager;
    private final Map<ParticleRenderType, Queue<Particle>> particles = new LinkedHashMap<>();
    private final Queue<Particle> particlesToAdd = new ArrayDeque<>();
    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new IdentityHashMap<>();
    private final Map<ParticleType<?>, MutableSpriteSet> spriteSets = new HashMap<>();


    public ParticleEngine(ClientLevel level, TextureManager textureManager) {
        this.level = level;
        this.textureManager = textureManager;
    }

    public void m_107342_(ClientLevel level) {
        this.level = level;
        particles.clear();
        particlesToAdd.clear();
    }

    public <T extends ParticleOptions> void m_107378_(ParticleType<T> type, SpriteParticleRegistration<T> registration) {
        MutableSpriteSet sprites = spriteSets.computeIfAbsent(type, t -> new MutableSpriteSet());
        providers.put(type, registration.m_107419_(sprites));
    }

    @SuppressWarnings("unchecked")
    public <T extends ParticleOptions> Particle m_107370_(T options, double x, double y, double z,
                                                         double xd, double yd, double zd) {
        ParticleProvider<T> provider = (ParticleProvider<T>) providers.get(options.m_6012_());
        if (provider == null) return null;
        Particle particle = provider.m_6966_(options, level, x, y, z, xd, yd, zd);
        if (particle != null) m_107344_(particle);
        return particle;
    }

    /**
     * Queues every particle, whereas Minecraft drops one whose particle group has already reached
     * its limit.
     */
    public void m_107344_(Particle particle) {
        particlesToAdd.add(particle);
    }

    public void m_107388_() {
        for (Queue<Particle> queue : particles.values()) {
            Iterator<Particle> it = queue.iterator();
            while (it.hasNext()) {
                Particle p = it.next();
                // An exception from a particle's tick propagates straight out here, whereas
                // Minecraft wraps it in a crash report describing the particle.
                p.m_5989_();
                if (!p.m_107276_()) it.remove();
            }
        }
        Particle p;
        while ((p = particlesToAdd.poll()) != null) {
            Queue<Particle> queue = particles.computeIfAbsent(p.m_7556_(), t -> new ArrayDeque<>());
            if (queue.size() >= MAX_PER_TYPE) queue.poll();
            queue.add(p);
        }
    }

    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> m_107419_(SpriteSet sprites);
    }

    static class MutableSpriteSet implements SpriteSet {
        // Filled from particle descriptions when atlases are stitched; none are, so the missing sprite stands in.
        private final List<TextureAtlasSprite> sprites = new ArrayList<>();

        @Override
        public TextureAtlasSprite m_213979_(RandomSource random) {
            if (sprites.isEmpty()) return MissingTextureAtlasSprite.sprite();
            return sprites.get(random.m_188503_(sprites.size()));
        }
    }
}
