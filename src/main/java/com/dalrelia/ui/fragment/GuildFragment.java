/*
 * Shows a full-size video view that starts playing a fixed raw resource from the app's own package
 * as soon as the fragment builds its view, and stops playback when that view is torn down.
 */
package com.dalrelia.ui.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dalrelia.view.CustomVideoView;

public class GuildFragment extends Fragment{

    private CustomVideoView customVideoView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        customVideoView = new CustomVideoView(getContext());
        // Needs an arguments bundle; without one getArguments() returns null and this line throws.
        int index = getArguments().getInt("index");
        Uri uri = Uri.parse("android.resource://"+ getActivity().getPackageName() +"/2131558421");
        customVideoView.playVideo(uri);
        return customVideoView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(customVideoView != null)customVideoView.stopPlayback();
    }
}
