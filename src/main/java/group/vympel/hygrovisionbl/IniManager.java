package group.vympel.hygrovisionbl;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Set;

/**
 * This is a key/value settings file backed by Properties. It is seeded from the defaultInitFile
 * text when missing, and rewritten from that text when its "version" key differs from baseVer.
 */
public class IniManager {
    private static final String TAG = "IniManager";
    private final String mFilePath;
    final File file;
    /** Свойства */
    private Properties props = new Properties();

    int mBaseVer;


    public IniManager(String filePath, String defaultInitFile, int baseVer) {
        this.file = new File(filePath);
        mFilePath = filePath;
        mBaseVer = baseVer;
        load(defaultInitFile, false);
    }

    private void load(String defaultInitFile, boolean overwrite) {
        Log.d(TAG, "file.exists() = " + file.exists());
        Log.d(TAG, "defaultInitFile = " + defaultInitFile);
        Log.d(TAG, "mFilePath = " + mFilePath);

        boolean fileCreated = false;//файл не создавался при загрузке
        //без параметра overwrite не затирает существуюший файл
        if ((!file.exists() && defaultInitFile != null) || overwrite) {

            try (FileWriter fw = new FileWriter(mFilePath)) {
                Log.d(TAG, "encoding = " + fw.getEncoding());
                fw.write(defaultInitFile);
                fw.flush();
                fw.close();
                fileCreated = true;//файл создался при загрузке
            } catch (Exception e) {
                Log.d(TAG, "create file err");
            }
        }


        boolean needOverwrite = false;//по умолчанию файл не надо перезаписывать

            if (file.exists()) {
                InputStream is = null;
                try {
                    is = new FileInputStream(file);
                    props.load(is);
                    // A file just written from the default is never version-checked. This keeps
                    // the overwrite reload below to at most one level, even if the default's own
                    // version differs from mBaseVer.
                    if (!fileCreated) {//файл не создавался при загрузке
                        String strVer = getParam("version");
                        // A file without a "version" key is kept as it is.
                        if (strVer != null && Integer.valueOf(strVer) != mBaseVer) {
                            needOverwrite = true;
                        }
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

        // props is not cleared first. After the rewrite, the default's keys replace loaded values,
        // but keys found only in the old file stay in memory. Without a default text there is
        // nothing to rewrite with, so the file is kept as it is.
        if (needOverwrite && defaultInitFile != null) load(defaultInitFile, true);


    }


    /**
     * Return a Property for the specified key in this property list.
     *
     * @param name the key.
     * @return the value.
     * @see Properties#getProperty(String)
     **/
    public String getParam(String name) {
        return props.getProperty(name);
    }

    /**
     * Return a Property for the specified key in this property list. If the key
     * is not found, then the default value is returned.<br>
     *
     * @param name  the key.
     * @param value the default value.
     * @return the value.
     * @see Properties#getProperty(String, String)
     **/
    public String getParam(String name, String value) {
        return props.getProperty(name, value);
    }

    /**
     * Every call rewrites the whole file. Write errors are only printed, and the in-memory value
     * stays set.
     */
    public void storeParam(String name, String value) {
        props.setProperty(name, value);

        saveSetting();

    }

    public Set<String> getKeys() {
        return props.stringPropertyNames();
    }


    private void saveSetting() {

        OutputStream os = null;
        try {
            os = new FileOutputStream(file);
            props.store(os, null);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

}
