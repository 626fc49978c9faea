/*
 * Request body that streams a file into an OkHttp upload and reports progress as it goes. writeTo
 * copies the file in 2048-byte chunks and, after each chunk, posts a ProgressUpdater to the main
 * thread. The updater turns the running byte count into a percentage for UploadCallbacks and calls
 * onFinish when the count reaches the file length. contentLength and the progress total both come
 * from the file's length.
 */
package com.prirero.mouthcam.common;

import android.os.Handler;
import android.os.Looper;

import com.prirero.mouthcam.db.Media;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

public class ProgressRequestBody extends RequestBody {

    private static final int DEFAULT_BUFFER_SIZE = 2048;
    private String content_type;
    private File mFile;
    private UploadCallbacks mListener;
    private String mPath;
    private int uploadID;
    private Media curFile;

    public ProgressRequestBody(final File file, String content_type, final UploadCallbacks listener, int uploadID, Media curUploadingFile) {
        this.content_type = content_type;
        mFile = file;
        mListener = listener;
        this.uploadID = uploadID;
        curFile = curUploadingFile;
    }

    @Override
    public MediaType contentType() {
        return MediaType.parse(content_type + "/*");
    }

    @Override
    public long contentLength() throws IOException {
        return mFile.length();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // The length is read once here, so every progress update from this write uses the same
        // total.
        long fileLength = mFile.length();
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        FileInputStream in = new FileInputStream(mFile);
        long uploaded = 0;

        try {
            Handler handler = new Handler(Looper.getMainLooper());
            int read;
            while ((read = in.read(buffer)) != -1) {
                uploaded += read;
                sink.write(buffer, 0, read);

                //update progress on UI thread
                handler.post(new ProgressUpdater(uploaded, fileLength, uploadID, curFile));
            }
        } finally {
            // Closes the file even when a sink write throws partway through.
            in.close();
        }
    }

    public interface UploadCallbacks {
        void onProgressUpdate(int percentage, int upload_id, Media file);

        void onError();

        void onFinish(int upload_id);
    }

    /**
     * Snapshot of one progress point. Each chunk gets its own instance, so an update already
     * posted keeps its own counts.
     */
    private class ProgressUpdater implements Runnable {
        private long mUploaded;
        private long mTotal;
        private int id;
        private Media file;

        public ProgressUpdater(long uploaded, long total, int upload_id, Media curUploadingFile) {
            mUploaded = uploaded;
            mTotal = total;
            id = upload_id;
            file = curUploadingFile;
        }

        @Override
        public void run() {
            try {
                // Example: 1024 of 4096 bytes gives 100*1024/4096 = 25. The product is computed in
                // long before the cast. An empty file posts no updater because the read loop never
                // runs, so mTotal is never zero here.
                mListener.onProgressUpdate((int) (100 * mUploaded / mTotal), id, file);
                // True only for the update posted after the last chunk, so onFinish runs once per
                // complete write.
                if (mUploaded == mTotal) {
                    mListener.onFinish(id);
                }
            }catch (Exception e){
            }
        }
    }
}
