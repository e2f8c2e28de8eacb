/*
 * Lets the user pick one of three visibility levels for a habit and returns the chosen label to
 * HabitSettingActivity. Three click listeners keep exactly one radio button checked and update the
 * label str and code type together. The confirm text starts HabitSettingActivity with str as the
 * "state" extra, while the back button starts it with no extra, and both finish this page
 * afterwards.
 */
package com.example.accustomtree.accustom.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.example.accustomtree.R;

public class SettingPrivateActivity extends Activity {

    private RadioButton[] rb;
    private ImageView back_btn;
    private TextView setting_confirm_tv;
    Intent intent;
    /**
     * Label sent back on confirm; it defaults to the public choice when the user confirms without
     * clicking a button.
     */
    private String str="对所有人公开";
    /**
     * Code matching str once a button is clicked: 0 public, 1 friends, 2 private; it is not put in
     * any intent.
     */
    private String type="3";
    private String user_id;
    private String habitId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_habit_setting_private_layout);

        // The index order of rb matches the codes written to type.
        rb = new RadioButton[3];
        rb[0] = (RadioButton) findViewById(R.id.setting_private_rb1);
        rb[1] = (RadioButton) findViewById(R.id.setting_private_rb2);
        rb[2] = (RadioButton) findViewById(R.id.setting_private_rb3);
        setting_confirm_tv = (TextView) findViewById(R.id.setting_confirm_tv);
        back_btn = (ImageView) findViewById(R.id.back_btn);

        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                intent = new Intent(SettingPrivateActivity.this,HabitSettingActivity.class);
                startActivity(intent);
                SettingPrivateActivity.this.finish();
            }
        });

        setting_confirm_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                intent = new Intent(SettingPrivateActivity.this,HabitSettingActivity.class);
                intent.putExtra("state",str);
                startActivity(intent);
                SettingPrivateActivity.this.finish();
            }
        });

        // Each click sets all three checked states, so exactly one button stays checked however
        // they are grouped in the layout.
        rb[0].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rb[0].setChecked(true);
                rb[1].setChecked(false);
                rb[2].setChecked(false);
                str = "对所有人公开";
                type = "0";
            }
        });

        rb[1].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rb[0].setChecked(false);
                rb[1].setChecked(true);
                rb[2].setChecked(false);
                str = "对好友公开";
                type = "1";
            }
        });

        rb[2].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rb[0].setChecked(false);
                rb[1].setChecked(false);
                rb[2].setChecked(true);
                str = "完全不公开";
                type = "2";
            }
        });
    }
}
