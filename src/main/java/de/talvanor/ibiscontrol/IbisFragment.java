package de.talvanor.ibiscontrol;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class IbisFragment extends Fragment {

	Button digit9Button, digit8Button, digit7Button, digit6Button, digit5Button, digit4Button, digit3Button, digit2Button, digit1Button, enterButton, backButton;
	Button forwardButton, muteForwardButton, destinationButton, lineButton, routeButton, dateButton, deleteButton;
	TextView line1Display, line2Display;
	TextView routeDisplay, destinationDisplay, lineDisplay, zoneDisplay, directionDisplay, delayDisplay;
	/**
	 * While true, the digit, date, mode, enter and delete keys do nothing; forward, back and
	 * mute-forward still send their commands.
	 */
	boolean displaysBlanked = false;
	boolean routeModeActive = false;
	/**
	 * Only enabled is initialised here; inputActive starts false, is set by the mode keys and the
	 * date key, and is cleared by enter.
	 */
	boolean inputActive, enabled = true;
	/**
	 * Digits typed in the current entry, one counter per ibisMode "1", "2" and "3"; enter and
	 * delete reset all three to zero.
	 */
	int digitCount2 = 0, digitCount1 = 0, digitCount3=0;
	double delayFactor = 0;
	boolean visibleFlag = true;
	boolean flagS = false;
	boolean flagT = false;
	boolean flagU = false;
	boolean flagV = false;
	String lineName;
	boolean buttonsHidden = false;


	// Long press on the upper display toggles the visibility of all keypad buttons.
	private OnLongClickListener toggleButtonsListener = new OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			if (buttonsHidden) {
				digit9Button.setVisibility(View.VISIBLE);
				digit8Button.setVisibility(View.VISIBLE);
				digit7Button.setVisibility(View.VISIBLE);
				digit6Button.setVisibility(View.VISIBLE);
				digit5Button.setVisibility(View.VISIBLE);
				digit4Button.setVisibility(View.VISIBLE);
				digit3Button.setVisibility(View.VISIBLE);
				digit2Button.setVisibility(View.VISIBLE);
				digit1Button.setVisibility(View.VISIBLE);
				enterButton.setVisibility(View.VISIBLE);
				routeButton.setVisibility(View.VISIBLE);
				lineButton.setVisibility(View.VISIBLE);
				destinationButton.setVisibility(View.VISIBLE);
				dateButton.setVisibility(View.VISIBLE);
				deleteButton.setVisibility(View.VISIBLE);
				forwardButton.setVisibility(View.VISIBLE);
				muteForwardButton.setVisibility(View.VISIBLE);
				backButton.setVisibility(View.VISIBLE);
				buttonsHidden=false;
			} else {
				digit9Button.setVisibility(View.GONE);
				digit8Button.setVisibility(View.GONE);
				digit7Button.setVisibility(View.GONE);
				digit6Button.setVisibility(View.GONE);
				digit5Button.setVisibility(View.GONE);
				digit4Button.setVisibility(View.GONE);
				digit3Button.setVisibility(View.GONE);
				digit2Button.setVisibility(View.GONE);
				digit1Button.setVisibility(View.GONE);
				enterButton.setVisibility(View.GONE);
				routeButton.setVisibility(View.GONE);
				lineButton.setVisibility(View.GONE);
				destinationButton.setVisibility(View.GONE);
				dateButton.setVisibility(View.GONE);
				deleteButton.setVisibility(View.GONE);
				forwardButton.setVisibility(View.GONE);
				muteForwardButton.setVisibility(View.GONE);
				backButton.setVisibility(View.GONE);
				buttonsHidden=true;
			}
			return true;
		}
	};

	private OnClickListener deleteListener = new OnClickListener() {
		public void onClick(View v) {
			clearInput();
		}
	};

	/**
	 * Acts as a zero key: it appends "0" under the same per-mode limits as enterDigit, then sends
	 * the date command instead of a digit command.
	 */
	private OnClickListener dateListener = new OnClickListener() {
		public void onClick(View v) {
			if (!displaysBlanked) {
				inputActive = true;
				if (MainActivity.ibisMode.equals("2")) {
					if (digitCount2 < 2) {
						line2Display.append("0");
						digitCount2++;
					}
				}
				if (MainActivity.ibisMode.equals("3")) {
					if (digitCount3 < 3) {
						line2Display.append("0");
						digitCount3++;
					}
				}
				if (MainActivity.ibisMode.equals("1")) {
					if (digitCount1 < 5) {
						if (digitCount1 == 0) {
							line2Display.setText("");
							line2Display.append("0");
						} else
							line2Display.append("0");
						digitCount1++;
					}
				}

				// Sent even when the digit limit is already reached and nothing was appended.
				MainActivity.sendSocketMessage("IBIS_date");
			}
		}
	};


	private OnClickListener routeListener = new OnClickListener() {
		public void onClick(View v) {
			if (!displaysBlanked) {
				showRouteMode();
				MainActivity.sendSocketMessage("IBIS_setmode_route");
			}
		}
	};

	private OnClickListener lineListener = new OnClickListener() {
		public void onClick(View v) {
			if (!displaysBlanked) {
				showLineMode();
				MainActivity.sendSocketMessage("IBIS_setmode_linie");
			}
		}
	};

	private OnClickListener destinationListener = new OnClickListener() {
		public void onClick(View v) {
			if (!displaysBlanked) {
				showDestinationMode();
				MainActivity.sendSocketMessage("IBIS_setmode_ziel");
			}
		}
	};

	/**
	 * Forward, mute-forward and back have no displaysBlanked check, so they send even while the
	 * displays are blanked.
	 */
	private OnClickListener muteForwardListener = new OnClickListener() {
		public void onClick(View v) {
			MainActivity.sendSocketMessage("IBIS_stumm_vor");
		}
	};

	private OnClickListener forwardListener = new OnClickListener() {
		public void onClick(View v) {
			MainActivity.sendSocketMessage("IBIS_vor");
		}
	};

	private OnClickListener backListener = new OnClickListener() {
		public void onClick(View v) {
			MainActivity.sendSocketMessage("IBIS_rueck");
		}
	};

	private OnClickListener digit1Listener = new OnClickListener() {
		public void onClick(View v) {
			enterDigit(1);
		}
	};

	private OnClickListener digit2Listener = new OnClickListener() {
		public void onClick(View v) {
			enterDigit(2);
		}
	};

	private OnClickListener digit3Listener = new OnClickListener() {
		public void onClick(View v) {
			enterDigit(3);
		}
	};

	private OnClickListener digit4Listener = new OnClickListener() {
		public void onClick(View v) {
			enterDigit(4);
		}
	};

	private OnClickListener digit5Listener = new OnClickListener() {
		public void onClick(View v) {
			enterDigit(5);
		}
	};

	private OnClickListener digit6Listener = new OnClickListener() {
		public void onClick(View v) {
			enterDigit(6);
		}
	};

	private OnClickListener digit7Listener = new OnClickListener() {
		public void onClick(View v) {
			enterDigit(7);
		}
	};

	private OnClickListener digit8Listener = new OnClickListener() {
		public void onClick(View v) {
			enterDigit(8);
		}
	};

	private OnClickListener digit9Listener = new OnClickListener() {
		public void onClick(View v) {
			enterDigit(9);
		}
	};

	private OnClickListener enterListener = new OnClickListener() {
		public void onClick(View v) {
			if (!displaysBlanked) {
				// The enter command is sent first; then both lines are cleared and all counters
				// are zeroed so the next entry starts with its full limit. Unlike clearInput,
				// routeModeActive is left as it is.
				MainActivity.sendSocketMessage("IBIS_eingabe");
				line1Display.setText("");
				line2Display.setText("");
				digitCount2 = 0;
				digitCount1 = 0;
				digitCount3 = 0;
				inputActive = false;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.ibis_layout, container, false);
	}

	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);

		line1Display = (TextView) v.findViewById(R.id.disp_1);
		line2Display = (TextView) v.findViewById(R.id.disp_2);

		routeDisplay = (TextView) v.findViewById(R.id.disp_route);
		destinationDisplay = (TextView) v.findViewById(R.id.disp_ziel);
		lineDisplay = (TextView) v.findViewById(R.id.disp_linie);
		zoneDisplay = (TextView) v.findViewById(R.id.disp_zone);
		delayDisplay = (TextView) v.findViewById(R.id.delay);
		directionDisplay = (TextView) v.findViewById(R.id.richtung);
		// These starting texts are cleared straight away by blankDisplays, which also leaves the
		// fragment blanked so keys are ignored until restoreDisplays runs.
		routeDisplay.setText("00");
		destinationDisplay.setText("000");
		directionDisplay.setText("B");
		line2Display.setText("");
		// Runs before the buttons are looked up, which works because it only touches the text
		// views already assigned above.
		blankDisplays();

		deleteButton = (Button) v.findViewById(R.id.delete);
		deleteButton.setOnClickListener(deleteListener);
		dateButton = (Button) v.findViewById(R.id.date);
		dateButton.setOnClickListener(dateListener);
		enterButton = (Button) v.findViewById(R.id.eingabe);
		enterButton.setOnClickListener(enterListener);
		routeButton = (Button) v.findViewById(R.id.route);
		routeButton.setOnClickListener(routeListener);
		lineButton = (Button) v.findViewById(R.id.linie);
		lineButton.setOnClickListener(lineListener);
		destinationButton = (Button) v.findViewById(R.id.ziel);
		destinationButton.setOnClickListener(destinationListener);
		muteForwardButton = (Button) v.findViewById(R.id.vor_stumm);
		muteForwardButton.setOnClickListener(muteForwardListener);
		forwardButton = (Button) v.findViewById(R.id.vor);
		forwardButton.setOnClickListener(forwardListener);
		backButton = (Button) v.findViewById(R.id.rueck);
		backButton.setOnClickListener(backListener);
		digit1Button = (Button) v.findViewById(R.id.n1);
		digit1Button.setOnClickListener(digit1Listener);
		digit9Button = (Button) v.findViewById(R.id.n9);
		digit9Button.setOnClickListener(digit9Listener);
		digit2Button = (Button) v.findViewById(R.id.n2);
		digit2Button.setOnClickListener(digit2Listener);
		digit3Button = (Button) v.findViewById(R.id.n3);
		digit3Button.setOnClickListener(digit3Listener);
		digit4Button = (Button) v.findViewById(R.id.n4);
		digit4Button.setOnClickListener(digit4Listener);
		digit5Button = (Button) v.findViewById(R.id.n5);
		digit5Button.setOnClickListener(digit5Listener);
		digit6Button = (Button) v.findViewById(R.id.n6);
		digit6Button.setOnClickListener(digit6Listener);
		digit7Button = (Button) v.findViewById(R.id.n7);
		digit7Button.setOnClickListener(digit7Listener);
		digit8Button = (Button) v.findViewById(R.id.n8);
		digit8Button.setOnClickListener(digit8Listener);

		line1Display.setOnLongClickListener(toggleButtonsListener);

	}


	private void showRouteMode() {
		inputActive = true;
		line1Display.setText("ROUTE               :   ");
		routeModeActive = true;
	}

	private void showLineMode() {
		inputActive = true;
		line1Display.setText("LINIE/KURS          :   ");
		line2Display.setText(lineName);
	}

	private void showDestinationMode() {
		inputActive = true;
		line1Display.setText("Ziel                :   ");
	}

	private void enterDigit(int digit) {
		if (!displaysBlanked) {

			if (MainActivity.ibisMode.equals("2")) {
				if (digitCount2 < 2) {
					line2Display.append(Integer.toString(digit));
					digitCount2++;
				}
			}
			if (MainActivity.ibisMode.equals("3")) {
				if (digitCount3 < 3) {
					line2Display.append(Integer.toString(digit));
					digitCount3++;
				}
			}
			if (MainActivity.ibisMode.equals("1")) {
				if (digitCount1 < 5) {
					if (digitCount1 == 0) {
						line2Display.setText("");
						line2Display.append(Integer.toString(digit));
					} else
						line2Display.append(Integer.toString(digit));
					digitCount1++;
				}
			}
			MainActivity.sendSocketMessage("IBIS_" + digit);
		}
	}

	private void clearInput() {
		if (!displaysBlanked) {
			Log.d("IBIS2","Trying to send Button");
			// The delete command is sent before the local lines and counters are cleared;
			// inputActive is not reset here.
			MainActivity.sendSocketMessage("IBIS_loeschen");
			line1Display.setText("");
			line2Display.setText("");
			routeModeActive = false;
			digitCount2 = 0;
			digitCount1 = 0;
			digitCount3 = 0;
		}
	}

	/**
	 * The texts are emptied on every call, but the backgrounds switch to the off image and the
	 * flag is set only on the first call of a blanked period.
	 */
	public void blankDisplays() {
		line1Display.setText("");
		line2Display.setText("");
		routeDisplay.setText("");
		destinationDisplay.setText("");
		lineDisplay.setText("");
		zoneDisplay.setText("");
		delayDisplay.setText("");
		directionDisplay.setText("");

		if (!displaysBlanked) {
			line1Display.setBackgroundResource(R.drawable.displaytop_off);
			line2Display.setBackgroundResource(R.drawable.displaytop_off);
			routeDisplay.setBackgroundResource(R.drawable.displaytop_off);
			destinationDisplay.setBackgroundResource(R.drawable.displaytop_off);
			lineDisplay.setBackgroundResource(R.drawable.displaytop_off);
			zoneDisplay.setBackgroundResource(R.drawable.displaytop_off);
			delayDisplay.setBackgroundResource(R.drawable.displaytop_off);
			directionDisplay.setBackgroundResource(R.drawable.displaytop_off);
			displaysBlanked = true;
		}

	}

	/**
	 * Only swaps the backgrounds back; the texts stay empty until updateDisplays or key input
	 * fills them.
	 */
	public void restoreDisplays() {
		if (displaysBlanked) {
			line1Display.setBackgroundResource(R.drawable.displaytop);
			line2Display.setBackgroundResource(R.drawable.displaytop);
			routeDisplay.setBackgroundResource(R.drawable.displaytop);
			destinationDisplay.setBackgroundResource(R.drawable.displaytop);
			lineDisplay.setBackgroundResource(R.drawable.displaytop);
			zoneDisplay.setBackgroundResource(R.drawable.displaytop);
			delayDisplay.setBackgroundResource(R.drawable.displaytop);
		directionDisplay.setBackgroundResource(R.drawable.displaytop);
			displaysBlanked = false;
		}
	}


	/**
	 * Reads MainActivity's static status strings and pads them for fixed-width fields. Some padded
	 * values are written back into MainActivity, so repeated calls see the changed strings.
	 */
	public void updateDisplays() {
		try {
			// Odd numbers give direction A and even ones give B: "7" gives 7 % 2 = 1, so A. A
			// negative odd number yields -1 and so B. A value that is not a number leaves the
			// previous letter in place.
			if(Integer.parseInt(MainActivity.destinationName) % 2 > 0.5 )
				directionDisplay.setText("A");
			else 	directionDisplay.setText("B");
		} catch (NumberFormatException e) {
			Log.e("IBIS", "Not an Integer: IBIS Route");
		}
			try {
				// Parsed a second time for the route field: 5 shows as "05" and 12 as "12". If
				// parsing fails, the field keeps its last text.
				int routePrint = Integer.parseInt(MainActivity.destinationName);
				if (routePrint < 10) {
					routeDisplay.setText("0" + routePrint);
				} else
					routeDisplay.setText(Integer.toString(routePrint));
			} catch (NumberFormatException e) {
				Log.e("IBIS", "Not an Integer: IBIS Route");
			}


		// Only one zero is added per call and the result is written back, so "5" shows as "05" now
		// and "005" on the next call, after which the length check stops further padding.
		if(MainActivity.stopNameAlt.length() < 3) {

			StringBuilder sb = new StringBuilder(MainActivity.stopNameAlt);
			sb.insert(0,"0");
			MainActivity.stopNameAlt = sb.toString();
		}
		destinationDisplay.setText(MainActivity.stopNameAlt);

		// A trailing "00" is stripped from values longer than two characters, then one zero is
		// prepended if the value is shorter than three: "1200" becomes "12" and then "012"; "100"
		// becomes "1" and then "01".
		if(MainActivity.lineNumber.length() > 2) {

			if(MainActivity.lineNumber.substring(MainActivity.lineNumber.length()-2).equals("00")) {

				MainActivity.lineNumber = MainActivity.lineNumber.substring(0,MainActivity.lineNumber.length()-2);
			}
		}
		if(MainActivity.lineNumber.length() < 3) {

			StringBuilder sb = new StringBuilder(MainActivity.lineNumber);
			sb.insert(0,"0");
			MainActivity.lineNumber = sb.toString();
		}

		lineDisplay.setText(MainActivity.lineNumber);

		// The delay is shown only when a decimal part exists: sign "+", minutes " 3" and decimal
		// "5" give "+3.5".
		if(!MainActivity.delayDecimal.equals(""))
			delayDisplay.setText(MainActivity.delaySign + MainActivity.delayMinutes.trim() + "." + MainActivity.delayDecimal);
		else
			delayDisplay.setText("");
		zoneDisplay.setText(MainActivity.routeCode);

		// Only modes "0", "9" and "8" rewrite the two lines; in any other mode, including the
		// digit-entry modes, the typed input stays.
		if(MainActivity.ibisMode.equals("0")) {
			line1Display.setText(pickStopName(MainActivity.stopName,MainActivity.stopNameAlt,MainActivity.destinationAlt));
			line2Display.setText("");
		} else if(MainActivity.ibisMode.equals("9")) {
			line1Display.setText(MainActivity.scheduleTimeShort);
			line2Display.setText(MainActivity.clockHourMinute);
		} else if(MainActivity.ibisMode.equals("8")) {
			line1Display.setText(MainActivity.destinationId);
			line2Display.setText("");
		}


	}

	public void hideAllViews() {
		digit9Button.setVisibility(View.GONE);
		digit8Button.setVisibility(View.GONE);
		digit7Button.setVisibility(View.GONE);
		digit6Button.setVisibility(View.GONE);
		digit5Button.setVisibility(View.GONE);
		digit4Button.setVisibility(View.GONE);
		digit3Button.setVisibility(View.GONE);
		digit2Button.setVisibility(View.GONE);
		digit1Button.setVisibility(View.GONE);
		enterButton.setVisibility(View.GONE);
		routeButton.setVisibility(View.GONE);
		lineButton.setVisibility(View.GONE);
		destinationButton.setVisibility(View.GONE);
		dateButton.setVisibility(View.GONE);
		deleteButton.setVisibility(View.GONE);
		forwardButton.setVisibility(View.GONE);
		muteForwardButton.setVisibility(View.GONE);
		backButton.setVisibility(View.GONE);

		line1Display.setVisibility(View.GONE);
		line2Display.setVisibility(View.GONE);
		delayDisplay.setVisibility(View.GONE);
		lineDisplay.setVisibility(View.GONE);
		directionDisplay.setVisibility(View.GONE);
		routeDisplay.setVisibility(View.GONE);
		destinationDisplay.setVisibility(View.GONE);
		zoneDisplay.setVisibility(View.GONE);
	}

	// Always shows the first name; the other two are currently ignored.
	public String pickStopName(String one, String two, String three) {
		return one;
	}
}
