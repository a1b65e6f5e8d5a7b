/*
 * Holds the data and colours for a graph and draws its trace on a linear frequency axis. count and
 * values are public fields that other code fills. showPeak and peakColor are read by subclasses
 * that add a peak marker. onDraw picks between two methods. When the axis range has more than ten
 * bins per pixel on average, it draws a min-max bar in each pixel column. Otherwise it joins
 * consecutive bins with line segments. start and stop do nothing here and are overridden by views
 * that refresh themselves.
 */
package jp.lorsavo.bsspectrum.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

/**
 * グラフ表示ビューのサブクラス。
 *
 * グラフ本体の描画(線)のみ担当します。
 */
public class GraphPlotView extends GraphView
{
    /**
     * Number of usable entries in values; onDraw reads only below it.
     */
    public int count;          // データの数
    public float[]  values;         // グラフのデータ
    // 描画色
    public int color = Color.GREEN;
    // ピーク周辺表示フラグ
    public boolean showPeak = false;
    // ピーク周辺表示色
    public int peakColor = Color.argb(0xff, 255, 128, 128);

    // グラフを描画するためのPaintオブジェクト。
    protected Paint paint;

    /**
     * コンストラクタ
     */
    public GraphPlotView(Context context)
    {
        this(context, null);
    }

    public GraphPlotView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public GraphPlotView( Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        // Paintオブジェクトを作成。
        paint = new Paint();
        // Strokes are 2 px wide for both the trace and the lines subclasses add with this paint.
        paint.setStrokeWidth(2.0f);
    }

    /**
     * 描画
     */
    public void onDraw( Canvas canvas )
    {
        // 色を設定
        paint.setColor(color);

        // データのうち実際に利用する範囲
        int  min = (int)(xMinimumValue * xValueRate);
        int  max = (int)(xMaximumValue * xValueRate);
        // Bins inside the axis range, found by turning Hz into indexes through xValueRate; e.g. 0
        // to 24000 Hz at xValueRate 0.5 gives 12000 bins.
        int  cnt = max - min;
        // Data is read below count and no further than the axis maximum bin.
        int  num = count < max ? count : max;

        // 必要なデータのmin/maxを保持する変数
        float y_min;
        float y_max;
        float y;

        // グラフ描画領域の縦横ピクセルサイズ、
        // X軸方向、Y軸方向のスケール
        float x_rate = graphWidth / (xMaximumValue - xMinimumValue);
        float y_rate = graphHeight / (yMaximumValue - yMinimumValue);


        // 1pixelより細かくたくさんのデータがある場合
        if (graphWidth * 10 < cnt) {
            // X軸のうちスタートの位置、データ点位置
            float from_x = 0;
            // This branch runs when cnt exceeds ten times graphWidth, e.g. 12000 bins on a 600 px
            // plot.
            int from_p = (int)(xValueRate * xMinimumValue);
            // X軸のうち終了のデータ点位置
            int to_p;

            for (float x = from_x; x < graphWidth; x++, from_p = to_p) {
                // The column's end bin is the frequency at its right pixel edge; the loop update
                // moves it to from_p, so the next column starts there.
                to_p = (int)(((x + 1) / x_rate + xMinimumValue) * xValueRate);
                // The first column that would read past num ends the drawing.
                if(to_p > num) {
                    break;
                }
                // スタートとエンドで挟まれた範囲のデータのレンジを調べる
                y_min = graphHeight;
                y_max = 0;
                for (int i = from_p; i < to_p; i++) {
                    y = graphHeight - (values[i] - yMinimumValue) * y_rate;
                    if (y < y_min) {
                        y_min = y;
                    }
                    if (y_max < y) {
                        y_max = y;
                    }
                }
                // レンジに線を引く
                if (y_min <= y_max) {
                    canvas.drawLine(offsetLeft + x, offsetTop + y_min, offsetLeft + x + 1, offsetTop + y_max, paint);
                }
            }
        }
        // データが粗いので線でつなぐ場合
        else {
            // X軸のうちスタートの位置、データ点位置
            float from_x = (min / xValueRate - xMinimumValue) * x_rate;
            int from_p = min;
            // The sparse path starts at the axis-minimum bin and joins each bin to the next at its
            // linear x position.
            float from_y = graphHeight - (values[from_p] - yMinimumValue) * y_rate;
            float to_x;
            float to_y;
            // データ点を順に線でつなぐ
            for (int i = from_p + 1; from_p < num && i < count; from_p++, i++) {
                to_x = (i / xValueRate - xMinimumValue) * x_rate;
                to_y = graphHeight - (values[i] - yMinimumValue) * y_rate;
                canvas.drawLine(offsetLeft + from_x, offsetTop + from_y, offsetLeft + to_x, offsetTop + to_y, paint);
                from_x = to_x;
                from_y = to_y;
            }
        }
    }

    /**
     * Views with their own refresh timers override these; here they do nothing.
     */
    public void start(){}
    public void stop(){}
}
