/*
 * Starts MainActivity the ways the app is started and checks its shell. launch follows the
 * manifest's launcher activity into MainActivity, through a what's-new pager when there is one,
 * and idle advances the main looper by virtual time; the other tests of this package use both. The
 * tests check that each bottom tab shows its page's view, that the shortcut offer happens only on
 * the first start, that back asks to be pressed again, and that a forced-update flag in
 * preferences opens the last tab.
 */
package com.sollavo.crazyad.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.sollavo.crazyad.FirstTimeStartup;
import com.sollavo.crazyad.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	public static void idle(long ms) {
		// Runs the main looper's tasks due within that span of virtual time; posts delayed beyond
		// it stay queued.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Starts the manifest's launcher activity and follows it into MainActivity. */
	public static MainActivity launch(Application app) throws Exception {
		// The launch intent the package manager gives for the package, the one a home screen would
		// fire.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity welcome = Robolectric.buildActivity(launcher, launch).setup().get();
		ViewPager pager = (ViewPager) welcome.findViewById(R.id.whatsnew_viewpager);
		// With a what's-new pager, jump to its last page without animation and click whichever
		// button is visible; without one, idle 2 s so a delayed start of the next activity can
		// run.
		if (pager != null) {
			pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
			idle(10);
			// Every child the pager keeps is checked, because child order need not match page
			// order.
			for (int i = 0; i < pager.getChildCount(); i++) {
				View button = pager.getChildAt(i).findViewById(R.id.button);
				if (button.getVisibility() == View.VISIBLE) {
					button.performClick();
				}
			}
		} else {
			idle(2000);
		}
		// Either path must have started MainActivity; its intent is replayed, so any extras it
		// carries reach the built activity.
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(MainActivity.class, next).setup().get();
	}

	@Test
	public void launcherReachesMainAndEveryTabShowsItsView() throws Exception {
		MainActivity main = launch(app);
		ViewPager pager = (ViewPager) main.findViewById(R.id.view_pager);
		RadioGroup tabs = (RadioGroup) main.findViewById(R.id.rg_nav_content);
		int[] tabViews = { R.id.bmapView, R.id.courier_list, R.id.webview, R.id.member_grade };
		assertEquals(tabViews.length, tabs.getChildCount());
		// Tabs are clicked from last to first, so each click moves away from the page shown
		// before.
		for (int i = tabViews.length - 1; i >= 0; i--) {
			tabs.getChildAt(i).performClick();
			idle(500);
			assertEquals(i, pager.getCurrentItem());
			assertNotNull(findInPage(pager, i, tabViews[i]));
		}
	}

	private static View findInPage(ViewPager pager, int index, int id) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			View found = pager.getChildAt(i).findViewById(id);
			// isShown leaves out views on pages kept offscreen, so the match is on the page that
			// is showing.
			if (found != null && found.isShown()) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void firstStartOffersShortcutOnce() throws Exception {
		// A first start with fresh preferences must show the shortcut prompt.
		Robolectric.buildActivity(MainActivity.class).setup();
		Dialog prompt = ShadowDialog.getLatestDialog();
		assertTrue(prompt.isShowing());
		prompt.findViewById(R.id.ok).performClick();
		boolean sent = false;
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			// The |= keeps sent true once any broadcast has matched.
			sent |= "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction());
		}
		assertTrue(sent);
		// Confirming must also disable the FirstTimeStartup component.
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager()
				.getComponentEnabledSetting(new ComponentName(app, FirstTimeStartup.class)));
		// After the reset, a null latest dialog proves the second start showed none.
		ShadowDialog.reset();
		Robolectric.buildActivity(MainActivity.class).setup();
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void firstBackPressAsksToPressAgain() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Only one back press is sent, so the activity shows the toast instead of finishing.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(main.getString(R.string.sure_quit), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void forcedUpdateOpensPersonalCenter() {
		// commit writes at once, so MainActivity sees both values when it starts; with them the
		// pager must open on index 3, the last tab.
		app.getSharedPreferences("config", 0).edit().putInt("force_update", 1).putInt("verison", 1).commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(3, ((ViewPager) main.findViewById(R.id.view_pager)).getCurrentItem());
	}
}
