/*
 * Downloads an APK over HTTP on a background thread, shows a horizontal progress dialog, then asks
 * the system to install the file. execute takes three strings: the URL, a directory and a file
 * name, and the directory and file name together form fullPath. If a parseable APK already exists
 * at that path, the download is skipped. onPreExecute must create the dialog before doInBackground
 * sets its maximum. onPostExecute dismisses the dialog and, on success, passes fullPath to
 * installApkFile, which on Android 8+ may open the unknown-sources settings screen instead of
 * installing.
 */
package org.cocos2dx.lua.tools;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class DownloadAsyncTask extends AsyncTask<String, Integer, Boolean> {
    /**
     * Running byte total, published as progress against the dialog's Content-Length maximum.
     */
    int downloaded = 0;
    private ProgressDialog progressDialog = null;
    private Context mContext;
    private String fullPath = null;

    public DownloadAsyncTask(Context context) {
        mContext = context;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // Plain concatenation, while the download is written through new File(dir, name), which
        // inserts a separator. The two paths match only when params[1] ends with one:
        // "/sdcard/dl/" + "a.apk" matches, but "/sdcard/dl" gives "/sdcard/dla.apk".
        fullPath = params[1] + params[2];
        Log.d("kddddddd", "true??" +getUninstalledApkInfo(mContext, fullPath));
        // An existing valid APK counts as success, so onPostExecute installs it without
        // downloading again.
        if (getUninstalledApkInfo(mContext, fullPath) == true) {
            Log.d("kddddddd", "true" );
            return true;
        }
        try {
            URL url = new URL(params[0]);
            HttpURLConnection urlConnect = (HttpURLConnection) url.openConnection();
            urlConnect.setConnectTimeout(10 * 1000);
            urlConnect.connect();
            // Any status other than 200 returns false, and the user sees the failure toast.
            if (urlConnect.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // HttpURLConnection returns -1 when the server sends no length, which becomes the
                // dialog's maximum.
                int fileLength = urlConnect.getContentLength();
                progressDialog.setMax(fileLength);

                File file = new File(params[1]);
                if (!file.exists())
                    file.mkdirs();

                File outputFile = new File(file, params[2]);
                if (!outputFile.exists())
                    outputFile.createNewFile();

                InputStream is = urlConnect.getInputStream();
                byte[] buffer = new byte[1024];
                int length = 0;
                FileOutputStream fos = new FileOutputStream(outputFile);
                // Progress is published before each chunk is written; reads of 1024, 1024 and 500
                // bytes publish 1024, 2048 and 2548.
                while ((length = is.read(buffer)) > 0) {
                    downloaded += length;
                    publishProgress(downloaded);
                    fos.write(buffer, 0, length);
                }
                fos.close();
                is.close();
                return true;

            } else
                return false;

        } catch (MalformedURLException me) {
            return false;
        } catch (IOException e) {

            return false;
        }

    }

    /**
     * True only when PackageManager can parse the file at the path as a package. A missing file,
     * an unparseable file or any exception gives false.
     */
    public boolean getUninstalledApkInfo(Context context, String archiveFilePath) {
        boolean result = false;
        try {
            PackageManager pm = context.getPackageManager();
            Log.e("archiveFilePath", archiveFilePath);
            PackageInfo info = pm.getPackageArchiveInfo(archiveFilePath, PackageManager.GET_ACTIVITIES);
            if (info != null) {
                result = true;
            }
        } catch (Exception e) {
        }
        return result;
    }

    public void installApkFile(String apkPath) {
        File apkFile = new File(apkPath);
        // A missing file makes the install silently do nothing.
        if (!apkFile.exists()) {
            return;
        }
        Intent install = new Intent(Intent.ACTION_VIEW);
        try {
            // On Android 7+ a content URI from FileProvider replaces the file URI. Its authority,
            // package name plus ".fileProvider", has to match the provider declared in the
            // manifest. setFlags replaces all flags, so this branch lacks NEW_TASK and needs
            // mContext to be an Activity.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//增加判断，大于7.0
                install.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri contentUri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileProvider", apkFile);//第二个参数需要与清单文件中保持一致
                install.setDataAndType(contentUri, "application/vnd.android.package-archive");
                // Without install permission on Android 8+, only the settings screen opens;
                // nothing here retries the install when the user returns.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//增加判断，大于8.0
                    boolean haveInstallPermission = mContext.getPackageManager().canRequestPackageInstalls();
                    if (!haveInstallPermission) { //去设置界面设置允许安装应用程序的权限
                        startInstallPermissionSettingActivity ();
                        return;
                    }
                }
            } else { //版本小于7.0以下
                install.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive"); //与上述效果等同
                install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            // Starting only when some activity resolves the intent avoids
            // ActivityNotFoundException.
            List<ResolveInfo> resInfoList = mContext.getPackageManager().queryIntentActivities(install, 0);
            if (resInfoList.size() > 0) {
                mContext.startActivity(install);
            }
        }catch (Throwable e) {
            e.printStackTrace();
            Log.d("kdddddddd", "e = "+e.toString());
        }
    }

    private void startInstallPermissionSettingActivity() {
        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        // The dialog is dismissed whatever the outcome, before the toast.
        progressDialog.dismiss();
        if (success) {
            Toast.makeText(mContext, "Download completed", Toast.LENGTH_SHORT).show();
            installApkFile(fullPath);
            Log.d("kdddddddd", "11111111");
        }
        else
            Toast.makeText(mContext, "Download failed", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(mContext);
        progressDialog.setMessage("Downloading...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Back can close the dialog, but nothing here cancels the task, so the download continues.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        // values[0] is the cumulative byte count, not the size of the last chunk.
        progressDialog.setProgress(values[0]);
    }
}
