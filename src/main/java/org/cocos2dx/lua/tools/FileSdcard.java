package org.cocos2dx.lua.tools;

import android.app.Activity;
import android.content.Context;

public class FileSdcard {

    private static final String ACCOUNT_COUNT_FILE = "info";
    private static int count = 0;
    private static Context mContext;
    private static  String LSEE_DIR = "/com.samplestudio/";

    public static void init(Activity context) {
    }

    public static void writeFile(String fileName, String content) {
    }

    public static String readFile(String fileName) {
        return "";
    }

    public static void writeRegisterCount(int count) {
    }

    public static int readRegisterCount() {
        return count;
    }
}
