/*
 * Screen where a user writes a help request and a contact value, then submits them. Clicking the
 * right_text view checks that the help text is not blank, builds a form map with both fields plus
 * the current user's id and nickname, and passes it to MyProtocol with request code 1001. The
 * reply comes back as a Message on mHandler, and its JSON "message" field decides between a
 * success toast and a failure toast. initHandler runs before any click so that mHandler is set
 * when a request is sent.
 */
package com.example.accustomtree;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.example.accustomtree.base.BaseActivity;
import com.example.accustomtree.net.http.MyProtocol;
import com.example.accustomtree.utils.ToastUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Contactus extends BaseActivity {

    EditText help,mail;
    private Handler mHandler;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contactus);
        setLeft(true, true, "寻求帮助");
        setRight(true, "保存", this);
        // The handler is created before the views so it exists before any submission can happen.
        initHandler();
        initView();
    }

    private void initView() {
        help = (EditText) findViewById(R.id.help);
        mail = (EditText) findViewById(R.id.mail);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.right_text:
                // Trimming means whitespace-only input counts as empty. The mail field is not
                // checked, so it may be sent blank.
                if (help.getText().toString().trim().equals("")){
                    ToastUtils.show(this,"输入内容不能为空哦");
                }else{
                    currencyModify("gethelp",1001);
                }
                break;
        }
    }

    /**
     * The value of which is passed to MyProtocol as the code that the handler switches on, so case
     * 1001 must match the value passed from onClick.
     */
    private void currencyModify(String str, final int which){
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("content",help.getText().toString().trim());
        map.put("phone",mail.getText().toString().trim());
        // This reads application.user, so a user object must be present when submitting.
        map.put("user_id",application.user.local_userId);
        map.put("uname",application.user.nickname);
        MyProtocol.requestJsonFromNet(mHandler, which, map, str, Contactus.this, true, null);

    }

    private void initHandler(){
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1001:
                        try {
                            // If the reply is not JSON or has no message field, a JSONException is
                            // thrown and caught, and no toast is shown.
                            if (new JSONObject(msg.obj.toString()).getString("message").equals("成功")) {
                                ToastUtils.show(context, "提交成功");
                            }else{
                                ToastUtils.show(context, "提交失败");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        break;
                }
            }
        };
    }
}
