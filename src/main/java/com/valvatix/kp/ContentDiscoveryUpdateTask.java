/*
 * Fetches content_discovery.json over HTTP on a background thread and writes it to app-private
 * storage, where ContentDiscoveryLoader reads it by the same name. The download is skipped when
 * the server answers with anything but 200. It is also skipped when an existing file already has
 * the reported content length. onPostExecute then calls the listener on the main thread in every
 * case: when the file was replaced, when it was skipped and when the download failed.
 */
package com.valvatix.kp;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads content_discovery.json to internal storage.
 */
public class ContentDiscoveryUpdateTask extends AsyncTask<Void,Void,Void> {
    public interface OnContentDiscoveryUpdatedListener {
        void onContentDiscoveryUpdated();
    }

    String CONTENT_DISCOVERY_URL = "https://www.app-content-host.example/app_content/v1.5/content_discovery.json";
    Context m_context;
    OnContentDiscoveryUpdatedListener m_listener;

    public ContentDiscoveryUpdateTask(Context context, OnContentDiscoveryUpdatedListener listener) {
        super();

        m_context = context;
        m_listener = listener;
    }

    /**
     * Every exception is swallowed and the result is always null. The finally block closes output
     * before input and then disconnects, and it runs on the early returns too.
     */
    @Override
    protected Void doInBackground(Void... params) {
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(CONTENT_DISCOVERY_URL);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            // Check for HTTP error
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // Continue
            } else {
                return null;
            }

            // Get file length
            int fileLength = connection.getContentLength();

            // Check the existing file
            // If the file is the same size as the new file, do not update
            File file = new File(m_context.getFilesDir() + "/content_discovery.json");
            // getContentLength returns -1 when the server sends no length. That never equals an
            // existing file's size, so the file is then downloaded again.
            if (file.exists() && fileLength == file.length()) {
                return null;
            }

            // Download the file
            input = connection.getInputStream();
            output = m_context.openFileOutput("content_discovery.json", Context.MODE_PRIVATE);

            byte data[] = new byte[4096];
            int count;
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }

        } catch (Exception e) {
            // Nothing
        } finally {
            try {
                if (output != null) {
                    output.close();
                }
                if (input != null) {
                    input.close();
                }
            } catch (IOException ignored) {
            }

            if (connection != null) {
                connection.disconnect();
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        if (m_listener != null) {
            m_listener.onContentDiscoveryUpdated();
        }
    }
}
