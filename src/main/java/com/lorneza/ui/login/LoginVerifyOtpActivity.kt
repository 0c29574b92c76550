/*
 * Runs the second step of a phone login. It shows the number passed in from the previous screen,
 * lets the user type or auto-fill a one-time code, and sends that code with the stored
 * verification id to get a profile back. The SendOtpResponse from the intent is kept in a field
 * and replaced after each successful resend, so a verify always uses the id from the latest send.
 * A 30-second countdown keeps the resend link disabled and restarts after each successful resend.
 * While the screen is resumed, a local broadcast receiver copies codes that arrive on the
 * "send_otp" action into the code field.
 */
package com.lorneza.ui.login

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.CountDownTimer
import android.support.v4.content.LocalBroadcastManager
import android.util.Log
import android.view.View
import com.lorneza.R
import com.lorneza.retrofit.RemoteCallback
import com.lorneza.retrofit.WebAPIManager
import com.lorneza.retrofit.request.SendOtpRequest
import com.lorneza.retrofit.request.VerifyOtpRequest
import com.lorneza.retrofit.response.ProfileResponse
import com.lorneza.retrofit.response.SendOtpResponse
import com.lorneza.ui.BaseActivity
import com.lorneza.ui.MainActivity
import com.lorneza.util.DialogUtils
import com.lorneza.util2.Const
import com.lorneza.util2.PreferenceHelper
import kotlinx.android.synthetic.main.activity_login_verify_otp.*
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent

class LoginVerifyOtpActivity : BaseActivity(), View.OnClickListener {

    companion object {
        /**
         * Opens this screen with a send-code result put under "EXTRA_DATA", which onCreate reads
         * back as a Parcelable.
         */
        fun start(context: Context, sendOtpResponse: SendOtpResponse) {
            val intent =
                Intent(context, LoginVerifyOtpActivity::class.java)
            intent.putExtra("EXTRA_DATA", sendOtpResponse)
            context.startActivity(intent)
        }
    }

    /**
     * Holds the latest send-code result. verifyOtp reads its verificationId, and resendOtp
     * overwrites it on success.
     */
    private var sendOtpResponse: SendOtpResponse? = null
    /**
     * Assigned by startResendTimer and cancelled in onDestroy. Each restart replaces the reference
     * with a new timer.
     */
    private var countDownTimer: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_verify_otp)

        val extras = intent.extras
        // With no extras, the number field stays empty and sendOtpResponse stays null.
        if (extras != null) {
            sendOtpResponse = extras.getParcelable("EXTRA_DATA")

            et_mobile_number.setText(sendOtpResponse?.mobileNumber)
        }

        this.tvResendOtp.setOnClickListener(this)
        this.btnLorneza.setOnClickListener(this)

        // When the soft keyboard opens, scroll down so the lower fields and the button stay in
        // view.
        KeyboardVisibilityEvent.setEventListener(this) { if (it) scrollToBottom() }

        // Resend starts disabled until the first countdown finishes.
        startResendTimer()
    }

    override fun onDestroy() {
        super.onDestroy()
        (countDownTimer as CountDownTimer).cancel()
    }

    override fun onClick(view: View?) {
        // Only the two views registered in onCreate use this listener.
        when (view!!.id) {

            R.id.btnLorneza -> {
                if (validateOtp()) verifyOtp()
            }

            R.id.tvResendOtp -> {
                resendOtp() //for resend otp
            }
        }
    }

    /**
     * Disables the resend link, counts down 30 seconds in 1-second ticks, then restores the link
     * text and enables it. The tick text shows whole seconds without padding, so 9500 ms left
     * displays "00 : 9".
     */
    private fun startResendTimer() {
        this.tvResendOtp.isEnabled = false
        countDownTimer = object : CountDownTimer(30000, 1000) {
            override fun onFinish() {
                this@LoginVerifyOtpActivity.tvResendOtp.text = getString(R.string.resend_otp)
                this@LoginVerifyOtpActivity.tvResendOtp.isEnabled = true
            }

            override fun onTick(millisUntilFinished: Long) {
                this@LoginVerifyOtpActivity.tvResendOtp.text = "00 : ${millisUntilFinished / 1000}"
            }

        }
        (countDownTimer as CountDownTimer).start()
    }

    /**
     * The 100 ms delay gives the layout time to settle after the keyboard opens before the scroll
     * runs.
     */
    private fun scrollToBottom() {
        this.scrollView.postDelayed({
            this.scrollView.scrollTo(0, this.scrollView.bottom)
        }, 100)
    }

    /**
     * Only blankness is checked, and whitespace-only input counts as blank and shows an error.
     */
    private fun validateOtp(): Boolean {
        if (this.etOtp.text!!.isBlank()) {
            DialogUtils.showError(this, getString(R.string.please_enter_otp))
            return false
        }
        return true
    }

    /**
     * Requests a fresh code for the trimmed number in the field, with type "1", the same type
     * verifyOtp sends.
     */
    private fun resendOtp() {
        val sendOtpRequest = SendOtpRequest()
            .withMobileNumber(this.et_mobile_number.text!!.trim().toString())
            .withType("1")

        DialogUtils.showProgress(this)
        WebAPIManager.newInstance().sendOtp(sendOtpRequest, object : RemoteCallback<SendOtpResponse>() {

            override fun onSuccess(response: SendOtpResponse?) {
                DialogUtils.hideProgress(this@LoginVerifyOtpActivity)

                // Replacing the held response means the next verify uses the new verification id.
                this@LoginVerifyOtpActivity.sendOtpResponse = response
                DialogUtils.showMessage(
                    this@LoginVerifyOtpActivity,
                    getString(R.string.otp_success_message)
                )
                // Restarts SMS listening and registers the receiver so an incoming code fills the
                // field.
                Const.getInstance().startSmsRetriever(this@LoginVerifyOtpActivity)

                LocalBroadcastManager.getInstance(this@LoginVerifyOtpActivity)
                    .registerReceiver(otpReceiver, IntentFilter("send_otp"))

                // Only a successful resend locks the link for another 30 seconds. On the other
                // outcomes the link stays enabled.
                startResendTimer()
            }

            override fun onEmptyResponse() {
                DialogUtils.hideProgress(this@LoginVerifyOtpActivity)
                DialogUtils.showMessage(this@LoginVerifyOtpActivity, R.string.no_data_available)
            }

            override fun onFailed(throwable: Throwable) {
                DialogUtils.hideProgress(this@LoginVerifyOtpActivity)
                DialogUtils.showError(this@LoginVerifyOtpActivity, throwable.message!!)
            }

            override fun onInternetFailed() {
                DialogUtils.hideProgress(this@LoginVerifyOtpActivity)
                DialogUtils.showNoInternet(this@LoginVerifyOtpActivity)
            }

            override fun onUnauthorized(throwable: Throwable) {
                DialogUtils.hideProgress(this@LoginVerifyOtpActivity)
                DialogUtils.showError(this@LoginVerifyOtpActivity, throwable.message!!)
                logoutToLogin()
            }
        })
    }

    /**
     * Builds the request from the trimmed typed code, the verification id from the latest send and
     * the stored FCM token. The !! operators require both the id and the token to be present when
     * this runs.
     */
    private fun verifyOtp() {
        val verifyOtpRequest = VerifyOtpRequest()
            .withCode(
                this.etOtp.text!!.trim().toString()
            )
            .withVerificationId(sendOtpResponse?.verificationId!!)
            .withType("1")
            .withDeviceToken(PreferenceHelper.getInstance().fcmToken!!)

        DialogUtils.showProgress(this)
        WebAPIManager.newInstance().verifyOtp(verifyOtpRequest, object : RemoteCallback<ProfileResponse>() {

            override fun onSuccess(response: ProfileResponse?) {
                DialogUtils.hideProgress(this@LoginVerifyOtpActivity)

                // A null response skips saving and navigation, leaving only the progress dialog
                // hidden.
                response?.run {
                    PreferenceHelper.getInstance().saveProfile(this)
                    PreferenceHelper.getInstance().authToken = token
                    // Marks the device token as not yet updated for the newly signed-in session.
                    PreferenceHelper.getInstance().isFcmTokenUpdated = false

                    // An empty interest list opens the welcome screen, and any other list opens
                    // the main screen. The list must be non-null here.
                    if (interest!!.isEmpty())
                        WelcomeActivity.launcher.start(this@LoginVerifyOtpActivity)
                    else
                        startActivity(
                            MainActivity.companion.createIntent(this@LoginVerifyOtpActivity)
                        )
                }
            }

            override fun onEmptyResponse() {
                DialogUtils.hideProgress(this@LoginVerifyOtpActivity)
                DialogUtils.showMessage(this@LoginVerifyOtpActivity, R.string.no_data_available)
            }

            override fun onFailed(throwable: Throwable) {
                DialogUtils.hideProgress(this@LoginVerifyOtpActivity)
                DialogUtils.showError(this@LoginVerifyOtpActivity, throwable.message!!)
            }

            override fun onInternetFailed() {
                DialogUtils.hideProgress(this@LoginVerifyOtpActivity)
                DialogUtils.showNoInternet(this@LoginVerifyOtpActivity)
            }

            override fun onUnauthorized(throwable: Throwable) {
                DialogUtils.hideProgress(this@LoginVerifyOtpActivity)
                DialogUtils.showMessage(this@LoginVerifyOtpActivity, throwable.message!!)
                logoutToLogin()
            }
        })
    }

    /**
     * Fills the code field from the "otp" extra of each "send_otp" local broadcast.
     */
    private val otpReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val otp = intent.getStringExtra("otp")
            Log.v("LoginVerifyOtpActivity", "onReceive")
            etOtp.setText(otp)
        }
    }

    /**
     * Ties listening to the visible lifetime: every resume starts the SMS retriever and registers
     * the receiver, and onPause removes it.
     */
    override fun onResume() {
        super.onResume()
        Const.getInstance().startSmsRetriever(this)
        LocalBroadcastManager.getInstance(this).registerReceiver(otpReceiver, IntentFilter("send_otp"))
    }

    override fun onPause() {
        super.onPause()
        // Unregistering here stops broadcasts from reaching the field while the screen is paused.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(otpReceiver)
    }
}
