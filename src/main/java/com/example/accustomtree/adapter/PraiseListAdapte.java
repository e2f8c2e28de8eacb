/*
 * Lists the users who praised a post, each with avatar, name, signature and a follow button whose
 * label and action come from the isgz flag. Pressing the button records the row in currentIndex,
 * readable through getPosition. It then sends two requests through MyProtocol, a friend change and
 * a fan change, whose replies reach the caller's Handler with what codes 1001 or 1002 and 1008 or
 * 1009.
 */
package com.example.accustomtree.adapter;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.accustomtree.R;
import com.example.accustomtree.android.ATPApplication;
import com.example.accustomtree.bean.PraiseListBean;
import com.example.accustomtree.net.http.MyProtocol;
import com.example.accustomtree.utils.CircularImage;
import com.example.accustomtree.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PraiseListAdapte extends BaseAdapter {
    private List<PraiseListBean.Praise> mList;
    private Activity activity;
    Handler handler;
    private ATPApplication app;
    /**
     * -1 until a follow button is pressed. After that it holds the position of the row last
     * pressed.
     */
    private int currentIndex = -1;
    boolean isMyFriend = true;

    /**
     * A null list becomes empty so getCount works. setData does not repeat this check.
     */
    public PraiseListAdapte(List<PraiseListBean.Praise> mList, Activity context, Handler handler) {
        this.mList = mList;
        if (this.mList == null) {
            this.mList = new ArrayList<PraiseListBean.Praise>();
        }
        this.activity = context;
        this.handler = handler;
        this.app = (ATPApplication) activity.getApplication();
    }

    public void setData(List<PraiseListBean.Praise> mList) {
        this.mList = mList;
        notifyDataSetChanged();
    }

    public int getPosition() {
        return currentIndex;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_praise, null);
            viewHolder = new ViewHolder();
            viewHolder.headerView = (CircularImage) convertView.findViewById(R.id.praise_header);
            viewHolder.praise_name = (TextView) convertView.findViewById(R.id.praise_name);
            viewHolder.praise_tag = (TextView) convertView.findViewById(R.id.praise_tag);
            viewHolder.praise_focus = (TextView) convertView.findViewById(R.id.praise_focus);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        final PraiseListBean.Praise info = (PraiseListBean.Praise) getItem(position);
        // A null isgz hides the button. "3" marks the current user and also hides it. "0" shows
        // unfollow on a gray button, and "1" shows follow. Any other value leaves the button
        // visible with the text and background it last had.
        if (info.isgz != null) {
            Log.e("info.isgz", "" + info.isgz);
            viewHolder.praise_focus.setVisibility(View.VISIBLE);
            if (info.isgz.equals("3")) {// isgz=3,自己不显示任何操作
                viewHolder.praise_focus.setVisibility(View.GONE);
            } else if (info.isgz.equals("0")) {// isgz=0,取消关注
                viewHolder.praise_focus.setVisibility(View.VISIBLE);
                isMyFriend = true;
                viewHolder.praise_focus.setText("取消关注");
                viewHolder.praise_focus.setBackgroundResource(R.drawable.btn_gray_shape_radius);
            } else if (info.isgz.equals("1")) {// isgz=1,关注
                viewHolder.praise_focus.setVisibility(View.VISIBLE);
                viewHolder.praise_focus.setText("关注");
                viewHolder.praise_focus.setBackgroundResource(R.drawable.btn_shape_radius);
                isMyFriend = false;
            }
        } else {
            viewHolder.praise_focus.setVisibility(View.GONE);
        }

        viewHolder.praise_focus.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Both requests use the same flag: "1" adds the friend and the fan link, and "0"
                // removes both. Other values send nothing.
                currentIndex = position;
                if (info.isgz.equals("1") || info.isgz.equals("0")) {
                    focusFriend(info.usercode, info.isgz);// 关注朋友
                    focusFans(info.user_id, info.isgz);
                }
            }
        });

        // An empty name or signature clears what a recycled row showed for its last user.
        if (!TextUtils.isEmpty(info.uname))
            viewHolder.praise_name.setText(info.uname);
        else
            viewHolder.praise_name.setText("");
        if (!TextUtils.isEmpty(info.signature))
            viewHolder.praise_tag.setText(info.signature);
        else
            viewHolder.praise_tag.setText("");
        // The avatar URL is used as given, with no BaseUrl prefix.
        Utils.showImage(info.imgsrc, viewHolder.headerView);
        return convertView;
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    /**
     * "1" maps to addFriends with what 1001, and "0" maps to removeFriends with what 1002. The
     * praiser is identified by usercode.
     */
    private void focusFriend(String usercode, String isgz) {
        String url = "";
        int tag = -1;
        if (isgz.equals("1")) {
            url = "addFriends";
            tag = 1001;
        } else if (isgz.equals("0")) {
            url = "removeFriends";
            tag = 1002;
        }
        HashMap<String, String> map = new HashMap<String, String>();
        // This request identifies the current user by userId, while focusFans uses local_userId.
        map.put("usercode", app.user.userId);
        map.put("friendusercode", usercode);

        MyProtocol.requestFromNet(handler, tag, map, url, activity, false);
    }

    /**
     * "1" maps to addfans with what 1008, and "0" maps to delfans with what 1009. The current
     * user's local_userId is sent as the fan of the praiser's user_id.
     */
    private void focusFans(String userId, String isgz) {
        String url = "";
        int tag1 = -1;
        if (isgz.equals("1")) {
            url = "addfans";
            tag1 = 1008;
        } else if (isgz.equals("0")) {
            url = "delfans";
            tag1 = 1009;
        }
        HashMap<String, String> maps = new HashMap<String, String>();
        maps.put("user_id", userId);
        maps.put("fans_id", app.user.local_userId);
        MyProtocol.requestFromNet(handler, tag1, maps, url, activity, false);
    }

    /**
     * Cached child views of one praise row, stored in the row's tag.
     */
    class ViewHolder {
        CircularImage headerView;
        TextView praise_name;
        TextView praise_tag;
        TextView praise_focus;
    }
}
