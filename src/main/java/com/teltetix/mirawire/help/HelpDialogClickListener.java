/*
 * Click handler that opens developer settings through the given HelpDialog and then dismisses that
 * dialog, in that order.
 */
package com.teltetix.mirawire.help;

import android.view.View;

class HelpDialogClickListener implements View.OnClickListener {
    final HelpDialog dialog;

    HelpDialogClickListener(HelpDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.openDeveloperSettings();
        dialog.dismiss();
    }
}
