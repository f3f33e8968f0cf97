/*
 * Carries an image's title, URL and tag in a Bundle so the item can be passed between Android
 * components as a Parcelable. Writing sends only the Bundle, and CREATOR rebuilds an item by
 * reading that Bundle back into a fresh instance. The getters therefore return the same values on
 * the receiving side.
 */
package com.evvilio.news.entities;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class MultiImageItem extends EntityBase implements Parcelable{
	private Bundle mBundle = new Bundle();
	
	public MultiImageItem()
	{
	}
	
	public MultiImageItem(String title, String imageUrl, String tag){
		mBundle.putString("title", title);
		mBundle.putString("imageUrl", imageUrl);
		mBundle.putString("tag", tag);
	}
	
	public String getTitle()
	{
		return mBundle.getString("title");
	}
	
	public String getImageUrl()
	{
		return mBundle.getString("imageUrl");
	}
	
	public String getTag()
	{
		return mBundle.getString("tag");
	}

	//----------------------------------------------------
	//implement Parcelable
	//----------------------------------------------------
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeBundle(mBundle);
	}
	
	public static final Parcelable.Creator<MultiImageItem> CREATOR = new Creator<MultiImageItem>() {
		
		@Override
		public MultiImageItem[] newArray(int size) {
			return new MultiImageItem[size];
		}
		
		@Override
		public MultiImageItem createFromParcel(Parcel source) {
			MultiImageItem item = new MultiImageItem();
			// Replaces the empty Bundle made by the field initializer with the one written by
			// writeToParcel.
			item.mBundle = source.readBundle();
			return item;
		}
	};
	
}
