/*
 * Opens the privacy agreement dialog and the privacy update dialog through a FragmentManager,
 * tagging each with its class's simple name and attaching the caller's agree-button listener. The
 * update dialog also receives its text as a fragment argument. Any exception thrown while showing
 * is printed and swallowed, so each method returns its dialog even when it was never shown.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.ixraro.dj.dialog.UserPrivacyAgreementDialog;
import com.ixraro.dj.dialog.UserPrivacyAgreementUpdateDialog;

public class PrivacyDialogs {
    /**
     * 显示隐私政策弹框
     *
     * @param fragmentManager        fragment管理
     * @param onAgreeClickListener 同意按钮点击监听
     * @return 弹框
     */
    public static UserPrivacyAgreementDialog showPrivacyDialog(FragmentManager fragmentManager, View.OnClickListener onAgreeClickListener) {
        UserPrivacyAgreementDialog dialog = new UserPrivacyAgreementDialog();
        dialog.setAgreeListener(onAgreeClickListener);
        try {
            // Because a failed show is only printed, callers cannot tell from the return value
            // whether the dialog is on screen.
            dialog.show(fragmentManager, UserPrivacyAgreementDialog.class.getSimpleName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dialog;
    }

    /**
     * 显示隐私政策更新提示弹框
     *
     * @param fragmentManager        fragment管理
     * @param content                 提示弹框内容
     * @param onAgreeClickListener 同意按钮点击监听
     * @return 弹框
     */
    public static UserPrivacyAgreementUpdateDialog showPrivacyUpdateDialog(FragmentManager fragmentManager, String content, View.OnClickListener onAgreeClickListener) {
        UserPrivacyAgreementUpdateDialog dialog = new UserPrivacyAgreementUpdateDialog();
        dialog.setAgreeListener(onAgreeClickListener);
        Bundle bundle = new Bundle();
        // The dialog reads its text from the arguments under the key "data", so that key must stay
        // the same on both sides.
        bundle.putString("data", content);
        dialog.setArguments(bundle);
        try {
            dialog.show(fragmentManager, UserPrivacyAgreementUpdateDialog.class.getSimpleName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dialog;
    }
}
