/*
 * Checks JsonMap's merge, difference, containsAll and null handling, and that GdprConsent survives
 * a JSON round trip.
 */
package json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import consent.Consent;
import consent.GdprConsent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The JSON map that attribution state and consent are kept in. */
@RunWith(RobolectricTestRunner.class)
public class JsonMapTest {

    @Test
    public void mergeFoldsNestedObjectsAndDifferenceKeepsOnlyChangedEntries() {
        JsonMap base = JsonObjectWrapper.parse("{\"a\":1,\"child\":{\"x\":1,\"y\":2}}");
        // Top-level a is replaced (1 to 2), while child is merged deeply: x stays 1 and y becomes
        // 3.
        base.merge(JsonObjectWrapper.parse("{\"a\":2,\"child\":{\"y\":3}}"));
        assertEquals(Integer.valueOf(2), base.optInt("a", null));
        assertEquals(Integer.valueOf(1), base.getObject("child", true).optInt("x", null));
        assertEquals(Integer.valueOf(3), base.getObject("child", true).optInt("y", null));

        // Numbers compare by value (1 equals 1.0), and b, present only in the receiver, is left
        // out, so only c = 3 remains.
        JsonMap diff = JsonObjectWrapper.parse("{\"a\":1,\"b\":2}").difference(JsonObjectWrapper.parse("{\"a\":1.0,\"c\":3}"));
        assertEquals(1, diff.length());
        assertEquals(Long.valueOf(3), diff.optLong("c", null));
        assertTrue(JsonObjectWrapper.parse("{\"a\":1,\"b\":2}").containsAll(JsonObjectWrapper.parse("{\"b\":2}")));

        assertTrue(base.setNull("a"));
        assertTrue(base.isNull("a"));
        // setNull keeps the key present, holding a JSON null.
        assertTrue(base.has("a"));
    }

    @Test
    public void consentRoundTripsThroughJson() {
        Consent consent = GdprConsent.fromJson(JsonObjectWrapper.wrap(GdprConsent.of(true).toJson()));
        assertTrue(consent.getGdprApplies());
        assertFalse(GdprConsent.fromJson(JsonObjectWrapper.parse("{}")).getGdprApplies());
        // An empty object and unparsable text both give gdprApplies false.
        assertFalse(GdprConsent.fromJson(JsonObjectWrapper.parse("not json")).getGdprApplies());
    }
}
