/*
 * Collects ImageView instances in a set, ignoring duplicates, and hands the whole set to
 * ImageLoader.removeViewReference when removeReference is called.
 */
package com.norveren.business.image;

import android.widget.ImageView;

import java.util.HashSet;

public class ImgViewKeeper {
	private HashSet<ImageView> set;

	public ImgViewKeeper() {
		set = new HashSet<ImageView>();
	}

	public void add(ImageView iv) {
		set.add(iv);
	}

	public void remove(ImageView iv) {
		set.remove(iv);
	}

	public void removeReference() {
		ImageLoader.getInstance().removeViewReference(set);
	}
}
