/*
 * Base activity giving subclasses the shared ImageLoader instance as a protected field.
 */
package com.dralavan.worklypro.screen;

import android.app.Activity;

import com.nostra13.universalimageloader.core.ImageLoader;

public abstract class ActivityGalleryBase extends Activity {
	protected ImageLoader imageLoader = ImageLoader.getInstance();
}
