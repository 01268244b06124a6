package com.dralavan.worklypro.screen;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dralavan.worklypro.R;
import com.dralavan.worklypro.support.App;
import com.dralavan.worklypro.support.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Picture picker and editor for one section. It adds pictures from the system gallery, rotates and
 * deletes them, and works directly on the shared Util list for that section.
 */
public class ActivityGallery extends AppCompatActivity {

	final static String TAG = "ActivityGallery";

	// picture section: 3 = profile pic, 4 = work pics
	int mPicSection;

	int currentPage;

	private class PageListener extends ViewPager.SimpleOnPageChangeListener {
		@Override
		public void onPageSelected(int position) {
			currentPage = position;
		}
	}

	String mCreateDatetime;
	String mOnePic;
	ArrayList<String> picsAL, picsALOld;

	ImageButton done, addPic;

	final static int REQUEST_CODE_GET_PICS = 1;

	// target scaled image size
	static int DESIRED_SCALED_WH_SIZE = 700;
	static int mMaxPics;

	CustomPagerAdapter mCustomPagerAdapter;
	LinearLayout mPagerLL;
	ViewPager mViewPager;
	PageListener pageListener;

	FrameLayout progressCircleFL;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// no action on navigation click
			}
		});

		showTitle(R.string.select_pictures);

		//
		// getIntent:
		// iparam_pic_section
		// iparam_create_datetime
		// iparam_one_pic (can be null)
		// iparam_max_pics
		//
		mPicSection = -1;
		// These defaults only survive if there is no intent. With an intent, a missing create
		// datetime becomes null.
		mCreateDatetime = "x";
		mOnePic = "NOOP";
		mMaxPics = 7;
		Intent it = getIntent();
		if(it!=null) {
			mPicSection = it.getIntExtra("iparam_pic_section", -1);

			mCreateDatetime = it.getStringExtra("iparam_create_datetime");

			mOnePic = it.getStringExtra("iparam_one_pic");
			if(mOnePic==null) {
				//get max picture context parm
				mMaxPics = it.getIntExtra("iparam_max_pics", -1);
			}
			else {
				mMaxPics = 1;	//override incase it comes through
			}
		}
		//open pic array accordingly
		switch (mPicSection) {
		case 3:
			picsAL = Util.profilePicAL;
			break;
		case 4:
			picsAL = Util.workPicsAL;
			break;
		default:
			// general exception
			finish();
			return;
		}//end switch

		picWidthAggr = new int[picsAL.size()];

		addPic = findViewById(R.id.frag_gallery_add_pic);
		enableAddPicsOnListSize();

		done = findViewById(R.id.frag_gallery_done);

		// pager
		mCustomPagerAdapter = new CustomPagerAdapter(this);

		mPagerLL = findViewById(R.id.pager_ll);

		mViewPager = findViewById(R.id.pager);
		mViewPager.setAdapter(mCustomPagerAdapter);

		pageListener = new PageListener();
		mViewPager.setOnPageChangeListener(pageListener);

		// This is a copy of the starting list; picsAL itself is the shared Util list and is edited
		// in place.
		picsALOld = new ArrayList<>(picsAL);

		progressCircleFL = findViewById(R.id.gallery_progress_circle_fl);

	}

	/* showTitle
	 *
	 * extracts app name from string resource
	 * and appends res param
	 */
	private void showTitle(int resid) {
		String titleString = getResources().getString(R.string.app_name) + " - ";
		titleString += getResources().getString(resid);

		getSupportActionBar().setTitle(titleString);
	}

	/* openGallery
	 *
	 * Open gallery to get thumbnail file uri,
	 * create thumbnail and save
	 *
	 */
	public void openGallery() {

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			try {
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				// Allows choosing several pictures. The results come back as ClipData, which
				// onActivityResult handles.
				intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
				startActivityForResult(intent , REQUEST_CODE_GET_PICS);
			}
			catch (Exception e) {
				//allow legacy single selection
				startActivityForResult(new Intent(this, ActivityGallery.class), REQUEST_CODE_GET_PICS);
			}
		}
		else {
			startActivityForResult(new Intent(this, ActivityGallery.class), REQUEST_CODE_GET_PICS);
		}
	}

	/* onActivityResult
	 *
	 * return from gallery with intent
	 * containing picture uri(s)
	 * load and save.  update view pager
	 *
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if ((requestCode == REQUEST_CODE_GET_PICS) && (resultCode == RESULT_OK)) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				//check if intent has data blob
				if(intent.getData()!=null) {
					try {
						//capture intent uri (single)
						loadPic(intent.getData(), mCreateDatetime, mOnePic);
					}
					catch(Exception e) {}
				}
				else {
					//capture intent clip data (multi)
					if(intent.getClipData()!=null) {
						try {
							//multi loop: add pic for each item up to max pics
							ClipData cd = intent.getClipData();
							int itemCount = cd.getItemCount();
							for(int i=0; i < itemCount; i++) {
								// Pictures are listed only when their task finishes, so the items
								// already started here count toward the maximum.
								if(picsAL.size() + i < mMaxPics) {
									loadPic(cd.getItemAt(i).getUri(), mCreateDatetime, mOnePic);
								}
							}
						}
						catch(Exception e) {}
					}
				}
			}
		}//end if requestCode
	}

	/* loadPic
	 *
	 * loads bitmap from uri given
	 * saves to local file
	 * marks filename into picsAL
	 * displays bitmap in pager adapter
	 */
	private void loadPic(Uri selectedPicUri, String useCreateDatetime, String tempFilename) {
		try {
			progressCircleFL.setVisibility(View.VISIBLE);
			enableDone(false);
			doAddPic(selectedPicUri, useCreateDatetime, tempFilename);
		}
		catch (Exception e) {}
	}

	// multi picture processing in background process
	private void doAddPic(final Uri useUri, final String useCreateDatetime, final String onePic) {

		class AddPicAsync extends AsyncTask<Void, Void, Boolean> {

			Uri uri;
			String onePic;
			boolean isOk;

			public AddPicAsync(Uri uri, String onePic) {
				this.uri = uri;
				this.onePic = onePic;
			}

			@Override
			protected Boolean doInBackground(Void... v) {
				isOk = false;
				try {
					Bitmap scaledPic = getScaledImage(uri);

					localBitmapSaveToCreateDatetime(scaledPic, useCreateDatetime, onePic);

					isOk = true;
				}
				catch (Exception e) {}
				return isOk;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				isOk = result;

				//post ui updates to the main looper
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
					@Override
					public void run() {
						// turn off progress circle, enable done
						progressCircleFL.setVisibility(View.GONE);
						enableDone(true);
						mCustomPagerAdapter.notifyDataSetChanged();
						// Moves to the last page, which is the picture just added.
						mViewPager.setCurrentItem(picsAL.size()-1);
						enableAddPicsOnListSize();
					}
				});
			}
		}//end inner class AddPicAsync

		new AddPicAsync(useUri, onePic).execute();
	}

	// done button image
	void enableDone(boolean enable) {
		if(enable) {
			done.setEnabled(true);
			done.setImageResource(R.mipmap.mark_check_green);
		}
		else {
			done.setEnabled(false);
			done.setImageResource(R.mipmap.mark_check_green_disabled);
		}
	}

	// add pic image enabled while fewer than maxPics pictures are in the list
	void enableAddPicsOnListSize() {
		// Example: with mMaxPics 7 and 7 pictures in the list, adding is disabled.
		if(picsAL.size() < mMaxPics) {
			addPic.setEnabled(true);
			addPic.setImageResource(R.mipmap.plus_green);
		}
		else {
			addPic.setEnabled(false);
			addPic.setImageResource(R.mipmap.plus_disabled);
		}
	}

	/* getScaledImage()
	 *
	 * returns a scaled version of the bitmap given by uri
	 **/
	public static Bitmap getScaledImage(final Uri uri) throws IOException {

		InputStream in = App.context.getContentResolver().openInputStream(uri);
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the image size, so the stream is opened again for the real
		// decode.
		options.inJustDecodeBounds = true;
		options.inDither = true;
		options.inPreferredConfig=Bitmap.Config.ARGB_8888;//optional
		BitmapFactory.decodeStream(in, null, options);
		in.close();

		// BitmapFactory reports -1 when it could not read the stream as an image.
		if ((options.outWidth == -1) || (options.outHeight == -1)) {
			return null;
		}

		//larger of image width and height
		int originalSize = (options.outHeight > options.outWidth) ? options.outHeight : options.outWidth;

		double rawSampleRatio = 1;
		if(originalSize > DESIRED_SCALED_WH_SIZE) {
			// Example: a 2800x2100 picture gives 2800/700 = 4.0, which rounds to sample size 4 and
			// a long side of about 700.
			rawSampleRatio = originalSize * 1.0 / DESIRED_SCALED_WH_SIZE * 1.0;
		}

		//round the ratio to the nearest whole sample size
		int sampleSize = (int) Math.round(rawSampleRatio);
		if(sampleSize < 1) {
			sampleSize = 1;
		}

		// New options are needed because inJustDecodeBounds has to be off for the second decode.
		options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		options.inDither = true;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;//optional
		in = App.context.getContentResolver().openInputStream(uri);
		Bitmap resultBitmap = BitmapFactory.decodeStream(in, null, options);
		in.close();

		return resultBitmap;
	}

	/**
	 * Rounds down to a power of two, for example 5.7 gives 4. A ratio below 1 gives 1.
	 */
	private static int getPowerOfTwoForSampleRatio(double ratio){
		int k = Integer.highestOneBit((int)Math.floor(ratio));
		if(k==0) {
			return 1;
		}
		else {
			return k;
		}
	}

	public void onClickDelete(View v) {
		// with no picture there is nothing to delete
		if(picsAL.isEmpty()) {
			return;
		}
		//reset adapter
		mViewPager.setAdapter(null);

		// setCurrentItem fix
		int pageDeleted = currentPage;
		//local delete
		localDeletePic(pageDeleted);
		// currentPage is capped to the pictures left after the delete, and stays 0 when none are
		// left. For example, deleting the last of 3 pictures moves currentPage from 2 to 1.
		if(currentPage > (picsAL.size()-1)) {
			currentPage = Math.max(picsAL.size()-1, 0);
		}
		//reset adapter
		mViewPager.setAdapter(mCustomPagerAdapter);
		// After the delete the pager clamps the position to the pictures that remain.
		mViewPager.setCurrentItem(currentPage);
		enableAddPicsOnListSize();
	}

	public void onClickRotate(View view) {
		// with no picture there is nothing to rotate
		if(picsAL.isEmpty()) {
			return;
		}
		//reset adapter
		mViewPager.setAdapter(null);

		// Rotates the picture on the current page.
		rotateBitmap(currentPage);

		mCustomPagerAdapter.notifyDataSetChanged();
		mViewPager.setAdapter(mCustomPagerAdapter);
		mViewPager.setCurrentItem(currentPage);
	}

	public void onClickAdd(View view) {
		openGallery();
	}

	/**
	 * Only the parameters are returned. The picture list itself lives in the shared Util list.
	 */
	public void onClickDone(View view) {
		Intent intent = new Intent();
		intent.putExtra("iparam_one_pic", mOnePic);
		intent.putExtra("iparam_create_datetime", mCreateDatetime);
		intent.putExtra("iparam_max_pics", mMaxPics);
		setResult(RESULT_OK, intent);
		finish();
	}

	/* rotateBitmap
	 *
	 * currentPage = picsAL iterator
	 * get bitmap, rotate by -90 degrees,
	 * save under a new filename and
	 * replace the entry in picsAL
	 *
	 */
	public void rotateBitmap(int currentPage) {
		String sourceFilename = picsAL.get(currentPage);
		if(sourceFilename != null) {
			//get bitmap for rotation
			Bitmap selectedBitmap = Util.localGetBitmapFromCreateDatetime(
				null, Util.user.getUsername(), mCreateDatetime, sourceFilename);

			// This scales to the same size, which yields a copy of the bitmap before the rotation.
			Bitmap scaledBitmap = Bitmap.createScaledBitmap(selectedBitmap, selectedBitmap.getWidth(), selectedBitmap.getHeight(), true);

			Matrix matrix = new Matrix();
			matrix.postRotate(-90);
			scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);

			//save rotated bitmap to new filename md5, plus mOnePic as a picked picture gets
			String rotatedFilename = Util.util.localBitmapSave(null, Util.user.getUsername(), mCreateDatetime,
				mOnePic == null ? null : Util.bitmap2MD5(scaledBitmap) + mOnePic, scaledBitmap);

			// update picsAL
			picsAL.set(currentPage, rotatedFilename);
		}
	}

	public void localDeletePic(int pageDeleted) {
		// This path uses Util.createDatetime, not mCreateDatetime.
		File picsPath = getExternalFilesDir(Util.user.getUsername() + "/" + Util.createDatetime);

		if(picsPath.exists()) {
			String filename = picsAL.get(pageDeleted);

			if(filename != null) {
				//remove from list only, the file stays on disk
				picsAL.remove(pageDeleted);
			}
		}
	}

	/* picWidthAggr
	 *
	 * one entry per picture in the pager
	 *
	 * ** unused
	 */
	public int[] picWidthAggr;

	/* localBitmapSaveToCreatedatetime
	 *
	 * saves bitmap to local file path using createDatetime as filepath
	 * filename is the bitmap md5 plus ".png" if onePic is null, else plus onePic
	 *
	 */
	public String localBitmapSaveToCreateDatetime(Bitmap saveBitmap, String createDatetime, String onePic) {
		String filename;
		if(onePic==null) {
			// Because the name comes from the MD5 of the content, adding the same picture twice
			// writes to the same file. The data is always JPEG, even when the name ends in ".png".
			filename = Util.bitmap2MD5(saveBitmap) + ".png";
		}
		else {
			filename = Util.bitmap2MD5(saveBitmap) + onePic;
		}
		try {
			File savePath = getExternalFilesDir(Util.user.getUsername() + "/" + createDatetime);

			// create save path
			File pathToSave = new File(savePath.toString(), filename);
			FileOutputStream fos = new FileOutputStream(pathToSave);

			saveBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);

			fos.flush();
			fos.close();

			// The filename goes into the list only if the file was written. On an I/O error, the
			// name is still returned but not listed. The list is the pager's, so it grows on the
			// main thread, together with the pager's notice.
			final String listed = filename;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					picsAL.add(listed);
					mCustomPagerAdapter.notifyDataSetChanged();
				}
			});
		}
		catch (FileNotFoundException fne) {
			fne.printStackTrace();
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
		}

		return filename;
	}

	/**
	 * Builds one page per filename in picsAL, loading each bitmap from local storage every time a
	 * page is created.
	 */
	class CustomPagerAdapter extends PagerAdapter {

		LayoutInflater mLayoutInflater;

		public CustomPagerAdapter(Context context) {
			mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return picsAL.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Pages are only recognised when the pager_item layout has a LinearLayout as its root
			// view.
			return view == ((LinearLayout)object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View itemView = mLayoutInflater.inflate(R.layout.pager_item, container, false);
			ImageView imageView = itemView.findViewById(R.id.imageView);

			String filename = picsAL.get(position);
			Bitmap bitmap = Util.localGetBitmapFromCreateDatetime(null, Util.user.getUsername(), mCreateDatetime, filename);

			imageView.setImageBitmap(bitmap);

			container.addView(itemView);

			return itemView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((LinearLayout)object);
		}
	}
}
