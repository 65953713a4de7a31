/*
 * Full-screen viewer that loads the image URI from the "image" extra with Universal Image Loader.
 * It shows an optional "desc" caption, and base_click closes it with RESULT_OK.
 */
package com.dorratra.yhg;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class ImageShowActivity extends Activity {
	public ImageLoader imageLoader;
	private TextView textView;
	private ImageView imageView;
	public DisplayImageOptions displayImageOptions;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		setContentView(R.layout.image_show);
		
		imageLoader = ImageLoader.getInstance();
		ImageLoaderConfiguration configuration = ImageLoaderConfiguration.createDefault(this);
		// The loader is a process-wide singleton, configured here with defaults before the first
		// displayImage call.
		imageLoader.init(configuration);
		// A null or empty URI shows the app's own drawable, and downloaded images are also cached
		// on disk.
		displayImageOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.yhg).cacheOnDisk(true).build();
		initView();
	}
	private void initView(){
		textView = (TextView)findViewById(R.id.image_show_desc);
		imageView = (ImageView)findViewById(R.id.image_show_img);
		Bundle extras = getIntent().getExtras();
    	String image_string = extras.getString("image");
    	imageLoader.displayImage(image_string, imageView, displayImageOptions);
    	// The caption is optional; without it the text view keeps its layout text.
    	if(extras.containsKey("desc")){
    		String desc_string = extras.getString("desc");
    		textView.setText(desc_string);
    	}
	}
	/**
	 * Closes on a tap, reporting OK because the screen only displays content.
	 */
	public void base_click(View view){
		setResult(RESULT_OK);
		finish();
	}
}
