package com.sollavo.crazyad.model;

import com.sollavo.crazyad.utils.Utils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads an app-version check reply: forceUpdate and versionUrl, parsed from the reply's "data"
 * member.
 */
public class VersionUpdate extends BaseModel<VersionUpdate> implements Serializable{
	private int forceUpdate;
	private String versionUrl;
	

	/**
	 * Blank text returns a default instance, with forceUpdate 0 and versionUrl null. Text that is
	 * not JSON, or has no "data" key, also returns the default after printing the stack trace;
	 * only then is "data" parsed.
	 */
	public static VersionUpdate getModelFromJson(String json)
			throws JSONException {
		VersionUpdate versionUpdate = new VersionUpdate();
		if (Utils.isNotBlankString(json)) {
			try {
				JSONObject jsonObj = new JSONObject(json);
				json = jsonObj.getString("data");
			} catch (Exception e) {
				e.printStackTrace();
				return versionUpdate;
			}
			versionUpdate = gson.fromJson(json, VersionUpdate.class);
		}

		return versionUpdate;
	}

	public int getForceUpdate() {
		return this.forceUpdate;
	}
	public String getVersionUrl() {
		return this.versionUrl;
	}
	
}
