/*
 * Holds name/count rows in memory, with an exact-match search over them. getData adds 100 rows,
 * and search copies every row whose name equals the query into searchmap.
 */
package com.example.accustomtree.accustom.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchActivity extends Activity {

    private ListView search_list;
    private RelativeLayout search_keyword_btn;
    private TextView search_keyword_tv;
    private EditText etSearch;
    private ImageView ivDeleteText;
    SimpleAdapter mSimpleAdapter;
    List<Map<String, String>> map = new ArrayList<Map<String, String>>();
    List<Map<String, String>> searchmap = new ArrayList<Map<String, String>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Matches are appended without clearing searchmap, so repeated searches pile up duplicates. A
     * null query matches nothing.
     */
    public void search(String s) {
        for (Map<String, String> m :
                map) {
            String ss = m.get("name");
            if (ss.equals(s)) {
                searchmap.add(m);
            }
        }
    }

    /**
     * Names take a letter plus the index, for example i = 15 gives "b15" and "10115人坚持". The
     * indexes 10, 20, 30 and those of 40 and above stay "a", and each call adds another 100 rows.
     */
    public void getData() {
        for (int i = 0; i < 100; i++) {
            Map<String, String> m = new HashMap<String, String>();
            String str = "a";
            if (i > 10 && i < 20) {

                str = "b";
            } else if (i > 20 && i < 30) {

                str = "c";
            } else if (i > 30 && i < 40) {

                str = "d";
            }

            m.put("name", str + i);
            m.put("count", "101" + i + "人坚持");
            map.add(m);
        }
    }
}
