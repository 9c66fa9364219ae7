/*
 * Runs the member's chat screen against a live XMPP server, with the courier as a second Smack
 * connection set up before each test and closed after it. The courier sends through courierSays
 * and reads what the app sent through courierReceives. Since the app logs in on background
 * IMManager threads, the tests wait with until on imIdle (no such thread running) or imReady
 * (logged in and server caught up) before they assert. The tests cover offline and live delivery,
 * picture and voice uploads with resend, paging of older history, and opening the chat first
 * against a version 2 database.
 */
package com.sollavo.crazyad.im;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.sollavo.crazyad.Config;
import com.sollavo.crazyad.R;
import com.sollavo.crazyad.StandIns;
import com.sollavo.crazyad.activity.MainActivity;
import com.sollavo.crazyad.activity.MainActivityTest;
import com.sollavo.crazyad.im.dao.BaseDAO;
import com.sollavo.crazyad.im.dao.MsgDAO;
import com.sollavo.crazyad.im.model.Msg;
import com.sollavo.crazyad.im.util.XmppTool;
import com.sollavo.crazyad.im.widget.ChatListAdapter;
import com.sollavo.crazyad.im.widget.ChatListView;
import com.sollavo.crazyad.model.MyPrivateOdersModel;
import com.sollavo.crazyad.model.PersonalInfoModel;

/** J24: the member's chat per order against ejabberd; the courier's side is a second Smack client here. */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
	/**
	 * Also used as the courier's password.
	 */
	private static final String COURIER = "20001";
	private static final String PWD = "pass01";
	private final Application app = RuntimeEnvironment.getApplication();
	private XMPPConnection courier;
	/**
	 * Collects only Message packets sent to the courier, for courierReceives.
	 */
	private PacketCollector courierInbox;

	@Before
	public void courierOnline() throws Exception {
		// the previous test's chat session and database stay in this JVM: start from none, as a new process does
		until(imIdle(), 30);
		XmppTool.closeConnection();
		if (BaseDAO.dao != null)
			BaseDAO.dao.close();
		courier = connect();
		try {
			// Registration throws once the account exists; login follows either way.
			new AccountManager(courier).createAccount(COURIER, COURIER);
		} catch (XMPPException registeredByAnEarlierTest) {
		}
		courier.login(COURIER, COURIER);
		courierInbox = courier.createPacketCollector(new PacketTypeFilter(Message.class));
	}

	@After
	public void courierOffline() {
		// Dropping the connection lets the next test start with a fresh courier.
		courier.disconnect();
	}

	@Test
	public void offlineAndLiveMessagesReachTheChatAfterLoggingOutAndIn() throws Exception {
		String phone = StandIns.newMember(PWD);
		StandIns.logIn(phone, PWD);
		String member = PersonalInfoModel.sPerson.getId();
		until(imReady(), 30);
		// the main screen logs in again with the stored account; the member logs out once that is done
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		until(imIdle(), 30);
		((RadioGroup) main.findViewById(R.id.rg_nav_content)).getChildAt(3).performClick();
		MainActivityTest.idle(500);
		main.findViewById(R.id.login).performClick();
		// Waiting here ensures the member is offline before the courier writes.
		until(imIdle(), 30);

		// the member is offline: the courier writes a burst on one order and once on another
		String[] burst = { "放在门卫了", "门卫不在", "放在快递柜了" };
		// The send time is kept per message, and the 20 ms gaps keep the burst in order.
		long[] sent = new long[burst.length];
		for (int i = 0; i < burst.length; i++) {
			sent[i] = System.currentTimeMillis();
			courierSays(member, 7, burst[i], "text", "");
			Thread.sleep(20);
		}
		courierSays(member, 8, "明天再来", "text", "");
		// Logging in again delivers the messages that were held while the member was offline.
		StandIns.logIn(phone, PWD);
		until(imReady(), 30);
		// the chat goes over TLS and the member logs in with SASL
		assertTrue(XmppTool.getConnection().isUsingTLS() && XmppTool.getConnection().getSASLAuthentication().isAuthenticated());
		// Order 8 was never opened, so its one message stays unread.
		assertEquals(1, MsgDAO.getUnreadMsgNum(app, "8"));
		ChatActivity chat = open(7);
		assertEquals("和 张师傅 聊天", ((TextView) chat.findViewById(R.id.title)).getText().toString());
		until(shown(chat, 3), 10);
		for (int i = 0; i < burst.length; i++) {
			Msg m = (Msg) messages(chat).getItem(i);
			assertEquals(burst[i], m.getMsg());
			// Each stored date must lie within 1000 ms of when the courier sent it.
			assertEquals(sent[i], Long.parseLong(m.getDate()), 1000);
		}
		// Opening order 7 marks its messages read.
		assertEquals(0, MsgDAO.getUnreadMsgNum(app, "7"));

		courierSays(member, 7, "到楼下了", "text", "");
		until(shown(chat, 4), 10);
		assertEquals("到楼下了", ((Msg) messages(chat).getItem(3)).getMsg());
		EditText text = (EditText) chat.findViewById(R.id.formclient_text);
		text.setText("马上下来");
		// ENTER in the text field sends the message.
		text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		Message reply = courierReceives();
		assertEquals("马上下来", reply.getBody());
		// The subject carries the order id, and the content_type property carries the kind of
		// message.
		assertEquals("7", reply.getSubject());
		assertEquals("text", reply.getProperty("content_type"));
		// The resource part is stripped from the sender, which leaves the member's IM id.
		assertEquals(XmppTool.getOpenFireUserId(member), reply.getFrom().replaceAll("/.*", ""));
		// The message counts as sent once progressing turns "false", and its status is then
		// "read".
		until(() -> "false".equals(((Msg) messages(chat).getItem(4)).getProgressing()), 10);
		assertEquals("read", ((Msg) messages(chat).getItem(4)).getStatus());
	}

	@Test
	public void picturesAndVoiceNotesAreUploadedSentAndOpened() throws Exception {
		StandIns.logIn(StandIns.newMember(PWD), PWD);
		String member = PersonalInfoModel.sPerson.getId();
		until(imReady(), 30);
		ChatActivity chat = open(7);
		StandIns.MediaScanner.install();

		// a cancelled shot sends nothing; one whose upload fails is resent by a long press
		chat.findViewById(R.id.chat_more).performClick();
		chat.findViewById(R.id.more_options_camera).performClick();
		Intent shot = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
		// A cancelled shot adds nothing to the chat.
		shadowOf(chat).receiveResult(shot, Activity.RESULT_CANCELED, null);
		assertEquals(0, messages(chat).getCount());
		chat.findViewById(R.id.more_options_camera).performClick();
		shot = shadowOf(chat).getNextStartedActivityForResult().intent;
		// The file is written at the EXTRA_OUTPUT path, as a camera would.
		File photo = picture(new File(((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		String host = Config.IM_HOST;
		// The unreachable host makes the upload fail, so the message is marked "error". finally
		// restores the host for the resend and for later tests.
		Config.IM_HOST = "unreachable.invalid";
		try {
			shadowOf(chat).receiveResult(shot, Activity.RESULT_OK, null);
			until(status(chat, 0, "error"), 10);
		} finally {
			Config.IM_HOST = host;
		}
		View failed = bubble(chat, 0);
		// The failure mark sits in the bubble's parent row.
		assertEquals(View.VISIBLE, ((View) failed.getParent()).findViewById(R.id.send_result).getVisibility());
		failed.performLongClick();
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.resend).performClick();
		Message pic = courierReceives();
		assertEquals("pic", pic.getProperty("content_type"));
		assertEquals("7", pic.getSubject());
		// The body is the upload's URL, and the file downloaded from it must match the photo byte
		// for byte.
		assertArrayEquals(Files.readAllBytes(photo.toPath()), fetch(pic.getBody()));

		File picked = picture(new File(app.getCacheDir(), "picked.jpg"));
		chat.findViewById(R.id.more_options_photo).performClick();
		Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The picked file comes back as the result's data URI.
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		assertArrayEquals(Files.readAllBytes(picked.toPath()), fetch(courierReceives().getBody()));

		// hold to talk for over a second
		chat.findViewById(R.id.chat_toggle).performClick();
		View speak = chat.findViewById(R.id.speak_btn);
		assertEquals(View.VISIBLE, speak.getVisibility());
		touch(speak, MotionEvent.ACTION_DOWN);
		// The button is held for 1100 ms, past one second, so content_length reports at least
		// 1000.
		Thread.sleep(1100);
		touch(speak, MotionEvent.ACTION_UP);
		Message voice = courierReceives();
		assertEquals("audio", voice.getProperty("content_type"));
		assertTrue(Integer.parseInt((String) voice.getProperty("content_length")) >= 1000);
		assertTrue(voice.getBody().endsWith(".3gpp"));
		// fetch throws if the voice note cannot be downloaded.
		fetch(voice.getBody());

		// what the courier sends back: a tapped picture opens on its own, a tapped voice note plays
		courierSays(member, 7, pic.getBody(), "pic", "");
		courierSays(member, 7, voice.getBody(), "audio", "2000");
		// 3 sent plus 2 received make 5 messages, so index 3 is the picture and index 4 is the
		// voice note.
		until(shown(chat, 5), 10);
		bubble(chat, 3).performClick();
		Intent view = shadowOf(chat).getNextStartedActivity();
		assertEquals(PicDetailActivity.class.getName(), view.getComponent().getClassName());
		assertEquals(pic.getBody(), view.getStringExtra("picURL"));
		final ImageView detail = (ImageView) Robolectric.buildActivity(PicDetailActivity.class, view).setup().get()
				.findViewById(R.id.pic);
		until(() -> detail.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) detail.getDrawable()).getBitmap().getWidth() == 40, 10);

		final ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
		// Captures the shadow of the player that the chat creates.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = shadow);
		// Registering a 2000 ms entry for the note's URL lets the shadow player prepare that
		// source.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.getBody()), new ShadowMediaPlayer.MediaInfo(2000, 0));
		bubble(chat, 4).performClick();
		until(() -> player[0] != null && DataSource.toDataSource(voice.getBody()).equals(player[0].getDataSource()), 10);
	}

	@Test
	public void pullingDownLoadsOlderHistory() throws Exception {
		StandIns.logIn(StandIns.newMember(PWD), PWD);
		// Twelve messages, an hour back and one minute apart, alternating IN and OUT.
		long start = System.currentTimeMillis() - 3600000;
		for (int i = 1; i <= 12; i++) {
			MsgDAO.insertMsg(app, new Msg("m" + i, "7", i % 2 == 0 ? "OUT" : "IN", "第" + i + "条",
					String.valueOf(start + i * 60000), "read", "text", "", "false"));
		}
		ChatActivity chat = open(7);
		until(shown(chat, 10), 10);
		// The chat opens on the newest 10, so message 3 comes first.
		assertEquals("第3条", ((Msg) messages(chat).getItem(0)).getMsg());
		pullDown(chat);
		// Pulling down adds messages 1 and 2.
		until(shown(chat, 12), 10);
		assertEquals("第1条", ((Msg) messages(chat).getItem(0)).getMsg());
		pullDown(chat);
		// Nothing older remains, so the no-more toast shows.
		until(() -> "没有更多了".equals(ShadowToast.getTextOfLatestToast()), 10);
	}

	@Test
	public void chatOpenedFirstAfterAnUpdateKeepsItsHistoryAndLogsInOnce() throws Exception {
		StandIns.logIn(StandIns.newMember(PWD), PWD);
		String member = PersonalInfoModel.sPerson.getId();
		until(imReady(), 30);
		// the updated app comes back on the chat screen: no chat session yet, and the member's messages in a version 2 database
		IMManager.reset();
		app.deleteDatabase(member + ".db");
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(member + ".db"), null);
		// The six-column table at version 2 must be upgraded by the chat on opening, with its row
		// kept.
		old.execSQL("create table msg (msgid string primary key , chat_room text, type text, content text, add_time text, status text)");
		old.execSQL("insert into msg values ('m1', '7', 'IN', '到了吗', ?, 'read')", new Object[] { System.currentTimeMillis() });
		old.setVersion(2);
		old.close();
		final int[] presences = { 0 };
		// Counts every Presence the app sends on each new connection. The listener is removed in
		// finally so that later tests are not counted.
		ConnectionCreationListener counter = c -> c.addPacketSendingListener(p -> presences[0]++,
				new PacketTypeFilter(Presence.class));
		Connection.addConnectionCreationListener(counter);
		ChatActivity chat;
		try {
			chat = open(7);
			until(imReady(), 30);
		} finally {
			Connection.removeConnectionCreationListener(counter);
		}
		// Exactly one presence means the chat logged in only once.
		assertEquals(1, presences[0]);
		until(shown(chat, 1), 10);
		assertEquals("到了吗", ((Msg) messages(chat).getItem(0)).getMsg());
	}

	private ChatActivity open(int order) throws Exception {
		MyPrivateOdersModel model = MyPrivateOdersModel
				.getModelFromJson("{\"id\":" + order + ",\"expressId\":" + COURIER + ",\"expressName\":\"张师傅\"}");
		return Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class).putExtra("model", model))
				.setup().get();
	}

	private static XMPPConnection connect() throws XMPPException {
		ConnectionConfiguration conf = new ConnectionConfiguration(Config.IM_HOST, 5222);
		// TLS is required, and the truststore comes from the JVM's javax.net.ssl.trustStore
		// property.
		conf.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
		conf.setTruststorePath(System.getProperty("javax.net.ssl.trustStore"));
		XMPPConnection c = new XMPPConnection(conf);
		c.connect();
		return c;
	}

	private void courierSays(String member, int order, String body, String type, String length) {
		// Addressed to the member's IM id, with the order id as the subject.
		Message m = new Message(XmppTool.getOpenFireUserId(member), Message.Type.chat);
		m.setSubject(String.valueOf(order));
		m.setBody(body);
		m.setProperty("content_type", type);
		// The length is empty for text and pictures and in milliseconds for audio.
		m.setProperty("content_length", length);
		courier.sendPacket(m);
	}

	private Message courierReceives() throws Exception {
		for (int i = 0; i < 300; i++) {
			// Polls without blocking 300 × 50 ms, about 15 seconds, and skips messages without a
			// body. It runs the main looper each time so the app can go on sending.
			Message m = (Message) courierInbox.pollResult();
			if (m != null && m.getBody() != null)
				return m;
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		throw new AssertionError("the courier got no message");
	}

	/** No login thread of IMManager runs. */
	private static Callable<Boolean> imIdle() {
		return () -> {
			// A prefix match also catches the nested and anonymous classes of IMManager.
			for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
				for (StackTraceElement e : stack) {
					if (e.getClassName().startsWith(IMManager.class.getName()))
						return false;
				}
			}
			return true;
		};
	}

	/** Logged in, and the server has seen every stanza sent so far (its presence included). */
	private static Callable<Boolean> imReady() {
		return () -> {
			if (!imIdle().call() || !XmppTool.getConnection().isAuthenticated())
				return false;
			// A roster query serves as a probe that the server must answer.
			IQ ping = new IQ() {
				public String getChildElementXML() {
					return "<query xmlns=\"jabber:iq:roster\"/>";
				}
			};
			// The collector is made before sending, so a fast reply cannot be missed.
			PacketCollector reply = XmppTool.getConnection().createPacketCollector(new PacketIDFilter(ping.getPacketID()));
			XmppTool.getConnection().sendPacket(ping);
			// The server handles one stream in order, so a reply within 5 s means the stanzas sent
			// before it were taken in.
			boolean answered = reply.nextResult(5000) != null;
			// cancel removes the collector from the connection.
			reply.cancel();
			return answered;
		};
	}

	private static void until(Callable<Boolean> condition, int seconds) throws Exception {
		// Checks the condition, fails once the deadline passes, and otherwise sleeps 50 ms and
		// runs the main looper so posted work can finish.
		for (long end = System.currentTimeMillis() + seconds * 1000L; !condition.call();) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
	}

	private static ChatListAdapter messages(ChatActivity chat) {
		// The pull-to-refresh list wraps the chat adapter in a HeaderViewListAdapter.
		HeaderViewListAdapter a = (HeaderViewListAdapter) list(chat).getAdapter();
		return (ChatListAdapter) a.getWrappedAdapter();
	}

	private static ListView list(ChatActivity chat) {
		return ((ChatListView) chat.findViewById(R.id.formclient_listview)).getRefreshableView();
	}

	private static Callable<Boolean> shown(final ChatActivity chat, final int count) {
		return () -> messages(chat).getCount() == count;
	}

	private static Callable<Boolean> status(final ChatActivity chat, final int i, final String status) {
		return () -> messages(chat).getCount() > i && status.equals(((Msg) messages(chat).getItem(i)).getStatus());
	}

	/** The bubble of message i as the list shows it. */
	private static View bubble(ChatActivity chat, int i) {
		Object m = messages(chat).getItem(i);
		ListView l = list(chat);
		// Idling lets the rows lay out before they are searched.
		MainActivityTest.idle(100);
		for (int c = 0; c < l.getChildCount(); c++) {
			View container = l.getChildAt(c).findViewById(R.id.msg_container);
			// Each container's tag is its Msg, matched by identity.
			if (container != null && container.getTag() == m)
				return container;
		}
		throw new AssertionError("message " + i + " is not shown");
	}

	private static void touch(View v, int action) {
		long now = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
	}

	/** Scrolls to the top and drags the list down. */
	private static void pullDown(ChatActivity chat) {
		// The list starts at the top, so the drag pulls for older history.
		list(chat).setSelection(0);
		MainActivityTest.idle(100);
		View v = chat.findViewById(R.id.formclient_listview);
		long t = SystemClock.uptimeMillis();
		// The moves from 10 to 30 to 36 start the drag, the jump to 700 pulls far down and the up
		// releases it, with the events 20 ms apart.
		int[] ys = { 10, 30, 36, 700, 700 };
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
				MotionEvent.ACTION_UP };
		for (int i = 0; i < ys.length; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, actions[i], 100, ys[i], 0));
	}

	private static File picture(File f) throws Exception {
		f.getParentFile().mkdirs();
		// A blank 40 × 30 RGB JPEG, whose width of 40 is checked later.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", f);
		return f;
	}

	private static byte[] fetch(String url) throws Exception {
		InputStream in = new URL(url).openStream();
		byte[] b = in.readAllBytes();
		in.close();
		return b;
	}
}
