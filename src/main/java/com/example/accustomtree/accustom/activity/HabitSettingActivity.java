/*
 * Shows a habit's two setting rows, reminder time and privacy, with states taken from the
 * launching intent's extras. Tapping a row opens that row's setting screen. The back icon starts
 * the add-habit screen and finishes this one.
 */
package com.example.accustomtree.accustom.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.accustomtree.R;

public class HabitSettingActivity extends Activity {
	private Intent intent;
	private TextView habit_add_complete_tv;
	private RelativeLayout setting_time_rl, setting_private_rl;
	private ImageView back_btn;
	private TextView setting_time_state_tv, setting_private_state_tv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or Android rejects the window feature request.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_habit_setting_layout);
		// Read before initView, which reads its extras; the click handlers later overwrite this
		// field.
		intent=getIntent();
		initView();
	}

	private void initView() {
		setting_time_rl = (RelativeLayout) findViewById(R.id.setting_time_rl);
		setting_private_rl = (RelativeLayout) findViewById(R.id.setting_private_rl);
		setting_time_state_tv = (TextView) findViewById(R.id.setting_time_state_tv);
		setting_private_state_tv = (TextView) findViewById(R.id.setting_private_state_tv);
		back_btn = (ImageView) findViewById(R.id.back_btn);
		if(intent.getExtras()!=null){
			// getBoolean returns false when the key is missing, so the row then reads "未设置".
			Boolean flag=intent.getExtras().getBoolean("isSetting");
			if(flag){
				setting_time_state_tv.setText("已设置");
			}else{
				setting_time_state_tv.setText("未设置");
			}
			
			// The privacy state is shown only when it is non-null and non-empty; otherwise the
			// layout's default text stays.
			if((intent.getExtras().getString("state")!=null)&&!"".equals(intent.getExtras().getString("state"))){
				String state=intent.getExtras().getString("state");
				setting_private_state_tv.setText(state);
			}
	}
		back_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Starts a new add-habit screen instead of returning to an earlier one, then
				// closes this one.
				intent=new Intent(HabitSettingActivity.this, AddHabitactivity.class);
				
				startActivity(intent);
				HabitSettingActivity.this.finish();
			}
		});
		setting_time_rl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				intent = new Intent(HabitSettingActivity.this, SettingTimeActivity.class);
				startActivity(intent);
			}
		});
		setting_private_rl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				intent = new Intent(HabitSettingActivity.this, SettingPrivateActivity.class);
				startActivity(intent);
			}
		});
	}

}
