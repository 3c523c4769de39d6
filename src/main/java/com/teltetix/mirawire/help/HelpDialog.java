/*
 * Shows the USB-debugging help layout as a dialog with neither title nor frame. The whole inflated
 * view is the tap target, and its click listener is given this fragment. openDeveloperSettings
 * starts the system screen for the development settings.
 */
package com.teltetix.mirawire.help;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltetix.mirawire.R;

/**
 * Tells the user to turn on USB debugging; a tap opens the developer options.
 */
public class HelpDialog extends DialogFragment {
    final void openDeveloperSettings() {
        startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        // Each setStyle call replaces the one before it, so STYLE_NO_FRAME is the style that
        // holds. It draws no title either.
        setStyle(DialogFragment.STYLE_NO_FRAME, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_debug_help, container, false);
        v.setOnClickListener(new HelpDialogClickListener(this));
        return v;
    }
}
