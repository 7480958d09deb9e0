/*
 * Reads a raw Android resource into one string, line by line, ending each line with "\r\n"; a read
 * failure or a missing resource is printed, and the text read up to that point is returned.
 */
package com.valraro.particle.flow.atomus;

import android.content.Context;
import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FileUtils {
    public static String readTextFromRaw(Context context, int resourceId) {
        StringBuilder builder = new StringBuilder();
        BufferedReader reader = null;
        try {
            InputStream stream = context.getResources().openRawResource(resourceId);
            reader = new BufferedReader(new InputStreamReader(stream));
            String line;
            // readLine strips the line terminator, so every line, the last one included, gets
            // "\r\n" appended here; an empty resource gives an empty string.
            while ((line = reader.readLine()) != null) {
                builder.append(line);
                builder.append("\r\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        } finally {
            // The reader is closed on both the success and the failure path; it stays null only if
            // opening the resource failed.
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return builder.toString();
    }
}
