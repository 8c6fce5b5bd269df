/*
 * Resolves the app's external files directory, with a hand-built fallback on very old platforms,
 * and builds paths under it. find walks that tree depth-first for an entry with a given name, and
 * mkdir creates each missing directory along a path. Results are strings, and null marks
 * unavailable storage or a failed search.
 */
package jp.co.mitenex.odoritagirl.libs;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;

public class ExternalStorageUtil {

	public static String getExternalFilesDir(Context context) {
		return getExternalFilesDir(context, null);
	}

	public static String getExternalFilesDir(Context context, String path) {
		String outDir = null;
        // From API level 8 the platform supplies the directory. It returns null when external
        // storage is unavailable, and this method then returns null too.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
        	File exDir = context.getExternalFilesDir(null);
        	if (exDir != null) {
        		outDir = exDir.toString();
        	}
        } else {
        	File exDir = Environment.getExternalStorageDirectory();
            if (exDir != null) {
            	// Older platforms get the same layout built by hand: storage root, then
            	// Android/data/<package>/files.
            	outDir = exDir + "/Android/data/" + context.getPackageName() + "/files";
            }
        }

        if (outDir != null && path != null) {
        	// Adds a separator only when neither side has one. For example, dir /x/files with path
        	// img gives /x/files/img, and path /img also gives /x/files/img.
        	if (!path.startsWith("/") && !outDir.endsWith("/")) {
        		outDir += '/';
        	}
        	outDir += path;
        }
        return outDir;
	}

	/**
	 * 外部ストレージ領域からファイルを検索する
	 * @param context コンテキスト
	 * @param startingPath 開始パス
	 * @param fileOrDir ファイル又はディレクトリ名
	 * @return 発見された場合、そのパスを返す。発見できなかった場合、nullを返す
	 */
	public static String find(Context context, String startingPath, final String fileOrDir){
		final StringBuilder foundedPath = new StringBuilder();
		// A null or all-whitespace name returns null before any disk access.
		if (fileOrDir == null || fileOrDir.trim().length() == 0) {
			return null;
		}

		String exPath = getExternalFilesDir(context, startingPath);

		// Also returns null when storage is unavailable or the starting folder does not exist.
		if (exPath == null || (new File(exPath)).exists() == false) {
			return null;
		}

		final File rootDir = new File(exPath);

		Runnable search = new Runnable() {
            // One builder, shared by every recursive call, holds the folder to list next; each
            // subfolder overwrites it before recursing.
            final StringBuilder targetDir = new StringBuilder(rootDir.getPath());
            public void run(){
            	// Once any level has recorded a match, the remaining calls do nothing, so the
            	// first match in listing order wins.
            	if (foundedPath.length() <= 0) {
	        		String strTargetDir = targetDir.toString();
	        		File nextDir = new File(strTargetDir);
	        		File[] files = nextDir.listFiles();
	        		// An unreadable directory lists as null and is skipped. The loop ends once a
	        		// deeper call has recorded a path.
	        		for(int i = 0; files != null && i < files.length && foundedPath.length() <= 0; i++){
	        			File f = files[i];
	                    if(fileOrDir.equals(f.getName())){
	                        foundedPath.append(f.getPath());
	                        return;
	                    }

	                    if(f.isDirectory()){
	                    	if(targetDir.length() > 0) {
	                        	targetDir.delete(0, targetDir.length());
	                        }

	                    	targetDir.append(f.getPath());

	                    	// Recursing before moving on to the rest of this folder makes the
	                    	// search depth-first. Each level has already listed its own files
	                    	// array, so overwriting targetDir does not disturb it.
	                    	this.run();
	                    }
	        		}
            	}
            }
        };

        search.run();

        // An empty builder means no entry matched.
        return foundedPath.length() > 0 ? foundedPath.toString() : null;
	}

	public static void mkdir(Context context, String path) {
		// Empty segments from leading, doubled or trailing slashes are skipped by the loop.
		String[] paths = path.split("/");
        File file = null;
        String mntsd = "";
        for(String s:paths){
            if(s == null || "".equals(s)) continue;
            // The first segment is resolved against an empty parent, which places it at the root,
            // so the path is treated as absolute. For example, a/b creates /a and then /a/b.
            file = new File(mntsd,s);
            if(!file.exists()){
                file.mkdir();
            }
            mntsd = mntsd+"/"+s;
        }
	}
}
