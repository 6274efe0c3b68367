/*
 * Stand-in for the Facebook SDK's login button (a sign-in service, not rebuilt here). Tapped, it
 * asks the Facebook login (action com.facebook.LOGIN, with the read permissions) for a result
 * through the fragment given to setFragment; CallbackManager reads that result.
 */
package com.facebook.login.widget;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.login.LoginManager;

public class LoginButton extends Button {
    private Fragment fragment;
    private String[] permissions = new String[0];

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent login = new Intent("com.facebook.LOGIN");
                login.putExtra("permissions", permissions);
                fragment.startActivityForResult(login, LoginManager.REQUEST_CODE);
            }
        });
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    public void setReadPermissions(String... permissions) {
        this.permissions = permissions;
    }
}
