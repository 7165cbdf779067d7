/*
 * Runs MainActivity under Robolectric on a 1080 by 1920 mdpi screen and checks what its view
 * paints. The SurfaceView shadow swaps in a holder that hands out fresh canvases and keeps the
 * last one posted, so await can poll for a frame whose recorded texts or lines match. Helpers find
 * the MainView, send single ACTION_DOWN touches at pixel positions and read the saved preferences.
 * Each test builds its activity through the shared controller, and leave() winds it down
 * afterwards.
 */
package jp.eldeza.apli.simplecalipers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Starts MainActivity as Robolectric's host does. Its SurfaceView gives no canvas there, so each
 * MainView gets a holder whose frames are recorded canvases.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h1920dp-mdpi", shadows = MainActivityTest.FrameSurfaceView.class)
public class MainActivityTest {

	/**
	 * These match the configured dp size; at mdpi one dp is one pixel, so every touch and line
	 * position below is in these pixels.
	 */
	static final int W = 1080, H = 1920;

	/** Stands in for the display surface: lockCanvas gives a new canvas, the last posted is kept. */
	@Implements(SurfaceView.class)
	public static class FrameSurfaceView extends ShadowSurfaceView {
		/**
		 * Each getHolder call on the same view returns this one holder, so frames(activity) reads
		 * what that view posts.
		 */
		final FrameHolder holder = new FrameHolder();

		@Implementation
		protected SurfaceHolder getHolder() {
			return holder;
		}
	}

	static class FrameHolder extends ShadowSurfaceView.FakeSurfaceHolder {
		/**
		 * Written by whichever thread posts a frame and polled by the test thread; volatile makes
		 * each write visible to the poll.
		 */
		volatile Canvas last;

		@Override
		public Canvas lockCanvas() {
			// A new canvas per frame keeps each ShadowCanvas history to that frame's drawing
			// alone, so texts and line never mix frames.
			return new Canvas();
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			last = canvas;
		}
	}

	/**
	 * Kept in a field so leave() can tear down whatever activity the test built;
	 * aSavedScaleIsUsedOnTheNextStart replaces it mid-test.
	 */
	ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);

	@After
	public void leave() {
		controller.pause().stop().destroy();
	}

	MainActivity start() {
		// setup drives the activity through create, start and resume and makes it visible.
		return controller.setup().get();
	}

	static MainView ruler(MainActivity activity) {
		// Content frame, then its first LinearLayout child, then that layout's first child; a
		// different layout fails here with a ClassCastException.
		return (MainView) ((LinearLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
	}

	static FrameHolder frames(MainActivity activity) {
		return ((FrameSurfaceView) Shadow.extract(ruler(activity))).holder;
	}

	static List<String> texts(Canvas canvas) {
		ShadowCanvas shadow = Shadow.extract(canvas);
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < shadow.getTextHistoryCount(); i++) texts.add(shadow.getDrawnTextEvent(i).text);
		return texts;
	}

	/** Waits for a frame drawn after this call that passes the check, and returns it. */
	static Canvas await(MainActivity activity, Predicate<Canvas> check) throws InterruptedException {
		FrameHolder holder = frames(activity);
		// Clearing first means an older frame cannot pass; only frames posted after this call
		// count.
		holder.last = null;
		Canvas canvas = null;
		// Polls every 5 ms for up to 10 s, then fails showing the texts of the last frame seen.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
			canvas = holder.last;
			if (canvas != null && check.test(canvas)) return canvas;
		}
		throw new AssertionError("no such frame; last drawn: " + (canvas == null ? "nothing" : texts(canvas)));
	}

	static Canvas awaitText(MainActivity activity, String text) throws InterruptedException {
		return await(activity, c -> texts(c).contains(text));
	}

	/** The line drawn at x in the frame, or null. */
	static ShadowCanvas.LinePaintHistoryEvent line(Canvas canvas, float x) {
		ShadowCanvas shadow = Shadow.extract(canvas);
		for (int i = 0; i < shadow.getLinePaintHistoryCount(); i++) {
			// Exact float comparison on startX; positions such as 12.5 and 62.5 are exact in
			// binary, so they match. The first line with that start wins.
			if (shadow.getDrawnLine(i).startX == x) return shadow.getDrawnLine(i);
		}
		return null;
	}

	static void touch(MainActivity activity, float x, float y) {
		// Each call is a separate press: only ACTION_DOWN is sent, never an UP.
		ruler(activity).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
	}

	static void touch(MainActivity activity, float x, float y, int times) {
		for (int i = 0; i < times; i++) touch(activity, x, y);
	}

	static SharedPreferences preferences(MainActivity activity) {
		return activity.getSharedPreferences("pocketruler", Context.MODE_PRIVATE);
	}

	/** Touches the calibration screen's OK box. */
	static void pressOk(MainActivity activity) {
		// With W = 1080 and H = 1920 this touches (805, 960).
		touch(activity, W / 2 + 125 + 140, H / 2);
	}

	/** Calibrates scale item (1-3) with the yellow line touched to x, then presses OK. */
	static void calibrate(MainActivity activity, int item, float x) {
		shadowOf(activity).clickMenuItem(item);
		touch(activity, x, H / 2);
		pressOk(activity);
	}

	@Test
	public void launchShowsTheRulerFullScreenAndDraws() throws Exception {
		MainActivity activity = start();
		int flags = activity.getWindow().getAttributes().flags;
		assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertNotNull(ruler(activity));
		assertEquals(5, shadowOf(activity).getOptionsMenu().size());

		// Unsaved scale is 125 px per cm, so the full 1080 px width reads 1080 / 125 = 8.64.
		Canvas frame = awaitText(activity, "黒色部分の幅：8.64 cm");
		assertTrue(texts(frame).contains("【目盛１の設定】"));
		// ticks every 12.5 px: long every 10, middle every 5
		assertEquals(H - 350, line(frame, 125).startY, 0);
		assertEquals(H - 320, line(frame, 62.5f).startY, 0);
		assertEquals(H - 300, line(frame, 12.5f).startY, 0);
		// nothing saved: the provisional warning blinks
		awaitText(activity, "※現在の目盛間隔は暫定です。");
		// Blinking is shown by a frame with the warning followed by one without it.
		await(activity, c -> !texts(c).contains("※現在の目盛間隔は暫定です。"));
	}

	@Test
	public void touchesMoveTheRedBarsAndTheWidth() throws Exception {
		MainActivity activity = start();
		touch(activity, 100, 500);
		touch(activity, 880, 500);
		// The bars at 100 and 880 enclose 780 px, and 780 / 125 = 6.24.
		awaitText(activity, "黒色部分の幅：6.24 cm");
	}

	@Test
	public void calibrationMovesTheLineAndSavesTheScale() throws Exception {
		MainActivity activity = start();
		shadowOf(activity).clickMenuItem(2);
		awaitText(activity, "【目盛２の設定】");
		// While calibrating, onPrepareOptionsMenu returns false, so the menu does not show.
		assertFalse(activity.onPrepareOptionsMenu(shadowOf(activity).getOptionsMenu()));

		// 540 - 62.5 = 477.5, so the yellow line starts at 602.5.
		float white = W / 2 - 62.5f;
		// nothing saved: the yellow line starts 125 px right of the white line
		await(activity, c -> line(c, white + 125) != null);
		// left arrow, 1 px a touch, stops 1 px right of the white line
		touch(activity, white - 165, H / 2, 200);
		await(activity, c -> line(c, white + 1) != null && line(c, white + 1).paint.getColor() == Color.YELLOW);
		// right arrow stops 225 px right of the white line
		touch(activity, white - 55, H / 2, 300);
		await(activity, c -> line(c, white + 225) != null);
		touch(activity, 600, H / 2);
		// The touches at x 10 and at 100 px above centre must leave the line at 600, since 600 is
		// what gets saved.
		touch(activity, 10, H / 2);
		touch(activity, 700, H / 2 - 100);
		pressOk(activity);

		SharedPreferences saved = preferences(activity);
		assertEquals(600, saved.getFloat("posX1", 0), 0);
		// 600 - 477.5 = 122.5 px per unit.
		assertEquals(122.5f, saved.getFloat("centimeter1", 0), 0);
		assertEquals(1, saved.getInt("kind", 0));
		assertFalse(saved.contains("posX"));
		assertTrue(activity.onPrepareOptionsMenu(shadowOf(activity).getOptionsMenu()));
		// Built with Java float-to-string so it matches the exact digits drawn for 1080 / 122.5.
		awaitText(activity, "黒色部分の幅：" + (W / 122.5f) + " [単位]");
	}

	@Test
	public void webPagesReplaceTheRuler() throws Exception {
		MainActivity activity = start();
		shadowOf(activity).clickMenuItem(4);
		WebView web = activity.findViewById(R.id.webview);
		// Menu item 4 loads the privacy page with JavaScript off; item 5 loads the home page with
		// it on.
		assertEquals("https://apps.example/android_appli/ex/privacy_policy.html", shadowOf(web).getLastLoadedUrl());
		assertFalse(web.getSettings().getJavaScriptEnabled());

		shadowOf(activity).clickMenuItem(5);
		web = activity.findViewById(R.id.webview);
		assertEquals("https://apps.example/home/", shadowOf(web).getLastLoadedUrl());
		assertTrue(web.getSettings().getJavaScriptEnabled());

		// Back leaves the page for the ruler, which draws again
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		awaitText(activity, "黒色部分の幅：8.64 cm");
	}

	static Set<Thread> drawingThreads() {
		Set<Thread> threads = new HashSet<>();
		// Counts every live MainThread in the JVM, so one left over from another test would also
		// count.
		for (Thread t : Thread.getAllStackTraces().keySet()) if (t instanceof MainThread && t.isAlive()) threads.add(t);
		return threads;
	}

	@Test
	public void leavingStopsDrawingAndComingBackResumes() throws Exception {
		MainActivity activity = start();
		awaitText(activity, "黒色部分の幅：8.64 cm");
		controller.pause();
		// Pausing clears keep-screen-on, and resuming sets it again.
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		Thread.sleep(100); // a frame begun before the pause may still be posted
		frames(activity).last = null;
		Thread.sleep(200);
		// No frame may be posted during 200 ms of pause.
		assertNull(frames(activity).last);

		controller.stop();
		assertTrue(drawingThreads().isEmpty());
		controller.restart().start().resume();
		// Exactly one after resume: the restart does not start a second drawing thread.
		assertEquals(1, drawingThreads().size());
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		awaitText(activity, "黒色部分の幅：8.64 cm");

		// rotation recreates the activity with a new view and thread
		controller.recreate();
		awaitText(controller.get(), "黒色部分の幅：8.64 cm");
		// Still one after recreate, so the old activity's thread has ended.
		assertEquals(1, drawingThreads().size());
	}

	@Test
	public void aSavedScaleIsUsedOnTheNextStart() throws Exception {
		MainActivity activity = start();
		// 577.5 - 477.5 = 100 px per unit, giving 1080 / 100 = 10.8 and a long tick at x 100.
		calibrate(activity, 3, 577.5f);
		controller.pause().stop().destroy();

		// The old controller is destroyed; leave() winds down this new one.
		controller = Robolectric.buildActivity(MainActivity.class);
		activity = start();
		Canvas frame = awaitText(activity, "黒色部分の幅：10.8 [単位]");
		assertTrue(texts(frame).contains("【目盛３の設定】"));
		assertEquals(H - 350, line(frame, 100).startY, 0);
	}

	@Test
	public void randStaysBelowItsBound() {
		MainActivity activity = start();
		Set<Integer> seen = new HashSet<>();
		for (int i = 0; i < 300; i++) seen.add(activity.rand(3));
		// 300 draws must cover exactly 0, 1 and 2; a value outside that range or one never drawn
		// fails.
		assertEquals(Set.of(0, 1, 2), seen);
	}
}
