package com.mellevo.wonderpublish.Views.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.mellevo.winners.R;

/**
 * The home screen's "Live Classes" page: it holds LiveClassesFragment, the store of live classes
 * of the first level (R.array.level_tabs_order); the host is that fragment's listener.
 */
public class WALiveClasses extends Fragment {

    public WALiveClasses() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wa_live_classes, container, false);
        if (getChildFragmentManager().findFragmentById(R.id.liveClassesContainer) == null) {
            LiveClassesFragment liveClassesFragment = new LiveClassesFragment();
            Bundle arguments = new Bundle();
            arguments.putString("level", getResources().getStringArray(R.array.level_tabs_order)[0]);
            liveClassesFragment.setArguments(arguments);
            getChildFragmentManager().beginTransaction().replace(R.id.liveClassesContainer, liveClassesFragment).commit();
        }
        return view;
    }
}
