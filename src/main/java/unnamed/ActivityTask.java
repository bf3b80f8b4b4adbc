/*
 * Runs one numbered action on a background thread and reacts to its string result on the UI
 * thread. showDialog, if used, must come before execute so that onPreExecute can show the dialog.
 * runAction stores the code in action, and handleResult later reads the same code to choose a
 * toast, an install or nothing.
 */
package unnamed;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.ixraro.dj.CYSecurity_ActiveBind;
import com.ixraro.dj.CYSecurity_AndroidActivity;
import com.ixraro.dj.CYSecurity_CheckTime;
import com.ixraro.dj.CYSecurity_ResponseShared;
import com.ixraro.dj.CYSecurity_Unbind;
import com.ixraro.dj.DynamicVerificationActivity;
import com.ixraro.dj.R;

public class ActivityTask extends AsyncTask {
	private Activity activity;
	private ProgressDialog progressDialog = null;
	private Integer action;
	private AppSettingsManager helper;
	private HttpRequestClient client;
	
	@Override
	protected Object doInBackground(Object[] params) {
		// The action code is the first argument given to execute.
		return runAction((Integer) params[0]);
	}
	
	@Override
	protected void onPostExecute(Object result) {
		handleResult((String) result);
	}
	
	
	public ActivityTask(Activity syncActivity) {
		activity = syncActivity;
		helper = new AppSettingsManager(activity);
		client = new HttpRequestClient(activity);
	}
	
	public void showDialog(String title, Boolean setHorizontal) {
		if (progressDialog == null && title != null) {
			progressDialog = (new HttpRequestClient(activity)).showProgress(title, setHorizontal);
		}
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (!activity.isFinishing() && progressDialog != null)
			progressDialog.show();
	}
	
	protected String runAction(Integer... actions) {
		String result = "";
		action = actions[0];
		// Each code casts the activity to one screen type, so a mismatched activity throws
		// ClassCastException here. Only codes 0, 1 and 2 set a result; all other codes return an
		// empty string.
		switch (action) {
		case 10:
			((CYSecurity_ResponseShared) activity).refreshAccounts();
			break;
		case 16:
			((CYSecurity_ResponseShared) activity).syncTime();
			break;
		case 0:
			result = ((CYSecurity_ResponseShared) activity).syncTime();
			break;
		case 8:
			((CYSecurity_Unbind) activity).requestServerTime();
			break;
		case 9:
			((CYSecurity_Unbind) activity).requestUnbind();
			break;
		case 11:
			((CYSecurity_ActiveBind) activity).syncServerTime();
			break;
		case 4:
			((CYSecurity_ActiveBind) activity).verifyAccountCert();
			break;
		case 13:
			((CYSecurity_ActiveBind) activity).verifyClientId();
			break;
		case 5:
			((CYSecurity_ActiveBind) activity).requestVerifyCode();
			break;
		case 6:
			((CYSecurity_ActiveBind) activity).submitCardBind();
			break;
		case 7:
			((CYSecurity_ActiveBind) activity).submitBind();
			break;
		case 1:
			result = ((CYSecurity_CheckTime) activity).syncTimeFromServer();
			break;
		case 17:
			((DynamicVerificationActivity) activity).submitBinding();
			break;
		case 2:
			// 下载新版本
			result = client.downloadFile(helper.getApkName(), progressDialog);
			break;
		case 3:
			helper.syncUsage(CYSecurity_AndroidActivity.getDeviceInfo(), false);
			break;
		case 12:
			helper.syncUsage(CYSecurity_AndroidActivity.getDeviceInfo(), true);
			break;
		default:
			break;
		}
		return result;
	}
	
	
	protected void handleResult(String result) {
		super.onPostExecute(result);
		// These codes return before dismissDialog, so any dialog stays open. Codes with no case
		// here, such as 5 or 17, go straight to dismissDialog.
		switch (action) {
		case 4:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 12:
			return;
		case 2:
			// A match with downloadFile's success string means the file was saved.
			if (result.equals(activity.getResources().getString(R.string.StrURLAIResult0))) {
				helper.triggerInstall();
			} else {
				helper.showToast(result);
			}
			break;
		case 0:
		case 1:
			if (!result.equals("")) {
				helper.showToast(result);
			}
			break;
		case 3:
			String update = helper.getString("update", "");
			String vname = helper.getString(activity.getResources().getString(R.string.StrVersionNote), "");//版本
			// Shows the up-to-date message when the stored update flag is N or when no version
			// note is stored.
			if (update.equals("N") || vname.equals("")) {
				helper.showToast("当前已是最高版本。");
			}
			break;
		}
		dismissDialog();
	}
	
	@Override
	protected void onCancelled() {
		dismissDialog();
		super.onCancelled();
	}
	
	public void dismissDialog() {
		if (progressDialog != null) {
			// The null check and the reset to null mean that repeated calls from handleResult and
			// onCancelled do nothing after the first.
			progressDialog.cancel();
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
}
