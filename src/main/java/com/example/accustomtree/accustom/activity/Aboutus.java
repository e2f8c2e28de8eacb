/*
 * Fetches the about entries once from the "getabout" endpoint and lists each one as a "type:url"
 * row. The calls in onCreate have to run in order. initHandler sets mHandler before currencyModify
 * passes it to the request. initView finds the ListView before the reply can reach the handler.
 * The reply (case 1001) parses the "result" array into single-key maps that a Communityadapte
 * shows on that ListView.
 */
package com.example.accustomtree.accustom.activity;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;

import com.example.accustomtree.R;
import com.example.accustomtree.adapter.Communityadapte;
import com.example.accustomtree.base.BaseActivity;
import com.example.accustomtree.net.http.MyProtocol;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Aboutus extends BaseActivity {
	ListView list;
	private ArrayList<HashMap<String, Object>> aboutItems = new ArrayList<HashMap<String, Object>>();
    private Communityadapte aboutAdapter;
    private Handler mHandler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_aboutus);
		 setLeft(true, true, "关于习惯树");
		// Must come before currencyModify, because the request takes whatever mHandler holds at
		// call time.
		initHandler();
		initView();
		currencyModify("getabout", 1001);
	}
	private void initView() {
		list=(ListView) findViewById(R.id.list);
		list.setSelector(new ColorDrawable(Color.TRANSPARENT));
	}

	@Override
	public void onClick(View v) {
	}
	//接口数据
		private void currencyModify(String url,int index){
	 	   HashMap<String, String> map = new HashMap<String, String>();
	 	   // Sends no parameters. The index passed here, 1001 from onCreate, is the only case the
	 	   // handler's switch acts on.
	 	   MyProtocol.requestJsonFromNet(mHandler,index, map,url, this, true, null);
	    }
		private void initHandler() {
			mHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case 1001:
						try {
							// A missing "result", "type" or "url" throws and is only logged. Rows
							// parsed before the failure stay in aboutItems, but no adapter is set.
							JSONObject js = new JSONObject(msg.obj.toString());
							JSONArray ia = js.getJSONArray("result");
							for (int i = 0; i < ia.length(); i++) {
								JSONObject jso = ia.getJSONObject(i);
								HashMap<String, Object> map = new HashMap<String, Object>();
								String type = jso.getString("type");
								String url = jso.getString("url");
								// Each row is one map with the single key "date". For example,
								// type "a" and url "b" give "a:b".
								map.put("date",type+":"+url);
								aboutItems.add(map);
							}
							// The adapter is rebuilt over the same aboutItems list that the loop
							// just filled.
							aboutAdapter = new Communityadapte(Aboutus.this, aboutItems);
							list.setAdapter(aboutAdapter);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			};
		}

}
