/*
 * Shows a frameless help dialog whose whole inflated view is clickable. A tap launches the tether
 * settings through UsbTetherLauncher and closes the dialog, by way of HelpFragmentClickListener.
 */
package com.teltetix.mirawire.help;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltetix.mirawire.R;
import com.teltetix.mirawire.util.UsbTetherLauncher;

public class UsbTetherHelpFragment extends DialogFragment{
    final void openTetherSettings(){
        new UsbTetherLauncher(getActivity()).launch();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        // Each setStyle call replaces the previous style, so STYLE_NO_FRAME is the one in effect.
        setStyle(DialogFragment.STYLE_NO_FRAME, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v =  inflater.inflate(R.layout.fragment_usbtether_help, container, false);
        v.setOnClickListener(new HelpFragmentClickListener(this));
        return v;
    }
}
