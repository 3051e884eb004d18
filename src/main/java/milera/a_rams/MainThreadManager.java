/*
 * Owns one NetworkConnection stream thread and replaces it when it goes quiet. The constructor
 * starts the first connection. run() polls every 100 ms and calls reconnet() when the connection's
 * currTime is more than 10 s old; reconnet() stops the old connection and starts a new one with
 * the same handlers, channel and size. setQuit() ends the loop and nulls connect, so save, getCID
 * and getCurrentCh need connect to be set.
 */
package milera.a_rams;

import android.os.Handler;

import java.io.IOException;

public class MainThreadManager extends Thread{
	
	static final String TAG = "### MainThreadManager";
	NetworkConnection connect;
	Handler handler;//network으로부터 받음.
	Handler handler_error;
	int width, height;
	
	boolean bQuit;
	String URL;
	Channel channel;

	MainThreadManager(Handler hand, Handler handler_error, String _URL, Channel ch,int width, int height) throws IOException{
		URL= _URL;
		channel = ch;
		bQuit = false;
		this.handler = hand;
		this.width = width;
		this.height = height;
		this.handler_error = handler_error;
		connect = new NetworkConnection(handler,handler_error,URL, channel,width, height);
		connect.start();
		
	}
	@Override
	public void run(){
		long young, old;
		
		while(!bQuit){
			try {
				sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			// The field is read into a local once because setQuit() may null it between the check
			// and the use.
			NetworkConnection current = connect;
			if(current == null) break;
			young  = System.currentTimeMillis();
			old = current.currTime;
			if(young-old > 10*1000){
				/*** 재접속 ***/
				reconnet(URL);
			}			
		}
	}
	public void reconnet(String _url){
	
		connect.bReconnect = true;
		connect.bQuit = true;
		connect.Close_connection();
		
		try {
			// If the new connection fails to open, connect still holds the closed old one, whose
			// stale currTime makes the next poll try again.
			connect = new NetworkConnection(handler,handler_error,_url,channel,width,height);
			connect.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	boolean save(String path){
		return connect.save(path);
	}
	
	byte getCID(){
		return connect.nClientID;
	}
	byte getCurrentCh(){
		return connect.current_ch;
	}
	
	public void setQuit(){
		bQuit = true;
		
		if(connect != null){
			connect.bQuit = true;
			connect.bReconnect = true;
		}
		connect = null;
	}
}
