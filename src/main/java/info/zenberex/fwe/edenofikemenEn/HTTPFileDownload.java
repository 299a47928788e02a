/*
 * Syncs sound files into app-private storage as an AsyncTask. In the background it fetches a JSON
 * file list from the base URL, compares it with the list saved under SOUNDFILE_BACKUP, deletes
 * local files no longer listed and downloads new or changed ones while a progress dialog counts
 * them. setOnCallBack must be called before execute, because doInBackground reads the extra
 * headers and onPostExecute calls the callback. The result is false only when a download fails; an
 * empty or unparsable list also yields true.
 */
package info.zenberex.fwe.edenofikemenEn;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Parameters are the base URL, a running download count for progress, and a success flag.
 */
public final class HTTPFileDownload extends AsyncTask<String, Integer, Boolean> {
    MainActivity activity = null;
    ProgressDialog mProgress = null;
    private Map<String, String> extraHeaders;


    public HTTPFileDownload(Activity appActivity) {
        activity = ((MainActivity)appActivity);
    }

    /**
     * Runs on the UI thread before the background work; the dialog is built once and reused if the
     * task object is executed again.
     */
    protected void onPreExecute(){
        if (this.mProgress == null) {
            this.mProgress = new ProgressDialog(activity);
            mProgress .setMessage("Downloading sound data...");
            mProgress .setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgress .setIndeterminate(false);
        }
        mProgress.show();
    }

    protected Boolean doInBackground(String... apiurl) {
        String filelist_json = "";
        SharedPreferences pref = activity.getSharedPreferences("user_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;
        Gson gson = new Gson();
        //ファイルリスト取得
        URL u;
        HttpURLConnection urlConn = null;
        try {
            u = new URL(apiurl[0] + "game/manageapi/filelist");
            urlConn = (HttpURLConnection) u.openConnection();
            //カスタムヘッダー追加
            for (String header_key : extraHeaders.keySet()) {
                urlConn.addRequestProperty(header_key, extraHeaders.get(header_key));
            }
            // Set after the extra headers, so the stored User-Agent replaces any User-Agent they
            // contain.
            urlConn.setRequestProperty("User-Agent", pref.getString("USER-AGENT", null));
            urlConn.connect();

            if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream in = urlConn.getInputStream();
                filelist_json = activity.ReadHTMLData(in);
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        finally {
            if (urlConn != null)
                urlConn.disconnect();
        }
        // A non-200 status or an I/O error leaves the JSON empty, and the task reports true so the
        // caller can carry on without sound sync.
        if (filelist_json.length() == 0) {
            AppConst.showLog("ファイルリストが空です");
            return true;
        }
        AppConst.showLog("FileList: " + filelist_json);
        Type filedata_type = new TypeToken<ArrayList<FileData>>(){}.getType();
        List<FileData> filedata;
        int download_cnt;

        filedata = DataConvertByJson(filelist_json);
        if (filedata == null) {
            AppConst.showLog("ファイルリストJSON変換エラー");
            return true;
        }
        //ダウンロード対象を選定
        download_cnt = 0;
        // The loop only counts entries, leaving download_cnt equal to the list size before
        // already-present files are subtracted.
        try {
            for (FileData file: filedata) {
                download_cnt++;
            }
        } catch (Exception e) {
            AppConst.showLog("ファイル取得エラー: ");
            e.printStackTrace();
            return true;
        }

        List<FileData> RequestList = new ArrayList<>(filedata);
        // With no saved preference the null string parses to null, and an empty record is used
        // below.
        List<FileData> RuntimeList = gson.fromJson(pref.getString("SOUNDFILE_BACKUP", null), filedata_type);

        if (RuntimeList != null) {
            boolean delfile;
            for (Iterator<FileData> it = RuntimeList.iterator(); it.hasNext(); ) {
                FileData runtime = it.next();
                delfile = true;// リクエスト側に同名・同更新日時のファイルがなければ削除対象

                // Matches need both the same name and the same last_modified. E.g. saved [a@1,
                // b@1] against server [a@1, b@2, c@1] keeps a, deletes the local b, and leaves
                // RequestList [b@2, c@1] with a count of 2.
                for (int i = 0; i < RequestList.size(); i++) {
                    FileData reqdata = RequestList.get(i);
                    if (runtime.filename.equals(reqdata.filename) && runtime.last_modified.equals(reqdata.last_modified)) {
                        //同じファイル
                        delfile = false;
                        RequestList.remove(reqdata);//リクエスト側からファイルリスト排除
                        download_cnt--;//カウント減算
                    }
                }
                if (delfile) {
                    // ファイル削除処理
                    activity.deleteFile(runtime.filename);
                    it.remove();
                }
            }
        } else {
            //ダウンロードファイルリストを初期化
            RuntimeList = new ArrayList<>();
        }

        //ダウンロード完了ファイルリストは保存
        editor = pref.edit();
        // Saved before downloading so the record lists only files still on disk after deletions.
        editor.putString("SOUNDFILE_BACKUP", gson.toJson(RuntimeList));
        editor.apply();

        AppConst.showLog("ダウンロードサイズ： " + download_cnt);
        if (download_cnt == 0) return true;
        // The progress bar maximum is the number of files still to fetch.
        this.mProgress.setMax(download_cnt);
        download_cnt = 0;
        boolean ret = true;
        //ダウンロード処理
        for (FileData file: RequestList) {
            try {
                URL file_url = new URL(file.download);
                String filename = file.filename;
                urlConn = (HttpURLConnection) file_url.openConnection();
                urlConn.connect();

                if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream in = urlConn.getInputStream();
                    DataInputStream dataInStream;
                    DataOutputStream dataOutStream;
                    dataInStream = new DataInputStream(in);
                    // The listed filename is the private file name, so a changed file overwrites
                    // its older copy.
                    FileOutputStream f = activity.openFileOutput(filename, Context.MODE_PRIVATE);
                    dataOutStream = new DataOutputStream(f);
                    byte[] buffer = new byte[1024];
                    int readByte;
                    while ((readByte = dataInStream.read(buffer)) != -1) {
                        dataOutStream.write(buffer, 0, readByte);
                    }

                    dataInStream.close();
                    dataOutStream.close();
                    in.close();
                    RuntimeList.add(file);
                    download_cnt++;
                    publishProgress(download_cnt);
                } else {
                    // A non-200 response marks failure but the loop continues with the remaining
                    // files.
                    ret = false;
                }
            } catch (IOException e1) {
                AppConst.showLog("ダウンロードエラー: " + file.filename);
                e1.printStackTrace();
                ret = false;
            } finally {
                urlConn.disconnect();
            }
        }
        // Only full success stores the server list; otherwise the record saved before downloading
        // stays, so files fetched in this run are fetched again next time.
        if (ret) {
            editor.putString("SOUNDFILE_BACKUP", gson.toJson(filedata));
            editor.apply();
        }

        return ret;
    }

    /**
     * Returns null when Gson rejects the JSON, which doInBackground treats as nothing to do.
     */
    List<FileData> DataConvertByJson(String json) {
        //javaオブジェクトに変換
        Gson gson = new Gson();
        List<FileData> data = null;

        try {
            Type filedata_type = new TypeToken<ArrayList<FileData>>(){}.getType();
            data = gson.fromJson(json, filedata_type);
        } catch (final JsonSyntaxException e) {
            AppConst.showLog("Json Convert Error: JsonSyntaxException");
        } catch (final JsonParseException e) {
            AppConst.showLog("Json Convert Error: JsonParseException");
        }
        return data;
    }

    // progress[0] はダウンロード済みファイル数の累計
    protected void onProgressUpdate(Integer... progress) {
        mProgress.setProgress(progress[0]);
    }

    /**
     * Runs on the UI thread after the background work and passes the result to the callback set by
     * setOnCallBack.
     */
    protected void onPostExecute(Boolean result) {
        if (mProgress != null)
            mProgress.dismiss();
        callbacktask.CallBack(result);
    }

    /**
     * Its default does nothing; callers override CallBack to react to the result.
     */
    public static class CallBackTask{
        public void CallBack(Boolean result)
        {}
    }

        private CallBackTask callbacktask;
        /**
         * Stores the callback and the headers added to the file-list request; must run before
         * execute.
         */
        public void setOnCallBack(CallBackTask callback, Map<String, String> extraHeader){
            callbacktask=callback;
            extraHeaders = extraHeader;
        }
}
