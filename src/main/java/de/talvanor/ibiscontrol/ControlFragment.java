/*
 * Shows bus state icons and, when one is tapped, sends a command string through
 * MainActivity.sendSocketMessage. onViewCreated looks up the views and attaches one listener to
 * each. Most listeners first call flashGreen for brief visual feedback. They then choose the
 * message, some from static state on MainActivity such as busName, the blinker flags or
 * interiorLightOn. flashGreen tints the icon on the UI thread, waits on a background thread and
 * posts the tint removal back to the UI thread.
 */
package de.talvanor.ibiscontrol;

import android.app.Fragment;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class ControlFragment extends Fragment {
	
	ImageView parkingLight, headlight, interiorLight, door1, door2, door3, door4, leftBlinker, rightBlinker;
	TextView stopName;
	/**
	 * Public, unlike the other view fields, so code outside the fragment can reach it; it is set
	 * in onViewCreated and is null before that.
	 */
	public TextView passengerCount;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.control_layout, container, false);
	}
	
	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        parkingLight = (ImageView) view.findViewById(R.id.standlicht);
        headlight = (ImageView) view.findViewById(R.id.abblendlicht);
        interiorLight = (ImageView) view.findViewById(R.id.indoor_light);
        passengerCount = (TextView) view.findViewById(R.id.amountPax);
        door1 = (ImageView) view.findViewById(R.id.door_1);
        door2 = (ImageView) view.findViewById(R.id.door_2);
        door3 = (ImageView) view.findViewById(R.id.door_3);
        door4 = (ImageView) view.findViewById(R.id.door_4);
        stopName = (TextView) view.findViewById(R.id.stop_name);
        leftBlinker = (ImageView) view.findViewById(R.id.blinker_l);
        rightBlinker = (ImageView) view.findViewById(R.id.blinker_r);
        
        // Each blinker acts as a toggle by reading the current state from MainActivity: if this
        // side is already on, blinker_off is sent, otherwise blinker_left. The listener does not
        // update leftBlinkerOn itself, so the choice on the next tap depends on whatever sets that
        // flag.
        leftBlinker.setOnClickListener(new View.OnClickListener() {
        	@Override
            public void onClick(View v) {
        		flashGreen(leftBlinker);
        		if(MainActivity.leftBlinkerOn){
        			MainActivity.sendSocketMessage("blinker_off");
        		}else{
        			MainActivity.sendSocketMessage("blinker_left");
        		}
        	}
        });
        
        rightBlinker.setOnClickListener(new View.OnClickListener() {
        	@Override
            public void onClick(View v) {
        		flashGreen(rightBlinker);
        		if(MainActivity.rightBlinkerOn){
        			MainActivity.sendSocketMessage("blinker_off");
        		}else{
        			MainActivity.sendSocketMessage("blinker_right");
        		}
        	}
        });
        
        // Tapping the stop name sends bus_stopbrake for every bus name and, unlike the icons,
        // gives no green flash.
        stopName.setOnClickListener(new View.OnClickListener() {
        	@Override
            public void onClick(View v) {
        		if(MainActivity.busName.equals("Solaris Urbino 12")){
        			MainActivity.sendSocketMessage("bus_stopbrake");
        		}else{
        			MainActivity.sendSocketMessage("bus_stopbrake");
        		}
        	}
        });
        
        parkingLight.setOnClickListener(new View.OnClickListener() {
        	@Override
            public void onClick(View v) {
        		flashGreen(parkingLight);
        		MainActivity.sendSocketMessage("standlicht_toggle");
        	}
        });
        
        headlight.setOnClickListener(new View.OnClickListener() {
        	@Override
            public void onClick(View v) {
        		flashGreen(headlight);
        		MainActivity.sendSocketMessage("scheinwerfer_toggle");
        	}
        });
        
        // Returning true marks the long press as handled, so Android does not also deliver the
        // click and send scheinwerfer_toggle after fernlicht_toggle.
        headlight.setOnLongClickListener(new View.OnLongClickListener() {
        	@Override
            public boolean onLongClick(View v) {
        		flashGreen(headlight);
        		MainActivity.sendSocketMessage("fernlicht_toggle");
        		return true;
        	}
        });
        
        interiorLight.setOnClickListener(new View.OnClickListener() {
        	@Override
            public void onClick(View v) {
        		flashGreen(interiorLight);
        		// For the two listed bus names, the light is switched per deck, with the message
        		// chosen from interiorLightOn; all other buses get licht_beide_toggle.
        		if(MainActivity.busName.equals("MB O530/520 (2 Türen)") || MainActivity.busName.equals("MB O530 (G) (3 Türen)")){
        			if(MainActivity.interiorLightOn){
        				MainActivity.sendSocketMessage("licht_oberdeck_toggle");
        			}else{
        				MainActivity.sendSocketMessage("licht_unterdeck_toggle");
        			}
        		}else{
        			MainActivity.sendSocketMessage("licht_beide_toggle");
        		}
        	}
        });
        
        // Door messages are numbered from zero, so door1 sends bus_door_0_toggle and door4
        // bus_door_3_toggle.
        door1.setOnClickListener(new View.OnClickListener() {
        	@Override
            public void onClick(View v) {
        		flashGreen(door1);
        		MainActivity.sendSocketMessage("bus_door_0_toggle");
        	}
        });
        
        door2.setOnClickListener(new View.OnClickListener() {
        	@Override
            public void onClick(View v) {
        		// For the listed bus names the tap returns before flashGreen, so the icon gives no
        		// feedback and nothing is sent; door3 and door4 do the same for their own lists.
        		if(MainActivity.busName.equals("Solaris Urbino 12") || MainActivity.busName.equals("Solaris Urbino 18")){
        			return;
        		}
        		flashGreen(door2);
        		MainActivity.sendSocketMessage("bus_door_1_toggle");
        	}
        });
        
        door3.setOnClickListener(new View.OnClickListener() {
        	@Override
            public void onClick(View v) {
        		if(MainActivity.busName.equals("D92") || MainActivity.busName.equals("GN92") || MainActivity.busName.equals("Solaris Urbino 18")){
        			return;
        		}
        		flashGreen(door3);
        		MainActivity.sendSocketMessage("bus_door_2_toggle");
        	}
        });
        
        door4.setOnClickListener(new View.OnClickListener() {
        	@Override
            public void onClick(View v) {
        		if(MainActivity.busName.equals("D92") || MainActivity.busName.equals("GN92")){
        			return;
        		}
        		flashGreen(door4);
        		MainActivity.sendSocketMessage("bus_door_3_toggle");
        	}
        });
	}
	
	// Tints the image green and clears the tint again after 200 ms
	public void flashGreen(final ImageView image){
		// Multiplying by opaque pure green keeps each pixel's green channel and sets red and blue
		// to zero.
		image.setColorFilter(0xff00ff00, PorterDuff.Mode.MULTIPLY );
		// The 200 ms wait runs on a new thread so the UI thread is not blocked, and the view may
		// only be changed on the UI thread, hence runOnUiThread. Any exception during the wait or
		// the hand-off is logged, and the tint then stays.
		new Thread(new Runnable(){
			@Override
		    public void run(){
		        try {
		            Thread.sleep(200);
		            getActivity().runOnUiThread(new Runnable() {
		                @Override
		                public void run() {
		                    image.clearColorFilter();
		                    image.invalidate();
		                    Log.d("omsi", "Thread executed!!!!");
		                }
		            });                  
		        } catch (Exception e) {
		            Log.d("omsi", "Exception " + e);
		        }
		    }
		}).start();
	}

}
