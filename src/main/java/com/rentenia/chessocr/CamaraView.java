/*
 * Runs the camera screen of a chess recognition app. On create it loads localized strings, sets up
 * preferences and a PGN file in an app folder on external storage, and records whether another app
 * started it to get a FEN and whether demo mode applies. Each resume builds a frame holding a
 * camera preview and an overlay, and hands them the shared clipboard, preferences and files; a
 * pause takes those references back and drops both views. Menu items manage the current PGN file
 * through dialogs, which keep the "recogpgns" preference, recogPgnName, savedPgnFile and the
 * preview's copy in step, and pass the clipboard text to other chess apps. On leaving, the
 * clipboard text becomes the result FEN if the preview reports that one was created.
 */
package com.rentenia.chessocr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

/**
 * Several fields are static, so a new instance of this activity overwrites the clipboard,
 * preference objects, typeface and demo state that an earlier instance set.
 */
public class CamaraView extends Activity {
  /**
   * Item ids passed to Menu.add and matched in onOptionsItemSelected; each must stay distinct,
   * because two items with the same id would reach the same case.
   */
  private static final int MENU_ANALYSE          = 2;
  private static final int MENU_SETTINGS         = 3;
  private static final int MENU_HELP             = 4;
  private static final int MENU_EXIT             = 5;
  private static final int MENU_PGN_OPEN         = 6;
  private static final int MENU_PGN_INFO         = 7;
  private static final int MENU_PGN_NEW          = 8;
  private static final int MENU_PGN_CLEAR        = 9;
  private static final int MENU_PGN_RENAME       = 10;
  private static final int MENU_PGN_TEST         = 11;
  private static final int MENU_CHESSBASE        = 12;
  private static final int MENU_PGN_SHARE        = 13;
  private static final int MENU_HINTS            = 14;
  private static final int MENU_PGN_OLD          = 15;
  
  private static final String LOGTAG = "ChessOcr";
  /**
   * Starting value of the demo counter, stored under "demo_count" on the first demo-mode run and
   * also written to the stats file when that file is first created.
   */
  private static final int maxdemoCount = 25;
  /**
   * Set in onCreate to the negation of the signature check on the pro package, then passed to the
   * preview in Load.
   */
  private static boolean demoMode = false;
  
  FrameLayout alParent;
  CamaraPreview cv = null;
  /**
   * PGN file in use, always named recogPgnName + ".pgn" inside myDirName; each change is also
   * pushed to cv so the preview writes to the same file.
   */
  File savedPgnFile;
  /**
   * Scratch target built by the rename, new and old dialogs before it may replace savedPgnFile.
   */
  File newSavedPgnFile;
  File statsFile;
  private File dir;
  private Activity currentActivity;
  private static Context myContext;  
  private String help[];
  private static ClipboardManager clipboard;
  private static Typeface chessType;
  /**
   * Activity-private preferences holding "have_set_drecog", "recogpgns" and "demo_count"; sp holds
   * the app's default preferences, such as "savePgn" and "doubleRecog", which the settings screen
   * edits.
   */
  private static SharedPreferences settingsActivity;
  private static SharedPreferences.Editor prefEditor;
  private static SharedPreferences.Editor settingsPrefEditor;
  
  private String myFen = null;
  private boolean fenCreated;
  OverlayView dv = null;
  SharedPreferences sp;
  /**
   * True only when the launch intent is ACTION_GET_CONTENT with type application/x-chess-fen; it
   * hides the analysis and PGN menu items and is passed to the preview.
   */
  private boolean invokedfromApp;
  private static int demoCount;
  private boolean haveSetDoubleRecog;

  private String recogPgnName;
  private String appName;
  private String myDirName;
  private String clear_message;
  private String new_message;
  private String old_message;
  private String rename_message;
  private String delete_message;
  private String dialog_ok;
  private String dialog_cancel;
  private String dialog_delete;
  private String dialog_keep;
  private String saving_in_text;
  private String which_contains_text;
  private String figures_text;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Resources res = getResources();
    appName = res.getString(R.string.app_name);
    help = res.getStringArray(R.array.help_array);
    clear_message = res.getString(R.string.clear_message);
    delete_message = res.getString(R.string.delete_message);
    rename_message = res.getString(R.string.rename_message);
    new_message = res.getString(R.string.new_message);
    old_message = res.getString(R.string.old_message);
    dialog_ok = res.getString(R.string.dialog_ok);
    dialog_cancel = res.getString(R.string.dialog_cancel);
    dialog_delete = res.getString(R.string.dialog_delete);
    dialog_keep = res.getString(R.string.dialog_keep);
    saving_in_text = res.getString(R.string.saving_in_text);
    which_contains_text = res.getString(R.string.which_contains_text);
    figures_text = res.getString(R.string.figures_text);
    // Every PGN file and the stats file live in a folder named after the app at the root of
    // external storage.
    String baseDir = Environment.getExternalStorageDirectory().getAbsolutePath();
    myDirName    = baseDir + "/" + appName;
    
    chessType = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/ChessCases.ttf");
    clipboard =  (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
    
    // finish() does not return from onCreate, so the steps after each of these checks still run.
    if (null == clipboard)
    	this.finish();

    settingsActivity = getPreferences(Context.MODE_PRIVATE);
    if (null == settingsActivity)
    	this.finish();

    prefEditor = settingsActivity.edit();
    if (null == prefEditor)
    	this.finish();
    
    // passing false as 3rd arg means set the defaults only once
    PreferenceManager.setDefaultValues(this, R.xml.preference, false);
    
    sp = PreferenceManager.getDefaultSharedPreferences(this);
    if (null == sp)
    	this.finish();
    
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    
    // One-time setup: the first launch sets the flag and, on CPUs that are not slow, turns
    // doubleRecog on; later launches skip this block, so a value the user has since changed is
    // kept.
    haveSetDoubleRecog = settingsActivity.getBoolean("have_set_drecog", false);
    if (!haveSetDoubleRecog) {
    	prefEditor.putBoolean("have_set_drecog", true);
    	prefEditor.commit();
    	// set defaults
    	if (!isSlowProcessor()) {
    		settingsPrefEditor = sp.edit();
    		if (null == settingsPrefEditor)
    			this.finish();
    		settingsPrefEditor.putBoolean("doubleRecog", true);
    		settingsPrefEditor.commit();
    	}
    }
    
    myContext = getApplicationContext();
    currentActivity = this;
    dir = new File(myDirName);
    if (!dir.isDirectory()) {
    	dir.mkdirs();
        }
    // The default name is stored right away so later launches and the dialogs all read the same
    // key.
    recogPgnName = settingsActivity.getString("recogpgns", null);
    if (null == recogPgnName) {
    	recogPgnName = "recogFigs";
    	prefEditor.putString("recogpgns", recogPgnName);
    	prefEditor.commit();
    }
    savedPgnFile = new File(myDirName + "/"+ recogPgnName +".pgn");
    try {
    	// An empty file is created so the info, share and open items have one to use; a failure
    	// only prints a stack trace and leaves savedPgnFile naming a file that does not exist.
    	if (!savedPgnFile.exists()) {
    		savedPgnFile.createNewFile();
    	}
    	}
    catch (FileNotFoundException e) {
    			e.printStackTrace();
    }    	
      	catch (IOException e) {
    			e.printStackTrace();
    }
    
    Intent our_intent = getIntent(); 
    if (Intent.ACTION_GET_CONTENT.equals(our_intent.getAction()) && "application/x-chess-fen".equals(our_intent.getType())) {
    	// invoked by another app asking for a FEN
    	invokedfromApp = true;
        }
    else {
    	// regular launch
    	invokedfromApp = false;
        }
    
    // With a signature match the pro title is shown and demo mode is off; a missing package or one
    // signed differently both leave demo mode on.
    boolean proInstalled = isPackageInstalled(this, "com.rentenia.chessocrpro");
    demoMode = proInstalled ? false : true;
    if (proInstalled) {
    	setTitle(res.getString(R.string.pro_app_name));    	
        }

    if (demoMode) {
    	// -1 marks a counter never stored: the first run stores 25, and a later run reading 0 or
    	// less shows the demo title; this class only reads the counter after that.
    	demoCount = settingsActivity.getInt("demo_count", -1);
    	if (-1 == demoCount) {
    		// first run
    		demoCount = maxdemoCount;
    		prefEditor.putInt("demo_count", demoCount);
    		prefEditor.commit();
        }
    	else{
        	if (demoCount <= 0)
        		setTitle(res.getString(R.string.demo_app_name));
        }
    	   
    // statsFile is assigned only in demo mode and stays null otherwise. write(int) stores just the
    // low 8 bits of demoCount, so 25 is written as a single byte.
    statsFile = new File(myDirName + "/"+ "stats");
    try {
    	if (!statsFile.exists()) {
    		statsFile.createNewFile();
            FileOutputStream fo = new FileOutputStream(statsFile, false); // overwrite file
            fo.write(demoCount);
            fo.close();
        }
    }
    catch (FileNotFoundException e) {
    			e.printStackTrace();
    }    	
      	catch (IOException e) {
    			e.printStackTrace();
    }
 }	
    
    // The same subtitle logic appears in onResume and in each file dialog, so a change to its text
    // belongs in all of them.
    boolean savePgn = sp.getBoolean("savePgn", true);
    String actionSubtitle;
    if (savePgn) {
    	actionSubtitle = "Idle - Saving in " + recogPgnName +".pgn";
    }
    	else {
    		actionSubtitle = "Idle - Not saving PGN";
    	}
    getActionBar().setSubtitle(actionSubtitle);
} 
    
    /**
     * True when neither the primary nor the secondary ABI equals armeabi-v7a, ignoring case; for
     * example "armeabi" with "unknown" gives true, while any device reporting armeabi-v7a in
     * either field gives false.
     */
    public boolean isSlowProcessor() {
    	return ((!Build.CPU_ABI.equalsIgnoreCase("armeabi-v7a")) &&
    			(!Build.CPU_ABI2.equalsIgnoreCase("armeabi-v7a")));
    }
    
    /**
     * Compares the signing certificates of this app and the named package; only an existing
     * package signed the same way counts as installed.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {  
        PackageManager packageManager = context.getPackageManager();  
        int signatureMatch = packageManager.checkSignatures(context.getPackageName(), packageName);  
        
        return  (signatureMatch == 0); // 0 is PackageManager.SIGNATURE_MATCH
        }  
  
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// When started by another app, only settings, help, hints and exit are offered, so the
    	// user returns a position rather than managing files.
    	if (!invokedfromApp) {
    		MenuItem analyseMenu =  menu.add(Menu.NONE, MENU_ANALYSE, Menu.NONE, R.string.analyse_option);
    		analyseMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    		MenuItem chessbaseMenu =  menu.add(Menu.NONE, MENU_CHESSBASE, Menu.NONE, R.string.chessbase_option);
    		chessbaseMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    		// The submenu gathers the actions that work on savedPgnFile.
    		SubMenu pgnMenu = menu.addSubMenu(R.string.pgn_option);
    		MenuItem item = pgnMenu.getItem();
    		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    		pgnMenu.add(Menu.NONE, MENU_PGN_OPEN, Menu.NONE, R.string.open_option);
    		pgnMenu.add(Menu.NONE, MENU_PGN_SHARE, Menu.NONE, R.string.share_option);
    		pgnMenu.add(Menu.NONE, MENU_PGN_INFO, Menu.NONE, R.string.info_option);
    		pgnMenu.add(Menu.NONE, MENU_PGN_NEW, Menu.NONE, R.string.new_option);
    		pgnMenu.add(Menu.NONE, MENU_PGN_OLD, Menu.NONE, R.string.old_option);
    		pgnMenu.add(Menu.NONE, MENU_PGN_CLEAR, Menu.NONE, R.string.clear_option);
    		pgnMenu.add(Menu.NONE, MENU_PGN_RENAME, Menu.NONE, R.string.rename_option);
    		}
    	menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, R.string.settings_option);
        menu.add(Menu.NONE, MENU_HELP, Menu.NONE, R.string.help_option);
        menu.add(Menu.NONE, MENU_HINTS, Menu.NONE, R.string.hints_option);
        menu.add(Menu.NONE, MENU_EXIT, Menu.NONE, R.string.exit_option);
        return true;
    }
    
    /**
     * OK empties the current PGN file but keeps it and its name, so recognition goes on writing to
     * it; Cancel does nothing.
     */
    private void openClearDialog() { 
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.clear_title);
        alert.setMessage(clear_message);
        alert.setPositiveButton(dialog_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	FileOutputStream fo = null;
				try {
					fo = new FileOutputStream(savedPgnFile);
					// overwrite file with zero bytes
	            	fo.close();
				}
				catch (IOException e) {
	                            e.printStackTrace();
	            }
               }
        	});
        alert.setNegativeButton(dialog_cancel, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
            	  } 
        	});
        alert.setIcon(R.drawable.icon );
        alert.show();
    }
       
    private void openDeleteDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.delete_title);
        alert.setMessage(delete_message);
        alert.setPositiveButton(dialog_delete, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
            	savedPgnFile.delete();
              	}
        	});
        alert.setNegativeButton(dialog_keep, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
            	  } 
        	});
        alert.setIcon(R.drawable.icon );
        alert.show();
    }
    
    /**
     * The new name is saved, stored in recogPgnName and shown before renameTo runs; savedPgnFile
     * and the preview switch only when renameTo returns true. An empty input gives a file named
     * ".pgn".
     */
    private void openRenameDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.rename_title);
        alert.setMessage(rename_message);
    	// Set an EditText view to get user input 
        final EditText input = new EditText(this);
		alert.setView(input);
        alert.setPositiveButton(dialog_ok, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
            	  // The text is read when OK is tapped, not when the dialog opens.
            	  Editable value = input.getText(); 
            	  String newName = value.toString();
            	  prefEditor.putString("recogpgns", newName);
            	  prefEditor.commit();
            	  recogPgnName = newName;
            	  boolean savePgn = sp.getBoolean("savePgn", true);
            	  String actionSubtitle;
            	  if (savePgn) {
            		  actionSubtitle = "Idle - Saving in " + recogPgnName +".pgn";
            	  }
            	  else {
            		  actionSubtitle = "Idle - Not saving PGN";
            	  }
            	  getActionBar().setSubtitle(actionSubtitle);
            	  newSavedPgnFile = new File(myDirName + "/"+ newName +".pgn");
            	  if (savedPgnFile.renameTo(newSavedPgnFile)) {
            		savedPgnFile = newSavedPgnFile;
            		// Keeps the preview writing to the renamed file rather than to the old path.
            		cv.setmysavedPgnFile(savedPgnFile);
              	  	}
              	}
        	});
        alert.setNegativeButton(dialog_cancel, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
            	  } 
        	});
        alert.setIcon(R.drawable.icon );
        alert.show();
    }
    
    /**
     * Works like the rename dialog, but creates the named file if it is absent; an existing file
     * with that name is reused as it is, not emptied. savedPgnFile switches even if creation
     * fails.
     */
    private void openNewDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.new_title);
        alert.setMessage(new_message);
    	// Set an EditText view to get user input 
        final EditText input = new EditText(this);
		alert.setView(input);
        alert.setPositiveButton(dialog_ok, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
            	  Editable value = input.getText(); 
            	  String newName = value.toString();
            	  prefEditor.putString("recogpgns", newName);
            	  prefEditor.commit();
            	  recogPgnName = newName;
            	  boolean savePgn = sp.getBoolean("savePgn", true);
            	  String actionSubtitle;
            	  if (savePgn) {
            		  actionSubtitle = "Idle - Saving in " + recogPgnName +".pgn";
            	  }
            	  else {
            		  actionSubtitle = "Idle - Not saving PGN";
            	  }
            	  getActionBar().setSubtitle(actionSubtitle);
            	  newSavedPgnFile = new File(myDirName + "/"+ newName +".pgn");
              	try {
                   	if (!newSavedPgnFile.exists()) {
                   		newSavedPgnFile.createNewFile();            	}
                   		}
                   	catch (FileNotFoundException e) {
                        e.printStackTrace();
                   	  }
                   	catch (IOException e) {
                        e.printStackTrace();
                   	}   
            	// Unlike rename, this switch does not depend on whether the file on disk was
            	// created.
            	savedPgnFile = newSavedPgnFile;
            	cv.setmysavedPgnFile(savedPgnFile);
              	}
        	});
        alert.setNegativeButton(dialog_cancel, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
            	  } 
        	});
        alert.setIcon(R.drawable.icon );
        alert.show();
    }
    
    /**
     * The message view is looked up after show() and given LinkMovementMethod so links in the
     * about text can be tapped.
     */
    private void openOptionsHelpDialog()   { 
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.full_app_name)
        		.setMessage(R.string.about_message);
        	AlertDialog dialog = builder.create();
        	dialog.show();
        	 ((TextView) dialog.findViewById(android.R.id.message))
        	  .setMovementMethod(LinkMovementMethod.getInstance());      
    } 
    
    private void openOptionsHintDialog()   { 
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.full_app_name)
        		.setMessage(R.string.hint_message);
        AlertDialog dialog = builder.create();
        dialog.show();
        ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());      
      }
    
    /**
     * The items come from fileFilter, so each ends in ".pgn"; "club.pgn" becomes "club". The
     * preference and subtitle change even if the file has since vanished, but savedPgnFile and the
     * preview switch only when it still exists.
     */
    private void openOldDialog(final CharSequence[] items)   { 
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.old_title);
        alert.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	// strip the ".pgn" extension
            	CharSequence shortName = items[which].subSequence(0, items[which].length() - 4);
    			String newName = shortName.toString();
    			prefEditor.putString("recogpgns", newName);
    			prefEditor.commit();
    			recogPgnName = newName;
    			boolean savePgn = sp.getBoolean("savePgn", true);
    			String actionSubtitle;
    			if (savePgn) {
    				actionSubtitle = "Idle - Saving in " + recogPgnName +".pgn";
    			}
    			else {
    				actionSubtitle = "Idle - Not saving PGN";
    			}
    			getActionBar().setSubtitle(actionSubtitle);
    			newSavedPgnFile = new File(myDirName + "/"+ newName +".pgn");
    			if (newSavedPgnFile.exists()) {
    				savedPgnFile = newSavedPgnFile;
    				cv.setmysavedPgnFile(savedPgnFile);
    			}
            }
        });
    	alert.setNegativeButton(dialog_cancel, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int whichButton) {
            	  } 
        	});
    	alert.setIcon(R.drawable.icon );
    	alert.create();
    	alert.show();
      }

    
    /**
     * Message is built by joining the resource strings with the values, for example saving_in_text
     * + "recogFigs.pgn" + which_contains_text + 3 + figures_text; any spacing must come from the
     * resources.
     */
    private void openOptionsInfoDialog(String fname, int numbEntries)   { 
	 	    AlertDialog alertDialog = new AlertDialog.Builder(this).create();
	 	    alertDialog.setTitle(R.string.info_title);
	 	    alertDialog.setMessage(saving_in_text + fname + which_contains_text + numbEntries + figures_text);
	 	    alertDialog.setButton(dialog_ok, new DialogInterface.OnClickListener() {
	 	    	public void onClick(DialogInterface dialog, int which) {
	 	    		return;
	 	    		}
	 	    		}); 
	 	    alertDialog.setIcon(R.drawable.icon);
	 	    alertDialog.show();      
    }
      
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled = false;
        switch (item.getItemId()) {
        // Counts lines, not games: every line containing the tag counts once, so three such lines
        // give 3. A missing file leaves the count at 0 and the dialog still shows.
        case MENU_PGN_INFO:
        	int numbEntries = 0;
        	try {
        	  FileInputStream fileIn = new FileInputStream(savedPgnFile);
              DataInputStream in = new DataInputStream(fileIn);
              BufferedReader br = new BufferedReader(new InputStreamReader(in));
              String strLine;
              while ((strLine = br.readLine()) != null)   {
            	  if (strLine.contains("ChessOcr")) {
            		  numbEntries++;
                  } 
                }   
              br.close();
              }
              catch (FileNotFoundException e) {
                     e.printStackTrace();
                   }
              catch (IOException e) {
                         e.printStackTrace();
                   	}
                openOptionsInfoDialog(savedPgnFile.getName(),numbEntries); 
            	handled = true;
            	break;
        // Sends the file URI as a stream with type text/plain; the user chooses the receiving app.
        case MENU_PGN_SHARE:
        	Intent share_intent = new Intent(Intent.ACTION_SEND);
        	share_intent.setType("text/plain");
        	Uri uri = Uri.fromFile(savedPgnFile);
        	share_intent.putExtra(Intent.EXTRA_STREAM, uri);
        	startActivity(Intent.createChooser(share_intent, "Share pgn as text via"));
        	handled = true;
        	break;          		     
        // Opens the file with any app that handles the PGN type; if none resolves, a market link
        // to a store page opens instead.
        case MENU_PGN_OPEN:
        	Intent pgn_intent = new Intent(Intent.ACTION_VIEW);
        	pgn_intent.setDataAndType(Uri.fromFile(savedPgnFile), "application/x-chess-pgn");
        	PackageManager pm = getPackageManager();
        	if(pgn_intent.resolveActivity(pm) != null){
            	startActivity(pgn_intent);
            	}
        	else {
        		Intent goToMarket = new Intent(Intent.ACTION_VIEW)
            	.setData(Uri.parse("market://details?id=org.petero.droidfish"));
            	// NEW_TASK is required because the start goes through the application context, not
            	// this activity.
            	goToMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            	myContext.startActivity(goToMarket);                
        		}
            handled = true;
            break;
        case MENU_PGN_CLEAR:
        	openClearDialog();
        	handled = true;
        	break;
        case MENU_PGN_RENAME:
        	openRenameDialog();
        	handled = true;
        	break;
        case MENU_PGN_NEW:
        	openNewDialog();
        	handled = true;
        	break;
        case MENU_HELP:
        	openOptionsHelpDialog(); 
        	handled = true;
        	break;
        case MENU_HINTS:
        	openOptionsHintDialog(); 
        	handled = true;
        	break;
        case MENU_PGN_OLD:
        	// listFiles gives no guaranteed order, so the list of old files is unsorted. It gives
        	// null when the folder cannot be listed, and the list is then empty.
        	File[] files = dir.listFiles(fileFilter); 
        	if (files == null) {
        		files = new File[0];
        	}
        	// Only the names are passed on; openOldDialog rebuilds each path from myDirName.
        	List<String> dirItems = new ArrayList<String>();
        	for (File file : files) {
        		dirItems.add(file.getName());
            	}
        	CharSequence[] oldPgnFilesList = dirItems.toArray(new CharSequence[dirItems.size()]);
        	openOldDialog(oldPgnFilesList); 
        	handled = true;
        	break;
        case MENU_SETTINGS:
	    	// Starts the settings screen by action string; it edits the default preferences read
	    	// through sp.
	    	startActivity(new Intent("com.rentenia.chessocr.PREFERENCE"));
            handled = true;
            break;
        // The clipboard text, or "" when there is none, is sent as a FEN to any app taking that
        // type; with no such app a store page opens.
        case MENU_ANALYSE: 
        	String fenstring;
        	if (clipboard.hasText()) {
        		fenstring = clipboard.getText().toString();
        	}
        	else {
        		fenstring = "";
           	}
            Intent analyse_intent = new Intent(Intent.ACTION_SEND);
        	analyse_intent.setType("application/x-chess-fen"); 
        	analyse_intent.putExtra(Intent.EXTRA_TEXT, fenstring);
        	analyse_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);              
            PackageManager pmanager = myContext.getPackageManager();   
            ComponentName cn = analyse_intent.resolveActivity(pmanager);
            if (cn != null){
            	myContext.startActivity(analyse_intent);
            	}
            else {
            	Intent goToMarket = new Intent(Intent.ACTION_VIEW)
                .setData(Uri.parse("market://details?id=org.scid.android"));
                goToMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                myContext.startActivity(goToMarket);                
            	}
            handled = true;
            break;
        case MENU_CHESSBASE:
        	String fenstring1;
        	if (clipboard.hasText()) {
        		fenstring1 = clipboard.getText().toString();
        	}
        	else {
        		fenstring1 = "";
           	}       
           	Intent  chessbase_intent;
			try {
				chessbase_intent = Intent.parseUri("fen://" + fenstring1, Intent.URI_INTENT_SCHEME);
				chessbase_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				boolean chessbase_installed = false;
	            PackageManager pm2 = myContext.getPackageManager();
	            try{
	                pm2.getPackageInfo("chessbase.android.chessdb", PackageManager.GET_ACTIVITIES);
	                chessbase_installed = true;
	            }
	            catch (PackageManager.NameNotFoundException e) {   }
	            if(chessbase_installed == false) {
		            Intent goToMarket = new Intent(Intent.ACTION_VIEW)
	        		.setData(Uri.parse("market://details?id=chessbase.android.chessdb"));
		          	        	     	goToMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		          	        	     	myContext.startActivity(goToMarket);             
	            }
	            else {
	            	myContext.startActivity(chessbase_intent);
	            }
			} 
			catch (URISyntaxException e) {
				e.printStackTrace();
			}   	
           	handled = true;
           	break;        
        // The result is set before finish() so a calling app that asked for a FEN receives the
        // clipboard text, or RESULT_CANCELED when the preview made none.
        case MENU_EXIT:
        	fenCreated = cv.getfenCreated();
    		   if (fenCreated) {
    		      Intent data = new Intent();
    	  	      if (clipboard.hasText()) {
    	  	    	  myFen = clipboard.getText().toString();
    	  	  	       }
    	  	      else {
    	  	    	  myFen = "";
    	  	  	       }
    		      data.putExtra(Intent.EXTRA_TEXT, myFen);
    		      setResult(RESULT_OK, data); 
    		      }
    		   else{
    			    setResult(RESULT_CANCELED);	    				   
    		      }
        	finish();
        	handled = true;
            break;
        default:
            handled = false;
            break;
        }
        return handled;
    }
    
	/**
	 * Called from each onResume. The preview is added before the overlay, so the overlay draws on
	 * top of it; the preview then gets every shared object it uses. Without a camera, a toast is
	 * shown and the activity finishes.
	 */
	public void Load()     {
            Camera camera = getCameraInstance();
            if (camera != null) {          
            alParent = new FrameLayout(this);
            alParent.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
            cv = new CamaraPreview(this, camera);
            alParent.addView(cv);
            dv = new OverlayView(this);
            alParent.addView(dv);
            dv.setHelp(help);
            dv.setmchessType(chessType);
            cv.setmycurrentActivity(currentActivity);
            cv.setmydv(dv);
            cv.setmyClipboard(clipboard);
            cv.setmyContext(myContext);
            cv.setminvokedfromApp(invokedfromApp);
            cv.setmydemoMode(demoMode);
            cv.setmysettingsActivity(settingsActivity);
            cv.setmysp(sp);
            cv.setmysavedPgnFile(savedPgnFile);
            cv.setmystatsFile(statsFile);
            cv.setmydirname(myDirName);
            setContentView(alParent);
            }
            else {
            Toast toast = Toast.makeText(getApplicationContext(), R.string.no_camera, Toast.LENGTH_SHORT); 
            toast.show();
                  finish();
                 }
    }
	
    /**
     * Matches names ending in ".pgn" case-sensitively, so "a.PGN" is not listed.
     */
    FileFilter fileFilter = new FileFilter() {
    	public boolean accept(File file) {
    		return (file.getName().endsWith(".pgn"));
    		}
    };
    
    /**
     * Camera.open() opens the first back-facing camera and returns null when there is none; any
     * exception, such as a camera in use, also yields null.
     */
    public static Camera getCameraInstance() {
        Camera c = null;
        try {
        	c = Camera.open(); 
        }
        catch (Exception e) {
        	e.printStackTrace();
        }
        return c; 
    }
    
    /**
     * The result is also set here because the activity can be left by ways other than exit or
     * back. The preview is then paused and its references cleared, and both views are dropped so
     * that Load builds fresh ones on resume.
     */
    @Override
    protected void onPause(){
    	super.onPause();
    	if (cv != null) {
    		fenCreated = cv.getfenCreated();
    		if (fenCreated) {
    		      Intent data = new Intent();
    	  	      if (clipboard.hasText()) {
    	  	    	  myFen = clipboard.getText().toString();
    	  	  	       }
    	  	      else {
    	  	    	  myFen = "";
    	  	  	       }
    		      data.putExtra(Intent.EXTRA_TEXT, myFen);
    		      setResult(RESULT_OK, data); 
    		      }
    		   else{
    			    setResult(RESULT_CANCELED);	    				   
    		      }
    		cv.onPause();
            cv.setmydv(null);
            cv.setmyClipboard(null);
            cv.setmyContext(null);
            cv.setmysettingsActivity(null);
            cv.setmysp(null);
            cv.setmysavedPgnFile(null);
            cv.setmystatsFile(null);
            cv.setmycurrentActivity(null);
            }
    	if (dv != null) {
    	dv.setHelp(null);
    	dv.setmchessType(null);
        }
    	cv = null;
        dv = null;
        alParent = null;
	   }
    
    /**
     * Load runs first, then the subtitle is rebuilt because savePgn may have changed in the
     * settings screen while this activity was away.
     */
    @Override
    protected void onResume(){
    	super.onResume();
    	Load();
    	boolean savePgn = sp.getBoolean("savePgn", true);
    	String actionSubtitle;
    	if (savePgn) {
    		actionSubtitle = "Idle - Saving in " + recogPgnName + ".pgn";
    	}
    	else {
    		actionSubtitle = "Idle - Not saving PGN";
    	}
    	getActionBar().setSubtitle(actionSubtitle);
    }
    
    @Override
    protected void onDestroy(){
       	super.onDestroy(); 
    }
    
    /**
     * The result must be set before super.onBackPressed(), which finishes the activity.
     */
    @Override
    public void onBackPressed() {
    	fenCreated = cv.getfenCreated();
	   if (fenCreated) {
	      Intent data = new Intent();
	      if (clipboard.hasText()) {
	    	  myFen = clipboard.getText().toString();
	  	       }
	      else {
	    	  myFen = "";
	  	       }
	      data.putExtra(Intent.EXTRA_TEXT, myFen);
	      setResult(RESULT_OK, data); 
	      }
	   else{
		    setResult(RESULT_CANCELED);	    				   
	      }
	   super.onBackPressed();
    	}
 
  }
