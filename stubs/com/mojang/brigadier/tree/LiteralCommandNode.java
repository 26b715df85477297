// Stand-in for the host: com.mojang.brigadier.tree.LiteralCommandNode.
package com.mojang.brigadier.tree;

public class LiteralCommandNode<T> {
}
