/*
 * Shows a non-cancelable dialog for an updated privacy agreement. Its body text comes from the
 * "data" argument, and a fixed range of the footer text links to the privacy policy page. It
 * follows the same lifecycle as the first-time agreement dialog: the link color is fetched in
 * onAttach, and the view, buttons and spans are built in onCreateView. The window is styled, sized
 * and made to swallow every key in onStart. Declining shows a toast and keeps the dialog open,
 * while agreeing dismisses it and forwards the click to the listener given to setAgreeListener.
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
import android.text.TextUtils;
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
 * 类描述:用户安全协议更新对话框
 * 包   名:com.ixraro.dj.dialog
 */
public class UserPrivacyAgreementUpdateDialog extends BaseDialogFragment implements View.OnClickListener {

    private int linkColor;
    private View.OnClickListener agreeListener;
    private DisplayMetrics displayMetrics;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fetched before onCreateView so the color span can use it.
        linkColor = getResources().getColor(R.color.color_576B94);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setCancelable(false);
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept for onStart, which sizes the window from the screen width.
        displayMetrics = getResources().getDisplayMetrics();
        View rootView = inflater.inflate(R.layout.dialog_user_privacy_agreement_update, container);
        TextView tvContent = rootView.findViewById(R.id.tv_content);
        TextView tvNotUse = rootView.findViewById(R.id.tv_not_use);
        TextView tvAgree = rootView.findViewById(R.id.tv_agree);
        tvNotUse.setOnClickListener(this);
        tvAgree.setOnClickListener(this);

        TextView tvMoreInfo = rootView.findViewById(R.id.tv_more_info);
        CharSequence moreInfoText = tvMoreInfo.getText();
        SpannableString moreInfoSpan = new SpannableString(moreInfoText);
        ForegroundColorSpan privacyPolicyColorSpan = new ForegroundColorSpan(linkColor);
        // Colors the eight characters from index 4 up to, but not including, 12. The footer text
        // must be at least 12 characters long or setSpan throws.
        moreInfoSpan.setSpan(privacyPolicyColorSpan, 4, 12, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ClickableSpan moreInfoClickSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Uses the host activity rather than a view context, and ignores the tap if the
                // fragment is no longer attached.
                if (getActivity() != null) {
                    WebLauncher.openUrl(getActivity(), "https://privacy.example/index.html#/privacyPolicy");
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // 去掉下划线
            }
        };
        moreInfoSpan.setSpan(moreInfoClickSpan, 4, 12, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        // LinkMovementMethod is what delivers taps to the ClickableSpan.
        tvMoreInfo.setMovementMethod(LinkMovementMethod.getInstance());
        tvMoreInfo.setText(moreInfoSpan);

        // With no arguments, tv_content keeps the text from the layout. With arguments, an empty
        // value or the literal string "null" falls back to the default agreement text from
        // resources.
        Bundle bundle = getArguments();
        if (bundle != null) {
            String data = bundle.getString("data");
            if (TextUtils.isEmpty(data) || TextUtils.equals("null", data)) {
                data = getString(R.string.user_privacy_agreement_detail);
            }
            tvContent.setText(data);
        }
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        dialog.setCancelable(false);
        // Every key is consumed, back included, so only the agree button can close the dialog.
        dialog.setOnKeyListener(UserPrivacyAgreementUpdateDialog::consumeKey);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams attributes = window.getAttributes();
            if (displayMetrics != null) {
                final float dialogWidthRate = 0.816f;
                // A 720-pixel-wide screen gives (int)(720 × 0.816) = 587 pixels. The height is
                // left unchanged.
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
            // Dismisses first, then calls the listener with the tapped agree view.
            this.dismiss();
            if (agreeListener != null) {
                agreeListener.onClick(v);
            }
        }
    }

    /**
     * If no listener is set before the agree button is tapped, agreeing only closes the dialog.
     */
    public void setAgreeListener(View.OnClickListener listener) {
        agreeListener = listener;
    }
}
