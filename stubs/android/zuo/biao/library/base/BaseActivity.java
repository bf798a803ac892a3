/*
 * Stand-in for ZBLibrary's BaseActivity, which no registry here serves: only the four
 * methods that this app's activities override, on a plain android.app.Activity.
 */
package zuo.biao.library.base;

import android.app.Activity;

public abstract class BaseActivity extends Activity {

	public abstract Activity getActivity();

	public abstract void initView();

	public abstract void initData();

	public abstract void initEvent();
}
