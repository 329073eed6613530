/*
 * Loads an animation resource through AnimationUtils.loadAnimation for the dialogs.
 */
package cc.dorledex.major1.view.sweetalert;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

/**
 * Loads the dialog animations. An anim resource whose root is a set comes back as an AnimationSet.
 */
public class OptAnimationLoader {

    public static Animation loadAnimation(Context context, int id) {
        return AnimationUtils.loadAnimation(context, id);
    }
}
