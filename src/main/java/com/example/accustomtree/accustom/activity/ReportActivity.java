/*
 * Report screen whose confirm button returns RESULT_OK to the caller, shows a toast and closes. No
 * report data is collected or sent.
 */
package com.example.accustomtree.accustom.activity;

import android.os.Bundle;
import android.view.View;

import com.example.accustomtree.R;
import com.example.accustomtree.base.BaseActivity;
import com.example.accustomtree.utils.ToastUtils;

public class ReportActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);
        setLeft(true, true, "举报");
        setRight(true, "确定", this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.right_text:// 关闭
                // The caller sees RESULT_OK whenever confirm is pressed.
                setResult(RESULT_OK);
                ToastUtils.show(this, "已提交处理");
                finish();
                break;

            default:
                break;
        }

    }
}
