package milera.a_rams;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/*** Sends one CGI command (page, channel, PTZ, preset) to the DVR and reads its reply ***/
public class SendCGI extends Thread{

	final String strCGI;//URL ADDRESS

	SendCGI(String cgiUrl){
		strCGI = cgiUrl;
	}

	@Override
	public void run(){

		HttpURLConnection huc;
		BufferedInputStream Bis;

		try {
			huc = (HttpURLConnection) new URL(strCGI).openConnection();
			huc.setConnectTimeout(5000); // Per-milliseconds

			Bis = new BufferedInputStream(huc.getInputStream());
			while(Bis.read() != -1){
			}
			Bis.close();
			huc.disconnect();
		} catch (IOException e){
			System.out.println(" send cgi fail " + strCGI);
		}
	}
}
