/*
 * Turns a TextView into a coloured type label. The constructors only store the context. setType
 * then applies white bold text, sizes the text and padding from dp values, installs a fresh shape
 * background and picks its colour and the upper-case type name from an integer code.
 */
package com.dalsania.ivcalcgo.utilities;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.dalsania.ivcalcgo.R;

/**
 * Display a poke-type icon with its appropriate color background and label
 */

public class TypeTextView extends TextView {

    /**
     * Kept for the ContextCompat colour lookups in setType.
     */
    private Context context;

    public TypeTextView(Context context) {
        super(context);
        this.context = context;
    }

    public TypeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public TypeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    /**
     * Codes 0 to 17 each set a colour and a name. -1 only hides the view, and setType never
     * changes visibility otherwise, so a label hidden this way stays hidden until the caller shows
     * it. Any other code keeps the shape's own colour and the previous text.
     */
    public void setType(int type, float paddingDp, float textSizeDp) {

        setTextColor(Color.WHITE);
        setTypeface(Typeface.DEFAULT_BOLD);
        // Text size is given in dp, not sp, so it does not follow the user's font scale setting.
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeDp);

        // Converts dp to whole pixels with the screen density: 3dp at density 2.5 gives 7.5, which
        // Math.round makes 8px.
        int px = Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, paddingDp,
                getResources().getDisplayMetrics()
        ));

        setPadding(px,px,px,px);

        // The shape resource is set again on every call before it is cast. The cast to
        // GradientDrawable only holds while that resource is a shape drawable. It is mutated so
        // that its colour is this view's own, not that of every label from the resource.
        setBackgroundResource(R.drawable.shape_rectangle_poketype);

        GradientDrawable dr = (GradientDrawable) getBackground().mutate();

        // This switch fixes the meaning of each code, from NORMAL at 0 to FAIRY at 17, so callers
        // must pass that numbering.
        switch (type) {
            case 0:
                dr.setColor(ContextCompat.getColor(context,R.color.type_normal));
                // Names are fixed upper-case English strings, not string resources, so they are
                // not translated.
                setText("NORMAL");
                break;
            case 1:
                dr.setColor(ContextCompat.getColor(context,R.color.type_fire));
                setText("FIRE");
                break;
            case 2:
                dr.setColor(ContextCompat.getColor(context,R.color.type_water));
                setText("WATER");
                break;
            case 3:
                dr.setColor(ContextCompat.getColor(context,R.color.type_electric));
                setText("ELECTRIC");
                break;
            case 4:
                dr.setColor(ContextCompat.getColor(context,R.color.type_grass));
                setText("GRASS");
                break;
            case 5:
                dr.setColor(ContextCompat.getColor(context,R.color.type_ice));
                setText("ICE");
                break;
            case 6:
                dr.setColor(ContextCompat.getColor(context,R.color.type_fighting));
                setText("FIGHTING");
                break;
            case 7:
                dr.setColor(ContextCompat.getColor(context,R.color.type_poison));
                setText("POISON");
                break;
            case 8:
                dr.setColor(ContextCompat.getColor(context,R.color.type_ground));
                setText("GROUND");
                break;
            case 9:
                dr.setColor(ContextCompat.getColor(context,R.color.type_flying));
                setText("FLYING");
                break;
            case 10:
                dr.setColor(ContextCompat.getColor(context,R.color.type_psychic));
                setText("PSYCHIC");
                break;
            case 11:
                dr.setColor(ContextCompat.getColor(context,R.color.type_bug));
                setText("BUG");
                break;
            case 12:
                dr.setColor(ContextCompat.getColor(context,R.color.type_rock));
                setText("ROCK");
                break;
            case 13:
                dr.setColor(ContextCompat.getColor(context,R.color.type_ghost));
                setText("GHOST");
                break;
            case 14:
                dr.setColor(ContextCompat.getColor(context,R.color.type_dragon));
                setText("DRAGON");
                break;
            case 15:
                dr.setColor(ContextCompat.getColor(context,R.color.type_dark));
                setText("DARK");
                break;
            case 16:
                dr.setColor(ContextCompat.getColor(context,R.color.type_steel));
                setText("STEEL");
                break;
            case 17:
                dr.setColor(ContextCompat.getColor(context,R.color.type_fairy));
                setText("FAIRY");
                break;
            case -1:
                setVisibility(INVISIBLE);
                break;
        }

    }
}
