// Stand-in for the host: net.minecraft.commands.arguments.blocks.BlockStateParser, reads and writes "ns:block[prop=value]{nbt}".
package net.minecraft.commands.arguments.blocks;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Unlike the game, which resolves ids through the block lookup it is given, this stub ignores that
 * argument, and callers pass null, so ids always resolve through the global block registry.
 */
public class BlockStateParser {
    /** A parsed block state with the properties the text named and its NBT, if any. */
    public record BlockResult(BlockState f_234748_, Map<Property<?>, Comparable<?>> f_234749_, CompoundTag f_234750_) {
    }

    private static CommandSyntaxException error(StringReader reader, String text) {
        return new SimpleCommandExceptionType(new LiteralMessage(text)).createWithContext(reader);
    }

    /** serialize: the block's id, then its property values in brackets. */
    public static String m_116769_(BlockState state) {
        StringBuilder out = new StringBuilder(String.valueOf(BuiltInRegistries.f_256975_.m_7981_(state.m_60734_())));
        if (!state.m_61148_().isEmpty()) {
            out.append('[');
            boolean first = true;
            for (Map.Entry<Property<?>, Comparable<?>> e : state.m_61148_().entrySet()) {
                if (!first) out.append(',');
                first = false;
                out.append(e.getKey().m_61708_()).append('=').append(valueName(e.getKey(), e.getValue()));
            }
            out.append(']');
        }
        return out.toString();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static String valueName(Property property, Comparable value) {
        return property.m_6940_(value);
    }

    /** parseForBlock: the whole text must be one block state. */
    public static BlockResult m_245437_(HolderLookup<Block> blocks, String text, boolean allowNbt) throws CommandSyntaxException {
        StringReader reader = new StringReader(text);
        BlockResult result = m_234691_(blocks, reader, allowNbt);
        if (reader.canRead()) {
            throw error(reader, "Expected whitespace to end one argument, but found trailing data");
        }
        return result;
    }

    /** parseForBlock from a reader, leaving it after the state. */
    public static BlockResult m_234691_(HolderLookup<Block> blocks, StringReader reader, boolean allowNbt)
            throws CommandSyntaxException {
        int start = reader.getCursor();
        ResourceLocation id = ResourceLocationArgument.read(reader);
        if (!BuiltInRegistries.f_256975_.m_7804_(id)) {
            reader.setCursor(start);
            throw error(reader, "Unknown block type '" + id + "'");
        }
        BlockState state = BuiltInRegistries.f_256975_.m_7745_(id).m_49966_();
        Map<Property<?>, Comparable<?>> named = new LinkedHashMap<>();
        if (reader.canRead() && reader.peek() == '[') {
            reader.skip();
            reader.skipWhitespace();
            while (reader.canRead() && reader.peek() != ']') {
                int at = reader.getCursor();
                String name = reader.readString();
                Property<?> property = null;
                for (Property<?> p : state.m_61147_()) if (p.m_61708_().equals(name)) property = p;
                if (property == null) {
                    reader.setCursor(at);
                    throw error(reader, "Block " + id + " does not have property '" + name + "'");
                }
                if (named.containsKey(property)) {
                    reader.setCursor(at);
                    throw error(reader, "Property '" + name + "' can only be set once for block " + id);
                }
                reader.skipWhitespace();
                if (!reader.canRead() || reader.peek() != '=') throw error(reader, "Expected value for property '" + name + "' on block " + id);
                reader.skip();
                reader.skipWhitespace();
                int valueAt = reader.getCursor();
                String valueText = reader.readString();
                Optional<? extends Comparable<?>> value = property.m_6215_(valueText);
                if (value.isEmpty()) {
                    reader.setCursor(valueAt);
                    throw error(reader, "Block " + id + " does not accept '" + valueText + "' for " + name + " property");
                }
                state = with(state, property, value.get());
                named.put(property, value.get());
                reader.skipWhitespace();
                if (reader.canRead() && reader.peek() == ',') {
                    reader.skip();
                    reader.skipWhitespace();
                    continue;
                }
                if (!reader.canRead() || reader.peek() != ']') throw error(reader, "Expected closing ] for block state properties");
            }
            if (!reader.canRead()) throw error(reader, "Expected closing ] for block state properties");
            reader.skip();
        }
        CompoundTag nbt = null;
        if (allowNbt && reader.canRead() && reader.peek() == '{') nbt = readNbt(reader);
        return new BlockResult(state, named, nbt);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static BlockState with(BlockState state, Property property, Comparable value) {
        return state.m_61124_(property, value);
    }

    /** Reads one balanced {...} and hands it to the NBT text parser. */
    static CompoundTag readNbt(StringReader reader) throws CommandSyntaxException {
        // TagParser is given only the cut-out {...} text, so its errors point into that piece
        // rather than the whole command line, unlike the game, which reads NBT straight from the
        // command's own reader.
        int start = reader.getCursor();
        int depth = 0;
        char quote = 0;
        while (reader.canRead()) {
            char c = reader.read();
            if (quote != 0) {
                if (c == '\\' && reader.canRead()) reader.skip();
                else if (c == quote) quote = 0;
            } else if (c == '"' || c == '\'') {
                quote = c;
            } else if (c == '{') {
                depth++;
            } else if (c == '}' && --depth == 0) {
                return TagParser.m_129359_(reader.getString().substring(start, reader.getCursor()));
            }
        }
        throw error(reader, "Expected '}'");
    }
}
