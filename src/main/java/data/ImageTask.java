package data;

import android.app.Activity;
import android.os.AsyncTask;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Started by the splash: clears the verse pictures that earlier shares left in the app's cache.
 */
public class ImageTask extends AsyncTask<Void, Void, Void> {

    private final WeakReference<Activity> activityRef;

    public ImageTask(Activity activity) {
        activityRef = new WeakReference<>(activity);
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // The screen may be gone by the time the task runs; then nothing is deleted.
        Activity activity = activityRef.get();
        File[] images = activity == null ? null : new File(activity.getCacheDir(), "images").listFiles();

        // listFiles gives null when the folder does not exist yet, for example before any share.
        if (images != null) {
            for (File image : images) {
                // A file that cannot be deleted is left as it is and tried again on the next
                // start.
                image.delete();
            }
        }

        return null;
    }
}
