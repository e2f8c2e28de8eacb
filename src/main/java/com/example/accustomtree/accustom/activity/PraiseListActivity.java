/*
 * Shows the users who praised one item, fetched from "getsingpriseuser" using the item id passed
 * in the intent extra "id" and the current user's code. getData posts the request through
 * MyProtocol with message code 1003, and the handler's 1003 branch replaces the list and attaches
 * a fresh adapter that shares the same handler. Message codes 1001 and 1002 set the isgz flag of
 * the adapter's current position to "0" or "1" and push the list back. onResume clears and
 * refetches, and tapping a row opens PersonalHomePageActivity for that user.
 */
package com.example.accustomtree.accustom.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.example.accustomtree.R;
import com.example.accustomtree.adapter.PraiseListAdapte;
import com.example.accustomtree.base.BaseActivity;
import com.example.accustomtree.bean.PraiseListBean;
import com.example.accustomtree.net.http.MyProtocol;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PraiseListActivity extends BaseActivity {
    private ListView listView;
    String id;
    /**
     * This reference is replaced by bean.result when data arrives, so the click listener reads the
     * field at click time rather than holding on to the first list.
     */
    private List<PraiseListBean.Praise> mList = new ArrayList<PraiseListBean.Praise>();
    private PraiseListAdapte myAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_praise);
        setLeft(true, true, "点赞列表");
        // The handler must exist before the adapter is built, because the adapter receives it as a
        // constructor argument.
        initHandler();
        id = this.getIntent().getStringExtra("id");
        listView = (ListView) this.findViewById(R.id.praise_content);
        // This adapter is not attached to the list view; the list only gets an adapter when the
        // 1003 response arrives.
        myAdapter = new PraiseListAdapte(mList, PraiseListActivity.this, handler);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes whatever list mList points to at the moment of the tap.
                PraiseListBean.Praise praise = mList.get(position);
                Intent intent = new Intent(PraiseListActivity.this, PersonalHomePageActivity.class);
                intent.putExtra("user_name", praise.uname);
                intent.putExtra("user_id", praise.user_id);
                intent.putExtra("user_code", praise.usercode);
                intent.putExtra("panduan", "1");
                startActivity(intent);
            }
        });
        getData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Stale rows are dropped before the refetch, so the list does not show old data while the
        // request is pending.
        mList.clear();
        myAdapter.notifyDataSetChanged();
        getData();
    }

    private void getData() {
        String url = "getsingpriseuser";
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("sing_id", id);
        // This needs a logged-in user, because a null application.user would throw here.
        map.put("usercode", application.user.userId);
        TypeToken<PraiseListBean> typeToken = new TypeToken<PraiseListBean>() {
        };
        // The type token tells MyProtocol how to parse the reply into a PraiseListBean, and the
        // handler picks it up under code 1003.
        MyProtocol.requestFromNet(handler, 1003, map, url, this, true, typeToken);
    }

    private void initHandler() {
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 1001: {
                        Log.e("aaaa", "aaaa");
                        int position = myAdapter.getPosition();
                        Log.e("aaaa", "aaaa" + position);
                        // A negative position changes no row, but the list is still handed back to
                        // the adapter.
                        if (position >= 0) {
                            mList.get(position).isgz = "0";
                        }
                        myAdapter.setData(mList);
                    }
                    break;
                    case 1002: {
                        Log.e("bbbbb", "bbbbb");
                        int position = myAdapter.getPosition();
                        Log.e("bbbbb", "bbbbb" + position);

                        if (position >= 0) {
                            mList.get(position).isgz = "1";
                        }
                        myAdapter.setData(mList);

                    }
                    break;
                    case 1003:
                        PraiseListBean bean = (PraiseListBean) msg.obj;
                        // Both branches rebuild the adapter. A null bean, a null result or an
                        // empty result all end in an empty list.
                        if (bean != null && bean.result != null && bean.result.size() > 0) {
                            // Clearing before the swap also empties the old list object, which
                            // earlier adapters still hold.
                            mList.clear();
                            mList = bean.result;
                            myAdapter = new PraiseListAdapte(mList, PraiseListActivity.this, handler);
                            listView.setAdapter(myAdapter);
                        } else {
                            mList.clear();
                            myAdapter = new PraiseListAdapte(mList, PraiseListActivity.this, handler);
                            listView.setAdapter(myAdapter);
                        }

                        break;

                    default:
                        break;
                }
            }
        };
    }

    @Override
    public void onClick(View v) {

    }


}
