// Stand-in for the host: net.minecraft.commands.arguments.blocks.BlockPredicateArgument, a block test: "ns:block[props]" or "#ns:tag".
package net.minecraft.commands.arguments.blocks;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.pattern.BlockInWorld;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Unlike the game, a tag here takes no properties or NBT, and NBT written after a block is read by
 * the parser but never tested against the block entity.
 */
public class BlockPredicateArgument implements ArgumentType<BlockPredicateArgument.Result> {
    /** A parsed block test. */
    public interface Result extends Predicate<BlockInWorld> {
    }

    private BlockPredicateArgument() {
    }

    /** blockPredicate(context) */
    public static BlockPredicateArgument m_234627_(CommandBuildContext context) {
        return new BlockPredicateArgument();
    }

    /** getBlockPredicate */
    public static Predicate<BlockInWorld> m_115573_(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, Result.class);
    }

    @Override
    public Result parse(StringReader reader) throws CommandSyntaxException {
        if (reader.canRead() && reader.peek() == '#') {
            reader.skip();
            TagKey<Block> tag = TagKey.m_203882_(Registries.f_256747_, ResourceLocationArgument.read(reader));
            return at -> at.m_61168_().m_204336_(tag);
        }
        BlockStateParser.BlockResult result = BlockStateParser.m_234691_(null, reader, true);
        Block block = result.f_234748_().m_60734_();
        Map<Property<?>, Comparable<?>> wanted = result.f_234749_();
        return at -> {
            BlockState state = at.m_61168_();
            if (state.m_60734_() != block) return false;
            for (Map.Entry<Property<?>, Comparable<?>> e : wanted.entrySet()) {
                if (!state.m_61148_().get(e.getKey()).equals(e.getValue())) return false;
            }
            return true;
        };
    }
}
