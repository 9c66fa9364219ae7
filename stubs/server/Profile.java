// Part of the app-server stand-in (stubs/server/AppServer.java): member info edit (and the push ids the app reports through it), avatar upload, the member's invite code and invitations by SMS.
import java.util.LinkedHashMap;
import java.util.Map;

class Profile {
	static void register() {
		AppServer.calls.put("/app/MemberInfoEdit.do", Profile::memberInfoEdit);
		AppServer.calls.put("/app/APPuploadAvatar.do", Profile::uploadAvatar);
		AppServer.calls.put("/app/sms_sendInviteCode.do", Profile::inviteCode);
		AppServer.calls.put("/stub/invite", Profile::lastInvite);
	}

	/**
	 * MemberInfoEdit.do a=[MemberInfoEdit.do, id, nickname, "", sex, birthday, jobType, "", degree, code, alipayNo,
	 * sessionId]; sex, jobType and degree are positions in the app's arrays. Answers the changed member.
	 */
	static Object memberInfoEdit(AppServer.Req r) {
		if (!r.form.containsKey("a"))
			return pushIds(r);
		String[] a = r.signed();
		if (a.length < 12)
			return AppServer.fail("1", "参数错误");
		Map<String, Object> m = Accounts.bySession(a[1], a[11]);
		if (m == null || !a[9].equals(m.get("code")))
			return AppServer.fail("4", "登录已失效，请重新登录");
		m.put("codeName", a[2]);
		m.put("sex", a[4]);
		m.put("birthday", a[5]);
		m.put("jobType", a[6]);
		m.put("degree", a[8]);
		m.put("alipayNo", a[10]);
		return Accounts.withInfo("保存成功", m);
	}

	/** MemberInfoEdit.do uid, birthday, bdUserId, bdChnId (plain form: BaiduPushInfo's report of the push ids): kept on the member. */
	static Object pushIds(AppServer.Req r) {
		Map<String, Object> m = AppServer.find("members", "id", r.get("uid"));
		if (m == null)
			return AppServer.fail("4", "请先登录");
		m.put("bdUserId", r.get("bdUserId"));
		m.put("bdChnId", r.get("bdChnId"));
		return AppServer.ok("修改成功");
	}

	/** APPuploadAvatar.do multipart uid, file imgFile: kept and served at files/NAME, which the member's avatar becomes. */
	static Object uploadAvatar(AppServer.Req r) {
		Map<String, Object> m = AppServer.find("members", "id", r.get("uid"));
		byte[] picture = r.files.get("imgFile");
		if (m == null)
			return AppServer.fail("2", "用户不存在");
		if (picture == null || picture.length == 0)
			return AppServer.fail("1", "没有文件");
		String name = "avatar_" + m.get("id") + "_" + (AppServer.files.size() + 1) + ".jpg";
		AppServer.files.put(name, picture);
		m.put("avatar", "files/" + name);
		Map<String, Object> reply = AppServer.ok("上传成功");
		reply.put("avatar", m.get("avatar"));
		return reply;
	}

	/**
	 * sms_sendInviteCode.do uid [, mdn]: the member's own invite code in data.code; with mdn (a friend's number) the
	 * code is also texted there: the SMS goes nowhere, the invitation is kept in "invitations".
	 */
	static Object inviteCode(AppServer.Req r) {
		Map<String, Object> m = AppServer.find("members", "id", r.get("uid"));
		if (m == null)
			return AppServer.fail("2", "用户不存在");
		if (r.form.containsKey("mdn")) {
			if (!r.get("mdn").matches("1[0-9]{10}"))
				return AppServer.fail("1", "您填写的手机号码有误");
			Map<String, Object> invitation = new LinkedHashMap<String, Object>();
			invitation.put("uid", m.get("id"));
			invitation.put("mdn", r.get("mdn"));
			invitation.put("code", m.get("inviteCode"));
			invitation.put("time", System.currentTimeMillis());
			AppServer.list("invitations").add(invitation);
			System.out.println("SMS to " + r.get("mdn") + ": invite code " + m.get("inviteCode"));
		}
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("code", m.get("inviteCode"));
		Map<String, Object> reply = AppServer.ok("");
		reply.put("data", data);
		return reply;
	}

	/** GET /stub/invite?mdn=PHONE: the invite code last texted to the phone, as plain text. */
	static Object lastInvite(AppServer.Req r) {
		String code = null;
		for (Map<String, Object> i : AppServer.list("invitations")) {
			if (i.get("mdn").equals(r.get("mdn")))
				code = String.valueOf(i.get("code"));
		}
		return code;
	}
}
