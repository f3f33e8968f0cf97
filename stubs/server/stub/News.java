// Part of the backend stand-in for the site's server, which can't be had here: the news API
// (http://www.portal.example/m_client/v1/...), plain text with CRLF lines.
package stub;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Dispatches each request by page name to a handler that reads or changes the shared StubServer.db
 * Store and answers with CRLF-joined text, or "0|message" on errors. Listings use list (newest
 * first) and show HOME or PAGE items after a cursor article id, followed by a "1"/"0" more-flag.
 * Comments are paged by comment-id cursor, and new ones stay hidden when their article is marked
 * for review.
 */
final class News {
	static final int HOME = 10, PAGE = 5;

	static String handle(StubServer.Req r, String page) {
		Store d = StubServer.db;
		switch (page) {
		case "index_v1_2.php": {
			List<String> l = new ArrayList<>();
			for (Map.Entry<Integer, String> c : d.cats.entrySet())
				l.add(c.getKey() + "|" + c.getValue());
			l.add("-");
			for (String[] s : d.slides)
				l.add(s[0] + "|" + s[1]);
			l.add("-");
			List<Store.Article> all = list(d, 0);
			for (Store.Article a : all.subList(0, Math.min(HOME, all.size())))
				l.add(line(a));
			l.add("-");
			l.add(all.size() > HOME ? "1" : "0");
			l.add("-");
			l.add(older(r.p("mclient_v"), d.version) ? d.vTag + "|" + d.vUrl + "|" + d.vMsg : "0");
			return String.join("\r\n", l);
		}
		case "arc_type_list_v1_2.php": {
			List<String> l = new ArrayList<>();
			List<Store.Article> all = list(d, r.i("tid"));
			int from = 0;
			for (int i = 0; i < all.size(); i++)
				if (all.get(i).id == r.i("d"))
					from = i + 1;
			for (Store.Article a : all.subList(from, Math.min(from + PAGE, all.size())))
				l.add(line(a));
			l.add(all.size() > from + PAGE ? "1" : "0");
			return String.join("\r\n", l);
		}
		case "view_articles_v1_2.php": {
			Store.Article a = d.articles.get(r.i("aid"));
			if (a == null)
				return "0|文章不存在";
			return a.id + "\r\n" + Store.fmt(a.date) + "\r\n" + shown(d, a.id).size() + "\r\n" + a.source + "\r\n" + a.title + "\r\n"
					+ String.join("|", a.images) + "\r\n" + a.content;
		}
		case "view_feedback.php": {
			Store.Article a = d.articles.get(r.i("aid"));
			if (a == null)
				return "0|文章不存在";
			List<Store.Comment> all = shown(d, a.id);
			StringBuilder lens = new StringBuilder(), text = new StringBuilder();
			int cursor = r.i("d"), n = 0;
			for (Store.Comment c : all)
				if ((cursor <= 0 || c.id < cursor) && n++ < PAGE) {
					String s = c.id + "|" + (c == all.get(all.size() - 1) ? "1" : "0") + "|" + Store.fmt(c.date) + "|" + c.user + "|" + c.text;
					lens.append(lens.length() > 0 ? "," : "").append(s.length());
					text.append(s);
				}
			return a.title + "\r\n" + all.size() + "\r\n" + (n > PAGE ? "1" : "0") + "\r\n" + lens + "\r\n" + text;
		}
		case "add_feedback.php": {
			Store.Article a = d.articles.get(r.i("aid"));
			String text = r.p("comment").trim();
			Store.User me = Bbs.me(r);
			int mode = r.i("n");
			if (a == null)
				return "0|文章不存在";
			if (text.isEmpty())
				return "0|评论内容不能为空";
			if (mode == 0 && me == null)
				return "0|请先登录, 或以游客身份发表";
			Store.Comment c = new Store.Comment();
			c.id = d.newId();
			c.aid = a.id;
			c.date = Store.now();
			c.user = mode == 0 ? me.name : mode == 1 ? "匿名网友" : "游客";
			c.text = text;
			c.shown = !a.review;
			d.comments.put(c.id, c);
			return a.review ? "2" : "1";
		}
		case "install.php":
			if (r.p.isEmpty())
				return "0|没有安装信息";
			d.installs.add(new TreeMap<>(r.p));
			return "ok";
		}
		return "0|未知请求";
	}

	static String line(Store.Article a) {
		return a.id + "|" + Store.fmt(a.date) + "|" + a.type + "|" + a.thumb + "|" + a.title + "|" + a.desc;
	}

	/** Articles of a category (0 = all), newest first. */
	static List<Store.Article> list(Store d, int cat) {
		List<Store.Article> l = new ArrayList<>();
		for (Store.Article a : d.articles.values())
			if (cat == 0 || a.cat == cat)
				l.add(a);
		l.sort(Comparator.comparingLong((Store.Article a) -> -a.date).thenComparingInt(a -> -a.id));
		return l;
	}

	static List<Store.Comment> shown(Store d, int aid) {
		List<Store.Comment> l = new ArrayList<>();
		for (Store.Comment c : d.comments.values())
			if (c.aid == aid && c.shown)
				l.add(c);
		return l;
	}

	/** Whether dotted version a is below b ("" or unparsable counts as current). */
	static boolean older(String a, String b) {
		String[] x = a.split("\\D+"), y = b.split("\\D+");
		if (a.isEmpty() || x.length == 0)
			return false;
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int p = i < x.length && !x[i].isEmpty() ? Integer.parseInt(x[i]) : 0, q = i < y.length && !y[i].isEmpty() ? Integer.parseInt(y[i]) : 0;
			if (p != q)
				return p < q;
		}
		return false;
	}
}
