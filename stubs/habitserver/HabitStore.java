// Stands in for the app's habit server (the habitTree service at MyProtocol.BaseUrl), which can't
// be had: the data it keeps in memory and the methods the app calls (../shared/API.md).
package habitserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

class HabitStore {

	static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	static final int PAGE_SIZE = 10;
	/** A tree dies when its owner has not signed in for this many days. */
	static final int DEATH_DAYS = 3;
	static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
	static final DateTimeFormatter DOTS = DateTimeFormatter.ofPattern("yyyy.MM.dd");
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
	static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("HH:mm");
	static final int[] ICON_COLORS = { 0x4CAF50, 0x2196F3, 0xFF9800, 0x9C27B0, 0x009688, 0xE91E63, 0x795548, 0x3F51B5 };

	/** A refusal the user sees: replied as recode "0" with this message. */
	static class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;

		Fail(String message) {
			super(message);
		}
	}

	static class Upload {
		final String filename;
		final byte[] data;

		Upload(String filename, byte[] data) {
			this.filename = filename;
			this.data = data;
		}
	}

	static class User {
		int id;
		String code, uname = "", imgsrc = "", sex = "", birthday = "", signature = "";
	}

	static class Habit {
		int id;
		String title, type, imgurl, motto;
		int goal = 21;
		User creator;
	}

	static class Join {
		User user;
		Habit habit;
		LocalDateTime joined;
		String clockState, clockTime, timecycle;
		String privacy;
	}

	static class Sign {
		int id;
		User user;
		Habit habit;
		LocalDate day;
		LocalDateTime signed, recorded;
		String state, content = "", imgurl;
	}

	static class Praise {
		int id;
		Sign sign;
		User user;
	}

	static class Comment {
		int id;
		Sign sign;
		User user, to;
		String username, toName, content;
		LocalDateTime time;
	}

	static class Follow {
		User fan, user;
	}

	static class Notice {
		User to, actor;
		String type, content;
		Sign sign;
		LocalDateTime time;
	}

	static class Letter {
		User from, to;
		String content;
		LocalDateTime time;
	}

	static class Help {
		User user;
		String uname, content, phone;
		LocalDateTime time;
	}

	final File dataDir;
	final List<User> users = new ArrayList<User>();
	final List<Habit> habits = new ArrayList<Habit>();
	final List<Join> joins = new ArrayList<Join>();
	final List<Sign> signs = new ArrayList<Sign>();
	final List<Praise> praises = new ArrayList<Praise>();
	final List<Comment> comments = new ArrayList<Comment>();
	final List<Follow> follows = new ArrayList<Follow>();
	final List<Notice> notices = new ArrayList<Notice>();
	final List<Letter> letters = new ArrayList<Letter>();
	final List<Help> helps = new ArrayList<Help>();
	final List<String[]> about = new ArrayList<String[]>();
	String apkVersion = "1.0";
	String apkSource = "fils/AccustomTree.apk";
	int userSeq, habitSeq, signSeq, praiseSeq, commentSeq, fileSeq;

	HabitStore(File dataDir) {
		this.dataDir = dataDir;
		String[][] seed = { { "早起", "一日之计在于晨" }, { "跑步", "每一步都算数" }, { "阅读", "读书破万卷" },
				{ "背单词", "积跬步，以至千里" }, { "喝水", "每天八杯水" }, { "早睡", "早睡早起身体好" },
				{ "冥想", "静下来，听见自己" }, { "写日记", "记录每一天" } };
		for (String[] s : seed) {
			newHabit(s[0], "0", s[1], null);
		}
		about.add(new String[] { "官方网站", "http://www.share.example/" });
		about.add(new String[] { "客服邮箱", "help@habittree.example" });
	}

	/** Runs one method; null when there is no such method. */
	synchronized Map<String, Object> call(String method, Map<String, String> p, Map<String, Upload> files,
			String baseUrl) {
		switch (method) {
		case "applog": return applog(p);
		case "registeruser": return registeruser(p);
		case "updateuserinfo": return updateuserinfo(p);
		case "setUserName": return setField(p, "uname");
		case "setUserSex": return setField(p, "sex");
		case "setUserBirthday": return setField(p, "birthday");
		case "setUserSignatures": return setField(p, "signature");
		case "setUserHead": return setUserHead(p, files, baseUrl);
		case "gethaibitfanscount": return gethaibitfanscount(p);
		case "getusersingdata": return getusersingdata(p);
		case "gethabitlistByuser": return gethabitlistByuser(p);
		case "getHabitList": return getHabitList(p);
		case "getHabitListByType": return getHabitListByType(p);
		case "serachHabitListByTitle": return serachHabitListByTitle(p);
		case "addhabituser": return addhabituser(p);
		case "getsingbyhabitbyuser": return getsingbyhabitbyuser(p);
		case "discoverhabit": return discoverhabit(p);
		case "hottjhabit": return hottjhabit(p);
		case "savehabitsign": return savehabitsign(p);
		case "recordhabitsign": return recordhabitsign(p, files);
		case "recordhabitsign2": return recordhabitsign2(p);
		case "gethabitcountlist": return gethabitcountlist(p);
		case "countsingdatebymonth": return countsingdatebymonth(p);
		case "getHabitPeoplelistByhabitid": return getHabitPeoplelistByhabitid(p);
		case "getUserHistoryHabit": return getUserHistoryHabit(p);
		case "getsingbysingid": return getsingbysingid(p);
		case "getsingfrindelist": return getsingfrindelist(p);
		case "getnewsinglist": return getnewsinglist(p);
		case "praiseHabit": return praiseHabit(p);
		case "cancelpraiseHabit": return cancelpraiseHabit(p);
		case "commentpraise": return commentpraise(p);
		case "getsingpriseuser": return getsingpriseuser(p);
		case "addFriends": return follow(userByCode(req(p, "usercode")), userByCode(req(p, "friendusercode")), true);
		case "removeFriends": return follow(userByCode(req(p, "usercode")), userByCode(req(p, "friendusercode")), false);
		case "addfans": return follow(user(req(p, "fans_id")), user(req(p, "user_id")), true);
		case "delfans": return follow(user(req(p, "fans_id")), user(req(p, "user_id")), false);
		case "getMyFriendsList": return getMyFriendsList(p);
		case "getfanslist": return getfanslist(p);
		case "serachfriendsbyuname": return serachfriendsbyuname(p);
		case "recommendfriends": return recommendfriends(p);
		case "getuserheadimg": return getuserheadimg(p);
		case "getusersinfos": return getusersinfos(p);
		case "setHabitClock": return setHabitClock(p);
		case "deleteHabitClock": return deleteHabitClock(p);
		case "getHabitClocklist": return getHabitClocklist(p);
		case "getPrivatehabituser": return getPrivatehabituser(p);
		case "updatePrivatehabituser":
		case "setPrivatehabituser": return updatePrivatehabituser(p);
		case "getNoticeListByUserid": return getNoticeListByUserid(p);
		case "saveprivatemessage": return saveprivatemessage(p);
		case "getprivatemessageuserlist": return getprivatemessageuserlist(p);
		case "getapknewservion": return getapknewservion();
		case "getabout": return getabout();
		case "gethelp": return gethelp(p);
		default: return null;
		}
	}

	// ---------------------------------------------------------------- account and profile

	Map<String, Object> applog(Map<String, String> p) {
		User u = findByCode(req(p, "usercode"));
		if (u == null) {
			throw new Fail("该账号尚未注册");
		}
		Map<String, Object> r = ok("登录成功");
		r.putAll(userFields(u));
		return r;
	}

	Map<String, Object> registeruser(Map<String, String> p) {
		String code = req(p, "usercode");
		User u = findByCode(code);
		boolean registered = u != null;
		if (!registered) {
			u = new User();
			u.id = ++userSeq;
			u.code = code;
			u.imgsrc = opt(p, "imgsrc");
			u.uname = opt(p, "uname");
			u.sex = opt(p, "sex");
			users.add(u);
		}
		Map<String, Object> r = ok(registered ? "登录成功" : "注册成功");
		r.put("isregister", registered ? "1" : "0");
		r.putAll(userFields(u));
		return r;
	}

	Map<String, Object> updateuserinfo(Map<String, String> p) {
		User u = user(req(p, "id"));
		if (!opt(p, "uname").isEmpty()) u.uname = opt(p, "uname");
		if (!opt(p, "signature").isEmpty()) u.signature = opt(p, "signature");
		if (!opt(p, "sex").isEmpty()) u.sex = opt(p, "sex");
		if (!opt(p, "birthday").isEmpty()) u.birthday = opt(p, "birthday");
		if (!opt(p, "imgsrc").isEmpty()) u.imgsrc = opt(p, "imgsrc");
		Map<String, Object> r = ok("保存成功");
		r.putAll(userFields(u));
		return r;
	}

	Map<String, Object> setField(Map<String, String> p, String field) {
		User u = user(req(p, "id"));
		String value = opt(p, field);
		if (field.equals("uname")) {
			u.uname = req(p, "uname");
		} else if (field.equals("sex")) {
			u.sex = value;
		} else if (field.equals("birthday")) {
			u.birthday = value;
		} else {
			u.signature = value;
		}
		return ok("修改成功");
	}

	Map<String, Object> setUserHead(Map<String, String> p, Map<String, Upload> files, String baseUrl) {
		User u = userByCode(req(p, "usercode"));
		Upload file = files.get("file");
		if (file == null) {
			throw new Fail("请选择图片");
		}
		String path = save(file, "img/head", "u" + u.id);
		u.imgsrc = baseUrl + path;
		Map<String, Object> r = reply("00", "头像上传成功");
		r.put("imgsrc", path);
		return r;
	}

	Map<String, Object> gethaibitfanscount(Map<String, String> p) {
		User u = user(req(p, "user_id"));
		User byCode = opt(p, "usercode").isEmpty() ? u : userByCode(opt(p, "usercode"));
		Map<String, Object> r = ok("查询成功");
		r.put("habitcount", s(joinsOf(u).size()));
		r.put("friendcount", s(followed(byCode).size()));
		r.put("fanscount", s(fans(u).size()));
		return r;
	}

	Map<String, Object> getusersingdata(Map<String, String> p) {
		User u = opt(p, "user_id").isEmpty() ? userByCode(req(p, "usercode2")) : user(p.get("user_id"));
		User viewer = findByCode(opt(p, "usercode1"));
		boolean following = viewer != null && follows(viewer, u);
		int days = 0;
		for (Sign s : signs) {
			if (s.user == u && signedIn(s)) days++;
		}
		Map<String, Object> r = ok("查询成功");
		r.put("imgsrc", u.imgsrc);
		r.put("usercode", u.code);
		r.put("signature", u.signature);
		r.put("sex", u.sex);
		r.put("dayFactorl", s(days));
		r.put("isgz", following ? "1" : "0");
		r.put("habitcount", s(joinsOf(u).size()));
		r.put("friendcount", s(followed(u).size()));
		r.put("fanscount", s(fans(u).size()));
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Join j : joinsOf(u)) {
			if (viewer == u || j.privacy == null || j.privacy.equals("0") || j.privacy.equals("1") && following) {
				rows.add(habitRecords(j));
			}
		}
		r.put("result", rows);
		return r;
	}

	Map<String, Object> gethabitlistByuser(Map<String, String> p) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Join j : joinsOf(user(req(p, "user_id")))) {
			rows.add(habitRecords(j));
		}
		Map<String, Object> r = ok("查询成功");
		r.put("result", rows);
		return r;
	}

	// ---------------------------------------------------------------- habits, sign-ins, records

	Map<String, Object> getHabitList(Map<String, String> p) {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Join j : joinsOf(user(req(p, "user_id")))) {
			Map<String, String> m = new LinkedHashMap<String, String>();
			m.put("habit_id", s(j.habit.id));
			m.put("title", j.habit.title);
			m.put("keepday", s(keepday(j.user, j.habit)));
			m.put("dayFactor1", s(j.habit.goal));
			m.put("clockstate", j.clockState == null ? "-1" : j.clockState);
			m.put("clocktime", j.clockState == null ? "" : j.clockTime);
			rows.add(m);
		}
		return result(rows);
	}

	Map<String, Object> getHabitListByType(Map<String, String> p) {
		String type = req(p, "type");
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Habit h : habits) {
			if (h.type.equals(type)) rows.add(habitRow(h));
		}
		return result(rows);
	}

	Map<String, Object> serachHabitListByTitle(Map<String, String> p) {
		String title = req(p, "title");
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Habit h : habits) {
			if (h.title.contains(title)) rows.add(habitRow(h));
		}
		return result(rows);
	}

	Map<String, Object> addhabituser(Map<String, String> p) {
		User u = user(req(p, "user_id"));
		Habit h;
		if (opt(p, "habit_id").isEmpty()) {
			String title = req(p, "title");
			h = null;
			for (Habit x : habits) {
				if (x.title.equals(title)) h = x;
			}
			if (h == null) h = newHabit(title, "1", "坚持" + title + "，遇见更好的自己", u);
		} else {
			h = habit(p.get("habit_id"));
		}
		boolean had = join(u, h) != null;
		if (!had) {
			Join j = new Join();
			j.user = u;
			j.habit = h;
			j.joined = LocalDateTime.now();
			joins.add(j);
		}
		Map<String, Object> r = ok(had ? "你已经加入了这个习惯" : "加入成功");
		r.put("result", s(h.id));
		return r;
	}

	Map<String, Object> getsingbyhabitbyuser(Map<String, String> p) {
		User viewer = user(req(p, "user_id"));
		Habit h = habit(req(p, "habit_id"));
		List<Sign> list = posts(viewer, h);
		Collections.sort(list, NEWEST);
		Map<String, Object> r = ok("查询成功");
		r.put("isadd", join(viewer, h) != null ? "1" : "0");
		r.put("addpersoncount", s(joinsOf(h).size()));
		r.put("result", postRows(page(list, p), viewer));
		return r;
	}

	Map<String, Object> discoverhabit(Map<String, String> p) {
		User viewer = user(req(p, "user_id"));
		Habit h = opt(p, "habit_id").isEmpty() ? null : habit(p.get("habit_id"));
		List<Sign> list = posts(viewer, h);
		Collections.sort(list, HOT);
		Map<String, Object> r = ok("查询成功");
		r.put("result", postRows(page(list, p), viewer));
		List<Map<String, String>> days = new ArrayList<Map<String, String>>();
		Join j = h == null ? null : join(viewer, h);
		if (j != null) {
			LocalDate today = LocalDate.now();
			LocalDate monday = today.with(DayOfWeek.MONDAY);
			List<Map<String, String>> times = new ArrayList<Map<String, String>>();
			for (LocalDate d = monday; !d.isAfter(today); d = d.plusDays(1)) {
				Sign s = signOn(viewer, h, d);
				if (s != null && signedIn(s)) times.add(row("singdate", s.signed.format(CLOCK)));
			}
			LocalDate from = today.minusDays(6);
			if (from.isBefore(j.joined.toLocalDate())) from = j.joined.toLocalDate();
			for (LocalDate d = from; !d.isAfter(today); d = d.plusDays(1)) {
				Sign s = signOn(viewer, h, d);
				days.add(row("singdate", d.format(DAY), "singdatesate", s == null ? "-1" : s.state));
			}
			r.put("resultsingdate", times);
			r.put("userkeepday", s(keepday(viewer, h)));
		}
		r.put("listsingdate", days);
		return r;
	}

	Map<String, Object> hottjhabit(Map<String, String> p) {
		User viewer = user(req(p, "user_id"));
		List<Sign> list = posts(viewer, habit(req(p, "habit_id")));
		Collections.sort(list, HOT);
		return result(postRows(page(list, p), viewer));
	}

	Map<String, Object> savehabitsign(Map<String, String> p) {
		User u = user(req(p, "user_id"));
		Habit h = habit(req(p, "habit_id"));
		if (join(u, h) == null) {
			throw new Fail("你还没有加入这个习惯");
		}
		LocalDate day = date(req(p, "createtime"));
		Sign s = signOn(u, h, day);
		String type = req(p, "type");
		if (type.equals("0")) {
			if (s == null) {
				s = new Sign();
				s.id = ++signSeq;
				s.user = u;
				s.habit = h;
				s.day = day;
				signs.add(s);
			}
			if (s.state == null || s.state.equals("2")) {
				s.state = "0";
				s.signed = LocalDateTime.now();
			}
			Map<String, Object> r = ok("签到成功");
			r.put("result", s(s.id));
			return r;
		}
		if (type.equals("1")) {
			if (s == null || s.state.equals("2")) {
				throw new Fail("这一天还没有签到");
			}
			s.state = "2";
			s.content = "";
			removeImage(s);
			return ok("取消成功");
		}
		throw new Fail("签到类型不对");
	}

	Map<String, Object> recordhabitsign(Map<String, String> p, Map<String, Upload> files) {
		Sign s = signForRecord(p);
		Upload file = files.get("file");
		if (file == null) {
			throw new Fail("请选择图片");
		}
		removeImage(s);
		s.imgurl = save(file, "img/sign", "s" + s.id);
		record(s, opt(p, "content"));
		return reply("00", "发布成功");
	}

	Map<String, Object> recordhabitsign2(Map<String, String> p) {
		Sign s = signForRecord(p);
		record(s, req(p, "content"));
		return ok("发布成功");
	}

	Map<String, Object> gethabitcountlist(Map<String, String> p) {
		User u = user(req(p, "user_id"));
		Habit h = habit(req(p, "habit_id"));
		Join j = join(u, h);
		if (j == null) {
			throw new Fail("还没有加入这个习惯");
		}
		LocalDate today = LocalDate.now();
		LocalDate last = j.joined.toLocalDate();
		List<Map<String, String>> month = new ArrayList<Map<String, String>>();
		for (Sign s : signsOf(u, h)) {
			if (!signedIn(s)) continue;
			if (s.day.isAfter(last)) last = s.day;
			if (YearMonth.from(s.day).equals(YearMonth.from(today))) month.add(row("createtime", s.day.format(DAY)));
		}
		Map<String, Object> r = ok("查询成功");
		r.put("singcountday", s(streak(u, h)));
		r.put("inday", s(keepday(u, h)));
		r.put("addpersoncount", s(joinsOf(h).size()));
		r.put("dayFactor1", s(ChronoUnit.DAYS.between(j.joined.toLocalDate(), today)));
		r.put("motto", h.motto);
		r.put("isdeath", ChronoUnit.DAYS.between(last, today) >= DEATH_DAYS ? "1" : "0");
		r.put("growthdate", s(Duration.between(j.joined, LocalDateTime.now()).getSeconds()));
		r.put("result", month);
		return r;
	}

	Map<String, Object> countsingdatebymonth(Map<String, String> p) {
		User u = user(req(p, "user_id"));
		Habit h = habit(req(p, "habit_id"));
		YearMonth month = opt(p, "month").isEmpty() ? YearMonth.now() : YearMonth.parse(p.get("month"));
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		int count = 0;
		for (Sign s : signsOf(u, h)) {
			if (!YearMonth.from(s.day).equals(month)) continue;
			if (signedIn(s)) count++;
			rows.add(row("state", s.state, "singdate", s.day.format(DAY), "createtime", s.signed.format(TIME),
					"habit_id", s(h.id), "user_id", s(u.id)));
		}
		Map<String, Object> r = result(rows);
		r.put("count", s(count));
		return r;
	}

	Map<String, Object> getHabitPeoplelistByhabitid(Map<String, String> p) {
		final Habit h = habit(req(p, "habit_id"));
		List<Join> list = joinsOf(h);
		Collections.sort(list, new Comparator<Join>() {
			@Override
			public int compare(Join a, Join b) {
				return keepday(b.user, h) - keepday(a.user, h);
			}
		});
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Join j : list) {
			rows.add(row("user_id", s(j.user.id), "usercode", j.user.code, "uname", j.user.uname, "imgsrc",
					j.user.imgsrc, "keepday", s(keepday(j.user, h))));
		}
		return result(rows);
	}

	Map<String, Object> getUserHistoryHabit(Map<String, String> p) {
		User u = user(req(p, "user_id"));
		Habit h = habit(req(p, "habit_id"));
		List<Sign> list = new ArrayList<Sign>();
		for (Sign s : signsOf(u, h)) {
			if (s.state.equals("1")) list.add(s);
		}
		Collections.sort(list, NEWEST);
		return result(postRows(list, u));
	}

	Map<String, Object> getsingbysingid(Map<String, String> p) {
		User viewer = user(req(p, "user_id"));
		Sign s = sign(req(p, "id"));
		if (!visible(s, viewer)) {
			throw new Fail("这条记录不公开");
		}
		List<Sign> one = new ArrayList<Sign>();
		one.add(s);
		return result(postRows(one, viewer));
	}

	// ---------------------------------------------------------------- feed and social

	Map<String, Object> getsingfrindelist(Map<String, String> p) {
		User viewer = opt(p, "usercode").isEmpty() ? user(req(p, "user_id")) : userByCode(p.get("usercode"));
		List<User> followed = followed(viewer);
		List<Sign> list = new ArrayList<Sign>();
		for (Sign s : posts(viewer, null)) {
			if (followed.contains(s.user)) list.add(s);
		}
		Collections.sort(list, NEWEST);
		return result(postRows(page(list, p), viewer));
	}

	Map<String, Object> getnewsinglist(Map<String, String> p) {
		User viewer = opt(p, "user_id").isEmpty() ? userByCode(req(p, "usercode")) : user(p.get("user_id"));
		List<Sign> list = posts(viewer, null);
		Collections.sort(list, NEWEST);
		return result(postRows(page(list, p), viewer));
	}

	Map<String, Object> praiseHabit(Map<String, String> p) {
		Sign s = sign(req(p, "sing_id"));
		User u = user(req(p, "user_id"));
		if (praise(s, u) == null) {
			Praise x = new Praise();
			x.id = ++praiseSeq;
			x.sign = s;
			x.user = u;
			praises.add(x);
			notice(s.user, u, "1", "", s);
		}
		return ok("点赞成功");
	}

	Map<String, Object> cancelpraiseHabit(Map<String, String> p) {
		Sign s = sign(req(p, "sing_id"));
		praises.remove(praise(s, user(req(p, "user_id"))));
		return ok("已取消点赞");
	}

	Map<String, Object> commentpraise(Map<String, String> p) {
		Sign s = sign(req(p, "sing_id"));
		User u = user(req(p, "user_id"));
		Comment c = new Comment();
		c.id = ++commentSeq;
		c.sign = s;
		c.user = u;
		c.username = u.uname;
		c.content = req(p, "content");
		c.to = opt(p, "to_user_id").isEmpty() ? null : user(p.get("to_user_id"));
		c.toName = c.to == null ? "" : c.to.uname;
		c.time = LocalDateTime.now();
		comments.add(c);
		if (c.to == null) {
			notice(s.user, u, "2", c.content, s);
		} else {
			notice(c.to, u, "3", c.content, s);
		}
		Map<String, Object> r = ok("评论成功");
		r.put("comment", c.content);
		r.put("commnet_id", s(c.id));
		r.put("user_id", s(u.id));
		r.put("username", c.username);
		r.put("to_username", c.toName);
		r.put("createtime", c.time.format(TIME));
		return r;
	}

	Map<String, Object> getsingpriseuser(Map<String, String> p) {
		Sign s = sign(req(p, "sing_id"));
		User viewer = findByCode(opt(p, "usercode"));
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Praise x : praises) {
			if (x.sign != s) continue;
			User u = x.user;
			String isgz = u == viewer ? "3" : viewer != null && follows(viewer, u) ? "0" : "1";
			rows.add(row("sing_id", s(s.id), "praise_id", s(x.id), "user_id", s(u.id), "usercode", u.code, "uname",
					u.uname, "imgsrc", u.imgsrc, "signature", u.signature, "ispraise", "1", "isgz", isgz));
		}
		return result(rows);
	}

	Map<String, Object> follow(User fan, User u, boolean on) {
		Follow f = findFollow(fan, u);
		if (on && f == null && fan != u) {
			f = new Follow();
			f.fan = fan;
			f.user = u;
			follows.add(f);
		} else if (!on && f != null) {
			follows.remove(f);
		}
		return ok(on ? "关注成功" : "已取消关注");
	}

	Map<String, Object> getMyFriendsList(Map<String, String> p) {
		User u = userByCode(req(p, "usercode"));
		return result(friendRows(followed(u), u));
	}

	Map<String, Object> getfanslist(Map<String, String> p) {
		User u = user(req(p, "user_id"));
		return result(friendRows(fans(u), u));
	}

	Map<String, Object> serachfriendsbyuname(Map<String, String> p) {
		String name = req(p, "uname");
		User viewer = viewer(p);
		List<User> list = new ArrayList<User>();
		for (User u : users) {
			if (u != viewer && u.uname.contains(name)) list.add(u);
		}
		return result(friendRows(list, viewer));
	}

	Map<String, Object> recommendfriends(Map<String, String> p) {
		User viewer = viewer(p);
		List<User> list = new ArrayList<User>();
		for (User u : users) {
			if (u != viewer && (viewer == null || !follows(viewer, u))) list.add(u);
		}
		Collections.sort(list, new Comparator<User>() {
			@Override
			public int compare(User a, User b) {
				return fans(b).size() - fans(a).size();
			}
		});
		return result(friendRows(list.subList(0, Math.min(PAGE_SIZE, list.size())), viewer));
	}

	Map<String, Object> getuserheadimg(Map<String, String> p) {
		User u = userByCode(req(p, "usercode"));
		Map<String, Object> r = ok("查询成功");
		r.put("imgsrc", u.imgsrc);
		r.put("uname", u.uname);
		return r;
	}

	Map<String, Object> getusersinfos(Map<String, String> p) {
		Map<String, Object> r = ok("查询成功");
		r.putAll(userFields(userByCode(req(p, "usercode"))));
		return r;
	}

	// ---------------------------------------------------------------- reminders, privacy, messages

	Map<String, Object> setHabitClock(Map<String, String> p) {
		Join j = ownJoin(p);
		String state = req(p, "state");
		if (!state.equals("0") && !state.equals("1")) {
			throw new Fail("提醒方式不对");
		}
		j.clockState = state;
		j.clockTime = req(p, "clocktime");
		j.timecycle = opt(p, "timecycle");
		return ok("提醒设置成功");
	}

	Map<String, Object> deleteHabitClock(Map<String, String> p) {
		Join j = ownJoin(p);
		j.clockState = null;
		j.clockTime = null;
		j.timecycle = null;
		return ok("提醒已删除");
	}

	Map<String, Object> getHabitClocklist(Map<String, String> p) {
		User u = findUser(opt(p, "user_id"));
		Habit h = findHabit(opt(p, "habit_id"));
		Join j = u == null || h == null ? null : join(u, h);
		Map<String, Object> r = ok("查询成功");
		r.put("isclock", j != null && j.clockState != null ? "1" : "0");
		return r;
	}

	Map<String, Object> getPrivatehabituser(Map<String, String> p) {
		User u = findUser(opt(p, "user_id"));
		Habit h = findHabit(opt(p, "habit_id"));
		Join j = u == null || h == null ? null : join(u, h);
		Map<String, Object> r = ok("查询成功");
		r.put("isprivate", j != null && j.privacy != null ? "1" : "0");
		r.put("type", j != null && j.privacy != null ? j.privacy : "0");
		return r;
	}

	Map<String, Object> updatePrivatehabituser(Map<String, String> p) {
		Join j = ownJoin(p);
		String type = opt(p, "type");
		if (type.equals("0") || type.equals("1") || type.equals("2")) {
			j.privacy = type;
		} else if (type.equals("-1")) {
			j.privacy = null;
		}
		return ok("设置成功");
	}

	Map<String, Object> getNoticeListByUserid(Map<String, String> p) {
		User u = user(req(p, "user_id"));
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (int i = notices.size() - 1; i >= 0; i--) {
			Notice n = notices.get(i);
			if (n.to != u) continue;
			Map<String, String> m = row("type", n.type, "uname", n.actor.uname, "headimg", n.actor.imgsrc, "createtime",
					n.time.format(TIME), "content", n.content, "sing_id", s(n.sign.id));
			if (n.sign.imgurl != null) m.put("imgurl", n.sign.imgurl);
			rows.add(m);
		}
		return result(rows);
	}

	Map<String, Object> saveprivatemessage(Map<String, String> p) {
		Letter l = new Letter();
		l.from = userByCode(req(p, "usercode"));
		l.to = userByCode(req(p, "friendusercode"));
		l.content = req(p, "content");
		l.time = LocalDateTime.now();
		letters.add(l);
		return ok("发送成功");
	}

	Map<String, Object> getprivatemessageuserlist(Map<String, String> p) {
		User u = userByCode(req(p, "userid"));
		List<User> partners = new ArrayList<User>();
		for (int i = letters.size() - 1; i >= 0; i--) {
			Letter l = letters.get(i);
			User other = l.from == u ? l.to : l.to == u ? l.from : null;
			if (other != null && !partners.contains(other)) partners.add(other);
		}
		List<User> more = followed(u);
		more.addAll(fans(u));
		for (User other : more) {
			if (!partners.contains(other)) partners.add(other);
		}
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (User other : partners) {
			rows.add(row("usercode", other.code, "uname", other.uname, "imgsrc", other.imgsrc));
		}
		return result(rows);
	}

	Map<String, Object> getapknewservion() {
		Map<String, Object> r = ok("查询成功");
		// The app compares apk_version as text with its versionName.
		r.put("result", row("apk_version", apkVersion, "apk_source", apkSource));
		return r;
	}

	Map<String, Object> getabout() {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (String[] a : about) {
			rows.add(row("type", a[0], "url", a[1]));
		}
		return result(rows);
	}

	Map<String, Object> gethelp(Map<String, String> p) {
		if (opt(p, "content").isEmpty()) {
			throw new Fail("请填写内容");
		}
		Help h = new Help();
		h.user = findUser(opt(p, "user_id"));
		h.uname = opt(p, "uname");
		h.content = p.get("content");
		h.phone = opt(p, "phone");
		h.time = LocalDateTime.now();
		helps.add(h);
		return ok("成功");
	}

	// ---------------------------------------------------------------- rows

	Map<String, String> userFields(User u) {
		return row("id", s(u.id), "usercode", u.code, "uname", u.uname, "imgsrc", u.imgsrc, "sex", u.sex, "birthday",
				u.birthday, "signature", u.signature, "friendcount", s(followed(u).size()), "habitcount",
				s(joinsOf(u).size()), "fanscount", s(fans(u).size()));
	}

	Map<String, String> habitRow(Habit h) {
		return row("habitid", s(h.id), "title", h.title, "personcount", s(joinsOf(h).size()), "imgurl", h.imgurl);
	}

	/** A joined habit with its latest three records (H rows). */
	Map<String, Object> habitRecords(Join j) {
		List<Sign> list = new ArrayList<Sign>();
		for (Sign s : signsOf(j.user, j.habit)) {
			if (s.state.equals("1")) list.add(s);
		}
		Collections.sort(list, NEWEST);
		List<Map<String, String>> records = new ArrayList<Map<String, String>>();
		for (Sign s : list.subList(0, Math.min(3, list.size()))) {
			Map<String, String> m = row("id", s(s.id), "content", s.content, "createtime", s.day.format(DOTS));
			if (s.imgurl != null) m.put("imgurl", s.imgurl);
			records.add(m);
		}
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("habit_id", s(j.habit.id));
		m.put("title", j.habit.title);
		m.put("createtime", j.joined.format(DOTS));
		m.put("clocktime", j.clockState == null ? "" : j.clockTime);
		m.put("keepday", s(keepday(j.user, j.habit)));
		m.put("listsing", records);
		return m;
	}

	List<Map<String, String>> postRows(List<Sign> list, User viewer) {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Sign s : list) {
			List<Map<String, String>> liked = new ArrayList<Map<String, String>>();
			boolean praised = false;
			for (Praise x : praises) {
				if (x.sign != s) continue;
				liked.add(row("sing_id", s(s.id), "praise_id", s(x.id), "user_id", s(x.user.id), "imgsrc", x.user.imgsrc));
				praised |= x.user == viewer;
			}
			List<Map<String, String>> said = new ArrayList<Map<String, String>>();
			for (Comment c : comments) {
				if (c.sign != s) continue;
				said.add(row("msg_id", s(c.id), "user_id", s(c.user.id), "username", c.username, "to_userid",
						c.to == null ? "" : s(c.to.id), "to_username", c.toName, "content", c.content, "createtime",
						c.time.format(TIME)));
			}
			Map<String, String> m = row("singid", s(s.id), "user_id", s(s.user.id), "usercode", s.user.code, "uname",
					s.user.uname, "headimg", s.user.imgsrc, "habit_id", s(s.habit.id), "title", s.habit.title, "keepday",
					s(keepday(s.user, s.habit)), "singtime", (s.recorded != null ? s.recorded : s.signed).format(TIME),
					"countent", s.content);
			if (s.imgurl != null) m.put("imgurl", s.imgurl);
			m.put("praisecount", s(liked.size()));
			m.put("commentcount", s(said.size()));
			m.put("tempsing", praised ? "1" : "0");
			m.put("listpraise", GSON.toJson(liked));
			m.put("listcomment", GSON.toJson(said));
			rows.add(m);
		}
		return rows;
	}

	/** F rows; isMyFriend tells whether {@code viewer} follows the listed user. */
	List<Map<String, String>> friendRows(List<User> list, User viewer) {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (User u : list) {
			rows.add(row("id", s(u.id), "friendid", s(u.id), "uname", u.uname, "imgsrc", u.imgsrc, "isMyFriend",
					viewer != null && follows(viewer, u) ? "1" : "0", "sex", u.sex, "signature", u.signature,
					"usercode", u.code, "birthday", u.birthday));
		}
		return rows;
	}

	// ---------------------------------------------------------------- queries

	static final Comparator<Sign> NEWEST = new Comparator<Sign>() {
		@Override
		public int compare(Sign a, Sign b) {
			int c = b.recorded.compareTo(a.recorded);
			return c != 0 ? c : b.id - a.id;
		}
	};

	final Comparator<Sign> HOT = new Comparator<Sign>() {
		@Override
		public int compare(Sign a, Sign b) {
			int c = heat(b) - heat(a);
			return c != 0 ? c : NEWEST.compare(a, b);
		}
	};

	int heat(Sign s) {
		int n = 0;
		for (Praise x : praises) {
			if (x.sign == s) n++;
		}
		for (Comment c : comments) {
			if (c.sign == s) n++;
		}
		return n;
	}

	/** Posts (signs with a record) that {@code viewer} may see, of one habit or of all. */
	List<Sign> posts(User viewer, Habit h) {
		List<Sign> list = new ArrayList<Sign>();
		for (Sign s : signs) {
			if (s.state.equals("1") && (h == null || s.habit == h) && visible(s, viewer)) list.add(s);
		}
		return list;
	}

	boolean visible(Sign s, User viewer) {
		if (s.user == viewer) return true;
		Join j = join(s.user, s.habit);
		String type = j == null ? null : j.privacy;
		if ("2".equals(type)) return false;
		if ("1".equals(type)) return viewer != null && follows(viewer, s.user);
		return true;
	}

	<T> List<T> page(List<T> list, Map<String, String> p) {
		int page = opt(p, "page").isEmpty() ? 1 : Integer.parseInt(p.get("page"));
		int from = Math.max(0, (page - 1) * PAGE_SIZE);
		return list.subList(Math.min(from, list.size()), Math.min(from + PAGE_SIZE, list.size()));
	}

	static boolean signedIn(Sign s) {
		return s.state.equals("0") || s.state.equals("1");
	}

	int keepday(User u, Habit h) {
		int n = 0;
		for (Sign s : signsOf(u, h)) {
			if (signedIn(s)) n++;
		}
		return n;
	}

	/** Signed days in a row up to today, or up to yesterday while today is still open. */
	int streak(User u, Habit h) {
		Set<LocalDate> days = new HashSet<LocalDate>();
		for (Sign s : signsOf(u, h)) {
			if (signedIn(s)) days.add(s.day);
		}
		LocalDate d = LocalDate.now();
		if (!days.contains(d)) d = d.minusDays(1);
		int n = 0;
		while (days.contains(d)) {
			n++;
			d = d.minusDays(1);
		}
		return n;
	}

	List<Sign> signsOf(User u, Habit h) {
		List<Sign> list = new ArrayList<Sign>();
		for (Sign s : signs) {
			if (s.user == u && s.habit == h) list.add(s);
		}
		return list;
	}

	Sign signOn(User u, Habit h, LocalDate day) {
		for (Sign s : signs) {
			if (s.user == u && s.habit == h && s.day.equals(day)) return s;
		}
		return null;
	}

	Sign signForRecord(Map<String, String> p) {
		Sign s = sign(req(p, "id"));
		if (s.state.equals("2")) {
			throw new Fail("这一天的签到已取消，请先签到");
		}
		return s;
	}

	void record(Sign s, String content) {
		s.content = content;
		s.state = "1";
		s.recorded = LocalDateTime.now();
	}

	void removeImage(Sign s) {
		if (s.imgurl != null) {
			new File(dataDir, s.imgurl).delete();
			s.imgurl = null;
		}
	}

	List<Join> joinsOf(User u) {
		List<Join> list = new ArrayList<Join>();
		for (Join j : joins) {
			if (j.user == u) list.add(j);
		}
		return list;
	}

	List<Join> joinsOf(Habit h) {
		List<Join> list = new ArrayList<Join>();
		for (Join j : joins) {
			if (j.habit == h) list.add(j);
		}
		return list;
	}

	Join join(User u, Habit h) {
		for (Join j : joins) {
			if (j.user == u && j.habit == h) return j;
		}
		return null;
	}

	/** The caller's own join for the settings screens; they may send no habit_id. */
	Join ownJoin(Map<String, String> p) {
		User u = user(req(p, "user_id"));
		if (opt(p, "habit_id").isEmpty()) {
			throw new Fail("请先选择习惯");
		}
		Join j = join(u, habit(p.get("habit_id")));
		if (j == null) {
			throw new Fail("你还没有加入这个习惯");
		}
		return j;
	}

	Praise praise(Sign s, User u) {
		for (Praise x : praises) {
			if (x.sign == s && x.user == u) return x;
		}
		return null;
	}

	/** A notice tells a user what someone else did; one's own praise or comment makes none. */
	void notice(User to, User actor, String type, String content, Sign s) {
		if (to == actor) return;
		Notice n = new Notice();
		n.to = to;
		n.actor = actor;
		n.type = type;
		n.content = content;
		n.sign = s;
		n.time = LocalDateTime.now();
		notices.add(n);
	}

	Follow findFollow(User fan, User u) {
		for (Follow f : follows) {
			if (f.fan == fan && f.user == u) return f;
		}
		return null;
	}

	boolean follows(User fan, User u) {
		return findFollow(fan, u) != null;
	}

	List<User> followed(User fan) {
		List<User> list = new ArrayList<User>();
		for (Follow f : follows) {
			if (f.fan == fan) list.add(f.user);
		}
		return list;
	}

	List<User> fans(User u) {
		List<User> list = new ArrayList<User>();
		for (Follow f : follows) {
			if (f.user == u) list.add(f.fan);
		}
		return list;
	}

	/** The asking user of the friend searches, by usercode or user_id; may be absent. */
	User viewer(Map<String, String> p) {
		return opt(p, "usercode").isEmpty() ? findUser(opt(p, "user_id")) : findByCode(p.get("usercode"));
	}

	User findUser(String id) {
		for (User u : users) {
			if (s(u.id).equals(id)) return u;
		}
		return null;
	}

	User findByCode(String code) {
		for (User u : users) {
			if (u.code.equals(code)) return u;
		}
		return null;
	}

	User user(String id) {
		User u = findUser(id);
		if (u == null) {
			throw new Fail("用户不存在");
		}
		return u;
	}

	User userByCode(String code) {
		User u = findByCode(code);
		if (u == null) {
			throw new Fail("用户不存在");
		}
		return u;
	}

	Habit findHabit(String id) {
		for (Habit h : habits) {
			if (s(h.id).equals(id)) return h;
		}
		return null;
	}

	Habit habit(String id) {
		Habit h = findHabit(id);
		if (h == null) {
			throw new Fail("习惯不存在");
		}
		return h;
	}

	Sign sign(String id) {
		for (Sign s : signs) {
			if (s(s.id).equals(id)) return s;
		}
		throw new Fail("这条记录不存在");
	}

	Habit newHabit(String title, String type, String motto, User creator) {
		Habit h = new Habit();
		h.id = ++habitSeq;
		h.title = title;
		h.type = type;
		h.motto = motto;
		h.creator = creator;
		h.imgurl = "img/habit/" + h.id + ".png";
		write(new File(dataDir, h.imgurl), icon(48, ICON_COLORS[(h.id - 1) % ICON_COLORS.length]));
		habits.add(h);
		return h;
	}

	// ---------------------------------------------------------------- files

	/** Stores an upload under {@code dir} and returns its path relative to the server address. */
	String save(Upload file, String dir, String prefix) {
		String ext = ".jpg";
		int dot = file.filename.lastIndexOf('.');
		if (dot >= 0 && file.filename.substring(dot + 1).matches("[A-Za-z0-9]{1,5}")) {
			ext = file.filename.substring(dot).toLowerCase();
		}
		String path = dir + "/" + prefix + "_" + (++fileSeq) + ext;
		write(new File(dataDir, path), file.data);
		return path;
	}

	static void write(File f, byte[] data) {
		f.getParentFile().mkdirs();
		try {
			OutputStream out = new FileOutputStream(f);
			try {
				out.write(data);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** A square PNG of one colour: the habit icons. */
	static byte[] icon(int size, int rgb) {
		try {
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			DeflaterOutputStream z = new DeflaterOutputStream(raw);
			for (int y = 0; y < size; y++) {
				z.write(0);
				for (int x = 0; x < size; x++) {
					z.write(rgb >> 16);
					z.write(rgb >> 8);
					z.write(rgb);
				}
			}
			z.close();
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(png);
			out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			DataOutputStream h = new DataOutputStream(head);
			h.writeInt(size);
			h.writeInt(size);
			h.write(new byte[] { 8, 2, 0, 0, 0 });
			chunk(out, "IHDR", head.toByteArray());
			chunk(out, "IDAT", raw.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return png.toByteArray();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes("US-ASCII"));
		crc.update(data);
		out.writeInt(data.length);
		out.writeBytes(type);
		out.write(data);
		out.writeInt((int) crc.getValue());
	}

	// ---------------------------------------------------------------- helpers

	static String s(long n) {
		return String.valueOf(n);
	}

	static String opt(Map<String, String> p, String key) {
		String v = p.get(key);
		return v == null ? "" : v.trim();
	}

	static String req(Map<String, String> p, String key) {
		String v = opt(p, key);
		if (v.isEmpty()) {
			throw new Fail("缺少参数 " + key);
		}
		return v;
	}

	static LocalDate date(String text) {
		try {
			return LocalDate.parse(text, DAY);
		} catch (RuntimeException e) {
			throw new Fail("日期不对：" + text);
		}
	}

	static Map<String, String> row(String... kv) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put(kv[i], kv[i + 1]);
		}
		return m;
	}

	static Map<String, Object> reply(String code, String message) {
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		r.put("recode", code);
		r.put("message", message);
		return r;
	}

	static Map<String, Object> ok(String message) {
		return reply("1", message);
	}

	static Map<String, Object> result(List<? extends Map<String, String>> rows) {
		Map<String, Object> r = ok("查询成功");
		r.put("result", rows);
		return r;
	}
}
