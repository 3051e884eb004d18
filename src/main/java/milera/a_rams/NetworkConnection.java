/*
 * Reads a continuous HTTP stream of framed DVR packets on its own thread and turns JPEG frames
 * into Bitmaps posted to a Handler. Incoming bytes collect in BA, which holds at most MustMaxSize
 * bytes. Each packet starts with the marker fb fb fb fc, followed by a client ID, a data type and
 * a big-endian length, and getPayload() derives the packet end and the JPEG bounds from these.
 * run() first looks for a DVR info header, then decodes image packets until bReconnect is set.
 * currTime records the last read that added data, which MainThreadManager watches to decide when
 * to reconnect.
 */
package milera.a_rams;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.util.ByteArrayBuffer;

public class NetworkConnection extends Thread{
	static final String TAG = "### network Connection";
	
	/**
	 * This is the capacity of both BA and temporaryBA; a read that would push BA past it clears BA
	 * instead of appending.
	 */
	static final int MustMaxSize = 200000;
	static final int FrameHeaderLength = 80;
	static final int ImagePack = 13;
	static final int Response = 1;
	static final int Dvr_Info = 20;
	static final int StartMarkSize = 4;
	static final int EndMarkSize = 4;
	static final int dwordSize = 4;
	static final int payloadLength = 6;
	

	int OK = 1;
	int longSize = 4;
	int MustHaveSize;
	int dataLength = 0;

	long currTime = 0;
	
	InputStream inputStream = null;
	HttpURLConnection connection = null;
	byte temporaryBA[] = new byte[MustMaxSize];

	byte current_ch;
	byte nClientID;
	
	int packet_length;
	int nDataType;
	int iStartMarkIndex;
	int iEndMarkIndex;
	
	boolean check_inputLength = false;
	boolean bQuit = false;
	boolean bReconnect = false;
	
	URL url;
	Handler handler;
	Handler handler_error;
	int width, height;
	

	Bitmap bitmap;
	BufferedInputStream bis;
	Channel channel;
	ByteArrayBuffer BA;
	int packetData_size ;
	byte screenshot[];
	int startJpeg, endJpeg;
	String error;

	NetworkConnection(Handler hd, Handler handler_error,String _URL, Channel ch, int width, int height) throws IOException {
		
		handler = hd;
		this.width = width;
		this.height = height;
		this.handler_error = handler_error;
		channel = ch;
		BA = new ByteArrayBuffer(MustMaxSize);
		packetData_size = 0;
		url = new URL(_URL);
		/*** Create a new HttpURLConnection ***/
		tryConnect();
		// Set after tryConnect succeeds, so the watchdog measures from the moment the stream
		// opened.
		currTime = System.currentTimeMillis();
	}
	
	void tryConnect() throws IOException{
		connection = (HttpURLConnection) url.openConnection();
		connection.setConnectTimeout(10 * 1000); // Per-milliseconds
		connection.setReadTimeout(10 * 1000); // no data for 10 s ends a blocked read, so that a reconnect can close the stream
		connection.setUseCaches(false); 
		bis = new BufferedInputStream(connection.getInputStream());
	
	}
	
	public void run(){
		
		while(!bQuit){
			Get_Header();
			
			// The inner loop runs until bReconnect is set; in the shown code it is always set
			// together with bQuit, so the outer loop ends as well and a new NetworkConnection
			// handles any reconnect.
			while(!bReconnect)
				Get_ImagePacket();
							
		}
		Close_connection();
	}
	
	/*** After Data Checking ,  Get Packet  ***/
	private void Get_ImagePacket(){
		if(!read_stream() ){
			check_Marker_inImage();
		}
	}

	/*** After Data Checking, Get Header ***/
	private void Get_Header(){
		if(!read_stream() && check_Marker()){
			if (getPayload() && nDataType == Dvr_Info ){//20
				get_Dvr_Info();
			}
			else {
				BA.clear();
			}
		}
	}
	
	/*** check the bufferedInputStream size ***/
	private boolean read_stream(){
		boolean ret = false;
		try {
				// Reads up to 10,000 bytes at a time; a read may return fewer bytes, or -1 at end
				// of stream, which appends nothing.
				MustHaveSize = 10 * 1000;//10K : 한번에 읽어들이는 byte 수.
				byte[] bytes = new byte[MustHaveSize];
				dataLength = bis.read(bytes, 0, MustHaveSize);
			    
			    	if(dataLength > 0)
			    	{
			    		// Example: BA holding 195,000 bytes plus a 10,000-byte read would exceed
			    		// 200,000, so BA is emptied and true tells the caller to skip parsing this
			    		// round.
			    		if(BA.length()+dataLength <= MustMaxSize)
			    		{
			    			currTime = System.currentTimeMillis();
							BA.append(bytes, 0 , dataLength);
						}
						else{
							BA.clear();
							ret = true;
						}
			    	}
		} catch (IOException | NullPointerException  e) {
			/*** if the field is null get the exception : this connection ends, MainThreadManager reconnects ***/
			bQuit = true;
			bReconnect = true;
		
		}
		return ret;
	}
	/***************************************************************************************
	 * Function      : check_Marker
	 * Triggered by  : Get_Header
	 * Argument      : NONE
	 * Return Value  : true if the start-code was found; otherwise the buffer is cleared
	 * Description   : Finds the start-code from the BI's byte array buffer
	 ***************************************************************************************/
	private boolean check_Marker(){
		int result = -1;
		boolean ret = false;
		iEndMarkIndex = 0;
		iStartMarkIndex = 0;
		/*****Start Mark : 0xfb 0xfb 0xfb 0xfc, End Mark : 0xfc 0xfb 0xfb 0xfb *****/
		
		 int startMark = StartMarkSize;//4
		 
		// Scans for the first start marker; if none is found, the whole buffer is discarded.
		for(int i = 0; i <= BA.length() - startMark; i++){
			if(BA.byteAt(i) == (byte)0xfb && BA.byteAt(i+1) == (byte)0xfb && BA.byteAt(i+2) == (byte)0xfb && BA.byteAt(i+3) == (byte)0xfc){
				/***** packet start index in BA *****/
				iStartMarkIndex = i;
				result = OK;
				break;
			}
		}
		if(result == OK){
			ret = true;
		}
		else{
			BA.clear();
		}
		return ret;
	}
	
	private void check_Marker_inImage(){
		boolean result = false;
		iStartMarkIndex = 0;
		/*****Start Mark : 0xfb 0xfb 0xfb 0xfc, End Mark : 0xfc 0xfb 0xfb 0xfb *****/
		while(true){
			result = find_startMaker();
			if(result){
				 if (bReconnect ){
					 break;
				 }
				 if(result == true){
						if(getPayload()){
							if(BA.length() >= iEndMarkIndex){
								makeImage();
							}
							else
								break;
						}
						else
							break;
					 }
			}
			else
				break;
		}
	}
	/*****Start Mark : 0xfb 0xfb 0xfb 0xfc, End Mark : 0xfc 0xfb 0xfb 0xfb *****/
	boolean find_startMaker(){
		
		int startMark = StartMarkSize;
		for(int i = 0; i <= BA.length() - startMark; i++){
			if(BA.byteAt(i) == (byte)0xfb && BA.byteAt(i+1) == (byte)0xfb && BA.byteAt(i+2) == (byte)0xfb && BA.byteAt(i+3) == (byte)0xfc){
				iStartMarkIndex = i;
				return true;
			}
		}
		return false;
	}
	
	private void makeImage(){
		Message msg;
		
		try{
			/***** temporaryBA( protect BitmapFactory's OOM failure ) *****/
			
			System.arraycopy(BA.toByteArray(), 0, temporaryBA, 0, BA.length());
			int tempBALength = BA.length();
			// Decodes only when the JPEG bounds start with FF D8 and end with FF D9, either at
			// endJpeg or one byte earlier; otherwise the whole buffer is dropped.
			if(BA.byteAt(startJpeg) == (byte)0xFF && BA.byteAt(startJpeg+1) == (byte)0xD8){
				if( (BA.byteAt(endJpeg - 1) == (byte)0xff && BA.byteAt(endJpeg) == (byte)0xd9)
						|| (BA.byteAt(endJpeg - 2) == (byte)0xff && BA.byteAt(endJpeg - 1) == (byte)0xd9)){
					try{
						// Decoding from temporaryBA keeps the bytes available, since BA is cleared
						// and refilled from this copy below.
						bitmap = BitmapFactory.decodeByteArray(temporaryBA, startJpeg, endJpeg - startJpeg + 1);
						
					} catch (OutOfMemoryError ex){
						/*** Exception Handling : OOM case ***/
						
					}
					if(bitmap == null) {
						bitmap = null;
						BA.clear();
						return;
					}
					else{
						// The exact JPEG bytes are kept so that save() can write the most recent
						// frame.
						screenshot = new byte[endJpeg - startJpeg + 1];
						System.arraycopy(temporaryBA, startJpeg, screenshot, 0, endJpeg - startJpeg + 1);
						// The message uses what 0, carries the packet's channel byte as arg1 and
						// the Bitmap as obj.
						msg = Message.obtain(handler, 0, current_ch, 0, bitmap);
						handler.sendMessage(msg);
					}
				}
				else{
					BA.clear();
				}
			}
			else{
				BA.clear();
			}
			// BA is cleared and refilled from temporaryBA so that only the bytes after
			// iEndMarkIndex stay at its front; for example, 25,000 buffered bytes with
			// iEndMarkIndex 18,000 leave 7,000 bytes.
			BA.clear();
			
			BA.append(temporaryBA, iEndMarkIndex, tempBALength - iEndMarkIndex);
			
		} catch(IllegalArgumentException | OutOfMemoryError | NullPointerException  e ){
			BA.clear();
		} catch (IndexOutOfBoundsException e ){
			Log.v(TAG," <err> IndexOutOfBoundsException");
			BA.clear();
		}
	}

	// Convert hex function
	static String channelToHexMask(int channel)
	{
		// Builds a four-digit hex mask with only the bit for the 1-based channel set, most
		// significant digit first. Channel 5 gives 1<<4 = 16, digits 0,1,0,0 in order from least
		// significant, which print as "0010". Only channels 1 to 16 fit in four digits.
		int test_val = 1 << (channel-1);
	    StringBuffer sb = new StringBuffer();
	    int i;
	    String[] hex_ch = new String[4];
	    for(i=0 ; i<4 ; i++)
	    {
		    hex_ch[i] = Integer.toHexString(test_val%16 ); 
		    test_val /=16;
	    }
	    
	    for(i=3; i> -1 ; i--)
	    {
	    	sb.append(hex_ch[i]);
	    }
	    return sb.toString();
	}

	boolean getPayload(){
	
		byte[] dwPacketLen = new byte[dwordSize];

		// Fields sit at fixed offsets from the marker: client ID at +4, data type at +5, length at
		// +10 to +13 and channel at +66. These reads assume those header bytes are already in BA.
		nClientID = (byte) BA.byteAt(iStartMarkIndex + StartMarkSize);// client id information
		
		for(int i = 0; i<dwordSize; i++){
			dwPacketLen[i] = (byte) BA.byteAt(iStartMarkIndex + StartMarkSize + payloadLength + i);//packet length information
		}		
		// Example: the bytes 00 00 4E 20 give 20,000.
		packet_length = ((dwPacketLen[0]&0xFF) << 24) | ((dwPacketLen[1] &0xFF) << 16) | ((dwPacketLen[2]&0xFF) << 8) | (dwPacketLen[3]&0xFF);
		nDataType = BA.byteAt(iStartMarkIndex + StartMarkSize + 1);//data type information
		
		// A length that could not fit in BA together with the header discards the buffer.
		if(packet_length < 0 || packet_length > MustMaxSize - (StartMarkSize + payloadLength + 3)){
			BA.clear();
			return false;
		}
		
		// Example: a marker at 0 with length 20,000 gives iEndMarkIndex 20,013, endJpeg 20,009 and
		// startJpeg 90.
		iEndMarkIndex = iStartMarkIndex + StartMarkSize + payloadLength + packet_length + 3;
		current_ch = (byte)(BA.byteAt(iStartMarkIndex + StartMarkSize+payloadLength+56)&0xFF);
		
		if(nDataType == ImagePack){//0xD
			startJpeg =iStartMarkIndex + StartMarkSize+payloadLength+FrameHeaderLength;
			endJpeg = iEndMarkIndex - EndMarkSize;
			}
		else if(nDataType == Dvr_Info){//20
			// DVR info packet: handled by the caller
		}
		else if(nDataType == Response){//1
			int error_code = iStartMarkIndex + StartMarkSize+payloadLength+dwordSize;
			// The error byte at offset +14 is sent as arg1 of a message with what 1, then the
			// buffer is dropped.
			Message msg = Message.obtain(handler_error, 1, BA.byteAt(error_code), 0, 0);
			handler_error.sendMessage(msg);
			BA.clear();
			return false;
		}
		
		else{
			BA.clear();
			return false;
		}
		
		return true;
	}
	void get_Dvr_Info(){

		// The channel count is the byte at offset +14 from the marker, the same offset at which a
		// Response packet keeps its error code.
		channel.total_channel = (byte)BA.byteAt(iStartMarkIndex + StartMarkSize + payloadLength + dwordSize);
	}
	
	boolean getFrameHeader(){
		
	byte[] headersize = new byte[longSize];
	byte[] packetsize = new byte[longSize];

	
	for(int i = 0; i<longSize; i++){
			headersize[i] = (byte) BA.byteAt(iStartMarkIndex + 12 + i);
			packetsize[i] = (byte) BA.byteAt(iStartMarkIndex + StartMarkSize + payloadLength + longSize + longSize + i);
	}
			
		return true;
	}
    private void Sleep(int count)
    {       
        try
        {
            Thread.sleep(count);   
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    boolean save(String sdCardPath){
		try {

			// Screenshots go to an A_Rams folder under the given path, each named shot followed by
			// the current time in milliseconds.
			File root = new File( sdCardPath + "/" + "A_Rams");

			if (!root.exists()) {
				root.mkdir();
			}
			if (root.isDirectory()) {
				
				long time = System.currentTimeMillis();
				File file = new File(sdCardPath + "/A_Rams/" + "shot" +  time + ".jpg");

				FileOutputStream fos = new FileOutputStream(file);
				try{
					// screenshot is null until a frame has been decoded; writing it then ends in
					// the catch and returns false.
					fos.write(screenshot);
				}  catch(NullPointerException | IOException ex){
					Log.v(TAG," WRITE SCREENSHOT FAIL");
					
					fos.close();
					ex.printStackTrace();
					return false;
				}
				fos.close();
				return true;
			
			} else if (root.isFile()){
			
			}

		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		return false;
	}
	
	/**
	 * Sets bReconnect and bQuit so that both loops in run() end. The null checks make a repeated
	 * call only set the flags again, and an IOException from close skips setting them.
	 */
	public synchronized void Close_connection(){
		try {
			if(bis != null){
				bis.close();
				bis = null;
			}
			if(connection != null){
				connection.disconnect();
				connection = null;
			}
			bReconnect = true;
			bQuit = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
