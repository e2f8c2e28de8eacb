/*
 * Shows one picture in a dialog, either a given bitmap or an image loaded from a url through
 * Utils.showImage. Each constructor stores its source and context, then builds and shows the
 * dialog at once. Tapping the picture dismisses the dialog. A long press writes the bitmap as a
 * PNG into a folder on external storage and reports the outcome with a toast.
 */
package com.example.accustomtree.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.example.accustomtree.R;
import com.example.accustomtree.utils.ToastUtils;
import com.example.accustomtree.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class Imagedialog {
	private Dialog dialog;
	ImageView img;
	Bitmap bitmap;
	String url;
	private LayoutInflater inflater=null;
	private Context context;
	
	public Imagedialog(Context context,Bitmap bitmap) {
		this.bitmap=bitmap;
		this.context=context;
		// createDialog reads bitmap and url, so both fields must be set before this call.
		createDialog();
	}
	public Imagedialog(Context context,String url) {
		this.url=url;
		this.context=context;
		createDialog();
	}
	/**
	 * Each call builds a new Dialog and replaces the field, so the click listener dismisses only
	 * the latest one.
	 */
	public void createDialog() {
		 dialog=new Dialog(context,R.style.MyDialogs);
		inflater=LayoutInflater.from(context);
		View Customview= inflater.inflate(R.layout.message_dialogs, null);
		dialog.setContentView(Customview);
		img=(ImageView) Customview.findViewById(R.id.img);
		// A bitmap wins over a url; the url is used only when no bitmap was given.
		if(bitmap!=null){
			img.setImageBitmap(bitmap);
		}else {
			Utils.showImage(url, img);
		}
		img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		img.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View arg0) {
				Log.e("kkkk", "llll");
				String savePath = Environment.getExternalStorageDirectory().getAbsolutePath();
				Log.e("s", ""+savePath);
				Log.e("s", ""+System.currentTimeMillis());
				// The file name is the current time in milliseconds, so successive saves don't
				// overwrite each other.
				savePhotoToSDCard(bitmap, savePath+"/xiguanshu",String.valueOf(System.currentTimeMillis()));
				// Returning false leaves the long press unconsumed, so the click can still fire on
				// release and dismiss the dialog.
				return false;
			}
		});
		dialog.show();
	}
	
	
	/**
	 * 保存图片到sd卡
	 * @param photoBitmap
	 * @param path
	 * @param photoName
	 */
	public void savePhotoToSDCard(Bitmap  photoBitmap,String path,String photoName){
		File dir=new File(path);
		// If the directory can't be made, opening the stream below throws FileNotFoundException,
		// which is caught and leaves saved false.
		if(!dir.exists()){
			dir.mkdirs();//这里创建的是目录
		}
		File photoFile=new File(path,photoName+".png");
		FileOutputStream fileOutputStream=null;
		// Set only once the picture is written; with no bitmap (the url constructor) nothing is.
		boolean saved=false;
		try {
			
			fileOutputStream=new FileOutputStream(photoFile);
			if(photoBitmap!=null){
				if(photoBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream)){
					fileOutputStream.flush();
					saved=true;
				}
			}
		} catch (FileNotFoundException e) {
			photoFile.delete();
			e.printStackTrace();
		} catch (IOException e) {
			photoFile.delete();
			e.printStackTrace();
		}finally{
			try {
				if(fileOutputStream!=null){
					fileOutputStream.close();
				}
			} catch (IOException e) {
				// A failed close counts as a failed save, so the file is deleted below.
				saved=false;
				e.printStackTrace();
			}
		}
		if(!saved){
			photoFile.delete();
			ToastUtils.show(context, "保存图片失败");
			return;
		}
		ToastUtils.show(context, "保存图片成功"+photoFile.getPath());
	}
}
