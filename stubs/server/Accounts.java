// Part of the app-server stand-in (stubs/server/AppServer.java): log in, register, member info, SMS codes, find and change password.
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

class Accounts {
	static final SecureRandom random = new SecureRandom();
	/** Last SMS code per phone; SMS goes nowhere: GET /stub/sms?mdn=PHONE and stdout show it. */
	static final Map<String, String> smsCodes = new HashMap<String, String>();
	/** Phones whose last code passed sms_checkCode. */
	static final Set<String> checked = new HashSet<String>();

	static void register() {
		AppServer.calls.put("/app/UserLogin.do", Accounts::login);
		AppServer.calls.put("/app/UserRegister.do", Accounts::userRegister);
		AppServer.calls.put("/app/MemberInfo.do", Accounts::memberInfo);
		AppServer.calls.put("/app/sms_sendValidatorCode.do", Accounts::sendCode);
		AppServer.calls.put("/app/sms_checkCode.do", Accounts::checkCode);
		AppServer.calls.put("/app/FindPWD.do", Accounts::findPwd);
		AppServer.calls.put("/app/ChangePWD.do", Accounts::changePwd);
		AppServer.calls.put("/stub/sms", Accounts::lastCode);
	}

	static Map<String, Object> byPhone(String phone) {
		Map<String, Object> m = AppServer.find("members", "code", phone);
		return m != null ? m : AppServer.find("members", "phone", phone);
	}

	/** The member's session, or null when id and sessionId do not match a logged-in member. */
	static Map<String, Object> bySession(String id, String sessionId) {
		Map<String, Object> m = AppServer.find("members", "id", id);
		if (m == null || sessionId.length() == 0 || !sessionId.equals(m.get("sessionId")))
			return null;
		return m;
	}

	static String digits(int n) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < n; i++)
			b.append(random.nextInt(10));
		return b.toString();
	}

	/** The envelope plus "memberInfo": the member without its password. */
	static Map<String, Object> withInfo(String message, Map<String, Object> m) {
		Map<String, Object> info = new LinkedHashMap<String, Object>(m);
		info.remove("password");
		Map<String, Object> reply = AppServer.ok(message);
		reply.put("memberInfo", info);
		return reply;
	}

	/** UserLogin.do a=[UserLogin.do, phone, password + "," + imei]. */
	static Object login(AppServer.Req r) {
		String[] a = r.signed();
		Map<String, Object> m = byPhone(a.length > 1 ? a[1] : "");
		String pwd = a.length > 2 ? a[2] : "";
		if (pwd.lastIndexOf(',') >= 0)
			pwd = pwd.substring(0, pwd.lastIndexOf(','));
		if (m == null)
			return AppServer.fail("2", "该手机号尚未注册");
		if (!pwd.equals(m.get("password")))
			return AppServer.fail("3", "密码错误");
		m.put("sessionId", digits(16));
		return withInfo("登录成功", m);
	}

	/** UserRegister.do a=[UserRegister.do, phone, password, sms code, invite code or ""]. */
	static Object userRegister(AppServer.Req r) {
		String[] a = r.signed();
		String phone = a.length > 1 ? a[1] : "", pwd = a.length > 2 ? a[2] : "";
		String code = a.length > 3 ? a[3] : "", invite = a.length > 4 ? a[4] : "";
		if (phone.length() == 0 || pwd.length() == 0)
			return AppServer.fail("1", "手机号和密码不能为空");
		if (byPhone(phone) != null)
			return AppServer.fail("6", "该手机号已注册");
		if (code.length() == 0 || !code.equals(smsCodes.get(phone)))
			return AppServer.fail("5", "验证码错误");
		Map<String, Object> inviter = AppServer.find("members", "inviteCode", invite);
		if (invite.length() > 0 && inviter == null)
			return AppServer.fail("7", "邀请码无效");
		int id = 10000;
		for (Map<String, Object> m : AppServer.list("members"))
			id = Math.max(id, AppServer.toInt(m.get("id")));
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("id", String.valueOf(id + 1));
		m.put("uid", String.valueOf(id + 1));
		m.put("code", phone);
		m.put("phone", phone);
		m.put("password", pwd);
		m.put("codeName", "");
		m.put("sex", "0");
		m.put("jobType", "0");
		m.put("degree", "0");
		m.put("levels", "1");
		m.put("point", "0");
		m.put("currentPoint", "0");
		m.put("currentMoney", "0");
		m.put("percent", "0");
		m.put("inviteCode", digits(6));
		m.put("invitedBy", inviter == null ? "" : inviter.get("id"));
		AppServer.list("members").add(m);
		smsCodes.remove(phone);
		checked.remove(phone);
		return AppServer.ok("注册成功");
	}

	/** MemberInfo.do a=[MemberInfo.do, id, sessionId]. */
	static Object memberInfo(AppServer.Req r) {
		String[] a = r.signed();
		Map<String, Object> m = bySession(a.length > 1 ? a[1] : "", a.length > 2 ? a[2] : "");
		if (m == null)
			return AppServer.fail("4", "登录已失效，请重新登录");
		return withInfo("", m);
	}

	/** sms_sendValidatorCode.do mdn, type ("0" = find password: the phone must be registered). */
	static Object sendCode(AppServer.Req r) {
		String phone = r.get("mdn");
		if (!phone.matches("1\\d{10}"))
			return AppServer.fail("1", "手机号码有误");
		if (r.get("type").equals("0") && byPhone(phone) == null)
			return AppServer.fail("2", "该手机号尚未注册");
		String code = digits(6);
		smsCodes.put(phone, code);
		checked.remove(phone);
		System.out.println("SMS to " + phone + ": " + code);
		return AppServer.ok("验证码已发送");
	}

	/** sms_checkCode.do mdn, code. */
	static Object checkCode(AppServer.Req r) {
		String code = smsCodes.get(r.get("mdn"));
		if (code == null || !code.equals(r.get("code")))
			return AppServer.fail("5", "验证码错误");
		checked.add(r.get("mdn"));
		return AppServer.ok("验证成功");
	}

	/** FindPWD.do mdn, after sms_checkCode: a new password, answered in top-level "pwd". */
	static Object findPwd(AppServer.Req r) {
		String phone = r.get("mdn");
		Map<String, Object> m = byPhone(phone);
		if (!checked.contains(phone))
			return AppServer.fail("5", "请先验证手机号");
		if (m == null)
			return AppServer.fail("2", "该手机号尚未注册");
		String pwd = digits(6);
		m.put("password", pwd);
		checked.remove(phone);
		smsCodes.remove(phone);
		Map<String, Object> reply = AppServer.ok("密码已重置");
		reply.put("pwd", pwd);
		return reply;
	}

	/** ChangePWD.do a=[ChangePWD.do, id, old password, new password, sessionId]. */
	static Object changePwd(AppServer.Req r) {
		String[] a = r.signed();
		if (a.length < 5)
			return AppServer.fail("1", "参数错误");
		Map<String, Object> m = bySession(a[1], a[4]);
		if (m == null)
			return AppServer.fail("4", "登录已失效，请重新登录");
		if (!a[2].equals(m.get("password")))
			return AppServer.fail("3", "旧密码错误");
		if (a[3].length() == 0)
			return AppServer.fail("1", "新密码不能为空");
		m.put("password", a[3]);
		return AppServer.ok("密码修改成功");
	}

	/** GET /stub/sms?mdn=PHONE: the last code sent to the phone, as plain text. */
	static Object lastCode(AppServer.Req r) {
		return smsCodes.get(r.get("mdn"));
	}
}
