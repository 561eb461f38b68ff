package com.eltevel.wechat.ui.login;

import com.eltevel.wechat.AppTestCase;
import com.eltevel.wechat.ui.home.HomeActivity;
import com.eltevel.wechat.utils.Cache;

import org.junit.Test;

import static org.junit.Assert.assertNotNull;

/** Jobs 3-7 of the survey: logging in. */
public class LoginJobsTest extends AppTestCase {

    @Test
    public void logIn() {
        HomeActivity home = login("zhangsan", "123456");
        assertNotNull(Cache.getConstant(home, "accesstoken"));
        System.out.println(texts(home));
    }
}
