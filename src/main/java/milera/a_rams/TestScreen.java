/*
 * An Activity whose view, while being built, records the current network state as a text label and
 * downloads two images over HTTP, decoding each into a bitmap. onCreate also opens a connection to
 * a stream URL and keeps it in a field so onDestroy can disconnect it. onDraw paints the label,
 * then each bitmap or a fallback text at fixed positions.
 */
package milera.A_Rams;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class TestScreen extends Activity {

	static final String TAG = "### TestScreen";

	TestView testview;

	int dataLength;
    BufferedInputStream bis;
    HttpURLConnection connection;
    URL demo3_url;
	URL google;
	String demo2_JPEG , demo3_STREAM, googleUrl;
	URL demo2_url;
	byte [] bytes;
	int MustHaveSize = 10000;

	String connet , data, download;

	Bitmap demo_JPEG;
	Bitmap google_LOGO;

	boolean end = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		demo2_JPEG = "http://demo.dvr.example:8000/cgi-bin/webapp.cgi?MODE=11&ID=USER_ID&PW=PASSWORD&VER=3000&CH=2.jpg";
		demo3_STREAM = "http://demo.dvr.example:8000/cgi-bin/webapp.cgi?MODE=8&ID=USER_ID&PW=PASSWORD&VER=3000&CH=3";
		googleUrl = "http://www.google.co.kr/intl/en_com/images/srpr/logo1w.png";

		// The TestView constructor does the network check and both downloads synchronously, so its
		// fields are filled before setContentView attaches it.
		testview = new TestView(this);
		setContentView(testview);

		try {
			demo3_url = new URL(demo3_STREAM);

			connection = (HttpURLConnection) demo3_url.openConnection();
			bis = new BufferedInputStream(connection.getInputStream());


		} catch (MalformedURLException e) {
			// Failures are only logged; connection stays null if opening failed, or is set if only
			// getInputStream threw.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The null check covers a malformed URL or a failed openConnection, where connection was
		// never assigned.
		if (connection != null)
			connection.disconnect();
	}


	class TestView extends View {
		public TestView(Context context) {

			super(context);
			// Must run before onDraw, which reads connet's length.
			networkCheck(context);

            // Each download has its own try, so a failure in the first still lets the second run;
            // a failed download leaves its bitmap null.
            try {

				gettingJpegImageCheck();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				gettingGoogleImageCheck();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		public void onDraw(Canvas canvas) {

			Paint paint = new Paint();
			paint.setTextSize(20);
			paint.setColor(Color.WHITE);

			canvas.drawText(connet, 0, connet.length(), 50, 50,paint);

			// A null bitmap means the download failed or decodeStream could not decode the data,
			// and the fallback text goes at the y the image would use (100 here, 400 below).
			if (demo_JPEG==null){
				download = "can't_download ";
				canvas.drawText(download, 0, download.length(), 50, 100, paint);
			}
			else
				canvas.drawBitmap(demo_JPEG , 50 , 100, paint);

			if (google_LOGO==null){
				download = "can't_download ";
				canvas.drawText(download, 0, download.length(), 50, 400, paint);
			}
			else
				canvas.drawBitmap(google_LOGO , 50 , 400, paint);
		}




		public void networkCheck(Context context) {

			ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(CONNECTIVITY_SERVICE);
			// Mobile is checked first, so if both mobile and Wi-Fi report connected, the label is
			// "3g online"; getNetworkInfo can return null for a type the device lacks.
			if(connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected()){
				connet = "3g online";
			}else if(connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null && connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()){
				connet = "wifi online";
			}else{
				connet = "offline";
			}
		}


		public void gettingJpegImageCheck() throws IOException {
			demo2_url = new URL (demo2_JPEG);
			URLConnection conn = demo2_url.openConnection ();
			conn.connect ();
			BufferedInputStream bis = new BufferedInputStream (conn.getInputStream ());
			demo_JPEG = BitmapFactory.decodeStream (bis);
			bis.close();


		}

		/**
		 * Same steps as gettingJpegImageCheck, filling google_LOGO instead.
		 */
		public void gettingGoogleImageCheck() throws IOException {
			google = new URL (googleUrl);
			URLConnection conn = google.openConnection ();
			conn.connect ();
			BufferedInputStream bis = new BufferedInputStream (conn.getInputStream ());
			google_LOGO = BitmapFactory.decodeStream (bis);
			bis.close();

		}
	}

}
