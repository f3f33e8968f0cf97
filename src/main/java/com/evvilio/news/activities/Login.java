/*
 * Shows a login form and signs the user in through UserBO.login on a ThreadGetData job. The form's
 * inputs are disabled while an attempt runs. Results are handed back through a Handler so that
 * dialogs and views are updated via posted runnables. If the server asks for a validate code, a
 * dialog collects it and login is called again with the same credentials. The activity finishes on
 * success or on "login later", and the "refresh" extra tells the caller which one happened.
 */
package com.evvilio.news.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.evvilio.news.Globals;
import com.evvilio.news.R;
import com.evvilio.news.ThreadGetData;
import com.evvilio.news.UserBO;
import com.evvilio.news.entities.NeedVCodeActionResult;
import com.evvilio.news.enums.ActionResultTag;

public class Login extends ActivityBase {

	Button btnLogin;
	EditText accountText;
	EditText passwordText;

	/**
	 * The Handler is created along with the activity, and every view update from the login job is
	 * posted through it.
	 */
	private Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		setIsLoginAtivity(true);
		btnLogin = (Button) findViewById(R.id.login);
		Button btnLoginLater = (Button) findViewById(R.id.loginLater);
		accountText = (EditText) findViewById(R.id.account);
		passwordText = (EditText) findViewById(R.id.password);

		btnLoginLater.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				// "Login later" returns refresh=false, so the caller can tell that no login took
				// place.
				data.putExtra("refresh", false);
				setResult(Activity.RESULT_CANCELED, data);
				finish();
			}
		});

		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String username = accountText.getText().toString();
				String password = passwordText.getText().toString();
				String message = null;
				// An empty username is checked before an empty password, so only the first missing
				// field is reported.
				if (username.equals(""))
					message = "请输入用户名";
				else if (password.equals(""))
					message = "请输入密码";
				if (message != null)
					showErrorDialog(message);
				else {
					// The inputs stay disabled until an error message, a cancelled validate code
					// or an interrupt re-enables them; a success finishes the activity.
					login(true, username, password, "");
					btnLogin.setEnabled(false);
					accountText.setEnabled(false);
					passwordText.setEnabled(false);
				}
			}
		});
		popupSoftKeyboard();
	}

	/**
	 * stopOldThread is true only for the button click, while retries and validate-code resubmits
	 * pass false. validateCode is empty on the first attempt.
	 */
	private void login(boolean stopOldThread, final String username, final String password, final String validateCode) {
		// The "login" key pairs this loading dialog with the closeLoading("login") calls below.
		showLoading("login", "正在登录中,请稍候", true);
		ThreadGetData.run(stopOldThread, new ThreadGetData.WhenRunCallback() {
			
			NeedVCodeActionResult result;
			
			public void getData() {
				// The result is kept in a callback field so that updateViews can read it after
				// getData returns.
				result = UserBO.login(username, password, validateCode, Login.this);

				// When validateCodeCookieName is set, its temporary cookie is dropped after every
				// attempt, whatever the outcome.
				if (validateCodeCookieName != null)
					Globals.removeTempCookie(validateCodeCookieName);
			}

			public void updateViews() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Nothing is shown if the activity is already finishing.
						if (isFinishing())
							return;
						closeLoading("login");
						if (result.hasError) {
							if (result.systemErrorTag != null) {
								// Retrying reuses the same username, password and validate code
								// without stopping the current job.
								showSystemErrorDialog(result.systemErrorTag, new SystemErrorRetryCallback() {
									@Override
									public void retry(boolean retry) {
										if (retry)
											login(false, username, password, validateCode);
									}
								});
							} else {
								showErrorDialog(result.message);
								btnLogin.setEnabled(true);
								accountText.setEnabled(true);
								passwordText.setEnabled(true);
							}
						} else {
							// Either tag means a validate code must be entered. The image URL is a
							// fixed host plus the returned imgSrc, and submitting resends the same
							// credentials with the typed code.
							if (result.actionResult == ActionResultTag.needValidateCode
									|| result.actionResult == ActionResultTag.errorValidateCode) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										if (isFinishing())
											return;
										String vcodeUrl = "http://my.portal.example" + result.validateCode.imgSrc;
										showValidateCode(result, vcodeUrl, new ValidateCodeCallback() {
											@Override
											public void submit(String vcode) {
												login(false, username, password, vcode);
											}

											@Override
											public void cancel() {
												btnLogin.setEnabled(true);
												accountText.setEnabled(true);
												passwordText.setEnabled(true);
											}
										});
									}
								});
							} else {
								Intent data = new Intent();
								addAttachLoadMessage("登录成功", data);
								data.putExtra("refresh", true);
								// Both exit paths return RESULT_CANCELED; only the "refresh"
								// extra, true here, tells the caller a login succeeded.
								setResult(Activity.RESULT_CANCELED, data);
								finish();
							}
						}
					}
				});
			}

			// Restores the form when the job is interrupted.
			public void afterInterrupt() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (isFinishing())
							return;
						closeLoading("login");
						btnLogin.setEnabled(true);
						accountText.setEnabled(true);
						passwordText.setEnabled(true);
					}
				});
			}
		});
	}

	@Override
	protected boolean canExitActivity() {
		return false;
	}
}
