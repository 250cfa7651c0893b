package com.fendenex.aqicn.airwidget.Asia;

import android.content.Context;
import android.os.AsyncTask;

import com.fendenex.aqicn.airwidget.common.Conf;
import com.fendenex.aqicn.airwidget.common.XLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Uploads a JPEG picture, with the given arguments, as a multipart form (POST) in the background,
 * then calls the callback on the main thread once the upload has ended, whatever its outcome.
 * The form holds the picture in the part "picture" (file name "picture.jpg", type image/jpeg) and
 * one text part per argument.
 */
public class ImageUpload {

    public interface Callback {
        void onUploadDone();
    }

    /**
     * The JPEG bytes as a form part of known length that can be written again if the request is
     * retried.
     */
    private static class JpegBody extends InputStreamBody {
        private final byte[] mData;

        JpegBody(byte[] data, String filename) {
            super(new ByteArrayInputStream(data), "image/jpeg", filename);
            mData = data;
        }

        @Override
        public long getContentLength() {
            return mData.length;
        }

        @Override
        public void writeTo(OutputStream out) throws IOException {
            out.write(mData);
            out.flush();
        }
    }

    private final byte[] mJpeg;
    private final String mUrl;
    private final List<NameValuePair> mArgs;

    /**
     * Starts the upload at once. Must be called on the main thread.
     */
    public ImageUpload(Context ctx, byte[] jpeg, String url, List<NameValuePair> args, final Callback callback) {
        mJpeg = jpeg;
        mUrl = url;
        mArgs = args;

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                upload();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                callback.onUploadDone();
            }
        }.execute();
    }

    private void upload() {
        XLog.nope();
        try {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            httpClient.getParams().setParameter("http.useragent", Conf.getUserAgent());

            MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            for (NameValuePair arg : mArgs) {
                reqEntity.addPart(arg.getName(), new StringBody(arg.getValue()));
            }
            reqEntity.addPart("picture", new JpegBody(mJpeg, "picture.jpg"));

            HttpPost httpPost = new HttpPost(mUrl);
            httpPost.setEntity(reqEntity);
            EntityUtils.toString(httpClient.execute(httpPost).getEntity(), "UTF-8");
        } catch (Exception e) {
            XLog.nope();
            e.printStackTrace();
        }
    }
}
