/*
 * Surface view that owns the render thread and forwards touch and menu calls to it. startThread
 * builds a fresh MainThread when needed, stopThread ends and joins it, and the two dispatch
 * methods pause or resume drawing; the surface callbacks do nothing, so the thread draws whenever
 * lockCanvas yields a canvas.
 */
package jp.eldeza.apli.simplecalipers;

import android.app.Activity;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class MainView extends SurfaceView implements SurfaceHolder.Callback {

	private MainThread thread;
	private SurfaceHolder holder;
	private Activity context;

	public MainView(Activity context) {
		super(context);
		this.context = context;
		holder = getHolder();
		holder.addCallback(this);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {		
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {		
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Runs on the caller's thread, not the render thread.
		return thread.onTouchEvent(event);
	}

    //メニュー作成時に一度だけ呼び出される。
	public boolean	onCreateOptionsMenu(Menu	menu)
	{
		return thread.onCreateOptionsMenu(menu);
	}

	//独自：メニュー項目を有効にするか無効にするかの設定を行う
	public boolean	onPrepareOptionsMenu(Menu menu)
	{
		return thread.onPrepareOptionsMenu(menu);
	}

	public boolean	onOptionsItemSelected(MenuItem	item)
	{
		return thread.onOptionsItemSelected(item);
	}

	/**
	 * スレッド開始
	 */
	public void startThread() {
		// A Java thread cannot be restarted, so after stopThread a new MainThread is made on the
		// next onStart; it reloads saved state in init but starts paused on the measuring screen.
		if (thread == null || thread.getState() == Thread.State.TERMINATED) {
			thread = new MainThread(holder, context, new Handler());
			thread.start();
		}
	}

	/**
	 * スレッドの停止(厳密にはThreadLoopを終了させ、完了までJoinする) 
	 */
	public void stopThread() {
    	try{
       		thread.exit();
       		thread.setThreadLoop(false);
			// Blocks the caller until run returns, after the current pass sees loopFlg false.
			thread.join();
    	} catch (InterruptedException e) {
    		e.printStackTrace();
    	}	
	}
	
	public void trueKeyDispatchingTimedOut()
	{
		thread.trueKeyDispatchingTimedOut();
	}
	
	public void falseKeyDispatchingTimedOut()
	{
		thread.falseKeyDispatchingTimedOut();
	}
	
}
