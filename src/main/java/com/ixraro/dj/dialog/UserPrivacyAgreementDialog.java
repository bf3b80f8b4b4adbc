/*
 * Shows a non-cancelable privacy agreement dialog whose footer text links to the privacy policy
 * web page. onAttach fetches the link color, and onCreateView inflates the layout, wires both
 * buttons and builds the link spans. onStart then makes the window transparent, sizes it to a
 * share of the screen width and swallows every key. Declining only shows a toast. The dialog stays
 * open until the agree button dismisses it and passes the click on to the listener given to
 * setAgreeListener.
 */
package com.ixraro.dj.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.ixraro.dj.R;

import unnamed.WebLauncher;

/**
 * 类描述:用户安全协议对话框
 * 包   名:com.ixraro.dj.dialog
 */
public class UserPrivacyAgreementDialog extends BaseDialogFragment implements View.OnClickListener {

    private int linkColor;
    private View.OnClickListener agreeListener;
    private DisplayMetrics displayMetrics;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Read here so the color is ready before onCreateView builds the colored span.
        linkColor = getResources().getColor(R.color.color_576B94);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setCancelable(false);
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Saved for onStart, which runs later and uses the screen width to size the window.
        displayMetrics = getResources().getDisplayMetrics();
        View rootView = inflater.inflate(R.layout.dialog_user_privacy_agreement, container);
        TextView tvNotUse = rootView.findViewById(R.id.tv_not_use);
        TextView tvAgree = rootView.findViewById(R.id.tv_agree);
        tvNotUse.setOnClickListener(this);
        tvAgree.setOnClickListener(this);

        TextView tvMoreInfo = rootView.findViewById(R.id.tv_more_info);
        CharSequence moreInfoText = tvMoreInfo.getText();
        SpannableString moreInfoSpan = new SpannableString(moreInfoText);
        ForegroundColorSpan privacyPolicyColorSpan = new ForegroundColorSpan(linkColor);
        // Colors from index 10 to the end of the text, so the text must be at least 10 characters
        // long or setSpan throws. For a 25-character text, characters 10 through 24 are colored.
        moreInfoSpan.setSpan(privacyPolicyColorSpan, 10, moreInfoText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ClickableSpan moreInfoClickSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                WebLauncher.openUrl(rootView.getContext(), "https://privacy.example/index.html#/privacyPolicy");
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                //去掉下划线
            }
        };
        // INCLUSIVE_EXCLUSIVE makes text inserted at index 10 part of the clickable range.
        moreInfoSpan.setSpan(moreInfoClickSpan, 10, moreInfoText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        // Without LinkMovementMethod the ClickableSpan would never receive taps.
        tvMoreInfo.setMovementMethod(LinkMovementMethod.getInstance());
        tvMoreInfo.setText(moreInfoSpan);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        dialog.setCancelable(false);
        // Together with setCancelable(false), no key, including back, can close the dialog.
        dialog.setOnKeyListener(UserPrivacyAgreementDialog::consumeKey);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams attributes = window.getAttributes();
            if (displayMetrics != null) {
                final float dialogWidthRate = 0.816f;
                // For example, a 1080-pixel-wide screen gives (int)(1080 × 0.816) = 881 pixels.
                // The height stays as the layout set it.
                attributes.width = (int) (displayMetrics.widthPixels * dialogWidthRate);
            }
            window.setAttributes(attributes);
        }
    }

    private static boolean consumeKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return true;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_not_use) {
            if (getActivity() != null) {
                Toast.makeText(getActivity(), getString(R.string.tip_need_agree_privacy_agreement), Toast.LENGTH_SHORT).show();
            }
        } else if (id == R.id.tv_agree) {
            // The dialog is dismissed before the listener runs, and the listener receives the
            // tapped agree view.
            this.dismiss();
            if (agreeListener != null) {
                agreeListener.onClick(v);
            }
        }
    }

    /**
     * Must be set before the user taps agree. With no listener, agreeing only closes the dialog.
     */
    public void setAgreeListener(View.OnClickListener listener) {
        agreeListener = listener;
    }
}
