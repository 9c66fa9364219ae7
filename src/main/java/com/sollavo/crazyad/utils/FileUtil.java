/*
 * Reads a whole text stream into a String, line by line, using the platform default charset.
 */
package com.sollavo.crazyad.utils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * 文件读取相关类
 *
 */
public class FileUtil {
    /**
     * A null stream yields an empty string, and on an IOException the text read so far is
     * returned. Each line ends in "\n", so "a\r\nb" becomes "a\nb\n".
     */
    public static String readTextFile(InputStream inputStream) {
        String result = "";
        if (null == inputStream)
            return result;

        try {

            InputStreamReader inputreader = new InputStreamReader(inputStream);
            BufferedReader buffreader = new BufferedReader(inputreader);
            String line = "";
            while ((line = buffreader.readLine()) != null) {
                result += line + "\n";
            }
            inputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }
}
