/*
 * Offers a choice between taking a photo with the camera and picking one from the gallery, then
 * passes the outcome back to its caller. Each path starts another activity with its own request
 * code. onActivityResult adds a type extra naming the path and finishes with RESULT_OK, and in
 * every other case it finishes with RESULT_CANCELED.
 */
package com.dorratra.yhg;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.dorratra.yhg.config.ConfigInfo;

import java.io.File;

public class GetPhotoActivity extends Activity {
	public static final int Type_getLocalPhoto = 101;
	public static final int Type_getPhoto = 102;
	
	private ImageView imageView;
	/**
	 * File name for a camera shot, joined directly onto ConfigInfo.sd_path; an extra named
	 * photoName replaces the default.
	 */
	private String photoName = "temp.jpg";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.get_photo);
		
		imageView = (ImageView) findViewById(R.id.get_photo_imgshow);
		
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			if (bundle.containsKey("imgshow")) {
				int imgshow = bundle.getInt("imgshow");
				imageView.setImageResource(imgshow);
			}
			if (bundle.containsKey("photoName")) {
				photoName = bundle.getString("photoName");
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case Type_getLocalPhoto:
			if (resultCode == RESULT_OK) {
				// For a gallery pick the picker's own result intent is returned, so its data
				// reaches the caller along with the type extra.
				data.putExtra("type", Type_getLocalPhoto);
				GetPhotoActivity.this.setResult(RESULT_OK, data);
				this.finish();
				return;
			}
			break;
		case Type_getPhoto:
			if (resultCode == RESULT_OK) {
				// The camera writes the image to the file named in get_click, so only the type is
				// returned and the caller reads the image from that path.
				Intent intent = new Intent();
				intent.putExtra("type", Type_getPhoto);
				GetPhotoActivity.this.setResult(RESULT_OK, intent);
				this.finish();
				return;
			}
			break;
		}
		// Any other request code, or a result other than OK, ends the screen as cancelled.
		this.setResult(RESULT_CANCELED);
		this.finish();
	}
	
	public void get_click(View view) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File file = new File(ConfigInfo.sd_path);
		if (!file.exists()) {
			file.mkdirs();
		}
		intent.putExtra(MediaStore.EXTRA_OUTPUT, 
				Uri.fromFile(new File(ConfigInfo.sd_path + photoName)));
		startActivityForResult(intent, Type_getPhoto);
	}
	
	public void local_click(View view) {
		Intent intent = new Intent();
        intent.setAction(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, Type_getLocalPhoto);
	}
	
	public void cancel_click(View view) {
		this.setResult(RESULT_CANCELED);
		this.finish();
	}
}
