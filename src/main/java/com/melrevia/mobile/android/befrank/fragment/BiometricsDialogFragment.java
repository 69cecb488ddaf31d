package com.melrevia.mobile.android.befrank.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.melrevia.mobile.android.befrank.R;
import com.melrevia.mobile.android.befrank.service.TwoWayHandler;

/**
 * Asks whether quick login should be turned on; yes goes out as positive(), no as negative(), and
 * either answer closes the dialog.
 */
public class BiometricsDialogFragment extends DialogFragment {

    private TwoWayHandler handler;

    public BiometricsDialogFragment setHandler(TwoWayHandler handler) {
        this.handler = handler;
        return this;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_biometrics, container, false);
        view.findViewById(R.id.button_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                handler.positive();
            }
        });
        view.findViewById(R.id.button_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                handler.negative();
            }
        });

        // Only one of the two answers closes the dialog, not a tap outside it.
        setCancelable(false);
        return view;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }
}
