/*
 * Tests the personal-tailor list, praise, sending a new entry with a cropped picture, and the
 * sharing panel. Each fragment is hosted by StandIns.host in a FragmentActivity. row maps an entry
 * id to its index in the loaded models and inflates the adapter view at that index plus the header
 * rows. Reloading a new host reads the list from the server again, which is how the tests see
 * whether a praise or a new entry was stored. The send test goes through form validation, the date
 * dialog, a failed send, and the camera-then-crop flow before the successful upload.
 */
package com.sollavo.crazyad.activity;

import static com.sollavo.crazyad.StandIns.await;
import static com.sollavo.crazyad.StandIns.items;
import static com.sollavo.crazyad.StandIns.text;
import static com.sollavo.crazyad.StandIns.toast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.baidu.cloudsdk.social.share.SocialShare;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sollavo.crazyad.R;
import com.sollavo.crazyad.StandIns;
import com.sollavo.crazyad.Util;
import com.sollavo.crazyad.fragment.PrivateCustomizedFragment;
import com.sollavo.crazyad.fragment.SharingFragment;
import com.sollavo.crazyad.model.PersonalTailorModel;

/** J31 personal tailor (list, praise, send) and J32 the sharing panel, each fragment hosted in a plain FragmentActivity. */
@RunWith(RobolectricTestRunner.class)
public class PersonalTailorTest {
	/**
	 * The password given to every new member these tests create.
	 */
	private static final String PWD = "pass01";

	private static PullToRefreshListView tailorList(FragmentActivity host) {
		return (PullToRefreshListView) host.findViewById(R.id.private_customized_list);
	}

	/** The row the list shows for the entry with this id. */
	private static View row(PullToRefreshListView list, String id) {
		ListView inner = list.getRefreshableView();
		List<PersonalTailorModel> rows = items(list, PersonalTailorModel.class);
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i).getId().equals(id))
				return inner.getAdapter().getView(inner.getHeaderViewsCount() + i, null, inner);
		}
		// The id is not among the loaded entries, which fails the test.
		throw new AssertionError("no entry " + id);
	}

	@Test
	public void listShowsEntriesAndPraiseCountsOncePerMember() throws Exception {
		ProfileTest.logIn(StandIns.newMember(PWD), PWD);
		PullToRefreshListView list = tailorList(StandIns.host(new PrivateCustomizedFragment()));
		// Waits until the list has loaded both of the existing entries.
		await(() -> items(list, PersonalTailorModel.class).size() >= 2);
		View row = row(list, "1");
		assertEquals("需求：找人周末帮忙搬家，两室一厅", text(row, R.id.details));
		assertEquals("价格：300元", text(row, R.id.price));
		assertEquals("联系方式：13800000001", text(row, R.id.contact));
		assertEquals("有效期：2027-01-01", text(row, R.id.effective_time));
		assertEquals("(2)", text(row, R.id.good_num));

		// The first praise succeeds. Tapping the count afterwards only reports that this member
		// has already rated the entry.
		row.findViewById(R.id.good).performClick();
		await(toast("评价成功"));
		row.findViewById(R.id.good_num).performClick();
		assertEquals("已评价", ShadowToast.getTextOfLatestToast());

		// A newly hosted fragment reloads from the server, where the count has gone from 2 to 3,
		// showing the praise was counted once.
		PullToRefreshListView again = tailorList(StandIns.host(new PrivateCustomizedFragment()));
		await(() -> items(again, PersonalTailorModel.class).size() >= 2);
		assertEquals("(3)", text(row(again, "1"), R.id.good_num));
	}

	@Test
	public void sentEntryWithItsCroppedPictureHeadsTheList() throws Exception {
		// Mounted external storage and the installed media scanner let the camera and crop output
		// files be written and scanned.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		StandIns.MediaScanner.install();
		String phone = StandIns.newMember(PWD);
		ProfileTest.logIn(phone, PWD);
		FragmentActivity host = StandIns.host(new PrivateCustomizedFragment());
		host.findViewById(R.id.right_btn).performClick();
		Intent next = shadowOf(host).getNextStartedActivity();
		assertEquals(SendPrivateCustomizedActivity.class.getName(), next.getComponent().getClassName());
		SendPrivateCustomizedActivity send = Robolectric.buildActivity(SendPrivateCustomizedActivity.class, next)
				.setup().get();
		((EditText) send.findViewById(R.id.content)).setText("想找人做一个生日蛋糕");
		((EditText) send.findViewById(R.id.price)).setText("200");
		// With no date or contact filled in, the click is refused at once and nothing is sent.
		send.findViewById(R.id.send).performClick();
		assertEquals("请填写完整的信息", ShadowToast.getTextOfLatestToast());

		send.findViewById(R.id.date).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months are zero-based, so month 5 appears as the sixth month in the listed
		// effective time.
		date.updateDate(2027, 5, 1);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		MainActivityTest.idle(10);
		((EditText) send.findViewById(R.id.contact_info)).setText(phone);
		send.findViewById(R.id.send).performClick();
		// Every field is filled in but there is no picture yet, and this send ends in the
		// upload-failed toast.
		await(toast("上传失败，请稍后再试"));

		send.findViewById(R.id.pic_container).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.camera).performClick();
		Intent camera = shadowOf(send).getNextStartedActivity();
		// The camera result is faked by writing a 900 by 600 picture to the output URI the app
		// asked for.
		ProfileTest.writePicture((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), 900, 600);
		shadowOf(send).receiveResult(camera, Activity.RESULT_OK, null);
		// The crop request asks for a 3 to 2 aspect ratio and an output 600 pixels wide.
		Intent crop = shadowOf(send).getNextStartedActivity();
		assertEquals(3, crop.getIntExtra("aspectX", 0));
		assertEquals(2, crop.getIntExtra("aspectY", 0));
		assertEquals(600, crop.getIntExtra("outputX", 0));
		// The bytes written to the crop output are kept so they can be compared with what the
		// server later serves.
		byte[] cropped = ProfileTest.writePicture((Uri) crop.getParcelableExtra("output"), 600, 400);
		shadowOf(send).receiveResult(crop, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888)));
		// After a successful crop the picture view is shown.
		assertTrue(send.findViewById(R.id.pic).isShown());

		send.findViewById(R.id.send).performClick();
		// The screen finishes only after a successful upload, and the approval-pending toast
		// follows.
		await(send::isFinishing);
		assertEquals("申请成功，通过审核后您申请的私人定制会自动发布", ShadowToast.getTextOfLatestToast());

		PullToRefreshListView list = tailorList(StandIns.host(new PrivateCustomizedFragment()));
		await(() -> items(list, PersonalTailorModel.class).size() >= 3);
		// Entries come newest first, so the one just sent is at index 0.
		PersonalTailorModel sent = items(list, PersonalTailorModel.class).get(0);
		View row = row(list, sent.getId());
		assertEquals("需求：想找人做一个生日蛋糕", text(row, R.id.details));
		assertEquals("价格：200元", text(row, R.id.price));
		assertEquals("联系方式：" + phone, text(row, R.id.contact));
		assertEquals("有效期：2027-06-01", text(row, R.id.effective_time));
		InputStream served = new URL(Util.getFullPathUrl(sent.getPicUrl())).openStream();
		// The served picture matches the crop output file byte for byte, not the camera original
		// or the bitmap returned in the crop result.
		assertArrayEquals(cropped, served.readAllBytes());
		served.close();
	}

	@Test
	public void sharingPanelOpensWithTheAppsNameAndSite() {
		// The static last share content is cleared, so the assertions below see only what this
		// panel set.
		SocialShare.sLastShareContent = null;
		SharingFragment sharing = new SharingFragment();
		FragmentActivity host = StandIns.host(sharing);
		assertEquals(host.getString(R.string.app_name), SocialShare.sLastShareContent.getContent());
		assertEquals(host.getString(R.string.official_site), SocialShare.sLastShareContent.getLinkUrl());
		// The panel's view is also shown on screen once the fragment is hosted.
		assertTrue(sharing.getView().isShown());
	}
}
