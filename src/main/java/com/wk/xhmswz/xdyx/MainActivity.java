/*
 * Hands control at launch to PrivacyPolicyDialog, passing this activity as its host once the
 * platform's own onCreate setup has run.
 */
package com.wk.xhmswz.xdyx;

import android.app.Activity;
import android.os.Bundle;

import com.wk.xhmswz.xdyx.privacy.PrivacyPolicyDialog;

/** The app's start: opens the privacy-policy dialog. */
public class MainActivity extends Activity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PrivacyPolicyDialog.show(this);
    }
}
