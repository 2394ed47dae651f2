/*
 * Drives a camera preview that finds a chess diagram in the picture and turns it into a FEN
 * string. A tap starts a search. Each successful autofocus requests one preview frame, the frame
 * is copied and posted to the main thread, and the native add call recognizes it and returns a
 * header plus the board. The search then either loops again or shows the board on the OverlayView.
 * Later touches on screen regions finish the FEN with side to move and castling, copy it to the
 * clipboard and append it as a PGN record, and a long press hands it to another app or back to the
 * caller. surfaceChanged must run before any search, as it sizes the frame buffer and sets the
 * rotation the touch regions depend on.
 */
package com.rentenia.chessocr;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.Scanner;

public class CamaraPreview extends SurfaceView implements SurfaceHolder.Callback, View.OnLongClickListener, View.OnClickListener, View.OnTouchListener {

	private Camera mCamera;
	private Runnable DoImageProcessing;
	private Camera.Size optimalSize;
	private static Context myContext;
	private Activity mycurrentActivity;
	private final String icon_fen = "r2qr1k1/p4pbp/bp3np1/3p4/8/BPN1P1P1/P1Q1NnBP/R2R2K1 w KQkq - 0 1";
	private static boolean autoFocusExists = false;
	private static boolean loopingAutofocus = false;
	private static boolean leastOneSucessRecog = false;
	/**
	 * Set by a successful autofocus and cleared once a frame is copied, so each focus success
	 * yields at most one recognized frame.
	 */
	private boolean mprocessPreview = false;
	/**
	 * rotate is the angle between the back camera and the display, one of 0, 90, 180 or 270, and
	 * it picks the touch region layout and the overlay scaling.
	 */
	private int videoWidth, videoHeight, rotate;
	private SurfaceHolder mHolder;
	/**
	 * Ring of the most recent FENs used by double recognition. Slots start as null, and a FEN
	 * never matches an empty slot.
	 */
	private static String[] saved_diagram_fens = new String[CamaraPreview.NUMBER_SAVED_FENS];
	private Camera.Size mFrameSize = null;
	private int saved_fens_next = 0;
	private static final int NUMBER_SAVED_FENS = 5;
	private static boolean toastHelp;
	private static boolean mydemoMode = false;
	private static boolean blackKinginCheck = false;
	private static boolean whiteKinginCheck = false;
	private static boolean black_castle_kingside;
	private static boolean black_castle_queenside;
	private static boolean white_castle_kingside;
	private static boolean white_castle_queenside;
	private boolean downPressed = false;
	private boolean inPreview = false;
	private boolean fenCreated = false;
	private boolean minvokedfromApp = false;
	/**
	 * Set by onTouch when a FEN was built for a calling app, so the onClick that follows the same
	 * press returns it and finishes the activity.
	 */
	private static boolean forceDirectReturn = false;
	/**
	 * Set by the invert region so the onClick of the same press skips its branches and the
	 * inverted board stays on screen.
	 */
	private static boolean notStopDrawingFigure = false;
	private static SharedPreferences settingsActivity, mysettingsActivity;
	private int totalRecogs;
	private float totalDuration;
	private long startTime, endTime, duration;
	private static SharedPreferences.Editor myprefEditor;
	private static boolean mydoubleRecog;
	private boolean defaultDoubleRecog;
	private final int demoTransferThresh = 70;
    private static int mydemoCount, mystatsdemoCount;
    Camera.AutoFocusCallback myAutoFocusCallback;
	SharedPreferences mysp;
	OverlayView mydv;
	File mysavedPgnFile, mystatsFile;
	private static ClipboardManager myclipboard;
	/**
	 * Four points parsed from the native header, passed to the overlay to draw the box around the
	 * found diagram.
	 */
	private float boxXpos[] = { 0.0f, 0.0f, 0.0f, 0.0f };
	private float boxYpos[] = { 0.0f, 0.0f, 0.0f, 0.0f };
	private String myDirName;
	private Random randomGenerator;
	private static final String LOGTAG = "ChessOcr";
	public String diagram_fen;
    public static String inverted_diagram_fen;
    public static char[] inverted_diagram_fen_chars;
	private boolean bProcessing = false;
	/**
	 * Reused for every frame. It is allocated in surfaceChanged, and onPreviewFrame copies into
	 * it.
	 */
	private byte[] frameData = null;
	int frameDataSize;
	/**
	 * Recognition is posted here, so it runs on the main thread, where the overlay and action bar
	 * are touched.
	 */
	Handler mHandler = new Handler(Looper.getMainLooper());
    private static int[] fenSlashPos = { 0, 1, 2, 3, 4, 5, 6, 7, 8 };
    /**
     * These static fields are filled by surfaceChanged. The menu arrays are built only while still
     * null, so they are built once and then shared by later instances.
     */
    private static List<Camera.Size> all_sizes = null;
    private static String supportedIsoValues = null;
    private static List<String> supportedFocusModes = null;
    private boolean haveSetAutoIso;
    static boolean flashModeExists;
    static boolean contvideoFocusExists;
    private static String[] allvideoSizes = null;
    private static String[] allvideoSizesNames = null;
    private static String[] allisoValues = null;
    private static String[] allisoValuesNames = null;
	
	// Load the native recognizer
	static {
		// Runs once when the class loads, binding the native add method used by recogPreviewImage.
		System.loadLibrary("chess_reader");
	}
	
	// Verbose, these are just getters and setters for private variables. That's
	// just the way Java is by default.
	public static List<Camera.Size> getSupportedVideoSizes() {
		// Returns null until surfaceChanged has read the camera parameters.
		return all_sizes;
	}
	
	public static String getSupportedIsoValues() {
		return supportedIsoValues;
	}
	
	public static String [] getallvideoSizes() {
		return allvideoSizes;
	}
	
	public static String [] getallvideoSizesNames() {
		return allvideoSizesNames;
	}
	
	public static String [] getallisoValues() {
		return allisoValues;
	}
	
	public static String [] getallisoValuesNames() {
		return allisoValuesNames;
	}
	
	/**
	 * Returns the index of the first value containing "auto", case-sensitive, or -1. For
	 * {"auto","100","200"} it returns 0.
	 */
	public int indexofAutoIso(String[] isoValues) {
		int len = isoValues.length;
		int i;
		int retVal = -1;
		for (i = 0; i < len; i++) {
			if (isoValues[i].contains("auto")) {
				retVal = i;
				break;
			}
		}
		return retVal;
	}
    
	public static boolean doesFlashModeExist() {
		return flashModeExists;
	}
	
	public static boolean doescontvideoFocusExist() {
		return contvideoFocusExists;
	}
	
	public boolean getfenCreated() {
		return fenCreated;
	}
	
	public String getmyFen() {
		return diagram_fen;
	}
	
	public void setminvokedfromApp(boolean invokedfromApp) {
		minvokedfromApp = invokedfromApp;
	}
	
	public void setmycurrentActivity(Activity incomingactivity) {
		mycurrentActivity = incomingactivity;
	}
	
	public void setmysettingsActivity(SharedPreferences incominsettingsactivity) {
		mysettingsActivity = incominsettingsactivity;
	}
	
	public void setmyContext(Context currentContext) {
		myContext = currentContext;
	}
	
	public void setmysp(SharedPreferences sp) {
		mysp = sp;
	}
	
	public void setmydirname(String dirName) {
		myDirName = dirName;
	}
	
	public void setmydv(OverlayView dv) {
		mydv = dv;
	}
	
	public void setmysavedPgnFile(File savedPgnFile) {
		mysavedPgnFile = savedPgnFile;
	}
	
	public void setmystatsFile(File statsFile) {
		mystatsFile = statsFile;
	}
	
	public void setmydemoMode(boolean demoMode) {
		mydemoMode = demoMode;
	}
	
	public void setmyClipboard(ClipboardManager clipboard) {
		myclipboard = clipboard;
	}
	
	/**
	 * Splits a comma separated list into both static arrays, values and display names starting out
	 * equal. For "auto,100,200" the comma count gives 3 slots and the loop fills them in order. A
	 * trailing comma or an empty input leaves the last slot null, as the loop stops at the end of
	 * the string.
	 */
	public void setIsoMenus(String incomingIso) {
    	int length = incomingIso.length();
    	int totalNumMenus = 1;
    	for (int i = 0; i < incomingIso.length(); i++) {
    		if (incomingIso.charAt(i) == ',') {
    			totalNumMenus++;
    		}
    	}
    	CamaraPreview.allisoValues = new String[totalNumMenus];
    	CamaraPreview.allisoValuesNames = new String[totalNumMenus];
        int i = 0;
        int curMenuCount = 0;
        String modename = "";
        while (i < length) {
            int p = incomingIso.indexOf(',', i);
            if (p == -1) {
                p = length;
            }
            modename = incomingIso.substring(i, p);
            allisoValues[curMenuCount] = modename;
            CamaraPreview.allisoValuesNames[curMenuCount++] = modename;
            i = p + 1;
        }
    }
	
	/**
	 * Compares case-insensitively against the list read in surfaceChanged, and returns false while
	 * that list is still null.
	 */
	public boolean focusModeExists(String flattenedFocusMode) {
		boolean modeexists = false;
        if (supportedFocusModes != null) {
    		for (int j = 0; j < supportedFocusModes.size(); j++) {
    			if (supportedFocusModes.get(j).equalsIgnoreCase(flattenedFocusMode)) {
    				modeexists = true;
    				break;
    			}
    		}
    	}
        return modeexists;
	}
	
	/**
	 * Builds one "WIDTHxHEIGHT" string per size, in list order, so index i of both arrays matches
	 * index i of the size list, which surfaceChanged relies on when marking the default.
	 */
	public void setVideoSizeMenus(List<Camera.Size> incomingSizes) {
        CamaraPreview.allvideoSizes = new String[incomingSizes.size()];
        CamaraPreview.allvideoSizesNames = new String[incomingSizes.size()];
        int curSizeCount = 0;
        for (Camera.Size mysize : incomingSizes) {
        	String currentSize = mysize.width + "x" + mysize.height;
        	CamaraPreview.allvideoSizes[curSizeCount] = currentSize;
        	CamaraPreview.allvideoSizesNames[curSizeCount++] = currentSize;
        }
	}
	
	// Sets up the preview surface, the touch listeners and the camera callbacks.
	@SuppressWarnings("deprecation")
	public CamaraPreview(Context context, Camera camera) {
		super(context);
		mCamera = camera;
		myContext = context;
		
		setOnTouchListener(this);
		setOnClickListener(this);
		setOnLongClickListener(this);

		try {
			mHolder = getHolder();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Receive surface lifecycle callbacks
		mHolder.addCallback(this);
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		
		if (isSlowProcessor()) {
			defaultDoubleRecog = false;
		} else {
			defaultDoubleRecog = false;
		}
		randomGenerator = new Random();	
		
		// Reset shared state
		autoFocusExists = false;
		// Several of these flags are static, so without this reset they would carry values from an
		// earlier preview into this one.
		loopingAutofocus = false;
		mprocessPreview = false;
		fenCreated = false;
		mydemoMode = false;
		blackKinginCheck = false;
		whiteKinginCheck = false;
		downPressed = false;
		inPreview = false;
		forceDirectReturn = false;
		minvokedfromApp = false;
		
		// Copies a captured preview frame and posts it for recognition
		myOneShotCallback = new Camera.PreviewCallback() {
			// Frames are dropped unless a focus success asked for one and no recognition is
			// running, and the method is synchronized so two frames can't write frameData at once.
			public synchronized void onPreviewFrame(byte[] _data, Camera _camera) {
				if (_data == null || _camera == null || !mprocessPreview || bProcessing) {
					return;
				}
				// Only frameDataSize bytes are copied, and that size was set in surfaceChanged.
				// Without dumping it is width times height, the luminance plane of an NV21 frame.
				System.arraycopy(_data, 0, frameData, 0, frameDataSize);
				// The copy is processed later on the main thread, so the camera's own buffer is
				// never read after this callback returns.
				mHandler.post(DoImageProcessing);
				mprocessPreview = false;
			}
		};
				
		// Runs recognition on the copied frame. Once the search has stopped,
		// record the time it took to recognize.
		DoImageProcessing = new Runnable() {
			@Override
			public void run() {
				// bProcessing keeps onPreviewFrame from overwriting frameData while
				// recogPreviewImage still reads it.
				bProcessing = true;
				recogPreviewImage(frameData);
				if (!loopingAutofocus) {
					endTime = System.currentTimeMillis();
					// Integer milliseconds divided by 1000 truncate to whole seconds, so 2900 ms
					// counts as 2. Timing is recorded only when this recognition ended the search,
					// and saved at once, as the next search reads it back from the preferences.
					duration = (endTime - startTime)/1000;
					totalDuration += duration;
					totalRecogs += 1;
					myprefEditor = mysettingsActivity.edit();
					myprefEditor.putInt("totalRecogs", totalRecogs);
					myprefEditor.putFloat("totalDuration", totalDuration);
					myprefEditor.commit();
				}
				bProcessing = false;
			}			
		};
		
		//When the autofocus stops, extract a preview image
		myAutoFocusCallback = new Camera.AutoFocusCallback() {
			// This callback ends up in one of three ways: it cancels focusing when no preview
			// runs, retries focusing while a search is looping, or, on success, starts the timer
			// and asks for one frame.
			public void onAutoFocus(boolean success, Camera mycamera) {
				if (inPreview == false) {
					if (mycamera != null) {
						mycamera.cancelAutoFocus();
					}
				}
				else {
    				mydv.setDrawBox(false);
    				// A failed focus restarts autofocus only while the search is still on, so a
    				// user tap that stopped the search also ends the retries.
    				if (!success) {
    					if (loopingAutofocus && inPreview) {
    						try {
    							mCamera.autoFocus(myAutoFocusCallback);
    						} catch (Exception e) { }
    					}
    				} else {
                        // startTime marks focus success, so the recorded duration covers frame
                        // capture and recognition, not the focus attempts before it.
                        startTime = System.currentTimeMillis();
        				mprocessPreview = true;
        				mCamera.setOneShotPreviewCallback(myOneShotCallback);
                    }
				}
			}
		};
	}
	
	/**
	 * Handles only ACTION_DOWN and only while a board is shown. Returning false leaves the press
	 * unconsumed, so onClick or onLongClick still follows. Those later handlers read
	 * forceDirectReturn, notStopDrawingFigure and the clipboard set here.
	 */
	public boolean onTouch(View currentView, MotionEvent me) {
		if (mydv != null && mycurrentActivity != null && myContext != null && inPreview == true && mysettingsActivity != null &&
				myclipboard != null && mysp != null) {
			
			// Once a user touches the screen, the box should go away
			mydv.setDrawBox(false);
			// mFrameSize holds the surface width and height, so the region checks work in view
			// pixels.
			Camera.Size currentSize = mFrameSize;        		
			int myaction = me.getAction();
	
			if ((myaction == MotionEvent.ACTION_DOWN)) {
				if (mydv.getDrawBoard()) {
					forceDirectReturn = false;
					float x = me.getX();
					float y = me.getY();	
					// The cancel region changes nothing here, and the onClick that follows hides
					// the board.
					if (in_cancel_ocr(currentSize.width, currentSize.height, x, y)) {
						// Do absolutely nothing
					} else if (in_invert_figure(currentSize.width, currentSize.height, x, y)) {
                        // Reversing the whole piece placement turns the board by 180 degrees. For
                        // example "4k3/8/8/8/8/8/8/R3K3" becomes "3K3R/8/8/8/8/8/8/3k4". This
                        // relies on diagram_fen still holding only the board, before any side or
                        // castling is appended.
                        inverted_diagram_fen = new StringBuffer(diagram_fen).reverse().toString();
                        diagram_fen = inverted_diagram_fen;
						notStopDrawingFigure = true;
						mydv.setFen(diagram_fen);
						mydv.setDrawBoard(true);	
					} else if (in_repeat_ocr(currentSize.width, currentSize.height, x, y)) {
						// Starts a new search just as onClick does, reloading the preferences and
						// stored timing statistics first.
						mydoubleRecog = mysp.getBoolean("doubleRecog", defaultDoubleRecog);
						toastHelp = mysp.getBoolean("toastHelp", false);
						totalRecogs = mysettingsActivity.getInt("totalRecogs", 0);
						totalDuration = mysettingsActivity.getFloat("totalDuration", (float) 0.0);
						
						loopingAutofocus = true;
						leastOneSucessRecog = false;
						boolean savePgn = mysp.getBoolean("savePgn", true);
						String actionSubtitle;
						if (savePgn) {
							actionSubtitle = "Searching - Saving in " + mysavedPgnFile.getName();
						} else {
							actionSubtitle = "Searching - Not saving PGN";
						}
						mycurrentActivity.getActionBar().setSubtitle(actionSubtitle);
						if (inPreview) {
							try {
								mCamera.autoFocus(myAutoFocusCallback);
							} catch (Exception e) { }
						}
						if (toastHelp) {
							Toast.makeText(myContext, R.string.searching_for_toast, Toast.LENGTH_SHORT).show();
							if (totalRecogs == 0) {
								if (isSlowProcessor()) {
									Toast.makeText(myContext, R.string.attempt_recog_one_toast, Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(myContext, R.string.attempt_recog_two_toast, Toast.LENGTH_SHORT).show();
								}
							} else {
								float averageRecogTime = totalDuration/totalRecogs;
								Resources res = getResources();
								Toast.makeText(myContext, res.getString(R.string.when_autofocus_stops_toast) + averageRecogTime + 
										res.getString(R.string.seconds_toast), Toast.LENGTH_SHORT).show();
							}
						}
					} else {
						// Because the five regions cover the whole frame in both layouts, this
						// branch is reached only from the white-to-move or black-to-move band.
						myprefEditor = mysettingsActivity.edit();
						myprefEditor.putInt("totalRecogs", totalRecogs);
						myprefEditor.putFloat("totalDuration", totalDuration);
						myprefEditor.commit();
						
						// A king in check overrides the touched band. If black is in check, the
						// side to move is black whichever band was touched. Only one check flag
						// can be set, since recogPreviewImage clears both before reading the
						// header.
						if (in_white_to_move(currentSize.width, currentSize.height, x, y)) {
							if (blackKinginCheck) {
								diagram_fen = diagram_fen + " b ";
							} else {
								diagram_fen = diagram_fen + " w ";
							}
						} else if (in_black_to_move(currentSize.width, currentSize.height, x, y)) {
							if (whiteKinginCheck) {
								diagram_fen = diagram_fen + " w ";
							} else {
								diagram_fen = diagram_fen + " b ";
							}
						}
						
						// Castling rights come from the header flags. With white kingside and
						// black queenside set, this appends "Kq - 0 1". With none set it appends
						// "- - 0 1".
						if (!white_castle_kingside && !white_castle_queenside && !black_castle_kingside && !black_castle_queenside) {
							diagram_fen = diagram_fen + "- - 0 1";
						} else {
							if (white_castle_kingside) {
								diagram_fen = diagram_fen + "K";
							}
							if (white_castle_queenside) {
								diagram_fen = diagram_fen + "Q";
							}
							if (black_castle_kingside) {
								diagram_fen = diagram_fen + "k";
							}
							if (black_castle_queenside) {
								diagram_fen = diagram_fen + "q";
							}
							diagram_fen = diagram_fen + " - 0 1";
						}
						
						// The remaining demo count is kept both in preferences and as the first
						// byte of the stats file, and the lower of the two wins. For example, 5 in
						// preferences and 3 in the file gives 3, which becomes 2 after this use
						// and is written back to both. An empty file reads -1, which drives the
						// count to -1.
						if (mydemoMode == true) {
							mydemoCount = mysettingsActivity.getInt("demo_count", -1);
							try {
								FileInputStream fi = new FileInputStream(mystatsFile);
								mystatsdemoCount = fi.read();
								fi.close();
							} catch (IOException e1) {
								e1.printStackTrace();
							}
							if (mystatsdemoCount < mydemoCount) {
								mydemoCount = mystatsdemoCount;
							} else {
								mystatsdemoCount = mydemoCount; 
							}
							if (mydemoCount > 0) {
								--mydemoCount;
								--mystatsdemoCount;
							} else {
								mycurrentActivity.getActionBar().setTitle(R.string.demo_app_name);
							}
							
							myprefEditor = mysettingsActivity.edit();
							myprefEditor.putInt("demo_count", mydemoCount);
							myprefEditor.commit();
							
							try {
								FileOutputStream fo = new FileOutputStream(mystatsFile, false);
								fo.write(mystatsdemoCount);
								fo.close();
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
							if (mydemoCount > 0) {
								Resources res = getResources();
								Toast.makeText(myContext, res.getString(R.string.transferring_toast) + mydemoCount, Toast.LENGTH_LONG).show();
							} else {
								// Once the count is used up, the recognized position is replaced
								// by a fixed FEN before it is copied or saved, and the store page
								// of another package is opened.
								diagram_fen = icon_fen;
								Intent goToMarket = new Intent(Intent.ACTION_VIEW)
									    .setData(Uri.parse("market://details?id=com.rentenia.chessocrpro"));
								goToMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								myContext.startActivity(goToMarket);
							}
						}
	
						// The clipboard text must equal diagram_fen for onLongClick to pass the
						// FEN on.
						fenCreated = true;
						myclipboard.setText(diagram_fen);
						
						boolean savePgn = mysp.getBoolean("savePgn", true);
						// Appends one PGN game per recognition to the same file. It carries a FEN
						// tag with SetUp "1" and the "*" result as its only movetext.
						if (savePgn) {
							try {
								CharSequence s = DateFormat.format("yyyy-MM-dd hh:mm:ss", new Date());
								String diagram_pgn = "[Event \"ChessOcr" + s + "\"]\n";
								diagram_pgn = diagram_pgn + "[Site \"?\"]\n[Date \"????.??.??\"]\n[Round \"?\"]\n";
								diagram_pgn = diagram_pgn + "[White \"?\"]\n[Black \"?\"]\n[Result \"?\"]\n";
							    diagram_pgn = diagram_pgn + "[SetUp \"1\"]\n[FEN \"";
							    diagram_pgn = diagram_pgn + diagram_fen + "\"]\n";
							    diagram_pgn = diagram_pgn + "[Annotator \"Morgan\"]\n\n*\n\n";
							    byte [] diagram_pgn_bytes = diagram_pgn.getBytes();
							    FileOutputStream fo = new FileOutputStream(mysavedPgnFile, true);
								try {
									fo.write(diagram_pgn_bytes);
								} finally {
									fo.close();
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						
						// When another app started this activity, the onClick from this same press
						// returns the FEN at once.
						if (minvokedfromApp) {
							forceDirectReturn = true;
						}
					}
				}
			}
		}
		
		return false;
	}
	
	/* Checks which region of the screen a touch falls into */
	public boolean in_cancel_ocr(int fw, int fh, float x, float y) {
		boolean mycheck;
		if (rotate == 90 || rotate == 270) {
			mycheck = (y < fh/2);
		} else {
			mycheck = (x < fw/2);
		}
		return mycheck;
	}

	public boolean in_invert_figure(int fw, int fh, float x, float y) {
		boolean mycheck;
		if (rotate == 90 || rotate == 270) {
			mycheck = (y < 5*fh/8) && (y >= fh/2);
		} else {
			mycheck = (y <= fh/4) && (x >= fw/2);
		}
		return mycheck;
	}
	
	public boolean in_repeat_ocr(int fw, int fh, float x, float y) {
		boolean mycheck;
		if (rotate == 90 || rotate == 270) {
			mycheck = (y >= 7*fh/8);
		} else {
			mycheck = (y > 3*fh/4) && (x >= fw/2);
		}
		return mycheck;
	}

	public boolean in_white_to_move(int fw, int fh, float x, float y) {
		boolean mycheck;
		if (rotate == 90 || rotate == 270) {
			mycheck = (y < 6*fh/8) && (y >= 5*fh/8);
		} else {
			mycheck = (y <= fh/2) && (y > fh/4) && (x >= fw/2);
		}
		return mycheck;
	}

	public boolean in_black_to_move(int fw, int fh, float x, float y) {
		boolean mycheck;
		if (rotate == 90 || rotate == 270) {
			mycheck = (y < 7*fh/8) && (y >= 6*fh/8);
		} else {
			mycheck = (y > fh/2) && (y <= 3*fh/4) && (x >= fw/2);
		}
		return mycheck;
	}
	
	/**
	 * Hands the finished FEN on when a board is shown. Returning true consumes the press, so no
	 * onClick runs for it.
	 */
	public boolean onLongClick(View v) {
		if (mydv != null && mycurrentActivity != null && myContext != null && inPreview == true && mysettingsActivity != null &&
				myclipboard != null && mysp != null) {
			// Only do long clicking when the board is drawn on the overlay view
			if (mydv.getDrawBoard()) {
				// Storing the timing statistics and hiding the board happen before the clipboard
				// check, so even a press that hands nothing on ends the board display.
				myprefEditor = mysettingsActivity.edit();
				if (myprefEditor != null) {
					myprefEditor.putInt("totalRecogs", totalRecogs);
					myprefEditor.putFloat("totalDuration", totalDuration);
					myprefEditor.commit();
					mydv.setDrawBoard(false);
					
					// This reads the FEN that onTouch placed on the clipboard, including side to
					// move and castling. A long press on the cancel, invert or repeat region made
					// no FEN, and nothing is handed on.
					if (!TextUtils.equals(myclipboard.getText(), diagram_fen)) {
						return true;
					}
					String fenstring = myclipboard.getText().toString();
					
					// Return the FEN string to the calling app in the intent text data
					if (minvokedfromApp) {
						// When started by another app, the FEN goes back as EXTRA_TEXT with
						// RESULT_OK and this activity finishes.
						Intent data = new Intent();
						data.putExtra(Intent.EXTRA_TEXT, fenstring);
						mycurrentActivity.setResult(mycurrentActivity.RESULT_OK, data);
						mycurrentActivity.finish();
					} else {
						// The preference selects one of two hand-off styles. Any other value does
						// nothing beyond hiding the board.
						String desiredInentType = mysp.getString("longpresscolouraction", "xfenintent");
						if (desiredInentType.equals("xfenintent")) {
							// Send the position to an app that handles it, otherwise go to the market for scid android
							Intent analyse_intent = new Intent(Intent.ACTION_SEND);
					        analyse_intent.setDataAndType(Uri.parse(fenstring), "application/x-chess-pgn");
					        analyse_intent.setType("application/x-chess-fen");
					        // Also include the position as text
					        analyse_intent.putExtra(Intent.EXTRA_TEXT, fenstring);
					        analyse_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							PackageManager pm = myContext.getPackageManager();
							ComponentName cn = analyse_intent.resolveActivity(pm);
							// If no installed activity resolves the intent, a store listing is
							// opened instead.
							if (cn != null) {
								myContext.startActivity(analyse_intent);
							} else {
								Intent goToMarket = new Intent(Intent.ACTION_VIEW)
									    .setData(Uri.parse("market://details?id=org.scid.android"));
								goToMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								myContext.startActivity(goToMarket);							
							}
						} else if (desiredInentType.equals("urifenintent")) {
							try {
								// Launch the chessbase android app if it exists
								final String inent_append = "fen://"; 
								Intent view_intent = Intent.parseUri(inent_append + fenstring, 
										Intent.URI_INTENT_SCHEME);
								view_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						        PackageManager packageManager = myContext.getPackageManager();
						        boolean chessbase_installed = false;
						        try {
						        	packageManager.getPackageInfo("chessbase.android.chessdb", PackageManager.GET_ACTIVITIES);
						        	chessbase_installed = true;
						        } catch (PackageManager.NameNotFoundException e) {
						        	chessbase_installed = false;
						        }						        
								
								if (chessbase_installed) {
									myContext.startActivity(view_intent);
								} else {
									Intent goToMarket = new Intent(Intent.ACTION_VIEW)
										    .setData(Uri.parse("market://details?id=chessbase.android.chessdb"));
									goToMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									myContext.startActivity(goToMarket);							
								}	
							} catch (URISyntaxException e) {
								Intent goToMarket = new Intent(Intent.ACTION_VIEW)
								    .setData(Uri.parse("market://details?id=chessbase.android.chessdb"));
								goToMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								myContext.startActivity(goToMarket);	
							}
						}
					}
				}
			}
		}
		return true;
	}

	/* Guess if the android device has a slow processor */
	public boolean isSlowProcessor() {
        // Counts a device as slow when neither reported ABI is armeabi-v7a. For example, CPU_ABI
        // "x86" with CPU_ABI2 "armeabi" returns true.
        boolean mystatus = false;
        if (!android.os.Build.CPU_ABI.equalsIgnoreCase("armeabi-v7a") && 
        	!android.os.Build.CPU_ABI2.equalsIgnoreCase("armeabi-v7a")){
        	mystatus = true;
        }
        return mystatus;
    }
	
	/*
	 * What to do once a user taps the screen: return to the calling app if
	 * requested, dismiss the help or board overlay, or stop/start the
	 * recognition search.
	 */
	public void onClick(View v) {
		// Runs after onTouch for the same press, so it sees the flags onTouch set. The first
		// matching state wins: suppressed after invert, help shown, board shown, search running,
		// and otherwise idle.
		if (mydv != null && mycurrentActivity != null && myContext != null && inPreview == true && mysettingsActivity != null
				&& myclipboard != null && mysp != null) {
			mydv.setDrawBox(false);
			// Returns the clipboard FEN to the caller and finishes, and execution still continues
			// through the checks below.
			if (forceDirectReturn == true) {
				forceDirectReturn = false;
				if (minvokedfromApp) {
					String fenstring = myclipboard.getText().toString();
					Intent data = new Intent();
					data.putExtra(Intent.EXTRA_TEXT, fenstring);
					mycurrentActivity.setResult(mycurrentActivity.RESULT_OK, data);
					mycurrentActivity.finish();
				}
			}
	        mydoubleRecog = mysp.getBoolean("doubleRecog", defaultDoubleRecog);
	        toastHelp = mysp.getBoolean("toastHelp", false);
			
			if (notStopDrawingFigure) {
				notStopDrawingFigure = false;
			} else if (mydv.getDrawHelp()) {
				mydv.setDrawHelp(false);
			} else if (mydv.getDrawBoard()) {
				mydv.setDrawBoard(false);
			} else if (loopingAutofocus) {
				// Stopping clears loopingAutofocus first, so a focus or recognition already in
				// flight won't restart autofocus.
				loopingAutofocus = false;
				mCamera.cancelAutoFocus();
				boolean savePgn = mysp.getBoolean("savePgn", true);
				String actionSubtitle;
				if (savePgn) {
					actionSubtitle = "Idle - Saving in " + mysavedPgnFile.getName();
				} else {
					actionSubtitle = "Idle - Not saving PGN";
				}
				mycurrentActivity.getActionBar().setSubtitle(actionSubtitle);
				if (toastHelp) {
					Toast.makeText(myContext, R.string.stopping_search_toast, Toast.LENGTH_SHORT).show();
				}
			} else {
				// Starting reloads the stored timing so the help toast can show the average. For
				// example, totalDuration 12 over totalRecogs 4 shows 3.0 seconds.
				totalRecogs = mysettingsActivity.getInt("totalRecogs", 0);
				totalDuration = mysettingsActivity.getFloat("totalDuration", (float) 0.0);
				
				loopingAutofocus = true;
				leastOneSucessRecog = false;
				boolean savePgn = mysp.getBoolean("savePgn", true);
				String actionSubtitle;
				if (savePgn) {
					actionSubtitle = "Searching - Saving in " + mysavedPgnFile.getName();
				} else {
					actionSubtitle = "Searching - Not saving PGN";
				}
				mycurrentActivity.getActionBar().setSubtitle(actionSubtitle);
				if (inPreview) {
					try {
						mCamera.autoFocus(myAutoFocusCallback);
					} catch (Exception e) { }
				}
				if (toastHelp) {
					Toast.makeText(myContext, R.string.searching_for_toast, Toast.LENGTH_SHORT).show();
					if (totalRecogs == 0) {
						if (isSlowProcessor()) {
							Toast.makeText(myContext, R.string.attempt_recog_one_toast, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(myContext, R.string.attempt_recog_two_toast, Toast.LENGTH_SHORT).show();
						}
					} else {
						float averageRecogTime = totalDuration/totalRecogs;
						Resources res = getResources();
						Toast.makeText(myContext, res.getString(R.string.when_autofocus_stops_toast) + averageRecogTime + res.getString(R.string.seconds_toast),
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}
	
	/**
	 * Camera setup happens entirely in surfaceChanged, and teardown in onPause.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	/*
	 * Picks the preview size closest to 800x600, preferring sizes that are
	 * at least that large in both dimensions.
	*/
	private Camera.Size getBestPreviewSize(List<Camera.Size> mPreviewSizes) {
		if (mPreviewSizes != null) {
	        double distBelow = Double.MAX_VALUE;
	        double distAbove = Double.MAX_VALUE;
	        Camera.Size optimalSizeAbove = null;
	        Camera.Size optimalSizeBelow = null;
	        
	        for (Camera.Size size : mPreviewSizes) {
	        	// The squared distance from 800x600 ranks sizes, and any size at least 800x600 in
	        	// both dimensions is preferred. Given 1280x720 (distance 244800) and 640x480
	        	// (distance 40000), 1280x720 is chosen because it is large enough.
	        	double currentDist = (size.height - 600)*(size.height - 600) + (size.width - 800)*(size.width - 800);
	        	if (size.height >= 600 && size.width >= 800 && currentDist < distAbove) {
	        		optimalSizeAbove = size;
	        		distAbove = currentDist;
	        	} else if (currentDist < distBelow) {
	        		optimalSizeBelow = size;
	        		distBelow = currentDist;
	        	}
	        }
	        
	        // Falls back to the closest smaller size only when no size reaches 800x600.
	        return optimalSizeAbove == null ? optimalSizeBelow : optimalSizeAbove;
		} else {
			return null;
		}
    }
	
	/**
	 * Created in the constructor and handed to setOneShotPreviewCallback after each focus success.
	 */
	private Camera.PreviewCallback myOneShotCallback;
	
	/*
	 * Checks whether the FEN is among the last NUMBER_SAVED_FENS recognized FENs.
	 */
	public boolean fenAlreadyExits(String current_fen) {
		// Linear scan of the ring. Null slots never match, because equals on a non-null FEN is
		// called with the slot as its argument.
		boolean found_fen = false;
		for (int i = 0; i < NUMBER_SAVED_FENS; i++) {
			if (current_fen.equals(saved_diagram_fens[i])) {
				found_fen = true;
				break;
			}
		}
		return found_fen;
	}
	    
	/* Native recognizer. Returns a 37 character header (check state, castling
	 * flags and box coordinates) followed by the FEN.
	 */
	public native static String add(int width, int height, int neuralnetrecog, int diffcolour, int myrotate, byte[] frame, Activity mycdw);

	// Received a frame from the camara. Recognize the board and update the overlay view.
	public void recogPreviewImage(byte[] frame) {
		// Start with not being in check by default for both sides
		blackKinginCheck = false;
		whiteKinginCheck = false;
		// The smoothing preference is stored as a string and is passed to add as its third
		// argument.
		int smoothingValue = Integer.parseInt(mysp.getString("smoothing", "7"));
		boolean dumpPictures = mysp.getBoolean("dumpPictures", false);
		// When picture dumping is on, the frame is saved as a JPEG named by the current time. This
		// needs the full NV21 buffer, which surfaceChanged sizes for this case.
		if (dumpPictures) {
			FileOutputStream outStream;
			try {
				Camera.Size prevSize = mCamera.getParameters().getPreviewSize();
				YuvImage yuvimage = new YuvImage(frame, ImageFormat.NV21, prevSize.width, prevSize.height, null);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				yuvimage.compressToJpeg(new Rect(0, 0, prevSize.width, prevSize.height), 100, baos);
				String buildfilename = String.format("%s/%d.jpg", myDirName, System.currentTimeMillis());
				outStream = new FileOutputStream(buildfilename);
				outStream.write(baos.toByteArray());
				outStream.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// The returned string starts with a 37 character header. Character 0 is the check state,
		// where 'N' means no board. Characters 1 to 4 are the castling flags. Then come four 8
		// digit groups of box coordinates, and the FEN follows.
		diagram_fen = add(videoWidth, videoHeight,
			smoothingValue, 0, rotate, frame, mycurrentActivity);

		char bOrW = diagram_fen.charAt(0);
							
		// Each group is a 4 digit x then a 4 digit y. For i_img 2, x is characters 21 to 24 and y
		// is characters 25 to 28.
		for (int i_img = 0; i_img < 4; i_img++) {
			String mytempx = diagram_fen.substring(i_img*8 + 5, i_img*8 + 5 + 4);
			String mytempy = diagram_fen.substring(i_img*8 + 5 + 4, i_img*8 + 5 + 8);
			boxXpos[i_img] = Integer.parseInt(mytempx);
			boxYpos[i_img] = Integer.parseInt(mytempy);
		}
		
		// Any state other than 'N' means a board was found, so the box is drawn and the header
		// flags are read.
		if (bOrW != 'N') {
			mydv.setBoxCoords(boxXpos, boxYpos);
			mydv.setDrawBox(true);
						
			if (bOrW == 'B') {
				blackKinginCheck = true;
			} else if (bOrW == 'W') {
				whiteKinginCheck = true;
			}
			
			if (diagram_fen.charAt(1) == 'K') {
				white_castle_kingside = true;
			} else {
				white_castle_kingside = false;
			}
			
			if (diagram_fen.charAt(2) == 'Q') {
				white_castle_queenside = true;
			} else {
				white_castle_queenside = false;
			}
			
			if (diagram_fen.charAt(3) == 'k') {
				black_castle_kingside = true;
			} else {
				black_castle_kingside = false;
			}
			
			if (diagram_fen.charAt(4) == 'q') {
				black_castle_queenside = true;
			} else {
				black_castle_queenside = false;
			}
			
			// Strip the 37 character header
        	diagram_fen = diagram_fen.substring((4*8) + 5);
						
			// This is where I implement double detect
			if (mydoubleRecog && !fenAlreadyExits(diagram_fen)) {
				// The subtitle shows the first unconfirmed recognition of a search only once.
				if (!leastOneSucessRecog) {
					leastOneSucessRecog = true;
					mycurrentActivity.getActionBar().setSubtitle("One recognition");
				}
				// With double recognition on, a new FEN is only remembered and focusing restarts.
				// The board is shown only when a later frame yields a FEN already in the ring.
				// Slot indices run 0 to 4 and then wrap back to 0.
				saved_diagram_fens[saved_fens_next] = diagram_fen;
				saved_fens_next = (saved_fens_next + 1)%NUMBER_SAVED_FENS;		
				
				if (loopingAutofocus && inPreview) {
					try {
						mCamera.autoFocus(myAutoFocusCallback);
					} catch (Exception e) { }
				}
			} else {
				// Reached when double recognition is off, or when the FEN matched a recent one.
				// The search stops and the board is shown.
				mydv.setDrawBox(false);
				mydv.setFen(diagram_fen);
				mydv.setDrawBoard(true);
				loopingAutofocus = false;
				mCamera.cancelAutoFocus();
				
				boolean savePgn = mysp.getBoolean("savePgn", true);
				String actionSubtitle;
				if (savePgn) {
					actionSubtitle = "Idle - Saving in " + mysavedPgnFile.getName();
				} else {
					actionSubtitle = "Idle - Not saving PGN";
				}
				mycurrentActivity.getActionBar().setSubtitle(actionSubtitle);
			}
		} else {
			// No board was found, so another focus cycle starts while the search is on.
			if (loopingAutofocus && inPreview) {
				try {
					mCamera.autoFocus(myAutoFocusCallback);
				} catch (Exception e) { }
			}
		}
	}
	
	/**
	 * Returns the id of the first back facing camera, or -1 if there is none.
	 */
	private int findBackFacingCameraID() {
        int cameraId = -1;
        // Search for the back facing camera
        // get the number of cameras
        int numberOfCameras = Camera.getNumberOfCameras();
        // for every camera check
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
                break;
            }
        }
        return cameraId;
    }
	
	/**
	 * Reconfigures the camera for the new surface size. It stops any running preview, chooses the
	 * focus mode, ISO, preview size and flash, sizes the frame buffer, and tells the overlay the
	 * rotation, scale and frame size. inPreview is set true only after startPreview, so the touch
	 * and click handlers stay inactive until then. Any exception is logged and leaves inPreview
	 * false.
	 */
	@SuppressWarnings("deprecation")
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		synchronized(this) {
			if (mHolder != null) {
				
				// Without a surface there is nothing to show the preview on, so setup waits for a
				// later call.
				if (mHolder.getSurface() == null) {
					return;
				}
				
				// stop preview before making changes
				if (inPreview) {
					try {
						inPreview = false;
						mCamera.stopPreview();
					} catch (Exception e) {
						
					}
				}
			
				// set preview size and make any resize, rotate or
				// reformatting changes here
		
				// start preview with new settings
				try {
					mCamera.setPreviewDisplay(mHolder);
					Camera.Parameters cparams = mCamera.getParameters();
					// This is where I choose as camera focus.
					supportedFocusModes = cparams.getSupportedFocusModes();
					// Continuous video focus is used only when supported and enabled in
					// preferences, and otherwise auto focus is used if present.
					autoFocusExists = focusModeExists("auto");
					contvideoFocusExists = focusModeExists("continuous-video");
					if (autoFocusExists && !contvideoFocusExists) {  
						cparams.setFocusMode("auto");
					}
					if (contvideoFocusExists) {  
						boolean useContinVidFocus = mysp.getBoolean("continvidauto", false);
						if (useContinVidFocus && contvideoFocusExists) {
							cparams.setFocusMode("continuous-video");
						} else {
							cparams.setFocusMode("auto");
						}
					}
					
					// ISO is read through the raw "iso" and "iso-values" parameter keys. The menus
					// are built once, the auto entry is marked as the default, and that entry
					// becomes the stored preference when none is set.
					String availableIso = cparams.get("iso");
	                CamaraPreview.supportedIsoValues = cparams.get("iso-values");
		            if ((availableIso != null) && (CamaraPreview.supportedIsoValues != null) && CamaraPreview.allisoValues == null) {
		            	this.setIsoMenus(CamaraPreview.supportedIsoValues);
		            	int autoisoIndex = this.indexofAutoIso(CamaraPreview.allisoValues);
		            	if (autoisoIndex != -1) {
		            		CamaraPreview.allisoValuesNames[autoisoIndex] = CamaraPreview.allisoValues[autoisoIndex] + "- default";
		            		String desiredIsoValue = mysp.getString("isovalue", null);
		            		if (desiredIsoValue == null) {
			            		String isoValueString = CamaraPreview.allisoValues[autoisoIndex];
					            SharedPreferences.Editor spEdit = mysp.edit();
					            spEdit.putString("isovalue", isoValueString);
					            spEdit.commit();	            			
		            		}
		            	}
		            }
		            
		            // The stored ISO preference is applied only when the camera reports an "iso"
		            // parameter.
		            if (availableIso != null) {
			            String desiredIsoValue = mysp.getString("isovalue", null);
			            if (desiredIsoValue != null) {
			    			cparams.set("iso", desiredIsoValue);
			            }
		            }
		            
		            // If the camera lists no preview sizes, the current preview size is the only
		            // candidate.
		            all_sizes = cparams.getSupportedPreviewSizes();
		            if (all_sizes == null || all_sizes.size() == 0) {
		            	all_sizes = Arrays.asList(cparams.getPreviewSize());
		            }
	    			optimalSize = getBestPreviewSize(all_sizes);
	                // The optimal size's index in the size list is also its index in the menu
	                // arrays, because setVideoSizeMenus keeps list order.
	                if (CamaraPreview.allvideoSizes == null) {
		                this.setVideoSizeMenus(all_sizes);
	                	int autoisoIndex = all_sizes.indexOf(optimalSize);
	                	CamaraPreview.allvideoSizesNames[autoisoIndex] = CamaraPreview.allvideoSizes[autoisoIndex] + "- default";
	                }
	                
	                // The first run stores the optimal size as the preference. Later runs parse
	                // the stored "WIDTHxHEIGHT" text, so "800x600" gives width 800 and height 600.
	                String defaultVideoSize = mysp.getString("videosize", null);
	                if (defaultVideoSize == null) {
	                	videoWidth = optimalSize.width;
	                	videoHeight = optimalSize.height;
						String videoResolutionString = videoWidth + "x" + videoHeight;
			            SharedPreferences.Editor spEdit = mysp.edit();
			            spEdit.putString("videosize", videoResolutionString);
			            spEdit.commit();	            	
	                } else {
						Scanner s = new Scanner(defaultVideoSize);
						s.useDelimiter("x");
						videoWidth = s.nextInt();
						videoHeight = s.nextInt();            	
	                }
				
					Camera.CameraInfo camInfo = new Camera.CameraInfo();
					int defaultCameraId = findBackFacingCameraID();
					Camera.getCameraInfo(defaultCameraId, camInfo);
					int rotationDiff = camInfo.orientation;
					int rotation = mycurrentActivity.getWindowManager().getDefaultDisplay()
							.getRotation();
					int degrees = 0;
					switch (rotation) {
		            	case Surface.ROTATION_0: degrees = 0; break;
		            	case Surface.ROTATION_90: degrees = 90; break;
		            	case Surface.ROTATION_180: degrees = 180; break;
		            	case Surface.ROTATION_270: degrees = 270; break;
					}
		
					// The camera orientation minus the display rotation, kept in 0 to 359. A
					// camera at 90 on a display at ROTATION_0 gives 90, and at ROTATION_90 it
					// gives 0.
					int result = (rotationDiff - degrees + 360) % 360;
		
					mCamera.setDisplayOrientation(result);
					// Same value as the display orientation, and it is also passed to add so the
					// recognizer knows how the frame is turned.
					rotate = (rotationDiff + 360 - degrees) % 360;
					
					mydv.setRotate(rotate);
					cparams.setPreviewSize(videoWidth, videoHeight);
				   
				    boolean dumpPictures = mysp.getBoolean("dumpPictures", false);
				    if (dumpPictures) {
				    	Camera.Parameters parameters = mCamera.getParameters();
				    	// NV21 uses 12 bits per pixel, so an 800x600 frame needs 720000 bytes for
				    	// dumping, against 480000 for the luminance plane alone.
				    	double bytesperpixel = ImageFormat.getBitsPerPixel(parameters.getPreviewFormat())/8.0;
				    	frameDataSize = (int) (videoWidth * videoHeight * bytesperpixel);
				    } else {
				    	frameDataSize = videoWidth * videoHeight;
				    }
	           	    // A new buffer is allocated on each surface change, so it always matches the
	           	    // current preview size.
	           	    frameData = new byte[frameDataSize];
					
					// When turned by 90 or 270 degrees, screen width maps to video height. A
					// 480x800 surface with 800x600 video gives scales 0.8 and 1.0.
					if (rotate == 90 || rotate == 270) {
						mydv.setVideoScale((float) w/(float) videoHeight, (float) h/(float) videoWidth);
					} else {
						mydv.setVideoScale((float) w/(float) videoWidth, (float) h/(float) videoHeight);
					}

					// Flash is set only when the camera reports a flash mode and lists the stored
					// choice, which defaults to "off".
					flashModeExists = false;
					if (cparams.getFlashMode() != null) {
						flashModeExists = true;
						String desiredFlashMode = mysp.getString("flashmode", "off");
						List<String> flashModes = cparams.getSupportedFlashModes();
						for (String mode : flashModes) {
							if (mode.equalsIgnoreCase(desiredFlashMode)) {
								cparams.setFlashMode(desiredFlashMode);
								break;
							}
						}
					}
					
					// All parameter changes take effect together here, before the preview
					// restarts.
					mCamera.setParameters(cparams);
					
					mFrameSize = optimalSize;
					mFrameSize.height = h;
					mFrameSize.width = w;
					
					// The overlay gets the swapped size when turned. Afterwards mFrameSize holds w
					// by h, which is the size onTouch passes to the region checks.
					if (rotate == 90 || rotate == 270) {
						mFrameSize.height = w;
						mFrameSize.width = h;
				  	  	mydv.setFrameSize(mFrameSize);
						mFrameSize.height = h;
						mFrameSize.width = w;
					} else {
						mydv.setFrameSize(mFrameSize);
					}
					
					mCamera.startPreview();
					Handler handler = new Handler();
					handler.postDelayed(null, 200);
					// Once inPreview is set, the click and touch handlers and the focus callbacks
					// become active.
					inPreview = true;
					toastHelp = mysp.getBoolean("toastHelp", false);
					if (toastHelp) {
						Toast.makeText(myContext, R.string.touch_screen_toast, Toast.LENGTH_LONG).show();
						mydv.setDrawHelp(true);
					}
				} catch (Exception e) {
					Log.d(LOGTAG, "Error starting camera preview: " + e.getMessage());
				}				
			}
		}
	}
    
	/**
	 * Nothing is restarted here, since the preview is set up again through surfaceChanged.
	 */
	public void onResume() {
		// No code here.
	}
    	
    public void onPause() {
    	// The focus and frame callbacks are dropped before the preview stops, and the camera is
    	// released last. A released camera cannot be used again. autoFocus throws while no
    	// preview runs.
    	if (mCamera != null) {
    		mCamera.cancelAutoFocus();
    		try {
    			mCamera.autoFocus(null);
    		} catch (Exception e) { }
    		mCamera.setOneShotPreviewCallback(null);
    	}
    	
    	// inPreview is cleared before stopping, so late focus callbacks only cancel focusing and
    	// the touch handlers stay idle.
    	if (inPreview) {
    		inPreview = false;
    		if (mCamera != null) {
    			mCamera.stopPreview();
    		}
    	}
    	// Removing the callback keeps surfaceChanged from reconfiguring the camera after it is
    	// released below.
    	if (mHolder != null) {
    		mHolder.removeCallback(this);
    	}
    	if (mCamera != null) {
    		try {
				mCamera.setPreviewDisplay(null);
			} catch (IOException e) {
			}
    		mCamera.release();
    	}
    }
}
