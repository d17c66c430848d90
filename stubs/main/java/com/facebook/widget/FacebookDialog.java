// Stand-in for the Facebook Android SDK 3.x (com.facebook.widget.FacebookDialog), which no reachable registry serves.
package com.facebook.widget;

import android.app.Activity;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

// Holds the photos to share through the Facebook app; the stand-in shows no dialog.
public class FacebookDialog {
	private final List<Bitmap> photos;

	FacebookDialog(List<Bitmap> photos) {
		this.photos = photos;
	}

	public static class PhotoShareDialogBuilder {
		private final List<Bitmap> photos = new ArrayList<Bitmap>();

		public PhotoShareDialogBuilder(Activity activity) {
		}

		public PhotoShareDialogBuilder addPhotos(Collection<Bitmap> add) {
			photos.addAll(add);
			return this;
		}

		public FacebookDialog build() {
			return new FacebookDialog(photos);
		}
	}
}
