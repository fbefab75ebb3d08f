package com.belrazo.mepwl.twofa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import com.belrazo.mepwl.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * VerifyCodeFragment finds its views and strings by the numbers the code holds (2131365709..13, 2132019300, ...):
 * the verification-code page must hold those views, and the numbers must name strings.
 */
@RunWith(RobolectricTestRunner.class)
public class VerificationCodeLayoutTest {
    @Test
    public void numericIdsOfTheCodePageResolve() {
        Context context = RuntimeEnvironment.getApplication();
        context.setTheme(R.style.AppTheme);
        View page = LayoutInflater.from(context).inflate(R.layout.fragment_verification_code, null, false);
        for (int id = 2131365709; id <= 2131365713; id++) {
            assertNotNull("view " + id, page.findViewById(id));
        }
        assertEquals("string", context.getResources().getResourceTypeName(2132019300));
        assertEquals("string", context.getResources().getResourceTypeName(2132017774));
    }
}
