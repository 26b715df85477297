// Stand-in for the host: com.mojang.logging.LogUtils.
package com.mojang.logging;

public class LogUtils {
}
