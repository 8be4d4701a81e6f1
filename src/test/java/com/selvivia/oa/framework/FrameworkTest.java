/*
 * Exercises framework pieces directly: the JSON parser's success and description rules, how logic
 * objects route replies to their own subscribers, and background tasks reporting on the main
 * thread. It also covers per-account contact rows and the base screen helpers. Replies arrive as
 * Messages whose what is the request's id and whose obj is the result.
 */
package com.selvivia.oa.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.selvivia.oa.AppDroid;
import com.selvivia.oa.AppTestCase;
import com.selvivia.oa.R;
import com.selvivia.oa.framework.asyncquery.Task;
import com.selvivia.oa.framework.asyncquery.TaskExecutor;
import com.selvivia.oa.framework.logic.InfoResult;
import com.selvivia.oa.framework.logic.parser.SimpleJsonParser;
import com.selvivia.oa.logic.contact.db.ContactDBHelper;
import com.selvivia.oa.logic.contact.model.ContactInfo;
import com.selvivia.oa.logic.more.logic.MoreLogic;
import com.selvivia.oa.logic.more.model.ServerInfo;
import com.selvivia.oa.ui.contact.ContactListFragment;
import com.selvivia.oa.ui.more.ServerSettingActivity;
import com.selvivia.oa.util.SPDBHelper;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Rules of the framework that the screens rest on and no screen test passes through. */
public class FrameworkTest extends AppTestCase {

	/** A subscriber as screens are: replies arrive at its public onEventMainThread(Message). */
	public static class Inbox {
		final List<Message> got = new ArrayList<Message>();
		/**
		 * The thread each message arrived on, at the same index as in got.
		 */
		final List<Thread> threads = new ArrayList<Thread>();

		public void onEventMainThread(Message msg) {
			got.add(msg);
			threads.add(Thread.currentThread());
		}

		Message get(int what) {
			for (Message msg : got) {
				if (msg.what == what) {
					return msg;
				}
			}
			return null;
		}

		Callable<Boolean> has(final int count) {
			return new Callable<Boolean>() {
				public Boolean call() {
					// At least, not exactly, so extra replies do not stall the wait.
					return got.size() >= count;
				}
			};
		}
	}

	@Test
	public void parserPresetsSuccessFromTheBody() {
		// Table-driven: an array or an object without a success field counts as success, an
		// explicit success flag is taken as given, and HTML or an empty body fail with no
		// description.
		String[] bodies = { "[{\"id\":1}]", "{\"id\":1}", "{\"success\":true,\"desc\":\"ok\"}",
				"{\"success\":false,\"desc\":\"Not logged in\"}", "<html><body>Not found</body></html>", "" };
		boolean[] success = { true, true, true, false, false, false };
		String[] desc = { null, null, "ok", "Not logged in", null, null };
		for (int i = 0; i < bodies.length; i++) {
			InfoResult result = new SimpleJsonParser("DomAuthSessId=X").doParse(bodies[i]);
			assertEquals(bodies[i], success[i], result.isSuccess());
			assertEquals(bodies[i], desc[i], result.getDesc());
			// the extra (LoginActivity's session cookie) comes back only on success
			assertEquals(bodies[i], success[i] ? "DomAuthSessId=X" : null, result.getExtraObj());
		}
	}

	@Test
	public void eachLogicRepliesOnlyToItsOwnSubscribersFailuresIncluded() throws Exception {
		ServerInfo info = new ServerInfo();
		info.setServerAddress(serverAddress());
		AppDroid.getInstance().setServerInfo(info);
		// Binding port 0 and closing at once gives a port with nothing listening, so the verify
		// request fails at the network level.
		ServerSocket socket = new ServerSocket(0);
		int closedPort = socket.getLocalPort();
		socket.close();

		MoreLogic a = new MoreLogic();
		MoreLogic b = new MoreLogic();
		Inbox both = new Inbox();
		Inbox onlyB = new Inbox();
		// both listens to a and b, onlyB only to b.
		a.register(both);
		b.register(both);
		b.register(onlyB);
		a.feedBack("hello"); // no session: the server answers with a failure
		a.serverVertify("http://127.0.0.1:" + closedPort);
		b.checkVersion();
		// Three replies for both: feedback and serverVertify from a, checkVersion from b.
		waitFor(both.has(3));
		waitFor(onlyB.has(1));

		InfoResult failure = (InfoResult) both.get(R.id.feedback).obj;
		assertFalse(failure.isSuccess());
		assertEquals("Not logged in", failure.getDesc());
		// A connection failure arrives as the VolleyError itself rather than an InfoResult.
		assertTrue(both.get(R.id.serverVertify).obj instanceof VolleyError);
		assertTrue(((InfoResult) both.get(R.id.checkVersion).obj).isSuccess());
		assertEquals(1, onlyB.got.size());
		assertEquals(R.id.checkVersion, onlyB.got.get(0).what);

		// after unregisterAll a logic's replies no longer reach its former subscribers
		a.unregisterAll();
		a.register(onlyB);
		a.checkVersion();
		waitFor(onlyB.has(2));
		// both stays at three: a's new reply went only to onlyB.
		assertEquals(3, both.got.size());
	}

	@Test
	public void taskResultReachesSubscriberOnMainThreadNullOnException() throws Exception {
		Inbox inbox = new Inbox();
		// 7 and 8 become the message what values; the subscriber receives whatever doInBackground
		// returned.
		TaskExecutor.getInstance().execute(new Task(7, inbox) {
			public Object doInBackground() {
				return "done";
			}
		});
		TaskExecutor.getInstance().execute(new Task(8, inbox) {
			public Object doInBackground() {
				throw new IllegalStateException("broken");
			}
		});
		waitFor(inbox.has(2));
		assertEquals("done", inbox.get(7).obj);
		// An exception in doInBackground still delivers a message, with a null obj.
		assertNull(inbox.get(8).obj);
		assertEquals(Arrays.asList(Looper.getMainLooper().getThread(), Looper.getMainLooper().getThread()),
				inbox.threads);
	}

	@Test
	public void contactTableKeepsRowsPerAccount() {
		ContactDBHelper db = new ContactDBHelper();
		SPDBHelper.getInstance().putString("account", "zhangsan");
		// Names with apostrophes must go in and come back intact.
		db.insert(Arrays.asList(contact("C1", "O'Neil", 1), contact("C2", "李四", 1)));
		db.insert(Arrays.asList(contact("C1", "O'Brien", 1))); // a repeat updates
		assertEquals(2, db.queryAll().size());
		// The row for C1 comes first and now holds the newer name.
		assertEquals("O'Brien", db.queryAll().get(0).getNameCN());

		SPDBHelper.getInstance().putString("account", "lisi");
		// Rows belong to the stored account, so a second account sees none.
		assertEquals(0, db.queryAll().size());
		db.insert(Arrays.asList(contact("C1", "x'", 1)));
		// Deletes only this account's rows: the first account's C1 is still there below.
		db.deleteAll();

		SPDBHelper.getInstance().putString("account", "zhangsan");
		db.insert(Arrays.asList(contact("C2", null, 2)));
		// After C2 is inserted again with type 2, queryAll lists C1 alone.
		assertEquals(1, db.queryAll().size());
		assertEquals("C1", db.queryAll().get(0).getId());
	}

	private static ContactInfo contact(String id, String name, int type) {
		ContactInfo c = new ContactInfo();
		c.setId(id);
		c.setNameCN(name);
		c.setType(type);
		return c;
	}

	@Test
	public void screenHelpersAndRepliesToRemovedFragments() {
		ActivityController<ServerSettingActivity> first = Robolectric.buildActivity(ServerSettingActivity.class).setup();
		ServerSettingActivity screen = first.get();
		ServerSettingActivity second = Robolectric.buildActivity(ServerSettingActivity.class).setup().get();

		screen.hideProgress(); // nothing shows: harmless
		screen.showProgress("Loading");
		// showProgress shows a dialog whose tipTextView carries the message.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Loading", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tipTextView)).getText().toString());
		screen.showProgress("Again"); // the same dialog, new text
		assertEquals("Again", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tipTextView)).getText().toString());
		screen.hideProgress();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// finishAll finishes every open screen, including the second one built above.
		screen.finishAll();
		assertTrue(screen.isFinishing());
		assertTrue(second.isFinishing());
		first.destroy();
		// A toast still shows once the screen is destroyed.
		screen.showToast("after finish");
		assertEquals("after finish", ShadowToast.getTextOfLatestToast());

		// a reply that arrives after its fragment has gone is dropped
		Message late = new Message();
		late.what = R.id.queryContactFromServer;
		late.obj = new SimpleJsonParser().doParse("{\"success\":false,\"desc\":\"down\"}");
		// The fragment was never attached; the failure reply must not produce a toast, so the
		// latest toast is unchanged.
		new ContactListFragment().onEventMainThread(late);
		assertEquals("after finish", ShadowToast.getTextOfLatestToast());
	}
}
