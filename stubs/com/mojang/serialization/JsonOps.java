// Stand-in for the host: com.mojang.serialization.JsonOps.
package com.mojang.serialization;

public class JsonOps {
}
