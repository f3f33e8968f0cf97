/*
 * Builds request URLs under REQUEST_URL for news content, fetches them through
 * Util.getNewsRequestData with the caller's Context, and hands the response to the matching
 * entity's constructor. Each call blocks until the request returns. Only createComment sends form
 * parameters; the other methods pass null.
 */
package com.evvilio.news;

import android.content.Context;

import com.evvilio.news.entities.NewsActionResult;
import com.evvilio.news.entities.NewsArticleData;
import com.evvilio.news.entities.NewsCategoryData;
import com.evvilio.news.entities.NewsCommentData;
import com.evvilio.news.entities.NewsIndexData;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 
 * 文章业务相关
 */
public class NewsBO {
	private static final String REQUEST_URL = "http://www.portal.example/m_client/v1";

	/**
	 * 获取文章首页数据
	 * */
	public static NewsIndexData getNewsIndexData(int articleID,Context context) {
		// articleID is not used; the index request depends only on the channel.
		String requestUrlString = REQUEST_URL + "/index_v1_2.php?channel=" + Globals.CHANNELID;
		return new NewsIndexData(Util.getNewsRequestData(requestUrlString, null,context));
	}

	/**
	 * 获取文章的栏目信息
	 * */
	public static NewsCategoryData getNewsCategoryData(int categoryID, int articleID,Context context) {
		// The d parameter is added only for a positive articleID; e.g. category 5 with article 120
		// gives "?tid=5&d=120", while article 0 gives "?tid=5".
		String requestUrlString = REQUEST_URL + "/arc_type_list_v1_2.php?tid=" + categoryID
				+ (articleID > 0 ? ("&d=" + articleID) : "");
		return new NewsCategoryData(Util.getNewsRequestData(requestUrlString, null,context));
	}

	/**
	 * 获取文章数据
	 * */
	public static NewsArticleData getNewsArticleData(int articleID,Context context) {
		String requestUrlString = REQUEST_URL + "/view_articles_v1_2.php?aid=" + articleID;
		return new NewsArticleData(Util.getNewsRequestData(requestUrlString, null,context));
	}

	/**
	 * 获取评论数据
	 * */
	public static NewsCommentData getNewsCommentData(int articleID, int lastFeedbackID,Context context) {
		// lastFeedbackID works the same way: a value of 0 or below leaves out d.
		String requestUrlString = REQUEST_URL + "/view_feedback.php?aid=" + articleID
				+ (lastFeedbackID > 0 ? ("&d=" + lastFeedbackID) : "");
		return new NewsCommentData(Util.getNewsRequestData(requestUrlString, null,context));
	}

	/**
	 * 创建评论
	 * 
	 * @param articleID
	 * @param feedback
	 *            评论
	 * @param isAnonymous
	 *            是否匿名
	 * */
	public static NewsActionResult createComment(int articleID, String feedback, int isAnonymous,Context context) {
		String requestUrlString = REQUEST_URL + "/add_feedback.php";

		// Sent as the form fields aid, comment and n, with isAnonymous passed as its decimal
		// value.
		List<NameValuePair> postParms = new ArrayList<NameValuePair>();
		postParms.add(new BasicNameValuePair("aid", String.valueOf(articleID)));
		postParms.add(new BasicNameValuePair("comment", feedback));
		postParms.add(new BasicNameValuePair("n", String.valueOf(isAnonymous)));
		return new NewsActionResult(Util.getNewsRequestData(requestUrlString, postParms,context));
	}
}
