/*
 * Hands recording to the system camera through ACTION_VIDEO_CAPTURE. The output goes to a file in
 * the app's external Movies folder named from the current time in milliseconds, for example
 * video<millis>.mp4, with a limit of 15 seconds. The path is kept in the saved instance state. If
 * the activity is recreated while the camera is open, the result still finds the file, and no
 * second capture is started. When the camera returns, a non-empty file gets a thumbnail, and the
 * activity always finishes.
 */
package com.daldalor.activities.posting;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.daldalor.activities.BaseActivity;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Records a short video with the device's camera into a file with a unique name, and makes a JPEG
 * thumbnail of its first frame. Returns RESULT_OK with "videoPath" and "imagePath", or
 * RESULT_CANCELED.
 */
public class RecordVideoActivity extends BaseActivity
{
    private static final int RECORD_VIDEO_REQUEST = 1;
    private static final int MAX_VIDEO_SECONDS = 15;

    private String videoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation only the path is restored. The capture started earlier still delivers its
        // result to onActivityResult.
        if (savedInstanceState != null) {
            videoPath = savedInstanceState.getString("videoPath");
        } else {
            File videoFile = new File(getExternalFilesDir(Environment.DIRECTORY_MOVIES), "video" + System.currentTimeMillis() + ".mp4");
            videoPath = videoFile.getAbsolutePath();

            Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(videoFile));
            // The limit is given in seconds.
            intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, MAX_VIDEO_SECONDS);
            startActivityForResult(intent, RECORD_VIDEO_REQUEST);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("videoPath", videoPath);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String imagePath = null;
        // A missing file has length 0, so a capture that wrote nothing counts as cancelled even if
        // the camera reported OK.
        if (resultCode == RESULT_OK && new File(videoPath).length() > 0) {
            imagePath = saveThumbnail();
        }

        // A video whose thumbnail could not be written is also reported as RESULT_CANCELED, so
        // callers get both paths or neither.
        if (imagePath != null) {
            Intent result = new Intent();
            result.setData(Uri.fromFile(new File(videoPath)));
            result.putExtra("videoPath", videoPath);
            result.putExtra("imagePath", imagePath);
            setResult(RESULT_OK, result);
        } else {
            setResult(RESULT_CANCELED);
        }
        // Finishes on every outcome. requestCode is not checked, so any returning result ends the
        // screen.
        finish();
    }

    /**
     * Writes the video's first frame as a JPEG beside it and returns its path, or null.
     */
    private String saveThumbnail() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            // The time is in microseconds. It returns null when no frame can be extracted.
            Bitmap frame = retriever.getFrameAtTime(0);
            if (frame == null) {
                return null;
            }
            // The pattern is anchored at the end, so only a trailing .mp4 changes: video123.mp4
            // becomes video123.jpg, in the same folder.
            String imagePath = videoPath.replaceAll("\\.mp4$", ".jpg");
            FileOutputStream out = new FileOutputStream(imagePath);
            // JPEG quality 85 on the 0 to 100 scale.
            frame.compress(Bitmap.CompressFormat.JPEG, 85, out);
            out.close();
            return imagePath;
        } catch (Exception e) {
            Log.w("Daldalor", e);
            return null;
        } finally {
            // The retriever is released in finally, so it is freed after success, after the early
            // null return and after an exception. A failure to release is only logged.
            try {
                retriever.release();
            } catch (Exception e) {
                Log.w("Daldalor", e);
            }
        }
    }
}
