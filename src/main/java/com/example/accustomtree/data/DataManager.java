/*
 * Stores a UserInfo in shared preferences under "user_info" as Gson JSON and reads it back, giving
 * a new empty UserInfo when the stored string is empty.
 */
package com.example.accustomtree.data;

import android.content.Context;

import com.example.accustomtree.bean.UserInfo;
import com.example.accustomtree.utils.SharePreferenceUtils;
import com.google.gson.Gson;

/**
 * Description: 数据管理类
 */
public class DataManager {

    public static UserInfo getUserInfo(Context context) {
        UserInfo info = new UserInfo();
        // The stored string is read twice: once to check that it is non-empty, once to parse it.
        if (SharePreferenceUtils.readString(context, "user_info").length() > 0) {
            info = new Gson().fromJson(SharePreferenceUtils.readString(context, "user_info"), UserInfo.class);
        }
        return info;
    }

    public static void setUserInfo(Context context, UserInfo info) {
        SharePreferenceUtils.keepContent(context, "user_info", new Gson().toJson(info));
    }
}
