package com.dalsania.ivcalcgo.utilities;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Displays the angle of the cp multiplier for the set pokemon level,
 * relative to the set trainer level
 */

public class LevelAngle extends View{

    /**
     * Defaults used until the setters are called. Both are read in onDraw to pick entries from the
     * cp multiplier table.
     */
    private int trainerLevel = 10;  //Trainer level
    private float pokemonLevel = 10;  //Pokemon level

    private RectF bounds;
    private Paint paint;

    public LevelAngle(Context context, AttributeSet attrs) {
        super(context, attrs);

        bounds = new RectF();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setColor(Color.parseColor("#1565C0"));
        paint.setStrokeWidth(4);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final float contWidth = getWidth();
        final float contHeight = getHeight();

        // Baseline sits at 95.2% of the view height, near the bottom edge, so the needle sweeps up
        // through the upper half.
        final float baseLineHeight = contHeight * 0.952f;
        final float baseLineX = contWidth/2f;

        // The line spans 45% of the width, from the left end to the centre, and the needle turns
        // about the centre.
        final float baseLineThick = contWidth * 0.90f;

        bounds.set(0, 0, contWidth, contHeight*2);

        //angle of the cp multiplier corresponding to the set pokemon level,
        // according to the set trainer level, capped at 180
        float angD = (float)(180 * ((Pokemon.getCpMultipliers()[((int) ((pokemonLevel * 2) - 1))] - 0.094) / (Pokemon.getCpMultipliers()[((trainerLevel + 2) * 2) - 1] - 0.094)));
        float angle = Math.min(angD, 180);

        // The first line stays fixed as the zero mark. After the rotation the same line is drawn
        // again as the needle at the computed angle.
        canvas.drawLine(contWidth /2f-baseLineThick/2f, baseLineHeight, contWidth /2f, baseLineHeight, paint);
        canvas.rotate(angle,contWidth /2f , baseLineHeight);
        canvas.drawLine(contWidth /2f-baseLineThick/2f, baseLineHeight, contWidth /2f, baseLineHeight, paint);
    }

    public void setPokemonLevel(float level){
        this.pokemonLevel = level;
        invalidate();
    }
    public void setTrainerLevel(int trainerLevel) {
        this.trainerLevel = trainerLevel;
        invalidate();
    }
}
