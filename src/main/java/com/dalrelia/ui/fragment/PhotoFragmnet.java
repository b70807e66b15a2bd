/*
 * Fragment whose view is only the inflated photo layout, with no state or behavior of its own.
 */
package com.dalrelia.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dalretro.R;

public class PhotoFragmnet extends Fragment{

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Passing false lets the fragment manager attach the view to the container itself.
        View view = inflater.inflate(R.layout.fragment_photo,container,false);
        return view;
    }
}
