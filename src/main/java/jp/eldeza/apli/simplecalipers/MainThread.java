/*
 * Runs the drawing loop on its own thread and holds all ruler state: the scale in pixels per unit,
 * the two red bar widths set by touch, and three saved calibrations chosen by kind. run loads the
 * current calibration from the "pocketruler" preferences, then repaints either the measuring
 * screen or the calibration screen each pass while not paused. Touch and menu calls forwarded by
 * MainView change scrn, kind, posX and the bar widths that the next frame reads. The OK button
 * turns posX into a new scale and saves it under the current kind's keys.
 */
package jp.eldeza.apli.simplecalipers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class MainThread extends Thread {
	/**
	 * Minimum milliseconds between frame starts.
	 */
	private static final long	LIMITMINSPEED = 10;
	/**
	 * Default pixels per unit, used until a calibration is saved; the default yellow line on the
	 * calibration screen sits 125 px right of the white one, matching this value.
	 */
	private static final float CENTIMETER = 125;

	private static final int SCRN_MAIN = 0;
	private static final int SCRN_SET = 1;

	private SurfaceHolder holder;

	private Activity context;

	private long	lastTime = 0;

	private int SCREEN_WIDTH = 0;
	private int SCREEN_HEIGHT = 0;
	/**
	 * Cleared by setThreadLoop(false) so run returns after the current pass.
	 */
	private volatile boolean	loopFlg = true;

	private SharedPreferences		preferences = null;
	private SharedPreferences.Editor editor = null;

	/**
	 * Chooses what mainProc draws and how onTouchEvent reads taps: SCRN_MAIN measures, SCRN_SET
	 * calibrates.
	 */
	private int scrn = SCRN_MAIN;
	/**
	 * Pixels per unit; one tick is a tenth of it.
	 */
	private float centimeter = CENTIMETER;
	private boolean blinkFlg = false;
	/**
	 * posX is the yellow line x on the calibration screen, with -1 meaning this kind was never
	 * calibrated; posBar1 is the left red bar width and posBar2 the right red bar width, in
	 * pixels.
	 */
	private float posX = -1, posBar1, posBar2;
	private int blinkCnt = 0;

	/**
	 * Starts true, so nothing is drawn until onResume calls falseKeyDispatchingTimedOut; onPause
	 * sets it back.
	 */
	private volatile boolean anrFlg = true;
	/**
	 * Calibration set 0, 1 or 2; set 0 uses unsuffixed preference keys, sets 1 and 2 append "1" or
	 * "2".
	 */
	private int kind = 0;



	/**
	 * Screen size is read once here, so all layout and hit tests use the display size at thread
	 * creation.
	 */
	public MainThread(SurfaceHolder holder, Activity context, Handler handler) {
		this.holder = holder;
		this.context = context;

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display disp = windowManager.getDefaultDisplay();
        SCREEN_WIDTH = disp.getWidth();
        SCREEN_HEIGHT = disp.getHeight();

        posBar1 = 0;
        posBar2 = 0;

        preferences = this.context.getSharedPreferences("pocketruler", Context.MODE_PRIVATE);
        editor = preferences.edit();
	}

	/**
	 * スレッドの実体
	 */
    @Override
	public void run() {
    	Canvas	canvas = null;

    	init();

		while (loopFlg) {
			//一時停止中は描画しない
			if (anrFlg)
			{
				// While paused the canvas is not locked, so the surface keeps its last frame.
				continue;
			}

			try {
				// lockCanvas returns null when no surface is available; that pass skips drawing
				// and pacing.
				if ((canvas = holder.lockCanvas()) != null) { 
					long curTime = System.currentTimeMillis();
					synchronized (holder) 
					{
						//Main処理
						mainProc(canvas);
					}
					// Keeps frame starts at least 10 ms apart: if the previous frame began 4 ms
					// earlier it sleeps 6 ms. The canvas stays locked during the sleep and is
					// posted in finally.
					long gap = curTime-lastTime;
					if (gap<LIMITMINSPEED) {
						sleep(LIMITMINSPEED-gap);
					}
					lastTime = curTime;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// 例外時に描画ロックが解除されなくなるので必ずfinallyで解除
				if (canvas != null)
					holder.unlockCanvasAndPost(canvas);
			}
		}
    }
    
	public void setThreadLoop(boolean loop) {
		synchronized (holder) {
			loopFlg = loop;
		}
	}
    
    public void init()
    {
    	// An unknown kind leaves posX and centimeter at their field defaults.
    	kind = preferences.getInt("kind", 0);
    	switch(kind)
    	{
    	case 0:
            this.posX = preferences.getFloat("posX", -1);
            this.centimeter = preferences.getFloat("centimeter", CENTIMETER);
    		break;
    	case 1:
            this.posX = preferences.getFloat("posX1", -1);
            this.centimeter = preferences.getFloat("centimeter1", CENTIMETER);
    		break;
    	case 2:
            this.posX = preferences.getFloat("posX2", -1);
            this.centimeter = preferences.getFloat("centimeter2", CENTIMETER);
    		break;
    	}
    }
    
	public boolean onTouchEvent(MotionEvent event) {

		try
		{
			// Only presses act; moves and releases are ignored.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {	//デバイスのタッチ位置を取得する。数値はピクセル。
		 		switch(scrn)
		 		{
				case SCRN_MAIN:
					// A tap on the left half sets the left bar's width to the finger x; a tap on
					// the right half sets the right bar's width from the right edge, e.g. x 900 on
					// a 1080-px screen gives posBar2 180.
					if (event.getX()<=SCREEN_WIDTH/2)
					{
						posBar1 = event.getX();
					}
					else
					{
						posBar2 = SCREEN_WIDTH - event.getX();
					}
					break;
				case SCRN_SET:
					// The hit band matches the OK box height; x ranges below are offsets from the
					// white line at SCREEN_WIDTH/2-62.5, which is 477.5 on a 1080-px screen.
					if (event.getY()>=SCREEN_HEIGHT/2-30 && event.getY()<=SCREEN_HEIGHT/2+50)
						{
						//左の矢印を押した場合
						if (event.getX()>=SCREEN_WIDTH/2-62.5f-200f && event.getX() <= SCREEN_WIDTH/2-62.5f-130f)	//左の矢印
						{
							// Seeds an uncalibrated posX at the default 125 px spacing before
							// stepping.
							if (posX == -1) posX = SCREEN_WIDTH/2+62.5f;
							// The left arrow stops one pixel right of the white line, so the saved
							// spacing is above zero and never a zero divisor.
							if (posX>SCREEN_WIDTH/2-62.5f+1)
							{
								posX = posX - 1;
							}
						}
						//右の矢印を押した場合
						else if (event.getX()>=SCREEN_WIDTH/2-62.5f-90f && event.getX() <= SCREEN_WIDTH/2-62.5f-20f)	//右の矢印
						{
							if (posX == -1) posX = SCREEN_WIDTH/2+62.5f;
							// Upper stop is 225 px past the white line, e.g. 702.5 on a 1080-px
							// screen.
							if (posX<SCREEN_WIDTH/2-62.5f+CENTIMETER+100)
							{
								posX = posX + 1;
							}
						}
						//黄色い線を移動する場合
						else if (event.getX()>=SCREEN_WIDTH/2-62.5f+1 && event.getX() <= SCREEN_WIDTH/2+CENTIMETER+99)
						{
							// A tap between the white line and the OK box moves the yellow line
							// straight to the finger.
							posX = event.getX();
						}
						//OKボタンを押した場合
						else if (event.getX()>=SCREEN_WIDTH/2+CENTIMETER+100 && event.getX() <= SCREEN_WIDTH/2+CENTIMETER+180)
						{
							scrn = SCRN_MAIN;
							if (posX == -1) posX = SCREEN_WIDTH/2+62.5f;
							// The new scale is the white-to-yellow spacing: posX 602.5 on a
							// 1080-px screen gives 602.5-477.5 = 125 pixels per unit.
							centimeter = posX-(SCREEN_WIDTH/2-62.5f);
				    		switch(kind)
				    		{
				    		case 0:
				    			editor.putFloat("posX", posX);
				    			editor.putFloat("centimeter", centimeter);
				    			break;
				    		case 1:
				    			editor.putFloat("posX1", posX);
				    			editor.putFloat("centimeter1", centimeter);
				    			break;
				    		case 2:
				    			editor.putFloat("posX2", posX);
				    			editor.putFloat("centimeter2", centimeter);
				    			break;
				    		}
			                // commit writes to storage before returning.
			                editor.commit();
						}
					}
					break;
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

 		// Always consumes the event, so later events of the same gesture keep arriving.
 		return true;
	}

	static final int setting1=1;
	static final int setting2=2;
	static final int setting3=3;
	static final int privacyPolicy=4;
	static final int homePage = 5;

	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(0, setting1,0,"目盛１の間隔設定");
		menu.add(0, setting2,0,"目盛２の間隔設定");
		menu.add(0, setting3,0,"目盛３の間隔設定");
		menu.add(0, privacyPolicy, 0, "プライバシーポリシー");
		menu.add(0, homePage, 0, "Sample Apps Home Page");
	    return true;
	}
	
	public boolean onPrepareOptionsMenu(Menu	menu)
	{
		// Keeping the menu shut during calibration means kind cannot change before OK is tapped.
		if (scrn == SCRN_SET) return false;
		return true;
	}
	public boolean onOptionsItemSelected(MenuItem item)
	{
		WebView webView = null;
	    switch (item.getItemId()) 
	    {
	        case setting1:
				// Each setting item loads that set's saved values, stores it as the current kind
				// so the next init reopens it, and enters calibration.
				posX = preferences.getFloat("posX", -1);
				centimeter = preferences.getFloat("centimeter", CENTIMETER);
				kind = 0;
				editor.putInt("kind", 0);
                editor.commit();
	        	scrn = SCRN_SET;
				return true;
	        case setting2:
				posX = preferences.getFloat("posX1", -1);
				centimeter = preferences.getFloat("centimeter1", CENTIMETER);
				kind = 1;
				editor.putInt("kind", 1);
                editor.commit();
	        	scrn = SCRN_SET;
				return true;
	        case setting3:
				posX = preferences.getFloat("posX2", -1);
				centimeter = preferences.getFloat("centimeter2", CENTIMETER);
				kind = 2;
				editor.putInt("kind", 2);
                editor.commit();
	        	scrn = SCRN_SET;
	            return true;
	        case privacyPolicy:
	    		//アプリはそのままで、ＷＥＢへ飛ばす
            	context.setContentView(R.layout.main);
    			// Found on the activity after setContentView replaced the ruler;
    			// MainActivity.onBackPressed checks this same id to go back.
    			webView = context.findViewById(R.id.webview);
    			webView.loadUrl("https://apps.example/android_appli/ex/privacy_policy.html");
            	return true;

	        case homePage:
	    		//アプリはそのままで、ＷＥＢへ飛ばす
            	context.setContentView(R.layout.main);
    			webView = context.findViewById(R.id.webview);
    			
                // ===== WebViewの設定
                WebSettings settings = webView.getSettings();
                // JavaScript is turned on only for the home page view.
                settings.setJavaScriptEnabled(true);
                webView.loadUrl("https://apps.example/home/");
            	return true;
	        default : return false;
	    }
	
	}
	
	//Main処理(Canvasに描画)
	private void mainProc(Canvas canvas) throws Exception
	{
		//画面を黒で塗りつぶす
		Paint blackPaint = new Paint();
        blackPaint.setColor(Color.BLACK);

		Paint whitePaint = new Paint();
        whitePaint.setColor(Color.WHITE);
        whitePaint.setTextSize(20);

        Paint whiteStrokePaint = new Paint();
        whiteStrokePaint.setColor(Color.WHITE);
        whiteStrokePaint.setStrokeWidth(5);
        whiteStrokePaint.setStyle(Paint.Style.STROKE);

        Paint yellowPaint = new Paint();
        yellowPaint.setColor(Color.YELLOW);
        yellowPaint.setTextSize(20);

        Paint greenPaint = new Paint();
        greenPaint.setColor(Color.GREEN);
        greenPaint.setTextSize(30);

        Paint redPaint = new Paint();
        redPaint.setColor(Color.RED);
        
        // Each frame repaints the whole surface from black, so nothing carries over between
        // frames.
        canvas.drawRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, blackPaint);
        
        String str;
        String unit = "";
 		switch(scrn)
 		{
		case SCRN_MAIN:
				// The red bars cover the excluded sides; the black gap between them is the
				// measured width.
				canvas.drawRect(0, 0, posBar1, SCREEN_HEIGHT, redPaint);
				canvas.drawRect(SCREEN_WIDTH-posBar2, 0, SCREEN_WIDTH, SCREEN_HEIGHT, redPaint);

				//テキスト表示
				switch(kind)
				{
				case 0:
					str = "【目盛１の設定】";
					break;
				case 1:
					str = "【目盛２の設定】";
					break;
				case 2:
					str = "【目盛３の設定】";
					break;
				default:
					str = null;
					break;
				}
				canvas.drawText(str, 50, 20, whitePaint);
				// posX stays -1 only until this kind is saved, so calibrated sets never show the
				// warning.
				if (blinkFlg && posX == -1)
				{
					str = "※現在の目盛間隔は暫定です。";
					canvas.drawText(str, 50, 50, yellowPaint);
					str = "  MENUボタンを押下して、正しい目盛間隔を";
					canvas.drawText(str, 50, 80, yellowPaint);
					str = "  設定してください。";
					canvas.drawText(str, 50, 110, yellowPaint);
				}
				
		    	//周期の判定
        		if (blinkCnt == 50)
        		{
            		// blinkFlg flips every 50 frames, which blinks the uncalibrated warning.
            		blinkFlg = !blinkFlg;
            		blinkCnt = 0;
        		}
        		// Counted on the measuring screen only; with frames at least 10 ms apart, a flip
        		// comes at most once per 500 ms.
        		blinkCnt++;

        		//目盛表示
				float interval =  centimeter / 10;	//1/10cm
				// Ticks are a tenth-unit apart: scale 125 gives 12.5 px, and a 1080-px screen gets
				// ticks 0 through 86.
				float tickCnt = SCREEN_WIDTH/interval;
				for (float i=0;i<=tickCnt;i+=1)
				{
					// Every tenth tick is a long yellow whole-unit mark, every fifth a medium
					// white half mark, the rest short; all end 100 px above the bottom.
					if (i%10 == 0)
					{
						canvas.drawLine(interval*i, SCREEN_HEIGHT-350, interval*i, SCREEN_HEIGHT-100, yellowPaint);					
					}
					else
					{
						if (i%5 == 0)
						{
							canvas.drawLine(interval*i, SCREEN_HEIGHT-320, interval*i, SCREEN_HEIGHT-100, whitePaint);					
						}
						else
						{
							canvas.drawLine(interval*i, SCREEN_HEIGHT-300, interval*i, SCREEN_HEIGHT-100, whitePaint);					
						}
					}
				}
				
				//黒色の幅を表示する。(ディスプレイ全体の幅－両側の赤の幅)÷ピクセル数
				float range = (SCREEN_WIDTH-(posBar1+posBar2))/centimeter;

				//単位
	    		switch(kind)
	    		{
	    		case 0:
	    			unit = " cm";
	    			break;
	    		case 1:
	    			unit = " [単位]";
	    			break;
	    		case 2:
	    			unit = " [単位]";
	    			break;
	    		}
				// range is the black gap over the scale: on a 1080-px screen with bars 100 and 230
				// and scale 125, (1080-330)/125 = 6.0 units.
				canvas.drawText("黒色部分の幅：" + range + unit, SCREEN_WIDTH/2-200, 200, greenPaint);
		
				break;
		case SCRN_SET:
			
				float yellowLineX;
				if (posX == -1)
				{
					// An uncalibrated set shows the yellow line at the default 125 px spacing, the
					// same value onTouchEvent seeds.
					yellowLineX = SCREEN_WIDTH/2+62.5f;
				}
				else
				{
					yellowLineX = posX;
				}

				//テキスト表示
				switch(kind)
				{
				case 0:
					str = "【目盛１の設定】";
					unit = "ｃｍ";
					break;
				case 1:
					str = "【目盛２の設定】";
					unit = "単位";
					break;
				case 2:
					str = "【目盛３の設定】";
					unit = "単位";
					break;
				default:
					str = null;
					break;
				}
				canvas.drawText(str, 50, 20, whitePaint);

				str = "下の２本の線の間隔が正しく１" + unit + "になるように";
				canvas.drawText(str, 50, 50, whitePaint);
				str = "定規で測りつつ三角をタッチして黄色線を移動させた上で";
				canvas.drawText(str, 50, 80, whitePaint);
				str = "OKをタッチしてください";
				canvas.drawText(str, 50, 110, whitePaint);

				//白色の線を表示
				canvas.drawLine(SCREEN_WIDTH/2-62.5f, SCREEN_HEIGHT/2-20, SCREEN_WIDTH/2-62.5f, SCREEN_HEIGHT/2+30, whitePaint);	//左端

				//黄色の線を表示
				canvas.drawLine(yellowLineX, SCREEN_HEIGHT/2-20, yellowLineX, SCREEN_HEIGHT/2+30, yellowPaint);

				//OK枠表示
				canvas.drawRect(SCREEN_WIDTH/2+CENTIMETER+100, SCREEN_HEIGHT/2-30, SCREEN_WIDTH/2+CENTIMETER+180, SCREEN_HEIGHT/2+50, whiteStrokePaint);
				// The OK box spans 225 to 305 px right of centre, the same range onTouchEvent
				// tests.
				str = "OK";
				canvas.drawText(str, SCREEN_WIDTH/2+CENTIMETER+125, SCREEN_HEIGHT/2+15, yellowPaint);

				//左の矢印
				Path leftArrow = new Path();
				// Both triangles span the x ranges onTouchEvent tests: the left one points left
				// over SCREEN_WIDTH/2-262.5 to -192.5, the right one points right over -152.5 to
				// -82.5.
				leftArrow.moveTo(SCREEN_WIDTH/2-62.5f-160-40, SCREEN_HEIGHT/2+5);
				leftArrow.lineTo(SCREEN_WIDTH/2-62.5f-90-40, SCREEN_HEIGHT/2-30);
				leftArrow.lineTo(SCREEN_WIDTH/2-62.5f-90-40, SCREEN_HEIGHT/2+40);
				canvas.drawPath(leftArrow,greenPaint);

				//右の矢印
				Path rightArrow = new Path();
				rightArrow.moveTo(SCREEN_WIDTH/2-62.5f-0-20, SCREEN_HEIGHT/2+5);
				rightArrow.lineTo(SCREEN_WIDTH/2-62.5f-70-20, SCREEN_HEIGHT/2-30);
				rightArrow.lineTo(SCREEN_WIDTH/2-62.5f-70-20, SCREEN_HEIGHT/2+40);
				canvas.drawPath(rightArrow,greenPaint);
				break;
		}
	}

	public void falseKeyDispatchingTimedOut()
	{
		anrFlg = false;
	}
	
	public void trueKeyDispatchingTimedOut()
	{
		anrFlg = true;
	}
	
	public void exit()
	{
	}
	
}
