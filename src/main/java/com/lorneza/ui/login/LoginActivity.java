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

import b.e.d_2;

import com.facebook.f;
import com.facebook.i;
import com.facebook.k;
import com.facebook.login.o;
import com.facebook.login.widget.LoginButton;
import com.facebook.r;
import com.facebook.u;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.c_2;
import com.google.android.gms.e.g;
import com.google.firebase.iid.FirebaseInstanceId;
import com.lorneza.R;
import com.lorneza.ViewIds;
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

public final class LoginActivity extends BaseActivity implements View.OnClickListener,
        View.OnFocusChangeListener {
   public static final LoginActivity.LoginLauncher launcher = new LoginActivity.LoginLauncher();
   private static final String logTag = LoginActivity.class.getSimpleName();
   private HashMap viewCache26;
   private f callbackManager;
   private c_2 googleSignInClient;
   private final int linkedinRequestCode;
   private final String readPermission;

   public static final String getLogTag() {
      return logTag;
   }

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
      activity.sendOtp2();
   }

   private final void scrollToBottom() {
      ((ScrollView)findCachedViewById(ViewIds.Id.scrollView)).postDelayed((Runnable)(new Runnable() {
         public void run() {
            ((ScrollView)LoginActivity.this.findCachedViewById(ViewIds.Id.scrollView)).scrollTo(0, ((ScrollView)LoginActivity.this.findCachedViewById(ViewIds.Id.scrollView)).getBottom());
         }
      }), 100L);
   }

   private final void printKeyHashes() {
      try {
         PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 64);
         Signature[] signatures = packageInfo.signatures;

         for(int index = 0; index < signatures.length; ++index) {
            Signature signature = signatures[index];
            MessageDigest digest = MessageDigest.getInstance("SHA");
            digest.update(signature.toByteArray());
            Log.d("KeyHash:", Base64.encodeToString(digest.digest(), 0));
         }
      } catch (PackageManager.NameNotFoundException ignored) {
      } catch (NoSuchAlgorithmException ignored) {
      }
   }

   private final void loginWithFacebook() {
      this.callbackManager = f.a_2.a();
      ((LoginButton)this.findCachedViewById(ViewIds.Id.loginButton)).setReadPermissions(Arrays.asList(this.readPermission));
      ((LoginButton)this.findCachedViewById(ViewIds.Id.loginButton)).a(this.callbackManager, (i)(new i<o>() {
         public void a() {
            Log.d("FACEBOOKLOGIN", "onCancel");
         }

         public void a(k exception) {
            Log.d("FACEBOOKLOGIN", "" + exception.getMessage());
         }

         public void a(o loginResult) {
            Log.d("FACEBOOKLOGIN", "" + loginResult);
            r request = r.a(loginResult.a(), (r.c_2)(new r.c_2() {
               public final void a(JSONObject object, u response) {
                  Log.v("LoginActivity", response.toString());

                  try {
                     Log.d("Login FB", "Profile ID : " + object.getString("id"));
                     LoginActivity activity = LoginActivity.this;
                     String profileId = object.getString("id");
                     activity.socialLogin2(profileId, "2");
                  } catch (JSONException exception) {
                     exception.printStackTrace();
                  }

               }
            }));
            Bundle parameters = new Bundle();
            parameters.putString("fields", "id,about,first_name,last_name,timezone,name,email,gender,picture");
            request.a(parameters);
            request.j();
         }
      }));
   }

   private final void loginWithGoogle() {
      GoogleSignInOptions options = (new GoogleSignInOptions.a_2(GoogleSignInOptions.f)).b().d();
      this.googleSignInClient = com.google.android.gms.auth.api.signin.a_2.a((Activity)this, options);
      c_2 client = this.googleSignInClient;
      if(client == null) {
         throw new NullPointerException();
      }

      // Sign out first so the account chooser is shown every time
      client.b().a((com.google.android.gms.e.c_2)(new com.google.android.gms.e.c_2<Void>() {
         public final void a(g<Void> task) {
            c_2 signInClient = LoginActivity.this.getGoogleSignInClient();
            if(signInClient == null) {
               throw new NullPointerException();
            }

            Intent signInIntent = signInClient.a();
            LoginActivity.this.startActivityForResult(signInIntent, 1010);
         }
      }));
   }

   private final void handleSignInResult(g<GoogleSignInAccount> task) {
      try {
         GoogleSignInAccount account = task.a(com.google.android.gms.common.api.b_2.class);
         String tag = LoginActivity.logTag;
         StringBuilder builder = (new StringBuilder()).append("Google Sign In: ");
         if(account == null) {
            throw new NullPointerException();
         }

         Log.e(tag, builder.append(account.c()).toString());
         Log.v("LoginActivity", "handleSignInResult" + account.a());
         socialLogin2(String.valueOf(account.a()), "3");
      } catch (com.google.android.gms.common.api.b_2 exception) {
         Log.e(logTag, "signInResult:failed code=" + exception.a());
      }

   }

   private final void sendOtp2() {
      Editable mobileNumber = ((AppCompatEditText)this.findCachedViewById(ViewIds.Id.et_mobile_number)).getText();
      if(mobileNumber == null) {
         throw new NullPointerException();
      }

      SendOtpRequest request = (new SendOtpRequest()).withMobileNumber(d_2.b((CharSequence)mobileNumber).toString()).withType("1");
      DialogUtils.showProgress((Context)this);
      WebAPIManager.Companion.newInstance().sendOtp(request, (RemoteCallback)(new RemoteCallback() {
         public void handleSuccess(SendOtpResponse response) {
            DialogUtils.hideProgress((Context)LoginActivity.this);
            if(response != null) {
               Context context = (Context)LoginActivity.this;
               String successMessage = LoginActivity.this.getString(R.string.otp_success_message);
               DialogUtils.showMessage(context, successMessage);
            }

            LoginVerifyOtpActivity.Companion verifyOtpLauncher = LoginVerifyOtpActivity.Companion;
            Context context = (Context)LoginActivity.this;
            if(response == null) {
               throw new NullPointerException();
            }

            verifyOtpLauncher.start(context, response);
         }

         public void onEmptyResponse() {
            DialogUtils.hideProgress((Context)LoginActivity.this);
            DialogUtils.showMessageRes((Context)LoginActivity.this, R.string.no_data_available);
         }

         public void onFailed(Throwable throwable) {
            DialogUtils.hideProgress((Context)LoginActivity.this);
            Context context = (Context)LoginActivity.this;
            String message = throwable.getMessage();
            if(message == null) {
               throw new NullPointerException();
            }

            DialogUtils.showMessage(context, message);
         }

         public void onInternetFailed() {
            DialogUtils.hideProgress((Context)LoginActivity.this);
            DialogUtils.showNoInternet((Context)LoginActivity.this);
         }

         public void onSuccess(Object response) {
            this.handleSuccess((SendOtpResponse)response);
         }

         public void onUnauthorized(Throwable throwable) {
            DialogUtils.hideProgress((Context)LoginActivity.this);
            Context context = (Context)LoginActivity.this;
            String message = throwable.getMessage();
            if(message == null) {
               throw new NullPointerException();
            }

            DialogUtils.showMessage(context, message);
            LoginActivity.this.logoutToLogin();
         }
      }));
   }

   private final void loadLinkedinProfile(final String accessToken) {
      WebAPIManager.Companion.newInstance().getMyLinkedinProfile("Bearer " + accessToken, "https://api.linkedin.com/v2/me", (RemoteCallback)(new RemoteCallback() {
         public void handleSuccess(LinkedinProfileResponse response) {
            String profileId;
            if(response != null) {
               profileId = response.getId();
            } else {
               profileId = null;
            }

            LoginActivity.requestLinkedinEmail(LoginActivity.this, accessToken, profileId);
            Log.v("LoginActivity", new StringBuilder().append("linkdinId - ").append(response != null ? response.getId() : null).toString());
            StringBuilder builder = (new StringBuilder()).append("onSuccess");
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
            DialogUtils.hideProgress((Context)LoginActivity.this);
            DialogUtils.showMessageRes((Context)LoginActivity.this, R.string.no_data_available);
         }

         public void onFailed(Throwable throwable) {
            DialogUtils.hideProgress((Context)LoginActivity.this);
            Context context = (Context)LoginActivity.this;
            String message = throwable.getMessage();
            if(message == null) {
               throw new NullPointerException();
            }

            DialogUtils.showMessage(context, message);
            LoginActivity.this.logoutToLogin();
         }

         public void onInternetFailed() {
            DialogUtils.hideProgress((Context)LoginActivity.this);
            DialogUtils.showNoInternet((Context)LoginActivity.this);
         }

         public void onSuccess(Object response) {
            this.handleSuccess((LinkedinProfileResponse)response);
         }

         public void onUnauthorized(Throwable throwable) {
            DialogUtils.hideProgress((Context)LoginActivity.this);
            Context context = (Context)LoginActivity.this;
            String message = throwable.getMessage();
            if(message == null) {
               throw new NullPointerException();
            }

            DialogUtils.showMessage(context, message);
            LoginActivity.this.logoutToLogin();
         }
      }));
   }

   private final void loadLinkedinEmail(final String accessToken, final String linkedinId) {
      WebAPIManager.Companion.newInstance().getMyLinkedinEmail("Bearer " + accessToken, "https://api.linkedin.com/v2/emailAddress?q=members&projection=(elements*(handle~))", (RemoteCallback)(new RemoteCallback() {
         public void handleSuccess(LinkedinEmailResponse response) {
            String socialId = linkedinId;
            if(socialId == null) {
               throw new NullPointerException();
            }

            LoginActivity.this.socialLogin2(socialId, "4");
            DialogUtils.hideProgress((Context)LoginActivity.this);
         }

         public void onEmptyResponse() {
            DialogUtils.hideProgress((Context)LoginActivity.this);
            DialogUtils.showMessageRes((Context)LoginActivity.this, R.string.no_data_available);
         }

         public void onFailed(Throwable throwable) {
            DialogUtils.hideProgress((Context)LoginActivity.this);
            Context context = (Context)LoginActivity.this;
            String message = throwable.getMessage();
            if(message == null) {
               throw new NullPointerException();
            }

            DialogUtils.showMessage(context, message);
         }

         public void onInternetFailed() {
            DialogUtils.hideProgress((Context)LoginActivity.this);
            DialogUtils.showNoInternet((Context)LoginActivity.this);
         }

         public void onSuccess(Object response) {
            this.handleSuccess((LinkedinEmailResponse)response);
         }

         public void onUnauthorized(Throwable throwable) {
            DialogUtils.hideProgress((Context)LoginActivity.this);
            Context context = (Context)LoginActivity.this;
            String message = throwable.getMessage();
            if(message == null) {
               throw new NullPointerException();
            }

            DialogUtils.showMessage(context, message);
            LoginActivity.this.logoutToLogin();
         }
      }));
   }

   private final void exchangeLinkedinCode(String code) {
      DialogUtils.showProgress((Context)this);
      LinkedinAccessTokenRequest request = new LinkedinAccessTokenRequest("authorization_code", code, "https://medium.com", "YOUR_LINKEDIN_CLIENT_ID", "YOUR_LINKEDIN_CLIENT_SECRET");
      WebAPIManager.Companion.newInstance().getLinkedinAccessToken("https://www.linkedin.com/oauth/v2/accessToken", request, (RemoteCallback)(new RemoteCallback() {
         public void handleSuccess(LinkedinAccessTokenResponse response) {
            DialogUtils.hideProgress((Context)LoginActivity.this);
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
            DialogUtils.hideProgress((Context)LoginActivity.this);
            DialogUtils.showMessageRes((Context)LoginActivity.this, R.string.no_data_available);
         }

         public void onFailed(Throwable throwable) {
            DialogUtils.hideProgress((Context)LoginActivity.this);
            Context context = (Context)LoginActivity.this;
            String message = throwable.getMessage();
            if(message == null) {
               throw new NullPointerException();
            }

            DialogUtils.showMessage(context, message);
         }

         public void onInternetFailed() {
            DialogUtils.hideProgress((Context)LoginActivity.this);
            DialogUtils.showNoInternet((Context)LoginActivity.this);
         }

         public void onSuccess(Object response) {
            this.handleSuccess((LinkedinAccessTokenResponse)response);
         }

         public void onUnauthorized(Throwable throwable) {
            DialogUtils.hideProgress((Context)LoginActivity.this);
            Context context = (Context)LoginActivity.this;
            String message = throwable.getMessage();
            if(message == null) {
               throw new NullPointerException();
            }

            DialogUtils.showMessage(context, message);
            LoginActivity.this.logoutToLogin();
         }
      }));
   }

   public LoginActivity() {
      this.linkedinRequestCode = 145;
      this.readPermission = "email";
   }

   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.activity_login);
      this.printKeyHashes();
      ((AppCompatButton)this.findCachedViewById(ViewIds.Id.btnSendOtp)).setOnClickListener((View.OnClickListener)this);
      ((RelativeLayout)this.findCachedViewById(ViewIds.Id.rlFacebook)).setOnClickListener((View.OnClickListener)this);
      ((RelativeLayout)this.findCachedViewById(ViewIds.Id.rlGoogle)).setOnClickListener((View.OnClickListener)this);
      ((RelativeLayout)this.findCachedViewById(ViewIds.Id.rlLinkdin)).setOnClickListener((View.OnClickListener)this);
      // Keep the form visible above the keyboard when it opens
      c.a.a.a.b_2.a((Activity)this, (c.a.a.a.c_2)(new c.a.a.a.c_2() {
         public void a(boolean isOpen) {
            if(isOpen) {
               LoginActivity.requestScrollToBottom(LoginActivity.this);
            }

         }
      }));
      if(this.getIntent() != null && this.getIntent().hasExtra("message") && !TextUtils.isEmpty((CharSequence)this.getIntent().getStringExtra("message"))) {
         Context context = (Context)this;
         String message = this.getIntent().getStringExtra("message");
         DialogUtils.showConfirmDialog((BaseActivity)this, context, message, "Ok", "", (ConfirmListener)(new ConfirmListener() {
            public void onPositiveButtonClick() {
               String packageName = LoginActivity.this.getPackageName();

               try {
                  LoginActivity.this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
               } catch (Exception exception) {
                  exception.printStackTrace();
                  Log.v("LoginActivity", "onPositiveButtonClick" + b.d_2.a);
               }

            }

            public void onNegativeButtonClick() {
            }
         }));
      }

   }

   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      if(resultCode == -1) {
         if(requestCode == 1010) {
            g<GoogleSignInAccount> task = com.google.android.gms.auth.api.signin.a_2.a(data);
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
            String code = null;
            if(data != null) {
               Bundle extras = data.getExtras();
               if(extras != null) {
                  code = extras.getString("CODE");
               }
            }

            exchangeLinkedinCode(code);
         } else {
            f manager = this.callbackManager;
            if(manager == null) {
               throw new NullPointerException();
            }

            manager.a(requestCode, resultCode, data);
         }
      }

   }

   public void onClick(View view) {
      if(view == null) {
         throw new NullPointerException();
      }

      switch(view.getId()) {
      case R.id.btnSendOtp:
         if(this.validateMobileNumber()) {
            if(TextUtils.isEmpty((CharSequence)PreferenceHelper.Companion.getInstance().getFcmToken())) {
               FirebaseInstanceId instanceId = FirebaseInstanceId.a();
               instanceId.d().a((com.google.android.gms.e.c_2)(new com.google.android.gms.e.c_2<com.google.firebase.iid.a_2>() {
                  public final void a(g<com.google.firebase.iid.a_2> task) {
                     if(task.b()) {
                        com.google.firebase.iid.a_2 result = task.d();
                        String token;
                        if(result != null) {
                           token = result.a();
                        } else {
                           token = null;
                        }

                        PreferenceHelper.Companion.getInstance().setFcmToken(token);
                        Log.e(LoginActivity.launcher.getLogTag(), "FCM Token*: " + token);
                        LoginActivity.requestSendOtp(LoginActivity.this);
                     } else {
                        DialogUtils.showMessage((Context)LoginActivity.this, "Failed to get fcm token");
                     }

                  }
               }));
            } else {
               Log.e(logTag, "FCM Token: " + PreferenceHelper.Companion.getInstance().getFcmToken());
               this.sendOtp2();
            }
         }
         break;
      case R.id.rlFacebook:
         ((LoginButton)this.findCachedViewById(ViewIds.Id.loginButton)).performClick();
         this.loginWithFacebook();
         break;
      case R.id.rlGoogle:
         this.loginWithGoogle();
         break;
      case R.id.rlLinkdin:
         this.startActivityForResult(new Intent((Context)this, LinkedinWebViewActivity.class), this.linkedinRequestCode);
      }

   }

   private final boolean validateMobileNumber() {
      Editable mobileNumber = ((AppCompatEditText)this.findCachedViewById(ViewIds.Id.et_mobile_number)).getText();
      if(mobileNumber == null) {
         throw new NullPointerException();
      }

      boolean valid;
      if(d_2.a((CharSequence)mobileNumber)) {
         String message = this.getString(R.string.please_enter_mobile_number);
         DialogUtils.showValidationMessage((Context)this, message);
         valid = false;
      } else {
         valid = true;
      }

      return valid;
   }

   @Override
   public View findCachedViewById(int viewId) {
      if(this.viewCache26 == null) {
         this.viewCache26 = new HashMap();
      }

      View cachedView = (View)this.viewCache26.get(Integer.valueOf(viewId));
      View view = cachedView;
      if(cachedView == null) {
         view = this.findViewById(viewId);
         this.viewCache26.put(Integer.valueOf(viewId), view);
      }

      return view;
   }

   public final c_2 getGoogleSignInClient() {
      return this.googleSignInClient;
   }

   // Login types: "2" Facebook, "3" Google, "4" LinkedIn
   public final void socialLogin2(String socialId, String socialLoginType) {
      SocialLoginRequest request = new SocialLoginRequest();
      String deviceToken = PreferenceHelper.Companion.getInstance().getFcmToken();
      if(deviceToken == null) {
         throw new NullPointerException();
      }

      request.setDevice_token(deviceToken);
      request.setSocial_id(socialId);
      request.setLogin_type(socialLoginType);
      DialogUtils.showProgress((Context)this);
      WebAPIManager.Companion.newInstance().socialLogin(request, (RemoteCallback)(new RemoteCallback() {
         public void handleSuccess(ProfileResponse response) {
            DialogUtils.hideProgress((Context)LoginActivity.this);
            if(response != null) {
               PreferenceHelper.Companion.getInstance().saveProfile(response);
               PreferenceHelper.Companion.getInstance().setAuthToken(response.getToken());
               List<Interest> interests = response.getInterest();
               if(interests == null) {
                  throw new NullPointerException();
               }

               if(interests.isEmpty()) {
                  SetupProfileActivity.starter.start((Context)LoginActivity.this);
               } else {
                  LoginActivity.this.startActivity(MainActivity.companion.createIntent((Context)LoginActivity.this));
               }
            }

         }

         public void onEmptyResponse() {
            DialogUtils.hideProgress((Context)LoginActivity.this);
            DialogUtils.showMessageRes((Context)LoginActivity.this, R.string.no_data_available);
         }

         public void onFailed(Throwable throwable) {
            DialogUtils.hideProgress((Context)LoginActivity.this);
            Context context = (Context)LoginActivity.this;
            String message = throwable.getMessage();
            if(message == null) {
               throw new NullPointerException();
            }

            DialogUtils.showMessage(context, message);
         }

         public void onInternetFailed() {
            DialogUtils.hideProgress((Context)LoginActivity.this);
            DialogUtils.showNoInternet((Context)LoginActivity.this);
         }

         public void onSuccess(Object response) {
            this.handleSuccess((ProfileResponse)response);
         }

         public void onUnauthorized(Throwable throwable) {
            DialogUtils.hideProgress((Context)LoginActivity.this);
            Context context = (Context)LoginActivity.this;
            String message = throwable.getMessage();
            if(message == null) {
               throw new NullPointerException();
            }

            DialogUtils.showMessage(context, message);
            LoginActivity.this.logoutToLogin();
         }
      }));
   }

   public void onFocusChange(View view, boolean hasFocus) {
   }

   public static final class LoginLauncher {
      private LoginLauncher() {
      }

      public final String getLogTag() {
         return LoginActivity.getLogTag();
      }

      public final Intent createLaunchIntent(Context context) {
         return new Intent(context, LoginActivity.class);
      }

      public final Intent createMessageIntent(Context context, String message) {
         Intent intent = new Intent(context, LoginActivity.class);
         intent.putExtra("message", message);
         intent.addFlags(32768);
         intent.addFlags(67108864);
         intent.addFlags(268435456);
         return intent;
      }

      public final Intent createClearTaskIntent(Context context) {
         Intent intent = new Intent(context, LoginActivity.class);
         intent.addFlags(32768);
         intent.addFlags(67108864);
         intent.addFlags(268435456);
         return intent;
      }
   }
}
