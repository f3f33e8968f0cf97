/*
 * Holds one attachment's ID, username and post alias, parsed from a nested string list, inside a
 * Bundle. Parceling writes and reads just that bundle.
 */
package com.evvilio.news.entities;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.evvilio.news.StringList;

public class AttachmentImage extends EntityBase implements Parcelable {
	private Bundle mBundle = new Bundle();

	/**
	 * Used by CREATOR, which then replaces the empty bundle with the parceled one.
	 */
	public AttachmentImage() {

	}

	public AttachmentImage(String stringListValue) {
		StringList list = StringList.parse(stringListValue);
		// A value that doesn't parse leaves the bundle empty and marks the entity as having no
		// data.
		if (list != null) {
			int attachmentID = Integer.parseInt(list.get(0));
			String username = list.get(1);
			String postIndexAlias = list.get(2);

			mBundle.putInt("attachID", attachmentID);
			mBundle.putString("username", username);
			mBundle.putString("postIndexAlias", postIndexAlias);
		} else {
			hasData = false;
		}
	}

	public int getAttachmentID() {
		// On an empty bundle this returns 0 and the string getters return null.
		return mBundle.getInt("attachID");
	}

	public String getUsername() {
		return mBundle.getString("username");
	}

	public String getPostIndexAlias() {
		return mBundle.getString("postIndexAlias");
	}

	public static final Parcelable.Creator<AttachmentImage> CREATOR = new Creator<AttachmentImage>() {

		@Override
		public AttachmentImage[] newArray(int size) {
			return new AttachmentImage[size];
		}

		@Override
		public AttachmentImage createFromParcel(Parcel source) {
			AttachmentImage attach = new AttachmentImage();
			attach.mBundle = source.readBundle();
			return attach;
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeBundle(mBundle);
	}
}
