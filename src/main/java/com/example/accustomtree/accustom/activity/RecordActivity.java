/*
 * Composes a habit record of text with inline emoji and at most one photo, then posts it for the
 * habit id from the intent extra "accId". publish sends either an upload with the file or a plain
 * request, and both reply with code GETPICFROM_CAMERA, which the handler treats as success. The
 * emoji panel is a two-page ViewPager built from names resolved by reflection on SmileUtils. When
 * the keyboard opens, OnResize reports the height loss as a SIZE_CHANGE message. The handler then
 * pins the root height and grows the spacer no_use, and a global-layout listener undoes this on a
 * later layout pass, with both steps coordinated through isLayoutShow and isKeyboardShow.
 */
package com.example.accustomtree.accustom.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.accustomtree.R;
import com.example.accustomtree.adapter.ExpressionAdapter;
import com.example.accustomtree.adapter.ExpressionPagerAdapter;
import com.example.accustomtree.base.BaseActivity;
import com.example.accustomtree.net.http.MyProtocol;
import com.example.accustomtree.utils.DialogUtils;
import com.example.accustomtree.utils.FileUtils;
import com.example.accustomtree.utils.SmileUtils;
import com.example.accustomtree.utils.ToastUtils;
import com.example.accustomtree.utils.Utils;
import com.example.accustomtree.view.ChangeHightLayout;
import com.example.accustomtree.view.ExpandGridView;
import com.example.accustomtree.view.ResizeLayout;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RecordActivity extends BaseActivity implements ResizeLayout.OnResizeListener {
    /**
     * Path of the chosen photo. While it is empty, publish sends text only.
     */
    private String imagePath;
    /**
     * Serves both as the camera request code for startActivityForResult and as the handler code
     * for a finished publish.
     */
    private static final int GETPICFROM_CAMERA = 1001;
    private static final int GETPICFROM_GALLERY = 1002;
    /**
     * Handler code for a height change posted from OnResize.
     */
    private static final int SIZE_CHANGE = 100;
    /**
     * Set before the camera starts, so onActivityResult can find the photo the camera writes to
     * this path.
     */
    private String cameraImagePath;
    private ChangeHightLayout change_layout;
    private TextView person_keyboard, person_face;
    private ImageView ll_image;// 选取照片
    private EditText record_content;// 每日记录标题
    private LinearLayout ll_face_container;// 表情栏
    private LinearLayout no_use;// 替补
    private ResizeLayout ll_root;// 自定义布局屏幕大小变化监听
    private InputMethodManager manager;
    private TextView record_camera;
    private String accustomId;// 习惯ID
    private List<String> reslist;// 表情图片集合
    private ViewPager vPager;// 表情滑动页面
    private LinearLayout bottomView;// 底部表情与键盘的父布局

    private InputMethodManager imm;

    /**
     * isLayoutShow is set when the root gets pinned. isKeyboardShow marks that one layout pass has
     * passed since then, so the second pass can restore the layout.
     */
    private boolean isKeyboardShow = false, isLayoutShow = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accustomId = getIntent().getStringExtra("accId");
        // The screen may be destroyed while the camera is open; the photo's path comes back.
        if (savedInstanceState != null) {
            // Restores the path written in onSaveInstanceState.
            cameraImagePath = savedInstanceState.getString("cameraImagePath");
        }
        setContentView(R.layout.activity_record);
        setLeft(true, true, "记录一下");
        setRight(true, "发布", this);
        initHandler();
        initView();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("cameraImagePath", cameraImagePath);
    }

    /**
     * 获取状态栏的高度
     *
     * @return
     */
    private int getStatusBarHeight() {
        Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        // The top of the visible display frame is taken as the status bar height.
        return frame.top;
    }

    private void initHandler() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {

                    case SIZE_CHANGE:
                        // msg.obj holds the Integer boxed by OnResize. Casting it to int unboxes
                        // it.
                        final int size = (int) msg.obj;
                        // Only a shrink above 400 pixels counts. For example, oldh 1800 and h 1100
                        // give 700, which pins the root at window height minus action bar minus
                        // status bar (say 1920 - 150 - 60 = 1710) and gives no_use a height of
                        // 700.
                        if (size > 400) {
                            android.view.ViewGroup.LayoutParams params = ll_root.getLayoutParams();
                            params.height = application.windowHeight - actionBarHeight - getStatusBarHeight();
                            ll_root.setLayoutParams(params);

                            params = no_use.getLayoutParams();
                            params.height = size;
                            no_use.setLayoutParams(params);

                            isLayoutShow = true;
                            // Tells the ResizeLayout it is in the pinned state. The global-layout
                            // listener sets this back to false when it restores the layout.
                            ll_root.setChanged(true);
                        }
                        break;
                    case GETPICFROM_CAMERA:
                        // Reached after either publish request, since both use this code.
                        ToastUtils.show(getApplication(), "发布成功");
                        finish();

                        break;
                }

            }
        };
    }

    @Override
    public void onClick(View v) {

        int v_id = v.getId();
        switch (v_id) {
            case R.id.right_text:// 发布于点
                publish();
                break;
            case R.id.record_content:
                ll_face_container.setVisibility(View.GONE);// 表情栏
                person_keyboard.setVisibility(View.GONE);// 键盘按钮
                person_face.setVisibility(View.VISIBLE);// 表情按钮
                break;
            case R.id.record_camera:// 添加图片，触发选择对话框
            case R.id.ll_image:
                // The dialog's camera and gallery buttons route back into this same onClick as
                // R.id.camera and R.id.gallery.
                LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(
                        R.layout.two_line_text, null);
                layout.findViewById(R.id.camera).setOnClickListener(this);
                layout.findViewById(R.id.gallery).setOnClickListener(this);
                DialogUtils.AlertImageSelectDialog(this, "添加图片", layout, this, false,
                        null, true);
                break;
            case R.id.person_keyboard:// 切换到键盘按钮
                ll_face_container.setVisibility(View.GONE);
                person_keyboard.setVisibility(View.GONE);
                person_face.setVisibility(View.VISIBLE);
                showKeyboard();
                break;
            case R.id.person_face:// 切换到表情栏按钮
                ll_face_container.setVisibility(View.VISIBLE);
                person_keyboard.setVisibility(View.VISIBLE);
                person_face.setVisibility(View.GONE);
                hideKeyboard();
                break;
            case R.id.camera:
                // A fresh output path is stored before launching, and it is kept across recreation
                // by onSaveInstanceState.
                cameraImagePath = FileUtils.getImagePath();
                Uri pathUri = Uri.fromFile(new File(cameraImagePath));
                Intent intent = Utils.openCamera(pathUri);
                startActivityForResult(intent, GETPICFROM_CAMERA);
                // The chooser dialog is dismissed after the picker intent is fired.
                DialogUtils.dismissDialog();
                break;

            case R.id.gallery:
                intent = new Intent();
                intent = Utils.openGallery();
                startActivityForResult(intent, GETPICFROM_GALLERY);
                DialogUtils.dismissDialog();
                break;
        }
    }

    /**
     * 发布内容
     */
    private void publish() {
        String content = record_content.getText().toString();
        // Empty text sends nothing and gives no feedback, even when a photo is chosen.
        if (!TextUtils.isEmpty(content)) {
            if (!TextUtils.isEmpty(imagePath)) {
                String url = "recordhabitsign";
                // The map holds Object values because it carries the File next to the strings.
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("content", content);
                map.put("id", accustomId);
                map.put("file", new File(imagePath));
                MyProtocol.upload(handler, GETPICFROM_CAMERA, map, this, url);
            } else {
                String url = "recordhabitsign2";
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("content", content);
                map.put("id", accustomId);
                MyProtocol.requestFromNet(handler, GETPICFROM_CAMERA, map, url, this, true);
            }

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick leaves imagePath and the preview as they were.
        if (resultCode != RESULT_OK) {
            return;
        }

        Uri uri;
        Bitmap bitmap;
        switch (requestCode) {
            case GETPICFROM_CAMERA:
                bitmap = FileUtils.getBitmapFromFilePath(cameraImagePath, 100);
                record_camera.setVisibility(View.GONE);
                ll_image.setVisibility(View.VISIBLE);
                ll_image.setImageBitmap(bitmap);
                // imagePath changes only after a successful capture, so a cancelled retake keeps
                // the earlier photo.
                imagePath = cameraImagePath;
                break;
            case GETPICFROM_GALLERY:
                uri = data.getData();
                Bitmap bitmaps = FileUtils.getBitmapFromFilePath(this, uri);
                ll_image.setImageBitmap(bitmaps);
                record_camera.setVisibility(View.GONE);
                ll_image.setVisibility(View.VISIBLE);
                // The gallery returns a content Uri, which is resolved here to a file path for the
                // upload.
                imagePath = FileUtils.getImageAbsolutePath(this, uri);
                break;
        }
    }

    private void initView() {
        record_camera = (TextView) findViewById(R.id.record_camera);
        change_layout = (ChangeHightLayout) findViewById(R.id.change_layout);
        person_keyboard = (TextView) findViewById(R.id.person_keyboard);
        person_face = (TextView) findViewById(R.id.person_face);
        ll_image = (ImageView) findViewById(R.id.ll_image);
        no_use = (LinearLayout) findViewById(R.id.no_use);
        record_content = (EditText) findViewById(R.id.record_content);
        ll_face_container = (LinearLayout) findViewById(R.id.ll_face_container);
        ll_face_container.setVisibility(View.GONE);
        vPager = (ViewPager) findViewById(R.id.vPager);

        record_camera.setOnClickListener(this);
        person_keyboard.setOnClickListener(this);
        person_face.setOnClickListener(this);
        ll_image.setOnClickListener(this);
        ll_root = (ResizeLayout) findViewById(R.id.ll_root);
        ll_root.setOnResizeListener(this);
        record_content.setOnClickListener(this);

        manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        findViewById(R.id.image_layout).setOnClickListener(this);
        bottomView = (LinearLayout) findViewById(R.id.record_bottom);
        if (imm == null) {
            imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        // ADJUST_RESIZE makes the window shrink when the keyboard opens. That shrink is the height
        // change ResizeLayout reports to OnResize.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        no_use.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // The first layout pass after pinning only sets isKeyboardShow. The next pass,
                // with both flags set, zeroes the spacer, returns the root to MATCH_PARENT and
                // clears both flags.
                if (isLayoutShow && !isKeyboardShow) {
                    isKeyboardShow = true;
                } else if (isLayoutShow && isKeyboardShow) {
                    android.view.ViewGroup.LayoutParams params = no_use
                            .getLayoutParams();
                    params.height = 0;
                    no_use.setLayoutParams(params);

                    params = ll_root.getLayoutParams();
                    params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    ll_root.setLayoutParams(params);

                    ll_root.setChanged(false);
                    isLayoutShow = false;
                    isKeyboardShow = false;
                }

            }
        });

        // Builds the names ee_1 to ee_35, which getGridChildView splits into pages.
        reslist = getExpressionRes(35);
        List<View> views = new ArrayList<View>();
        // Page 1 gets items 0 to 19 and page 2 gets items 20 to 34. Each page also gets a delete
        // key, giving 21 and 16 cells.
        View gv1 = getGridChildView(1);
        View gv2 = getGridChildView(2);
        views.add(gv1);
        views.add(gv2);
        vPager.setAdapter(new ExpressionPagerAdapter(views));
    }

    /**
     * 表情图片
     *
     * @param getSum
     * @return
     */
    public List<String> getExpressionRes(int getSum) {
        List<String> reslist = new ArrayList<String>();
        // Produces getSum names numbered from 1, so getSum 0 yields an empty list.
        for (int x = 1; x <= getSum; x++) {
            String filename = "ee_" + x;
            reslist.add(filename);
        }
        return reslist;
    }

    // 自定义布局大小改变监听
    @Override
    public void OnResize(int w, int h, int oldw, int oldh,
                         android.view.ViewGroup.LayoutParams params) {
        Log.d("RecordActivity/MINGDONG", "w = " + w + ",h = " + h + ",oldw = "
                + oldw + ",oldh = " + oldh);
        // A positive size means the view shrank. Sending it through the handler queues the layout
        // changes instead of making them inside this callback.
        int size = oldh - h;
        handler.sendMessage(handler.obtainMessage(SIZE_CHANGE, size));
    }

    /**
     * 表情页界面初始化
     *
     * @param i
     * @return
     */
    private View getGridChildView(int i) {
        View view = View.inflate(this, R.layout.expression_gridview, null);
        ExpandGridView gv = (ExpandGridView) view.findViewById(R.id.gridview);
        List<String> list = new ArrayList<String>();
        if (i == 1) {
            // subList needs at least 20 names, which the 35 from getExpressionRes provide.
            List<String> list1 = reslist.subList(0, 20);
            list.addAll(list1);
        } else if (i == 2) {
            list.addAll(reslist.subList(20, reslist.size()));
        }
        // The delete key always sits in the last cell of each page.
        list.add("delete_expression");
        final ExpressionAdapter expressionAdapter = new ExpressionAdapter(this, 1, list);
        gv.setAdapter(expressionAdapter);
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                String filename = (String) expressionAdapter.getItem(position);
                try {
                    if (filename != "delete_expression") { // 不是删除键，显示表情
                        // 这里用的反射，所以混淆的时候不要混淆SmileUtils这个类
                        Class<?> clz = Class.forName("com.example.accustomtree.utils.SmileUtils");
                        // The emoji name is looked up as a public static field of SmileUtils. Its
                        // String value is then turned into styled text by getSmiledText.
                        Field field = clz.getField(filename);
                        CharSequence str = SmileUtils.getSmiledText(
                                RecordActivity.this,
                                (String) field.get(null));
                        // The emoji is appended to the end of the text, not at the cursor.
                        record_content.getText().append(str);
                    } else { // 删除文字或者表情
                        if (!TextUtils.isEmpty(record_content.getText())) {
                            // With no text, or with the cursor at 0, the delete key does nothing.
                            int selectionStart = record_content.getSelectionStart();// 获取光标的位置
                            if (selectionStart > 0) {
                                String tempStr = record_content.getText().toString()
                                        .substring(0, selectionStart);
                                // If the text from the last "[" up to the cursor is a SmileUtils
                                // key, the whole token is deleted, otherwise one character. For
                                // example, text "ab[x]" with the cursor at 5 deletes 2..5 when
                                // "[x]" is a key, else only 4..5.
                                int i = tempStr.lastIndexOf("[");// 获取最后一个表情的位置
                                if (i != -1) {
                                    CharSequence cs = tempStr.substring(i,
                                            selectionStart);
                                    if (SmileUtils.containsKey(cs
                                            .toString()))
                                        record_content.getEditableText().delete(i,
                                                selectionStart);
                                    else
                                        record_content.getEditableText().delete(
                                                selectionStart - 1, selectionStart);
                                } else {
                                    record_content.getEditableText().delete(
                                            selectionStart - 1, selectionStart);
                                }
                            }
                        }

                    }
                } catch (Exception e) {
                    // Any reflection failure, such as a missing field, is caught here and shown as
                    // a toast.
                    ToastUtils.show(getApplication(), e.getMessage());
                }
            }
        });
        return view;
    }

    private void hideKeyboard() {
        // Both keyboard helpers act only when the soft input mode is not STATE_HIDDEN and some
        // view has focus.
        if (RecordActivity.this.getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (RecordActivity.this.getCurrentFocus() != null)
                manager.hideSoftInputFromWindow(record_content.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void showKeyboard() {
        if (RecordActivity.this.getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (RecordActivity.this.getCurrentFocus() != null)
                manager.showSoftInput(record_content, InputMethodManager.SHOW_FORCED);
        }
    }

}
