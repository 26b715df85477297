// Stand-in for the host: net.minecraft.util.OptionEnum.
package net.minecraft.util;

public class OptionEnum {
}
