/*
 * Shows a reminder form with a 24-hour time picker, a row of weekday checkboxes, a reminder way
 * and a note, then returns to HabitSettingActivity. initView wires views and click targets to
 * onClick, and initCheckBox collects the checkboxes from the children of group_checkbox. onClick
 * builds a new AlertDialog.Builder on each click and uses it only in the way and remarks cases,
 * whose choices only change labels on this page. Confirm and back both start HabitSettingActivity
 * with an isSetting flag, then finish this page.
 */
package com.example.accustomtree.accustom.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.example.accustomtree.R;

public class SettingTimeActivity extends Activity implements View.OnClickListener {

    private TimePicker setting_timePicker;
    private LinearLayout group_checkbox;
    private RelativeLayout setting_way_rl, setting_remarks_rl;
    private TextView setting_confirm_tv, setting_way_tv, setting_remarks_tv;
    private ImageView back_btn;
    Intent intent;
    /**
     * Sized from the child count of group_checkbox, so it follows the layout rather than a fixed
     * seven.
     */
    private CheckBox[] cbs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_habit_setting_time_layout);

        initView();
        initCheckBox();


    }

    public void initView() {

        setting_timePicker = (TimePicker) findViewById(R.id.setting_timePicker);
        setting_timePicker.setIs24HourView(true);     // 设置是否是24小时制

        group_checkbox = (LinearLayout) findViewById(R.id.group_checkbox);

        setting_way_rl = (RelativeLayout) findViewById(R.id.setting_way_rl);
        setting_remarks_rl = (RelativeLayout) findViewById(R.id.setting_remarks_rl);
        setting_way_tv = (TextView) findViewById(R.id.setting_way_tv);
        setting_remarks_tv = (TextView) findViewById(R.id.setting_remarks_tv);
        setting_way_rl.setOnClickListener(this);
        setting_remarks_rl.setOnClickListener(this);

        setting_confirm_tv = (TextView) findViewById(R.id.setting_confirm_tv);
        back_btn = (ImageView) findViewById(R.id.back_btn);

        back_btn.setOnClickListener(this);
        setting_confirm_tv.setOnClickListener(this);


    }

    public void initCheckBox() {
        // Every child of group_checkbox is cast to CheckBox, so any other view placed in that
        // layout throws ClassCastException here.
        group_checkbox = (LinearLayout) findViewById(R.id.group_checkbox);
        cbs = new CheckBox[group_checkbox.getChildCount()];
        for (int i = 0; i < cbs.length; i++) {
            cbs[i] = (CheckBox) group_checkbox.getChildAt(i);
            cbs[i].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                }
            });
        }
    }

    @Override
    public void onClick(View v) {


        // A fresh builder on each click keeps a title, item list or view from an earlier dialog
        // out of the next one.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        switch (v.getId()) {
            case R.id.back_btn:
                intent = new Intent(SettingTimeActivity.this, HabitSettingActivity.class);
                // Back sends isSetting false and confirm sends true; neither intent carries the
                // time, days or note.
                intent.putExtra("isSetting", false);
                startActivity(intent);
                SettingTimeActivity.this.finish();
                break;

            case R.id.setting_confirm_tv:

                intent = new Intent(SettingTimeActivity.this, HabitSettingActivity.class);
                intent.putExtra("isSetting", true);
                startActivity(intent);
                SettingTimeActivity.this.finish();
                break;

            case R.id.setting_way_rl:
                final String wayItem[] = {"闹钟", "通知栏提醒"};
                dialog.setTitle("提醒方式");
                dialog.setItems(wayItem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // which is the item index in wayItem, so 0 maps to the alarm label and 1
                        // to the notification label.
                        if (which == 0) {
                            setting_way_tv.setText("闹钟");
                        } else if (which == 1) {
                            setting_way_tv.setText("通知栏提醒");
                        }
                    }
                });
                dialog.show();
                break;
            case R.id.setting_remarks_rl:
                dialog.setTitle("提醒备注");
                final EditText et = new EditText(this);

                // Prefills the editor with the current note; the positive button copies the editor
                // text back to the label, and the negative one cancels without changing it.
                if (!setting_remarks_tv.getText().equals("")) {
                    et.setText(setting_remarks_tv.getText());
                }
                dialog.setView(et);
                dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        setting_remarks_tv.setText(et.getText());
                    }
                });

                dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                });
                dialog.show();
                break;
            default:

                break;

        }
    }
}
