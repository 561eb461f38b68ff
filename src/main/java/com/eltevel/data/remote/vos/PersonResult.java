/*
 * Plain holder for person fields read from JSON. It does not extend Result, so it carries none of
 * Result's fields. Unknown properties are skipped, and absent ones stay null, id included because
 * it is a boxed Long.
 */
package com.eltevel.data.remote.vos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * 人员信息(登录、预登录、人员详情)
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PersonResult {

    public Long id;

    public String name;

    public String loginId;

    public String accessToken;//访问令牌

    public String avatarURL;

    public String character;//角色

    public String number;//工号

    public String sex;

    public String email;

    public String cellPhone;

    public String officePhone;

    public String shortPhone;

    public String job;//职务

    public String intro;//个性签名

    public String hasInstalled;

    public String visible;

    public String office;//部门

    public String isSilent;
}
