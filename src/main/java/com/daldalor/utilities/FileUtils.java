/*
 * Runs file reads, file writes and URL downloads on AsyncTask worker threads and reports back
 * through listeners on the UI thread. Each public entry point packs its arguments into an
 * operation object and executes a task dedicated to that operation type. The task fills the
 * object's output field in doInBackground, and onPostExecute then hands it to the listener.
 * Raw-resource and internal-storage reads share one reader that picks its stream by the
 * operation's subclass. Failures are logged and surface as null data for loads or false for
 * writes.
 */
package com.daldalor.utilities;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Methods for loading from the file system
 */
public class FileUtils {
    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    /////
    ///// Interfaces
    /////
    //////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Listener structure for listeners that wants to know about callbacks
     */
    public interface WriteToFileListener {
        /**
         * Receives false when opening, writing or closing the file raised an IOException.
         */
        void didWriteToDisk(boolean didSucceed);
    }

    /**
     * Listener structure for listeners that wants to know about callbacks
     */
    public interface LoadFromFileListener {
        /**
         * Receives null when the load failed, otherwise the loaded text.
         */
        void didLoadFileData(String fileData);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    /////
    ///// Public Methods
    /////
    //////////////////////////////////////////////////////////////////////////////////////////////////////////

    public static void loadRawFile(Context context, int raw_file_id, final LoadFromFileListener listener) {
        // raw_file_id is a resource id resolved through the context's Resources; the listener
        // fires with the file's text or null.
        LoadRawFileOperation loadFileOperation = new LoadRawFileOperation(context, raw_file_id, listener);
        new LoadFromRawFileTask().execute(loadFileOperation);
    }

    public static void loadFile(Context context, String filePath, final LoadFromFileListener listener) {
        // filePath names a file in the app's private files directory, as openFileInput expects.
        LoadFileOperation loadFileOperation = new LoadFileOperation(context, filePath, listener);
        new LoadFromFileTask().execute(loadFileOperation);
    }

    public static void loadFromURL(String urlAddress, final LoadFromFileListener listener) {
        // Fetches with a POST that carries no body, not a GET; the listener gets the full response
        // text whatever the status code, or null on failure.
        LoadFromURLOperation loadFileOperation = new LoadFromURLOperation(urlAddress, listener);
        new LoadFromURLTask().execute(loadFileOperation);
    }

    public static void writeToFile(Context context, String filePath, String data, final WriteToFileListener listener) {
        // Replaces any existing file of that name, since the task opens it with MODE_PRIVATE
        // rather than append mode.
        WriteFileOperation writeFileOperation = new WriteFileOperation(context, filePath, data, listener);
        new WriteToFileTask().execute(writeFileOperation);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    /////
    ///// Private Classes
    /////
    //////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * An async task to write a file on a worker thread
     */
    private static class WriteToFileTask extends AsyncTask<WriteFileOperation, Void, WriteFileOperation> {
        @Override
        protected WriteFileOperation doInBackground(WriteFileOperation... params) {
            if (params != null && params.length > 0) {
                // Only the first operation is processed; any extra arguments to execute are
                // ignored.
                WriteFileOperation writeFileOperation = params[0];

                try {
                    OutputStreamWriter outputStreamWriter = new OutputStreamWriter(writeFileOperation.context.openFileOutput(writeFileOperation.filePath, Context.MODE_PRIVATE));
                    try {
                        outputStreamWriter.write(writeFileOperation.data);
                    } finally {
                        // Closing in finally releases the file even when write throws. The close
                        // also flushes buffered characters, so success is recorded only after it
                        // returns.
                        outputStreamWriter.close();
                    }
                    writeFileOperation.didSucceed = true;
                }
                catch (IOException e) {
                    Log.e(getClass().getSimpleName(), "File write failed: " + e.toString());
                }
                return writeFileOperation;
            }
            else {
                // With no operation there is no listener to tell, so onPostExecute receives null
                // and does nothing.
                return null;
            }
        }

        @Override
        protected void onPostExecute(WriteFileOperation writeFileOperation) {
            if (writeFileOperation != null) {
                if (writeFileOperation.listener != null) {
                    // Runs on the UI thread with the flag set by doInBackground.
                    writeFileOperation.listener.didWriteToDisk(writeFileOperation.didSucceed);
                }
            }
        }
    }

    private static class LoadFromURLTask extends AsyncTask<LoadFromURLOperation, Void, LoadFromURLOperation> {
        @Override
        protected LoadFromURLOperation doInBackground(LoadFromURLOperation... params) {
            if (params != null && params.length > 0) {

                LoadFromURLOperation loadFileOperation = params[0];

                try {
                    DefaultHttpClient httpClient = new DefaultHttpClient();
                    // A fresh client is made per call, and the request has no entity.
                    HttpPost httpPost = new HttpPost(loadFileOperation.url);
                    HttpResponse httpResponse = httpClient.execute(httpPost);
                    HttpEntity httpEntity = httpResponse.getEntity();
                    // Left null if any caught exception occurs before this point, and the listener
                    // then receives that null.
                    loadFileOperation.data = EntityUtils.toString(httpEntity);
                }
                catch (UnsupportedEncodingException e) {
                    Log.w("XMLLoader", e.toString());
                }
                catch (ClientProtocolException e) {
                    Log.w("XMLLoader", e.toString());
                }
                catch (IOException e) {
                    Log.w("XMLLoader", e.toString());
                }

                return loadFileOperation;
            }
            else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(LoadFromURLOperation loadFileOperation) {
            if (loadFileOperation != null) {
                if (loadFileOperation.listener != null) {
                    // Delivers null when the download failed.
                    loadFileOperation.listener.didLoadFileData(loadFileOperation.data);
                }
            }
        }
    }

    /**
     * An async task to load a file on a worker thread
     */
    private static class LoadFromFileTask extends AsyncTask<LoadFileOperation, Void, LoadFileOperation> {
        @Override
        protected LoadFileOperation doInBackground(LoadFileOperation... params) {
            if (params != null && params.length > 0) {
                LoadFileOperation loadFileOperation = params[0];
                // Cleared so that a failed read reports null rather than text from an earlier use
                // of the same object.
                loadFileOperation.readData = null;
                // loadFile returns the very object it was given, so the cast back to
                // LoadFileOperation holds.
                loadFileOperation = (LoadFileOperation) FileUtils.loadFile(loadFileOperation);
                return loadFileOperation;
            }
            else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(LoadFileOperation loadFileOperation) {
            if (loadFileOperation != null) {
                if (loadFileOperation.listener != null) {
                    loadFileOperation.listener.didLoadFileData(loadFileOperation.readData);
                }
            }
        }
    }

    /**
     * An async task to load a raw resource file on a worker thread
     */
    private static class LoadFromRawFileTask extends AsyncTask<LoadRawFileOperation, Void, LoadRawFileOperation> {
        @Override
        protected LoadRawFileOperation doInBackground(LoadRawFileOperation... params) {
            if (params != null && params.length > 0) {
                LoadRawFileOperation readRawFileOperation = params[0];
                readRawFileOperation.readData = null;
                // Uses the same shared reader as file loads; it selects openRawResource because of
                // this object's type.
                readRawFileOperation = (LoadRawFileOperation) FileUtils.loadFile(readRawFileOperation);
                return readRawFileOperation;
            }
            else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(LoadRawFileOperation readRawFileOperation) {
            if (readRawFileOperation != null) {
                if (readRawFileOperation.listener != null) {
                    readRawFileOperation.listener.didLoadFileData(readRawFileOperation.readData);
                }
            }
        }
    }

    /**
     * Carries inputs to the write task and its one output, didSucceed, back to onPostExecute.
     */
    private static class WriteFileOperation {
        public Context context;
        public String filePath;
        public String data;
        public WriteToFileListener listener;

        // Outputs
        public boolean didSucceed;

        public WriteFileOperation(Context context, String filePath, String data, WriteToFileListener listener) {
            this.context = context;
            this.filePath = filePath;
            this.data = data;
            this.listener = listener;
            this.didSucceed = false;
        }
    }

    /**
     * The url and listener are inputs for the URL task; data is its output, null until a download
     * completes.
     */
    private static class LoadFromURLOperation {
        public LoadFromFileListener listener;
        public String url;
        public String data;

        public LoadFromURLOperation(String url, LoadFromFileListener listener) {
            this.url = url;
            this.listener = listener;
        }
    }

    /**
     * Common shape for both local loads: context and listener are inputs, and readData is the
     * output that loadFile fills.
     */
    private static class BaseLoadFileOperation {
        public Context context;
        public LoadFromFileListener listener;
        public String readData;
    }

    private static class LoadFileOperation extends BaseLoadFileOperation {
        public String filePath;

        public LoadFileOperation(Context context, String filePath, LoadFromFileListener listener) {
            this.context = context;
            this.filePath = filePath;
            this.listener = listener;
        }
    }

    private static class LoadRawFileOperation extends BaseLoadFileOperation {
        /**
         * A resource id, not a file name; it selects the raw-resource branch of loadFile.
         */
        public int file_id;

        public LoadRawFileOperation(Context context, int file_id, LoadFromFileListener listener) {
            this.context = context;
            this.file_id = file_id;
            this.listener = listener;
        }
    }

    /**
     * Generic file reader that works for both raw resource files and files in the app's internal storage
     * @param fileOperation The file operation object
     * @return The same file operation object
     */
    private static BaseLoadFileOperation loadFile(BaseLoadFileOperation fileOperation) {
        try {
            InputStream inputStream = null;

            // Dispatches by runtime type; a BaseLoadFileOperation of neither subclass leaves
            // inputStream null and readData untouched.
            if (fileOperation instanceof LoadRawFileOperation) {
                LoadRawFileOperation rawFileOperation = (LoadRawFileOperation)fileOperation;
                inputStream = fileOperation.context.getResources().openRawResource(rawFileOperation.file_id);
            }
            else if (fileOperation instanceof LoadFileOperation) {
                LoadFileOperation loadFileOperation = (LoadFileOperation)fileOperation;
                inputStream = fileOperation.context.openFileInput(loadFileOperation.filePath);
            }

            if (inputStream != null) {
                // InputStreamReader uses the platform default charset, which on Android is UTF-8.
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();

                try {
                    while ((receiveString = bufferedReader.readLine()) != null) {
                        // A newline is appended after every line, the last one included. So "a\nb"
                        // and "a\nb\n" both load as "a\nb\n", "\r\n" endings come back as "\n",
                        // and an empty file gives "" rather than null.
                        stringBuilder.append(receiveString).append("\n");
                    }

                    // Assigned only after the whole stream is read, so a mid-read IOException
                    // leaves readData null.
                    fileOperation.readData = stringBuilder.toString();
                } finally {
                    inputStreamReader.close();
                    inputStream.close();
                    bufferedReader.close();
                }
            }
        }
        catch (FileNotFoundException e) {
            // Both handlers only log; the operation is still returned, and its null readData
            // signals the failure to the listener.
            Log.w("FileUtils.loadFile", "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e("FileUtils.loadFile", "Cannot read file: " + e.toString());
        }
        return fileOperation;
    }
}
