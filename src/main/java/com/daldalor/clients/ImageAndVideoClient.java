/*
 * Uploads an image or a video to Amazon S3 and reports its public URL. Each upload first calls
 * fetchCredentials, which POSTs to the "credentials" endpoint. The shared
 * fetchCredentialsResponseListener stores the returned temporary key, secret, session token and
 * bucket name in static fields, then tells that call's CredentialsFetchedListener whether it
 * worked. On success an AsyncTask reads those static fields on a background thread, builds session
 * credentials and uploads the file with a public-read ACL. Back on the main thread it passes the
 * URL string to the ClientListener or calls didFail. The static fields are shared by every
 * instance, so any task uses whatever values were stored last.
 */
package com.daldalor.clients;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManager;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.daldalor.MyApp;
import com.daldalor.R;
import com.daldalor.managers.UserManager;
import com.daldalor.networking.POSTRequest;
import com.daldalor.networking.ResponseListener;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

public class ImageAndVideoClient extends BaseClient {

    /**
     * The listener of the fetchCredentials call whose response is being handled. Each call's
     * response sets its own listener here just before the shared handler runs.
     */
    private CredentialsFetchedListener credentialsFetchedListener;

    /**
     * Static, so they are written by whichever instance last parsed a credentials response and
     * read by every upload task. They are null until the first such response is stored.
     */
    public static String accessKeyId;
    public static String secretAccessKey;
    public static String sessionToken;
    public static String bucketName;

    public ImageAndVideoClient(ClientListener clientListener) {
        super(clientListener);
    }

    /**
     * If credentials cannot be fetched, no upload starts and the ClientListener's didFail is called.
     */
    public void uploadImage(final Bitmap bitmap) {

        // First fetch the credentials to send data to Amazon S3
        fetchCredentials(new CredentialsFetchedListener() {
            @Override
            public void didFetchCredentials(boolean success) {
                // The bitmap is held by this callback and only handed to a task once credentials
                // have been stored.
                if (success) {
                    new ImageUploadTask().execute(bitmap);
                } else {
                    callFailListener();
                }
            }
        });
        System.gc();
    }

    public void uploadVideo(final File video) {
        // First fetch the credentials to send data to Amazon S3
        fetchCredentials(new CredentialsFetchedListener() {
            @Override
            public void didFetchCredentials(boolean success) {
                // As with images, the file reaches the upload task only after a credentials
                // response has been stored successfully.
                if (success) {
                    new VideoUploadTask().execute(video);
                } else {
                    callFailListener();
                }
            }
        });
        System.gc();
    }

    /**
     * Wraps the shared handler in a per-call listener so its outcome goes back to the caller that
     * asked. The request carries the current user's session token, so a user must be logged in.
     */
    public void fetchCredentials(final CredentialsFetchedListener credentialsFetchedListener) {
        // Fetch credentials to upload media to Amazon S3
        String url = String.format("%scredentials", MyApp.getContext().getString(R.string.api_url));
        new POSTRequest(url, new ResponseListener() {
            @Override
            public void didReceiveResponse(String responseBody) {
                ImageAndVideoClient.this.credentialsFetchedListener = credentialsFetchedListener;
                fetchCredentialsResponseListener.didReceiveResponse(responseBody);
            }

            @Override
            public void errorReceivingResponse() {
                ImageAndVideoClient.this.credentialsFetchedListener = credentialsFetchedListener;
                fetchCredentialsResponseListener.errorReceivingResponse();
            }
        }).execute(UserManager.getInstance().currentUser.sessionToken);
    }

    /**
     * The "data" object must contain session_token, secret_access_key, access_key_id and
     * s3_bucket_name. If one is missing, getString throws and the caller is told false, although
     * any fields read before the missing one have already been overwritten.
     */
    private ResponseListener fetchCredentialsResponseListener = new ResponseListener() {
        @Override
        public void didReceiveResponse(String responseBody) {
            if (responseBody != null && !responseBody.equals("")) {
                try {
                    JSONObject json = new JSONObject(responseBody);
                    if (json.has("data")) {
                        JSONObject data = json.getJSONObject("data");
                        sessionToken = data.getString("session_token");
                        secretAccessKey = data.getString("secret_access_key");
                        accessKeyId = data.getString("access_key_id");
                        bucketName = data.getString("s3_bucket_name");

                        Log.d("Daldalor", "Got credentials for Amazon S3");

                        if (credentialsFetchedListener != null) {
                            credentialsFetchedListener.didFetchCredentials(true);
                        }
                    } else {
                        Log.d("Daldalor", "Failed to get credentials for Amazon S3. No data.");
                        if (credentialsFetchedListener != null) {
                            credentialsFetchedListener.didFetchCredentials(false);
                        }
                    }
                } catch (Exception e) {
                    Log.w("Daldalor", e);
                    if (credentialsFetchedListener != null) {
                        credentialsFetchedListener.didFetchCredentials(false);
                    }
                }
            } else {
                Log.d("Daldalor", "Failed to get credentials for Amazon S3");
                if (credentialsFetchedListener != null) {
                    credentialsFetchedListener.didFetchCredentials(false);
                }
            }
        }

        @Override
        public void errorReceivingResponse() {
            Log.d("Daldalor", "Failed to get credentials for Amazon S3");
            if (credentialsFetchedListener != null) {
                credentialsFetchedListener.didFetchCredentials(false);
            }
        }
    };

    /**
     * Takes one Bitmap and writes it to a JPEG file on external storage. It uploads that file
     * under a time-based key and returns the public URL, or null on any failure.
     */
    public class ImageUploadTask extends AsyncTask<Bitmap, Void, String> {

        @Override
        protected String doInBackground(Bitmap... params) {
            String result = null;

            Bitmap bitmap = params[0];
            if (bitmap != null) {
                Log.i("Daldalor", "Access key id: " + accessKeyId);

                // Built from the static credential fields when the task runs, so it uses whatever
                // fetchCredentials stored last.
                AWSCredentials credential = new BasicSessionCredentials(accessKeyId, secretAccessKey, sessionToken);
                TransferManager tm = new TransferManager(credential);

                // The S3 key has no extension but the local file gets ".jpg". At 123456 ms the key
                // is "AndroidPhoto123456" and the local file is "AndroidPhoto123456.jpg".
                String fileName = "AndroidPhoto" + System.currentTimeMillis();
                File imageFile = bitmapToFile(bitmap, fileName);
                if (imageFile != null) {
                    try {
                        Log.i("Daldalor", "File name: " + fileName);

                        // Upload image to Amazon S3
                        tm.getAmazonS3Client().putObject(new PutObjectRequest(bucketName, fileName, imageFile)
                                .withCannedAcl(CannedAccessControlList.PublicRead));

                        // Build the public URL of the uploaded image
                        String url = MyApp.getContext().getString(R.string.s3_url, bucketName) + fileName;

                        Log.d("Daldalor", "Image URL: " + url);

                        // The s3_url resource is a format string that takes the bucket name, and
                        // the key is appended directly after it to form the returned URL.
                        result = url;
                    } catch (Exception e) {
                        Log.w("Daldalor", "Error uploading image: " + e);
                    }
                } else {
                    Log.w("Daldalor", "Error creating File from Bitmap");
                }
            } else {
                Log.w("Daldalor", "Bitmap was null. Did not send out request");
            }
            return result;
        }

        /**
         * Runs on the main thread after doInBackground. A null result, from a null bitmap, a
         * failed file write or a failed upload, becomes didFail.
         */
        @Override
        protected void onPostExecute(String url) {
            // Pass on the URL of the media, or report failure
            if (url != null) {
                callSuccessListener(url);
            } else {
                callFailListener();
            }
        }

        /**
         * Writes the bitmap as a JPEG at quality 85 into an "Images" folder under external
         * storage, creating the folder if needed. It returns null if any step throws, and the
         * caller then skips the upload.
         */
        private File bitmapToFile(Bitmap bitmap, String fileName) {
            File f = null;
            try {
                String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Images";
                File fileDirs = new File(path);
                if (!fileDirs.exists()) {
                    // The result of mkdirs is not checked. If the folder does not exist
                    // afterwards, the FileOutputStream below throws and the method returns null.
                    fileDirs.mkdirs();
                }
                // Create the file
                f = new File(fileDirs, fileName + ".jpg");

                FileOutputStream fOut = new FileOutputStream(f);
                try {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
                    fOut.flush();
                } finally {
                    fOut.close();
                }
            } catch (Exception e) {
                Log.w("Daldalor", e);
                f = null;
            }
            return f;
        }
    }

    /**
     * Uploads an existing video file with its own file name as the S3 key. A second upload of a
     * file with the same name to the same bucket replaces the first object. Returns the public
     * URL, or null on failure.
     */
    public class VideoUploadTask extends AsyncTask<File, Void, String> {

        @Override
        protected String doInBackground(File... params) {
            String result = null;

            // Only the first file passed to execute is used.
            File video = params[0];
            if (video != null) {
                Log.i("Daldalor", "Access key id: " + accessKeyId);

                AWSCredentials credential = new BasicSessionCredentials(accessKeyId, secretAccessKey, sessionToken);
                TransferManager tm = new TransferManager(credential);

                if (video != null) {
                    try {
                        Log.i("Daldalor", "File name: " + video.getName());

                        // Upload video to Amazon S3
                        tm.getAmazonS3Client().putObject(new PutObjectRequest(bucketName, video.getName(), video)
                                .withCannedAcl(CannedAccessControlList.PublicRead));

                        // Same URL form as the image task: the s3_url resource formatted with the
                        // bucket name, followed by the file name.
                        String url = MyApp.getContext().getString(R.string.s3_url, bucketName) + video.getName();

                        Log.d("Daldalor", "Video URL: " + url);

                        result = url;
                    } catch (Exception e) {
                        Log.w("Daldalor", "Error uploading video: " + e);
                    }
                } else {
                    Log.w("Daldalor", "Error creating File for video");
                }
            } else {
                Log.w("Daldalor", "Video file was null. Did not send out request");
            }
            return result;
        }

        /**
         * Runs on the main thread. A non-null URL goes to the success listener and null goes to
         * didFail.
         */
        @Override
        protected void onPostExecute(String result) {
            // Pass on the URL of the media, or report failure
            if (result != null) {
                callSuccessListener(result);
            } else {
                callFailListener();
            }
        }
    }

    /**
     * Called with true only after all four credential fields were stored from a response, and with
     * false on every other outcome.
     */
    public interface CredentialsFetchedListener {
        void didFetchCredentials(boolean success);
    }
}
