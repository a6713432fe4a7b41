/*
 * Manages two output streams, a telemetry data file and a text journal, which are opened together
 * in a dated folder on public external storage and later closed or deleted together. openFiles
 * first closes any pair already open. It then builds the folder and a timestamped base name from
 * one Calendar reading and opens the data file before the journal. Each open stores its absolute
 * path, and closing resets that path to an empty string, so deleteFiles copies the path before
 * closing to know what to remove. Callers write through getDataFile and getLogFile, which return
 * null while nothing is open.
 */
package ru.vellevik.service;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Locale;

import ru.vellevik.mobile.ttm.activities.interfaces.IMainActivity;
import ru.vellevik.mobile.ttm.gloabals.Activities;
import ru.vellevik.mobile.ttm.gloabals.Tracer;

/**
 * Логгер для записи данных датчика и отладочных сообщений
 */
public class DoubleLogger
{
    /**
     * Joins the application name from Tracer with this class's simple name to form the tag for
     * every trace call here.
     */
    private String TAG = Tracer.get().getAppName() + "/" + this.getClass().getSimpleName();

    private OutputStream mDataFile;          // регистрируемые данные

    private OutputStream mLogFile;          // журнал

    /**
     * Returns null before openFiles succeeds and after the streams are closed.
     */
    public OutputStream getDataFile() {
        return mDataFile;
    }

    public OutputStream getLogFile() {
        return mLogFile;
    }

    private String mDataFilePath;

    private String mLogFilePath;

    public DoubleLogger()
    {
        // Paths start as empty strings rather than null, because deleteFiles compares them with
        // equals("") before deleting.
        mDataFilePath = "";
        mLogFilePath = "";
    }

    /**
     *
     * Функция закрывает файл телеметрии
     *
     */
    private void closeDataFile()
    {
        // If close() throws, the catch skips the two resets that follow it, so the field and path
        // keep their old values.
        try
        {
            if (null != mDataFile)
            {
                mDataFile.close();
                mDataFile = null;
            }

            mDataFilePath = "";
        }
        catch(Exception e)
        {
            Tracer.get().traceException(TAG, "closeDataFile", e);
        }
    }

    /**
     *
     * Функция закрывает файл для сохранения сообщений
     *
     */
    private void closeLogFile()
    {
        try
        {
            if (null != mLogFile)
            {
                mLogFile.close();
                mLogFile = null;
            }

            mLogFilePath = "";
        }
        catch(Exception e)
        {
            Tracer.get().traceException(TAG, "closeLogFile", e);
        }
    }

    /**
     *
     * Функция закрывает файлы
     *
     */
    public void closeFiles()
    {
        // The data file is closed before the journal, and each close method catches its own
        // exceptions, so a failing data close does not stop the journal close.
        try
        {
            closeDataFile();
            closeLogFile();
        }
        catch(Exception e)
        {
            Tracer.get().traceException(TAG, "closeFiles", e);
        }
    }

    /**
     *
     * Функция закрывает и удаляет файлы
     *
     */
    public void deleteFiles()
    {
        // While Tracer reports debug mode, the files are kept on disk and stay open.
        if (Tracer.isDebug())
            return;
        try
        {
            if (null != mDataFile)
            {
                // The path is copied first because closeDataFile clears mDataFilePath.
                String dataFilePath = mDataFilePath;
                closeDataFile();
                if (!dataFilePath.equals(""))
                {
                    File file = new File(dataFilePath);
                    file.delete();
                }
            }
        }
        catch(Exception e)
        {
            Tracer.get().traceException(TAG, "deleteFiles", e);
        }
        try
        {
            if (null != mLogFile)
            {
                String logFilePath = mLogFilePath;
                closeLogFile();
                if (!logFilePath.equals(""))
                {
                    File file = new File(logFilePath);
                    file.delete();
                }
            }
        }
        catch(Exception e)
        {
            Tracer.get().traceException(TAG, "deleteFiles", e);
        }
    }

    /**
     *
     * Функция создает в памяти телефона папку для файла запроса, а также файлы телеметрии и журнала
     *
     * @param fileNamePrefix - имя для файла телеметрии и журнала
     * @return - true, если файлы созданы
     */
    public boolean openFiles(
            Context appContext
            , String folderName
            , String fileNamePrefix) {
        Calendar c = Calendar.getInstance();
        Tracer traceRTLog = Tracer.get();
        try {
            // проверяем разрешение на запись во внешнее хранилище
            IMainActivity mainActivity = (IMainActivity)Activities.get().getAppContext();

            if (!mainActivity.checkForExternalStoragePermission()) {
                // The permission request is issued, and the method then goes on to create the
                // folder whatever the result.
                mainActivity.requestForExternalStoragePermission();
            }
        } catch (Exception e) {
            Tracer.get().traceException(TAG, "openFiles", e);
            return false;
        }
        try
        {
            // Closing first releases any earlier pair of streams and clears their paths before the
            // new ones are assigned.
            closeFiles();
            // The subfolder name is a two-digit day, then the month plus one because Calendar
            // months start at 0, then the year minus 2000, each zero-padded and framed by
            // separators.
            String baseDir = folderName
                    + String.format(Locale.getDefault(), "%s%02d%02d%02d%s",
                    File.separator, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1,
                        c.get(Calendar.YEAR) - 2000, File.separator);

            File publicDownloadDir = Environment.getExternalStoragePublicDirectory(baseDir);

            if (!publicDownloadDir.exists()) {
                if (!publicDownloadDir.mkdirs()) {
                    traceRTLog.traceLogFileFunctions(TAG, String.format(Locale.getDefault(), "Data folder %s can not be created!", baseDir));
                    return false;
                }
                // Only a newly created folder is passed to the media scanner.
                makeFileDiscoverable(publicDownloadDir, appContext);
            }

            // Seconds are the finest part of the name. A second open with the same prefix within
            // the same second finds the files already present, createNewFile returns false, and
            // opening fails.
            String fileName = String.format(Locale.getDefault(), "%s_%02d%02d%02d_%02d%02d%02d",
                    fileNamePrefix,
                    c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1,
                    c.get(Calendar.YEAR) - 2000,
                    c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));


            if (!openDataFile(appContext, fileName, publicDownloadDir)) {
                return false;
            }

            // If this fails, the data stream opened just before stays open and assigned until
            // closeFiles runs.
            if (!openLogFile(appContext, fileName, publicDownloadDir)) {
                return false;
            }

            return true;
        }
        catch(Exception e)
        {
            Tracer.get().traceException(TAG, "openFiles", e);
        }

        return false;
    }

    /**
     *
     * Функция создает файл телеметрии
     *
     * @param fileName - имя файла
     * @return - true, если файл создан
     */
    private boolean openDataFile(
            Context appContext
            , String fileName
            , File dir) {
        String fileExtention = ".tvb";

        // The data file and the journal share one base name and differ only in extension.
        File file = new File(dir, fileName + fileExtention);
        Tracer traceRTLog = Tracer.get();

        try {
            // createNewFile returns false when the file already exists, and that case is treated
            // as failure instead of writing over it.
            if (!file.createNewFile()) {
                traceRTLog.traceLogFileFunctions(TAG, String.format("Data file %s can not be created!", file.getAbsolutePath()));
                return false;
            }
        } catch (Exception e) {
            Tracer.get().traceException(TAG, "openDataFile", e);
            return false;
        }


        try {
            // The file was just created empty, so opening it for writing starts at offset zero.
            mDataFile = new FileOutputStream(file);
        } catch (Exception e) {
            Tracer.get().traceException(TAG, "openDataFile 2", e);
            return false;
        }

        makeFileDiscoverable(file, appContext);

        mDataFilePath = file.getAbsolutePath();

        return true;
    }

    /**
     *
     * Функция создает файл журнала
     *
     * @param fileName - имя файла
     * @return - true, если файл создан
     */
    private boolean openLogFile(
            Context appContext
            , String fileName
            , File dir) {
        String fileExtention = ".txt";

        File file = new File(dir, fileName + fileExtention);

        Tracer traceRTLog = Tracer.get();

        try {
            if (!file.createNewFile()) {
                traceRTLog.traceLogFileFunctions(TAG, String.format("appendlog file %s can not be created!", file.getAbsolutePath()));
                return false;
            }
        } catch (Exception e) {
            Tracer.get().traceException(TAG, "openLogFile", e);
            return false;
        }

        try {
            mLogFile = new FileOutputStream(file);
        } catch (Exception e) {
            Tracer.get().traceException(TAG, "openLogFile 2", e);
            return false;
        }
        mLogFilePath = file.getAbsolutePath();

        makeFileDiscoverable(file, appContext);
        return true;
    }

    /**
     *
     * Функция обеспечивает видимость файла для целей трассировки
     *
     * @param sd_file - файл
     */
    private void makeFileDiscoverable(File sd_file, Context context) {
        // make it available in the filesystem
        MediaScannerConnection.scanFile(
                context,
                new String[] { sd_file.getPath() },
                null,
                null);

        // Besides the direct scan request, this broadcasts the older scan-file intent for the same
        // URI, so the file is announced by two routes.
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(sd_file)));

    }

}
