/*
 * Lets the user switch the sound and vibration for new messages on or off. Both flags live in
 * shared preferences under "Sound" and "Vibration" and are set to true on the first visit.
 * initView loads them, and set() draws each icon, kai for on and guan for off. Each click flips
 * the pressed row's flag, saves it and redraws its icon, then passes both flags to the chat
 * library's options.
 */
package com.example.accustomtree;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMChatOptions;
import com.example.accustomtree.base.BaseActivity;
import com.example.accustomtree.utils.Utils;

public class Messagesetting extends BaseActivity implements View.OnClickListener{
//消息设置所在的页面
	RelativeLayout Soundrel;    //声音的设置
	RelativeLayout Vibrationrel;    //震动的设置
	boolean Sound;    //声音
	boolean Vibration;    //震动
	ImageView Soundimg;
	ImageView Vibrationimg;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_messagesetting);
		setLeft(true, true, "消息设置");
		initView();
	}
	
	private void initView() {
		Soundimg=(ImageView) findViewById(R.id.Soundimg);
		Vibrationimg=(ImageView) findViewById(R.id.Vibrationimg);
		Soundrel=(RelativeLayout) findViewById(R.id.Soundrel);
		Soundrel.setOnClickListener(this);
		Vibrationrel=(RelativeLayout) findViewById(R.id.Vibrationrel);
		Vibrationrel.setOnClickListener(this);
		// The "first" flag makes the on default apply only once, so later visits keep what the
		// user chose.
		if(!Utils.getShareBooleanData(this, "first", false)){
			Utils.setShareBooleanData(this, "first", true);
			Utils.setShareBooleanData(this, "Sound", true);
			Utils.setShareBooleanData(this, "Vibration", true);
		}
		Sound=Utils.getShareBooleanData(this, "Sound", false);
		Vibration=Utils.getShareBooleanData(this, "Vibration", false);
		set();
	}

	/**
	 * Reads only the two fields, so the flags must be loaded before it runs.
	 */
	public void set() {
		if(Sound){
			Soundimg.setImageResource(R.drawable.kai);
		}else{
			Soundimg.setImageResource(R.drawable.guan);
		}
		if(Vibration){
			Vibrationimg.setImageResource(R.drawable.kai);
		}else{
			Vibrationimg.setImageResource(R.drawable.guan);
		}
	}

	@Override
	public void onClick(View v) {
		if(v==Soundrel){
			if(Sound){
				Sound=false;
				Utils.setShareBooleanData(this, "Sound", false);
				Soundimg.setImageResource(R.drawable.guan);
			}else{
				Sound=true;
				Utils.setShareBooleanData(this, "Sound", true);
				Soundimg.setImageResource(R.drawable.kai);
			}
		}
		if(v==Vibrationrel){
			if(Vibration){
				Vibration=false;
				Utils.setShareBooleanData(this, "Vibration", false);
				Vibrationimg.setImageResource(R.drawable.guan);
			}else{
				Vibration=true;
				Utils.setShareBooleanData(this, "Vibration", true);
				Vibrationimg.setImageResource(R.drawable.kai);
			}
		}
		// 新消息的提示即时跟随开关
		EMChatOptions options = EMChatManager.getInstance().getChatOptions();
		options.setNoticeBySound(Sound);
		options.setNoticedByVibrate(Vibration);
	}
}
