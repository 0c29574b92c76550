/*
 * Drives the login screen, which signs a user in either by a one-time code sent to a mobile number
 * or through Facebook, Google or LinkedIn. Button clicks start each flow, and external sign-in
 * screens report back through onActivityResult by request code. Each social flow ends in
 * socialLogin, which posts the provider's user id plus the stored FCM token to the backend, saves
 * the returned profile and auth token, and chooses the next screen. Network calls show a progress
 * dialog and report results through RemoteCallback handlers that hide it again. Views are fetched
 * through findCachedViewById.
 */
package com.lorneza.ui.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import kotlin.text.StringsKt;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.lorneza.R;
import com.lorneza.retrofit.RemoteCallback;
import com.lorneza.retrofit.WebAPIManager;
import com.lorneza.retrofit.request.LinkedinAccessTokenRequest;
import com.lorneza.retrofit.request.SendOtpRequest;
import com.lorneza.retrofit.request.SocialLoginRequest;
import com.lorneza.retrofit.response.Interest;
import com.lorneza.retrofit.response.LinkedinAccessTokenResponse;
import com.lorneza.retrofit.response.ProfileResponse;
import com.lorneza.retrofit.response.SendOtpResponse;
import com.lorneza.retrofit.response.linkedinResponse.FirstName;
import com.lorneza.retrofit.response.linkedinResponse.LinkedinEmailResponse;
import com.lorneza.retrofit.response.linkedinResponse.LinkedinProfileResponse;
import com.lorneza.retrofit.response.linkedinResponse.Localized;
import com.lorneza.ui.BaseActivity;
import com.lorneza.ui.LinkedinWebViewActivity;
import com.lorneza.ui.MainActivity;
import com.lorneza.ui.signupprofile.SetupProfileActivity;
import com.lorneza.util.ConfirmListener;
import com.lorneza.util.DialogUtils;
import com.lorneza.util2.PreferenceHelper;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks for the OTP button and the three provider rows. It also implements focus
 * listening, but that handler does nothing.
 */
public final class LoginActivity extends BaseActivity implements View.OnClickListener,
        View.OnFocusChangeListener {
   /**
    * Shared launcher instance whose methods build intents that open this screen, and which exposes
    * the log tag to callers.
    */
   public static final LoginActivity.LoginLauncher launcher = new LoginActivity.LoginLauncher();
   private static final String logTag = LoginActivity.class.getSimpleName();
   /**
    * Map from view id to the View found for it, created on first use by findCachedViewById.
    */
   private HashMap viewCache;
   /**
    * Set on every Facebook row click by loginWithFacebook. onActivityResult forwards results to it
    * when they match neither the Google nor the LinkedIn request code.
    */
   private CallbackManager callbackManager;
   /**
    * Kept in a field so the sign-out completion listener in loginWithGoogle can read the same
    * client back through getGoogleSignInClient.
    */
   private GoogleSignInClient googleSignInClient;
   /**
    * Request code for the LinkedIn web view screen. onActivityResult compares against it to send
    * the result to the token exchange.
    */
   private final int linkedinRequestCode;
   /**
    * The single read permission given to the Facebook LoginButton.
    */
   private final String readPermission;

   public static final String getLogTag() {
      return logTag;
   }

   /**
    * These static methods let the anonymous callbacks call the private instance methods on the
    * given activity. For example, the profile callback uses requestLinkedinEmail to continue the
    * LinkedIn chain.
    */
   public static final void requestScrollToBottom(LoginActivity activity) {
      activity.scrollToBottom();
   }

   public static final void requestLinkedinProfile(LoginActivity activity, String accessToken) {
      activity.loadLinkedinProfile(accessToken);
   }

   public static final void requestLinkedinEmail(LoginActivity activity, String accessToken, String linkedinId) {
      activity.loadLinkedinEmail(accessToken, linkedinId);
   }

   public static final void requestSendOtp(LoginActivity activity) {
      activity.sendOtp();
   }

   /**
    * Runs the scroll 100 ms later on the ScrollView's message queue rather than at once. This lets
    * the layout change caused by the keyboard opening take effect first; scrollTo then uses the
    * view's bottom as the vertical offset.
    */
   private final void scrollToBottom() {
      ((ScrollView)findCachedViewById(R.id.scrollView)).postDelayed(new Runnable() {
         public void run() {
            ((ScrollView)LoginActivity.this.findCachedViewById(R.id.scrollView)).scrollTo(0, ((ScrollView)LoginActivity.this.findCachedViewById(R.id.scrollView)).getBottom());
         }
      }, 100L);
   }

   /**
    * Logs a Base64 encoding of the SHA digest of each signing certificate of this package under
    * the tag "KeyHash:". If the package lookup or the digest algorithm fails, the exception is
    * swallowed and nothing is logged.
    */
   private final void printKeyHashes() {
      try {
         PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_SIGNATURES);
         Signature[] signatures = packageInfo.signatures;

         for(int index = 0; index < signatures.length; ++index) {
            Signature signature = signatures[index];
            // A new digest is created for each signature, so each logged hash covers exactly one
            // certificate's bytes.
            MessageDigest digest = MessageDigest.getInstance("SHA");
            digest.update(signature.toByteArray());
            Log.d("KeyHash:", Base64.encodeToString(digest.digest(), Base64.DEFAULT));
         }
      } catch (PackageManager.NameNotFoundException ignored) {
      } catch (NoSuchAlgorithmException ignored) {
      }
   }

   /**
    * Prepares the hidden Facebook LoginButton: sets its read permission and attaches the result
    * callback. Cancel and error results are only logged; success starts a Graph "me" request whose
    * id feeds socialLogin.
    */
   private final void loginWithFacebook() {
      // Replaces any earlier manager, so only the callback from the latest click receives results
      // forwarded by onActivityResult.
      this.callbackManager = CallbackManager.Factory.create();
      ((LoginButton)this.findCachedViewById(R.id.loginButton)).setReadPermissions(Arrays.asList(this.readPermission));
      ((LoginButton)this.findCachedViewById(R.id.loginButton)).registerCallback(this.callbackManager, new FacebookCallback<LoginResult>() {
         public void onCancel() {
            Log.d("FACEBOOKLOGIN", "onCancel");
         }

         public void onError(FacebookException exception) {
            Log.d("FACEBOOKLOGIN", "" + exception.getMessage());
         }

         // Runs the Graph request asynchronously. Its callback reads "id" from the returned JSON;
         // if that key is missing, the JSONException is printed and no backend login happens.
         public void onSuccess(LoginResult loginResult) {
            Log.d("FACEBOOKLOGIN", "" + loginResult);
            GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
               public final void onCompleted(JSONObject object, GraphResponse response) {
                  Log.v("LoginActivity", response.toString());

                  try {
                     Log.d("Login FB", "Profile ID : " + object.getString("id"));
                     LoginActivity activity = LoginActivity.this;
                     String profileId = object.getString("id");
                     // Only the profile id is sent on; the other requested fields are logged as
                     // part of the response but not used.
                     activity.socialLogin(profileId, "2");
                  } catch (JSONException exception) {
                     exception.printStackTrace();
                  }

               }
            });
            Bundle parameters = new Bundle();
            // Comma-separated field list passed to the Graph API as the "fields" parameter.
            parameters.putString("fields", "id,about,first_name,last_name,timezone,name,email,gender,picture");
            request.setParameters(parameters);
            request.executeAsync();
         }
      });
   }

   /**
    * Builds options for the default sign-in with the email scope added, and creates a client that
    * is kept in the field. The sign-in intent is launched only after sign-out completes, so the
    * flow continues asynchronously.
    */
   private final void loginWithGoogle() {
      GoogleSignInOptions options = (new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)).requestEmail().build();
      this.googleSignInClient = com.google.android.gms.auth.api.signin.GoogleSignIn.getClient(this, options);
      GoogleSignInClient client = this.googleSignInClient;
      if(client == null) {
         throw new NullPointerException();
      }

      // Sign out first so the account chooser is shown every time
      client.signOut().addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<Void>() {
         public final void onComplete(Task<Void> task) {
            // Read through the getter because this code runs later in a listener. The field may
            // have been replaced by then if loginWithGoogle ran again.
            GoogleSignInClient signInClient = LoginActivity.this.getGoogleSignInClient();
            if(signInClient == null) {
               throw new NullPointerException();
            }

            Intent signInIntent = signInClient.getSignInIntent();
            // Request code 1010 is the value onActivityResult checks to pass the returned intent
            // to handleSignInResult.
            LoginActivity.this.startActivityForResult(signInIntent, 1010);
         }
      });
   }

   /**
    * Extracts the signed-in account from the completed task. getResult throws ApiException when
    * sign-in failed; that case only logs the status code, and no backend login follows.
    */
   private final void handleSignInResult(Task<GoogleSignInAccount> task) {
      try {
         GoogleSignInAccount account = task.getResult(com.google.android.gms.common.api.ApiException.class);
         String tag = LoginActivity.logTag;
         StringBuilder builder = (new StringBuilder()).append("Google Sign In: ");
         if(account == null) {
            throw new NullPointerException();
         }

         Log.e(tag, builder.append(account.getEmail()).toString());
         Log.v("LoginActivity", "handleSignInResult" + account.getId());
         // String.valueOf turns a null account id into the text "null" instead of throwing, so
         // socialLogin always receives a non-null string here.
         socialLogin(String.valueOf(account.getId()), "3");
      } catch (com.google.android.gms.common.api.ApiException exception) {
         Log.e(logTag, "signInResult:failed code=" + exception.getStatusCode());
      }

   }

   /**
    * Sends the trimmed mobile number to the OTP endpoint with type "1". On success it opens the
    * verify screen with the response. Every failure path hides the progress dialog before showing
    * a message.
    */
   private final void sendOtp() {
      Editable mobileNumber = ((AppCompatEditText)this.findCachedViewById(R.id.et_mobile_number)).getText();
      if(mobileNumber == null) {
         throw new NullPointerException();
      }

      // Leading and trailing whitespace is removed, so an entry of " 9876 " is sent as "9876".
      // validateMobileNumber has already rejected an all-whitespace entry.
      SendOtpRequest request = (new SendOtpRequest()).withMobileNumber(StringsKt.trim(mobileNumber).toString()).withType("1");
      DialogUtils.showProgress(this);
      WebAPIManager.Companion.newInstance().sendOtp(request, new RemoteCallback() {
         // A success message appears only when the response is non-null. A null response then
         // throws before the verify screen starts, and the progress dialog has already been
         // hidden.
         public void handleSuccess(SendOtpResponse response) {
            DialogUtils.hideProgress(LoginActivity.this);
            if(response != null) {
               Context context = LoginActivity.this;
               String successMessage = LoginActivity.this.getString(R.string.otp_success_message);
               DialogUtils.showMessage(context, successMessage);
            }

            LoginVerifyOtpActivity.Companion verifyOtpLauncher = LoginVerifyOtpActivity.Companion;
            Context context = LoginActivity.this;
            if(response == null) {
               throw new NullPointerException();
            }

            verifyOtpLauncher.start(context, response);
         }

         public void onEmptyResponse() {
            DialogUtils.hideProgress(LoginActivity.this);
            DialogUtils.showMessage(LoginActivity.this, R.string.no_data_available);
         }

         // The throwable's message is required: if it is null, a NullPointerException is thrown in
         // place of showing a dialog.
         public void onFailed(Throwable throwable) {
            DialogUtils.hideProgress(LoginActivity.this);
            Context context = LoginActivity.this;
            String message = throwable.getMessage();
            if(message == null) {
               throw new NullPointerException();
            }

            DialogUtils.showMessage(context, message);
         }

         public void onInternetFailed() {
            DialogUtils.hideProgress(LoginActivity.this);
            DialogUtils.showNoInternet(LoginActivity.this);
         }

         public void onSuccess(Object response) {
            this.handleSuccess((SendOtpResponse)response);
         }

         // Unlike onFailed, an unauthorized result also calls logoutToLogin after showing the
         // message.
         public void onUnauthorized(Throwable throwable) {
            DialogUtils.hideProgress(LoginActivity.this);
            Context context = LoginActivity.this;
            String message = throwable.getMessage();
            if(message == null) {
               throw new NullPointerException();
            }

            DialogUtils.showMessage(context, message);
            LoginActivity.this.logoutToLogin();
         }
      });
   }

   /**
    * Second step of the LinkedIn chain: fetches the member profile with the bearer token and
    * passes its id to loadLinkedinEmail. A null response gives a null id, and loadLinkedinEmail
    * throws on that when its own call succeeds.
    */
   private final void loadLinkedinProfile(final String accessToken) {
      // The base URL comes from the system property "lorneza.linkedin.url" when set, otherwise the
      // default host. The same property also serves the email and token calls.
      WebAPIManager.Companion.newInstance().getMyLinkedinProfile("Bearer " + accessToken, System.getProperty("lorneza.linkedin.url", "https://api.linkedin.com") + "/v2/me", new RemoteCallback() {
         public void handleSuccess(LinkedinProfileResponse response) {
            String profileId;
            if(response != null) {
               profileId = response.getId();
            } else {
               profileId = null;
            }

            // The email request is started before the logging below, so the chain continues even
            // if the first-name lookup finds nothing.
            LoginActivity.requestLinkedinEmail(LoginActivity.this, accessToken, profileId);
            Log.v("LoginActivity", new StringBuilder().append("linkdinId - ").append(response != null ? response.getId() : null).toString());
            StringBuilder builder = (new StringBuilder()).append("onSuccess");
            // Each level of the localized first name may be absent; any missing level leaves
            // englishFirstName null, and "onSuccessnull" is logged.
            String englishFirstName = null;
            if(response != null) {
               FirstName firstName = response.getFirstName();
               if(firstName != null) {
                  Localized localized = firstName.getLocalized();
                  if(localized != null) {
                     englishFirstName = localized.getEnUS();
                  }
               }
            }

            Log.v("LoginActivity", builder.append(englishFirstName).toString());
         }

         public void onEmptyResponse() {
            DialogUtils.hideProgress(LoginActivity.this);
            DialogUtils.showMessage(LoginActivity.this, R.string.no_data_available);
         }

         public void onFailed(Throwable throwable) {
            DialogUtils.hideProgress(LoginActivity.this);
            Context context = LoginActivity.this;
            String message = throwable.getMessage();
            if(message == null) {
               throw new NullPointerException();
            }

            DialogUtils.showMessage(context, message);
            LoginActivity.this.logoutToLogin();
         }

         public void onInternetFailed() {
            DialogUtils.hideProgress(LoginActivity.this);
            DialogUtils.showNoInternet(LoginActivity.this);
         }

         public void onSuccess(Object response) {
            this.handleSuccess((LinkedinProfileResponse)response);
         }

         public void onUnauthorized(Throwable throwable) {
            DialogUtils.hideProgress(LoginActivity.this);
            Context context = LoginActivity.this;
            String message = throwable.getMessage();
            if(message == null) {
               throw new NullPointerException();
            }

            DialogUtils.showMessage(context, message);
            LoginActivity.this.logoutToLogin();
         }
      });
   }

   /**
    * Last LinkedIn step: on success it calls socialLogin with the profile id from the previous
    * step and login type "4". The email payload itself is not read. onFailed here does not log
    * out, unlike the profile step's handler.
    */
   private final void loadLinkedinEmail(final String accessToken, final String linkedinId) {
      WebAPIManager.Companion.newInstance().getMyLinkedinEmail("Bearer " + accessToken, System.getProperty("lorneza.linkedin.url", "https://api.linkedin.com") + "/v2/emailAddress?q=members&projection=(elements*(handle~))", new RemoteCallback() {
         public void handleSuccess(LinkedinEmailResponse response) {
            String socialId = linkedinId;
            // A null id, from a null profile response, throws here before any backend login.
            if(socialId == null) {
               throw new NullPointerException();
            }

            LoginActivity.this.socialLogin(socialId, "4");
            DialogUtils.hideProgress(LoginActivity.this);
         }

         public void onEmptyResponse() {
            DialogUtils.hideProgress(LoginActivity.this);
            DialogUtils.showMessage(LoginActivity.this, R.string.no_data_available);
         }

         public void onFailed(Throwable throwable) {
            DialogUtils.hideProgress(LoginActivity.this);
            Context context = LoginActivity.this;
            String message = throwable.getMessage();
            if(message == null) {
               throw new NullPointerException();
            }

            DialogUtils.showMessage(context, message);
         }

         public void onInternetFailed() {
            DialogUtils.hideProgress(LoginActivity.this);
            DialogUtils.showNoInternet(LoginActivity.this);
         }

         public void onSuccess(Object response) {
            this.handleSuccess((LinkedinEmailResponse)response);
         }

         public void onUnauthorized(Throwable throwable) {
            DialogUtils.hideProgress(LoginActivity.this);
            Context context = LoginActivity.this;
            String message = throwable.getMessage();
            if(message == null) {
               throw new NullPointerException();
            }

            DialogUtils.showMessage(context, message);
            LoginActivity.this.logoutToLogin();
         }
      });
   }

   /**
    * First network step after the web view returns an authorization code: shows progress, then
    * exchanges the code for an access token. On success the token goes to loadLinkedinProfile; a
    * null response passes a null token, giving the header "Bearer null".
    */
   private final void exchangeLinkedinCode(String code) {
      DialogUtils.showProgress(this);
      LinkedinAccessTokenRequest request = new LinkedinAccessTokenRequest("authorization_code", code, "https://medium.com", "YOUR_LINKEDIN_CLIENT_ID", "YOUR_LINKEDIN_CLIENT_SECRET");
      WebAPIManager.Companion.newInstance().getLinkedinAccessToken(System.getProperty("lorneza.linkedin.url", "https://www.linkedin.com") + "/oauth/v2/accessToken", request, new RemoteCallback() {
         public void handleSuccess(LinkedinAccessTokenResponse response) {
            DialogUtils.hideProgress(LoginActivity.this);
            LoginActivity activity = LoginActivity.this;
            String accessToken;
            if(response != null) {
               accessToken = response.getAccess_token();
            } else {
               accessToken = null;
            }

            LoginActivity.requestLinkedinProfile(activity, accessToken);
         }

         public void onEmptyResponse() {
            DialogUtils.hideProgress(LoginActivity.this);
            DialogUtils.showMessage(LoginActivity.this, R.string.no_data_available);
         }

         public void onFailed(Throwable throwable) {
            DialogUtils.hideProgress(LoginActivity.this);
            Context context = LoginActivity.this;
            String message = throwable.getMessage();
            if(message == null) {
               throw new NullPointerException();
            }

            DialogUtils.showMessage(context, message);
         }

         public void onInternetFailed() {
            DialogUtils.hideProgress(LoginActivity.this);
            DialogUtils.showNoInternet(LoginActivity.this);
         }

         public void onSuccess(Object response) {
            this.handleSuccess((LinkedinAccessTokenResponse)response);
         }

         public void onUnauthorized(Throwable throwable) {
            DialogUtils.hideProgress(LoginActivity.this);
            Context context = LoginActivity.this;
            String message = throwable.getMessage();
            if(message == null) {
               throw new NullPointerException();
            }

            DialogUtils.showMessage(context, message);
            LoginActivity.this.logoutToLogin();
         }
      });
   }

   /**
    * Sets the LinkedIn request code to 145 and the Facebook read permission to "email".
    */
   public LoginActivity() {
      this.linkedinRequestCode = 145;
      this.readPermission = "email";
   }

   /**
    * Inflates the layout, wires the four clickable views to this activity, and scrolls to the
    * bottom whenever the keyboard opens. If it was launched with a non-empty "message" extra, it
    * shows that message in a dialog.
    */
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.activity_login);
      // Runs on every creation, so the key hashes are logged each time the screen is rebuilt.
      this.printKeyHashes();
      ((AppCompatButton)this.findCachedViewById(R.id.btnSendOtp)).setOnClickListener(this);
      ((RelativeLayout)this.findCachedViewById(R.id.rlFacebook)).setOnClickListener(this);
      ((RelativeLayout)this.findCachedViewById(R.id.rlGoogle)).setOnClickListener(this);
      ((RelativeLayout)this.findCachedViewById(R.id.rlLinkdin)).setOnClickListener(this);
      // Keep the form visible above the keyboard when it opens
      net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent.setEventListener(this, new net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener() {
         public void onVisibilityChanged(boolean isOpen) {
            if(isOpen) {
               LoginActivity.requestScrollToBottom(LoginActivity.this);
            }

         }
      });
      // All three checks are needed: intents built by createLaunchIntent carry no "message" extra,
      // and an empty string is treated as no message.
      if(this.getIntent() != null && this.getIntent().hasExtra("message") && !TextUtils.isEmpty(this.getIntent().getStringExtra("message"))) {
         Context context = this;
         String message = this.getIntent().getStringExtra("message");
         // Only a positive button labelled "Ok" is given (the negative label is empty), and
         // cancelling does nothing.
         DialogUtils.showConfirmDialog(this, context, message, "Ok", "", new ConfirmListener() {
            public void onConfirm() {
               String packageName = LoginActivity.this.getPackageName();

               try {
                  // Opens this app's own store listing with ACTION_VIEW. Any exception, such as no
                  // app able to handle the link, is printed and logged, and the dialog action ends
                  // without further effect.
                  LoginActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
               } catch (Exception exception) {
                  exception.printStackTrace();
                  Log.v("LoginActivity", "onPositiveButtonClick" + kotlin.Unit.INSTANCE);
               }

            }

            public void onCancel() {
            }
         });
      }

   }

   /**
    * Sends a successful result to one of three handlers by request code. Results that are not
    * RESULT_OK are ignored entirely, so a cancelled sign-in leaves the screen as it was.
    */
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      if(resultCode == Activity.RESULT_OK) {
         if(requestCode == 1010) {
            Task<GoogleSignInAccount> task = com.google.android.gms.auth.api.signin.GoogleSignIn.getSignedInAccountFromIntent(data);
            this.handleSignInResult(task);
         } else if(requestCode == this.linkedinRequestCode) {
            StringBuilder builder = (new StringBuilder()).append("onActivityResult1 ");
            String loggedCode;
            if(data != null) {
               Bundle extras = data.getExtras();
               if(extras != null) {
                  loggedCode = extras.getString("CODE");
               } else {
                  loggedCode = null;
               }
            } else {
               loggedCode = null;
            }

            Log.v("LoginActivity", builder.append(loggedCode).toString());
            // The code is read a second time for the actual exchange. If data or its extras are
            // missing, a null code is passed to exchangeLinkedinCode.
            String code = null;
            if(data != null) {
               Bundle extras = data.getExtras();
               if(extras != null) {
                  code = extras.getString("CODE");
               }
            }

            exchangeLinkedinCode(code);
         } else {
            // Any other request code is assumed to belong to Facebook. The manager exists only
            // after the Facebook row was clicked; before that, this branch throws
            // NullPointerException.
            CallbackManager manager = this.callbackManager;
            if(manager == null) {
               throw new NullPointerException();
            }

            manager.onActivityResult(requestCode, resultCode, data);
         }
      }

   }

   /**
    * Routes clicks by view id. The OTP path first checks the number and makes sure an FCM token is
    * stored, because the backend requests carry it.
    */
   public void onClick(View view) {
      if(view == null) {
         throw new NullPointerException();
      }

      switch(view.getId()) {
      case R.id.btnSendOtp:
         if(this.validateMobileNumber()) {
            // With no token stored, sendOtp waits until Firebase returns one. It then stores the
            // token, which can be null if the task result is null, and sends the OTP from the
            // listener.
            if(TextUtils.isEmpty(PreferenceHelper.Companion.getInstance().getFcmToken())) {
               FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
               instanceId.getInstanceId().addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<com.google.firebase.iid.InstanceIdResult>() {
                  public final void onComplete(Task<com.google.firebase.iid.InstanceIdResult> task) {
                     if(task.isSuccessful()) {
                        com.google.firebase.iid.InstanceIdResult result = task.getResult();
                        String token;
                        if(result != null) {
                           token = result.getToken();
                        } else {
                           token = null;
                        }

                        PreferenceHelper.Companion.getInstance().setFcmToken(token);
                        Log.e(LoginActivity.launcher.getLogTag(), "FCM Token*: " + token);
                        LoginActivity.requestSendOtp(LoginActivity.this);
                     } else {
                        // When fetching the token fails, the OTP is not sent; the user has to tap
                        // the button again.
                        DialogUtils.showMessage(LoginActivity.this, "Failed to get fcm token");
                     }

                  }
               });
            } else {
               Log.e(logTag, "FCM Token: " + PreferenceHelper.Companion.getInstance().getFcmToken());
               this.sendOtp();
            }
         }
         break;
      case R.id.rlFacebook:
         ((LoginButton)this.findCachedViewById(R.id.loginButton)).performClick();
         this.loginWithFacebook();
         break;
      case R.id.rlGoogle:
         this.loginWithGoogle();
         break;
      case R.id.rlLinkdin:
         // LinkedinWebViewActivity is expected to return the authorization code in a "CODE" extra,
         // which onActivityResult reads.
         this.startActivityForResult(new Intent(this, LinkedinWebViewActivity.class), this.linkedinRequestCode);
      }

   }

   /**
    * Returns false and shows an error when the field is empty or only whitespace, for example "
    * "; otherwise it returns true. The number's format is not checked.
    */
   private final boolean validateMobileNumber() {
      Editable mobileNumber = ((AppCompatEditText)this.findCachedViewById(R.id.et_mobile_number)).getText();
      if(mobileNumber == null) {
         throw new NullPointerException();
      }

      boolean valid;
      if(StringsKt.isBlank(mobileNumber)) {
         String message = this.getString(R.string.please_enter_mobile_number);
         DialogUtils.showError(this, message);
         valid = false;
      } else {
         valid = true;
      }

      return valid;
   }

   /**
    * Looks a view up once and then serves it from the map. For example, the first call for
    * R.id.scrollView calls findViewById and stores the result, and later calls return that same
    * View.
    */
   public View findCachedViewById(int viewId) {
      if(this.viewCache == null) {
         this.viewCache = new HashMap();
      }

      View cachedView = (View)this.viewCache.get(Integer.valueOf(viewId));
      View view = cachedView;
      // A lookup that finds nothing stores null, and get returns null again next time, so missing
      // ids are looked up on every call.
      if(cachedView == null) {
         view = this.findViewById(viewId);
         this.viewCache.put(Integer.valueOf(viewId), view);
      }

      return view;
   }

   /**
    * Returns null until loginWithGoogle has run.
    */
   public final GoogleSignInClient getGoogleSignInClient() {
      return this.googleSignInClient;
   }

   // Login types: "2" Facebook, "3" Google, "4" LinkedIn
   public final void socialLogin(String socialId, String socialLoginType) {
      // Builds the backend login request from the provider id, the login type and the stored FCM
      // token, then shows progress and posts it.
      SocialLoginRequest request = new SocialLoginRequest();
      String deviceToken = PreferenceHelper.Companion.getInstance().getFcmToken();
      // The token must already be stored. The social flows never fetch one, so a login before any
      // successful token fetch throws here, before the request is sent.
      if(deviceToken == null) {
         throw new NullPointerException();
      }

      request.setDevice_token(deviceToken);
      request.setSocial_id(socialId);
      request.setLogin_type(socialLoginType);
      DialogUtils.showProgress(this);
      WebAPIManager.Companion.newInstance().socialLogin(request, new RemoteCallback() {
         // A null response only hides progress. Otherwise the profile and auth token are saved
         // before navigating, so the next screen can read them from PreferenceHelper.
         public void handleSuccess(ProfileResponse response) {
            DialogUtils.hideProgress(LoginActivity.this);
            if(response != null) {
               PreferenceHelper.Companion.getInstance().saveProfile(response);
               PreferenceHelper.Companion.getInstance().setAuthToken(response.getToken());
               List<Interest> interests = response.getInterest();
               if(interests == null) {
                  throw new NullPointerException();
               }

               // No interests means the profile is incomplete and opens profile setup; at least
               // one interest opens the main screen. A null interest list throws instead.
               if(interests.isEmpty()) {
                  SetupProfileActivity.starter.start(LoginActivity.this);
               } else {
                  LoginActivity.this.startActivity(MainActivity.companion.createIntent(LoginActivity.this));
               }
            }

         }

         public void onEmptyResponse() {
            DialogUtils.hideProgress(LoginActivity.this);
            DialogUtils.showMessage(LoginActivity.this, R.string.no_data_available);
         }

         public void onFailed(Throwable throwable) {
            DialogUtils.hideProgress(LoginActivity.this);
            Context context = LoginActivity.this;
            String message = throwable.getMessage();
            if(message == null) {
               throw new NullPointerException();
            }

            DialogUtils.showMessage(context, message);
         }

         public void onInternetFailed() {
            DialogUtils.hideProgress(LoginActivity.this);
            DialogUtils.showNoInternet(LoginActivity.this);
         }

         public void onSuccess(Object response) {
            this.handleSuccess((ProfileResponse)response);
         }

         public void onUnauthorized(Throwable throwable) {
            DialogUtils.hideProgress(LoginActivity.this);
            Context context = LoginActivity.this;
            String message = throwable.getMessage();
            if(message == null) {
               throw new NullPointerException();
            }

            DialogUtils.showMessage(context, message);
            LoginActivity.this.logoutToLogin();
         }
      });
   }

   /**
    * Empty handler; no focus behaviour is defined.
    */
   public void onFocusChange(View view, boolean hasFocus) {
   }

   /**
    * Has a private constructor, so the static launcher field is the only instance. Its intent
    * builders differ only in the extra and the flags they set.
    */
   public static final class LoginLauncher {
      private LoginLauncher() {
      }

      public final String getLogTag() {
         return LoginActivity.getLogTag();
      }

      public final Intent createLaunchIntent(Context context) {
         return new Intent(context, LoginActivity.class);
      }

      /**
       * The "message" extra is what onCreate shows in its dialog. CLEAR_TASK together with
       * NEW_TASK removes every existing activity in the task, leaving the login screen as the only
       * one.
       */
      public final Intent createMessageIntent(Context context, String message) {
         Intent intent = new Intent(context, LoginActivity.class);
         intent.putExtra("message", message);
         intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
         intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
         intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         return intent;
      }

      /**
       * Same flags as createMessageIntent but without a message, so onCreate shows no dialog.
       */
      public final Intent createClearTaskIntent(Context context) {
         Intent intent = new Intent(context, LoginActivity.class);
         intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
         intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
         intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         return intent;
      }
   }
}
