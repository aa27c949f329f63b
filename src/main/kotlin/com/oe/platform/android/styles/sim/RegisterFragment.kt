/*
 * Registers a new account or resets a password, chosen by the "isRegister" argument, through a
 * two-tab pager holding a phone form and an email form. The submit button checks the fields, shows
 * a progress dialog and calls the shared Account helper's register or requestCode. Results come
 * back through two listeners that are added in onContentViewCreated and removed in onRelease.
 * onCodeSent opens an activation dialog whose confirm button calls activate or resetPassword with
 * the stored account and password. onVerified shows a toast and moves to SimLoginFragment, and
 * onError goes through handleError.
 */
package com.oe.platform.android.styles.sim

import android.app.AlertDialog
import android.app.ProgressDialog
import android.graphics.BitmapFactory
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.oe.platform.android.R
import com.oe.platform.android.base.BaseFragment2
import com.oe.platform.android.util.AccountUtils
import com.oe.platform.android.util.UiUtils
import com.oe.platform.android.widget.TintImageView
import com.peldebex.widget.country.Country
import com.peldebex.widget.country.CountryPicker
import com.peldebex.widget.country.CountryPickerListener
import com.ws.api.Account
import com.ws.api.callback.AccountListener
import com.ws.api.callback.CaptchaListener
import com.ws.up.frame.ErrorCodes as UpErrorCodes

class RegisterFragment : BaseFragment2() {
    /**
     * Page views are kept in fields so onCaptcha can put the same image on both tabs and the
     * adapter can reuse them.
     */
    private var phonePage: View? = null
    private var emailPage: View? = null
    private var progressDialog: ProgressDialog? = null
    private var alertDialog: AlertDialog? = null
    /**
     * True while pager position 1 (the email tab) is selected; showActivationDialog reads it, but
     * the submit path uses the page's own isPhone instead.
     */
    private var emailMode = false
    private val tag = RegisterFragment::class.java.simpleName
    /**
     * Replaced by the country picker. On the phone tab it is joined to the number, so "+86" and
     * "123" are sent as "+86-123".
     */
    private var countryCode = "+86"
    /**
     * Filled on submit and, for phone accounts, rewritten with the country prefix; the activation
     * dialog later passes this stored value to activate or resetPassword.
     */
    private var account = ""
    /**
     * Kept after submit because resetPassword in the activation dialog needs the new password
     * again.
     */
    private var password = ""
    /**
     * Chooses register or reset flow for titles, toasts and helper calls; set from the fragment
     * arguments.
     */
    private var isRegister = true

    /**
     * Only the code, verified and error callbacks matter here; login, logout and update are
     * ignored.
     */
    private val accountListener = object : AccountListener {
        override fun onLogin() {
        }

        override fun onLogout() {
        }

        override fun onCodeSent() {
            hideDialogs()
            showActivationDialog()
        }

        override fun onVerified() {
            hideDialogs()
            showSuccessAndExit()
        }

        override fun onError(code: Int, error: String) {
            handleError(code, error)
        }

        override fun onUpdated() {
        }
    }

    /**
     * Besides the captcha image, it handles onCodeSent and onVerified the same way as
     * accountListener, so either source leads to the same dialog or exit.
     */
    private val registerListener = object : CaptchaListener {
        override fun onCodeSent() {
            hideDialogs()
            showActivationDialog()
        }

        override fun onCaptcha(captcha: ByteArray?) {
            // A missing or empty captcha is only logged, so the image views keep whatever they
            // showed before.
            if (captcha == null || captcha.isEmpty()) {
                Log.e(tag, resources.getString(R.string.get_captcha_failed))
                return
            }
            val bitmap = BitmapFactory.decodeByteArray(captcha, 0, captcha.size)
            // If the bytes do not decode to a bitmap, nothing is shown and no error is reported.
            if (bitmap != null) {
                // Both tabs share one captcha, so both image views are updated; a page not yet
                // inflated is skipped by the safe calls.
                runOnUi {
                    (phonePage?.findViewById<ImageView>(R.id.ivCaptcha))?.setImageBitmap(bitmap)
                    (emailPage?.findViewById<ImageView>(R.id.ivCaptcha))?.setImageBitmap(bitmap)

                }
            }
        }

        override fun onError(code: Int, error: String) {

            handleError(code, error)
        }

        override fun onVerified() {
            hideDialogs()
            showSuccessAndExit()
        }

    }

    private fun showActivationDialog() {
        // Any open progress or alert dialog is closed first, so only the new dialog stays on
        // screen.
        runOnUi {
            hideDialogs()
            // In email mode the code is confirmed from the email itself, so only a notice with an
            // OK button is shown.
            if (emailMode) {
                alertDialog = AlertDialog.Builder(activity)
                        .setMessage(R.string.please_check_email)
                        .setPositiveButton(R.string.confirm) { dialog, which ->
                            dialog.dismiss()
                        }
                        .show();
            } else {
                // Phone mode needs the user to type the received code, so a custom view with an
                // input field is inflated.
                val view = LayoutInflater.from(context).inflate(R.layout.dialog_active_code, null, false)
                val etCode = view.findViewById<View>(R.id.et_code) as EditText
                val builder = AlertDialog.Builder(activity)
                        .setTitle(if (emailMode) R.string.next_step else if (isRegister) R.string.please_active_account else R.string.please_reset_password)
                if (!emailMode) {
                    builder.setView(view)
                } else {
                    builder.setMessage(R.string.check_email)
                }
                builder.setPositiveButton(R.string.confirm) { dialog, which ->
                    if (emailMode) {
                        alertDialog?.dismiss()
                        showSuccessAndExit()
                    } else {
                        // An empty code shows a toast and sends nothing; otherwise activate gets
                        // the code with the stored, already-prefixed account.
                        val code = etCode.text.trim().toString()
                        if (code.isEmpty()) {
                            UiUtils.showToast(if (isRegister) R.string.please_active_account else R.string.please_reset_password, 0)
                            return@setPositiveButton
                        } else if (isRegister) {
                            //激活
                            Account.getInst().helper.activate(code, account)
                        } else {
                            //重置密码
                            Account.getInst().helper.resetPassword(account, code, password)
                        }
                        // The progress dialog made on submit is shown again and made
                        // non-cancelable; hideDialogs makes it cancelable when the next callback
                        // arrives.
                        progressDialog?.setCancelable(false)
                        progressDialog?.setMessage(resources.getString(if (isRegister) R.string.wait_for_active else R.string.wait_for_reset))
                        progressDialog?.show()
                    }

                }
                if (!emailMode) {
                    // Cancelling closes everything and fetches a fresh captcha for the next try;
                    // the dialog cannot be dismissed with back in this mode.
                    builder.setNegativeButton(R.string.cancel) { dialog, which ->
                        hideDialogs()
                        Account.getInst().helper.refreshCaptcha()
                    }
                            .setCancelable(false)
                }
                alertDialog = builder.create()
                alertDialog!!.show()
            }

        }
    }

    /**
     * Cancelable is set back to true before dismissing, so a later show does not inherit the
     * locked state; missing dialogs are skipped.
     */
    private fun hideDialogs() {
        progressDialog?.setCancelable(true)
        progressDialog?.dismiss()
        alertDialog?.setCancelable(true)
        alertDialog?.dismiss()
    }

    /**
     * Turns an error code into a toast. Codes -1002 and 21001 both show captcha_incorrect and
     * fetch a new captcha, and 31004 and 31005 show already_registered. Listed common codes get
     * the library message plus the code, such as "<message>, <error_code text><code>". Any other
     * code leaves errorMsg null.
     */
    private fun handleError(code: Int, message: String) {

        Log.e(tag, code.toString() + ":" + message)
        var errorMsg: String? = null
        when (code) {
        //验证码错误
            -1002 -> {
                errorMsg = getString(R.string.captcha_incorrect)
                Account.getInst().helper.refreshCaptcha()
            }

            21001 -> {
                errorMsg = resources.getString(R.string.captcha_incorrect)
                Account.getInst().helper.refreshCaptcha()
            }
            31004, 31005 -> errorMsg = getString(R.string.already_registered)
        }
        if (errorMsg == null) {
            if (code == UpErrorCodes.CommonErrorCodes.PHONE_FORMAT_ERROR
                    || code == UpErrorCodes.CommonErrorCodes.EMAIL_SYSTEM_ERROR
                    || code == UpErrorCodes.CommonErrorCodes.PASSWORD_FORMAT_ERROR
                    || code == UpErrorCodes.CommonErrorCodes.PASSWORD_INCORRECT
                    || code == UpErrorCodes.CommonErrorCodes.EMAIL_REGISTERED
                    || code == UpErrorCodes.CommonErrorCodes.PHONE_REGISTERED
                    || code == UpErrorCodes.CommonErrorCodes.APP_NOT_REGISTERED
                    || code == UpErrorCodes.CommonErrorCodes.EMAIL_FORMAT_ERROR) {
                errorMsg = UpErrorCodes.getMessage(code) + ", " + getString(R.string.error_code) + code
            }
        }
        // Dialogs are closed for every error, even when no message was matched.
        hideDialogs()
        UiUtils.showToast(errorMsg, 0)
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): LinearLayout {
        return inflater.inflate(R.layout.frag_sim_register_new, container, false) as LinearLayout
    }

    override fun onContentViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onContentViewCreated(view, savedInstanceState)
        requireView().findViewById<TintImageView>(R.id.ivBack).setOnClickListener { goBack() }
        // Passing true lets the tabs follow the adapter assigned on the next line.
        requireView().findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(requireView().findViewById(R.id.pager), true)
        requireView().findViewById<ViewPager>(R.id.pager).adapter = RegisterPagerAdapter()
        requireView().findViewById<ViewPager>(R.id.pager).addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                emailMode = position === 1
            }
        })
        // Listeners are added before refreshCaptcha so the captcha callback it triggers reaches
        // registerListener.
        Account.getInst().helper.captchaListeners.add(registerListener)
        Account.getInst().helper.accountListeners.add(accountListener)
        Account.getInst().helper.refreshCaptcha()
        // With no arguments, or no such key, the flow stays in register mode.
        isRegister = (arguments?.getBoolean("isRegister", true))
                ?: isRegister
        requireView().findViewById<TextView>(R.id.tvTitle).setText(if (isRegister) R.string.register else R.string.reset)
    }

    /**
     * Removes the listeners added in onContentViewCreated so the helper stops calling into this
     * fragment.
     */
    override fun onRelease() {
        super.onRelease()
        Account.getInst().helper.captchaListeners.remove(registerListener)
        Account.getInst().helper.accountListeners.remove(accountListener)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun createContentView(): ViewGroup {
        // The title bar is tagged with true and then handed back to the base class as its content
        // view.
        requireView().findViewById<RelativeLayout>(R.id.rlTitle).tag = true;
        return requireView().findViewById(R.id.rlTitle)
    }

    private fun showSuccessAndExit() {
        // Shows a success toast for the current mode, then opens SimLoginFragment.
        UiUtils.showToast(if (isRegister) R.string.active_success else R.string.reset_success, 0)
        startFragment(SimLoginFragment::class.java, null, false, true)
    }

    /**
     * Serves two pages built from the same page_register layout; position 0 is set up as phone and
     * position 1 as email.
     */
    inner class RegisterPagerAdapter : PagerAdapter() {
        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }

        override fun getCount(): Int {
            return 2
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            return view == obj
        }

        override fun getPageTitle(position: Int): CharSequence {
            return getPageTitleText(position)
        }

        fun getPageTitleText(position: Int): String {
            return getString(if (position === 0) R.string.phone_register else R.string.email_register)
        }

        /**
         * Pages are inflated once into the fragment fields, then reconfigured and re-added each
         * time the pager asks for them.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val isPhone = position === 0
            if (isPhone && phonePage == null) {
                phonePage = layoutInflater.inflate(R.layout.page_register, container, false)
            } else if (emailPage == null) {
                emailPage = layoutInflater.inflate(R.layout.page_register, container, false)
            }
            val view = (if (isPhone) phonePage else emailPage)!!
            //手机注册页才显示国家区号
            view.findViewById<LinearLayout>(R.id.llCode).visibility = if (isPhone) View.VISIBLE else View.GONE
            view.findViewById<View>(R.id.line).visibility = if (isPhone) View.VISIBLE else View.GONE
            view.findViewById<TextView>(R.id.tvEmail).text = getString(if (isPhone) R.string.phone else R.string.email)
            view.findViewById<LinearLayout>(R.id.llCode).setOnClickListener { v ->
                run {
                    CountryPicker.newInstance(null, object : CountryPickerListener {
                        override fun onCountrySelected(country: Country) {
                            // The chosen code updates the field used on submit, the label and the
                            // "prefix" pref under "acc".
                            countryCode = "+" + country.phoneCode
                            view.findViewById<TextView>(R.id.tvCode).text = countryCode
                            UiUtils.putPref("acc", "prefix", countryCode)
                        }

                    }).show(childFragmentManager, "country");
                }
            }
            // The agreement text comes from an HTML string resource, and tapping it opens that
            // page in ShopBrowserFragment.
            view.findViewById<TextView>(R.id.tvAgreement).text = Html.fromHtml(getString(R.string.oe_registration_agreement))

            view.findViewById<TextView>(R.id.tvAgreement).setOnClickListener { v ->
                run {
                    val b = Bundle()
                    b.putString("url", "https://www.company.example/user-policy/")
                    startFragment(ShopBrowserFragment::class.java, b)
                }
            }
            // Tapping the image asks for a new captcha, which arrives later through onCaptcha.
            view.findViewById<ImageView>(R.id.ivCaptcha).setOnClickListener { v ->
                Account.getInst().helper.refreshCaptcha()
            }
            view.findViewById<TextView>(R.id.tvRegister).setText(if (isRegister) R.string.register else R.string.reset)
            view.findViewById<TextView>(R.id.tvRegister).setOnClickListener { v ->
                run {
                    // Checks run in order (account, password, repeat match, captcha, format), and
                    // only the first failure shows a toast. For example, an empty password and an
                    // empty captcha show only the password toast.
                    var registerParamsIsOk = true
                    account = view.findViewById<EditText>(R.id.etNumber).text.trim().toString()
                    password = view.findViewById<EditText>(R.id.etPassword).text.trim().toString()
                    val passwordRepeat = view.findViewById<EditText>(R.id.etRepeat).text.trim().toString()
                    val captcha = view.findViewById<EditText>(R.id.etCaptcha).text.trim().toString()
                    val isPhone = isPhone;
                    if (account.isEmpty()) {
                        registerParamsIsOk = false
                        UiUtils.showToast(R.string.please_input_account, 0)
                    } else if (password.isEmpty()) {
                        registerParamsIsOk = false
                        UiUtils.showToast(R.string.please_input_password, 0)
                    } else if (password != passwordRepeat) {
                        registerParamsIsOk = false
                        UiUtils.showToast(R.string.please_confirm_password, 0)
                    } else if (captcha.isEmpty()) {
                        registerParamsIsOk = false
                        UiUtils.showToast(R.string.please_input_captcha, 0)
                    } else if (!AccountUtils.isEmail(account) && !AccountUtils.isPhoneNumber(account)) {
                        UiUtils.showToast(if (!isPhone) R.string.email_format_error else R.string.phone_format_error)
                        registerParamsIsOk = false
                    }
                    if (registerParamsIsOk) {

                        // Made once and reused; showActivationDialog shows it again while
                        // activation or reset runs.
                        if (progressDialog == null) progressDialog = ProgressDialog(activity)
                        progressDialog!!.setMessage(if (isRegister) resources.getString(R.string.wait_for_register) else resources.getString(R.string.wait_for_reset))
                        progressDialog!!.show()
                        progressDialog!!.setCancelable(false)

                        // The branch follows this page's position, not emailMode. Email register
                        // sends the address as the email argument, and reset calls requestCode.
                        if (!isPhone) {
                            if (isRegister) {
                                //邮箱
                                Account.getInst().helper.register(captcha, password, account, null)
                            } else {
                                //重置密码,邮箱验证
                                Account.getInst().helper.requestCode(account, captcha)
                            }
                        } else {
                            // The prefix is written into the account field so the later activate
                            // or resetPassword call uses it too. Each submit reads the input
                            // again, so the prefix is not added twice.
                            account = countryCode + "-" + account
                            if (isRegister)
                                Account.getInst().helper.register(captcha, password, null, account)
                            else
                                Account.getInst().helper.requestCode(account, captcha)
                        }
                    }
                }

            }

            // The register button is enabled only while the agreement checkbox is checked.
            view.findViewById<CheckBox>(R.id.checkbox).setOnCheckedChangeListener { buttonView, isChecked ->
                view.findViewById<TextView>(R.id.tvRegister).isEnabled = isChecked
            }
            container.addView(view)
            return view
        }
    }
}
