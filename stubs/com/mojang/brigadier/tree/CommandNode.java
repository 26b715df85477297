// Stand-in for the host: com.mojang.brigadier.tree.CommandNode.
package com.mojang.brigadier.tree;

public class CommandNode {
}
