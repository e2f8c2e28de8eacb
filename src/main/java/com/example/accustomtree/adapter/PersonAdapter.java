/*
 * Binds a list of TalkAboutBean posts to feed rows showing the poster, habit title, day count,
 * text, an optional picture, praise and comment counts, praiser avatars and a nested comment list.
 * A single click listener per row dispatches on the tapped view's id. It either starts another
 * activity with extras from the post, sends a praise or cancel-praise request whose result goes to
 * the caller's Handler, or calls back the onButtonClickListener. Row actions store the row index
 * in currentClickIndex so the host can read it back through getCurrentPosition. Tapping the
 * picture downloads it on a new thread with getImage and readStream, and the handlers Handler then
 * shows it in an Imagedialog.
 */
package com.example.accustomtree.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.accustomtree.R;
import com.example.accustomtree.accustom.activity.GrowActivity;
import com.example.accustomtree.accustom.activity.HistoryDetailActivity;
import com.example.accustomtree.accustom.activity.OneAccustomListActivity;
import com.example.accustomtree.accustom.activity.PersonalHomePageActivity;
import com.example.accustomtree.accustom.activity.PraiseListActivity;
import com.example.accustomtree.android.ATPApplication;
import com.example.accustomtree.bean.TalkAboutBean;
import com.example.accustomtree.net.http.MyProtocol;
import com.example.accustomtree.utils.AsyncImageLoaders;
import com.example.accustomtree.utils.CircularImage;
import com.example.accustomtree.utils.SmileUtils;
import com.example.accustomtree.utils.Utils;
import com.example.accustomtree.view.Imagedialog;
import com.example.accustomtree.view.QPYListView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 好友-习惯广场的显示数据的适配器
 */
public class PersonAdapter extends BaseAdapter {
    /**
     * The Activity passed to the constructor; it inflates rows and starts every activity opened
     * from a row.
     */
    private Context context;
    private LayoutInflater inflater;
    private List<TalkAboutBean> mList;
    private onButtonClickListener listener;
    /**
     * Screen metrics, read once in the constructor and used to size praiser avatars in
     * density-independent units.
     */
    private DisplayMetrics metric;
    private AsyncImageLoaders imageLoader;
    /**
     * The caller's Handler; praise and cancel-praise results arrive on it with what codes 2000 and
     * 2001.
     */
    private Handler handler;
    /**
     * Supplies the signed-in user's local_userId for praise requests and reply callbacks.
     */
    private ATPApplication app;

    /**
     * -1 until the first praise, comment, more-button or comment-item click. After that it holds
     * the position of the row last acted on and is never reset, not even by setData.
     */
    private int currentClickIndex = -1;

    /**
     * The activity's Application must be an ATPApplication or the cast throws. The list is kept by
     * reference and must not be null, because getCount calls size() on it.
     */
    public PersonAdapter(Activity activity, List<TalkAboutBean> list, onButtonClickListener listener, Handler mHandler) {
        this.context = activity;
        imageLoader = new AsyncImageLoaders(context);
        this.mList = list;
        this.listener = listener;
        inflater = LayoutInflater.from(context);
        handler = mHandler;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        metric = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metric);
        app = (ATPApplication) activity.getApplication();

    }


    /**
     * When false, each row shows at most its four newest comments.
     */
    private boolean isPersonMain = false;

    /**
     * Only affects rows bound after this call, since it does not call notifyDataSetChanged.
     */
    public void setIsPersonMain(boolean bool) {
        isPersonMain = bool;
    }

    /**
     * Swaps in the new list and redraws. Unlike PraiseListAdapte, nothing here replaces a null
     * list.
     */
    public void setData(List<TalkAboutBean> mList) {
        this.mList = mList;
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Rows are recycled. A reused convertView carries its ViewHolder in its tag, so
        // findViewById runs only once per inflated row.
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_person_accustom, null);
            viewHolder = new ViewHolder();
            viewHolder.header_view = (CircularImage) convertView.findViewById(R.id.person_header_view);
            viewHolder.person_name = (TextView) convertView.findViewById(R.id.person_name);
            viewHolder.time = (TextView) convertView.findViewById(R.id.person_time);
            viewHolder.accustom_name = (TextView) convertView.findViewById(R.id.person_title);
            viewHolder.day = (TextView) convertView.findViewById(R.id.person_day);
            viewHolder.content = (TextView) convertView.findViewById(R.id.person_content);
            viewHolder.dianzan = (TextView) convertView.findViewById(R.id.person_dianzan);
            viewHolder.pinglun = (TextView) convertView.findViewById(R.id.person_pinglun);
            viewHolder.person_shu = (ImageView) convertView.findViewById(R.id.person_shu);
            viewHolder.person_more = (ImageView) convertView.findViewById(R.id.person_more);
            viewHolder.image_container = (LinearLayout) convertView.findViewById(R.id.zan_container);
            viewHolder.is_praise = (ImageView) convertView.findViewById(R.id.is_praise);
            viewHolder.img_content = (ImageView) convertView.findViewById(R.id.img_content);
            viewHolder.reply_list = (QPYListView) convertView.findViewById(R.id.accuston_reply);
            viewHolder.reply_all = (TextView) convertView.findViewById(R.id.accustom_all_reply);
            viewHolder.layout_dianzan = (LinearLayout) convertView.findViewById(R.id.layout_dianzan);
            viewHolder.zan_root = (LinearLayout) convertView.findViewById(R.id.zan_root);
            viewHolder.layout_pinglun = (LinearLayout) convertView.findViewById(R.id.layout_pinglun);
            convertView.setTag(viewHolder);
        } else
            viewHolder = (ViewHolder) convertView.getTag();
        // final so the click listeners created below act on this row's post even after the view is
        // recycled.
        final TalkAboutBean map = (TalkAboutBean) getItem(position);
        viewHolder.content.setText(map.content);

        // An empty signTime or the literal text "null" shows a blank time, so nothing stale from a
        // recycled row stays visible.
        if (!map.signTime.equals("") && !map.signTime.equals("null")) {
            viewHolder.time.setText(map.signTime);
        } else {
            viewHolder.time.setText("");
        }
        // Copy of position that the anonymous listeners capture into currentClickIndex.
        final int pos = position;
        viewHolder.accustom_name.setText(map.title);
        viewHolder.person_name.setText(map.uName);
        // The tag holds the avatar URL this view last showed. The placeholder is set only when the
        // URL changes, so a row rebound to the same poster does not flash the placeholder.
        String tags = (String) viewHolder.header_view.getTag();
        if (tags == null || !tags.equals(map.headimg)) {
            viewHolder.header_view.setImageResource(R.drawable.tree);
            viewHolder.header_view.setTag(map.headimg);
        }
        Utils.showImage(map.headimg, viewHolder.header_view);
        // keepDay is shown with the day suffix, so 12 becomes "12天".
        viewHolder.day.setText(map.keepDay + "天");


        viewHolder.img_content.setTag(map.imgURL);
        String tag = (String) viewHolder.img_content.getTag();
        if (tag != null) {
            if (!tag.equals(map.imgURL)) {
            }
        }
        // Clears the previous picture so a recycled row does not briefly show another post's image
        // while the new one loads.
        viewHolder.img_content.setImageDrawable(null);
        viewHolder.img_content.setTag(map.imgURL);
        // imgURL is a path appended to MyProtocol.BaseUrl, while avatar URLs above are used as
        // given.
        Utils.showImage(MyProtocol.BaseUrl + map.imgURL, viewHolder.img_content);

        // A post with no imgURL hides the picture view entirely.
        if (map.imgURL == null)
            viewHolder.img_content.setVisibility(View.GONE);
        else
            viewHolder.img_content.setVisibility(View.VISIBLE);


        // Empty or null counts show "0" instead of a blank.
        if (TextUtils.isEmpty(map.praiseCount))
            viewHolder.dianzan.setText("0");
        else
            viewHolder.dianzan.setText(map.praiseCount);
        if (TextUtils.isEmpty(map.commentCount))
            viewHolder.pinglun.setText("0");
        else
            viewHolder.pinglun.setText(map.commentCount);
        String isPraise = map.isPraise;
        // Only "0" shows the empty heart. Any other value, null included, shows the liked icon.
        if ("0".equals(isPraise)) {
            viewHolder.is_praise.setImageResource(R.drawable.xin_03);
        } else {
            viewHolder.is_praise.setImageResource(R.drawable.ic_liked);
        }

        // One listener serves every clickable child of the row and branches on the view id. Ids
        // with no case, such as person_content, do nothing.
        View.OnClickListener onclick = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    // Tapping the avatar or the name opens the poster's home page with identical
                    // extras.
                    case R.id.person_header_view:
                        Intent intent1 = new Intent(context, PersonalHomePageActivity.class);
                        intent1.putExtra("user_name", map.uName);
                        intent1.putExtra("user_id", map.userId);
                        intent1.putExtra("user_code", map.userCode);
                        intent1.putExtra("panduan", "1");
                        context.startActivity(intent1);
                        break;
                    case R.id.person_name:
                        Intent intent3 = new Intent(context, PersonalHomePageActivity.class);
                        intent3.putExtra("user_name", map.uName);
                        intent3.putExtra("user_id", map.userId);
                        intent3.putExtra("user_code", map.userCode);
                        intent3.putExtra("panduan", "1");
                        context.startActivity(intent3);
                        break;
                    // Opens the list of posts for this habit.
                    case R.id.person_title:
                        Intent intent2 = new Intent(context, OneAccustomListActivity.class);
                        intent2.putExtra("HABIT_ID", map.habit_id);
                        intent2.putExtra("TITLE", map.title);
                        context.startActivity(intent2);
                        break;
                    case R.id.img_content:
                        // imageUrl is an adapter field shared with run. Each tap starts a new thread
                        // that loads whatever imageUrl holds when it reads it.
                        imageUrl = MyProtocol.BaseUrl + map.imgURL;
                        Thread t = new Thread(run);
                        t.start();
                        break;
                    // Opens the full list of users who praised this post.
                    case R.id.zan_container:
                        Intent zanIntent = new Intent(context, PraiseListActivity.class);
                        zanIntent.putExtra("id", map.sign_id);
                        context.startActivity(zanIntent);
                        break;
                    // Passes the whole post, which putSerializable requires to be Serializable, so
                    // the detail screen can show every comment.
                    case R.id.accustom_all_reply:
                        Intent infoIntent = new Intent(context, HistoryDetailActivity.class);
                        Bundle bq = new Bundle();
                        bq.putSerializable("Accustom", map);
                        infoIntent.putExtras(bq);
                        context.startActivity(infoIntent);
                        break;
                    // "1" means the user already praised, so the tap cancels. Any other value,
                    // null included, sends a praise. This method does not update map.isPraise or
                    // the count, so the row changes only after the host updates the list and
                    // redraws.
                    case R.id.layout_dianzan:
                        currentClickIndex = pos;
                        String isPraise = map.isPraise;
                        if (isPraise != null && "1".equals(isPraise)) {
                            unPraise(map.sign_id);
                        } else {
                            praise(map.sign_id);
                        }
                        break;
                    // A reply to the post itself, so the target user and nickname are null.
                    case R.id.layout_pinglun:
                        if (listener != null) {
                            currentClickIndex = pos;
                            listener.onReplyClick(map.sign_id, app.user.local_userId, null, null);
                        }
                        break;
                    // Opens the growth screen for this habit and its owner.
                    case R.id.person_shu:
                        Log.e("habit_id", map.habit_id + "");
                        Intent intent = new Intent(context, GrowActivity.class);
                        intent.putExtra("habit_id", map.habit_id);
                        intent.putExtra("user_id", map.userId);
                        context.startActivity(intent);
                        break;
                    default:
                        break;
                }
            }
        };

        List<TalkAboutBean.CommentBean> replyList = map.commentList;

        // When there are more than four comments and setIsPersonMain(true) was not called, only
        // the last four are kept, oldest first, and the "all replies" link is shown. For example,
        // 7 comments keep indices 3 to 6. With isPersonMain set, every comment is shown and the link is
        // hidden.
        if (replyList != null && replyList.size() > 4 && !isPersonMain) {// 返回最新的四条
            viewHolder.reply_all.setVisibility(View.VISIBLE);
            List<TalkAboutBean.CommentBean> has4List = new ArrayList<TalkAboutBean.CommentBean>();
            for (int i = replyList.size() - 4; i < replyList.size(); i++) {
                has4List.add(replyList.get(i));
            }
            replyList = has4List;
        } else {
            viewHolder.reply_all.setVisibility(View.GONE);
        }

        // A new ReplyAdapter is built on every bind. The replyAdapter field ends up holding only
        // the most recently bound row's adapter.
        replyAdapter = new ReplyAdapter(replyList);
        viewHolder.reply_list.setAdapter(replyAdapter);
        // A recycled row still holds the previous post's praiser avatars, so they are removed
        // before these are added.
        viewHolder.image_container.removeAllViews();
        // The praise strip is hidden when no one praised. praiseList must not be null, because
        // size() is called on it.
        if (map.praiseList.size() <= 0) {
            viewHolder.zan_root.setVisibility(View.GONE);
        } else {
            viewHolder.zan_root.setVisibility(View.VISIBLE);
        }
        for (int i = 0; i < map.praiseList.size(); i++) {
            CircularImage img = new CircularImage(context);
            img.setImageResource(R.drawable.tree);
            String imgs = map.praiseList.get(i).imgsrc;
            String[] rs = imgs.split("http");
            if (rs.length == 2) {
                imgs = "http" + rs[1];
            }
            Log.e("imgs", imgs + "");
            Utils.showImage(imgs, img);
            // Each avatar is 20dp wide; at density 2.0 that is 40 pixels. The margins are 4 raw
            // pixels, not dp.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    (int) (20 * metric.density), ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(4, 0, 4, 0);
            viewHolder.image_container.addView(img, params);
        }
        // The more icon has its own listener. It records the row and hands the icon view itself to
        // the host.
        viewHolder.person_more.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    currentClickIndex = pos;
                    listener.onMoreClick(v);
                }
            }
        });

        // Listeners are reassigned on every bind so a recycled view never acts on the post it
        // showed before.
        viewHolder.img_content.setOnClickListener(onclick);
        viewHolder.header_view.setOnClickListener(onclick);
        viewHolder.person_name.setOnClickListener(onclick);
        viewHolder.accustom_name.setOnClickListener(onclick);
        viewHolder.content.setOnClickListener(onclick);
        viewHolder.person_shu.setOnClickListener(onclick);
        viewHolder.layout_dianzan.setOnClickListener(onclick);
        viewHolder.layout_pinglun.setOnClickListener(onclick);
        viewHolder.image_container.setOnClickListener(onclick);
        viewHolder.reply_all.setOnClickListener(onclick);
        // Tapping a comment starts a reply addressed to that comment's author.
        viewHolder.reply_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String singId = map.sign_id;
                if (listener != null) {
                    currentClickIndex = pos;
                    // the list may show only the latest comments, so take the clicked one from the shown list
                    TalkAboutBean.CommentBean comment = (TalkAboutBean.CommentBean) parent.getItemAtPosition(position);
                    listener.onReplyClick(singId, app.user.local_userId, comment.user_id, comment.userName);
                }
            }
        });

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
     * Builds the nested comment rows from the outer adapter's inflater and context.
     */
    class ReplyAdapter extends BaseAdapter {
        public List<TalkAboutBean.CommentBean> replyList;

        /**
         * A null list becomes empty, so a post without comments shows an empty nested list.
         */
        public ReplyAdapter(List<TalkAboutBean.CommentBean> replyList) {
            this.replyList = replyList;
            if (this.replyList == null)
                this.replyList = new ArrayList<TalkAboutBean.CommentBean>();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is not reused, so every comment row is inflated fresh.
            View view = inflater.inflate(R.layout.item_reply, null);
            TextView reply_by = (TextView) view.findViewById(R.id.reply_by);
            TextView reply_to = (TextView) view.findViewById(R.id.reply_to);
            LinearLayout reply_to_container = (LinearLayout) view.findViewById(R.id.reply_to_container);
            TextView reply_content = (TextView) view.findViewById(R.id.reply_content);
            TalkAboutBean.CommentBean map = (TalkAboutBean.CommentBean) getItem(position);
            String replyBy = map.userName;
            String replyTo = map.to_UserName;
            // Without a target name, only "name:" is shown. With one, the author and target appear
            // separately with the colon after the target, for example "A" then "B:".
            if (TextUtils.isEmpty(replyTo)) {
                reply_to_container.setVisibility(View.GONE);
                replyBy = replyBy + ":";
            } else {
                reply_to_container.setVisibility(View.VISIBLE);
                reply_to.setText(replyTo + ":");
            }

            reply_by.setText(replyBy);
            // SmileUtils turns the text into a Spannable so that emoticon codes are drawn as
            // images. A null content leaves the freshly inflated text view as it is.
            if (map.content != null) {
                Spannable span = SmileUtils.getSmiledText(context, map.content);
                reply_content.setText(span);
            }


            return view;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            return replyList.get(position);
        }

        @Override
        public int getCount() {
            return replyList.size();
        }

    }

    /**
     * Posts to the "praiseHabit" endpoint with the post id under the key "sing_id" and the current
     * user's local_userId. The reply comes to handler as what 2000.
     */
    private void praise(String id) {
        String url = "praiseHabit";
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("sing_id", id);
        map.put("user_id", app.user.local_userId);
        MyProtocol.requestFromNet(handler, 2000, map, url, context, false);
    }

    /**
     * Caches a row's child views in its tag so rebinding skips findViewById.
     */
    class ViewHolder {
        CircularImage header_view;
        TextView person_name, accustom_name, content, time, dianzan, pinglun, day;
        ImageView person_shu, person_more;
        ImageView is_praise, img_content;
        QPYListView reply_list;
        TextView reply_all;
        LinearLayout layout_dianzan, layout_pinglun, zan_root, image_container;
    }

    /**
     * In onReplyClick, to and toNickName are null for a reply to the post. For a reply to a comment
     * they carry that commenter's user_id and userName.
     */
    public interface onButtonClickListener {
        /**
         * Receives the tapped more icon. The host can then call getCurrentPosition to learn which
         * row it belongs to.
         */
        void onMoreClick(View view);

        void onReplyClick(String id, String by, String to, String toNickName);
    }


    /**
     * The counterpart of praise, sent to "cancelpraiseHabit" with the same keys. The reply comes
     * to handler as what 2001.
     */
    private void unPraise(String signId) {
        String url = "cancelpraiseHabit";
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("sing_id", signId);
        map.put("user_id", app.user.local_userId);
        MyProtocol.requestFromNet(handler, 2001, map,
                url, context, false);
    }

    private ReplyAdapter replyAdapter;

    public int getCurrentPosition() {
        return currentClickIndex;
    }

    String url;
    String imageUrl;
    /**
     * Holds the last picture handed to the dialog, or null after a failed load.
     */
    Bitmap bitmap;
    int biao = 0;

    /**
     * 点击图片查看大图显示
     */
    Runnable run = new Runnable() {

        @Override
        public void run() {
            // Each load hands its own picture, or null when it fails, to the dialog.
            Bitmap loaded = null;
            try {

                // Any failure, whether a bad URL, a timeout or a non-200 response, is caught and
                // printed, and null is sent on.
                loaded = getImage(imageUrl);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Message msg = new Message();
            msg.what = 1;
            msg.obj = loaded;
            handlers.sendMessage(msg);
        }
    };

    /**
     * what 1 is the only message handled. The dialog is created even when the bitmap is null; the
     * null is only logged.
     */
    private Handler handlers = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 1:
                    bitmap = (Bitmap) msg.obj;
                    if (bitmap == null) {
                        Log.e("tp1", "图片");
                    }
                    new Imagedialog(context, bitmap);
                    break;
            }
        }
    };

    /**
     * Uses 10-second connect and read timeouts. Only an HTTP 200 response is read. Any other
     * status disconnects and throws, and run catches it. Bytes that BitmapFactory cannot decode
     * give a null result.
     */
    public Bitmap getImage(String path) throws Exception {
        URL url = new URL(path);
        Log.e("path", path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setReadTimeout(10 * 1000);
        conn.setConnectTimeout(10 * 1000);
        conn.setRequestMethod("GET");
        InputStream is = null;
        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
            is = conn.getInputStream();
        }
        if (is == null) {
            conn.disconnect();
            throw new RuntimeException("stream is null");
        } else {
            try {
                byte[] data = readStream(is);
                if (data != null) {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    conn.disconnect();
                    return bitmap;
                }
            } catch (Exception e) {
                e.printStackTrace();

            }
            is.close();
            conn.disconnect();
        }
        return null;
    }

    /**
     * Copies the stream into memory in 1024-byte chunks until read returns -1, then closes both
     * streams. For example, 2500 bytes arrive as 1024, 1024 and 452.
     */
    public static byte[] readStream(InputStream inStream) throws Exception {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        while ((len = inStream.read(buffer)) != -1) {
            outStream.write(buffer, 0, len);
        }
        outStream.close();
        inStream.close();
        return outStream.toByteArray();
    }

}
