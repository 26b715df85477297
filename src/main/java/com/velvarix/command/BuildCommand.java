/*
 * Gives operators selection-based building commands: two corners are marked with a tagged axe or
 * by standing at a spot, and the box between them can be set, replaced, filled, walled, cleared,
 * copied and pasted. Each edit first computes a full per-cell target array of block ids, with -1
 * meaning skip, from the world as it is when the command runs. That array goes into the TASKS
 * queue, and the server tick handler writes it out a slice at a time. When a recorded task
 * finishes, the ids it overwrote and the ids it wrote become a Change on the player's undo stack.
 * Undo and redo queue those same arrays again as unrecorded tasks.
 */
package com.velvarix.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.blocks.BlockPredicateArgument;
import net.minecraft.commands.arguments.blocks.BlockStateArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.pattern.BlockInWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.items.ItemHandlerHelper;

/**
 * WorldEdit-style building tools. Every change is queued onto the server tick in budgeted slices
 * (12k blocks/tick, at most 600k blocks per operation), and finished edits are recorded for
 * undo and redo.
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class BuildCommand {

	/**
	 * Counts only cells actually written; skipped (-1) cells cost nothing. Tasks share this budget
	 * in queue order, so 30000 pending writes take three ticks (12000, 12000, 6000).
	 */
	private static final int BUDGET_PER_TICK = 12000;
	/**
	 * Enforced by ready against the selection volume, so every array that queue or copy builds
	 * from a selection holds at most this many ints.
	 */
	private static final int MAX_VOLUME = 600_000;
	/**
	 * Depth of the undo stack; finish drops the oldest entries beyond this.
	 */
	private static final int HISTORY = 12;
	/**
	 * Passed unchanged as the flags argument of every block write in run.
	 */
	private static final int FLAGS = 18;
	/**
	 * Boolean tag key that isWand requires, so a plain axe never acts as the wand.
	 */
	private static final String WAND_TAG = "VelvaRixWand";

	/** Per-player selection, history and clipboard, kept only while the server runs. */
	private static final class Session {
		/**
		 * Dimension the corners were marked in; mark clears both corners when the player marks in
		 * a different one, and ready rejects a selection from another dimension.
		 */
		ResourceKey<Level> dimension;
		BlockPos pos1;
		BlockPos pos2;
		/**
		 * Newest Change is at the front: push adds there, poll takes from there, and removeLast
		 * trims the oldest.
		 */
		final Deque<Change> undo = new ArrayDeque<>();
		final Deque<Change> redo = new ArrayDeque<>();
		Clipboard clipboard;
	}

	/** One completed operation: per-block ids before and after, laid out against its corners. */
	private record Change(ResourceKey<Level> dimension, BlockPos min, BlockPos max, int[] before,
			int[] after) {
	}

	/** A copied region, remembered together with its offset from the copying player. */
	private record Clipboard(int sx, int sy, int sz, int[] states, BlockPos originOffset) {
	}

	/** A queued fill/restore, streamed into the level a budgeted slice at a time. */
	private static final class Task {
		final ServerLevel level;
		final BlockPos min;
		final BlockPos max;
		final int[] target; // block ids; negative means leave untouched
		/**
		 * Filled by run at write time with the id that was actually there, or -1 for skipped
		 * cells. Undo later writes this array back, so -1 cells stay untouched.
		 */
		final int[] before;
		final ServerPlayer owner;
		final String label;
		final Session session;
		/**
		 * False for undo and redo tasks, so replaying history neither adds a Change nor clears
		 * redo.
		 */
		final boolean record;
		/**
		 * Next index into target; kept on the task so the next tick resumes where this one
		 * stopped.
		 */
		int cursor;
		/**
		 * Counts writes whose set call returned true; this is the number reported in the done
		 * message.
		 */
		int changed;

		Task(ServerLevel level, BlockPos min, BlockPos max, int[] target, ServerPlayer owner,
				String label, Session session, boolean record) {
			this.level = level;
			this.min = min;
			this.max = max;
			this.target = target;
			this.before = new int[target.length];
			this.owner = owner;
			this.label = label;
			this.session = session;
			this.record = record;
		}
	}

	/** Maps the block already in the world to what should replace it (null keeps it). */
	private interface Rule {
		BlockState apply(BlockPos pos, BlockState current);
	}

	/**
	 * One Session per player UUID, created lazily by session().
	 */
	private static final Map<UUID, Session> SESSIONS = new HashMap<>();
	/**
	 * FIFO: only the head task is written until it completes, then the next one starts.
	 */
	private static final Deque<Task> TASKS = new ArrayDeque<>();

	private BuildCommand() {
	}

	private static Session session(ServerPlayer player) {
		return SESSIONS.computeIfAbsent(player.m_20148_(), id -> new Session());
	}

	/**
	 * Every subcommand needs permission level 2 and resolves the executing player, so running it
	 * from a non-player source throws.
	 */
	public static LiteralArgumentBuilder<CommandSourceStack> build(CommandBuildContext context) {
		return Commands.m_82127_("build")
				.requires(src -> src.m_6761_(2))
				.then(Commands.m_82127_("wand")
						.executes(ctx -> wand(ctx.getSource().m_81375_())))
				.then(Commands.m_82127_("pos1")
						.executes(ctx -> mark(ctx.getSource().m_81375_(), 1, null)))
				.then(Commands.m_82127_("pos2")
						.executes(ctx -> mark(ctx.getSource().m_81375_(), 2, null)))
				.then(Commands.m_82127_("size")
						.executes(ctx -> size(ctx.getSource().m_81375_())))
				.then(Commands.m_82127_("expand")
						.then(Commands.m_82129_("blocks", IntegerArgumentType.integer(1, 256))
								.executes(ctx -> expand(ctx.getSource().m_81375_(),
										IntegerArgumentType.getInteger(ctx, "blocks")))))
				.then(Commands.m_82127_("set")
						.then(Commands.m_82129_("block", BlockStateArgument.m_234650_(context))
								.executes(ctx -> set(ctx, state -> true, "set"))))
				.then(Commands.m_82127_("replace")
						.then(Commands.m_82129_("from", BlockPredicateArgument.m_234627_(context))
								.then(Commands.m_82129_("block", BlockStateArgument.m_234650_(context))
										.executes(ctx -> replace(ctx,
												BlockPredicateArgument.m_115573_(ctx, "from"))))))
				.then(Commands.m_82127_("fill")
						.then(Commands.m_82129_("block", BlockStateArgument.m_234650_(context))
								.executes(ctx -> set(ctx, state -> state.m_60795_(), "fill"))))
				.then(Commands.m_82127_("walls")
						.then(Commands.m_82129_("block", BlockStateArgument.m_234650_(context))
								.executes(ctx -> walls(ctx))))
				.then(Commands.m_82127_("clear")
						.executes(ctx -> clear(ctx.getSource().m_81375_())))
				.then(Commands.m_82127_("undo")
						.executes(ctx -> undo(ctx.getSource().m_81375_())))
				.then(Commands.m_82127_("redo")
						.executes(ctx -> redo(ctx.getSource().m_81375_())))
				.then(Commands.m_82127_("copy")
						.executes(ctx -> copy(ctx.getSource().m_81375_())))
				.then(Commands.m_82127_("paste")
						.executes(ctx -> paste(ctx.getSource().m_81375_())))
				.then(Commands.m_82127_("help")
						.executes(ctx -> help(ctx.getSource())));
	}

	// ----- wand -----

	private static int wand(ServerPlayer player) {
		ItemStack axe = new ItemStack(Items.f_42423_);
		axe.m_41784_().m_128379_(WAND_TAG, true);
		axe.m_41714_(Component.m_237115_("build.velvarix.wand")
				.m_130940_(ChatFormatting.AQUA));
		ItemHandlerHelper.giveItemToPlayer(player, axe);
		say(player, "build.velvarix.wand_given");
		return 1;
	}

	/**
	 * All three checks are needed: item type, presence of a tag, and the wand flag set to true.
	 */
	private static boolean isWand(ItemStack stack) {
		return stack.m_150930_(Items.f_42423_) && stack.m_41782_() && stack.m_41783_().m_128471_(WAND_TAG);
	}

	@SubscribeEvent
	public static void onLeftClick(PlayerInteractEvent.LeftClickBlock event) {
		if (!(event.getEntity() instanceof ServerPlayer player) || !isWand(event.getItemStack())) {
			return;
		}
		// Cancelled for either hand so the wand's normal click action never happens, but only the
		// main-hand event sets a corner.
		event.setCanceled(true);
		if (event.getHand() == InteractionHand.MAIN_HAND) {
			mark(player, 1, event.getPos());
		}
	}

	@SubscribeEvent
	public static void onRightClick(PlayerInteractEvent.RightClickBlock event) {
		if (!(event.getEntity() instanceof ServerPlayer player) || !isWand(event.getItemStack())) {
			return;
		}
		event.setCanceled(true);
		if (event.getHand() == InteractionHand.MAIN_HAND) {
			mark(player, 2, event.getPos());
		}
	}

	// ----- selection -----

	private static int mark(ServerPlayer player, int which, BlockPos at) {
		Session s = session(player);
		// With no clicked position, the player's own block position is used; this is the path the
		// pos1 and pos2 commands take.
		BlockPos pos = at != null ? at.m_7949_() : player.m_20183_();
		// Changing dimension discards both corners so a selection never mixes coordinates from two
		// levels.
		if (s.dimension != player.m_9236_().m_46472_()) {
			s.pos1 = null;
			s.pos2 = null;
			s.dimension = player.m_9236_().m_46472_();
		}
		if (which == 1) {
			s.pos1 = pos;
		} else {
			s.pos2 = pos;
		}
		player.m_5661_(
				Component.m_237110_("build.velvarix.pos", new Object[]{which, pos.m_123341_(),
						pos.m_123342_(), pos.m_123343_(), volumeText(s)}).m_130940_(ChatFormatting.AQUA),
				true);
		return 1;
	}

	private static String volumeText(Session s) {
		// Shows "-" until both corners exist, because volume and min/max would fail on a null
		// corner.
		return s.pos1 != null && s.pos2 != null ? Long.toString(volume(s)) : "-";
	}

	private static long volume(Session s) {
		BlockPos min = min(s);
		BlockPos max = max(s);
		// The cast makes the product long, so a huge selection is compared against MAX_VOLUME
		// without int overflow. Example: corners (0,64,0) and (2,66,-1) give 3*3*2 = 18.
		return (long) (max.m_123341_() - min.m_123341_() + 1) * (max.m_123342_() - min.m_123342_() + 1)
				* (max.m_123343_() - min.m_123343_() + 1);
	}

	/**
	 * Per-axis minimum, so the corners may be marked in any order.
	 */
	private static BlockPos min(Session s) {
		return new BlockPos(Math.min(s.pos1.m_123341_(), s.pos2.m_123341_()),
				Math.min(s.pos1.m_123342_(), s.pos2.m_123342_()), Math.min(s.pos1.m_123343_(), s.pos2.m_123343_()));
	}

	private static BlockPos max(Session s) {
		return new BlockPos(Math.max(s.pos1.m_123341_(), s.pos2.m_123341_()),
				Math.max(s.pos1.m_123342_(), s.pos2.m_123342_()), Math.max(s.pos1.m_123343_(), s.pos2.m_123343_()));
	}

	private static Session ready(ServerPlayer player) throws CommandSyntaxException {
		Session s = session(player);
		if (s.pos1 == null || s.pos2 == null || s.dimension != player.m_9236_().m_46472_()) {
			throw fail("build.velvarix.no_selection");
		}
		// Checked before any array is allocated; queue, copy and size all go through here.
		if (volume(s) > MAX_VOLUME) {
			throw fail("build.velvarix.too_big", MAX_VOLUME);
		}
		return s;
	}

	private static CommandSyntaxException fail(String key, Object... args) {
		return new SimpleCommandExceptionType(Component.m_237110_(key, args)).create();
	}

	private static int size(ServerPlayer player) throws CommandSyntaxException {
		Session s = ready(player);
		BlockPos min = min(s);
		BlockPos max = max(s);
		player.m_213846_(
				Component.m_237110_("build.velvarix.size", new Object[]{max.m_123341_() - min.m_123341_() + 1,
						max.m_123342_() - min.m_123342_() + 1, max.m_123343_() - min.m_123343_() + 1, volume(s)})
						.m_130940_(ChatFormatting.AQUA));
		return 1;
	}

	private static int expand(ServerPlayer player, int blocks) throws CommandSyntaxException {
		Session s = ready(player);
		// Example: a player facing along negative Z with blocks=5 moves min five blocks that way
		// while max stays put; facing positive X moves only max.
		Direction facing = player.m_6350_();
		BlockPos min = min(s);
		BlockPos max = max(s);
		if (facing.m_122421_() == Direction.AxisDirection.POSITIVE) {
			max = max.m_5484_(facing, blocks);
		} else {
			min = min.m_5484_(facing, blocks);
		}
		// The corners are rewritten as normalised min and max, which changes which one was "pos1".
		s.pos1 = min;
		s.pos2 = max;
		// size runs ready again, so the grown selection is checked against MAX_VOLUME before it is
		// printed.
		return size(player);
	}

	// ----- destructive edits -----

	private static int set(CommandContext<CommandSourceStack> ctx, Predicate<BlockState> where,
			String label) throws CommandSyntaxException {
		ServerPlayer player = ctx.getSource().m_81375_();
		Session s = ready(player);
		BlockState block = BlockStateArgument.m_116123_(ctx, "block").m_114669_();
		// Cells where the predicate fails map to null and are left alone; fill passes a test on
		// the current state, set passes one that always holds.
		return queue(player, s, label, (pos, current) -> (where.test(current) ? block : null), true);
	}

	private static int replace(CommandContext<CommandSourceStack> ctx, Predicate<BlockInWorld> from)
			throws CommandSyntaxException {
		ServerPlayer player = ctx.getSource().m_81375_();
		Session s = ready(player);
		BlockState block = BlockStateArgument.m_116123_(ctx, "block").m_114669_();
		ServerLevel level = player.m_284548_();
		// The predicate is evaluated against the live world at each position while queue builds
		// the array.
		return queue(player, s, "replace", (pos, current) ->
				from.test(new BlockInWorld(level, pos, true)) ? block : null, true);
	}

	private static int walls(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
		ServerPlayer player = ctx.getSource().m_81375_();
		Session s = ready(player);
		BlockState block = BlockStateArgument.m_116123_(ctx, "block").m_114669_();
		BlockPos min = min(s);
		BlockPos max = max(s);
		// Only the four vertical faces (min/max X and Z) are chosen; top and bottom stay untouched
		// except where they touch those faces. A 5x3x5 box gives 16 cells per layer, 48 in all.
		return queue(player, s, "walls", (pos, current) ->
				(pos.m_123341_() == min.m_123341_() || pos.m_123341_() == max.m_123341_()
						|| pos.m_123343_() == min.m_123343_() || pos.m_123343_() == max.m_123343_())
						? block
						: null,
				true);
	}

	private static int clear(ServerPlayer player) throws CommandSyntaxException {
		Session s = ready(player);
		BlockState air = Blocks.f_50016_.m_49966_();
		// Cells for which the state test holds are skipped, so only the other cells count as
		// touched.
		return queue(player, s, "clear", (pos, current) -> current.m_60795_() ? null : air, true);
	}

	private static int queue(ServerPlayer player, Session s, String label, Rule rule,
			boolean record) {
		ServerLevel level = player.m_284548_();
		BlockPos min = min(s);
		BlockPos max = max(s);
		int sx = max.m_123341_() - min.m_123341_() + 1;
		int sy = max.m_123342_() - min.m_123342_() + 1;
		int sz = max.m_123343_() - min.m_123343_() + 1;
		// Cells are laid out with x fastest, then z, then y: index = x + sx*(z + sz*y). run and
		// copy/paste use the same order.
		int[] target = new int[sx * sy * sz];
		BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
		int i = 0;
		int touched = 0;
		for (int y = 0; y < sy; y++) {
			for (int z = 0; z < sz; z++) {
				for (int x = 0; x < sx; x++) {
					cursor.m_122178_(min.m_123341_() + x, min.m_123342_() + y, min.m_123343_() + z);
					BlockState current = level.m_8055_(cursor);
					BlockState next = rule.apply(cursor, current);
					// An unchanged result counts as a skip, so "touched" counts only real changes.
					if (next == null || next == current) {
						target[i++] = -1;
						continue;
					}
					target[i++] = Block.m_49956_(next);
					touched++;
				}
			}
		}
		// When no cell needs a change, nothing is queued and the command returns 0.
		if (touched == 0) {
			say(player, "build.velvarix.nothing");
			return 0;
		}
		// The array reflects the world at command time; run still reads the real previous block
		// when it writes, so undo restores what was actually overwritten.
		TASKS.add(new Task(level, min, max, target, player, label, s, record));
		player.m_213846_(Component.m_237110_("build.velvarix.queued", new Object[]{label, touched})
				.m_130940_(ChatFormatting.AQUA));
		return touched;
	}

	@SubscribeEvent
	public static void onServerTick(TickEvent.ServerTickEvent event) {
		// Runs once per tick, in the END phase, and only when work is pending.
		if (event.phase != TickEvent.Phase.END || TASKS.isEmpty()) {
			return;
		}
		int budget = BUDGET_PER_TICK;
		while (budget > 0 && !TASKS.isEmpty()) {
			Task task = TASKS.peek();
			// run always returns at least 1, so this loop ends even if a task's remaining cells
			// are all skips.
			budget -= run(task, budget);
			if (task.cursor >= task.target.length) {
				TASKS.poll();
				finish(task);
			}
		}
	}

	/**
	 * Writes cells from task.cursor onward until the budget of real writes is spent or the array
	 * ends, and returns how many writes were made.
	 */
	private static int run(Task task, int budget) {
		BlockPos min = task.min;
		int sx = task.max.m_123341_() - min.m_123341_() + 1;
		int sz = task.max.m_123343_() - min.m_123343_() + 1;
		BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
		int spent = 0;
		while (task.cursor < task.target.length && spent < budget) {
			int i = task.cursor++;
			int id = task.target[i];
			// Skipped cells mark before as -1 so undo leaves them alone too; they do not count
			// against the budget.
			if (id < 0) {
				task.before[i] = -1;
				continue;
			}
			// Inverts the layout in queue. Example: sx=4, sz=3, i=17 gives x=1, z=(17/4)%3=1,
			// y=17/12=1.
			int x = i % sx;
			int z = (i / sx) % sz;
			int y = i / (sx * sz);
			cursor.m_122178_(min.m_123341_() + x, min.m_123342_() + y, min.m_123343_() + z);
			BlockState was = task.level.m_8055_(cursor);
			task.before[i] = Block.m_49956_(was);
			BlockState next = Block.m_49803_(id);
			if (task.level.m_7731_(cursor, next, FLAGS)) {
				task.changed++;
			}
			spent++;
		}
		// spent is 0 only when the array ran out, so the minimum of 1 still lowers the caller's
		// budget.
		return Math.max(1, spent);
	}

	private static void finish(Task task) {
		if (task.record) {
			// The Change keeps before as the undo data and target as the redo data.
			task.session.undo.push(new Change(task.level.m_46472_(), task.min, task.max,
					task.before, task.target));
			while (task.session.undo.size() > HISTORY) {
				task.session.undo.removeLast();
			}
			// A new recorded edit makes the old redo chain invalid, so it is dropped.
			task.session.redo.clear();
		}
		// The done message is skipped for a missing owner or one for whom m_9232_ reports true.
		if (task.owner != null && !task.owner.m_9232_()) {
			task.owner.m_213846_(Component
					.m_237110_("build.velvarix.done", new Object[]{task.label, task.changed})
					.m_130940_(ChatFormatting.GREEN));
		}
	}

	// ----- undo / redo -----

	private static int undo(ServerPlayer player) throws CommandSyntaxException {
		Session s = session(player);
		// Only finished recorded tasks are on this stack, so an edit still being written cannot be
		// undone yet.
		Change change = s.undo.poll();
		if (change == null) {
			throw fail("build.velvarix.nothing_undo");
		}
		// The Change's own dimension is used, not the player's current one.
		ServerLevel level = player.f_8924_.m_129880_(change.dimension());
		if (level == null) {
			throw fail("build.velvarix.no_selection");
		}
		// Moved to redo as soon as the restore is queued, before it is written.
		s.redo.push(change);
		// Restores before; cells that the original edit skipped are -1 and stay as they are now.
		TASKS.add(new Task(level, change.min(), change.max(), change.before(), player, "undo", s,
				false));
		say(player, "build.velvarix.undoing");
		return 1;
	}

	private static int redo(ServerPlayer player) throws CommandSyntaxException {
		Session s = session(player);
		Change change = s.redo.poll();
		if (change == null) {
			throw fail("build.velvarix.nothing_redo");
		}
		ServerLevel level = player.f_8924_.m_129880_(change.dimension());
		if (level == null) {
			throw fail("build.velvarix.no_selection");
		}
		s.undo.push(change);
		// Replays after, the original target array, with its -1 skips.
		TASKS.add(new Task(level, change.min(), change.max(), change.after(), player, "redo", s,
				false));
		say(player, "build.velvarix.redoing");
		return 1;
	}

	// ----- copy / paste -----

	private static int copy(ServerPlayer player) throws CommandSyntaxException {
		Session s = ready(player);
		ServerLevel level = player.m_284548_();
		BlockPos min = min(s);
		BlockPos max = max(s);
		int sx = max.m_123341_() - min.m_123341_() + 1;
		int sy = max.m_123342_() - min.m_123342_() + 1;
		int sz = max.m_123343_() - min.m_123343_() + 1;
		int[] states = new int[sx * sy * sz];
		BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
		int i = 0;
		for (int y = 0; y < sy; y++) {
			for (int z = 0; z < sz; z++) {
				for (int x = 0; x < sx; x++) {
					cursor.m_122178_(min.m_123341_() + x, min.m_123342_() + y, min.m_123343_() + z);
					states[i++] = Block.m_49956_(level.m_8055_(cursor));
				}
			}
		}
		// The offset is derived from the player's position and the min corner, so paste can place
		// the region at the same relative spot.
		s.clipboard = new Clipboard(sx, sy, sz, states, player.m_20183_().m_121996_(min));
		player.m_213846_(Component.m_237110_("build.velvarix.copied", new Object[]{states.length})
				.m_130940_(ChatFormatting.AQUA));
		return 1;
	}

	private static int paste(ServerPlayer player) throws CommandSyntaxException {
		Session s = session(player);
		Clipboard clip = s.clipboard;
		if (clip == null) {
			throw fail("build.velvarix.nothing_copied");
		}
		// Counterpart of the offset calculation in copy: the player's current position and the
		// stored offset give the new min corner, and max follows from the clipboard's size.
		BlockPos min = player.m_20183_().m_121996_(clip.originOffset());
		BlockPos max = min.m_7918_(clip.sx() - 1, clip.sy() - 1, clip.sz() - 1);
		ServerLevel level = player.m_284548_();
		int[] target = new int[clip.states().length];
		BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
		int i = 0;
		for (int y = 0; y < clip.sy(); y++) {
			for (int z = 0; z < clip.sz(); z++) {
				for (int x = 0; x < clip.sx(); x++) {
					cursor.m_122178_(min.m_123341_() + x, min.m_123342_() + y, min.m_123343_() + z);
					int id = clip.states()[i];
					// Cells that already hold the copied id become skips, so they are neither
					// written nor restored by undo.
					target[i++] = (Block.m_49956_(level.m_8055_(cursor)) == id) ? -1 : id;
				}
			}
		}
		// Unlike queue, this enqueues even when every cell is a skip, and no volume check is made
		// here.
		TASKS.add(new Task(level, min, max, target, player, "paste", s, true));
		// Reports the full clipboard size, not just the cells that differ.
		player.m_213846_(Component.m_237110_("build.velvarix.queued", new Object[]{"paste",
				target.length}).m_130940_(ChatFormatting.AQUA));
		return 1;
	}

	// ----- help -----

	private static int help(CommandSourceStack source) {
		// Each line is sent to the command source in gray, prefixed with "/fc build ".
		List<String> lines = new ArrayList<>(List.of(
				"wand: топор-палочка, ЛКМ pos1, ПКМ pos2",
				"pos1 / pos2: точки там, где стоишь, size, expand <n> (в сторону взгляда)",
				"set <блок>, replace <что> <чем>, fill <блок> (только воздух), walls <блок>, clear",
				"undo / redo (по 12 шагов), copy / paste (относительно тебя)",
				"Порции по 12000 блоков за тик, не больше 600000 за раз"));
		for (String line : lines) {
			source.m_243053_(Component.m_237113_("/fc build " + line).m_130940_(ChatFormatting.GRAY));
		}
		return 1;
	}

	private static void say(ServerPlayer player, String key, Object... args) {
		// Shared helper for short aqua messages; the second argument is passed as true.
		player.m_5661_(Component.m_237110_(key, args).m_130940_(ChatFormatting.AQUA),
				true);
	}
}
