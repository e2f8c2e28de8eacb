/*
 * Sends form-encoded POST requests through xUtils HttpUtils to endpoints under BaseUrl, and turns
 * the asynchronous replies into Handler messages or toasts. Each public method copies the caller's
 * map into request parameters in sorted key order, sets a 30-second cache expiry and UTF-8
 * response decoding, then sends. When the reply arrives, the callback closes the shared progress
 * dialog and checks the reply's recode. It then either posts the parsed object to the handler or
 * shows the server message. Network failures go through onErroPro and non-success codes through
 * onCodeDe; the string constants are endpoint names passed as invokeMethodName.
 */
package com.example.accustomtree.net.http;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.example.accustomtree.activity.utils.ProgressDialogUtil;
import com.example.accustomtree.base.BaseBean;
import com.example.accustomtree.bean.BaseJsonBean;
import com.example.accustomtree.utils.JsonUtil;
import com.example.accustomtree.utils.ToastUtils;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 
 * 接口协议
 * 
 * 
 */
public class MyProtocol {

	// 服务器地址是个设置：系统属性 accustomtree.server
	private static final String Based = System.getProperty("accustomtree.server", "http://203.0.113.10:8080");

	/**
	 * Calls the full overload with a null type token, so the reply is read as a BaseBean and must
	 * carry recode "1" to reach the handler.
	 */
	public static void requestFromNet(final Handler handler,
			final int handlerTag, HashMap<String, String> map,
			final String invokeMethodName, final Context context,
			final boolean isShowProcess) {
		requestFromNet(handler, handlerTag, map, invokeMethodName,
				context, isShowProcess, null);
	}

	/**
	 * 
	 * POST 请求，结果为 "1" 时通过 handler 发送
	 * 
	 * @param handler
	 * @param handlerTag
	 * @param map
	 * @param invokeMethodName
	 * @param context
	 * @param isShowProcess
	 * @param tt
	 */
	public static void requestFromNet(final Handler handler,
			final int handlerTag, HashMap<String, String> map,
			final String invokeMethodName, final Context context,
			final boolean isShowProcess, final TypeToken<?> tt) {
		// Only exceptions thrown while building and dispatching the request are caught here;
		// errors in the callback are handled inside the callback itself.
		try {
			HttpUtils http = new HttpUtils();
			RequestParams params = new RequestParams();
			Collection<String> keySet = map.keySet();
			List<String> list = new ArrayList<String>(keySet);
			// Sorting makes the parameters go out in alphabetical order whatever the HashMap's
			// iteration order is; for example, keys {uid, file, name} are handled as file, name,
			// uid.
			Collections.sort(list);
			List<NameValuePair> param = new ArrayList<NameValuePair>();
			for (int i = 0; i < list.size(); i++) {
				Log.d("AKTEST", "key键: " + list.get(i));
				// A key named "file" with a non-empty path is sent as a multipart file part. A
				// "file" key with an empty or null value matches neither branch and is dropped.
				if (list.get(i).equals("file")
						&& !TextUtils.isEmpty(map.get(list.get(i)))) {
					String str = map.get(list.get(i));
					params.addBodyParameter(list.get(i), new File(str));
				} else if (!list.get(i).equals("file")) {
					param.add(new BasicNameValuePair(list.get(i), map.get(list
							.get(i))));
				}

			}
			// All plain pairs are added in one call after the loop, which keeps their sorted
			// order.
			params.addBodyParameter(param);
			// 1000 * 30 is 30000 ms, which is thirty seconds.
			http.configCurrentHttpCacheExpiry(1000 * 30);
			http.configResponseTextCharset("UTF-8");
			Log.e("kk", BaseUrl + invokeMethodName);
			http.send(HttpRequest.HttpMethod.POST, BaseUrl + invokeMethodName, params,
					new RequestCallBack<String>() {

						@Override
						public void onStart() {
							// The dialog opens only when isShowProcess is true, but close is
							// called on every outcome whatever this flag is.
							if (isShowProcess)
								ProgressDialogUtil.show(context, true);
						}

						@Override
						public void onLoading(long total, long current,
								boolean isUploading) {
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							ProgressDialogUtil.close();

							try {
								if (responseInfo != null && responseInfo.result != null) {
									Log.d(invokeMethodName
											+ "-->requestFromNet result === ",
											responseInfo.result.toString());
									// Without a type token, the body is parsed as a generic
									// JSONObject and wrapped in a BaseBean, and its recode is read
									// from the data map.
									if (tt == null) {
										JSONObject object = new JSONObject(
												responseInfo.result);
										Log.e("object", "" + object);
										BaseBean bean = new BaseBean(object);
										String code = bean.getDataMap().get(
												"recode").toString();
										// Only the exact string "1" counts as success. Any other
										// recode, for example "0", shows the server's message
										// field as a toast and sends nothing to the handler.
										if ("1".equals(code)) {
											if (handler != null) {
												// The message carries handlerTag as what and the
												// BaseBean as obj, and it is delivered on the
												// handler's own thread.
												handler.sendMessage(handler
														.obtainMessage(
																handlerTag,
																bean));
											} else {
												Log.e("NullPoint",
														"handler==null");
											}
										} else {
											onCodeDe(context, bean.getDataMap()
													.get("recode").toString(),
													bean.getDataMap()
															.get("message")
															.toString());
										}
									} else {
										// With a type token, the body is kept as the raw string
										// when the token's raw type is named String. Otherwise it
										// is trimmed and deserialized by JsonUtil into tt's full
										// generic type.
										Object result = null;
										if (String.class.getSimpleName()
												.equals(tt.getRawType()
														.getSimpleName())) {
											result = responseInfo.result;
										} else {
											String revJson = responseInfo.result.trim();

											result = JsonUtil.instance()
													.fromJson(revJson,
															tt.getType());
										}

										// This cast requires the result to be a BaseJsonBean; any
										// other type throws here and ends in the catch below with
										// a toast.
										BaseJsonBean bean = (BaseJsonBean) result;
										// The handler receives the typed object itself, not a
										// BaseBean, so receivers cast obj to the type described by
										// tt.
										if ("1".equals(bean.recode)) {
											if (handler != null) {
												handler.sendMessage(handler
														.obtainMessage(
																handlerTag,
																result));
											} else {
												Log.e("NullPoint",
														"handler==null");
											}
										} else {
											onCodeDe(context, bean.recode,
													bean.message);
										}
									}
								} else {
									ToastUtils.show(context, "服务器异常");
								}
							} catch (Exception e) {
								ToastUtils.show(context, "服务器异常" + e);
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							// Matching the substring "imeout" catches both "Timeout" and "timeout"
							// in the exception text.
							if (error.toString().contains("imeout")) {
								ToastUtils.show(context, "网络连接超时，请检查您的网络");
							} else
								onErroPro(context, msg);
							// The dialog is closed after the message is shown; on the non-timeout
							// path, onErroPro has already closed it once.
							ProgressDialogUtil.close();
						}
					});
		} catch (Exception e) {
			Log.e("Exception", e.toString());
		}

	}

	/**
	 * 
	 * POST 请求，结果 JSONObject 以 what=1001 通过 handler 发送
	 * 
	 * @param handler
	 * @param handlerTag
	 * @param map
	 * @param invokeMethodName
	 * @param context
	 * @param isShowProcess
	 * @param tt
	 */
	public static void requestJsonFromNet(final Handler handler,
			final int handlerTag, HashMap<String, String> map,
			final String invokeMethodName, final Context context,
			final boolean isShowProcess, final TypeToken<?> tt) {
		// Every key, including "file", is sent as a plain text pair, and the type token is not
		// consulted when the reply is read.
		try {
			HttpUtils http = new HttpUtils();
			RequestParams params = new RequestParams();
			Collection<String> keySet = map.keySet();
			List<String> list = new ArrayList<String>(keySet);
			Collections.sort(list);
			List<NameValuePair> param = new ArrayList<NameValuePair>();
			for (int i = 0; i < list.size(); i++) {
				Log.d("AKTEST", "key键: " + list.get(i));
				param.add(new BasicNameValuePair(list.get(i), map.get(list
						.get(i))));
			}
			params.addBodyParameter(param);
			http.configCurrentHttpCacheExpiry(1000 * 30);
			http.configResponseTextCharset("UTF-8");
			http.send(HttpRequest.HttpMethod.POST, BaseUrl + invokeMethodName, params,
					new RequestCallBack<String>() {

						@Override
						public void onStart() {
							if (isShowProcess)
								ProgressDialogUtil.show(context, true);
						}

						@Override
						public void onLoading(long total, long current,
								boolean isUploading) {
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							ProgressDialogUtil.close();
							try {
								JSONObject object = new JSONObject(responseInfo.result);
								Log.e("object", "" + object);
								// The reply is forwarded whatever its recode, always with what
								// 1001 whatever handlerTag was passed. The receiving handler
								// therefore checks for 1001 and inspects the JSONObject itself.
								if (handler != null) {
									handler.sendMessage(handler.obtainMessage(
											1001, object));
								} else {
									Log.e("NullPoint", "handler==null");
								}
							} catch (Exception e) {
								// A null response, or a body that is not a JSON object, ends here
								// with a generic server-error toast.
								ToastUtils.show(context, "服务器异常");
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							if (error.toString().contains("imeout")) {
								ToastUtils.show(context, "网络连接超时，请检查您的网络");
							} else
								onErroPro(context, msg);
							ProgressDialogUtil.close();
						}
					});
		} catch (Exception e) {
			Log.e("Exception", e.toString());
		}
	}

	/**
	 * 
	 * 异常的处理
	 * 
	 * @param context
	 * @param mess
	 */
	private static void onErroPro(Context context, String mess) {
		// A connection-refused message that names the configured server address gets a network
		// hint toast instead; any other message is shown as it is.
		if (mess.contains(Based) && mess.contains("refused")) {
			ToastUtils.show(context, "亲，请检查您的网络");
		} else {
			ToastUtils.show(context, mess + "");
		}

		// Closing here means both failure paths leave no dialog open.
		ProgressDialogUtil.close();
	}

	/**
	 * 
	 * 异常的处理
	 * 
	 * @param context
	 * @param mess
	 */
	private static void onCodeDe(Context context, String code, String mess) {
		// Only the server message is shown to the user; the code is not part of the toast text.
		ToastUtils.show(context, mess);
	}

	/**
	 * Multipart upload where each map value decides its part type: File values become file parts,
	 * and all others are sent as text through toString. This method runs outside any try block, so
	 * a null map value throws NullPointerException to the caller before the request is sent.
	 * Success here is recode "00", not "1".
	 */
	public static void upload(final Handler handler, final int handlerTag,
			HashMap<String, Object> map, final Context context,
			final String invokeMethodName) {

		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		Collection<String> keySet = map.keySet();
		List<String> list = new ArrayList<String>(keySet);
		Collections.sort(list);
		for (int i = 0; i < list.size(); i++) {
			if (map.get(list.get(i)) instanceof File) {
				File in = (File) map.get(list.get(i));
				params.addBodyParameter(list.get(i), in);
			} else {
				params.addBodyParameter(list.get(i), map.get(list.get(i))
						.toString());
			}
		}
		http.configCurrentHttpCacheExpiry(1000 * 30);
		http.configResponseTextCharset("UTF-8");
		http.send(HttpRequest.HttpMethod.POST, BaseUrl + invokeMethodName, params,
				new RequestCallBack<String>() {

					@Override
					public void onStart() {
						super.onStart();
						// For uploads the dialog is always shown; there is no flag to suppress it.
						ProgressDialogUtil.show(context, true);
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// Every failure shows the same generic toast, with no timeout or
						// connection-refused check.
						ToastUtils.show(context, "失败");
						ProgressDialogUtil.close();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						ProgressDialogUtil.close();
						// A null response closes the dialog and then ends without any toast.
						if (responseInfo != null && responseInfo.result != null) {
							Log.d(invokeMethodName
									+ "-->requestFromNet result === ",
									responseInfo.result.toString());
							try {
								JSONObject object = new JSONObject(responseInfo.result);
								Log.e("object", "" + object);
								BaseBean bean = new BaseBean(object);
								String code = bean.getDataMap().get("recode")
										.toString();
								if ("00".equals(code)) {
									if (handler != null) {
										handler.sendMessage(handler
												.obtainMessage(handlerTag, bean));
									} else {
										Log.e("NullPoint", "handler==null");
									}
								} else {
									onCodeDe(context, bean.getDataMap()
											.get("recode").toString(), bean
											.getDataMap().get("message")
											.toString());
								}
							} catch (JSONException e) {
								// A body that is not a JSON object is logged and reported to the
								// user as a server error.
								e.printStackTrace();
								ToastUtils.show(context, "服务器异常");
							}
						}

					}
				});

	}

	// 根据主题id查询关注人
	public final static String HABIT_GUANZHU = "getsingfrindelist";
	// 根据图标id查询签到类型统计
	public final static String HABIT_STATISTICS = "gethabitcountlist";
	// 图标类型列表
	public final static String HABIT_GETHABITLIST = "getHabitList";
	/**
	 * Like the commented constants around them, these are path segments appended to BaseUrl, and
	 * callers pass them as invokeMethodName.
	 */
	public final static String HABIT_GETLISTBYTYPE = "getHabitListByType";
	public final static String HABIT_GETSORTINGLIST = "getHabitPeoplelistByhabitid";
	public final static String HABIT_UPDATEUSERINFO = "updateuserinfo";
	public final static String HABIT_SEARCHFRIEND = "serachfriendsbyuname";
	public final static String HABIT_GETUSERDETAIL = "getusersingdata";
	public final static String HABIT_GETHISTORYLIST = "getUserHistoryHabit";
	// 关于接口
	public final static String HABIT_GETABOUT = "getabout";
	// 帮助接口
	public final static String HABIT_GETHELP = "gethelp";
	// 某个主题下的习惯信息列表
	public final static String HABIT_GETLISTBYHABITUSER = "getsingbyhabitbyuser";
	// 获取notice列表
	public final static String HABIT_GETNOTICELIST = "getNoticeListByUserid";
	// 获取推荐好友列表
	public final static String HABIT_GETRECOMMENDFRIENDLIST = "recommendfriends";
	// 获取推荐情况
	public final static String HABIT_GETRECORDLIST = "discoverhabit";
	// 获取详情页根据id
	public final static String HABIT_GETDETAILBYID = "getsingbysingid";
	// 个人的点赞
	public final static String HABIT_PRAISE = "praiseHabit";
	// 个人的取消点赞
	public final static String HABIT_CANCELPRAISE = "cancelpraiseHabit";
	// 个人的评论
	public final static String HABIT_COMMENT = "commentpraise";
	// 添加习惯
	public final static String HABIT_ADDHABIT = "addhabituser";
	// 签到
	public final static String HABIT_SIGNHABIT = "savehabitsign";
	public final static String HABIT_RECORDSIGN = "recordhabitsign";
	// 推荐习惯
	public final static String HABIT_REMEN = "discoverhabit";
	// 最新习惯
	public final static String HABIT_ZUIXIN = "getnewsinglist";
	// 设置闹钟
	public final static String HABIT_SETALARM = "setHabitClock";
	// 删除闹钟
	public final static String HABIT_DELETEALARM = "deleteHabitClock";
	// 按月统计签到
	public final static String HABIT_WEEKSIGN = "countsingdatebymonth";
	/**
	 * A separate endpoint from HABIT_RECORDSIGN; the two paths differ only by the trailing 2.
	 */
	public final static String HABIT_RECORDSIGN2="recordhabitsign2";
	// 搜索习惯
	public final static String HABIT_SEARCHHABIT = "serachHabitListByTitle";
	public final static String HABIT_Getapknewservion = "getapknewservion";
	/********************************************** 基本接口 ***********************************************************/
	// 用户注册登录
	public static final String USER_REGISTER = "registeruser";
	// 用户注册登录
	public static final String USER_LOGIN = "applog";
	/**
	 * Built once at class initialization from Based, which is declared earlier in the class and so
	 * is already set at this point. For example, BaseUrl + USER_LOGIN ends in /habitTree/applog.
	 * Changing the system property after the class has loaded has no effect.
	 */
	public static final String BaseUrl = Based + "/habitTree/";

	/**
	 * User and friend endpoints, appended to BaseUrl the same way as the habit endpoints.
	 */
	public static final String USER_ADDFRIEND = "addFriends";// 添加朋友
	public static final String USER_CANCELFRIEND = "removeFriends";// 取消朋友
	public static final String USER_GETFRIENDLIST = "getMyFriendsList";// 朋友列表
	public static final String USER_GETIMAGEBYUSECODE = "getuserheadimg";// 通过userid获取用户的住图像
	public final static String USER_HABIT_RECORD = "gethabitlistByuser";// 根据userid，获取相对应的签到

	/** 设置主图 **/
	public static final String USER_SETHEAD = "setUserHead";
	/** 推荐点赞数据 **/
	public static final String USER_getsingpriseuser = "getsingpriseuser";
	/** 设置性别 **/
	public static final String USER_SETSEX = "setUserSex";
	/** 设置昵称 **/
	public static final String USER_SETNAME = "setUserName";
	/** 设置签名 **/
	public static final String USER_SETSIGNATURES = "setUserSignatures";
	/** 设置生日 **/
	public static final String USER_SETBIRTHDAY = "setUserBirthday";

	// 聊天
	public static final String CHAT_UPLOADTOSERVER = "saveprivatemessage";// 发送消息
	/**
	 * Chat, follower and privacy endpoints, also passed as invokeMethodName.
	 */
	public static final String CHAT_GETPRIVATELIST = "getprivatemessageuserlist";// 获取私信列表
	public final static String CHAT_Gethaibitfanscount = "gethaibitfanscount";// 关注
	public final static String CHAT_Getfanslist = "getfanslist";// 粉丝列表
	public final static String CHAT_Getusersinfos = "getusersinfos";
	public final static String CHAT_hottjhabit ="hottjhabit";
	public final static String CHAT_getHabitClocklist="getHabitClocklist";
	 //个人隐私
	public final static String CHAT_getPrivatehabituser="getPrivatehabituser";
	 //个人隐私
	public final static String CHAT_setPrivatehabituser="setPrivatehabituser";
	// 更新
	public final static String CHAT_updatePrivatehabituser="updatePrivatehabituser";
	/**
	 * Paired with CHAT_delfans below, and sent through the same request methods.
	 */
	public final static String CHAT_addfans="addfans";
	
	public final static String CHAT_delfans="delfans";
}
