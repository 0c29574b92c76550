/*
 * Lets the user edit the profile cached in PreferenceHelper. onCreate wires the toolbar, click
 * handlers, bio counter and a two-column interest grid, and onResume refills every field from the
 * cached profile. Tapping update runs validateInputs, and only if it passes does submitUpdate send
 * the field values to the server. A successful reply is saved back into the cache, an
 * "UPDATE_PROFILE" notification is posted and the screen closes. Coming back from the interest
 * editor with RESULT_OK under request code 103 also refills the fields.
 */
package com.lorneza.ui.profile

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.AppCompatButton
import android.support.v7.widget.AppCompatEditText
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.Toolbar
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.lorneza.R
import com.lorneza.adapter.FilterRecyclerView
import com.lorneza.listener.ItemClickListener
import com.lorneza.retrofit.RemoteCallback
import com.lorneza.retrofit.WebAPIManager
import com.lorneza.retrofit.request.UpdateProfileRequest
import com.lorneza.retrofit.response.Interest
import com.lorneza.retrofit.response.ProfileResponse
import com.lorneza.ui.BaseActivity
import com.lorneza.ui.signupprofile.InterestAdapter
import com.lorneza.util.DialogUtils
import com.lorneza.util2.GridSpacingDecoration
import com.lorneza.util2.NotificationCenter
import com.lorneza.util2.PreferenceHelper

/**
 * Both ItemClickListener callbacks below have empty bodies, so tapping an interest tile has no
 * effect on this screen.
 */
class EditProfileActivity : BaseActivity(), View.OnClickListener, ItemClickListener<Interest> {

    /**
     * Created in initViews and used by populateFields, so initViews must run first; onCreate
     * running before onResume ensures that.
     */
    private lateinit var interestAdapter: InterestAdapter

    private fun initViews() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setDisplayShowHomeEnabled(true)
        actionBar?.title = getString(R.string.edit_profile)
        val changeMobile = findViewById<TextView>(R.id.tvChangePhoneNumber)
        changeMobile.setOnClickListener(this)

        findViewById<TextView>(R.id.tvUpdateInterest).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.btnUpdate).setOnClickListener(this)
        val profileResponse = PreferenceHelper.getInstance().profile
        // With no cached profile the safe call yields null, and null.equals("1") is false, so the
        // change-mobile row is hidden unless a profile exists and its loginType is exactly "1".
        if (profileResponse?.loginType.equals("1")) {
            findViewById<LinearLayout>(R.id.llChangeMobile).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.llChangeMobile).visibility = View.GONE
        }

        findViewById<AppCompatEditText>(R.id.etBio).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            // Recomputed on every keystroke from the field's whole length, e.g. 12 characters
            // typed shows "18".
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Remaining characters of the 30-character bio
                findViewById<TextView>(R.id.tvBioCounter).text = (30 - findViewById<AppCompatEditText>(R.id.etBio).length()).toString().trim()
            }
        })

        interestAdapter = InterestAdapter(this)
        // Two columns, with GridSpacingDecoration given the same column count and the size_8dp
        // spacing.
        findViewById<FilterRecyclerView>(R.id.rvInterest).layoutManager = GridLayoutManager(this, 2)
        findViewById<FilterRecyclerView>(R.id.rvInterest).addItemDecoration(GridSpacingDecoration(2, resources.getDimensionPixelOffset(R.dimen.size_8dp), true))
        findViewById<FilterRecyclerView>(R.id.rvInterest).adapter = interestAdapter
    }

    private fun populateFields() {
        val profileResponse = PreferenceHelper.getInstance().profile
        profileResponse?.let {
            findViewById<AppCompatEditText>(R.id.etFirstName).setText(it.firstName)
            findViewById<AppCompatEditText>(R.id.etLastName).setText(it.lastName)
            // Experts see their stored degree and field of study. For everyone else both fields
            // are cleared and hidden, so submitUpdate sends empty strings for them.
            if (PreferenceHelper.getInstance().profile?.isExpert!!) {
                findViewById<AppCompatEditText>(R.id.etDegreeOfEducation).setText(it.educationDegree)
                findViewById<AppCompatEditText>(R.id.etFieldOfStudy).setText(it.fieldOfStudy)
                findViewById<AppCompatEditText>(R.id.etDegreeOfEducation).visibility = View.VISIBLE
                findViewById<AppCompatEditText>(R.id.etFieldOfStudy).visibility = View.VISIBLE
            } else {
                findViewById<AppCompatEditText>(R.id.etDegreeOfEducation).setText("")
                findViewById<AppCompatEditText>(R.id.etFieldOfStudy).setText("")
                findViewById<AppCompatEditText>(R.id.etDegreeOfEducation).visibility = View.GONE
                findViewById<AppCompatEditText>(R.id.etFieldOfStudy).visibility = View.GONE
            }
            findViewById<AppCompatEditText>(R.id.etBio).setText(it.bio)
            findViewById<TextView>(R.id.tvPhoneNumber).text = it.username
            // Every interest in the cached list is marked selected before the adapter receives it,
            // so the grid shows each as chosen.
            for (i in it.interest.indices) {
                it.interest[i].isSelected = true
            }
            // An empty interest list leaves whatever items the adapter already had in place.
            if (it.interest.isNotEmpty()) {
                interestAdapter.setItems(it.interest)
            }
        }
    }

    /**
     * Checks first name, last name and bio in that order, then degree and field of study only for
     * experts. The first empty field's message is shown and false returned. For example, a filled
     * first name with an empty last name shows please_enter_last_name. TextUtils.isEmpty only
     * rejects zero-length text, so a field holding just spaces passes.
     */
    private fun validateInputs(): Boolean {
        // Assigned exactly once on each path that reaches the dialog; every passing path returns
        // true before it.
        val message: String

        if (TextUtils.isEmpty(findViewById<AppCompatEditText>(R.id.etFirstName).text.toString())) {
            message = getString(R.string.please_enter_first_name)
        } else if (TextUtils.isEmpty(findViewById<AppCompatEditText>(R.id.etLastName).text.toString())) {
            message = getString(R.string.please_enter_last_name)
        } else if (TextUtils.isEmpty(findViewById<AppCompatEditText>(R.id.etBio).text.toString())) {
            message = getString(R.string.please_enter_your_bio)
        } else {
            if (PreferenceHelper.getInstance().profile?.isExpert!!) {
                if (TextUtils.isEmpty(findViewById<AppCompatEditText>(R.id.etDegreeOfEducation).text.toString())) {
                    message = getString(R.string.err_degree_of_education)
                } else if (TextUtils.isEmpty(findViewById<AppCompatEditText>(R.id.etFieldOfStudy).text.toString())) {
                    message = getString(R.string.err_field_of_study)
                } else {
                    return true
                }
            } else {
                return true
            }
        }
        DialogUtils.showMessage(this, message)
        return false
    }

    private fun submitUpdate() {
        // The education fields are always sent, even when hidden, which makes them empty for
        // non-experts.
        val request = UpdateProfileRequest()
                .withFirstName(findViewById<AppCompatEditText>(R.id.etFirstName).text.toString())
                .withLastName(findViewById<AppCompatEditText>(R.id.etLastName).text.toString())
                .withBio(findViewById<AppCompatEditText>(R.id.etBio).text.toString())
                .withEducationDegree(findViewById<AppCompatEditText>(R.id.etDegreeOfEducation).text.toString())
                .withFieldOfStudy(findViewById<AppCompatEditText>(R.id.etFieldOfStudy).text.toString())

        // The progress dialog opens before the call, and each callback hides it before doing
        // anything else.
        DialogUtils.showProgress(this)
        WebAPIManager.newInstance().updateProfile(request, object : RemoteCallback<ProfileResponse>() {
            override fun onInternetFailed() {
                DialogUtils.hideProgress(this@EditProfileActivity)
                DialogUtils.showNoInternet(this@EditProfileActivity)
            }

            override fun onFailed(throwable: Throwable) {
                DialogUtils.hideProgress(this@EditProfileActivity)
                DialogUtils.showMessage(this@EditProfileActivity, throwable.message!!)
            }

            override fun onEmptyResponse() {
                DialogUtils.hideProgress(this@EditProfileActivity)
                DialogUtils.showMessage(this@EditProfileActivity, R.string.no_data_available)
            }

            // Shows the error message and then hands off to logoutToLogin.
            override fun onUnauthorized(throwable: Throwable) {
                DialogUtils.hideProgress(this@EditProfileActivity)
                DialogUtils.showMessage(this@EditProfileActivity, throwable.message!!)
                logoutToLogin()
            }

            override fun onSuccess(response: ProfileResponse?) {
                DialogUtils.hideProgress(this@EditProfileActivity)
                val profile = PreferenceHelper.getInstance().profile
                // An existing cached profile is updated from the response and re-saved. Without
                // one, the response itself is saved as the profile.
                if (profile != null) {
                    profile.update(response!!)
                    PreferenceHelper.getInstance().saveProfile(profile)
                } else {
                    PreferenceHelper.getInstance().saveProfile(response!!)
                }
                // Posted only after the save, so observers that read PreferenceHelper get the new
                // values.
                NotificationCenter.getInstance().postNotification("UPDATE_PROFILE")
                finish()
            }
        })
    }

    override fun onItemClick(view: View, pos: Int, item: Interest?) {
    }

    override fun onIndexChanged(index: Int) {
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // 103 matches the request code used when the interest editor is launched in onClick.
        if (resultCode == Activity.RESULT_OK && requestCode == 103) {
            populateFields()
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tvChangePhoneNumber -> UpdateMobileNumberActivity.start(this)
            // UpdateInterestActivity.start returns an Intent here so a result can be awaited. The
            // mobile screen above is launched directly with no result, and onResume refreshes the
            // fields when it closes.
            R.id.tvUpdateInterest -> startActivityForResult(UpdateInterestActivity.start(this), 103)
            R.id.btnUpdate -> {
                if (validateInputs()) {
                    submitUpdate()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_profile)
        initViews()
    }

    /**
     * Runs on every return to the screen and overwrites the text fields with the cached values.
     * Because onActivityResult runs before onResume, a 103 result fills the fields twice.
     */
    override fun onResume() {
        super.onResume()
        populateFields()
    }

    companion object {
        /**
         * Passes no extras, since the screen reads everything it shows from PreferenceHelper.
         */
        fun start(context: Context) = context.startActivity(Intent(context, EditProfileActivity::class.java))
    }
}
