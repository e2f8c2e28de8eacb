/*
 * Signs a user in through a third-party platform, then the app server, then the chat server. On
 * start, a stored UserInfo sends an applog request directly. Otherwise a Wechat or QQ click
 * authorizes through ShareSDK, and pListener posts the returned profile map to mHandler, which
 * builds a UserBean and sends a registeruser request. Server replies return to the same handler as
 * 1001 or 1002. Both store the parsed UserInfo, log into the chat server with the usercode and
 * open the next screen. onClick sets currentPlatform and currentType, and every later callback
 * reads them.
 */
package com.example.accustomtree.accustom.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.easemob.EMCallBack;
import com.easemob.EMConnectionListener;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.applib.controller.HXSDKHelper;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.util.NetUtils;
import com.example.accustomtree.MainActivity;
import com.example.accustomtree.R;
import com.example.accustomtree.android.ATPApplication;
import com.example.accustomtree.base.BaseBean;
import com.example.accustomtree.bean.UserBean;
import com.example.accustomtree.bean.UserInfo;
import com.example.accustomtree.data.DataManager;
import com.example.accustomtree.net.http.MyProtocol;
import com.example.accustomtree.utils.ShareDataUtils;
import com.example.accustomtree.utils.PassWordUtil;
import com.example.accustomtree.utils.SharePreferenceUtils;
import com.example.accustomtree.utils.ToastUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoginActivity extends Activity implements View.OnClickListener {

	/**
	 * These codes share mHandler with the request codes 1001 and 1002 passed to MyProtocol, so a
	 * new code must not reuse those values.
	 */
	private final static int	MSG_TOAST 				= 1;
	private final static int	MSG_ACTION_CALLBACK	= 2;
	private final static int	MSG_CANCEL_NOTIFY		= 3;
	private final static int	MSG_USERID_FOUND		= 4;
	private final static int    MEASURE_IMAGE           = 100;
	
	private ImageView login_img,login_wechat;
	private ImageView login_qq,login_sina;
	private Handler mHandler;// 消息传递机制
	private Platform currentPlatform;
	private String userId;
	private ATPApplication app;
	/**
	 * Prefixed to the platform user id to build the usercode, so Wechat id abc becomes 1abc. It
	 * also picks which profile keys MSG_ACTION_CALLBACK reads.
	 */
	private int currentType=1;//记录当前是什么登陆记录。1位微信。2位QQ  3位微博
	private boolean isAutoLogin = false;

	private Context activity;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A window feature must be requested before setContentView adds content, so this order is
		// required.
		requestWindowFeature(Window.FEATURE_NO_TITLE);	
		
		setContentView(R.layout.activity_login);
		
		activity = LoginActivity.this;
		
		// The handler must exist before autoLogin, because login passes it to MyProtocol as the
		// reply target.
		initHandler();
		
		autoLogin();
		
		initView();
		// app is read only by niceShowImage, which runs later on a focus change, so assigning it
		// after autoLogin and initView is still in time.
		app=(ATPApplication) getApplication();

	}

	private void initHandler() {	
		// Created on the main thread, so every ShareSDK result and server reply is handled on the
		// UI thread.
		mHandler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {
				case MSG_TOAST:
					ToastUtils.show(LoginActivity.this, "ERROR");
					// Removing the stored account makes the next click authorize from scratch.
					if (currentPlatform!=null) {
						currentPlatform.removeAccount();
					}

					break;
				case MSG_ACTION_CALLBACK:
					@SuppressWarnings("unchecked")
					HashMap<String, Object> message=(HashMap<String, Object>) msg.obj;
					UserBean bean = null;
					if (null != message) {
						bean = new UserBean();

						for(Map.Entry entry: message.entrySet()){
							Log.d("MINGDONG/LoginActivity",entry.getKey()+":"+entry.getValue());


						}
						
						// Wechat (1) gives sex as an Integer, where 1 means male and any other
						// value female. QQ (2) gives a gender string and figureurl. Type 3 leaves
						// every field null.
						switch (currentType) {
						case 1:
							bean.sex = "女";
							int sex=(Integer) message.get("sex");							
							if(sex==1){
								bean.sex = "男";
							}							
							
							bean.headimgurl =  (String) message.get("headimgurl");
							bean.nickname=(String) message.get("nickname");
							break;
						case 2:
							bean.sex = (String) message.get("gender");							
							bean.headimgurl =  (String) message.get("figureurl");
							bean.nickname=(String) message.get("nickname");
							break;
						default:
							break;
						}

					}else{
						ToastUtils.show(getApplication(), "Nothing");
 					}
					
					// When bean is null, localRegister sends no request.
					localRegister(bean);
					

					break;
				case 1001:
					{
						// 注册接口返回
						BaseBean basebean = (BaseBean) msg.obj;
						String isregister = (String) basebean.getDataMap().get("isregister");//1为注册
						UserInfo info = parseUserInfo(basebean);
						// Stored as the type number, so a QQ login saves "2".
						info.platformType = currentType + "";

						String local_userId = info.local_userId;
						String userId = info.userId;
						// Both ids go into the "id" share-data group before the UserInfo itself is
						// stored.
						ShareDataUtils.setShareData(LoginActivity.this, "id", "local_userId",local_userId);		
						ShareDataUtils.setShareData(LoginActivity.this, "id", "userId",userId);		
						if (info != null && currentPlatform != null ) {
							DataManager.setUserInfo(activity, info);
							SharePreferenceUtils.setObject(LoginActivity.this,"Platform" , currentPlatform);
							((ATPApplication)getApplication()).user=DataManager.getUserInfo(LoginActivity.this);
							loginHuanXin(info.userId);
							
							// A value of "1" leads to MainActivity. Any other value, or no value,
							// leads to FirstLoginActivity.
							if(isregister!=null && "1".equals(isregister)){//注册了
								Intent intent = new Intent(LoginActivity.this,MainActivity.class);
								startActivity(intent);
							
							}else{
								 
								Intent intent = new Intent(LoginActivity.this,FirstLoginActivity.class);
								Bundle bundle = new Bundle();
								intent.putExtras(bundle);
								startActivity(intent);
								 
							}
							// Finishing keeps Back from returning to the login screen once the
							// next activity is open.
							finish();
						} else {
							ToastUtils.show(getApplication(), "客户端出错，请重试");
						}
					}
					break;
				// Reply to applog, sent by autoLogin or by authorize when the platform already
				// holds a user id.
				case 1002:
					// 登陆成功
					BaseBean basebean = (BaseBean) msg.obj;
					UserInfo info = parseUserInfo(basebean);
					info.platformType = ""+String.valueOf(currentPlatform);

					String local_userId = info.local_userId;
					String userId = info.userId;
					Log.e("friendcount",""+basebean.getStr("friendcount"));
					ShareDataUtils.setShareData(LoginActivity.this, "id", "local_userId",local_userId);		
					ShareDataUtils.setShareData(LoginActivity.this, "id", "userId",userId);		
					// A second parse gives the copy whose platformType is the type number. Only
					// this copy is stored and set on the application.
					UserInfo info2 = parseUserInfo(basebean);
					info2.platformType =currentType+"";							
					DataManager.setUserInfo(activity, info2);
					((ATPApplication)getApplication()).user=info2;
					//用当前用户id登陆环信，登陆成功时设置监听
					loginHuanXin(((ATPApplication)getApplication()).user.userId);
					Intent intent = new Intent(LoginActivity.this,MainActivity.class);
					startActivity(intent);
					finish();
					
					break;
				}
			}
		};
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		//设置登陆背景图片的大小
		niceShowImage();
	}
	
	/**
	* 登陆环信聊天服务器
	* @param namePwd 用户id，同时用作密码的原文
	 */
	private void loginHuanXin(final String namePwd) {
		// 密码MD5加密
		String pwd = "";
		try {
			// If hashing throws, the exception is only printed and the chat login still proceeds.
			pwd = PassWordUtil.MD5(namePwd);
		} catch (Exception e) {
			e.printStackTrace();
		}
		EMChatManager.getInstance().login(namePwd, pwd, new EMCallBack() {
			@Override
			public void onSuccess() {
				// Both callbacks switch to the UI thread with runOnUiThread before registering
				// listeners or showing a toast.
				LoginActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						initHuanXinListener();
					}
				});
			}
			@Override
			public void onProgress(int progress, String status) {
			}
			@Override
			public void onError(int code, String message) {
				LoginActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						ToastUtils.show(getApplication(), "登陆聊天服务器失败！");
					}
				});
			}
		});
	}
	
	/**
	 * Runs only after a successful chat login. setAppInited comes last, after both event listeners
	 * are registered.
	 */
	private void initHuanXinListener() {
		/**
		 * 设置连接监听
		 */
		EMChatManager.getInstance().addConnectionListener(
				new EMConnectionListener() {
					public void onDisconnected(final int error) {
						LoginActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// -1023、-1014 以外的断开原因才检查网络
								if (error != -1023 && error != -1014) {
									NetUtils.hasNetwork(LoginActivity.this);
								}
							}
						});
					}
					public void onConnected() {
					}
				});
		// Only new messages reach the notifier. The other two registered events fall through to
		// default.
		EMChatManager.getInstance().registerEventListener(
				new MyEmEventListener(),
				new EMNotifierEvent.Event[] { EMNotifierEvent.Event.EventNewMessage,
						EMNotifierEvent.Event.EventOfflineMessage,
						EMNotifierEvent.Event.EventConversationListChanged });
		
		/**
		 * 初始化推送监听
		 */
		EMChatManager.getInstance().registerEventListener(new EMEventListener() {
			@Override
			public void onEvent(EMNotifierEvent event) {
				int unreadNum = EMChatManager.getInstance()
						.getUnreadMsgsCount();
				switch (event.getEvent()) {
				case EventNewMessage:
					EMMessage message = (EMMessage) event.getData();
					break;
				case EventOfflineMessage:
					List<EMMessage> list= (List<EMMessage>) event.getData();
 					break;
				default:
					break;
				}
			}
		});
				EMChat.getInstance().setAppInited();
	}

    /**
     * A stored UserInfo with a userId skips platform authorization. That userId already carries
     * the type prefix from the server's usercode.
     */
    private void autoLogin() {
        UserInfo userInfo=DataManager.getUserInfo(activity);
		if (userInfo!=null && userInfo.userId!=null){
			isAutoLogin = true;
			login(userInfo.userId);
		}

    }

    private void initView(){
    	login_wechat=(ImageView) findViewById(R.id.login_wechat);
		login_qq=(ImageView) findViewById(R.id.login_qq);
		login_sina=(ImageView) findViewById(R.id.login_sina);
		// 加载登陆背景图片
		login_img = (ImageView) findViewById(R.id.login_img);
		
		login_wechat.setOnClickListener(this);
		login_qq.setOnClickListener(this);
		login_sina.setOnClickListener(this);
    }
    
   
    
    /**
     * Scales the background to screen width and keeps the aspect ratio. A 720×1280 bitmap at
     * windowWidth 1080 gets height 1080*1280/720 = 1920. Multiplying before dividing avoids losing
     * precision in integer division.
     */
    private void  niceShowImage(){
    	Bitmap mBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.de_01 );
		int width = mBitmap.getWidth();
		int height = mBitmap.getHeight();
		
		int w =app.windowWidth;
		ViewGroup.LayoutParams param = login_img.getLayoutParams();
		param.width = w;
		param.height = w*height/width;
		login_img.setLayoutParams(param);
		login_img.setVisibility(View.VISIBLE);
    }
    
    private UserInfo parseUserInfo(BaseBean basebean) {
        // Always returns a UserInfo, never null. If the bean or its data map is missing, every
        // field stays null.
        UserInfo userInfo =new UserInfo();

		if (basebean != null ){
			 if( basebean.getDataMap()!=null ){
			userInfo.headimgurl = (String) basebean.getDataMap().get("imgsrc");
			// id is read with toString, so it is accepted whatever its type. The other keys are
			// cast to String.
			userInfo.local_userId = basebean.getDataMap().get("id").toString();
			userInfo.nickname = (String) basebean.getDataMap().get("uname");		
			userInfo.birthday = (String) basebean.getDataMap().get("birthday");
			userInfo.tag = (String) basebean.getDataMap().get("signature");
			userInfo.userId = (String) basebean.getDataMap().get("usercode");
			userInfo.sex = (String) basebean.getDataMap().get("sex");
			userInfo.friendcount = basebean.getStr("friendcount");
			 userInfo.habitcount = basebean.getStr("habitcount");
			 userInfo.fanscount = basebean.getStr("fanscount");
			 }
		}
		
		return userInfo;
	}
    
    private void localRegister(UserBean bean){
    	
    	if (currentPlatform!=null && bean!=null) {
    		// Same usercode scheme as authorize's login call: type 2 with platform id ABC gives
    		// 2ABC. Register and login therefore name the same user.
    		userId = currentType+ currentPlatform.getDb().getUserId();
			Log.d("LoginActivity/Register", "nickname = " + bean.nickname + 
					"headimgurl = " + bean.headimgurl + "sex = " + bean.sex +
					"usercode = " + userId
					);
			String url ="registeruser";
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("usercode", userId);
			map.put("imgsrc", bean.headimgurl);
			map.put("uname", bean.nickname);
			map.put("sex", bean.sex);
			
			// The reply comes back on mHandler as 1001.
			MyProtocol.requestFromNet(mHandler, 1001, map, url, this, true);
		}
	}

	private class MyEmEventListener implements EMEventListener {
		@Override
		public void onEvent(EMNotifierEvent event) {
			switch (event.getEvent()) {
			case EventNewMessage:
				EMMessage message = (EMMessage)event.getData();
				// 提示新消息
				HXSDKHelper.getInstance().getNotifier().onNewMsg(message);
				break;
			default:
				break;
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_wechat:
			// currentType and currentPlatform are set before authorize starts, because the
			// asynchronous callbacks read them later.
			currentType=1;
			Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
			wechat.removeAccount();
			currentPlatform =wechat;
			// Only Wechat checks for an installed client before authorizing.
			if(isAppInstalled(wechat,"微信")){
				authorize(wechat);
			}
			break;
		case R.id.login_qq:
			currentType=2;
			Platform qq = ShareSDK.getPlatform(this,QQ.NAME);
			qq.removeAccount();
			currentPlatform = qq;
			authorize(qq);
			
			break;
		case R.id.login_sina:
			currentType=3;
			// Sina opens MainActivity directly, with no authorization or server request.
			Intent intent=new Intent(this, MainActivity.class);
			startActivity(intent);
			
			break;
		}
	}
	
	/**
	 * Forwards ShareSDK results to mHandler, so the UI work runs on the main thread. onComplete
	 * passes the profile map as obj. onCancel only logs.
	 */
	private PlatformActionListener pListener=new PlatformActionListener() {
				
				@Override
				public void onError(Platform plat, int action, Throwable t) {
					ToastUtils.show(getApplication(),"ERROR! --->");
					Log.e("ShareSDK/LoginActivity", "ERROR! --->"+t.getMessage());
					Message msg = new Message();
					msg.what = MSG_TOAST;
					msg.arg2 = action;
					msg.obj = plat;
					mHandler.sendMessage(msg);
					
				}
				
				@Override
				public void onComplete(Platform plat, int action,
						HashMap<String, Object> res) {
					Message msg = new Message();
					msg.what = MSG_ACTION_CALLBACK;
					msg.arg2 = action;
					msg.obj = res;
					mHandler.sendMessage(msg);
					
				}
				
				@Override
				public void onCancel(Platform plat, int action) {
					Log.e("ShareSDK/LoginActivity", "cacel");
				}
			};

	private boolean isAppInstalled(Platform pal,String palName){
		boolean b=true;
		// Returns false and shows a toast when the platform client is not valid.
		if(!pal.isClientValid()){
			ToastUtils.show(getApplication(), palName+"客户端尚未安装，请先安装");
			b=false;
		}		
		return b;
	}
	/** 授权 来获得平台对应的用户信息 */
	private void authorize(Platform plat) {
		if (plat == null) {
			ToastUtils.show(getApplication(), "当前应用未获得平台授权");
			return;
		}
		
		// An authorized platform that already has a user id skips the profile fetch and logs in
		// with the type-prefixed id.
		if(plat.isValid()) {  
			   String userId = plat.getDb().getUserId();  
			   if (userId != null) {  
			    ToastUtils.show(getApplication(), "该平台用户id存在");  
			    mHandler.sendEmptyMessage(MSG_USERID_FOUND);
			    login( currentType + userId);  
			    return;  
			   }  
		}
		plat.setPlatformActionListener(pListener);  
		plat.SSOSetting(true);  
		// Fetches the current user's profile. The result arrives in pListener.
		plat.showUser(null);
	}
	
	private void login(String userid){
		String url = "applog";
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("usercode", userid);
		
		// The reply comes back on mHandler as 1002.
		MyProtocol.requestFromNet(mHandler, 1002, map, url, LoginActivity.this, true);
		
	}


}
