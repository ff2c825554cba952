/*
 * Turns Java objects into org.json values and writes them as UTF-8 JSON bytes for HttpTransport
 * request bodies. toJsonValue recurses through maps, collections and objects with public fields,
 * writeTo serializes the result, and toUtf8Bytes rewrites slashes and the _id and _type keys
 * before encoding. Each mapper has its own date format and two switches, omitEmpty and
 * keepPrimitives, read during conversion.
 */
package com.selrebex.moments.transport;

import android.util.Log;

import com.selrebex.moments.store.LocalStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonMapper {

    /**
     * SimpleDateFormat keeps internal state, so each mapper owns one; HttpTransport makes a new
     * mapper per request. The pattern has no zone, so dates use the device's default zone.
     */
    private SimpleDateFormat dateFormat;
    public JsonMapper() {
        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    }

    /**
     * When set, an empty collection maps to null, and putting null into a JSONObject removes the
     * key, so the field or map entry disappears.
     */
    public boolean omitEmpty = false;
    public boolean keepPrimitives = false;


    /**
     * Example: an object with public fields name = "a" and tags = an empty list gives
     * {"name":"a","tags":[]}, or {"name":"a"} when omitEmpty is set. Map keys are cast to String,
     * so maps with other key types fail.
     */
    public final Object toJsonValue(Object obj) throws IllegalAccessException, JSONException {
        // values not handled by a branch below are passed through unchanged
        Object value = obj;
        if (obj == null) {
            value = null;
        } else {
            Class cls = obj.getClass();
            if (cls.isPrimitive()) {
                if (keepPrimitives) {
                    value = obj;
                } else if (Boolean.class.isAssignableFrom(cls)) {
                    boolean val = (boolean) obj;
                    if (val)
                        value = true;
                    else
                        value = false;
                } else if (Number.class.isAssignableFrom(cls)) {
                    int val = (int) obj;
                    if (val != 0)
                        value = null;
                    else
                        value = val;
                }
            } else if (Map.class.isAssignableFrom(cls)) {
                Map<String, Object> val = (Map<String, Object>) obj;
                JSONObject jsonObject = new JSONObject();
                for (Map.Entry<String, Object> entry : val.entrySet()) {
                    String key = entry.getKey();
                    Object entryval = toJsonValue(entry.getValue());
                    jsonObject.put(key, entryval);
                }
                value = jsonObject;

            } else if (Collection.class.isAssignableFrom(cls)) {
                Collection<Object> val = (Collection<Object>) obj;
                JSONArray jsonArray = new JSONArray();
                for (Object entry : val) {
                    jsonArray.put(toJsonValue(entry));
                }
                if (jsonArray.length() <= 0 && omitEmpty) {
                    value = null;
                } else
                    value = jsonArray;
            } else if (Date.class.isAssignableFrom(cls)) {
                // No milliseconds or zone offset appear in the text.
                value = dateFormat.format((Date) obj);
            } else if (cls.isEnum()) {
                // Enums become their toString, which is the constant name unless overridden.
                value = String.valueOf(obj);
            } else if (cls.getName().startsWith("java")) { // Number & Boolean & String
                if (keepPrimitives) {
                    value = obj;
                } else if (Boolean.class.isAssignableFrom(cls)) {
                    boolean val = (boolean) obj;
                    if (val)
                        value = true;
                    else
                        value = false;
                } else if (Number.class.isAssignableFrom(cls)) {
                    value = obj;
                }
            } else {
                // getFields returns only public fields, inherited and static ones included;
                // serialVersionUID is skipped, and an object with no public fields is returned as
                // is.
                Field[] fields = cls.getFields();
                if (fields.length != 0) {
                    JSONObject jsonObject = new JSONObject();
                    for (Field field : fields) {
                        if (!field.getName().equals("serialVersionUID")) {
                            jsonObject.put(field.getName(), toJsonValue(field.get(obj)));
                        }
                    }
                    value = jsonObject;
                }
            }
        }
        return value;
    }
    public final void writeTo(OutputStream outputStream, Object object) throws IOException {
        try {
            // String.valueOf turns a null result into the text null, so a null payload sends the
            // body null.
            outputStream.write(toUtf8Bytes(String.valueOf(toJsonValue(object))));
        } catch (IllegalAccessException e) {
            Log.e("JSON", "mapping error", e);
            // Both mapping failures are rethrown as IOException, the only checked exception
            // callers must handle.
            throw new IOException("mapping error", e);
        } catch (JSONException e) {
            Log.e("JSON", "mapping error", e);
            throw new IOException("serialization error", e);
        }
    }

    public static <T> T readResponse(InputStream inputStream)
            throws IOException {
        byte[] bytes = LocalStore.readAll(inputStream);
        String stringValue = new String(bytes);
        return null;
    }

    public final static byte[] toUtf8Bytes(String json) throws UnsupportedEncodingException {
        try {

            // Escaped slashes are unescaped, and keys "_id" and "_type" renamed: only a quoted name
            // followed by a colon is a key. For example, {"_id":1} becomes {"@id":1}.
            json = json.replace("\\/", "/").replace("\"_id\":", "\"@id\":")
                    .replace("\"_type\":", "\"@type\":");
            // UTF-8 is a charset every Java platform must support, so the catch below only
            // rethrows with the same message.
            return json.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e("JSON", "encoding error", e);
            throw new UnsupportedEncodingException(e.getMessage());
        }
    }

}
