/*
 * Bottom sheet offering email, chat and phone support, with each option dismissing the sheet after
 * it acts. onCreate reads resources to decide which options to hide; this must happen before
 * onCreateView runs init, which reads those flags and routes every button to onClick. Email and
 * chat first check the network through InternetConnectionChecker and show a short toast when
 * offline, while the call button opens the dialer with no network check. When call and chat are
 * both hidden, onViewCreated skips the choice and goes straight to email.
 */
package com.mellevo.wonderpublish.Views.Fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Utils.InternetConnectionChecker;

import tracking.analytics.user.identity.UserTracker;

public class ContactBottomSheetFragment extends BottomSheetDialogFragment implements View.OnClickListener{
    private final String TAG = "ContactBottomSheet";
    private LinearLayout btnCall;
    private LinearLayout btnChat;
    private LinearLayout btnEmail;
    private Context sContext;
    private boolean hideCallSupport;
    private boolean hideChatOption;
    private boolean hideEmailSupport;
    InternetConnectionChecker inc;

    private  void  init(View v){
        sContext =getContext();
        inc= new InternetConnectionChecker();

        btnEmail = v.findViewById(R.id.bottomSheetBtnEmail);
        btnChat = v.findViewById(R.id.bottomSheetBtnChat);
        btnCall=v.findViewById(R.id.bottomSheetBtnCall);

        // Only call and chat can be hidden here; the email button is always shown and wired.
        if (hideCallSupport)
            btnCall.setVisibility(View.GONE);
        if (hideChatOption)
            btnChat.setVisibility(View.GONE);

        btnEmail.setOnClickListener(this);
        btnChat.setOnClickListener(this);
        btnCall.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.bottomSheetBtnEmail:
                sendEmail();
                break;
            case R.id.bottomSheetBtnChat:
                if(isInternetNotAvailable()){
                    Toast.makeText(sContext, getResources().getString(R.string.internet_connection_offline_text_short), Toast.LENGTH_SHORT).show();
                } else {
                    // Chat opens only on API level 19 or higher; older devices get a toast
                    // instead.
                    if (Build.VERSION.SDK_INT >= 19){
                        UserTracker.showChat(sContext);
                    } else {
                        Toast.makeText(sContext, "Chatting not supported on this device.", Toast.LENGTH_SHORT).show();
                    }
                }
                dismiss();
                break;
            case R.id.bottomSheetBtnCall:
                String number = getResources().getString(R.string.support_call1);
                // ACTION_DIAL with a tel: URI opens the dialer with the support number filled in,
                // and the user still has to place the call.
                Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(
                        "tel:" + number));
                sContext.startActivity(callIntent);
                dismiss();
                break;
        }

    }

    private boolean isInternetNotAvailable(){
        return !inc.isNetworkConnected(sContext);
    }

    private void sendEmail() {
        if (isInternetNotAvailable()){
            Toast.makeText(sContext, getResources().getString(R.string.internet_connection_offline_text_short), Toast.LENGTH_SHORT).show();
        } else {
            // SENDTO with a mailto URI addresses the message to the support email resource, and
            // the chooser lets the user pick an app to send it with.
            Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                    "mailto",getResources().getString(R.string.support_email), null));
            sContext.startActivity(Intent.createChooser(i, "Send email..."));
        }
        dismiss();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Call is hidden when the support number resource is the text "null" in any case, for
        // example "NULL"; hideEmailSupport is fixed to false, so email stays available.
        hideCallSupport = getResources().getString(R.string.support_call1).equalsIgnoreCase("null");
        hideChatOption = getResources().getBoolean(R.bool.disable_drift);
        hideEmailSupport = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_contactus_bottom_sheet, container, false);
        init(v);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // With call and chat both hidden and email kept, email is the only option, so it opens at
        // once.
        if (hideChatOption && hideCallSupport && !hideEmailSupport){
            sendEmail();
            dismiss();
        }
    }
}
