/*
 * Wraps one row view and looks up its forum name, thread count, post count, forum count and icon
 * child views on first request. Each reference is then cached, so later calls skip findViewById.
 * The view given to the constructor is the only root searched, and the getters can be called in
 * any order.
 */
package com.evvilio.news.entities;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvilio.news.R;

public class ForumViewCache {
	private View baseView;
	private TextView forumNameView;
	private TextView threadCountView;
	private TextView postCountView;
	private TextView forumCountView;
	private ImageView forumIconView;
	
	public ForumViewCache(View baseView){
		this.baseView = baseView;
	}

	public TextView getForumNameView() {
		// A lookup that finds nothing stores null, so it is tried again on the next call.
		if (forumNameView == null){
			forumNameView = (TextView)baseView.findViewById(R.id.forumName);
		}
		return forumNameView;
	}

	public TextView getThreadCountView() {
		if (threadCountView == null){
			threadCountView = (TextView)baseView.findViewById(R.id.threadCount);
		}
		return threadCountView;
	}

	public TextView getPostCountView() {
		if (postCountView == null){
			postCountView = (TextView)baseView.findViewById(R.id.postCount);
		}
		return postCountView;
	}

	public TextView getForumCountView() {
		if (forumCountView == null){
			forumCountView = (TextView)baseView.findViewById(R.id.forumCount);
		}
		return forumCountView;
	}
	
	public ImageView getForumIconView() {
		if (forumIconView == null){
			forumIconView = (ImageView)baseView.findViewById(R.id.forumIcon);
		}
		return forumIconView;
	}
}
