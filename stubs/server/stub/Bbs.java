// Part of the backend stand-in for the site's server, which can't be had here: the forum and user API
// (/handler.aspx?max_handler=mobile&actioncode=...), answering StringLists whose item 0 is the session user.
package stub;

import java.security.SecureRandom;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Bbs {
	static final int THREADS = 5, POSTS = 4;
	static final String EXPIRES = "; expires=Thu, 01-Jan-2037 00:00:00 GMT; path=/";
	static final SecureRandom RND = new SecureRandom();
	static Store d;

	/** A StringList: lengths in UTF-16 chars, then the items. */
	static String sl(Object... items) {
		return sl(Arrays.asList(items));
	}

	static String sl(List<?> items) {
		if (items.isEmpty())
			return "";
		StringBuilder l = new StringBuilder(), v = new StringBuilder();
		for (Object o : items) {
			String s = String.valueOf(o);
			l.append(l.length() > 0 ? "," : "").append(s.length());
			v.append(s);
		}
		return l + "|" + v;
	}

	static Store.User me(StubServer.Req r) {
		Integer id = StubServer.db.sessions.get(r.ck.getOrDefault("bbsmax_user", ""));
		return id == null ? null : StubServer.db.users.get(id);
	}

	static String handle(StubServer.Req r) {
		d = StubServer.db;
		r.me = me(r);
		String payload;
		try {
			payload = action(r, r.i("actioncode"));
		} catch (RuntimeException e) {
			e.printStackTrace();
			payload = sl("0", "服务器错误: " + e);
		}
		Store.User u = r.me;
		return sl(u == null ? sl(0, "Guest", "", 0) : sl(u.id, u.name, u.avatar, u.avatarTime), payload);
	}

	static String err(String msg) {
		return sl("0", msg);
	}

	static String action(StubServer.Req r, int code) {
		Store.User me = r.me;
		Store.Forum f;
		Store.Thread t;
		Store.Post p;
		String c;
		switch (code) {
		case 101: {
			List<String> groups = new ArrayList<>();
			for (Store.Forum g : d.forums.values())
				if (g.parent == 0) {
					List<String> l = new ArrayList<>(List.of(forum(g)));
					for (Store.Forum x : children(g.id))
						l.add(detail(x));
					groups.add(sl(l));
				}
			return sl(groups);
		}
		case 102: {
			f = d.forums.get(r.i("forumid"));
			if ((c = perm(r, f)) != null)
				return c;
			List<Store.Thread> l = new ArrayList<>();
			for (Store.Thread x : d.threads.values())
				if (x.forum == f.id && x.approved && (r.i("isvalued") == 0 || x.valued))
					l.add(x);
			l.sort(Comparator.comparingInt((Store.Thread x) -> -x.status).thenComparingLong(x -> -last(x).date).thenComparingInt(x -> -x.id));
			return sl(sl(1, ""), f.name, sl(rows(page(l, r.i("page"), THREADS))), pages(l.size(), THREADS), children(f.id).size());
		}
		case 103: {
			f = d.forums.get(r.i("forumid"));
			if ((c = perm(r, f)) != null)
				return c;
			List<String> l = new ArrayList<>();
			for (Store.Forum x : children(f.id))
				l.add(detail(x));
			return sl(sl(1, ""), f.name, sl(l));
		}
		case 104: {
			f = d.forums.get(r.i("forumid"));
			if ((c = perm(r, f)) != null)
				return c;
			List<String> l = new ArrayList<>();
			for (Map.Entry<Integer, Integer> m : f.mods.entrySet()) {
				Store.User u = d.users.get(m.getKey());
				if (u != null)
					l.add(sl(u.id, u.name, m.getValue(), u.avatar, u.avatarTime));
			}
			return sl(sl(1, ""), f.name, f.readme, sl(l), children(f.id).size());
		}
		case 105:
			return thread(r);
		case 106: {
			Store.User u = d.users.get(r.i("uid"));
			return u == null ? err("该用户不存在") : sl("1", user(u));
		}
		case 107:
		case 108: {
			if (me == null)
				return err("您还未登录");
			List<Store.Thread> l = new ArrayList<>();
			for (Store.Thread x : d.threads.values()) {
				List<Store.Post> ps = d.postsOf(x.id);
				boolean mine = false;
				for (Store.Post y : ps)
					mine |= y.uid == me.id && (code == 107) == (y == ps.get(0));
				if (mine)
					l.add(x);
			}
			Collections.reverse(l);
			List<Store.Thread> pg = page(l, r.i("page"), THREADS);
			Set<Integer> fs = new TreeSet<>();
			for (Store.Thread x : pg)
				fs.add(x.forum);
			List<String> fl = new ArrayList<>();
			for (int id : fs)
				fl.add(forum(d.forums.get(id)));
			return sl("1", "", sl(rows(pg)), pages(l.size(), THREADS), sl(fl));
		}
		case 109: {
			if (me == null)
				return err("您还未登录");
			int topics = 0, replies = 0;
			for (Store.Thread x : d.threads.values()) {
				List<Store.Post> ps = d.postsOf(x.id);
				for (Store.Post y : ps)
					if (y.uid == me.id) {
						if (y == ps.get(0))
							topics++;
						else
							replies++;
					}
			}
			return sl(me.role.isEmpty() ? "会员" : me.role, point(me, 0), topics, replies);
		}
		case 110: {
			String dev = r.p("deviceid");
			Set<Integer> got = d.pushed.computeIfAbsent(dev, k -> new HashSet<>());
			List<String> l = new ArrayList<>();
			for (Store.Push m : d.pushes)
				if ((m.type != 2 || News.older(r.p("version"), d.version)) && got.add(m.id))
					l.add(sl(m.type, m.id, m.text, m.cid, m.page, m.type == 2 && m.url.isEmpty() ? d.vUrl : m.url));
			return sl("1", sl(l));
		}
		case 202:
		case 203:
		case 204:
		case 205:
			return postPage(r, code);
		case 206:
			if (me == null)
				return sl(0, "1-1-1", "", "", "");
			return sl(me.gender, me.birthday, me.phone, me.qq, me.msn);
		case 301: {
			if (!r.secure)
				return err("密码只能通过安全连接(https)提交");
			String name = r.p("u").trim(), key = name.toLowerCase();
			if (name.isEmpty() || r.p("p").isEmpty())
				return err("请输入用户名和密码");
			if (d.loginFails.getOrDefault(key, 0) > 0 && (c = needCode(r, "login")) != null)
				return c;
			Store.User u = d.byName(name);
			if (u == null || !u.pwd.equals(r.p("p"))) {
				d.loginFails.merge(key, 1, Integer::sum);
				return err("用户名或密码错误");
			}
			d.loginFails.remove(key);
			String token = Long.toHexString(RND.nextLong()) + Long.toHexString(RND.nextLong());
			d.sessions.put(token, u.id);
			r.setCookies.add("bbsmax_user=" + token + EXPIRES);
			r.me = u;
			return sl("1", "登录成功");
		}
		case 302:
		case 303:
		case 304:
		case 305:
			return write(r, code);
		case 306:
		case 307: {
			p = code == 307 ? d.posts.get(r.i("postid")) : null;
			t = d.threads.get(code == 306 ? r.i("threadid") : p == null ? 0 : p.thread);
			if (t == null)
				return err(code == 306 ? "主题不存在" : "帖子不存在");
			List<Store.Post> ps = d.postsOf(t.id);
			if (code == 306)
				p = ps.get(0);
			if (!mayChange(me, p, t))
				return err("您没有权限删除");
			if (code == 307 && p == ps.get(0))
				return err("这是主题帖, 请删除整个主题");
			if (code == 306) {
				for (Store.Post x : ps)
					d.posts.remove(x.id);
				d.threads.remove(t.id);
			} else
				d.posts.remove(p.id);
			return sl("1", "删除成功");
		}
		case 308: {
			t = d.threads.get(r.i("threadid"));
			if (me == null)
				return err("您还未登录, 不能投票");
			if (t == null || t.type != 1)
				return err("该主题不是投票");
			List<Integer> ids = new ArrayList<>();
			for (String s : r.p("ids").split(","))
				if (s.trim().matches("\\d+") && Integer.parseInt(s.trim()) >= 1 && Integer.parseInt(s.trim()) <= t.opts.length)
					ids.add(Integer.parseInt(s.trim()));
			if (ids.isEmpty())
				return err("请至少选择一个投票项");
			if (ids.size() > t.max)
				return err("最多只能选择" + t.max + "项");
			if (t.voters.contains(me.id))
				return err("您已经投过票了");
			if (d.forums.get(t.forum).has('v') && (c = needCode(r, "vote")) != null)
				return c;
			for (int i : ids)
				t.votes[i - 1]++;
			t.voters.add(me.id);
			return sl("1", "投票成功");
		}
		case 309:
		case 310: {
			t = d.threads.get(r.i("threadid"));
			if (me == null)
				return err("您还未登录");
			if (t == null || t.type != (code == 309 ? 4 : 2))
				return err(code == 309 ? "该主题不是辩论" : "该主题不是问题");
			if (!t.voters.add(me.id))
				return err(code == 309 ? "您已经参与过辩论了" : "您已经评价过了");
			boolean yes = code == 309 ? r.i("pointtype") == 0 : r.i("usefull") == 1;
			if (code == 309 && yes)
				t.agree++;
			else if (code == 309)
				t.against++;
			else if (yes)
				t.useful++;
			else
				t.useless++;
			return sl("1", code == 309 ? "参与辩论成功" : "评价成功");
		}
		case 312:
			d.sessions.remove(r.ck.getOrDefault("bbsmax_user", ""));
			r.me = null;
			return sl("1", "注销成功");
		case 313: {
			if (me == null)
				return err("您还未登录");
			if (!r.p("birthday").matches("\\d+-\\d+-\\d+"))
				return err("生日格式不正确");
			me.gender = r.i("gender");
			me.birthday = r.p("birthday");
			me.qq = r.p("qq");
			me.msn = r.p("msn");
			me.phone = r.p("phone");
			if (r.body != null && r.body.length > 0) {
				me.avatarTime = Store.now();
				me.avatar = "/u" + me.id + "_" + me.avatarTime + ".png";
				d.files.put(me.avatar, r.body);
			}
			return sl("1", "资料修改成功");
		}
		case 314: {
			if (!r.secure)
				return err("密码只能通过安全连接(https)提交");
			String name = r.p("username").trim();
			if (name.isEmpty() || r.p("password").isEmpty())
				return err("请填写用户名和密码");
			if (!name.matches("[\\w\\u4e00-\\u9fa5]{2,20}"))
				return err("用户名只能由2到20个字母、数字、下划线或汉字组成");
			if (!r.p("email").matches("[^@\\s]+@[^@\\s]+"))
				return err("邮箱格式不正确");
			if (d.byName(name) != null)
				return err("该用户名已被注册");
			Store.User u = new Store.User();
			u.id = d.users.keySet().stream().mapToInt(Integer::intValue).max().orElse(0) + 1;
			u.name = name; u.pwd = r.p("password"); u.email = r.p("email"); u.birthday = "1-1-1";
			u.qq = u.msn = u.phone = u.roleIcon = u.avatar = u.doing = u.medals = "";
			u.created = Store.fmt(Store.now()).substring(0, 10);
			u.role = "新手上路"; u.roleNames = "注册会员"; u.points = "积分~0~分";
			d.users.put(u.id, u);
			return sl("1", "注册成功");
		}
		case 315: {
			if (r.p("deviceid").isEmpty())
				return err("缺少设备号");
			Map<String, String> m = new TreeMap<>();
			for (String k : new String[] { "deviceid", "channelid", "uid", "version", "installtime" })
				m.put(k, r.p(k));
			d.devices.add(m);
			return sl("1", "ok");
		}
		case 401:
			if (!r.p("pwd").equals("<ERROR_LOG_PASSWORD>"))
				return err("密码错误");
			d.errors.add(r.p("message"));
			return sl("1", "");
		}
		return err("未知的请求: " + code);
	}

	// ---- forums ----

	static List<Store.Forum> children(int id) {
		List<Store.Forum> l = new ArrayList<>();
		for (Store.Forum f : d.forums.values())
			if (f.parent == id)
				l.add(f);
		return l;
	}

	static String forum(Store.Forum f) {
		return sl(f.id, f.logo, f.color, f.name);
	}

	static String detail(Store.Forum f) {
		int threads = 0, posts = 0, today = 0;
		Store.Thread lastT = null;
		Store.Post lastP = null;
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		for (Store.Thread t : d.threads.values())
			if (t.forum == f.id && t.approved) {
				threads++;
				for (Store.Post p : d.postsOf(t.id)) {
					posts++;
					today += p.date >= c.getTimeInMillis() ? 1 : 0;
					if (lastP == null || p.date >= lastP.date) {
						lastP = p;
						lastT = t;
					}
				}
			}
		if (lastP == null)
			return sl(forum(f), threads, posts, today, "0", "0", "0", "", "0", "", children(f.id).size());
		return sl(forum(f), threads, posts, today, "1", f.id, lastT.id, Store.fmt(lastP.date), lastP.uid, name(lastP), children(f.id).size());
	}

	/** The permission answer for a forum page, or null when it may be seen. */
	static String perm(StubServer.Req r, Store.Forum f) {
		if (f == null)
			return sl(sl(2, "该版块不存在"), "");
		if (f.has('l') && r.me == null)
			return sl(sl(3, "该版块只对会员开放, 请先登录"), "");
		return null;
	}

	static boolean isMod(Store.User u, Store.Forum f) {
		for (; u != null && f != null; f = d.forums.get(f.parent))
			if (f.mods.containsKey(u.id))
				return true;
		return false;
	}

	static boolean mayChange(Store.User u, Store.Post p, Store.Thread t) {
		return u != null && (p.uid == u.id || isMod(u, d.forums.get(t.forum)));
	}

	static <T> List<T> page(List<T> l, int page, int size) {
		page = Math.max(1, Math.min(page, pages(l.size(), size)));
		return l.subList(Math.min(l.size(), (page - 1) * size), Math.min(l.size(), page * size));
	}

	static int pages(int n, int size) {
		return Math.max(1, (n + size - 1) / size);
	}

	static String name(Store.Post p) {
		Store.User u = d.users.get(p.uid);
		return u == null ? p.nick : u.name;
	}

	static Store.Post last(Store.Thread t) {
		List<Store.Post> ps = d.postsOf(t.id);
		return ps.get(ps.size() - 1);
	}

	static List<String> rows(List<Store.Thread> l) {
		List<String> rows = new ArrayList<>();
		for (Store.Thread t : l) {
			List<Store.Post> ps = d.postsOf(t.id);
			Store.Post first = ps.get(0), last = ps.get(ps.size() - 1);
			Store.User u = d.users.get(first.uid);
			int attach = 0;
			for (Store.Post p : ps)
				for (String[] a : p.atts)
					attach = Math.max(attach, image(a[1]) ? 2 : 1);
			rows.add(sl(t.id, ps.size() - 1, t.views, t.subject, t.color, t.status, t.type, attach, t.price, 0, t.valued ? 1 : 0,
					t.closed ? 1 : 0, Store.fmt(first.date), first.uid, name(first), Store.fmt(last.date), last.uid, name(last),
					u == null ? "" : u.avatar, t.forum, u == null ? 0 : u.avatarTime));
		}
		return rows;
	}

	static boolean image(String file) {
		return file.toLowerCase().matches(".*\\.(png|jpg|jpeg|gif)");
	}

	// ---- users ----

	static String user(Store.User u) {
		List<String> medals = new ArrayList<>(), points = new ArrayList<>();
		for (String m : u.medals.split(";"))
			if (!m.isEmpty())
				medals.add(sl((Object[]) m.split("~", 3)));
		for (String m : u.points.split(";"))
			if (!m.isEmpty())
				points.add(sl((Object[]) m.split("~", 3)));
		int posts = 0;
		for (Store.Post p : d.posts.values())
			posts += p.uid == u.id ? 1 : 0;
		return sl(u.id, u.name, u.birthday, atom(u.birthday), u.gender, u.avatar, u.doing, d.sessions.containsValue(u.id) ? 1 : 0,
				u.level, u.minutes, u.role, u.roleIcon, sl(medals), sl(points), posts, u.created, u.roleNames);
	}

	/** Zodiac sign 1 (Aries) .. 12 (Pisces) of "Y-M-D", 0 when unset. */
	static int atom(String birthday) {
		String[] x = birthday.split("-");
		if (x.length != 3 || x[0].equals("1"))
			return 0;
		int md = Integer.parseInt(x[1]) * 100 + Integer.parseInt(x[2]);
		int[] start = { 120, 219, 321, 420, 521, 622, 723, 823, 923, 1024, 1123, 1222 };
		int k = 11;
		while (k >= 0 && md < start[k])
			k--;
		return k < 0 ? 10 : (k + 10) % 12 + 1;
	}

	static int point(Store.User u, int add) {
		String[] x = u.points.split(";", 2)[0].split("~", 3);
		if (x.length < 3)
			return 0;
		int v = Integer.parseInt(x[1]) + add;
		u.points = x[0] + "~" + v + "~" + x[2] + u.points.substring(u.points.indexOf(';') < 0 ? u.points.length() : u.points.indexOf(';'));
		return v;
	}

	// ---- validate codes ----

	/** Null when the request carries the right code (cookie named by the action type, value the code id; v_c the text). */
	static String needCode(StubServer.Req r, String type) {
		String id = r.ck.get(type);
		String[] pending = id == null ? null : d.codes.remove(id);
		if (pending != null && pending[0].equals(type) && pending[1].equalsIgnoreCase(r.p("v_c").trim()))
			return null;
		String nid = Long.toHexString(RND.nextLong() & Long.MAX_VALUE), text = String.format("%04d", RND.nextInt(10000));
		d.codes.put(nid, new String[] { type, text });
		d.lastCode = text;
		return sl(r.p("v_c").isEmpty() ? 2 : -2, sl(1, type, nid, "/vcode/" + nid + ".png", "请输入图片中的4位数字"));
	}

	// ---- threads and posts ----

	static String thread(StubServer.Req r) {
		Store.User me = r.me;
		Store.Thread t = d.threads.get(r.i("threadid"));
		String c;
		if (!r.p("codename").isEmpty() && d.byCode(r.p("codename")) == null || r.i("forumid") > 0 && !d.forums.containsKey(r.i("forumid")))
			return perm(r, null);
		if (t != null && (c = perm(r, d.forums.get(t.forum))) != null)
			return c;
		List<Store.Post> all = d.postsOf(t == null ? 0 : t.id);
		if (t == null || (!t.approved && !mayChange(me, all.get(0), t)))
			return sl(sl(1, ""), "0", "该主题不存在或已被删除");
		t.views++;
		int look = r.i("lookuserid");
		List<Store.Post> ps = new ArrayList<>();
		for (Store.Post p : all)
			if (look <= 0 || p.uid == look)
				ps.add(p);
		int pages = pages(ps.size(), POSTS);
		List<Store.Post> pg = page(ps, r.i("page"), POSTS);
		StringBuilder h = new StringBuilder("<div class=\"subject\">").append(esc(t.subject)).append("</div>");
		if (look > 0)
			h.append("<div class=\"look\"><a href=\"/lookuser/0\">查看全部回复</a></div>");
		List<String> edit = new ArrayList<>(), del = new ArrayList<>(), mine = new ArrayList<>(), atts = new ArrayList<>();
		for (Store.Post p : pg) {
			Store.User u = d.users.get(p.uid);
			String floor = (all.indexOf(p) + 1) + "楼";
			h.append("<div class=\"post\"><a name=\"").append(p.id).append("\" id=\"").append(p.id).append("\"></a><div class=\"head\">");
			if (u != null)
				h.append("<a href=\"/profile/").append(u.id).append("\">").append(u.avatar.isEmpty() ? "" : "<img class=\"avatar\" src=\"http://my.newsportal.example/"
						+ u.avatar.substring(1) + "\">").append(esc(u.name)).append("</a> ");
			else
				h.append(esc(p.nick)).append(' ');
			h.append("<span class=\"floor\">").append(floor).append("</span> <span class=\"date\">").append(Store.fmt(p.date)).append("</span>");
			if (u != null && look <= 0)
				h.append(" <a href=\"/lookuser/").append(u.id).append("\">只看该作者</a>");
			h.append(" <a class=\"action\" href=\"/postaction/").append(p.id).append("\">操作</a></div><div class=\"content\">");
			Store.Post ref = d.posts.get(p.ref);
			if (ref != null)
				h.append("<div class=\"quote\">").append(p.quote ? "引用 " + esc(name(ref)) + " 的帖子:<br>" + render(ref.text)
						: "回复 " + (all.indexOf(ref) + 1) + "楼 " + esc(name(ref)) + " 的帖子").append("</div>");
			h.append(render(p.text));
			for (String[] a : p.atts)
				if (image(a[1])) {
					h.append("<div class=\"attach\"><a href=\"/attachimg/").append(atts.size()).append("\"><img src=\"/handler.aspx?max_handler=down&amp;action=attach&amp;mode=image&amp;id=")
							.append(a[0]).append("&amp;s=2\"></a></div>");
					atts.add(sl(a[0], name(p), floor));
				} else
					h.append("<div class=\"attach\"><a href=\"/attach/").append(a[0]).append("\">").append(esc(a[1])).append("</a></div>");
			if (p == all.get(0))
				h.append(extra(t, me));
			h.append("</div></div>");
			if (mayChange(me, p, t)) {
				edit.add("" + p.id);
				del.add("" + p.id);
			}
			if (me != null && p.uid == me.id)
				mine.add("" + p.id);
		}
		return sl(sl(1, ""), "1", h, String.join(",", edit), String.join(",", del), String.join(",", mine), all.get(0).id, t.forum, pages,
				all.get(0).uid, sl(atts));
	}

	/** The poll form, debate buttons or question box below a thread's first post. */
	static String extra(Store.Thread t, Store.User me) {
		StringBuilder h = new StringBuilder();
		boolean done = me != null && t.voters.contains(me.id);
		if (t.type == 1) {
			h.append("<div class=\"poll\"><b>投票 (最多可选").append(t.max).append("项)</b><br>");
			for (int i = 0; i < t.opts.length; i++)
				h.append("<label><input type=\"").append(t.max > 1 ? "checkbox" : "radio").append("\" name=\"poll\" value=\"").append(i + 1).append("\">")
						.append(esc(t.opts[i])).append(" (").append(t.votes[i]).append("票)</label><br>");
			h.append(done ? "您已投票" : "<input type=\"button\" value=\"投票\" onclick=\"var a=[],c=document.getElementsByName('poll');"
					+ "for(var i=0;i<c.length;i++){if(c[i].checked)a.push(c[i].value);}window.threadaction.submitVote(a.join(','));\">").append("</div>");
		} else if (t.type == 4) {
			h.append("<div class=\"debate\">正方: ").append(esc(t.opts[0])).append(" (").append(t.agree).append("票) ");
			if (!done)
				h.append("<input type=\"button\" value=\"支持正方\" onclick=\"window.threadaction.submitPolemize(0);\"> ");
			h.append("<br>反方: ").append(esc(t.opts.length > 1 ? t.opts[1] : "")).append(" (").append(t.against).append("票) ");
			if (!done)
				h.append("<input type=\"button\" value=\"支持反方\" onclick=\"window.threadaction.submitPolemize(1);\">");
			h.append("</div>");
		} else if (t.type == 2)
			h.append("<div class=\"question\">悬赏 ").append(t.price).append(" 积分 · 有用 ").append(t.useful).append(" · 没用 ").append(t.useless).append("</div>");
		return h.toString();
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static final Pattern IMG = Pattern.compile("\\[img\\](http://[^\\[\"]+)\\[/img\\]"), URL = Pattern.compile("\\[url=(http://[^\\]\"]+)\\](.*?)\\[/url\\]"),
			EMOT = Pattern.compile("\\[Chinaz蜗牛(\\d+)\\]");

	/** Post text to HTML: escaped, line breaks, [img], [url=] and emoticons. */
	static String render(String text) {
		String s = esc(text).replace("\r\n", "\n").replace("\n", "<br>");
		s = IMG.matcher(s).replaceAll("<a href=\"remoteurl:$1\"><img class=\"remote\" src=\"$1\"></a>");
		s = URL.matcher(s).replaceAll("<a href=\"$1\">$2</a>");
		return EMOT.matcher(s).replaceAll("<img class=\"emot\" src=\"/images/emoticons/$1.png\">");
	}

	/** 202-205: the pages for a new thread, a reply or quote, editing a thread, editing a post. */
	static String postPage(StubServer.Req r, int code) {
		Store.User me = r.me;
		Store.Post p = code == 205 ? d.posts.get(r.i("postid")) : null;
		Store.Thread t = d.threads.get(code == 205 ? p == null ? 0 : p.thread : r.i("threadid"));
		Store.Forum f = code == 202 ? d.forums.get(r.i("forumid")) : t == null ? d.forums.get(r.i("forumid")) : d.forums.get(t.forum);
		String c;
		if ((c = perm(r, f)) != null)
			return c;
		String ok = sl(1, "");
		String guest = f.has('g') ? "1" : "0";
		if (me == null && !(f.has('g') && code < 204))
			return sl(ok, "0", "您还未登录");
		if (code == 202)
			return sl(ok, "1", catalogs(f), f.catStatus, guest);
		if (t == null || (code == 205 && p == null))
			return sl(ok, "0", code == 205 ? "帖子不存在" : "主题不存在");
		List<Store.Post> all = d.postsOf(t.id);
		if (code == 203) {
			Store.Post ref = d.posts.get(r.i("refpostid"));
			if (t.closed)
				return sl(ok, "0", "该主题已关闭, 不能回复");
			return sl(ok, "1", ref == null ? "" : (all.indexOf(ref) + 1) + "楼", ref == null ? "" : name(ref), guest);
		}
		if (code == 204)
			p = all.get(0);
		if (!mayChange(me, p, t))
			return sl(ok, "0", "您没有权限编辑");
		if (code == 204)
			return sl(ok, "1", catalogs(f), f.catStatus, t.subject, p.text, t.cat);
		return sl(ok, "1", p == all.get(0) ? t.subject : "", p.text);
	}

	static String catalogs(Store.Forum f) {
		List<String> l = new ArrayList<>();
		for (Map.Entry<Integer, String> e : f.cats.entrySet())
			l.add(sl(e.getKey(), e.getValue()));
		return sl(l);
	}

	/** 302 create thread, 303 reply, 304 edit thread, 305 edit post. */
	static String write(StubServer.Req r, int code) {
		Store.User me = r.me;
		Store.Post p = code == 305 ? d.posts.get(r.i("postid")) : null;
		Store.Thread t = code == 302 ? null : d.threads.get(code == 305 ? p == null ? 0 : p.thread : r.i("threadid"));
		Store.Forum f = code == 302 ? d.forums.get(r.i("forumid")) : t == null ? null : d.forums.get(t.forum);
		String subject = r.p("subject").trim(), text = r.p("content").trim(), c;
		int cat = r.i("catalogid");
		if (f == null)
			return err(code == 302 ? "该版块不存在" : code == 305 ? "帖子不存在" : "主题不存在");
		if (perm(r, f) != null || (me == null && !(f.has('g') && code < 304)))
			return err("您还未登录");
		List<Store.Post> all = code == 302 ? List.of() : d.postsOf(t.id);
		if (code >= 304 && !mayChange(me, code == 304 ? all.get(0) : p, t))
			return err("您没有权限编辑");
		if (code == 303 && t.closed)
			return err("该主题已关闭, 不能回复");
		if ((code == 302 || code == 304) && subject.isEmpty())
			return err("标题不能为空");
		if (text.isEmpty())
			return err("内容不能为空");
		if ((code == 302 || code == 304) && f.catStatus == 0 && !f.cats.containsKey(cat))
			return err("请选择主题分类");
		if (f.has('v') && (c = needCode(r, "post")) != null)
			return c;
		if (code == 304 || code == 305) {
			if (code == 304 || (p == all.get(0) && !subject.isEmpty()))
				t.subject = subject;
			if (code == 304)
				t.cat = f.cats.containsKey(cat) ? cat : 0;
			(code == 304 ? all.get(0) : p).text = text;
			return sl("1", "编辑成功");
		}
		if (code == 302) {
			t = new Store.Thread();
			t.id = d.newId();
			t.forum = f.id;
			t.cat = f.cats.containsKey(cat) ? cat : 0;
			t.color = "";
			t.subject = subject;
			t.approved = !f.has('a');
			d.threads.put(t.id, t);
		}
		p = new Store.Post();
		p.id = d.newId();
		p.thread = t.id;
		p.uid = me == null ? 0 : me.id;
		p.nick = me == null ? r.p("postnickname").isEmpty() ? "游客" : r.p("postnickname") : me.name;
		p.date = Store.now();
		p.text = text;
		p.ref = code == 303 ? r.i("refpostid") : 0;
		p.quote = r.i("isrequote") == 1;
		d.posts.put(p.id, p);
		if (me != null)
			point(me, code == 302 ? 2 : 1);
		return sl(t.approved ? 1 : 3, t.id + "," + p.id, pages(all.size() + 1, POSTS));
	}
}
