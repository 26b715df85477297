// Stand-in for the host: net.minecraft.tags.BlockTags, the vanilla block tags the code names (named by their field, as the stand-in has no name table).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    public static final TagKey<Block> f_13029_ = create("f_13029_");
    public static final TagKey<Block> f_13035_ = create("f_13035_");
    public static final TagKey<Block> f_13039_ = create("f_13039_");
    public static final TagKey<Block> f_13041_ = create("f_13041_");
    public static final TagKey<Block> f_13047_ = create("f_13047_");
    public static final TagKey<Block> f_13061_ = create("f_13061_");
    public static final TagKey<Block> f_13067_ = create("f_13067_");
    public static final TagKey<Block> f_13068_ = create("f_13068_");
    public static final TagKey<Block> f_13087_ = create("f_13087_");
    public static final TagKey<Block> f_13090_ = create("f_13090_");
    public static final TagKey<Block> f_13096_ = create("f_13096_");
    public static final TagKey<Block> f_13097_ = create("f_13097_");
    public static final TagKey<Block> f_13098_ = create("f_13098_");
    public static final TagKey<Block> f_13104_ = create("f_13104_");
    public static final TagKey<Block> f_13106_ = create("f_13106_");
    public static final TagKey<Block> f_144265_ = create("f_144265_");
    public static final TagKey<Block> f_144274_ = create("f_144274_");
    public static final TagKey<Block> f_144279_ = create("f_144279_");
    public static final TagKey<Block> f_198156_ = create("f_198156_");
    public static final TagKey<Block> f_278394_ = create("f_278394_");
    public static final TagKey<Block> f_278411_ = create("f_278411_");

    /**
     * Each tag takes its field name as its path, so its location never matches the vanilla tag's;
     * only these constants compare equal to each other.
     */
    private static TagKey<Block> create(String name) {
        return TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", name));
    }
}
