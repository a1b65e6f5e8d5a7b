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
        int  cnt = max - min;
        // Data is read below count and no further than the axis maximum bin.
        int  num = count < max ? count : max;

        // 必要なデータのmin/maxを保持する変数
        float from_min;
        float from_max;
        float to_min;

        // グラフ描画領域の縦横ピクセルサイズ、
        // X軸方向、Y軸方向のスケール
        float l = graphWidth;
        float h = graphHeight;
        float w = (float)xMinimumValue;
        float v = (float)xMaximumValue;
        float x_rate = l / (v - w);
        float y_rate = h / (yMaximumValue - yMinimumValue);


        // 1pixelより細かくたくさんのデータがある場合
        if (l * 10 < cnt) {
            // X軸のうちスタートの位置、データ点位置
            float from_x = 0;
            int from_p = (int)(xValueRate * w);
            // X軸のうち終了のデータ点位置
            int to_p;

            for (float x = from_x; x < l; x++, from_p = to_p) {
                // Bin at the right edge of pixel column x; the next column starts where this one
                // ends.
                to_p = (int)(((x + 1) / x_rate + w) * xValueRate);
                if(to_p > num) {
                    break;
                }
                // スタートとエンドで挟まれた範囲のデータのレンジを調べる
                from_min = h;
                from_max = 0;
                for (int i = from_p; i < to_p; i++) {
                    to_min = h - (values[i] - yMinimumValue) * y_rate;
                    if (to_min < from_min) {
                        from_min = to_min;
                    }
                    if (from_max < to_min) {
                        from_max = to_min;
                    }
                }
                // レンジに線を引く
                if (from_min <= from_max) {
                    canvas.drawLine(offsetLeft + x, offsetTop + from_min, offsetLeft + x + 1, offsetTop + from_max, paint);
                }
            }
        }
        // データが粗いので線でつなぐ場合
        else {
            // X軸のうちスタートの位置、データ点位置
            float from_x = (min / xValueRate - w) * x_rate;
            int from_p = min;
            float from_y = h - (values[from_p] - yMinimumValue) * y_rate;
            float to_x;
            float to_y;
            // データ点を順に線でつなぐ
            for (int i = from_p + 1; from_p < num && i < count; from_p++, i++) {
                to_x = (i / xValueRate - w) * x_rate;
                to_y = h - (values[i] - yMinimumValue) * y_rate;
                canvas.drawLine(offsetLeft + from_x, offsetTop + from_y, offsetLeft + to_x, offsetTop + to_y, paint);
                from_x = to_x;
                from_y = to_y;
            }
        }
    }

    /**
     * No-op timer hooks, so callers can start and stop any plot view the same way.
     */
    public void start(){}
    public void stop(){}
}
