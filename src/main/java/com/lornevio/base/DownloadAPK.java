/*
 * Downloads one file from a URL on a background thread into the external-storage root, updating a
 * ProgressDialog with a percentage. execute takes the URL as its first argument. doInBackground
 * stores the written file in the file field and sets it to null on an I/O error. onPostExecute
 * then dismisses the dialog and hands that field to onEnd, so onEnd receives null after a failed
 * download.
 */
package com.lornevio.base;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Environment;

import com.tencent.mm.opensdk.utils.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadAPK extends AsyncTask<String, Integer, String> {
	DownloadResult dwResult;

	public interface DownloadResult {
		public void onEnd(File file);
	}

	ProgressDialog progressDialog;
	File file;

	public DownloadAPK(ProgressDialog progressDialog,
			DownloadResult downloadResult) {
		this.progressDialog = progressDialog;
		this.dwResult = downloadResult;
	}

	@Override
	protected String doInBackground(String... params) {
		FileOutputStream outputStream = null;
		long currentByte = 0;
		BufferedInputStream inputStream = null;
		try {
			URL url = new URL(params[0]);
			HttpURLConnection connection = (HttpURLConnection) url
					.openConnection();
			connection.setRequestMethod("GET");
			// 设置超时间为5秒
			connection.setConnectTimeout(5 * 1000);

			String fileUri = url.toString();
			// The saved name is whatever follows the last '/', so ".../a/app.apk" becomes app.apk.
			String filename = fileUri.substring(fileUri.lastIndexOf("/") + 1,
					fileUri.length());

			long totalBytes = connection.getContentLength(); // 文件大小

			inputStream = new BufferedInputStream(
					connection.getInputStream());
			// 建立文件输出流.
			String fileName = Environment.getExternalStorageDirectory()
					.getPath() + "/" + filename;
			file = new File(fileName);
			if (!file.exists()) {
				// 如果文件不存在则创建
				if (!file.getParentFile().exists()) {
					// 如果文件的目录不存在
					file.getParentFile().mkdirs();
					// 创建文件目录
				}
				file.createNewFile();
			}
			// FileOutputStream truncates an existing file, so an earlier download with the same
			// name is overwritten.
			outputStream = new FileOutputStream(file);

			byte[] data = new byte[4096];
			int len = 0;
			while ((len = inputStream.read(data)) != -1) {
				currentByte += len; // 当前下载的总字节数
				// Percentage is bytes so far times 100 over the reported length, e.g. 2048 of 8192
				// gives 25; multiplying in long before dividing avoids truncation to 0.
				publishProgress((int) (currentByte * 100 / totalBytes));
				outputStream.write(data, 0, len);
				outputStream.flush();
			}
			outputStream.flush();
		} catch (IOException e) {
			e.printStackTrace();
			file = null; // 下载失败，不交出不完整的文件
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// The String result is unused; the outcome travels through the file field.
		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		// Runs on the UI thread, so the dialog can be updated directly.
		Log.i("DownloadAPK", "GMLog_ 下载中...进度..." + values[0] + "%");
		progressDialog.setProgress(values[0]);
		super.onProgressUpdate(values[0]);
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		progressDialog.dismiss();
		dwResult.onEnd(file);
	}
}
