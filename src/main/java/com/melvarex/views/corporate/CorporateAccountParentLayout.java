/*
 * Holds the sign-in and sign-out views, found once inflation finishes, and shows exactly one of
 * them at a time. Callers reach each view through its getter to fill it with data or set its
 * callback.
 */
package com.melvarex.views.corporate;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.melvarex.petrolette.R;

/**
 * The corporate account screen: the sign-in form (credentials or web login), or the signed-in
 * summary with the sign-out button.
 */
public class CorporateAccountParentLayout extends FrameLayout {
    private CorporateSignInView corporateSignInView;
    private CorporateSignOutView corporateSignOutView;

    public CorporateAccountParentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Both ids must exist in the inflated layout; otherwise the getters return null and
        // showLoginInterface throws.
        corporateSignInView = findViewById(R.id.corporate_sign_in_view);
        corporateSignOutView = findViewById(R.id.corporate_sign_out_view);
    }

    public CorporateSignInView getCorporateSignInView() {
        return corporateSignInView;
    }

    public CorporateSignOutView getCorporateSignOutView() {
        return corporateSignOutView;
    }

    public void showLoginInterface(boolean showLoginInterface) {
        corporateSignInView.setVisibility(showLoginInterface ? VISIBLE : GONE);
        // Each call sets both visibilities, so exactly one of the two views is shown: true gives
        // the sign-in form, false gives the signed-out summary.
        corporateSignOutView.setVisibility(showLoginInterface ? GONE : VISIBLE);
    }
}
