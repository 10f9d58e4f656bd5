/*
 * Turns a request object's fields into form parameters by reflection. fieldsToMap reads every
 * non-null field of the runtime class, plus this class's own fields when this class is the direct
 * parent. getRequestBody then passes that map to AppConstants to build a FormBody. Exclusions only
 * take effect if set before the body is built.
 */
package com.pelvador.zhike.http;

import com.pelvador.zhike.base.AppConstants;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import okhttp3.FormBody;

public class IBaseRequestBean implements Serializable {

    public static final String ROOM_ID_KEY = "room_id";

    public static final String  ACCOUNT_ID_KEY = "account_id";

    private Set<String> excludeKeys = new HashSet<>();

    private boolean mExcludeAllBaseKey = false;

    public IBaseRequestBean() {

    }

    public FormBody getRequestBody() {
        return AppConstants.getRequestBody(fieldsToMap());
    }

    public Map<String, String> fieldsToMap() {
        Map<String, String> params = new HashMap<>();
        Class<?> cls = this.getClass();
        Field fields[] = cls.getDeclaredFields();
        parseField(params, fields);

        Class<?> parent = getClass().getSuperclass();
        // A subclass two levels down only gets its own fields; the fields of the class in between
        // are never read.
        if (parent == IBaseRequestBean.class) {
            fields = parent.getDeclaredFields();
            parseField(params, fields);
        }
        return params;
    }


    private void parseField(Map<String, String> params, Field[] fields) {
        for (Field field : fields) {
            field.setAccessible(true);
            Object val = null;
            try {
                val = field.get(this);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            // A field whose read failed stays null and is skipped. Once excludeAllBaseKey is set,
            // this check fails for every field, so the map comes back empty.
            if (val != null && !mExcludeAllBaseKey && !excludeKeys.contains(field.getName())) {

                params.put(field.getName(), val.toString());
            }
        }
    }


    public void addExcludeKeys(String key) {
        excludeKeys.add(key);
    }

    public void excludeAllBaseKey() {
        mExcludeAllBaseKey = true;
    }

}
