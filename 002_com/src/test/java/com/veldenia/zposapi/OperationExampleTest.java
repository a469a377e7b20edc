package com.veldenia.zposapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static stubs.zpos.CardAppStandInService.requests;

import android.app.Application;
import android.os.Bundle;

import com.veldenia.zposextlib.ipc.OperationType;

import com.veldenia.OtherApp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import stubs.zpos.CardAppStandInService;

/**
 * Example: a card purchase through Operation.PassOperation against a stand-in of the bank
 * payment app, bound as a Messenger service under its package.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OperationExampleTest {

    /**
     * serve registers "<CARD_APP>.ACTION_BIND" and the component "<CARD_APP>.IPCService" for this
     * package.
     */
    static final String CARD_APP = "com.veldenia.zpos.card.BPC";

    @Test
    public void purchaseIsAnsweredByThePaymentApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // requests is static and shared across tests; it is cleared so that indexes 0 and 1 are
        // this test's requests.
        requests.clear();

        ShadowApplication shadowApp = OtherApp.serve(CARD_APP, "IPCService", Robolectric.setupService(CardAppStandInService.class));
        // With false, unbindService does not call onServiceDisconnected.
        shadowApp.setUnbindServiceCallsOnServiceDisconnected(false);

        // PassOperation blocks until the answer arrives on the main looper: call it off the main
        // thread, as the app does, and let the main looper run meanwhile
        String[] result = OtherApp.offMainThread(() -> Operation.INSTANCE.PassOperation(app, 1, 12.34));

        // [code, text, TrnRefId, CATI, Check, Bank, DocumentNumber, AuthCode]
        assertEquals("0", result[0]);
        assertEquals("Одобрено", result[1]);
        assertEquals("000000123456", result[2]);
        assertEquals("T0000001", result[3]);
        // The check text joins the operation type, the amount with two decimals, and the currency.
        assertEquals("MerchandisePurchase 12.34 BYN", result[4]);
        assertEquals("A1B2C3", result[7]);

        // first the app info of each found card app, then the purchase itself
        assertEquals(2, requests.size());
        // Index 0 is the app-info request, index 1 the purchase.
        assertEquals(OperationType.GetAppInfo, requests.get(0).getSerializable("opType"));
        Bundle purchase = requests.get(1);
        assertEquals(OperationType.MerchandisePurchase, purchase.getSerializable("opType"));
        // A delta of 0.0 means the amount must arrive exactly as passed.
        assertEquals(12.34, purchase.getDouble("Amt"), 0.0);
        // The value is not fixed by the test, so only its presence is checked.
        assertTrue(!purchase.getString("RqUID").isEmpty());
    }
}
