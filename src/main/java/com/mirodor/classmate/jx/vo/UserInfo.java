package com.mirodor.classmate.jx.vo;

import java.io.Serializable;

/**
 * The signed-in account, one per process; saved with the activity state so it survives recreation.
 */
public class UserInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private static UserInfo instance;

	private String code = ""; // 微信授权返回的 code
	private String loginType = ""; // 1 微信 2 qq
	private String openid = "";
	private String unionid = "";
	private String headimgurl = "";

	public static synchronized UserInfo getInstance() {
		if (instance == null) {
			instance = new UserInfo();
		}
		return instance;
	}

	public void copyFrom(UserInfo other) {
		code = other.code;
		loginType = other.loginType;
		openid = other.openid;
		unionid = other.unionid;
		headimgurl = other.headimgurl;
	}

	public void clear() {
		copyFrom(new UserInfo());
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getLoginType() {
		return loginType;
	}

	public void setLoginType(String loginType) {
		this.loginType = loginType;
	}

	public String getOpenid() {
		return openid;
	}

	public void setOpenid(String openid) {
		this.openid = openid;
	}

	public String getUnionid() {
		return unionid;
	}

	public void setUnionid(String unionid) {
		this.unionid = unionid;
	}

	public void setHeadimgurl(String headimgurl) {
		this.headimgurl = headimgurl;
	}
}
