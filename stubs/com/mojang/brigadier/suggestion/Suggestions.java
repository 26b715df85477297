// Stand-in for the host: com.mojang.brigadier.suggestion.Suggestions.
package com.mojang.brigadier.suggestion;

public class Suggestions {
}
