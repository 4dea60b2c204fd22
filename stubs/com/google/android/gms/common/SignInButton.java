// Stand-in for Google Sign-In's button (com.google.android.gms.common.SignInButton): a plain Button
// labelled "Sign in with Google", usable in XML layouts.
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Google's SignInButton is a FrameLayout, not a Button.
 */
public class SignInButton extends Button {
    public SignInButton(Context context) {
        this(context, null);
    }

    public SignInButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Sign in with Google");
    }
}
