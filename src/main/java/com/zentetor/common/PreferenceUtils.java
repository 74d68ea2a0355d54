/*
 * Wraps the app's default SharedPreferences in a process-wide singleton with typed getters and
 * setters, and each setter writes one key and commits synchronously. Dates are stored as text in
 * the yyyy-MM-dd HH:mm:ss form via FormatUtils. Objects are stored as Base64 text of their Java
 * serialization and read back by getObject. The putSerializable and getSerializable wrappers log
 * failures instead of throwing.
 */
package com.zentetor.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import com.zentetor.share.util.PreferenceHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;

public class PreferenceUtils {
    public static final String JSON_DATE_FORMAT = "yyyy-MM-dd";
    public static final String JSON_TIME_FORMAT = "HH:mm:ss";
    public static final String JSON_DATETIME_FORMAT = String.format("%s %s", JSON_DATE_FORMAT, JSON_TIME_FORMAT);

    private Context context;
    private SharedPreferences prefs;

    /**
     * Created on the first getInstance call; later calls ignore their context argument and return
     * the same instance.
     */
    private static PreferenceUtils instance = null;
    public static synchronized PreferenceUtils getInstance(Context context) {
        if(instance == null) {
            instance = new PreferenceUtils(context);
        }
        return instance;
    }

    private PreferenceUtils(Context context) {
        // Keeps the application context so the singleton does not hold on to an activity that
        // passed itself in.
        this.context = context.getApplicationContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    public void setString(String name, String value) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString(name, value);
        // commit writes to storage on the calling thread before returning, and every setter here
        // does the same.
        ed.commit();
    }

    public String getString(String name, String defaultValue) {
        return prefs.getString(name, defaultValue);
    }

    public void setInt(String name, int value) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt(name, value);
        ed.commit();
    }

    public int getInt(String name, int defaultValue) {
        return prefs.getInt(name, defaultValue);
    }

    public void setLong(String name, long value) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putLong(name, value);
        ed.commit();
    }

    public long getLong(String name, long defaultValue) {
        return prefs.getLong(name, defaultValue);
    }
    public void setBoolean(String name, boolean value) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean(name, value);
        ed.commit();
    }
    public boolean isBoolean(String name, boolean defaultValue) {
        return prefs.getBoolean(name, defaultValue);
    }

    public void setDate(String name, Date value) {
        SharedPreferences.Editor ed = prefs.edit();
        // A null date formats to null, and putString with null removes the key, so getDate then
        // returns its default.
        ed.putString(name, FormatUtils.date2string(value, JSON_DATETIME_FORMAT));
        ed.commit();
    }

    public Date getDate(String name, Date defaultValue) {
        String value = prefs.getString(name, null);
        // A missing key gives null and therefore the default, but a stored value that does not
        // match the pattern parses to null, not to the default.
        return FormatUtils.string2date(value, JSON_DATETIME_FORMAT, defaultValue);
    }

    /**
     * Object를 직렬화하여 저장한다.
     *
     * @param prefName
     * 필드명
     * @param obj
     * 저장할 객체
     * @throws java.io.IOException
     */
    public void setObject(String prefName, Object obj) throws IOException, ClassNotFoundException {
        // Serialize the object
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ObjectOutputStream so = new ObjectOutputStream(bo);
        so.writeObject(obj);
        // The object stream is closed before the bytes are read so that buffered data is flushed
        // into them; an object that is not Serializable makes writeObject throw
        // NotSerializableException.
        so.close();
        byte[] bytes = bo.toByteArray();
        bo.close();
        // Encode serialized object to String
        setString(prefName, Base64.encodeToString(bytes, 0, bytes.length, Base64.DEFAULT));
    }

    /**
     * 저장된 Object를 읽어온다.
     *
     * @param prefName
     * 필드명
     * @return 저장된 객체, 없으면 null
     *
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public Object getObject(String prefName) throws IOException, ClassNotFoundException {
        String objStr = getString(prefName, null);
        // A missing key returns null without opening any stream; a value that is not valid Base64
        // makes decode throw IllegalArgumentException.
        if (objStr == null)
            return null;
        // decode String to byte[]
        byte[] data = Base64.decode(objStr, Base64.DEFAULT);
        // Deserialize byte[]
        ByteArrayInputStream bi = new ByteArrayInputStream(data);
        ObjectInputStream si = new ObjectInputStream(bi);
        Object obj = si.readObject();
        bi.close();
        si.close();
        return obj;
    }

    public void putSerializable(String key, Object object) {
        try {
            setObject(key, object);
        } catch (IOException | ClassNotFoundException e) {
            // Failures are only logged, so a failed save leaves any earlier value for the key in
            // place.
            Log.e("hanmaru", e.getMessage(), e);
        }
    }

    public Object getSerializable(String key) {
        Object object = null;
        // Reads through the helper's utilities object rather than through this instance's own
        // preferences, and returns null when the key is missing or reading fails.
        PreferenceHelper helper = PreferenceHelper.getInstance(context);
        try {
            object = helper.getUtils().getObject(key);
        } catch (IOException | ClassNotFoundException e) {
            Log.e("hanmaru", e.getMessage(), e);
        }
        return object;
    }

    public void removePref(String pref) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.remove(pref);
        ed.commit();
    }
}
