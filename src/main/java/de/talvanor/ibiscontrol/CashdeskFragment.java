/*
 * Builds the cash desk screen: twelve value buttons, a take-change button and a currency switch,
 * all wired to send text commands through MainActivity.sendSocketMessage. Button labels come from
 * string resources named by value plus the currency suffix held in the static
 * MainActivity.moneyCurrency. The switch flips that suffix between "_euro" and "_dm", relabels the
 * buttons and saves the choice under the preference "money". Each value listener reads
 * MainActivity.busName and moneyCurrency at click time, so the command a button sends can change
 * with the bus and currency. onCreateView must run before onViewCreated, since it loads the
 * preferences the switch writes to.
 */
package de.talvanor.ibiscontrol;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;

public class CashdeskFragment extends Fragment {

    /**
     * Default shared preferences, set in onCreateView; in this class only the currency switch
     * writes to them.
     */
    SharedPreferences prefs;

    /**
     * Kept as fields so the switch listener can relabel them; each is named after the value it
     * sends outside the remapped euro case.
     */
    Button button1500;
    Button button800;
    Button button500;
    Button button400;
    Button button200;
    Button button100;
    Button button150;
    Button button50;
    Button button30;
    Button button15;
    Button button10;
    Button button5;

    Button takeChangeButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.cashdesk_layout, container, false);
    }


    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public void onViewCreated(View view, Bundle savedState) {
        super.onViewCreated(view, savedState);

        // Layout ids follow each button's place in the grid, not its value, so the pairing of id
        // and value is fixed only here: cd_11 is the 1500 button, cd_21 the 500 button.
        this.button1500 = (Button) view.findViewById(R.id.cd_11);
        // The command a listener sends may differ from the button's label; see the listener notes
        // below.
        this.button1500.setOnClickListener(listener1500);
        // The label key joins value and currency: "cd_1500" + "_euro" gives "cd_1500_euro". A
        // missing resource shows that key itself as the label.
        this.button1500.setText(getStringByName("cd_1500" + MainActivity.moneyCurrency));

        this.button800 = (Button) view.findViewById(R.id.cd_12);
        this.button800.setOnClickListener(listener800);
        this.button800.setText(getStringByName("cd_800" + MainActivity.moneyCurrency));

        this.button500 = (Button) view.findViewById(R.id.cd_21);
        this.button500.setOnClickListener(listener500);
        this.button500.setText(getStringByName("cd_500" + MainActivity.moneyCurrency));

        this.button400 = (Button) view.findViewById(R.id.cd_13);
        this.button400.setOnClickListener(listener400);
        this.button400.setText(getStringByName("cd_400" + MainActivity.moneyCurrency));

        this.button200 = (Button) view.findViewById(R.id.cd_22);
        this.button200.setOnClickListener(listener200);
        this.button200.setText(getStringByName("cd_200" + MainActivity.moneyCurrency));

        this.button100 = (Button) view.findViewById(R.id.cd_23);
        this.button100.setOnClickListener(listener100);
        this.button100.setText(getStringByName("cd_100" + MainActivity.moneyCurrency));

        this.button150 = (Button) view.findViewById(R.id.cd_14);
        this.button150.setOnClickListener(listener150);
        this.button150.setText(getStringByName("cd_150" + MainActivity.moneyCurrency));

        this.button50 = (Button) view.findViewById(R.id.cd_24);
        this.button50.setOnClickListener(listener50);
        // Values below 100 are padded to three digits in the key, so 50 becomes "cd_050".
        this.button50.setText(getStringByName("cd_050" + MainActivity.moneyCurrency));

        this.button30 = (Button) view.findViewById(R.id.cd_15);
        this.button30.setOnClickListener(listener30);
        this.button30.setText(getStringByName("cd_030" + MainActivity.moneyCurrency));

        this.button15 = (Button) view.findViewById(R.id.cd_16);
        this.button15.setOnClickListener(listener15);
        this.button15.setText(getStringByName("cd_015" + MainActivity.moneyCurrency));

        this.button10 = (Button) view.findViewById(R.id.cd_25);
        this.button10.setOnClickListener(listener10);
        this.button10.setText(getStringByName("cd_010" + MainActivity.moneyCurrency));

        this.button5 = (Button) view.findViewById(R.id.cd_26);
        this.button5.setOnClickListener(listener5);
        this.button5.setText(getStringByName("cd_005" + MainActivity.moneyCurrency));

        // The take-change button sends one fixed command and needs no label lookup.
        this.takeChangeButton = (Button) view.findViewById(R.id.take_change);
        this.takeChangeButton.setOnClickListener(takeChangeListener);

        Switch currencySwitch = (Switch) view.findViewById(R.id.currency);
        // A checked switch means euro; any other currency value, such as "_dm", leaves it
        // unchecked. It is set from the static field, not read from the preferences here.
        if (MainActivity.moneyCurrency.equals("_euro")) {
            currencySwitch.setChecked(true);
        }
        currencySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // isChecked is true if the switch is in the On (euro) position

                if (isChecked == true) {
                    // This static field is shared with MainActivity, so every later click and
                    // label lookup uses the new currency at once.
                    MainActivity.moneyCurrency = "_euro";
                } else {
                    MainActivity.moneyCurrency = "_dm";
                }

                // All twelve labels depend on the currency, so each one is looked up again with
                // the new suffix.
                button1500.setText(getStringByName("cd_1500" + MainActivity.moneyCurrency));
                button800.setText(getStringByName("cd_800" + MainActivity.moneyCurrency));
                button500.setText(getStringByName("cd_500" + MainActivity.moneyCurrency));
                button400.setText(getStringByName("cd_400" + MainActivity.moneyCurrency));
                button200.setText(getStringByName("cd_200" + MainActivity.moneyCurrency));
                button100.setText(getStringByName("cd_100" + MainActivity.moneyCurrency));
                button150.setText(getStringByName("cd_150" + MainActivity.moneyCurrency));
                button50.setText(getStringByName("cd_050" + MainActivity.moneyCurrency));
                button30.setText(getStringByName("cd_030" + MainActivity.moneyCurrency));
                button15.setText(getStringByName("cd_015" + MainActivity.moneyCurrency));
                button10.setText(getStringByName("cd_010" + MainActivity.moneyCurrency));
                button5.setText(getStringByName("cd_005" + MainActivity.moneyCurrency));

                // Saved under "money". apply writes asynchronously, so the static field above is
                // the value that takes effect right away.
                prefs.edit().putString("money", MainActivity.moneyCurrency).apply();

            }
        });

    }

    /**
     * Looks up a string resource by name in the app package. getIdentifier returns 0 when no such
     * resource exists, and then the name itself is returned, so a missing label shows as its raw
     * key instead of throwing.
     */
    public String getStringByName(String name) {

        int resId = getResources().getIdentifier(name, "string", "de.talvanor.ibiscontrol");
        if (resId == 0) {
            return name;
        } else
            return getString(resId);

    }

    /**
     * Sends "change_take" for any bus and currency.
     */
    private View.OnClickListener takeChangeListener = new View.OnClickListener() {
        public void onClick(View v) {
            MainActivity.sendSocketMessage("change_take");
        }
    };

    /**
     * For MAN NG272 and MAN NL202 in euro mode, the command differs from the label: 1500 to
     * cd_800, 800 to cd_400, 500 to cd_200, 400 to cd_150, 200 to cd_100, 150 to cd_040, 100 to
     * cd_050, 50 to cd_020. Other buses, and DM mode, send the label value.
     */
    private View.OnClickListener listener1500 = new View.OnClickListener() {
        // Bus and currency are read on each click, so a switch flip takes effect on the next
        // press. busName must be non-null, or equals throws NullPointerException.
        public void onClick(View v) {
            // Example: busName "MAN NL202" with moneyCurrency "_euro" sends cd_800; the same bus
            // with "_dm" sends cd_1500.
            if ((MainActivity.busName.equals("MAN NG272") || MainActivity.busName.equals("MAN NL202")) && MainActivity.moneyCurrency.equals("_euro")) {
                MainActivity.sendSocketMessage("cd_800");
            } else
                MainActivity.sendSocketMessage("cd_1500");
        }
    };

    private View.OnClickListener listener800 = new View.OnClickListener() {
        public void onClick(View v) {
            if ((MainActivity.busName.equals("MAN NG272") || MainActivity.busName.equals("MAN NL202")) && MainActivity.moneyCurrency.equals("_euro")) {
                MainActivity.sendSocketMessage("cd_400");
            } else
                MainActivity.sendSocketMessage("cd_800");
        }
    };

    private View.OnClickListener listener500 = new View.OnClickListener() {
        public void onClick(View v) {
            if ((MainActivity.busName.equals("MAN NG272") || MainActivity.busName.equals("MAN NL202")) && MainActivity.moneyCurrency.equals("_euro")) {
                MainActivity.sendSocketMessage("cd_200");
            } else
                MainActivity.sendSocketMessage("cd_500");
        }
    };

    private View.OnClickListener listener400 = new View.OnClickListener() {
        public void onClick(View v) {
            if ((MainActivity.busName.equals("MAN NG272") || MainActivity.busName.equals("MAN NL202")) && MainActivity.moneyCurrency.equals("_euro")) {
                MainActivity.sendSocketMessage("cd_150");
            } else
                MainActivity.sendSocketMessage("cd_400");
        }
    };

    private View.OnClickListener listener200 = new View.OnClickListener() {
        public void onClick(View v) {
            if ((MainActivity.busName.equals("MAN NG272") || MainActivity.busName.equals("MAN NL202")) && MainActivity.moneyCurrency.equals("_euro")) {
                MainActivity.sendSocketMessage("cd_100");
            } else
                MainActivity.sendSocketMessage("cd_200");
        }
    };

    private View.OnClickListener listener150 = new View.OnClickListener() {
        public void onClick(View v) {
            if ((MainActivity.busName.equals("MAN NG272") || MainActivity.busName.equals("MAN NL202") || MainActivity.busName.equals("MAN NL202")) && MainActivity.moneyCurrency.equals("_euro")) {
                MainActivity.sendSocketMessage("cd_040");
            } else
                MainActivity.sendSocketMessage("cd_150");
        }
    };

    private View.OnClickListener listener100 = new View.OnClickListener() {
        public void onClick(View v) {
            if ((MainActivity.busName.equals("MAN NG272") || MainActivity.busName.equals("MAN NL202")) && MainActivity.moneyCurrency.equals("_euro")) {
                // In the remapped case the 100 button sends cd_050, which is the command the 50
                // button sends in DM mode or on other buses.
                MainActivity.sendSocketMessage("cd_050");
            } else
                MainActivity.sendSocketMessage("cd_100");
        }
    };

    private View.OnClickListener listener50 = new View.OnClickListener() {
        public void onClick(View v) {
            if ((MainActivity.busName.equals("MAN NG272") || MainActivity.busName.equals("MAN NL202")) && MainActivity.moneyCurrency.equals("_euro")) {
                // The 50 button's label key is cd_050 in every mode, even when its command is
                // cd_020.
                MainActivity.sendSocketMessage("cd_020");
            } else
                MainActivity.sendSocketMessage("cd_050");
        }
    };

    /**
     * Sends cd_030 whatever the bus or currency.
     */
    private View.OnClickListener listener30 = new View.OnClickListener() {
        public void onClick(View v) {
            if ((MainActivity.busName.equals("MAN NG272") || MainActivity.busName.equals("MAN NL202")) && MainActivity.moneyCurrency.equals("_euro")) {
                MainActivity.sendSocketMessage("cd_030");
            } else
                MainActivity.sendSocketMessage("cd_030");
        }
    };

    /**
     * Sends cd_015 whatever the bus or currency.
     */
    private View.OnClickListener listener15 = new View.OnClickListener() {
        public void onClick(View v) {
            if ((MainActivity.busName.equals("MAN NG272") || MainActivity.busName.equals("MAN NL202")) && MainActivity.moneyCurrency.equals("_euro")) {
                MainActivity.sendSocketMessage("cd_015");
            } else
                MainActivity.sendSocketMessage("cd_015");
        }
    };

    /**
     * Sends cd_010 whatever the bus or currency.
     */
    private View.OnClickListener listener10 = new View.OnClickListener() {
        public void onClick(View v) {
            if ((MainActivity.busName.equals("MAN NG272") || MainActivity.busName.equals("MAN NL202")) && MainActivity.moneyCurrency.equals("_euro")) {
                MainActivity.sendSocketMessage("cd_010");
            } else
                MainActivity.sendSocketMessage("cd_010");
        }
    };

    /**
     * Sends cd_005 whatever the bus or currency.
     */
    private View.OnClickListener listener5 = new View.OnClickListener() {
        public void onClick(View v) {
            if ((MainActivity.busName.equals("MAN NG272") || MainActivity.busName.equals("MAN NL202")) && MainActivity.moneyCurrency.equals("_euro")) {
                MainActivity.sendSocketMessage("cd_005");
            } else
                MainActivity.sendSocketMessage("cd_005");
        }
    };

}
