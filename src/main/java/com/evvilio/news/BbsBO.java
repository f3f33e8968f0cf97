/*
 * Wraps each community-forum request in a static method that builds a query string on the shared
 * handler URL and passes it to Util.getRequestData with an optional list of form fields. The
 * operation is chosen by an actioncode number. Reads, deletes and the simple vote actions pass
 * null form fields. Creating, editing and poll voting send their text and verification code as
 * form fields. Most methods hand the returned DataContainer straight to a result entity's
 * constructor. getUCenterData can return null without a request, and createErrorLog reduces the
 * container to a boolean.
 */
package com.evvilio.news;

import android.content.Context;

import com.evvilio.news.entities.ActionResult;
import com.evvilio.news.entities.BbsForumData;
import com.evvilio.news.entities.BbsForumReadmeData;
import com.evvilio.news.entities.BbsIndexData;
import com.evvilio.news.entities.BbsMyThreadsData;
import com.evvilio.news.entities.BbsSubForumData;
import com.evvilio.news.entities.BbsThreadData;
import com.evvilio.news.entities.CreatePostPageData;
import com.evvilio.news.entities.CreatePostResult;
import com.evvilio.news.entities.CreateThreadPageData;
import com.evvilio.news.entities.DataContainer;
import com.evvilio.news.entities.EditPostPageData;
import com.evvilio.news.entities.EditThreadPageData;
import com.evvilio.news.entities.NeedVCodeActionResult;
import com.evvilio.news.entities.UCenterData;
import com.evvilio.news.entities.UserData;
import com.evvilio.news.enums.ErrorTag;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 社区接口业务类
 */
public class BbsBO {
	/**
	 * Every request goes to this base URL, which already carries a query string, so each method
	 * appends further parameters beginning with an ampersand.
	 */
	private static final String REQUEST_URL = Globals.REQUEST_BBS_DOMAIN + "/handler.aspx?max_handler=mobile";

	public static BbsIndexData getIndexDatas(Context context) {
		// Only the index request appends the channel ID from Globals.
		return new BbsIndexData(Util.getRequestData(REQUEST_URL + "&actionCode=101&channel=" + Globals.CHANNELID, null, context));
	}

	/**
	 * @param isValued 是否筛选精华帖
	 */
	public static BbsForumData getForumDatas(int forumID, int pageNumber, boolean isValued, Context context) {
		// Booleans are sent as 1 or 0; for example forum 12, page 2, valued only gives
		// &actioncode=102&forumID=12&page=2&isvalued=1 after the base URL.
		String url = REQUEST_URL + "&actioncode=102&forumID=" + forumID + "&page=" + pageNumber + "&isvalued=" + (isValued ? "1" : "0");
		return new BbsForumData(Util.getRequestData(url, null, context));
	}

	/**
	 * 获取我的帖子或回复
	 * 
	 * @param isMyThread 是否我的发表，否我的回复
	 */
	public static BbsMyThreadsData getMyThreadsData(boolean isMyThread, int pageNumber, Context context) {
		// One flag picks between two endpoints: actioncode 107 for the user's own threads and 108
		// for their replies, both paged by pageNumber.
		String url = REQUEST_URL + "&actioncode=" + (isMyThread ? "107" : "108") + "&page=" + pageNumber;
		return new BbsMyThreadsData(Util.getRequestData(url, null, context));
	}

	public static BbsSubForumData getSubForumDatas(int forumID, Context context) {
		String url = REQUEST_URL + "&actioncode=103&forumid=" + forumID;
		return new BbsSubForumData(Util.getRequestData(url, null, context));
	}

	public static BbsForumReadmeData getForumReadmeDatas(int forumID, Context context) {
		String url = REQUEST_URL + "&actioncode=104&forumid=" + forumID;
		return new BbsForumReadmeData(Util.getRequestData(url, null, context));
	}

	public static BbsThreadData getThreadDatas(int forumID, int threadID, int threadtype, int pageNumber, int lookUserID, Context context) {
		// The four public overloads all funnel into the private builder below, passing null or 0
		// for whichever forum identifier or thread type form they do not supply.
		return getThreadDatas(forumID, null, threadID, threadtype, null, pageNumber, lookUserID, context);
	}

	public static BbsThreadData getThreadDatas(int forumID, int threadID, String threadTypeString, int pageNumber, int lookUserID, Context context) {
		return getThreadDatas(forumID, null, threadID, 0, threadTypeString, pageNumber, lookUserID, context);
	}

	public static BbsThreadData getThreadDatas(String codeName, int threadID, int threadtype, int pageNumber, int lookUserID, Context context) {
		return getThreadDatas(0, codeName, threadID, threadtype, null, pageNumber, lookUserID, context);
	}

	public static BbsThreadData getThreadDatas(String codeName, int threadID, String threadTypeString, int pageNumber, int lookUserID, Context context) {
		return getThreadDatas(0, codeName, threadID, 0, threadTypeString, pageNumber, lookUserID, context);
	}

	// codeName优先于forumID，threadTypeString优先于threadtype
	private static BbsThreadData getThreadDatas(int forumID, String codeName, int threadID, int threadtype, String threadTypeString, int pageNumber, int lookUserID,
			Context context) {
		// An empty string counts as absent, the same as null. Example: codeName "abc", threadID 5,
		// page 1, lookUserID 0 and no type string gives
		// &actioncode=105&threadid=5&page=1&lookUserID=0&codename=abc&threadtype=0, so the forumID
		// argument is dropped entirely.
		String url = REQUEST_URL + "&actioncode=105&threadid=" + threadID + "&page=" + pageNumber + "&lookUserID=" + lookUserID;
		if (codeName != null && !codeName.equals("")) {
			url += "&codename=" + codeName;
		}
		else {
			url += "&forumid=" + forumID;
		}

		if (threadTypeString != null && !threadTypeString.equals("")) {
			url += "&threadTypeString=" + threadTypeString;
		}
		else {
			url += "&threadtype=" + threadtype;
		}

		return new BbsThreadData(Util.getRequestData(url, null, context));
	}

	/**
	 * 获取发帖页面所需数据
	 * 
	 * @param forumID 板块ID
	 */
	public static CreateThreadPageData getCreateThreadPageData(int forumID, Context context) {
		String url = REQUEST_URL + "&actioncode=202&forumID=" + forumID;
		return new CreateThreadPageData(Util.getRequestData(url, null, context));
	}

	/**
	 * 获取发回帖页面所需数据
	 */
	public static CreatePostPageData getCreatePostPageData(int forumID, int threadID, int refPostID, boolean isRequote, Context context) {
		// refPostID is passed through unchanged and the isRequote flag becomes 1 or 0; the
		// returned page data depends on how the server uses them.
		String url = REQUEST_URL + "&actioncode=203&forumID=" + forumID + "&threadid=" + threadID + "&refpostid=" + refPostID + "&isrequote="
				+ (isRequote ? 1 : 0);
		return new CreatePostPageData(Util.getRequestData(url, null, context));
	}

	/**
	 * 获取编辑主题信息
	 */
	public static EditThreadPageData getEditThreadPageData(int forumID, int threadID, Context context) {
		String url = REQUEST_URL + "&actioncode=204&forumID=" + forumID + "&threadid=" + threadID;
		return new EditThreadPageData(Util.getRequestData(url, null, context));
	}

	/**
	 * 获取编辑回复信息
	 */
	public static EditPostPageData getEditPostPageData(int forumID, int postID, Context context) {
		String url = REQUEST_URL + "&actioncode=205&forumID=" + forumID + "&postid=" + postID;
		return new EditPostPageData(Util.getRequestData(url, null, context));
	}

	/**
	 * 新建主题
	 */
	public static CreatePostResult createThread(int forumID, int categoryID, String postNickname, String validateCode, String subject, String content, Context context) {
		// Only the nickname is URL-encoded here, and a null nickname becomes an empty parameter.
		// Subject, content and the verification code travel in the form-field list rather than the
		// URL.
		String url = REQUEST_URL + "&actioncode=302&forumid=" + forumID + "&catalogid=" + categoryID + "&postnickname="
				+ (postNickname == null ? "" : URLEncoder.encode(postNickname));

		List<NameValuePair> postParms = new ArrayList<NameValuePair>();
		postParms.add(new BasicNameValuePair("subject", subject));
		postParms.add(new BasicNameValuePair("content", content));
		postParms.add(new BasicNameValuePair("v_c", validateCode));

		return new CreatePostResult(Util.getRequestData(url, postParms, context));
	}

	public static CreatePostResult createPost(int threadID, String subject, String content, int viewType, String postNickname, String validateCode, int refPostID,
			boolean isRequote, Context context) {
		// Same shape as createThread but keyed by threadID. viewType, refPostID and the isRequote
		// flag (1 or 0) go in the URL beside the encoded nickname.
		String url = REQUEST_URL + "&actioncode=303&threadid=" + threadID + "&viewtype=" + viewType + "&postnickname=" + (postNickname == null ? "" : URLEncoder.encode(postNickname)) + "&refpostid="
				+ refPostID + "&isrequote=" + (isRequote ? 1 : 0);

		List<NameValuePair> postParms = new ArrayList<NameValuePair>();
		postParms.add(new BasicNameValuePair("subject", subject));
		postParms.add(new BasicNameValuePair("content", content));
		postParms.add(new BasicNameValuePair("v_c", validateCode));

		return new CreatePostResult(Util.getRequestData(url, postParms, context));
	}

	public static NeedVCodeActionResult editThread(int threadID, int catalogID, String subject, String content, String validateCode, Context context) {
		// catalogID rides in the URL, while subject, content and the verification code are form
		// fields as in createThread.
		String url = REQUEST_URL + "&actioncode=304&threadid=" + threadID + "&catalogID=" + catalogID;

		List<NameValuePair> postParms = new ArrayList<NameValuePair>();
		postParms.add(new BasicNameValuePair("subject", subject));
		postParms.add(new BasicNameValuePair("content", content));
		postParms.add(new BasicNameValuePair("v_c", validateCode));

		return new NeedVCodeActionResult(Util.getRequestData(url, postParms, context));
	}

	public static NeedVCodeActionResult editPost(int postID, String subject, String content, String validateCode, Context context) {
		// Only the post ID is in the URL; the edited text and verification code are form fields.
		String url = REQUEST_URL + "&actioncode=305&postID=" + postID;

		List<NameValuePair> postParms = new ArrayList<NameValuePair>();
		postParms.add(new BasicNameValuePair("subject", subject));
		postParms.add(new BasicNameValuePair("content", content));
		postParms.add(new BasicNameValuePair("v_c", validateCode));

		return new NeedVCodeActionResult(Util.getRequestData(url, postParms, context));
	}

	public static ActionResult deleteThread(int threadID, String reason, boolean sendNotify, Context context) {
		// reason is free text placed in the query string, so it is URL-encoded; notify is sent as
		// 1 or 0.
		String url = REQUEST_URL + "&actioncode=306&threadid=" + threadID + "&reason=" + URLEncoder.encode(reason) + "&notify=" + (sendNotify ? "1" : "0");
		return new ActionResult(Util.getRequestData(url, null, context));
	}

	public static ActionResult deletePost(int postID, String reason, boolean sendNotify, Context context) {
		// Mirrors deleteThread but targets a single post by postid under actioncode 307.
		String url = REQUEST_URL + "&actioncode=307&postid=" + postID + "&reason=" + URLEncoder.encode(reason) + "&notify=" + (sendNotify ? "1" : "0");
		return new ActionResult(Util.getRequestData(url, null, context));
	}

	/**
	 * 投票
	 * 
	 * @param ids 投票内容ID列表
	 */
	public static NeedVCodeActionResult vote(int threadID, List<Integer> ids, String validateCode, Context context) {
		// The chosen option IDs are joined with commas by Util.joinList, so [3, 7] gives ids=3,7.
		// Only the verification code is sent as a form field.
		String url = REQUEST_URL + "&actioncode=308&threadid=" + threadID + "&ids=" + Util.joinList(ids, ",");

		List<NameValuePair> postParms = new ArrayList<NameValuePair>();
		postParms.add(new BasicNameValuePair("v_c", validateCode));

		return new NeedVCodeActionResult(Util.getRequestData(url, postParms, context));
	}

	public static ActionResult polemize(int threadID, boolean against, Context context) {
		// against maps to pointtype 1, otherwise 0.
		String url = REQUEST_URL + "&actioncode=309&threadid=" + threadID + "&pointtype=" + (against ? "1" : "0");
		return new ActionResult(Util.getRequestData(url, null, context));
	}

	public static ActionResult voteQuestion(int threadID, boolean usefull, Context context) {
		// usefull maps to 1, otherwise 0.
		String url = REQUEST_URL + "&actioncode=310&threadid=" + threadID + "&usefull=" + (usefull ? "1" : "0");
		return new ActionResult(Util.getRequestData(url, null, context));
	}

	/**
	 * 获取用户资料
	 */
	public static UserData getBbsUserData(int userID, Context context) {
		String url = REQUEST_URL + "&actionCode=106&uid=" + userID;
		return new UserData(Util.getRequestData(url, null, context));
	}

	public static UCenterData getUCenterData(Context context) {
		// When UserBO.my.userID is 0, no request is made and null is returned, so callers must
		// check for null before use.
		if (UserBO.my.userID == 0) {
			return null;
		}

		String url = REQUEST_URL + "&actionCode=109";
		return new UCenterData(Util.getRequestData(url, null, context));
	}

	/**
	 * 创建错误日志
	 */
	public static boolean createErrorLog(String message, Context context) {
		String url = REQUEST_URL + "&actioncode=401";
		List<NameValuePair> postParms = new ArrayList<NameValuePair>();
		// A fixed pwd value is sent with the message as form fields.
		postParms.add(new BasicNameValuePair("pwd", "<ERROR_LOG_PASSWORD>"));
		postParms.add(new BasicNameValuePair("message", message));

		DataContainer result = Util.getRequestData(url, postParms, context);
		// Returns false only when the request failed with the noNetwork tag. A success or any
		// other error yields true, so a server-side error still reports true.
		return !result.hasError || (result.systemErrorTag != ErrorTag.noNetwork);
	}

}
