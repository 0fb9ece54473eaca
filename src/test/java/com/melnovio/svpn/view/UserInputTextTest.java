/*
 * Builds a UserInputText directly in a bare AppCompatActivity with one boolean attribute switched
 * on, then checks its email and password checks and the toast each failure leaves. field() creates
 * the view from a Robolectric attribute set, makes it the content view and idles the main looper,
 * so posted setup runs before any assertion.
 */
package com.melnovio.svpn.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.melnovio.svpn.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 13-17: the email and password fields of the sign-in, sign-up and password screens check
 * their input before a request is sent, and say why through a toast.
 */
@RunWith(RobolectricTestRunner.class)
public class UserInputTextTest {

    private AppCompatActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    private UserInputText field(int flagAttr) {
        UserInputText input = new UserInputText(activity,
                Robolectric.buildAttributeSet().addAttribute(flagAttr, "true").build());
        activity.setContentView(input);
        ShadowLooper.idleMainLooper();
        return input;
    }

    @Test
    public void emailFieldAcceptsOnlyAnAddress() {
        UserInputText email = field(R.attr.is_email);
        // An empty field fails the email check.
        assertFalse(email.checkEmail());
        email.setText("user@");
        assertFalse(email.checkEmail());
        // A missing domain fails with the invalid-email toast.
        assertEquals(activity.getString(R.string.email_invalida_tips), ShadowToast.getTextOfLatestToast());
        email.setText("first.last+vpn@mail.example.com");
        assertTrue(email.checkEmail());
        // A field built as email passes the password check, as the password field passes the email
        // check below.
        assertTrue(email.checkPassword());
    }

    @Test
    public void passwordFieldNeedsSixCharactersAndTogglesMasking() {
        UserInputText pwd = field(R.attr.is_password);
        EditText et = pwd.findViewById(R.id.et);
        assertTrue(et.getTransformationMethod() instanceof PasswordTransformationMethod);
        pwd.setText("12345");
        // Five characters fail and six pass, so six is the minimum.
        assertFalse(pwd.checkPassword());
        assertEquals(activity.getString(R.string.pwd_too_short_tips), ShadowToast.getTextOfLatestToast());
        pwd.setText("123456");
        assertTrue(pwd.checkPassword());
        assertTrue(pwd.checkEmail());

        pwd.findViewById(R.id.iv_lock).performClick();
        ShadowLooper.idleMainLooper();
        // Tapping the lock drops masking altogether (no transformation) while the typed text stays
        // unchanged.
        assertNull(et.getTransformationMethod());
        assertEquals("123456", pwd.getText());
    }
}
