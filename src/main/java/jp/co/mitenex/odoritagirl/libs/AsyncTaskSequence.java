/*
 * Chains background Runnables so that each runs in its own AsyncTask, and the next starts only
 * from the previous one's onPostExecute, giving a strict one-at-a-time order. Callers add a
 * background task, optionally attach UI tasks keyed by branch number to it, and call execute.
 * Commit files each pending task under a numbered slot. A background task picks which of its UI
 * tasks runs by calling runUiResult, and tasks pass data to each other through the shared-value
 * map.
 */
package jp.co.mitenex.odoritagirl.libs;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.util.HashMap;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * AsyncTaskのシーケンスを実現
 * 
 * 
 */
public class AsyncTaskSequence {
    private Context mContext;
    /**
     * Slot number of the task being built. It starts at 1 and is raised by commit each time a task
     * is filed, so slots run 1, 2, 3 with no gaps.
     */
    private int mIndex;
    private ProgressDialog mProgressDialog;
    /**
     * Branch chosen by the running background task. 0 means none was chosen and is read as branch
     * 1; it goes back to 0 after each UI step.
     */
    private int mResultCode = 0;
    private boolean mFinish = false;
    /**
     * Receives each added task at mIndex; commit copies the entry at mIndex into mCommitedTasks,
     * which is what execution reads.
     */
    private SortedMap<Integer,Runnable> mTasks = new TreeMap<Integer, Runnable>();
    private SortedMap<Integer,Runnable> mCommitedTasks = new TreeMap<Integer, Runnable>();
    /**
     * UI tasks keyed by background-task slot, then by branch number. For example,
     * mResults.get(2).get(3) runs after task 2 when that task chose branch 3.
     */
    private HashMap<Integer,HashMap<Integer,Runnable>> mResults = new HashMap<Integer, HashMap<Integer,Runnable>>();
    private HashMap<String,Object> mSharedValues = new HashMap<String,Object>();

    /**
     * コンストラクタ
     * @param context      コンテキスト
     */
    public AsyncTaskSequence(Context context) {
        mContext = context;
        // Slots start at 1 because execution always begins with executeAsyncTask(1).
        mIndex = 1;
    }

    /**
     * これ以降、タスクが実行されないように、処理を終了する
     */
    public void finish() {
        // The flag is checked only before a task starts, so the task already running and its UI
        // step still finish.
        mFinish = true;
    }

    /**
     * シーケンス中で、共有したい値を追加する
     * @param label     ラベル
     * @param value     共有値
     */
    public void share(String label, Object value) {
        mSharedValues.put(label, value);
    }

    /**
     * シーケンス中で共有した文字列を取得する
     * @param label     ラベル
     * @return          共有値
     */
    public String getSharedString(String label) {
        // A missing label makes get return null, and toString then throws NullPointerException. A
        // non-String value comes back as its toString text.
        return mSharedValues.get(label).toString();
    }

    /**
     * シーケンス中で共有したブーリアンを取得する
     * @param label     ラベル
     * @return          共有値
     */
    public boolean getSharedBoolean(String label) {
        Object value = mSharedValues.get(label);
        // A missing label, or a value of any other type such as the string "true", yields false.
        return value != null && value instanceof Boolean ? ((Boolean)value).booleanValue() : false;
    }

    /**
     * シーケンス中で共有した数値を取得する
     * @param label     ラベル
     * @return          共有値
     */
    public int getSharedInt(String label) {
        // Parses the value's text, so an Integer 5 and the string "5" both give 5. A missing label
        // throws NullPointerException, and text such as "abc" throws NumberFormatException.
        return Integer.parseInt(mSharedValues.get(label).toString());
    }

    /**
     * シーケンス中で共有した値を取得する
     * @param label     ラベル
     * @return          共有値
     */
    public Object getSharedValue(String label) {
        return mSharedValues.get(label);
    }

    /**
     * UI更新の戻り値を返す
     */
    public void runUiResult() {
        // Selects branch 1, the same branch used when a background task selects none.
        mResultCode = 1;
    }

    /**
     * UI更新の分岐値を指定する
     * @param result 分岐値
     */
    public void runUiResult(int result) {
        // The value is read in the onPostExecute of the running task and picks that task's
        // addUiTask entry for this branch. A branch without an entry runs no UI task, and 0 counts
        // as 1.
        mResultCode = result;
    }

    /**
     * 裏で実行するタスクを登録する
     */
    public AsyncTaskSequence addBgTask(Runnable runnable) {
        // Committing first files the previous task and advances mIndex, so this task takes the
        // next slot. For example, after addBgTask(A) then addBgTask(B), A is slot 1 and B is slot
        // 2.
        commit();
        mTasks.put(mIndex, runnable);

        return this;
    }

    /**
     * UIに結果を返すタスクを登録する
     * @param runnable
     */
    public AsyncTaskSequence addUiTask(Runnable runnable) {
        return addUiTask(1, runnable);
    }

    /**
     * 特定の分岐値に対して、処理を行うタスクを登録する
     * @param branchNo
     * @param runnable
     */
    public AsyncTaskSequence addUiTask(int branchNo, Runnable runnable) {
        // Attaches to the slot of the most recently added background task, because mIndex still
        // points at it. A second call with the same branch replaces the first; for example,
        // addBgTask(A).addUiTask(U) files U at slot 1, branch 1.
        HashMap<Integer,Runnable> result = mResults.get(mIndex);
        if(result == null) result = new HashMap<Integer, Runnable>();
        result.put(branchNo, runnable);
        mResults.put(mIndex, result);

        return this;
    }


    /**
     * シーケンスをクリアする
     */
    public void clear() {
        // Resets every field, so the instance can build a new sequence from slot 1.
        mResultCode = 0;
        mFinish = false;
        mTasks.clear();
        mCommitedTasks.clear();
        mResults.clear();
        mSharedValues.clear();
        mIndex = 1;
        mProgressDialog = null;
    }

    /**
     * それまでに登録したシーケンスをコミットする
     */
    public AsyncTaskSequence commit() {
        // Does nothing when no task waits at mIndex, so calling commit again, or execute after
        // commit, never skips a slot number.
        if (mTasks.get(mIndex) != null) {
            mCommitedTasks.put(mIndex, mTasks.get(mIndex));
            mIndex++;
        }

        return this;
    }

    /**
     * 全てのシーケンスを実行する
     */
    public AsyncTaskSequence execute() {
        return execute(null);
    }

    /**
     * 全てのシーケンスを実行しプログレスを表示する
     * @param progressMessage   プログレスのメッセージ
     */
    public AsyncTaskSequence execute(final String progressMessage) {
        // Files the last added task, which addBgTask alone leaves pending.
        commit();

        // With nothing committed there is no chain to start, and the call returns at once.
        if(mCommitedTasks.size() == 0) return this;

        if(progressMessage != null) {
            // This empty task exists only to start the chain from its onPostExecute, after one
            // pass through the AsyncTask executor.
            AsyncTask<Void,Void,Void> progressAsync = new AsyncTask<Void,Void,Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    return null;
                }

                @Override
                protected void onPostExecute(Void object) {
                    if(progressMessage != null) {
                    }

                    executeAsyncTask(1);
                }
            };
            progressAsync.execute((Void)null);
        } else {
            executeAsyncTask(1);
        }

        return this;
    }

    /**
     * AsyncTaskを生成して自動実行する
     */
    private void executeAsyncTask(final int i) {
        // Looks up slot i. Past the last slot this is null, which ends the chain.
        final Runnable task = mCommitedTasks.get(i);

        if(task != null && mFinish == false) {

            AsyncTask<Void,Void,Void> async = new AsyncTask<Void,Void,Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    // Runs off the UI thread, so the task must not touch views; UI work belongs in
                    // its UI tasks.
                    task.run();
                    return null;
                }

                @Override
                protected void onPostExecute(Void object) {
                    // Runs on the UI thread after task i finishes. A branch table exists only if
                    // addUiTask was called for slot i.
                    HashMap<Integer,Runnable> resultCodeAndRunnables = mResults.get(i);

                    if(resultCodeAndRunnables != null) {
                        // An unset choice falls back to branch 1, so entries added with
                        // addUiTask(runnable) run by default.
                        if(mResultCode == 0) {
                            mResultCode = 1;
                        }

                        Runnable uiTask = resultCodeAndRunnables.get(mResultCode);
                        if(uiTask != null) {
                            uiTask.run();
                        }
                        mResultCode = 0;
                    }

                    // Chaining from onPostExecute keeps the order strict: task i+1 starts only
                    // after task i and its UI step are done.
                    executeAsyncTask(i + 1);
                }
            };
            async.execute((Void)null);
        } else if(mProgressDialog != null && mProgressDialog.isShowing()) {

            AsyncTask<Void, Void, Void> progressAsync = new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    return null;
                }

                @Override
                protected void onPostExecute(Void object) {
                    mProgressDialog.dismiss();
                }
            };

            progressAsync.execute((Void)null);

            clear();
        }
    }
}
