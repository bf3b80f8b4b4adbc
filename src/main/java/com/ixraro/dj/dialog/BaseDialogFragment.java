package com.ixraro.dj.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Base of the privacy dialogs: a support DialogFragment without the title bar, since each dialog
 * draws its own layout.
 */
public class BaseDialogFragment extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }
}
