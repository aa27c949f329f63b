/*
 * Login screen that checks phone or email credentials and passes them to the Account helper, whose
 * AccountListener reports the outcome. The tabs switch phoneMode, which picks the validation rule
 * and decides whether the chosen country code is prefixed to the account. The country choice is
 * saved to preferences and restored when the view is created. The listener is registered in
 * createContentView and removed on pause. Success sets loginDone and opens
 * SimLoadUserDataFragment; failure re-enables the login button, and code 32001 gets one automatic
 * retry.
 */
package com.oe.platform.android.styles.sim;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.oe.platform.android.R;
import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.config.AppConfig;
import com.oe.platform.android.util.AccountUtils;
import com.oe.platform.android.util.NetworkDialogs;
import com.oe.platform.android.util.NetworkUtils;
import com.oe.platform.android.util.UiUtils;
import com.peldebex.widget.country.Country;
import com.peldebex.widget.country.CountryPicker;
import com.ws.api.Account;
import com.ws.api.callback.AccountListener;
import com.ws.up.frame.ErrorCodes;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 登录界面
 */
public class SimLoginFragment extends BaseFragment implements View.OnClickListener
{
	private static final String TAG = SimLoginFragment.class.getSimpleName();
	/** 关闭 */
	private ImageView closeButton;
	/** 电话登录选项卡 */
	private LinearLayout phoneLoginTab;
	/** 电话登录选择指示条 */
	private View phoneSelector;
	/** 邮箱登录选项卡 */
	private LinearLayout emailLoginTab;
	/** 邮箱登录选择指示条 */
	private View emailSelector;
	/** 区号 */
	private TextView codeText;
	/** 区号 */
	private LinearLayout codeLayout;
	/** 登录输入框下面的分割线 */
	private View divider;
	/** 账号 */
	private EditText accountInput;
	/** 密码 */
	private EditText passwordInput;
	/** 登录 */
	private TextView loginButton;
	/** 忘记密码 */
	private TextView forgetButton;
	/** 注册 */
	private TextView registerButton;
	/** 暂不登录 */
	private TextView notNowButton;
	/** 登录中的提示 */
	private ProgressDialog loginProgress;
	/** 当前是否电话登录。默认为电话登录模式 */
	private boolean phoneMode = true;
	/** 国家代码，默认为 +86 */
	private String countryCode = "+86";
	/** 默认国家为中国 */
	private Country country = new Country(86, UiUtils.getString(R.string.china));
	/** 标记登录是否已经成功 */
	private AtomicBoolean loginDone = new AtomicBoolean(false);

	/** 绑定界面控件 */
	private void bindViews(View v)
	{
		closeButton = (ImageView) v.findViewById(R.id.iv_close);
		phoneLoginTab = (LinearLayout) v.findViewById(R.id.ll_phone_login);
		phoneSelector = v.findViewById(R.id.select_phone);
		emailLoginTab = (LinearLayout) v.findViewById(R.id.ll_email_login);
		emailSelector = v.findViewById(R.id.select_email);
		codeText = (TextView) v.findViewById(R.id.tv_code);
		codeLayout = (LinearLayout) v.findViewById(R.id.ll_code);
		divider = v.findViewById(R.id.line);
		accountInput = (EditText) v.findViewById(R.id.et_account);
		passwordInput = (EditText) v.findViewById(R.id.et_password);
		loginButton = (TextView) v.findViewById(R.id.tv_login);
		forgetButton = (TextView) v.findViewById(R.id.tv_forget);
		registerButton = (TextView) v.findViewById(R.id.tv_register);
		notNowButton = (TextView) v.findViewById(R.id.tv_not_now);
	}

	/** 读取最近输入的国家 */
	private void loadSavedCountry()
	{
		// Keeps the current default Country when nothing is saved or the saved string yields null;
		// the value is written by the country picker in onClick under the same "acc"/"country"
		// keys.
		Country saved = Country.fromString(UiUtils.getPref("acc", "country", null));
		country = saved == null ? country : saved;
		countryCode = "+" + country.code;
		codeText.setText(country.name + ' ' + countryCode);
	}

	/** 绑定控件点击事件 */
	private void bindClickListeners()
	{
		closeButton.setOnClickListener(this);
		phoneLoginTab.setOnClickListener(this);
		emailLoginTab.setOnClickListener(this);
		codeLayout.setOnClickListener(this);
		loginButton.setOnClickListener(this);
		forgetButton.setOnClickListener(this);
		registerButton.setOnClickListener(this);
		notNowButton.setOnClickListener(this);
	}

	@Override protected LinearLayout createContentView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		LinearLayout root = (LinearLayout) inflater.inflate(R.layout.frag_sim_login, container, false);

		// The returned flag is discarded; this early check only shows a toast when no network is
		// available.
		runInBackground(() -> checkNetwork());

		bindViews(root);
		bindClickListeners();

		loadSavedCountry(); //从本地缓存区中读取上次输入的国家

		// Registered before any login can start so no result is missed; onFragmentPause removes it
		// again.
		Account.getInstance().getHelper().listeners.add(loginListener);

		return root;
	}

	@Override public boolean isFullscreen()
	{
		return true;
	}

	@Override public void onFragmentResume()
	{
		setTitleVisible(false);
		super.onFragmentResume();
	}

	@Override public void onFragmentPause()
	{
		Account.getInstance().getHelper().listeners.remove(loginListener);
		super.onFragmentPause();
	}

	//region Login
	/** 标记是否已经检测过网络可用性 */
	boolean internetChecked = false;
	/** 标记网络是否可用 */
	boolean internetAvailable = false;
	/** 标记本次登录是否已经因连接重置重试过 */
	private boolean connectionRetried = false;

	/** 检查网络是否可用 */
	private boolean checkNetwork()
	{
		// Queries connectivity again unless a check is recorded and it succeeded, so an
		// unavailable network is always rechecked on the next call.
		if (!internetChecked || !internetAvailable)
		{
			internetAvailable = NetworkUtils.isNetworkAvailable(getContext());
		}
		if (!internetAvailable)
		{
			UiUtils.showToast(getString(R.string.check_internet), false);
		}
		return internetAvailable;
	}

	/** 跳过登录，使用本地用户 */
	private void skipLogin()
	{
		showLoginProgress();
		Account.getInstance().getHelper().loginLocal(getString(R.string.local_user_name));
	}

	/** 执行登录操作，当确定进入登录后，务必将登录按钮禁用，直到登录返回结果时，再重新启用按钮。 */
	private void doLogin()
	{
		// Checks run in this order: network, empty account, empty password, then the format for
		// the current mode; the first failure shows its toast and nothing is sent.
		if (checkNetwork())
		{
			String account = accountInput.getText().toString().trim();
			String password = passwordInput.getText().toString().trim();
			if (TextUtils.isEmpty(account))
			{
				UiUtils.showToast(R.string.please_input_account, false);
			}
			else if (TextUtils.isEmpty(password))
			{
				UiUtils.showToast(R.string.please_input_password, false);
			}
			else if (phoneMode && !AccountUtils.isPhoneNumber(account))
			{
				UiUtils.showToast(R.string.phone_format_error, false);
			}
			else if (!phoneMode && !AccountUtils.isEmail(account))
			{
				UiUtils.showToast(R.string.email_format_error, false);
			}
			else
			{
				// The button stays disabled until onLoginFailed re-enables it; on success the
				// screen moves on instead.
				runOnUi(() -> loginButton.setEnabled(false));
				if (countryCode != null && phoneMode)
				{
					// In phone mode the code and number are joined with a hyphen, e.g. "+86" and
					// "12345" become "+86-12345"; email accounts are sent unchanged.
					account = countryCode + '-' + account;
				}
				showLoginProgress();
				Account.getInstance().getHelper().login(account, password, null, null, NetworkDialogs.getAppPackage(), NetworkDialogs.getDefaultNetworkId());
			}
		}
	}

	/** 显示登录中的进度对话框 */
	private void showLoginProgress()
	{
		// One dialog is created on first use and reused for both normal and local login.
		if (loginProgress == null)
		{
			loginProgress = new ProgressDialog(getActivity());
		}
		loginProgress.setMessage(getString(R.string.logining));
		loginProgress.setCancelable(false); //登录过程中，为了避免出现问题，禁止手动取消对话框
		// loginDone stops a late call from reopening the dialog after a successful login.
		if (!isHidden() && !loginDone.get()) //只有在界面未隐藏且尚未登录成功时显示
		{
			loginProgress.show();
		}
	}

	private void hideLoginProgress()
	{
		// Posted to the UI thread so listener callbacks can call this from any thread.
		runOnUi(() -> //确保该代码只能在主线程执行
		{
			if (loginProgress != null && loginProgress.isShowing()) {
				loginProgress.setCancelable(true); //设定可取消状态
				loginProgress.dismiss();
			}
		});
	}

	/** 登录账号监听器 */
	private AccountListener loginListener = new AccountListener()
	{
		/** 登录成功 */
		@Override public void onLoginSuccess()
		{
			// Set before hiding the dialog so a later showLoginProgress cannot show it again.
			loginDone.set(true);
			hideLoginProgress();
			AppConfig.init();
			//进入下一个界面
			startFragment(SimLoadUserDataFragment.class, null, false, false, true);
		}

		/** 登录失败 */
		@Override public void onLoginFailed(int errorCode, String internalError)
		{
			String errMsg = null;
			// Codes with a specific message set errMsg; any other code, and a second 32001, fall
			// back to ErrorCodes.getMessage below.
			switch (errorCode)
			{
				case 1010:
					errMsg = internalError;
					break;
				case 31002:
				case 33001:
					errMsg = getString(R.string.user_or_password_incorrect);
					break;
				case 32001:
					// Only the first 32001 after a button press resets the connection and retries;
					// a repeat falls through to the generic message.
					if (connectionRetried)
					{
						break;
					}
					connectionRetried = true;
					Account.getInstance().resetConnection();
					//重试登录
					runOnUi(() ->
					{
						if (loginProgress != null)
						{
							loginProgress.dismiss();
						}
						loginButton.setEnabled(true);
						// doLogin validates again and disables the button again; the return skips
						// the toast and button reset below.
						doLogin();
					});
					return;
				default:
					break;
			}
			if (errMsg == null)
			{
				errMsg = ErrorCodes.getMessage(errorCode);
			}
			hideLoginProgress();
			// The toast shows the message with the numeric code appended, e.g. "message: 31002".
			UiUtils.showToast(errMsg + ": " + errorCode, Toast.LENGTH_SHORT);
			//重新可用登录按钮
			runOnUi(() -> loginButton.setEnabled(true));
		}

		@Override public void onReloginFailed() { }

		@Override public void onLockExpired() { }

		@Override public void onDisconnected() {}

		@Override public void onLoggedIn() { }
	};

	//endregion

	@Override public void onClick(View v)
	{
		switch (v.getId())
		{
			// Register and forget both open RegisterFragment, told apart by the isRegister flag,
			// and only when the network check passes.
			case R.id.tv_register:
			case R.id.tv_forget:
				if (checkNetwork())
				{
					Bundle b = new Bundle();
					b.putBoolean("isRegister", v.getId() == R.id.tv_register);
					startFragment(RegisterFragment.class, b);
				}
				break;
			case R.id.iv_close:
				getActivity().onBackPressed();
				break;
			case R.id.ll_phone_login:
				// Each tab sets phoneMode, the selector bar, the hint, the country code row and
				// the divider; doLogin reads only phoneMode for validation and prefixing.
				phoneMode = true;
				codeText.setVisibility(View.VISIBLE);
				accountInput.setHint(R.string.input_phone_number);
				phoneSelector.setVisibility(View.VISIBLE);
				emailSelector.setVisibility(View.INVISIBLE);
				codeLayout.setVisibility(View.VISIBLE);
				divider.setVisibility(View.VISIBLE);
				break;
			case R.id.ll_email_login:
				phoneMode = false;
				codeText.setVisibility(View.GONE);
				accountInput.setHint(R.string.input_email_address);
				phoneSelector.setVisibility(View.INVISIBLE);
				emailSelector.setVisibility(View.VISIBLE);
				codeLayout.setVisibility(View.GONE);
				divider.setVisibility(View.GONE);
				break;
			case R.id.ll_code:
				CountryPicker.newInstance(null, c ->
				{
					country = c;
					countryCode = "+" + country.code;
					codeText.setText(c.name + ' ' + countryCode);
					// Saved so that loadSavedCountry restores this choice the next time the screen
					// is created.
					UiUtils.putPref("acc", "country", c.toString());
				}).showPicker(getChildFragmentManager(), "country");
				break;
			case R.id.tv_login:
				// Resets the one-time retry so each login the user starts may retry once after
				// code 32001.
				connectionRetried = false;
				doLogin();
				break;
			case R.id.tv_not_now:
				// Local login skips the network and input checks; its result arrives through the
				// same loginListener.
				skipLogin();
				break;
			default:
				break;
		}
	}
}
