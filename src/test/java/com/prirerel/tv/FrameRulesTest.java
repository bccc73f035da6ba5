package com.prirerel.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FrameRulesTest {
    @Test public void validFrameChecksSizesImagesTariffAndRemaining() throws Exception {
        assertTrue(ReceiverServer.validFrame(new JSONObject().put("qr", "null").put("idle", true).put("tariff", MainActivityTest.PNG).put("remaining", 0)));
        assertFalse(ReceiverServer.validFrame(new JSONObject().put("amount", "9".repeat(513))));
        assertFalse(ReceiverServer.validFrame(new JSONObject().put("clientLogo", "data:image/jpeg;base64,AAAA")));
        assertFalse(ReceiverServer.validFrame(new JSONObject().put("qr", "https://pay.example/qr")));
        assertFalse(ReceiverServer.validFrame(new JSONObject().put("remaining", -1)));
    }

    @Test public void boundedJsonNeedsBalancedBracketsAtMostEightDeep() {
        assertTrue(ReceiverServer.boundedJson("{\"a\":[[1]],\"b\":\"]]}\\\"[\"}"));
        assertTrue(ReceiverServer.boundedJson("[[[[[[[[1]]]]]]]]"));
        assertFalse(ReceiverServer.boundedJson("[[[[[[[[[1]]]]]]]]]"));
        assertFalse(ReceiverServer.boundedJson("["));
        assertFalse(ReceiverServer.boundedJson("]["));
        assertFalse(ReceiverServer.boundedJson("{\"a\":\"}"));
    }

    @Test public void kindMapsVehicleLabelsInOrder() {
        assertEquals("bike", VehicleArt.kind("Motor Car"));
        assertEquals("bike", VehicleArt.kind("2 W"));
        assertEquals("bus", VehicleArt.kind("BUS"));
        assertEquals("truck", VehicleArt.kind("Heavy 6W"));
        assertEquals("car", VehicleArt.kind("SUV"));
        assertEquals("vehicle", VehicleArt.kind(null));
    }
}
