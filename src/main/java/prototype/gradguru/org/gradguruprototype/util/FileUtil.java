/*
 * Reads a whole private app file into one string and returns null on any failure, so callers can
 * tell an unreadable file from an empty one, which yields "".
 */
package prototype.gradguru.org.gradguruprototype.util;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class FileUtil {

    private static final String TAG = "FileUtil";

    public static String readFromFile(Context context, String fileName) {

        String ret = "";
        FileInputStream inputStream = null;

        try {
            StringBuffer sb = new StringBuffer("");

            // A missing file throws here, which lands in the catch and yields null.
            inputStream = context.openFileInput(fileName);

            BufferedReader reader = new BufferedReader
                    (new InputStreamReader(inputStream));

            String line = null;

            // readLine drops line terminators, so lines join with no separator; a file holding "{"
            // and "}" on two lines returns "{}".
            while ( (line = reader.readLine()) != null ) {
                sb.append(line);
            }

            ret = sb.toString();

        } catch (Exception e) {
            Log.e(TAG, String.format("Unable to read file (%s) to read Json", fileName), e);
            ret = null;
        } finally {
            // Null when openFileInput failed before assignment, so there is nothing to close.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "Unable to close stream", e);
                }

            }
        }

        return ret;
    }

}
