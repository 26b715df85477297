// Stand-in for the host: com.mojang.authlib.GameProfile.
package com.mojang.authlib;

public class GameProfile {
}
