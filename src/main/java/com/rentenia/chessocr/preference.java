/*
 * Builds the camera settings screen from an XML preference layout, then adapts it to what
 * CamaraPreview reports the camera supports. Flash mode, continuous video focus and ISO entries
 * are removed from category "cat1" when unsupported, while the ISO and video-size lists are filled
 * with names and values taken from CamaraPreview.
 */
package com.rentenia.chessocr;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;

public class preference extends PreferenceActivity {

	/**
	 * Reused as a scratch reference for whichever preference is about to be removed.
	 */
	Preference givenModePref;
	PreferenceCategory operatingParams;
	/**
	 * Static, so each onCreate overwrites the arrays shared by all instances of this screen.
	 */
	private static String[] allisoValues=null;
	private static String[] allisoValuesNames=null;
	private static String[] allvideoSizes=null;
	private static String[] allvideoSizesNames=null;
	private static boolean haveSetMenus=false;
	private final static String LOGTAG="ChessOcr";
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before any findPreference call, since the keys used below only exist once this
		// layout is loaded.
		addPreferencesFromResource(R.xml.preference);
		
		
		
		
		if (!CamaraPreview.doesFlashModeExist()) {
		      givenModePref = findPreference("flashmode");
		      PreferenceCategory cameraCategory = (PreferenceCategory) findPreference("cat1");
		      cameraCategory.removePreference(givenModePref);
		      
		}
		
		if (!CamaraPreview.doescontvideoFocusExist()) {
		      givenModePref = findPreference("continvidauto");
		      PreferenceCategory cameraCategory = (PreferenceCategory) findPreference("cat1");
		      cameraCategory.removePreference(givenModePref);
		      
		}
	
	    allisoValues=CamaraPreview.getallisoValues();
	    allisoValuesNames=CamaraPreview.getallisoValuesNames();
	    
	    
	    // A null values array is treated as no ISO support, so the ISO preference is removed
	    // instead of filled.
	    if(allisoValues!=null){
		    ListPreference isoValue=(ListPreference)findPreference("isovalue");
		    
		    
		    // Entries are the labels shown and entry values are what gets stored; they pair by
		    // index.
		    isoValue.setEntries(allisoValuesNames);
		    isoValue.setEntryValues(allisoValues);
	    }
	    else {
	    	givenModePref = findPreference("isovalue");
		      PreferenceCategory cameraCategory = (PreferenceCategory) findPreference("cat1");
		      cameraCategory.removePreference(givenModePref);
	      
	    }
	    
	    
	    allvideoSizes=CamaraPreview.getallvideoSizes();
	    allvideoSizesNames=CamaraPreview.getallvideoSizesNames();
	    
	    
	    // Unlike the ISO list, the video-size list is filled in every case.
	    ListPreference videoSize=(ListPreference)findPreference("videosize");
	    
	    
	    videoSize.setEntries(allvideoSizesNames);
	    videoSize.setEntryValues(allvideoSizes);
	  }
		
	}
