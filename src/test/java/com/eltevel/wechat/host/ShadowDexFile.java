package com.eltevel.wechat.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import dalvik.system.DexFile;

/**
 * Host part (Robolectric stands for the device): on a device ARouter lists the generated route classes from the
 * app's dex file; here the app's classes are in class-path folders, so the dex file lists those.
 */
@Implements(DexFile.class)
public class ShadowDexFile {

    @Implementation
    protected void __constructor__(String fileName) {
    }

    @Implementation
    protected Enumeration<String> entries() {
        List<String> names = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            File[] routes = new File(entry, "com/alibaba/android/arouter/routes").listFiles();
            for (File f : routes == null ? new File[0] : routes) {
                names.add("com.alibaba.android.arouter.routes." + f.getName().replace(".class", ""));
            }
        }
        return Collections.enumeration(names);
    }

    @Implementation
    protected void close() {
    }
}
