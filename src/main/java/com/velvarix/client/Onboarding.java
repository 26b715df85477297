package com.velvarix.client;

import com.velvarix.client.screen.CharacterScreen;
import com.velvarix.client.screen.FishPassScreen;
import com.velvarix.client.screen.HandbookScreen;
import com.velvarix.client.screen.HarbourMapScreen;
import com.velvarix.client.screen.JournalScreen;
import com.velvarix.client.screen.MainMenuScreen;
import com.velvarix.client.screen.RigScreen;
import com.velvarix.client.screen.SeaMapScreen;
import com.velvarix.client.screen.SkillsScreen;
import com.velvarix.client.screen.TabletScreen;
import com.velvarix.client.widget.KeyCap;
import com.velvarix.feed.FeedKind;
import com.velvarix.item.FishingRodItem;
import com.velvarix.location.SpawnZone;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.c2s.C2SCourseDone;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public final class Onboarding {

	private enum Stage {
		ROD, CAST, CATCH, HOME, SELL;

		String id() {
			return name().toLowerCase(Locale.ROOT);
		}
	}

	public enum Shortcut {
		MENU("menu", MainMenuScreen.class),
		RIG("rig", RigScreen.class),
		JOURNAL("journal", JournalScreen.class),
		MAP("map", HarbourMapScreen.class, SeaMapScreen.class),
		CHARACTER("character", CharacterScreen.class),
		SKILLS("skills", SkillsScreen.class),
		TABLET("tablet", TabletScreen.class),
		FISHPASS("fishpass", FishPassScreen.class),
		HANDBOOK("handbook", HandbookScreen.class);

		final String id;
		final Class<?>[] screens;

		Shortcut(String id, Class<?>... screens) {
			this.id = id;
			this.screens = screens;
		}

		public KeyMapping key() {
			return switch (this) {
			case MENU -> FCKeys.OPEN_MENU;
			case RIG -> FCKeys.OPEN_RIG;
			case JOURNAL -> FCKeys.OPEN_JOURNAL;
			case MAP -> FCKeys.OPEN_MAP;
			case CHARACTER -> FCKeys.OPEN_CHARACTER;
			case SKILLS -> FCKeys.OPEN_SKILLS;
			case TABLET -> FCKeys.OPEN_TABLET;
			case FISHPASS -> FCKeys.OPEN_FISHPASS;
			case HANDBOOK -> FCKeys.OPEN_HANDBOOK;
			};
		}

		public Component label() {
			return Component.m_237115_("guide.velvarix.keys." + id);
		}
	}

	/** Maps a stage index from the older save format to the current stage. */
	private static final Stage[] OLD_ORDER =
			{Stage.ROD, Stage.CAST, Stage.CAST, Stage.CAST, Stage.CATCH, Stage.SELL};

	private static final int HEART_TIM = 1;
	private static final int HEART_HELGA = 2;

	/** Players with more completed tutorial steps than this are treated as
	    established and skip the course. */
	private static final int NEW_PLAYER_STEPS = 2;

	private static final String FILE = "velvarix-onboarding.txt";

	private static boolean loaded, started, done;

	private static boolean finishPending;
	/** The current stage. Advances one step at a time. */
	private static Stage stage = Stage.ROD;

	/** Tim counts as met once the heart stage has moved past him. */
	private static boolean metTim() {
		// This is true for any heart stage other than 1, including 0, so the rule is only as tight
		// as ClientHeart's numbering.
		return ClientHeart.stage() != HEART_TIM;
	}

	/** True while the player has neither a deed nor an island of their own. */
	public static boolean deedPending() {
		return !hasDeed() && !ClientProgress.get().hasIsland();
	}

	/** Whether the player is currently in the spawn harbour dimension. */
	private static boolean inHarbour() {
		var mc = Minecraft.m_91087_();
		return mc.f_91073_ != null && mc.f_91073_.m_46472_().equals(SpawnZone.SPAWN);
	}

	/** The deed counts as held once the heart stage is past both Tim and Helga. */
	private static boolean hasDeed() {
		int s = ClientHeart.stage();
		// Any stage other than 1 or 2 counts as holding the deed.
		return s != HEART_TIM && s != HEART_HELGA;
	}

	/** Which variant of the stage to show. */
	private static String variant() {
		return switch (stage) {
		case ROD -> metTim() ? "rod" : "tim";
		case HOME -> hasDeed() || ClientProgress.get().hasIsland() ? "home" : "helga";
		// In the harbour, the cast and catch cards are replaced by the deed/island card, since
		// fishing there cannot proceed until the player has a home.
		case CAST, CATCH -> inHarbour() ? hasDeed() || ClientProgress.get().hasIsland() ? "home" : "helga" : stage.id();
		default -> stage.id();
		};
	}

	/** Who is speaking at this stage, or null for the stages nobody speaks in. */
	public static String person() {
		if (!active()) return null;
		String v = variant();
		return v.equals("tim") || v.equals("helga") ? v : null;
	}

	/** Shortcuts whose screens the player has already opened. Saved with the
	    course state. */
	private static final Set<Shortcut> SEEN = EnumSet.noneOf(Shortcut.class);

	private static final int SHORTCUTS_SHOWN = 5;

	private Onboarding() {}

	public static boolean active() {
		if (!GuideStore.ready()) return false;
		load();
		return started && !done;
	}

	/** The stage still owed, by id -- null once the course is over. */
	public static String stageId() {
		return active() ? stage.id() : null;
	}

	/** True while the player is departing during the home stage. */
	public static boolean departing() {
		return active() && stage == Stage.HOME && ClientPvp.departing();
	}

	/** The stage still owed, as an index. */
	public static int stageIndex() {
		return stage.ordinal();
	}

	public static Component cardHeader() {
		return Component.m_237115_("guide.velvarix.onboard.header");
	}

	/** The current stage number out of the total, e.g. "2 / 5". */
	public static Component cardCounter() {
		// This uses the ordinal plus one: ROD shows "1 / 5" and SELL shows "5 / 5".
		return Component.m_237113_((stage.ordinal() + 1) + " / " + Stage.values().length);
	}

	public static Component cardTitle() {
		if (departing()) return Component.m_237115_("guide.velvarix.onboard.title.departing");
		return Component.m_237115_("guide.velvarix.onboard.title." + variant());
	}

	public static Component cardDetail() {
		if (departing()) return Component.m_237115_("guide.velvarix.onboard.departing");
		return Component.m_237115_("guide.velvarix.onboard." + variant());
	}

	public static List<KeyCap.Part> cardPrompt() {
		var mc = Minecraft.m_91087_();
		List<KeyCap.Part> out = new ArrayList<>();
		String v = variant();
		if (v.equals("home")) {
			if (departing()) return out;
			out.add(KeyCap.Part.key(FCKeys.OPEN_HARBOUR));
			out.add(KeyCap.Part.text("guide.velvarix.prompt.home"));
		} else {
			out.add(KeyCap.Part.key(mc.f_91066_.f_92095_));
			out.add(KeyCap.Part.text("guide.velvarix.prompt." + v));
		}
		return out;
	}

	/** How far through the course they are, from 0 to just below 1. */
	public static float cardProgress() {
		// Progress is ordinal / 5, so SELL shows 0.8. A value of 1 is never reached while the
		// course is active.
		return (float) stage.ordinal() / Stage.values().length;
	}

	public static int stageCount() {
		return Stage.values().length;
	}

	public static Component stageTitle(int i) {
		// Throws if i is outside 0 to stageCount() - 1.
		Stage s = Stage.values()[i];
		if (s == Stage.ROD) return Component.m_237115_("guide.velvarix.onboard.title.tim");
		if (s == Stage.HOME) return Component.m_237115_("guide.velvarix.onboard.title.helga");
		return Component.m_237115_("guide.velvarix.onboard.title." + s.id());
	}

	/** Once the course has moved on, the stages before the current one are
	    checked off. */
	public static boolean stageDone(int i) {
		load();
		// With done set, every stage reads as checked off, even if started was never set because
		// the course was skipped.
		return done || started && i < stage.ordinal();
	}

	public static boolean stageCurrent(int i) {
		return active() && i == stage.ordinal();
	}

	public static List<Shortcut> shortcuts() {
		return List.of();
	}

	/** True if a rod is in the main hand or anywhere in the hotbar. A rod found
	    in the hotbar becomes the selected slot. */
	private static boolean holdsRod(net.minecraft.client.player.LocalPlayer p) {
		// Checking the hotbar also selects the slot holding the rod. That means a ROD check
		// changes what the player holds, so finished(ROD) is not side-effect free.
		if (p.m_21205_().m_41720_() instanceof FishingRodItem) return true;
		for (int i = 0; i < 9; i++) {
			if (p.m_150109_().m_8020_(i).m_41720_() instanceof FishingRodItem) {
				p.m_150109_().f_35977_ = i;
				return true;
			}
		}
		return false;
	}

	private static boolean finished(Stage s, net.minecraft.client.player.LocalPlayer p) {
		return switch (s) {
		case ROD -> metTim() && holdsRod(p);
		case HOME -> hasDeed() && ClientProgress.get().hasIsland() && !ClientPvp.departing();
		case CAST -> Tutorial.Step.CAST.isDone(p);
		case CATCH -> Tutorial.Step.CATCH.isDone(p);
		case SELL -> Tutorial.Step.SELL.isDone(p);
		};
	}

	@SubscribeEvent
	public static void onTick(TickEvent.ClientTickEvent e) {
		if (e.phase != TickEvent.Phase.END) return;
		var mc = Minecraft.m_91087_();
		if (mc.f_91074_ == null || mc.f_91073_ == null || !GuideStore.ready()) return;
		load();

		// A completed old-format course is finished here, not inside load(). load() can run from
		// render-time queries, and finish() sends a packet and pushes a feed entry, which needs a
		// live player.
		if (finishPending) {
			finishPending = false;
			finish();
			save();
		}

		if (done) return;

		if (!started) {
			// The course only starts with no screen open, the passage unlocked and an appearance
			// created, so the first card is not shown over character creation.
			if (mc.f_91080_ != null || ClientEvents.passageLocked()) return;
			if (!ClientAppearances.self().created()) return;
			// A player who has already cleared enough tutorial steps skips the course.
			if (Tutorial.completed() > NEW_PLAYER_STEPS) {
				done = true;
				save();
				return;
			}
			started = true;
			stage = Stage.ROD;
			save();
			return;
		}

		// Without both a deed and an island the sell stage falls back to home.
		boolean moved = false;
		// Falling back from SELL to HOME has to happen before the loop, so the player is not
		// marked through SELL while the home requirements are unmet.
		if (stage == Stage.SELL && (!hasDeed() || !ClientProgress.get().hasIsland())) {
			stage = Stage.HOME;
			moved = true;
		}
		// Several stages can complete in the same tick, so this loops until one is unfinished.
		// Reaching the end of SELL calls finish(), which sets done and ends the loop.
		while (!done && finished(stage, mc.f_91074_)) {
			moved = true;
			if (stage.ordinal() + 1 >= Stage.values().length) finish();
			else stage = Stage.values()[stage.ordinal() + 1];
		}
		if (moved) {
			// The advance chime only plays for a mid-course move. finish() plays its own sound, so
			// skipping it here avoids two sounds at once.
			if (!done) mc.f_91074_.m_5496_(SoundEvents.f_11871_, 0.35f, 1.4f);
			save();
		}
	}

	private static void finish() {
		done = true;
		FeedOverlay.push(FeedKind.CHAPTER, Component.m_237115_("guide.velvarix.onboard.done_title")
				.m_130946_(" ").m_7220_(Component.m_237115_("guide.velvarix.onboard.done_body")));
		FCNetwork.toServer(new C2SCourseDone());
		var mc = Minecraft.m_91087_();
		if (mc.f_91074_ != null) mc.f_91074_.m_5496_(SoundEvents.f_12275_, 0.5f, 1.2f);
	}

	/** Records each shortcut screen the player opens. */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onOpening(ScreenEvent.Opening e) {
		Screen s = e.getNewScreen();
		// Runs at LOWEST priority so screens cancelled by other handlers are not counted.
		if (s == null || e.isCanceled() || !GuideStore.ready()) return;
		load();
		for (Shortcut sc : Shortcut.values()) {
			for (Class<?> c : sc.screens) {
				// SEEN.add returns false for repeats, so the file is only rewritten the first time
				// each shortcut screen opens.
				if (c.isInstance(s) && SEEN.add(sc)) {
					save();
				}
			}
		}
	}

	public static void reset() {
		load();
		started = false;
		done = false;
		stage = Stage.ROD;
		SEEN.clear();
		save();
	}

	/** Resets every tutorial, not only this course. */
	public static void resetEverything() {
		Tutorial.reset();
		WindowHints.reset();
		MinigameTutorial.reset();
		reset();
	}

	/** Drops the cached state and reads it again from the store. */
	public static void reload() {
		// Clearing loaded forces the next load() to read the file again. The other fields are
		// reset first because load() only ever sets flags, never clears them.
		loaded = false;
		started = false;
		done = false;
		finishPending = false;
		stage = Stage.ROD;
		SEEN.clear();
		load();
	}

	private static void load() {
		if (loaded) return;
		loaded = true;
		Stage saved = null;
		int oldIndex = -1;
		for (String raw : GuideStore.lines(FILE)) {
			String t = raw.trim();
			if (t.equals("done")) done = true;
			if (t.equals("started")) started = true;
			if (t.startsWith("at=")) {
				for (Stage s : Stage.values())
					if (s.id().equals(t.substring(3).trim())) saved = s;
			}
			if (t.startsWith("stage=")) {
				try {
					oldIndex = Math.max(0, Integer.parseInt(t.substring(6).trim()));
				} catch (NumberFormatException ex) {
					// A malformed stage index is ignored.
				}
			}
			if (t.startsWith("seen=")) {
				for (String id : t.substring(5).split(",")) {
					for (Shortcut sc : Shortcut.values())
						if (sc.id.equals(id.trim())) SEEN.add(sc);
				}
			}
		}
		// A named "at=" stage wins over an old "stage=" index if a file holds both. Negative
		// indexes are clamped to 0, which maps to ROD.
		if (saved != null) {
			stage = saved;
		} else if (oldIndex >= 0) {
			// Old indexes 1 through 3 all map to CAST because the old format had more steps than
			// the current course.
			if (oldIndex < OLD_ORDER.length) {
				stage = OLD_ORDER[oldIndex];
			} else {
				// The old course was completed.
				stage = Stage.SELL;
				// A started but unfinished course completes on the next tick.
				if (started && !done) finishPending = true;
			}
		}
	}

	private static void save() {
		StringBuilder out = new StringBuilder();
		if (started) out.append("started\n");
		if (done) out.append("done\n");
		// The stage is always written as "at=", so once saved, the file no longer relies on the
		// old "stage=" index.
		out.append("at=").append(stage.id()).append('\n');
		if (!SEEN.isEmpty()) {
			out.append("seen=");
			boolean first = true;
			for (Shortcut sc : SEEN) {
				if (!first) out.append(',');
				out.append(sc.id);
				first = false;
			}
			out.append('\n');
		}
		GuideStore.write(FILE, out.toString());
	}
}
