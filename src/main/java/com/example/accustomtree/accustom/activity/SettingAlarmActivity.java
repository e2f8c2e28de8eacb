/*
 * Lets the user pick a time and weekdays for a habit reminder, schedules one wake-up alarm per
 * computed start time through AlarmManager, then posts the same settings to the server. onCreate
 * reads the habit id and title from the launching intent. initView must run before
 * setCheckBoxListener because the checkbox array is only filled there. Checkbox listeners keep the
 * days flags in step, and the confirm click turns those flags into a weekday list for
 * AlarmUtils.getNextAlarmTime. The reply handler closes the page on code 1001, and the static
 * cancelAlarm lets other code drop a habit's alarms using the same request codes.
 */
package com.example.accustomtree.accustom.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.example.accustomtree.R;
import com.example.accustomtree.base.BaseActivity;
import com.example.accustomtree.net.http.MyProtocol;
import com.example.accustomtree.service.Alarm;
import com.example.accustomtree.utils.AlarmUtils;
import com.example.accustomtree.utils.DialogUtils;
import com.example.accustomtree.utils.ToastUtils;
import com.example.accustomtree.utils.Utils;

import java.util.Calendar;
import java.util.HashMap;

/**
 * 设置习惯提醒的页面
 */
public class SettingAlarmActivity extends BaseActivity {
    private TimePicker tp;
    private CheckBox settings_sunday,settings_monday,settings_tuesday, settings_weensday, settings_thirsday, settings_friday, settings_saturday;
    private AlarmManager am;
    private String habitId,habitName;
    private TextView alarm_type,alarm_beizhu;


    /**
     * Reminder mode passed to the Alarm receiver and to the server: 0 for alarm clock, 1 for
     * notification bar; the default 1 stands until the user picks one in the type dialog.
     */
    private int alarmType=1;



    /**
     * Built from fields that are still null at construction, so the array holds seven nulls until
     * initView fills each slot from the layout; index 0 is Sunday through 6 Saturday.
     */
    private CheckBox[] checkBoxs = {settings_sunday, settings_monday, settings_tuesday, settings_weensday, settings_thirsday, settings_friday, settings_saturday};
    /**
     * One flag per weekday in the same Sunday-first order as checkBoxs, "1" for checked and "0"
     * otherwise; read only when the reminder is confirmed.
     */
    private String[] days = {"0","0","0","0","0","0","0"};
    /**
     * Trigger times in epoch milliseconds from AlarmUtils.getNextAlarmTime; each entry becomes one
     * alarm, so the length decides how many request codes setAlarm uses.
     */
    private long[] startTime;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_alarm);
        habitId = getIntent().getStringExtra("habit_id");
        habitName=getIntent().getStringExtra("title");
        setLeft(true,true,"设置提醒");
        setRight(true,"确定",this);
        initHandler();
        initView();
        setCheckBoxListener();
    }

    /**
     * 初始化View的方法, 提醒的类型, 选择的提醒时间 星期等
     */
    private void initView() {

        am = (AlarmManager) getSystemService(ALARM_SERVICE);
        tp = (TimePicker) super.findViewById(R.id.settings_time_picker);
        checkBoxs[0] = (CheckBox) findViewById(R.id.settings_sunday);
        checkBoxs[1] = (CheckBox) findViewById(R.id.settings_monday);
        checkBoxs[2] = (CheckBox) findViewById(R.id.settings_tuesday);
        checkBoxs[3] = (CheckBox) findViewById(R.id.settings_weensday);
        checkBoxs[4] = (CheckBox) findViewById(R.id.settings_thirsday);
        checkBoxs[5] = (CheckBox) findViewById(R.id.settings_friday);
        checkBoxs[6] = (CheckBox) findViewById(R.id.settings_saturday);

        tp.setIs24HourView(true);
        // Starts the picker at the current hour and minute, so confirming without touching it uses
        // the present time in 24-hour form.
        long time = System.currentTimeMillis();
        Calendar mCalendar = Calendar.getInstance();
        mCalendar.setTimeInMillis(time);
        int mHour = mCalendar.get(Calendar.HOUR_OF_DAY);
        int mMinute = mCalendar.get(Calendar.MINUTE);
        tp.setCurrentHour(mHour);
        tp.setCurrentMinute(mMinute);

        alarm_type=(TextView) findViewById(R.id.setting_alarm_type);
        alarm_beizhu=(TextView) findViewById(R.id.setting_alarm_beizhu);
        alarm_type.setOnClickListener(this);
        alarm_beizhu.setOnClickListener(this);
    }

    private void initHandler() {

        // Receives the network reply; only what 1001, the code handed to MyProtocol in
        // setAlarmToService, is acted on, showing a toast and closing the page.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                int what = msg.what;
                if (what == 1001){//设置成功
                    ToastUtils.show(getApplication(),"设置成功");
                    SettingAlarmActivity.this.finish();
                }
            }
        };

    }

    /**
     * 监听7个checkbox来判断星期的方法
     */
    private void setCheckBoxListener() {
        for ( int i=0;i<checkBoxs.length;i++) {
            // Each listener captures its own pos, so toggling the Tuesday box (index 2) writes
            // only days[2].
            final int pos = i;
            CheckBox cb = checkBoxs[i];
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        days[pos] = "1";
                    } else {
                        days[pos] = "0";
                    }
                }
            });
        }
    }

    /**
     * Kept as fields because setAlarmToService reads the hour, minute and weekday list chosen in
     * the last confirm click.
     */
    int hour = 0;
    int min = 0;
    String str = "";
    String defaultStr = "";
    @Override
    public void onClick(View v) {
     switch (v.getId()){
         case R.id.right_text:
             // Resets both lists so a second confirm doesn't append to the weekday string built by
             // the first.
             str = defaultStr = "";
             hour = tp.getCurrentHour();
             min = tp.getCurrentMinute();
             //选择的星期生成str, 字符串如"1,2,5,"
             for (int i = 0; i < days.length; i++) {
                 if ("1".equals(days[i])) {
                     // With Monday and Friday checked, str becomes "1,5," while defaultStr always
                     // ends up "0,1,2,3,4,5,6,".
                     str += i + ",";

                 }
                 defaultStr+= i + ",";
             }
             if (str.length()<=0) {
                 //未选择星期时使用全部星期
                 startTime = AlarmUtils.getNextAlarmTime(defaultStr,hour+":"+min);
             }else {
                 // Drops the trailing comma, so "1,5," is passed as "1,5"; the time has no zero
                 // padding, so 7:05 becomes "7:5".
                 startTime = AlarmUtils.getNextAlarmTime(str.substring(0,str.length()-1),hour+":"+min);
             }
             // Alarms are scheduled before the server request is sent; the handler does not cancel
             // them on any reply.
             setAlarm();
             setAlarmToService();
             break;
         // Opens a two-choice dialog whose TextViews route back to this onClick as R.id.camera and
         // R.id.gallery.
         case R.id.setting_alarm_type:
             // 提醒方式 0为闹钟 1为通知栏
             LinearLayout childView = (LinearLayout) LayoutInflater.from(
                     SettingAlarmActivity.this).inflate(R.layout.two_line_text,
                     null);
             ((TextView) childView.findViewById(R.id.camera))
                     .setText("闹铃");

             ((TextView) childView.findViewById(R.id.gallery))
                     .setText("通知栏提醒");

             ((TextView) childView.findViewById(R.id.camera))
                     .setOnClickListener(SettingAlarmActivity.this);
             ((TextView) childView.findViewById(R.id.gallery))
                     .setOnClickListener(SettingAlarmActivity.this);
             DialogUtils.AlertImageSelectDialog(SettingAlarmActivity.this,
                     "提醒方式", childView, SettingAlarmActivity.this, false,
                     null, true);

             break;
         case R.id.setting_alarm_beizhu:
             // Opens an editable text dialog for a note; its button only dismisses the dialog
             // through DialogUtils.
             LinearLayout childView1 = (LinearLayout) LayoutInflater.from(
                     SettingAlarmActivity.this).inflate(R.layout.alert_edittext,
                     null);
             EditText text=(EditText)childView1.findViewById(R.id.alert_edt);
             text.setEnabled(true);
             text.setFocusable(true);
             text.setFocusableInTouchMode(true);
             DialogUtils.AlertCustomDialog(SettingAlarmActivity.this,"提醒备注",childView1,
                     new View.OnClickListener() {
                         @Override
                         public void onClick(View v) {
                             DialogUtils.dismissDialog();
                         }
                     },true,null,true);

             break;
         // Both choice cases update the label and alarmType, then close the dialog opened by the
         // setting_alarm_type case.
         case R.id.camera://闹钟
             alarm_type.setText("闹钟");
             alarmType = 0;
             DialogUtils.dismissDialog();
             break;
         case R.id.gallery://通知栏提醒
             alarm_type.setText("通知栏提醒");
             alarmType = 1;
             DialogUtils.dismissDialog();
             break;
         default:
             break;
     }
    }

    private void setAlarm() {

        // Explicit intent to the Alarm class carrying the habit name and alarm type, shared by
        // every PendingIntent scheduled below.
        Intent intent = new Intent(this, Alarm.class);

       intent.putExtra("accustomName",habitName);
        intent.putExtra("alarmType",alarmType);
        // Days dropped since the last reminder must not keep ringing.
        cancelAlarm(this, habitId);

        //闹钟的“周” 概念
        for (int i = 0; i < startTime.length; i++) {
            // With habit id "12", the entries of startTime get request codes 84, 85, 86 and so on;
            // RTC_WAKEUP wakes the device at each wall-clock time.
            PendingIntent pendingIntent = alarmIntent(this, habitId, i, intent);
            am.set(AlarmManager.RTC_WAKEUP, startTime[i], pendingIntent);
        }
    }


    /**
     * Cancels every alarm of the habit's reminder, as when it is deleted or set again.
     */
    public static void cancelAlarm(Context context, String habitId) {
        AlarmManager am = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        for (int i = 0; i < 7; i++) {
            // A fresh Intent without extras still matches the scheduled ones, because
            // PendingIntent matching ignores extras; cancelling indexes 0 to 6 covers any count of
            // start times up to 7.
            am.cancel(alarmIntent(context, habitId, i, new Intent(context, Alarm.class)));
        }
    }

    /**
     * The request code is habit id × 7 plus the index: at most 7 days are set, so each entry in
     * startTime gets its own PendingIntent that no other habit's reminder shares. A shared code
     * would make later set calls replace earlier alarms. habitId must be a non-null numeric
     * string. FLAG_UPDATE_CURRENT hands on the new name and alarm type.
     */
    private static PendingIntent alarmIntent(Context context, String habitId, int i, Intent intent) {
        return PendingIntent.getBroadcast(context, Utils.string2Int(habitId.trim()) * 7 + i, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Sends the reminder to the setHabitClock endpoint; timecycle is the raw str, trailing comma
     * included, and is empty when no day was checked.
     */
    private void setAlarmToService() {
        String url = "setHabitClock";
       HashMap<String,String> map = new HashMap<>();
        map.put("habit_id",habitId);
        map.put("user_id",application.user.local_userId);
        map.put("state",alarmType+"");
        map.put("clocktime",hour+":"+min);
        map.put("timecycle",str);

        // Passes handler and 1001 so the reply lands in the handler set up by initHandler.
        MyProtocol.requestFromNet(handler,1001,map,url,SettingAlarmActivity.this,true);
    }
}
