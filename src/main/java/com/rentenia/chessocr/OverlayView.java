/*
 * Draws the overlay above a camera preview: optional help lines, a four-corner outline around a
 * detected area, and, once a position is recognised, a half-size chessboard built from a FEN
 * string with four tappable-looking labelled bands beside or below it. Several flags and sizes are
 * static, so every instance shares them and the constructor resets the flags. The order of calls
 * matters: setHelp and setmchessType create the paints that setFrameSize sizes, setVideoScale must
 * come before setBoxCoords, and setFrameSize and setFen must run before onDraw shows help or the
 * board. The board side is trueSize/2 and each square is trueSize/16.
 */
package com.rentenia.chessocr;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.view.SurfaceView;

public class OverlayView extends SurfaceView {
	private Paint textPaint = new Paint();
	private Paint helpPaint, boxPaint;
	private Paint whoMovePaint;
	private Paint chessPaint;
	private Typeface mchessType;
	private static int textWidthMove;
	/**
	 * Shared by all instances and replaced by setFrameSize; the starting value gives the other
	 * paints a usable size before that call.
	 */
	private static int trueSize = 480; // Just ensuring something is in there...
	private static final String WhiteToMove = "White to Move",
			BlackToMove = "Black to Move", RepeatOcr = "Repeat Recog",
			InvertFigure = "Invert Colours";

	private static String[] mHelp;
	private static int mRotate;
	private Camera.Size mFrameSize = null;
	/**
	 * Screen rectangle of the drawn board; onDraw overwrites it on every board draw, so the
	 * initial placement at (20,20) only holds until then.
	 */
	Rect resPos = new Rect(20, 20, trueSize/2 + 20, trueSize/2 + 20);
	/**
	 * Corner coordinates of the outline, already scaled into view space by setBoxCoords; index
	 * order defines which corners are joined.
	 */
	private float myboxXpos[] = {0,0,0,0},
		myboxYpos[] = {0,0,0,0};
	private float myxScale, myyScale;

	private int helpFontPixelHeight;
	
	private static boolean mdrawHelp = false;
	private static boolean mdrawBoard = false;
	private static boolean mdrawBox = false;
	private static String mFen;

	private boolean forceClear = false;

	public OverlayView(Context context) {
		super(context);
		textPaint.setARGB(255, 200, 0, 0);
		textPaint.setTextSize(60);
		// SurfaceView turns off its own drawing by default, so without this onDraw would never
		// run.
		setWillNotDraw(false);
		
		mdrawHelp = false;
		mdrawBoard = false;
		mdrawBox = false;

	}

	/**
	 * Also creates boxPaint, so it must run before any outline is drawn.
	 */
	public void setVideoScale(float xScale, float yScale) {
		this.myxScale = xScale;
		this.myyScale = yScale;
		this.boxPaint = new Paint();
		this.boxPaint.setColor(Color.GREEN);
		this.boxPaint.setStrokeWidth(5);
	}

	public void setDrawBox(boolean value) {
		mdrawBox = value;
		invalidate();
	}
	
	public void setDrawHelp(boolean value) {
		mdrawHelp = value;
		invalidate();
	}
	
	public boolean getDrawHelp() {
		return mdrawHelp;
	}

	public void setFen(String value) {
		mFen = value;
	}

	/**
	 * Showing the board hides the outline; hiding the board leaves the outline off until
	 * setDrawBox turns it on again.
	 */
	public void setDrawBoard(boolean value) {
		mdrawBoard = value;
		if (mdrawBoard)
			mdrawBox = false;
		invalidate();
	}
	
	public boolean getDrawBoard() {
		return mdrawBoard;
	}

	/**
	 * Both arrays need at least four entries; before setVideoScale the scales are 0, which puts
	 * every corner at the origin. No redraw is requested here.
	 */
	public void setBoxCoords(float[] value, float[] value2) {
		for (int i = 0; i < 4; i++) {
			myboxXpos[i] = value[i] * myxScale;
			myboxYpos[i] = value2[i] * myyScale;
		}
	}
	
	/**
	 * Creates helpPaint and whoMovePaint, which setFrameSize and onDraw use, so this must run
	 * before setFrameSize.
	 */
	public void setHelp(String[] value) {
		mHelp = value;

		helpPaint = new Paint();
		helpPaint.setColor(Color.RED);
		whoMovePaint = new Paint();
	}
	
	public void setRotate(int value) {
		mRotate = value;
	}

	public void setmchessType(Typeface _mchessType) {
		mchessType = _mchessType;
		this.chessPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		chessPaint.setTypeface(mchessType);
		chessPaint.setTextSize(trueSize / 16);
		chessPaint.setStyle(Paint.Style.FILL);
	}

	public static int findTextWidth(String myString, Paint pt) {
		Rect bounds = new Rect();
		pt.getTextBounds(myString, 0, myString.length(), bounds);
		return bounds.width();
	}

	public static int findTextHeight(String myString, Paint pt) {
		Rect bounds = new Rect();
		pt.getTextBounds(myString, 0, myString.length(), bounds);
		return bounds.height();
	}

	/**
	 * Grows the text size by 1 from 1 until the text's bounds exceed w or h, then returns the last
	 * size that still fit; a string too large even at size 1 gives 0.
	 */
	public static int findLargestFontSize(String s, int w, int h) {
		int current_text_size = 1;
		boolean found_desired_size = false;
		Paint myPaint = new Paint();
		Rect bounds = new Rect();

		while (!found_desired_size) {
			myPaint.setTextSize(current_text_size);

			myPaint.getTextBounds(s, 0, s.length(), bounds);

			if ((bounds.height() > h) || (bounds.width() > w))
				found_desired_size = true;
			else
				current_text_size++;
		}

		return current_text_size - 1;
	}

	/**
	 * drawText places text on its baseline, so the y uses row + 1 to put the glyph inside the
	 * square; with trueSize 480 a square is 30, and row 0, col 2 gives x = xBase + 60, baseline y
	 * = yBase + 30. Uppercase (white) pieces draw one letter in white and a second letter in black
	 * over it; lowercase (black) pieces draw the first letter alone in black. Any other character
	 * draws nothing.
	 */
	public void drawPiece(Canvas currentCanvas, char currentPiece, int xBase,
			int yBase, int row, int col) {

		
		int yCrd = (row + 1) * trueSize / 16 + yBase;
		int xCrd = col * trueSize / 16 + xBase;

		if (currentPiece == 'K') {
			chessPaint.setARGB(255, 255, 255, 255);
			currentCanvas.drawText("N", xCrd, yCrd, chessPaint);
			chessPaint.setARGB(255, 0, 0, 0);
			currentCanvas.drawText("H", xCrd, yCrd, chessPaint);
		} else if (currentPiece == 'k') {
			chessPaint.setARGB(255, 0, 0, 0);
			currentCanvas.drawText("N", xCrd, yCrd, chessPaint);
		} else if (currentPiece == 'Q') {
			chessPaint.setARGB(255, 255, 255, 255);
			currentCanvas.drawText("O", xCrd, yCrd, chessPaint);
			chessPaint.setARGB(255, 0, 0, 0);
			currentCanvas.drawText("I", xCrd, yCrd, chessPaint);
		} else if (currentPiece == 'q') {
			chessPaint.setARGB(255, 0, 0, 0);
			currentCanvas.drawText("O", xCrd, yCrd, chessPaint);
		} else if (currentPiece == 'R') {
			chessPaint.setARGB(255, 255, 255, 255);
			currentCanvas.drawText("P", xCrd, yCrd, chessPaint);
			chessPaint.setARGB(255, 0, 0, 0);
			currentCanvas.drawText("J", xCrd, yCrd, chessPaint);
		} else if (currentPiece == 'r') {
			chessPaint.setARGB(255, 0, 0, 0);
			currentCanvas.drawText("P", xCrd, yCrd, chessPaint);
		} else if (currentPiece == 'B') {
			chessPaint.setARGB(255, 255, 255, 255);
			currentCanvas.drawText("Q", xCrd, yCrd, chessPaint);
			chessPaint.setARGB(255, 0, 0, 0);
			currentCanvas.drawText("K", xCrd, yCrd, chessPaint);
		} else if (currentPiece == 'b') {
			chessPaint.setARGB(255, 0, 0, 0);
			currentCanvas.drawText("Q", xCrd, yCrd, chessPaint);
		} else if (currentPiece == 'N') {
			chessPaint.setARGB(255, 255, 255, 255);
			currentCanvas.drawText("R", xCrd, yCrd, chessPaint);
			chessPaint.setARGB(255, 0, 0, 0);
			currentCanvas.drawText("L", xCrd, yCrd, chessPaint);
		} else if (currentPiece == 'n') {
			chessPaint.setARGB(255, 0, 0, 0);
			currentCanvas.drawText("R", xCrd, yCrd, chessPaint);
		} else if (currentPiece == 'P') {
			chessPaint.setARGB(255, 255, 255, 255);
			currentCanvas.drawText("S", xCrd, yCrd, chessPaint);
			chessPaint.setARGB(255, 0, 0, 0);
			currentCanvas.drawText("M", xCrd, yCrd, chessPaint);
		} else if (currentPiece == 'p') {
			chessPaint.setARGB(255, 0, 0, 0);
			currentCanvas.drawText("S", xCrd, yCrd, chessPaint);
		}
	}

	/**
	 * Draws all six white pieces along the first row and the six black pieces in the row below,
	 * starting at (xCrd, yCrd), using the same letter pairs as drawPiece.
	 */
	public void drawOnePice(Canvas currentCanvas, int xCrd, int yCrd) {
		chessPaint.setARGB(255, 255, 255, 255);
		currentCanvas.drawText("N", xCrd, trueSize / 16 + yCrd, chessPaint);
		chessPaint.setARGB(255, 0, 0, 0);
		currentCanvas.drawText("H", xCrd, trueSize / 16 + yCrd, chessPaint);

		chessPaint.setARGB(255, 0, 0, 0);
		currentCanvas.drawText("N", xCrd, trueSize * 2 / 16 + yCrd, chessPaint);

		chessPaint.setARGB(255, 255, 255, 255);
		currentCanvas.drawText("O", trueSize / 16 + xCrd, trueSize / 16 + yCrd,
				chessPaint);
		chessPaint.setARGB(255, 0, 0, 0);
		currentCanvas.drawText("I", trueSize / 16 + xCrd, trueSize / 16 + yCrd,
				chessPaint);

		chessPaint.setARGB(255, 0, 0, 0);
		currentCanvas.drawText("O", trueSize / 16 + xCrd, trueSize * 2 / 16
				+ yCrd, chessPaint);

		chessPaint.setARGB(255, 255, 255, 255);
		currentCanvas.drawText("P", trueSize * 2 / 16 + xCrd, trueSize / 16
				+ yCrd, chessPaint);
		chessPaint.setARGB(255, 0, 0, 0);
		currentCanvas.drawText("J", trueSize * 2 / 16 + xCrd, trueSize / 16
				+ yCrd, chessPaint);

		chessPaint.setARGB(255, 0, 0, 0);
		currentCanvas.drawText("P", trueSize * 2 / 16 + xCrd, trueSize * 2 / 16
				+ yCrd, chessPaint);

		chessPaint.setARGB(255, 255, 255, 255);
		currentCanvas.drawText("Q", trueSize * 3 / 16 + xCrd, trueSize / 16
				+ yCrd, chessPaint);
		chessPaint.setARGB(255, 0, 0, 0);
		currentCanvas.drawText("K", trueSize * 3 / 16 + xCrd, trueSize / 16
				+ yCrd, chessPaint);

		chessPaint.setARGB(255, 0, 0, 0);
		currentCanvas.drawText("Q", trueSize * 3 / 16 + xCrd, trueSize * 2 / 16
				+ yCrd, chessPaint);

		chessPaint.setARGB(255, 255, 255, 255);
		currentCanvas.drawText("R", trueSize * 4 / 16 + xCrd, trueSize / 16
				+ yCrd, chessPaint);
		chessPaint.setARGB(255, 0, 0, 0);
		currentCanvas.drawText("L", trueSize * 4 / 16 + xCrd, trueSize / 16
				+ yCrd, chessPaint);

		chessPaint.setARGB(255, 0, 0, 0);
		currentCanvas.drawText("R", trueSize * 4 / 16 + xCrd, trueSize * 2 / 16
				+ yCrd, chessPaint);

		chessPaint.setARGB(255, 255, 255, 255);
		currentCanvas.drawText("S", trueSize * 5 / 16 + xCrd, trueSize / 16
				+ yCrd, chessPaint);
		chessPaint.setARGB(255, 0, 0, 0);
		currentCanvas.drawText("M", trueSize * 5 / 16 + xCrd, trueSize / 16
				+ yCrd, chessPaint);

		chessPaint.setARGB(255, 0, 0, 0);
		currentCanvas.drawText("S", trueSize * 5 / 16 + xCrd, trueSize * 2 / 16
				+ yCrd, chessPaint);

	}

	/**
	 * True when both coordinates have the same parity, e.g. (0,0) and (1,1); callers paint those
	 * squares light grey and the others green.
	 */
	public static final boolean darkSquare(int x, int y) {
		return (x & 1) == (y & 1);
	}

	/**
	 * Unlike drawPiece, uses row rather than row + 1 because drawRect takes the top-left corner.
	 */
	public void drawEmptySquare(Canvas currentCanvas, int xBase, int yBase,
			int row, int col) { // y corresponds to row
		Paint pt = new Paint();

		int yCrd = row * trueSize / 16 + yBase;
		int xCrd = col * trueSize / 16 + xBase;

		if (!darkSquare(col, row))
			pt.setColor(Color.rgb(15, 168, 49));
		else
			pt.setColor(Color.rgb(220, 220, 220));

		currentCanvas.drawRect(xCrd, yCrd, trueSize / 16 + xCrd,
				trueSize / 16 + yCrd, pt);

	}

	public void drawBoard(Canvas currentCanvas, int xCrd, int yCrd) {
		Paint pt = new Paint();

		// x runs along columns and y along rows; each offset is multiplied before dividing by 16
		// so positions do not drift by the truncation of one square's size.
		for (int x = 0; x < 8; x++)
			for (int y = 0; y < 8; y++) {
				if (!darkSquare(x, y))
					pt.setColor(Color.rgb(15, 168, 49));
				else
					pt.setColor(Color.rgb(220, 220, 220));

				int xOffset = x * trueSize / 16, yOffset = y * trueSize / 16;

				currentCanvas.drawRect(xCrd + xOffset, yCrd + yOffset, xCrd
						+ xOffset + trueSize / 16, yCrd + yOffset
						+ trueSize / 16, pt);
			}
	}

	// FEN = Forsyth-Edwards notation of chess position
	public void drawFenString(Canvas currentCanvas, int xBase, int yBase) {
		// Digits skip that many empty columns, '/' starts the next row at column 0, and any other
		// character is handed to drawPiece and takes one column. For "3p4", columns 0 to 2 stay
		// empty, a black pawn lands in column 3, and the 4 moves past the rest of the row.
		int row = 0, col = 0;
		int length = mFen.length();

		for (int i = 0; i < length; i++) {
			char ch = mFen.charAt(i);

			// ch - 48 turns an ASCII digit into its value, so '3' skips three columns.
			if (Character.isDigit(ch))
				for (int j = 0; j < (ch - 48); j++)
					col++;
			else if (ch == '/') { // Next line
				row++;
				col = 0;
			} else {
				drawPiece(currentCanvas, ch, xBase, yBase, row, col);
				col++;
			}
		}
	}

	public void setFrameSize(Camera.Size value) {
		mFrameSize = value;  
		// The board is trueSize/2 across, so it must fit both half the width and the full height.
		// For 1280x480, 640 > 480 gives trueSize 960 and a 480-pixel board; for 800x480 trueSize
		// is 800 and the board 400.
		if (mFrameSize.width / 2 > mFrameSize.height) // Screen is current held
														// horizontal
			trueSize = 2 * mFrameSize.height;
		else
			trueSize = mFrameSize.width;
		// Requires setmchessType to have created chessPaint.
		chessPaint.setTextSize(trueSize / 16);

		// The width serves only as an upper bound; the loop keeps the smallest size at which every
		// help line fits the width minus 10 and an equal share of the height.
		int helpFontSize = mFrameSize.width;

		for (int i = 0; i < mHelp.length; i++) {
			int currentFontSize = findLargestFontSize(mHelp[i],
					mFrameSize.width - 10, mFrameSize.height / mHelp.length);

			if (currentFontSize < helpFontSize)
				helpFontSize = currentFontSize;
		}

		helpPaint.setTextSize(helpFontSize);

		// The tallest help line at the chosen size becomes the line spacing onDraw uses.
		helpFontPixelHeight = 0;

		for (int i = 0; i < mHelp.length; i++) {
			int currentHelpFontPixelHeight = findTextHeight(mHelp[i],
					helpPaint);

			if (currentHelpFontPixelHeight > helpFontPixelHeight)
				helpFontPixelHeight = currentHelpFontPixelHeight;
		}

		// One size is shared by all four labels: the largest at which each fits a third of the
		// width and a quarter of the height.
		int whoMoveFontSize = mFrameSize.width;
		int currentFontSize = findLargestFontSize(WhiteToMove,
				mFrameSize.width / 3, mFrameSize.height / 4);

		if (currentFontSize < whoMoveFontSize)
			whoMoveFontSize = currentFontSize;

		currentFontSize = findLargestFontSize(BlackToMove, mFrameSize.width / 3,
				mFrameSize.height / 4);

		if (currentFontSize < whoMoveFontSize)
			whoMoveFontSize = currentFontSize;

		currentFontSize = findLargestFontSize(RepeatOcr, mFrameSize.width / 3,
				mFrameSize.height / 4);

		if (currentFontSize < whoMoveFontSize)
			whoMoveFontSize = currentFontSize;

		currentFontSize = findLargestFontSize(InvertFigure,
				mFrameSize.width / 3, mFrameSize.height / 4);

		if (currentFontSize < whoMoveFontSize)
			whoMoveFontSize = currentFontSize;

		whoMovePaint.setTextSize(whoMoveFontSize);

		// onDraw positions every label by this width, so the shorter or longer labels are only
		// roughly centred.
		textWidthMove = findTextWidth(WhiteToMove, whoMovePaint);
	}

	@Override
	protected void onDraw(Canvas canvas) {

		// fs is the size from setFrameSize; drawing help or the board before that call has no size
		// to use.
		final Camera.Size fs = mFrameSize;

		if (mdrawHelp) {
			for (int i = 0; i < mHelp.length; i++) {
				canvas.drawText(mHelp[i], 5, fs.height / 16
						+ (helpFontPixelHeight * i), helpPaint);

			}
		}

		if (forceClear) {
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			forceClear = false;
		}

		// Joins each corner to the next and, through (i + 1) % 4, the last corner back to the
		// first, closing the outline.
		if (mdrawBox && !mdrawBoard) {
			for (int i = 0; i < 4; i++) {
				canvas.drawLine(myboxXpos[i], myboxYpos[i], myboxXpos[(i + 1) % 4],
						myboxYpos[(i+1)%4], this.boxPaint);
			}

		}

		if (mdrawBoard) {
			// Rotated by 90 or 270: the board is centred horizontally in the upper half and four
			// bands of height/8 fill the lower half.
			if (mRotate == 90 || mRotate == 270) {
				// Centres the board vertically within the upper half: with height 800 and trueSize
				// 480, top = (400 - 240) / 2 = 80.
				resPos.top = ((fs.height / 2) - trueSize / 2) / 2;
				resPos.left = (fs.width - (trueSize / 2)) / 2;
				resPos.right = resPos.left + trueSize/2;
				resPos.bottom = resPos.top + trueSize/2;

				drawBoard(canvas, resPos.left, resPos.top);
				drawFenString(canvas, resPos.left, resPos.top);

				// Bands alternate black and white and each label uses the opposite colour, so it
				// stays readable on its band.
				whoMovePaint.setStyle(Paint.Style.FILL);

				whoMovePaint.setColor(Color.BLACK);
				canvas.drawRect(0, fs.height / 2, fs.width, fs.height * 5
						/ 8, whoMovePaint);

				whoMovePaint.setColor(Color.WHITE);

				canvas.drawRect(0, (fs.height * 5) / 8, fs.width,
						(fs.height * 6) / 8, whoMovePaint);

				whoMovePaint.setColor(Color.BLACK);
				canvas.drawRect(0, (fs.height * 6) / 8, fs.width,
						(fs.height * 7) / 8, whoMovePaint);

				whoMovePaint.setColor(Color.WHITE);
				canvas.drawRect(0, (fs.height * 7) / 8, fs.width, fs.height,
						whoMovePaint);

				whoMovePaint.setColor(Color.WHITE);
				// The baseline sits at the band's middle plus height/32; for the first band that
				// is height/2 + height/16 + height/32.
				canvas.drawText(InvertFigure, (textWidthMove / 2),
						fs.height / 2 + fs.height / 32 + fs.height / 16,
						whoMovePaint);

				whoMovePaint.setColor(Color.BLACK);
				canvas.drawText(WhiteToMove, (textWidthMove / 2), fs.height / 2
						+ fs.height / 32 + fs.height / 16 + fs.height / 8,
						whoMovePaint);

				whoMovePaint.setColor(Color.WHITE);
				canvas.drawText(BlackToMove, (textWidthMove / 2), fs.height / 2
						+ fs.height / 32 + fs.height / 16 + (fs.height * 2 / 8),
						whoMovePaint);

				whoMovePaint.setColor(Color.BLACK);
				canvas.drawText(RepeatOcr, (textWidthMove / 2), fs.height / 2
						+ fs.height / 32 + fs.height / 16 + (fs.height * 3 / 8),
						whoMovePaint);
			} else {
				// Any other rotation: the board is centred in the left half and four bands of
				// height/4 fill the right half.
				resPos.left = ((fs.width / 2) - trueSize / 2) / 2;
				resPos.top = (fs.height - (trueSize / 2)) / 2;
				resPos.right = resPos.left + trueSize/2;
				resPos.bottom = resPos.top + trueSize/2;

				drawBoard(canvas, resPos.left, resPos.top);
				drawFenString(canvas, resPos.left, resPos.top);

				whoMovePaint.setStyle(Paint.Style.FILL);

				whoMovePaint.setColor(Color.BLACK);
				canvas.drawRect(fs.width / 2, 0, fs.width, fs.height / 4,
						whoMovePaint);

				whoMovePaint.setColor(Color.WHITE);
				canvas.drawRect(fs.width / 2, fs.height / 4, fs.width,
						fs.height / 2, whoMovePaint);

				whoMovePaint.setColor(Color.BLACK);
				canvas.drawRect(fs.width / 2, fs.height / 2, fs.width,
						fs.height * 3 / 4, whoMovePaint);

				whoMovePaint.setColor(Color.WHITE);
				canvas.drawRect(fs.width / 2, fs.height * 3 / 4, fs.width,
						fs.height, whoMovePaint);

				whoMovePaint.setColor(Color.WHITE);
				// Centres the label in the right half using the width of "White to Move"; the
				// baseline is height/32 below each band's middle.
				canvas.drawText(InvertFigure, fs.width / 2 + (fs.width / 2 - textWidthMove)/2,
						fs.height / 8 + fs.height / 32, whoMovePaint);

				whoMovePaint.setColor(Color.BLACK);
				canvas.drawText(WhiteToMove, fs.width / 2 + (fs.width / 2 - textWidthMove)/2, fs.height / 4 + fs.height / 8 + fs.height
						/ 32, whoMovePaint);

				whoMovePaint.setColor(Color.WHITE);
				canvas.drawText(BlackToMove, fs.width / 2 + (fs.width / 2 - textWidthMove)/2, (fs.height / 2) + (fs.height / 8) + (fs.height
						/ 32), whoMovePaint);

				whoMovePaint.setColor(Color.BLACK);
				canvas.drawText(RepeatOcr, fs.width / 2 + (fs.width / 2 - textWidthMove)/2, (fs.height * 3 / 4) + (fs.height / 8)
						+ (fs.height / 32), whoMovePaint);
			}

		}
	}

}
