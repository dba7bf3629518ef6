/*
 * Robolectric tests that drive MainActivity through its launcher intent against a faked external
 * storage, where StatFs sets the free space and real directories under it set the install state.
 * Each test first calls storage to pick the free megabytes and which folders exist, then builds
 * the activity, and may tap its button. The checks then read the toast, the progress dialog and
 * the copied files. The install runs its AsyncTask inline and its results are delivered by idling
 * the main looper, so each tap completes before the asserts.
 */
package com.syvomex.qkareempages2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Prefixes of the toasts the activity shows; toast matches with startsWith, so trailing text
	 * may differ.
	 */
	private static final String SPACE = "Insufficient Space", MAIN = "Main Folder does not exists",
			VERSION = "Please install Program version 1.08", DONE = "Pages has been installed successfully";
	private final File sdcard = Environment.getExternalStorageDirectory();
	private final File pages = new File(sdcard, "QKareem/img/2");

	/** Free space in MiB on external storage, and which of QKareem/ and QKareem/img/2/ exist. */
	private void storage(int megabytes, boolean main, boolean img) {
		ShadowStatFs.reset();
		// At 256 blocks per MiB (4096-byte StatFs blocks), 100 gives 25600 blocks for total, free
		// and available alike.
		ShadowStatFs.registerStats(sdcard, megabytes * 256, megabytes * 256, megabytes * 256);
		// Innermost first, so each parent is already empty when it is deleted; only files are
		// removed from inside.
		for (File f : new File[] {pages, pages.getParentFile(), pages.getParentFile().getParentFile()}) {
			File[] inside = f.listFiles();
			if (inside != null) for (File g : inside) if (g.isFile()) g.delete();
			f.delete();
		}
		// mkdirs on the deepest path creates all three levels; main alone creates just QKareem.
		if (img) assertTrue(pages.mkdirs());
		else if (main) assertTrue(pages.getParentFile().getParentFile().mkdirs());
		ShadowToast.reset();
	}

	/** MainActivity built from the launch intent, as the launcher starts it. */
	private ActivityController<? extends Activity> launcher() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The class comes from the manifest's launcher entry, so the test fails if MainActivity is
		// not what the launcher starts.
		return Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch);
	}

	private void tap(Activity activity) {
		activity.findViewById(R.id.button1).performClick();
		// Runs work the click posted, such as the task's completion and its toast, before the
		// caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean toast(String start) {
		return ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith(start);
	}

	@Test
	public void start() throws Exception {
		storage(100, true, true);
		Activity activity = launcher().setup().get();
		assertEquals(activity.getString(R.string.button), ((TextView) activity.findViewById(R.id.button1)).getText().toString());
		assertEquals(activity.getString(R.string.install_ar), ((TextView) activity.findViewById(R.id.textView1)).getText().toString());
		assertEquals(activity.getString(R.string.install_en), ((TextView) activity.findViewById(R.id.textView2)).getText().toString());
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void installCopiesEveryPageAsset() throws Exception {
		storage(100, true, true);
		// The background step runs on the calling thread, so only the looper idle in tap is needed
		// to finish it.
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		Activity activity = launcher().setup().get();
		tap(activity);
		for (String name : new String[] {"1.img", "2.img", "3.img"}) {
			try (InputStream asset = activity.getAssets().open(name)) {
				assertArrayEquals(name, asset.readAllBytes(), Files.readAllBytes(new File(pages, name).toPath()));
			}
		}
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(toast(DONE));
		// A page that can't be written is reported, not shown as installed.
		storage(100, true, true);
		// A directory named like a page makes that page's write fail.
		assertTrue(new File(pages, "2.img").mkdir());
		tap(launcher().setup().get());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(toast("Request failed:"));
	}

	@Test
	public void refusalsShowTheirStatesToast() throws Exception {
		// Each row gives MiB, QKareem exists, img/2 exists, and the expected toast; 49 MiB is
		// below the space the install needs.
		Object[][] cases = {{49, true, true, SPACE}, {100, false, false, MAIN}, {100, true, false, VERSION}};
		for (Object[] c : cases) {
			storage((Integer) c[0], (Boolean) c[1], (Boolean) c[2]);
			Activity activity = launcher().setup().get();
			assertTrue(c[3] + " at start", toast((String) c[3]));
			// Cleared so the tap must raise the toast again, not just leave the startup one.
			ShadowToast.reset();
			tap(activity);
			assertTrue(c[3] + " on tap", toast((String) c[3]));
			assertTrue(c[3] + " copied nothing", pages.list() == null || pages.list().length == 0);
		}
		// State 3 turns into 1 when the package lookup fails.
		storage(100, true, false);
		// The launch intent is resolved before the package is removed, since the lookup needs the
		// package.
		ActivityController<? extends Activity> controller = launcher();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage(RuntimeEnvironment.getApplication().getPackageName());
		tap(controller.setup().get());
		assertTrue(toast(MAIN));
		assertFalse(pages.exists());
	}

	@Test
	public void megabytesAvailableDoesNotOverflowInt() {
		// 1048576 blocks of 4096 bytes is 2^32 bytes, past int range; the result must still be
		// 4096 MiB.
		ShadowStatFs.registerStats(sdcard, 1048576, 1048576, 1048576);
		assertEquals(4096.0f, MainActivity.megabytesAvailable(sdcard), 0f);
	}
}
