package com.velvarix.server.site;

import com.velvarix.server.db.Leaderboard;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public final class Donors {
	//	ranked in the order the site sent them
	private static volatile List<Leaderboard.Row> rows = List.of();

	private Donors() {
	}

	//	Reads the donor list the site sent.
	static void take(JsonElement element) {
		//	no array given: keep what we had
		if (element == null || !element.isJsonArray()) return;
		JsonArray array = element.getAsJsonArray();
		List<Leaderboard.Row> read = new ArrayList<>();
		int rank = 0;
		for (JsonElement item : array) {
			//	one bad entry never throws away the rest of the board
			if (!item.isJsonObject()) continue;
			JsonObject row = item.getAsJsonObject();
			String name = text(row, "username");
			if (name == null) continue;
			// A missing or null total reads as 0 and is then dropped with the non-positive totals
			// below.
			long total = row.has("total") && !row.get("total").isJsonNull() ? row.get("total").getAsLong() : 0L;
			if (total <= 0L) continue;
			// Rank counts only the kept rows, so skipped entries leave no gaps: entries with
			// totals 0, 50, 20 become ranks 1 and 2.
			rank++;
			read.add(new Leaderboard.Row(rank, name, text(row, "uuid"), total, null));
		}
		// The list is swapped in whole, so a reader of rows sees either the old board or the new
		// one, never a half-filled one.
		rows = List.copyOf(read);
	}

	//	Top donors, in the site's order - the same shape as the in-game boards.
	public static List<Leaderboard.Row> top(int limit) {
		List<Leaderboard.Row> current = rows;
		// A limit at or above the size returns the whole list; a smaller one returns a view onto
		// the immutable snapshot, so callers cannot change the board.
		return current.size() <= limit ? current : current.subList(0, limit);
	}

	private static String text(JsonObject row, String key) {
		JsonElement value = row.get(key);
		return value == null || value.isJsonNull() ? null : value.getAsString();
	}
}
