/*
 * Plots the values array against a logarithmic frequency axis, one pixel column at a time. Each
 * column covers the bins between the frequencies at its left and right pixel edges. A column with
 * fewer than ten bins joins each bin to the next at its exact log position. A denser column draws
 * one vertical bar from its highest point to its lowest. Drawing stops at the first column whose
 * end bin is past the last usable index.
 */
package jp.lorsavo.bsspectrum.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

/**
 * GraphPlotViewのサブクラス。
 * 対数軸用。
 */
public class GraphPlotLogView extends GraphPlotView
{
    /**
     * コンストラクタ
     */
    public GraphPlotLogView(Context context)
    {
        this(context, null);
    }

    public GraphPlotLogView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public GraphPlotLogView( Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * 描画
     */
    public void onDraw( Canvas canvas )
    {
        // 色を設定
        paint.setColor(color);

        // データ数のうち実際に利用する範囲
        int  cnt = (int)(xMaximumValue * xValueRate);
        // Caps the drawn range at the last data index actually available.
        if (count <= cnt) {
            cnt = count - 1;
        }

        // 必要なデータのmin/maxを保持する変数
        float min;
        float max;

        // グラフ描画領域の縦横ピクセルサイズ、
        // X軸（10の指数）方向、Y軸方向のスケール
        float xminLog = (float)Math.log10(xMinimumValue);
        float xmaxLog = (float)Math.log10(xMaximumValue);
        // Pixels per decade: 20 to 20000 Hz spans three decades, so a 600 px plot gives 200 px per
        // decade.
        float x_rate = graphWidth / (xmaxLog - xminLog);
        float y_rate = graphHeight / (yMaximumValue - yMinimumValue);

        // 1ピクセルあたりのデータ点数がこれ未満なら各点を線でつなぐ
        float chk = 10;

        // X軸10の指数のうちスタートのピクセル位置、データ点位置
        float x_s = 0;
        int p_s;
        // データ終了位置
        int p_f;

        // スタートのピクセル位置対応のデータ値
        float y_s;
        float y_f;
        // スタートのピクセル位置対応のデータ点位置
        float p1_s;
        // 終了のピクセル位置対応のデータ点位置
        float p1_f;

        // 最初のピクセルの開始データ点位置
        p_f = (int)(Math.pow(10, xminLog + x_s / x_rate) * xValueRate);

        // 1ピクセルごとに描画する
        for (float x = x_s; x < graphWidth; x++) {
            // Each column starts where the previous one ended, so columns share their edge bin and
            // leave no gaps.
            p_s = p_f;
            // Example: xminLog 1.301, x_rate 200 and xValueRate 0.1 give 10^(1.301 + 1/200) * 0.1,
            // about 2.02, so the first column ends at bin 2.
            p_f = (int)(Math.pow(10, xminLog + (x + 1) / x_rate) * xValueRate);
            if(p_f > cnt) {
                break;
            }
            // chk is the bins-per-column limit under which each point is joined rather than
            // reduced to a bar.
            if (p_f - p_s < chk) {
                // 厳密に線を引く始点と終点を設定する
                p1_s = (float)((Math.log10((double)p_s/xValueRate) - xminLog) * x_rate);
                // y_s uses the same top-down dB mapping as the dense branch: yMaximumValue gives 0
                // and yMinimumValue gives graphHeight.
                y_s = graphHeight - (values[p_s] - yMinimumValue) * y_rate;
                // 厳密に線を引く始点と終点で線を引く
                for (int i = p_s; i < p_f; i++) {
                    // Reads values[i + 1], so p_f must stay below count; the break on cnt, at most
                    // count - 1, keeps that.
                    p1_f = (float)((Math.log10((i + 1)/xValueRate) - xminLog) * x_rate);
                    y_f = graphHeight - (values[i + 1] - yMinimumValue) * y_rate;
                    canvas.drawLine(offsetLeft + p1_s, offsetTop + y_s, offsetLeft + p1_f, offsetTop + y_f, paint);
                    p1_s = p1_f;
                    y_s = y_f;
                }
            } else {
                // The dense branch always holds at least ten bins, so these start values are
                // always narrowed to the real extent.
                min = graphHeight;
                max = 0;
                for (int i = p_s; i < p_f; i++) {
                    y_f = graphHeight - (values[i] - yMinimumValue) * y_rate;
                    if (y_f < min) {
                        min = y_f;
                    }
                    if (max < y_f) {
                        max = y_f;
                    }
                }
                if (min <= max) {
                    // A one-pixel-wide bar from the highest to the lowest screen y in the column
                    // shows the spread of all its bins.
                    canvas.drawLine(offsetLeft + x, offsetTop + min, offsetLeft + x + 1, offsetTop + max, paint);
                }
            }
        }
    }
}
