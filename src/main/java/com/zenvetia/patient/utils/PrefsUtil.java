/*
 * Reads and writes typed values and Java-serialized objects in one private SharedPreferences file
 * named by prefName. Each put opens an editor and commits synchronously, returning whether the
 * write reached storage; each get falls back to a default when the key is absent. Objects are
 * serialized, Base64-encoded and stored as strings, so putObject and getObject pair up on the same
 * key. A null object removes the key.
 */
package com.zenvetia.patient.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * SharedPreferences 工具类<br/>
 */
public class PrefsUtil {

    /**
     * Changing this public static name sends every later call to a different file.
     */
    public static String prefName = "xz_prefer";

    /**
     * SharedPreferences String 写入
     */
    public static boolean putString(Context context, String key, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(prefName,
                Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        // commit writes on the calling thread and returns false if the write fails.
        return editor.commit();
    }

    public static String getString(Context context, String key) {
        return getStringOrDefault(context, key, null);
    }

    public static String getStringOrDefault(Context context, String key, String defValue) {
        return context.getSharedPreferences(prefName, Context.MODE_PRIVATE)
                .getString(key, defValue);
    }

    public static boolean putInt(Context context, String key, int value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(prefName,
                Context.MODE_PRIVATE).edit();
        editor.putInt(key, value);
        return editor.commit();
    }

    /**
     * An absent key gives -1, which cannot be told apart from a stored -1.
     */
    public static int getInt(Context context, String key) {
        return getIntOrDefault(context, key, -1);
    }

    public static int getIntOrDefault(Context context, String key, int defValue) {
        return context.getSharedPreferences(prefName, Context.MODE_PRIVATE)
                .getInt(key, defValue);
    }

    public static boolean putLong(Context context, String key, long value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(prefName,
                Context.MODE_PRIVATE).edit();
        editor.putLong(key, value);
        return editor.commit();
    }

    /**
     * An absent key gives -1, the same as a stored -1.
     */
    public static long getLong(Context context, String key) {
        return getLongOrDefault(context, key, -1);
    }

    public static long getLongOrDefault(Context context, String key, long defValue) {
        return context.getSharedPreferences(prefName, Context.MODE_PRIVATE)
                .getLong(key, defValue);
    }

    public static boolean putBoolean(Context context, String key, boolean value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(prefName,
                Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, value);
        return editor.commit();
    }

    /**
     * An absent key reads as false.
     */
    public static boolean getBoolean(Context context, String key) {
        return getBooleanOrDefault(context, key, false);
    }

    public static boolean getBooleanOrDefault(Context context, String key,
                                              boolean defValue) {
        return context.getSharedPreferences(prefName, Context.MODE_PRIVATE)
                .getBoolean(key, defValue);
    }

    public static boolean putObject(Context context, String key, Object object) {
        SharedPreferences.Editor editor = context.getSharedPreferences(prefName,
                Context.MODE_PRIVATE).edit();
        boolean bResult;
        if (object == null) {// object为null时，移开相应的key
            editor.remove(key);
            bResult = editor.commit();
        } else {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = null;
            try {
                oos = new ObjectOutputStream(baos);
                oos.writeObject(object);
            } catch (IOException e) {
                e.printStackTrace();
                // A serialization failure, such as a non-Serializable object, returns false
                // without touching the stored value.
                return false;
            }
            // 将对象序列化为string
            String objectVal = new String(Base64.encode(baos.toByteArray(),
                    Base64.DEFAULT));
            try {
                baos.close();
                oos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Base64.DEFAULT adds line breaks to the encoded text, and Base64.decode accepts them
            // when getObject reads the value back.
            editor.putString(key, objectVal);
            bResult = editor.commit();
        }
        return bResult;
    }

    /**
     * 直接读取
     */
    public static Object getObject(Context context, String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                prefName, Context.MODE_PRIVATE);
        Object obj = null;
        try {
            // An absent key reads as an empty string and yields null. Any decoding or
            // deserialization error is printed and also turned into null.
            String objectVal = sharedPreferences.getString(key, "");
            if (objectVal != null && !(objectVal.equals(""))) {
                byte[] buffer = Base64.decode(objectVal.getBytes(),
                        Base64.DEFAULT);
                ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
                ObjectInputStream ois = new ObjectInputStream(bais);
                // readObject needs the stored class to still be present with a compatible
                // serialVersionUID; otherwise it throws and null is returned.
                obj = ois.readObject();
                bais.close();
                ois.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * 清空全部
     */
    public static boolean clear(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(prefName,
                Context.MODE_PRIVATE).edit();
        // Removes every key in this file, including values written through the other helpers that
        // share prefName.
        editor.clear();
        return editor.commit();
    }
}
