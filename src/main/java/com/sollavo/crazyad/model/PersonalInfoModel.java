/*
 * Holds the signed-in member's profile as strings and keeps one shared copy in the static sPerson.
 * getPersonalInfo loads that copy lazily from the "crazy" preference store. getModelFromJson or
 * the JSONObject constructor turns a server reply into a separate instance, and update merges that
 * instance's non-blank fields into sPerson and writes the result back to the store. reset swaps in
 * a blank instance without touching the store. Callers must make sure sPerson is non-null, through
 * getPersonalInfo or reset, before they call update.
 */
package com.sollavo.crazyad.model;

import android.content.Context;
import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.sollavo.crazyad.utils.SharePreferenceUtil;
import com.sollavo.crazyad.utils.Utils;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonalInfoModel extends BaseModel<PersonalInfoModel> implements Serializable {
    private static Type type=new TypeToken<List<ClassicAdModel>>() {}.getType();

    private String code="";
    private String codeName="";
    private String avatar="";//头像
    private String realName="";//真实姓名
    private String sex="";
    private String jobType="";
    private String degree="";
    private String birthday="";
    private String phone="";
    private String lbs="";//经纬度
    private String sessionId="";//会话ID
    private String email="";
    /**
     * Defaults to "1" so that getLevel and update see a parseable, non-blank level even when the
     * server never sent one.
     */
    private String levels="1";//级别
    private String uid="";
    private String id="";
    /**
     * "-1" is non-blank, so a default-built instance passed to update overwrites the stored
     * balance with "-1"; the same holds for currentPoint.
     */
    private String currentMoney="-1";//帐户余额
    private String currentPoint="-1";
    private String point="";
    private String percent="";//提成比例
    private String alipayNo="";//支付宝帐号




    /**
     * Shared cache behind getPersonalInfo, reset and update; those three are synchronized on the
     * class, and save only writes it from inside update.
     */
    public static PersonalInfoModel sPerson=null;



    public PersonalInfoModel() {
    }
    /**
     * Reads only the nested "memberInfo" object; lbs, sessionId, email, levels, uid and id are
     * never read here and keep their defaults.
     */
    public PersonalInfoModel(JSONObject jsonObj)throws JSONException{
        if(jsonObj!=null){
            // A missing "memberInfo" key throws out of the constructor, because this call sits
            // outside the try block below.
            JSONObject json=jsonObj.getJSONObject("memberInfo");
            // Keys are read one by one, so a missing key stops parsing there: the fields read
            // before it keep their parsed values and the rest keep their defaults, and the error
            // is only logged.
            try{
                alipayNo=json.getString("alipayNo");
                birthday=json.getString("birthday");
                code=json.getString("code");
                codeName=json.getString("codeName");
                avatar=json.getString("avatar");
                degree=json.getString("degree");
                jobType=json.getString("jobType");
                phone=json.getString("phone");
                realName=json.getString("realName");
                sex=json.getString("sex");
                currentMoney=json.getString("currentMoney");
                currentPoint=json.getString("currentPoint");
                point=json.getString("point");
                percent=json.getString("percent");
            }catch (JSONException e){
                Log.e("CrazyAD", "个人中心数据解析异常...");
                e.printStackTrace();
            }
        }
    }
    /**
     * 从json中生成模型
     *
     * */
    public static PersonalInfoModel getModelFromJson(String json)throws JSONException{
        PersonalInfoModel person=new PersonalInfoModel();
        if(Utils.isNotBlankString(json)){
            // If the text is not a JSON object or has no "memberInfo" key, the exception is
            // swallowed and json keeps the original text, so a bare object such as {"code":"A1"}
            // is parsed as the member itself.
            try{
                JSONObject jsonObj=new JSONObject(json);
                json=jsonObj.getString("memberInfo");
            }catch(Exception e){
            }
            
            person=gson.fromJson(json, PersonalInfoModel.class);
        }

        return person;
    }
    /**
     * Reads the store only on the first call, or after sPerson was set to null; later calls return
     * the same cached instance, so changes made to it are shared by all callers.
     */
    public static synchronized PersonalInfoModel getPersonalInfo(Context context) {
        if (sPerson != null)
            return sPerson;
        else {
            sPerson = new SharePreferenceUtil(context,
                    "crazy").getPersonalInfoModel();

            return sPerson;
        }
    }
    /**
     * 重设个人信息
     */
    public static synchronized void reset(){
        sPerson=null;
        sPerson=new PersonalInfoModel();
    }
    /**
     * Writes the store first and then points the cache at the same instance, so both hold the
     * merged values.
     */
    private static void save(Context context,PersonalInfoModel person){
        SharePreferenceUtil util=new SharePreferenceUtil(context,
                "crazy");
        util.savePersonalInfo(person);

        sPerson=person;
    }

    /**
     * 更新个人信息
     *
     * @param context
     * @param newInfo
     *            需要更新的个人信息
     */
    public static synchronized void update(Context context,
                                           PersonalInfoModel newInfo) {
        PersonalInfoModel person=sPerson;
        if (Utils.isNotBlankString(newInfo.code))
            person.code = newInfo.code;
        if (Utils.isNotBlankString(newInfo.codeName))
            person.codeName = newInfo.codeName;
        if (Utils.isNotBlankString(newInfo.avatar))
            person.avatar = newInfo.avatar;
        if (Utils.isNotBlankString(newInfo.realName))
            person.realName = newInfo.realName;
        if (Utils.isNotBlankString(newInfo.sex))
            person.sex = newInfo.sex;
        if (Utils.isNotBlankString(newInfo.jobType))
            person.jobType = newInfo.jobType;
        if (Utils.isNotBlankString(newInfo.degree))
            person.degree = newInfo.degree;
        if (Utils.isNotBlankString(newInfo.birthday))
            person.birthday = newInfo.birthday;
        if (Utils.isNotBlankString(newInfo.phone))
            person.phone = newInfo.phone;
        if (Utils.isNotBlankString(newInfo.lbs))
            person.lbs = newInfo.lbs;
        if (Utils.isNotBlankString(newInfo.sessionId))
            person.sessionId = newInfo.sessionId;
        if (Utils.isNotBlankString(newInfo.email))
            person.email = newInfo.email;
        if (Utils.isNotBlankString(newInfo.levels))
            person.levels = newInfo.levels;
        if (Utils.isNotBlankString(newInfo.uid))
            person.uid = newInfo.uid;
        if (Utils.isNotBlankString(newInfo.id))
            person.id = newInfo.id;
        if (Utils.isNotBlankString(newInfo.currentMoney))
            person.currentMoney = newInfo.currentMoney;
        if (Utils.isNotBlankString(newInfo.currentPoint))
            person.currentPoint = newInfo.currentPoint;
        if (Utils.isNotBlankString(newInfo.point))
            person.point = newInfo.point;
        if (Utils.isNotBlankString(newInfo.percent))
            person.percent = newInfo.percent;
        if (Utils.isNotBlankString(newInfo.alipayNo))
            person.alipayNo = newInfo.alipayNo;
        save(context, person);
    }

    public String getAlipayNo() {
        return alipayNo;
    }

    /**
     * A member counts as signed in exactly when code is non-blank.
     */
    public boolean isAlreadyLogin(){
        return Utils.isNotBlankString(code);
    }
    public String getAvatar() {
        return this.avatar;
    }
    public String getBirthday() {
        return this.birthday;
    }
    public String getCode() {
        return this.code;
    }
    public String getCodeName() {
        return this.codeName;
    }
    public String getCurrentMoney() {
        return this.currentMoney;
    }
    public String getCurrentPoint() {
        return this.currentPoint;
    }
    public String getDegree() {
        return this.degree;
    }
    public String getId() {
        return this.id;
    }
    public String getJobType() {
        return this.jobType;
    }
    public String getLbs() {
        return this.lbs;
    }
    /**
     * 返回级别, 解析失败时返回1
     *
     * @return
     */
    public int getLevel() {
        int retval = 1;
        try {
            retval = Integer.parseInt(levels);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return retval;
    }
    public String getPercent() {
        return this.percent;
    }
    public String getPhone() {
        return this.phone;
    }
    public String getPoint() {
        return this.point;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getSex() {
        return this.sex;
    }
    public String getUid() {
        return this.uid;
    }

    public void setCurrentMoney(String currentMoney) {
        this.currentMoney = currentMoney;
    }

    public void setCurrentPoint(String currentPoint) {
        this.currentPoint = currentPoint;
    }

    public void setLbs(String lbs) {
        this.lbs = lbs;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
