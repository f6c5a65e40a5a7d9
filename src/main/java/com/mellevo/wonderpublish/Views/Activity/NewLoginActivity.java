/*
 * Runs the whole login flow in one activity: the login, OTP and sign-up fragments report back
 * through listener callbacks instead of starting screens themselves. Fragments call
 * setCurrentScreen to raise screen flags, and fragmentBackNavigation reads those flags to decide
 * whether to pop fragments, reset fields inside the login fragment, block going back, or leave the
 * activity. Credentials reach startLogin through two fields. A successful login stores the token,
 * and requestUserDetails then fetches the profile, saves it to preferences and opens the splash or
 * landing screen. Intent extras read in onCreate choose the first fragment, a forced-logout
 * message and where to go after login.
 */
package com.mellevo.wonderpublish.Views.Activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.wslibrary.api.EndpointRegistry;
import com.android.wslibrary.assignments.UserService;
import com.android.wslibrary.listeners.ResultListener;
import com.android.wslibrary.prefs.PublishSharedPrefs;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.wang.avi.AVLoadingIndicatorView;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Views.Fragment.LoginFragment;
import com.mellevo.wonderpublish.Views.Fragment.OTPFragment;
import com.mellevo.wonderpublish.Views.Fragment.SignUpFragment;
import com.mellevo.wonderpublish.Views.PrefManager;
import com.mellevo.wonderpublish.WonderPublishApplication;
import com.mellevo.wonderpublish.services.WSFirebaseMessagingService;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the single callback target for all three login-flow fragments, so shared state such as
 * the screen flags and the loader lives here rather than in the fragments.
 */
public class NewLoginActivity extends BaseActivity
        implements LoginFragment.OnFragmentInteractionListener,
        OTPFragment.OnFragmentInteractionListener,
        SignUpFragment.OnFragmentInteractionListener {

  /**
   * Screen codes that fragments pass to setCurrentScreen; each code raises exactly one of the
   * matching boolean flags below.
   */
  public static final int SCREEN_SIGN_UP = 4;
  public static final int SCREEN_NEW_PASS = 3;
  public static final int SCREEN_OTP = 2;
  public static final int SCREEN_PASSWORD = 1;
  public static final int SCREEN_PHONE = 0;
  private Bundle bundle;
  private String TAG = "NewLoginActivity";
  private LoginFragment loginFragment;
  public AVLoadingIndicatorView loginLoader;
  private boolean phoneScreen = false;
  /**
   * Several flags can be true at once, for example password and then OTP during a reset. Back
   * navigation tests them in a fixed order: sign-up, new password, OTP, then password.
   */
  private boolean passwordScreen = false;
  private boolean otpScreen = false;
  private boolean newPassScreen = false;
  private boolean signUpScreen = false;
  /**
   * Filled from intent extras in onCreate before init reads them; each defaults to false when the
   * activity starts without extras.
   */
  private Boolean forceNewPassScreen = false;
  private Boolean isForceLogout = false;
  private Boolean isFromDeepLink = false;
  private String deepLinkString;
  private Boolean isFBDeepLink = false;
  /**
   * Set just before startLogin and read again inside its asynchronous callbacks, so these hold the
   * credentials of the most recent attempt.
   */
  private String mLoginUserIdText;
  private String mLoginPassText;

  /**
   * Assigned in loadFragment. init always loads a fragment, so this is set before any back
   * navigation can use it.
   */
  private FragmentManager fragmentManager;
  private androidx.appcompat.widget.Toolbar mLoginToolbar;

  private PublishSharedPrefs sharedPrefs = null;

  @Override
  public void onFragmentInteraction(Uri uri) {}

  @Override
  protected int getLayoutResource() {
    return R.layout.activity_new_login;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Extras are read only when some are present; otherwise every flag keeps its false default and
    // deepLinkString stays null.
    if (getIntent().getExtras() != null) {
      isForceLogout = getIntent().getBooleanExtra("isForceLogout", false);
      isFromDeepLink = getIntent().getBooleanExtra("deepLinkResource", false);
      deepLinkString = getIntent().getStringExtra("deepLink");
      isFBDeepLink = getIntent().getBooleanExtra("deepLink", false);
      bundle = getIntent().getExtras();
      if (bundle != null && !bundle.isEmpty()) {
        // showNewPassScreen is applied only when the key exists, so an absent key cannot override
        // the false default.
        if (bundle.containsKey("showNewPassScreen")) {
          forceNewPassScreen = getIntent().getBooleanExtra("showNewPassScreen", false);
        }
      }
    }

    // init has to run before the action bar setup below, because it is what looks up
    // mLoginToolbar.
    init();
    // The toolbar is installed only when no action bar exists yet. Its navigation click goes
    // through the same back logic as the system back button.
    if (getSupportActionBar() == null) {
      setSupportActionBar(mLoginToolbar);
      if (getSupportActionBar() != null) {
        getSupportActionBar().setTitle(getString(R.string.application_name));
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(com.razorpay.R.drawable.abc_ic_ab_back_material);
        mLoginToolbar.setNavigationOnClickListener(view -> fragmentBackNavigation());
      }
    }
  }

  private void init() {
    mLoginToolbar = findViewById(R.id.loginActionBar);
    loginLoader = findViewById(R.id.loginLoader);

    // An indefinite snackbar stays visible until the user taps OK.
    if (isForceLogout) {
      customSnackBar.showWithAction(
          "You are logged out because you have logged in from another device.",
          "OK",
          Snackbar.LENGTH_INDEFINITE,
          () -> customSnackBar.dismiss());
    }

    // A forced password change opens the OTP fragment directly as the first screen, in
    // password-change mode, instead of the login fragment.
    if (forceNewPassScreen) {
      OTPFragment otpFragment = new OTPFragment();
      otpFragment.showForcePasswordChange(true);
      loadFragment(otpFragment);
    } else {
      loginFragment = new LoginFragment();
      loadFragment(loginFragment);
    }
  }

  /**
   * Undoes the current step using the screen flags rather than the fragment stack alone, because
   * the phone and password steps both live inside one LoginFragment and are shown or hidden by
   * toggles.
   */
  private void fragmentBackNavigation() {
    if (signUpScreen) {
      // Two pops remove the two most recent back-stack entries. LoginFragment is never placed on
      // the back stack, so it always remains as the base.
      fragmentManager.popBackStack();
      fragmentManager.popBackStack();
      if (passwordScreen) {
        if (getSupportActionBar() != null) {
          getSupportActionBar().setTitle(getString(R.string.application_name));
          getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
      } else {
        if (getSupportActionBar() != null) {
          getSupportActionBar().setTitle(getString(R.string.application_name));
          getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
        loginFragment.togglePhoneField(true);
      }
      signUpScreen = false;
      otpScreen = false;
    } else if (newPassScreen) {
      customSnackBar.showWithAction(
          "Please set the password.",
          "OK",
          Snackbar.LENGTH_INDEFINITE,
          () -> customSnackBar.dismiss());
    } else if (otpScreen) {
      otpScreen = false;
      // Returning from OTP restores whichever step led there: the forgot-password button when a
      // password was being entered, otherwise the phone field with the up arrow hidden.
      if (passwordScreen) {
        loginFragment.toggleForgotPassBtn(true);
      } else {
        loginFragment.togglePhoneField(true);
        if (getSupportActionBar() != null) {
          getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
      }
      fragmentManager.popBackStack();
    } else if (passwordScreen) {
      loginFragment.togglePhoneField(true);
      loginFragment.togglePasswordField(false);
      loginFragment.toggleForgotPassBtn(false);
      if (getSupportActionBar() != null) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
      }
      passwordScreen = false;
    } else {
      // With no flag raised, the user is on the phone step and back leaves the activity normally.
      super.onBackPressed();
    }
  }

  @Override
  public void onBackPressed() {
    fragmentBackNavigation();
  }

  /**
   * Fragments are added on top of one another rather than replaced. Every fragment except
   * LoginFragment goes on the back stack, so popping returns to the fragment underneath.
   */
  private void loadFragment(Fragment fragment) {
    fragmentManager = getSupportFragmentManager();
    FragmentTransaction mTransaction = fragmentManager.beginTransaction();
    mTransaction.add(R.id.containerLayout, fragment);

    if (!(fragment instanceof LoginFragment)) {
      mTransaction.addToBackStack(fragment.getTag());
    }
    mTransaction.commit();
  }

  /**
   * After a password change, the user details are fetched straight away without sending a new
   * login request.
   */
  @Override
  public void passwordChangeSuccess() {
    requestUserDetails();
  }

  /**
   * Sets the sign-up title and hides the up arrow before pushing the sign-up fragment; its own
   * back handling depends on setCurrentScreen(SCREEN_SIGN_UP).
   */
  @Override
  public void startSignUpProcess(String phone) {
    SignUpFragment signUpFragment = SignUpFragment.newInstance(phone);

    if (getSupportActionBar() != null) {
      getSupportActionBar().setTitle("Sign up");
      getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }
    loadFragment(signUpFragment);
  }

  /**
   * Logs in at once with the mobile number and password just chosen during sign-up.
   */
  @Override
  public void signUpCompleted(String mobile, String pass) {
    mLoginUserIdText = mobile;
    mLoginPassText = pass;
    startLogin();
  }

  /**
   * Flags are only ever set to true here; clearing them is left to fragmentBackNavigation. Unknown
   * codes fall to default and change nothing.
   */
  @Override
  public void setCurrentScreen(int Screen) {
    switch (Screen) {
      case SCREEN_PHONE:
        {
          phoneScreen = true;
          break;
        }
      case SCREEN_PASSWORD:
        {
          passwordScreen = true;
          if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
          }
          break;
        }
      case SCREEN_OTP:
        {
          // Entering OTP hides the login fragment's phone field and forgot-password button, which
          // the OTP branch of back navigation restores.
          otpScreen = true;
          loginFragment.toggleForgotPassBtn(false);
          loginFragment.togglePhoneField(false);
          if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
          }
          break;
        }
      case SCREEN_NEW_PASS:
        {
          newPassScreen = true;
          if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Set Password");
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
          }
          break;
        }
      case SCREEN_SIGN_UP:
        {
          signUpScreen = true;
          break;
        }
      default:
        break;
    }
  }

  @Override
  public void startLoginProcess(String userId, String userPass) {
    mLoginUserIdText = userId;
    mLoginPassText = userPass;
    startLogin();
  }

  /**
   * Fetches the profile after login or a password change, copies it into the application
   * preferences, and then navigates away. getString throws when name, mobile or id is missing,
   * while optString stores an empty string for a missing email or roles.
   */
  private void requestUserDetails() {
    UserService userDetailsRequest = new UserService();
    userDetailsRequest.getUserDetails(
        new ResultListener() {
          @Override
          public void onWSResultSuccess(JSONObject response, int statusCode) {
            if (response.length() > 0) {
              try {
                WonderPublishApplication.getInstance()
                    .getPreferences()
                    .setUserName(response.getString("name"));
                WonderPublishApplication.getInstance()
                    .getPreferences()
                    .setUserMobile(response.getString("mobile"));
                WonderPublishApplication.getInstance()
                    .getPreferences()
                    .setUserEmail(response.optString("email"));
                WonderPublishApplication.getInstance()
                    .getPreferences()
                    .setUserId(response.getString("id"));
                WonderPublishApplication.getInstance()
                    .getPreferences()
                    .setUserPrivileges(response.optString("roles"));
                // A JSON null is read by getString as the text "null", so the equalsIgnoreCase
                // check keeps both JSON null and a literal "null" out of the stored state and
                // district.
                if (response.has("state")
                    && response.getString("state") != null
                    && !response.getString("state").equalsIgnoreCase("null")) {
                  WonderPublishApplication.getInstance()
                      .getPreferences()
                      .setUserState(response.optString("state"));
                }
                if (response.has("district")
                    && response.getString("district") != null
                    && !response.getString("district").equalsIgnoreCase("null")) {
                  WonderPublishApplication.getInstance()
                      .getPreferences()
                      .setUserDistrict(response.optString("district"));
                }
                // The image address is assembled from the id and profilePic fields. A missing
                // profilePic throws, and the catch below then skips the following steps and
                // navigation.
                String urlImage =
                    EndpointRegistry.hostUrlA
                        + "funlearn/showProfileImage?id="
                        + response.getString("id")
                        + "&fileName="
                        + response.getString("profilePic")
                        + "&type=user&imgType=passport";
                WonderPublishApplication.getInstance().getPreferences().setUserImage(urlImage);

                // User Data updated Locally in device
                Intent intent = getIntent();
                // Reads the extra from the intent that started this activity, not from the reply,
                // and marks the user as migrated only when that flow flag was passed in.
                if (intent.getBooleanExtra("newLoginFlow", false)) {
                  WonderPublishApplication.getInstance().getPreferences().setUserMigration(true);
                }
              } catch (JSONException ex) {
                Log.e(TAG, ex.getMessage());
                loginLoader.smoothToHide();
                showTopSnackBar("Something went wrong" + "\nPlease try again later");
                return;
              }
            }
            // Navigation happens on any successful reply, including an empty one. Only a failed
            // request or an incomplete reply keeps the user on this screen.
            if (isFromDeepLink) {
              advancetoSplashScreen();
            } else {
              advancetoMainActivity();
            }
            loginLoader.smoothToHide();
          }

          @Override
          public void onWSResultFailed(String msg, int errorCode) {
            loginLoader.smoothToHide();
            customSnackBar.showError(errorCode);
          }
        });
  }

  /**
   * Shows the loader first. The failure branch hides it, and on success requestUserDetails hides
   * it once navigation or its own error has been handled.
   */
  private void startLogin() {
    loginLoader.smoothToShow();
    JSONObject userLoginObject = new JSONObject();
    // If building the body fails, the error is reported to Crashlytics and the login request is
    // still sent with whatever fields were added.
    try {
      userLoginObject.put("username", mLoginUserIdText);
      userLoginObject.put("password", mLoginPassText);
    } catch (JSONException e) {
      FirebaseCrashlytics.getInstance().setCustomKey("Login Process Started", "True");
      FirebaseCrashlytics.getInstance().log("New Login Activity");
      FirebaseCrashlytics.getInstance().recordException(e);
    }
    new UserService().login(
        userLoginObject,
        new ResultListener() {
          @Override
          public void onWSResultSuccess(JSONObject response, int responseCode) {

            if (response.length() > 0) {

              // Salt is being added to the password
              WonderPublishApplication.getInstance()
                  .getPreferences()
                  .setSecureValue(mLoginPassText, getString(R.string.salt));
              WonderPublishApplication.getInstance()
                  .getPreferences()
                  .setAccessToken(response.optString("access_token"));
              WonderPublishApplication.getInstance()
                  .getPreferences()
                  .setLoginType("" + StringUtils.isNumeric(mLoginUserIdText));
              WonderPublishApplication.getInstance()
                  .getPreferences()
                  .setLoginWith(mLoginUserIdText);
              // Topic subscription happens only when preferences do not already record it, while
              // device registration below runs on every successful login.
              if (!PublishSharedPrefs.getInstance(NewLoginActivity.this).isTopicSubscription()) {
                WSFirebaseMessagingService firebaseMessagingService =
                    new WSFirebaseMessagingService(NewLoginActivity.this);
                firebaseMessagingService.subscribeTopics();
              }

              WSFirebaseMessagingService firebaseMessagingService =
                  new WSFirebaseMessagingService(NewLoginActivity.this);
              firebaseMessagingService.registerDevice();
              // requestUserDetails takes over from here; it handles navigation and hides the
              // loader.
              requestUserDetails();

              FirebaseCrashlytics.getInstance().setCustomKey("Login Process Success", "True");
              FirebaseCrashlytics.getInstance().log("New Login Activity");
              FirebaseCrashlytics.getInstance().recordException(new Exception());
            }
          }

          @Override
          public void onWSResultFailed(String msg, int errorCode) {
            // Maps the status code to a message: 401 means wrong credentials and 500 a server
            // error; any other code, including network failures, shows the generic text.
            if (errorCode == 401) showTopSnackBar("Wrong Mobile or Password");
            else if (errorCode == 500)
              showTopSnackBar("Server Error" + "\nPlease Try Again Later");
            else showTopSnackBar("Something went wrong" + "\nPlease try again later");
            loginLoader.smoothToHide();

            FirebaseCrashlytics.getInstance().setCustomKey("Login Process Failed", "True");
            FirebaseCrashlytics.getInstance().log("New Login Activity");
            FirebaseCrashlytics.getInstance().recordException(new Exception());
          }
        });
  }

  @Override
  public void startOtpFragment(String mobileNo, boolean isNewUser) {
    // The OTP fragment goes on the back stack through loadFragment, so the OTP branch of back
    // navigation can pop it.
    OTPFragment otpFragment = OTPFragment.newInstance(mobileNo, isNewUser);

    loadFragment(otpFragment);
  }

  /**
   * Passes the stored deep link on under one of two keys chosen by isFBDeepLink. finish removes
   * the login screen, so back from the next screen does not return here.
   */
  private void advancetoSplashScreen() {
    Intent intent = new Intent(this, NewSplashScreen.class);
    if (isFBDeepLink) {
      intent.putExtra("fbDeepLink", deepLinkString);
    } else {
      intent.putExtra("notifDeepLink", deepLinkString);
    }
    startActivity(intent);
    finish();
  }

  /**
   * A first launch opens the welcome screen; otherwise the landing screen class comes from
   * flavorSettings. The login activity is finished either way.
   */
  private void advancetoMainActivity() {
    PrefManager prefManager = new PrefManager(NewLoginActivity.this);
    Intent intent =
        prefManager.isFirstTimeLaunch()
            ? new Intent(NewLoginActivity.this, NewWelcomeActivity.class)
            : new Intent(this, flavorSettings.getLandingScreenClass());
    startActivity(intent);
    finish();
  }

  /**
   * Lets fragments show messages through the activity's top snackbar instead of managing their
   * own.
   */
  @Override
  public void displayTopSnackBar(String message) {
    showTopSnackBar(message);
  }
}
