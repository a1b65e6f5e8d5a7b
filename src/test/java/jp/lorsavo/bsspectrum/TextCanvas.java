package jp.lorsavo.bsspectrum;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

/** A canvas that keeps the text drawn on it. */
public class TextCanvas extends Canvas {
	public final List<String> texts = new ArrayList<>();

	public TextCanvas() {
		// The 800x480 bitmap gives the canvas a size for the views drawing into it.
		super(Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888));
	}

	@Override
	public void drawText(String text, float x, float y, Paint paint) {
		texts.add(text);
	}

	/** The texts drawn by one onDraw of a graph view. */
	public static List<String> of(jp.lorsavo.bsspectrum.view.GraphView view) {
		TextCanvas canvas = new TextCanvas();
		// The view must already be laid out, or it has no size to draw into.
		view.draw(canvas);
		return canvas.texts;
	}
}
