/*
 * Stores small UTF-8 text files in a fixed folder under external storage and keeps a registration
 * count in the file "info". writeFile creates the folder and overwrites the file, while readFile
 * returns the whole content, or "" when the file is missing or unreadable. The count helpers
 * convert to and from decimal text through those two methods.
 */
package org.cocos2dx.lua.tools;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileSdcard {

    private static final String ACCOUNT_COUNT_FILE = "info";
    private static int count = 0;
    private static Context mContext;
    private static  String SDCARD_DIR = "/com.samplestudio/";

    public static void init(Activity context) {
        mContext = context;
    }

    private static File dir() {
        return new File(Environment.getExternalStorageDirectory(), SDCARD_DIR);
    }

    public static void writeFile(String fileName, String content) {
        dir().mkdirs();
        try {
            FileOutputStream fos = new FileOutputStream(new File(dir(), fileName));
            fos.write(content.getBytes("UTF-8"));
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String readFile(String fileName) {
        File file = new File(dir(), fileName);
        if (!file.exists()) {
            return "";
        }
        try {
            // The whole file is read into one array sized from its length.
            byte[] data = new byte[(int) file.length()];
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            in.readFully(data);
            in.close();
            return new String(data, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static void writeRegisterCount(int count) {
        writeFile(ACCOUNT_COUNT_FILE, String.valueOf(count));
    }

    public static int readRegisterCount() {
        String stored = readFile(ACCOUNT_COUNT_FILE);
        // Empty or missing content gives 0, and "12" gives 12. Non-numeric text throws
        // NumberFormatException to the caller, because nothing here catches it.
        count = stored.isEmpty() ? 0 : Integer.parseInt(stored);
        return count;
    }
}
