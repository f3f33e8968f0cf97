// Part of the backend stand-in for the site's server (news, forum and user API), which can't be had here.
// The state: seeded from the plain data file, then kept in memory.
package stub;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.*;

/**
 * Reads a pipe-separated UTF-8 data file line by line, skipping blank and # lines, and the first
 * field picks the record type. Most record types set a split limit so that their last field can
 * contain pipes. Records go into id-keyed maps, with articles and comments ordered highest id
 * first. date takes either an absolute time or "dN HH:mm" relative to today, capped at the current
 * time. newId gives ids above 5000 to records created at run time.
 */
final class Store {
	static final class User {
		int id, gender, level, minutes;
		String name, pwd, birthday, qq, msn, phone, email, created, role, roleIcon, roleNames, avatar, doing, medals, points;
		long avatarTime;
	}
	static final class Article {
		int id, cat, type;
		long date;
		boolean review;
		String thumb, source, title, desc, content;
		String[] images;
	}
	static final class Comment {
		int id, aid;
		long date;
		boolean shown;
		String user, text;
	}
	static final class Forum {
		int id, parent, catStatus;
		String code, name, color, logo, flags, readme;
		Map<Integer, Integer> mods = new LinkedHashMap<>();
		Map<Integer, String> cats = new LinkedHashMap<>();
		boolean has(char flag) { return flags.indexOf(flag) >= 0; }
	}
	static final class Thread {
		int id, forum, cat, type, status, views, price, max, agree, against, useful, useless;
		boolean valued, closed, approved = true;
		String color, subject;
		String[] opts = {};
		int[] votes = {};
		Set<Integer> voters = new HashSet<>();
	}
	static final class Post {
		int id, thread, uid, ref;
		boolean quote;
		long date;
		String nick, text;
		List<String[]> atts = new ArrayList<>();
	}
	static final class Push {
		int id, type, cid, page;
		String url, text;
	}

	String version = "0", vUrl = "", vMsg = "";
	int vTag;
	final Map<Integer, User> users = new LinkedHashMap<>();
	final Map<Integer, String> cats = new LinkedHashMap<>();
	final Map<Integer, Article> articles = new TreeMap<>(Collections.reverseOrder());
	final List<String[]> slides = new ArrayList<>();
	final Map<Integer, Comment> comments = new TreeMap<>(Collections.reverseOrder());
	final Map<Integer, Forum> forums = new TreeMap<>();
	final Map<Integer, Thread> threads = new TreeMap<>();
	final Map<Integer, Post> posts = new TreeMap<>();
	final List<Push> pushes = new ArrayList<>();
	// runtime state
	final Map<String, Integer> sessions = new HashMap<>();
	final Map<String, Integer> loginFails = new HashMap<>();
	final Map<String, String[]> codes = new HashMap<>();
	final Map<String, byte[]> files = new HashMap<>();
	final Map<String, Set<Integer>> pushed = new HashMap<>();
	final List<Map<String, String>> installs = new ArrayList<>(), devices = new ArrayList<>();
	final List<String> errors = new ArrayList<>();
	String lastCode;
	int nextId = 5000;

	static Store load(String file) throws Exception {
		Store s = new Store();
		for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			String[] f = line.split("\\|", -1);
			String[] x;
			switch (f[0]) {
			case "V":
				x = line.split("\\|", 5);
				s.version = x[1];
				s.vTag = Integer.parseInt(x[2]);
				s.vUrl = x[3];
				s.vMsg = x[4];
				break;
			case "U":
				User u = new User();
				u.id = n(f[1]); u.name = f[2]; u.pwd = f[3]; u.gender = n(f[4]); u.birthday = f[5]; u.qq = f[6]; u.msn = f[7];
				u.phone = f[8]; u.email = f[9]; u.created = f[10]; u.role = f[11]; u.roleIcon = f[12]; u.roleNames = f[13];
				u.level = n(f[14]); u.minutes = n(f[15]); u.avatar = f[16]; u.avatarTime = u.avatar.isEmpty() ? 0 : 1;
				u.doing = f[17]; u.medals = f[18]; u.points = f[19];
				s.users.put(u.id, u);
				break;
			case "C":
				s.cats.put(n(f[1]), f[2]);
				break;
			case "A":
				x = line.split("\\|", 12);
				Article a = new Article();
				a.id = n(x[1]); a.cat = n(x[2]); a.date = date(x[3]); a.type = n(x[4]); a.thumb = x[5]; a.source = x[6];
				a.review = x[7].equals("1"); a.images = x[8].isEmpty() ? new String[0] : x[8].split(" ");
				a.title = x[9]; a.desc = x[10]; a.content = x[11];
				s.articles.put(a.id, a);
				break;
			case "S":
				s.slides.add(new String[] { f[1], f[2] });
				break;
			case "M":
				x = line.split("\\|", 6);
				Comment c = new Comment();
				c.id = n(x[1]); c.aid = n(x[2]); c.date = date(x[3]); c.user = x[4]; c.text = x[5]; c.shown = true;
				s.comments.put(c.id, c);
				break;
			case "F":
				x = line.split("\\|", 12);
				Forum fo = new Forum();
				fo.id = n(x[1]); fo.parent = n(x[2]); fo.code = x[3]; fo.name = x[4]; fo.color = x[5]; fo.logo = x[6];
				fo.catStatus = n(x[7]); fo.flags = x[8]; fo.readme = x[11];
				for (String[] p : pairs(x[9]))
					fo.mods.put(n(p[0]), n(p[1]));
				for (String[] p : pairs(x[10]))
					fo.cats.put(n(p[0]), p[1]);
				s.forums.put(fo.id, fo);
				break;
			case "T":
				x = line.split("\\|", 13);
				Thread t = new Thread();
				t.id = n(x[1]); t.forum = n(x[2]); t.cat = n(x[3]); t.type = n(x[4]); t.status = n(x[5]);
				t.valued = x[6].equals("1"); t.closed = x[7].equals("1"); t.views = n(x[8]); t.price = n(x[9]);
				t.color = x[10]; t.subject = x[12];
				if (t.type == 1) {
					t.max = n(x[11].substring(0, x[11].indexOf(':')));
					t.opts = x[11].substring(x[11].indexOf(':') + 1).split(",");
					t.votes = new int[t.opts.length];
				} else if (t.type == 4)
					t.opts = x[11].split(",");
				s.threads.put(t.id, t);
				break;
			case "P":
				x = line.split("\\|", 7);
				Post p = new Post();
				p.id = n(x[1]); p.thread = n(x[2]); p.uid = n(x[3]); p.date = date(x[4]); p.nick = "游客";
				p.atts = pairs(x[5]);
				p.text = x[6].replace("\\n", "\n");
				s.posts.put(p.id, p);
				break;
			case "N":
				x = line.split("\\|", 7);
				Push m = new Push();
				m.id = n(x[1]); m.type = n(x[2]); m.cid = n(x[3]); m.page = n(x[4]); m.url = x[5]; m.text = x[6];
				s.pushes.add(m);
				break;
			}
		}
		return s;
	}

	static int n(String s) {
		return s.isEmpty() ? 0 : Integer.parseInt(s.trim());
	}

	static List<String[]> pairs(String s) {
		List<String[]> r = new ArrayList<>();
		for (String p : s.split(","))
			if (!p.isEmpty())
				r.add(p.split(":", 2));
		return r;
	}

	/** "dN HH:mm" = N days ago, else "yyyy-MM-dd HH:mm". */
	static long date(String s) throws Exception {
		if (s.startsWith("d")) {
			Calendar c = Calendar.getInstance();
			String[] x = s.substring(1).split("[ :]");
			c.add(Calendar.DAY_OF_MONTH, -n(x[0]));
			c.set(Calendar.HOUR_OF_DAY, n(x[1]));
			c.set(Calendar.MINUTE, n(x[2]));
			c.set(Calendar.SECOND, 0);
			return Math.min(c.getTimeInMillis(), Store.now());
		}
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(s).getTime();
	}

	/** Wall-clock time (java.util.Date, which Robolectric leaves alone). */
	static long now() {
		return new Date().getTime();
	}

	static String fmt(long t) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(t));
	}

	User byName(String name) {
		for (User u : users.values())
			if (u.name.equalsIgnoreCase(name))
				return u;
		return null;
	}

	Forum byCode(String code) {
		for (Forum f : forums.values())
			if (f.code.equalsIgnoreCase(code))
				return f;
		return null;
	}

	List<Post> postsOf(int tid) {
		List<Post> r = new ArrayList<>();
		for (Post p : posts.values())
			if (p.thread == tid)
				r.add(p);
		return r;
	}

	int newId() {
		return ++nextId;
	}
}
