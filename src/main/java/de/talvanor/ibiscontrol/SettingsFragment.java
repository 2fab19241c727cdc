/*
 * Builds the preference screen from the preferences XML and sets MainActivity.subFragmentOpen to
 * true when created. The preference with key "button" opens an email composer with a prefilled
 * subject and body; if no app handles the mailto intent, a long toast reports it instead.
 */
package de.talvanor.ibiscontrol;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.Toast;

public class SettingsFragment  extends PreferenceFragment {


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);
        MainActivity.subFragmentOpen = true;
        Preference button = findPreference("button");
        button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                Intent emailIntent = null;
                try {
                    emailIntent = new Intent(Intent.ACTION_SENDTO);
                    emailIntent.setType("text/plain");
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Android App Fehlerbericht");
                    emailIntent.putExtra(Intent.EXTRA_TEXT, "Beschreibung ...");
                    emailIntent.setData(Uri.parse("mailto:support@mail.example"));
                    emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(emailIntent);
                } catch(ActivityNotFoundException e) {
                    Toast.makeText(getActivity(), "Error: No Activity found. Email not send!", Toast.LENGTH_LONG).show();
                }

                // Returning true marks the click as handled.
                return true;
            }
        });
    }

}
