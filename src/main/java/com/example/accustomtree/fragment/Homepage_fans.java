/*
 * Shows the fans of the userId in the fragment's arguments, fetched as "getfanslist", and opens a
 * chat with the tapped fan. onCreateView reads the arguments, sets up the row click and sends the
 * first request. The reply comes back to the handler as 1001, which replaces the list field and
 * builds a new Homepage_fansAdapte. That adapter holds the same handler and can post 1002 to
 * reload, or 1003 to show a toast. onResume clears the rows and requests again, so a first display
 * sends two requests.
 */
package com.example.accustomtree.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.example.accustomtree.R;
import com.example.accustomtree.accustom.activity.AddFriendsActivity;
import com.example.accustomtree.accustom.activity.HuanXinChatActivity;
import com.example.accustomtree.adapter.Homepage_fansAdapte;
import com.example.accustomtree.android.ATPApplication;
import com.example.accustomtree.bean.FriendBean;
import com.example.accustomtree.net.http.MyProtocol;
import com.example.accustomtree.utils.ToastUtils;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists fans of userId from "getfanslist"; tapping a row opens a chat. Needs arguments carrying
 * "userId"; "panduan" and userId are handed to the adapter together with the handler.
 */
public class Homepage_fans extends Fragment implements View.OnClickListener {
    private ListView listView;
    Homepage_fansAdapte myAdapter;
    private List<Map<String, String>> mList = new ArrayList<Map<String, String>>();
    private List<FriendBean.FriendInfo> list = new ArrayList<>();
    ATPApplication app;
    /**
     * Sent as "user_id" and also passed to every adapter.
     */
    String userId;
    /**
     * Held so the listener and handler can start activities and build adapters after onCreateView.
     */
    Activity activity;
    /**
     * panduan is passed to the adapter on every rebuild; both values are read from the arguments
     * as they stand, null when absent.
     */
    String panduan,biaoshi;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A null parent means the root's XML layout parameters are not applied; the layout must
        // contain notification_list.
        View view = inflater.inflate(R.layout.fragment_notification, null);
        app = (ATPApplication) getActivity().getApplication();
        activity = getActivity();
        // getArguments must not be null here, or reading "userId" throws.
        Bundle data = getArguments();
        userId = data.getString("userId");
        panduan = data.getString("panduan");
        biaoshi = data.getString("biaoshi");
        initView(view);
        getList();
        return view;
    }

    private void initView(View view) {
        listView = (ListView) view.findViewById(R.id.notification_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, final View arg1, final int arg2, long arg3) {
                try {
                    // The position indexes the current list, which the handler swaps together with
                    // the adapter. Any failure here is swallowed and the tap does nothing.
                    FriendBean.FriendInfo friend = list.get(arg2);
                    Intent intent = new Intent(activity, HuanXinChatActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("friend", friend);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } catch (Exception e) {

                }


            }
        });
    }

    /**
     * 1001 carries the parsed FriendBean or null, 1002 reloads the list, and 1003 only shows a
     * success toast.
     */
    private Handler handler = new Handler() {
        @SuppressWarnings("unchecked")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1001:
                    // The cast matches the TypeToken used in getList; a failed request delivers
                    // null and takes the else branch.
                    FriendBean user = (FriendBean) msg.obj;
                    if (user != null && user.result != null && user.result.size() > 0) {
                        // Clears the old list before dropping it, so the previous adapter, which
                        // still holds it, shows nothing stale.
                        list.clear();
                        // The field now points at the response list, so row clicks and the adapter
                        // read the same list.
                        list = user.result;
                        Log.e("smsm", list.size() + "");
                        // The adapter receives the handler, which is how it can post 1002 and 1003
                        // back here.
                        myAdapter = new Homepage_fansAdapte(activity, handler, list,userId,panduan);
                        listView.setAdapter(myAdapter);
                    } else {
                        // An empty or failed reply still installs an adapter, so rows from an
                        // earlier load disappear.
                        list.clear();
                        myAdapter = new Homepage_fansAdapte(activity, handler, list,userId,panduan);
                        listView.setAdapter(myAdapter);

                    }
                    break;
                case 1002:
                    Log.e("ss","ss");
                    // Clearing and notifying first empties the rows at once, before the reload
                    // answers. This relies on a 1001 reply having already set myAdapter.
                    list.clear();
                    myAdapter.notifyDataSetChanged();
                    getList();
                    break;
                case 1003:
                    // A short toast on the screen's activity; the list is not changed.
                    ToastUtils.show(activity,"成功");
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        // Only right_text opens the add-friends screen; any other id does nothing.
        switch (v.getId()) {
            case R.id.right_text:
                Intent intent = new Intent(activity, AddFriendsActivity.class);
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refetches on every resume so changes made on other screens show up. The emptied list
        // is shown at once, until the reply.
        list.clear();
        if (myAdapter != null) {
            myAdapter.notifyDataSetChanged();
        }
        getList();
    }

    private void getList() {
        String url = "getfanslist";
        HashMap<String, String> map = new HashMap<String, String>();
        // The server reads the user under "user_id", while the followed list in Homepage_Guanzhus
        // uses "usercode".
        map.put("user_id", userId);
        TypeToken<FriendBean> token = new TypeToken<FriendBean>() {
        };
        // The reply is parsed into FriendBean and posted to handler as 1001.
        MyProtocol.requestFromNet(handler, 1001, map, url, activity, true, token);
    }
}
