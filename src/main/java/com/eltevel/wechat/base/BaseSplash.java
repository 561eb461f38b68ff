/*
 * Base for splash screens: it consumes every key press and leaves redirectTo empty for subclasses
 * to override.
 */
package com.eltevel.wechat.base;

import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;

/**
 * Splash类
 */
public abstract class BaseSplash extends AppCompatActivity{

    @CallSuper
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    // 拦截所有按键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes every key, Back included, while the splash screen is showing.
        return true;
    }

    /**
     * 重定向到指定页面
     */
    protected void redirectTo(){

    }

}
