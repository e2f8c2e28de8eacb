/*
 * Shows a grid of the user's past records for one habit. The habit id and user id arrive as intent
 * extras, and getData sends them to the "getUserHistoryHabit" request with message code 1001. Each
 * time the activity resumes, the request runs again. The handler turns the "result" rows into
 * TalkAboutBean objects, replaces mList with them, and refreshes myAdapter, which draws each row
 * from mList. Tapping a cell opens HistoryDetailActivity with that cell's bean.
 */
package com.example.accustomtree.accustom.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.accustomtree.R;
import com.example.accustomtree.base.BaseActivity;
import com.example.accustomtree.base.BaseBean;
import com.example.accustomtree.bean.TalkAboutBean;
import com.example.accustomtree.net.http.MyProtocol;
import com.example.accustomtree.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 历史回顾
 */
public class HistoryListAvtivity extends BaseActivity {

    /**
     * Filled in onCreate from the "id" and "userId" extras, then sent by getData as habit_id and
     * user_id.
     */
    private String habitId;
    private String userId;
    private GridView mGridView;
    /**
     * Holds the grid's data. getCount and getItem read it directly, so every change must be
     * followed by notifyDataSetChanged.
     */
    private List<TalkAboutBean> mList = new ArrayList<TalkAboutBean>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        setLeft(true,true,"历史回顾");
        habitId = getIntent().getStringExtra("id");
        userId = getIntent().getStringExtra("userId");
        Log.e("id",""+habitId);
        // Replaces the handler field that getData passes to MyProtocol, so replies are delivered
        // here. It must be assigned before the first getData call.
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1001:
                        BaseBean bean = (BaseBean) msg.obj;

                        // The "result" entry is cast to a list of string maps without a check. A
                        // missing entry leaves list null.
                        List<Map<String,String>> list = (List<Map<String,String>>) bean.getDataMap().get("result");
                        // The list is cleared before the null or empty check, so an empty or
                        // missing result leaves an empty grid instead of the previous rows.
                        mList.clear();
                        if(list != null && list.size() > 0){
                            // Each map becomes one bean through toBean. For example, 3 result maps
                            // produce 3 beans, added in server order.
                            List<TalkAboutBean> tabList = new ArrayList<TalkAboutBean>();
                            for(Map<String,String> map : list){
                                TalkAboutBean tab = new TalkAboutBean();
                                tab.toBean(map);
                                tabList.add(tab);
                            }

                            mList.addAll(tabList);
                        }
                        // Without this call the GridView keeps its old count and may index past
                        // the new mList.
                        myAdapter.notifyDataSetChanged();

                        break;
                }
            }
        };
        initView();
        getData();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so a first launch makes two requests. Returning
        // from the detail screen reloads the list.
        getData();
    }
    private void initView() {
        mGridView = (GridView) findViewById(R.id.history_girdview);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i maps straight to mList index i, because getItem reads mList.get(i).
                TalkAboutBean bean = (TalkAboutBean) myAdapter.getItem(i);
                Intent intent = new Intent(HistoryListAvtivity.this,HistoryDetailActivity.class);
                Bundle bundle = new Bundle();
                // putSerializable only compiles because TalkAboutBean is Serializable. The detail
                // screen has to read the bean back under the "Accustom" key.
                bundle.putSerializable("Accustom",bean);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        // myAdapter is set when the instance is constructed, so it already exists when onCreate
        // reaches this line.
        mGridView.setAdapter(myAdapter);
    }

    private void getData() {
        String url = "getUserHistoryHabit";
        HashMap<String,String> map = new HashMap<String, String>();
        map.put("user_id", userId);
        map.put("habit_id", habitId);
        Log.e("id",""+habitId);
        Log.e("id",""+application.user.local_userId);

        // Code 1001 must match the case in handleMessage. Any other code would deliver the reply
        // to no branch.
        MyProtocol.requestFromNet(handler, 1001, map,
                url, this, true);
    }
    @Override
    public void onClick(View view) {

    }

    /**
     * Keeps a row's child views so findViewById runs only when a row is first inflated, not on
     * every scroll.
     */
    class ViewHolder{
        public ImageView history_img;
        public TextView history_standed;
        public TextView history_card;
        public TextView history_dianzan;
        public TextView history_pinglun;
    }
    private BaseAdapter myAdapter = new BaseAdapter() {
        private int[] drawables = {R.drawable.usr_note_bg0,R.drawable.usr_note_bg1,R.drawable.usr_note_bg2};

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int i) {
            return mList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // A row id is just its position, so ids change when the list is replaced.
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // A recycled row already carries its ViewHolder as its tag. Only a null convertView
            // needs inflating.
            if(convertView == null){
                convertView = LayoutInflater.from(HistoryListAvtivity.this).inflate(R.layout.item_history, null);
                viewHolder = new ViewHolder();
                viewHolder.history_card = (TextView) convertView.findViewById(R.id.history_card);
                viewHolder.history_img = (ImageView) convertView.findViewById(R.id.history_img);
                viewHolder.history_standed = (TextView) convertView.findViewById(R.id.history_standed);
                viewHolder.history_dianzan = (TextView) convertView.findViewById(R.id.history_dianzan);
                viewHolder.history_pinglun = (TextView) convertView.findViewById(R.id.history_pinglun);
                convertView.setTag(viewHolder);
            }
            else{
                viewHolder = (ViewHolder) convertView.getTag();
            }

            TalkAboutBean bean = (TalkAboutBean) getItem(i);
            Utils.showImage(bean.imgURL, viewHolder.history_img);
            String content = bean.content;
            // Empty fields fall back to defaults: content becomes "", and the counts become "0".
            // For example, an empty keepDay shows 已坚持0天, and keepDay "12" shows 已坚持12天.
            if (TextUtils.isEmpty(content)) {
                content = "";
            }
            viewHolder.history_card.setText(content);

            String keepday = bean.keepDay;
            if(TextUtils.isEmpty(keepday)){
                keepday = "0";
            }
            viewHolder.history_standed.setText("已坚持" + keepday + "天");

            String praiseCount = bean.praiseCount;
            if(TextUtils.isEmpty(praiseCount)){
                praiseCount = "0";
            }
            viewHolder.history_dianzan.setText(praiseCount);

            String commentCount = bean.commentCount;
            if(TextUtils.isEmpty(commentCount)){
                commentCount = "0";
            }
            viewHolder.history_pinglun.setText(commentCount);
            return convertView;
        }
    };
}
