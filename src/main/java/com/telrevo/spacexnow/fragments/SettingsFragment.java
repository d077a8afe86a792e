package com.telrevo.spacexnow.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.telrevo.spacexnow.R;

/**
 * Shows one switch per key that the app reads from "MyPreferences". Each switch's tag is its key
 * and its checked state in the layout is the default that the key's reader uses. A flip is written
 * straight to the key.
 */
public class SettingsFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        final SharedPreferences prefs = getActivity().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);

        ViewGroup settingsList = view.findViewById(R.id.settings_list);
        for (int i = 0; i < settingsList.getChildCount(); i++) {
            CompoundButton setting = (CompoundButton) settingsList.getChildAt(i);
            final String key = (String) setting.getTag();
            setting.setChecked(prefs.getBoolean(key, setting.isChecked()));
            setting.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    prefs.edit().putBoolean(key, isChecked).apply();
                }
            });
        }

        return view;
    }
}
