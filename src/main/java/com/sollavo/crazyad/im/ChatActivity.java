/*
 * Runs a chat screen for one order, where typed text, voice clips recorded while the speak button
 * is held, and photos taken or picked are added to a ChatListView and sent as Smack XMPP messages
 * through IMManager. Files go in two steps: startSendFileMsg shows a row with the local path and
 * uploads the file, then uploadFilHandler takes the server path and sendFileMsg sends a copy
 * pointing at it. Send results and incoming messages reach the list only through handler. Each row
 * is addressed by the index addNewMessage returns, and rows marked error can be long-pressed to
 * resend.
 */
package com.sollavo.crazyad.im;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.sollavo.crazyad.BaseHandler;
import com.sollavo.crazyad.Config;
import com.sollavo.crazyad.R;
import com.sollavo.crazyad.Util;
import com.sollavo.crazyad.activity.BaseActivity;
import com.sollavo.crazyad.cache.ImageFetcher;
import com.sollavo.crazyad.im.model.Msg;
import com.sollavo.crazyad.im.util.AudioUtils;
import com.sollavo.crazyad.im.util.ChoosePicUtil;
import com.sollavo.crazyad.im.util.MsgUtils;
import com.sollavo.crazyad.im.util.TimeUtils;
import com.sollavo.crazyad.im.util.XmppTool;
import com.sollavo.crazyad.im.widget.ChatListAdapter;
import com.sollavo.crazyad.im.widget.ChatListView;
import com.sollavo.crazyad.model.MyPrivateOdersModel;
import com.sollavo.crazyad.model.PersonalInfoModel;
import com.sollavo.crazyad.utils.DisplayUtil;
import com.sollavo.crazyad.utils.UploadUtil;
import com.sollavo.crazyad.utils.Utils;
import com.sollavo.crazyad.widget.HeaderBar;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ChatActivity extends BaseActivity implements IMManager.OnMessageReceivedListener {

	private ChatListView mChatListView;
	private LinearLayout mMoreOptionsLayout, mRecordTips;
	private EditText msgText;
	private Button speakBtn;
	private TextView mRecordTipsText;
	private MyPrivateOdersModel orderModel;
	
	private ImageFetcher mImageFetcher;
	private AudioUtils mAudioUtils;
	private PopupWindow popWindowMenu;
	/**
	 * Records whether the previous touch event was above the button, so ACTION_MOVE changes the
	 * tip only when the finger crosses the edge.
	 */
	private boolean isLastSnapUpBtn = false;
	/**
	 * Set before the camera launches so onActivityResult knows where the photo was written;
	 * replaced by the resolved path when a picture is picked.
	 */
	private String sendFilePath;
	
	View.OnTouchListener touchSpeakBtnListener = new View.OnTouchListener() {
		public boolean onTouch(View view, MotionEvent event) {
			int action = event.getAction();
			boolean isSnapUp = isSnapUp(view, event);
			
			switch(action) {
			case MotionEvent.ACTION_UP:
				speakBtn.setText("按住 说话");
				speakBtn.setBackgroundResource(R.drawable.commo_input_bg);
				mRecordTips.setVisibility(View.GONE);
				
				// Recording is always stopped on release, but the clip is sent only if the finger
				// was not above the button; on success reason carries the file path, on failure
				// the message to show.
				AudioUtils.RecordResult rret = mAudioUtils.stopAndGetRecord();
				if (!isSnapUp) {
					if (rret.ret) {
						// 1 = audio
						startSendFileMsg(rret.reason, 1, String.valueOf(rret.duration));
					} else {
						Toast.makeText(ChatActivity.this, rret.reason, Toast.LENGTH_SHORT).show();
					}
				}
				break;
			case MotionEvent.ACTION_DOWN:
				mRecordTipsText.setText("手指上滑，取消发送");
				speakBtn.setText("松开 结束");
				speakBtn.setBackgroundResource(R.drawable.commo_input_pressed_bg);
				mRecordTipsText.setBackgroundResource(R.color.transparent);
				mRecordTips.setVisibility(View.VISIBLE);
				mAudioUtils.startRecord();
				break;
			case MotionEvent.ACTION_MOVE:
				if (isLastSnapUpBtn != isSnapUp) {
					if (mRecordTips.getVisibility() == View.VISIBLE) {
						// The previous event was above the button, so the finger has just moved
						// back down and the slide-up tip is restored.
						if (isLastSnapUpBtn) {
							speakBtn.setPressed(true);
							mRecordTipsText.setText("手指上滑，取消发送");
							mRecordTipsText.setBackgroundResource(R.color.transparent);
						} else {
							mRecordTipsText.setText("手指松开，取消发送");
							mRecordTipsText.setBackgroundResource(R.drawable.record_tips_text_bg);
						}
					}
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				speakBtn.setText("按住 说话");
				speakBtn.setBackgroundResource(R.drawable.commo_input_bg);
				mRecordTips.setVisibility(View.GONE);
				// A cancelled gesture stops recording and sends nothing.
				mAudioUtils.tryStopRecord();
				break;
			}
			isLastSnapUpBtn = isSnapUp;
			// Returning false leaves the event unconsumed, so the button's own press handling
			// still runs.
			return false;
		}
	};
	
	private Handler uploadFilHandler = new BaseHandler<ChatActivity>(this) {
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case 2: // 上传成功
				UploadUtil.UploadResult ur = (UploadUtil.UploadResult) msg.obj;
				// A valid reply starts with a line break and a slash; the line breaks are stripped
				// and the rest is appended to the IM host URL.
				if (checkUploadResult(ur.retStr)) {
					String filePath = "http://" + Config.IM_HOST + ":8080" + ur.retStr.replace("\r\n", "");
					// An arg1 of 4 is sent as audio; any other value is sent as a picture.
					if (4 == msg.arg1) {
						sendFileMsg(filePath, "audio", (MsgContainer) ur.obj);
					} else {
						sendFileMsg(filePath, "pic", (MsgContainer) ur.obj);
					}
				} else {
					// A bad reply stops the row's progress and marks it error, which makes it
					// eligible for the resend menu.
					mChatListView.updateMessageProgressing(((MsgContainer) ur.obj).msgIndex, "false");
					mChatListView.updateMessageStatus(((MsgContainer) ur.obj).msgIndex, "error");
				}
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	IMManager.OnMessageSentListener onMessageSentListener = new IMManager.OnMessageSentListener() {
		@Override
		public void onMessageSent(boolean ret, int msgIndex, org.jivesoftware.smack.packet.Message msg) {
			Log.e("!!!!!!", "onMessageSent, ret=" + ret);
			
			// Built on handler so the list update runs on the activity's thread; msgIndex
			// identifies the row to update.
			android.os.Message message = handler.obtainMessage();
			message.what = 2; // 发送消息成功失败的返回
			message.obj = msgIndex;
			
			if (ret) {
				message.arg1 = 2; // 发送消息成功
			} else {
				message.arg1 = 1; // 发送消息失败
			}
			message.sendToTarget();
		}
	};
	
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch(msg.what) {
			case 1: // 收到新消息
				mChatListView.addNewMessage((Msg) msg.obj);
				break;
			case 2:	// 消息发送后更新这条消息的状态
				// Progress is cleared for both outcomes; only arg1 of 1 also marks the row as
				// error.
				mChatListView.updateMessageProgressing((Integer) msg.obj, "false");
				if (msg.arg1 == 1) { // 消息发送失败
					mChatListView.updateMessageStatus((Integer) msg.obj, "error");
				}
				break;
			}
		}
	};
	
	private boolean checkUploadResult(String value) {
		return value.startsWith("\r\n/");
	}
	
	// 设置ListView中图片的加载
	private void initImageFetcher() {
		mImageFetcher = ImageFetcher.getInstance();
		mImageFetcher.setLoadingImage(R.drawable.image_default);
		// Images are sized to the screen width.
		mImageFetcher.setDefaultImageSize(Utils.getScreenWidth(this), -1);
	}
	
	private void initMoreOptions() {
		mMoreOptionsLayout = (LinearLayout) findViewById(R.id.more_options);;
		findViewById(R.id.chat_more).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openMoreOptions();
				Util.hideInputState(ChatActivity.this, v.getApplicationWindowToken());
			}
		});
		
		findViewById(R.id.more_options_camera).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The file name comes from the current time so each capture gets a new file.
				sendFilePath = "/sdcard/sollavo/crazyad/send_files/" + TimeUtils.getCurTimeString() + ".jpg";
				ChoosePicUtil.takePicture(ChatActivity.this, new File(sendFilePath));
			}
		});
		
		findViewById(R.id.more_options_photo).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ChoosePicUtil.choosePicture(ChatActivity.this);
			}
		});
	}
	
	private void initView() {
		mChatListView = (ChatListView) findViewById(R.id.formclient_listview);
		// Needs orderModel and mImageFetcher already set, which onCreate ensures by reading the
		// intent and calling initImageFetcher first.
		mChatListView.init(String.valueOf(orderModel.getId()), mImageFetcher, mAudioUtils);
		mChatListView.setOnMsgLongClickedListener(new ChatListAdapter.OnMsgLongClickedListener() {
			public void OnMsgLongClicked(View v, Msg msg) {
				// Only failed messages offer the resend menu.
				if ("error".equals(msg.getStatus())) {
					showMsgPopMenu(v, msg);
				}
			}
		});
		
		speakBtn = (Button) findViewById(R.id.speak_btn);
		speakBtn.setOnTouchListener(touchSpeakBtnListener);
		mRecordTips = (LinearLayout) findViewById(R.id.record_tips);
		mRecordTipsText = (TextView) findViewById(R.id.record_tips_text);
		
		msgText = (EditText) findViewById(R.id.formclient_text);
		msgText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mChatListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
			}
		});
		msgText.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter sends non-empty text and clears the field; returning false lets the key
				// event continue to the field.
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					String msg = msgText.getText().toString();
					if (msg.length() > 0) {
						sendTextMsg(msg);
						msgText.setText("");
					}
					return false;
				}
				return false;
			}
		});
		
		ToggleButton toggle = (ToggleButton) findViewById(R.id.chat_toggle);
		toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checked switches to keyboard input, unchecked to hold-to-talk, moving focus and
				// the soft keyboard with it.
				if (isChecked) {
					msgText.setVisibility(View.VISIBLE);
					speakBtn.setVisibility(View.GONE);
					msgText.requestFocus();
					Util.showInputState(ChatActivity.this, msgText.getApplicationWindowToken());
				} else {
					msgText.setVisibility(View.GONE);
					msgText.clearFocus();
					speakBtn.setVisibility(View.VISIBLE);
					Util.hideInputState(ChatActivity.this, buttonView.getApplicationWindowToken());
				}
			}
		});
		
		HeaderBar bar = (HeaderBar) findViewById(R.id.header_bar);
		bar.setLeftButtonOnClickedListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		}, -1);
		
		// Init More Options
		initMoreOptions();
		
		String name = orderModel.getExpressName();
		// A blank courier name falls back to a default label in the title.
		bar.setTitle("和 " + (Utils.isBlankString(name) ? "快递哥" : name) + " 聊天");
	}
	
	private boolean isLocalPath(String path) {
		// Files not yet uploaded still carry this local prefix; resendMsg uses it to decide
		// whether to upload again.
		return path.startsWith("/sdcard/sollavo/crazyad");
	}
	
	private boolean isSnapUp(View view, MotionEvent event) {
		// A touch above the top of the button counts as the slide-up cancel gesture.
		return event.getY() < view.getY();
	}
	
	public boolean offlineMessageReceived(Msg msg) {
		Log.e("!!!!!", "ChatActivity receive offline msg");
		// Only messages whose chatroom equals this order's id are shown; they are marked read and
		// the method reports whether it took the message.
		if (orderModel != null && String.valueOf(orderModel.getId()).equals(msg.getChatroom())) {
			android.os.Message message = handler.obtainMessage();
			message.what = 1;
			msg.setStatus("read");
			message.obj = msg;
			message.sendToTarget();
			return true;
		}
		return false;
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// 4 = 拍照, 8 = 选择图片; 0 = pic
		if (requestCode == 4 && resultCode == RESULT_OK) {
			startSendFileMsg(sendFilePath, 0, "");
		} else if (requestCode == 8 && data != null) {
			sendFilePath = ChoosePicUtil.getRealFilePath(this, data.getData());
			startSendFileMsg(sendFilePath, 0, "");
		}
	}
	
	private void openMoreOptions() {
		if (mMoreOptionsLayout.getVisibility() == View.VISIBLE) {
			mMoreOptionsLayout.setVisibility(View.GONE);
		} else {
			mMoreOptionsLayout.setVisibility(View.VISIBLE);
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAudioUtils = new AudioUtils();
		setContentView(R.layout.chat_activity);
		
		orderModel = getIntent().getParcelableExtra("model");
		// Paired with the unregister in onDestroy, so a closed screen receives no message
		// callbacks.
		IMManager.getInstance(this).registerMessageListener(this);

		initImageFetcher();
		initView();
	}
	
	protected void onDestroy() {
		super.onDestroy();
		IMManager.getInstance(this).unregisterMessageListener(this);
		mImageFetcher.closeCache();
		mAudioUtils.destory();
	}
	
	public void onPause() {
		super.onPause();
		// On pause, pending image tasks exit early and the cache is flushed; onResume turns early
		// exit off again.
		mImageFetcher.setPauseWork(false);
		mImageFetcher.setExitTasksEarly(true);
		mImageFetcher.flushCache();
	}
	
	protected void onResume() {
		super.onResume();
		mImageFetcher.setExitTasksEarly(false);
	}
	
	public boolean onlineMessageReceived(Msg msg) {
		Log.e("!!!!!", "ChatActivity receive online msg");
		if (orderModel != null && String.valueOf(orderModel.getId()).equals(msg.getChatroom())) {
			android.os.Message message = handler.obtainMessage();
			message.what = 1;
			msg.setStatus("read");
			message.obj = msg;
			message.sendToTarget();
			return true;
		}
		return false;
	}
	
	private void resendMsg(Msg msg) {
		// The resent copy gets a fresh id and time so it appears as a new row, and the failed row
		// is removed.
		Msg newMsg = new Msg(MsgUtils.genMsgId(), String.valueOf(orderModel.getId()),
				"OUT", msg.getMsg(), TimeUtils.getCurTimeString(), "read",
				msg.getContentType(), msg.getContentLength(), "true");
		mChatListView.removeMsg(msg);
		// A non-text message still holding a local path never finished uploading, so it is
		// uploaded again; text or an already uploaded URL is sent directly.
		if (!"text".equals(newMsg.getContentType()) && isLocalPath(newMsg.getMsg())) {
			if ("audio".equals(msg.getContentType())) {
				startSendFileMsg(newMsg.getMsg(), 1, newMsg.getContentLength());
			} else if ("pic".equals(newMsg.getContentType())) {
				startSendFileMsg(newMsg.getMsg(), 0, newMsg.getContentLength());
			}
		} else {
			sendMsg(mChatListView.addNewMessage(newMsg), newMsg);
		}
	}
	
	private void sendFileMsg(String filePath, String type, MsgContainer ms) {
		// The copy gets the remote URL and type, while status updates still target the original
		// row at ms.msgIndex.
		Msg msg = new Msg(ms.msg);
		msg.setMsg(filePath);
		msg.setContentType(type);
		sendMsg(ms.msgIndex, msg);
	}
	
	private void sendMsg(int msgIndex, Msg msg) {
		// The receiver is the order's courier and the sender the logged-in user; the subject
		// carries the order id as the chat room.
		String destUserId = XmppTool.getOpenFireUserId(String.valueOf(orderModel.getExpressId()));
		String myUserID = XmppTool.getOpenFireUserId(PersonalInfoModel.sPerson.getId());
		
		org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message();
		message.setBody(msg.getMsg());
		message.setSubject(String.valueOf(orderModel.getId()));
		message.setFrom(myUserID);
		message.setTo(destUserId);
		message.setType(org.jivesoftware.smack.packet.Message.Type.headline);
		message.setProperty("content_type", msg.getContentType());
		message.setProperty("content_length", msg.getContentLength());
		// The outcome returns through onMessageSentListener with the same msgIndex.
		IMManager.getInstance(this).sendMessage(msgIndex, message, onMessageSentListener);
	}
	
	private void sendTextMsg(String msg) {
		Msg newMsg = new Msg(MsgUtils.genMsgId(), String.valueOf(orderModel.getId()),
				"OUT", msg, TimeUtils.getCurTimeString(), "read",
				"text", "", "true");
		sendMsg(mChatListView.addNewMessage(newMsg), newMsg);
	}
	
	private void showMsgPopMenu(View v, final Msg msg) {
		View popView = LayoutInflater.from(this).inflate(R.layout.msg_pop_menu, null, false);
		
		int popHeight = DisplayUtil.dip2px(this, 40);
		popWindowMenu = new PopupWindow(popView, ViewGroup.LayoutParams.WRAP_CONTENT, popHeight, true);
		ColorDrawable cd = new ColorDrawable(Color.TRANSPARENT);
		popWindowMenu.setBackgroundDrawable(cd);
		
		popView.findViewById(R.id.resend).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				popWindowMenu.dismiss();
				resendMsg(msg);
			}
		});
		
		// The offset lifts the popup above the row: with 40dp as 80px and a 120px row, the y
		// offset is -200, so the popup's bottom meets the row's top.
		popWindowMenu.showAsDropDown(v, 0, -popHeight - v.getHeight());
	}
	
	private void startSendFileMsg(String filepath, int type, String content_length) {
		String content_type = "";
		// 1 means audio, any other value a picture; the same int is passed on to uploadFile.
		if (1 == type) {
			content_type = "audio";
		} else {
			content_type = "pic";
		}
		
		Msg msg = new Msg(MsgUtils.genMsgId(), String.valueOf(orderModel.getId()),
				"OUT", filepath, TimeUtils.getCurTimeString(), "read",
				content_type, content_length, "true");
		// The row appears at once with the local path, and its index travels with the upload so
		// the handler can update the same row.
		int msgIndex = mChatListView.addNewMessage(msg);
		
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("method", "upload");
		UploadUtil.getInstance(uploadFilHandler).uploadFile(filepath, type, "file",
				"http://" + Config.IM_HOST + ":8080/upload.do", paramMap, new MsgContainer(msgIndex, msg));
	}
	
	/**
	 * Carries a row index and its message through the upload and back to uploadFilHandler.
	 */
	public class MsgContainer {
		public int msgIndex;
		public Msg msg;
		
		public MsgContainer(int msgIndex, Msg msg) {
			this.msgIndex = msgIndex;
			this.msg = msg;
		}
	}
}
