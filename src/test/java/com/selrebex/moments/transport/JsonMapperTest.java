/*
 * Serializes one TrailNode with JsonMapper and reads the result back with org.json to pin the wire
 * format the backend reads. That format has nested geo objects, a timestamp to the second, @id and
 * @type keys for references, and enums written by name. The test also covers the rules for null
 * fields and empty lists.
 */
package com.selrebex.moments.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.selrebex.moments.TrackingMode;
import com.selrebex.moments.model.FeatureReference;
import com.selrebex.moments.model.GeoData;
import com.selrebex.moments.model.GeoPoint;
import com.selrebex.moments.model.TrailNode;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class JsonMapperTest {

    @Test
    public void nodesAreMappedAsTheBackendReadsThem() throws Exception {
        TrailNode node = new TrailNode();
        node.geo = new GeoData();
        node.geo.geo = new GeoPoint();
        node.geo.geo.lat = 1.5;
        node.geo.geo.lon = -2.25;
        Calendar time = Calendar.getInstance();
        // Calendar.set keeps the current milliseconds, yet the expected text has none, so the
        // mapper writes the time to the second and with no zone.
        time.set(2026, Calendar.MARCH, 4, 5, 6, 7);
        node.time = time.getTime();
        node.wifi = new ArrayList<>();
        node.deviceActivity = new FeatureReference();
        // Fields named _id and _type come out as @id and @type.
        node.deviceActivity._id = "walking";
        node.deviceActivity._type = "DeviceActivity";
        Map<String, Object> payload = new HashMap<>();
        payload.put("mode", TrackingMode.HIGH);
        payload.put("tags", Collections.singletonList("x"));
        node.payload = payload;

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // writeTo streams bytes, which are decoded as UTF-8 before parsing.
        new JsonMapper().writeTo(out, node);
        JSONObject json = new JSONObject(out.toString("UTF-8"));

        assertEquals(1.5, json.getJSONObject("geo").getJSONObject("geo").getDouble("lat"), 0);
        assertEquals("2026-03-04T05:06:07", json.getString("time"));
        // Nulls are left out; empty lists too, only when omitEmpty is set.
        assertEquals(0, json.getJSONArray("wifi").length());
        assertFalse(json.has("advertisingId"));
        JsonMapper omitting = new JsonMapper();
        omitting.omitEmpty = true;
        // toJsonValue gives the tree without writing it; with omitEmpty set, the empty wifi list
        // is dropped, where the default mapper wrote it as an empty array.
        assertFalse(((JSONObject) omitting.toJsonValue(node)).has("wifi"));
        assertEquals("walking", json.getJSONObject("deviceActivity").getString("@id"));
        assertEquals("DeviceActivity", json.getJSONObject("deviceActivity").getString("@type"));
        // The enum stored in the payload map is written by its name.
        assertEquals("HIGH", json.getJSONObject("payload").getString("mode"));
        assertEquals("x", json.getJSONObject("payload").getJSONArray("tags").getString(0));
    }
}
