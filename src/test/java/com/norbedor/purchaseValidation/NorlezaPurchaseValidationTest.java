package com.norbedor.purchaseValidation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import com.norleza.springfreegames.AppHost;

import nativecore.NativeCore;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NorlezaPurchaseValidationTest {
    /**
     * JUnit creates a new instance for each test, so each test gets its own activity and a cleared
     * core record.
     */
    private final AppHost host = new AppHost();
    private final NorlezaPurchaseValidation billing = host.plugin("NorlezaPurchaseValidation");

    @Before
    public void initialise() throws Exception {
        host.exec(billing, "initialise", "[]");
    }

    private String list(String skus) throws Exception {
        // The answer comes back as "STATUS:message", so callers strip "OK:" before parsing the
        // message as JSON.
        return host.exec(billing, "getIAPList", skus).await();
    }

    /** Starts a purchase and answers the store's purchase screen as the host does. */
    private void buy(String sku) throws Exception {
        host.exec(billing, "purchaseIAP", "[\"" + sku + "\"]");
        // The purchase must have started the store screen with RC_REQUEST. Handing the result back
        // through the activity reaches the plug-in just as the host would.
        ShadowActivity.IntentForResult screen = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(NorlezaPurchaseValidation.RC_REQUEST, screen.requestCode);
        shadowOf(host.activity).receiveResult(screen.intent, Activity.RESULT_OK, null);
    }

    private static long receipts() {
        return NativeCore.calls().stream().filter(c -> c.startsWith("NorlezaPurchaseValidation.processReceipt(")).count();
    }

    @Test
    public void initialiseStartsTheCoreAndTheListAnswersEachSkusDetails() throws Exception {
        assertEquals("[NorlezaPurchaseValidation.initialiseCPP()]", NativeCore.calls().toString());
        JSONObject answer = new JSONObject(list("[\"gems_small\",\"gems_large\"]").substring("OK:".length()));
        assertEquals("{\"localisedDescription\":\"100 gems to spend in the games\",\"localisedTitle\":\"Pouch of Gems\","
                + "\"price\":\"0.99 USD\",\"productIdentifier\":\"gems_small\"}", answer.getJSONObject("gems_small").toString());
        assertEquals("Chest of Gems", answer.getJSONObject("gems_large").getString("localisedTitle"));
    }

    @Test
    public void listPricesAreNotAvailableOfflineAndAnUnknownSkuFailsTheList() throws Exception {
        // With no active network, the list still answers but gives the price as "N/A".
        shadowOf((ConnectivityManager) host.activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("N/A", new JSONObject(list("[\"gems_medium\"]").substring(3)).getJSONObject("gems_medium").getString("price"));
        // A single unknown SKU turns the whole answer into an error that names it.
        assertEquals("ERROR:Couldn't find IAP with tag gems_huge", list("[\"gems_small\",\"gems_huge\"]"));
    }

    @Test
    public void anUnpaidPurchaseEndsInALoggedFailureAndAnotherRequestCodeIsLeftToCordova() throws Exception {
        list("[\"gems_small\"]");
        host.exec(billing, "purchaseIAP", "[\"gems_small\"]");
        ShadowActivity.IntentForResult screen = shadowOf(host.activity).getNextStartedActivityForResult();
        // A result with a request code other than RC_REQUEST is not handled as a purchase, so
        // nothing is logged for it.
        billing.onActivityResult(42, Activity.RESULT_OK, null);
        assertFalse(ShadowLog.getLogsForTag(NorlezaPurchaseValidation.TAG).stream().anyMatch(l -> l.msg.startsWith("Error purchasing")));

        shadowOf(host.activity).receiveResult(screen.intent, Activity.RESULT_OK, null);
        assertTrue(ShadowLog.getLogsForTag(NorlezaPurchaseValidation.TAG).stream().anyMatch(l -> l.msg.startsWith("Error purchasing")));
        assertEquals(0, receipts());
    }

    @Test
    public void aPaidPurchaseIsValidatedReplayedWhileOwnedAndConsumed() throws Exception {
        list("[\"gems_small\"]");
        // Marks the SKU as paid in the helper, so the next purchase succeeds.
        billing.m_helper.markPaid("gems_small");
        buy("gems_small");
        String receipt = "NorlezaPurchaseValidation.processReceipt({\"orderId\":\"order-1\",\"productId\":\"gems_small\",\"developerPayload\":\"1234\"}, )";
        assertEquals(receipt, NativeCore.calls().get(NativeCore.calls().size() - 1));

        // Buying an owned SKU again replays its receipt, bringing the count to 2, and listing it
        // replays it once more, bringing it to 3.
        host.exec(billing, "purchaseIAP", "[\"gems_small\"]");
        assertEquals(2, receipts());
        list("[\"gems_small\"]");
        assertEquals(3, receipts());

        // Once the receipt is consumed, listing no longer replays it and the count stays at 3.
        billing.consumeReceipt("gems_small");
        list("[\"gems_small\"]");
        assertEquals(3, receipts());
    }
}
