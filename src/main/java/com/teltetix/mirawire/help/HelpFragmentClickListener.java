/*
 * Click handler for the USB tether help view: it asks the fragment to open tether settings, then
 * dismisses the fragment.
 */
package com.teltetix.mirawire.help;

import android.view.View;

class HelpFragmentClickListener implements View.OnClickListener {
    final UsbTetherHelpFragment fragment;

    HelpFragmentClickListener(UsbTetherHelpFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.openTetherSettings();
        fragment.dismiss();
    }
}
