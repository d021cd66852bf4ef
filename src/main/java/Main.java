/*
 * MIDlet entry point that shows the Game canvas and runs it on its own thread. When destroyed it
 * closes the canvas's save store, and it can read a link URL from the application properties and
 * open it.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet{
  public static Main main;
  public static Display display;
  public Game canvas;
  public String url = "0";
     /**
      * The canvas thread starts here, before startApp runs; main exposes this instance statically.
      */
     public Main() throws Exception  {
     display= Display.getDisplay(this);
         main=this;
         canvas = new Game();
         display.setCurrent(canvas);
         Thread thread = new Thread(canvas);
                     thread.start();
     }
    public void startApp() {
       display.setCurrent(canvas);
      
    }
        public  void destroyApp(boolean unconditional) {
        	try
        {
        	if (canvas.saveStore != null)
        	{
        		canvas.saveStore.close();
        		canvas.saveStore = null;
        	}
        	notifyDestroyed();
        }
        catch (Exception e) { e.printStackTrace();}
   
  }
    public void pauseApp()
  {
  }
  
    public void getURL()
    {
      try
      {
        // A missing or empty value, or a failed lookup, all leave "0".
        url = getAppProperty("URL_ECAP_GMG");
        if (url == null)
        {
          url = "0";
        }
        if (url.equals(""))
        {
          url = "0";
        }
      }
      catch (Exception e)
      {
             url = "0";
             e.printStackTrace();
      }
    }

  public void gotoURL(String address)
  {
    try {
      // platformRequest returns true when the MIDlet must exit before the request can be handled;
      // here the value is only printed.
      boolean out = platformRequest(address);
      System.out.println(out);
    }
    catch (ConnectionNotFoundException ex)
    {
      ex.printStackTrace();
    }
  }
 
 public static void ignoreException(Exception e){
	 e.toString();
 }
}
