/*
 * Runs a modal five-digit PIN dialog that sets, confirms, checks or changes a PIN held in a
 * secured preference store, and can also sign in with a fingerprint. Numpad clicks fill the digit
 * fields one by one. The fifth digit goes, by the current mode, to handleSet, handleRepeat or
 * handleEnterOrChange. These move the mode along (SET to REPEAT, CHANGE to SET, SETTINGS back to
 * ENTER) and call updateView to relabel the screen. Outcomes reach the caller's TwoWayHandler as
 * positive or negative. The mode, handler and store setters must be called before the view is
 * created, since onCreateView already reads them.
 */
package com.melrevia.mobile.android.befrank.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.melrevia.mobile.android.befrank.R;
import com.melrevia.mobile.android.befrank.constants.ResourceIds;
import com.melrevia.mobile.android.befrank.manager.FingerprintManager;
import com.melrevia.mobile.android.befrank.model.PinCodeMode;
import com.melrevia.mobile.android.befrank.service.KeystoreService;
import com.melrevia.mobile.android.befrank.service.TwoWayHandler;

import devliving.online.securedpreferencestore.SecuredPreferenceStore;

public class PincodeDialogFragment extends DialogFragment {

    /**
     * Equals the length of PINCODE_DIGIT_IDS; a larger value would index past that array in
     * addDigit.
     */
    private static final int MAX_PINCODE_DIGITS = 5;
    /**
     * Counted against currentAttempt, which starts at 1, so the third wrong entry fails the login.
     */
    private static final int MAX_PINCODE_ATTEMPTS = 3;

    /**
     * Index of the next empty digit field, from 0 to 5; it is also the number of digits entered.
     */
    private int currentDigit = 0;
    private int currentAttempt = 1;
    /**
     * Set when a change starts from the settings panel, so that a confirmed new PIN returns to
     * ENTER and reopens settings instead of closing the dialog.
     */
    private boolean isChangingPincode = false;
    private SecuredPreferenceStore prefStore = null;
    /**
     * First entry kept from SET mode until REPEAT confirms or rejects it.
     */
    private String newPincode = "";

    private PinCodeMode mode = PinCodeMode.SET;
    private TwoWayHandler handler;
    private View pincodeView;
    private View settingsView;

    /**
     * Setters return this, so the caller can chain them on a new fragment before showing it.
     */
    public PincodeDialogFragment setMode(PinCodeMode mode) {
        this.mode = mode;
        return this;
    }

    public PincodeDialogFragment setHandler(TwoWayHandler handler) {
        this.handler = handler;
        return this;
    }

    public PincodeDialogFragment setPrefStore(SecuredPreferenceStore prefStore) {
        this.prefStore = prefStore;
        return this;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        settingsView = inflater.inflate(R.layout.fragment_settings, container);
        pincodeView = inflater.inflate(R.layout.fragment_pincode, container);
        setupNumpad();
        setupBackspace();
        setupBiometric();
        setupSettings();
        // Applies the starting mode's title and button visibility and puts the digit counter at 0.
        updateView();

        // Stops outside taps and back from closing the dialog; back is handled instead by the
        // dialog's onBackPressed below.
        setCancelable(false);
        return pincodeView;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                // Only the ENTER screen passes back to the activity; during SET, REPEAT, CHANGE or
                // SETTINGS, a back press does nothing.
                if(mode == PinCodeMode.ENTER) {
                    getActivity().onBackPressed();
                }
            }
        };
        // Must run before the dialog gets its content, as Window.requestFeature requires.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // On the ENTER screen, opens the fingerprint prompt by itself half a second after the view
        // is restored, through the same click path as the biometric button.
        if (mode == PinCodeMode.ENTER && FingerprintManager.fingerprintEnabled(getContext(), prefStore)) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    pincodeView.findViewById(R.id.buttonBiometric).performClick();
                }
            }, 500);
        }
    }

    private void setupSettings() {
        pincodeView.findViewById(R.id.settingsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSettings();
            }
        });
        settingsView.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSettings();
            }
        });

        // The setting row is shown only when the device can scan a fingerprint at all, whatever
        // the stored preference says.
        boolean hasFingerprint = FingerprintManager.hasFingerprint(getContext());
        settingsView.findViewById(R.id.fingerprintSetting).setVisibility(hasFingerprint ? View.VISIBLE : View.INVISIBLE);
        if (hasFingerprint) {
            final Switch fingerprintSwitch = settingsView.findViewById(R.id.fingerprintSwitch);
            fingerprintSwitch.setChecked(KeystoreService.isFingerprintEnabled(prefStore));
            fingerprintSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
                    // Turning the switch on saves the preference only after a successful scan. A
                    // failed or cancelled scan flips the switch back, which calls this listener
                    // again with false and saves the preference as off.
                    if (isChecked) {
                        FingerprintManager.authenticate(getContext(), FingerprintManager.composeBiometricCallback(new TwoWayHandler() {
                            @Override
                            public void positive() {
                                KeystoreService.setFingerprintEnabled(prefStore, true);
                            }

                            @Override
                            public void negative() {
                                buttonView.setChecked(false);
                            }
                        }));
                    } else {
                        KeystoreService.setFingerprintEnabled(prefStore, false);
                    }
                }
            });
        }
    }

    private void setupBiometric() {
        pincodeView.findViewById(R.id.buttonBiometric).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                authenticateWithFingerprint();
            }
        });
    }

    private void authenticateWithFingerprint() {
        // A successful scan completes the login without the PIN; a failed or cancelled scan leaves
        // the numpad as it was.
        FingerprintManager.authenticate(getContext(), FingerprintManager.composeBiometricCallback(new TwoWayHandler() {
            @Override
            public void positive() {
                successfulLogin();
            }

            @Override
            public void negative() {
                // do nothing
            }
        }));
    }

    private void setupBackspace() {
        pincodeView.findViewById(R.id.buttonBackspace).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The guard keeps removeDigit from moving currentDigit below 0.
                if (currentDigit > 0) {
                    removeDigit();
                }
            }
        });
    }

    private void setupNumpad() {
        for (int id : ResourceIds.BUTTON_IDS) {
            pincodeView.findViewById(id).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps after the fifth digit are ignored until the fields are cleared.
                    if (currentDigit < MAX_PINCODE_DIGITS) {
                        // The button's label is the digit entered.
                        addDigit((Button) v);
                    }
                }
            });
        }
    }

    private void removeDigit() {
        // currentDigit points past the last filled field, so it is lowered first; with three
        // digits entered, it goes to 2 and clears the third field.
        currentDigit--;
        EditText editText = pincodeView.findViewById(ResourceIds.PINCODE_DIGIT_IDS[currentDigit]);
        editText.setText("");
    }

    private void addDigit(Button b) {
        String buttonText = String.valueOf(b.getText());
        EditText editText = pincodeView.findViewById(ResourceIds.PINCODE_DIGIT_IDS[currentDigit]);
        editText.setText(buttonText);
        currentDigit++;

        // The fifth digit completes the PIN and passes it to the mode's handler; SETTINGS and any
        // other mode do nothing with it.
        if (currentDigit == MAX_PINCODE_DIGITS) {
            switch (mode) {
                case SET:
                    handleSet();
                    break;
                case REPEAT:
                    handleRepeat();
                    break;
                case ENTER:
                case CHANGE:
                    handleEnterOrChange();
                    break;
                default:
                    break;
            }
        }
    }

    private void handleEnterOrChange() {
        // Compares the stored PIN with the five fields joined in order, ignoring case.
        String pincode = KeystoreService.getPincode(prefStore);
        if (pincode.equalsIgnoreCase(getPincode())) {
            // A correct current PIN in CHANGE mode starts the set-and-repeat flow for a new one.
            if (mode == PinCodeMode.CHANGE) {
                clearPincode();
                mode = PinCodeMode.SET;
                updateView();
            } else {
                successfulLogin();
            }
        } else {
            // Attempts run 1, 2, 3: the first two misses only clear the fields, and the third
            // fails the login and closes the dialog.
            if (currentAttempt == MAX_PINCODE_ATTEMPTS) {
                failedLogin();
            }
            currentAttempt++;
            clearPincode();
        }
    }

    private void handleRepeat() {
        // A match stores the PIN and reports positive. A mismatch leaves the stored PIN as it was,
        // returns to SET so both entries are asked for again, and reports negative.
        if (newPincode.equalsIgnoreCase(getPincode())) {
            KeystoreService.setPincode(prefStore, newPincode);
            newPincode = "";
            if (isChangingPincode) {
                // In a change started from settings, the dialog stays open on the ENTER screen
                // with the settings panel shown again.
                mode = PinCodeMode.ENTER;
                updateView();
                openSettings();
                isChangingPincode = false;
            } else {
                dismiss();
            }
            handler.positive();
        } else {
            // ASK AGAIN
            mode = PinCodeMode.SET;
            updateView();
            handler.negative();
        }
        // Runs after either branch, so the next screen starts with empty fields.
        clearPincode();
    }

    private void handleSet() {
        // The first entry is held only in memory; nothing is stored until REPEAT matches it.
        newPincode = getPincode();
        clearPincode();
        mode = PinCodeMode.REPEAT;
        updateView();
    }

    private String getPincode() {
        // Empty fields add nothing, so the result has five characters only when every field is
        // filled.
        StringBuilder pincodeBuilder = new StringBuilder();
        for (int id : ResourceIds.PINCODE_DIGIT_IDS) {
            EditText editText = pincodeView.findViewById(id);
            pincodeBuilder.append(editText.getText());
        }
        return pincodeBuilder.toString();
    }

    private void clearPincode() {
        for (int id : ResourceIds.PINCODE_DIGIT_IDS) {
            EditText editText = pincodeView.findViewById(id);
            editText.setText("");
        }
        currentDigit = 0;
    }

    private void updateView() {
        // Resets the counter but not the fields; handleSet and the CHANGE branch clear the fields
        // before calling this.
        currentDigit = 0;
        ImageButton biometricButton = pincodeView.findViewById(R.id.buttonBiometric);
        ImageButton settingsButton = pincodeView.findViewById(R.id.settingsButton);
        TextView pincodeTitle = pincodeView.findViewById(R.id.pincodeTitle);
        switch (mode) {
            case SET:
                pincodeTitle.setText(R.string.set_pincode_text);
                settingsButton.setVisibility(View.INVISIBLE);
                biometricButton.setVisibility(View.INVISIBLE);
                break;
            case REPEAT:
                pincodeTitle.setText(R.string.repeat_pincode_text);
                settingsButton.setVisibility(View.INVISIBLE);
                biometricButton.setVisibility(View.INVISIBLE);
                break;
            case ENTER:
                // The biometric button appears only when the user turned fingerprint on and the
                // device can still use it.
                boolean fingerprintEnabled = FingerprintManager.fingerprintEnabled(getContext(), prefStore);
                pincodeTitle.setText(R.string.enter_pincode_text);
                biometricButton.setVisibility(fingerprintEnabled ? View.VISIBLE : View.INVISIBLE);
                settingsButton.setVisibility(View.VISIBLE);
                break;
            case CHANGE:
                pincodeTitle.setText(R.string.enter_pincode_text);
                biometricButton.setVisibility(View.INVISIBLE);
                settingsButton.setVisibility(View.INVISIBLE);
                break;
            default:
                break;
        }
    }

    private void openSettings() {
        ViewGroup parent = (ViewGroup) pincodeView.getParent();
        // Inserts the settings panel right after the PIN view in the same parent; closeSettings
        // relies on that position to remove it.
        parent.addView(settingsView, parent.indexOfChild(pincodeView) + 1);

        // Only SETTINGS mode lets closeSettings run, and in this mode a fifth digit triggers no
        // handler.
        mode = PinCodeMode.SETTINGS;

        settingsView.findViewById(R.id.change_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing first puts the mode back to ENTER, so the CHANGE mode set next is what
                // updateView shows.
                isChangingPincode = true;
                closeSettings();
                mode = PinCodeMode.CHANGE;
                updateView();
            }
        });
        settingsView.findViewById(R.id.reset_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset is handled as a failed login
                failedLogin();
            }
        });
    }

    private void closeSettings() {
        // The guard prevents a second removal while the panel is not shown, which would otherwise
        // remove whatever view follows the PIN view.
        if (mode == PinCodeMode.SETTINGS) {
            ViewGroup parent = (ViewGroup) pincodeView.getParent();
            parent.removeViewAt(parent.indexOfChild(pincodeView) + 1);
            mode = PinCodeMode.ENTER;
            updateView();
        }
    }

    private void successfulLogin() {
        // The caller hears of success at once, while the dialog stays open 1.5 seconds before
        // closing.
        handler.positive();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, 1500);
    }

    private void failedLogin() {
        // Both a third wrong PIN and the reset button end here: the caller gets negative and the
        // dialog closes at once.
        handler.negative();
        dismiss();
    }
}
