// Stand-in for the host: com.mojang.brigadier.suggestion.SuggestionProvider.
package com.mojang.brigadier.suggestion;

public class SuggestionProvider<T> {
}
