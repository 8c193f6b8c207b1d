/*
 * Turns flings on an image handled by PhotoViewAttacher into swipe callbacks. onFling keeps only
 * flings that are mostly horizontal and faster than the threshold. It then calls onSwipeLeft for a
 * positive horizontal velocity and onSwipeRight for a negative one. Both callbacks do nothing
 * here, so a subclass overrides them.
 */
package net.dalrino.cnh.Helpers;

import android.widget.ImageView;

import uk.co.senab.photoview.PhotoViewAttacher;

public class CyanidePhotoGestureAdapter extends PhotoViewAttacher {


    private static final int SWIPE_VELOCITY_THRESHOLD = 250;


    public CyanidePhotoGestureAdapter(ImageView imageView) {
        super(imageView);
    }

    @Override
    public void onFling(float startX, float startY, float velocityX,float velocityY) {

        try {
            boolean xMotion = Math.abs(velocityX) > Math.abs(velocityY);
            // Example: velocityX -400 and velocityY 100 is horizontal, and 400 exceeds 250, so
            // onSwipeRight runs. A velocityX of 200 is ignored.
            if (xMotion && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                if (velocityX > 0) {
                    //Swipe left
                    onSwipeLeft();
                } else {
                    //Swipe right
                    onSwipeRight();
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

    }

    public void onSwipeRight() { }

    public void onSwipeLeft() { }

}
