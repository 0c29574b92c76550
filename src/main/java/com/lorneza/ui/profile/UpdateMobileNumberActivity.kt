/*
 * Runs the screen where a signed-in user replaces their mobile number through a one-time-password
 * round trip. The main button first sends an OTP for the typed number; once that succeeds, the
 * screen reveals the code field and the same button verifies the code instead. A successful verify
 * chains straight into the number-change call, which writes the new number into the saved profile
 * and closes the screen. The `sendOtpResponse` field carries the verification id from the send
 * step to the verify step. A 30-second timer gates the resend link between sends.
 */
package com.lorneza.ui.profile

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.support.v7.widget.AppCompatButton
import android.support.v7.widget.AppCompatEditText
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.RelativeLayout
import com.lorneza.R
import com.lorneza.retrofit.RemoteCallback
import com.lorneza.retrofit.WebAPIManager
import com.lorneza.retrofit.request.ChangeMobileNumberRequest
import com.lorneza.retrofit.request.SendOtpRequest
import com.lorneza.retrofit.request.VerifyOtpRequest
import com.lorneza.retrofit.response.ProfileResponse
import com.lorneza.retrofit.response.SendOtpResponse
import com.lorneza.util2.PreferenceHelper
import com.lorneza.ui.BaseActivity
import com.lorneza.util.DialogUtils

/**
 * Handles both clickable views itself; `onClick` routes them by view id.
 */
class UpdateMobileNumberActivity : BaseActivity(), View.OnClickListener {

    /**
     * Latest send result. Each successful send or resend replaces it, so verify always uses the id
     * from the most recent OTP.
     */
    private var sendOtpResponse: SendOtpResponse? = null
    /**
     * Set by `startResendCountdown` and cancelled in `onDestroy`, so no tick touches the views
     * after the activity is gone.
     */
    private var countDownTimer: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_mobile_number)
        setupToolbar()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The timer only exists once an OTP has been sent
        countDownTimer?.cancel()
    }

    /**
     * Besides the action bar, this attaches this activity as click listener for the send/update
     * button and the resend link; without it `onClick` never fires.
     */
    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setDisplayShowHomeEnabled(true)
            actionBar.setTitle(getString(R.string.update_mobile_number))
        }
        findViewById<AppCompatButton>(R.id.btnSendOtp).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.tvResendOtp).setOnClickListener(this)
    }

    fun setSendOtpResponse(sendOtpResponse: SendOtpResponse?) {
        this.sendOtpResponse = sendOtpResponse
    }

    override fun onClick(v: View?) {

        // `btnSendOtp` has two roles. The OTP field is visible only after a successful send, so
        // the first tap sends and later taps verify. The resend link always sends again.
        when (v?.id) {
            R.id.btnSendOtp -> {
                val otpInput = findViewById<AppCompatEditText>(R.id.etOtp)
                if (otpInput.visibility == View.VISIBLE)
                    verifyOtp()
                else
                    sendOtp()
            }
            R.id.tvResendOtp -> sendOtp()
        }
    }

    /**
     * Sends an OTP for the trimmed number in `etMobileNumber`. A non-null `text` is assumed, and
     * the call throws otherwise.
     */
    private fun sendOtp() {
        val sendOtpRequest = SendOtpRequest()
                .withMobileNumber(findViewById<AppCompatEditText>(R.id.etMobileNumber).text!!.trim().toString())
                .withType("2")
        // Every callback branch below hides this progress dialog, so the dialog does not stay up
        // whichever way the request ends.
        DialogUtils.showProgress(this)
        WebAPIManager.newInstance()
                .sendOtp(sendOtpRequest, object : RemoteCallback<SendOtpResponse>() {
                    override fun onSuccess(response: SendOtpResponse?) {
                        DialogUtils.showMessage(this@UpdateMobileNumberActivity, getString(R.string.otp_success_message))
                        DialogUtils.hideProgress(this@UpdateMobileNumberActivity)
                        setSendOtpResponse(response)

                        // Switches the screen into verify mode. The OTP field and resend row
                        // appear, and the button label changes, which is what flips the branch in
                        // `onClick`.
                        findViewById<AppCompatEditText>(R.id.etOtp).visibility = View.VISIBLE
                        findViewById<View>(R.id.viewDivider).visibility = View.VISIBLE
                        findViewById<RelativeLayout>(R.id.rlResendOtp).visibility = View.VISIBLE
                        // Locking the number field keeps the number that got the OTP identical to
                        // the one `changeMobileNumber` later reads from the same field.
                        findViewById<AppCompatEditText>(R.id.etMobileNumber).isEnabled = false
                        findViewById<AppCompatButton>(R.id.btnSendOtp).text = getString(R.string.update_cap)
                        startResendCountdown()
                    }

                    override fun onFailed(throwable: Throwable) {
                        DialogUtils.hideProgress(this@UpdateMobileNumberActivity)
                        DialogUtils.showMessage(this@UpdateMobileNumberActivity, throwable.message!!)
                    }

                    override fun onEmptyResponse() {
                        DialogUtils.hideProgress(this@UpdateMobileNumberActivity)
                        DialogUtils.showMessage(this@UpdateMobileNumberActivity, R.string.no_data_available)
                    }

                    override fun onInternetFailed() {
                        DialogUtils.hideProgress(this@UpdateMobileNumberActivity)
                        DialogUtils.showNoInternet(this@UpdateMobileNumberActivity)
                    }

                    override fun onUnauthorized(throwable: Throwable) {
                        DialogUtils.hideProgress(this@UpdateMobileNumberActivity)
                        DialogUtils.showMessage(this@UpdateMobileNumberActivity, throwable.message!!)
                        // An unauthorized result shows the server message and then hands off to
                        // `logoutToLogin`; the other two requests end the same way.
                        logoutToLogin()
                    }
                })
    }

    /**
     * Reachable only once a send has succeeded. If that response or its `verificationId` is null,
     * the `!!` throws before any request is made.
     */
    private fun verifyOtp() {
        val verifyOtpRequest = VerifyOtpRequest()
                .withCode(findViewById<AppCompatEditText>(R.id.etOtp).text!!.trim().toString())
                .withVerificationId(sendOtpResponse?.verificationId!!).withType("2")
        DialogUtils.showProgress(this)
        WebAPIManager.newInstance()
                .verifyOtp(verifyOtpRequest, object : RemoteCallback<ProfileResponse>() {
                    // The progress dialog is left showing here on purpose. `changeMobileNumber`
                    // shows none of its own, and its callbacks hide this one.
                    override fun onSuccess(profileResponse: ProfileResponse?) {
                        changeMobileNumber()
                    }

                    override fun onFailed(throwable: Throwable) {
                        DialogUtils.hideProgress(this@UpdateMobileNumberActivity)
                        DialogUtils.showMessage(this@UpdateMobileNumberActivity, throwable.message!!)
                    }

                    override fun onEmptyResponse() {
                        DialogUtils.hideProgress(this@UpdateMobileNumberActivity)
                        DialogUtils.showMessage(this@UpdateMobileNumberActivity, R.string.no_data_available)
                    }

                    override fun onInternetFailed() {
                        DialogUtils.hideProgress(this@UpdateMobileNumberActivity)
                        DialogUtils.showNoInternet(this@UpdateMobileNumberActivity)
                    }

                    override fun onUnauthorized(throwable: Throwable) {
                        DialogUtils.hideProgress(this@UpdateMobileNumberActivity)
                        DialogUtils.showMessage(this@UpdateMobileNumberActivity, throwable.message!!)
                        logoutToLogin()
                    }
                })

    }

    /**
     * Builds the change request from the trimmed number and the saved profile's `username`. A null
     * saved profile makes that argument the string "null" through Kotlin's nullable `toString`.
     */
    private fun changeMobileNumber() {
        val mobileNumber = findViewById<AppCompatEditText>(R.id.etMobileNumber).text.toString().trim()
        val profile = PreferenceHelper.getInstance().profile
        val changeMobileNumberRequest = ChangeMobileNumberRequest(mobileNumber, profile?.username.toString())

        WebAPIManager.newInstance()
                .changeMobileNumber(changeMobileNumberRequest, object : RemoteCallback<com.google.gson.JsonObject>() {
                    override fun onSuccess(response: com.google.gson.JsonObject?) {
                        DialogUtils.hideProgress(this@UpdateMobileNumberActivity)
                        // On success, the new number is written into the stored profile's
                        // `username` field and persisted. The `!!` throws if no profile is saved
                        // at this point.
                        val savedProfile = PreferenceHelper.getInstance().profile
                        savedProfile?.username = findViewById<AppCompatEditText>(R.id.etMobileNumber).text.toString().trim()
                        PreferenceHelper.getInstance().saveProfile(savedProfile!!)
                        DialogUtils.showMessage(this@UpdateMobileNumberActivity, getString(R.string.mobile_update_message))
                        finish()
                    }

                    override fun onFailed(throwable: Throwable) {
                        DialogUtils.hideProgress(this@UpdateMobileNumberActivity)
                        DialogUtils.showMessage(this@UpdateMobileNumberActivity, throwable.message!!)
                    }

                    override fun onEmptyResponse() {
                        DialogUtils.hideProgress(this@UpdateMobileNumberActivity)
                        DialogUtils.showMessage(this@UpdateMobileNumberActivity, R.string.no_data_available)
                    }

                    override fun onInternetFailed() {
                        DialogUtils.hideProgress(this@UpdateMobileNumberActivity)
                        DialogUtils.showNoInternet(this@UpdateMobileNumberActivity)
                    }

                    override fun onUnauthorized(throwable: Throwable) {
                        DialogUtils.hideProgress(this@UpdateMobileNumberActivity)
                        DialogUtils.showMessage(this@UpdateMobileNumberActivity, throwable.message!!)
                        logoutToLogin()
                    }
                })
    }

    /**
     * Disables the resend link for 30 seconds and shows the remaining seconds on it each second.
     * `onFinish` restores the label and re-enables the link.
     */
    private fun startResendCountdown() {
        val resendLabel = findViewById<AppCompatTextView>(R.id.tvResendOtp)
        resendLabel.isEnabled = false
        countDownTimer = object : CountDownTimer(30000, 1000) {

            // Integer division of the remaining milliseconds. For example, 29400 shows "00 : 29"
            // and 9400 shows "00 : 9", since there is no zero padding.
            override fun onTick(countdown: Long) {
                findViewById<AppCompatTextView>(R.id.tvResendOtp).text = "00 : " + (countdown / 1000).toString()
            }

            override fun onFinish() {
                findViewById<AppCompatTextView>(R.id.tvResendOtp).text = getString(R.string.resend_otp)
                findViewById<AppCompatTextView>(R.id.tvResendOtp).isEnabled = true
            }
        }.start()
    }

    companion object {

        /**
         * Launches the screen with a plain intent and no extras; everything it needs comes from
         * user input and the saved profile.
         */
        fun start(context: Context) {
            val intent = Intent(context, UpdateMobileNumberActivity::class.java)
            context.startActivity(intent)
        }
    }
}
