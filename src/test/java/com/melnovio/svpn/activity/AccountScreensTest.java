/*
 * Drives RegisterActivity and EditPwdActivity through Robolectric. Each screen is built from the
 * intent returned by its factory methods, and the main looper is idled after each action so that
 * posted work runs. The sign-up modes are told apart only by what follows the sign-in tap: a plain
 * start, a start for a result carrying referrer, prefill and state, a cancelled finish, or a bare
 * finish. The password rules are read from the latest toast.
 */
package com.melnovio.svpn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;

import com.melnovio.svpn.R;
import com.melnovio.svpn.view.UserInputText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 15 and 18: the sign-up screen runs in one of four modes chosen by its "referrer" extra, and
 * the "sign in" link leads somewhere else in each; the password change checks its three fields
 * before any request.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    /**
     * The application context is enough for the intent factories; Robolectric supplies each
     * activity's own context.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private RegisterActivity open(Intent intent) {
        // setup() brings the screen to resumed, and the extra idle runs anything posted during
        // creation before the test looks at it.
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static void clickSignIn(RegisterActivity activity) {
        activity.findViewById(R.id.tv_signin).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void signInLinkFollowsTheMode() {
        // In dev-registration mode, sign-in starts LoginActivity with no referrer and leaves this
        // screen open.
        RegisterActivity devReg = open(RegisterActivity.createDevRegIntent(context));
        clickSignIn(devReg);
        Intent login = shadowOf(devReg).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertNull(login.getStringExtra("referrer"));
        assertFalse(devReg.isFinishing());

        Bundle state = new Bundle();
        state.putString("k", "v");
        // In initiator mode, the bundle with k=v must come back as the login intent's state extra.
        // The email typed before the tap must come back as its prefill.
        RegisterActivity initiator = open(RegisterActivity.asInitiator(context, state, 2));
        ((UserInputText) initiator.findViewById(R.id.input_email)).setText("a@b.co");
        clickSignIn(initiator);
        ShadowActivity.IntentForResult forResult = shadowOf(initiator).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), forResult.intent.getComponent().getClassName());
        assertEquals("embedded", forResult.intent.getStringExtra("referrer"));
        assertEquals("a@b.co", forResult.intent.getStringExtra("prefill"));
        assertEquals("v", forResult.intent.getBundleExtra("state").getString("k"));
        // The start for a result is also on the plain list of started activities.
        assertTrue(forResult.intent.filterEquals(shadowOf(initiator).getNextStartedActivity()));
        // The initiator stays open, waiting for the login result.
        assertFalse(initiator.isFinishing());

        // Embedded mode with no prefill and no state: sign-in only finishes the screen with
        // RESULT_CANCELED and starts nothing.
        RegisterActivity embedded = open(RegisterActivity.asEmbedded(context, null, null, 1));
        clickSignIn(embedded);
        assertTrue(embedded.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(embedded).getResultCode());
        assertNull(shadowOf(embedded).getNextStartedActivity());

        // With a referrer the screen does not recognise, sign-in just finishes and starts nothing.
        Intent other = RegisterActivity.createRegisterIntent(context).putExtra("referrer", "other");
        RegisterActivity plain = open(other);
        clickSignIn(plain);
        assertTrue(plain.isFinishing());
        assertNull(shadowOf(plain).getNextStartedActivity());
    }

    @Test
    public void prefillIsKeptOnlyWhenItIsAnEmailAddress() {
        // A complete address passes the check and fills the email field.
        RegisterActivity valid = open(RegisterActivity.asEmbedded(context, "user@example.com", null, 1));
        assertEquals("user@example.com", ((UserInputText) valid.findViewById(R.id.input_email)).getText());

        // "user@" has no domain, so the field stays empty instead of holding the partial text.
        RegisterActivity invalid = open(RegisterActivity.asEmbedded(context, "user@", null, 1));
        assertEquals("", ((UserInputText) invalid.findViewById(R.id.input_email)).getText());
    }

    @Test
    public void passwordChangeNeedsAMatchingConfirmation() {
        // Built without extras; the three fields are filled through UserInputText.setText.
        EditPwdActivity activity = Robolectric.buildActivity(EditPwdActivity.class).setup().get();
        ((UserInputText) activity.findViewById(R.id.input_old_pwd)).setText("oldpass1");
        ((UserInputText) activity.findViewById(R.id.input_new_pwd)).setText("newpass1");
        ((UserInputText) activity.findViewById(R.id.input_confirm_pwd)).setText("newpass2");
        // Both passwords are 8 characters but differ, so the mismatch message is expected.
        activity.findViewById(R.id.btn_change_pwd).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.error_password_diff), ShadowToast.getTextOfLatestToast());

        ((UserInputText) activity.findViewById(R.id.input_confirm_pwd)).setText("new");
        // Confirmation "new" (3 characters) against "newpass1" gives the too-short message, not
        // the mismatch, so length is checked before equality.
        activity.findViewById(R.id.btn_change_pwd).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.pwd_too_short_tips), ShadowToast.getTextOfLatestToast());
        // Neither attempt passes the checks, so the screen stays open.
        assertFalse(activity.isFinishing());
    }
}
