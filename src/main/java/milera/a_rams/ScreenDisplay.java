/*
 * Shows live camera images from a networked recorder in a four-view grid or a single enlarged
 * view, and sends CGI requests over HTTP to switch channels, steer pan/tilt/zoom/focus and store
 * or recall presets. onCreate starts a MainThreadManager with two Handlers: `handler` receives
 * decoded bitmaps and lays out the views, and `handler_error` ends the activity on a numbered
 * error. Touch listeners change the shared fields `mode`, `touch`, `forCheck_channel`,
 * `virtualScreenIndex` and the Activate_* flags. They then send a CGI request, and the next frame
 * message applies the new layout. Every request URL is built from IP_Addres, Port and the CID and
 * current channel that mtm reports, so mtm must exist before any listener fires.
 */
package milera.a_rams;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;

public class ScreenDisplay extends Activity {


	/*constant*/
	final static String TAG = "### display";

	/**
	 * Screen density constants in dpi: 160 is the baseline, 120 low and 240 high.
	 */
	final static int DEFAULT_DENSITY=160;
	final static int LOW_DENSITY=120;
	final static int HIGH_DENSITY=240;

	/**
	 * Request codes for zoom and focus, sent as the REQ value by MakePtzCgi when the arrows are in
	 * zoom/focus mode.
	 */
	final static int ZOOMIN = 0;
	final static int ZOOMOUT = 1;
	final static int FOCUS_FAR = 2;
	final static int FOCUS_NEAR = 3;

	// PTZ CGI Protocol request define
	final static int LEFT_REQ = 5;  /* Pan/Tilt */
	/**
	 * The pan/tilt codes and the stop code share the REQ parameter with the zoom/focus codes, so
	 * each value must stay distinct from 0 to 3.
	 */
	final static int RIGHT_REQ = 4;
	final static int UP_REQ = 6;
	final static int DOWN_REQ = 7;
	final static int STOP_REQ = 8;

	// ImageView Visibility
	final static int VISIBLE = 0;
	/**
	 * These match Android's View.VISIBLE (0), View.INVISIBLE (4) and View.GONE (8), so they can be
	 * passed straight to setVisibility.
	 */
	final static int INVISIBLE = 4;
	final static int GONE = 8; /* not visible and occupy no space */

	// From below, all final int are event value of each widget
	// If add widget assign new value.
	// Do not assign value below 10 to any widget event value.
	final static int quit_event = 10;

	/**
	 * Values 1 to 4 are taken by the four channel-group buttons in setButtonEvent's switch, which
	 * is why widget events start at 10.
	 */
	final static int ptzOn_event = 12;

	final static int left_event = 20;
	final static int right_event = 21;
	final static int up_event = 22;
	final static int down_event = 23;

	final static int zoomfocus_event = 30;
	final static int pantilt_event = 31;

	final static int presetset_event = 40;
	final static int presetgo_event = 41;

	final static int screenshot_event = 42;

	/*screen id*/
	static View mainScreenLayout;
	/**
	 * Static references to the two pages are assigned in setPresetEvent, and mClickListener uses
	 * them to switch back after a preset request.
	 */
	static View PresetPage;
	static View screenPage;
	static View ptzLayout;
	static View channelLayout;

	/*widget*/
	TextView screenTitle;
	ImageView imgBt1, imgBt2, imgBt3,imgBt4, screenshotBt, ptzOn,zoomfocus,pantilt,presetset ,quit ,down,up,left,right;
	/*@blog
	 * 각각의 이미지가 보여지게 되는 View 구성.
	 */
	ImageView img0=null,img1=null,img2=null,img3=null;

	/**
	 * 4 means the four-view grid and 1 means a single enlarged view; the handler and
	 * onConfigurationChanged branch on this value.
	 */
	int mode=4;
	Bitmap bitmap, mImgResize;
	/**
	 * Value for the window progress bar; the handler adds 500 per frame and a touch on a view
	 * resets it to 0.
	 */
	int progress=0;
	/**
	 * Display size is read once in onCreate and reused for every later layout, including after
	 * rotation.
	 */
	int width, height, half_width, half_height;
	/*컨트롤러*/
	MainThreadManager mtm;



	ArrayList<String> preset_list;
	ArrayAdapter<String> Adapter;
	Channel Cchannel;
	/**
	 * 0 while in portrait and 1 in landscape; view taps only toggle single/four-view while this is
	 * 0.
	 */
	int ORIENTATION_PORTRAIT=0;
	/**
	 * True while a single enlarged view is shown; each tap on an image flips it.
	 */
	boolean touch=false;
	String URL_without_channel;

	/**
	 * Set after an error has been shown so later error messages are ignored; each image message
	 * clears it.
	 */
	boolean toast=false;
	boolean check_sdcard=false;
	/**
	 * Exactly one of these is set by the PTZ toggles, and it chooses whether the arrow keys
	 * pan/tilt or zoom/focus.
	 */
	boolean pantilt_clicked=false,zoomfocus_clicked=false;
	String sdCardPath=null;
	String ess =Environment.getExternalStorageState();
	LayoutParams layoutParams0,layoutParams1,layoutParams2,layoutParams3;
	Button set,go;
	/*
	 * URl_with_channel의 경로의 정보중에 필요한 기본정보들을 저장해둔다.
	 */
	String  IP_Addres, Port ,URl_with_channel;  /*only in ScreenDisplay after get url information*/

	/*error message 체크
	 * @blog : 여기서 쪽집게 처럼 에러 메시지를 잘 집어내도록 한다.
	 * */
	Handler handler_error = new Handler() {
		// The error code arrives in msg.arg1 and indexes the ten messages. A code of 10 or more is
		// ignored.
		public void handleMessage(android.os.Message msg) {
			final int ERROR_COUNT=10;

			if(!toast){
				if(msg.arg1< ERROR_COUNT){
					String[] errorMessage = new String[ERROR_COUNT];
					errorMessage[0] = "error";
					errorMessage[1] = "unknown user";
					errorMessage[2] = "password mismatched";
					errorMessage[3] = "protocal version mismatched";
					errorMessage[4] = "no more connection allowed";
					errorMessage[5] = "super user already connected";
					errorMessage[6] = "no video data";
					errorMessage[7] = "no video channel";
					errorMessage[8] = "unknown error";
					errorMessage[9] = "error";

					showMsg(errorMessage[msg.arg1]);
					// Stops the manager's work before finishing, so no further frames are posted
					// to this activity.
					mtm.setQuit();
					finish();
					toast=true;
				}
			}

		}
	};

	/**
	 * One-shot flags. Activate_getChannel_once sets up the group buttons on the first frame.
	 * Activate_Gone_Once reapplies the layout on the next frame after it is reset to 0.
	 * Activate_Screen_once hides the other three views in single mode.
	 */
	int Activate_Screen_once=0,Activate_getChannel_once=0,Activate_Gone_Once=0;
	/*이미지 수신 및 UI 구성 담당
	 * 수신된 채널의 이미지만 해당 이미지뷰에 그리고, 다른 이미지뷰는 그대로 둔다.
	 */
	Handler handler =new Handler( ){
		// Runs for each frame message: msg.obj carries the Bitmap and msg.arg1 identifies the
		// channel it belongs to.
		public void handleMessage(android.os.Message msg){
			if(Activate_getChannel_once==0){
				// Done on the first frame, presumably once the manager has filled
				// Cchannel.total_channel.
				visible_button();
				Activate_getChannel_once=1;
			}
			if(Activate_Gone_Once==0){
				if(mode==4){
					// Grid layout gives each view half the width and a third of the height; for
					// example, 480x800 gives 240x266.
					layoutParams0 = new LayoutParams(half_width, height / 3);
					img0.setLayoutParams(layoutParams0);
					layoutParams1 = new LayoutParams(half_width, height / 3);
					img1.setLayoutParams(layoutParams1);
					layoutParams2 = new LayoutParams(half_width, height / 3);
					img2.setLayoutParams(layoutParams2);
					layoutParams3 = new LayoutParams(half_width, height / 3);
					img3.setLayoutParams(layoutParams3);
					// The grid hides the screenshot button and every PTZ control; mode 1 below
					// shows only ptzOn and the screenshot button.
					screenshotBt.setVisibility(GONE);

					img0.setVisibility(ImageView.VISIBLE);
					img1.setVisibility(ImageView.VISIBLE);
					img2.setVisibility(ImageView.VISIBLE);
					img3.setVisibility(ImageView.VISIBLE);
					ptzOn.setVisibility(GONE);
					zoomfocus.setVisibility(GONE);
					pantilt.setVisibility(GONE);
					presetset.setVisibility(GONE);
					left.setVisibility(GONE);
					right.setVisibility(GONE);
					up.setVisibility(GONE);
					down.setVisibility(GONE);
				}else if(mode==1){

					// Single-view layout gives each view the full width and half the height; for
					// example, 480x800 gives 480x400.
					layoutParams0 = new LayoutParams(width, half_height);
					img0.setLayoutParams(layoutParams0);
					layoutParams1 = new LayoutParams(width, half_height);
					img1.setLayoutParams(layoutParams1);
					layoutParams2 = new LayoutParams(width, half_height);
					img2.setLayoutParams(layoutParams2);
					layoutParams3 = new LayoutParams(width, half_height);
					img3.setLayoutParams(layoutParams3);
					ptzOn.setVisibility(VISIBLE);
					screenshotBt.setVisibility(VISIBLE);

				}

				Activate_Gone_Once=1;
			}
			toast=false;
			progress+=500;
			// Window progress runs from 0 to 10000, so the bar fills after 20 frames of 500 each.
			ScreenDisplay.this.setProgress(progress);
			// Folds the channel number onto one of the four views; for example, arg1 5 or 9 both
			// land on img1.
			int current_channel=msg.arg1%4;


			if(mode==4){

				if(msg.obj!=null){
					bitmap=(Bitmap)msg.obj;

					switch(current_channel){
					case 0 :
						img0.setImageBitmap(bitmap);
						img0.setScaleType(ScaleType.FIT_XY);
						break;
					case 1 :
						img1.setImageBitmap(bitmap);
						img1.setScaleType(ScaleType.FIT_XY);
						break;
					case 2 :
						img2.setImageBitmap(bitmap);
						img2.setScaleType(ScaleType.FIT_XY);
						break;
					case 3 :
						img3.setImageBitmap(bitmap);
						img3.setScaleType(ScaleType.FIT_XY);
						break;
					}
				}
			}else if(mode==1){

				if(msg.obj!=null){
					bitmap=(Bitmap)msg.obj;
					switch(current_channel){
					case 0 :
						// In single mode only frames for the chosen view slot are drawn. Frames
						// for other slots are dropped without touching their views.
						if(forCheck_channel==current_channel){
							// The first matching frame after entering single mode hides the other
							// three views. Later frames only update the image.
							if(Activate_Screen_once==0){
								img0.setVisibility(ImageView.VISIBLE);
								img1.setVisibility(ImageView.GONE);
								img2.setVisibility(ImageView.GONE);
								img3.setVisibility(ImageView.GONE);
								Activate_Screen_once=1;
							}

							img0.setImageBitmap(bitmap);
							img0.setScaleType(ScaleType.FIT_XY);
						}
						break;
					case 1 :
						if(forCheck_channel==current_channel){
							if(Activate_Screen_once==0){

								img0.setVisibility(ImageView.GONE);
								img1.setVisibility(ImageView.VISIBLE);
								img2.setVisibility(ImageView.GONE);
								img3.setVisibility(ImageView.GONE);
								Activate_Screen_once=1;
							}

							img1.setImageBitmap(bitmap);
							img1.setScaleType(ScaleType.FIT_XY);
						}
						break;
					case 2 :
						if(forCheck_channel==current_channel){
							if(Activate_Screen_once==0){
								img0.setVisibility(ImageView.GONE);
								img1.setVisibility(ImageView.GONE);
								img2.setVisibility(ImageView.VISIBLE);
								img3.setVisibility(ImageView.GONE);
								Activate_Screen_once=1;
							}
							img2.setImageBitmap(bitmap);
							img2.setScaleType(ScaleType.FIT_XY);
						}
						break;
					case 3 :
						if(forCheck_channel==current_channel){
							if(Activate_Screen_once==0){
								img0.setVisibility(ImageView.GONE);
								img1.setVisibility(ImageView.GONE);
								img2.setVisibility(ImageView.GONE);
								img3.setVisibility(ImageView.VISIBLE);
								Activate_Screen_once=1;
							}
							img3.setImageBitmap(bitmap);
							img3.setScaleType(ScaleType.FIT_XY);
						}
						break;
					}
				}
			}

		}
	};
	/*@blog
	 * 변경된 이벤트를 위한 full screen mode를 위한 채널정보 변환.
	 */
	int forCheck_channel=0;


	View.OnClickListener mClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			String cgiUrl;
			// CID and current channel come from mtm at click time, so they follow the channel the
			// manager currently reports.
			byte cid = mtm.getCID();
			byte currentCh = mtm.getCurrentCh();
			if(selected_PresetNum!=null){
				switch (v.getId()) {
				case R.id.setButton:
					// Preset requests use OP=7 with REQ "9s" (set) or "9g" (go) followed by the
					// chosen preset number; for example, choosing "12" for go sends REQ=9g12.
					cgiUrl="http://" + IP_Addres + ":"+ Port +"/cgi-bin/webapp.cgi?" +"MODE=5"+ "&CID="+cid+"&OP=7"+ "&CH="+currentCh+ "&LEN=1" +"&REQ=9s" + selected_PresetNum  ;
					SendCGI cgi2 = new SendCGI(cgiUrl);
					cgi2.start();
					break;
				case R.id.goButton:
					cgiUrl="http://" + IP_Addres + ":"+ Port +"/cgi-bin/webapp.cgi?" +"MODE=5"+ "&CID="+cid+"&OP=7"+ "&CH="+currentCh+ "&LEN=1" +"&REQ=9g" + selected_PresetNum  ;
					SendCGI cgi1 = new SendCGI(cgiUrl);
					cgi1.start();
					break;
				}
				// After either request the image page is shown again in place of the preset list.
				screenPage.setVisibility(View.VISIBLE);
				PresetPage.setVisibility(View.INVISIBLE);
			}
		}
	};
	/**
	 * Holds the text of the last list item tapped, one of "1" to "99" from MakePresetScreen.
	 */
	String selected_PresetNum="";
	AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			selected_PresetNum=preset_list.get(position);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Created before MainThreadManager so the same Channel object can be handed to it and
		// later read by visible_button.
		Cchannel=new Channel();
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_PROGRESS); /* feature must be set before setContentView() */
		requestWindowFeature(Window.FEATURE_NO_TITLE);/* display screen full screen */
		setContentView(R.layout.screen_display);
		this.setProgress(progress);
		this.setProgressBarVisibility(true); /* set progressbar visible */
		virtualScreenIndex=0;

		Intent intent = getIntent();
		// The caller passes the base URL, host and port as Intent extras; the channel mask is
		// appended to the URL below.
		URL_without_channel=intent.getStringExtra("URL"); /* get URL information */
		IP_Addres=intent.getStringExtra("IP_Addres");
		Port =intent.getStringExtra("Port");

		//////////////////////////////////////////////////////////////////////////////////////////
		// ## default : 4 channel
		mode =4;
		/*@blog
		 * 처음에는 여기서 처럼 그냥 모두 활성화시킨 후 보여질 수 있도록 한다.
		 */
		String channel="000F"; // 4 channel begin.
		URl_with_channel= URL_without_channel+channel;

		/* get physical size of screen */
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		width = display.getWidth();
		height = display.getHeight();
		half_width=width/2;
		half_height=height/2;

		/*@blog
		 * 이부분이 통신을 시작하게 되는 부분
		 */
		try {
			// The manager gets both handlers and the screen size, then runs on its own thread
			// after start().
			mtm= new MainThreadManager(handler, handler_error, URl_with_channel, Cchannel,width,height);
			mtm.start();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			// A failed start shows a hint and finishes the activity.
			showMsg("check dvr-login information or internet");
			finish();
		} catch (IOException e) {
			showMsg("check dvr-login information or internet");
			finish();
		}


		/* findViewById는 초기조사동안 한번만 데이터를 긁어낸다. */
		screenTitle=(TextView)findViewById(R.id.screenTitle);
		screenTitle.setText("a-RAMS ver-0.1.13");
		img0=(ImageView)findViewById(R.id.imageview_zero);
		img1=(ImageView)findViewById(R.id.imageview_one);
		img2=(ImageView)findViewById(R.id.imageview_two);
		img3=(ImageView)findViewById(R.id.imageview_three);

		ptzLayout=findViewById(R.id.ptzLayout);
		channelLayout=findViewById(R.id.channelLayout);

		imgBt1=(ImageView)findViewById(R.id.ImageButton01);
		imgBt2=(ImageView)findViewById(R.id.ImageButton02);
		imgBt3=(ImageView)findViewById(R.id.ImageButton03);
		imgBt4=(ImageView)findViewById(R.id.ImageButton04);

		screenshotBt=(ImageView)findViewById(R.id.screenshotBtn);
		left=(ImageView)findViewById(R.id.LeftImageView);
		right=(ImageView)findViewById(R.id.RightImageView);
		up=(ImageView)findViewById(R.id.UpImageView);
		down=(ImageView)findViewById(R.id.DownImageView);
		ptzOn=(ImageView)findViewById(R.id.ptzBton);
		ptzOn.setBackgroundResource(R.drawable.ptz);
		zoomfocus=(ImageView)findViewById(R.id.zoomfocus);
		pantilt=(ImageView)findViewById(R.id.pantilt);

		presetset=(ImageView)findViewById(R.id.presetLayoutButton);
		quit=(ImageView)findViewById(R.id.quit);

		set=(Button)findViewById(R.id.setButton);
		go=(Button)findViewById(R.id.goButton);

		/* set function when pushing button (imgBts 1..4) */
		setButtonEvent(imgBt1,1);
		setButtonEvent(imgBt2,2);
		setButtonEvent(imgBt3,3);
		setButtonEvent(imgBt4,4);

		setButtonEvent(screenshotBt, screenshot_event);
		setButtonEvent(quit, quit_event);

		setButtonEvent(ptzOn, ptzOn_event);
		setButtonEvent(zoomfocus, zoomfocus_event);
		setButtonEvent(pantilt, pantilt_event);

		setPtzEvent(left,left_event);
		setPtzEvent(right,right_event);
		setPtzEvent(up,up_event);
		setPtzEvent(down,down_event);

		setPresetEvent(presetset,presetset_event);
		// Keeps the screen on while images are streaming.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setTouchEvent(img0,0);
		setTouchEvent(img1,1);
		setTouchEvent(img2,2);
		setTouchEvent(img3,3);

		// External storage is checked once here; screenshots are refused later if it was not
		// mounted at this moment.
		if(ess.equals(Environment.MEDIA_MOUNTED)){
			check_sdcard=true;
			sdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		}else{
			check_sdcard=false;
		}

	} /* end of onCreate */



	private void showMsg(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Shows one group button per block of four channels. Four or fewer shows one button, 5–8 two,
	 * 9–12 three and 13–16 four; 17 or more leaves all four hidden.
	 */
	void visible_button(){
		imgBt1.setVisibility(ImageView.GONE);
		imgBt2.setVisibility(ImageView.GONE);
		imgBt3.setVisibility(ImageView.GONE);
		imgBt4.setVisibility(ImageView.GONE);
		if(Cchannel.total_channel<5){
			imgBt1.setVisibility(ImageView.VISIBLE);

		}else if(Cchannel.total_channel>=5&&Cchannel.total_channel<9){

			imgBt1.setVisibility(ImageView.VISIBLE);
			imgBt2.setVisibility(ImageView.VISIBLE);

		}else if(Cchannel.total_channel>=9&&Cchannel.total_channel<13){
			imgBt1.setVisibility(ImageView.VISIBLE);
			imgBt2.setVisibility(ImageView.VISIBLE);
			imgBt3.setVisibility(ImageView.VISIBLE);

		}else if(Cchannel.total_channel>=13&&Cchannel.total_channel<17){
			imgBt1.setVisibility(ImageView.VISIBLE);
			imgBt2.setVisibility(ImageView.VISIBLE);
			imgBt3.setVisibility(ImageView.VISIBLE);
			imgBt4.setVisibility(ImageView.VISIBLE);

		}
	}
	/*
	 * 이미지 터치 시 단일 화면과 4분할 화면을 전환한다.
	 */
	void setTouchEvent(ImageView iv,final int viewPosition) {
		iv.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN&&ORIENTATION_PORTRAIT==0) {
					String ch;
					byte cid = mtm.getCID();
					byte currentCh = mtm.getCurrentCh();

					progress=0;
					// Clearing this makes the next frame message reapply the layout for the new
					// mode.
					Activate_Gone_Once=0;

					if(!touch){
						mode=1;
						Activate_Screen_once=0;
						forCheck_channel=viewPosition;
						// Channel numbers are 1-based. For example, tapping slot 2 while the 5–8
						// group is shown gives 2+4+1 = 7, which channelToHexMask turns into
						// "0040".
						int sum_position=(viewPosition+virtualScreenIndex)+1;
						ch=channelToHexMask(sum_position);
						// OP=3 with a CH mask asks the recorder to stream the given channels.
						String change_ch = "http://" + IP_Addres + ":"+ Port +"/cgi-bin/webapp.cgi?" +"MODE=5"+ "&CID="+cid+"&OP=3"+ "&CH="+ch + "&LEN=1" +"&REQ=" ;
						SendCGI cgi = new SendCGI(change_ch);
						cgi.start();
						touch=true;
					}else{

						mode=4;
						Activate_Screen_once=1;
						touch=false;
						// Returning to the grid requests the whole current group again.
						ChangeScreenUrl(virtualScreenIndex);
					}

					Vibrator vibe = (Vibrator)getSystemService(VIBRATOR_SERVICE) ;
					vibe.vibrate(100);

					// Consuming ACTION_DOWN stops the same touch from being handled again by the
					// view.
					return true;
				}else{
					return false;
				}

			}
		});
	}

	/**
	 * Builds a four-digit hex mask with only the bit for a 1-based channel set. Channel 3 gives
	 * 1<<2 = 4 and digits "4","0","0","0", which are written in reverse as "0004". Channel 16
	 * gives "8000". Channel 17 or more shifts the bit past the four digits and yields "0000".
	 */
	static String channelToHexMask(int channel) {
		int i;
		int test_val=(1<<(channel-1));   /* 채널 비트마스크 */
		StringBuffer sb = new StringBuffer();
		String[] hex_ch = new String[4];
		for(i=0; i<hex_ch.length; i++) {
			// Takes the lowest hex digit on each pass, so hex_ch[0] is the least significant
			// digit.
			hex_ch[i] = Integer.toHexString(test_val%16);
			test_val=test_val/16;
		}
		for(i=hex_ch.length-1; i>-1; i--)
			sb.append(hex_ch[i]);
		return sb.toString();

	}

	/**
	 * One listener serves the group buttons (1–4) and the named widget events; every press resets
	 * the layout flag and vibrates.
	 */
	void setButtonEvent(ImageView iv,final int imgBt_index) {
		iv.setOnTouchListener(new OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {

					switch (imgBt_index) {
					case 1: /* touch imgBt1 (channel 1~4) */
						mode=4;
						// virtualScreenIndex is the channel offset of the group, and
						// ChangeScreenUrl maps exactly these four values to masks.
						virtualScreenIndex=0;
						touch=false;
						ChangeScreenUrl(virtualScreenIndex);
						showMsg("1 screen");
						break;
					case 2: /* touch imgBt2 (channel 5~8) */
						mode=4;
						virtualScreenIndex=4;
						touch=false;
						ChangeScreenUrl(virtualScreenIndex);
						showMsg("2 screen");
						break;
					case 3: /* touch imgBt3 (channel 9~12) */
						mode=4;
						virtualScreenIndex=8;
						touch=false;
						ChangeScreenUrl(virtualScreenIndex);
						showMsg("3 screen");
						break;

					case 4: /* touch imgBt4 (channel 13~16) */
						mode=4;
						virtualScreenIndex=12;
						touch=false;
						ChangeScreenUrl(virtualScreenIndex);

						showMsg("4 screen");
						break;
					case ptzOn_event:
						// Turning PTZ on starts in pan/tilt mode with the arrows shown at alpha 50
						// of 255.
						pantilt.setVisibility(VISIBLE);
						pantilt_clicked=true;
						zoomfocus_clicked=false;
						left.setVisibility(VISIBLE);
						left.setAlpha(50);
						right.setVisibility(VISIBLE);
						right.setAlpha(50);
						up.setVisibility(VISIBLE);
						up.setAlpha(50);
						down.setVisibility(VISIBLE);
						down.setAlpha(50);
						presetset.setVisibility(VISIBLE);
						break;
					case quit_event:
						showMsg("quit");
						mtm.setQuit();
						finish();

						break;
					case zoomfocus_event:
						// Tapping the zoom/focus icon switches the arrows to pan/tilt and shows
						// the pan/tilt icon instead.
						zoomfocus_clicked=false;
						pantilt_clicked=true;
						zoomfocus.setVisibility(GONE);
						pantilt.setVisibility(VISIBLE);
						showMsg("zoom focus");

						break;
					case pantilt_event:
						// Tapping the pan/tilt icon switches the arrows to zoom/focus and shows
						// the zoom/focus icon instead.
						zoomfocus_clicked=true;
						pantilt_clicked=false;
						zoomfocus.setVisibility(VISIBLE);
						pantilt.setVisibility(GONE);
						showMsg("pan tilt");
						break;
					case screenshot_event:
						if(check_sdcard){
							// mtm.save reports success as a boolean and gets the storage root
							// found in onCreate.
							if(mtm.save(sdCardPath))
								showMsg("Taken Picture");
							else
								showMsg("can't save picture");
						}else{
							showMsg("to capture screen, you have to insert sdcard");
						}

						break;

					}
					// Forces the next frame to rebuild the layout, which also hides or shows the
					// PTZ controls according to mode.
					Activate_Gone_Once=0;
					Vibrator vibe = (Vibrator)getSystemService(VIBRATOR_SERVICE) ;
					vibe.vibrate(100);

					return true;
				} else {
					return false;
				}

			}
		});
	}

	/**
	 * Pressing an arrow starts a movement and releasing it sends STOP_REQ, so the camera moves
	 * only while held.
	 */
	void setPtzEvent(ImageView iv,final int ptzEvent) {
		iv.setOnTouchListener(new OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					switch (ptzEvent) {
					case left_event:
						if(zoomfocus_clicked){
							// In zoom/focus mode left zooms in, right zooms out, up focuses near
							// and down focuses far.
							MakePtzCgi(ZOOMIN);
						}else if(pantilt_clicked){
							MakePtzCgi(LEFT_REQ);
						}
						break;
					case right_event:
						if(zoomfocus_clicked){
							MakePtzCgi(ZOOMOUT);
						}else if(pantilt_clicked){
							MakePtzCgi(RIGHT_REQ);
						}
						break;
					case up_event:
						if(zoomfocus_clicked){
							MakePtzCgi(FOCUS_NEAR);
						}else if(pantilt_clicked){
							MakePtzCgi(UP_REQ);
						}
						break;
					case down_event:
						if(zoomfocus_clicked){
							MakePtzCgi(FOCUS_FAR);
						}else if(pantilt_clicked){
							MakePtzCgi(DOWN_REQ);
						}
						break;

					} /* end of inn switch */
					////////////////////////////////////////////////////////////////////
					/////////////////////////////////////vibration//////////////////////
					////////////////////////////////////////////////////////////////////
					Vibrator vibe = (Vibrator)getSystemService(VIBRATOR_SERVICE);
					vibe.vibrate(100);

				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					// Stop is sent on release even if neither mode flag is set.
					MakePtzCgi(STOP_REQ);//STOP
				}
				// Returning true for every event keeps this view receiving the touch, so the
				// ACTION_UP that sends stop arrives.
				return true;
			}
		});
	}

	private void setPresetEvent(ImageView iv,final int presetEvent) {
		iv.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// The pages are looked up on each press and stored in static fields that
					// mClickListener depends on.
					screenPage = findViewById(R.id.screenLayout);
					PresetPage =findViewById(R.id.PresetLayout);

					switch (presetEvent) {
					case presetset_event:
						MakePresetScreen();
						showMsg("preset");

						screenPage.setVisibility(View.INVISIBLE);
						PresetPage.setVisibility(View.VISIBLE);
						set.setVisibility(VISIBLE);
						go.setVisibility(VISIBLE);
						PresetPage.bringToFront();
						break;

					} /* end of inn switch */
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * Rebuilds the list of preset numbers 1 to 99 on each opening and rebinds the list and both
	 * buttons to the shared listeners.
	 */
	void MakePresetScreen(){
		preset_list = new ArrayList<String>();

		for (int i = 0; i < 99; i++) {
			preset_list.add(Integer.toString(i+1));

		}

		Adapter = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_single_choice,preset_list);
		listview = (ListView)findViewById(R.id.presetListView);

		listview.setAdapter(Adapter);
		listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listview.setOnItemClickListener(mItemClickListener);
		findViewById(R.id.goButton).setOnClickListener(mClickListener);
		findViewById(R.id.setButton).setOnClickListener(mClickListener);
	}
	ListView listview;
	void MakePtzCgi(int REQ){
		byte cid = mtm.getCID();
		byte currentCh = mtm.getCurrentCh();
		// All PTZ commands use OP=7 on the current channel, with the request code as REQ.
		String ptzxUrl = "http://" + IP_Addres + ":"+ Port +"/cgi-bin/webapp.cgi?" +"MODE=5"+ "&CID="+cid+"&OP=7"+ "&CH="+currentCh+ "&LEN=1" +"&REQ="+ REQ;
		SendCGI cgi = new SendCGI(ptzxUrl);
		cgi.start();
	}

	/**
	 * Maps a group offset to its four-channel mask; for example, 4 gives "00f0", which covers
	 * channels 5 to 8.
	 */
	public void ChangeScreenUrl(int screen){

		String ch=null;
		byte cid = mtm.getCID();

		switch(screen){
		case 0 :
			ch = "000f";
			break;
		case 4 :
			ch="00f0";
			break;
		case 8:
			ch="0f00";
			break;
		case 12:
			ch= "f000";
			break;
		}
		String change_ch = "http://" + IP_Addres + ":"+ Port +"/cgi-bin/webapp.cgi?" +"MODE=5"+ "&CID="+cid+"&OP=3"+ "&CH="+ch + "&LEN=1" +"&REQ=" ;
		SendCGI cgi = new SendCGI(change_ch);
		cgi.start();
	}



	/**
	 * First-channel offset of the displayed group: 0, 4, 8 or 12.
	 */
	int virtualScreenIndex;

	@Override public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		switch (newConfig.orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			showMsg("PORTRAIT");
			ptzLayout.setVisibility(VISIBLE);
			channelLayout.setVisibility(VISIBLE);
			screenTitle.setVisibility(VISIBLE);
			ORIENTATION_PORTRAIT=0;

			// Back in portrait the sizes from the grid and single layouts in the handler are
			// applied again for the current mode.
			if(mode==1){

				layoutParams0 = new LayoutParams(width,  half_height);
				img0.setLayoutParams(layoutParams0);
				layoutParams1 = new LayoutParams(width,  half_height);
				img1.setLayoutParams(layoutParams1);
				layoutParams2 = new LayoutParams(width,  half_height);
				img2.setLayoutParams(layoutParams2);
				layoutParams3 = new LayoutParams(width,  half_height);
				img3.setLayoutParams(layoutParams3);

			}else if(mode==4){
				layoutParams0 = new LayoutParams(half_width, height / 3);
				img0.setLayoutParams(layoutParams0);
				layoutParams1 = new LayoutParams(half_width, height / 3);
				img1.setLayoutParams(layoutParams1);
				layoutParams2 = new LayoutParams(half_width, height / 3);
				img2.setLayoutParams(layoutParams2);
				layoutParams3 = new LayoutParams(half_width, height / 3);
				img3.setLayoutParams(layoutParams3);

			}

			break;

		case Configuration.ORIENTATION_LANDSCAPE:
			showMsg("LANDSCAPE");
			ptzLayout.setVisibility(GONE);
			channelLayout.setVisibility(GONE);
			screenTitle.setVisibility(GONE);
			// The title, PTZ and channel bars are hidden and the window goes full screen while in
			// landscape.
			ORIENTATION_PORTRAIT=1; /* fullscreen */
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN , WindowManager.LayoutParams.FLAG_FULLSCREEN);

			// Width and height were read once in onCreate and are swapped here. For example,
			// 480x800 gives a single view of 800x480, and half sizes give 400x240 for each grid
			// view.
			layoutParams0 = new LayoutParams(height, width);
			if(mode==1){
				// Only the enlarged view is resized; the other three stay hidden from single mode.
				switch(forCheck_channel){
				case 0 :
					img0.setLayoutParams(layoutParams0);
					img0.setScaleType(ScaleType.FIT_XY);
					break;
				case 1 :
					img1.setLayoutParams(layoutParams0);
					img1.setScaleType(ScaleType.FIT_XY);
					break;
				case 2 :
					img2.setLayoutParams(layoutParams0);
					img2.setScaleType(ScaleType.FIT_XY);
					break;
				case 3:
					img3.setLayoutParams(layoutParams0);
					img3.setScaleType(ScaleType.FIT_XY);
					break;
				}
			}else if(mode==4){
				layoutParams0 = new LayoutParams(half_height, half_width);
				img0.setLayoutParams(layoutParams0);
				img0.setScaleType(ScaleType.FIT_XY);
				layoutParams1 = new LayoutParams(half_height, half_width);
				img1.setLayoutParams(layoutParams1);
				img1.setScaleType(ScaleType.FIT_XY);
				layoutParams2 = new LayoutParams(half_height, half_width);
				img2.setLayoutParams(layoutParams2);
				img2.setScaleType(ScaleType.FIT_XY);
				layoutParams3 = new LayoutParams(half_height, half_width);
				img3.setLayoutParams(layoutParams3);
				img3.setScaleType(ScaleType.FIT_XY);
			}


			break;
		}

	}
	/**
	 * Left empty so the back key does nothing; the quit button is the way out, and it also stops
	 * the manager.
	 */
	@Override
	public void onBackPressed() {

	}


}
