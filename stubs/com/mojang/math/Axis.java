// Stand-in for the host: com.mojang.math.Axis.
package com.mojang.math;

public class Axis {
}
