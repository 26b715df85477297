// Stand-in for the host: com.mojang.brigadier.suggestion.SuggestionsBuilder.
package com.mojang.brigadier.suggestion;

public class SuggestionsBuilder {
}
