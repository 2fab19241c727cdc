/*
 * A ticket-printer button panel. Each button click sends a command string through
 * MainActivity.sendSocketMessage, and the left display shows text that updateDisplay copies from
 * MainActivity.telegramField36. onCreateView runs first, then onViewCreated binds every button and
 * the display, picks visibility from ModelUtils.isUnlistedModel, and relabels the buttons when the
 * selected map is "Hamburg (HHA)". The hidden and topBackgroundOff flags hold the current
 * visibility and background state, so hideViews, showViews, resetDisplay and showTopBackground
 * only change views when the state really changes. Those methods and updateDisplay use the bound
 * views, so they need onViewCreated to have run.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class TicketFragment extends Fragment {

	Button btnClear;
	Button btnEnter;
	Button btnFsNorm;
	Button btnTkNorm;
	Button btnKsNorm;
	Button btnFsErm;
	Button btnFsTkErm;
	Button btnFsKsErm;
	TextView dispLeft;
	/**
	 * Starts true, so the first resetDisplay leaves the background alone and the first
	 * showTopBackground switches it to the lit drawable.
	 */
	Boolean topBackgroundOff = true;
	/**
	 * Starts false, so on a fresh view the first hideViews hides everything, while a first
	 * showViews does nothing.
	 */
	Boolean hidden = false;
	SharedPreferences preferences;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		return inflater.inflate(R.layout.ticket_layout, container, false);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		btnClear = (Button) view.findViewById(R.id.tp_c);
		btnClear.setOnClickListener(clearListener);
		btnEnter = (Button) view.findViewById(R.id.tp_enter);
		btnEnter.setOnClickListener(enterListener);

		btnFsNorm = (Button) view.findViewById(R.id.tp_fs_norm);
		btnFsNorm.setOnClickListener(fsNormListener);
		btnTkNorm = (Button) view.findViewById(R.id.tp_tk_norm);
		btnTkNorm.setOnClickListener(tkNormListener);
		btnKsNorm = (Button) view.findViewById(R.id.tp_ks_norm);
		btnKsNorm.setOnClickListener(ksNormListener);
		btnFsKsErm = (Button) view.findViewById(R.id.tp_fs_ks_erm);
		btnFsKsErm.setOnClickListener(fsKsErmListener);
		btnFsErm = (Button) view.findViewById(R.id.tp_fs_erm);
		btnFsErm.setOnClickListener(fsErmListener);
		btnFsTkErm = (Button) view.findViewById(R.id.tp_fs_tk_erm);
		btnFsTkErm.setOnClickListener(fsTkErmListener);

		dispLeft = (TextView) view.findViewById(R.id.disp_left);

		// The buttons stay visible only when isUnlistedModel returns true; on every other model
		// they are hidden.
		if (!ModelUtils.isUnlistedModel())
			hideViews();
		else
			showViews();

		// Only the labels change here; the command each button sends is fixed in its listener, and
		// fsTkErmListener checks the map again on each click.
		if (MainActivity.mapName.equals("Hamburg (HHA)")) {

			btnFsNorm.setText(R.string.fs_norm_Hamburg);
			btnFsErm.setText(R.string.fs_erm_Hamburg);
			btnTkNorm.setText(R.string.tk_norm_Hamburg);
			btnFsTkErm.setText(R.string.tk_erm_Hamburg);
			btnFsKsErm.setText(R.string.ks_erm_Hamburg);
			btnKsNorm.setText(R.string.ks_norm_Hamburg);
		}
	}

	public void hideViews() {
		if (!hidden) {
			btnFsNorm.setVisibility(View.INVISIBLE);
			btnTkNorm.setVisibility(View.INVISIBLE);
			btnKsNorm.setVisibility(View.INVISIBLE);
			btnFsErm.setVisibility(View.INVISIBLE);
			btnFsTkErm.setVisibility(View.INVISIBLE);
			btnFsKsErm.setVisibility(View.INVISIBLE);
			btnClear.setVisibility(View.INVISIBLE);
			btnEnter.setVisibility(View.INVISIBLE);
			dispLeft.setVisibility(View.INVISIBLE);
			hidden = true;
		}
	}

	public void showViews() {
		if (hidden) {
			btnFsNorm.setVisibility(View.VISIBLE);
			btnTkNorm.setVisibility(View.VISIBLE);
			btnKsNorm.setVisibility(View.VISIBLE);
			btnFsErm.setVisibility(View.VISIBLE);
			btnFsTkErm.setVisibility(View.VISIBLE);
			btnFsKsErm.setVisibility(View.VISIBLE);
			btnClear.setVisibility(View.VISIBLE);
			btnEnter.setVisibility(View.VISIBLE);
			dispLeft.setVisibility(View.VISIBLE);
			hidden = false;
		}
	}

	/**
	 * Blanks the text and switches the background to the off drawable only if it is currently lit.
	 */
	public void resetDisplay() {
		dispLeft.setText("");
		if (!topBackgroundOff) {
			dispLeft.setBackgroundResource(R.drawable.displaytop_off);
			topBackgroundOff = true;
		}
	}

	public void showTopBackground() {
		if (topBackgroundOff) {
			dispLeft.setBackgroundResource(R.drawable.displaytop);
			topBackgroundOff = false;
		}
	}

	private OnClickListener clearListener = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			MainActivity.sendSocketMessage("tp_c");
			// Clear and enter blank the local display right away instead of waiting for the next
			// updateDisplay.
			dispLeft.setText("");
		}
	};
	private OnClickListener enterListener = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			MainActivity.sendSocketMessage("tp_enter");
			dispLeft.setText("");
		}
	};
	private OnClickListener fsNormListener = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			MainActivity.sendSocketMessage("tp_fs_norm");
		}
	};
	private OnClickListener tkNormListener = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			MainActivity.sendSocketMessage("tp_tk_norm");
		}
	};
	private OnClickListener ksNormListener = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			MainActivity.sendSocketMessage("tp_ks_norm");
		}
	};
	private OnClickListener fsKsErmListener = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			MainActivity.sendSocketMessage("tp_4");
		}
	};
	private OnClickListener fsTkErmListener = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// The map name is read at click time, so Hamburg sends tp_6 and any other map sends
			// tp_5 from the same button.
			if (MainActivity.mapName.equals("Hamburg (HHA)"))
				MainActivity.sendSocketMessage("tp_6");
			else
				MainActivity.sendSocketMessage("tp_5");
		}
	};
	private OnClickListener fsErmListener = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			MainActivity.sendSocketMessage("tp_3");
		}
	};

	/**
	 * The static telegramField36 is read on every call, and replaceAll takes a regex, which is why
	 * the question mark is escaped; for example "12?30" is displayed as "12:30".
	 */
	public void updateDisplay() {

		// question marks in the received text are shown as colons
		dispLeft.setText(MainActivity.telegramField36.replaceAll("\\?", ":"));
	}
}
