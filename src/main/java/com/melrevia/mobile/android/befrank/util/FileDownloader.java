/*
 * Downloads a file by POSTing to the URL with the stored exchanged token appended as a query
 * parameter. The response is streamed into the given file, and the method returns true on success
 * and false on any IOException.
 */
package com.melrevia.mobile.android.befrank.util;

import com.melrevia.mobile.android.befrank.service.KeystoreService;

import devliving.online.securedpreferencestore.SecuredPreferenceStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownloader {

    private static final int MEGABYTE = 1024 * 1024;
    


    public static boolean downloadFile(String fileUrl, File filePath, SecuredPreferenceStore prefStore) {
        try {
            String token = KeystoreService.getToken( prefStore );

            StringBuilder urlBuilder = new StringBuilder();

            urlBuilder.append( fileUrl );

            // Add the token to the URL
            if (fileUrl.contains("?")) {
                urlBuilder.append( "&" );
            } else {
                urlBuilder.append( "?" );
            }
            urlBuilder.append( "token=" );
            urlBuilder.append( token );

            URL url = new URL(urlBuilder.toString());
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.connect();

            // For HTTP error statuses getInputStream throws, so those downloads return false as
            // well. Both streams and the connection are closed on every path.
            try (InputStream inputStream = urlConnection.getInputStream();
                 FileOutputStream fileOutputStream = new FileOutputStream(filePath)) {
                int read = 0;
                // Copies in chunks of up to 1 MB, so large files are never held in memory whole.
                byte[] bytes = new byte[MEGABYTE];
                // read returns -1 at end of stream, which stops the loop.
                while((read = inputStream.read(bytes)) > 0) {
                    fileOutputStream.write(bytes, 0, read);
                }
            } finally {
                urlConnection.disconnect();
            }

            return true;
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }
}
