/*
 * Crop screen for a photo stored on external storage. The "title" and "photoName" extras set the
 * header and the file name under ConfigInfo.sd_path. After a short delay the file is decoded,
 * rotated upright from its EXIF tag and handed to ClipImageLayout. A demo drawable is shown
 * instead if decoding fails. The confirm button writes the clipped bitmap back under the same name
 * and returns RESULT_OK.
 */
package com.dorratra.yhg;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.dorratra.yhg.common.CommonUtils;
import com.dorratra.yhg.config.ConfigInfo;
import com.dorratra.yhg.view.ClipImageLayout;
import com.dorratra.yhg.view.TopView;

import java.io.FileInputStream;
import java.io.IOException;

public class ImageClippingActivity extends Activity {
	private TopView topView;
	private ClipImageLayout mClipImageLayout;
	private ImageView mImageView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		setContentView(R.layout.image_clipping);
		// Default title, which a "title" extra replaces.
		_title = getResources().getString(R.string.image_clipping);
		Bundle bundle = getIntent().getExtras();
		if(bundle != null){
        	if(bundle.containsKey("title"))_title = bundle.getString("title");
        	if(bundle.containsKey("photoName"))_photoName = bundle.getString("photoName");
        }
		initView();
        // mHandler belongs to the main thread, so the decoding below runs on the UI thread 100 ms
        // after onCreate returns.
        mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				String fullPicName = ConfigInfo.sd_path + _photoName;
				_baseBitmap = createBitmap(fullPicName);
				if(_baseBitmap != null){
					int degree = readBitmapDegree(fullPicName);
					// Rotation happens only when decoding succeeded and the EXIF tag asks for a
					// turn.
					if(degree != 0)_baseBitmap = rotateBitmap(degree,_baseBitmap);	
				}
				initClipping();
			}
		}, 100);
	}
	private void initView(){
		topView = (TopView)findViewById(R.id.image_clipping_top);
		topView.setTitle(_title);
		topView.setLeftShow(R.drawable.back_button);
		topView.setLeftOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		
		mClipImageLayout = (ClipImageLayout)findViewById(R.id.image_clipping_clipImageLayout);
		mImageView = (ImageView) findViewById(R.id.image_clipping_img);
	}
	/**
	 * Shows the confirm button only now, once an image is loaded, so clip() always has something
	 * to crop.
	 */
	private void initClipping(){
		topView.setRightShow("确定");
		topView.setRightOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bitmap bitmap = mClipImageLayout.clip();
				// Overwrites the source file name with the cropped result, so the caller reads the
				// same path back.
				CommonUtils.saveBitmapToSdcard(bitmap,_photoName);
				setResult(RESULT_OK);
				finish();
			}
		});
		if(_baseBitmap == null){
			mClipImageLayout.setImageDrawable(getResources().getDrawable(R.drawable.hand_idcard_demo));
		}else{
			mClipImageLayout.setImageBitmap(_baseBitmap);
		}
		_isClipping  = true;
		mImageView.setVisibility(View.GONE);
		mClipImageLayout.setVisibility(View.VISIBLE);
	}
	private boolean _isClipping = false;
	private String _photoName = "",_title;
	private Bitmap _baseBitmap = null;
	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler() {  
	    @Override  
	    public void handleMessage(Message msg) {  
	        switch (msg.what) {  
	        	default:
	        		break;
	        }
	    }  
	};
	/**
	 * Returns null for a null path, a missing or unreadable file, or data BitmapFactory cannot
	 * decode. The image is decoded at full resolution, since inSampleSize is 1. The stream is
	 * closed in every case.
	 */
	private Bitmap createBitmap(String filePathString) {
		if (null == filePathString)return null;
		Bitmap bitmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		options.inJustDecodeBounds = false;
		options.inPurgeable = true;
		options.inInputShareable = true;
		options.inDither = false;
		options.inPurgeable = true;
		FileInputStream mStream = null;
		try {
			mStream = new FileInputStream(filePathString);
			bitmap = BitmapFactory.decodeFileDescriptor(
					mStream.getFD(), null, options);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (mStream != null) {
				try {
					mStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bitmap;
	}
	// Rotation in degrees taken from the image's EXIF orientation tag
	private int readBitmapDegree(String filePathString){
		int degree = 0;
		try {
			ExifInterface exifInterface = new ExifInterface(filePathString);
			// A missing tag defaults to ORIENTATION_NORMAL, which gives 0.
			int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return degree;
	}
	/**
	 * Returns a new bitmap turned clockwise by angle. For 90 or 270 the width and height swap, so
	 * a 4000x3000 photo becomes 3000x4000.
	 */
	private Bitmap rotateBitmap(int angle,Bitmap bitmap){
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		Bitmap resizedBitmap = Bitmap.createBitmap(
				bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
		return resizedBitmap;
	}
}
