/*
 * Shows a cash-ticket keypad of coin and note buttons plus ticket-type and control keys, and
 * passes every press to MainActivity.sendSocketMessage as a short command string. onCreateView
 * inflates the layout. onViewCreated then looks up each button and attaches its listener. For the
 * denomination buttons it also sets a label, looked up through localize from the key plus
 * MainActivity.moneyCurrency. The denomination listeners read MainActivity.busName and
 * moneyCurrency at click time, so the key sent can differ from the label. The disp_left text view
 * is emptied locally on clear and enter, and clearDisplay, highlightDisplay and showTime update it
 * outside the click handlers, using displayHighlighted to change the background only when needed.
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
import android.widget.TextView;

public class CashTicketFragment extends Fragment {
	
	/**
	 * Shared by the clear and enter listeners and the three public display methods; it is null
	 * until onViewCreated runs, so none of them may be called before that.
	 */
	TextView display;
	Button button1500, button800, button500, button400, button200, button100, button150, button50, button30, button15,
		button10, button5;
	SharedPreferences prefs;
	/**
	 * Tracks which background the display has. highlightDisplay sets displaytop and flips the flag
	 * to false, and clearDisplay sets displaytop_off and flips it back to true. It starts true, so
	 * the first highlightDisplay call always swaps the background.
	 */
	Boolean displayHighlighted = true;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself; attaching it here as well would make that later step fail.
		return inflater.inflate(R.layout.cashticket_layout, container, false);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        
    	// Reused for the control keys whose views need no later access; only the denomination
    	// buttons are kept in fields.
    	Button button;
    	button = (Button) view.findViewById(R.id.fs_c); button.setOnClickListener(clearListener);
    	button = (Button) view.findViewById(R.id.fs_enter); button.setOnClickListener(enterListener);
    	button = (Button) view.findViewById(R.id.fs_norm); button.setOnClickListener(fsNormListener);
    	button = (Button) view.findViewById(R.id.fs_tk); button.setOnClickListener(tkNormListener);
    	button = (Button) view.findViewById(R.id.fs_ks); button.setOnClickListener(ksNormListener);
    	button = (Button) view.findViewById(R.id.fs_ks_erm); button.setOnClickListener(ksErmListener);
    	button = (Button) view.findViewById(R.id.fs_erm); button.setOnClickListener(fsErmListener);
    	button = (Button) view.findViewById(R.id.fs_tk_erm); button.setOnClickListener(tkErmListener);
    	button = (Button) view.findViewById(R.id.take_change); button.setOnClickListener(takeChangeListener);
    	display = (TextView) view.findViewById(R.id.disp_left);
    	
    	// Layout ids and fields do not share a numbering: cd_11 is the 1500 button and cd_21 the
    	// 500 button, so a new denomination must be wired by id here. The label key joins value
    	// and currency suffix, for example "cd_1500" + "_euro" gives "cd_1500_euro".
    	button1500 = (Button) view.findViewById(R.id.cd_11);
    	button1500.setOnClickListener(button1500Listener);
    	button1500.setText(localize("cd_1500" + MainActivity.moneyCurrency));
    	
    	button800 = (Button) view.findViewById(R.id.cd_12);
    	button800.setOnClickListener(button800Listener);
    	button800.setText(localize("cd_800" + MainActivity.moneyCurrency));
    	
    	button500 = (Button) view.findViewById(R.id.cd_21);
    	button500.setOnClickListener(button500Listener);
    	button500.setText(localize("cd_500" + MainActivity.moneyCurrency));
    	
    	button400 = (Button) view.findViewById(R.id.cd_13);
    	button400.setOnClickListener(button400Listener);
    	button400.setText(localize("cd_400" + MainActivity.moneyCurrency));
    	
    	button200 = (Button) view.findViewById(R.id.cd_22);
    	button200.setOnClickListener(button200Listener);
    	button200.setText(localize("cd_200" + MainActivity.moneyCurrency));
    	
    	button100 = (Button) view.findViewById(R.id.cd_23);
    	button100.setOnClickListener(button100Listener);
    	button100.setText(localize("cd_100" + MainActivity.moneyCurrency));
    	
    	button150 = (Button) view.findViewById(R.id.cd_14);
    	button150.setOnClickListener(button150Listener);
    	button150.setText(localize("cd_150" + MainActivity.moneyCurrency));
    	
    	button50 = (Button) view.findViewById(R.id.cd_24);
    	button50.setOnClickListener(button50Listener);
    	// Values below 100 use a three-digit, zero-padded key such as cd_050, in the same form as
    	// the keys the listeners send.
    	button50.setText(localize("cd_050" + MainActivity.moneyCurrency));
    	
    	button30 = (Button) view.findViewById(R.id.cd_15);
    	button30.setOnClickListener(button30Listener);
    	button30.setText(localize("cd_030" + MainActivity.moneyCurrency));
    	
    	button15 = (Button) view.findViewById(R.id.cd_16);
    	button15.setOnClickListener(button15Listener);
    	button15.setText(localize("cd_015" + MainActivity.moneyCurrency));
    	
    	button10 = (Button) view.findViewById(R.id.cd_25);
    	button10.setOnClickListener(button10Listener);
    	button10.setText(localize("cd_010" + MainActivity.moneyCurrency));
    	
    	button5 = (Button) view.findViewById(R.id.cd_26);
    	button5.setOnClickListener(button5Listener);
    	button5.setText(localize("cd_005" + MainActivity.moneyCurrency));
    }
	
	/**
	 * Sends the message for a 1500 press, except when the bus name is one of the two listed ones
	 * and the currency is _euro; in that case the key of a smaller denomination is sent, here
	 * cd_800. The check runs on every click, so a bus or currency change takes effect at once,
	 * while the label set in onViewCreated stays as it was.
	 */
	private View.OnClickListener button1500Listener = new View.OnClickListener(){
	    @Override
		public void onClick(View v)
	    {
	    	if((MainActivity.busName.equals("MAN NG272") || MainActivity.busName.equals("MAN NL202")) && MainActivity.moneyCurrency.equals("_euro")){
	    		MainActivity.sendSocketMessage("cd_800");
	    	}else
	    		MainActivity.sendSocketMessage("cd_1500");
	    }	
	};
	
	/**
	 * Same rule as the 1500 button: cd_400 is sent instead of cd_800 for the listed buses with
	 * _euro.
	 */
	private View.OnClickListener button800Listener = new View.OnClickListener(){
	    @Override
		public void onClick(View v)
	    {
	    	if((MainActivity.busName.equals("MAN NG272") || MainActivity.busName.equals("MAN NL202")) && MainActivity.moneyCurrency.equals("_euro")){
	    		MainActivity.sendSocketMessage("cd_400");
	    	}else
	    		MainActivity.sendSocketMessage("cd_800");
	    }	
	};
	
	private View.OnClickListener button500Listener = new View.OnClickListener(){
	    @Override
		public void onClick(View v)
	    {
	    	if((MainActivity.busName.equals("MAN NG272") || MainActivity.busName.equals("MAN NL202")) && MainActivity.moneyCurrency.equals("_euro")){
	    		MainActivity.sendSocketMessage("cd_200");
	    	}else
	    		MainActivity.sendSocketMessage("cd_500");
	    }	
	};
	
	/**
	 * With the listed buses and _euro, this and the following listeners map 400 to cd_150, 200 to
	 * cd_100, 150 to cd_040, 100 to cd_050 and 50 to cd_020.
	 */
	private View.OnClickListener button400Listener = new View.OnClickListener(){
	    @Override
		public void onClick(View v)
	    {
	    	if((MainActivity.busName.equals("MAN NG272") || MainActivity.busName.equals("MAN NL202")) && MainActivity.moneyCurrency.equals("_euro")){
	    		MainActivity.sendSocketMessage("cd_150");
	    	}else
	    		MainActivity.sendSocketMessage("cd_400");
	    }	
	};
	
	private View.OnClickListener button200Listener = new View.OnClickListener(){
	    @Override
		public void onClick(View v)
	    {
	    	if((MainActivity.busName.equals("MAN NG272") || MainActivity.busName.equals("MAN NL202")) && MainActivity.moneyCurrency.equals("_euro")){
	    		MainActivity.sendSocketMessage("cd_100");
	    	}else
	    		MainActivity.sendSocketMessage("cd_200");
	    }	
	};
	
	private View.OnClickListener button150Listener = new View.OnClickListener(){
	    @Override
		public void onClick(View v)
	    {
	    	if((MainActivity.busName.equals("MAN NG272") || 
	    			MainActivity.busName.equals("MAN NL202") ||
	    			MainActivity.busName.equals("MAN NL202")) && 
	    			MainActivity.moneyCurrency.equals("_euro")){
	    		MainActivity.sendSocketMessage("cd_040");
	    	}else
	    		MainActivity.sendSocketMessage("cd_150");
	    }	
	};
	
	private View.OnClickListener button100Listener = new View.OnClickListener(){
	    @Override
		public void onClick(View v)
	    {
	    	if((MainActivity.busName.equals("MAN NG272") || MainActivity.busName.equals("MAN NL202")) && MainActivity.moneyCurrency.equals("_euro")){
	    		MainActivity.sendSocketMessage("cd_050");
	    	}else
	    		MainActivity.sendSocketMessage("cd_100");
	    }	
	};
	
	private View.OnClickListener button50Listener = new View.OnClickListener(){
	    @Override
		public void onClick(View v)
	    {
	    	if((MainActivity.busName.equals("MAN NG272") || MainActivity.busName.equals("MAN NL202")) && MainActivity.moneyCurrency.equals("_euro")){
	    		MainActivity.sendSocketMessage("cd_020");
	    	}else
	    		MainActivity.sendSocketMessage("cd_050");
	    }	
	};
	
	/**
	 * From here on both branches send the same key, so the 30, 15, 10 and 5 buttons send their own
	 * value for every bus and currency.
	 */
	private View.OnClickListener button30Listener = new View.OnClickListener(){
	    @Override
		public void onClick(View v)
	    {
	    	if((MainActivity.busName.equals("MAN NG272") || MainActivity.busName.equals("MAN NL202")) && MainActivity.moneyCurrency.equals("_euro")){
	    		MainActivity.sendSocketMessage("cd_030");
	    	}else
	    		MainActivity.sendSocketMessage("cd_030");
	    }	
	};
	
	private View.OnClickListener button15Listener = new View.OnClickListener(){
	    @Override
		public void onClick(View v)
	    {
	    	if((MainActivity.busName.equals("MAN NG272") || MainActivity.busName.equals("MAN NL202")) && MainActivity.moneyCurrency.equals("_euro")){
	    		MainActivity.sendSocketMessage("cd_015");
	    	}else
	    		MainActivity.sendSocketMessage("cd_015");
	    }	
	};
	
	private View.OnClickListener button10Listener = new View.OnClickListener(){
	    @Override
		public void onClick(View v)
	    {
	    	if((MainActivity.busName.equals("MAN NG272") || MainActivity.busName.equals("MAN NL202")) && MainActivity.moneyCurrency.equals("_euro")){
	    		MainActivity.sendSocketMessage("cd_010");
	    	}else
	    		MainActivity.sendSocketMessage("cd_010");
	    }	
	};
	
	private View.OnClickListener button5Listener = new View.OnClickListener(){
	    @Override
		public void onClick(View v)
	    {
	    	if((MainActivity.busName.equals("MAN NG272") || MainActivity.busName.equals("MAN NL202")) && MainActivity.moneyCurrency.equals("_euro")){
	    		MainActivity.sendSocketMessage("cd_005");
	    	}else
	    		MainActivity.sendSocketMessage("cd_005");
	    }	
	};
	
	/**
	 * Sends change_take only; the display is left untouched.
	 */
	private View.OnClickListener takeChangeListener = new View.OnClickListener(){
	    @Override
		public void onClick(View v)
	    {
	    	MainActivity.sendSocketMessage("change_take");
	    }	
	};
	
	/**
	 * Empties the on-screen entry right after sending tp_c, without waiting for any reply, and
	 * leaves the background flag as it is.
	 */
	private View.OnClickListener clearListener = new View.OnClickListener(){
	    @Override
		public void onClick(View v)
	    {
	    	MainActivity.sendSocketMessage("tp_c");
	    	display.setText("");
	    }	
	};
	
	/**
	 * Like clear, but sends tp_enter; the display text is emptied locally once the entry is
	 * submitted.
	 */
	private View.OnClickListener enterListener = new View.OnClickListener(){
	    @Override
		public void onClick(View v)
	    {
	    	MainActivity.sendSocketMessage("tp_enter");
	    	display.setText("");
	    }	
	};
	
	private View.OnClickListener fsNormListener = new View.OnClickListener(){
	    @Override
		public void onClick(View v)
	    {
	    	MainActivity.sendSocketMessage("tp_fs_norm");
	    }	
	};
	
	private View.OnClickListener tkNormListener = new View.OnClickListener(){
	    @Override
		public void onClick(View v)
	    {
	    	MainActivity.sendSocketMessage("tp_tk_norm");
	    }	
	};
	
	private View.OnClickListener ksNormListener = new View.OnClickListener(){
	    @Override
		public void onClick(View v)
	    {
	    	MainActivity.sendSocketMessage("tp_ks_norm");
	    }	
	};
	
	/**
	 * The three erm keys send numeric keypad codes rather than named ones: ks_erm sends tp_4,
	 * tk_erm tp_5 and fs_erm tp_3.
	 */
	private View.OnClickListener ksErmListener = new View.OnClickListener(){
	    @Override
		public void onClick(View v)
	    {
	    	MainActivity.sendSocketMessage("tp_4");
	    }	
	};
	
	private View.OnClickListener tkErmListener = new View.OnClickListener(){
	    @Override
		public void onClick(View v)
	    {
	    	MainActivity.sendSocketMessage("tp_5");
	    }	
	};
	
	private View.OnClickListener fsErmListener = new View.OnClickListener(){
	    @Override
		public void onClick(View v)
	    {
	    	MainActivity.sendSocketMessage("tp_3");
	    }	
	};
	
	// Looks up a string resource by name; falls back to the key itself when none exists
	public String localize(String key){
		// getIdentifier searches this package's string resources by name and returns 0 when none
		// matches. For example, "cd_005_euro" without a matching resource yields the text
		// cd_005_euro on the button.
		int resid = getResources().getIdentifier(key, "string", "de.talvanor.ibiscontrol");
		if(0 == resid){
			return key;
		}
			
		return getString(resid);
	}
	
	/**
	 * Empties the text and, if highlightDisplay last changed the background, restores
	 * displaytop_off; repeated calls change the background only once.
	 */
	public void clearDisplay(){
		display.setText("");
		if(!displayHighlighted){
			display.setBackgroundResource(R.drawable.displaytop_off);
			displayHighlighted = true;
		}
	}
	
	/**
	 * Switches to the displaytop background only while displayHighlighted is true, so repeated
	 * calls do nothing until clearDisplay runs.
	 */
	public void highlightDisplay(){
		if(displayHighlighted){
			display.setBackgroundResource(R.drawable.displaytop);
			displayHighlighted = false;
		}
	}
	
	public void showTime(){
		// The question mark is escaped because replaceAll takes a regular expression; every ? in
		// telegramField36 becomes :, so "12?30" shows as "12:30".
		display.setText(MainActivity.telegramField36.replaceAll("\\?", ":"));
	}

}
