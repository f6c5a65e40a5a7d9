/*
 * Lets the user edit their profile: name, a state and district chosen from two linked spinners,
 * and the profile picture, with phone and email shown but disabled. init fills the form from
 * PublishSharedPrefs and wires the listeners; changing the state reloads the district spinner.
 * Save runs validateInputFields and then validateSpinnersFields, which leave the values in fields
 * that startUpdateService sends through UserService and, on success, writes back to the prefs. A
 * picked image comes back to onActivityResult, is cropped square into a private file, and is then
 * posted by UploadProfilePic as a multipart JPEG on a background thread before the avatar is
 * reloaded.
 */
package com.mellevo.wonderpublish.Views.Activity;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;

import com.android.wslibrary.assignments.UserService;
import com.android.wslibrary.api.EndpointRegistry;
import com.android.wslibrary.listeners.ResultListener;
import com.android.wslibrary.prefs.PublishSharedPrefs;
import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.soundcloud.android.crop.Crop;
import com.wang.avi.AVLoadingIndicatorView;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Utils.IndiaStatesData;
import com.mellevo.wonderpublish.Utils.PasswordValidator;
import com.mellevo.wonderpublish.Views.Adapters.BottomNavigation;
import com.mellevo.wonderpublish.Views.Utils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

public class EditUserProfileActivity extends BaseActivity {
    /**
     * Request code for the image chooser started from the avatar tap; onActivityResult matches it
     * to start cropping.
     */
    public static final int PIC_REQUEST_CODE = 111;
    private static final String TAG = "EditUserProfileActivity";
    private TextInputEditText userNameInputTxt;
    private TextInputEditText userMobileInputTxt;
    private TextInputEditText emailInputTxt;
    private PublishSharedPrefs sharedPrefs;
    private TextView changePasswordTxt;
    /**
     * Filled by validateInputFields from the text boxes and read later by startUpdateService, so
     * validation must run before the update call.
     */
    private String userNameStr, mobileStr, emailStr;
    private Toolbar profileToolbar;
    private FrameLayout saveTxtLayout;
    private TextInputLayout profileEmailLayout;
    private AVLoadingIndicatorView mainLoader;
    private CircleImageView userImageView;
    private TextInputLayout profilePhoneLayout;
    /**
     * File path read from the picked image's DATA column. It stays as it was when the provider has
     * no such column; the crop and upload work from the URI and outputFile instead.
     */
    private String picturePath;
    private FrameLayout userImageLayout;
    /**
     * Crop destination set in onActivityResult before the crop starts, so the upload task can
     * decode the cropped image from it.
     */
    private File outputFile;
    private Context mContext;
    private TextInputLayout mPhoneInputLayout;

    private AppCompatSpinner stateSpinner,districtSpinner;
    /**
     * Current spinner choices. They start as the select_state and select_district prompt strings,
     * which validateSpinnersFields rejects, and they are sent and saved as given.
     */
    private String selectedDistrict, selectedState;
    
    IndiaStatesData statesData;
    




    /**
     * init must run first because it sets mContext, which the bottom navigation is given here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
        new BottomNavigation(mContext, EditUserProfileActivity.this, findViewById(R.id.bottom_navigation_tabLayout));
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_edit_user_profile;
    }

    /**
     * Hides the soft keyboard for whichever view has focus. When none has focus, a new View is
     * made so there is still a view whose window token can be passed.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager)
                activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = new View(activity);
        }
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Builds the whole screen, restores saved profile values and registers every click and
     * selection listener; onCreate calls it once.
     */
    private void init() {
        mContext = this;
        userNameInputTxt = findViewById(R.id.userNameInputTxt);
        userMobileInputTxt = findViewById(R.id.userMobileInputTxt);
        emailInputTxt = findViewById(R.id.emailInputTxt);
        changePasswordTxt = findViewById(R.id.changePasswordTxt);
        profileToolbar = findViewById(R.id.profileToolbar);
        saveTxtLayout = findViewById(R.id.saveTxtLayout);
        profileEmailLayout = findViewById(R.id.profileEmailLayout);
        mainLoader = findViewById(R.id.mainLoader);
        userImageView = findViewById(R.id.userImageView);
        profilePhoneLayout = findViewById(R.id.profilePhoneLayout);
        RelativeLayout userImageContainerLayout = findViewById(R.id.userImageContainerLayout);
        userImageLayout = findViewById(R.id.userImageLayout);
        sharedPrefs = PublishSharedPrefs.getInstance(EditUserProfileActivity.this);

        stateSpinner = findViewById(R.id.stateSpinner);
        districtSpinner = findViewById(R.id.districtSpinner);
        statesData = new IndiaStatesData(this);

        List<String> states = new ArrayList<>();
        states.addAll(statesData.getStateNames());
        // Sorts case-insensitively before the prompt is inserted, so the prompt stays at index 0
        // whatever the state names are.
        Collections.sort(states, (a, b) -> a.compareToIgnoreCase(b));

        states.add(0, "Select State");

        // The adapter wraps the states list itself, and the listener below indexes that same list
        // by position.
        ArrayAdapter stateAdapter = new ArrayAdapter(EditUserProfileActivity.this, android.R.layout.simple_spinner_dropdown_item, states);
        stateSpinner.setAdapter(stateAdapter);

        // districtList is the adapter's backing list, so distAdapter.clear() empties it and later
        // addAll calls show up after notifyDataSetChanged.
        List<String> districtList = new ArrayList<>();
        districtList.add(0, "Select District");
        ArrayAdapter distAdapter = new ArrayAdapter(EditUserProfileActivity.this, android.R.layout.simple_spinner_dropdown_item, districtList);
        districtSpinner.setAdapter(distAdapter);
        // The district spinner stays disabled until a real state is chosen.
        districtSpinner.setEnabled(false);

        stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {
                // Acts only when the state actually changes. If the spinner reports the state that
                // init already restored, the loaded district list and the saved district are kept
                // rather than reset to the first district.
                if(!states.get(i).equalsIgnoreCase(selectedState)) {
                    selectedState = states.get(i);
                    // Choosing the prompt row resets districts to the single prompt entry and
                    // disables the spinner again.
                    if(String.valueOf(stateSpinner.getSelectedItem()).equalsIgnoreCase("Select State")) {
                        districtList.clear();
                        districtList.add(0, "Select District");
                        selectedDistrict  = "Select District";
                        distAdapter.notifyDataSetChanged();
                        districtSpinner.setEnabled(false);
                    } else {
                        districtSpinner.setEnabled(true);

                        // Clearing through the adapter empties districtList before the new state's
                        // districts are added, so districts never mix across states.
                        distAdapter.clear();
                        districtList.addAll(statesData.getDistrictsForState(selectedState));
                        distAdapter.notifyDataSetChanged();
                        // Defaults to the first district of the new state, which assumes the state
                        // has at least one district.
                        selectedDistrict  = districtList.get(0);
                        districtSpinner.setSelection(0);
                    }
                    
                    hideKeyboard(EditUserProfileActivity.this);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        districtSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {

                // Bounds check, because positions can come from a list that was just replaced.
                if(i < districtList.size()) {
                    selectedDistrict = districtList.get(i);
                }

                hideKeyboard(EditUserProfileActivity.this);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        // Phone and email are displayed but disabled, so neither can be edited here, although both
        // are still read and validated on save.
        profilePhoneLayout.setVisibility(View.VISIBLE);
        profileEmailLayout.setVisibility(View.VISIBLE);
        profilePhoneLayout.setEnabled(false);
        profileEmailLayout.setEnabled(false);

        // Sizes in pixels from calculateDPI; on a 320 dpi screen the 180 container becomes 360 px
        // and the 160 image becomes 320 px.
        userImageContainerLayout.getLayoutParams().height = calculateDPI(180);
        userImageContainerLayout.getLayoutParams().width = calculateDPI(180);

        userImageView.getLayoutParams().height = calculateDPI(160);
        userImageView.getLayoutParams().width = calculateDPI(160);

        // A time-based signature gives Glide a new cache key on each load, so the picture is
        // fetched again even though its URL does not change after an upload.
        Glide.with(EditUserProfileActivity.this)
                .load(sharedPrefs.getUserImage())
                .placeholder(R.drawable.book_cover_placeholder)
                .signature(new ObjectKey(System.currentTimeMillis()))
                .into(userImageView);



        // A toolbar is set only when no action bar exists yet. If none can be obtained, init
        // returns here, and the text fields, saved state and district, and click listeners below
        // are never set up.
        if (getSupportActionBar() == null) {
            setSupportActionBar(profileToolbar);
            if (getSupportActionBar() == null) {
                return;
            }
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_material);
        }



        userNameInputTxt.setText(sharedPrefs.getUserName());
        userMobileInputTxt.setText(sharedPrefs.getUserMobile());
        emailInputTxt.setText(sharedPrefs.getUserEmail());
        
        
        // Defaults to the prompt strings, so validateSpinnersFields blocks saving until real
        // choices are made.
        selectedState = getString(R.string.select_state);
        selectedDistrict = getString(R.string.select_district);

        // Restores the saved state only when it matches an entry in the list; an unknown or empty
        // saved value leaves the prompts in place.
        if(!sharedPrefs.getUserState().isEmpty() && states.contains(sharedPrefs.getUserState())) {
            selectedState = sharedPrefs.getUserState();

            stateSpinner.setSelection(states.indexOf(selectedState));

            if (String.valueOf(stateSpinner.getSelectedItem()).equalsIgnoreCase("Select State")) {
                districtList.clear();
                districtList.add(0, "Select District");
                selectedDistrict = "Select District";
                distAdapter.notifyDataSetChanged();
                districtSpinner.setEnabled(false);
            } else {
                // With a saved district, the state's districts are loaded and that district is
                // selected. With none, the first district is chosen, as when the user changes the
                // state.
                if (!sharedPrefs.getUserDistrict().isEmpty()) {
                    selectedDistrict = sharedPrefs.getUserDistrict();

                    distAdapter.clear();
                    districtList.addAll(statesData.getDistrictsForState(selectedState));
                    distAdapter.notifyDataSetChanged();
                    districtSpinner.setSelection(districtList.indexOf(selectedDistrict));
                } else if (statesData.getStateNames().contains(selectedState)) {
                    districtSpinner.setEnabled(true);

                    distAdapter.clear();
                    districtList.addAll(statesData.getDistrictsForState(selectedState));
                    distAdapter.notifyDataSetChanged();
                    selectedDistrict = districtList.get(0);
                    districtSpinner.setSelection(0);
                }


                // Enabled in every branch after a real state was restored.
                districtSpinner.setEnabled(true);
            }
        }
        changePasswordTxt.setOnClickListener(v -> startActivity(new Intent(EditUserProfileActivity.this, ChangePasswordActivity.class)));
        // Offers a chooser for ACTION_GET_CONTENT, with a MediaStore ACTION_PICK added as an extra
        // option; either result returns under PIC_REQUEST_CODE.
        userImageLayout.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            photoPickerIntent.setType("image/*");
            Intent chooserIntent = Intent.createChooser(intent, "Select Image");
            chooserIntent.putExtra(
                    Intent.EXTRA_INITIAL_INTENTS,
                    new Intent[]{photoPickerIntent});
            startActivityForResult(chooserIntent, PIC_REQUEST_CODE);
        });
        saveTxtLayout.setOnClickListener(v -> {
            // Short-circuit order: text fields are checked first, and the spinner check (with its
            // snackbar) runs only when they pass.
            if (validateInputFields() && validateSpinnersFields())
                startUpdateService();
        });
    }


    /**
     * Sends the values that the validators left in the fields. Only on success are they copied
     * into the prefs and the screen closed, so a failure leaves the saved profile unchanged and
     * shows an error toast for the code.
     */
    private void startUpdateService() {
        mainLoader.show();
        UserService updateService = new UserService();
        updateService.updateProfile(userNameStr, mobileStr, emailStr, selectedState, selectedDistrict,new ResultListener() {

            @Override
            public void onWSResultFailed(String message, int errorCode) {
                Utils.showErrorToast(EditUserProfileActivity.this,errorCode);
            }

            @Override
            public void onWSResultSuccess(JSONObject result, int statusCode) {
                sharedPrefs.setUserMobile(mobileStr);
                sharedPrefs.setUserEmail(emailStr);
                sharedPrefs.setUserName(userNameStr);
                sharedPrefs.setUserState(selectedState);
                sharedPrefs.setUserDistrict(selectedDistrict);
                Toast.makeText(EditUserProfileActivity.this, "Updated Successfully.", Toast.LENGTH_SHORT).show();
                hideKeyboard(EditUserProfileActivity.this);
                finish();
            }
        });
    }


    /**
     * Stops at the first failing field and sets its error. Only a login type equal to "true"
     * (ignoring case) selects email checking; any other value selects mobile checking. An empty
     * mobile or email passes, but an empty name does not.
     */
    private boolean validateInputFields() {
        emailStr = emailInputTxt.getText().toString();
        userNameStr = userNameInputTxt.getText().toString();
        mobileStr = userMobileInputTxt.getText().toString();

        if (TextUtils.isEmpty(userNameStr)) {
            userNameInputTxt.setError("Cannot be empty");
            return false;
        }

        if (!"true".equalsIgnoreCase(sharedPrefs.getLoginType()) && mobileStr!=null && !mobileStr.isEmpty()) {
            if (!PasswordValidator.isValidMobile(mobileStr)) {
                userMobileInputTxt.setError("Please enter valid mobile number");
                return false;
            }
        }

        if ("true".equalsIgnoreCase(sharedPrefs.getLoginType()) && emailStr!=null && !emailStr.isEmpty()) {
            if (!PasswordValidator.isValidEmail(emailStr)) {
                emailInputTxt.setError("Invalid email");
                return false;
            }
        }

        return true;
    }
    
    /**
     * Compares the choices against the same string resources used as defaults in init; the state
     * is checked before the district.
     */
    private boolean validateSpinnersFields() {

        if(selectedState.equalsIgnoreCase(getString(R.string.select_state))) {
            showTopSnackBar(getString(R.string.select_state_msg));
            return false;
        } else if(selectedDistrict.equalsIgnoreCase(getString(R.string.select_district))) {
            showTopSnackBar(getString(R.string.select_district_msg));
            return false;
        }
        
        return true;
    }

    /**
     * Scales a base size by density band: 120–200 keeps it, 201–280 multiplies by 1.5, 281–400 by
     * 2, 401–540 by 3, and 541 and above by 4. For example, 160 at 240 dpi gives 240, while below
     * 120 dpi the size is unchanged.
     */
    private int calculateDPI(int size) {
        int calculatedSize = size;
        int densityDpi = getResources().getDisplayMetrics().densityDpi;
        if (densityDpi >= 120 && densityDpi <= 200) {
            calculatedSize = size;
        } else if (densityDpi >= 201 && densityDpi <= 280) {
            calculatedSize = (int) (size * 1.5);
        } else if (densityDpi >= 281 && densityDpi <= 400) {
            calculatedSize = size * 2;
        } else if (densityDpi >= 401 && densityDpi <= 540) {
            calculatedSize = size * 3;
        } else if (densityDpi >= 541) {
            calculatedSize = size * 4;
        }

        return calculatedSize;
    }

    /**
     * Uploads the cropped image from outputFile. Its String argument is never read; the result is
     * true when the server accepts the image.
     */
    private class UploadProfilePic extends AsyncTask<String, Void, Boolean> {


        /**
         * Reads the whole stream line by line into one string without line breaks, logs read
         * errors, and always closes the reader.
         */
        private String readStream(InputStream is) {
            StringBuilder sb = new StringBuilder();
            BufferedReader r = null;
            try {
                r = new BufferedReader(new InputStreamReader(is));
                String line;
                while ((line = r.readLine()) != null) {
                    sb.append(line);
                }
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            } finally {
                if (r != null) {
                    try {
                        r.close();
                    } catch (IOException e) {
                        Log.e(TAG, e.getMessage());
                    }
                }
            }
            return sb.toString();
        }

        @Override
        protected void onPreExecute() {
            // Shows the loader unless startUpdateService or an earlier call already has it
            // showing.
            if (!mainLoader.isShown())
                mainLoader.show();
        }


        @Override
        protected Boolean doInBackground(String... args) {
            Boolean isAssignmentUpdated = false;
            try {
                // Multipart POST to the upload endpoint, authenticated with the stored access
                // token; reads time out after 30 s and connects after 16 s.
                URL url = new URL(EndpointRegistry.hostUrlA+"api/uploadProfileImage");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                // The fixed boundary below is replaced further down by the entity's own
                // Content-Type, whose boundary is the one the body uses.
                String boundary = "*****";
                conn.setRequestProperty("Connection", "Keep-Alive");
                conn.setRequestProperty("ENCTYPE", "multipart/form-data");
                conn.setRequestProperty("Content-Type",
                        "multipart/form-data; boundary=" + boundary);
                conn.setRequestProperty("X-Auth-Token", sharedPrefs.getAccessToken());
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("Accept-Charset", "UTF-8");
                conn.setReadTimeout(30 * 1000);
                conn.setConnectTimeout(16 * 1000);

                MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
                multipartEntityBuilder.setMode( HttpMultipartMode.BROWSER_COMPATIBLE );
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // Re-encodes the cropped file as JPEG at quality 70 in memory, which is then sent
                // as part "file" named profileImage.jpg, with a text part "type" set to "user".
                Bitmap bm = BitmapFactory.decodeFile(outputFile.getPath());
                bm.compress(Bitmap.CompressFormat.JPEG, 70, bos);
                byte[] data = bos.toByteArray();
                ByteArrayBody fileBody = new ByteArrayBody(data, "profileImage.jpg");

                multipartEntityBuilder.addPart("file", fileBody);
                multipartEntityBuilder.addPart("type", new StringBody("user", ContentType.TEXT_PLAIN));
                HttpEntity httpentity = multipartEntityBuilder.build();
                // Content length and type are taken from the built entity, so the headers match
                // the body written next.
                conn.addRequestProperty("Content-length", httpentity.getContentLength() + "");
                conn.setRequestProperty(httpentity.getContentType().getName(), httpentity.getContentType().getValue());
                OutputStream os = conn.getOutputStream();
                httpentity.writeTo(conn.getOutputStream());
                os.close();
                conn.connect();

                // A 200 or a 302 counts as success. The stored image URL is then rebuilt from the
                // host, user id and fixed file name, so that later loads fetch the new picture.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK || conn.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
                    final String imageUrl = EndpointRegistry.hostUrlA+ "funlearn/showProfileImage?id="
                            + sharedPrefs.getUserId() + "&fileName=profileImage.jpg&type=user&imgType=passport";
                    sharedPrefs.setUserImage(imageUrl);
                    isAssignmentUpdated = true;
                }


            } catch (Exception ex) {
                // Below API 21, a ProtocolException is also reported as success; any other
                // exception gives false.
                if (Build.VERSION.SDK_INT < 21 && ex instanceof ProtocolException) {
                    isAssignmentUpdated = true;
                }
                Log.e(TAG, ex.getMessage());
            }
            return isAssignmentUpdated;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            mainLoader.hide();
            if (result != null && result) {
                Glide.with(EditUserProfileActivity.this)
                        .load(sharedPrefs.getUserImage())
                        .placeholder(R.drawable.book_cover_placeholder)
                        .signature(new ObjectKey(System.currentTimeMillis()))
                        .into(userImageView);
                Toast.makeText(EditUserProfileActivity.this,
                        "Updated Profile pic successfully.", Toast.LENGTH_SHORT).show();
            } else
                Toast.makeText(EditUserProfileActivity.this,
                        "Could'nt upload profile image! Please try after some time.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Two stages: the chooser result starts a square crop into outputFile, and the crop result
        // then starts the upload.
        if (requestCode == PIC_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK && null != data && data.getData() != null) {
                Uri _uri = data.getData();

                //User had pick an image.
                Cursor cursor = getContentResolver().query(_uri, new String[]{android.provider.MediaStore.Images.ImageColumns.DATA}, null, null, null);
                if (cursor != null) {
                    cursor.moveToFirst();

                    int pic_column_index = cursor.getColumnIndex(
                            MediaStore.Images.Media.DATA);

                    if (pic_column_index > -1) {
                        picturePath = cursor.getString(pic_column_index);
                    }
                    cursor.close();
                }
                // Cropping needs only the picked URI, so a provider without a path column (a
                // document provider, newer Android) is cropped too.
                ContextWrapper cw = new ContextWrapper(getApplicationContext());
                // The cropped file always goes to profileImages/cropped.png in app-private
                // storage, so each crop overwrites the previous one.
                File directory = cw.getDir("profileImages", Context.MODE_PRIVATE);

                File mypath = new File(directory, "cropped.png");
                outputFile = mypath;

                Uri destinationUri = Uri.fromFile(mypath);
                Crop.of(_uri, destinationUri).asSquare()
                        .start(EditUserProfileActivity.this);
            }
        } else if (requestCode == 6709) {
            // Result of the crop screen started above
            if (resultCode == Activity.RESULT_OK) {
                BitmapFactory.decodeFile(String.valueOf(outputFile));
                // The upload runs only when the crop finished with RESULT_OK; a cancelled crop
                // uploads nothing.
                new EditUserProfileActivity.UploadProfilePic().execute(picturePath);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the DATA column of the first row for the URI; getColumnIndexOrThrow throws if the
     * provider has no such column.
     */
    private String getRealPathFromURI(Uri uri) {
        Cursor cursor = managedQuery(uri, new String[]{android.provider.MediaStore.Images.ImageColumns.DATA}, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(android.provider.MediaStore.Images.ImageColumns.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
