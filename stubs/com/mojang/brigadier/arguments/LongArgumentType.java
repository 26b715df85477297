// Stand-in for the host: com.mojang.brigadier.arguments.LongArgumentType.
package com.mojang.brigadier.arguments;

public class LongArgumentType {
}
