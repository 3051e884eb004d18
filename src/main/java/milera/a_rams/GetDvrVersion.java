/*
 * Fetches a model and version reply from the DVR over HTTP on its own thread, then splits and
 * checks it. run() reads the whole response body into buffer and sets timeout when the request
 * fails. parsing_version() must be called after run() has finished; it splits buffer at the first
 * '&' into model and version. compare_version() relies on model having been set by a successful
 * parsing_version().
 */
package milera.a_rams;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class GetDvrVersion extends Thread{
	
	StringBuffer buffer;
	String temp;
	URL url;
	DVR_LOGINDATA dvr_login_data;
	String model;
	String version;
	int ret = 0;
	int AndMark = 0;
	int model_number;
	boolean timeout = false;
	char[] input = new char[30];
	byte[] bytes = new byte[30];
	final String strVersion;//URL ADDRESS
	
	GetDvrVersion(DVR_LOGINDATA login_data){
		dvr_login_data=login_data; 
		// The request URL is built once here from the login data's address and port, so later
		// changes to dvr_login_data do not change it.
		strVersion = "http://" + dvr_login_data.IP_Addres + ":" + dvr_login_data.Port + "/cgi-bin/webapp.cgi?" +
				"MODE=13";
	}

	@Override
	public void run(){
		
		HttpURLConnection huc;
		BufferedInputStream Bis;
		
		try {
			buffer = new StringBuffer();
			url = new URL(strVersion);
			huc = (HttpURLConnection) url.openConnection();
			huc.setConnectTimeout(5000); // Per-milliseconds
			
			Bis = new BufferedInputStream(huc.getInputStream());
			// Each byte is appended as one char, so the reply is treated as single-byte text;
			// read() returns -1 at end of stream.
			while((ret = Bis.read()) != -1){
				buffer.append((char)ret);
			}
			Bis.close();
			huc.disconnect();
			
		} catch (IOException e){
			System.out.println(" x1 timeout true");
			// buffer is created before the connection opens, so after a failure it is empty rather
			// than null.
			timeout = true;
		} catch (NullPointerException e){
			System.out.println(" x2 timeout true");
			timeout = true;
		}
	}
	
	boolean parsing_version(){
		System.out.println("parsing_version");
		boolean ret = false;
		
		try{
			AndMark = buffer.indexOf("&");//&의 인덱스를 찾기.
			
			if(AndMark < 0){
				System.out.println(" AndMark < 0 ");
			}
			else{
				System.out.println(" " + AndMark);
				
				model = buffer.substring(0, AndMark);
				
				System.out.println("length() " + buffer.length());
				// Example: for buffer "12&ab;" AndMark is 2, model is "12" and version is
				// substring(3, 5) = "ab", so the buffer's last character is left out.
				version = buffer.substring(AndMark+1, buffer.length()-1);
				
				System.out.println("version " + version);
				
				ret = true;
			}
			
		} catch(NullPointerException e){
			/** Timeout 중에 값을 쓰려고 할 때 됨. */
			System.out.println(" xxx null xxxx ");
		}
		return ret;
	}
	
	boolean compare_version(){
		System.out.println("compare_version");
		boolean dvrModelResult = false;
		
		// A non-numeric or null model makes parseInt throw NumberFormatException, which this
		// method does not catch.
		model_number = Integer.parseInt(model);
		System.out.println("model_number " + model_number);
		
		// Only model numbers within the inclusive range between the two constants pass, and
		// version must also be non-null.
		if(model_number >= DVR_MODEL_IN_FRAMEINFO.H264_CH4_DVR_7004 && model_number <= DVR_MODEL_IN_FRAMEINFO.H264_CH16_DVR_716){
			/*** H.264 지원 모델일 경우 ***/
			
			if(version == null){
				System.out.println("version false");
			}
			else{
				dvrModelResult = true;
			}
		}
		else{
			System.out.println("modelnumber false");
		}
		return dvrModelResult;
	}
}
