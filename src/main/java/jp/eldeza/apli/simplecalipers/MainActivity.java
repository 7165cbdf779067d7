/*
 * Shows a full-screen on-screen ruler drawn on a MainView surface and ties its render thread to
 * the lifecycle: onStart starts it, onResume lets it draw and keeps the screen on, onPause halts
 * drawing and lets the screen sleep, and onStop ends and joins it. Menu callbacks pass through
 * MainView to MainThread, which may replace the content with a web page; Back then restores the
 * ruler layout.
 */
package jp.eldeza.apli.simplecalipers;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import java.util.Random;

public class MainActivity extends Activity
{
	Window			window = null;
	LinearLayout	layout = null;

	private MainView	view = null;

	/** 広告ユニットID */
	private final String unitID = "YOUR_AD_UNIT_ID";

	//乱数用
	Random		rnd = new Random();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

		//画面フルスクリーン
		this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.setTheme(android.R.style.Theme_Holo);

		//画面作成
		view = new MainView(this);
		// The view sits inside this kept layout so onBackPressed can reattach the same view and
		// thread after a web page replaces the content.
		layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(view);
		setContentView(layout);
    }

	@Override
	protected void onStart()
	{
		super.onStart();
		//メインスレッド開始
		view.startThread();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		//描画を再開する
		view.falseKeyDispatchingTimedOut();
		//その他初期化
		window = this.getWindow();			//スリープ防止用
		// Set again on every resume because onPause clears it; window is first assigned here, so
		// onPause depends on onResume having run first.
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);	//スクリーンオフをさせない。
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		//描画を停止する
		view.trueKeyDispatchingTimedOut();
		window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);	//スクリーンオフをさせる。
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		//メインスレッドを停止させる
		view.stopThread();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
	}

	@Override
	public void onBackPressed()
	{
		//WEB表示中は定規の画面へ戻る
		if (findViewById(R.id.webview) != null)
		{
			// The web menu items in MainThread swap the content to R.layout.main; finding its
			// webview means a page is showing, so Back returns to the ruler instead of closing the
			// activity.
			setContentView(layout);
			return;
		}
		super.onBackPressed();
	}


    //メニュー作成時に一度だけ呼び出される。
	@Override
	public boolean	onCreateOptionsMenu(Menu	menu)
	{
		super.onCreateOptionsMenu(menu);
		return view.onCreateOptionsMenu(menu);
	}

	//独自：メニュー項目を有効にするか無効にするかの設定を行う
	@Override
	public boolean	onPrepareOptionsMenu(Menu menu)
	{
		// False while the calibration screen is up, so the menu does not open then.
		return view.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean	onOptionsItemSelected(MenuItem	item)
	{
		return view.onOptionsItemSelected(item);
	}


	/***	0以上rng未満の乱数を返す	***/
	public int		rand(int rng)
	{
		return rnd.nextInt(rng);
	}
}
