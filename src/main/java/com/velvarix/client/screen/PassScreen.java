package com.velvarix.client.screen;

import com.velvarix.Units;
import com.velvarix.battlepass.Pass;
import com.velvarix.battlepass.PassQuest;
import com.velvarix.battlepass.PassRewards;
import com.velvarix.client.ClientPass;
import com.velvarix.client.ClientProgress;
import com.velvarix.client.FCKeys;
import com.velvarix.client.Tutorial;
import com.velvarix.client.widget.Icons;
import com.velvarix.client.widget.Layout;
import com.velvarix.data.VelvaRixData;
import com.velvarix.net.s2c.S2CPass;
import com.velvarix.weather.Season;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.TooltipFlag;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import org.lwjgl.glfw.GLFW;

/**
 * The season pass screen: a scrolling strip of base and paid rewards, the quest list, and the premium purchase dialog.
 */
@OnlyIn( Dist.CLIENT )
public class PassScreen extends Screen implements VelvaRixScreen {
	private static final int M = 12;

	// Card size, set from the window height in init.
	private int CARD_W = 38;
	private int CARD_H = 42;
	private static final int GAP = 6;
	private static final int LABEL_W = 66;
	private static final int MILESTONE = 10;

	/** Height of the level ruler. */
	private static final int RULER_H = 16;

	/** Height of the bottom buttons. */
	private static final int BAR_H = 22;

	// Palette. One night behind it, warm gold down the middle, a pale foam for the sea and the list.
	private static final int GOLD = 0xFFE0B865;
	private static final int GOLD_BRIGHT = 0xFFF7E0A6;
	private static final int GOLD_DEEP = 0xFF7D5E28;
	private static final int NIGHT = 0xFF071820;
	private static final int NIGHT_2 = 0xFF03090D;
	private static final int CARD = 0xFF0F2731;
	private static final int CARD_LINE = 0xFF1E4250;
	private static final int PAID_CARD = 0xFF2B2213;
	private static final int PAID_EDGE = 0xFF6E5428;
	private static final int CREAM = 0xFFEDE3C8;
	private static final int FOAM = 0xFF7FD3C8;
	private static final int TEXT = 0xFFE9F1F6;
	private static final int DIM = 0xFF9DB0C0;
	private static final int FAINT = 0xFF6C7F91;

	private enum Tab {REWARDS, TASKS}

	private Tab tab = Tab.REWARDS;

	private float scroll;   // rendered
	private float scrollTo; // target
	private boolean placed; // we've jumped the strip to the reward you're on

	private boolean dragging;
	private double dragFrom;
	private float dragScroll;
	private boolean dragMoved;

	private boolean confirm;

	private int taskScroll;

	private final List<Region> regions = new ArrayList<>();

	private record Region( int x, int y, int w, int h, Runnable action ) {
		boolean in( double mx, double my ) {
			return mx >= x && mx < x + w && my >= y && my < y + h;
		}
	}

	public PassScreen() {
		super( Component.m_237115_( "pass.velvarix.name" ) );
	}

	@Override
	public boolean m_7043_() {
		return false;
	}

	private static float time() {
		// Taking the modulo first keeps the float small enough to hold millisecond precision. The
		// animations wrap every 1000 seconds and may jump once at that point.
		return ( System.currentTimeMillis() % 1_000_000L ) / 1000.0f;
	}

	// Reward strip geometry. The strip spans the window right of the track labels; the cards scroll through it.
	private int stripX() {
		return M + LABEL_W;
	}

	private int stripW() {
		return f_96543_ - M - stripX();
	}

	private int contentTop() {
		// Below the ribbon, the medal and the rule along its foot.
		return 100;
	}

	/** Height reserved at the bottom for the featured prize, when the window is tall enough to show one. */
	private int featuredH() {
		// The featured panel needs a window at least 330 px tall. Below that, featuredH returns 0
		// and featured() draws nothing.
		return f_96544_ >= 330 ? 62 : 0;
	}

	@Override
	protected void m_7856_() {
		// Opening the screen counts for the tutorial.
		Tutorial.markPassOpened();

		// Size the cards so both tracks and the ruler fit between the header and the foot.
		final var room = f_96544_ - contentTop() - 8 - BAR_H - 14 - featuredH() - ( featuredH() > 0 ? 8 : 0 ) - RULER_H - 6 - RULER_H;
		// Clamped to 40..96, and the width follows at 0.88 of the height. For example, a height of
		// 42 gives a width of round(36.96) = 37.
		CARD_H = Mth.m_14045_( room / 2, 40, 96 );
		CARD_W = Math.round( CARD_H * 0.88f );
		// Cleared so the strip re-centres after a resize, because card width and strip width have
		// both changed.
		placed  = false;
	}

	/** Rows of the Tasks tab, filled in each frame so the hit test uses the same layout as the draw. */
	private int taskRowH = 26;

	private int bottomY() {
		return f_96544_ - 22 - 6;
	}

	private int baseY() {
		return contentTop() + 4;
	}

	private int rulerY() {
		return baseY() + CARD_H + 3;
	}

	private int paidY() {
		return rulerY() + RULER_H + 3;
	}

	private float maxScroll() {
		// The strip is 200 cards long with no gap after the last one. For example, CARD_W 38 and
		// GAP 6 give 200 × 44 − 6 = 8794, minus the visible width. It is 0 when the strip already
		// fits.
		return Math.max( 0, 200 * ( CARD_W + GAP ) - GAP - stripW() );
	}

	/** Scroll so a given level sits in the middle of the window. */
	private void centreOn( int level ) {
		// Puts the card's centre at the strip's centre. For example, level 5 with CARD_W 38 gives
		// 4 × 44 + 19 = 195, minus half the strip width, then clamped to the scroll range.
		float x = ( level - 1 ) * ( CARD_W + GAP ) + CARD_W / 2f - stripW() / 2f;
		scrollTo = Mth.m_14036_( x, 0, maxScroll() );
	}

	@Override
	public void m_88315_( GuiGraphics g, int mouseX, int mouseY, float partialTick ) {
		// Regions are rebuilt on every draw, so a click is always tested against the layout that
		// was last painted.
		regions.clear();

		final var s = ClientPass.get();
		backdrop( g );

		if ( s == null ) {
			g.m_280653_( f_96547_, Component.m_237115_( "pass.velvarix.loading" ), f_96543_ / 2, f_96544_ / 2, DIM );
			return;
		}

		// This runs once per init, on the first frame that has data. It centres on the level being
		// worked towards. Level 0 gives level 1, and level 200 gives 201, which centreOn clamps to
		// maxScroll.
		if ( !placed ) {
			placed = true;
			centreOn( Math.max( 1, Pass.level( s.xp ) + 1 ) );
			scroll = scrollTo;
		}

		// Moves 35% of the remaining distance each frame. For example, 0 towards 100 goes 35,
		// 57.75, 72.5 and so on. It snaps to the target once within 0.3, so the strip does not
		// creep forever.
		scroll += ( scrollTo - scroll ) * 0.35f;
		if ( Math.abs( scrollTo - scroll ) < 0.3f ) {
			scroll = scrollTo;
		}

		// Each section may return a tooltip; the season line's is used only when nothing else has one.
		var seasonTip = header( g, s, mouseX, mouseY );
		tabs( g, s, mouseX, mouseY );

		List<Component> tip = null;
		if ( tab == Tab.REWARDS ) {
			tip = rewards( g, s, mouseX, mouseY );
			final var big = featured( g, s, mouseX, mouseY );
			if ( big != null ) tip = big;
		} else {
			tip = tasks( g, s, mouseX, mouseY );
		}

		bottom( g, s, mouseX, mouseY );

		if ( confirm ) {
			// Lift the dialog above the item icons.
			g.m_280168_().m_85836_();
			// At z 600 the dialog sits above the item icons and above the badges and captions
			// lifted to 250–300.
			g.m_280168_().m_252880_( 0, 0, 600 );
			confirmBox( g, s, mouseX, mouseY );
			g.m_280168_().m_85849_();

			// Tooltips from behind the dialog are dropped while it is showing.
			tip = null;
		}

		// The season tooltip is used only when no card, row or prize claimed the hover, and never
		// over the dialog.
		if ( ( tip == null || tip.isEmpty() ) && !confirm ) {
			tip = seasonTip;
		}

		if ( tip != null && !tip.isEmpty() ) {
			g.m_280666_( f_96547_, tip, mouseX, mouseY );
		}
	}

	// World

	private void backdrop( GuiGraphics g ) {
		g.m_280024_( 0, 0, f_96543_, f_96544_, NIGHT, NIGHT_2 );
		g.m_280024_( 0, 0, f_96543_, 90, 0x2247A9A0, 0x0047A9A0 );

		// Drifting wave lines, one layer per row.
		final var t = time();
		for ( var k = 0; k < 6; k++ ) {
			final var base  = Math.round( f_96544_ * ( 0.30f + k * 0.12f ) );
			final var alpha = 0x0C + k * 0x03;
			for ( var x = 0; x < f_96543_; x += 4 ) {
				final var y = base + Math.round( Mth.m_14031_( x * 0.025f + t * ( 0.35f + k * 0.07f ) + k * 1.7f ) * ( 2f + k * 0.6f ) );
				g.m_280509_( x, y, x + 3, y + 1, alpha << 24 | 0x7FD3C8 );
			}
		}

		// Darken the foot of the screen.
		final var fire = 60;
		g.m_280024_( 0, f_96544_ - fire, f_96543_, f_96544_, 0x00000000, 0x80000000 );
	}

	/**
	 * A tile with clipped corners, an edge colour and a faint lit top line.
	 */
	private static void tile( GuiGraphics g, int x, int y, int w, int h, int fill, int edge ) {
		g.m_280509_( x + 1, y, x + w - 1, y + h, edge );
		g.m_280509_( x, y + 1, x + w, y + h - 1, edge );
		g.m_280509_( x + 1, y + 1, x + w - 1, y + h - 1, fill );
		g.m_280509_( x + 2, y + 1, x + w - 2, y + 2, 0x14FFFFFF );
	}

	private static void disc( GuiGraphics g, int cx, int cy, int r, int colour ) {
		for ( var dy = -r; dy <= r; dy++ ) {
			// The +0.5 rounds the edge outward, so each row spans 2·dx + 1 pixels and the disc
			// looks round at small radii.
			final var dx = (int) Math.floor( Math.sqrt( r * r - dy * dy + 0.5 ) );
			g.m_280509_( cx - dx, cy + dy, cx + dx + 1, cy + dy + 1, colour );
		}
	}

	/** Slowly turning rays behind a prize. */
	private static void rays( GuiGraphics g, int cx, int cy, int r, int rgb, float t ) {
		final var n = 12;
		for ( var i = 0; i < n; i++ ) {
			float a = t * 0.4f + i * 6.2831855f / n;
			float ca = Mth.m_14089_( a ), sa = Mth.m_14031_( a );
			for ( var d = 4; d < r; d += 2 ) {
				// Fades from alpha 70 near the centre to 0 at radius r.
				final var alpha = (int) ( 70 * ( 1f - (float) d / r ) );
				final var px = cx + Math.round( ca * d );
				final var py = cy + Math.round( sa * d );
				g.m_280509_( px, py, px + 2, py + 2, alpha << 24 | rgb );
			}
		}
	}

	/** A one-pixel outline. */
	private static void frame( GuiGraphics g, int x, int y, int w, int h, int c ) {
		g.m_280509_( x, y, x + w, y + 1, c );
		g.m_280509_( x, y + h - 1, x + w, y + h, c );
		g.m_280509_( x, y, x + 1, y + h, c );
		g.m_280509_( x + w - 1, y, x + w, y + h, c );
	}

	/**
	 * Title, season countdown, level progress bar and the level medal.
	 */
	private List<Component> header( GuiGraphics g, S2CPass s, int mx, int my ) {
		List<Component> tip = null;
		final var y = M - 2;

		final var title = Component.m_237113_( Component.m_237115_( "pass.velvarix.name" ).getString().toUpperCase( Locale.ROOT ) );
		// Wide windows get the larger title.
		final var scale = f_96543_ >= 420 ? 2f : 1.5f;
		Layout.display( g, f_96547_, title, M + 1, y + 1, scale, 0x80000000, 0 );
		Layout.display( g, f_96547_, title, M, y, scale, CREAM, 0 );
		final var titleH = Layout.displayHeight( f_96547_, scale );

		// The countdown is aged locally from when the snapshot arrived, so it keeps ticking
		// between updates. It never goes below zero.
		final var left = Math.max( 0L, s.msLeft - ( System.currentTimeMillis() - s.receivedAt ) );

		// Whole days, then leftover hours. For example, 90,000,000 ms gives 1 day and 1 hour.
		final var season = Component.m_237110_( "pass.velvarix.season_line", s.season, left / 86_400_000L, left / 3_600_000L % 24 );
		final var sy = y + titleH + 3;
		final var sw = f_96547_.m_92852_( season );
		g.m_280614_( f_96547_, season, M, sy, GOLD, false );

		// Hovering the season line explains it.
		if ( mx >= M && mx < M + sw && my >= sy - 2 && my < sy + 10 ) {
			tip = seasonTip( s, left );
		}

		final var level = Pass.level( s.xp );
		// At level 200, into and need are both forced to 1. The bar then shows full and nothing is
		// divided by a next-level requirement.
		final var max = level >= 200;
		final var into = max ? 1 : Pass.into( s.xp );
		final var need = max ? 1 : Pass.need( level + 1 );
		final var part = Mth.m_14036_( (float) into / need, 0, 1 );

		final var r = 22;
		final var cx = f_96543_ - M - r - 2;
		final var cy = y + r + 2;
		medal( g, cx, cy, r, level, part );

		// The bar sits between the title and the medal, so nothing overlaps at any width.
		final var barX = M + Math.max( Layout.displayWidth( f_96547_, title, scale ), sw ) + 24;
		final var barW = cx - r - 14 - barX;
		final var barY = y + 22;
		// Below 61 px the whole bar block, with its labels and hint, is left out rather than
		// squeezed.
		if ( barW > 60 ) {
			g.m_280509_( barX, barY, barX + barW, barY + 4, 0xFF0A1A22 );
			final var fill = Math.round( barW * part );
			g.m_280024_( barX, barY, barX + fill, barY + 4, GOLD_BRIGHT, GOLD );

			// A glint sweeps the fill.
			final var shine = time() * 0.30f % 1.5f;
			final var shx = barX + Math.round( ( ( barW + 30 ) ) * shine ) - 30;
			for ( var i = 0; i < 12; i++ ) {
				final var px = shx + i;
				// Only pixels over the filled part are lit, so the glint never shows on the empty
				// track.
				if ( px >= barX && px < barX + fill ) {
					g.m_280509_( px, barY, px + 1, barY + 4, (int) ( 80 * Mth.m_14031_( i / 12f * 3.1415927f ) ) << 24 | 0xFFFFFF );
				}
			}

			final var next = max
				? Component.m_237115_( "pass.velvarix.max" )
				: Component.m_237110_( "pass.velvarix.to_level", level + 1 );
			g.m_280614_( f_96547_, next, barX, barY - 11, DIM, false );

			final var xp = max
				? Component.m_237119_()
				: Component.m_237110_( "pass.velvarix.xp", into, need );
			g.m_280614_( f_96547_, xp, barX + barW - f_96547_.m_92852_( xp ), barY - 11, GOLD, false );

			// How to earn XP, under the bar.
			final var how = Component.m_237115_( "pass.velvarix.how_xp" );
			Layout.drawLeft( g, f_96547_, how, barX, barY + 9, barW, FAINT );
		}

		return tip;
	}

	/**
	 * Tooltip for the season line: time left on the pass and the current weather season.
	 */
	private List<Component> seasonTip( S2CPass s, long left ) {
		final List<Component> tip = new ArrayList<>();

		tip.add( Component.m_237110_( "pass.velvarix.season_tip.head", s.season ).m_130940_( ChatFormatting.GOLD ) );
		tip.add( Component.m_237110_( "pass.velvarix.season_tip.pass", left / 86_400_000L ).m_130940_( ChatFormatting.GRAY ) );

		// The current weather season, when a world is loaded.
		final var level = f_96541_ != null ? f_96541_.f_91073_ : null;
		if ( level != null ) {
			final var day = Season.dayOf( level );
			final var weather = Season.of( day );

			tip.add( Component.m_237119_() );
			tip.add( Component.m_237110_( "pass.velvarix.season_tip.weather", Component.m_237115_( weather.translationKey() ), Season.daysLeft( day ) ).m_130940_( weather.colour() ) );
			tip.add( Component.m_237115_( weather.effectKey() ).m_130940_( ChatFormatting.GRAY ) );
			tip.add( weather.summary().m_130940_( ChatFormatting.DARK_GRAY ) );
		}

		return tip;
	}

	/** A round gold gauge with the level in the middle. */
	private void medal( GuiGraphics g, int cx, int cy, int r, int level, float part ) {
		disc( g, cx, cy + 1, r + 1, 0x60000000 );
		disc( g, cx, cy, r, GOLD_DEEP );
		disc( g, cx, cy, r - 3, 0xFF0B1E26 );
		g.m_280024_( cx - r + 4, cy - r + 4, cx + r - 3, cy, 0x2047A9A0, 0 );

		// The track and the fill. Drawn as a ring of points, which is cheap and reads well at this size.
		final var steps = 72;
		for ( var i = 0; i < steps; i++ ) {
			// Starts at −π/2, which is straight up, and advances clockwise in screen coordinates.
			float a = -1.5707964f + i * 6.2831855f / steps;
			final var px = cx + Math.round( Mth.m_14089_( a ) * ( r - 1.5f ) );
			final var py = cy + Math.round( Mth.m_14031_( a ) * ( r - 1.5f ) );
			// For example, part 0.5 lights 36 of the 72 points.
			final var lit = i < Math.round( part * steps );
			g.m_280509_( px - 1, py - 1, px + 1, py + 1, lit ? GOLD_BRIGHT : 0xFF5A4520 );
		}

		final var label = Component.m_237115_( "pass.velvarix.level_short" );
		g.m_280614_( f_96547_, label, cx - f_96547_.m_92852_( label ) / 2, cy - 12, GOLD, false );

		final var n = Component.m_237113_( String.valueOf( level ) );
		// Three digits get a smaller size so the number stays inside the medal.
		final var sc = level >= 100 ? 1.25f : 1.75f;
		final var nw = Layout.displayWidth( f_96547_, n, sc );
		Layout.display( g, f_96547_, n, cx - nw / 2, cy - 2, sc, CREAM, 0 );
	}

	// Tabs

	private void tabs( GuiGraphics g, S2CPass s, int mx, int my ) {
		final var y = 80;
		var x = M;

		for ( final var t : Tab.values() ) {
			final var label = Component.m_237115_( t == Tab.REWARDS ? "pass.velvarix.tab_rewards" : "pass.velvarix.tab_tasks" );
			final var w = f_96547_.m_92852_( label );
			final var on = tab == t;
			final var hover = mx >= x - 4 && mx < x + w + 4 && my >= y - 2 && my < y + 12;

			g.m_280614_( f_96547_, label, x, y, on ? CREAM : hover ? TEXT : DIM, false );
			if ( on ) {
				g.m_280509_( x, y + 11, x + w, y + 13, GOLD );
			}

			final var target = t;
			regions.add( new Region( x - 4, y - 2, w + 8, 14, () -> tab = target ) );
			x += w + 18;
		}

		// Active perks, drawn on the right of the tab row.
		final List<Component> perks = new ArrayList<>();
		if ( s.coupons > 0 ) perks.add( Component.m_237110_( "pass.velvarix.perk.coupon", s.coupons ) );
		if ( s.doubles > 0 ) perks.add( Component.m_237110_( "pass.velvarix.perk.double", s.doubles ) );

		// Timed perks count down from when the snapshot arrived.
		final var since = System.currentTimeMillis() - s.receivedAt;
		// Timed perks age from the snapshot arrival, the same way as the season countdown, and
		// disappear once they reach zero.
		if ( s.sizeMs - since > 0 ) {
			perks.add( Component.m_237110_( "pass.velvarix.perk.size", Math.round( s.size * 100 ), minutes( s.sizeMs - since ) ) );
		}
		if ( s.breathMs - since > 0 ) {
			perks.add( Component.m_237110_( "pass.velvarix.perk.breath", minutes( s.breathMs - since ) ) );
		}

		// Drawn from the right edge, stopping before the tabs.
		var px = f_96543_ - M;
		// Walks from the last perk leftwards. Once one would overlap the tabs, it and every
		// earlier perk are dropped.
		for ( var i = perks.size() - 1; i >= 0; i-- ) {
			final var c = perks.get( i );
			px -= f_96547_.m_92852_( c );
			if ( px < x + 8 ) {
				break;
			}
			g.m_280614_( f_96547_, c, px, y, FOAM, false );
			px -= 12;
		}

		// The rule under the tab row.
		g.m_280509_( M, y + 15, f_96543_ - M, y + 16, 0x1AFFFFFF );
	}

	/** A timed perk is measured in minutes, and a live one is never shown as {@code 0 min}. */
	private static long minutes( long ms ) {
		// Rounds up to whole minutes. For example, 60,001 ms gives 2 and 1 ms gives 1, so a live
		// perk never reads 0.
		return Math.max( 1, ( ms + 59_999 ) / 60_000 );
	}

	// Rewards

	/**
	 * Two tracks on one timeline: base cards above the level ruler, paid cards below it, sharing one scroll so every level sits
	 * directly above its own prize.
	 */
	private List<Component> rewards( GuiGraphics g, S2CPass s, int mx, int my ) {
		final var reached = Pass.level( s.xp );
		final var baseY = baseY();
		final var paidY = paidY();
		final var rulerY = rulerY();

		// Track names beside the decks, not over them.
		trackLabel( g, baseY, Component.m_237115_( "pass.velvarix.track_base" ), FOAM, false, s );
		trackLabel( g, paidY, Component.m_237115_( "pass.velvarix.track_paid" ), GOLD, !s.premium, s );

		final var sx = stripX();
		final var sw = stripW();
		// This scissor confines cards, line and buoys to the strip. It must stay paired with the
		// release after the card loop.
		g.m_280588_( sx, baseY - 4, sx + sw, paidY + CARD_H + 4 );

		List<Component> tip = null;
		// Only cards that can be on screen are drawn. The first is the level under the left edge.
		// The last adds the number of whole cards that fit plus 2, which covers part-visible cards
		// at both ends, and is capped at 200.
		final var first = Math.max( 1, (int) ( scroll / ( CARD_W + GAP ) ) );
		final var last = Math.min( 200, first + sw / ( CARD_W + GAP ) + 2 );

		// One continuous line through the gaps, filled up to the current progress.
		final var lineY = rulerY + RULER_H / 2;
		g.m_280509_( sx, lineY, sx + sw, lineY + 1, 0xFF23434F );
		for ( var level = first; level <= last; level++ ) {
			final var x = sx + Math.round( ( level - 1 ) * ( CARD_W + GAP ) - scroll );
			// Cards at or below the reached level count as earned on both tracks. Claim state is
			// then decided per card.
			final var got = level <= reached;
			if ( got ) {
				// Each filled segment starts GAP px left of its card, so the line also covers the
				// gap leading into it.
				g.m_280509_( x - GAP, lineY - 1, x + CARD_W, lineY + 2, GOLD );
			} else if ( level == reached + 1 ) {
				final var into = Pass.into( s.xp );
				final var need = Pass.need( level );
				// Fills the share of the next pitch already earned. For example, into 30 of need
				// 60 across a 44 px pitch fills 22 px.
				g.m_280509_( x - GAP, lineY - 1, x - GAP + Math.round( ( CARD_W + GAP ) * into / (float) need ), lineY + 2, GOLD_DEEP );
			}
		}

		for ( var level = first; level <= last; level++ ) {
			final var x = sx + Math.round( ( level - 1 ) * ( CARD_W + GAP ) - scroll );
			buoy( g, x + CARD_W / 2, lineY, level, reached );

			final var a = card( g, s, level, false, x, baseY, mx, my, level <= reached );
			final var b = card( g, s, level, true, x, paidY, mx, my, level <= reached );
			if ( a != null ) tip = a;
			if ( b != null ) tip = b;
		}
		g.m_280618_();

		// Edges only appear when there is more to see.
		if ( scroll > 1 ) arrow( g, sx, baseY - 4, paidY + CARD_H + 4, true );
		if ( scroll < maxScroll() - 1 ) arrow( g, sx + sw - 18, baseY - 4, paidY + CARD_H + 4, false );

		// The scroll hint and the jump link sit under the strip, when there is room.
		final var infoY = paidY + CARD_H + 9;
		if ( infoY + 10 < bottomY() - featuredH() ) {
			g.m_280614_( f_96547_, Component.m_237115_( "pass.velvarix.hint_scroll" ), sx, infoY, FAINT, false );

			final var jump = Component.m_237115_( "pass.velvarix.to_current" );
			final var jw = f_96547_.m_92852_( jump );
			final var jx = f_96543_ - M - jw;
			final var hover = mx >= jx - 4 && mx < jx + jw + 4 && my >= infoY - 3 && my < infoY + 11;
			g.m_280614_( f_96547_, jump, jx, infoY, hover ? GOLD_BRIGHT : GOLD, false );
			if ( hover ) g.m_280509_( jx, infoY + 10, jx + jw, infoY + 11, GOLD_BRIGHT );
			regions.add( new Region( jx - 4, infoY - 3, jw + 8, 14, () -> centreOn( Math.max( 1, Pass.level( s.xp ) + 1 ) ) ) );
		}

		return tip;
	}

	/** The level on the line. Reached ones are full gold with a dark numeral, the next one pulses. */
	private void buoy( GuiGraphics g, int cx, int cy, int level, int reached ) {
		final var num = String.valueOf( level );
		final var nw = f_96547_.m_92895_( num );
		// Every tenth level gets a wider, taller buoy with a gold edge.
		final var big = level % MILESTONE == 0;
		final var w = nw + ( big ? 10 : 8 );
		final var h = big ? 12 : 11;
		final var x = cx - w / 2;
		final var y = cy - h / 2;

		if ( level <= reached ) {
			tile( g, x, y, w, h, GOLD, GOLD_DEEP );
			g.m_280056_( f_96547_, num, cx - nw / 2, y + ( h - 8 ) / 2, 0xFF1A1206, false );
		} else if ( level == reached + 1 ) {
			float pulse = 0.5f + 0.5f * Mth.m_14031_( time() * 4f );
			// The glow alpha swings between 0x3C and 0xC8.
			final var glow = (int) ( 0x3C + 0x8C * pulse );
			tile( g, x - 2, y - 2, w + 4, h + 4, 0, glow << 24 | 0xF7E0A6 );
			tile( g, x, y, w, h, 0xFF2A2214, GOLD_BRIGHT );
			g.m_280056_( f_96547_, num, cx - nw / 2, y + ( h - 8 ) / 2, CREAM, false );
		} else {
			tile( g, x, y, w, h, NIGHT, big ? GOLD_DEEP : CARD_LINE );
			g.m_280056_( f_96547_, num, cx - nw / 2, y + ( h - 8 ) / 2, big ? GOLD : FAINT, false );
		}
	}

	/**
	 * Track name and note in the left margin, with a lock when the paid track is not owned.
	 */
	private void trackLabel( GuiGraphics g, int y, Component name, int colour, boolean locked, S2CPass s ) {
		final var x = M;
		final var w = LABEL_W - 8;
		final var paid = colour == GOLD;

		g.m_280509_( x, y + 2, x + 2, y + CARD_H - 2, colour );
		if ( paid ) g.m_280024_( x + 2, y + 2, x + w, y + CARD_H - 2, 0x26E0B865, 0x00E0B865 );

		final var lines = f_96547_.m_92923_( name, w - 8 );
		var ty = y + CARD_H / 2 - 10;
		for ( final var line : lines ) {
			g.m_280649_( f_96547_, line, x + 7, ty, paid ? GOLD_BRIGHT : CREAM, false );
			ty += 10;
		}
		final var note = Component.m_237115_( !paid ? "pass.velvarix.track_note_base" : locked ? "pass.velvarix.track_note_locked" : "pass.velvarix.track_note_open" );
		g.m_280614_( f_96547_, note, x + 7, ty + 1, !paid || locked ? FAINT : FOAM, false );
		if ( paid && locked ) lock( g, x + 7 + f_96547_.m_92852_( note ) + 4, ty, GOLD );
	}

	private void arrow( GuiGraphics g, int x, int top, int bottom, boolean left ) {
		for ( var i = 0; i < 18; i++ ) {
			final var a = (int) ( 200 * ( left ? 1 - i / 18f : i / 18f ) );
			g.m_280509_( x + i, top, x + i + 1, bottom, a << 24 | 0x071820 );
		}
		final var cy = ( top + bottom ) / 2;
		final var cx = left ? x + 6 : x + 11;
		for ( var i = 0; i < 4; i++ ) {
			final var d = left ? -i : i;
			g.m_280509_( cx + d, cy - 3 + i, cx + d + 2, cy - 2 + i, GOLD );
			g.m_280509_( cx + d, cy + 3 - i, cx + d + 2, cy + 4 - i, GOLD );
		}
		regions.add( new Region( x, top, 18, bottom - top, () -> scrollTo = Mth.m_14036_( scrollTo + ( left ? -1 : 1 ) * stripW() * 0.8f, 0, maxScroll() ) ) );
	}

	private List<Component> card(
		GuiGraphics g, S2CPass s, int level, boolean paid, int x, int y, int mx, int my, boolean got
	) {
		final var reward = PassRewards.of( level, paid );
		final var claimed = s.claimed( level, paid );
		// A paid card can only be claimed once the pass is owned.
		final var locked = paid && !s.premium;
		// Claimable means all three: earned, not yet claimed, and not locked.
		final var ready = got && !claimed && !locked;

		// Titles and rare items count as big prizes and get the rays.
		final var big = worth( reward ) >= 800;

		// The pointer must also be inside the strip, so a card slid under the labels or past the
		// edge gets no hover, tooltip or click.
		final var hover = mx >= x && mx < x + CARD_W && my >= y && my < y + CARD_H && mx >= stripX() && mx < stripX() + stripW();

		// Paid cards get a warmer face.
		int fill = paid ? ( hover ? 0xFF3A2D18 : PAID_CARD ) : ( hover ? 0xFF153540 : CARD );
		int edge = paid ? PAID_EDGE : CARD_LINE;
		
		if ( big ) {
			edge = paid ? GOLD : 0xFF4E8F8A;
		}
		
		if ( ready ) {
			// The phase is offset by level, so neighbouring cards do not pulse in step.
			float pulse = 0.5f + 0.5f * Mth.m_14031_( time() * 4.5f + level );
			edge = lerp( GOLD, GOLD_BRIGHT, pulse );
			// The halo alpha swings between 0x28 and 0x96 with the pulse.
			final var a = (int) ( 0x28 + 0x6E * pulse );
			tile( g, x - 2, y - 2, CARD_W + 4, CARD_H + 4, 0, a << 24 | 0xF7E0A6 );
		}

		tile( g, x, y, CARD_W, CARD_H, fill, edge );
		if ( paid ) g.m_280024_( x + 1, y + 1, x + CARD_W - 1, y + CARD_H / 2, 0x1CE0B865, 0x00E0B865 );

		if ( big ) {
			// Confined to the card, so the rays cannot light the neighbouring card across the gap.
			g.m_280588_( Math.max( x + 1, stripX() ), y + 1, Math.min( x + CARD_W - 1, stripX() + stripW() ), y + CARD_H - 1 );
			rays( g, x + CARD_W / 2, y + CARD_H / 2 - 4, CARD_W, paid ? 0x00F7E0A6 : 0x007FD3C8, time() + level );
			// Releasing the card scissor must leave the strip scissor from rewards in force for
			// the remaining cards.
			g.m_280618_();
		}

		drawReward( g, reward, x, y );

		if ( claimed ) {
			g.m_280509_( x + 1, y + 1, x + CARD_W - 1, y + CARD_H - 1, 0xA0050C10 );
			disc( g, x + CARD_W / 2, y + CARD_H / 2, 6, 0xFF2E7A5E );
			check( g, x + CARD_W / 2 - 4, y + CARD_H / 2 - 4, 0xFFE8FFF4 );
		} else if ( locked ) {
			g.m_280509_( x + 1, y + 1, x + CARD_W - 1, y + CARD_H - 1, 0x50050C10 );
		} else if ( !got ) {
			g.m_280509_( x + 1, y + 1, x + CARD_W - 1, y + CARD_H - 1, 0x3A050C10 );
		}

		// The lock badge is lifted above the item icon.
		if ( locked ) {
			g.m_280168_().m_85836_();
			g.m_280168_().m_252880_( 0, 0, 300 );
			tile( g, x + CARD_W - 13, y + 2, 11, 13, 0xE0140F08, PAID_EDGE );
			lock( g, x + CARD_W - 11, y + 4, GOLD );
			g.m_280168_().m_85849_();
		}

		if ( hover ) {
			// Only a ready card under the pointer registers a claim, so a click on any other card
			// falls through to drag handling.
			if ( ready ) regions.add( new Region( x, y, CARD_W, CARD_H, () -> ClientPass.claim( level, paid ) ) );

			final List<Component> tip = new ArrayList<>();
			tip.add( reward.name().m_6881_().m_130940_( paid ? ChatFormatting.GOLD : ChatFormatting.WHITE ) );
			tip.add( Component.m_237110_( paid ? "pass.velvarix.tip_paid" : "pass.velvarix.tip_base", level ).m_130940_( ChatFormatting.GRAY ) );

			final var state = claimed ? "pass.velvarix.state_claimed"
				: locked ? "pass.velvarix.state_locked"
				: got ? "pass.velvarix.state_ready"
					: "pass.velvarix.state_far";
			tip.add( Component.m_237115_( state ).m_130940_( claimed ? ChatFormatting.DARK_GRAY : ready ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY ) );

			for ( final var part : reward.parts() ) {
				// Coins and titles are skipped here because they have no item tooltip to borrow.
				if ( part.isCoins() || part.title() != null ) continue;
				final var icon = part.icon();
				final var lines = icon.m_41651_( f_96541_.f_91074_, TooltipFlag.Default.f_256752_ );
				// Up to three item tooltip lines after the name, which is already shown above.
				for ( var i = 1; i < Math.min( lines.size(), 4 ); i++ ) {
					tip.add( lines.get( i ) );
				}
			}
			return tip;
		}

		return null;
	}

	/**
	 * Draws a reward's main icon, its caption and a badge for a second part, all scaled to the card.
	 */
	private void drawReward( GuiGraphics g, PassRewards.Reward reward, int x, int y ) {
		final var main = reward.first();
		final var cx = x + CARD_W / 2;

		// Everything scales with the card height.
		final var k = CARD_H / 42f;

		var caption = (String) null;
		var captionColour = CREAM;

		if ( main.isCoins() ) {
			// The coin icon, scaled to the card.
			final var cs = 1.6f * k;
			g.m_280168_().m_85836_();
			g.m_280168_().m_252880_( cx - 4.5f * cs, y + 5 + 3f * k, 0 );
			g.m_280168_().m_85841_( cs, cs, 1f );
			Icons.coin( g, 0, 0 );
			g.m_280168_().m_85849_();
			caption = Units.compact( main.coins() ).getString();
			captionColour = GOLD_BRIGHT;
		} else {
			final var is = ( main.title() != null ? 1.0f : 1.25f ) * k;
			g.m_280168_().m_85836_();
			g.m_280168_().m_252880_( cx - 8f * is, y + 4f * k, 0 );
			g.m_280168_().m_85841_( is, is, 1f );
			g.m_280480_( main.icon(), 0, 0 );
			g.m_280168_().m_85849_();

			if ( main.title() != null ) {
				caption = Component.m_237115_( "pass.velvarix.title_short" ).getString();
				captionColour = 0xFFD9C7FF;
			} else if ( main.count() > 1 ) {
				caption = "×" + main.count();
			}
		}

		// Drawn in front of the item, with a shadow.
		if ( caption != null ) {
			g.m_280168_().m_85836_();
			g.m_280168_().m_252880_( 0, 0, 250 );
			g.m_280056_( f_96547_, caption, cx - f_96547_.m_92895_( caption ) / 2, y + CARD_H - 11, captionColour, true );
			g.m_280168_().m_85849_();
		}

		if ( reward.parts().size() > 1 ) {
			// A small badge at the bottom-left corner for the second part, lifted above the item model.
			final var extra = reward.parts().get( 1 );
			final var bx = x + 3;
			final var by = y + CARD_H - 15;

			g.m_280168_().m_85836_();
			g.m_280168_().m_252880_( 0, 0, 260 );
			tile( g, bx - 1, by - 1, 13, 13, 0xE0071219, CARD_LINE );
			g.m_280168_().m_85849_();

			g.m_280168_().m_85836_();
			if ( extra.isCoins() ) {
				g.m_280168_().m_252880_( 0, 0, 270 );
				Icons.coin( g, bx + 1, by + 2 );
			} else {
				g.m_280168_().m_252880_( bx + 0.5f, by + 0.5f, 270 );
				g.m_280168_().m_85841_( 0.65f, 0.65f, 1f );
				g.m_280480_( extra.icon(), 0, 0 );
			}
			g.m_280168_().m_85849_();
		}
	}

	/** The prize's rarity colour, from what kind of thing it is. */
	private static int rarity( PassRewards.Reward reward ) {
		final var main = reward.first();
		if ( main.isCoins() ) return 0xF2C75C;
		if ( main.title() != null ) return 0xB993FF;
		final var id = BuiltInRegistries.f_257033_.m_7981_( main.icon().m_41720_() ).m_135815_();
		// Matched by substring anywhere in the item's registry path, so any path containing "key"
		// or "skin" also qualifies.
		if ( id.contains( "chest" ) || id.contains( "crate" ) || id.contains( "skin" ) || id.contains( "charm" ) || id.contains( "key" ) ) {
			return 0xFF9A3C;
		}
		return 0x4FB3E8;
	}
	
	/** The most valuable level within the next fifteen, counting the paid prize double. */
	private static int bigLevel( int reached ) {
		// The fallback is the next level, capped at 200. At level 200 the loop is empty and 200 is
		// returned.
		var best = Math.min( 200, reached + 1 );
		// Starting below any real score makes the first level scanned win unless a later one is
		// strictly better. Ties keep the nearer level.
		var score = -1;
		for ( var level = reached + 1; level <= Math.min( 200, reached + 15 ); level++ ) {
			// For example, a paid title (1000) with 2500 base coins (250) scores 2250.
			final var v = worth( PassRewards.of( level, true ) ) * 2 + worth( PassRewards.of( level, false ) );
			if ( v > score ) {
				score = v;
				best = level;
			}
		}
		return best;
	}

	/**
	 * A rough score for a prize. Deliberately crude: all that matters is that a title beats a crate and a fat purse beats a bit of bait.
	 */
	private static int worth( PassRewards.Reward reward ) {
		final var main = reward.first();
		if ( main.title() != null ) return 1000;
		// One point per ten coins, capped at 400. For example, 2500 coins give 250.
		if ( main.isCoins() ) return (int) Math.min( 400, main.coins() / 10 );
		// Crates, skins, charms and keys count as 800.
		final var r = rarity( reward );
		// The crate family is recognised by the colour rarity() returns for it, so changing that
		// colour changes the scores here too. Other items score by count. For example, 16 bait
		// give 164.
		return r == 0xFF9A3C ? 800 : 100 + main.count() * 4;
	}

	/**
	 * The biggest prize a few levels ahead, so there is always something visible to be working towards.
	 */
	private List<Component> featured( GuiGraphics g, S2CPass s, int mx, int my ) {
		final var h = featuredH();
		if ( h == 0 ) return null;

		final var reached = Pass.level( s.xp );
		final var target = bigLevel( reached );
		final var top = f_96544_ - 22 - 14 - h;
		final var x = M;
		final var w = f_96543_ - 2 * M;

		tile( g, x, top, w, h, 0xC00A1C24, CARD_LINE );
		g.m_280024_( x + 1, top + 1, x + w / 2, top + h - 1, 0x18E0B865, 0x00E0B865 );

		final var paid = PassRewards.of( target, true );
		final var base = PassRewards.of( target, false );

		// The prize on the left, bobbing in front of the rays.
		final var sx = x + 24 + 10;
		final var sy = top + h / 2;
		rays( g, sx, sy, 30, 0xF7E0A6, time() );
		final var bob = Mth.m_14031_( time() * 1.8f ) * 2f;

		// The paid prize is the one shown.
		final var show = paid.first();
		g.m_280168_().m_85836_();
		if ( show.isCoins() ) {
			g.m_280168_().m_252880_( sx - 12, sy - 12 + bob, 0 );
			g.m_280168_().m_85841_( 2.7f, 2.7f, 1f );
			Icons.coin( g, 0, 0 );
		} else {
			g.m_280168_().m_252880_( sx - 18, sy - 18 + bob, 0 );
			g.m_280168_().m_85841_( 2.25f, 2.25f, 1f );
			g.m_280480_( show.icon(), 0, 0 );
		}
		g.m_280168_().m_85849_();
		if ( !s.premium ) lock( g, sx + 14, sy - 18, GOLD );

		final var tx = x + 76;
		final var tw = w - 86;
		// This is 0 only when the target equals the reached level, which happens at level 200.
		final var levels = Math.max( 0, target - reached );
		final var head = Component.m_237110_( "pass.velvarix.next_big", target );
		g.m_280614_( f_96547_, head, tx, top + 9, CREAM, false );
		final var far = levels == 0 ? Component.m_237115_( "pass.velvarix.state_ready" )
			: Component.m_237110_( "pass.velvarix.levels_left", levels );
		g.m_280614_( f_96547_, far, tx + f_96547_.m_92852_( head ) + 10, top + 9, FAINT, false );

		// Base prize first, paid below in gold.
		final var ly = top + 25;
		final var baseLine = Component.m_237110_( "pass.velvarix.feature_base", base.name() );
		final var paidLine = Component.m_237110_( "pass.velvarix.feature_paid", paid.name() );
		Layout.drawLeft( g, f_96547_, baseLine, tx, ly, tw, DIM );
		Layout.drawLeft( g, f_96547_, paidLine, tx, ly + 12, tw, GOLD_BRIGHT );

		// The hover box is the 48 px square column around the prize, over the full height of the
		// panel.
		if ( mx >= sx - 24 && mx < sx + 24 && my >= top && my < top + h ) {
			final List<Component> tip = new ArrayList<>();
			tip.add( paid.name().m_6881_().m_130940_( ChatFormatting.GOLD ) );
			tip.add( Component.m_237110_( "pass.velvarix.tip_paid", target ).m_130940_( ChatFormatting.GRAY ) );
			return tip;
		}
		return null;
	}

	/** A tiny tick mark, drawn from pixels so it stays crisp at any scale. */
	private static void check( GuiGraphics g, int x, int y, int c ) {
		g.m_280509_( x, y + 3, x + 2, y + 5, c );
		g.m_280509_( x + 2, y + 5, x + 4, y + 7, c );
		g.m_280509_( x + 4, y + 3, x + 6, y + 5, c );
		g.m_280509_( x + 6, y + 1, x + 8, y + 3, c );
	}

	/** A little shackle-and-body padlock, drawn from pixels so it does not depend on a font glyph. */
	private static void lock( GuiGraphics g, int x, int y, int c ) {
		g.m_280509_( x + 2, y, x + 6, y + 1, c );
		g.m_280509_( x + 1, y + 1, x + 2, y + 4, c );
		g.m_280509_( x + 6, y + 1, x + 7, y + 4, c );
		g.m_280509_( x, y + 4, x + 8, y + 10, c );
		g.m_280509_( x + 3, y + 6, x + 5, y + 8, 0xFF1C1430 );
	}

	private static int lerp( int a, int b, float t ) {
		// Each channel is blended on its own. Alpha is forced opaque because only edge colours are
		// mixed here.
		final var r = (int) Mth.m_14179_( t, a >> 16 & 0xFF, b >> 16 & 0xFF );
		final var gr = (int) Mth.m_14179_( t, a >> 8 & 0xFF, b >> 8 & 0xFF );
		final var bl = (int) Mth.m_14179_( t, a & 0xFF, b & 0xFF );
		return 0xFF000000 | r << 16 | gr << 8 | bl;
	}

	// ========= Tasks (quests) =========

	/**
	 * Daily and weekly quests, side by side on a wide window and in one scrolling column otherwise.
	 */
	private List<Component> tasks( GuiGraphics g, S2CPass s, int mx, int my ) {
		final List<S2CPass.Task> daily = new ArrayList<>();
		final List<S2CPass.Task> weekly = new ArrayList<>();
		for ( final var t : s.tasks ) {
			final var q = PassQuest.byId( t.id() );
			// Unknown ids are skipped rather than crashing the screen.
			if ( q == null ) continue;
			( q.period == PassQuest.Period.DAY ? daily : weekly ).add( t );
		}

		// Timers count down from when the snapshot arrived.
		final var since = System.currentTimeMillis() - s.receivedAt;
		final var two = f_96543_ >= 420;
		final var top = contentTop() + 4;

		List<Component> tip;
		if ( two ) {
			// Two columns, with rows as tall as the window has room for.
			final var gap = 10;
			final var colW = ( f_96543_ - 2 * M - gap ) / 2;
			final var rows = Math.max( 1, Math.max( daily.size(), weekly.size() ) );
			// Shares the free height between the longer column's rows, 4 px apart, clamped to
			// 20..26 px.
			taskRowH = Mth.m_14045_( ( bottomY() - 4 - ( top + 14 ) + 4 ) / rows - 4, 20, 26 );

			tip = column( g, s, daily, M, top, colW, Component.m_237110_( "pass.velvarix.daily", time( s.msDay - since ) ), mx, my, 0 );
			final var b = column( g, s, weekly, M + colW + gap, top, colW, Component.m_237110_( "pass.velvarix.weekly", time( s.msWeek - since ) ), mx, my, 0 );
			if ( b != null ) {
				tip = b;
			}
		} else {
			taskRowH = 26;
			g.m_280588_( 0, top, f_96543_, bottomY() - 4 );
			final var y = top - taskScroll;

			tip = column( g, s, daily, M, y, f_96543_ - 2 * M, Component.m_237110_( "pass.velvarix.daily", time( s.msDay - since ) ), mx, my, top );
			// The weekly column is placed below the header (16), the daily rows at 30 px each (26
			// high plus a 4 px step) and a 10 px gap. This only holds because this branch fixes
			// taskRowH at 26.
			final var b = column( g, s, weekly, M, y + 16 + daily.size() * 30 + 10, f_96543_ - 2 * M, Component.m_237110_( "pass.velvarix.weekly", time( s.msWeek - since ) ), mx, my, top );
			g.m_280618_();
			if ( b != null ) {
				tip = b;
			}
		}
		return tip;
	}

	/** {@code ms} into text you would actually say. */
	private Component time( long ms ) {
		ms = Math.max( 0, ms );
		final var h = ms / 3_600_000;
		final var m = ms / 60_000 % 60;
		if ( h >= 24 ) {
			return Component.m_237110_( "pass.velvarix.in_days", h / 24, h % 24 );
		}
		return Component.m_237110_( "pass.velvarix.in_hours", h, m );
	}

	private List<Component> column(
		GuiGraphics g, S2CPass s, List<S2CPass.Task> list, int x, int y, int w, Component head, int mx, int my, int clipTop
	) {
		g.m_280614_( f_96547_, head, x, y, GOLD, false );

		// Done out of the quests that are not locked.
		var done = 0;
		for ( final var t : list ) {
			if ( t.done() ) done++;
		}
		// The total leaves out locked quests.
		final var count = Component.m_237110_( "pass.velvarix.done_count", done, list.stream().filter( t -> !t.locked() ).count() );
		g.m_280614_( f_96547_, count, x + w - f_96547_.m_92852_( count ), y, DIM, false );

		var ry = y + 14;
		List<Component> tip = null;

		for ( final var t : list ) {
			final var q = PassQuest.byId( t.id() );
			final var rowH = taskRowH;
			// The row must also lie inside the clipped area, so rows scrolled out of view get no
			// hover or tooltip.
			final var hover = mx >= x && mx < x + w && my >= ry && my < ry + rowH && my >= clipTop && my < bottomY();

			final var bg = t.locked() ? 0xFF120E1E : t.done() ? 0xFF0D1A14 : hover ? 0xFF162030 : 0xFF0E1420;
			g.m_280509_( x, ry, x + w, ry + rowH, bg );
			frame( g, x, ry, w, rowH, t.locked() ? 0xFF3A2C5A : t.done() ? 0xFF2F6B47 : CARD_LINE );
			// Every task in the list has an id that resolved in tasks(), so q is set here.
			if ( q.paidOnly ) {
				g.m_280509_( x, ry, x + 2, ry + rowH, GOLD_DEEP );
			}

			final var title = Component.m_237115_( q.titleKey() );

			// The XP reward on the right.
			final var xp = q.xp( s.premium );
			final var reward = Component.m_237110_( "pass.velvarix.xp_reward", xp );
			final var rw = f_96547_.m_92852_( reward );

			final var lineY = rowH < 26 ? ry + 3 : ry + 4;
			g.m_280614_( f_96547_, title, x + 6, lineY, t.locked() ? FAINT : t.done() ? 0xFF9BE08A : TEXT, false );
			g.m_280614_( f_96547_, reward, x + w - 6 - rw, lineY, t.locked() ? FAINT : GOLD, false );

			final var barX = x + 6;
			final var barW = w - 12 - 52;
			final var barY = rowH < 26 ? ry + rowH - 7 : ry + 16;
			g.m_280509_( barX, barY, barX + barW, barY + 4, 0xFF070B12 );
			// A finished quest always shows a full bar. Otherwise progress is clamped to 0..1 of
			// the target.
			final var k = t.done() ? 1f : Mth.m_14036_( (float) t.progress() / q.target, 0, 1 );
			g.m_280509_( barX, barY, barX + Math.round( barW * k ), barY + 4, t.done() ? 0xFF4FBF7A : GOLD_DEEP );

			final var amount = t.locked()
				? Component.m_237115_( "pass.velvarix.paid_only" )
				: t.done() ? Component.m_237115_( "pass.velvarix.task_done" ) : amount( q, t.progress() );
			g.m_280614_( f_96547_, amount, x + w - 6 - f_96547_.m_92852_( amount ), barY - 2, t.locked() ? GOLD_DEEP : t.done() ? 0xFF9BE08A : DIM, false );
			if ( t.done() ) {
				check( g, x + w - 6 - f_96547_.m_92852_( amount ) - 12, barY - 1, 0xFF9BE08A );
			}

			if ( hover ) {
				tip = new ArrayList<>();
				tip.add( title.m_6881_().m_130940_( ChatFormatting.GOLD ) );
				for ( final var line : f_96547_.m_92923_( text( q, s ), 220 ) ) {
					// Wrapped lines come back as plain strings, so any styling from the
					// translation is dropped and the grey applies throughout.
					tip.add( Component.m_237113_( toString( line ) ).m_130940_( ChatFormatting.GRAY ) );
				}
				tip.add( Component.m_237110_( "pass.velvarix.xp_reward", xp ).m_130940_( ChatFormatting.YELLOW ) );
				if ( t.locked() ) {
					tip.add( Component.m_237115_( "pass.velvarix.paid_only_tip" ).m_130940_( ChatFormatting.GOLD ) );
				}
			}
			// The step between rows matches the text offsets chosen for compact rows.
			ry += rowH + ( rowH < 26 ? 3 : 4 );
		}
		return tip;
	}

	private static String toString( FormattedCharSequence seq ) {
		final var b = new StringBuilder();
		seq.m_13731_(
			( i, style, cp ) -> {
				b.appendCodePoint( cp );
				return true;
			}
		);
		return b.toString();
	}

	private Component text( PassQuest q, S2CPass s ) {
		return switch ( q ) {
			case SPECIES3 -> {
				// Names the quest's species, or falls back to a generic name when it cannot be resolved.
				final var name = VelvaRixData.species( ResourceLocation.m_135820_( s.species ) )
					.map( x -> (Component) Component.m_237115_( x.nameKey() ) )
					.orElse( Component.m_237115_( "pass.velvarix.any_fish" ) );
				yield Component.m_237110_( q.textKey(), name );
			}
			// With a record weight the quest names it; otherwise it asks for a sale.
			case MASTER -> s.masterKg > 0
				? Component.m_237110_( "pass.velvarix.quest.master.heavy", String.format( Locale.ROOT, "%.1f", s.masterKg ) )
				: Component.m_237110_( "pass.velvarix.quest.master.sale", Units.grouped( 5000L ) );
			default -> Component.m_237115_( q.textKey() );
		};
	}

	private static Component amount( PassQuest q, int progress ) {
		return switch ( q ) {
			// Progress counts seconds and is shown as whole minutes. For example, 150 of 600 reads
			// 2 of 10.
			case FISH_TIME -> Component.m_237110_( "pass.velvarix.amount_min", progress / 60, q.target / 60 );
			// Progress counts thousandths, shown with one decimal. For example, 12,345 of 50,000
			// reads 12.3 of 50.
			case KG50 -> Component.m_237110_( "pass.velvarix.amount_kg", String.format( Locale.ROOT, "%.1f", progress / 1_000f ), q.target / 1_000 );
			case TRAVEL -> Component.m_237110_( "pass.velvarix.amount_km", String.format( Locale.ROOT, "%.1f", progress / 1_000f ), q.target / 1_000 );
			default -> Component.m_237110_( "pass.velvarix.amount", progress, q.target );
		};
	}

	// Buttons

	private void bottom( GuiGraphics g, S2CPass s, int mx, int my ) {
		// The bar sits 30 px above the bottom edge, which is 2 px higher than bottomY().
		final var y = f_96544_ - 22 - 8;
		final var waiting = ClientPass.waiting();

		// One button claims everything that is ready.
		final var claim = Component.m_237110_( "pass.velvarix.claim_all", waiting );
		final var cw = f_96547_.m_92852_( claim ) + 24;
		button( g, M, y, cw, 22, claim, waiting > 0, mx, my, false, waiting > 0 ? ClientPass::claimAll : null );

		if ( s.premium ) {
			final var on = Component.m_237115_( "pass.velvarix.paid_on" );
			final var w = f_96547_.m_92852_( on ) + 30;
			final var x = f_96543_ - M - w;

			tile( g, x, y, w, 22, PAID_CARD, PAID_EDGE );
			disc( g, x + 12, y + 11, 5, 0xFF2E7A5E );
			check( g, x + 8, y + 11 - 4, 0xFFE8FFF4 );
			g.m_280614_( f_96547_, on, x + 22, y + 7, GOLD_BRIGHT, false );
		} else {
			final var buy = Component.m_237110_( "pass.velvarix.buy_fishers", Units.grouped( s.price ) );
			final var w = f_96547_.m_92852_( buy ) + 40;
			final var x = f_96543_ - M - w;
			button( g, x, y, w, 22, buy, true, mx, my, true, () -> confirm = true );
			// A font glyph marking the premium price.
			g.m_280056_( f_96547_, "\uE001", x + w - 16, y + 7, 0xFF6A2A86, false );
		}
	}

	private void button( GuiGraphics g, int x, int y, int w, int h, Component label, boolean on, int mx, int my, boolean gold, Runnable action ) {
		// A disabled button neither highlights nor registers a region, so clicking it does
		// nothing.
		final var hover = on && mx >= x && mx < x + w && my >= y && my < y + h;

		int text;
		if ( gold && on ) {
			tile( g, x, y, w, h, hover ? GOLD_BRIGHT : GOLD, GOLD_DEEP );
			g.m_280024_( x + 1, y + 1, x + w - 1, y + h / 2, 0x40FFFFFF, 0x00FFFFFF );
			// A slow sweep of light across it.
			final var sweep = time() * 0.45f % 2.2f;
			final var sx = x + Math.round( ( w + 30 ) * sweep ) - 30;
			for ( var i = 0; i < 14; i++ ) {
				final var px = sx + i;
				if ( px > x + 1 && px < x + w - 1 ) {
					g.m_280509_( px, y + 1, px + 1, y + h - 1, (int) ( 60 * Mth.m_14031_( i / 14f * 3.1415927f ) ) << 24 | 0xFFFFFF );
				}
			}
			text = 0xFF2A1C06;
		} else {
			tile( g, x, y, w, h, !on ? 0xFF0A161C : hover ? 0xFF16343F : CARD, !on ? 0xFF15262E : hover ? GOLD : CARD_LINE );
			text = !on ? FAINT : hover ? CREAM : TEXT;
		}

		g.m_280614_( f_96547_, label, x + 12, y + ( h - 8 ) / 2, text, false );
		// Only enabled buttons with an action become clickable, so a claim button with nothing
		// waiting stays inert.
		if ( on && action != null ) regions.add( new Region( x, y, w, h, action ) );
	}

	private void confirmBox( GuiGraphics g, S2CPass s, int mx, int my ) {
		// Drops every region registered earlier this frame: tabs, cards, arrows and the bottom
		// buttons. Clicks behind the dialog then do nothing.
		regions.clear();
		g.m_280509_( 0, 0, f_96543_, f_96544_, 0xC8030509 );

		// The player's premium balance, checked against the price.
		final var have = Math.max( 0L, ClientProgress.get().premium() );
		final var enough = have >= s.price;

		final var w = Math.min( 300, f_96543_ - 40 );
		final var h = enough ? 112 : 134;
		final var x = ( f_96543_ - w ) / 2;
		final var y = ( f_96544_ - h ) / 2;

		g.m_280024_( x, y, x + w, y + h, 0xFF1C1430, NIGHT );
		frame( g, x, y, w, h, GOLD );

		g.m_280653_( f_96547_, Component.m_237115_( "pass.velvarix.paid_name" ).m_130938_( style -> style.m_178520_( GOLD ) ), f_96543_ / 2, y + 10, GOLD );

		var ty = y + 26;
		for ( final var line : f_96547_.m_92923_( Component.m_237110_( "pass.velvarix.confirm", s.season, Units.grouped( s.price ) ), w - 20 ) ) {
			g.m_280364_( f_96547_, line, f_96543_ / 2, ty, TEXT );
			ty += 10;
		}

		// The balance decides whether the buy button works, so show it before asking.
		ty += 4;
		g.m_280653_( f_96547_, Component.m_237110_( "pass.velvarix.balance", Units.grouped( have ) ), f_96543_ / 2, ty, enough ? 0xFF9BE08A : 0xFFF0737F );
		ty += 12;
		if ( !enough ) {
			// The shortfall is shown only when the balance is short, and is therefore always
			// positive.
			for ( final var line : f_96547_.m_92923_( Component.m_237110_( "pass.velvarix.where_fishers", Units.grouped( s.price - have ) ), w - 20 ) ) {
				g.m_280364_( f_96547_, line, f_96543_ / 2, ty, DIM );
				ty += 10;
			}
		}

		final var bw = ( w - 30 ) / 2;
		final var by = y + h - 28;

		// Disabled rather than hidden when the balance is short.
		button( g, x + 10, by, bw, 20, Component.m_237115_( "pass.velvarix.confirm_yes" ), enough, mx, my, true, () -> {
			ClientPass.buy();
			confirm = false;
		} );
		button( g, x + 20 + bw, by, bw, 20, Component.m_237115_( "pass.velvarix.confirm_no" ), true, mx, my, false, () -> confirm = false );
	}

	// Input

	@Override
	public boolean m_6375_( double mx, double my, int button ) {
		if ( button == 0 ) {
			// Regions are scanned newest first, so the one registered last (drawn on top) wins
			// where two overlap. While the dialog is open, confirmBox has already cleared the
			// list, so only its two buttons can catch a click.
			for ( var i = regions.size() - 1; i >= 0; i-- ) {
				final var r = regions.get( i );
				if ( r.in( mx, my ) ) {
					if ( r.action() != null ) {
						r.action().run();
						f_96541_.m_91106_().m_120367_( SimpleSoundInstance.m_263171_(
							SoundEvents.f_12490_, 1.0F
						) );
					}
					return true;
				}
			}

			// A drag starts only when the press missed every region and landed in the reward
			// tracks with no dialog open.
			if ( !confirm && tab == Tab.REWARDS && my >= baseY() && my < paidY() + CARD_H && mx >= stripX() ) {
				dragging = true;
				dragMoved = false;
				dragFrom = mx;
				dragScroll = scrollTo;
				return true;
			}
		}
		return super.m_6375_( mx, my, button );
	}

	@Override
	public boolean m_7979_( double mx, double my, int button, double dx, double dy ) {
		if ( dragging ) {
			if ( Math.abs( mx - dragFrom ) > 2 ) dragMoved = true;
			// Drag moves the strip directly without easing, so it stays under the pointer.
			scrollTo = Mth.m_14036_( dragScroll - (float) ( mx - dragFrom ), 0, maxScroll() );
			scroll = scrollTo;
			return true;
		}
		return super.m_7979_( mx, my, button, dx, dy );
	}

	@Override
	public boolean m_6348_( double mx, double my, int button ) {
		dragging = false;
		return super.m_6348_( mx, my, button );
	}

	@Override
	public boolean m_6050_( double mx, double my, double delta ) {
		if ( confirm ) return true;

		if ( tab == Tab.REWARDS ) {
			// Both tracks slide as one.
			scrollTo = Mth.m_14036_( scrollTo - (float) delta * ( CARD_W + GAP ) * 2f, 0, maxScroll() );
		} else {
			// Clamped at zero only; each wheel notch moves 20 px.
			taskScroll = Math.max( 0, taskScroll - (int) ( delta * 20 ) );
		}
		return true;
	}

	@Override
	public boolean m_7933_( int key, int scan, int modifiers ) {
		// With the dialog open, Escape closes only the dialog and not the screen.
		if ( confirm && key == GLFW.GLFW_KEY_ESCAPE ) {
			confirm = false;
			return true;
		}
		if ( key == GLFW.GLFW_KEY_LEFT ) {
			scrollTo = Mth.m_14036_( scrollTo - 3 * ( CARD_W + GAP ), 0, maxScroll() );
			return true;
		}
		if ( key == GLFW.GLFW_KEY_RIGHT ) {
			scrollTo = Mth.m_14036_( scrollTo + 3 * ( CARD_W + GAP ), 0, maxScroll() );
			return true;
		}
		// The key that opens the pass also closes it.
		if ( FCKeys.OPEN_PASS.m_90832_( key, scan ) ) {
			m_7379_();
			return true;
		}
		return super.m_7933_( key, scan, modifiers );
	}
}
