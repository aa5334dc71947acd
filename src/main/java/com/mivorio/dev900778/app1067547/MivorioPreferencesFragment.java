/*
 * Preference fragment whose final onCreatePreferences does nothing, so it adds no preferences.
 */
package com.mivorio.dev900778.app1067547;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }
}
