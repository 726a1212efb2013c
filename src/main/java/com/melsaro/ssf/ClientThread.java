/*
 * Connects a TCP socket to a device, then starts a reader thread that forwards each received line
 * to the supplied handler. The calling thread becomes a looper whose static handler writes
 * outgoing messages to the shared output stream. Any connect or read failure clears the connection
 * flag and posts a recreate-socket message, so the caller can reconnect. Callers must wait until
 * revHandler is non-null before posting sends.
 */
package com.melsaro.ssf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;


/**
 * Meant to run on its own thread, because run blocks in Looper.loop for as long as the connection
 * lives.
 */
public class ClientThread implements Runnable 
{
	private Socket socket;
	private Handler handler; 
	/**
	 * Static so other classes can post sends; each run replaces it.
	 */
	public static Handler revHandler;
	BufferedReader br = null;
	public static OutputStream os = null;
	
	/**
	 * Volatile because the reader thread writes it and other threads read it; it becomes true only
	 * once a line arrives, not on connect.
	 */
	public static volatile boolean APP_CONN = false; //app connection state
	
	public ClientThread(Handler handler)
	{ 
		this.handler = handler; 
	}       

    public void run()
    {
        try
        {
        	// Closing any earlier socket lets run be called again on the same instance to
        	// reconnect.
        	if (socket != null)
        	{
        		if (!socket.isClosed())
        		{
        			socket.close();
        		}
        		
        		socket = null;
        	}
        	
        	socket = new Socket();
			// The host comes from a system property with a default, the port is fixed, and a
			// connect longer than 3000 ms throws SocketTimeoutException.
			SocketAddress socketAddress = new InetSocketAddress(System.getProperty("ssf.device.host", "192.168.4.1"), 4312);
			socket.connect(socketAddress, 3000);
		  
        	if (br != null)
        	{
        		br.close();
        		br = null;
        	}
		  
        	br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        
        	if (os != null)
        	{
        		os.close();
        		os = null;
        	}
        	
		  	os = socket.getOutputStream();
		  
		    new Thread()
		    {
		    	@Override
				public void run()
				{
		    		String content = "";
					//net work data read loop
					try
					{ 
					    // readLine blocks; it returns null at end of stream, which clears the flag
					    // without posting a message.
					    while ((content = br.readLine()) != null)
					    { 
					    	APP_CONN = true;
					    	Message msg = new Message();
					    	msg.what = Common.MSG_WIFI_RECEIVE;
					    	msg.obj = content;
					    	handler.sendMessage(msg);
					    } 
					    
					    APP_CONN = false;
					}
					catch (IOException e)
					{
						APP_CONN = false;
						Log.e("CSM_DEBUG", new Throwable().getStackTrace()[0].getFileName() + ", " + 
 							   new Throwable().getStackTrace()[0].getLineNumber() + ": " + "Read network data error");
						Message msg = new Message();
					    msg.what = Common.MSG_WIFI_CONT_CREATE_SOCKET;
					    handler.sendMessage(msg); 
					    e.printStackTrace(); 
					}   					
				}
		    }.start();

	        // Looper.prepare must come before creating the Handler so the handler binds to this
	        // thread, where every write then runs.
	        Looper.prepare();
	    	revHandler = new Handler()
	    		{
	    			@Override
	    			public void handleMessage(Message msg)
	    			{
	    				// 0x345: send a text line, 0x346: send arg1 raw bytes
	    				if (msg.what==0x345)
	    				{	
	    					try
	    					{
	    						os.write((msg.obj.toString() + "\r\n").getBytes("utf-8"));
	    					}
	    					catch (Exception e)
	    					{
	    						e.printStackTrace();
	    					}
	    				}
	    				else if (msg.what==0x346)
	    				{
	    					try
	    					{ 
	    						// Writes the first arg1 bytes of the default-charset encoding, so
	    						// "ABCD" with arg1 2 sends "AB"; an arg1 past the byte length
	    						// throws and is printed.
	    						os.write(msg.obj.toString().getBytes(),0, msg.arg1);
	    					}
	    					catch (Exception e)
	    					{
	    						e.printStackTrace();
	    					}
	    				}
	    			}
	    		};
	    	
	    	
	    	
		// Blocks here until the looper quits.
		Looper.loop();
		
        }catch (SocketTimeoutException e)
        {
        	APP_CONN = false;
        	Log.e("CSM_DEBUG", new Throwable().getStackTrace()[0].getFileName() + ", " + 
		  			   new Throwable().getStackTrace()[0].getLineNumber() + ": " + "connect timeout");
        	Message msg = new Message();
			msg.what = Common.MSG_WIFI_CONT_CREATE_SOCKET;
			handler.sendMessage(msg);
		
        }
        catch(Exception e) 
		{    
			// Covers other failures too, such as Looper.prepare on a thread that already has a
			// looper.
			APP_CONN = false;
			Message msg = new Message();
			msg.what = Common.MSG_WIFI_CONT_CREATE_SOCKET;
			handler.sendMessage(msg); 
			e.printStackTrace();   
		}        
    } 
}
