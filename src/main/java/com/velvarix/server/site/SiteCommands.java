/*
 * Applies the site's queued orders, one JSON entry at a time. An entry is used only if it has a
 * positive id, an action, a username and a parseable uuid. Each usable id is claimed through
 * SiteBridge under the key "command:" plus the id. It is then dispatched to the whitelist, the
 * player wipe or the battle pass grant, and confirmed.
 */
package com.velvarix.server.site;

import com.velvarix.VelvaRix;
import com.velvarix.battlepass.Pass;
import com.velvarix.server.PlayerWipe;
import com.velvarix.server.SiteWhitelist;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

final class SiteCommands {
	private SiteCommands() {
	}

	//	Runs every queued order and fills `done` with the ids to confirm back.
	static void apply(MinecraftServer server, JsonArray commands, List<Integer> done) {
		for (JsonElement element : commands) {
			if (!element.isJsonObject()) continue;
			JsonObject entry = element.getAsJsonObject();
			int id = entry.has("id") ? entry.get("id").getAsInt() : 0;
			String action = text(entry, "action");
			String name = text(entry, "username");
			UUID uuid = uuid(entry);
			// An entry failing any of these tests is dropped without being added to done, so it is
			// never confirmed.
			if (id <= 0 || action == null || name == null || uuid == null) continue;
			if (!SiteBridge.claim("command:" + id, "command", uuid)) {
				//	already applied - answer again so the site clears it, do not act twice
				done.add(id);
				continue;
			}
			GameProfile profile = new GameProfile(uuid, name);
			switch (action) {
				case "whitelist_add" -> SiteWhitelist.add(server, profile);
				case "whitelist_remove" -> SiteWhitelist.remove(server, profile);
				case "wipe_full" -> PlayerWipe.startKnown(server.m_129893_(), name, uuid, true, true);
				case "battlepass_premium" -> Pass.grantFromSite(server, uuid, name,
						entry.has("arg") && !entry.get("arg").isJsonNull() ? entry.get("arg").getAsLong() : 0L);
				// An unknown action is only logged, but it still falls through to done.add and is
				// confirmed.
				default -> VelvaRix.LOGGER.warn("[VelvaRix] site sent an unknown command '{}'", action);
			}
			VelvaRix.LOGGER.info("[VelvaRix] site command #{}: {} {}", id, action, name);
			done.add(id);
		}
	}

	private static String text(JsonObject entry, String key) {
		JsonElement value = entry.get(key);
		return value == null || value.isJsonNull() ? null : value.getAsString();
	}

	private static UUID uuid(JsonObject entry) {
		String raw = text(entry, "uuid");
		if (raw == null) return null;
		try {
			// Surrounding spaces are trimmed first, and an unparseable uuid yields null so the
			// entry is skipped.
			return UUID.fromString(raw.trim());
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
