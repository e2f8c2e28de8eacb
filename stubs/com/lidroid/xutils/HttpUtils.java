// Stand-in for xUtils 2 (com.lidroid.xutils): HttpUtils runs each request on a background thread
// with java.net.HttpURLConnection and calls the RequestCallBack on the main thread.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class HttpUtils {

	private static final int DEFAULT_TIMEOUT = 15 * 1000;
	private static final int POOL_SIZE = 3;

	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(POOL_SIZE,
			new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "HttpUtils");
					t.setDaemon(true);
					return t;
				}
			});

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private int timeout = DEFAULT_TIMEOUT;
	private String responseTextCharset = "UTF-8";

	/** Taken as the request's connect and read timeout, in ms. */
	public void configCurrentHttpCacheExpiry(long currRequestExpiry) {
		timeout = (int) currRequestExpiry;
	}

	/** The charset the answer's text is decoded with. */
	public void configResponseTextCharset(String charSet) {
		responseTextCharset = charSet;
	}

	public void send(HttpRequest.HttpMethod method, String url, RequestParams params,
			final RequestCallBack<String> callBack) {
		final HttpRequest request = new HttpRequest(method, url, params);
		final int requestTimeout = timeout;
		final String charset = responseTextCharset;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				callBack.onStart();
				EXECUTOR.execute(new Runnable() {
					@Override
					public void run() {
						try {
							final ResponseInfo<String> info = request.execute(requestTimeout,
									charset, new HttpRequest.ProgressListener() {
										@Override
										public void onProgress(final long total, final long current) {
											mainHandler.post(new Runnable() {
												@Override
												public void run() {
													callBack.onLoading(total, current, true);
												}
											});
										}
									});
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									callBack.onSuccess(info);
								}
							});
						} catch (final HttpException e) {
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									callBack.onFailure(e, e.getMessage());
								}
							});
						}
					}
				});
			}
		});
	}
}
