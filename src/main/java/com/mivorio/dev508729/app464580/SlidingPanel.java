/*
 * A LinearLayout that reads a duration attribute from its styleable array, defaulting to 300, and
 * loads the fade animation once at construction. It also holds a listener that sets the panel GONE
 * when an animation it is registered on ends. The nested SavedState writes a visibility int after
 * the superclass state so that it can be rebuilt from a Parcel.
 */
package com.mivorio.dev508729.app464580;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    private int duration = 300;
    private boolean hidden = false;
    private Animation fadeAnimation = null;

    /**
     * Setting GONE only in onAnimationEnd keeps the panel drawn until the animation finishes, and
     * GONE also frees its layout space.
     */
    Animation.AnimationListener hideListener = new Animation.AnimationListener() {

        public final void onAnimationEnd(Animation paramAnonymousAnimation) {
            setVisibility(GONE);
        }

        public final void onAnimationRepeat(Animation paramAnonymousAnimation) {
        }

        public final void onAnimationStart(Animation paramAnonymousAnimation) {
        }
    };

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, Styleables.StyleableIds.SlidingPanel, 0, 0);

        // Index 0 is the first entry of the SlidingPanel styleable array; 300 applies when the
        // attribute is absent, and recycle must come after every read.
        duration = a.getInt(0, 300);
        a.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    /**
     * The Parcel constructor reads visibility after super(in), matching the order writeToParcel
     * writes it; the two must change together.
     */
    static class SavedState extends View.BaseSavedState {

        /**
         * Android uses this CREATOR to rebuild the state from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Creator() {

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }

            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }
        };
        int visibility;

        private SavedState(Parcel in) {
            super(in);
            visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(visibility);
        }
    }

}
