/*
 * Adds voice playback and a download-and-unpack pipeline for voice resources to the main web-view
 * activity. The page drives it through custom URIs in handleUri: the confirm scheme asks the
 * server for the target version and size, and the download scheme runs an AsyncTaskSequence of
 * background and UI steps that fetches a zip, extracts it, renames every entry to an MD5 hash and
 * saves an encrypted voicemap from clip name to stored path. mVoicemap holds that map in memory,
 * filled from the saved file at startup and after each update, and every access locks on it.
 * playSoundWithUrl looks clips up in the map, unpacks the clip to a temp file and plays it on a
 * lazily created IdableMusicPlayer, which the lifecycle callbacks pause, resume and end.
 */
package jp.co.mitenex.odoritagirl;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.co.mitenex.odoritagirl.libs.AsyncTaskSequence;
import jp.co.mitenex.odoritagirl.libs.CryptUtil;
import jp.co.mitenex.odoritagirl.libs.ExternalStorageUtil;
import jp.co.mitenex.odoritagirl.libs.HashUtil;
import jp.co.mitenex.odoritagirl.libs.RunnableHttpDownloadRequest;
import jp.co.mitenex.odoritagirl.libs.RunnableHttpRequest;
import jp.co.mitenex.odoritagirl.libs.StringUtils;
import jp.co.mitenex.odoritagirl.libs.UrlUtils;
import jp.co.mitenex.odoritagirl.sound.IdableMusicPlayer;

import net.lingala.zip4j.io.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;

import org.json.JSONObject;

public class VoiceActivity extends jp.co.mitenex.odoritagirl.MainActivity{
	
	/**
	 * Latest server reply to the info request, written on background threads and read later for
	 * target_version and latest_version.
	 */
	private JSONObject mServerVoiceFileInfo  = null;
	private HashMap<String, String> mVoicemap = new HashMap<String, String>();//<mp3ファイル名(ID用), mp3ファイル名(db用)(hash後)>
	private AsyncTask<Void, Void, Void> mTaskReadingVoicemap = null;
	private static final String SCHEME_DOWNLOAD = "odori-download://";
	private static final String SCHEME_DOWNLOAD_CONFIRM = "odori-download-confirm://";
	protected IdableMusicPlayer mVoicePlayer = null;
	/**
	 * Target resource version from the server; -1 means not yet known, which makes isLastdirExists
	 * report false and makes the download step query the server first. It is reset to -1 after a
	 * fully successful run.
	 */
	private int mTargetVersion = -1;
	//解凍に失敗したときは新しいzipファイルをDLする
	private int mUnzipFailCounter = 0;
	//新リソースのDLを試行してから、実際にロジックが完了するまでの間の待機状態を管理
	private boolean mIsBackgroundTaskRunning = false;

	/**
	 * Returns the cached reader task while it is pending or running and builds a new one once it
	 * has finished, because an AsyncTask can execute only once; callers execute the returned task
	 * right away.
	 */
	private AsyncTask<Void, Void, Void> getTaskReadingVoicemap(){
		if(mTaskReadingVoicemap == null || mTaskReadingVoicemap.getStatus() == AsyncTask.Status.FINISHED){
			mTaskReadingVoicemap = new AsyncTask<Void, Void, Void>(){
				@Override
				protected Void doInBackground(Void... params) {
					readVoicemap();
					return null;
				}
			};
		}
		return mTaskReadingVoicemap;
	}

	/**
	 * Reads the whole voicemap file one char at a time, Base64-decodes it, decrypts it with
	 * getOption() as the key, parses the JSON and puts each pair into mVoicemap. Entries already
	 * in the map but not in the file are kept; any failure, such as a missing file or bad data, is
	 * only logged and leaves whatever was merged before it.
	 */
	private void readVoicemap(){
		try {
			//voicemap読み込み
			String rootDir;
			rootDir = ExternalStorageUtil.getExternalFilesDir(this.getApplicationContext(), "/resources");
			File voicemapFile = new File(rootDir, HashUtil.hash("MD5", "voicemap"));
			StringBuilder sb = new StringBuilder("");
			FileReader filereader = new FileReader(voicemapFile);
			while(true){
			    int cur = filereader.read();//一文字ずつ読み込み
			    if(cur == -1) break;
			    sb.append((char)cur);
			}
			filereader.close();
			// Mirrors the write in the unpack step: UTF-8 JSON, encrypted, then Base64 with
			// NO_WRAP; both sides must use the same key and flags.
			byte[] ret = CryptUtil.decrypt(Base64.decode(sb.toString().getBytes("UTF-8"), Base64.NO_WRAP), getOption().getBytes("UTF-8"));
			JSONObject jsonObject = new JSONObject(new String(ret));
			for(Iterator<String> i = jsonObject.keys(); i.hasNext();){
				String key = i.next();
				// The lock is taken per entry, so playback and URL handling can run between
				// entries during a load.
				synchronized(mVoicemap){
					mVoicemap.put(key, jsonObject.getString(key));
				}
			}
		}catch(Exception e){
			Log.e(getPackageName(), e.toString());
		}
	}

	/**
	 * Handles sound-test pages, the download-confirm scheme and the download scheme; both schemes
	 * always return true so the web view does not load them, and any other URL goes to the base
	 * class.
	 */
	@Override
	protected boolean handleUri(final WebView view, final Uri uri) {
		Log.e(this.getLocalClassName(), "handleUri :" + uri.toString());
		String url = uri.toString();
		// Sound-test URLs get up to ten voicemap keys appended as a voice parameter, joined with
		// "&" when a query already exists, otherwise "?". Example: ".../test/sound?a=1" becomes
		// ".../test/sound?a=1&voice=k1,k2". With an empty map the URL passes through unchanged.
		if(url.contains("test/sound")){
			if(mVoicemap != null){
				synchronized(mVoicemap){
					if (mVoicemap.isEmpty() == false) {
						if(uri.getQueryParameterNames().size() > 0){
							url += "&voice=";
						}else{
							url += "?voice=";
						}
						List<String> voiceLst = new ArrayList<String>(mVoicemap.size());
						for(String key: mVoicemap.keySet()){
							voiceLst.add(key);
							// Keys come in HashMap iteration order, so which ten are sent is not
							// fixed.
							if(voiceLst.size() >= 10) break;
						}
						url += StringUtils.implode(voiceLst, ",");
					}
				}
				return super.handleUri(view, Uri.parse(url));
			}
		}else if(url.startsWith(SCHEME_DOWNLOAD_CONFIRM)){
			final String rootDir = ExternalStorageUtil.getExternalFilesDir(this.getApplicationContext(), "resources");
			if(rootDir != null){
				final SharedPreferences sp = getSharedPreferences(_userDataKey, Context.MODE_PRIVATE);
				String fileName = "";
				// resourceVersion is kept as a string; "0" (no resource yet) selects voice.zip,
				// any other number selects new.zip. A non-numeric value makes parseInt throw.
				if(Integer.parseInt(sp.getString("resourceVersion", "0")) == 0){
					fileName += "voice.zip";
				}else{
					fileName += "new.zip";
				}
				final File zipFile = new File(rootDir, fileName);
				final File unzippedDir = new File(rootDir, zipFile.getName().replace(".zip", ""));//解凍した(未加工・中間ファイル)
				// A zip, an unpacked folder or the final folder for a known target means data is
				// already here, so the page gets code 2 with size 0 and no request is made.
				if(zipFile.exists() || unzippedDir.exists() || isLastdirExists(rootDir, mTargetVersion) == true){
					//リソース取得済みのケース
					if(_webView != null){
						_webView.jsCall("showDownloadConfirm(2, 0);");
					}
				}else{
					setWaitScreen(true);
					// Keeps the wait screen up if the page reloads while the request runs, as
					// onPageFinished checks this flag.
					mIsBackgroundTaskRunning = true;
					try 
					{

						//サイズ表示
						final AsyncTaskSequence taskSequence = new AsyncTaskSequence(this.getApplicationContext());
						taskSequence.addBgTask(new Runnable(){
							@Override
							public void run(){
								try {
									SharedPreferences sp = getSharedPreferences(_userDataKey, Context.MODE_PRIVATE);
									// The info reply must carry total_size and target_version;
									// getInt throws when either is missing, which the catch turns
									// into result 0.
									mServerVoiceFileInfo = new RunnableHttpRequest(_baseUrl+"/download/resource?info=1&local_version="+sp.getString("resourceVersion", "0")).setUserAgent(_userAgent).addCookie(getCookie()).run().getResponse();
									if(mServerVoiceFileInfo == null){
										taskSequence.share("result", 0);
									}else{
										taskSequence.share("result", 1);
										Log.e("mServerVoiceFileInfo", "mServerVoiceFileInfo " + String.valueOf(mServerVoiceFileInfo));
										taskSequence.share("size", mServerVoiceFileInfo.getInt("total_size"));
										taskSequence.share("target_version", mServerVoiceFileInfo.getInt("target_version"));
										mTargetVersion =  mServerVoiceFileInfo.getInt("target_version");
									}
								} catch (Exception e) {
									taskSequence.share("result", 0);
									Log.e("error", ""+e.getMessage());
								}
							}
						}).addUiTask(new Runnable() {
							@Override
							public void run() {
								// On failure the page gets no confirm call; only the wait screen
								// is closed.
								if(taskSequence.getSharedInt("result") == 1){

									// Rechecks with the target now known: its final folder present
									// gives code 2, otherwise code 1 with the download size.
									if(isLastdirExists(rootDir, mTargetVersion) == true){
										if(_webView != null){
											_webView.jsCall("showDownloadConfirm(2, 0);");
										}
									}else{
										if(_webView != null){
											_webView.jsCall("showDownloadConfirm(1, " + taskSequence.getSharedInt("size") + ");");
										}
									}
								}
								setWaitScreen(false);
								mIsBackgroundTaskRunning = false;
							}
						}).execute();
					} catch (Exception e) {
						Log.e("error", ""+e.getMessage());
						mIsBackgroundTaskRunning = false;
					}
				}
			}
			return true;
		}else if(url.startsWith(SCHEME_DOWNLOAD)){
			// Four steps run in order: download, report, unpack with mapping and server update,
			// then finish. The shared "result" key carries each background step's outcome, and
			// finish() skips the UI steps still queued.
			final AsyncTaskSequence taskSequence = new AsyncTaskSequence(this.getApplicationContext());
			//setDownloadProgressへのコールバック用・ProgressHandler
			final Handler handler = new Handler(){
				@Override
				public void handleMessage(Message msg){
					super.handleMessage(msg);
					if(_webView != null){
						_webView.jsCall("setDownloadProgress(" + String.valueOf(msg.obj) + ")");
					}
				}
			};
			//DL・解凍
			final String rootDir = ExternalStorageUtil.getExternalFilesDir(this.getApplicationContext(), "resources");
			//外部ストレージ関連でエラーの場合の処理。
			if(rootDir == null){
				if(_webView != null){
					_webView.jsCall("endDownloading(0);");
				}
				setWaitScreen(false);
			}else{
				final SharedPreferences sp = getSharedPreferences(_userDataKey, Context.MODE_PRIVATE);
				final StringBuilder name = new StringBuilder();
				if(Integer.parseInt(sp.getString("resourceVersion", "0")) == 0){
					name.append("voice.zip");
				}else{
					name.append("new.zip");
				}
				final File zipFile = new File(rootDir, name.toString());
				final File unzippedDir = new File(rootDir, zipFile.getName().replace(".zip", ""));//解凍した(未加工・中間ファイル)

				setWaitScreen(true);
				taskSequence.addBgTask(new Runnable(){
					@Override
					public void run(){
						try {
							// Runs on the UI thread to tell the page whether existing data will be
							// unpacked or a download starts.
							_handler.post(new Runnable(){
								@Override
								public void run(){
									if(zipFile.exists() || isLastdirExists(rootDir, mTargetVersion) == true){
										if(_webView != null){
											_webView.jsCall("startUnzipping();");
										}
									}else{
										if(_webView != null){
											_webView.jsCall("startDownloading();");
										}
									}
								}
							});
							//ターゲットバージョン未取得ならサーバに問い合わせる
							SharedPreferences sp = VoiceActivity.this.getSharedPreferences(_userDataKey, Context.MODE_PRIVATE);
								// The target is still unknown when the confirm step was skipped or
								// failed, or after a completed run reset it.
								if (mTargetVersion == -1) {
									mServerVoiceFileInfo = new RunnableHttpRequest(_baseUrl + "/download/resource?info=1&local_version=" + sp.getString("resourceVersion", "0")).setUserAgent(_userAgent).addCookie(getCookie()).run().getResponse();
									if (mServerVoiceFileInfo == null) {
										taskSequence.share("result", 0);
										return;
									}else{
										mTargetVersion = mServerVoiceFileInfo.getInt("target_version");
										Log.e("mServerVoiceFileInfo", "mServerVoiceFileInfo " + String.valueOf(mServerVoiceFileInfo));
									}
								}
							ExternalStorageUtil.mkdir(VoiceActivity.this.getApplication(), rootDir);//ディレクトリがない時用
							// The download is skipped while the fail counter is below 4 and a zip
							// or final folder exists. The file is written to tmp.zip and then
							// renamed, so the zip name that later checks look at only appears for
							// a finished download.
							if(mUnzipFailCounter < 4 && (zipFile.exists() || isLastdirExists(rootDir, mTargetVersion) == true)){
								Log.e("xxxx", "xxxx download skip");
							}else{
								Log.e("xxxx", "xxxx download do version:" + mServerVoiceFileInfo.getInt("target_version"));
								File tmpOutFile = new File(rootDir, "tmp.zip");
								new RunnableHttpDownloadRequest(getDownloadUrl(name.toString(), mTargetVersion)).setOutFile(tmpOutFile).setProgressHandler(handler).setRequestProperty("App-Key", getOption4()).setUserAgent(_userAgent).run();
								tmpOutFile.renameTo(zipFile);
								mUnzipFailCounter = 0;
							}
							// Success here only means that a zip or the final folder now exists.
							if (zipFile.exists() || isLastdirExists(rootDir, mTargetVersion) == true) {
								taskSequence.share("result", 1);
							} else {
								taskSequence.share("result", 0);
							}
						} catch (Exception e) {
							taskSequence.share("result", 0);
							Log.e("error", "" + e.getMessage());
						}
					}
				}).addUiTask(new Runnable(){
					@Override
					public void run(){
						//リソース取得成功
						if(taskSequence.getSharedInt("result") == 1){
							if(_webView != null){
								_webView.jsCall("endDownloading(1);");
							}
							if(_webView != null){
								_webView.jsCall("startUnzipping();");
							}
						//リソース取得失敗
						}else{
							// With data on disk the failure is reported as an unpack failure,
							// otherwise as a download failure.
							if(zipFile.exists() || isLastdirExists(rootDir, mTargetVersion) == true){
								if(_webView != null){
									_webView.jsCall("endUnzipping(0);");
								}
							}else{
								if(_webView != null){
									_webView.jsCall("endDownloading(0);");
								}
							}
							taskSequence.finish();//未処理のUIタスクを全部スキップ
							setWaitScreen(false);
						}
					}
				}).addBgTask(new Runnable(){
					@Override
					public void run(){
						try {
							//既に解凍済みのケースは何もしない,解凍前なら解凍処理
							if(isLastdirExists(rootDir, mTargetVersion) == false){
								
								//解凍なしなら解凍
								if(zipFile.exists() == true){
									Log.e("xxxx", "xxxx unzip go");
								    try{
										// The password from getOption3() is set only when the
										// archive is encrypted.
										net.lingala.zip4j.core.ZipFile objZipFile = new net.lingala.zip4j.core.ZipFile(zipFile.getPath());
									    if(objZipFile.isEncrypted()) {
									        objZipFile.setPassword(getOption3());
									    }
									    // Runs before extractAll, so an entry that would land
									    // outside rootDir aborts the unpack and counts as a
									    // failure.
									    ensureEntriesWithin(objZipFile, rootDir);
									    objZipFile.extractAll(rootDir);
								    }catch(Exception e){
								    	// Every failed extract counts; on the fourth the counter
								    	// resets and shouldRedownload is set, so the last UI step
								    	// removes the files and asks the page to confirm again.
								    	// Rethrowing reaches the outer catch, which sets result 0.
								    	mUnzipFailCounter++;
								    	if(mUnzipFailCounter >= 4){
								    		mUnzipFailCounter = 0;
								    		taskSequence.share("shouldRedownload", true);
								    	}
								    	throw e;
								    }
								    // The archive must unpack to a folder named after the zip
								    // ("voice" or "new"); if it does not, that also counts as a
								    // failure.
								    if(unzippedDir.exists() == false){
								    	mUnzipFailCounter++;
								    	if(mUnzipFailCounter >= 4){
								    		mUnzipFailCounter = 0;
								    		taskSequence.share("shouldRedownload", true);
								    	}
								    	taskSequence.share("result", 0);
								    	return;
								    }else{
								    	mUnzipFailCounter = 0;
								    }
								    
								    //解凍後、ファイル名のハッシュ化+zip削除
								    final HashMap<String, String> voicemap = new HashMap<String, String>();//<mp3ファイル名(ID用), mp3ファイル名(db用)(hash後)>
									Log.e("xxxx", "xxxx hash go");

								    // Final folder for this target, named by the MD5 of its
								    // version number.
								    final File lastDir = getLastdir(rootDir, mTargetVersion);

									// targetDir holds the folder to list next; each call reads it
									// once into a local path, so after a subfolder is walked the
									// caller's loop still uses its own folder.
									final StringBuilder targetDir = new StringBuilder(unzippedDir.getPath());
									final StringBuilder dirPathBuilder = new StringBuilder();
									final StringBuilder fileNameBuilder = new StringBuilder();
									final StringBuilder mappedPathBuilder = new StringBuilder();
								    try{
										// Walks the unpacked tree. Folders are renamed to the MD5
										// of their name and walked by calling run() again; files
										// are renamed to the MD5 of their name after the first
										// ".ogg" and ".zip" are removed, and that stripped name
										// becomes the voicemap key. Example: "hello.ogg.zip" gets
										// key "hello" and is stored as MD5("hello") in its folder.
										new Runnable(){
											
											@Override
											public void run(){
												String targetDirPath = targetDir.toString();
												File unzippedDirFile = new File(targetDirPath);
										    	File[] unzippedFiles = unzippedDirFile.listFiles();
												for (int i = 0; i < unzippedFiles.length; i++) {
													File f = unzippedFiles[i];
												    if(f.isDirectory() == true){
												    	//新フォルダ名hash化のベース
												    	if(targetDir.length() > 0) targetDir.delete(0, targetDir.length());
														if(f.getParent() != null) dirPathBuilder.append(f.getParentFile().getPath());
														dirPathBuilder.append("/");
														dirPathBuilder.append(HashUtil.hash("MD5", f.getName()));
														File newDir = new File(dirPathBuilder.toString());
														if(dirPathBuilder.length() > 0) dirPathBuilder.delete(0, dirPathBuilder.length());
														f.renameTo(newDir);
														targetDir.append(newDir.getPath());
														//フォルダの場合再帰処理
														run();
													}else{
														try{
														//hash化　ファイル名
															fileNameBuilder.append(f.getName());
															int tmpIdx = fileNameBuilder.indexOf(".ogg");
															if(tmpIdx >= 0){
																fileNameBuilder.delete(tmpIdx,tmpIdx + 4);
															}
															tmpIdx = fileNameBuilder.indexOf(".zip");
															if(tmpIdx >= 0){
																fileNameBuilder.delete(tmpIdx,tmpIdx + 4);
															}
															// The new name stays in the folder being listed.
															File newFile = new File(targetDirPath, HashUtil.hash("MD5", fileNameBuilder.toString()));
															f.renameTo(newFile);
														//解凍ルートを置換してDB保存用名前を作成
															//hash化した新しいパス
															mappedPathBuilder.append(newFile.getPath());
															// The stored path replaces the first occurrence of
															// the unpacked directory's name ("voice" or "new")
															// with the final directory name and drops the rootDir
															// prefix. The result begins with "/", and
															// playSoundWithUrl appends it to "resources".
															String strUnzippedRootDir = unzippedDir.getName();
															tmpIdx = mappedPathBuilder.indexOf(strUnzippedRootDir);
															if(tmpIdx >= 0){
																mappedPathBuilder.replace(tmpIdx, strUnzippedRootDir.length()+tmpIdx, lastDir.getName());
															}
															tmpIdx = mappedPathBuilder.indexOf(rootDir);
															if(tmpIdx >= 0){
																mappedPathBuilder.delete(tmpIdx,rootDir.length()+tmpIdx);
															}
														//mappingdata mp3ファイル名(ID用), mp3ファイル名(db用)(hash後)
															voicemap.put(fileNameBuilder.toString(), mappedPathBuilder.toString());
														}catch(Exception e)	{
															Log.e("error", ""+e.toString());
														}finally{
															// The builders are shared by the whole walk, so they
															// are emptied after each file, even when it failed.
															if(fileNameBuilder.length() > 0) fileNameBuilder.delete(0, fileNameBuilder.length());
															if(mappedPathBuilder.length() > 0) mappedPathBuilder.delete(0, mappedPathBuilder.length());
														}
													}
												}
												System.gc();
											}
										}.run();
								    }catch(Exception e){
								    	Log.e("error", ""+e.toString());
								    }
									
									Log.e("xxxx", "xxxx mapping go");
									// Holds only the entries from this update at first.
									JSONObject json = new JSONObject(voicemap);
									//jsonFile作成
									File file = new File(rootDir, HashUtil.hash("MD5", "voicemap"));
									// When a saved map exists, it is loaded into mVoicemap, this
									// update's entries overwrite matching keys, and the union is
									// saved, so clips from earlier versions stay reachable.
									if (file.exists() == true) {
										readVoicemap();
										synchronized(mVoicemap){
											for(Iterator<String> i = voicemap.keySet().iterator(); i.hasNext();){
												String key = i.next();
												mVoicemap.put(key, voicemap.get(key));
											}
											json = new JSONObject(mVoicemap);
										}
									}
									Log.e("unzipedFile", "map " + json.toString());
									//暗号化
									Log.e("xxxx", "xxxx encrypt map go");
									// Encrypted with the same key and encoding that readVoicemap
									// reverses.
									String encodedJson = Base64.encodeToString(CryptUtil.encrypt(json.toString().getBytes("UTF-8"), getOption().getBytes("UTF-8")), Base64.NO_WRAP);
									//書き込み
									Log.e("xxxx", "xxxx save mapfile go " + file.getPath());
									PrintWriter pw = null;
									try {
										pw = new PrintWriter(new BufferedWriter(new FileWriter(file)));
										pw.print(encodedJson);
									} finally {
										if (pw != null) {
											try {
												pw.close();
											}catch(Exception e){
												Log.e("error", "" + e.toString());
											}
										}
									}
									//zipを削除
									Log.e("xxxx", "xxxx remove zipfile go");
									// The zip is removed only after the map has been written.
									zipFile.delete();
									//ローカルのリソースバージョン更新
									Log.e("xxxx", "xxxx update local resource_version go");

									SharedPreferences.Editor editor = VoiceActivity.this.getSharedPreferences(_userDataKey, Context.MODE_PRIVATE).edit();
									// get() rather than getInt() stores target_version as its text
									// form, matching how resourceVersion is read.
									editor.putString("resourceVersion", String.valueOf(mServerVoiceFileInfo.get("target_version")));
									editor.apply();
									//解凍ディレクトリ名を変更
									Log.e("xxxx", "xxxx rename dir go");
									// After this rename isLastdirExists is true for the target,
									// which the server update below and later confirm checks
									// depend on.
									unzippedDir.renameTo(lastDir);
								} else {
									taskSequence.share("result", 0);
								}
							} else {
								Log.e("xxxx", "xxxx unzip skip");
							}
							//リソースバージョンをサーバ側で更新
							if(isLastdirExists(rootDir, mTargetVersion) == true){
								Log.e("xxxx", "xxxx update-version go");

								int code = new RunnableHttpRequest(_baseUrl + "/download/update-sessions-resource-version?target_version=" + mTargetVersion).setUserAgent(_userAgent).addCookie(getCookie()).run().getResponseCode();
								if (code == 200) {
									taskSequence.share("result", 1);
								} else {
									taskSequence.share("result", 0);
								}
							}else{
								taskSequence.share("result", 0);
							}
						} catch (Exception e) {
							taskSequence.share("result", 0);
							Log.e("error", "" + e.toString());
						}
					}
				}).addUiTask(new Runnable(){
					@Override
					public void run(){
						int result = taskSequence.getSharedInt("result");

						if(result == 1){
							// Cleared so the next run asks the server for a fresh target.
							mTargetVersion = -1;
							try {
								//最新バージョンでなければ再度ダウンロード処理を行う
								if (mServerVoiceFileInfo.getInt("target_version") != mServerVoiceFileInfo.getInt("latest_version")) {
									_handler.post(new Runnable() {
										@Override
										public void run() {
											handleUri(_webView, uri);
										}
									});
									return;
								} else {
									if (_webView != null) {
										_webView.jsCall("endUnzipping(1);");
									}
								}
								// Reloads the saved map in the background so the in-memory map
								// matches the file.
								getTaskReadingVoicemap().execute(new Void[] {null});

							} catch (Exception e) {
								taskSequence.finish();//未処理のUIタスクを全部スキップ
								Log.e("error", "" + e.toString());
							}

						//リソース取得失敗
						}else{
							// Set by the unpack step after four failed extracts.
							if(taskSequence.getSharedBoolean("shouldRedownload") == true){
								if(zipFile.exists() == true) zipFile.delete();
								if(unzippedDir.exists() == true) unzippedDir.delete();
								if(_webView != null){
									_webView.jsCall("unzipFailedReConfirm();");
								}
							}else{
								if(_webView != null){
									_webView.jsCall("endUnzipping(0);");
								}
							}
							taskSequence.finish();//未処理のUIタスクを全部スキップ
						}
						setWaitScreen(false);
					}
				}).execute();
			}
			return true;
		}
		return super.handleUri(view, uri);
	}
	
	@Override
	protected void playSoundWithUrl(final String url){
		Log.e(SCHEME_SOUND, url);
		// begin_voice reads file (a voicemap key), loop_count (default -1) and id (default 0) from
		// the query; a non-numeric number value makes Integer.valueOf throw. An empty query does
		// nothing.
		if(url.contains(SCHEME_SOUND + "begin_voice")){
			Map<String,String> inputs = UrlUtils.getQueryAsMap(url);
		    if (inputs.size() != 0) {
		        String voice = "";
		        if (inputs.containsKey("file")) {
		            voice = inputs.get("file");
		        }
		        int loopTimes = -1;
		        if (inputs.containsKey("loop_count")) {
		            loopTimes = Integer.valueOf(inputs.get("loop_count")).intValue();
		        }
		        int id = 0;
		        if (inputs.containsKey("id")) {
		            id = Integer.valueOf(inputs.get("id")).intValue();
		        }
		        // The map stays locked for the whole setup, including the unzip, so a concurrent
		        // merge waits until playback has started.
		        synchronized(mVoicemap){
		        	if((mVoicemap != null) && (mVoicemap.isEmpty() == false)){

		        		FileOutputStream fos = null;
		        		FileInputStream fis = null;
		        		ZipInputStream zis = null;
		        		File file = null;
		        		try{
		        			// Stored paths begin with "/", so this forms a path under "resources";
		        			// an unknown key makes get() return null, which string concatenation
		        			// turns into the text "null".
		        			String audioFilePath = ExternalStorageUtil.getExternalFilesDir(getApplicationContext(), "resources" + mVoicemap.get(voice));
		        			if(StringUtils.isEmpty(audioFilePath)){
		        				Log.e("error", "voice not found. " + voice);
		        				return;
		        			}
		        			net.lingala.zip4j.core.ZipFile zipFile = new net.lingala.zip4j.core.ZipFile(audioFilePath);
		        			if(zipFile.isEncrypted() == true){
		        				zipFile.setPassword(getOption3());
		        			}
		        			// Each stored clip is a zip, and only its first entry is read.
		        			zis = zipFile.getInputStream((FileHeader) zipFile.getFileHeaders().get(0));
		        			//展開した音声を一時ファイルに書き出す
		        			file = File.createTempFile("_AUDIO_", ".ogg", getCacheDir());
		        			fos = new FileOutputStream(file);
		        			byte[] buf = new byte[1024];
		        			int len = zis.read(buf);
		        			while(len != -1){
		        				fos.write(buf, 0, len);
		        				len = zis.read(buf);
		        			}
		        			fos.flush();

		        			if(file.exists() == false){
		        				Log.e("error", "voice not found. " + voice);
		        				return;
		        			}

		        			IdableMusicPlayer player = this.getVoicePlayer();
		        			fis = new FileInputStream(file);

		        					   player.playBackgroundMusic(voice, fis.getFD(), id, loopTimes, true);

		        			// Started while the activity is in the background, the clip is paused
		        			// at once, and onResume resumes it.
		        			if(mIsActivityForeground == false){
		        				player.pauseAllBackgroundMusic();
		        			}
		        		}catch(Exception e){
		        			Log.e("error", "" + e.toString());
		        		}finally{
		        			try{
		        				if(zis != null) zis.close();
		        				if(fos != null) fos.close();
		        				if(fis != null) fis.close();
		        			}catch(Exception e){}
		        			// The player holds its own copy of the descriptor, so the file can go.
		        			if(file != null) file.delete();
		        		}
		        	}
		        }
		    }
		}else if(url.contains(SCHEME_SOUND + "end_voice")){
			IdableMusicPlayer player = this.getVoicePlayer();
			Map<String,String> inputs = UrlUtils.getQueryAsMap(url);
		    if (inputs.size() != 0) {
		        String voice = "";
		        if (inputs.containsKey("file")) {
		            voice = inputs.get("file");
		        }
		        int id = 0;
		        if (inputs.containsKey("id")) {
		            id = Integer.valueOf(inputs.get("id")).intValue();
		        }
		        player.stopBackgroundMusic(voice, id);
		    }
		}else if(url.contains(SCHEME_SOUND + "pause_voice")){
			IdableMusicPlayer player = this.getVoicePlayer();
			Map<String,String> inputs = UrlUtils.getQueryAsMap(url);
		    if (inputs.size() != 0) {
		        String voice = "";
		        if (inputs.containsKey("file")) {
		            voice = inputs.get("file");
		        }
		        int id = 0;
		        if (inputs.containsKey("id")) {
		            id = Integer.valueOf(inputs.get("id")).intValue();
		        }
		        player.pauseBackgroundMusic(voice, id);
		    }
		}else if(url.contains(SCHEME_SOUND + "resume_voice")){
			IdableMusicPlayer player = this.getVoicePlayer();
			Map<String,String> inputs = UrlUtils.getQueryAsMap(url);
		    if (inputs.size() != 0) {
		        String voice = "";
		        if (inputs.containsKey("file")) {
		            voice = inputs.get("file");
		        }
		        int id = 0;
		        if (inputs.containsKey("id")) {
		            id = Integer.valueOf(inputs.get("id")).intValue();
		        }
		        player.resumeBackgroundMusic(voice, id);
		    }
		}else if(url.contains(SCHEME_SOUND + "rewind_voice")){
			IdableMusicPlayer player = this.getVoicePlayer();
			Map<String,String> inputs = UrlUtils.getQueryAsMap(url);
		    if (inputs.size() != 0) {
		        String voice = "";
		        if (inputs.containsKey("file")) {
		            voice = inputs.get("file");
		        }
		        int id = 0;
		        if (inputs.containsKey("id")) {
		            id = Integer.valueOf(inputs.get("id")).intValue();
		        }
		        player.rewindBackgroundMusic(voice, id);
		    }
		}else if(url.contains(SCHEME_SOUND + "end_all_voice")){
			this.getVoicePlayer().stopAllBackgroundMusic();
		}else if(url.contains(SCHEME_SOUND + "pause_all_voice")){
			this.getVoicePlayer().pauseAllBackgroundMusic();
		}else if(url.contains(SCHEME_SOUND + "resume_all_voice")){
			this.getVoicePlayer().resumeAllBackgroundMusic();
		}else{
			super.playSoundWithUrl(url);
		}

	}

	/**
	 * Created on first use and shared by all voice commands and lifecycle hooks.
	 */
	private IdableMusicPlayer getVoicePlayer(){
		if(mVoicePlayer == null){
			mVoicePlayer = new IdableMusicPlayer(getApplicationContext());
		}
		return mVoicePlayer;
	}

    /**
     * Loads the saved voicemap in the background only when the map file already exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		//Activity起動時のVoicemapファイル読み込み
		String rootDir;
		rootDir = ExternalStorageUtil.getExternalFilesDir(this.getApplicationContext(), "resources");
		if(rootDir != null){
			File voicemapFile = new File(rootDir, HashUtil.hash("MD5", "voicemap"));
			if(voicemapFile.exists() == true){
				getTaskReadingVoicemap().execute(new Void[] {null});
			}
		}
	}
    /**
     * Releases the player if one was ever created.
     */
    @Override
    public void onDestroy(){
    	if(mVoicePlayer != null){
    		mVoicePlayer.end();
    	}
    	super.onDestroy();
    }
    /**
     * Resumes voices paused by onPause or by playback started in the background.
     */
    @Override
    protected void onResume(){
    	if(mVoicePlayer != null){
    		mVoicePlayer.resumeAllBackgroundMusic();
    	}
    	super.onResume();
    }

    /**
     * Pauses voices while the activity is not in the foreground.
     */
    @Override
    protected void onPause(){
		if(mVoicePlayer != null){
			mVoicePlayer.pauseAllBackgroundMusic();
		}
		super.onPause();
    }


	/**
	 * Voices from the previous page would keep playing across navigation.
	 */
	@Override
	protected void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		//ページ遷移時は再生中の音声を全て停止
		if(mVoicePlayer != null){
			mVoicePlayer.stopAllBackgroundMusic();
		}
	}

	/**
	 * A reload during the confirm request would otherwise drop the wait screen while the task
	 * still runs.
	 */
	@Override
	protected void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		//バックグラウンド処理中はページ読み込み後も待機画面を表示
		if(mIsBackgroundTaskRunning == true){
			setWaitScreen(true);
		}
	}
    
    //対象バージョンの展開先ディレクトリが存在するかチェックするだけ(lastdir)
    private boolean isLastdirExists(String rootDir, int targetVersion){
    	// An unknown target (-1) gives false without touching the disk.
    	boolean isExisted = false;
    	if(targetVersion != -1){
    		if(getLastdir(rootDir, targetVersion).exists() == true){
	    		isExisted = true;
	    	}
    	}
		return isExisted;
    }
    
    /**
     * Example: target 3 gives rootDir + "/" + MD5("3").
     */
    private File getLastdir(String rootDir, int targetVersion){
    	return new File(rootDir + "/" + HashUtil.hash("MD5", String.valueOf(targetVersion)));
    }

    //zip内の各エントリの展開先が展開先ディレクトリ内に収まるか確認
    private void ensureEntriesWithin(net.lingala.zip4j.core.ZipFile zip, String baseDir) throws Exception {
    	// Canonical paths resolve ".." and links. An entry passes only if it equals the base or
    	// starts with base plus the separator, so "../x" fails, and so does a sibling such as
    	// "resourcesX" that shares the text prefix.
    	String basePath = new File(baseDir).getCanonicalPath();
    	String basePrefix = basePath + File.separator;
    	List<?> headers = zip.getFileHeaders();
    	// A null header list means there is nothing to check.
    	if(headers == null) return;
    	for(Object o : headers){
    		String entryName = ((FileHeader) o).getFileName();
    		String entryPath = new File(baseDir, entryName).getCanonicalPath();
    		if(!entryPath.equals(basePath) && !entryPath.startsWith(basePrefix)){
    			throw new IOException("invalid zip entry: " + entryName);
    		}
    	}
    }
    
    /**
     * Builds the path /voice/<target>/ogg/<zip name>; when _host equals one fixed host a separate
     * image host is used with the same scheme and port, otherwise _baseUrl. Example: target 5 and
     * new.zip give _baseUrl + "/voice/5/ogg/new.zip".
     */
    private String getDownloadUrl(String zipFileName, int targetVersion){
    	String url = "";
    	if("app.voice-host.example".equals(_host)){
			url = _scheme + "img.voice-host.example:" + _port + "/voice/" + targetVersion + "/ogg/" + zipFileName;
		}else{
			url = _baseUrl + "/voice/" + targetVersion + "/ogg/" + zipFileName;
		}
    	return url;
    }
}
