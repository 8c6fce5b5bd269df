/*
 * Downloads an HTTP response body into a file, reporting progress as a whole percentage through an
 * optional Android Handler. It reuses the parent request flow and replaces only the success hook,
 * so the body is streamed to mOutFile instead of being parsed as JSON, and getResponse stays null.
 * setOutFile must be called before run, because the output stream is opened on the file given
 * there.
 */
package jp.co.mitenex.odoritagirl.libs;

import android.os.Handler;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.json.JSONException;

public class RunnableHttpDownloadRequest extends RunnableHttpRequest
{
	private final int BUFFER_SIZE = 1024;
	
	private File mOutFile = null;
	private int mTotalByte = 0;
	private int mCurrentByte = 0;
	private int mCurrentPercentage = 0;
	/**
	 * One buffer per request object, refilled on every read of the download loop.
	 */
	private byte[] buffer = new byte[BUFFER_SIZE];
	private Handler mProgressHandler = null;

	
	/**
	 * コンストラクタ
	 * @param url
	 */
	public RunnableHttpDownloadRequest(String url)
	{
		super(url);
	}

	public RunnableHttpDownloadRequest(String url, String method)
	{
		super(url, method);
	}
	
	public RunnableHttpDownloadRequest setOutFile(File f)
	{
		mOutFile = f;
		return this;
	}
	
	public RunnableHttpDownloadRequest setProgressHandler(Handler h)
	{
		mProgressHandler = h;
		return this;
	}
	
	
	/**
	 * Runs only when the parent's run gets HTTP 200; progress counters are reset here so an
	 * instance can be run again.
	 */
	@Override
	protected void onHttpRequestDidSucceeded(HttpURLConnection con) throws IOException, JSONException
	{
		InputStream is = con.getInputStream();
		BufferedInputStream bis = null;
		FileOutputStream out = null;
		// getContentLength gives -1 when the server sends no length, which keeps the percentage at
		// 0 for the whole download.
		mTotalByte = con.getContentLength();
		mCurrentByte = 0;
		mCurrentPercentage = 0;
		try{
			bis = new BufferedInputStream(is, BUFFER_SIZE);
			out = new FileOutputStream(mOutFile);
			int len = 0;
			while((len = bis.read(buffer)) != -1)
			{
				out.write(buffer, 0, len);
				mCurrentByte += len;
				// Called after every chunk; publishProgress sends a message only when the
				// percentage changes.
				publishProgress();
			}
		}finally{
			try{
				if(out != null){
					out.flush();
					out.close();
				}
			}finally{
				bis.close();
				is.close();
			}
		}
	}
	
	private void publishProgress()
	{
		if(mProgressHandler != null){
			int currentPercentage = 0;
			if(mTotalByte > 0){
				// Rounds down, e.g. 512 of 2048 bytes gives floor(100 * 0.25) = 25.
				currentPercentage = (int)Math.floor(100 * ((double)mCurrentByte) / ((double)mTotalByte));
			}
			if(mCurrentPercentage != currentPercentage){
				mCurrentPercentage = currentPercentage;
				Message msg = Message.obtain();
				// Progress messages carry code 1 and the percentage as an Integer in obj.
				msg.what = 1;
				msg.obj = mCurrentPercentage;
				mProgressHandler.sendMessage(msg);
			}
		}
	}
	
}
