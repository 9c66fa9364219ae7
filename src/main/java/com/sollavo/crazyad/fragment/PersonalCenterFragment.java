/*
 * Shows the signed-in user's personal centre (avatar, name, grade, points, balance) and routes its
 * menu taps to other screens, with a login gate on most of them. onResume and onUpdated draw the
 * screen from the shared PersonalInfoModel.sPerson, while onEnter asks UpdatePersonalInfoHelper
 * for fresh data, which comes back through onUpdated or onFailed. Network work (update check,
 * invitation code, avatar upload) runs off the main thread and returns through BaseHandler
 * instances that update dialogs and views. A picked avatar goes from ChoosePicUtil to UploadUtil,
 * and on success is masked into the avatar shape and written to IconCache.
 */
package com.sollavo.crazyad.fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.cloudsdk.BaiduException;
import com.baidu.cloudsdk.IBaiduListener;
import com.baidu.cloudsdk.social.share.ShareContent;
import com.cy.zxing.ScanQRActivity;
import com.sollavo.crazyad.BaseHandler;
import com.sollavo.crazyad.IconCache;
import com.sollavo.crazyad.R;
import com.sollavo.crazyad.Util;
import com.sollavo.crazyad.activity.ChangePwdActivity;
import com.sollavo.crazyad.activity.LoginActivity;
import com.sollavo.crazyad.activity.MoreActivity;
import com.sollavo.crazyad.activity.MyLotteryActivity;
import com.sollavo.crazyad.activity.MyPrivateOrdersActivity;
import com.sollavo.crazyad.activity.PersonalInfoModificationActivity;
import com.sollavo.crazyad.activity.PointsExchangeActivity;
import com.sollavo.crazyad.activity.RechargeActivity;
import com.sollavo.crazyad.activity.TransferHistoryActivity;
import com.sollavo.crazyad.cache.ImageWorker;
import com.sollavo.crazyad.im.IMManager;
import com.sollavo.crazyad.listener.LoginListener;
import com.sollavo.crazyad.model.InvitationCodeModel;
import com.sollavo.crazyad.model.PersonalInfoModel;
import com.sollavo.crazyad.model.UpdatePersonalInfoHelper;
import com.sollavo.crazyad.model.VersionUpdate;
import com.sollavo.crazyad.utils.BaiduSocialUtil;
import com.sollavo.crazyad.utils.ChoosePicUtil;
import com.sollavo.crazyad.utils.DialogFactory;
import com.sollavo.crazyad.utils.HttpClientUtils;
import com.sollavo.crazyad.utils.MyAutoUpdate;
import com.sollavo.crazyad.utils.SharePreferenceUtil;
import com.sollavo.crazyad.utils.UmengUtils;
import com.sollavo.crazyad.utils.UploadUtil;
import com.sollavo.crazyad.utils.Utils;
import com.sollavo.crazyad.widget.HeaderBar;
import com.sollavo.crazyad.widget.MemberGradeView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonalCenterFragment extends BaseFragment implements
		UpdatePersonalInfoHelper.UpdatePersonalInfoListener {
	/**
	 * Static, so the update check in onCreateView runs only once while the class stays loaded,
	 * even when the fragment's view is recreated.
	 */
	private static boolean sAlreadyCheckedUpdate = false;
    private ImageView mAvatar;
	private HeaderBar mHeaderBar;
	private TextView mUserName, mAccountBalance, mExp, mPoints;
	private ProgressBar mLevelProgress;
	private MemberGradeView mGrade;
	private TextView mInvite, mUserDataModification, mUserPasswordModification;
	private TextView mTransHistory, mUserBillboard, mMyExpressOrders, mMyLottery;
	private Button loginButton;
	private View mShareContent;
	private MyAutoUpdate autoUpdate;
	private ProgressDialog progressDialog;
	private SharePreferenceUtil sp;
	/**
	 * Pixel size from R.dimen.avatar_size, set in onCreateView; rebuildBitmap uses it as both
	 * width and height, so it must be set before any avatar is drawn.
	 */
	private int mAvatarSize;
	private int userVerCode;
	private LoginListener mLoginListener;
	private InvitationCodeModel mInvitationModel = null;
	private TextView mPointsExchange;
	private ChoosePicUtil<PersonalCenterFragment> mChoosePicUtil;

	/**
	 * Main-thread handler passed to UploadUtil in submitAvatar: case 0 sets the dialog maximum,
	 * case 1 shows progress, and case 2 ends the upload, with arg1 == 1 meaning success.
	 */
	private Handler handler = new BaseHandler<PersonalCenterFragment>(this) {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				progressDialog.setMax(msg.arg1);
				break;
			case 1:
				updateProgress(msg.arg1);
				break;
			case 2:
				if (progressDialog != null) {
					progressDialog.cancel();
					progressDialog.dismiss();
				}
				if (1 == msg.arg1) {
					// On success the picked file and the cached avatar images are dropped before
					// tempAvatar is shown, so later loads cannot bring back the old picture.
					mChoosePicUtil.deleteResultImageFile();
					//删除头像缓存数据
					mImageFetcher.flushCache();
					updateImageView(mAvatar, tempAvatar);
				} else {
					DialogFactory.showToast(activity, "上传头像失败，请稍后再试", Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Receives the update-check reply from checkForUpdate's thread; the body travels in the
	 * message data under "reqResult" and is only parsed when it isn't blank.
	 */
	Handler updateHandler = new BaseHandler<PersonalCenterFragment>(this) {
		public void handleMessage(Message msg) {
			reqResult = msg.getData().getString("reqResult");
			if (Utils.isNotBlankString(reqResult)) {
				parseCheckUpdateResponse();
			}
		}
	};

	/**
	 * The version code is read on the calling thread; only the POST request runs on the new
	 * thread, and its reply goes to updateHandler.
	 */
	private void checkForUpdate() {
		autoUpdate = new MyAutoUpdate(getActivity());
		autoUpdate.getCurrentVersion();
		userVerCode = autoUpdate.versionCode;
		new Thread(new Runnable() {
			@Override
			public void run() {
				params = new ArrayList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("userVer", String
						.valueOf(userVerCode)));
				params.add(new BasicNameValuePair("osType", "1"));
				reqResult = HttpClientUtils.sendPostRequest(
						"https://app.vendor.example/app/AppUpdate.do", params);
				sendHandlerMessage(updateHandler, reqResult);
			}
		}).start();
	}

    /**
     * Builds the invitation text from the code plus a fixed download link; the title comes from
     * the app name resource.
     */
    private ShareContent genInviteContent(String inviteCode) {
        Resources res = context.getResources();
        return new ShareContent(res.getString(R.string.app_name),
                "邀请码：" + inviteCode + "，使用小明快递免费发快递，点击以下连接获取Android客户端：",
                "http://www.vendor.example/upload/CrazyAD.apk");
    }
    
	private ShareContent genShareContent() {
		Resources res = context.getResources();
		ShareContent shareContent = new ShareContent(res.getString(R.string.app_name), 
				res.getString(R.string.default_share_content), 
				getResources().getString(R.string.official_site));
		// The image is a bitmap of the mShareContent view at scale 1.0, so that view must already
		// be laid out when sharing starts.
		shareContent.setImageData(Utils.getViewBitmap(mShareContent, 1.0f));
		return shareContent;
	}
	private void initListMenu() {
	}

	/**
	 * Binds views from mView, which onCreateView must inflate first; every clickable view shares
	 * the one listener, which tells them apart by id.
	 */
	private void initView() {
        mHeaderBar = (HeaderBar) mView.findViewById(R.id.header_bar);
        mHeaderBar.setLeftButtonOnClickedListener(listener, R.drawable.top_share_button);
        mHeaderBar.setRightButtonOnClickedListener(listener, R.drawable.ic_qr_scaner);

        mAvatar = (ImageView) mView.findViewById(R.id.avatar);
		mUserName = (TextView) mView.findViewById(R.id.user_name);

        mShareContent = findViewById(R.id.share_content);
        
		mAccountBalance = (TextView) mView.findViewById(R.id.account_balance);
		
		mPoints = (TextView) findViewById(R.id.points);

		mLevelProgress = (ProgressBar) mView.findViewById(R.id.level_progress);
		mGrade = (MemberGradeView) mView.findViewById(R.id.member_grade);
		mExp = (TextView) mView.findViewById(R.id.exp);
		mInvite = (TextView) mView.findViewById(R.id.invite);
		loginButton = (Button) mView.findViewById(R.id.login);
        mPoints = (TextView) mView.findViewById(R.id.points);
		mUserDataModification = (TextView) mView
				.findViewById(R.id.personal_info);
		mUserPasswordModification = (TextView) mView.findViewById(R.id.pwd_modification);
		mTransHistory = (TextView) mView.findViewById(R.id.trans_history);
		mUserBillboard = (TextView) mView.findViewById(R.id.billiboard);
		mMyExpressOrders = (TextView) mView.findViewById(R.id.my_express_orders);
        mMyLottery = (TextView) mView.findViewById(R.id.my_lottery);
        mPointsExchange = (TextView) mView.findViewById(R.id.points_exchange);
        
		mInvite.setOnClickListener(listener);
		mAvatar.setOnClickListener(listener);
		mUserName.setOnClickListener(listener);
        mShareContent.setOnClickListener(listener);
		loginButton.setOnClickListener(listener);
		mUserDataModification.setOnClickListener(listener);
		mUserPasswordModification.setOnClickListener(listener);
		mTransHistory.setOnClickListener(listener);
		mUserBillboard.setOnClickListener(listener);
		mMyExpressOrders.setOnClickListener(listener);
		mMyLottery.setOnClickListener(listener);
		mPointsExchange.setOnClickListener(listener);
        findViewById(R.id.recharge).setOnClickListener(listener);
        findViewById(R.id.more).setOnClickListener(listener);
	}
	
	@Override
	protected void initData() {

	}
	
	/**
	 * Guards against overlapping info requests; set in updatePersonalInfo and cleared only in
	 * onUpdated or onFailed.
	 */
	private boolean isReqRunning = false;
	
	/**
	 * Starts a server refresh only when the user is logged in and no request is pending; the
	 * result comes back to this fragment as the listener.
	 */
	public void updatePersonalInfo() {
		final PersonalInfoModel person = PersonalInfoModel.sPerson;
		if (!isReqRunning && person.isAlreadyLogin()) {
			isReqRunning = true;
			new UpdatePersonalInfoHelper<PersonalCenterFragment>(this, activity, person, this).requestPersonalInfoFromServer();
		}
	}
	
	/**
	 * Keeps initDataView from reloading the avatar on every resume; resetDisplayView clears it so
	 * the next login loads the new user's picture.
	 */
	private boolean isAvatarLoaded = false;
	
	/**
	 * Draws the cached model without any network call; when logged out it only resets the button
	 * text and name and leaves the other fields as they were.
	 */
	protected void initDataView() {
		PersonalInfoModel person = PersonalInfoModel.sPerson;
		if (person != null) {
			if (person.isAlreadyLogin()) {
				mAvatar.setVisibility(View.VISIBLE);
				if (!isAvatarLoaded && Utils.isNotBlankString(person.getAvatar())) {
				    Log.e("!!!!", "avatar=" + person.getAvatar());
				    // resizer sends the fetched bitmap through rebuildBitmap, so the loaded avatar
				    // is masked to the avatar shape before it is shown.
				    mImageFetcher.loadImage(Util.getFullPathUrl(person.getAvatar()), mAvatar, null, null, resizer);
				    isAvatarLoaded = true;
				}

				mLevelProgress.setVisibility(View.VISIBLE);
				mGrade.setGrade(person.getLevel());
				mExp.setText(person.getPoint());
				loginButton.setText(R.string.logout);
				if (Utils.isNotBlankString(person.getCodeName())) {
					mUserName.setText(person.getCodeName());
				} else {
					mUserName.setText(person.getCode());
				}
				// The three numbers share one try block, so a parse failure on the percent also
				// skips points and balance; a negative value skips only its own field. For
				// example, percent "37.8" becomes progress 37, since the cast truncates.
				try {
					float percent = Float.parseFloat(person.getPercent());
					if (percent >= 0f) {
						mLevelProgress.setProgress((int) percent);
					}
					if (Integer.parseInt(person.getCurrentPoint()) >= 0) {
                        mPoints.setText(person.getCurrentPoint());
					}
					if (Float.parseFloat(person.getCurrentMoney()) >= 0f) {
						mAccountBalance.setText(person.getCurrentMoney());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			} else {
				loginButton.setText(R.string.login_or_register);
				mUserName.setText("");
			}
		}
	}
	 private ImageWorker.ResizeImageView resizer = new ImageWorker.ResizeImageView() {
	        @Override
	        public Bitmap resizeImageView(ImageView view, Bitmap originaImg) {
	            return rebuildBitmap(originaImg);
	        }
	    };
	    
	/**
	 * One listener for every view in initView; after the login gate it switches on the view id.
	 */
	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			// share_content reacts to nothing; only right_btn, billiboard and more work without login
			if (id == R.id.share_content) {
				return;
			}
			// Anything else, including the share button, stops here when loginIfNeed returns true.
			if (id != R.id.right_btn && id != R.id.billiboard && id != R.id.more
					&& LoginActivity.loginIfNeed(context, getActivity())) {
				return;
			}
			switch (id) {
			case R.id.invite:
				UmengUtils.UserEvent(context, "invite_friends_click");
				// The first tap asks the server for a code; later taps reuse the stored model
				// until logout or view recreation clears it.
				if (mInvitationModel == null) {
					sendInvitationCode();
				} else {
					showInvitation(mInvitationModel.getCode());
				}
				break;
			case R.id.login:
				loginOrLogout();
				break;
			case R.id.personal_info:
            case R.id.user_name:
				startActivity(context, PersonalInfoModificationActivity.class, null);
				break;
			case R.id.recharge:
			    // Request codes 1000 and 1001 make onActivityResult refresh the personal info when
			    // these screens return.
			    startActivityForResult(context, RechargeActivity.class, null, 1000);
				break;
			case R.id.points_exchange:
				startActivityForResult(context, PointsExchangeActivity.class, null, 1001);
				break;
			case R.id.pwd_modification:
				startActivity(context, ChangePwdActivity.class, null);
				break;
			case R.id.trans_history:
				startActivity(context, TransferHistoryActivity.class, null);
				break;
			case R.id.my_lottery:
				startActivity(context, MyLotteryActivity.class, null);
				break;
			case R.id.my_express_orders:
				startActivity(context, MyPrivateOrdersActivity.class, null);
				break;
			case R.id.more: {
				startActivity(context, MoreActivity.class, null);
				break;
			}

			case R.id.avatar : 
				showChoosePicDialog();
				break;
            case R.id.right_btn:  //扫一扫
                ScanQRActivity.startScanQRActivity(activity);
                break;
            case R.id.left_btn:   //分享
                try {
                    BaiduSocialUtil.showChooser(context, getActivity().getWindow().getDecorView(), 
                                genShareContent(), mShareContentListener);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
			default:
				break;
			}
		}
	};

	/**
	 * Logout clears the screen first, then the shared model, the IM manager and the "crazy"
	 * preferences, reloads PersonalInfoModel from context and finally notifies mLoginListener.
	 */
	private void loginOrLogout() {
	    if(PersonalInfoModel.sPerson.isAlreadyLogin()) {
            resetDisplayView();
            PersonalInfoModel.reset();
            IMManager.getInstance(context);
            IMManager.reset();
            sp.clear();
            PersonalInfoModel.getPersonalInfo(context);
            if (mLoginListener != null) {
                mLoginListener.onLogout();
            }
	    } else {
            LoginActivity.loginIfNeed(context, getActivity());
	    }
	}
	
	/**
	 * Scales the input to mAvatarSize square, then draws default_avatar, scaled the same way, with
	 * DST_IN, so the result keeps the photo's pixels only where the default avatar is opaque. The
	 * result is also stored in IconCache under the current user's code.
	 */
	private Bitmap rebuildBitmap(Bitmap bitmap) {
	    Paint paint = new Paint();
        Bitmap maskedBitmap = Bitmap.createBitmap(mAvatarSize, mAvatarSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas();
        canvas.setBitmap(maskedBitmap);
        canvas.drawBitmap(Util.zoomImg(bitmap, mAvatarSize, mAvatarSize), 0, 0, null);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawBitmap(Util.zoomImg(BitmapFactory.decodeResource(context.getResources(), 
                              R.drawable.default_avatar), mAvatarSize, mAvatarSize), 0 , 0, paint);
        // Detaches the canvas from maskedBitmap, but only on API levels above HONEYCOMB.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            canvas.setBitmap(null);
        }
        //更新用户头像缓存
        IconCache.getInstance(context, PersonalInfoModel.sPerson.getCode())
                 .updateAvatarImage(maskedBitmap);
        return maskedBitmap;
	}
	
	//恢复到默认初始状态（未登录或注销）
	private void resetDisplayView() {
        mAvatar.setVisibility(View.INVISIBLE);
		mGrade.resetDisplayView();
		loginButton.setText(R.string.login_or_register);
		mUserName.setText("");
		mPoints.setText("");
		mExp.setText("");
		mAccountBalance.setText("");
		mLevelProgress.setVisibility(View.INVISIBLE);
		mLevelProgress.setProgress(0);
		mInvitationModel = null;
		isAvatarLoaded = false;
	}

	//生成邀请码
	private void sendInvitationCode() {
		// Runs on a worker thread; the reply goes into reqResult and is handed to
		// sendInvitationCodeHandler, which also closes the wait dialog shown below.
		Runnable sendInvitationCode = new Runnable() {
			public void run() {
				PersonalInfoModel person = PersonalInfoModel.sPerson;
				reqResult = HttpClientUtils.sendPostRequest("http://app.vendor.example/app/sms_sendInviteCode.do", new HttpClientUtils.MyHttpParams()
				                                            .add("uid", person.getId()));
				sendHandlerMessage(sendInvitationCodeHandler, reqResult);
			}
		};
		progressDialog = DialogFactory.showWaitDialog(activity, "正在生成邀请码，请稍候....");
		progressDialog.show();
		new Thread(sendInvitationCode).start();
	}
	
	//邀请码生成Handler
	Handler sendInvitationCodeHandler = new BaseHandler<PersonalCenterFragment>(this) {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (progressDialog != null) {
				progressDialog.cancel();
				progressDialog.dismiss();
			}
			if (Utils.isBlankString(reqResult)) {
				Toast.makeText(activity, "未能取得邀请码，请稍后再试", Toast.LENGTH_SHORT).show();
			} else {
				parseResponse();
				if (Utils.isBlankString(resultCode)) {
					try {
						mInvitationModel = InvitationCodeModel.getModelByJson(reqResult);
						showInvitation(mInvitationModel.getCode());
					} catch (JSONException e) {
						Toast.makeText(activity, "未能取得邀请码，请稍后再试", Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(activity, "未能取得邀请码，请稍后再试", Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
	/**
	 * Reports only a completion with a JSONObject as a sent invitation; the other callbacks do
	 * nothing.
	 */
	IBaiduListener mInviteListener = new IBaiduListener() {
        
        @Override
        public void onError(BaiduException error) {
            error.printStackTrace();
        }
        
        @Override
        public void onComplete(JSONObject result) {
            UmengUtils.UserEvent(context, "invite_friends_success");
            Toast.makeText(context, "邀请已发送", Toast.LENGTH_LONG).show();
        }
        
        @Override
        public void onComplete(JSONArray result) {
            
        }
        
        @Override
        public void onComplete() {
            
        }
        
        @Override
        public void onCancel() {
            
        }
    };
	
    /**
     * Callbacks for the header share button; only a JSONObject completion shows a toast.
     */
    IBaiduListener mShareContentListener = new IBaiduListener() {
        
        @Override
        public void onError(BaiduException error) {
            error.printStackTrace();
        }
        
        @Override
        public void onComplete(JSONObject result) {
            Toast.makeText(context, "分享成功", Toast.LENGTH_LONG).show();
        }
        
        @Override
        public void onComplete(JSONArray result) {
            
        }
        
        @Override
        public void onComplete() {
            
        }
        
        @Override
        public void onCancel() {
            
        }
    };
	
	/**
	 * Any exception while opening the chooser, for example when the fragment is no longer attached
	 * to an activity, is printed and otherwise ignored.
	 */
	private void showInvitation(String invitationCode) {
	    try {
    	    BaiduSocialUtil.showChooser(context, getActivity().getWindow().getDecorView(), 
    	                                genInviteContent(invitationCode), mInviteListener);
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After recharge or points exchange the refresh waits one second on handler before asking
        // the server for the new balance and points.
        if(requestCode == 1000 || requestCode == 1001) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updatePersonalInfo();
                }
            }, 1000);
        } else {
    		if (mChoosePicUtil != null) {
                // Any other request code is treated as a picture-pick result; a non-null bitmap is
                // kept in tempAvatar so handler can show it once the upload succeeds.
                tempAvatar = mChoosePicUtil.onActivityResult(requestCode, resultCode, data);
                if (tempAvatar != null) {
                    submitAvatar();
                }
    		}
        }
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * The picked avatar bitmap, kept between onActivityResult and the upload result in handler.
	 */
	private Bitmap tempAvatar;
	
	//显示选择照片对话框
	private void showChoosePicDialog() {
        // Created lazily on first use and reused; until it exists, onActivityResult ignores pick
        // results.
        if (mChoosePicUtil == null) {
            mChoosePicUtil = new ChoosePicUtil<PersonalCenterFragment>(
                    PersonalCenterFragment.this, activity, 1, 1, 128, 128);
        }
        mChoosePicUtil.showChoosePicDialog("选择您的头像");
	}
	
	/**
	 * Uploads only when the picked file still exists; cancelling the wait dialog cancels the
	 * upload, and progress and the result arrive at handler.
	 */
	protected void submitAvatar() {
        File imageFile = mChoosePicUtil.getResultImageFile();
        if (imageFile != null && imageFile.exists()) {
            progressDialog = DialogFactory.showWaitDialog(activity, "正在上传头像(0%)，请稍候...");
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    UploadUtil.getInstance(handler).cancelUpload();
                }
                
            });
            progressDialog.show();
            UploadUtil uploadUtil = UploadUtil.getInstance(handler);
            PersonalInfoModel personInfo = PersonalInfoModel.sPerson;
            Map<String, String> params = new HashMap<String, String>();
            params.put("uid", personInfo.getId());
            uploadUtil.uploadFile(imageFile, 0, "imgFile", "http://app.vendor.example/app/APPuploadAvatar.do", 
                                  params, null);
        }
    }
	
	private void updateImageView(ImageView view, Bitmap bitmap) {
        view.setImageBitmap(rebuildBitmap(bitmap));
	}
	
	/**
	 * Shows the percentage with two decimals, or "0" when either value is not positive. For
	 * example, max 2000 and progress 500 give 25.00.
	 */
	private void updateProgress(int progress) {
	    String progressPercent;
        if (progressDialog.getMax() > 0 && progress > 0) {
            DecimalFormat df = new DecimalFormat("##0.00");
            float percent = ((float) progress / progressDialog.getMax()) * 100f;
            progressPercent = df.format(percent);
        } else {
            progressPercent = "0";
        }
        progressDialog.setMessage("正在上传头像(" + progressPercent + "%)，请稍候...");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// mAvatarSize is read before initView so the avatar size is known before any image is
		// drawn.
		super.onCreateView(inflater, container, savedInstanceState);
		mAvatarSize = (int) context.getResources().getDimension(R.dimen.avatar_size);
		mView = inflater.inflate(R.layout.fragment_personal_center, container,
				false);
		initView();
		mInvitationModel = null;
		initListMenu();
		if (!sAlreadyCheckedUpdate) {
			checkForUpdate();
			sAlreadyCheckedUpdate = true;
		}
		// sp is created here, so loginOrLogout relies on this having run before its sp.clear call.
		sp = new SharePreferenceUtil(context, "crazy");
		return mView;
	}
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
        // Lets ChoosePicUtil release its own resources along with the fragment.
        if (mChoosePicUtil != null) {
            mChoosePicUtil.onDestroy();
        }
	}

	@Override
	public void onLeave() {

	}

	@Override
	public void onEnter() {
		// Each time this page is entered the data is refreshed from the server; onResume and
		// onUpdated then draw it.
		updatePersonalInfo();
	}

	/**
	 * A blank resultCode after parseResponse means the check succeeded; bad JSON or a blank
	 * version URL ends it silently, otherwise a new MyAutoUpdate is built with the URL and force
	 * flag and asked to check.
	 */
	protected void parseCheckUpdateResponse() {
		super.parseResponse();
		if (Utils.isBlankString(resultCode)) {
			VersionUpdate versionUpdate = null;
			try {
				versionUpdate = VersionUpdate
						.getModelFromJson(reqResult);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (versionUpdate != null) {
				String targetUrl = versionUpdate.getVersionUrl();
				int forceUpdate = versionUpdate.getForceUpdate();
				if (Utils.isNotBlankString(targetUrl)) {
					autoUpdate = new MyAutoUpdate(getActivity(), targetUrl,
							forceUpdate);
					autoUpdate.check();
				}
			}
		}
	}

	public void setLoginListener(LoginListener listener) {
		this.mLoginListener = listener;
	}

	@Override
	public void onLogin() {}
	
	@Override
	public void onLogout() {}
	
	@Override
	public void onResume() {
	    super.onResume();
        initDataView();
	}

    /**
     * Redraws from the now-updated model before clearing the flag, so the next updatePersonalInfo
     * call may send a new request.
     */
    @Override
    public void onUpdated() {
        initDataView();
        isReqRunning = false;
    }

    /**
     * Clears the flag without touching the views, so the screen keeps its last data and the next
     * onEnter can try again.
     */
    @Override
    public void onFailed() {
        isReqRunning = false;
    }
}
