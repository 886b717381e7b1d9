/*
 * Wraps one Apache Commons Net FTPClient to upload, download and delete files on one server,
 * reporting each stage to a listener as one of the status strings below. The upload, download and
 * delete methods each open a fresh session with openConnect, do their work, then end it with
 * closeConnect, so the shared client carries no session from one call to the next. Host and port
 * are the defaults unless the FTP JSON in GMStatic's config replaces them. Uploads run storeFile
 * between uploadBeforeOperate and uploadAfterOperate. Downloads resume from the local file's
 * length and report progress in 5% steps.
 */
package com.lornevio.sdk;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.json.JSONObject;

public class FTP {


    /**
     * These exact strings reach listeners as currentStep, so changing the text changes the value
     * every listener receives for that stage.
     */
    public static final String FTP_DOWN_LOADING = "ftp文件正在下载";
    public static final String FTP_DOWN_SUCCESS = "ftp文件下载成功";
    public static final String FTP_DOWN_FAIL = "ftp文件下载失败";
    public static final String FTP_FILE_NOTEXISTS = "ftp上文件不存在";
    
    public static final String FTP_UPLOAD_LOADING = "ftp文件正在上传";
    public static final String FTP_UPLOAD_SUCCESS = "ftp文件上传成功";
    public static final String FTP_UPLOAD_FAIL = "ftp文件上传失败";
    
    public static final String FTP_DELETEFILE_SUCCESS = "ftp文件删除成功";
    public static final String FTP_DELETEFILE_FAIL = "ftp文件删除失败";
    
    public static final String FTP_CONNECT_SUCCESSS = "ftp连接成功";
    public static final String FTP_CONNECT_FAIL = "ftp连接失败";
    public static final String FTP_DISCONNECT_SUCCESS = "ftp断开连接";

	/**
	 * Defaults used unless the constructor finds an FTP entry in the config; UserName and Password
	 * are never replaced there.
	 */
	private String HostName = "203.0.113.10";
	private int Port=21;
	private String UserName="YOUR_FTP_USER";
	private String Password="YOUR_FTP_PASSWORD";

	/**
	 * One client is shared by every call on this instance, and each operation connects and
	 * disconnects it, so overlapping calls on one FTP object would share one control connection.
	 */
	private FTPClient ftpClient;
	
    // 上传文件监听回调接口
    public interface UploadProgressListener {
        /**
         * currentStep is one of the status constants; uploadSize is 0 in every call made here, and
         * file is set only when reporting a single file's success or failure.
         */
        void onUploadProgress(String currentStep, long uploadSize, File file);
    }

    // 下载文件监听回调接口
    public interface DownLoadProgressListener {
        /**
         * downProcess carries the percentage only with FTP_DOWN_LOADING and is 0 otherwise; file
         * is non-null only with FTP_DOWN_SUCCESS, where it is the saved local file.
         */
        void onDownLoadProgress(String currentStep, long downProcess, File file);
    }

    // 删除文件监听回调接口
    public interface DeleteFileProgressListener {
        void onDeleteProgress(String currentStep);
    }

    public FTP(){

    	// 配置中有FTP设置时覆盖默认的主机和端口
		try {
			String gm_ftp_str=GMStatic.getGMConfig().getGMFTP();
			
			// A null or blank entry keeps the defaults; otherwise it must be a JSON object, and a
			// missing key still overwrites the default, since optString gives an empty host and
			// optInt gives port 0.
			if(gm_ftp_str!=null && !gm_ftp_str.equals("") && gm_ftp_str.trim().length()>0){
				JSONObject gm_json=new JSONObject(gm_ftp_str);
				
				HostName=gm_json.optString("HostName");
				Port=gm_json.optInt("Port");
			}
			
		} catch (Exception e) {
			// Any failure here, such as invalid JSON, is only logged, and the host and port keep
			// their defaults.
			Log.e("FTP", e.getMessage());
		}



    	// Only creates the client; nothing connects until openConnect.
    	ftpClient = new FTPClient();
    }
	
    /**
     * 上传单个文件
     *
     * @param mFile 上传的文件
     * @param firstPath 根目录
     * @param lastPath 文件目录
     * @param listener 监听
     * @throws IOException
     */
    public void uploadSingleFile(File mFile, String firstPath, String lastPath, UploadProgressListener listener) throws IOException {
        //上传之前初始化
    	uploadBeforeOperate(firstPath, listener);
        // uploadBeforeOperate does not rethrow, so isConnected is how this method learns of the
        // failure; no FTP_DISCONNECT_SUCCESS follows on this path.
        if (!ftpClient.isConnected()) return; // 连接失败，已回调FTP_CONNECT_FAIL

        // lastPath is used as the remote file name, relative to firstPath: firstPath "logs" with
        // lastPath "a.txt" stores logs/a.txt.
        boolean flag = uploadingSingle(mFile, lastPath, listener);
        if (flag) {
            listener.onUploadProgress(FTP_UPLOAD_SUCCESS, 0, mFile);
        } else {
            listener.onUploadProgress(FTP_UPLOAD_FAIL, 0, mFile);
        }

        //上传完成之后关闭连接
        uploadAfterOperate(listener);
    }

    /**
     * 上传多个文件
     *
     * @param fileList  上传的文件
     * @param firstPath 根目录
     * @param lastPath 文件目录
     * @param listener 监听
     * @throws IOException
     */
    public void uploadMultiFile(LinkedList<File> fileList, String firstPath, String lastPath, UploadProgressListener listener) throws IOException {
        //上传之前初始化
    	uploadBeforeOperate(firstPath, listener);
        if (!ftpClient.isConnected()) return; // 连接失败，已回调FTP_CONNECT_FAIL

        boolean flag;
        // Each file goes through storeFile in order, under lastPath followed by its own name. A
        // failed file is reported and the loop moves on to the next one.
        for (File mFile : fileList) {
            // Here lastPath is a name prefix: lastPath "day1_" and file a.txt store day1_a.txt,
            // while "day1/" needs that folder to exist, since only firstPath is created.
            flag = uploadingSingle(mFile, lastPath + mFile.getName(), listener);
            if (flag) {
                listener.onUploadProgress(FTP_UPLOAD_SUCCESS, 0, mFile);
            } else {
                listener.onUploadProgress(FTP_UPLOAD_FAIL, 0, mFile);
            }
        }
        //上传完成之后关闭连接
        uploadAfterOperate(listener);
    }

    /**
     * Streams one local file to the server and returns storeFile's result; a missing local file
     * throws FileNotFoundException before anything is sent.
     */
    private boolean uploadingSingle(File mFile, String lastPath, UploadProgressListener listener) throws IOException{
        boolean flag;
      
        // The remote name is relative to the working directory set by uploadBeforeOperate.
        InputStream input = new FileInputStream(mFile);
        try {
            flag = ftpClient.storeFile(lastPath, input);
        } finally {
            input.close();
        }
        return flag;
    }

    /**
     * 上传前初始化
     *
     * @param firstPath 根目录
     * @param listener 监听
     * @throws IOException
     */
    private void uploadBeforeOperate(String firstPath, UploadProgressListener listener) throws IOException {
        // Connection errors are reported to the listener and end this method normally; callers
        // check isConnected afterwards.
        try {
            openConnect();
            listener.onUploadProgress(FTP_CONNECT_SUCCESSS, 0, null);
        } catch (IOException e) {
            e.printStackTrace();
            listener.onUploadProgress(FTP_CONNECT_FAIL, 0, null);
            return;
        }
        // Directory setup runs only after a successful connect. makeDirectory's result is ignored,
        // so an existing firstPath is fine, and changeWorkingDirectory makes later storeFile names
        // relative to it.
        ftpClient.setFileTransferMode(FTPClient.STREAM_TRANSFER_MODE);
        ftpClient.makeDirectory(firstPath);
        ftpClient.changeWorkingDirectory(firstPath);
    }

    /**
     * 上传完成后操作
     *
     * @param listener 监听
     * @throws IOException
     */
    private void uploadAfterOperate(UploadProgressListener listener) throws IOException {
        // An IOException from closeConnect propagates and skips the FTP_DISCONNECT_SUCCESS
        // callback.
        closeConnect();
        listener.onUploadProgress(FTP_DISCONNECT_SUCCESS, 0, null);
    }

    /**
     * 下载单个文件
     *
     * @param serverPath ： 服务器上要下载的文件
     * @param savePath   ： 要存储的文件存储路径
     * @param fileName   ： 要存储在路径上的文件名   eg：savePath + fileName(本地路径存放的文件名字)
     * @param listener   ： 下载监听
     * @throws Exception
     */
    public void downloadSingleFile(String serverPath, String savePath, String fileName, DownLoadProgressListener listener) throws Exception {
        //下载之前初始化
        try {
            // Unlike uploads, a failed connect ends this method right here, after
            // FTP_CONNECT_FAIL.
            openConnect();
            listener.onDownLoadProgress(FTP_CONNECT_SUCCESSS, 0, null);
        } catch (IOException e) {
            e.printStackTrace();
            listener.onDownLoadProgress(FTP_CONNECT_FAIL, 0, null);
            return;
        }

        //先判断服务器文件是否存在
        FTPFile[] files = ftpClient.listFiles(serverPath);
        // An empty listing counts as missing; for a file path, the first entry is taken to be the
        // file itself and gives its size below.
        if (files.length == 0) {
            listener.onDownLoadProgress(FTP_FILE_NOTEXISTS, 0, null);
            // This exit and the refused-transfer exit close the connection without sending
            // FTP_DISCONNECT_SUCCESS.
            closeConnect();
            return;
        }

        File mkLocalDir = new File(savePath);
        if (!mkLocalDir.exists()) { //文件夹目录不存在则创建
            mkLocalDir.mkdirs();
        }
        // The path is joined by plain concatenation, so savePath needs its trailing separator:
        // "/sdcard/dl/" + "a.zip" gives /sdcard/dl/a.zip, but "/sdcard/dl" would give
        // /sdcard/dla.zip.
        String saveFile = savePath + fileName;

        long serverSize = files[0].getSize(); //获取远程文件的长度
        File localFile = new File(saveFile);
        long localSize = 0;
        // A shorter local file is resumed from its length: with a 5000-byte remote file, a
        // 3000-byte local file continues at byte 3000, while a 5000-byte one is downloaded again
        // from 0.
        if (localFile.exists()) {

        	localSize = localFile.length(); //如果本地文件存在，获取本地文件的长度
            if ( localSize >=  serverSize){ //本地文件不小于远程文件时删除后重新下载
	            new File(saveFile).delete();
	            localSize = 0;
			}
        }

        // step is 1% of the remote size, so currentSize / step is the percentage: serverSize 10000
        // gives step 100, and after 3072 bytes process is 30. Files under 100 bytes give step 0,
        // and the step > 0 check below then skips progress instead of dividing by zero.
        long step = serverSize / 100;
        long process = 0;
        long currentSize = localSize; // 续传时已有的部分也计入进度

        //开始准备下载文件，从本地已有长度处续传
        OutputStream out = new FileOutputStream(localFile, true);
        // The restart offset applies to the next transfer, so it is set before retrieveFileStream;
        // with the append-mode stream above, the server sends only the bytes after localSize and
        // they land after those already on disk.
        ftpClient.setRestartOffset(localSize);
        InputStream input = ftpClient.retrieveFileStream(serverPath);
        if (input == null) { // 服务器拒绝传输
            out.close();
            listener.onDownLoadProgress(FTP_DOWN_FAIL, 0, null);
            closeConnect();
            return;
        }
        byte[] b = new byte[1024];
        int length = 0;
        while ((length = input.read(b)) != -1) {
            out.write(b, 0, length);
            currentSize = currentSize + length;
            // process changes only when a new whole percent is reached, and only multiples of 5
            // are reported, so a read that jumps from 9% to 11% reports nothing.
            if (step > 0 && currentSize / step != process) {
                process = currentSize / step;
                if (process % 5 == 0) {  //每隔%5的进度返回一次
                	listener.onDownLoadProgress(FTP_DOWN_LOADING, process, null); //下载进度
                }
            }
        }
        // Both streams are closed before completePendingCommand, which reads the server's final
        // reply to the transfer; the client cannot send further commands until that reply is read.
        out.flush();
        out.close();
        input.close();

        //确认传输命令完成
        if (ftpClient.completePendingCommand()) {
            listener.onDownLoadProgress(FTP_DOWN_SUCCESS, 0, new File(saveFile));
        } else {
            listener.onDownLoadProgress(FTP_DOWN_FAIL, 0, null);
        }

        //下载完成之后关闭连接
        closeConnect();
        listener.onDownLoadProgress(FTP_DISCONNECT_SUCCESS, 0, null);

        return;
    }

    /**
     * 删除单个服务器文件
     *
     * @param serverPath  服务器上的文件路径
     * @param listener    回调监听
     */
    public void deleteSingleFile(String serverPath, DeleteFileProgressListener listener) throws Exception {
        //删除之前初始化
        try {
            openConnect();
            listener.onDeleteProgress(FTP_CONNECT_SUCCESSS);
        } catch (IOException e) {
            e.printStackTrace();
            listener.onDeleteProgress(FTP_CONNECT_FAIL);
            return;
        }

        //先判断服务文件是否存在
        FTPFile[] files = ftpClient.listFiles(serverPath);
        // Same existence check as in download.
        if (files.length == 0) {
            listener.onDeleteProgress(FTP_FILE_NOTEXISTS);
            // As in download, this early exit closes the connection without
            // FTP_DISCONNECT_SUCCESS.
            closeConnect();
            return;
        }

        //进行删除操作
        boolean flag = ftpClient.deleteFile(serverPath);
        // deleteFile's result reflects the server's reply; success or failure, the method still
        // disconnects and reports FTP_DISCONNECT_SUCCESS.
        if (flag) {
            listener.onDeleteProgress(FTP_DELETEFILE_SUCCESS);
        } else {
            listener.onDeleteProgress(FTP_DELETEFILE_FAIL);
        }

        //删除完成之后关闭连接
        closeConnect();
        listener.onDeleteProgress(FTP_DISCONNECT_SUCCESS);
        return;
    }

    /**
     * 打开连接
     *
     * @throws IOException
     */
    public void openConnect() throws IOException {
        // The encoding is set before connect so it governs the control channel from the first
        // command, which is what lets non-ASCII path names go through.
        ftpClient.setControlEncoding("UTF-8"); // 中文支持
        ftpClient.connect(HostName, Port);
        // The socket can open while the server still answers with a non-2xx greeting; that case
        // disconnects and throws, so callers report FTP_CONNECT_FAIL.
        int reply = ftpClient.getReplyCode();
        if (!FTPReply.isPositiveCompletion(reply)) {
            ftpClient.disconnect();
            Log.e("FTP", "Login connect fail:" + reply);

            throw new IOException("Login connect fail:" + reply);
        }

        // login's boolean is not used; the reply code after it decides, so a 530 for bad
        // credentials leads to disconnect and an IOException.
        ftpClient.login(UserName, Password);
        reply = ftpClient.getReplyCode();
        if (!FTPReply.isPositiveCompletion(reply)) {
            ftpClient.disconnect();
            Log.e("FTP", "Login FTP失败，响应代码：" + reply);

            throw new IOException("Login FTP失败，响应代码：" + reply);
        }
        // The listing parser is chosen from the first word of the SYST reply, so "UNIX Type: L8"
        // gives "UNIX" and listFiles can read this server's listings; the zh code sets which month
        // names those listings are read with.
        FTPClientConfig conf = new FTPClientConfig(ftpClient.getSystemType().split(" ")[0]);
        conf.setServerLanguageCode("zh");
        ftpClient.configure(conf);
        // Passive mode makes the client open each data connection itself, and binary type keeps
        // file bytes unchanged instead of converting line endings.
        ftpClient.enterLocalPassiveMode();
        // 设置以二进制方式传输
        ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
    }

    /**
     * 关闭连接
     *
     * @throws IOException
     */
    public void closeConnect() throws IOException {
        if (ftpClient != null) {
            // logout sends QUIT so the server ends the session, then disconnect closes the socket.
            ftpClient.logout();
            ftpClient.disconnect();
        }
    }



}
