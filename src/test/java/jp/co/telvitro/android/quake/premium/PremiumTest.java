/*
 * Drives the premium purchase against running PushServer and AuthServer instances and expects it
 * to end unpaid. The first test picks a menu item on the main screen, which starts
 * PremiumActivity. Tapping agree there must leave the not-purchased text, and the ad-free check
 * must stay false. The second test calls BillingVerifier directly and expects null in three cases:
 * null data, an order naming a nonce it never issued, and a real AppStore answer given while
 * AppStore reports paid.
 */
package jp.co.telvitro.android.quake.premium;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.android.vending.billing.AppStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.lang.reflect.Field;
import java.util.Set;

import jp.co.telvitro.android.quake.AppEnvironment;
import jp.co.telvitro.android.quake.QuakeTestRunner;
import jp.co.telvitro.android.quake.ui.MainWebViewActivity;
import jp.twiple.android.quake.R;
import stubs.AuthServer;
import stubs.PushServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A purchase stays unpaid and nothing unlocks. */
@RunWith(QuakeTestRunner.class)
public class PremiumTest {
    private Application app;
    private PushServer push;
    private AuthServer auth;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        QuakeTestRunner.signPackage(app);
        push = new PushServer("1.0");
        auth = AuthServer.start(push, "push.feed.example");
    }

    @After
    public void tearDown() throws Exception {
        // AppStore keeps the paid flag statically, so it is cleared after every test; otherwise
        // the true set in the verification test would carry into whatever runs next.
        AppStore.setPaid(false);
        auth.stop();
        push.stop();
    }

    @Test
    public void purchaseFromTheMenuEndsUnpaid() {
        MainWebViewActivity main = Robolectric.buildActivity(MainWebViewActivity.class).setup().get();
        // Menu item id 6 is expected to start PremiumActivity, and that started intent is then fed
        // into a newly built PremiumActivity.
        main.onOptionsItemSelected(new RoboMenuItem(6));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(PremiumActivity.class.getName(), intent.getComponent().getClassName());
        PremiumActivity premium = Robolectric.buildActivity(PremiumActivity.class, intent).setup().get();
        premium.findViewById(R.id.agree).performClick();
        assertEquals(app.getString(R.string.premium_not_purchased),
                ((TextView) premium.findViewById(R.id.text)).getText().toString());
        assertFalse(AppEnvironment.isAdFreeEdition(app));
    }

    @Test
    public void verificationRefusesUnknownNonceNullDataAndTheServersNo() throws Exception {
        assertNull(BillingVerifier.verifyPurchases(app, null, ""));
        // 12345 was never returned by generateNonce in this test, so verification faces a nonce it
        // did not issue.
        assertNull(BillingVerifier.verifyPurchases(app, "{\"nonce\":12345,\"orders\":[]}", ""));

        AppStore.setPaid(true);   // even a paid answer is refused by the verify server
        long nonce = BillingVerifier.generateNonce();
        String[] answer = AppStore.requestPurchase(app, "premium", nonce);
        assertNull(BillingVerifier.verifyPurchases(app, answer[0], answer[1]));
        // usedNonces is a private static set, so it is read by reflection with a null receiver;
        // finding the nonce there after a refused verification shows a nonce is spent whatever the
        // outcome.
        Field nonces = BillingVerifier.class.getDeclaredField("usedNonces");
        nonces.setAccessible(true);
        assertTrue(((Set) nonces.get(null)).contains(nonce));
    }
}
