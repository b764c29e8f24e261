/*
 * Starts MainActivity through AppHost and checks two things: that three service names resolve to
 * their plug-in classes, and that the web view has loaded the packaged start page.
 */
package com.norleza.springfreegames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norbedor.purchaseValidation.NorlezaPurchaseValidation;
import com.norleza.springfreegames.plugins.DialogPlugin;
import com.norleza.springfreegames.plugins.NorlezaMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsTheCordovaHostWithEachPluginByServiceName() {
        AppHost host = new AppHost();
        assertTrue(host.plugin("DialogPlugin") instanceof DialogPlugin);
        assertTrue(host.plugin("NorlezaPurchaseValidation") instanceof NorlezaPurchaseValidation);
        assertTrue(host.plugin("NorlezaMessaging") instanceof NorlezaMessaging);
        assertEquals("file:///android_asset/www/index.html", host.webView().getUrl());
    }
}
