/*
 * Keeps the stored speed-limit points, reports when the device passes one, and saves and restores
 * them in a private file on background tasks. The full list is in triggers; points within 8 km of
 * a reference fix are copied into local_triggers and checked on each fix by a per-point state
 * machine. Restore runs only when pro is true, and until it sets loaded, adds and deletes are
 * refused with a toast and locationUpdate returns 0.
 */
package com.jaltara.speedwatchercore;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.view.Gravity;
import android.widget.Toast;

import com.jaltara.speedwatchercore.Trigger.state_type;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class limitmanager {
	/**
	 * Full list; each trigger's id should equal its index here, and ids are reassigned on every
	 * rebuild of the local set.
	 */
	private ArrayList<Trigger> triggers;
	private ArrayList<Trigger> local_triggers;
	/**
	 * Fix the local set was last built around; null until the first usable fix.
	 */
	private Location local_triggers_loc;
	/**
	 * True when no local trigger was ARMED or TRIGGERED after the last update, so the local set
	 * can be rebuilt without resetting a point mid-pass.
	 */
	private boolean all_waiting=true;
	private int last_triggered_id=-1;
	private Context ctxt;  // needed for toasts & for context
	public boolean loaded = false;  // set true when data is restored
	
	public limitmanager(Context c,boolean pro) {
		ctxt=c;
		triggers= new ArrayList<Trigger>();
		local_triggers = new ArrayList<Trigger>();
		loaded = false;
		if (pro) new restoreTask().execute();
	}
	
	public int getLocalLimits() {
		return(local_triggers.size());
		}
	
	public void addTrigger(int speed, Location loc, int brng) {
		if (!loaded) {
			Toast t = Toast.makeText(ctxt, "Can't store location because there was an error reading the previously stored locations!", Toast.LENGTH_LONG);
			 t.setGravity(Gravity.TOP, 0, 0);
			 t.show();
			 return;
		}		
		if (loc!=null) {
			Trigger trig = new Trigger(loc.getLatitude(),loc.getLongitude(),brng,speed);
			// Appended at the end, so its id equals its index; it joins the local set directly
			// because it sits at the current position.
			trig.id=triggers.size();			
			trig.state=state_type.WAITING;
			triggers.add(trig);
			local_triggers.add(trig);
			new saveTask().execute();
			Toast t = Toast.makeText(ctxt, "Saved new speed limit location!", Toast.LENGTH_LONG);
			 t.setGravity(Gravity.TOP, 0, 0);
			 t.show();
		}
	}
		
	public void deletePrev() {
		if (last_triggered_id==-1 || !loaded) {
			Toast t = Toast.makeText(ctxt, "You have not passed a trigger yet to delete!", Toast.LENGTH_LONG);
			 t.setGravity(Gravity.TOP, 0, 0);
			 t.show();
		}
		else {
				// Removing shifts later indices down, so the local set is rebuilt to renumber ids
				// and reset states before saving.
				triggers.remove(last_triggered_id);				
			    updateLocalTriggers(local_triggers_loc);
			    new saveTask().execute();
				Toast t = Toast.makeText(ctxt, "Deleted trigger ID="+last_triggered_id, Toast.LENGTH_LONG);
				last_triggered_id=-1;
				t.setGravity(Gravity.TOP, 0, 0);
				t.show();
		}
	}
	
	public void deleteLast() {
		if (triggers.size()>0 && loaded) {
				triggers.remove(triggers.size()-1);
				if (last_triggered_id==triggers.size()) last_triggered_id=-1;  // the passed trigger is gone
				updateLocalTriggers(local_triggers_loc);
				new saveTask().execute();
				Toast t = Toast.makeText(ctxt, "Deleted last stored speed limit location! " + triggers.size() + " triggers remaining.", Toast.LENGTH_LONG);
				t.setGravity(Gravity.TOP, 0, 0);
				t.show();
		}
		else {
				Toast t = Toast.makeText(ctxt, "There are no stored speed limit locations to delete!", Toast.LENGTH_LONG);
				t.setGravity(Gravity.TOP, 0, 0);
				t.show();
		}		
	}
	
	public int locationUpdate(Location loc) {    // returns 0 if no trigger otherwise returns the trigger's speed
		Location trig_locn = new Location("gps");
		int retval=0;
		if (loaded && loc != null) {
			
		    // The set is rebuilt after 5 km of travel; with its 8 km radius the current position
		    // stays at least 3 km inside it, so no trigger within 100 m is missed.
		    if (local_triggers_loc==null) {
		    	updateLocalTriggers(loc);
		    }
		    else if (local_triggers_loc.distanceTo(loc) > 5000f && all_waiting )  // 5km but only if all triggers currently waiting
				         updateLocalTriggers(loc);	
		        float dist;
		 	    all_waiting=true;
		 	
				for (int n = 0 ; n < local_triggers.size(); n++) {
				   Trigger t = local_triggers.get(n);			
				   trig_locn.setLatitude(t.mlat);
				   trig_locn.setLongitude(t.mlng);					
				   dist = loc.distanceTo(trig_locn);	
				   // brng_diff compares the bearing from the fix toward the trigger with the
				   // stored bearing, wrapped into -180..180; for example, stored 10 and current
				   // 350 give 340, then -20.
				   int brng = (int)loc.bearingTo(trig_locn);  
				   int brng_diff = brng - t.mbrng;
				   if (brng_diff>180) brng_diff=brng_diff-360;
				   else if (brng_diff < -180) brng_diff=brng_diff+360;
					
				   // A pass needs arming within 100 m while the trigger lies within 45 degrees of
				   // the stored bearing, then the bearing swinging beyond 135 degrees, so the
				   // point is behind; with stored 10, a bearing of 20 arms and a later 190
				   // triggers.
				   switch (t.state) {
					  case WAITING:					  					
						  if (dist < 100 && brng_diff > -45 && brng_diff < 45 ) t.state=state_type.ARMED;
					      break;
					  case ARMED:	
						  if (dist >= 100) t.state=state_type.WAITING;
						  else if (brng_diff > 135 || brng_diff < -135) {
							t.state=state_type.TRIGGERED;
					    	last_triggered_id=t.id;	    	
					    	// If several triggers fire on one fix, the speed of the last one in
					    	// the list is returned.
					    	retval=t.mspeed;
					      } 
						  break;			      
					  case TRIGGERED:
					      if (dist >= 100) t.state=state_type.WAITING;
					      else if (brng_diff > -45 && brng_diff < 45 ) t.state=state_type.ARMED;
					      break;
				   }
				   if (t.state!=state_type.WAITING) all_waiting=false; 
				}
		}	
	  return(retval);
	}
			
	private void updateLocalTriggers(Location loc) {
			   float [] results = new float[1];	
			   if (loc!=null) {
					local_triggers.clear();
					for (int n = 0 ; n < triggers.size(); n++) {
							Trigger t = triggers.get(n);
							t.id=n;
							t.state=state_type.WAITING;
							// Rebuilding resets every trigger to WAITING and renumbers ids to list
							// indices, so any pass in progress starts over.
							Location.distanceBetween(t.mlat,t.mlng,loc.getLatitude(),loc.getLongitude(),results);
							if (results[0] <=8000) local_triggers.add(t);
					}
					local_triggers_loc=loc;
			   }
	}

	
	/**
	 * Each save is a new task holding its own copy; only the non-transient fields of each trigger
	 * reach the file.
	 */
	private class saveTask extends AsyncTask<Void,Void,Integer> {
        // Taken on the UI thread, so later edits can't change the list while it is written
        private final ArrayList<Trigger> saved = new ArrayList<Trigger>(triggers);

        @Override
        protected Integer doInBackground(Void... params) {
            Integer numloc = null;
     		if (saved.size()>0) {
     			FileOutputStream fos = null;
	            try {
		         	fos = ctxt.openFileOutput("limit_locations", Context.MODE_PRIVATE);
			        ObjectOutputStream oos = new ObjectOutputStream(fos);
			        oos.writeObject(saved);
			        oos.close();
			        fos.close();
			        numloc = saved.size();
		        } 	
	            catch (FileNotFoundException e) {}
	            catch (IOException e) {}
	            finally { if (fos!=null) try { fos.close(); } catch (IOException e) {} }
            } else {   // if list is empty then no need to save, just reset the file
     			ctxt.deleteFile("limit_locations");
     			numloc=0;
            }
            return(numloc);
        }

        @SuppressWarnings("deprecation")
		@Override
        protected void onPostExecute(Integer num) {
            if (num==null) Toast.makeText(ctxt, "Error saving locations!", Toast.LENGTH_LONG).show();
        }    
	}  // end saveTask
	
// -----------------------------------	
	
	private class restoreTask extends AsyncTask<Void,Void,Integer> {
        @Override
        protected Integer doInBackground(Void... params) {
        	Integer numloc = null;
			// Runs off the UI thread and replaces triggers outright; loaded is still false
			// meanwhile, so the other methods leave the list alone.
			triggers.clear();				        	
        	try {
		         FileInputStream fis=ctxt.openFileInput("limit_locations");
		         ObjectInputStream ois = new ObjectInputStream(fis);
		         triggers=(ArrayList<Trigger>) ois.readObject();
		         ois.close();
		         fis.close();
		         numloc = triggers.size();
        	} catch (FileNotFoundException e) {  //No file = delete all triggers
        		 numloc = 0;
			} catch (IOException e) {      
			}  catch (ClassNotFoundException e) {
			} 
			return(numloc);
        }

        @SuppressWarnings("deprecation")
		@Override
        protected void onPostExecute(Integer num) {
            // A missing file counts as success with an empty list, so loaded becomes true; only a
            // read or class error leaves it false, which blocks every later edit and save.
            if (num !=null) {
				Toast t = Toast.makeText(ctxt, "Loaded " + triggers.size() + " speed limit locations", Toast.LENGTH_LONG);
				 t.setGravity(Gravity.TOP, 0, 0);
				 t.show();
				 loaded=true;
            } else {
        		Toast.makeText(ctxt,"Error loading saved locations!",Toast.LENGTH_LONG).show();
				loaded=false;            	
            }
        }
 	}   // end restoreTask	
	
	
}
