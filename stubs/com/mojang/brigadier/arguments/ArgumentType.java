// Stand-in for the host: com.mojang.brigadier.arguments.ArgumentType, reads one argument from the line.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Declares only parse; Brigadier also gives default listSuggestions and getExamples.
 */
public interface ArgumentType<T> {
    T parse(StringReader reader) throws CommandSyntaxException;
}
