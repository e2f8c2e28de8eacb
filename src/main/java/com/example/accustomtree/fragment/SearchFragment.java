/*
 * Shows a list of habits and lets the user search it or create a habit by title. On creation it
 * requests the default habit list. While the fragment is resumed, search text arrives by
 * broadcast, and each non-empty text sends a title search. Replies come back to one Handler keyed
 * by what code; they swap the adapter between the default and search lists or show a header
 * offering to create the searched habit. Tapping a row or the header opens another screen and
 * finishes the host activity.
 */
package com.example.accustomtree.fragment;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.example.accustomtree.R;
import com.example.accustomtree.accustom.activity.AddHabitactivity;
import com.example.accustomtree.accustom.activity.FirstAddSettingActivity;
import com.example.accustomtree.accustom.activity.OneAccustomListActivity;
import com.example.accustomtree.android.ATPApplication;
import com.example.accustomtree.base.BaseBean;
import com.example.accustomtree.net.http.MyProtocol;
import com.example.accustomtree.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchFragment extends Fragment {
    private ATPApplication app;
    private ListView search_list;
    private MyAdapter mAdapter;
    /**
     * Default habits from the 1003 reply; the adapter shows this list at start and whenever the
     * search text becomes empty.
     */
    List<Map<String, String>> defaultList = new ArrayList<Map<String, String>>();
    private LinearLayout add_head;
    private TextView no_add;
    /**
     * Rows of the latest 1001 search reply, cleared and refilled in place on each reply.
     */
    List<Map<String, String>> searchList = new ArrayList<Map<String, String>>();

    private Handler mHandler;
    private MyReceiver receiver;
    /**
     * Last text received by broadcast, null until the first one; it fills the not-created message,
     * the title sent by addAccustoms and the title passed to the setting screen.
     */
    private String currentSearchText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_layout, null);
        app = (ATPApplication) getActivity().getApplication();
        initView(view);

        return view;
    }

    private void initView(View view) {
        search_list = (ListView) view.findViewById(R.id.search_list);
        add_head = (LinearLayout) view.findViewById(R.id.search_head);
        no_add = (TextView) view.findViewById(R.id.no_add);
        add_head.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                addAccustoms();
            }
        });

        search_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // The position indexes whichever list the adapter currently holds, default or
                // search results, so the row's title and habitid come from that list.
                Map<String, String> map = (Map<String, String>) mAdapter.getItem(arg2);
                Intent intent = new Intent(getActivity(), OneAccustomListActivity.class);
                intent.putExtra("TITLE", map.get("title"));
                intent.putExtra("HABIT_ID", map.get("habitid"));
                startActivity(intent);
                getActivity().finish();
            }
        });
        mAdapter = new MyAdapter();
        // The adapter keeps a reference to defaultList, not a copy, so the in-place clear and
        // addAll of the 1003 reply change what it shows.
        mAdapter.setData(defaultList);
        search_list.setAdapter(mAdapter);

        // MyProtocol.requestFromNet receives this handler with a what code, and replies are told
        // apart here by that code: 1001 title search, 1002 habit added, 1003 default list.
        mHandler = new Handler() {
            @SuppressWarnings("unchecked")
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1001:
                        BaseBean bean = (BaseBean) msg.obj;
                        // A null bean leaves the list and the header as they were.
                        if (bean != null) {
                            List<Map<String, String>> templist = (List<Map<String, String>>) bean.get("result");
                            searchList.clear();
                            if (templist != null && templist.size() > 0) {
                                searchList.addAll(templist);
                                add_head.setVisibility(View.GONE);
                            } else {
                                // An empty or missing result shows the header with the searched
                                // text; a result with rows hides it.
                                add_head.setVisibility(View.VISIBLE);
                                no_add.setText("\"" + currentSearchText + "\"" + "习惯尚未创建");
                            }

                            // On the first search reply this swaps the adapter from defaultList to
                            // searchList.
                            mAdapter.setData(searchList);
                            mAdapter.notifyDataSetChanged();
                        }
                        break;
                    case 1002:
                        // Reply to addAccustoms: the habit was added, so this moves to the setting
                        // screen and closes the current one, unless the user has left it already.
                        if (getActivity() == null) {
                            break;
                        }
                        Intent intent = new Intent(getActivity(), FirstAddSettingActivity.class);
                        // The reply's result string is used as the new habit's id.
                        intent.putExtra("habit_id", ((BaseBean) msg.obj).getStr("result"));
                        intent.putExtra("title", currentSearchText);
                        getActivity().startActivity(intent);
                        getActivity().finish();
                        break;
                    case 1003:
                        BaseBean bean1 = (BaseBean) msg.obj;
                        List<Map<String, String>> templist1 = (List<Map<String, String>>) bean1.getDataMap().get("result");
                        // A reply with no rows leaves defaultList empty and does not call setData.
                        defaultList.clear();
                        if (templist1 != null && templist1.size() > 0) {
                            defaultList.addAll(templist1);
                            mAdapter.setData(defaultList);
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        // The default list is requested only after mHandler exists, since the request hands it the
        // handler for the reply.
        getData();
    }

    /**
     * Sends an empty habit_id with the current search text as title and the user's local id; the
     * 1002 reply opens the setting screen for the new habit.
     */
    private void addAccustoms() {
        String url = "addhabituser";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("habit_id", "");
        params.put("title", currentSearchText);
        params.put("user_id", app.user.local_userId);
        MyProtocol.requestFromNet(mHandler, 1002, params, url, getActivity(), true);
    }

    @Override
    public void onResume() {
        super.onResume();
        registerBroadCast();
    }

    /**
     * Creates a new receiver on each call; onPause unregisters it.
     */
    private void registerBroadCast() {
        IntentFilter filter = new IntentFilter(AddHabitactivity.SEARCH_CHANGED);
        receiver = new MyReceiver();
        getActivity().registerReceiver(receiver, filter);
    }


    /**
     * Searches habits by the given title; the 1001 reply replaces the contents of searchList.
     */
    private void getData(String text) {
        String url = "serachHabitListByTitle";
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("title", text);
        MyProtocol.requestFromNet(mHandler, 1001, map, url, getActivity(), true);
    }

    public void getData() {
        // Requests the habit list of type 0; its 1003 reply fills defaultList.
        HashMap<String, String> map = new HashMap<String, String>();
        String url = "getHabitListByType";
        map.put("type", "0");
        MyProtocol.requestFromNet(mHandler, 1003, map, url, getActivity(), false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The check skips unregistering when onResume never registered a receiver; the field is
        // not cleared here.
        if (receiver != null) {
            getActivity().unregisterReceiver(receiver);
        }
    }

    private class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (AddHabitactivity.SEARCH_CHANGED.equals(intent.getAction())) {
                String text = intent.getStringExtra("text");
                // Empty text restores the default list without a request. Any change hides the
                // create header until a reply with no rows offers the new text.
                // currentSearchText is still updated, so the header and addAccustoms always use
                // the latest text.
                add_head.setVisibility(View.GONE);
                if (TextUtils.isEmpty(text)) {
                    mAdapter.setData(defaultList);
                }
                currentSearchText = text;
                if (!TextUtils.isEmpty(text)) {
                    getData(text);
                }
            }
        }

    }

    private class MyAdapter extends BaseAdapter {
        private List<Map<String, String>> data = new ArrayList<Map<String, String>>();

        /**
         * Stores the given list itself rather than a copy, so later in-place changes to that list
         * appear once the adapter is notified.
         */
        private void setData(List<Map<String, String>> data) {
            this.data = data;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Counts whichever list setData last stored.
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * One holder field is shared by all getView calls; each call reassigns it before use, so
         * it only holds the current row's views.
         */
        ViewHolder viewHolder;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.search_list_item, null);
                viewHolder = new ViewHolder();
                viewHolder.img = (ImageView) convertView.findViewById(R.id.accustom_img);
                viewHolder.number = (TextView) convertView.findViewById(R.id.count);
                viewHolder.title = (TextView) convertView.findViewById(R.id.name);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            Map<String, String> map = (Map<String, String>) getItem(position);
            // A missing or empty personcount shows 0; otherwise the value goes before the same
            // suffix, e.g. "12" gives "12人在坚持".
            if (TextUtils.isEmpty(map.get("personcount"))) {
                viewHolder.number.setText("0" + "人在坚持");
            } else {
                viewHolder.number.setText(map.get("personcount") + "人在坚持");
            }
            viewHolder.title.setText(map.get("title"));
            String img = map.get("imgurl");
            viewHolder.img.setTag(img);
            String tag = (String) viewHolder.img.getTag();
            if (tag != null) {
                tag.equals(img);
            }
            // The tree drawable is set first, so a recycled row starts from it rather than from
            // the previous row's picture, before Utils.showImage is asked for the image at BaseUrl
            // plus the row's imgurl.
            viewHolder.img.setImageResource(R.drawable.tree);
            viewHolder.img.setTag(img);
            Utils.showImage(MyProtocol.BaseUrl + img, viewHolder.img);
            return convertView;
        }
    }

    class ViewHolder {
        ImageView img;
        TextView number;
        TextView title;
    }
}
