/*
 * Drives the app-link activity with VIEW intents and checks what it stores in GMData and which
 * activity it starts next. The shadow below replaces AppLinkData's deferred lookup, so the test
 * holds the completion handler and can answer it later, or can see that no lookup was asked.
 * tearDown clears that handler and the harness, so each test starts with no stored handler.
 */
package com.lornevio.sdk.ac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.applinks.AppLinkData;
import com.jrgame.fr.Harness;
import com.lornevio.base.GMData;
import com.lorvaren.PermissionsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Job 27: links that open the app (OpenAPIActivity). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = OpenAPIActivityTest.DeferredLinks.class, instrumentedPackages = "com.facebook.applinks")
public class OpenAPIActivityTest {

    /** Facebook's deferred app link lookup, answered by the test instead of Facebook's server. */
    @Implements(AppLinkData.class)
    public static class DeferredLinks {
        /**
         * Handler from the last deferred lookup. It stays null when no lookup was asked, which the
         * first test asserts.
         */
        static AppLinkData.CompletionHandler asked;

        @Implementation
        protected static void fetchDeferredAppLinkData(Context context, AppLinkData.CompletionHandler handler) {
            // Only records the handler and never answers it, so the test decides when and with
            // what data the lookup completes.
            asked = handler;
        }
    }

    @After
    public void tearDown() throws Exception {
        DeferredLinks.asked = null;
        Harness.reset();
    }

    /**
     * Resolves the VIEW intent against the app's package manager, so the component set is
     * whichever activity declares the link's scheme. A link that nothing handles gets a null
     * component.
     */
    private static Intent link(String address) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(address));
        return intent.setComponent(intent.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager()));
    }

    /**
     * The bit mask checks that FLAG_ACTIVITY_CLEAR_TOP is set among the launch flags, alongside
     * the PermissionsActivity target.
     */
    private static void returnsToTheGame() {
        Intent launch = Harness.nextStarted();
        assertEquals(PermissionsActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void appLinkStoresItsGiftCodeAndQueryAndReturnsToTheGame() throws Exception {
        Bundle appLink = new Bundle();
        appLink.putString("target_url", "https://games.example/fr?giftcode=G123");
        // The al_applink_data bundle makes this an app link: its target_url supplies the gift
        // code, while the link's own query is stored whole.
        Harness.open(link("jrgamefr://open?server=2").putExtra("al_applink_data", appLink));
        GMData data = new GMData(RuntimeEnvironment.getApplication());
        assertEquals("G123", data.get("giftcode"));
        assertEquals("server=2", data.get("OpenAPI_QueryParameter"));
        returnsToTheGame();
        // When app link data comes with the intent, no deferred lookup is started.
        assertNull(DeferredLinks.asked);
    }

    @Test
    public void plainLinkAsksForTheDeferredLinkAndKeepsItsPromoCode() throws Exception {
        Harness.open(link("jrgamefr://open?server=3"));
        GMData data = new GMData(RuntimeEnvironment.getApplication());
        assertEquals("server=3", data.get("OpenAPI_QueryParameter"));
        returnsToTheGame();

        // A null answer comes first and must not break the handler before the real answer arrives.
        DeferredLinks.asked.onDeferredAppLinkDataFetched(null);
        Bundle extras = new Bundle();
        // deeplink_context is a JSON string inside the extras bundle, and its promo_code ends up
        // stored as promoCode.
        extras.putString("deeplink_context", "{\"promo_code\":\"P42\"}");
        Bundle appLink = new Bundle();
        appLink.putBundle("extras", extras);
        DeferredLinks.asked.onDeferredAppLinkDataFetched(
                AppLinkData.createFromAlApplinkData(new Intent().putExtra("al_applink_data", appLink)));
        assertEquals("P42", data.get("promoCode"));
        // A promo code from the deferred link leaves the gift code unset.
        assertNull(data.get("giftcode"));
    }
}
