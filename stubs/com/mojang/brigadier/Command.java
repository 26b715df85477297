// Stand-in for the host: com.mojang.brigadier.Command.
package com.mojang.brigadier;

public class Command<T> {
}
