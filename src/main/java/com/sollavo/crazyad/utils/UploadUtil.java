/*
 * Sends a file plus form fields as one multipart/form-data POST on a background thread and reports
 * to a Handler. The Handler receives what=0 with the total size in arg1, what=1 with the bytes
 * sent so far, and what=2 with the result code in arg1 and an UploadResult in obj. Result codes
 * are 2 for a missing file, 3 for an HTTP or I/O failure and 4 for a cancel. Success is reported
 * as 4 for fileType 1, 5 for fileType 2 and 1 otherwise. cancelUpload sets a flag that is checked
 * before the upload starts and between chunks.
 */
package com.sollavo.crazyad.utils;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.sollavo.crazyad.im.util.TimeUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * 上传工具类
 * 
 */
public class UploadUtil {
	
	/**
	 * Built only by onUploadDone and delivered in Message.obj. obj carries back the tag the caller
	 * passed to uploadFile.
	 */
	public class UploadResult {
		// 上传结果码
		public int retCode;
		
		//上传结果消息
		public String retStr;
		
		//文件类型
		public int fileType;
		
		//传入的对象
		public Object obj;
	}
	
	private static UploadUtil uploadUtil;
	/**
	 * Generated once per process and shared by every upload. The header and all part markers in
	 * the body must use this same value.
	 */
	private static final String BOUNDARY =  UUID.randomUUID().toString();  //边界标识   随机生成
	private static int requestTime = 0;
	private Handler mHandler;



	/**
	 * Both timeouts are in milliseconds, so each is 10 seconds.
	 */
	private int readTimeOut = 10 * 1000;  //读取超时
	private int connectTimeout = 10 * 1000;  //超时时间

	/**
	 * 取消上传标记
	 */
	private boolean isCanceled = false;

	private UploadUtil() {
	}

	/**
	 * 单例模式，返回此工具类的对象
	 * 
	 * @return UploadUtil UploadUtil
	 */
	public static UploadUtil getInstance(Handler handler) {
		if (null == uploadUtil) {
			uploadUtil = new UploadUtil();
		}

		// Each call replaces the Handler on the shared instance, so an upload that is already
		// running reports to the newest Handler.
		uploadUtil.mHandler = handler;

		return uploadUtil;
	}

	/**
	 * 取消上传
	 */
	public void cancelUpload() {
		isCanceled = true;
	}

	/**
	 * 上传文件方法
	 * 
	 * @param file
	 *            要上传的文件
	 * @param RequestURL
	 *            请求的url
	 */
	public void uploadFile(final File file, final int fileType,
			final String fileKey, final String RequestURL,
			final Map<String, String> param, final Object tag) {

		// A missing file is reported with code 2 on the caller's thread, and no thread is started.
		if (null == file || !file.exists()) {
			
			sendMessage(2, "文件不存在", fileType, tag);
			
			return;
		}
		
		//重置取消标记
		isCanceled = false;

		// A cancel requested after the flag reset but before this thread runs is reported as code
		// 4 without connecting.
		new Thread(new Runnable() { // 开启线程上传文件
			@Override
			public void run() {
				
				if (isCanceled) {
					sendMessage(4, "取消上传", fileType, tag);
				}
				else {
					toUploadFile(file, fileType, fileKey, RequestURL, param, tag);
				}
			}
		}).start();
	}

	/**
	 * 指定路径上传文件方法
	 * 
	 * @param filePath
	 *            要上传的文件路径
	 * @param RequestURL
	 *            请求的url
	 */
	public void uploadFile(String filePath, final int fileType, final String fileKey, final String RequestURL, final Map<String, String> params, final Object tag) {
		// A null path gives code 2. Any exception thrown while delegating is reported as code 2
		// with the path.
		if (filePath == null) {

			sendMessage(2, "未指定文件", fileType, tag);
		}
		else {
			try {
				uploadFile(new File(filePath), fileType, fileKey, RequestURL, params, tag);
			}
			catch (Exception e) {

				sendMessage(2, filePath + "不存在", fileType, tag);

				e.printStackTrace();
			}
		}
	}

	private void toUploadFile(File file, int fileType, String fileKey, String RequestURL, Map<String, String> param, Object tag) {

		String result = null;

		requestTime = 0;

		long requestTime = System.currentTimeMillis();
		long responseTime = 0;
		HttpURLConnection conn = null;
		InputStream is = null;
		try {

			URL url = new URL(RequestURL);

			conn = (HttpURLConnection) url
					.openConnection();
			conn.setReadTimeout(readTimeOut);
			conn.setConnectTimeout(connectTimeout);
			conn.setDoInput(true); // 允许输入流
			conn.setDoOutput(true); // 允许输出流
			conn.setUseCaches(false); // 不允许使用缓存
			conn.setRequestMethod("POST"); // 请求方式
			conn.setRequestProperty("Charset", "utf-8");// 设置编码
			conn.setRequestProperty("connection", "keep-alive");
			conn.setRequestProperty("user-agent",  
                    "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1)");
			
			conn.setRequestProperty("Content-Type", "multipart/form-data;"
					+ "boundary=" + BOUNDARY);

			/*
			 * 把参数和文件包装并且上传
			 */
			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());

			// Each field becomes its own part: the boundary line, a Content-Disposition header
			// naming the key, a blank line, then the value.
			if (null != param && param.size() > 0) {

				Iterator<String> it = param.keySet().iterator();

				while (it.hasNext()) {
					StringBuffer sb = new StringBuffer();

					String key = it.next();

					String value = param.get(key);

					sb.append("--").append(BOUNDARY).append("\r\n");
					sb.append("Content-Disposition: form-data; name=\"")
							.append(key).append("\"").append("\r\n")
							.append("\r\n");
					sb.append(value).append("\r\n");

					dos.write(sb.toString().getBytes());
				}
			}
			StringBuffer sb = new StringBuffer();

			sb.append("--").append(BOUNDARY).append("\r\n");

			// The server sees a filename built from the current time, ending in .3gpp for fileType
			// 1 and .jpg otherwise. The Content-Type below is the same in both cases.
			sb.append("Content-Disposition:form-data; name=\""
					+ fileKey + "\"; filename=\""
					+ (fileType == 1 ? TimeUtils.getCurTimeString() + ".3gpp" : TimeUtils.getCurTimeString() + ".jpg") + "\"\r\n");
			if (fileType == 1) {
				sb.append("Content-Type:image/pjpeg\r\n");
			}
			else {
				sb.append("Content-Type:image/pjpeg\r\n");
			}
			sb.append("\r\n");
			dos.write(sb.toString().getBytes());
			is = new FileInputStream(file);

			// The total size is reported before any file bytes are sent.
			initUpload((int) file.length());

			// The file is copied in 1024-byte chunks, reporting the running total after each one.
			// For example, a 2500-byte file reports 1024, 2048 and then 2500.
			byte[] bytes = new byte[1024];
			int len = 0;
			int curLen = 0;
			while ((len = is.read(bytes)) != -1) {

				// A cancel mid-stream closes the file, sends code 4 and returns. The finally block
				// still disconnects.
				if (isCanceled) {

					is.close();
					sendMessage(4, "取消上传", fileType, tag);
					return;
				}

				curLen += len;
				dos.write(bytes, 0, len);

				onUploadProcess(curLen);
			}
			is.close();
			// The file part ends with CRLF, and the body closes with "--boundary--".
			dos.write("\r\n".getBytes());
			byte[] end_data = ("--" + BOUNDARY + "--\r\n")
					.getBytes();
			dos.write(end_data);
			dos.flush();
			/**
			 * 获取响应码 200=成功 当响应成功，获取响应的流
			 */
			int res = conn.getResponseCode();
			responseTime = System.currentTimeMillis();
			// Only status 200 counts as success. Any other status gives code 3 with the status
			// number.
			if (res == HttpURLConnection.HTTP_OK) {
				InputStreamReader input = new InputStreamReader(conn.getInputStream(), "UTF-8");
				StringBuffer sb1 = new StringBuffer();

				int ss = 0;

				// The reply is read as UTF-8 text, one char at a time.
				while ((ss = input.read()) != -1) {
					sb1.append((char) ss);
				}

				result = sb1.toString();

				Log.e("UploadUtil", "result : " + result);

				if (fileType == 1) {
					sendMessage(4, result, fileType, tag);
				}
				else if (fileType == 2) {
					sendMessage(5, result, fileType, tag);
				}
				else {
					sendMessage(1, result, fileType, tag);
				}
				return ;
			}
			else {

				sendMessage(3, "上传失败：code=" + res, fileType, tag);

			}

		}catch (MalformedURLException e) {

			sendMessage(3, "上传失败：error=" + e.getMessage(), fileType, tag);
			e.printStackTrace();

		} catch (IOException e) {

			sendMessage(3, "上传失败：error=" + e.getMessage(), fileType, tag);
			e.printStackTrace();
		} finally {
			// the file, and the connection with its request and reply streams, are released however the upload ends
			try {
				if (is != null)
					is.close();
			} catch (IOException e) {
			}
			if (conn != null)
				conn.disconnect();
		}
	}

	/**
	 * Every outcome, whether success, failure or cancel, passes through here as a what=2 message.
	 */
	private void sendMessage(int retCode, String message, int fileType, Object obj) {
		onUploadDone(retCode, message, fileType, obj);
	}

	/**
	 * 初始化上传
	 *
	 * @param totalSize
	 */
	private void initUpload(int totalSize) {
		Message msg = Message.obtain();
		msg.what = 0;
		msg.arg1 = totalSize;

		mHandler.sendMessage(msg);
	}

	/**
	 * 上传加载中
	 *
	 * @param currentSize
	 */
	private void onUploadProcess(int currentSize) {
		Message msg = Message.obtain();
		msg.what = 1;
		msg.arg1 = currentSize;

		mHandler.sendMessage(msg);
	}

	/**
	 * 上传完成
	 *
	 * @param retCode
	 *            - 结果
	 * @param message
	 *            - 信息
	 * @param fileType
	 *            - 文件种类
	 */
	private void onUploadDone(int retCode, String message, int fileType, Object obj) {

		UploadResult result = new UploadResult();
		result.retCode = retCode;
		result.retStr = message;
		result.fileType = fileType;
		result.obj = obj;

		Message msg = Message.obtain();
		msg.what = 2;
		msg.arg1 = retCode;
		msg.obj = result;

		mHandler.sendMessage(msg);
	}
}
