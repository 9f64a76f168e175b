/*
 * Base for the request classes. It captures the context and the header token once at construction,
 * turns Retrofit responses into a success flag, and uploads a local file to a URL with a raw HTTP
 * PUT. Subclasses pass the token field into their Retrofit calls, so an instance does not see a
 * token stored after it was built.
 */
package com.wellenor.android.request;

import android.content.Context;

import com.wellenor.android.util.PreferencesUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.io.FilenameUtils;

import retrofit.client.Response;

public class BaseRequest {

    protected Context context;
    protected String token;

    public BaseRequest(Context context) {
        this.context = context;
        this.token = PreferencesUtil.getInstance(context).getHeaderToken();
    }

    /**
     * Only 200 and 201 return true; every other status, including 202 and 204, gives false.
     */
    protected boolean verifyResponse(Response response) {
        boolean result = false;

        switch (response.getStatus()) {
        case HttpURLConnection.HTTP_OK:
        case HttpURLConnection.HTTP_CREATED:
            result = true;
            break;
        }

        return result;
    }

    /**
     * Returns false for a status outside 200 to 202, while I/O errors are thrown to the caller.
     */
    protected boolean uploadFile(String signedUrl, File file) throws Exception {
        boolean result = true;

        URL url = new URL(signedUrl);
        URLConnection connection = url.openConnection();

        connection.setDoOutput(true);
        connection.setDoInput(true);

        // The method and Content-Type are set only for an HTTP connection. The Content-Type value
        // is the file extension as FilenameUtils returns it; for example, clip.mp4 gives mp4.
        if (connection instanceof HttpURLConnection) {
            HttpURLConnection conn = (HttpURLConnection) connection;
            conn.setRequestMethod("PUT");

            connection.setRequestProperty("Content-Type",
                    FilenameUtils.getExtension(file.getAbsolutePath()));
            connection.connect();
        }

        try {
            BufferedOutputStream bos = new BufferedOutputStream(connection.getOutputStream());

            // Copies the file one byte at a time. The buffered streams on both sides group these
            // single-byte calls into larger reads and writes.
            try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file))) {
                int i;
                while ((i = bis.read()) >= 0) {
                    bos.write(i);
                }
            }
            // Closing the output stream flushes the last buffered bytes, which must happen before
            // the response code is read.
            bos.close();

            // getResponseCode completes the request and waits for the status line.
            int responseCode = ((HttpURLConnection) connection).getResponseCode();

            // Only 200..202 count as a successful upload
            if ((responseCode < HttpURLConnection.HTTP_OK)
                    || (responseCode > HttpURLConnection.HTTP_ACCEPTED)) {
                result = false;
            }
        } finally {
            ((HttpURLConnection) connection).disconnect();
        }

        return result;
    }
}
