// Stand-in for the host: drops stacks into the level as item entities.
package net.minecraft.world;

import java.util.concurrent.ThreadLocalRandom;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Containers {
    /** dropContents */
    public static void m_19002_(Level level, BlockPos pos, Container container) {
        for (int i = 0; i < container.m_6643_(); i++) {
            m_18992_(level, pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), container.m_8020_(i));
        }
    }

    /** dropItemStack: splits the stack into small entities around the spot */
    public static void m_18992_(Level level, double x, double y, double z, ItemStack stack) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        while (!stack.m_41619_()) {
            double px = Math.floor(x) + random.nextDouble() * 0.5 + 0.25;
            double py = Math.floor(y) + random.nextDouble() * 0.5;
            double pz = Math.floor(z) + random.nextDouble() * 0.5 + 0.25;
            // Entities get no random starting motion here, unlike the game.
            level.m_7967_(new ItemEntity(level, px, py, pz, stack.m_41620_(random.nextInt(21) + 10)));
        }
    }
}
