/*
 * Shows a panel of image buttons where each tap briefly tints the tapped image green and sends a
 * fixed command string through MainActivity.sendSocketMessage. The L1 to L3 and T images each send
 * their own set command. The three up arrows share one listener and the three down arrows share
 * another, so each group sends the same command whichever line's arrow is tapped. The T arrows
 * send step commands instead. onCreateView inflates the layout, and onViewCreated then binds the
 * views and listeners.
 */
package de.talvanor.ibiscontrol;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;

public class RollbandFragment extends Fragment {

	ImageView line1View, line2View, line3View, tView, line1UpView, line2UpView, line3UpView;
	ImageView	line1DownView, line2DownView, line3DownView, tUpView, tDownView;
	SharedPreferences	prefs;


	private OnClickListener line1Listener = new OnClickListener() {
        public void onClick(View v) {
            flashImage(line1View);
            MainActivity.sendSocketMessage("rollband_setL1");
        }
    };

	private OnClickListener line2Listener = new OnClickListener() {
		public void onClick(View v) {
			flashImage(line2View);
			MainActivity.sendSocketMessage("rollband_setL2");
		}
	};

    private OnClickListener line3Listener = new OnClickListener() {
		public void onClick(View v) {
			flashImage(line3View);
			MainActivity.sendSocketMessage("rollband_setL3");
		}
	};

	private OnClickListener tListener = new OnClickListener() {
		public void onClick(View v) {
			flashImage(tView);
			MainActivity.sendSocketMessage("rollband_sett");
		}
	};
    /**
     * Casts the clicked view instead of using a field, which lets one instance flash whichever of
     * L1up, L2up or L3up was tapped; it must only be attached to ImageViews.
     */
    private OnClickListener upListener = new OnClickListener() {
		public void onClick(View v) {
			flashImage((ImageView) v);
			MainActivity.sendSocketMessage("rollband_up");
		}
	};
    private OnClickListener downListener = new OnClickListener() {
		public void onClick(View v) {
			flashImage((ImageView) v);
			MainActivity.sendSocketMessage("rollband_down");
		}
	};
	private OnClickListener stepUpListener = new OnClickListener() {
		public void onClick(View v) {
			flashImage(tUpView);
			MainActivity.sendSocketMessage("rollband_step_up");
		}
	};
	private OnClickListener stepDownListener = new OnClickListener() {
		public void onClick(View v) {
			flashImage(tDownView);
			MainActivity.sendSocketMessage("rollband_step_down");
		}
	};

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		return inflater.inflate(R.layout.rollband_layout, container, false);
	}

	// Tints the image green and clears the tint again after 200 ms.
	public void flashImage(final ImageView image) {

			// MULTIPLY with opaque green keeps only the green channel of each pixel.
			image.setColorFilter(0xff00ff00, PorterDuff.Mode.MULTIPLY);
		// The wait runs on a background thread so the UI thread is not blocked, and the tint is
		// cleared on the UI thread because views may only be changed there. The catch also covers
		// getActivity() returning null if the fragment is detached during the wait.
		new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(200);
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							image.clearColorFilter();
							image.invalidate();
							Log.d("omsi","Thread executed!!!!");
						}
					});
				} catch (Exception e) {
					Log.d("omsi","Exception " + e);
				}
			}
		}).start();
    }

	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view,savedInstanceState);
		line1UpView =  (ImageView) view.findViewById(R.id.L1up);
		line1UpView.setOnClickListener(upListener);
		line2UpView =  (ImageView) view.findViewById(R.id.L2up);
		line2UpView.setOnClickListener(upListener);
		line3UpView =  (ImageView) view.findViewById(R.id.L3up);
		line3UpView.setOnClickListener(upListener);
		line1DownView =  (ImageView) view.findViewById(R.id.L1down);
		line1DownView.setOnClickListener(downListener);
		line2DownView =  (ImageView) view.findViewById(R.id.L2down);
		line2DownView.setOnClickListener(downListener);
		line3DownView =  (ImageView) view.findViewById(R.id.L3down);
		line3DownView.setOnClickListener(downListener);
		line1View =  (ImageView) view.findViewById(R.id.L1);
		line1View.setOnClickListener(line1Listener);
		line2View =  (ImageView) view.findViewById(R.id.L2);
		line2View.setOnClickListener(line2Listener);
		line3View =  (ImageView) view.findViewById(R.id.L3);
		line3View.setOnClickListener(line3Listener);
		tView =  (ImageView) view.findViewById(R.id.T);
		tView.setOnClickListener(tListener);
		tUpView =  (ImageView) view.findViewById(R.id.Tup);
		tUpView.setOnClickListener(stepUpListener);
		tDownView =  (ImageView) view.findViewById(R.id.Tdown);
		tDownView.setOnClickListener(stepDownListener);
	}

}
