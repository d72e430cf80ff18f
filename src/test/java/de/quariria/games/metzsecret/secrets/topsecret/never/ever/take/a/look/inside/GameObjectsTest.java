/*
 * Robolectric tests of the game. GameObjects is driven frame by frame while its listeners count
 * level ends, and touches go through a GameView wired with GameInput. SecretActivity and Game are
 * checked for their backdrop layout, their level after pause and resume, and their loop thread.
 * playNextLevel is the shared driver, and cleared and gameOver record how often each listener has
 * fired.
 */
package de.quariria.games.metzsecret.secrets.topsecret.never.ever.take.a.look.inside;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import de.quariria.games.metzsecret.R;

@RunWith(RobolectricTestRunner.class)
public class GameObjectsTest {

	/**
	 * JUnit builds a new test instance for each test, so every test starts with fresh objects,
	 * view and counters.
	 */
	private final GameObjects objects = new GameObjects();
	private final GameView view = new GameView(RuntimeEnvironment.getApplication(), null);
	/**
	 * Incremented by the level-finished listener, as gameOver is by the game-over listener.
	 */
	private int cleared;
	private int gameOver;

	@Before
	public void setUp() {
		// Joined as Game joins them, on a 1600x900 view: 100x100 cells.
		view.setGameObjects(objects);
		view.setOnGameObjectTouchedListener(new GameInput());
		objects.setLevelBounds(1600, 900);
		objects.setOnLevelFinishedListener(() -> cleared++);
		objects.setOnGameOverListener(() -> gameOver++);
	}

	/**
	 * Counts only among the TVs of the current level.
	 */
	private int count(Predicate<Tv> which) {
		return (int) objects.getTvs().stream().filter(which).count();
	}

	/**
	 * Plays the next level as Game's loop thread does, which outruns the main thread: two frames
	 * of 40 ms for each turn of the main looper. Each TV that tapIt picks is tapped once it is in
	 * view. Returns how far the first TV moved in the first turn.
	 */
	private int playNextLevel(Predicate<Tv> tapIt) {
		// The loop below stops as soon as either counter grows past this sum, that is, once this
		// level is decided either way.
		int decisions = cleared + gameOver;
		objects.nextLevel();
		// Advances the main looper's clock by 1200 ms before the first frame, running whatever is
		// due by then.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
		Tv first = objects.getTvs().get(0);
		int moved = 0;
		// At most 1000 turns, which is 2000 frames or 80 s of game time, so a level that never
		// ends cannot hang the test.
		for (int turn = 0; turn < 1000 && cleared + gameOver == decisions; turn++) {
			objects.update(0.04f);
			objects.update(0.04f);
			shadowOf(Looper.getMainLooper()).idle();
			// Set in the first turn in which the first TV has moved from x = 1600, and kept after
			// that.
			moved = moved == 0 ? 1600 - first.rect.left : moved;
			// Walks a copy, since a tap may change the list while it is walked.
			for (Tv tv : new ArrayList<>(objects.getTvs())) {
				// Only TVs fully in view (right edge at or left of 1600) and not yet marked are
				// tapped, so each is tapped at most once.
				if (tv.rect.right <= 1600 && !tv.isMarked() && tapIt.test(tv)) {
					view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, tv.rect.centerX(), tv.rect.centerY(), 0));
				}
			}
		}
		return moved;
	}

	@Test
	public void levelsAreScoredAndANegativeLevelEndsTheGame() {
		// Level 1, tapping every bad TV and no good one.
		int speed1 = playNextLevel(Tv::isBad);

		int bad = count(Tv::isBad);
		assertEquals(6, objects.getTvs().size());
		// Each of the six TVs starts at its own x.
		assertEquals(6, objects.getTvs().stream().mapToInt(tv -> tv.rect.left).distinct().count());
		assertEquals(bad, objects.getCorrectMarkedTvs());
		assertEquals(0, objects.getWrongMarkedTvs());
		assertEquals(0, objects.getMissedBadTvs());
		// Two points per correctly marked TV: with 2 bad TVs the result is 4, and it is added to
		// the points.
		assertEquals(2 * bad, objects.getLevelResult());
		assertEquals(1, cleared);
		assertEquals(2 * bad, objects.getPoints());

		// Level 2, tapping every good TV and missing every bad one.
		int speed2 = playNextLevel(tv -> !tv.isBad());

		assertEquals(2, objects.getLevel());
		assertEquals(8, objects.getTvs().size());
		assertTrue(speed2 > speed1);
		// Minus 3 per wrongly marked good TV and minus 4 per missed bad one: with 5 good and 3 bad
		// TVs that is -15 - 12 = -27.
		assertEquals(-3 * count(tv -> !tv.isBad()) - 4 * count(Tv::isBad), objects.getLevelResult());
		assertEquals(1, cleared);
		assertEquals(1, gameOver);
		// The negative result ends the game instead of clearing the level, and is not taken off
		// the points.
		assertEquals(2 * bad, objects.getPoints());

		// "Try again": Game.stop resets, then the next level is the first again.
		objects.reset();
		objects.nextLevel();
		assertEquals(1, objects.getLevel());
		assertEquals(0, objects.getPoints());
	}

	@Test
	@Config(qualifiers = "w800dp-h480dp-land")
	public void theBackdropIsLaidOutOnTheView() {
		SecretActivity activity = Robolectric.buildActivity(SecretActivity.class).setup().get();
		ViewGroup frame = (ViewGroup) activity.findViewById(R.id.view_game).getParent();
		List<Rect> drawn = new ArrayList<>();
		// This canvas records the destination rect of each drawBitmap call, so the test can check
		// where the backdrop bitmaps land.
		Canvas canvas = new Canvas(Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
				drawn.add(new Rect(dst));
			}
		};

		// The first child of the frame that holds view_game is the view drawn here.
		frame.getChildAt(0).draw(canvas);
		assertEquals(3, drawn.size());
		assertEquals(new Rect(0, 0, 800, 328), drawn.get(0));
		// Only the count and the first and third rects are checked.
		assertEquals(new Rect(10, 238, 790, 450), drawn.get(2));

		// Measured again, as any layout pass may do: the same three are drawn.
		List<Rect> first = new ArrayList<>(drawn);
		drawn.clear();
		frame.getChildAt(0).requestLayout();
		shadowOf(Looper.getMainLooper()).idle();
		frame.getChildAt(0).draw(canvas);
		assertEquals(first, drawn);
	}

	@Test
	public void aGameLeftMidLevelCarriesOnWithThatLevel() {
		ActivityController<SecretActivity> controller = Robolectric.buildActivity(SecretActivity.class).setup();
		GameView gameView = controller.get().findViewById(R.id.view_game);
		// Reads the activity's private game field by reflection.
		Game game = ReflectionHelpers.getField(controller.get(), "game");
		for (int shown = 0; shown < 2; shown++) {
			// Robolectric's surface tells no one it was created; each showing of the screen does.
			for (SurfaceHolder.Callback callback : shadowOf(gameView).getFakeSurfaceHolder().getCallbacks()) {
				callback.surfaceCreated(gameView.getHolder());
			}
			// Both before and after a pause and resume the game runs at level 1, so coming back
			// does not start a new level.
			assertEquals(Game.STATE_RUNNING, game.getState());
			assertEquals(1, game.getLevel());
			controller.pause();
			controller.resume();
		}
		controller.pause();
	}

	@Test
	public void aGameStartedTwiceRunsOneLoop() {
		Game game = new Game(new GameView(RuntimeEnvironment.getApplication(), null) {
			@Override
			public synchronized void render() {
				// Robolectric's surface gives no canvas.
			}
		});
		// Snapshot of every live thread before the starts. The set difference afterwards holds the
		// threads that start created.
		Set<Thread> threads = new HashSet<>(Thread.getAllStackTraces().keySet());
		game.start();
		game.start();
		// Taken before pause, so the loop thread is still alive when it is counted.
		Set<Thread> loops = new HashSet<>(Thread.getAllStackTraces().keySet());
		game.pause();
		loops.removeAll(threads);
		// Two start calls must leave exactly one new thread.
		assertEquals(1, loops.size());
	}
}
